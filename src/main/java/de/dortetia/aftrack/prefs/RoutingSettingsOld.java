/*
 * Framework PreferenceActivity version of the routing screen. It rebuilds routing_prefs on every
 * resume and attaches RoutingSettingsClickListener with index 0 for the route colour entry and 1
 * for the speed calculation entry.
 */
package de.dortetia.aftrack.prefs;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import de.dortetia.aftrack.lite.R;

import app.settings.RoutingSettingsClickListener;

public class RoutingSettingsOld extends PreferenceActivity {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Rebuild the preference screen on every resume
        setPreferenceScreen(null);
        // With the screen cleared above, inflation starts a new hierarchy, so the listeners below
        // are set on the current preference objects.
        addPreferencesFromResource(R.xml.routing_prefs);

        final Preference prefs = findPreference("color_runroute_prefs");
        prefs.setOnPreferenceClickListener(new RoutingSettingsClickListener(this, 0));

        final Preference calcPref = findPreference("calculatespeed");
        calcPref.setOnPreferenceClickListener(new RoutingSettingsClickListener(this, 1));
    }
}
