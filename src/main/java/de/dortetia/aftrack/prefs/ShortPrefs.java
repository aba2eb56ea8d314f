/*
 * Shows the easy_prefs preference screen and rebuilds it on every resume. It attaches an
 * IntRangeFilter to the text field of the "logsecond" preference, so typed input passes through
 * that filter.
 */
package de.dortetia.aftrack.prefs;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.text.InputFilter;
import android.widget.EditText;

import de.dortetia.aftrack.lite.R;

import app.settings.IntRangeFilter;

public class ShortPrefs extends PreferenceActivity  {

    
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public final void onResume() {
		super.onResume();
		// Clearing the screen first stops each resume from adding a second copy of the easy_prefs
		// items.
		setPreferenceScreen(null);
		addPreferencesFromResource(R.xml.easy_prefs);
		EditTextPreference Preference=(EditTextPreference)findPreference("logsecond");
		EditText allEditText = Preference.getEditText();
		InputFilter[] values = new InputFilter[] {
				new IntRangeFilter()
				};
		allEditText.setFilters(values);
		
	}
}
