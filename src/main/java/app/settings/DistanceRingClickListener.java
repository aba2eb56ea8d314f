/*
 * Builds and shows the distance-ring settings dialog: an on/off checkbox, a size seek bar, a
 * distance seek bar and a unit radio group, each set from default shared preferences. The seek bar
 * and radio listeners get the title TextViews, and the distance and unit listeners also share one
 * RouteStyle built from the saved unit. Only OK is wired; it passes all four controls to
 * DialogClickHandler with action 7.
 */
package app.settings;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import app.map5.SettingsSeekBarListener;
import app.route.RouteStyle;
import app.ui.DialogClickHandler;

/**
 * Update distance ring settings preference clicklistener
 */
public final class DistanceRingClickListener implements Preference.OnPreferenceClickListener {
    public final ImportExportPrefsFragment host;

    public DistanceRingClickListener(ImportExportPrefsFragment host) {
        this.host = host;
    }

    /**
     * create the distance ring settings dialog
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        LayoutInflater layoutInflater = LayoutInflater.from(AFTrack.getAppContext());
        View v = layoutInflater.inflate(R.layout.dialog_distance_ring, null);
        Fragment f = host;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(f.getActivity());
        alertDialogBuilder.setTitle(f.getActivity().getResources().getText(R.string.distancering_title));
        alertDialogBuilder.setView(v);
        alertDialogBuilder.create();

        CheckBox check = (CheckBox) v.findViewById(R.id.checkUse);
        check.setChecked(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("showdistancering", false));
        TextView heightTitleText = (TextView) v.findViewById(R.id.textLift);
        // A missing view returns false before any dialog is shown, so the click is reported as
        // unhandled and nothing appears.
        if (heightTitleText == null) return false;
        SeekBar heightSeekBar = (SeekBar) v.findViewById(R.id.seekBarSize);
        if (heightSeekBar == null) return false;
        heightSeekBar.setOnSeekBarChangeListener(new SettingsSeekBarListener(this, heightTitleText, 2));
        int ringSize = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getInt("distanceringsize", 3);
        // The seek bar is zero-based while sizes start at 1, so the default size 3 sets progress
        // 2.
        heightSeekBar.setProgress(ringSize - 1);

        RouteStyle values = new RouteStyle(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getInt("distanceringunit", 0));
        TextView valueTitleText = (TextView) v.findViewById(R.id.textSink);
        if (valueTitleText == null) return false;
        SeekBar valueSeekBar = (SeekBar) v.findViewById(R.id.seekBarDist);
        valueSeekBar.setOnSeekBarChangeListener(new DistanceSeekListener(this, valueTitleText, values, 1));
        int ringDistance = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getInt("distanceringdistance", 500);
        // Distances go in steps of 50 starting at 50, so progress is (distance - 50) / 50: the
        // default 500 gives progress 9, and a stored 75 rounds down to 0 by integer division.
        valueSeekBar.setProgress((ringDistance - 50) / 50);

        RadioGroup directionGroup = (RadioGroup) v.findViewById(R.id.radioGroupDistance);
        // The saved unit index picks the radio button by its position among the group's children,
        // so the layout's button order must match the unit numbering.
        RadioButton button = (RadioButton) directionGroup.getChildAt(values.unit);
        button.setChecked(true);
        // The listener is attached after the saved unit is checked, so that initial check does not
        // trigger it.
        directionGroup.setOnCheckedChangeListener(new UnitRadioListener(this, valueSeekBar, valueTitleText, values, 1));

        // Only a positive button is set; the dialog offers no cancel button.
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogClickHandler(this, check, heightSeekBar, valueSeekBar, directionGroup, 7));
        alertDialogBuilder.show();
        return true;
    }
}
