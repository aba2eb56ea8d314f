/*
 * Click handler whose mode selects what a dialog button does: modes 0 to 4 dismiss the dialog,
 * mode 3 then opens the wind dialog, and any other mode also saves the pending temporary waypoint.
 */
package app.ui2;

import android.app.Dialog;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import de.dortetia.aftrack.display.MapFragmentBase;
import app.handlers.TaskHandler;
import app.track.WaypointManager;
import util.TileMath;

public final class DialogClickListener implements  View.OnClickListener
{

	public final int mode;
	public final MapFragmentBase mapFragment;
	public final Dialog dialog;

	public DialogClickListener(MapFragmentBase mapFrg, Dialog dialog2, int key) {
		this.mode = key;
		this.mapFragment = mapFrg;
		this.dialog = dialog2;
	}

	public void onClick(View v) {
		switch (mode) {
		case 0: 
        	dialog.dismiss(); 
        	break;
		case 1: 
        	dialog.dismiss(); 
        	break;
		case 2: 
        	dialog.dismiss(); 
        	break;
		case 3: 
        	dialog.dismiss (); 
        	mapFragment.showWindDialog();
        	break; 
		case 4: 
        	dialog.dismiss(); 
        	break;
		default:
        	dialog.dismiss(); 
        	// On API 33 and later a main-looper TaskHandler is created and passed to
        	// reverseGeocode below; on older versions that argument is null.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            	MapFragmentBase.overlayMap = new TaskHandler (this, Looper.getMainLooper(), 4);
        	} else {
            	MapFragmentBase.overlayMap = null;
        	}
        	// WaypointManager.tempWaypoint must be set before this mode runs. It is copied into a
        	// new waypoint, then currentWaypoint gets the reverse-geocoded description and is
        	// saved, and the temporary waypoint is cleared before the map is refreshed.
        	WaypointManager.addWaypoint(WaypointManager.tempWaypoint.name,
					WaypointManager.tempWaypoint.latitude, WaypointManager.tempWaypoint.longitude, null);
        	WaypointManager.currentWaypoint.description = TileMath.reverseGeocode(WaypointManager.currentWaypoint.latitude, WaypointManager.currentWaypoint.longitude, 
        			WaypointManager.currentWaypoint.description, MapFragmentBase.overlayMap);
    		WaypointManager.updateWaypoint(WaypointManager.currentWaypoint);
    		WaypointManager.tempWaypoint = null;
    		mapFragment.refreshAll();
		}			
	}
}
