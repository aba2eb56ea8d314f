/*
 * Runs deferred work on a view chosen by mode. Mode 0 hides a visible SnackContainer with its hide
 * animation. Mode 1 writes the map's point-of-interest description for DockView.scratchLocation
 * into the dock's position text. Any other mode replays the view's stored touch event as a single
 * tap on a MapView. The view must be of the type its mode casts to.
 */
package de.dortetia.aftrack.display.views;

import android.location.Location;
import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

public final  class DelayedTask implements Runnable
{
	public final View view;
	public final int mode;
	
	public DelayedTask(View view, int mode)
	{
		this.view = view;
		this.mode=mode;
	}
	
	@Override
	public void run()
	{
		switch (mode) {
		case 0: 
			SnackContainer container = (SnackContainer) view;
			// Only a visible container is animated, so a snack already dismissed is not hidden a
			// second time.
			if (container.getVisibility() == View.VISIBLE) {
				container.startAnimation(container.hideAnimation);
			}
			break;
		case 1:
			String title = AFTrack.currentTrackName;
		    String description = "";
		    if (MapFragmentBase.mapView != null) {
            	Location location = DockView.scratchLocation;
                    description = MapFragmentBase.mapView.getPoiDescription(location.getLatitude(), location.getLongitude(), true);
            	// The rest text is cleared so that only the new description shows.
            	if (DockView.positionText != null) {
            		DockView.positionText.setText(description);
            		DockView.positionRestText.setText("");
            	}
		    }
			break;
		default:
			MapView mapsforgeView = (MapView)view;
			mapsforgeView.handleSingleTap( mapsforgeView.touchEvent );
			break;
		}
	}
}
