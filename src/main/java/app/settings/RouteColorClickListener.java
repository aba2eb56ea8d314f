package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.support.v4.media.session.AppDatabase;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import btools.router.RouteChoice;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

/** Chooses the route color. */
public final class RouteColorClickListener implements Preference.OnPreferenceClickListener {
    public final ImportExportPrefsFragment host;

    /**
     * @param host settings fragment owning the route-color preference
     */
    public RouteColorClickListener(ImportExportPrefsFragment host) {
        this.host = host;
    }

    /** Opens the color picker initialized with the stored route color. */
    @Override
    public boolean onPreferenceClick(Preference p1) {
        // Color.GREEN is used when routecolor2 has never been saved.
        int routeColor = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getInt("routecolor2", Color.GREEN);
        RouteChoice routeChoice = new RouteChoice(2);
        Activity activity = host.getActivity();
        // Index 13 is given to the listener; TrackColorClickListener uses 12 for its color dialog.
        Dialog dialog = routeChoice.buildDialog(
                activity,
                routeColor,
                R.string.routecolor_list_title,
                new AppDatabase(13, this)
        );
        dialog.show();
        return true;
    }
}
