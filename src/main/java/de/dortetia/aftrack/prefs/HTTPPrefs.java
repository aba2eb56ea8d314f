/*
 * Preference screen for HTTP settings split into numbered profiles. The profile count and names
 * live in the default shared preferences as "profile_size" and "profile_<i>", and the selected
 * index is the string "httpprofile". Each profile's own settings sit in a separate file named
 * "prefs_http_<index>". onCreate points the preference manager at the selected profile's file
 * before loading http_prefs, fills the profile list and attaches listeners. onActivityResult
 * imports an XML file into that same file and reopens the settings, while the static profiles list
 * and instance are shared with populateProfiles and the listeners.
 */
package de.dortetia.aftrack.prefs;

import util.StringUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.display.SettingsTabActivity;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import app.track.PrefsXmlHandler;

import org.xml.sax.SAXException;

import app.settings.GpsGateToggleListener2;
import app.settings.PrefChangeListener;
import app.settings.SettingsActionListener;
import app.normevo.AppUtils;
import app.elevation.MapAttributeParser;

public class HTTPPrefs extends PreferenceActivity {
    /**
     * Seeded with "default" when the class loads, but populateProfiles clears it and refills it
     * from preferences.
     */
    public static final ArrayList<String> profiles = new ArrayList<String>();
    /**
     * Set in onCreate; populateProfiles reads resources through it, so it must run after an
     * instance has been created.
     */
    public static HTTPPrefs instance;
    public ListPreference profilePref;

    static {
        profiles.add("default");
    }

    // Copies an asset into the given folder unless the target file already exists
    public static void copyAsset(String folder, String assetName) {
        // Does nothing when the target already exists, so an existing copy is never overwritten.
        File file = new File(StringUtils.concat(folder, assetName));
        if (!file.exists()) {
            String absolutePath = file.getAbsolutePath();
            try (InputStream in = AFTrack.getContext().getAssets().open(assetName)) {
                File dir = new File(folder);
                // If the folder is missing and can't be created, the method returns without
                // copying.
                if (!dir.exists() && !dir.mkdirs()) {
                    return;
                }
                try (OutputStream out = new FileOutputStream(absolutePath)) {
                    byte[] buffer = new byte[1024];
                    int read;
                    // read returns -1 at the end of the stream, which ends the loop; each pass
                    // copies at most 1024 bytes.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    out.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On a read or write failure the partly written target is deleted, so the exists
                // check above doesn't skip it next time.
                file.delete();
            }
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        final String appLanguage = AFTrack_App.getAppLanguage();
        // Unlike the other settings screens, the base context is always wrapped, even when the app
        // language matches the device default.
        super.attachBaseContext(MapAttributeParser.getLocaleResources(appLanguage, newBase));
    }

    public static SharedPreferences getProfilePrefs(Context context) {
        // The index is stored as a string; "2" selects "prefs_http_2", and text that doesn't parse
        // selects "prefs_http_0".
        String pref = PreferenceManager.getDefaultSharedPreferences(context).getString("httpprofile", "0");
        int profile = 0;
        try {
            profile = Integer.parseInt(pref);
        } catch (NumberFormatException nfe) {
            profile = 0;
        }

        return context.getSharedPreferences("prefs_http_" + profile, 0);
    }

    public static void populateProfiles(PreferenceActivity context, ListPreference profile) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        profiles.clear();
        int count = prefs.getInt("profile_size", 0);
        int profilenow = 0;
        try {
            profilenow = Integer.parseInt(prefs.getString("httpprofile", "0"));
        } catch (NumberFormatException nfe) {
            profilenow = 0;
        }
        ;
        for (int i = 0; i < count; i++) {
            // A missing name key adds a null entry to the list.
            profiles.add(prefs.getString("profile_" + i, null));
        }
        // With no stored profiles, a single "default" profile is created and saved as index 0, so
        // the list is never empty.
        if (count == 0) {
            profiles.add("default");
            prefs.edit().putInt("profile_size", 1).putString("profile_0", "default").apply();
            count = 1;
        }

        CharSequence[] items = new CharSequence[count];
        CharSequence[] values = new CharSequence[count];

        // Entry values are the indices as strings, matching how "httpprofile" is stored. With 3
        // profiles and "1" selected, the values are "0", "1", "2" and the title shows the second
        // name. If the selected index is out of range, the title is left as it was.
        for (int i = 0; i < count; i++) {
            items[i] = profiles.get(i);
            if (i == profilenow)
                profile.setTitle(instance.getResources().getText(R.string.http_profile) + ": " + profiles.get(i));
            values[i] = Integer.toString(i);
        }

        profile.setEntries(items);
        profile.setEntryValues(values);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    String filepath = data.getExtras().getString("RESULT_PATH");
                    try (FileInputStream stream = new FileInputStream(filepath)) {

                        PrefsXmlHandler xmlhandler;
                        // The handler writes into the preference manager's current file, which
                        // onCreate set to the selected profile's file, so the import fills that
                        // profile.
                        xmlhandler = new PrefsXmlHandler(this.getPreferenceManager().getSharedPreferences());

                        SAXParserFactory spf = SAXParserFactory.newInstance();
                        spf.setNamespaceAware(true);
                        SAXParser sp;
                        sp = spf.newSAXParser();

                        Long l1, l2;
                        l1 = System.currentTimeMillis();
                        sp.parse(stream, xmlhandler);
                        l2 = System.currentTimeMillis();
                        // After a successful parse the screen closes and SettingsTabActivity is
                        // started with "set" 11; if parsing fails, the error is only printed and
                        // the screen stays open.
                        finish();
                        Bundle b = new Bundle();
                        b.putInt("set", 11);
                        Intent intent = new Intent(getBaseContext(), SettingsTabActivity.class);
                        intent.putExtras(b);
                        startActivity(intent);
                    } catch (ParserConfigurationException | SAXException | IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String profile = prefs.getString("httpprofile", "0");
        // This must come before addPreferencesFromResource, so that the loaded preferences bind to
        // the selected profile's file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("prefs_http_" + profile);
        // noinspection deprecation
        addPreferencesFromResource(R.xml.http_prefs);

        CheckBoxPreference fwd = (CheckBoxPreference) findPreference("use_gpsgate");
        // This listener gets the default shared preferences, not the profile file.
        fwd.setOnPreferenceClickListener(new GpsGateToggleListener2(prefs));

        profilePref = (ListPreference) findPreference("httpprofile");
        populateProfiles(this, profilePref);
        profilePref.setOnPreferenceChangeListener(new PrefChangeListener(this, 0));

        Preference profileAdd = findPreference("http_add_profile");
        profileAdd.setOnPreferenceClickListener(new SettingsActionListener(this, 0));

        Preference profileDelete = findPreference("http_delete_profile");
        profileDelete.setOnPreferenceClickListener(new SettingsActionListener(this, 1));

        Preference profileImport = findPreference("http_import_profile");
        profileImport.setOnPreferenceClickListener(new SettingsActionListener(this, 2));

        Preference httpGpsGate = findPreference("http_gpsgate");
        httpGpsGate.setOnPreferenceClickListener(new SettingsActionListener(this, 3));

        Preference imeiPref = findPreference("used_imei");
        // The summary shows AppUtils.getDeviceId; when getNewApiFlag is true, only the title
        // changes, to "Pseudo IMEI".
        imeiPref.setSummary(AppUtils.getDeviceId(this));
        if(AppUtils.getNewApiFlag())
        {
           imeiPref.setTitle("Pseudo IMEI");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
    }
}
