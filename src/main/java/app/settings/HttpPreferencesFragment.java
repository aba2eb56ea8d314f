package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import app.normevo.AppUtils;
import app.track.PrefsXmlHandler;
import de.dortetia.aftrack.display.SettingsTabFragmentActivity;
import de.dortetia.aftrack.lite.R;

/**
 * Online tracking (HTTP) settings in the settings hub, set 11; fragment twin of HTTPPrefs. The
 * screen edits the preferences file "prefs_http_&lt;n&gt;" of the selected profile n; the profile
 * list itself ("profile_size", "profile_&lt;i&gt;", "httpprofile") lives in the default preferences.
 */
public class HttpPreferencesFragment extends PreferenceFragmentCompat {
    /** Names of the stored profiles, by index. */
    public static final ArrayList<String> profiles = new ArrayList<String>();
    public ListPreference profilePref;

    /**
     * Reloads the profile names from the default preferences into profiles and into the entries of
     * profile (values "0".."n-1"); with none stored, a single "default" profile is listed.
     */
    public static void populateProfiles(Context context, ListPreference profile) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        profiles.clear();
        int count = prefs.getInt("profile_size", 0);
        int profilenow;
        try {
            profilenow = Integer.parseInt(prefs.getString("httpprofile", "0"));
        } catch (NumberFormatException nfe) {
            profilenow = 0;
        }
        for (int i = 0; i < count; i++) {
            profiles.add(prefs.getString("profile_" + i, null));
        }
        if (count == 0) {
            profiles.add("default");
            prefs.edit().putInt("profile_size", 1).putString("profile_0", "default").apply();
            count = 1;
        }

        CharSequence[] items = new CharSequence[count];
        CharSequence[] values = new CharSequence[count];
        for (int i = 0; i < count; i++) {
            items[i] = profiles.get(i);
            if (i == profilenow)
                profile.setTitle(context.getResources().getText(R.string.http_profile) + ": " + profiles.get(i));
            values[i] = Integer.toString(i);
        }
        profile.setEntries(items);
        profile.setEntryValues(values);
    }

    /**
     * The profile file picked in the chooser that ImportDirClickListener starts (request 100, handed on by the
     * activity) is read into the profile shown, as HTTPPrefs does; the page is then shown again with its values.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 100 || resultCode != Activity.RESULT_OK) {
            return;
        }
        try (FileInputStream stream = new FileInputStream(data.getExtras().getString("RESULT_PATH"))) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            spf.newSAXParser().parse(stream, new PrefsXmlHandler(getPreferenceManager().getSharedPreferences()));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
            return;
        }
        ((SettingsTabFragmentActivity) requireActivity()).showTab(4);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = requireContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String profile = prefs.getString("httpprofile", "0");
        getPreferenceManager().setSharedPreferencesName("prefs_http_" + profile);
        addPreferencesFromResource(R.xml.http_prefs);

        CheckBoxPreference fwd = findPreference("use_gpsgate");
        fwd.setOnPreferenceClickListener(new GpsGateToggleListener(prefs));

        profilePref = findPreference("httpprofile");
        populateProfiles(context, profilePref);
        profilePref.setOnPreferenceChangeListener(new HttpProfileChangeListener(this));

        Preference profileAdd = findPreference("http_add_profile");
        profileAdd.setOnPreferenceClickListener(new NameEntryClickListener(this));

        Preference profileDelete = findPreference("http_delete_profile");
        profileDelete.setOnPreferenceClickListener(new ClearProfilesClickListener(this));

        Preference profileImport = findPreference("http_import_profile");
        profileImport.setOnPreferenceClickListener(new ImportDirClickListener(this));

        Preference httpGpsGate = findPreference("http_gpsgate");
        httpGpsGate.setOnPreferenceClickListener(new GpsGateOpenListener(this));

        // read from the default preferences at start, as "use_gpsgate"; the box shows it from there, where a failed login
        // switches it off
        CheckBoxPreference traccar = findPreference("use_traccar");
        traccar.setChecked(prefs.getBoolean("use_traccar", false));
        traccar.setOnPreferenceChangeListener((preference, value) -> {
            prefs.edit().putBoolean("use_traccar", (Boolean) value).apply();
            return true;
        });

        Preference tut = findPreference("used_imei");
        tut.setSummary(AppUtils.getDeviceId(context));
        if (AppUtils.getNewApiFlag()) {
            tut.setTitle("Pseudo IMEI");
        }
    }
}
