package app.settings;

import android.content.Intent;

import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.AISServerPrefs;

/** Opens the AIS server configuration from the GPS settings screen. */
public final class AisServerOpenListener implements Preference.OnPreferenceClickListener {
    public final GpsSettingsFragment host;

    /**
     * @param host fragment used to launch the AIS server preference screen
     */
    public AisServerOpenListener(GpsSettingsFragment host) {
        this.host = host;
    }

    /** Marks the destination as AIS-specific and opens AISServerPrefs. */
    @Override
    public boolean onPreferenceClick(Preference p1) {
        Intent sIntent = new Intent(AFTrack.getAppContext(), AISServerPrefs.class);
        // AIS=true is the only thing that sets this launch apart from a plain AISServerPrefs
        // start.
        sIntent.putExtra("AIS", true);
        host.startActivity(sIntent);
        return true;
    }
}
