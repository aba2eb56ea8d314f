/*
 * Handles the keyboard action key for two kinds of panel. For index 0 or 1 the panel is a
 * WaypointOverlay, and a search, done or Enter key-down submits its distance and direction texts
 * to the map fragment. For any other index the panel is a SearchPanel, and the search action runs
 * an address lookup or a note search, depending on the panel's mode, and fills the panel's result
 * list.
 */
package app.map5;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import de.dortetia.aftrack.display.MapFragmentBase;

import util.TileMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final int index;
    public final OverlayBase panel;
    public final MapFragmentBase mapFragment;

    public SearchEditorActionListener(OverlayBase panel, MapFragmentBase mapFragment, int index) {
        this.index = index;
        this.panel = panel;
        this.mapFragment = mapFragment;
    }

    @Override
    public boolean onEditorAction(TextView tview, int actionId, KeyEvent event) {
        // Cases 0 and 1 behave the same and return before the search code below.
        switch (index) {
            case 0 -> {
                if (actionId != EditorInfo.IME_ACTION_SEARCH
                    && actionId != EditorInfo.IME_ACTION_DONE) {
                    // Other actions count only as an Enter key going down, so the key-up of the
                    // same press does not submit a second time.
                    if (event == null || event.getAction() != KeyEvent.ACTION_DOWN
                        || event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                    ) {
                        return false;
                    }
                }
                WaypointOverlay wp = (WaypointOverlay) panel;
                String dt = wp.distField.getText().toString();
                String d = wp.dirField.getText().toString();
                mapFragment.setPositionFromInput(dt, d, wp.hasGoogleKeyboard);
                // Returning false lets the editor go on with its own handling of the action.
                return false;
            }
            case 1 -> {
                if (actionId != EditorInfo.IME_ACTION_SEARCH
                    && actionId != EditorInfo.IME_ACTION_DONE) {
                    if (event == null || event.getAction() != KeyEvent.ACTION_DOWN
                        || event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                    ) {
                        return false;
                    }
                }
                WaypointOverlay wp = (WaypointOverlay) panel;
                String dt = wp.distField.getText().toString();
                String d = wp.dirField.getText().toString();
                mapFragment.setPositionFromInput(dt, d, wp.hasGoogleKeyboard);
                return false;
            }
        }
        // Only the search action is handled here; done or Enter in the search field returns false.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            SearchPanel press = (SearchPanel) panel;
            // The selection is reset to -1 before new results arrive.
            press.adapter.setSelected(-1);
            InputMethodManager imm = (InputMethodManager)mapFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(press.searchField.getWindowToken(), 0); 

            String searchString = press.searchField.getText().toString();
            int searchMode = press.searchMode;

            switch (searchMode) {
                case 0 -> {
                    // Geocoder.isPresent checks that a geocoding backend exists on the device;
                    // without one a toast is shown instead.
                    if (Geocoder.isPresent()) {
                        List<Address> strings = TileMath.geocode(4, searchString);
                        List<Map<String, String>> data = new ArrayList<>();
                        for (Address place : strings) {
                            Map<String, String> datum = new HashMap<>();
                            datum.put("description", place.getLocality());
                            datum.put("loc", place.getLatitude() + "," + place.getLongitude());
                            datum.toString();
                            data.add(datum);
                        }
                        // The found addresses replace the result list rather than extend it, and
                        // the adapter is redrawn.
                        press.results.clear();
                        press.results.addAll(strings);
                        press.adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(press.mapFragment.getActivity(),
                            "Can't find address decoder ", Toast.LENGTH_SHORT).show();
                    }
                }
                case 1 -> {
                    // The note search is given zero coordinates and the query text.
                    NoteSearchTask notes =  new NoteSearchTask(press, 0.0, 0.0 , 0.0 , 0.0);
                    notes.execute(searchString);

                }
            }
            // True marks the search action as consumed.
            return true;
        }
        return false;
    }
}
