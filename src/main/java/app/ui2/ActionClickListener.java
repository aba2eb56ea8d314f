/*
 * Handles a click on one waypoint row's action button by dispatching on a fixed action code to the
 * WaypointListFragment that owns the row's adapter, passing the row position. Codes 1 and 2 first
 * resolve the row's rowId to a Waypoint through WaypointManager.
 */
package app.ui2;

import android.view.View;

import app.files.FileUtils;
import app.track.Waypoint;
import app.track.WaypointManager;

public final class ActionClickListener implements View.OnClickListener {
    public final int position;
    public final int action;
    public final WptListAdapter owner;

    public ActionClickListener(WptListAdapter owner, int position, int action) {
        this.action = action;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        WptListAdapter owner = this.owner;
        int position = this.position;
        // Code 0 shows the waypoint and 3 goes to it; any value outside 0 to 3 falls through to
        // deleteItem.
        switch (action) {
            case 0:
                owner.owner.showWaypoint(position);
                return;
            case 1:
                WaypointListFragment fragment = owner.owner;

                Waypoint w;

                    w = WaypointManager.findWaypointById(fragment.adapter.getItem(position).rowId);
                // A row whose rowId no longer matches a stored waypoint opens no dialog.
                if (w != null) {
                    FileUtils.createWaypointDialog(fragment.getActivity(), position, w).show();
                    return;
                }
                return;
            case 2:
                WaypointListFragment fragment2 = owner.owner;

                    Waypoint originWpt;
                    originWpt = WaypointManager.findWaypointById(fragment2.adapter.getItem(position).rowId);

                // The lookup result is passed to showWaypointDialog as is; null shows nothing.
                fragment2.showWaypointDialog(position, originWpt);
                return;
            case 3:
                owner.owner.gotoWaypoint(position);
                return;
            default:
                owner.owner.deleteItem(position);
        }
    }
}
