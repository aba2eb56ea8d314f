/*
 * Handles clicks on the waypoint crosshair panel, and the action given at construction picks what
 * a click does. Storing copies the map centre into WaypointManager's shared currentWaypoint and
 * passes it to addWaypoint with a TaskHandler of kind 12 that holds this listener. Closing hides
 * the soft keyboard and the panel, then has the fragment refresh its buttons. Both paths set
 * AFTrack.mapState and the map zoom setting to 0.
 */
package app.map5;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.handlers.TaskHandler;
import app.track.WaypointManager;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

/**
 * Buttons of the crosshair panel (WaypointOverlay): action 0 stores the current waypoint at the
 * map centre, any other action closes the panel.
 */
public final class MapActionListener implements View.OnClickListener {
    public final WaypointOverlay owner;
    public final MapFragmentBase mapFragment;
    public final int action;

    public MapActionListener(WaypointOverlay owner, MapFragmentBase mapFragment, int action) {
        this.owner = owner;
        this.mapFragment = mapFragment;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                // Editing in waypoint modes 1 to 3 ends before the waypoint is stored.
                int mode = MapFragmentBase.getWaypointMode();
                if (mode == 1 || mode == 2 || mode == 3) {
                    WaypointManager.setNavigationMode(0);
                }
                AFTrack.setMapZoom(0);
                AFTrack.mapState = 0;
                // The shared currentWaypoint is changed in place, and each coordinate comes from
                // its own getCenterLocation call.
                WaypointManager.currentWaypoint.setLatitude(MapFragmentBase.getCenterLocation().getLatitude());
                WaypointManager.currentWaypoint.setLongitude(MapFragmentBase.getCenterLocation().getLongitude());
                // The handler hides the panel once the waypoint is stored.
                WaypointManager.addWaypoint(WaypointManager.currentWaypoint, new TaskHandler(12, this));
                return;
            default:
                // hideSoftInputFromWindow takes a window token; when nothing has focus, a new View
                // is made so there is a view to ask for one.
                View focus = this.owner.mapFragment.getActivity().getCurrentFocus();
                if (focus == null) {
                    focus = new View(this.owner.mapFragment.getActivity());
                }
                ((InputMethodManager) this.owner.mapFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(focus.getWindowToken(), 0);
                AFTrack.mapState = 0;
                AFTrack.setMapZoom(0);
                // Only this path hides the panel itself, because the store path leaves that to the
                // handler.
                this.owner.root.setVisibility(View.INVISIBLE);
                this.mapFragment.updateButtonVisibility();
        }
    }
}
