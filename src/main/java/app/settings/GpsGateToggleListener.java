/*
 * Copies the clicked checkbox's checked state into a boolean key of the given SharedPreferences.
 * The preference must be a CheckBoxPreference, and the click is reported as handled.
 */
package app.settings;

import android.content.SharedPreferences;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

public final class GpsGateToggleListener implements Preference.OnPreferenceClickListener {
    public final SharedPreferences prefs;

    public GpsGateToggleListener(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        prefs.edit().putBoolean("use_gpsgate", ((CheckBoxPreference) preference).isChecked()).apply();
        return true;
    }
}
