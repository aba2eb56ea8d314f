/*
 * Hosts a support-library preference fragment that fills the activity's content area with the
 * preferences from map_depths_prefs. The activity only swaps the fragment in, and the fragment
 * only loads the resource.
 */
package de.dortetia.aftrack.prefs;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import de.dortetia.aftrack.lite.R;

public class MapDepthSettings extends FragmentActivity {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // call the super class onCreate to complete the creation of activity like the view hierarchy
        // Replace removes whatever fragment already sits in android.R.id.content, so a recreated
        // activity holds one fragment, not two stacked ones.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MapDepthFragment()).commit();
    }

    public static class MapDepthFragment extends PreferenceFragmentCompat {

        @Override
        public final void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            addPreferencesFromResource(R.xml.map_depths_prefs);
        }
    }
}
