package app.settings;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

/** Stores the selected value and asks the parent activity to reload the map. */
public final class MapReloadChangeListener implements Preference.OnPreferenceChangeListener {
    public final ListPreference listPreference;
    public final MapPreferencesFragment host;

    /**
     * @param host fragment providing the parent activity result
     * @param listPreference preference whose value is updated
     */
    public MapReloadChangeListener(MapPreferencesFragment host, ListPreference listPreference) {
        this.host = host;
        this.listPreference = listPreference;
    }

    /** Clears the renderer cache, updates the current map view and requests a reload. */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value is stored before anything rereads preferences.
        listPreference.setValue(newValue.toString());
        // The renderer cache is cleared first, before the live map view rereads its preferences.
        AndroidGraphicFactory.clearResourceMemoryCache();
        String currentTrackName = AFTrack.currentTrackName;
        // mapView is static and is null when no map is shown; the reload result is set in either
        // case.
        if (MapFragmentBase.mapView != null) {
            MapFragmentBase.mapView.updateFromPrefs();
        }
        // The caller receives RESULT_OK with mapreload=true once this settings activity finishes.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("mapreload", true);
        host.getActivity().setResult(Activity.RESULT_OK, resultIntent);
        return true;
    }
}
