/*
 * Before a list preference opens, fills its entries through
 * MapPreferencesFragment.populateFallbackEntries. Returning false leaves the click unhandled, so
 * the preference still opens its own selection dialog.
 */
package app.settings;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

public final class ListPreferenceClickListener implements Preference.OnPreferenceClickListener {

    public final MapPreferencesFragment fragment;

    public ListPreferenceClickListener(MapPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        MapPreferencesFragment.populateFallbackEntries((ListPreference) preference);
        return false;
    }
}
