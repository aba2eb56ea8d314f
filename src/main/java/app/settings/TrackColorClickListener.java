package app.settings;

import android.app.Activity;
import android.support.v4.media.session.AppDatabase;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import app.files.FileUtils;
import btools.router.RouteChoice;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

/** Opens the recorded track color chooser. */
public final class TrackColorClickListener implements Preference.OnPreferenceClickListener {
    public final Activity activity;

    /**
     * @param activity activity that owns the color dialog
     */
    public TrackColorClickListener(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Shows the color dialog initialized with the current track color. */
    @Override
    public boolean onPreferenceClick(Preference p1) {
        int trackColor = FileUtils.getTrackColor(AFTrack.getAppContext());
        RouteChoice routeChoice = new RouteChoice(2);
        // Index 12 is given to the listener; RouteColorClickListener uses 13 for its color dialog.
        AppDatabase listener = new AppDatabase(12, this);
        // The dialog opens with the stored track color and is owned by the activity passed to the
        // constructor.
        routeChoice.buildDialog(activity, trackColor, R.string.trackcolor_list_title, listener).show();
        return true;
    }
}
