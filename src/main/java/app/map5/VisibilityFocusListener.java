/*
 * Responds to focus changes in one of two ways, chosen by index, with its targets passed as plain
 * objects and cast when used.
 */
package app.map5;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import de.dortetia.aftrack.display.MapFragmentBase;

public final class VisibilityFocusListener implements View.OnFocusChangeListener {
    public final int index;
    public final Object searchState;
    public final Object view;

    public VisibilityFocusListener(int index, Object searchState, Object view) {
        this.index = index;
        this.searchState = searchState;
        this.view = view;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (index) {
            // Index 0 expects view to be a LinearLayout and hides it whether focus is gained or
            // lost.
            case 0 -> ((LinearLayout) view).setVisibility(View.INVISIBLE);
            // Otherwise view must be a MapFragmentBase and searchState a SearchPanel, and the
            // keyboard follows focus: it is shown for the search field on gain and hidden on loss.
            default -> {
                MapFragmentBase fragment = (MapFragmentBase) view;
                InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                SearchPanel holder = (SearchPanel) searchState;
                if (hasFocus) {
                    imm.showSoftInput(holder.searchField, 0);
                } else {
                    imm.hideSoftInputFromWindow(holder.searchField.getWindowToken(), 0);
                }
            }
        }
    }
}
