/*
 * Preference click handler that starts the AISServerPrefs activity from the host
 * GpsSettingsFragment, using the application context to name the target class.
 */
package app.settings;

import android.content.Intent;

import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.AISServerPrefs;

/**
 * Ais server prefs clicklistener
 */
public final class AisServerClickListener implements Preference.OnPreferenceClickListener {
    public final GpsSettingsFragment host;

    public AisServerClickListener(GpsSettingsFragment host) {
        this.host = host;
    }

    @Override
    public boolean onPreferenceClick(Preference arg0) {
        Intent i = new Intent(AFTrack.getAppContext(), AISServerPrefs.class);
        // Every launch from this listener sends the "AIS" flag as false.
        i.putExtra("AIS", false);
        host.startActivity(i);
        return true;
    }
}
