/*
 * SMS settings screen that loads sms_prefs, keeps only the plugin entry matching the tracking
 * state and shows the send-to number in the smssendto title. It registers itself as a
 * shared-preference listener in onCreate, so a newly stored number updates the title while the
 * screen is open. getSendToNumber is the common reader for that value.
 */
package de.dortetia.aftrack.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import app.settings.SmsPluginClickListener;

public class SMSPrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final int defaultValue = 0;

    public static String getSendToNumber(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset number yields an empty string, so the title then ends in ": ".
        return prefs.getString("smssendto", "");
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sms_prefs);

        final PreferenceCategory catPlugin = (PreferenceCategory) findPreference("category_plugin");

        final Preference smsStart = findPreference("smsstart");
        smsStart.setOnPreferenceClickListener(new SmsPluginClickListener(this, 0));

        final Preference smsNone = findPreference("smsnone");
        smsNone.setOnPreferenceClickListener(new SmsPluginClickListener(this, 1));

        // While a track is running only smsnone stays, otherwise only smsstart. Both got their
        // listeners above, so whichever remains is already wired.
        if (AFTrack.runTrack) {
            catPlugin.removePreference(smsNone);
        } else {
            catPlugin.removePreference(smsStart);
        }

        final Preference smsSendTo = findPreference("smssendto");
        smsSendTo.setTitle(getResources().getText(R.string.sms_number_title) + ": " + getSendToNumber(this));

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Other keys are ignored. The title is rebuilt from the stored value in the same format as
        // in onCreate.
        if (key.equals("smssendto")) {
            final Preference smsSendTo = findPreference("smssendto");
            smsSendTo.setTitle(getResources().getText(R.string.sms_number_title) + ": " + getSendToNumber(this));
        }
    }
}
