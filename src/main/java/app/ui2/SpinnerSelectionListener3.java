/*
 * Writes a spinner choice from the edit-waypoint dialog into the waypoint at a fixed index of
 * WaypointManager.waypoints. kind decides the field: 0 sets the group to the selected position, 1
 * sets the timestamp from the row id argument, and any other kind sets the height to the selected
 * position.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;

import app.track.Waypoint;
import app.track.WaypointManager;

public final class SpinnerSelectionListener3 implements AdapterView.OnItemSelectedListener {

    public final int kind;
    /**
     * -1 means no waypoint; the guards skip only -1 and an empty list, so any other index must be
     * inside the list.
     */
    public final int position;

    public SpinnerSelectionListener3(int position, int kind) {
        this.kind = kind;
        this.position = position;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View spinner, int itemSelected, long ts) {
        switch (kind) {
            case 0:
                // change group in edit waypoint dialog
                if (WaypointManager.waypoints.size() > 0 && position != -1)
                    ((Waypoint) WaypointManager.waypoints.get(position)).group = itemSelected;
                break;
            case 1:
                // change time stamp in edit waypoint dialog
                if (WaypointManager.waypoints.size() > 0 && position != -1)
                    ((Waypoint) WaypointManager.waypoints.get(position)).timestamp = ts;
                break;
            default:
                // change height in edit waypoint dialog
                if (WaypointManager.waypoints.size() > 0 && position != -1)
                    ((Waypoint) WaypointManager.waypoints.get(position)).height = itemSelected;
                // Runs even when the guard skipped the write.
                WaypointManager.updateRouteWaypoints();
                break;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {

    }
}
