package app.settings;

import androidx.preference.Preference;

import app.paths.AppPaths;

import java.io.File;

/** Deletes the sms.txt and waypoint.txt files from the application data directory. */
public final class DeleteLogFilesClickListener implements Preference.OnPreferenceClickListener {
    public final ImportExportPrefsFragment host;
    /**
     * @param host settings fragment owning the preference
     */
    public DeleteLogFilesClickListener(ImportExportPrefsFragment host) {
        this.host = host;
    }

    /** Removes existing sms.txt and waypoint.txt files without confirmation. */
    @Override
    public boolean onPreferenceClick(Preference p1) {
        // Both files are deleted without a prompt, and missing ones are skipped; the click is
        // reported as handled whether or not deletion succeeds.
        File smsFile = new File(AppPaths.dataDir, "sms.txt");
        if (smsFile.exists()) {
            smsFile.delete();
        }
        File waypointFile = new File(AppPaths.dataDir, "waypoint.txt");
        if (waypointFile.exists()) {
            waypointFile.delete();
        }
        return true;
    }
}
