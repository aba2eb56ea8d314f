package app.ui2;

import android.view.View;

/**
 * "More" button of the selected waypoint row (kind 5): opens the row's context menu with the
 * further waypoint actions.
 */
public final class OtherClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public OtherClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        WaypointListFragment fragment = ((WptListAdapter) this.owner).owner;
        // The list finds the row the button sits in and passes its position with the menu.
        fragment.getListView().showContextMenuForChild(view);
    }
}
