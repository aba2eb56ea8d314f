/*
 * Draws the anchor cross and the anchor-area circle on the map while the anchor alarm is on. The
 * static anchor, set through setLocation, is projected on each draw using the heading from
 * setStartIndex. The radius comes from preferences at construction and in getPrefs, or from
 * setAnchorArea. Both circles turn green when the measured distance is within anchorArea and red
 * when it is beyond.
 */
package app.overlay2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.prefs.GPSPrefs;

import app.log.GeoPoint;
import app.track.WaypointManager;
import map.projection.MapProjection;

/**
 * This class implements an overlay that shows the anchor point and the
 * configured anchor area.
 */
public final class AnchorOverlay extends OverlayBase {

    public final Paint areaPaint = new Paint();
    public final Paint ringPaint = new Paint();
    public final Paint crossPaint = new Paint();
    public int anchorArea = 50;
    public Point anchorPoint = null;
    /**
     * Static, so one anchor position is shared by every instance; draw does nothing while it is
     * null.
     */
    public static GeoPoint anchor = null;
    public int heading;

    /**
     * Constructs an instance of this class.
     */
    public AnchorOverlay(FragmentActivity ctx) {
        super(ctx);
        areaPaint.setColor(Color.RED);
        areaPaint.setAlpha(30);
        areaPaint.setAntiAlias(true);
        areaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        areaPaint.setStrokeWidth(2);
        ringPaint.setColor(Color.RED);
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2);
        crossPaint.setColor(Color.RED);
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setStrokeWidth(2);
        anchorArea = GPSPrefs.getAnchorArea(AFTrack.getAppContext());
    }

    @Override
    public void draw(Canvas canvas, View view) {
        // Each guard below skips drawing instead of failing: no anchor, alarm off, no projection
        // yet, a zero-height map or a 0x0 screen size.
        if (anchor == null) return;
        if (!AFTrack.anchorAlarmOn) return;
        MapFragmentBase mapFragment=AFTrack.mapFragment;
        MapProjection mapProjection = mapFragment.getProjection();
        if (mapProjection == null)
            return;
        if(mapProjection.getMapHeight()==0) return;
        Point screenPoint = mapFragment.getScreenSize();
        if (screenPoint.x == 0 && screenPoint.y == 0)
            return;
        // The previous anchorPoint goes in as the target argument and the result replaces it; a
        // null result means nothing is drawn.
        anchorPoint = mapProjection.geoToPointInto(anchor, heading, screenPoint, anchorPoint);
        if (anchorPoint == null)
            return;
        int distance_to_anchor;
        // With a waypoint anchor, the distance is measured to the current waypoint's route point;
        // otherwise it is measured to the position from the map settings.
        if (AFTrack.anchorFromWaypoint && AFTrack.anchorWaypoint != null) {
            // waypoints
            distance_to_anchor = anchor.distanceTo(new GeoPoint(WaypointManager.currentWaypoint.toRoutePoint().latitude, WaypointManager.currentWaypoint.toRoutePoint().longitude));
        } else {
            distance_to_anchor = anchor.distanceTo(new GeoPoint(AFTrack.getMapSettings()));
        }
        // Example: with anchorArea 50, a distance of 60 gives red and a distance of 50 gives a
        // green fill with a darker green ring. setColor also replaces the paint's alpha, so the
        // fill alpha is set again afterwards.
        if (distance_to_anchor > anchorArea) {
            areaPaint.setColor(Color.RED);
            ringPaint.setColor(Color.RED);
        } else {
            areaPaint.setColor(Color.GREEN);
            ringPaint.setColor(0xff008000);
        }

        // Paint a cross at the anchor point
        areaPaint.setAlpha(50);
        // The cross is two 4-pixel lines centred on the anchor, drawn with crossPaint, which stays
        // red.
        canvas.drawLine((int)anchorPoint.x-2, (int) anchorPoint.y, (int) anchorPoint.x+2 , (int) anchorPoint.y, crossPaint);
        canvas.drawLine((int)anchorPoint.x, (int) anchorPoint.y-2, (int) anchorPoint.x, (int) anchorPoint.y+2, crossPaint);
        // Paint the anchor area
        if (anchorArea != 0) {
            float k = mapProjection.getMetersPerPixel();
            float pixels = anchorArea * k;
            canvas.drawCircle( anchorPoint.x,  anchorPoint.y, pixels, areaPaint);
            canvas.drawCircle((int) anchorPoint.x, (int) anchorPoint.y, pixels, ringPaint);
        }
    }

    @Override
    public void release() {

    }

    public void setPointerTyp(int v) {

    }

    @Override
    public void setStartIndex(int v) {
        // Stored as heading and passed to geoToPointInto on the next draw.
        heading = v;
    }


    public void setLocation(GeoPoint loc) {
        anchor = loc;
    }

    public void setColor(int c) {
    }

    @Override
    public void getPrefs() {
        anchorArea = GPSPrefs.getAnchorArea(AFTrack.getAppContext());
    }

    /**
     * Sets the anchor area
     * 
     * @param area
     *            the anchor circle's radius in meters
     */
    public void setAnchorArea(int area) {
        // Zero suppresses both circles in draw and leaves only the cross.
        anchorArea = area;
    }
}
