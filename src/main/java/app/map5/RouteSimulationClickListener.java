/*
 * Handles two panel buttons of the route overlay. Mode 0 ends the session by stopping the follow
 * timer and resetting overlay state; any other mode only hides the panel and sets zoom 9.
 */
package app.map5;

import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

import java.util.Timer;

public final class RouteSimulationClickListener implements View.OnClickListener
{
    public final int mode;
    public final RouteOverlay2 owner;
    public final MapFragmentBase mapFragment;

    public RouteSimulationClickListener(RouteOverlay2 owner, MapFragmentBase mapFragment, int mode)
    {
        this.mode = mode;
        this.owner = owner;
        this.mapFragment = mapFragment;
    }

    @Override
    public final void onClick(View view)
    {
        switch(mode)
        {
        case 0:
        {
            AFTrack.overlayState = 0;
            AFTrack.setMapZoom(0);
            Timer timer = owner.timer;
            if (timer != null)
            {
                // cancel stops future runs, purge drops the cancelled tasks, and setting the field
                // to null lets later checks see that no timer is running.
                timer.cancel();
                owner.timer.purge();
                owner.timer = null;
            }
            owner.panel.setVisibility(View.INVISIBLE);
            mapFragment.refreshMap();
            return;
        }

        default:
            // The timer and overlayState are left as they are, so a running follow task keeps
            // being scheduled.
            owner.panel.setVisibility(View.INVISIBLE);
            mapFragment.refreshMap();
            AFTrack.setMapZoom(9);
            break;
        }
    }
}
