/*
 * Handles the two buttons of the area edit overlay. Mode 0 writes the edited outline back to the
 * selected area and saves it; any other mode reselects the current area; both then close the
 * overlay. Saving copies owner.path.points into the area's point list and feeds each point to a
 * fresh TrackRecorder, whose stats supply the derived fields before the database is written. The
 * save branch runs only when AreaManager has a current selection, id and index.
 */
package app.map5;

import android.view.View;

import de.dortetia.aftrack.AFTrack;

import java.util.ArrayList;

import app.elevation.MapAttributeParser;
import app.log.GeoPoint2;
import app.log.Log2;
import util.TileMath;
import app.track.TrackStatistics;
import app.track.AreaManager;
import app.track.TrackPoint;
import app.track.TrackRecorder;

public final class AreaClickListener implements View.OnClickListener
{
    public final int mode;
    public final AreaEditOverlay owner;

    public AreaClickListener(AreaEditOverlay owner, int mode)
    {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view)
    {
        switch(mode)
        {
        case 0:
        {
            // hourCount is set by HourSelectionListener. owner.path must be non-null on entry,
            // because its points are read before any check, and the save branch sets it to null at
            // the end.
            int hours = owner.hourCount;
            ArrayList points = owner.path.points;
            if (AreaManager.currentSelection != null && AreaManager.currentId != -1L && AreaManager.currentIndex != -1L)
            {
                TrackRecorder statistics = new TrackRecorder(System.currentTimeMillis());
                AreaManager.currentSelection.task = (TrackStatistics)AreaManager.areas.get((int)AreaManager.currentIndex);
                TrackStatistics area = AreaManager.currentSelection.task;
                // The old points are dropped first, so the loop rebuilds the outline rather than
                // appending to it.
                area.pointCount = 0;
                area.points.clear();
                int count = 0;
                for (GeoPoint2 point : (ArrayList<GeoPoint2>)points)
                {
                    TrackPoint trackPoint = new TrackPoint();
                    double latE6 = point.latE6;
                    // Microdegree integers become degrees, e.g. latE6 52500000 gives 52.5.
                    trackPoint.latitude = latE6 / 1E06;
                    double lonE6 = point.lonE6;
                    trackPoint.longitude = lonE6 / 1E06;
                    // Each point goes both to the recorder, for the statistics read below, and to
                    // the area's own list.
                    statistics.addLocation(System.currentTimeMillis(), trackPoint);
                    AreaManager.currentSelection.task.addPoint(trackPoint);
                    count++;
                }
                TrackStatistics updated = AreaManager.currentSelection.task;
                updated.hashStage = hours;
                updated.pointCount = count;
                updated.timer = statistics.getStats();
                TrackStatistics withCenterX = AreaManager.currentSelection.task;
                int minX = statistics.getStats().getElapsedSeconds();
                withCenterX.segmentCount = MapAttributeParser.computeOffset(statistics, statistics.getStats().getElapsedSeconds(), 2, minX);
                TrackStatistics withCenterY = AreaManager.currentSelection.task;
                int minY = statistics.getStats().reset2();
                // This is the midpoint of reset2() and getTimerValue(): with 10 and 30 it is (30 -
                // 10) / 2 + 10 = 20.
                withCenterY.lastIndex = (statistics.getStats().getTimerValue() - statistics.getStats().reset2()) / 2 + minY;
                AreaManager.currentSelection.task.distance = statistics.getStats().distance;
                TrackStatistics withSurface = AreaManager.currentSelection.task;
                // averageSpeed holds TileMath.computeArea of the rebuilt points, divided by 1E06.
                withSurface.averageSpeed = TileMath.computeArea(withSurface.points) / 1E06;
                // The track row is updated before its points are replaced, and editing is cleared
                // only after both calls return.
                AreaManager.database.updateTrack(AreaManager.currentSelection.task);
                AreaManager.database.replaceTrackPoints(AreaManager.currentSelection.task);
                AreaManager.editing = false;
            }
            AFTrack.overlayState = 0;
            AFTrack.setMapZoom(12);
            owner.overlayView.setVisibility(View.INVISIBLE);
            AFTrack.refreshMapView();
            owner.path = null;
            return;
        }

        default:
            // Reselects the area at currentIndex without writing anything; owner.path is kept,
            // unlike in the save branch.
            AreaManager.selectArea(AreaManager.currentIndex);
            AFTrack.overlayState = 0;
            AFTrack.setMapZoom(12);
            owner.overlayView.setVisibility(View.INVISIBLE);
            AFTrack.refreshMapView();
            break;
        }
    }
}
