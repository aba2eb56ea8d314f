/*
 * Switches the active HTTP profile by writing the chosen value to httpprofile. It then finishes
 * the settings activity and relaunches it on tab 11, so the HTTP fragment is rebuilt for the new
 * profile.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.SettingsTabFragmentActivity;

public final class HttpProfileChangeListener implements Preference.OnPreferenceChangeListener {

    public final HttpPreferencesFragment fragment;

    public HttpProfileChangeListener(HttpPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // apply updates the in-memory preferences at once, so the relaunched screen already reads
        // the new value.
        PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext())
                .edit().putString("httpprofile", (String) newValue).apply();
        fragment.getActivity().finish();
        Bundle arguments = new Bundle();
        arguments.putInt("set", 11);
        Intent intent = new Intent(fragment.getActivity(), SettingsTabFragmentActivity.class);
        intent.putExtras(arguments);
        fragment.startActivity(intent);
        return true;
    }
}
