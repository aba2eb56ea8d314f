/*
 * Opens the preferences activity named in the intent from the owning HTTP preferences fragment
 * when the preference is clicked. The intent is built on the application context, and the click is
 * reported as handled.
 */
package app.settings;

import android.content.Intent;

import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.GpsGatePrefs;

public final class GpsGateOpenListener implements Preference.OnPreferenceClickListener {
    public final HttpPreferencesFragment owner;

    public GpsGateOpenListener(HttpPreferencesFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent showPrefs = new Intent(AFTrack.getAppContext(), GpsGatePrefs.class);
        owner.startActivity(showPrefs);
        return true;
    }
}
