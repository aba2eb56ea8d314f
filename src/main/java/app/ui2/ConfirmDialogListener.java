/*
 * Handles the buttons of a confirmation dialog on the route list, with the kind given at
 * construction deciding the action. Kind 0 wipes every route: it resets the shared route and
 * selection state in RouteManager and RouteListFragment, deletes the stored rows whose type_id is
 * 1 from three content URIs, then empties the list adapter.
 */
package app.ui2;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.track.DatabaseAccess;
import app.track.RouteManager;
import app.track.TrackPointContract;
import app.track.TrackStatistics;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final RouteListFragment owner;

    public ConfirmDialogListener(RouteListFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        switch (kind) {
            case 0:
                // -1 stands for no selection, matching the -1 given to lastRouteId and
                // lastRouteSelection below.
                RouteListFragment.selectedId = -1;
                RouteManager.routes = new ArrayList<>();
                RouteManager.lastRouteId = RouteManager.lastRouteSelection = -1;
                RouteManager.currentRoute = null;
                // delete the route entries in database
                android.support.v4.media.session.AppDatabase routeDb = RouteManager.routeDb;
                ((DatabaseAccess) routeDb.delegate).delete2(TrackStatistics.TRACKS_URI, "type_id=1");
                ((DatabaseAccess) routeDb.delegate).delete2(TrackPointContract.trackPointsUri, "type_id=1");
                ((DatabaseAccess) routeDb.delegate).delete2(TrackPointContract.trackPointExtUri, "type_id=1");
                // The adapter is static and can be null when the list was never built, so clearing
                // is skipped then; the database rows are deleted either way.
                if (RouteListFragment.adapter != null) {
                    RouteListFragment.adapter.clear();
                    RouteListFragment.adapter.notifyDataSetChanged();
                }
                break;
            case 1:
                break;
            // Kind 1 does nothing here, and any kind other than 0 or 1 cancels the dialog.
            default:
                dialog.cancel();
                break;

        }
    }
}
