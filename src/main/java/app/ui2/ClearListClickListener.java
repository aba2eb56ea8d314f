/*
 * Handles a button in the waypoint-list clear dialog. Modes 0 and 1 only cancel the dialog; any
 * other mode deletes waypoints. With a filter active, only the waypoints currently shown are
 * deleted, one by one, through WaypointManager. Without one, the in-memory store, the current
 * selection, the database table and both lists are wiped in one go. The search box and filter are
 * then reset and the list redrawn.
 */
package app.ui2;

import android.content.DialogInterface;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;

import app.track.DatabaseAccess;
import app.track.Waypoint;
import app.track.WaypointManager;

public final class ClearListClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final WaypointListFragment owner;

    public ClearListClickListener(WaypointListFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0 -> dialog.cancel();
            case 1 -> dialog.cancel();
            default -> {
                // Drop the selection first so no position into the soon-changed list survives.
                owner.selectedPosition = -1;
                if (owner.filterText.length() > 0) {
                    // visibleItems holds only the entries matching the current filter, so hidden
                    // waypoints are kept.
                    for (Waypoint w : (ArrayList<Waypoint>) owner.adapter.visibleItems) {
                        WaypointManager.deleteWaypoint(w.rowId);
                    }
                } else {
                    WaypointManager.waypoints.clear();
                    // -1 in both fields marks "no current waypoint" once the store is empty.
                    WaypointManager.currentIndex = -1;
                    WaypointManager.currentWaypointId = -1;
                    ((DatabaseAccess) WaypointManager.database.delegate)
                            .delete2(Waypoint.WAYPOINTS_URI, "");
                    owner.adapter.clear();
                    owner.waypoints.clear();
                }

                SearchView searchView = owner.searchView;
                if (searchView != null) {
                    // Passing true submits the empty query, so the search view's own listener also
                    // sees the reset.
                    searchView.setQuery("", true);
                }

                owner.applyFilter(null, "");

                TextView textView = owner.etSearch;
                if (textView != null) {
                    textView.setText("");
                }

                owner.refreshList();
            }
        }
    }
}
