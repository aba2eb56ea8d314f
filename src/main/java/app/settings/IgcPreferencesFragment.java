/*
 * Shows the IGC settings screen by loading its entries from the igc_prefs XML resource, with no
 * listeners or state of its own.
 */
package app.settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import de.dortetia.aftrack.lite.R;

public class IgcPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.igc_prefs);
    }
}
