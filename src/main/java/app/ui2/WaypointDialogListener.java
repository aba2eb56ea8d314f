/*
 * Button handler for a waypoint dialog, acting on the waypoint at a fixed list index. Kind 0
 * resets navigation and selects it at zoom 4, kind 1 selects it at zoom 3 in view mode 4, and the
 * default, also used by the two-argument constructor, starts navigation mode 3 and returns a
 * "waypoint"="show" result to the current activity. Each closes the dialog and finishes the
 * current activity when it is one of the two waypoint list screens.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import app.files.FileUtils;
import app.track.WaypointManager;
import de.dortetia.aftrack.AFTrack;

public final class WaypointDialogListener implements View.OnClickListener {

    public final int kind;

    public final int position;
    public final AlertDialog dialog;

    /**
     * Fixes kind at 2, which falls into the default branch.
     */
    public WaypointDialogListener(AlertDialog dialog, int position) {
        this.kind = 2;
        this.dialog = dialog;
        this.position = position;
    }

    public WaypointDialogListener(int position, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Intent res;
        switch (kind) {
            case 0:
                WaypointManager.resetNavigationMode();
                WaypointManager.setCurrentWaypointByIndex(position);
                AFTrack.setMapZoom(4);
                dialog.dismiss();
                // Matched by simple class name, so renaming either screen stops the finish; cases
                // 0 and 1 need FileUtils.activity to be non-null.
                if (FileUtils.activity.getClass().getSimpleName().equals("WaypointList") || FileUtils.activity.getClass().getSimpleName().equals("WaypointTabFragmentDialog")) {
                    // finish the list activity
                    FileUtils.activity.finish();
                }
                break;
            case 1:
                WaypointManager.setCurrentWaypointByIndex(position);
                AFTrack.setMapZoom(3);
                AFTrack.mapFragment.applyViewMode(4);
                dialog.dismiss();
                if (FileUtils.activity.getClass().getSimpleName().equals("WaypointList") || FileUtils.activity.getClass().getSimpleName().equals("WaypointTabFragmentDialog")) {
                    // finish the list activity
                    FileUtils.activity.finish();
                }
                break;
            default:
                dialog.dismiss();
                WaypointManager.setCurrentWaypointByIndex(position);
                WaypointManager.setNavigationMode(3);
                AFTrack.mapFragment.applyViewMode(3);
                res = new Intent();
                res.putExtra("waypoint" ,"show");
                // The result is set before finish so it is delivered with it; both steps are
                // skipped when there is no current activity.
                if (FileUtils.activity != null)
                    FileUtils.activity.setResult(Activity.RESULT_OK, res);
                if (FileUtils.activity != null && (FileUtils.activity.getClass().getSimpleName().equals("WaypointList") || FileUtils.activity.getClass().getSimpleName().equals("WaypointTabFragmentDialog"))) {
                    // finish the list activity
                    FileUtils.activity.finish();
                }
                break;
        }
    }

}
