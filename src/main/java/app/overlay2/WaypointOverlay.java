/*
 * Draws one waypoint on the map as a rounded, outlined label above its projected position, rotated
 * about that point against the map rotation, and in map state 2 optionally a line from the
 * position given by the map settings plus a circle scaled from the waypoint radius. The projected
 * position is also written into the waypoint's pixelPoint. A tap inside a text-sized rectangle
 * centred on the point opens the waypoint dialog through the listener. getPrefs sets the label
 * text size and whether the bearing line is shown.
 */
package app.overlay2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;

import app.track.Waypoint;

import app.ui2.MapDialogHandler;

import app.log.GeoPoint;

import map.projection.MapProjection;

import app.files.FileUtils;

public final class WaypointOverlay extends OverlayBase {
    public Waypoint waypoint = null;
    public boolean visible = true;

    public Point lastScreenPoint;
    public Point screenPoint;
    public int zoom, rotation;
    public boolean showBearing;

    public final Paint circlePaint = new Paint();
    public final Paint accuracyPaint = new Paint();
    public final Paint textPaint = new Paint(1);
    public final Paint backgroundPaint = new Paint(1);

    /**
     * Its fragment opens the waypoint dialog on a tap; when null, taps are not consumed.
     */
    public final MapDialogHandler listener;

    public WaypointOverlay(FragmentActivity context, MapDialogHandler listener) {
        super(context);
        new Point(24, 39);
        screenPoint = null;
        lastScreenPoint = null;

        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.RED);

        accuracyPaint.setStyle(Paint.Style.STROKE);
        accuracyPaint.setColor(0xff222222);
        accuracyPaint.setAntiAlias(true);
        accuracyPaint.setStrokeWidth(2);

        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(20.0f);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backgroundPaint.setColor(0xAAAAAAAA);

        this.listener = listener;
    }

    @Override
    public final void release() { }

    @Override
    public final void setStartIndex(int startIndex) {
        zoom = startIndex;
    }

    @Override
    public final void draw(Canvas canvas, View view) {

        if (!visible) return;

        MapFragmentBase mapFragment = AFTrack.mapFragment;
        if (view instanceof MapView) {
            MapView mapView = (MapView) view;
            if (mapView.viewMode == 2) return;
        }

        if (waypoint != null) {
            MapProjection projection = MapFragmentBase.getProjection();
            if (projection == null) return;
            if (projection.getMapHeight() == 0) return;

            Point screenPos = mapFragment.getScreenSize();
            if ((screenPos.x == 0) && (screenPos.y == 0)) return;

            screenPoint = projection.geoToPointInto(waypoint.geoPoint, zoom, screenPos, screenPoint);
            if (screenPoint == null) return;

            waypoint.pixelPoint.set(screenPoint.x, screenPoint.y);

            Rect textBounds = new Rect();
            // The text bounds are relative to the baseline, so bottom is the descent, used as h
            // below.
            textPaint.getTextBounds(waypoint.name, 0, waypoint.name.length(), textBounds);

            int radius = (int) waypoint.radius;
            int h = textBounds.bottom;

            // label sits centered above the waypoint
            textBounds.offset(screenPoint.x - textBounds.right / 2, screenPoint.y - h * 2);

            RectF bounds = new RectF(textBounds);
            bounds.inset(-5, -5);

            // The rotation about the waypoint keeps label, line and circle turned by 360 minus
            // rotation; restore undoes it even when waypoint.visible is false.
            canvas.save();
            int rotation2 = 360 - rotation;
            canvas.rotate(rotation2, screenPoint.x, screenPoint.y);

            if (waypoint.visible) {
                canvas.drawRoundRect(bounds, 5, 5, this.backgroundPaint);
                canvas.drawRoundRect(bounds, 5, 5, this.accuracyPaint);
                canvas.drawCircle(screenPoint.x, screenPoint.y, 3.0f, this.textPaint);

                canvas.drawText(waypoint.name, textBounds.left, textBounds.bottom - h, textPaint);
            }

            if (AFTrack.mapState == 2) {
                if (showBearing) {
                    lastScreenPoint = projection.geoToPointInto(
                            new GeoPoint(AFTrack.getMapSettings()), zoom, screenPos, lastScreenPoint);
                    canvas.drawLine(
                            lastScreenPoint.x, lastScreenPoint.y,
                            screenPoint.x, screenPoint.y,
                            circlePaint);
                }
                if (radius != 0) {
                    // The radius is multiplied by the projection's getMetersPerPixel value to get
                    // the drawn circle radius.
                    float radius2 = projection.getMetersPerPixel() * radius;
                    canvas.drawCircle(screenPoint.x, screenPoint.y, radius2, circlePaint);
                }
            }
            canvas.restore();
        }
    }

    @Override
    public final boolean onTapEvent(MotionEvent e, MapFragmentBase mapFragmentBase) {
        if (!visible) return false;
        if (waypoint != null) {
            MapProjection projection = MapFragmentBase.getProjection();
            if (projection == null) return false;
            Point screenPos = mapFragmentBase.getScreenSize();
            Point screenPoint = projection.geoToPointInto(waypoint.geoPoint, zoom, screenPos, null);
            int textWidth = (int) textPaint.measureText(waypoint.name, 0, waypoint.name.length());
            int textHeight = (int) (textPaint.getTextSize() + 4);
            int rx = screenPoint.x - textWidth / 2;
            int ry = screenPoint.y - textHeight / 2;
            Rect rect = new Rect();
            rect.set(rx, ry, rx + textWidth, ry + textHeight);
            if (rect.contains((int) e.getX(), (int) e.getY())) {
                boolean intercept = false;
                if (listener != null) {
                    listener.fragment.showWaypointDialog(-1, waypoint);
                    intercept = true;
                }
                if (intercept) return true;
            }

        }
        return false;
    }

    public void setWaypointLocation(Waypoint waypoint) {
        this.waypoint = waypoint;
    }

    public Waypoint getWaypoint() {
        return waypoint;
    }

    @Override
    public void setRotation(float azimuth) {
        rotation = (int) azimuth;
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
    }

    public boolean getExtraVisibility()
    {
        return visible;
    }

    @Override
    public void getPrefs() {
        // Text size is density times (preference minus 0.5) divided by 1.5; at density 2 a
        // preference of 14 gives 18 pixels.
        showBearing = FileUtils.isShowBearing(AFTrack.getAppContext());
        int textSize = FileUtils.getTextSizePref(AFTrack.getAppContext());
        textPaint.setTextSize(AFTrack.getAppContext().getResources().getDisplayMetrics().density * (textSize - 0.5f) / 1.5f);
    }

}
