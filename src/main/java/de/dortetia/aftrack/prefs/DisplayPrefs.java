/*
 * Display preference screen that binds a DisplayPrefsClickListener to ten entries of the
 * display_prefs XML, each with its own integer code from 0 to 9. It also handles two activity
 * results: request 112 imports a preferences file through GPSPrefs.importPrefs, and request 106
 * stores a chosen path under the "picturepath" key. When the last location has fix quality 0, the
 * profile view list is rebuilt from resource arrays and its selection is restored from the saved
 * profile index.
 */
package de.dortetia.aftrack.prefs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.files.FileUtils;
import app.settings.DisplayPrefsClickListener;

public class DisplayPrefs extends PreferenceActivity {
    public static final int defaultIndex = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 112:
                if (resultCode == RESULT_OK) {
                    String filepath = data.getExtras().getString("RESULT_PATH");
                    // The import and the toast use the application-wide context from AFTrack
                    // rather than this activity.
                    GPSPrefs.importPrefs(AFTrack.getContext(), filepath);
                    Toast.makeText(AFTrack.getContext(), "Import Prefs", Toast.LENGTH_LONG).show();
                }
                break;
            case 106:
                if (resultCode == RESULT_OK) {
                    // Wrapping the string in a File and reading getPath back normalizes the path,
                    // for example by collapsing repeated separators, before it is saved.
                    File file = new File(data.getExtras().getString("RESULT_PATH"));
                    String path = file.getPath();
                    String key = "picturepath";
                    Context context = this.getApplicationContext();
                    FileUtils.saveStringPreference(context, key, path);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // noinspection deprecation
        addPreferencesFromResource(R.xml.display_prefs);

        // Color of track line
        Preference preftrackcolor = findPreference("color_track_prefs");
        // Each findPreference lookup must find its key in display_prefs; a missing key returns
        // null and the listener call throws.
        preftrackcolor.setOnPreferenceClickListener(new DisplayPrefsClickListener(this, 1));

        // Pictures
        Preference prefpicture = findPreference("picture_prefs");
        prefpicture.setOnPreferenceClickListener(new DisplayPrefsClickListener(this, 2));

        // Color of route line
        Preference preftcolor = findPreference("color_route_prefs");
        preftcolor.setOnPreferenceClickListener(new DisplayPrefsClickListener(this, 3));

        // AIS
        Preference prefais = findPreference("ais_prefs");
        prefais.setOnPreferenceClickListener(new DisplayPrefsClickListener(this, 4));

        // Save Prefs
        Preference prefsave = findPreference("save_prefs");
        prefsave.setOnPreferenceClickListener(new DisplayPrefsClickListener(this, 5));

        // Load Prefs
        Preference prefload = findPreference("load_prefs");
        prefload.setOnPreferenceClickListener(new DisplayPrefsClickListener(this, 6));

        // Distancering
        Preference prefdistancering = findPreference("distancering_prefs");
        prefdistancering.setOnPreferenceClickListener(new DisplayPrefsClickListener(this, 7));

        Preference prefboat = findPreference("boat_prefs");
        prefboat.setOnPreferenceClickListener(new DisplayPrefsClickListener(this, 8));

        Preference prefboatmessure = findPreference("boat_messureprefs");
        prefboatmessure.setOnPreferenceClickListener(new DisplayPrefsClickListener(this, 9));

        Preference prefcalculateSpeed = findPreference("calculatespeed");
        prefcalculateSpeed.setOnPreferenceClickListener(new DisplayPrefsClickListener(this, 0));

        ListPreference listPreference = (ListPreference) findPreference("profileview_list");

        // The list entries are reset only when fixQuality is 0; otherwise the values declared in
        // the XML stay as they are.
        if (AFTrack.getLastLocation().fixQuality == 0) {
            List<String> listentryvalues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.entryvalues_list_profileview)));
            List<String> listentries = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.entries_list_profileview)));

            final String[] entries = new String[listentries.size()];
            final String[] entryValues = new String[listentries.size()];

            // The loop is sized by the entries array, so the entry values array must have at least
            // as many items.
            for (int i = 0; i < listentries.size(); i++) {
                entries[i] = listentries.get(i);
                entryValues[i] = listentryvalues.get(i);
            }
            listPreference.setEntries(entries);
            listPreference.setEntryValues(entryValues);
            // The saved profile index is kept only if it is below the number of values, else index
            // 0 is used; with 3 values, a saved 5 becomes 0.
            listPreference.setValueIndex(FileUtils.getProfileIndex(this) < listentryvalues.size() ? FileUtils.getProfileIndex(this) : defaultIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
