/*
 * Click handler that copies a checkbox preference's current checked state into the "use_gpsgate"
 * key of the given SharedPreferences, writing asynchronously with apply.
 */
package app.settings;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

public final class GpsGateToggleListener2 implements Preference.OnPreferenceClickListener
{
    public final SharedPreferences preferences;

    public GpsGateToggleListener2(SharedPreferences preferences)
    {
        this.preferences = preferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // The clicked preference must be a CheckBoxPreference, otherwise this cast throws.
        CheckBoxPreference cb = (CheckBoxPreference)preference;
        preferences.edit()
                .putBoolean("use_gpsgate", cb.isChecked())
                .apply();
        return true;
    }
}
