package app.settings;

import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.MapPrefs;

/** Handles a change of the tile-size setting. */
public final class MapTileSizeChangeListener implements Preference.OnPreferenceChangeListener {
    public final MapPrefs prefs;
    public final ListPreference listPreference;

    /**
     * @param prefs map preferences used for Toasts
     * @param listPreference the tile-size list whose summary is updated
     */
    public MapTileSizeChangeListener(MapPrefs prefs, ListPreference listPreference) {
        this.prefs = prefs;
        this.listPreference = listPreference;
    }

    /** Persists the selected tile size, asks for a restart and updates the summary. */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String str = newValue.toString();
        // The value is set here so that getEntry() below already returns the label of the new
        // choice.
        listPreference.setValue(str);
        // A new tile size only takes effect after a restart, so a long toast is used.
        Toast.makeText(prefs.getParent(), AFTrack.getAppContext().getText(R.string.need_restart), Toast.LENGTH_LONG).show();
        // The summary reads "<tile size summary>: <entry label>".
        preference.setSummary(AFTrack.getAppContext().getText(R.string.mapsforgetilesize_summary) + ": " + listPreference.getEntry().toString());
        return true;
    }
}
