/*
 * Click handler for the go-to screen's buttons, where mode picks the button. Mode 0 opens the
 * lists activity so a waypoint can be picked, with the result returned under request code 16. Any
 * other mode toggles go-to tracking.
 */
package app.ui2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.track.WaypointManager;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.GoToFragment;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.lite.R;

public final class GoToButtonListener
    implements View.OnClickListener
{

    public final int mode;
    public final GoToFragment fragment;

    public GoToButtonListener(GoToFragment fragment, int mode)
    {
        this.mode = mode;
        this.fragment = fragment;
       
    }

    public void onClick(View view)
    {
        switch(mode)
        {
        case 0: 
        Bundle bundle = new Bundle();
            // These two extras are passed to ListsTabActivityFragment along with the intent.
            bundle.putInt("set", 3);
            bundle.putInt("waypoint", 1);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(GoToFragment.context, ListsTabActivityFragment.class);
            fragment.startActivityForResult(intent, 16);
            break;

        default:
            // A map state of 2 is switched off to 0 and the start icon is restored. Otherwise
            // tracking mode 2 starts only when a current waypoint exists. With no current waypoint
            // the click does nothing.
            if(AFTrack.mapState == 2)
            {
                AFTrack.setTrackingMode(0);
                GoToFragment.gotoButton.setImageResource(R.drawable.btn_startgoto);
            } else
            if(WaypointManager.currentWaypoint != null)
            {
                AFTrack.isGpsEnabled = false;
                AFTrack.setTrackingMode(2);
                GoToFragment.gotoButton.setImageResource(R.drawable.btn_off);
                GoToFragment.gotoButton.setBackgroundResource(R.drawable.btn_startgoto);
            }
            break;
        }
    }
}
