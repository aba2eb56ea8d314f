/*
 * Hosts preferences for picking one waypoint group and a radius. The activity applies the app
 * language to its context, then sets the special_wptgrp_main layout. When the fragment builds its
 * preferences, it fills the "wptgrpspecial" list from the static WaypointManager.groups, with a
 * leading "none" entry whose value is "-1", and preselects the stored group. The radius seek bar
 * is set to show its value, with a minimum of 1.
 */
package de.dortetia.aftrack.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;

import app.track.WaypointManager;
import app.track.WayGroup;
import app.elevation.MapAttributeParser;

@SuppressWarnings("deprecation")
public class SpecialWptGrpPrefs extends AppCompatActivity {


    // Wraps the base context with the app language when it differs.
    @Override
    public final void attachBaseContext(Context newBase) {
        String newLang=AFTrack_App.getAppLanguage();
        String rootLang=newBase.getResources().getConfiguration().locale.getLanguage();
        // Only the language code is compared, so a country difference alone keeps the original
        // context.
        if (!newLang.equals(rootLang))
            newBase=MapAttributeParser.getLocaleResources(newLang,newBase);
        super.attachBaseContext(newBase);
    }
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.special_wptgrp_main);
	}

	/**
	 * This fragment shows the settings for the special waypoint group
	 * and its radius.
	 */

	public static class WptGrpPreferenceFragment
	extends androidx.preference.PreferenceFragmentCompat
	implements Preference.OnPreferenceChangeListener {

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.special_wptgrp_prefs, rootKey);

			FragmentActivity activity = this.getActivity();

			final String WPT_DB_NAME=MapPrefs.scanDir;
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			// The default "-1" matches the "none" entry built below, so an unset preference
			// selects it.
			String listselected = prefs.getString("wptgrpspecial", "-1");
			ListPreference groupListPref=(ListPreference) findPreference("wptgrpspecial");

			
			ArrayList<WayGroup> groups=WaypointManager.groups;
			// A null group list is treated as empty, leaving only the "none" entry.
			if (groups==null)
				groups=new  ArrayList<>();
			// One extra slot holds "none" at index 0. With three groups, both arrays hold four
			// items and the groups fill indexes 1 to 3.
			String[] wpt_entryValues=new String[groups.size()+1];	
			String[] wpt_entries=new String[groups.size()+1];
			int preselect=0;
			int j=1;
			wpt_entryValues[0]="-1";
			wpt_entries[0]="none";
			
			for (WayGroup gr : groups){
				wpt_entryValues[j]=""+gr.groupId;
				wpt_entries[j]=gr.name;
				
				// The ids are compared as strings. If no group matches, preselect stays 0 and
				// "none" is chosen.
				if (wpt_entryValues[j].equals(listselected) )
					preselect=j;
				

				j++;
			}
			
			groupListPref.setEntryValues(wpt_entryValues);
			groupListPref.setEntries(wpt_entries);


			// setValueIndex writes the value at that index back to the preference, so a stored
			// group id that is no longer listed is replaced by "-1".
			if (groupListPref.getEntries().length>preselect)
				groupListPref.setValueIndex(preselect);

			final SeekBarPreference wpt_radius = (SeekBarPreference) findPreference("wptgrpspecial_radius");
			wpt_radius.setShowSeekBarValue(true);
			// With a minimum of 1, the seek bar cannot select a radius of 0.
			wpt_radius.setMin(1);

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 when the value is not among the entry values.
				int index = listPreference.findIndexOfValue(stringValue);

				// An unknown value is still accepted; only the summary update is skipped.
				if (index < 0)
					return true;

				// Set the summary to reflect the new value.
				preference.setSummary(listPreference.getEntries()[index]);
			}  else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			return true;
		}
	}
}
