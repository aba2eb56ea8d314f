/*
 * Edits three travel speeds, for foot, bike and car, that are kept in knots but shown in the
 * chosen speed format. On the first resume, parseSpeed converts each stored text to that format
 * with one decimal, and the shown flag stops later resumes from converting again. Each resume and
 * each shared preference change give every preference its number plus the unit label from
 * entryvalues_list_speedformat. onDestroy converts foot, bike and car back to knots in that order
 * and writes each with three decimals. The change listener is active from onResume to onPause.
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

@SuppressWarnings("deprecation")
public class SpeedPrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public MyEditTextPreference foot;
	public MyEditTextPreference bike;
	public MyEditTextPreference car;
	/**
	 * Shared by all three fields and set only after all three have been converted in onResume.
	 */
	private boolean shown;

	// converts the stored value into the selected speed format
	public final float parseSpeed(String value) {
		// 2.5 is returned as is for unparsable text, without unit conversion.
		float speed = 2.5f;
		try {
			speed = Float.parseFloat (value);
		} catch (NumberFormatException exc) {
			return speed;
		}

		int format = FileUtils.getSpeedFormat(this);
		switch (format) {
		// Format 0 and unknown codes leave the knots value unchanged.
		case 0:
		default:
			break;
		case 1:
			speed = (float)GeoFormat.knotsToMph(speed);
			break;
		case 2:
			 speed = (float)GeoFormat.knotsToKmh(speed);
			
			break;
		case 3:
			speed = (float)GeoFormat.knotsToMs(speed);
			break;
		case 4:
			// 32.3977 is 1000/60 divided by the metres per second in one knot, giving minutes per
			// km: 3 knots becomes about 10.8.
			speed = (float) (32.397688100977 / speed );
			break;
			
		case 5:
			// 52.139 does the same per mile: 3 knots becomes about 17.4.
			speed = (float) (52.1390249591790 / speed );
			break;
		}

		return speed;
	}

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
	public final void onDestroy() {
		// super.onDestroy runs before the values are written back.
		super.onDestroy();
		float footValue = 0;
		float bikeValue = 0;
		float carValue = 0;
		try {
			footValue=Float.parseFloat(foot.getText().toString());
		} catch (NumberFormatException e) {
			// A parse failure stops here, so this field and the later ones keep their displayed
			// values, unconverted.
			return;
		}

		// convert the displayed values back into the stored unit
		int speedUnit=FileUtils.getSpeedFormat(this);
		// There is no case 0, so format 0 and unknown codes leave the value unchanged, as in
		// parseSpeed.
		switch (speedUnit) {
		case 1:
			footValue=(float)(GeoFormat.mphToKnots(footValue));
			break;
		case 2:
			footValue=(float)(GeoFormat.kmhToKnots(footValue));
			break;
		case 3:
			footValue=(float)(GeoFormat.msToKnots(footValue));
			break;
		case 4:
			 // A pace inverts with the same division: 10.8 min/km gives about 3.0 knots.
			 footValue= (float)(32.397688100977 /footValue);
			break;
		case 5:
			 footValue= (float)(52.1390249591790 /footValue);
			break;

		}
		try {
			// Locale.US keeps a dot so parseSpeed can read the text back; 2.9 is written as
			// "2.900".
			String newFootSpeed=String.format(Locale.US,"%3.3f",footValue);
			foot.setText(newFootSpeed);
		} catch (NumberFormatException e) {
			return;
		}

		// Bike is only reached when foot parsed, and car only when bike parsed.
		try {
			bikeValue=Float.parseFloat(bike.getText().toString());
		} catch (NumberFormatException e) {
			return;
		}

		
		switch (speedUnit) {
		case 1:
			bikeValue=(float)(GeoFormat.mphToKnots(bikeValue));
			break;
		case 2:
			bikeValue=(float)(GeoFormat.kmhToKnots(bikeValue));
			break;
		case 3:
			bikeValue=(float)(GeoFormat.msToKnots(bikeValue));
			break;
		case 4:
			bikeValue= (float)(32.397688100977 / bikeValue );
			break;
		case 5:
			bikeValue= (float)(52.1390249591790 / bikeValue );
			break;
		default:
			break;
		}
		

		// now write to prefs
		try {
			String newBikeSpeed=String.format(Locale.US,"%3.3f",bikeValue);
			bike.setText(newBikeSpeed);
		} catch (NumberFormatException e) {
			return;
		}

		try {
			carValue=Float.parseFloat(car.getText().toString());
		} catch (NumberFormatException e) {
			return;
		}
		
		switch (speedUnit) {

		case 1:
			carValue=(float)(GeoFormat.mphToKnots(carValue));
			break;
		case 2:
			carValue=(float)(GeoFormat.kmhToKnots(carValue));
			break;
		case 3:
			carValue=(float)(GeoFormat.msToKnots(carValue));
			break;
		case 4:
			carValue= (float)(32.397688100977 / carValue) ;
			break;
		case 5:
			carValue= (float)(52.1390249591790 / carValue) ;
			break;
		default:
			break;

		}

		// now write to prefs
		try {
			String newCarSpeed=String.format(Locale.US,"%3.3f",carValue);
			car.setText(newCarSpeed);
		} catch (NumberFormatException e) {
			return;
		}
	}
	@Override
	public final void onResume() {
		 super.onResume();
		 
		// One format index serves both the conversion and the unit label.
		int index=FileUtils.getSpeedFormat(this);
		 
		 float footValue = parseSpeed(foot.getText().toString());
		 // Rounded to one decimal for display. For example, 2.91 is shown as 2.9.
		 if (!shown)
			 foot.setText(String.format(Locale.US, "%3.1f",footValue));
		String entry = foot.getText().toString(); 
		// The label comes from the app context's resources at the current format index, e.g. "2.9
		// " followed by the label at index 2.
		foot.setValue(StringUtils.builderOf(entry, " ").append(AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_speedformat)[index]).toString());
		float bikeValue = parseSpeed(bike.getText().toString());
		if (!shown)
			bike.setText(String.format(Locale.US, "%3.1f",bikeValue));
		entry = bike.getText().toString(); 
		bike.setValue(StringUtils.builderOf(entry, " ").append(AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_speedformat)[index]).toString());
		float carValue = parseSpeed(car.getText().toString());
		if (!shown)
			car.setText(String.format(Locale.US, "%3.1f",carValue));
		// Set after all three conversions, so none is converted twice on later resumes.
		shown = true;
		entry = car.getText().toString(); 
		car.setValue(StringUtils.builderOf(entry, " ").append(AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_speedformat)[index]).toString());
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	 }

	/**
	 * Re-labels all three fields with the current format; the numbers are not reconverted when the
	 * format changes.
	 */
	@Override public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	int index=FileUtils.getSpeedFormat(this);
	String entry = foot.getText().toString(); 
	foot.setValue(StringUtils.builderOf(entry, " ").append(AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_speedformat)[index]).toString());
	entry = bike.getText().toString(); 
	bike.setValue(StringUtils.builderOf(entry, " ").append(AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_speedformat)[index]).toString());
	entry = car.getText().toString(); 
	car.setValue(StringUtils.builderOf(entry, " ").append(AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_speedformat)[index]).toString());

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.speed_prefs);
		ListPreference sr=(ListPreference) findPreference("calculatespeedformat");

		foot = (MyEditTextPreference) findPreference("calculatespeed_foot");
		EditText footEditText = foot.getEditText();
		footEditText.setText(footEditText.getText());
		InputFilter[] footValues = new InputFilter[] {
				new RangeFloatFilter(1.0f, 199.0f,3.0f)
		};
		footEditText.setFilters(footValues);
		bike = (MyEditTextPreference) findPreference("calculatespeed_bike");
		EditText bikeEditText = bike.getEditText();
		bikeEditText.setText(footEditText.getText());
		InputFilter[] bikeValues = new InputFilter[] {
				new RangeFloatFilter(1.0f, 199.0f,20.0f)
		};
		bikeEditText.setFilters(bikeValues);
		car = (MyEditTextPreference) findPreference("calculatespeed_car");
		EditText carEditText = car.getEditText();
		carEditText.setText(footEditText.getText());
		InputFilter[] carvalues = new InputFilter[] {
				new RangeFloatFilter(1.0f, 199.0f,80.0f)
		};
		carEditText.setFilters(carvalues);
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so change callbacks stop while the activity is
		// paused.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}
