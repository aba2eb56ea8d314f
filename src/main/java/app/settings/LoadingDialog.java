package app.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.SMSPrefs;

/**
 * SMS tracking settings in the settings hub, set 10; fragment twin of SMSPrefs (its callers,
 * SmsPluginStartListener and HelpDialogClickListener, know it under this name). The send-to title
 * follows the stored number while the fragment is resumed.
 */
public class LoadingDialog extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.sms_prefs);

        PreferenceCategory catPlugin = findPreference("category_plugin");

        Preference smsStart = findPreference("smsstart");
        smsStart.setOnPreferenceClickListener(new SmsPluginStartListener(this));

        Preference smsNone = findPreference("smsnone");
        smsNone.setOnPreferenceClickListener(new HelpDialogClickListener(this));

        // Only one of start and stop is shown, chosen by the recording state when the screen is
        // created.
        if (AFTrack.runTrack) {
            catPlugin.removePreference(smsNone);
        } else {
            catPlugin.removePreference(smsStart);
        }
        updateSendTo();
    }

    public final void updateSendTo() {
        Preference smsSendTo = findPreference("smssendto");
        smsSendTo.setTitle(getResources().getText(R.string.sms_number_title) + ": " + SMSPrefs.getSendToNumber(requireContext()));
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("smssendto".equals(key)) {
            updateSendTo();
        }
    }
}
