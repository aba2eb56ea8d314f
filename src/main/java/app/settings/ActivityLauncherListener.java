/*
 * Launches a plugin activity when a preference is clicked. It takes the package, activity and
 * category from the extras map and starts the activity from the GPSPrefs screen under request code
 * 113, so the result comes back there.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import de.dortetia.aftrack.prefs.GPSPrefs;

import java.util.HashMap;

public final class ActivityLauncherListener implements Preference.OnPreferenceClickListener {
    public final GPSPrefs prefs;
    public final Context context;
    public final HashMap extras;

    public ActivityLauncherListener(GPSPrefs prefs, Context context, HashMap extras) {
        this.prefs = prefs;
        this.context = context;
        this.extras = extras;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // When the GPS mode is 3 the launch is refused with a toast, and returning false means the
        // click is not treated as handled.
        if (GPSPrefs.getGpsMode(context) == 3) {
            Toast.makeText(prefs.getApplicationContext(), "Close Bluetooth first", Toast.LENGTH_LONG).show();
            return false;
        }
        // For the GPS plugin category, the saved last_intent_str is reset to an empty string
        // before the plugin starts.
        if (extras.get("categories").equals("aftrack.intent.category.GPS_PLUGIN")) {
            PreferenceManager.getDefaultSharedPreferences(context)
                             .edit()
                             .putString("last_intent_str", "")
                             .apply();
        }
        Intent intent = new Intent();
        // This is an explicit intent, so the map must hold String values under pkg and
        // activityname. The category is forwarded as an extra.
        intent.setClassName((String) extras.get("pkg"), (String) extras.get("activityname"));
        intent.putExtra("category", (String) extras.get("categories"));
        prefs.startActivityForResult(intent, 113);
        return true;
    }
}
