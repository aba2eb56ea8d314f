/*
 * Dialog listener that writes its stored ID into the timestamp field of FileUtils.selectedWaypoint
 * and closes the dialog. selectedWaypoint must be set before the click, or a NullPointerException
 * is thrown.
 */
package app.ui2;

import android.content.DialogInterface;

import app.files.FileUtils;
import app.track.Waypoint;

public final class SelectItemClickListener implements DialogInterface.OnClickListener {
    public final long areaId;
    public SelectItemClickListener(long id) {
        this.areaId = id;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Waypoint waypoint = FileUtils.selectedWaypoint;
        long timestamp = waypoint.timestamp;
        waypoint.timestamp = this.areaId;
        dialog.dismiss();
    }
}
