/*
 * Bundles the paints, point lists and geometry state used to draw one route, with colours and
 * widths taken from a RouteOverlay. outlinePaint is a black copy of linePaint 4 units wider,
 * fillPaint is a copy with the run-route colour, and markerPaint is built by StringUtils.copyPaint
 * from fillPaint, then given round caps and joins, the route colour at alpha 30 and the overlay's
 * stroke width. The lists are CopyOnWriteArrayList, so iteration works on a snapshot while other
 * code adds to them. The static methods only read or set fields of the instance passed in.
 */
package app.overlay2;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.log.GeoPoint2;
import app.track.TrackPoint;
import overlay.RouteOverlay;
import util.StringUtils;

public final class RouteStyle {
    public final Paint linePaint;
    public final Paint fillPaint;
    public final Paint outlinePaint;
    public final Paint markerPaint;
    public final CopyOnWriteArrayList<GeoPoint2> fillPaths;
    public CopyOnWriteArrayList<Point> lines;
    public final CopyOnWriteArrayList<PathSegment> markers;
    public final CopyOnWriteArrayList<TrackPoint> labels;
    public boolean enabled;
    public int color;
    public final Point scratchPoint;
    public HashMap pointCache;
    public final Rect bounds;
    public Point origin;
    public float scale;
    public int index;
    public int strokeCount;

    /**
     * Only linePaint and markerPaint follow the new colour. Alpha 30 is set again because setColor
     * also replaces the paint's alpha with the colour's own.
     */
    public void setColor(int color) {
        this.color = color;
        this.linePaint.setColor(color);
        markerPaint.setColor(color);
        markerPaint.setAlpha(30);
    }

    public RouteStyle(RouteOverlay overlay) {
        fillPaths = new CopyOnWriteArrayList<>();
        lines = new CopyOnWriteArrayList<>();
        markers = new CopyOnWriteArrayList<>();
        labels = new CopyOnWriteArrayList<>();
        scratchPoint = new Point();
        this.color = overlay.routeColor;

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAlpha(128);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setColor(this.color);
        linePaint.setStrokeWidth(overlay.lineWidth);
        outlinePaint = new Paint(linePaint);
        outlinePaint.setColor(0xFF000000);
        outlinePaint.setStrokeWidth(overlay.lineWidth + 4);
        fillPaint = new Paint(linePaint);
        fillPaint.setColor(overlay.runRouteColor);

        // Colour, alpha, style, joins, caps and width are all set again after the copy.
        markerPaint = StringUtils.copyPaint(fillPaint,
                overlay.runLineWidth);
        markerPaint.setColor(this.color);
        markerPaint.setAlpha(30);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeJoin(Paint.Join.ROUND);
        markerPaint.setStrokeCap(Paint.Cap.ROUND);
        markerPaint.setStrokeWidth(overlay.strokeWidth);

        // bounds starts as an empty rectangle at the origin.
        bounds = new Rect(0, 0, 0, 0);
        index = 0;
        bounds.set(0, 0, 0, 0);
        enabled = true;
    }

    public static HashMap getPointCache(RouteStyle type) {
        return type.pointCache;
    }

    public static void setPointCache(RouteStyle type, HashMap map) {
        type.pointCache = map;
    }

    public static CopyOnWriteArrayList<PathSegment> getMarkers(RouteStyle type) {
        return type.markers;
    }

    public static Point getScratchPoint(RouteStyle type) {
        return type.scratchPoint;
    }

}
