/*
 * Fills the context menu for the waypoint list. Mode 0 inflates a fixed menu resource under its
 * own header. Any other mode builds a per-waypoint menu titled with the waypoint's name, but only
 * outside multi-select; in multi-select nothing is added.
 */
package app.ui2;

import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import de.dortetia.aftrack.lite.R;

public final class WaypointContextMenuListener implements View.OnCreateContextMenuListener {
    public final WaypointListFragment owner;
    /**
     * 0 selects the fixed resource menu; any other value selects the per-waypoint menu.
     */
    public final int mode;

    public WaypointContextMenuListener(WaypointListFragment c, int i) {
        owner = c;
        mode = i;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        switch (mode) {
            case 0:
                {
                    MenuInflater menuInflater = owner.getActivity().getMenuInflater();
                    menuInflater.inflate(R.menu.getwptfrom_menu, menu);
                    menu.setHeaderTitle(R.string.menu_title_getwpt);
                    break;
                }
            default:
                if (!owner.multiSelect) {
                    // The cast assumes the menu comes from an AdapterView; position indexes the
                    // owner's adapter.
                    int position = ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position;
                    menu.setHeaderTitle(owner.adapter.getItem(position).name);
                    // All items share order 0, so they appear in the order added, with delete
                    // last; the second argument is the id reported when an item is chosen.
                    menu.add(0, 2, 0, R.string.menu_edit);
                    menu.add(0, 4, 0, R.string.menu_goto);
                    menu.add(0, 3, 0, R.string.menu_show);
                    menu.add(0, 5, 0, R.string.menu_showdesc);
                    menu.add(0, 8, 0, R.string.menu_getwptbearing);
                    menu.add(0, 9, 0, R.string.menu_getwptmapbearing);
                    menu.add(0, 11, 0, R.string.menu_setpos);
                    menu.add(0, 13, 0, R.string.menu_sendshare);
                    menu.add(0, 10, 0, R.string.menu_anchoralarm);
                    // The history-to-track item is offered only when width is 2 or more.
                    if (owner.adapter.getItem(position).width > 1) {
                        menu.add(0, 12, 0, R.string.menu_history_to_track);
                    }
                    menu.add(0, 1, 0, R.string.menu_delete);
                }
        }
    }
}
