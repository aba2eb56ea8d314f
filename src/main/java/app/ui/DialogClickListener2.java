/*
 * Handles a dialog button press and picks its follow-up by the action code. Depending on the code,
 * it shows an import-count toast, opens a settings screen, or deletes an area, map, route, track,
 * waypoint or waypoint group and then reselects the first list row. The owner is cast in each case
 * to the fragment, activity or callback that opened the dialog, and value carries the list
 * position, count or request code that case needs. The which argument is not read. After each
 * deletion, the static managers are updated first and the adapter is notified last, so the list
 * redraws from the new state.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.track.AreaManager;
import app.track.DatabaseAccess;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.RouteManager;
import app.track.TrackStatistics;
import app.track.TrackManager;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.track.WayGroup;
import app.ui2.AreaListFragment;
import app.ui2.ListRefreshHandler;
import app.ui2.OfflineMapListFragment;
import app.ui2.RouteListFragment;
import app.ui2.TrackListFragment;
import app.ui2.WaypointGroupFragment;
import app.ui2.WaypointListFragment;
import app.files.FileUtils;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.display.SettingsTabFragmentActivity;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/* Dialog button handler whose behaviour is selected by the action code. */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int action;
    public final Object owner;
    /**
     * A list position, imported count or follow-up code, depending on action.
     */
    public final int value;

    /**
     * The argument order differs from the field order: dialogType comes last and becomes action.
     */
    public DialogClickListener2(Object owner, int value, int dialogType) {
        this.action = dialogType;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            // Built by MessageCallback2 as the No answer to its merge prompt; shows value with the
            // imported text.
            case 0: {
                String msg = ((MessageCallback2) owner).track.getString(R.string.lines_imported);
                Toast.makeText(AFTrack.getAppContext(), value + " " + msg, Toast.LENGTH_LONG).show();
                break;
            }
            // Deletes the area at position value by its startMillis key. The first remaining area
            // then becomes current, or the index becomes -1 when none is left, both in AreaManager
            // and in the fragment's list.
            case 1: {
                long id = ((TrackStatistics) AreaManager.areas.get((int) value)).startMillis;
                AreaManager.database.deleteTrack(id);
                AreaManager.areas.remove(value);
                if (AreaManager.areas.size() > 0) {
                    AreaManager.currentIndex = 0L;
                    AreaManager.currentId = ((TrackStatistics) AreaManager.areas.get((int) AreaManager.currentIndex)).startMillis;
                } else
                    AreaManager.currentIndex = -1L;
                AreaManager.busy = false;
                if (AreaManager.areas.size() > 0) {
                    ((AreaListFragment) owner).selectedId = 0L;
                    ((AreaListFragment) owner).listView.setSelection((int) ((AreaListFragment) owner).selectedId);
                    ((AreaListFragment) owner).listView.setItemChecked((int) ((AreaListFragment) owner).selectedId, true);
                } else
                    ((AreaListFragment) owner).selectedId = -1L;
                ((AreaListFragment) owner).adapter.notifyDataSetChanged();
                break;
            }
            // value picks the follow-up: 1003 opens tab 1, 1002 opens the settings activity with
            // set=8 for request 114, and 1011 opens the system battery saver settings for request
            // 17. Other values only dismiss.
            case 2:
                dialog.dismiss();
                if (value == 1003) {
                    ((MainTabActivity) owner).selectTab(1);
                } else if (value == 1002) {
                    Bundle args = new Bundle();
                    args.putInt("set", 8);
                    Intent intent = new Intent(AFTrack.getAppContext(), SettingsTabFragmentActivity.class);
                    intent.putExtras(args);
                    ((MainTabActivity) owner).startActivityForResult(intent, 114);
                } else if (value == 1011) {
                    Intent intent = new Intent("android.settings.BATTERY_SAVER_SETTINGS");
                    ((MainTabActivity) owner).startActivityForResult(intent, 17);
                }
                break;
            // Removes the map at adapter position value, rebuilds the entries in the fragment's
            // current sort order and makes the first map current when any remain.
            case 3: {
                OfflineMapListFragment frag = (OfflineMapListFragment) owner;
                MapInfo selected = (MapInfo) frag.adapter.getItem(value);
                MapManager.removeMap(selected.id);
                frag.mapEntries.clear();
                frag.mapEntries = MapManager.getSortedMaps(frag.sortMode);
                frag.adapter.clear();
                for (MapInfo m : frag.mapEntries)
                    frag.addEntry(m);
                if (frag.mapEntries.size() > 0) {
                    frag.selectedIndex = 0;
                    frag.getListView().setSelection(frag.selectedIndex);
                    frag.getListView().setItemChecked(frag.selectedIndex, true);
                    MapManager.setCurrentMapId(((MapInfo) frag.adapter.getItem(0)).id);
                } else
                    frag.selectedIndex = -1;
                frag.adapter.notifyDataSetChanged();
                break;
            }
            // Restores the route row saved in RouteManager.lastRouteSelection unless it is -1,
            // then shows value with the imported text.
            case 4:
                RouteListFragment.selectedId = RouteManager.lastRouteSelection;
                if (RouteListFragment.selectedId != -1L) {
                    RouteListFragment.listView.setSelection((int) RouteListFragment.selectedId);
                    RouteListFragment.listView.setItemChecked((int) RouteListFragment.selectedId, true);
                }
                RouteListFragment.adapter.notifyDataSetChanged();
                String msg = ((ListRefreshHandler) owner).fragment.getString(R.string.lines_imported);
                Toast.makeText(((ListRefreshHandler) owner).fragment.getActivity(), value + " " + msg, Toast.LENGTH_LONG).show();
                break;
            // Clears followPosition before deleting the route at value, then checks the first row,
            // or stores -1 when no route is left.
            case 5:
                if (AFTrack.followPosition)
                    AFTrack.followPosition = false;
                RouteListFragment.deleteRoute((RouteListFragment) owner, value);
                if (RouteManager.routes.size() > 0) {
                    RouteListFragment.selectedId = 0L;
                    RouteListFragment.listView.setSelection((int) RouteListFragment.selectedId);
                    RouteListFragment.listView.setItemChecked((int) RouteListFragment.selectedId, true);
                } else
                    RouteListFragment.selectedId = -1L;
                RouteListFragment.adapter.notifyDataSetChanged();
                break;
            // Deletes the track at value and checks the first row when tracks remain.
            case 6:
                TrackManager.deleteTrack(value);
                if (TrackManager.tracks.size() > 0) {
                    ((TrackListFragment) owner).selectedId = 0L;
                    ((TrackListFragment) owner).trackList.setSelection((int) ((TrackListFragment) owner).selectedId);
                    ((TrackListFragment) owner).trackList.setItemChecked((int) ((TrackListFragment) owner).selectedId, true);
                } else
                    ((TrackListFragment) owner).selectedId = 0L;
                ((TrackListFragment) owner).adapter.notifyDataSetChanged();
                break;
            // Sets navigation mode 0 before deleting the waypoint at value. The first remaining
            // waypoint is then selected both in the list and in WaypointManager, or the position
            // is -1 if none is left.
            case 7: {
                WaypointManager.setNavigationMode(0);
                WaypointListFragment frag = (WaypointListFragment) owner;
                frag.deleteWaypointAt(value);
                if (frag.adapter.getCount() > 0) {
                    frag.selectedPosition = 0;
                    Waypoint wp = frag.adapter.getItem(0);
                    WaypointManager.selectWaypointById(wp.rowId);
                    frag.getListView().setSelection(frag.selectedPosition);
                    frag.getListView().setItemChecked(frag.selectedPosition, true);
                } else
                    frag.selectedPosition = -1;
                frag.adapter.notifyDataSetChanged();
                break;
            }
            // Deletes the waypoint group at value: first its waypoints by wptgrp_id, then the
            // group row by _id. The in-memory group list and waypoint cache are updated afterwards
            // from the database.
            default: {
                long id;
                id = ((WayGroup) WaypointManager.groups.get(value)).groupId;
                android.support.v4.media.session.AppDatabase db = WaypointManager.database;
                ((DatabaseAccess) db.delegate).delete2(Waypoint.WAYPOINTS_URI, "wptgrp_id=" + id);
                ((DatabaseAccess) db.delegate).delete2(WayGroup.CONTENT_URI, "_id=" + id);
                WaypointManager.groups.remove(value);
                WaypointManager.waypoints = new CopyOnWriteArrayList<Waypoint>(WaypointManager.database.getWaypoints());
                // When groups remain, the first becomes current; otherwise addGroup is called
                // instead.
                if (WaypointManager.groups.size() > 0) {
                    WaypointManager.currentGroupIndex = 0L;
                    WaypointManager.currentGroup = (WayGroup) WaypointManager.groups.get((int) WaypointManager.currentGroupIndex);
                } else {
                    WaypointManager.addGroup();
                }

                // The first reloaded waypoint becomes current and its row id is stored; with none
                // left, -1 is stored. Either way, the sorted cache is dropped afterwards.
                if (WaypointManager.waypoints.size() > 0) {
                    WaypointManager.currentIndex = 0;
                    WaypointManager.currentWaypoint = (Waypoint) WaypointManager.waypoints.get(WaypointManager.currentIndex);
                    FileUtils.storeCurrentWaypoint(AFTrack.getAppContext(), WaypointManager.currentWaypoint.rowId);
                    id = WaypointManager.currentWaypoint.rowId;
                } else {
                    WaypointManager.currentWaypoint = null;
                    WaypointManager.currentIndex = -1;
                    id = -1L;
                    FileUtils.storeCurrentWaypoint(AFTrack.getAppContext(), id);
                }
                WaypointManager.currentWaypointId = id;
                WaypointManager.sortedCache = null;
                // A null group list is treated as empty here, which leaves selectedId at -1.
                if ((WaypointManager.groups == null ? new ArrayList() : WaypointManager.groups).size() > 0) {
                    ((WaypointGroupFragment) owner).selectedId = 0L;
                    ((WaypointGroupFragment) owner).getListView().setSelection((int) ((WaypointGroupFragment) owner).selectedId);
                    ((WaypointGroupFragment) owner).getListView().setItemChecked((int) ((WaypointGroupFragment) owner).selectedId, true);
                } else
                    ((WaypointGroupFragment) owner).selectedId = -1L;
                ((WaypointGroupFragment) owner).adapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
