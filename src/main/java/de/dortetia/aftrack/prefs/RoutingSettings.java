/*
 * Routing preferences on the AndroidX fragment API. The activity places a fresh RoutingFragment
 * over its content on every resume. The fragment inflates routing_prefs and wires click listeners
 * for the route colour and speed calculation entries, matching what RoutingSettingsOld does with
 * the framework PreferenceActivity.
 */
package de.dortetia.aftrack.prefs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import de.dortetia.aftrack.lite.R;

public class RoutingSettings extends AppCompatActivity {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // call the super class onCreate to complete the creation of activity like the view hierarchy
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Replacing on each resume discards the previous fragment, so the preferences and their
        // listeners are recreated whenever the activity returns to the front.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new RoutingFragment()).commit();
    }

    public static class RoutingFragment extends PreferenceFragmentCompat {
        @Override
        public final void onAttach(final Context context) {
            super.onAttach(context);
            if (context instanceof Activity) {
                final Activity activity = (Activity) context;
            }
        }

        /**
         * Left empty; the screen is filled in onCreate below instead.
         */
        @Override
        public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {

        }

        @Override
        public final void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setPreferenceScreen(null);
            addPreferencesFromResource(R.xml.routing_prefs);

            final Preference selectRoutesColorPref = findPreference("color_runroute_prefs");
            // Both listeners receive the fragment itself, not the hosting activity.
            selectRoutesColorPref.setOnPreferenceClickListener(new RouteColorClickListener(this));

            final Preference calculateSpeedPref = findPreference("calculatespeed");
            calculateSpeedPref.setOnPreferenceClickListener(new SpeedPrefsClickListener(this));
        }
        @Override
        public final void onDetach() {
            super.onDetach();
        }
    }
}
