/*
 * Passes a click on one button of an area list row, with the row position, to the owning
 * AreaListFragment. kind picks the action: 0 edits, 1 returns the area as the result, 2 saves it,
 * and any other value asks to confirm deletion.
 */
package app.ui2;

import android.view.View;

public final class ItemActionListener implements View.OnClickListener {

    public final int kind;

    /**
     * The adapter's owner must be an AreaListFragment, since each case casts it.
     */
    public final MultiTypeListAdapter holder;
    public final int position;

    public ItemActionListener(MultiTypeListAdapter holder, int position, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // edit
                ((AreaListFragment) holder.owner).editArea(position);
                break;
            case 1:
                // show on map
                ((AreaListFragment) holder.owner).returnResult(position);
                break;
            case 2:
                // save
                ((AreaListFragment) holder.owner).saveArea(position, 0);
                break;
            default:
                // delete
                ((AreaListFragment) holder.owner).confirmDelete(position);
                break;
        }
    }
}
