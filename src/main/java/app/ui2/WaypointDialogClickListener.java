/*
 * Buttons in a waypoint's action dialog; each first dismisses the dialog. Mode 0 deletes the
 * waypoint at the position and redraws the list. Mode 1 makes it current (the temporary waypoint
 * for position -1), toggles the map state between 2 and 0, and moves to it. Mode 2 makes it
 * current, sets zoom 3, returns its row id as an activity result and finishes. Any other mode
 * makes it current, sets zoom 4 and finishes. Modes 2 and above do nothing more for position -1.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import de.dortetia.aftrack.AFTrack;

import app.track.WaypointManager;

public final class WaypointDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final WaypointListFragment view;
    public final Dialog dialog;
    public final int position;

    public WaypointDialogClickListener(WaypointListFragment view, Dialog dialog, int position, int mode) {
        this.mode = mode;
        this.view = view;
        this.dialog = dialog;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // Position indexes the fragment's adapter; -1 stands for the temporary waypoint.
        int pos = position;
        switch (mode) {
            case 0 -> {
                dialog.dismiss();
                this.view.deleteWaypointAt(pos);
                this.view.refreshList();
            }
            case 1 -> {
                dialog.dismiss();
                if (pos == -1)
                    WaypointManager.currentWaypoint = WaypointManager.tempWaypoint;
                else
                    WaypointManager.setCurrentWaypointByIndex(pos);

                // Toggle: state 2 becomes 0, and any other state becomes 2.
                if (AFTrack.mapState == 2)
                    AFTrack.mapState = 0;
                else
                    AFTrack.mapState = 2;

                this.view.gotoWaypoint(pos);
            }
            case 2 -> {
                dialog.dismiss();
                if (pos != -1) {
                    WaypointManager.setCurrentWaypointByIndex(pos);
                    AFTrack.setMapZoom(3);

                    Intent result = new Intent();
                    result.putExtra("waypoint", "getfromwptbearing");
                    // The row id comes from the adapter item at pos, so pos must still be valid in
                    // the adapter.
                    result.putExtra("id", this.view.adapter.getItem(pos).rowId);
                    // When the activity has a parent, the result is set on the parent; otherwise
                    // it is set on the activity itself.
                    Activity target = (this.view.getActivity() == null || this.view.getActivity().getParent() == null)
                            ? this.view.getActivity()
                            : this.view.getActivity().getParent();
                    target.setResult(Activity.RESULT_OK, result);
                    // The fragment's own activity is finished either way, which sends the result
                    // back.
                    this.view.getActivity().finish();
                }
            }
            default -> {
                dialog.dismiss();
                if (pos != -1) {
                    WaypointManager.setCurrentWaypointByIndex(pos);
                    AFTrack.setMapZoom(4);
                    this.view.getActivity().finish();
                }
            }
        }
    }
}
