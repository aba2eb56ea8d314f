/*
 * Preference screen that loads easy_prefs and binds IntegerEditBinder2 to the "logsecond" field.
 */
package app.settings;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import de.dortetia.aftrack.lite.R;

public class EasyPrefsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String string) {
        // If easy_prefs has no "logsecond" key, findPreference returns null and the call below
        // throws.
        addPreferencesFromResource(R.xml.easy_prefs);
        ((EditTextPreference)
                findPreference("logsecond"))
                .setOnBindEditTextListener(new IntegerEditBinder2());
    }
}
