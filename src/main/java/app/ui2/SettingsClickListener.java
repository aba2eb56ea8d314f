/*
 * Click listener whose mode picks one of three jobs, and whose loosely typed fields are cast
 * differently in each mode. Modes 0 and 1 save the use_wind checkbox and toggle the tracker's
 * hasBearing flag. They then fall through to shared code after the switch, which reads the wind
 * angle and Beaufort seek bar, passes the wind to the GPS tracker, releases its lock flags, stores
 * direction and speed, and dismisses the dialog. Any other mode saves server host, port, user and
 * password to a preferences object, returns OK and finishes the settings activity without reaching
 * that shared code.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.log.GeoFormat;
import app.settings.EditorApplyHelper;
import app.track.GpsTracker;
import app.files.FileUtils;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.AnglePicker;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.RoutingPrefs;
import de.dortetia.aftrack.prefs.TraccarPrefs;
import util.TileMath;

public final class SettingsClickListener implements View.OnClickListener
{
    /**
     * Field names fit the wind modes only; in the server mode checkBox, seekBar, imageView and
     * dialog hold the host, port, user and password EditTexts, and anglePicker holds the
     * SharedPreferences.
     */
    public SettingsClickListener(Object settingsperm, TextView vhost, Object vport, View vuser, View uuser, KeyEvent.Callback pwd, int flags_1)
    {
        mode = flags_1;
        target = settingsperm;
        checkBox = vhost;
        anglePicker = vport;
        seekBar = vuser;
        imageView = uuser;
        dialog = pwd;
    }

    @Override
    public final void onClick(View view)
    {
        // Activity used to store the wind settings
        Activity context;
        switch (mode)
        {
        // Map fragment variant: wind preferences go through the activity the fragment is attached
        // to, which also becomes the context for the shared code.
        case 0: // '\0'
            {
                MapFragmentBase base = (MapFragmentBase) target;
                CompoundButton button = (CheckBox) checkBox;
                boolean checked = button.isChecked();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(base.attachedActivity).edit();
                editor.putBoolean("use_wind", checked);
                EditorApplyHelper.applyOrCommit(editor);
                context = base.attachedActivity;
                // Turning wind off only clears hasBearing; turning it on also sets wind mode 3
                // before setting hasBearing.
                if (!button.isChecked())
                {
                    AFTrack.getGpsTracker().hasBearing = false;
                    break;
                }
                FileUtils.setWindMode(base.attachedActivity, 3);
                AFTrack.getGpsTracker().hasBearing = true;
                break;
            }

        // Same steps as mode 0, but the routing settings activity itself is the context.
        case 1: // '\001'
            {
                RoutingPrefs prefs = (RoutingPrefs) target;
                CompoundButton button = (CheckBox) checkBox;
                boolean checked = button.isChecked();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(prefs).edit();
                editor.putBoolean("use_wind", checked);
                EditorApplyHelper.applyOrCommit(editor);
                context = prefs;
                if (!button.isChecked())
                {
                    AFTrack.getGpsTracker().hasBearing = false;
                    break;
                }
                FileUtils.setWindMode(prefs, 3);
                AFTrack.getGpsTracker().hasBearing = true;
                break;
            }

        default:
            // Server settings: each field gets its own edit and commit, so every value is written
            // synchronously before the next.
            String s = ((EditText) checkBox).getText().toString();
            // Fallback port kept when the port text is not an integer, e.g. empty or "abc": the
            // catch swallows the error and 30175 is saved.
            int j = 30175;
            ((SharedPreferences) anglePicker).edit().putString("host", s).commit();
            try
            {
                j = Integer.parseInt(((EditText) seekBar).getText().toString());
            }
            catch (NumberFormatException numberformatexception) { }
            ((SharedPreferences) anglePicker).edit().putInt("port", j).commit();
            s = ((EditText) imageView).getText().toString();
            // An empty user name or password leaves the stored value untouched, so a blank field
            // does not erase what was saved.
            if (s.length() > 0)
            {
                ((SharedPreferences) anglePicker).edit().putString("user_name", TileMath.encode(s)).commit();
            }
            s = ((EditText) dialog).getText().toString();
            if (s.length() > 0)
            {
                ((SharedPreferences) anglePicker).edit().putString("user_pwd", TileMath.encode(s)).commit();
            }
            // -1 is Activity.RESULT_OK, and the activity's own intent is handed back as the
            // result.
            Activity activity = (TraccarPrefs) target;
            activity.setResult(-1, activity.getIntent());
            activity.finish();
            return;
        }
        // Only modes 0 and 1 reach this point, which is why context is always assigned here.
        float f = ((AnglePicker) anglePicker).getAngle();
        // The seek bar progress is a Beaufort step turned into a speed; the tracker gets it
        // through msToKnots, while truewindspeed stores the unconverted value.
        double d = GeoFormat.beaufortSpeed(((SeekBar) seekBar).getProgress());
        int i = ((ImageView) imageView).getVisibility();
        GpsTracker tracker = AFTrack.getGpsTracker();
        double d1 = GeoFormat.msToKnots(d);
        // 0 is View.VISIBLE. In that case the direction saved is the tracker's targetBearing read
        // after setWind, not the picker angle, so these two steps must stay in this order.
        if (i == 0)
        {
            tracker.setWind(d1, f, true);
            f = (float)AFTrack.getGpsTracker().targetBearing;
        } else
        {
            tracker.setWind(d1, f, false);
        }
        // speedLocked and bearingLocked are static, so the results of these getGpsTracker calls
        // are discarded; both locks are released after new wind input.
        AFTrack.getGpsTracker();
        GpsTracker.speedLocked = false;
        AFTrack.getGpsTracker();
        GpsTracker.bearingLocked = false;
        GPSPrefs.setTrueWindDir(context, f);
        SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor2.putFloat("truewindspeed", (float)d);
        EditorApplyHelper.applyOrCommit(editor2);
        ((AlertDialog) dialog).dismiss();
    }

    public final int mode;
    public final Object target;
    public final TextView checkBox;
    public final Object anglePicker;
    public final View seekBar;
    public final View imageView;
    public final KeyEvent.Callback dialog;
}
