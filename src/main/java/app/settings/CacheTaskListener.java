/*
 * Starts a CacheDirTask in mode 1 for the owning map preferences fragment when the preference is
 * clicked, and reports the click as handled.
 */
package app.settings;

import androidx.preference.Preference;

public final class CacheTaskListener implements Preference.OnPreferenceClickListener {
    public final MapPreferencesFragment owner;

    public CacheTaskListener(MapPreferencesFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        owner.getActivity().getBaseContext();
        new CacheDirTask(owner, 1).execute();
        return true;
    }
}
