package app.ui2;

import android.view.View;

import app.files.FileUtils;
import app.track.Waypoint;
import app.track.WaypointManager;

/**
 * Buttons of the selected row of the waypoint list: 0 shows the waypoint on the map, 1 edits it,
 * 2 shows its details, 3 goes to it, 4 asks before deleting it.
 */
public final class WptActionClickListener implements View.OnClickListener {
    public final WptListAdapter adapter;
    public final int position;
    public final int action;

    public WptActionClickListener(WptListAdapter adapter, int position, int action) {
        this.adapter = adapter;
        this.position = position;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        WaypointListFragment owner = this.adapter.owner;
        switch (this.action) {
            case 0:
                owner.showWaypoint(this.position);
                return;
            case 1: {
                Waypoint wpt = WaypointManager.findWaypointById(this.adapter.getItem(this.position).rowId);
                if (wpt != null) {
                    FileUtils.createWaypointDialog(owner.getActivity(), this.position, wpt).show();
                }
                return;
            }
            case 2:
                owner.showWaypointDialog(this.position, WaypointManager.findWaypointById(this.adapter.getItem(this.position).rowId));
                return;
            case 3:
                owner.gotoWaypoint(this.position);
                return;
            default:
                owner.deleteItem(this.position);
        }
    }
}
