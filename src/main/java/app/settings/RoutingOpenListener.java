/*
 * On click, starts the RoutingPrefs activity from the host fragment and returns true so the click
 * counts as handled.
 */
package app.settings;

import android.content.Intent;

import androidx.preference.Preference;

import de.dortetia.aftrack.prefs.RoutingPrefs;

/** Opens routing preferences. */
public final class RoutingOpenListener implements Preference.OnPreferenceClickListener {
    /**
     * The fragment supplies both the intent's context, through getActivity(), and the
     * startActivity call.
     */
    public final ImportExportPrefsFragment fragment;

    /**
     * @param fragment settings fragment used to launch RoutingPrefs
     */
    public RoutingOpenListener(ImportExportPrefsFragment fragment) {
        this.fragment = fragment;
    }

    /** Starts RoutingPrefs. */
    @Override
    public boolean onPreferenceClick(Preference p1) {
        // getActivity() is null while the fragment is detached, so a click is handled correctly
        // only while it is attached.
        Intent sIntent = new Intent(fragment.getActivity(), RoutingPrefs.class);
        fragment.startActivity(sIntent);
        return true;
    }
}
