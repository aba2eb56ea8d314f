/*
 * Handles clicks on TargetInfoOverlay action buttons, and kind chooses what a click does. Kind 0
 * moves the current waypoint to the map centre and starts routing to it. Every other kind resets
 * the zoom and hides the overlay's buttons.
 */
package app.map5;

import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

import app.track.RouteManager;
import app.track.TrackBuilder;
import app.track.WaypointManager;
import app.handlers.TaskHandler;

public final class ActionButtonClickListener implements View.OnClickListener {
   public final TargetInfoOverlay owner;
   public final MapFragmentBase mapFragment;
   public final int kind;

   public ActionButtonClickListener(TargetInfoOverlay owner, MapFragmentBase fragment, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.mapFragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      switch(this.kind) {
      case 0:
         MapFragmentBase ownerFragment = this.owner.mapFragment;
         // In map modes 1, 2 and 3, a waypoint at the current location is added before the current
         // waypoint is overwritten below.
         if(MapFragmentBase.getMapMode() == 1 || MapFragmentBase.getMapMode() == 2 || MapFragmentBase.getMapMode() == 3) {
            WaypointManager.addCurrentLocationWaypoint();
         }

         AFTrack.setMapZoom(0);

         // If moving the waypoint or starting the route throws, the exception is printed and the
         // click ends there.
         try {
            WaypointManager.currentWaypoint.setLatitude(MapFragmentBase.getCenterLocation().getLatitude());
            WaypointManager.currentWaypoint.setLongitude(MapFragmentBase.getCenterLocation().getLongitude());
            // When mapState is 2, RouteManager.currentWaypoint is replaced by a new TrackBuilder
            // that holds only the moved waypoint.
            if(AFTrack.mapState == 2) {
               TrackBuilder builder;
               (builder = new TrackBuilder()).addPoint(WaypointManager.currentWaypoint.toRoutePoint());
               RouteManager.currentWaypoint = builder;
            }

            // The handler passed to routeToWaypoint carries task code 16 and this listener.
            TaskHandler handler = new TaskHandler(16, this);
            WaypointManager.routeToWaypoint(WaypointManager.currentWaypoint, handler);
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      default:
         // Every kind other than 0 resets the zoom, hides the owner's buttons and then asks the
         // map fragment to recompute which buttons to show.
         AFTrack.setMapZoom(0);
         this.owner.buttonsView.setVisibility(View.INVISIBLE);
         this.mapFragment.updateButtonVisibility();
      }
   }
}
