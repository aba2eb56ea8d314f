/*
 * Receives the result message of an import, where msg.what is the number of items imported, closes
 * the progress dialog if it is still showing, and reports the count in a toast. The action code
 * picks which map view mode to apply when something was imported, and which text to show: codes 0
 * to 2 use the lines-imported text, and 3 and above use the map-imported text. For code 0 with
 * more than one imported id, it instead asks whether to merge, passing Yes to DialogActionListener
 * and No to DialogClickListener2 with the count.
 */
package app.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.track.RouteManager;
import app.track.WaypointManager;
import app.ui2.OrientationLockProgressDialog;
import app.files.FileUtils;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

/* Handles the result message of an import; msg.what carries the imported count. */
public final class MessageCallback2 implements Handler.Callback {
    public final int action;
    public final AFTrack track;
    public final OrientationLockProgressDialog progressDialog;

    /**
     * dialogType is the last argument and selects the branch in handleMessage.
     */
    public MessageCallback2(AFTrack track, OrientationLockProgressDialog progressDialog, int dialogType) {
        this.action = dialogType;
        this.track = track;
        this.progressDialog = progressDialog;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        String label;
        switch (action) {
            case 0:
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // A null importedIds array, or one of length 0 or 1, counts as a single import:
                // view mode 7 is applied only when msg.what is above 0, then the toast and a map
                // refresh follow.
                if (RouteManager.importedIds == null || RouteManager.importedIds.length <= 1) {
                    if (msg.what > 0)
                        AFTrack.mapFragment.applyViewMode(7);
                    label = track.getString(R.string.lines_imported);
                    Toast.makeText(AFTrack.getAppContext(), msg.what + " " + label, Toast.LENGTH_LONG).show();
                    AFTrack.refreshMapView();
                } else {
                    int count = msg.what;
                    // The merge prompt is skipped while the activity is finishing, and in that
                    // case no count is shown at all.
                    if (!track.isFinishing())
                        new AlertDialog.Builder(track)
                                .setIcon(android.R.drawable.ic_menu_info_details)
                                .setTitle(R.string.merge_dialog)
                                .setPositiveButton(R.string.yes, new DialogActionListener(1, this))
                                .setNegativeButton(R.string.no, new DialogClickListener2(this, count, 0))
                                .create().show();
                }
                // Every branch returns true, marking the message as handled.
                return true;
            case 1:
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (msg.what > 0) {
                    FileUtils.saveLastGroup(AFTrack.getAppContext(), WaypointManager.currentGroupIndex);
                    AFTrack.mapFragment.applyViewMode(3);
                }
                label = track.getString(R.string.lines_imported);
                Toast.makeText(AFTrack.getAppContext(), msg.what + " " + label, Toast.LENGTH_LONG).show();
                return true;
            case 2:
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (msg.what > 0)
                    AFTrack.mapFragment.applyViewMode(8);
                label = track.getString(R.string.lines_imported);
                Toast.makeText(AFTrack.getAppContext(), msg.what + " " + label, Toast.LENGTH_LONG).show();
                return true;
            case 3:
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (msg.what > 0)
                    AFTrack.mapFragment.applyViewMode(11);
                label = track.getString(R.string.map_imported);
                Toast.makeText(AFTrack.getAppContext(), msg.what + " " + label, Toast.LENGTH_LONG).show();
                return true;
            default:
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (msg.what > 0)
                    AFTrack.mapFragment.applyViewMode(11);
                label = track.getString(R.string.map_imported);
                Toast.makeText(AFTrack.getAppContext(), msg.what + " " + label, Toast.LENGTH_LONG).show();
                return true;
        }
    }
}
