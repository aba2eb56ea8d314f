/*
 * A ten-second countdown that marks GPS as unavailable unless availability was recorded in the
 * meantime. When it finishes, it rereads the preference, and only if the preference is still
 * absent does it store "none" and set gpsmode to "0". BoatMarker cancels it on its first status
 * event.
 */
package app.gps;

import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;

import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.prefs.GPSPrefs;

import app.settings.EditorApplyHelper;

public final class RouteFragment extends CountDownTimer
{
    public final BoatMarker marker;

    public RouteFragment(BoatMarker parent)
    {
        // 10000 ms in total with a 1000 ms interval; onTick does nothing, so only the finish has
        // an effect.
        super(10000, 1000);
        marker = parent;
    }

    @Override
    public final void onFinish()
    {
        String gpsAvailable = PreferenceManager.getDefaultSharedPreferences(
                ((GPSService) marker.container.host).getApplicationContext()).getString(
                        "gps_isavailable", null);
        // This recheck covers a value written after the countdown started, for example if cancel
        // came too late to stop the finish.
        if (gpsAvailable == null)
        {
            GPSPrefs.setGpsAvailable(((GPSService) marker.container.host).getApplicationContext(), "none");
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
                ((GPSService) marker.container.host).getApplicationContext()).edit();
            e.putString("gpsmode", "0");
            EditorApplyHelper.applyOrCommit(e);
        }
    }

    @Override
    public final void onTick(long millisUntilFinished)
    {
        // noop
    }
}
