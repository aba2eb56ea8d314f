/*
 * Toggles route following from the route overlay's play/stop button. Starting copies three route
 * preferences into MapFragmentBase when simulation is enabled, switches the map to following, and
 * schedules an UpdateTask every second. Stopping clears those flags, switches the centre type,
 * swaps the icon back and cancels the timer.
 */
package app.map5;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

import app.track.RouteManager;

import java.util.Timer;

public final class SimulationToggleListener implements View.OnClickListener
{
    public final RouteOverlay2 owner;
    public final Context context;
    public final MapFragmentBase mapFragment;
    public final ImageView button;

    public SimulationToggleListener(RouteOverlay2 owner, Activity activity, MapFragmentBase mapFragment, ImageView button)
    {
        this.owner = owner;
        context = activity;
        this.mapFragment = mapFragment;
        this.button = button;
    }

    @Override
    public final void onClick(View view)
    {
        // The route needs at least three screen points; with two or fewer the click does nothing,
        // not even the toggle.
        if (owner.buffer.screenPoints.size() > 2)
        {
            owner.followMode = owner.followMode ^ true;
            if (owner.followMode)
            {
                // The three flags are copied only when the simulation preference is on; otherwise
                // they keep their earlier values.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("onroute_simulation", false))
                {
                    MapFragmentBase.wasAttached = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("onroute_maptargettop", false);
                    MapFragmentBase.pendingReset = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("onroute_keeplight", false);
                    MapFragmentBase.pendingRestore = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("onroute_asymmetricposition", false);
                }
                MapFragmentBase.setMapMode(10);
                mapFragment.setCenterType(2);
                RouteManager.updateTarget(owner.selectedIndex);
                button.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_stop));
                owner.timer = new Timer();
                // The first run is immediate (delay 0), and later runs follow every 1000 ms on the
                // Timer's own thread, not the UI thread.
                owner.timer.schedule(new UpdateTask(owner, button), 0L, 1000L);
                return;
            }
            // The flags are cleared under the same preference test that set them, so start and
            // stop stay symmetric.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("onroute_simulation", false))
            {
                MapFragmentBase.wasAttached = false;
                MapFragmentBase.pendingReset = false;
                MapFragmentBase.pendingRestore = false;
            }
            MapFragmentBase.setMapMode(10);
            mapFragment.setCenterType(7);
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_play));
            // owner.timer must still be set when following stops, because cancel() is called on it
            // without a check.
            owner.timer.cancel();
            owner.timer.purge();
            owner.timer = null;
            return;
        } else
        {
            return;
        }
    }
}
