/*
 * On a long press of a row laid out as a LinearLayout, stores the row position in the
 * WaypointGroupFragment and opens its context menu on the list. The list is registered for the
 * context menu only while that happens.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class LongClickListener implements AdapterView.OnItemLongClickListener {

    public final WaypointGroupFragment owner;

    public LongClickListener(WaypointGroupFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapter, View widget, int pos, long id) {
        if (widget instanceof LinearLayout) {
            owner.contextPosition = pos;
            owner.registerForContextMenu(adapter);
            adapter.showContextMenu();
            owner.unregisterForContextMenu(adapter);
        }
        // An ImageView leaves the press unconsumed. Any other view, laid out or not, consumes it.
        return !(widget instanceof android.widget.ImageView);
    }
}
