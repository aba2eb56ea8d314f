/*
 * GPS timing preference screen built from gps_time_prefs. The four time and distance fields each
 * get a ClampedValueChangeListener with a code from 0 to 3, and a defaults entry hands all four
 * fields to TextDefaultsClickListener. The check-speed entry opens another screen through
 * PrefsLaunchClickListener, and its title shows the current check speed converted to the selected
 * speed unit. That title is built in onCreate and rebuilt on every shared preference change while
 * the screen is resumed, because the listener is registered in onResume and removed in onPause.
 */
package de.dortetia.aftrack.prefs;

import util.StringUtils;

import java.util.Locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.lite.R;

import app.files.FileUtils;
import app.settings.ClampedValueChangeListener;
import app.settings.TextDefaultsClickListener;
import app.settings.PrefsLaunchClickListener;
import app.elevation.MapAttributeParser;

public class GPSTimePrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public Preference checkSpeedPref;

    @Override
    public void attachBaseContext(Context newBase) {
        final String appLanguage = AFTrack_App.getAppLanguage();
        final String locale = Locale.getDefault().getLanguage();
        if (appLanguage.equals(locale))
            super.attachBaseContext(newBase);
        else
            super.attachBaseContext(MapAttributeParser.getLocaleResources(appLanguage, newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.gps_time_prefs);

        EditTextPreference minTime = (EditTextPreference) findPreference("gps_time_seconds");
        minTime.setOnPreferenceChangeListener(new ClampedValueChangeListener(0));

        EditTextPreference bgMinTime = (EditTextPreference) findPreference("gps_time_bgseconds");
        bgMinTime.setOnPreferenceChangeListener(new ClampedValueChangeListener(1));

        EditTextPreference minDistance = (EditTextPreference) findPreference("gps_time_distance");
        minDistance.setOnPreferenceChangeListener(new ClampedValueChangeListener(2));

        EditTextPreference bgMinDistance = (EditTextPreference) findPreference("gps_time_bgdistance");
        bgMinDistance.setOnPreferenceChangeListener(new ClampedValueChangeListener(3));

        Preference defaults = findPreference("gps_time_setdefaults");
        defaults.setOnPreferenceClickListener(new TextDefaultsClickListener(minTime, bgMinTime, minDistance, bgMinDistance));

        checkSpeedPref = findPreference("gps_checkspeed");
        checkSpeedPref.setOnPreferenceClickListener(new PrefsLaunchClickListener(this, 0));

        // The index picks the unit label from entryvalues_list_speedformat, so it must lie within
        // that array.
        int index = FileUtils.getSpeedFormatIndex(this);
        double speed = SpeedLimitPrefs.toSpeedUnit(this, "" + GPSPrefs.getGpsCheckSpeed(this));
        // String.format uses the default locale, so the decimal separator may be a comma; a speed
        // of 5.04 shows as "5.0" and 12.34 as "12.3", and the width of 3 adds no padding to
        // either.
        String label = String.format("%s: %3.1f", (getResources().getString(R.string.gps_check_speed_title)), speed);
        label = StringUtils.builderOf(label, " ").append(AFTrack.getContext().getResources().getStringArray(R.array.entryvalues_list_speedformat)[index]).toString();
        checkSpeedPref.setTitle(label);
    }

    ;

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so no change callbacks reach
        // a paused screen.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    ;

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    ;

    /**
     * Rebuilds the label for any key, not only the check speed or unit keys, using the same steps
     * as onCreate.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        int index = FileUtils.getSpeedFormatIndex(this);
        double speed = SpeedLimitPrefs.toSpeedUnit(this, "" + GPSPrefs.getGpsCheckSpeed(this));
        String label = String.format("%s: %3.1f", (getResources().getString(R.string.gps_check_speed_title)), speed);
        label = StringUtils.builderOf(label, " ").append(AFTrack.getContext().getResources().getStringArray(R.array.entryvalues_list_speedformat)[index]).toString();
        checkSpeedPref.setTitle(label);
    };
}
