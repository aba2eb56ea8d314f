/*
 * Preference click handler. Mode 0 opens SpeedLimitPrefs from a GPSTimePrefs screen; any other
 * mode opens DirDialog from a TrackPicturePrefs screen to pick a picture folder, under request
 * code 106. The activity given must match the mode, otherwise the cast throws.
 */
package app.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import androidx.preference.PreferenceManager;

import app.ui2.TrackListFragment;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;
import de.dortetia.aftrack.prefs.GPSTimePrefs;
import de.dortetia.aftrack.prefs.SpeedLimitPrefs;
import de.dortetia.aftrack.prefs.TrackPicturePrefs;

public final class PrefsLaunchClickListener implements Preference.OnPreferenceClickListener
{
    public final int mode;
    public final PreferenceActivity activity;

    public PrefsLaunchClickListener(PreferenceActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        switch(this.mode)
        {
            case 0:
            {
                GPSTimePrefs gtp = (GPSTimePrefs)this.activity;
                Intent intent = new Intent(AFTrack.getAppContext(), SpeedLimitPrefs.class);
                gtp.startActivity(intent);
                return true;
            }
        }

        TrackPicturePrefs tpp = (TrackPicturePrefs)this.activity;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(tpp.getApplicationContext());
        String path = prefs.getString("picturepath", null);

        // Without a saved "picturepath" the camera path is looked up, falling back to "/".
        if(path == null)
        {
            path = TrackListFragment.findCameraPath(tpp);
            if(path == null) path = "/";
            // The path is cut after its last slash, so "/a/b/c.jpg" becomes "/a/b/" and "/" stays
            // "/".
            path = path.substring(0, path.lastIndexOf("/") + 1);
        }

        Intent intent = new Intent(tpp, DirDialog.class);
        // Only jpg and png files are listed, and folders can be selected.
        intent.putExtra("FORMAT_FILTER", "jpg png".split(" "));
        intent.putExtra("START_PATH", path);
        intent.putExtra("CAN_SELECT_DIR", true);

        tpp.startActivityForResult(intent, 106);
        return true;
    }
}
