/*
 * Reacts to focus changes on the waypoint panel's distance and direction fields. Leaving a field
 * submits both texts to the map fragment to set a position, and entering one shows the cursor at
 * the end of the text. Index 0 does only that, and any other index also hides the soft keyboard
 * when focus leaves.
 */
package app.map5;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import de.dortetia.aftrack.display.MapFragmentBase;

public final class EditTextFocusListener implements View.OnFocusChangeListener {
    public final int index;
    public final WaypointOverlay panel;
    public final MapFragmentBase mapFragment;

    public EditTextFocusListener(WaypointOverlay panel, MapFragmentBase mapFragment, int index) {
        this.index = index;
        this.panel = panel;
        this.mapFragment = mapFragment;
    }

    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        // On focus gain v is cast to EditText, so this listener must only be attached to EditText
        // views.
        switch (index) {
            case 0 -> {
                // Both fields are read on every focus loss, so the position always uses the
                // current contents of the pair, whichever field lost focus.
                if (!hasFocus) {
                    String dt = panel.distField.getText().toString();
                    String d = panel.dirField.getText().toString();
                    mapFragment.setPositionFromInput(dt, d, panel.hasGoogleKeyboard);
                } else {
                    ((TextView) v).setCursorVisible(true);
                    ((EditText) v).setSelection(((EditText) v).getText().length());
                }
            }
            default -> {
                if (!hasFocus) {
                    String dt = panel.distField.getText().toString();
                    String d = panel.dirField.getText().toString();
                    mapFragment.setPositionFromInput(dt, d, panel.hasGoogleKeyboard);
                    InputMethodManager imm = (InputMethodManager) mapFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The panel root's window token is used, so the keyboard is hidden whichever
                    // field held focus.
                    imm.hideSoftInputFromWindow(panel.root.getWindowToken(), 0);
                } else {
                    ((TextView) v).setCursorVisible(true);
                    ((EditText) v).setSelection(((EditText) v).getText().length());
                }
            }
        }
    }
}
