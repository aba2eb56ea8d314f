/*
 * Clears the HTTP profiles stored for each index below the saved profile count when the preference
 * is clicked. It also resets the profile bookkeeping and relaunches the settings screen, so the
 * fragment rebuilds from the emptied storage.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.SettingsTabFragmentActivity;

public final class ClearProfilesClickListener implements Preference.OnPreferenceClickListener {

    public final HttpPreferencesFragment fragment;

    public ClearProfilesClickListener(HttpPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Context instance = AFTrack.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor edit = prefs.edit();
        // The count defaults to 0, so with no saved count the loop does nothing and only the reset
        // below runs; with a count of 3, files prefs_http_0 to prefs_http_2 and keys profile_0 to
        // profile_2 are cleared.
        int max = prefs.getInt("profile_size", 0);
        for(int i = 0; i < max; ++i) {
            instance.getSharedPreferences("prefs_http_" + i, Context.MODE_PRIVATE).edit().clear().apply();
            edit.remove("profile_" + i);
        }
        // The static list shared with the fragment is emptied as well, keeping the in-memory
        // profiles in line with the cleared storage.
        HttpPreferencesFragment.profiles.clear();
        edit.putInt("profile_size", 0);
        edit.putString("httpprofile", "0");
        edit.apply();
        EditorApplyHelper.applyOrCommit(edit);
        // Finishing this activity and starting a new one with set=11 reopens the settings on that
        // tab.
        fragment.getActivity().finish();
        Bundle arguments = new Bundle();
        arguments.putInt("set", 11);
        Intent intent = new Intent(fragment.getActivity(), SettingsTabFragmentActivity.class);
        intent.putExtras(arguments);
        fragment.startActivity(intent);
        return true;
    }
}
