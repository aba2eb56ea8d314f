/*
 * Shows a dialog for editing the boat's length, width, height, draft and liters when its
 * preference is clicked. The view is inflated from dialog_boatmessure, its five EditTexts are
 * filled with the current values from FileUtils, and the buttons are attached before show()
 * displays it. The host ImportExportPrefsFragment's activity is the context for both inflating the
 * view and building the dialog.
 */
package app.settings;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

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
        LayoutInflater layoutInflater = LayoutInflater.from(host.getActivity());
        View v = layoutInflater.inflate(R.layout.dialog_boatmessure, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(host.getActivity());
        alertDialogBuilder.setTitle(R.string.boatsetting);
        alertDialogBuilder.setView(v);
        alertDialogBuilder.create();

        // The casts need the layout to hold EditTexts under these five ids; a missing id gives
        // null, and the setText calls below then throw.
        EditText lengthEdit = (EditText) v.findViewById(R.id.length_edit);
        EditText widthEdit = (EditText) v.findViewById(R.id.width_edit);
        EditText heightEdit = (EditText) v.findViewById(R.id.height_edit);
        EditText draftEdit = (EditText) v.findViewById(R.id.draft_edit);
        EditText litersEdit = (EditText) v.findViewById(R.id.liter_edit);

        // Concatenating with an empty string turns each stored number into its default Java text,
        // so the fields open showing the saved values.
        lengthEdit.setText("" + FileUtils.getBoatLength(AFTrack.getAppContext()));
        widthEdit.setText("" + FileUtils.getBoatWidth(AFTrack.getAppContext()));
        heightEdit.setText("" + FileUtils.getBoatHeight(AFTrack.getAppContext()));
        draftEdit.setText("" + FileUtils.getBoatDraft(AFTrack.getAppContext()));
        litersEdit.setText("" + FileUtils.getBoatLiters(AFTrack.getAppContext()));

        // OK passes the five fields to PrefsSaveClickListener, which reads them only when pressed.
        // Cancel uses action 12.
        alertDialogBuilder.setPositiveButton(R.string.ok, new PrefsSaveClickListener(this, lengthEdit, widthEdit, heightEdit, draftEdit,
                litersEdit));
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogActionListener(12, this));
        alertDialogBuilder.show();

        // Returning true marks the click as handled.
        return true;
    }
}
