/*
 * Click handler for two entries of the older routing settings screen, with the action given at
 * construction picking the branch. Action 0 builds a dialog through s_2 from the stored
 * "runroutecolor2" value and shows it, and every other action starts the SpeedPrefs activity.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.Preference;
import android.support.v4.media.session.AppDatabase;

import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.RoutingSettingsOld;
import de.dortetia.aftrack.prefs.SpeedPrefs;

import btools.router.s_2;

/**
 * Routing settings clicklistener for multiple dialogs.
 */
public final class RoutingSettingsClickListener implements Preference.OnPreferenceClickListener {
    public final int action;
    public final RoutingSettingsOld settings;

    public RoutingSettingsClickListener(RoutingSettingsOld settings, int action) {
        this.action = action;
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (action) {
            // route polyline color
            case 0: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings.getApplicationContext());
                // Blue is used when no route color has been saved yet.
                int route = prefs.getInt("runroutecolor2", Color.BLUE);
                s_2 colorList = new s_2(2);
                AlertDialog alert = colorList.buildDialog(settings, route, R.string.routecolor_list_title, new AppDatabase(16, this));
                alert.show();
                return true;
            }
            // speed settings
            default: {
                Intent intent = new Intent(AFTrack.getAppContext(), SpeedPrefs.class);
                // The application context only names the target class; starting from the settings
                // activity puts SpeedPrefs in that activity's task.
                settings.startActivity(intent);
                return true;
            }
        }
    }
}
