/*
 * Pushes each new text from an edit preference into the shared RoutingParam and retitles the held
 * preference as description, colon, value; description "Max" and value "12" give "Max: 12".
 */
package de.dortetia.aftrack.prefs;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import routing.RoutingParam;

public final class DockTouchListener implements Preference.OnPreferenceChangeListener {
    public final RoutingParam button;
    public final EditTextPreference pref;

    
	public DockTouchListener(RoutingParam button, EditTextPreference pref) {
		this.button=button;
		this.pref=pref;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		String value=(String)newValue;
		button.value=value;
		pref.setTitle(button.description+": "+button.value);
        // Returning true lets the framework store the new value as well.
        return true;
    }
}
