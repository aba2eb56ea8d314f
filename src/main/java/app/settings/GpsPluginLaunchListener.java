package app.settings;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.prefs.GPSPrefs;

import java.util.HashMap;

/** Starts the selected GPS plugin from the preferences screen. */
public final class GpsPluginLaunchListener implements Preference.OnPreferenceClickListener {
    public final GpsSettingsFragment fragment;
    public final Context activity;
    public final HashMap params;

    /**
     * @param fragment fragment used to launch the intent for result
     * @param activity context used for preferences
     * @param params plugin package, activity name and category
     */
    public GpsPluginLaunchListener(GpsSettingsFragment fragment, FragmentActivity activity, HashMap params) {
        this.fragment = fragment;
        this.activity = activity;
        this.params = params;
    }

    /** Starts the selected plugin unless Bluetooth mode is active. */
    @Override
    public boolean onPreferenceClick(Preference p1) {
        int gpsMode = GPSPrefs.getGpsMode(activity);

        // Returning false here leaves the click unhandled, so no plugin is started while this mode
        // is active.
        if (gpsMode == 3) {
            // Bluetooth
            Toast.makeText(fragment.getActivity().getApplicationContext(), "Close Bluetooth first", Toast.LENGTH_LONG).show();
            return false;
        }

        String str = (String)params.get("categories");
        // Only the GPS plugin category resets last_intent_str to an empty string before launch;
        // other categories keep the stored value.
        if (str.equals("aftrack.intent.category.GPS_PLUGIN")) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("last_intent_str", "").apply();
        }
        Intent sIntent = new Intent();
        // The target is an explicit component taken from params, and the category travels as an
        // extra rather than as an intent category.
        sIntent.setClassName((String)params.get("pkg"), (String)params.get("activityname"));
        sIntent.putExtra("category", (String)params.get("categories"));
        // Request code 113 is also used by the SMS plugin launchers; the result arrives in the
        // fragment's onActivityResult.
        fragment.startActivityForResult(sIntent, 113);
        return true;
    }
}
