/*
 * On click, shows an Edit dialog with an empty name field. OK passes the field to
 * MapDialogClickListener with mode 6 and the fragment. Cancel goes to DialogActionListener with
 * mode 17.
 */
package app.settings;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.preference.Preference;

import app.ui.DialogActionListener;
import app.ui.MapDialogClickListener;

import de.dortetia.aftrack.lite.R;

public final class NameEntryClickListener implements Preference.OnPreferenceClickListener {

    public final HttpPreferencesFragment fragment;

    public NameEntryClickListener(HttpPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_name_entry, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle("Edit");
        builder.setView(dialogView);
        // The dialog returned here is discarded; show() below builds and shows its own dialog,
        // which includes the buttons set after this call.
        builder.create();
        final EditText profileName = dialogView.findViewById(R.id.name1_edit);
        // Cleared so each opening starts with a blank name.
        profileName.setText("");
        builder.setPositiveButton(R.string.ok, new MapDialogClickListener(6, fragment, profileName));
        builder.setNegativeButton(R.string.cancel, new DialogActionListener(17, fragment));
        builder.show();
        return true;
    }
}
