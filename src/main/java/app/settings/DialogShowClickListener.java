package app.settings;

import android.support.v4.media.session.AppDatabase;

import android.app.AlertDialog;

import androidx.preference.Preference;

import app.ui2.MapLayoutDialog;

/** Opens the map-layout dialog. */
public final class DialogShowClickListener implements Preference.OnPreferenceClickListener {
    public final MapPreferencesFragment host;
    /**
     * @param host fragment whose activity is the dialog context
     */
    public DialogShowClickListener(MapPreferencesFragment host) {
        this.host = host;
    }

    /** Creates and shows the map-layout dialog. */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The dialog's context is the host's activity, and index 15 is handed to it with this
        // listener.
        AlertDialog mapLayoutDialog = MapLayoutDialog.createLayoutDialog(
                host.getActivity(),
                new AppDatabase(
                        15,
                        this
                )
        );
        mapLayoutDialog.show();
        return true;
    }
}
