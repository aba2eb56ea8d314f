package app.ui2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import btools.router.s_2;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.display.SettingsTabActivity;
import de.dortetia.aftrack.display.SettingsTabFragmentActivity;

import app.track.MapInfo;
import app.track.MapManager;
import app.track.TrackManager;
import app.track.WaypointManager;

/**
 * One item-click listener shared by many lists. mode picks the type target is cast to, so a
 * mismatched pair throws ClassCastException on the first click.
 */
public final class ItemClickListener2 implements AdapterView.OnItemClickListener {
  public final Object target;

  public final int mode;

  public ItemClickListener2(int paramInt, Object paramObject) {
    mode = paramInt;
    target = paramObject;
  }

  public final void onItemClick(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong) {
    boolean checked;
    TextView mText;
    AreaListFragment f;
    ListsTabActivityFragment lt;
    SettingsTabFragmentActivity st;
    switch (mode) {
      case 0:
        f = (AreaListFragment)target;
        f.selectedId = paramInt;
        f.listView.setSelection(paramInt);
        f.listView.setItemChecked(paramInt, true);
        f.adapter.notifyDataSetChanged();
        break;
      case 1:
        ((s_2)target).selectedIndex = paramInt;
        break;
      case 2:
        lt = (ListsTabActivityFragment)target;
        lt.selectedTab = paramInt;
        lt.showTab(paramInt);
        lt.invalidateOptionsMenu();
        break;
      case 3:
        // selectedIndex is first the list position, then replaced by MapManager's index for the
        // same map id. The stored value is the manager's index, which may differ from the
        // position.
        OfflineMapListFragment f1 = (OfflineMapListFragment)target;
        f1.selectedIndex = paramInt;
        f1.currentMapId = ((MapInfo)f1.adapter.getItem(paramInt)).id;
        f1.selectedIndex = MapManager.indexOfMap(f1.currentMapId);
        f1.adapter.notifyDataSetChanged();
        break;
      case 4:
        MapListFragment obj = (MapListFragment) target;
        obj.selectedId = paramInt;
        break;
      case 5:
        SettingsTabActivity obj1 = (SettingsTabActivity) target;
        obj1.tabHost.setCurrentTab(paramInt);
        obj1.invalidateOptionsMenu();
        break;
      case 6:
        st = (SettingsTabFragmentActivity)target;
        st.showTab(paramInt);
        st.invalidateOptionsMenu();
        break;
      // Multi-select keys trackItems by the row id cast to int. The single-select path uses the
      // position instead.
      case 7:
        TrackListFragment obj2 = (TrackListFragment) target;
        obj2.adapter.notifyDataSetChanged();
        if (obj2.multiSelect) {
          checked = obj2.trackItems.contains(Integer.valueOf((int) paramLong));
          if (checked) {
            // Integer.valueOf makes this remove(Object), removing the value. A bare int would call
            // remove(int) and drop by index.
            obj2.trackItems.remove(Integer.valueOf((int) paramLong));
          } else {
            obj2.trackItems.add(Integer.valueOf((int) paramLong));
          }

          if (obj2.title != null) {
            mText = obj2.title;
            // The title shows selected over total, e.g. "3/12".
            mText.setText((CharSequence) (obj2.trackItems.size() + "/" + obj2.trackList.getCount()));
          }
        } else if (AFTrack.runTrack) {
          obj2.trackList.setSelection((int) obj2.selectedId);
          obj2.trackList.setItemChecked((int) obj2.selectedId, true);
        } else {
          TrackManager.clearTracks();
          // The position is autoboxed. A row already in trackItems keeps the set as is; otherwise
          // the set is replaced by this row alone.
          checked = obj2.trackItems.contains(paramInt);
          obj2.selectedId = paramInt;
          if (!checked) {
            obj2.trackItems.clear();
            obj2.trackItems.add(Integer.valueOf((int) obj2.selectedId));
          }
        }
        break;
      case 8:
        GalleryAdapter obj3 = (GalleryAdapter) target;
        obj3.selectedPosition = (paramInt);
        obj3.notifyDataSetChanged();
        break;
      // Any mode above 8 targets a WaypointGroupFragment and also selects the group in
      // WaypointManager.
      default:
        WaypointGroupFragment obj4 = (WaypointGroupFragment) target;
        obj4.selectedId = paramInt;
        obj4.getListView().setSelection((int) obj4.selectedId);
        obj4.getListView().setItemChecked((int) obj4.selectedId, true);
        WaypointManager.selectGroup(obj4.selectedId);
        obj4.adapter.notifyDataSetChanged();
        break;
    }
    }
}
