/*
 * Keeps a list preference in step with a newly chosen value and makes an open map view re-read its
 * settings.
 */
package app.settings;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

public final class MapRefreshChangeListener implements Preference.OnPreferenceChangeListener {

    public final ListPreference preference;

    public MapRefreshChangeListener(ListPreference pref) {
        this.preference = pref;
    }

    @Override
    public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
        // The value is set on the stored preference, which need not be the one passed in as
        // changed.
        preference.setValue(newValue.toString());
        String trackName = AFTrack.currentTrackName;
        // The map view is static and null when no map is shown; in that case only the value is
        // stored.
        if(MapFragmentBase.mapView != null) {
            MapFragmentBase.mapView.updateFromPrefs();
        }

        return true;
    }
}
