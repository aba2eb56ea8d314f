/*
 * Runs one dialog button action chosen by index: closing the dialog, resetting a config listener,
 * deleting a waypoint or hiding the waypoint overlay, ending the process, running a MapTask,
 * bulk-deleting the selected routes, tracks or waypoints, opening a settings screen, or launching
 * an external wind app. target carries whatever object the chosen action needs, so its runtime
 * type must match index or the cast throws ClassCastException. The bulk-delete actions delete
 * first, then leave multi-select mode and rebuild a single selection on the list. They read and
 * write static state shared with RouteListFragment, AFTrack and the managers.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.track.GpsdClientThread;
import app.track.MapTask;
import app.track.RouteManager;
import app.track.TrackManager;
import app.track.WaypointManager;
import app.ui.ClickListener;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.SettingsTabFragmentActivity;
import de.dortetia.aftrack.display.WindCloudActivity;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Dialog button handler. index picks the action and the type target is cast to. The clicked button
 * or item, which, is read only in the default branch.
 */
public final class DialogClickListener3 implements DialogInterface.OnClickListener {
  public final Object target;

  public final int index;

  public DialogClickListener3(int index, Object target) {
    this.index = index;
    this.target = target;
  }

  public final void onClick(DialogInterface dialog, int which) {
    Object l;
    switch (this.index) {
      // Closes the dialog and flags a layout change, but only once the map styles have been
      // loaded.
      case 0:
        dialog.dismiss();
        if (MapLayoutDialog.mapStylesLoaded) {
          MapLayoutDialog.layoutChanged = true;
        }
        break;
      case 1:
        break;
      case 2:
        l = this.target;
        ((ConfigListener)l).onReset();
        break;
      case 3:
        dialog.dismiss();
        break;
      case 4:
        dialog.cancel();
        break;
      // position -1 hides the waypoint overlay instead of deleting a waypoint. The map is
      // refreshed in both cases.
      case 5:
        // Resets the shared map state before the waypoint change, whichever branch is taken.
        AFTrack.mapState = 0;
        ActionClickListener6 listener = (ActionClickListener6) target;
        if (listener.position == -1) {
          ((MapFragmentBase) listener.fragment).waypointOverlay.setVisibility(false);
        } else {
          WaypointManager.deleteWaypoint(listener.mapEntry.rowId);
        }
        ((MapFragmentBase) listener.fragment).refreshAll();
        break;
      case 6:
        dialog.dismiss();
        // System.exit ends the process, so the break that follows is never reached.
        System.exit(0);
        break;
      case 7:
        l = this.target;
        // The task is built from the list fragment's activity and the route list's shared static
        // dispatcher, then run with no parameters.
        MapTask task = new MapTask(((ListRefreshHandler)l).fragment.getActivity(), RouteListFragment.actionDispatcher);
        task.execute(new Void[0]);
        break;
      case 8:
        l = this.target;
        // If follow mode was on, it is switched off, and the clear and add buttons in the owner's
        // view are enabled again.
        if (AFTrack.followPosition) {
          AFTrack.followPosition = false;
          ((View)((SelectionActionListener)l).owner.data).findViewById(R.id.clear).setEnabled(true);
          ((View)((SelectionActionListener)l).owner.data).findViewById(androidx.appcompat.R.id.add).setEnabled(true);
        }
        // Sorting in descending order deletes the highest positions first, e.g. selection [1, 3]
        // deletes 3 and then 1, so removing a route does not move the lower positions that still
        // wait to be deleted.
        Collections.sort(RouteListFragment.selectedIds, Collections.reverseOrder());
        for (Integer position : (ArrayList<Integer>) RouteListFragment.selectedIds)
          RouteListFragment.deleteRoute(((RouteListFragment) ((SelectionActionListener) l).owner.target), position);
        // Leaves multi-select: the list goes back to single choice, the top panel shows and the
        // list panel hides.
        RouteListFragment.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ((RouteListFragment)((SelectionActionListener)l).owner.target).topPanel.setVisibility(View.VISIBLE);
        ClickListener routeOwner = ((SelectionActionListener)l).owner;
        ((RouteListFragment)routeOwner.target).listPanel.setVisibility(View.GONE);
        ((RouteListFragment)routeOwner.target).selectMode = false;
        // If routes remain, row 0 becomes the only selected and checked item; otherwise selectedId
        // -1 marks no selection.
        if (RouteManager.routes.size() > 0) {
          RouteListFragment.selectedId = 0L;
          RouteListFragment.listView.setSelection((int) RouteListFragment.selectedId);
          RouteListFragment.selectedIds.clear();
          RouteListFragment.selectedIds.add(Integer.valueOf((int) RouteListFragment.selectedId));
          RouteListFragment.listView.setItemChecked((int) RouteListFragment.selectedId, true);
        } else {
          RouteListFragment.selectedId = -1L;
        }
        // Redraws the rows so their check marks and panels match the new selection.
        RouteListFragment.adapter.notifyDataSetChanged();
        break;
      case 9:
        l = this.target;
        ((View)((ActionClickListener4)l).host.data).findViewById(R.id.clear).setEnabled(true);
        ClickListener trackHost = ((ActionClickListener4)l).host;
        ((View)trackHost.data).findViewById(androidx.appcompat.R.id.add).setEnabled(true);
        // Descending order again, so each deletion leaves the positions still to be processed
        // unchanged.
        Collections.sort(((TrackListFragment)trackHost.target).trackItems, Collections.reverseOrder());
        for (Integer integer : (ArrayList<Integer>) ((TrackListFragment)trackHost.target).trackItems)
          TrackManager.deleteTrack(integer);
        ((TrackListFragment)trackHost.target).trackList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ((TrackListFragment)trackHost.target).topPanel.setVisibility(View.VISIBLE);
        ((TrackListFragment)trackHost.target).listPanel.setVisibility(View.GONE);
        ((TrackListFragment)trackHost.target).multiSelect = false;
        // The same reset as for routes: the first track is selected when any tracks remain,
        // otherwise -1.
        if (TrackManager.tracks.size() > 0) {
          ((TrackListFragment)trackHost.target).selectedId = 0L;
          ((TrackListFragment)trackHost.target).trackList.setSelection((int) 0L);
          ((TrackListFragment)trackHost.target).trackItems.clear();
          ((TrackListFragment)trackHost.target).trackItems.add(Integer.valueOf((int) ((TrackListFragment)trackHost.target).selectedId));
          ((TrackListFragment)trackHost.target).trackList.setItemChecked((int) ((TrackListFragment)trackHost.target).selectedId, true);
        } else {
          ((TrackListFragment)trackHost.target).selectedId = -1L;
        }
        ((TrackListFragment)trackHost.target).adapter.notifyDataSetChanged();
        break;
      case 10:
        // The bundle's "set" entry travels as intent extras to SettingsTabFragmentActivity, which
        // is started from the track list fragment held in the GpsdClientThread's helper.
        l = new Bundle();
        ((Bundle)l).putInt("set", 12);
        Intent i = new Intent(((TrackListFragment)((GpsdClientThread)target).helper).getActivity(), SettingsTabFragmentActivity.class);
        i.putExtras((Bundle)l);
        ((TrackListFragment)((GpsdClientThread)target).helper).getActivity().startActivity(i);
        break;
      case 11:
        l = this.target;
        Collections.sort(((SelectionClickListener)l).holder.fragment.selectedPositions, Collections.reverseOrder());
        for (Integer integer1 : (ArrayList<Integer>) ((SelectionClickListener)l).holder.fragment.selectedPositions)
          ((SelectionClickListener)l).holder.fragment.deleteWaypointAt(integer1);
        ((SelectionClickListener)l).holder.fragment.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ((SelectionClickListener)l).holder.fragment.buttonBar.setVisibility(View.VISIBLE);
        ((SelectionClickListener)l).holder.fragment.listPanel.setVisibility(View.GONE);
        ((SelectionClickListener)l).holder.fragment.multiSelect = false;
        if (WaypointManager.getSortedWaypoints(WaypointListFragment.sortMode).size() > 0) {
          ((SelectionClickListener)l).holder.fragment.selectedPosition = 0;
          ((SelectionClickListener)l).holder.fragment.listView.setSelection(0);
          ((SelectionClickListener)l).holder.fragment.selectedPositions.clear();
          ((SelectionClickListener)l).holder.fragment.selectedPositions.add(Integer.valueOf(((SelectionClickListener)l).holder.fragment.selectedPosition));
          ((SelectionClickListener)l).holder.fragment.listView.setItemChecked(((SelectionClickListener)l).holder.fragment.selectedPosition, true);
        } else {
          ((SelectionClickListener)l).holder.fragment.selectedPosition = -1;
        }
        ((SelectionClickListener)l).holder.fragment.adapter.notifyDataSetChanged();
        break;
      default:
        Intent intent;
        // The clicked item picks the package: 0 and 1 each name one app, and any other value
        // leaves intent null so nothing is launched.
        switch (which) {
          case 0:
            l = this.target;
            // getLaunchIntentForPackage returns null when the package is not installed, so the
            // null check below also covers a missing app.
            intent = ((WindCloudActivity) ((ActionClickListener5)l).target).getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.windinstrument.api");
            break;
          case 1:
            l = this.target;
            intent = ((WindCloudActivity) ((ActionClickListener5) l).target).getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.sailtimer.api");
            break;
          default:
            intent = null;
            break;
        }
        if (intent != null) {
          // Request code 100 lets the WindCloudActivity tell this launch apart when the result
          // comes back; the dialog is dismissed whether or not anything launched.
          intent.addCategory("android.intent.category.LAUNCHER");
          ((WindCloudActivity)((ActionClickListener5)this.target).target).startActivityForResult(intent, 100);
        }
        dialog.dismiss();
        break;
    }
  }
}
