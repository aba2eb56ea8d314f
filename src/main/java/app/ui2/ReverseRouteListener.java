package app.ui2;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Collections;

import app.track.RouteManager;
import app.track.TrackPoint;
import app.track.TrackStatistics;

/**
 * "Yes" of the reverse dialog: the route at the list position gets its points in the opposite
 * order and is stored again. Its turn instructions no longer fit and are dropped.
 */
public final class ReverseRouteListener implements DialogInterface.OnClickListener {
    public final RouteListFragment owner;
    public final long position;

    public ReverseRouteListener(RouteListFragment owner, long position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TrackStatistics route = RouteManager.getRouteAt((int) this.position);
        if (route == null) {
            return;
        }
        if (route.points.size() == 0) {
            RouteManager.routeDb.L(route, route.pointCount, false);
        }
        ArrayList<TrackPoint> points = new ArrayList<TrackPoint>(route.points);
        Collections.reverse(points);
        route.clearPoints();
        for (TrackPoint point : points) {
            route.addPoint(point);
        }
        if (route.pendingPoints != null) {
            route.pendingPoints.clear();
        }
        route.pendingPoints = null;
        RouteManager.routeDb.w(route.startMillis);
        RouteManager.routeDb.j0(route);
        RouteManager.needsRefill = true;
        RouteManager.routeChanged = true;
        if (RouteListFragment.adapter != null) {
            RouteListFragment.adapter.notifyDataSetChanged();
        }
    }
}
