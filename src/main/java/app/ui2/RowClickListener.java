package app.ui2;

import android.view.View;

/**
 * Handles a button in one waypoint-group row. Constructor order is adapter, position, then mode.
 */
public final class RowClickListener implements View.OnClickListener {
  public final int mode;

  public final MultiTypeListAdapter holder;

  public final int position;

  public RowClickListener(MultiTypeListAdapter paramContextButtonListener, int paramInt1, int paramInt2) {
    this.mode = paramInt2;
    this.holder = paramContextButtonListener;
    this.position = paramInt1;
  }

  public final void onClick(View paramView) {
    WaypointGroupFragment f;
    switch (this.mode) {
      case 0:
        // Every mode except 3 and 4 casts the adapter's owner to WaypointGroupFragment. Modes 3
        // and 4 are static calls.
        f = (WaypointGroupFragment)this.holder.owner;
        f.showEditDialog(position);
        break;
      case 1:
        f = (WaypointGroupFragment)this.holder.owner;
        f.contextPosition = position;
        f.exportGroup(position,0);
        break;
      case 2:
        f = (WaypointGroupFragment)this.holder.owner;
        f.contextPosition = position;
        // contextPosition is set first so the menu knows its row. Register, show and unregister
        // keep the context menu tied to this single click.
        f.registerForContextMenu(paramView);
        paramView.showContextMenu();
        ((WaypointGroupFragment)this.holder.owner).unregisterForContextMenu(paramView);
        break;
      case 3:
        WaypointGroupFragment.importRoute(position);
        break;
      case 4:
        WaypointGroupFragment.importTrack(position);
        break;
      // Any mode outside 0–4 asks to confirm a delete.
      default:
        f = (WaypointGroupFragment)this.holder.owner;
        f.confirmDelete(position);
        break;
    }
  }
}
