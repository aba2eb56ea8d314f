/*
 * Shows the boat settings dialog, with an angle, a speed, a polar file path and two polar
 * checkboxes, when its preference is clicked. The view comes from dialog_boatpref, and each
 * control is filled from default shared preferences or FileUtils. OK hands all five controls to
 * PrefsSaveClickListener, and Cancel goes to DialogActionListener with action 11. The host
 * ImportExportPrefsFragment's activity is the context for inflating the view and for the dialog.
 */
package app.settings;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import app.files.FileUtils;
import app.ui.DialogActionListener;

/**
 * Boat setting preference clicklistener
 */
public final class BoatSettingsClickListener implements Preference.OnPreferenceClickListener {
    public final ImportExportPrefsFragment host;

    public BoatSettingsClickListener(ImportExportPrefsFragment host) {
        this.host = host;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        LayoutInflater layoutInflater = LayoutInflater.from(host.getActivity());
        View v = layoutInflater.inflate(R.layout.dialog_boatpref, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(host.getActivity());
        alertDialogBuilder.setTitle(R.string.boatsetting);
        alertDialogBuilder.setView(v);
        alertDialogBuilder.create();

        EditText angleEdit = (EditText) v.findViewById(R.id.dir_edit);
        EditText speedEdit = (EditText) v.findViewById(R.id.speed_edit);
        CheckBox usePolar = (CheckBox) v.findViewById(R.id.usePolar);
        CheckBox genPolar = (CheckBox) v.findViewById(R.id.genPolar);
        EditText pathEdit = (EditText) v.findViewById(R.id.polar_edit);

        // A missing "boatbestangle" reads as 50f, which shows as "50.0" after string
        // concatenation.
        angleEdit.setText("" + PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getFloat("boatbestangle", 50f));
        speedEdit.setText("" + FileUtils.getSpeed(AFTrack.getAppContext()));
        // The polar path is already text, so it is set directly with no conversion.
        pathEdit.setText(FileUtils.getPolarPath(AFTrack.getAppContext()));
        // Both checkboxes start unchecked when their keys have never been saved.
        usePolar.setChecked(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("usepolardata", false));
        genPolar.setChecked(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("genpolardata", false));

        // The final 1 goes to PrefsSaveClickListener along with the five controls; the
        // boat-measure dialog calls it with five EditTexts and no such number.
        alertDialogBuilder.setPositiveButton(R.string.ok, new PrefsSaveClickListener(this, angleEdit, speedEdit, usePolar,
                genPolar, pathEdit, 1));
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogActionListener(11, this));
        alertDialogBuilder.show();

        return true;
    }
}
