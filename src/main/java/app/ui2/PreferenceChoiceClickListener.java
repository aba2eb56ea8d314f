/*
 * Mode 0 writes RouteFragment's static top or bottom slot; any other mode writes one of DockView's
 * four static dock slots. Item 0 reopens the selection dialog with the flag flipped, switching
 * between two lists. Item n stores n−1, plus 500 when the flag is set, saves it under that slot's
 * preference key, refreshes the views and dismisses the dialog.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.views.DockView;

import app.elevation.MapAttributeParser;

/**
 * Stores the value picked for a big view slot: index 0/1 is top/bottom for RouteFragment, and
 * 0–3 are dock slots for DockView.
 */
public final class PreferenceChoiceClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * Holds the RouteFragment or DockView that opened the dialog; each branch casts it according
     * to mode.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferences;
    public final int index;
    /**
     * Tells which list the dialog shows; choices from the second list are stored with +500.
     */
    public final boolean flag;

    public PreferenceChoiceClickListener(SharedPreferences.OnSharedPreferenceChangeListener preferences, int index, boolean flag, int mode) {
        this.mode = mode;
        this.preferences = preferences;
        this.index = index;
        this.flag = flag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0 -> {
                // The replacement dialog is shown before this one is dismissed at the end of the
                // branch.
                if (which == 0) {
                    ((RouteFragment) preferences).showSelectionDialog(index, !flag);
                } else {
                    // Example: which 3 with flag set gives 2 + 500 = 502; with flag clear it gives
                    // 2.
                    int value = which - 1;
                    if (flag) {
                        value += 500;
                    }
                    // Any index other than 0 is written to the bottom slot.
                    if (index == 0) {
                        RouteFragment.topSelection = value;
                        MapAttributeParser.saveIntPreference(AFTrack.getAppContext(), "bigviewtop", RouteFragment.topSelection);
                    } else {
                        RouteFragment.bottomSelection = value;
                        // The key is written as spelled here; a different spelling would not reach
                        // the values saved under this one.
                        MapAttributeParser.saveIntPreference(AFTrack.getAppContext(), "bigviewbuttom", RouteFragment.bottomSelection);
                    }
                    // Views are refreshed only when a value changed, not when the dialog is just
                    // toggled.
                    RouteFragment.refreshViews();
                }
                dialog.dismiss();
            }
            default -> {
                if (which == 0) {
                    ((DockView) preferences).showSelectionDialog(index, !flag);
                } else {
                    int value = which - 1;
                    if (flag) {
                        value += 500;
                    }
                    // An index outside 0–3 stores nothing, though the dialog is still dismissed.
                    if (index == 0) {
                        DockView.bigTopPref = value;
                        MapAttributeParser.saveIntPreference(AFTrack.getAppContext(), "bigdocktop", DockView.bigTopPref);
                        ((DockView) preferences).updateViews();
                    } else if (index == 1) {
                        DockView.bigDownPref = value;
                        MapAttributeParser.saveIntPreference(AFTrack.getAppContext(), "bigdockbuttom", DockView.bigDownPref);
                        ((DockView) preferences).updateViews();
                    } else if (index == 2) {
                        DockView.bigDown2Pref = value;
                        MapAttributeParser.saveIntPreference(AFTrack.getAppContext(), "bigdockbuttom2", DockView.bigDown2Pref);
                        ((DockView) preferences).updateViews();
                    } else if (index == 3) {
                        DockView.bigDown3Pref = value;
                        MapAttributeParser.saveIntPreference(AFTrack.getAppContext(), "bigdockbuttom3", DockView.bigDown3Pref);
                        ((DockView) preferences).updateViews();
                    }
                }
                dialog.dismiss();
            }
        }
    }
}
