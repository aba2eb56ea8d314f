package app.settings;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import de.dortetia.aftrack.lite.R;

/** Stores the selected world map entry. */
public final class WorldMapChangeListener implements Preference.OnPreferenceChangeListener {
    public final MapPreferencesFragment host;

    /**
     * @param host fragment providing the localized summary prefix
     */
    public WorldMapChangeListener(MapPreferencesFragment host) {
        this.host = host;
    }



    /** Updates the world map summary with the currently selected entry. */
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        ListPreference evt = (ListPreference) pref;
        // setValue comes first so that getEntry() returns the new label; the summary is "<worldmap
        // summary> <entry>", with a space between them.
        evt.setValue(newValue.toString());
        pref.setSummary(host.getResources().getText(R.string.worldmap_summary) + " " + evt.getEntry());
        return true;
    }
}
