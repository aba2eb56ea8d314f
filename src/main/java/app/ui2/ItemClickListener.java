/*
 * Handles item taps in two lists, chosen by action code. Code 0 updates the route list's selection
 * held in RouteListFragment's static fields, and any other code moves a GalleryAdapter's
 * highlighted position. In both cases the adapter is notified so rows redraw with the new
 * selection.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

public  final  class ItemClickListener implements AdapterView.OnItemClickListener {
    public final Object target;
    public final int action;
    public final Fragment fragment;

    public ItemClickListener(Fragment fragment,Object target,int action) {
        this.action =action;
        this.fragment=fragment;
        this.target=target;
    }

    @Override
    public final void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        Object object = target;
        switch (action) {
            case 0:
                // A tap in the route list ends position following and re-enables the clear and add
                // buttons found in the target view, which must be a View for code 0.
                if (AFTrack.followPosition) {
                    AFTrack.followPosition = false;
                    ((ImageView) ((View) object).findViewById(R.id.clear)).setEnabled(true);
                    ((ImageView) ((View) object).findViewById(androidx.appcompat.R.id.add)).setEnabled(true);
                }
                RouteListFragment listFragment;
                listFragment = (RouteListFragment) fragment;

                if (listFragment.selectMode) {
                    if (!RouteListFragment.selectedIds.contains((int) id)) {
                        RouteListFragment.selectedIds.add(Integer.valueOf((int) id));
                    } else {
                        // Boxing the id makes remove match the value instead of treating the int
                        // as an index.
                        RouteListFragment.selectedIds.remove(new Integer((int) id));
                    }
                    TextView allBoxView = listFragment.titleView;
                    if (allBoxView != null) {
                        // Shows the selected count over the list's rows; for example, 3 of 10 rows
                        // selected gives 3/10.
                        allBoxView.setText(new StringBuilder(String.valueOf(RouteListFragment.selectedIds.size())).append("/").append(RouteListFragment.listView.getCount()).toString());
                    }
                } else {
                    RouteListFragment.selectedId = position;
                    // Outside select mode, a tap on an already selected row keeps the
                    // multi-selection, and a tap elsewhere replaces it with that row alone. The
                    // row position, not the id, is stored here.
                    if (!RouteListFragment.selectedIds.contains((int) RouteListFragment.selectedId)) {
                        RouteListFragment.selectedIds.clear();
                        RouteListFragment.selectedIds.add(Integer.valueOf((int) RouteListFragment.selectedId));
                    }
                }
                RouteListFragment.adapter.notifyDataSetChanged();
                return;
            default:
                GalleryAdapter adapter = (GalleryAdapter) object;
                adapter.selectedPosition = position;
                adapter.notifyDataSetChanged();
                return;
        }
    }
}
