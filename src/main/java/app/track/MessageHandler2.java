/*
 * Handles a message in one of two ways picked by kind. Kind 0 sets up WaypointManager's icon
 * cache; any other kind restores the current waypoint from the saved "lastwptid" preference,
 * updates the anchor when the alarm is on, then refreshes the map. WaypointManager's static fields
 * are shared state read and written here.
 */
package app.track;

import android.os.Handler;
import android.os.Message;

import androidx.preference.PreferenceManager;

import app.paths.AppPaths;
import app.log.BitmapCache;
import app.files.FileUtils;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

public final class MessageHandler2 implements Handler.Callback {
    public final int kind;

    public MessageHandler2(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean handleMessage(Message message) {
        switch (this.kind) {
            case 0:
                WaypointManager.worker = new BitmapCache(AppPaths.iconDir);
                return true;
            default:
                WaypointManager.currentWaypointId = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getLong("lastwptid", -1L);
                // Restoring runs only when an id was saved (-1 means none) and the list is
                // non-empty.
                if (WaypointManager.currentWaypointId != -1 && WaypointManager.waypoints.size() > 0) {
                    WaypointManager.currentIndex = WaypointManager.indexOfWaypoint(WaypointManager.currentWaypointId);
                    // An id not in the list (index -1) falls back to index 0. Because the list is
                    // non-empty, index 0 is valid.
                    if (WaypointManager.currentIndex >= WaypointManager.waypoints.size() || (WaypointManager.currentIndex == -1 && WaypointManager.waypoints.size() > 0)) {
                        WaypointManager.currentIndex = 0;
                    }
                    if (WaypointManager.currentIndex != -1) {
                        WaypointManager.currentWaypoint = WaypointManager.waypoints.get(WaypointManager.currentIndex);
                        // The id is rewritten from the chosen waypoint, so after a fallback it no
                        // longer holds the saved value. For example, saved id 42 missing from a
                        // three-item list gives index 0 and the first waypoint's rowId.
                        WaypointManager.currentWaypointId = WaypointManager.currentWaypoint.rowId;
                    }
                }
                if (AFTrack.anchorAlarmOn && FileUtils.isAvailable(AFTrack.getAppContext())) {
                    AFTrack.setAnchorWaypoint(WaypointManager.currentWaypoint);
                    MapFragmentBase mapFragmentBase = AFTrack.mapFragment;
                    if (mapFragmentBase != null) {
                        mapFragmentBase.setAnchorLocation(FileUtils.isAvailable(AFTrack.getAppContext()));
                    }
                }
                AFTrack.refreshMapView();
                return true;
        }
    }
}
