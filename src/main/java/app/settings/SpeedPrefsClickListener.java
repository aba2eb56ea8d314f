/*
 * Preference click handler that starts the SpeedPrefs activity from the host
 * ImportExportPrefsFragment.
 */
package app.settings;

import android.content.Intent;

import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.SpeedPrefs;

/**
 * Speed handler settings clicklistener.
 */
public final class SpeedPrefsClickListener implements Preference.OnPreferenceClickListener {
    public final ImportExportPrefsFragment host;

    public SpeedPrefsClickListener(ImportExportPrefsFragment host) {
        this.host = host;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The application context only names the target class; startActivity goes through the
        // fragment, so the launch belongs to its activity.
        Intent intent = new Intent(AFTrack.getAppContext(), SpeedPrefs.class);
        host.startActivity(intent);
        return true;
    }
}
