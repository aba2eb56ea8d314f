/*
 * Handles a list item click for one of several screens, chosen by mode, with target cast to the
 * type that mode expects. Most branches store the clicked position as the screen's selection and
 * refresh its list or menu. The track branch also manages a multi-select set and a lock on
 * selection while recording.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;

import btools.router.s_2;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.display.SettingsTabActivity;
import de.dortetia.aftrack.display.SettingsTabFragmentActivity;

import app.track.MapInfo;
import app.track.MapManager;
import app.track.TrackManager;
import app.track.WaypointManager;

public final class ItemClickListener2 implements AdapterView.OnItemClickListener {
  public final Object target;

  public final int mode;

  public ItemClickListener2(int mode, Object target) {
    this.mode = mode;
    this.target = target;
  }

  public final void onItemClick(AdapterView parent, View view, int position, long id) {
    boolean checked;
    AreaListFragment f;
    ListsTabActivityFragment lt;
    SettingsTabFragmentActivity st;
    // Any mode above 8 falls through to the waypoint group branch.
    switch (mode) {
      case 0:
        f = (AreaListFragment)target;
        // Stores the clicked position as the selection, scrolls to it and checks it, then redraws
        // the rows.
        f.selectedId = position;
        f.listView.setSelection(position);
        f.listView.setItemChecked(position, true);
        f.adapter.notifyDataSetChanged();
        break;
      case 1:
        ((s_2)target).selectedIndex = position;
        break;
      case 2:
        lt = (ListsTabActivityFragment)target;
        lt.selectedTab = position;
        lt.showTab(position);
        lt.invalidateOptionsMenu();
        break;
      case 3:
        OfflineMapListFragment offlineMaps = (OfflineMapListFragment)target;
        offlineMaps.selectedIndex = position;
        // selectedIndex is first set to the clicked position, then replaced with MapManager's
        // index for that map's id. The stored index therefore follows MapManager's order, not the
        // adapter's.
        offlineMaps.currentMapId = ((MapInfo)offlineMaps.adapter.getItem(position)).id;
        offlineMaps.selectedIndex = MapManager.indexOfMap(offlineMaps.currentMapId);
        offlineMaps.adapter.notifyDataSetChanged();
        break;
      case 4:
        MapListFragment maps = (MapListFragment) target;
        maps.selectedId = position;
        break;
      case 5:
        SettingsTabActivity settings = (SettingsTabActivity) target;
        settings.tabHost.setCurrentTab(position);
        settings.invalidateOptionsMenu();
        break;
      case 6:
        st = (SettingsTabFragmentActivity)target;
        st.showTab(position);
        st.invalidateOptionsMenu();
        break;
      case 7:
        TrackListFragment tracks = (TrackListFragment) target;
        tracks.adapter.notifyDataSetChanged();
        if (tracks.multiSelect) {
          // In multi-select a click toggles the row id: id 3 already in trackItems is removed,
          // otherwise added. The title then shows selected over total, e.g. "2/7".
          checked = tracks.trackItems.contains(Integer.valueOf((int) id));
          if (checked) {
            tracks.trackItems.remove(Integer.valueOf((int) id));
          } else {
            tracks.trackItems.add(Integer.valueOf((int) id));
          }

          if (tracks.title != null) {
            tracks.title.setText(tracks.trackItems.size() + "/" + tracks.trackList.getCount());
          }
        } else if (AFTrack.runTrack) {
          tracks.trackList.setSelection((int) tracks.selectedId);
          tracks.trackList.setItemChecked((int) tracks.selectedId, true);
        } else {
          // Otherwise the loaded tracks are cleared and the clicked row becomes selectedId.
          // trackItems is reset to that row alone unless it already contains it.
          TrackManager.clearTracks();
          checked = tracks.trackItems.contains(position);
          tracks.selectedId = position;
          if (!checked) {
            tracks.trackItems.clear();
            tracks.trackItems.add(Integer.valueOf((int) tracks.selectedId));
          }
        }
        break;
      case 8:
        GalleryAdapter gallery = (GalleryAdapter) target;
        gallery.selectedPosition = (position);
        gallery.notifyDataSetChanged();
        break;
      default:
        // Selecting a group also tells WaypointManager which group is active before the list
        // redraws.
        WaypointGroupFragment groups = (WaypointGroupFragment) target;
        groups.selectedId = position;
        groups.getListView().setSelection((int) groups.selectedId);
        groups.getListView().setItemChecked((int) groups.selectedId, true);
        WaypointManager.selectGroup(groups.selectedId);
        groups.adapter.notifyDataSetChanged();
        break;
    }
    }
}
