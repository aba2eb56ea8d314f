/*
 * Keeps a route's points in three lists that share indexes: points holds GeoPoint2 microdegree
 * integers, geoPoints holds TrackPoint degrees, and screenPoints holds screen positions. anchor
 * tracks the first screen point. Every method switches on kind, but each branch, checked case by
 * case, performs the same list operations, so kind changes nothing here. Insert, append and move
 * keep points and geoPoints in step. screenPoints is only read and shortened here, so whoever
 * fills it must keep it aligned for removePoint.
 */
package app.map5;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import app.log.GeoPoint;
import app.log.GeoPoint2;
import app.track.TrackPoint;
import util.StringUtils;

public final class RouteBuffer
{
    public final int kind;
    public final ArrayList<GeoPoint2> points;
    /**
     * Because this is a CopyOnWriteArrayList, iterating it is not disturbed by concurrent changes,
     * at the cost of copying the array on every add or remove.
     */
    public final CopyOnWriteArrayList<TrackPoint> geoPoints;
    public final ArrayList<Point> screenPoints;
    /**
     * anchor starts as a new Point at the origin and is replaced by screenPoints.get(0) after the
     * first point is removed.
     */
    public Point anchor;

    public RouteBuffer(int kind)
    {
        this.kind = kind;
        // Both branches allocate the same three lists and a fresh anchor, so every field is set
        // whatever kind is.
        switch(kind)
        {
        default:
            points = new ArrayList();
            geoPoints = new CopyOnWriteArrayList();
            screenPoints = new ArrayList();
            new ArrayList();
            new Path();
            anchor = new Point();
            Paint paint = new Paint();
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setAlpha(128);
            paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            paint.setColor(Color.RED);
            paint.setStrokeWidth(3F);
            return;

        case 1:
            points = new ArrayList();
            geoPoints = new CopyOnWriteArrayList();
            screenPoints = new ArrayList();
            new ArrayList();
            new Path();
            anchor = new Point();
            break;
        }
        Paint linePaint = new Paint();
        linePaint.setStyle(android.graphics.Paint.Style.STROKE);
        linePaint.setAlpha(128);
        linePaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(3F);
    }

    /**
     * Inserts at index and shifts later entries right in both lists. index must lie in 0..size, or
     * ArrayList throws before geoPoints is touched.
     */
    public final void addPoint(int index, GeoPoint geoPoint)
    {
        ArrayList pointList = points;
        CopyOnWriteArrayList geoPointList = geoPoints;
        switch(kind)
        {
        default:
            // The GeoPoint2 gets 0 as its third value, while addTrackPoint passes the altitude
            // there.
            pointList.add(index, new GeoPoint2(geoPoint.latE6, geoPoint.lonE6, 0));
            TrackPoint trackpoint = new TrackPoint();
            // Only latitude and longitude are set on the new TrackPoint; its other fields are not
            // assigned here.
            trackpoint.latitude = StringUtils.scaleValue(((double)geoPoint.latE6), ((double)geoPoint.latE6), ((double)geoPoint.latE6), ((double)geoPoint.latE6), 1000000D);
            trackpoint.longitude = StringUtils.scaleValue(((double)geoPoint.lonE6), ((double)geoPoint.lonE6), ((double)geoPoint.lonE6), ((double)geoPoint.lonE6), 1000000D);
            geoPointList.add(index, trackpoint);
            return;

        case 0:
            pointList.add(index, new GeoPoint2(geoPoint.latE6, geoPoint.lonE6, 0));
            break;
        }
        TrackPoint trackpoint1 = new TrackPoint();
        trackpoint1.latitude = StringUtils.scaleValue(((double)geoPoint.latE6), ((double)geoPoint.latE6), ((double)geoPoint.latE6), ((double)geoPoint.latE6), 1000000D);
        trackpoint1.longitude = StringUtils.scaleValue(((double)geoPoint.lonE6), ((double)geoPoint.lonE6), ((double)geoPoint.lonE6), ((double)geoPoint.lonE6), 1000000D);
        geoPointList.add(index, trackpoint1);
    }

    /**
     * Appends a point that is already in degrees. The TrackPoint object itself goes into
     * geoPoints, and a truncated microdegree copy goes into points.
     */
    public final void addTrackPoint(TrackPoint trackpoint)
    {
        ArrayList pointList = points;
        CopyOnWriteArrayList geoPointList = geoPoints;
        switch(kind)
        {
        default:
            // The casts truncate toward zero: latitude 52.1234567 gives 52123456, -0.5000001 gives
            // -500000, and altitude 12.9 gives 12.
            pointList.add(new GeoPoint2((int)(trackpoint.latitude * 1000000D), (int)(trackpoint.longitude * 1000000D), (int)trackpoint.altitude));
            geoPointList.add(trackpoint);
            return;

        case 0:
            pointList.add(new GeoPoint2((int)(trackpoint.latitude * 1000000D), (int)(trackpoint.longitude * 1000000D), (int)trackpoint.altitude));
            geoPointList.add(trackpoint);
            return;

        case 1:
            pointList.add(new GeoPoint2((int)(trackpoint.latitude * 1000000D), (int)(trackpoint.longitude * 1000000D), (int)trackpoint.altitude));
            geoPointList.add(trackpoint);
            return;

        case 2:
            pointList.add(new GeoPoint2((int)(trackpoint.latitude * 1000000D), (int)(trackpoint.longitude * 1000000D), (int)trackpoint.altitude));
            break;
        }
        geoPointList.add(trackpoint);
    }

    /**
     * This matches addPoint at the end of both lists, so no index precondition applies.
     */
    public final void appendPoint(GeoPoint geoPoint)
    {
        ArrayList pointList = points;
        CopyOnWriteArrayList geoPointList = geoPoints;
        switch(kind)
        {
        default:
            pointList.add(new GeoPoint2(geoPoint.latE6, geoPoint.lonE6, 0));
            TrackPoint trackpoint = new TrackPoint();
            trackpoint.latitude = StringUtils.scaleValue(((double)geoPoint.latE6), ((double)geoPoint.latE6), ((double)geoPoint.latE6), ((double)geoPoint.latE6), 1000000D);
            trackpoint.longitude = StringUtils.scaleValue(((double)geoPoint.lonE6), ((double)geoPoint.lonE6), ((double)geoPoint.lonE6), ((double)geoPoint.lonE6), 1000000D);
            geoPointList.add(trackpoint);
            return;

        case 0:
            pointList.add(new GeoPoint2(geoPoint.latE6, geoPoint.lonE6, 0));
            break;
        }
        TrackPoint trackpoint1 = new TrackPoint();
        trackpoint1.latitude = StringUtils.scaleValue(((double)geoPoint.latE6), ((double)geoPoint.latE6), ((double)geoPoint.latE6), ((double)geoPoint.latE6), 1000000D);
        trackpoint1.longitude = StringUtils.scaleValue(((double)geoPoint.lonE6), ((double)geoPoint.lonE6), ((double)geoPoint.lonE6), ((double)geoPoint.lonE6), 1000000D);
        geoPointList.add(trackpoint1);
    }

    /**
     * Removes index from all three lists. screenPoints goes first, so get(0) afterwards reads the
     * new first screen point.
     */
    public final void removePoint(int index)
    {
        ArrayList pointList = points;
        CopyOnWriteArrayList geoPointList = geoPoints;
        ArrayList screenPointList = screenPoints;
        switch(kind)
        {
        default:
            // If screenPoints has no entry at index, this throws before points or geoPoints
            // change. Removing index 0 of a one-point route empties screenPoints, and get(0) then
            // throws after all three removals.
            screenPointList.remove(index);
            pointList.remove(index);
            geoPointList.remove(index);
            if (index == 0)
                anchor = (Point)screenPointList.get(0);
            return;

        case 0:
            screenPointList.remove(index);
            break;
        }
        pointList.remove(index);
        geoPointList.remove(index);
        if (index == 0)
            anchor = (Point)screenPointList.get(0);
    }

    /**
     * Updates the existing GeoPoint2 and TrackPoint objects in place rather than replacing them,
     * so every other reference to them sees the new position. index must already exist in both
     * lists.
     */
    public final void movePoint(int index, GeoPoint geoPoint)
    {
        ArrayList pointList = points;
        CopyOnWriteArrayList geoPointList = geoPoints;
        switch(kind)
        {
        default:
            ((GeoPoint2)pointList.get(index)).latE6 = geoPoint.latE6;
            ((GeoPoint2)pointList.get(index)).lonE6 = geoPoint.lonE6;
            ((TrackPoint)geoPointList.get(index)).latitude = StringUtils.scaleValue(((double)geoPoint.latE6), ((double)geoPoint.latE6), ((double)geoPoint.latE6), ((double)geoPoint.latE6), 1000000D);
            ((TrackPoint)geoPointList.get(index)).longitude = StringUtils.scaleValue(((double)geoPoint.lonE6), ((double)geoPoint.lonE6), ((double)geoPoint.lonE6), ((double)geoPoint.lonE6), 1000000D);
            return;

        case 0:
            ((GeoPoint2)pointList.get(index)).latE6 = geoPoint.latE6;
            ((GeoPoint2)pointList.get(index)).lonE6 = geoPoint.lonE6;
            ((TrackPoint)geoPointList.get(index)).latitude = StringUtils.scaleValue(((double)geoPoint.latE6), ((double)geoPoint.latE6), ((double)geoPoint.latE6), ((double)geoPoint.latE6), 1000000D);
            ((TrackPoint)geoPointList.get(index)).longitude = StringUtils.scaleValue(((double)geoPoint.lonE6), ((double)geoPoint.lonE6), ((double)geoPoint.lonE6), ((double)geoPoint.lonE6), 1000000D);
            return;

        case 1:
            ((GeoPoint2)pointList.get(index)).latE6 = geoPoint.latE6;
            ((GeoPoint2)pointList.get(index)).lonE6 = geoPoint.lonE6;
            ((TrackPoint)geoPointList.get(index)).latitude = StringUtils.scaleValue(((double)geoPoint.latE6), ((double)geoPoint.latE6), ((double)geoPoint.latE6), ((double)geoPoint.latE6), 1000000D);
            ((TrackPoint)geoPointList.get(index)).longitude = StringUtils.scaleValue(((double)geoPoint.lonE6), ((double)geoPoint.lonE6), ((double)geoPoint.lonE6), ((double)geoPoint.lonE6), 1000000D);
            return;

        case 2:
            ((GeoPoint2)pointList.get(index)).latE6 = geoPoint.latE6;
            break;
        }
        ((GeoPoint2)pointList.get(index)).lonE6 = geoPoint.lonE6;
        ((TrackPoint)geoPointList.get(index)).latitude = StringUtils.scaleValue(((double)geoPoint.latE6), ((double)geoPoint.latE6), ((double)geoPoint.latE6), ((double)geoPoint.latE6), 1000000D);
        ((TrackPoint)geoPointList.get(index)).longitude = StringUtils.scaleValue(((double)geoPoint.lonE6), ((double)geoPoint.lonE6), ((double)geoPoint.lonE6), ((double)geoPoint.lonE6), 1000000D);
    }
}
