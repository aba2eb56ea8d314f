/*
 * Draws a compass image rotated against the current heading and, depending on waypointMode,
 * overlays a yellow arrow toward the target bearing. Callers feed state through the setters. The
 * heading is the bearing of the static location, or magNorth when compassUse is set. Mode 1 draws
 * a plain arrow through the center. Mode 2 splits the shaft into three parts and shifts the middle
 * part sideways by the waypoint distance value, which gives a deviation bar with three scale dots
 * on each side. Any other mode shows only the rotated image.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import app.track.WaypointManager;
import util.StringUtils;

public class CompassView extends AppCompatImageView {

    /**
     * Static, so every CompassView shares one location. Each constructor call replaces it, and
     * onDraw reads its bearing unconditionally, so it must be non-null whenever a view draws.
     */
    public static Location location;
    public float bearing;
    /**
     * Captured on the first draw only, so later height changes do not resize the arrow.
     */
    public int cachedHeight = 0;
    public boolean compassUse = false;
    public float magNorth = 0.0F;
    public final Paint paint;
    public final Path path;
    public int waypointMode = 0;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Path newPath = new Path();
        path = newPath;
        Paint newPaint = new Paint();
        paint = newPaint;
        newPaint.setColor(Color.YELLOW);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);
        // Screens of 240 dpi or more get a 5 px stroke; lower densities get 3 px.
        int densityDpi = this.getResources().getDisplayMetrics().densityDpi;
        if (densityDpi >= 240) {
            this.paint.setStrokeWidth(5.0F);
        } else {
            this.paint.setStrokeWidth(3.0F);
        }
        // A fresh Location reports bearing 0 until a real one is set, which leaves the compass
        // image unrotated.
        location = new Location("GPS");
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int i = getWidth() / 2;
        int j = getHeight() / 2;
        float centerX = (float) i;
        float centerY = (float) j;
        if (cachedHeight == 0) {
            cachedHeight = super.getHeight();
        }
        // Example: a cached height of 220 gives size 200, radius 200/2 - 5 = 95, innerRadius 50
        // and dot step 20.
        int size = cachedHeight - 20;
        float targetBearing = bearing;
        double deviation = WaypointManager.distanceToCurrentWaypoint();
        float heading = location.getBearing();
        // With the compass in use, magNorth replaces the GPS bearing; 0.0F + adds nothing.
        if (compassUse) {
            heading = 0.0F + magNorth;
        }
        // Rotating before super.onDraw turns only the image. For example, heading 90 rotates the
        // canvas 270° clockwise, which is 90° counter-clockwise.
        canvas.rotate(360.0F - heading, centerX, centerY);
        super.onDraw(canvas);
        int mode = waypointMode;
        if (mode == 1) {
            // Undoes the earlier rotation, so the arrow is drawn in screen coordinates and its
            // direction is worked out below instead.
            canvas.rotate(heading, centerX, centerY);
            path.reset();
            // The target bearing measured relative to the heading. For example, heading 90 and
            // target 180 give 450; the trigonometry treats that the same as 90.
            double direction = 360.0D - heading + targetBearing;
            // The wing directions lie 155° either side of the arrow direction. Measured from the
            // tip, that points each 12 px head stroke mostly back toward the center.
            double leftDirection = direction + 155.0D;
            double rightDirection = direction - 155.0D;
            // Uses 3.14 for π and subtracts 1.57 (about 90°). For the x part this means direction
            // 0 gives cos ≈ 0, so tipX stays at centerX, and direction 90 gives cos ≈ 1, so tipX =
            // centerX + radius.
            double angle = direction * 3.14D / 180.0D - 1.57D;
            // size / 2 is integer division done before widening to double.
            double radius = size / 2 - 5;
            int tipX = (int) (Math.cos(angle) * radius + centerX);
            int tipY = (int) (StringUtils.scaledSin(angle, radius, radius) + centerY);
            // arrow head around the tip
            path.moveTo(tipX, tipY);
            double leftAngle = leftDirection * 3.14D / 180.0D - 1.57D;
            double headSize = 12;
            path.lineTo((int) (Math.cos(leftAngle) * headSize + tipX), (int) (StringUtils.scaledSin(leftAngle, headSize, headSize) + tipY));
            double rightAngle = rightDirection * 3.14D / 180.0D - 1.57D;
            path.lineTo((int) (Math.cos(rightAngle) * headSize + tipX), (int) StringUtils.scaledSinPlus(rightAngle, headSize, headSize, tipY, tipY));
            path.lineTo(tipX, tipY);
            // shaft through the center to the opposite side
            double tailAngle = (direction + 180.0D) * 3.14D / 180.0D - 1.57D;
            path.lineTo((int) (Math.cos(tailAngle) * radius + centerX), (int) StringUtils.scaledSinPlus(tailAngle, radius, radius, centerY, centerY));
            canvas.drawPath(path, paint);
        } else if (mode == 2) {
            canvas.rotate(heading, centerX, centerY);
            path.reset();
            double direction = 360.0D - heading + targetBearing;
            double leftDirection = direction + 155.0D;
            double rightDirection = direction - 155.0D;
            double angle = direction * 3.14D / 180.0D - 1.57D;
            double radius = size / 2 - 5;
            int tipX = (int) (Math.cos(angle) * radius + centerX);
            int tipY = (int) (StringUtils.scaledSin(angle, radius, radius) + centerY);
            // arrow head around the tip
            path.moveTo(tipX, tipY);
            double leftAngle = leftDirection * 3.14D / 180.0D - 1.57D;
            double headSize = 12;
            path.lineTo((int) (Math.cos(leftAngle) * headSize + tipX), (int) (StringUtils.scaledSin(leftAngle, headSize, headSize) + tipY));
            double rightAngle = rightDirection * 3.14D / 180.0D - 1.57D;
            path.lineTo((int) (Math.cos(rightAngle) * headSize + tipX), (int) StringUtils.scaledSinPlus(rightAngle, headSize, headSize, tipY, tipY));
            path.lineTo(tipX, tipY);
            // Also integer division; in mode 2 the shaft runs from the tip inward only to this
            // radius, leaving room for the shifted middle part.
            double innerRadius = size / 4;
            path.lineTo((int) (Math.cos(angle) * innerRadius + centerX), (int) StringUtils.scaledSinPlus(angle, innerRadius, innerRadius, centerY, centerY));
            canvas.drawPath(path, paint);
            path.reset();
            // outer part of the tail
            double tailAngle = (direction + 180.0D) * 3.14D / 180.0D - 1.57D;
            path.moveTo((int) (Math.cos(tailAngle) * radius + centerX), (int) StringUtils.scaledSinPlus(tailAngle, radius, radius, centerY, centerY));
            path.lineTo((int) (Math.cos(tailAngle) * innerRadius + centerX), (int) StringUtils.scaledSinPlus(tailAngle, innerRadius, innerRadius, centerY, centerY));
            canvas.drawPath(path, paint);
            path.reset();
            // middle segment shifted sideways by the deviation, limited to the inner radius
            double sideDirection = direction + 90.0D;
            // Example with innerRadius 50: a deviation of 0.4 shifts the segment 20 px, while -3
            // gives -150, which is cut to -50. A deviation of 0 keeps the segment on the shaft
            // line.
            double offset = innerRadius * deviation;
            if (Math.abs(offset) > innerRadius) {
                if (deviation < 0.0D) {
                    offset = -1.0D * innerRadius;
                } else {
                    offset = innerRadius;
                }
            }
            int tailY = (int) StringUtils.scaledSinPlus(tailAngle, innerRadius, innerRadius, centerY, centerY);
            double sideAngle = sideDirection * 3.14D / 180.0D - 1.57D;
            // The cast truncates to whole pixels before the value is stored as a double; the same
            // happens for headX.
            double tailX = (int) (Math.cos(tailAngle) * innerRadius + centerX);
            path.moveTo((int) (Math.cos(sideAngle) * offset + tailX), (int) (Math.sin(sideAngle) * offset + tailY));
            int headY = (int) StringUtils.scaledSinPlus(angle, innerRadius, innerRadius, centerY, centerY);
            double headX = (int) (Math.cos(angle) * innerRadius + centerX);
            path.lineTo((int) (Math.cos(sideAngle) * offset + headX), (int) (Math.sin(sideAngle) * offset + headY));
            canvas.drawPath(path, paint);
            // scale dots on both sides of the center
            int step = size / 10;
            double dot1 = step * 1;
            int dotY = (int) StringUtils.scaledSinPlus(sideAngle, dot1, dot1, centerY, centerY);
            float dotRadius = 2;
            canvas.drawCircle((int) (Math.cos(sideAngle) * dot1 + centerX), dotY, dotRadius, paint);
            double dot3 = step * 3;
            canvas.drawCircle((int) (Math.cos(sideAngle) * dot3 + centerX), (int) StringUtils.scaledSinPlus(sideAngle, dot3, dot3, centerY, centerY), dotRadius, paint);
            double dot2 = step * 2;
            canvas.drawCircle((int) (Math.cos(sideAngle) * dot2 + centerX), (int) StringUtils.scaledSinPlus(sideAngle, dot2, dot2, centerY, centerY), dotRadius, paint);
            double otherSideAngle = (direction - 90.0D) * 3.14D / 180.0D - 1.57D;
            canvas.drawCircle((int) (Math.cos(otherSideAngle) * dot1 + centerX), (int) StringUtils.scaledSinPlus(otherSideAngle, dot1, dot1, centerY, centerY), dotRadius, paint);
            canvas.drawCircle((int) (Math.cos(otherSideAngle) * dot3 + centerX), (int) StringUtils.scaledSinPlus(otherSideAngle, dot3, dot3, centerY, centerY), dotRadius, paint);
            canvas.drawCircle((int) (Math.cos(otherSideAngle) * dot2 + centerX), (int) StringUtils.scaledSinPlus(otherSideAngle, dot2, dot2, centerY, centerY), dotRadius, paint);
            // The center dot marks the zero-deviation position between the two dot rows.
            canvas.drawCircle(centerX, centerY, dotRadius, paint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * None of these setters calls invalidate, so the new value only shows once the view is redrawn
     * for another reason.
     */
    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public void setCompassUse(boolean compassUse) {
        this.compassUse = compassUse;
    }

    /**
     * Writes the shared static field, so every CompassView instance sees the new location.
     */
    public void setLocation(Location location) {
        CompassView.location = location;
    }

    public void setMagNorth(float magNorth) {
        this.magNorth = magNorth;
    }

    /**
     * onDraw treats 1 as the plain arrow and 2 as the arrow with the deviation bar; any other
     * value draws no overlay.
     */
    public void setWaypointMode(int waypointMode) {
        this.waypointMode = waypointMode;
    }
}
