/*
 * Handles clicks in the map fragment's waypoint dialogs. Variant 0 only dismisses. Variant 1
 * dismisses, clears the center and zoom request flags, then acts on the picked item. The items add
 * a waypoint, move to the pending point, flag a center or zoom request, or build a new group with
 * waypoints. Only items 4 and 5 go on to switch the fragment container and refresh it; every other
 * item returns first.
 */
package app.ui2;

import android.content.DialogInterface;
import android.net.Uri;

import app.track.DatabaseAccess;
import app.track.LabelPair;
import app.track.WayGroup;
import app.track.WaypointManager;
import app.paths.AppPaths;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

import java.util.ArrayList;

public final class WayPointDialogListener implements DialogInterface.OnClickListener {
   public final int variant;
   public final MapFragmentBase mapFragment;

   public WayPointDialogListener(MapFragmentBase mapFragment, int variant) {
      this.variant = variant;
      this.mapFragment = mapFragment;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.variant) {
      case 0:
         dialog.dismiss();
         return;
      case 1:
         dialog.dismiss();
         MapFragmentBase fragment = this.mapFragment;
         // Both flags are reset for every item, so at most one of them is set when the container
         // is switched.
         fragment.centerRequested = false;
         fragment.zoomRequested = false;
         switch(which) {
         case 0:
            double latitude = MapFragmentBase.pendingLatitude;
            double longitude = MapFragmentBase.pendingLongitude;
            // Items 0 and 2 add nothing while no current group exists.
            if (WaypointManager.currentGroup == null) {
               return;
            }

            WaypointManager.addWaypoint("Way Point", latitude, longitude, (String)null);
            return;
         case 1:
            WaypointManager.addCurrentLocationWaypoint();
            return;
         case 2:
            double centerLatitude = MapFragmentBase.getMapCenter().getLatitude();
            double centerLongitude = MapFragmentBase.getMapCenter().getLongitude();
            if (WaypointManager.currentGroup == null) {
               return;
            }

            WaypointManager.addWaypoint("Way Point", centerLatitude, centerLongitude, (String)null);
            return;
         case 3:
            // Item 3 leaves navigation mode, marks and centers the pending point at zoom 2, and
            // both stores and applies center type 7.
            WaypointManager.resetNavigationMode();
            MapFragmentBase.selectedPoint.setLatLon(MapFragmentBase.pendingLatitude, MapFragmentBase.pendingLongitude);
            MapFragmentBase.mapView.setCenterDegrees(MapFragmentBase.pendingLatitude, MapFragmentBase.pendingLongitude);
            AFTrack.setMapZoom(2);
            fragment.setCenterType(7);
            fragment.applyCenterType(7);
            return;
         case 4:
            MapFragmentBase.centerPoint.setLatLon(MapFragmentBase.pendingLatitude, MapFragmentBase.pendingLongitude);
            fragment.centerRequested = true;
            break;
         case 5:
            MapFragmentBase.centerPoint.setLatLon(MapFragmentBase.pendingLatitude, MapFragmentBase.pendingLongitude);
            fragment.zoomRequested = true;
            break;
         case 6:
            double targetLatitude = MapFragmentBase.pendingLatitude;
            double targetLongitude = MapFragmentBase.pendingLongitude;
            ArrayList items = WaypointManager.emptyList;
            // The first pair names the group and its icon, and each later pair becomes a waypoint;
            // with fewer than two pairs the item does nothing.
            if (items.size() < 2) {
               return;
            }

            WayGroup group = new WayGroup();
            group.name = ((LabelPair)items.get(0)).primary;
            group.iconPath = AppPaths.iconDir + ((LabelPair)items.get(0)).secondary;
            group.sortOrder = 3;
            android.support.v4.media.session.AppDatabase database = WaypointManager.database;
            // The id starts at -1; if the insert returns a null URI, the method stops and the
            // group is neither listed nor selected.
            group.groupId = -1L;
            Uri uri = ((DatabaseAccess)database.delegate).insert2(WayGroup.CONTENT_URI, android.support.v4.media.session.AppDatabase.groupValues(group));
            if (uri == null) {
               return;
            }

            group.groupId = Long.parseLong(uri.getLastPathSegment());
            WaypointManager.groups.add(group);
            WaypointManager.currentGroup = group;
            // The new group becomes current, and its index is stored and selected; sortedCache is
            // cleared after the group list changes.
            WaypointManager.selectGroup(WaypointManager.currentGroupIndex = WaypointManager.groups.indexOf(group));
            WaypointManager.sortedCache = null;

            for(int i = 1; i < items.size(); ++i) {
               LabelPair item = (LabelPair)items.get(i);
               // Every waypoint gets the pending coordinates; with three pairs, pairs 1 and 2
               // become two waypoints at the same spot.
               WaypointManager.addWaypoint(item.primary, targetLatitude, targetLongitude, AppPaths.iconDir + item.secondary);
            }
            return;
         default:
            return;
         }

         // This is reached only from items 4 and 5, after centerPoint has been set to the pending
         // point.
         fragment.switchContainer(8);
         fragment.refreshAll();
         return;
      default:
         return;
      }

   }
}
