/*
 * Pushes a chosen list value into the shared RoutingParam and retitles the list preference with
 * the matching label from the supplied entries array, so list values must be integer indexes into
 * that array.
 */
package de.dortetia.aftrack.prefs;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import routing.RoutingParam;

public final class ListChangeListener implements Preference.OnPreferenceChangeListener {
    public final RoutingParam button;
    public final ListPreference listPref;
    // internal list entries
    public final String[] entries;

    
	public ListChangeListener(RoutingParam button, ListPreference listPref, String[] entries) {
		this.button=button;
		this.listPref=listPref;
		this.entries=entries;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		String value=(String)newValue;
		this.button.value=value;
		// Integer.decode also accepts forms such as "0x2". A non-numeric value throws
		// NumberFormatException after button.value has already been set. An index past the array
		// end throws ArrayIndexOutOfBoundsException. A value of "2" gives the title description +
		// ": " + entries[2].
		int index=Integer.decode(value);
		this.listPref.setTitle(this.button.description+": "+this.entries[index]);
		
		return true;

    }
}
