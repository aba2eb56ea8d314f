package app.settings;

import android.content.Intent;

import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.GPSTimePrefs;

/** Opens the GPS-time preferences screen. */
public final class GpsTimeOpenListener implements Preference.OnPreferenceClickListener {
    public final GpsSettingsFragment host;

    /**
     * @param host fragment that launches the GPS-time preferences screen
     */
    public GpsTimeOpenListener(GpsSettingsFragment host) {
        this.host = host;
    }

    /** Opens GPSTimePrefs. */
    @Override
    public boolean onPreferenceClick(Preference p1) {
        // No extras are passed; starting through the fragment opens GPSTimePrefs over the current
        // settings screen.
        Intent sIntent = new Intent(AFTrack.getAppContext(), GPSTimePrefs.class);
        host.startActivity(sIntent);
        return true;
    }
}
