/*
 * Handles taps on route rows, and the constructor used decides what a tap does. The (adapter,
 * position, item) constructor sets mode 0: a tap marks the row selected, previews the route by its
 * start time, and redraws the list and the map. The (adapter, item, position) constructor sets
 * mode 1: a tap loads the stored track, gives it a timestamp name, makes it the current route and
 * saves its id and selection index. It then removes the row and hides the owner's panel. Both
 * constructors take the same argument types, so swapping the argument order at a call site changes
 * what a tap does.
 */
package app.map5;

import android.view.View;

import de.dortetia.aftrack.AFTrack;

import app.files.FileUtils;
import app.track.RouteManager;
import app.track.TaskRef;
import app.track.TrackStatistics;

import java.sql.Date;
import java.text.SimpleDateFormat;

public final class AddWaypointClickListener implements View.OnClickListener {
    public AddWaypointClickListener(RowAdapter adapter, RouteTrack item, int position) {
        mode = 1;
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    public AddWaypointClickListener(RowAdapter adapter, int position, RouteTrack item) {
        mode = 0;
        this.adapter = adapter;
        this.position = position;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch(mode) {
            case 0:
                adapter.selected = position;
                RouteManager.previewRouteById(item.startTime);
                adapter.notifyDataSetChanged();
                AFTrack.refreshMapView();
                return;
            default:
                long startTime = item.startTime;
                String label = item.label;
                boolean isSimulation = RouteManager.jsonRequested;
                // The quoted R is a literal, so the name is R followed by the year, month, day,
                // hour and minute as two digits each, eleven characters in all.
                SimpleDateFormat sdf = new SimpleDateFormat("'R'yyMMddHHmm");
                TrackStatistics trackStats = RouteManager.routeDb.getTrack(startTime);
                trackStats.hashStage = 1;
                trackStats.trackId = label;
                Date date = new Date(System.currentTimeMillis());
                trackStats.trackName = sdf.format(date);
                RouteManager.routeDb.updateTrack(trackStats);
                // Points are loaded after the record is updated, so the TaskRef built next wraps
                // the renamed track together with its points.
                RouteManager.routeDb.loadTrackPoints(trackStats, trackStats.pointCount, false);
                TaskRef taskRef = new TaskRef(trackStats, 0);
                RouteManager.currentRoute = taskRef;
                RouteManager.lastRouteId = trackStats.startMillis;
                RouteManager.startRouteUpdate(taskRef);
                RouteManager.routes.add(trackStats);
                FileUtils.saveLastRouteId(AFTrack.getAppContext(), RouteManager.lastRouteId);
                // The index is taken after the add, so it points at the track just appended unless
                // an equal entry already sits earlier in the list.
                RouteManager.lastRouteSelection = RouteManager.routes.indexOf(trackStats);
                FileUtils.saveRouteSelection(AFTrack.getAppContext(), RouteManager.lastRouteSelection);
                // The position was fixed when the listener was built, so this removes whatever row
                // is at that index in the adapter's list now.
                adapter.items.remove(position);
                AFTrack.mapState = 0;
                AFTrack.setMapZoom(0);
                ((RouteOverlay) adapter.owner).panel.setVisibility(View.INVISIBLE);
                AFTrack.refreshMapView();
                return;
        }
    }

    public final RouteTrack item;
    public final int position;
    public final RowAdapter adapter;
    public final int mode;
}
