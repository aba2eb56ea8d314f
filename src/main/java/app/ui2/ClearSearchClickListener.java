/*
 * Handles a button in the offline-map list dialogs. Modes 0–2 dismiss and mode 3 cancels; any
 * other mode deletes maps. With a search active, only the visible maps are removed by id.
 * Otherwise MapManager's list, current map and loaded flag are reset, the map and map-point tables
 * are emptied, message 105 goes to MapManager's handler when one is set, and navigation data is
 * cleared. In both cases the search is reset and mapEntries is rebuilt from MapManager in the
 * fragment's sort mode.
 */
package app.ui2;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;

import app.track.DatabaseAccess;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.MapPoint;
import app.track.NavDataManager;

public final class ClearSearchClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final OfflineMapListFragment owner;

    public ClearSearchClickListener(OfflineMapListFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0 -> dialog.dismiss();
            case 1 -> dialog.dismiss();
            case 2 -> dialog.dismiss();
            case 3 -> dialog.cancel();
            default -> {
                // Both the selected row and the current map id are invalidated before anything is
                // removed.
                owner.selectedIndex = -1;
                owner.currentMapId = -1;

                if (owner.searchQuery.length() > 0) {
                    // The adapter is cast to WaypointListAdapter only to reach its filtered
                    // visibleItems list.
                    ArrayList<MapInfo> filtered = (ArrayList<MapInfo>) ((WaypointListAdapter) owner.adapter).visibleItems;
                    for (MapInfo info : filtered) {
                        MapManager.removeMap(info.id);
                    }
                } else {
                    owner.adapter.clear();
                    // A fresh list replaces the old one instead of clearing it.
                    MapManager.maps = new ArrayList<>();
                    MapManager.currentMapId = -1;
                    MapManager.currentMap = null;
                    MapManager.loaded = false;
                    android.support.v4.media.session.AppDatabase dbs = MapManager.database;
                    ((DatabaseAccess) dbs.delegate).delete2(MapInfo.MAPS_URI, null);
                    ((DatabaseAccess) dbs.delegate).delete2(MapPoint.CONTENT_URI, null);
                    // The handler is read once into a local, so the null check and the send use
                    // the same value.
                    Handler handler = MapManager.handler;
                    if (handler != null) {
                        Message.obtain(handler, 105).sendToTarget();
                    }
                    NavDataManager.clearData();
                }

                // The old entries are cleared here, then replaced with a freshly sorted list at
                // the end of this branch.
                owner.mapEntries.clear();

                SearchView searchView = owner.searchView;
                if (searchView != null) {
                    searchView.setQuery("", true);
                }

                TextView textView = owner.searchText;
                if (textView != null) {
                    textView.setText("");
                }

                owner.applySearch(null, "");
                // Reloading after applySearch means the list reflects what remains in MapManager,
                // ordered by sortMode.
                owner.mapEntries = MapManager.getSortedMaps(owner.sortMode);
            }
        }
    }
}
