/*
 * Handles a tap on one entry of a waypoint action menu, with `menuId` fixed at construction
 * choosing the action. The actions are: open the waypoint edit dialog, ask for delete
 * confirmation, set the current waypoint and switch the map container, set the current waypoint
 * and toggle tracking, start a worker and refresh, or open the edit dialog from the waypoint list.
 * Every branch dismisses `menuDialog` before acting. `position` encodes where the entry came from.
 * Cases 0 to 4 cast `fragment` to `MapFragmentBase` and the default case casts it to
 * `WaypointListFragment`, so the fragment type must match the `menuId` given.
 */
package app.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.files.FileUtils;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.ui.WorkerThread;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

public final class ActionClickListener6 implements View.OnClickListener
{
    /**
     * Cast per action: `MapFragmentBase` for menu ids 0 to 4, `WaypointListFragment` for any other
     * id.
     */
    public final Fragment fragment;
    public final Dialog   menuDialog;
    /**
     * -1 stands for `WaypointManager.tempWaypoint`, -2 for an entry picked on the map, and any
     * other value is an index into `WaypointManager.waypoints`.
     */
    public final int      position;
    public final Waypoint mapEntry;
    public final int      menuId;

 public ActionClickListener6(Fragment fragment, Dialog dialog, int position, Waypoint item, int menuId) {
     this.menuId = menuId;
     this.fragment = fragment;
     this.menuDialog = dialog;
     this.position = position;
     this.mapEntry = item;
    }

    @Override
    public final void onClick(View v) {
        Dialog waypointDialog = null;
        switch( menuId) {
            case 0:
                menuDialog.dismiss();
                int list_position = -1;
                // A map entry carries no list index, so it is found by matching `rowId`; for
                // example, rowIds [10, 42, 7] with `mapEntry.rowId` 42 give `list_position` 1, and
                // no match leaves -1.
                if( position == -2) {
                    long entryId = mapEntry.rowId;
                    for( int i = 0; i < WaypointManager.waypoints.size(); i++) {
                        Waypoint wp = (Waypoint) WaypointManager.waypoints.get( i);
                        if( wp.rowId == entryId) {
                            list_position = i;
                            break;
                        }
                    }
                    waypointDialog = FileUtils.createWaypointDialog( ((MapFragmentBase) fragment).getActivity(), list_position, mapEntry);
                } else {
                    waypointDialog = FileUtils.createWaypointDialog( ((MapFragmentBase) fragment).getActivity(), this.position, this.mapEntry);
                }
                waypointDialog.show();
                break;
            case 1:
                menuDialog.dismiss();
                // The listener receives this object, so the positive button can reach the same
                // fragment, position and waypoint.
                DialogClickListener3 listener = new DialogClickListener3( 5, this);
                AlertDialog.Builder optionDialog = new AlertDialog.Builder( ((MapFragmentBase) fragment).getActivity());
                optionDialog.setIcon(android.R.drawable.ic_menu_delete);
                optionDialog.setTitle(R.string.delete_dialog);
                optionDialog.setPositiveButton( R.string.yes, listener);
                optionDialog.setNegativeButton(R.string.no, null);
                optionDialog.show();
                break;
            case 2:
                menuDialog.dismiss();
                // For a list index the current waypoint is left as it was, and `makeCurrent` is
                // set before the container switch.
                if( position == -1) {
                    WaypointManager.currentWaypoint = WaypointManager.tempWaypoint;
                } else if( position == -2) {
                    WaypointManager.currentWaypoint = this.mapEntry;
                }
                ((MapFragmentBase) fragment).makeCurrent = true;
                ((MapFragmentBase) fragment).switchContainer( 8);
                ((MapFragmentBase) fragment).refreshAll();
                break;
            case 3:
                menuDialog.dismiss();
                if( position == -2) {
                    WaypointManager.currentWaypoint = this.mapEntry;
                } else if( position == -1) {
                    WaypointManager.currentWaypoint = WaypointManager.tempWaypoint;
                } else {
                    WaypointManager.setCurrentWaypointByIndex( position);
                }
                // Toggles tracking: map state 2 turns tracking mode to 0, any other state turns it
                // to 2.
                if(  AFTrack.mapState == 2) {
                    AFTrack.setTrackingMode( 0);
                } else {
                    AFTrack.setTrackingMode( 2);
                }
                 ((MapFragmentBase) fragment).refreshAll();
                break;
            case 4:
                menuDialog.dismiss();
                // The worker is skipped for the temporary waypoint, but the map is refreshed in
                // both cases.
                if( position != -1) new WorkerThread(4, this).start();
                ((MapFragmentBase) fragment).refreshAll();
                break;
            default:
                menuDialog.dismiss();
                WaypointListFragment listFragment = (WaypointListFragment) fragment;
                // With no entry, only the menu is dismissed.
                if( this.mapEntry != null) {
                    waypointDialog = FileUtils.createWaypointDialog(listFragment.getActivity(), this.position, mapEntry);
                    waypointDialog.show();
                }
                break;
        }
    }
}
