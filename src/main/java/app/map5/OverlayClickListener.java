/*
 * Handles the route-edit buttons by flag, working on the overlay's RouteBuffer, selected index and
 * follow state. Flag 0 inserts a node, flag 1 reloads the last selected route and hides the edit
 * buttons, flag 2 removes the selected node, and any other flag toggles following the map center.
 * Each branch that edits the path empties the screen cache or invalidates the map view; every
 * branch except flag 1 then calls release to refresh the overlay.
 */
package app.map5;

import android.graphics.Color;
import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;

import app.log.GeoPoint;
import app.log.GeoPoint2;
import app.track.RouteManager;
import app.track.TrackPoint;

public final class OverlayClickListener implements View.OnClickListener {
	
	public final int flag;
	public final RouteEditOverlay overlay;
	public final MapFragmentBase mapFrag;
	  public OverlayClickListener(RouteEditOverlay overlay, MapFragmentBase fragment, int flag) {
		    this.flag = flag;
			this.overlay = overlay;
			this.mapFrag = fragment;
		}

	  @Override
	  public final void onClick(View v) {
		  switch (this.flag) {
		    case 0: overlay.followLocation = false;
		            overlay.movePntBtn.setBackgroundColor(Color.TRANSPARENT);
		            RouteBuffer path = overlay.session;
		            TrackPoint selected = (TrackPoint) path.geoPoints.get(overlay.selectedIndex);
		            // The neighbour is the next node when the first node is selected and the
		            // previous node otherwise, so at least two nodes are needed.
		            TrackPoint neighbour = (TrackPoint) path.geoPoints.get(overlay.selectedIndex == 0 ? overlay.selectedIndex + 1: overlay.selectedIndex -1);
		                  overlay.cursor = 0;
		                  // The screen cache is emptied because node indexes shift after the
		                  // insert.
		                  path.screenPoints.clear();
		                  // new node halfway between the selected node and its neighbour
		                  double lat = selected.latitude + (neighbour.latitude - selected.latitude) / 2.0;
		                  double lon = selected.longitude + (neighbour.longitude - selected.longitude) / 2.0;

		                  // Example: latitudes 10 and 12 give 11. The new node goes in at index 1
		                  // after a selected first node, and otherwise at the selected index,
		                  // between that node and its predecessor.
		                  path.addPoint(overlay.selectedIndex == 0 ? overlay.selectedIndex + 1: overlay.selectedIndex, new GeoPoint(lat, lon));
		                  final MapView mapView = MapFragmentBase.mapView;
		                  if (mapView != null) {
		                             mapView.invalidate();
		                  }
		                  overlay.release();
		                  break;
		        case 1: RouteManager.loadRoute(RouteManager.lastRouteSelection);
						AFTrack.mapState = 0;
						AFTrack.setMapZoom(10);
						overlay.addEditRouteButtons.setVisibility(View.INVISIBLE);
		                mapFrag.refreshAll();
		                break;
		        // Removal needs more than two cached screen points. If the selected index then
		        // equals the cache size, it steps back one so it stays within range.
		        case 2: if (overlay.session.screenPoints.size() > 2) {
		                      overlay.followLocation = false;
		                      overlay.movePntBtn.setBackgroundColor(Color.TRANSPARENT);
		                      RouteBuffer b2 = overlay.session;
		                      b2.removePoint(overlay.selectedIndex);
		                      if (overlay.selectedIndex == b2.screenPoints.size()) {
		                               --overlay.selectedIndex;
		                      }
		                      final MapView currentView = MapFragmentBase.mapView;
		                      if (currentView != null) {
		                               currentView.invalidate();
		                      }
		                      overlay.release();
		                 }
		               break;
			    // Turning follow off moves the selected node to the map center and empties the
			    // cache. Turning it on centers the map on that node and marks the button black.
			    default: if (overlay.followLocation) {
		                        overlay.followLocation = false;
		                        v.setBackgroundColor(Color.TRANSPARENT);
				                final RouteBuffer path2 = overlay.session;
				                path2.movePoint(overlay.selectedIndex, MapFragmentBase.getMapCenter());
				                path2.screenPoints.clear();
				                overlay.cursor = 0;
				                overlay.projection.setOffset(0, 0);
				                final MapView currentView = MapFragmentBase.mapView;
				                if (currentView != null) {
				                         currentView.invalidate();
				                }
		                } else {
		                        overlay.followLocation = true;
		                        v.setBackgroundColor(Color.BLACK);
				                this.mapFrag.centerOnPoint(new GeoPoint((GeoPoint2) overlay.session.points.get(overlay.selectedIndex)));
				                final MapView currentView = MapFragmentBase.mapView;
		                        if (currentView != null) {
		                                 currentView.invalidate();
		                        }
		                  }
				          overlay.release();    
		                  break;
		    }
		}
}
