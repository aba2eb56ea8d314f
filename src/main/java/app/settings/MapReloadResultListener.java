package app.settings;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.Preference;

/** Requests a map reload when another map preference changes. */
public final class MapReloadResultListener implements Preference.OnPreferenceChangeListener {
    public final MapPreferencesFragment host;
    /**
     * @param host fragment providing the parent activity result
     */
    public MapReloadResultListener(MapPreferencesFragment host) {
        this.host = host;
    }

    /** Sets an OK result with the map reload flag on the parent activity. */
    @Override
    public boolean onPreferenceChange(Preference p1, Object p2) {
        Intent sIntent = new Intent();
        sIntent.putExtra("mapreload", true);
        // -1 is Activity.RESULT_OK. Returning true lets the preference save the new value itself.
        host.getActivity().setResult(Activity.RESULT_OK, sIntent);
        return true;
    }
}
