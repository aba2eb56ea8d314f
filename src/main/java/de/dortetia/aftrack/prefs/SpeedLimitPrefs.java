/*
 * Edits the GPS check speed limit, which is kept in m/s but shown in the user's speed unit. On the
 * first resume, toSpeedUnit converts the stored text to that unit with one decimal. Each resume
 * and each shared preference change then hands the preference its number plus the unit label.
 * onDestroy converts the shown number back to m/s and writes it with three decimals, so the two
 * conversion switches must stay inverse. The change listener is registered in onResume and removed
 * in onPause.
 */
package de.dortetia.aftrack.prefs;

import util.StringUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.text.InputFilter;
import android.widget.EditText;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.lite.R;

import java.util.Locale;

import app.settings.RangeFloatFilter;

import app.log.GeoFormat;

import app.files.FileUtils;

import app.elevation.MapAttributeParser;


public class SpeedLimitPrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	
    // converts the stored value into the selected speed unit
    public static double toSpeedUnit(Context context, String value) {
        double speed = 0;
        try {
            speed = Double.parseDouble (value);
        } catch (NumberFormatException exc) {
            // Unparsable text yields 0 without any unit conversion.
            return speed;
        }

        // The stored value is in m/s. Unit 2 multiplies by 3.6, so a stored 10 becomes 36.0; units 4
        // and 5 are paces (minutes per km or mile). Unit 3 and unknown codes leave it unchanged.
        int format = FileUtils.getSpeedUnit(context);
        switch (format) {
            case 0:
                speed = GeoFormat.msToKnots(speed);
                break;
            case 1:
                speed = GeoFormat.knotsToMph(GeoFormat.msToKnots(speed));
                break;
            case 2:
                speed = speed * 3.6000;
                break;
            case 4:
                // 16.6667 is 1000/60, so 5 m/s becomes 3.33. A speed of 0 gives Infinity, because
                // double division does not throw.
                speed = 16.66670 / speed ;
                break;
            case 5:
                // 26.8224 is 1609.344/60, so 5 m/s becomes 5.36.
                speed = 26.822400 / speed;
                break;
            default:
            	break;
        }
        return speed;
    }
    public MyEditTextPreference gpsCheckSpeed;
    /**
     * Set after the first conversion, so later resumes of this instance do not convert the already
     * converted text again.
     */
    private boolean displayConverted = false;
 
	// Wraps the base context with the app language when it differs.
	@Override
	public final void attachBaseContext(Context newBase) {
		String newLang=AFTrack_App.getAppLanguage();
		String rootLang=Locale.getDefault().getLanguage();
		if (!newLang.equals(rootLang))
			newBase=MapAttributeParser.getLocaleResources(newLang,newBase);
		super.attachBaseContext(newBase);
	}
	
	
	@Override
	public final void onResume() {
		 super.onResume();
		 if (!displayConverted) {
		 double speedValue=toSpeedUnit(this, gpsCheckSpeed.getText().toString());
		 // Locale.US keeps a dot as the decimal separator, which Double.parseDouble in onDestroy
		 // needs; 36.04 is shown as "36.0".
		 String newGpsSpeed=String.format(Locale.US, "%3.1f",speedValue);
		 gpsCheckSpeed.setText(newGpsSpeed);
		 displayConverted=true;
		 }
		 
		 String entry = gpsCheckSpeed.getText().toString(); 
		 int index=FileUtils.getSpeedUnit(this);
		// Passes setValue the number, a space and the unit label found at the current unit index
		// of entryvalues_list_speedformat, e.g. "36.0 " followed by the label at index 2.
		gpsCheckSpeed.setValue(StringUtils.builderOf(entry, " ").append(AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_speedformat)[index]).toString());
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	 }
	/**
	 * Only the label follows a changed unit; the number is not reconverted here.
	 */
	@Override public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		String entry = gpsCheckSpeed.getText().toString(); 
		 int index=FileUtils.getSpeedUnit(this);
			gpsCheckSpeed.setValue(StringUtils.builderOf(entry, " ").append(AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_speedformat)[index]).toString());
	}
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.speedlimit_prefs);
			ListPreference sr=(ListPreference) findPreference("speedlimitformat");
			gpsCheckSpeed = (MyEditTextPreference) findPreference("gps_check_speed");
			EditText check = gpsCheckSpeed.getEditText();
			check.setText(check.getText());
			InputFilter[] checkvalues = new InputFilter[] {
					new RangeFloatFilter(0.0f, 250.0f,0.0f)
					};
			check.setFilters(checkvalues);

		}
		@Override
		public final void onDestroy() {
			double gpsCheckSpeedValue;
			try {
				// If the text does not parse, nothing is written and the field keeps its displayed
				// value.
				gpsCheckSpeedValue=Double.parseDouble(gpsCheckSpeed.getText().toString());
			} catch (NumberFormatException e) {
				super.onDestroy();
				return;
			}

			// convert the displayed value back into the stored unit
			int speedUnit=FileUtils.getSpeedUnit(this);
			switch (speedUnit) {
			case 0:
				gpsCheckSpeedValue=GeoFormat.knotsToMs(gpsCheckSpeedValue);
				break;
			case 1:
				gpsCheckSpeedValue=GeoFormat.knotsToMs(GeoFormat.mphToKnots(gpsCheckSpeedValue));
				break;
			case 2:
				// 0.277778 is 1/3.6, which undoes unit 2: 36 becomes 10.000.
				gpsCheckSpeedValue=0.27777800*gpsCheckSpeedValue;
				break;
			case 4:
				// A pace converts back with the same division, because p = k/v also means v = k/p;
				// 3.33 min/km gives 5.005 m/s.
				gpsCheckSpeedValue=16.66670/gpsCheckSpeedValue;
				break;
			case 5:
				gpsCheckSpeedValue=26.822400/gpsCheckSpeedValue;
				break;
			// Unit 3 and unknown codes stay unchanged, matching toSpeedUnit.
			default:
				break;
			}
			// now write to prefs
			String newGpsSpeed=String.format(Locale.US,"%3.3f",gpsCheckSpeedValue);
			// Three decimals keep more precision than the one-decimal display, e.g. 10.000 rather
			// than 10.0, and the text is set before super.onDestroy runs.
			gpsCheckSpeed.setText(newGpsSpeed);
			super.onDestroy();
		}

		@Override
		public final void onPause() {
			super.onPause();
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
	
}
