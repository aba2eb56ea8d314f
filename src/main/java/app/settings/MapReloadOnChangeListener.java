package app.settings;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.Preference;

/** Asks the parent activity to reload the map after a map-related preference changes. */
public final class MapReloadOnChangeListener implements Preference.OnPreferenceChangeListener {
    public final MapPreferencesFragment host;
    /**
     * @param host fragment that writes the parent result
     */
    public MapReloadOnChangeListener(MapPreferencesFragment host) {
        this.host = host;
    }

    /** Sets an OK result with the map reload flag on the parent activity. */
    @Override
    public boolean onPreferenceChange(Preference p1, Object p2) {
        Intent sIntent = new Intent();
        sIntent.putExtra("mapreload", true);
        // -1 is Activity.RESULT_OK. The value itself is saved by the preference because true is
        // returned.
        host.getActivity().setResult(Activity.RESULT_OK, sIntent);
        return true;
    }
}
