/*
 * Handles a button of a confirmation dialog: mode 0 only cancels the dialog, and any other mode
 * wipes all waypoint groups and waypoints from the shared WaypointManager state and its database,
 * then empties and redraws the fragment's list.
 */
package app.ui2;

import android.content.DialogInterface;

import app.track.DatabaseAccess;
import app.track.WayGroup;
import app.track.Waypoint;
import app.track.WaypointManager;

public final class ClearDataListener implements android.content.DialogInterface.OnClickListener {
    public final WaypointGroupFragment holder;
    public final int mode;

   public ClearDataListener(WaypointGroupFragment fragment, int mode) {
        this.mode = mode;
        this.holder = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The button index i is ignored; what happens depends only on the mode fixed at
        // construction.
        switch (mode) {
            case 0:
                dialogInterface.cancel();
                return;
            default:
                WaypointGroupFragment fragment = this.holder;
                // The selection markers are set to -1 so no group, waypoint or list entry stays
                // selected after the wipe.
                fragment.selectedId = -1L;
                WaypointManager.groups.clear();
                WaypointManager.waypoints.clear();
                WaypointManager.currentGroupIndex = -1L;
                WaypointManager.currentIndex = -1;
                WaypointManager.currentWaypointId = -1L;
                android.support.v4.media.session.AppDatabase database = WaypointManager.database;
                ((DatabaseAccess) database.delegate).delete2(WayGroup.CONTENT_URI, "");
                ((DatabaseAccess) database.delegate).delete2(Waypoint.WAYPOINTS_URI, "");
                fragment.adapter.clear();
                fragment.refreshList();
                fragment.adapter.notifyDataSetChanged();
                return;
        }
    }
}
