/*
 * Preference click handler that passes the activity hosting its GpsSettingsFragment to
 * AFTrack.showPluginDialog.
 */
package app.settings;

import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;

public final class ActivityLaunchClickListener implements Preference.OnPreferenceClickListener {
    public final GpsSettingsFragment host;

    public ActivityLaunchClickListener(GpsSettingsFragment host) {
        this.host = host;
    }

    @Override
    public boolean onPreferenceClick(Preference arg0) {
        AFTrack.showPluginDialog(host.getActivity());
        // Returning true tells the preference framework that the click was handled.
        return true;
    }
}
