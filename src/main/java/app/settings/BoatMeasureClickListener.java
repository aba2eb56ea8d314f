package app.settings;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import app.files.FileUtils;
import app.ui.DialogActionListener;

/**
 * Boat measures preference clicklistener
 */
public final class BoatMeasureClickListener implements Preference.OnPreferenceClickListener {
    public final ImportExportPrefsFragment host;

    public BoatMeasureClickListener(ImportExportPrefsFragment host) {
        this.host = host;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Fragment f = host;
        LayoutInflater layoutInflater = LayoutInflater.from(f.getActivity());
        View v = layoutInflater.inflate(R.layout.dialog_boatmessure, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(f.getActivity());
        alertDialogBuilder.setTitle(R.string.boatsetting);
        alertDialogBuilder.setView(v);
        alertDialogBuilder.create();

        // These ids must exist in dialog_boatmessure; a missing view throws when it is filled
        // below.
        EditText length = (EditText) v.findViewById(R.id.length_edit);
        EditText diff = (EditText) v.findViewById(R.id.width_edit);
        EditText width = (EditText) v.findViewById(R.id.height_edit);
        EditText height = (EditText) v.findViewById(R.id.draft_edit);
        EditText boatLiters = (EditText) v.findViewById(R.id.liter_edit);

        // Each field shows the stored value's string form.
        length.setText("" + FileUtils.getBoatLength(AFTrack.getAppContext()));
        diff.setText("" + FileUtils.getBoatWidth(AFTrack.getAppContext()));
        width.setText("" + FileUtils.getBoatHeight(AFTrack.getAppContext()));
        height.setText("" + FileUtils.getBoatDraft(AFTrack.getAppContext()));
        boatLiters.setText("" + FileUtils.getBoatLiters(AFTrack.getAppContext()));

        // OK passes the five fields to DockClickListener, which reads them only when pressed.
        // Cancel uses action 12.
        alertDialogBuilder.setPositiveButton(R.string.ok, new PrefsSaveClickListener(this, length, diff, width, height,
                boatLiters));
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogActionListener(12, this));
        alertDialogBuilder.show();

        return true;
    }
}
