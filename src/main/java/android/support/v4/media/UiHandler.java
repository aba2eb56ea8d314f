package android.support.v4.media;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.track.MapInfo;
import app.track.MapManager;
import app.ui2.OfflineMapListFragment;
import de.dortetia.aftrack.AFTrack;

/**
 * The app's UI handler, in three kinds chosen by the constructor:
 * <ul>
 * <li>(AFTrack, AFTrack): the main handler the managers, the GPS service and its readers report
 * to; owner is the activity;</li>
 * <li>(Fragment, Looper, ProgressDialog): ends a background job of the fragment by closing its
 * progress dialog;</li>
 * <li>(OfflineMapListFragment, String, int): ends a map unpacking job of the map list; what 1
 * means the map was added.</li>
 * </ul>
 * owner also serves as the reply-messenger reference of the media browser connection (MediaBrowserState).
 */
public final class UiHandler extends Handler {
    public static final int KIND_MAIN = 0;
    public static final int KIND_PROGRESS = 1;

    public final int kind;
    public Object owner;
    public final Object data;

    public UiHandler(AFTrack owner, AFTrack activity) {
        super(Looper.getMainLooper());
        this.kind = KIND_MAIN;
        this.owner = owner;
        this.data = activity;
    }

    public UiHandler(Fragment owner, Looper looper, ProgressDialog progress) {
        super(looper);
        this.kind = KIND_PROGRESS;
        this.owner = owner;
        this.data = progress;
    }

    public UiHandler(Fragment owner, String message, int kind) {
        super(Looper.getMainLooper());
        this.kind = kind;
        this.owner = owner;
        this.data = message;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (kind) {
            case KIND_MAIN:
                onMainMessage((AFTrack) owner, msg);
                return;
            case KIND_PROGRESS: {
                ProgressDialog progress = (ProgressDialog) data;
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                return;
            }
            default:
                onMapUnpacked((OfflineMapListFragment) owner, msg.what == 1);
        }
    }

    /**
     * 106 switches full screen (the flag is already flipped), 114 opens the context menu the
     * activity last chose, 1003 opens the location settings (GPS provider off), 1004 lets the
     * user pick another NMEA file, 1005 opens the Bluetooth settings (GPS device not reachable)
     * and 1012 follows a logging stop from the notification. Every other message reports changed
     * data (tracks 0, areas 102, waypoints 103/104, maps 105, nav data 108, routes 111, fixes
     * 1000, heading 1009, ...) and redraws the map.
     */
    private static void onMainMessage(AFTrack activity, Message msg) {
        switch (msg.what) {
            case 106:
                activity.toggleFullscreen();
                break;
            case 114:
                activity.showContextMenu(activity.todoButton);
                break;
            case 1003:
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;
            case 1004:
                activity.openFileBrowser();
                break;
            case 1005:
                activity.openBluetoothSettings();
                break;
            case 1012:
                if (AFTrack.runTrack) {
                    activity.toggleRecording();
                }
                break;
            default:
                AFTrack.refreshMapView();
                break;
        }
    }

    /** Rebuilds the map list after an unpacked map was added and shows the job's message. */
    private void onMapUnpacked(OfflineMapListFragment list, boolean added) {
        if (list.getActivity() == null) {
            return;
        }
        list.getListView().setKeepScreenOn(false);
        if (added) {
            list.mapEntries.clear();
            list.mapEntries = MapManager.getSortedMaps(list.sortMode);
            long defaultMapId = MapManager.defaultMapId;
            list.adapter.clear();
            int index = -1;
            for (MapInfo info : (ArrayList<MapInfo>) list.mapEntries) {
                list.addEntry(info);
                index++;
                if (info.id == defaultMapId) {
                    list.selectedIndex = index;
                }
            }
            list.adapter.notifyDataSetChanged();
            Toast.makeText(list.getActivity(), (String) data, Toast.LENGTH_SHORT).show();
        }
    }
}
