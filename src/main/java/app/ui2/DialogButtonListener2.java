/*
 * Closes a waypoint dialog and moves the map to the chosen waypoint. resultCode picks the
 * waypoint: -2 keeps the current one, -1 takes the temporary waypoint from WaypointManager, and
 * any other value is a list index. Kind 0 zooms to level 3 and switches to view mode 4; any other
 * kind zooms to level 4 and only refreshes.
 */
package app.ui2;

import android.app.Dialog;
import android.view.View;

import app.track.WaypointManager;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

public final class DialogButtonListener2 implements View.OnClickListener {

    public final int kind;

    public final MapFragmentBase mapFragment;
    public final Dialog dialog;
    public final int resultCode;

    public DialogButtonListener2(MapFragmentBase mapFragment, Dialog dialog, int resultCode, int kind) {
        this.kind = kind;
        this.mapFragment = mapFragment;
        this.dialog = dialog;
        this.resultCode = resultCode;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                dialog.dismiss();
                // In this branch the shared selected point is copied only for -2 and for an index;
                // after -1 it keeps its old value.
                if (resultCode != -2) {
                    if (resultCode == -1) {
                        WaypointManager.currentWaypoint = WaypointManager.tempWaypoint;
                    } else {
                        // waypoint id (index) selected
                        WaypointManager.setCurrentWaypointByIndex(resultCode);
                        MapFragmentBase.selectedPoint.copyFrom(WaypointManager.currentWaypoint.geoPoint);
                    }
                } else
                    MapFragmentBase.selectedPoint.copyFrom(WaypointManager.currentWaypoint.geoPoint);
                AFTrack.setMapZoom(3);
                mapFragment.applyViewMode(4);
                mapFragment.refreshAll();
                break;
            default:
                dialog.dismiss();
                if (resultCode != -2) {
                    if (resultCode == -1) {
                        WaypointManager.currentWaypoint = WaypointManager.tempWaypoint;
                    } else {
                        // waypoint id (index) selected
                        WaypointManager.setCurrentWaypointByIndex(resultCode);
                    }
                }
                // Runs after every resultCode case, so for -1 the selected point becomes the
                // temporary waypoint's position.
                MapFragmentBase.selectedPoint.copyFrom(WaypointManager.currentWaypoint.geoPoint);
                AFTrack.setMapZoom(4);
                mapFragment.refreshAll();
                break;
        }
    }
}
