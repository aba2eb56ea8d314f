/*
 * On click, starts the SpecialWptGrpPrefs activity from the host fragment and returns true so the
 * click counts as handled.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.MapPrefs;
import de.dortetia.aftrack.prefs.SpecialWptGrpPrefs;

/** Opens the special waypoint group preferences. */
public final class SpecialWaypointGroupClickListener implements Preference.OnPreferenceClickListener {
    public final ImportExportPrefsFragment fragment;

    /**
     * @param fragment settings fragment opening the special-group preferences screen
     */
    public SpecialWaypointGroupClickListener(ImportExportPrefsFragment fragment) {
        this.fragment = fragment;
    }

    /** Opens SpecialWptGrpPrefs. */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Context context = AFTrack.getAppContext();
        String dir = MapPrefs.scanDir;
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wptgrpspecial_visible", false);

        // The fragment's activity is the intent's context, and the fragment itself starts the
        // activity.
        Intent intent = new Intent(fragment.getActivity(), SpecialWptGrpPrefs.class);
        fragment.startActivity(intent);
        return true;
    }
}
