/*
 * Mirrors a checkbox preference into the shared RoutingParam, setting its value to "1" when
 * checked and "0" otherwise, on each click.
 */
package de.dortetia.aftrack.prefs;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import routing.RoutingParam;

public final class AisItemListener implements Preference.OnPreferenceClickListener {
    public final RoutingParam button;

    
	public AisItemListener(RoutingParam addWaypointButtonListener) {
		this.button=addWaypointButtonListener;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		// The cast throws ClassCastException if this listener is attached to any other preference
		// type.
		boolean boolval=((CheckBoxPreference)preference).isChecked();
		String value;
		if (boolval)
			value="1";
		else
			value="0";
		this.button.value=value;
		
		return true; 
    }
}
