/*
 * Handles clicks on the buttons of an overlay's button bar, picking its behaviour from the action
 * code fixed at construction. Action 0 copies the map center into the current waypoint and starts
 * routing to it. Any other code hides the soft keyboard and the bar, and then has the fragment
 * refresh its buttons.
 */
package app.map5;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import app.handlers.TaskHandler;
import app.track.WaypointManager;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

public final class ButtonClickListener2
  implements View.OnClickListener
{
  /**
   * Zero routes to the map center; every other value closes the bar.
   */
  public final int action;
  public final AddWaypointOverlay owner;
  public final MapFragmentBase mapFragment;

  public ButtonClickListener2(AddWaypointOverlay owner, MapFragmentBase mapFragment, int action)
  {
    this.action = action;
    this.owner = owner;
    this.mapFragment = mapFragment;
  }

  @Override
  public final void onClick(View view)
  {
    switch (this.action)
    {
    case 0:
      {
        // Waypoint modes 1 to 3 reset navigation mode to 0 before the new route is started; other
        // modes leave it unchanged.
        if ((MapFragmentBase.getWaypointMode() == 1) || (MapFragmentBase.getWaypointMode() == 2) || (MapFragmentBase.getWaypointMode() == 3))
          WaypointManager.setNavigationMode(0);
        AFTrack.setMapZoom(0);
        AFTrack.mapState = 0;
        // The shared current waypoint is overwritten in place, so every reader of it now sees the
        // center coordinates.
        WaypointManager.currentWaypoint.setLatitude(MapFragmentBase.getCenterLocation().getLatitude());
        WaypointManager.currentWaypoint.setLongitude(MapFragmentBase.getCenterLocation().getLongitude());
        // Code 14 and this listener travel to the routing call inside the TaskHandler.
        TaskHandler callback = new TaskHandler(14, this);
        WaypointManager.routeToWaypoint(WaypointManager.currentWaypoint, callback);
        return;
      }
    default:
      {
        InputMethodManager inputMethodManager = (InputMethodManager)this.owner.mapFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        Fragment fragment = this.owner.mapFragment;
        View focusView = fragment.getActivity().getCurrentFocus();
        // With no focused view, a new View is created so that hideSoftInputFromWindow still has a
        // view to take a token from.
        if (focusView == null)
          focusView = new View(fragment.getActivity());
        inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        AFTrack.mapState = 0;
        AFTrack.setMapZoom(0);
        // The bar is made INVISIBLE rather than GONE before the fragment recomputes its own button
        // visibility.
        this.owner.buttonsView.setVisibility(View.INVISIBLE);
        this.mapFragment.updateButtonVisibility();
        return;
      }
    }
  }
}
