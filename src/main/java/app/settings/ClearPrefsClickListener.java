package app.settings;

import android.content.Context;

import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;

import java.io.File;

/** Clears all saved shared-preference files. */
public final class ClearPrefsClickListener implements Preference.OnPreferenceClickListener {
    public final ImportExportPrefsFragment host;
    /**
     * @param host settings fragment owning the preference
     */
    public ClearPrefsClickListener(ImportExportPrefsFragment host) {
        this.host = host;
    }

    /** Clears the contents of every shared-preferences file. */
    @Override
    public boolean onPreferenceClick(Preference p1) {
        // shared_prefs sits next to the files directory, inside the app's data directory.
        File prefsDir = new File(AFTrack.getAppContext().getFilesDir().getParentFile(), "shared_prefs")  ;
        for (String str : prefsDir.list()) {
            // The file name without ".xml" is the preferences name; clear() empties it but leaves
            // the file, and apply() writes asynchronously.
            AFTrack.getAppContext().getSharedPreferences(str.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().apply();
        }
        return true;
    }
}
