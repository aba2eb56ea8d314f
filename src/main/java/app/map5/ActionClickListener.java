/*
 * Handles clicks on the waypoint overlay's action buttons, with the behaviour chosen by the action
 * code given at construction. Action 0 may record the current location as a waypoint. It then
 * moves the shared current waypoint to the map center and asks WaypointManager to route there,
 * passing a TaskHandler built with code 13 and this listener. Any other code hides the soft
 * keyboard and the overlay's button panel. Both branches set AFTrack.mapState to 0 and call
 * setMapZoom(0).
 */
package app.map5;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

import app.track.Waypoint;
import app.track.WaypointManager;
import app.handlers.TaskHandler;

public final class ActionClickListener implements View.OnClickListener
{
	public final WaypointOverlay2 host;
	public final int action;
	public final MapFragmentBase mapFragment;
	
	public ActionClickListener(WaypointOverlay2 host, MapFragmentBase mapFragment, int action)
	{
		this.action = action;
		this.host = host;
		this.mapFragment = mapFragment;
	}
	
	@Override
    public final void onClick(View v) 
    {
    	switch (action) 
    	{
    	case 0:		
    		MapFragmentBase fragment = host.mapFragment;
    		// The location waypoint is added only in map modes 1, 2 and 3; in other modes the
    		// route to the center is still requested.
    		if( MapFragmentBase.getMapMode() == 1 || MapFragmentBase.getMapMode() == 2 || MapFragmentBase.getMapMode() == 3 )
    		{
    			WaypointManager.addCurrentLocationWaypoint();
    		}
    		AFTrack.setMapZoom(0);
    		AFTrack.mapState = 0; 
    		// Creates the shared waypoint on first use so the setters below never run on null.
    		if( WaypointManager.currentWaypoint == null )
    		{
    			WaypointManager.currentWaypoint = new Waypoint();
    		}
    		WaypointManager.currentWaypoint.setLatitude(MapFragmentBase.getCenterLocation().getLatitude());
    		WaypointManager.currentWaypoint.setLongitude(MapFragmentBase.getCenterLocation().getLongitude());
            TaskHandler th = new TaskHandler(13,this);
            WaypointManager.routeToWaypoint( WaypointManager.currentWaypoint,th);
            break;
    	default:
    		InputMethodManager imm = (InputMethodManager) host.mapFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    View v2 = host.mapFragment.getActivity().getCurrentFocus();
		    // When no view has focus, a new View of the activity is used so getWindowToken is
		    // never called on null.
		    if (v2 == null)
		        v2 = new View(host.mapFragment.getActivity());
		    imm.hideSoftInputFromWindow(v2.getWindowToken(), 0);
        	AFTrack.mapState = 0;
        	AFTrack.setMapZoom(0);
        	// The panel is hidden first so the fragment's own visibility pass sees the new state.
        	host.buttonsLayout.setVisibility(View.INVISIBLE);
        	mapFragment.updateButtonVisibility();
    	}
    	
   	 }
}
