/*
 * Serves several roles as one Handler class: the type picks which messages it reacts to and which
 * static UI or data state it updates. Type 0 applies plugin data and overlay visibility, type 2
 * marks navigation data as loaded, type 3 starts a worker thread, and type 4 shows client status
 * and stores a new key record. Type 5 restores the route list selection, type 6 fills waypoint
 * detail views, and types 7 and 8 set the dock position text. Type 1 and all other types ignore
 * every message.
 */
package app.ui;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.DockView;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.MapPrefs;

import java.util.ArrayList;
import java.util.Iterator;

import app.aftrack.AftrackClient;
import app.track.DatabaseAccess;
import app.track.ExtendedLocation;
import app.track.MapManager;
import app.track.NavDataManager;
import app.track.NormeVoRecord;
import app.track.RouteManager;
import app.track.TrackPoint;

import app.map5.DownloadSelectionOverlay;
import app.ui2.RouteListFragment;
import app.normevo.AppUtils;
import util.TileMath;
import app.files.FileUtils;
import app.log.GeoFormat;

public final class TrackHandler extends Handler
{
    public final int type;
    
    public TrackHandler(final int type) {
        super();
        this.type = type;
    }

    /**
     * The looper form runs the handler on a given thread; the other constructor uses the looper of
     * the thread that creates it.
     */
    public TrackHandler(final Looper looper, final int type) {
        super(looper);
        this.type = type;
    }
	
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public final void handleMessage(final Message msg)
	{
		switch(this.type)
		{
		case 0:
            switch (msg.what) {
                case 10: {
                    // arg1 picks the target and arg2 must be -1 or 0: 0 shows the wind overlay and
                    // -1 hides it. For target 4, -1 resets the waypoint data to an empty list and
                    // 0 changes nothing.
                    if (msg.arg1 != 0 && (msg.arg2 == -1 || msg.arg2 == 0)) {
                        if (msg.arg1 == 2) {
                            MapPrefs.setWindGribOverlayVisible(AFTrack.getAppContext(), msg.arg2 == 0);
                        }
                        else if (msg.arg1 == 3) {
                            MapPrefs.setWindCloudOverlayVisible(AFTrack.getAppContext(), msg.arg2 == 0);
                        }
                        else if (msg.arg1 == 4 && msg.arg2 != 0) {
                            TileMath.waypointJson = null;
                            TileMath.setWaypoints("{\"wpt\":[]}");
                        }
                    }
                    break;
                }
                case 12: {
                    if (msg.obj != null && MapFragmentBase.trackLineLayer != null) {
                        MapFragmentBase.trackLineLayer.setPluginDataList((String)msg.obj);
                    }
                    break;
                }
                case 13: {
                    if (msg.obj == null) {
                        break;
                    }
                    // Same targets as message 10, but any arg2 other than 0 hides the overlay, and
                    // target 4 takes the string payload as waypoint data. The payload also goes to
                    // the line layer.
                    if (msg.arg1 == 2) {
                        MapPrefs.setWindGribOverlayVisible(AFTrack.getAppContext(), msg.arg2 == 0);
                    }
                    else if (msg.arg1 == 3) {
                        MapPrefs.setWindCloudOverlayVisible(AFTrack.getAppContext(), msg.arg2 == 0);
                    }
                    else if (msg.arg1 == 4) {
                        TileMath.setWaypoints((String)msg.obj);
                    }
                    if (MapFragmentBase.trackLineLayer != null) {
                        MapFragmentBase.trackLineLayer.setPluginDataList((String)msg.obj);
                    }
                    break;
                }
                case 20: {
                    // Only a container that is a DownloadSelectionOverlay receives the data; other
                    // containers ignore it.
                    if (msg.obj != null && MapFragmentBase.mapContainer != null && MapFragmentBase.mapContainer instanceof DownloadSelectionOverlay) {
                        ((DownloadSelectionOverlay)MapFragmentBase.mapContainer).setPluginDataList((String)msg.obj);
                    }
                    break;
                }
                case 100: {
                    // Only arg2 equal to 1 triggers a status fetch, and only when a navigation
                    // connection exists.
                    if (msg.arg2 == 1) {
                        if (AFTrack.navConnection != null) {
                            AFTrack.navConnection.fetchStatus();
                        }
                    }
                    break;
                }
            }
            break;
		case 2:
			// The flag is set before message 108 is sent, so its receiver sees loaded as true.
			NavDataManager.loaded = true;
            if (NavDataManager.handler != null) {
                Message.obtain(NavDataManager.handler, 108).sendToTarget();
            }
            break;
        case 3:
            // Each message starts a new worker thread, passing this handler and 3.
            new WorkerThread(this, "TrackManager Ext--Thread", 3).start();
			break;
        case 4:
            switch (msg.what) {
                case 0: {
                    // Message 0 only refreshes the status text; message 1 also records the key
                    // when the status code is 200.
                    AppUtils.dialogTextView.setText((CharSequence)Html.fromHtml(AftrackClient.buildStatusHtml()));
                    break;
                }
                case 1: {
                    AppUtils.dialogTextView.setText((CharSequence)Html.fromHtml(AftrackClient.buildStatusHtml()));
                    if (AftrackClient.status == null || AftrackClient.status.code != 200) break;
                    final NormeVoRecord normeVoRecord = new NormeVoRecord();
                    normeVoRecord.name = "nvc";
                    normeVoRecord.comment = ((AftrackClient.status == null) ? "None" : ((String)AftrackClient.status.cdKey));
                    normeVoRecord.source = ((AftrackClient.status == null) ? "None" : ((String)AftrackClient.status.activeKey));
                    normeVoRecord.extra = ((AftrackClient.status == null) ? "None" : ((String)AftrackClient.status.key));
                    if (MapManager.names == null) {
                        MapManager.names = new ArrayList();
                    }
                    // store the key only if no equal record is known yet
                    final Iterator<NormeVoRecord> iterator = MapManager.names.iterator();
                    NormeVoRecord existing;
                    do {
                        if (!iterator.hasNext()) {
                            MapManager.names.add(normeVoRecord);
                            final DatabaseAccess access = (DatabaseAccess) MapManager.database.delegate;
                            final ContentValues values = new ContentValues();
                            // The id is written only when non-negative; otherwise _id is left to
                            // the database.
                            if (normeVoRecord.id >= 0L) {
                                values.put("_id", Long.valueOf(normeVoRecord.id));
                            }
                            values.put("name", normeVoRecord.name);
                            values.put("cdkey", normeVoRecord.comment);
                            values.put("activekey", normeVoRecord.source);
                            values.put("key", normeVoRecord.extra);
                            access.insert2(NormeVoRecord.CONTENT_URI, values);
                            return;
                        }
                        existing = iterator.next();
                    } while (!existing.comment.equals(normeVoRecord.comment) || !existing.extra.equals(normeVoRecord.extra) || !existing.source.equals(normeVoRecord.source));
                    break;
                }
            }
            break;
        case 5:
            // A merge that ends after the route list was closed has no list to update.
            if (RouteListFragment.adapter == null) break;
            // Assigns and tests in one step: the last route selection becomes the selected id, and
            // -1 leaves the list's selection untouched.
            if ((RouteListFragment.selectedId = RouteManager.lastRouteSelection) != -1L) {
                RouteListFragment.listView.setSelection((int)RouteListFragment.selectedId);
                RouteListFragment.listView.setItemChecked((int)RouteListFragment.selectedId, true);
                // Clearing first leaves exactly one selected id, the restored one.
                RouteListFragment.selectedIds.clear();
                RouteListFragment.selectedIds.add(Integer.valueOf((int)RouteListFragment.selectedId));
            }
            // The adapter is refreshed whether or not a selection was restored.
            RouteListFragment.adapter.notifyDataSetChanged();
            break;
        case 6:
            // what -1 refreshes the position text from the selected waypoint, and what 2 refreshes
            // its name; other values do nothing.
            if (msg.what == -1) {
                final TrackPoint point = FileUtils.selectedWaypoint.toRoutePoint();
                final int locFormat = GPSPrefs.getLocFormat(AFTrack.getAppContext());
                // emptyValue is a shared location object that is overwritten here, not a new one.
                final ExtendedLocation location = GeoFormat.emptyValue;
                location.setFromRecord(point);
                final String[] lines = GeoFormat.formatLocation(location, locFormat);
                // The first two formatted lines are shown as two rows.
                FileUtils.positionView.setText(lines[0] + "\n" + lines[1]);
            }
            else if (msg.what == 2) {
                FileUtils.nameView.setText(FileUtils.selectedWaypoint.name);
            }
            break;
        case 7:
            // Types 7 and 8 act the same way: only on what 1, only when the dock text view exists,
            // and with a String payload; the rest text is cleared.
            if (DockView.positionText != null && msg.what == 1) {
                DockView.positionText.setText((String)msg.obj);
                DockView.positionRestText.setText("");
            }
            break;

        case 8:
            if (DockView.positionText != null && msg.what == 1) {
                DockView.positionText.setText((String)msg.obj);
                DockView.positionRestText.setText("");
            }
            break;
        default:break;
		}
	}
}
