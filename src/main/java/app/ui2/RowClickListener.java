/*
 * Handles a click on a MultiTypeListAdapter row whose owner is a WaypointGroupFragment; mode picks
 * edit, export, a context menu, route or track import, or a delete confirmation for the row at
 * position.
 */
package app.ui2;

import android.view.View;

public final class RowClickListener implements View.OnClickListener {
  public final int mode;

  public final MultiTypeListAdapter adapter;

  public final int position;

  public RowClickListener(MultiTypeListAdapter adapter, int position, int mode) {
    this.mode = mode;
    this.adapter = adapter;
    this.position = position;
  }

  public final void onClick(View view) {
    WaypointGroupFragment f;
    switch (this.mode) {
      case 0:
        f = (WaypointGroupFragment)this.adapter.owner;
        f.showEditDialog(position);
        break;
      case 1:
        f = (WaypointGroupFragment)this.adapter.owner;
        // contextPosition is set before acting so later menu or export handling knows which row
        // was used.
        f.contextPosition = position;
        f.exportGroup(position,0);
        break;
      case 2:
        f = (WaypointGroupFragment)this.adapter.owner;
        f.contextPosition = position;
        // The view is registered only around showContextMenu and unregistered right after, so it
        // does not keep opening the menu on later long presses.
        f.registerForContextMenu(view);
        view.showContextMenu();
        ((WaypointGroupFragment)this.adapter.owner).unregisterForContextMenu(view);
        break;
      case 3:
        // These imports are static calls that take only the position and do not need the owner.
        WaypointGroupFragment.importRoute(position);
        break;
      case 4:
        WaypointGroupFragment.importTrack(position);
        break;
      default:
        f = (WaypointGroupFragment)this.adapter.owner;
        f.confirmDelete(position);
        break;
    }
  }
}
