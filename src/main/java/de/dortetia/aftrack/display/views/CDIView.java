/*
 * Draws a course deviation indicator into an off-screen RGB_565 bitmap, then copies it into the
 * view, centered horizontally. The bitmap is square, with its side equal to the view height, and
 * is created on the first draw. Each onDraw repaints the frame, then a needle whose angle comes
 * from the stored bearing (relative to the map bearing when AFTrack.mapState is 2) and whose
 * sideways offset comes from WaypointManager.distanceToCurrentWaypoint. It then adds a lower band
 * with a center mark. setBearing is the only setter that changes the drawing, and it takes effect
 * at the next draw.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.track.WaypointManager;

import de.dortetia.aftrack.AFTrack;

import util.StringUtils;

/********************************************************************
 *
 *   Shows a course deviation indicator
 *
 ********************************************************************/
public class CDIView extends View {

    public float bearing;
    /**
     * 0 means the bitmap does not exist yet. The size is set once from the height, so later height
     * changes keep the first size.
     */
    public int size = 0;

    // main geometries
    public final Path needlePath = new Path();
    public final RectF frameRect = new RectF(0,0,100,100);
    public final RectF lowerRect = new RectF(0,0,100,100);
    public final Paint fillPaint;
    public final Paint linePaint;

    // draw to bitmap
    public Bitmap buffer;
    public Canvas bufferCanvas;

    /*
     * Create the view
     */
    public CDIView(Context context, AttributeSet attrs) {

        super(context, attrs);

        Paint realFillPaint = new Paint();
        realFillPaint.setColor(Color.YELLOW);
        realFillPaint.setAntiAlias(true);

        // The line paint is copied from a yellow paint as a stroke of width 2, then turned black.
        // The fill paint is copied from it, turned white and set to FILL_AND_STROKE.
        linePaint = StringUtils.copyPaint(realFillPaint, Paint.Style.STROKE, 2);

        linePaint.setColor(Color.BLACK);
        linePaint.setAntiAlias(true);
        fillPaint = StringUtils.copyPaint(linePaint, Paint.Style.STROKE, 2);

        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeWidth(2);

    }

    /*
     * Draw the indicator
     */
    @Override
    public final void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        final int drawingWidth   = getWidth();
        final int drawingHeight  = getHeight();
        final int centerX = drawingWidth / 2;

        if(size == 0) {
            size = getHeight();
            frameRect.set(0,0, size, size);
            this.buffer = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            this.bufferCanvas = new Canvas(buffer);
            this.bufferCanvas.drawColor(Color.BLACK);
            this.bufferCanvas.drawRoundRect(frameRect, 7, 7, fillPaint);
        }

        // The frame is repainted on every draw, which clears the previous needle from the reused
        // bitmap.
        this.bufferCanvas.drawRoundRect(frameRect, 7, 7, fillPaint);

        // draw cut between top and bottom
        final int cut     = ((size * 9) / 10);
        final int centerC = size / 2;
        final int length  = size * 3;

        double useBearing = AFTrack.mapState == 2 ? bearing - AFTrack.getMapSettings().getBearing() : bearing;

        // Turns the compass bearing into a screen angle from the x axis, wraps it into 0..360 and
        // clamps it to 10..170, so the needle always leans upward. A bearing of 0 gives 90
        // (vertical), 85 gives 10, and 100 gives 350, which is clamped to 170.
        double degrees = 90 - useBearing;
        if(degrees < 0) degrees += 360.0;
        if(degrees > 360) degrees -= 360.0;
        if(degrees < 10) degrees = 10;
        else if(degrees > 170) degrees = 170;

        // The needle is three times the bitmap side, so its ends lie outside the bitmap and only
        // the middle part is visible.
        double height = length * Math.sin(degrees * Math.PI / 180.0);
        double width  = length * Math.cos(degrees * Math.PI / 180.0);

        // shift above/below
        double mul = WaypointManager.distanceToCurrentWaypoint();
        final int bearingDot = 40 * 3;
        double shiftAngle = 90 - degrees;
        // A shift of 120 × mul px along shiftAngle is perpendicular to the needle, so deviation slides
        // it sideways without turning it.
        double heightb = bearingDot * mul * Math.sin(shiftAngle * Math.PI / 180.0);
        double widthb  = bearingDot * mul * Math.cos(shiftAngle * Math.PI / 180.0);
        int shiftX = (int) widthb;
        int shiftY = (int) heightb;

        final int topPointLX = centerC + (int) (width / 2.0)  + shiftX;
        final int topPointLY = cut     - (int) (height / 2.0) + shiftY;
        final int topPointRX = centerC - (int) (width / 2.0)  + shiftX;
        final int topPointRY = cut     + (int) (height / 2.0) + shiftY;

        Path p = needlePath;
        p.reset();
        // The outline runs 50 px to each side at the R end and 10 px at the L end, giving a
        // tapering shape around the center line drawn next.
        p.moveTo(topPointRX - (int)(50 * Math.cos(shiftAngle * Math.PI / 180.0)), topPointRY - (int)(50 * Math.sin(shiftAngle * Math.PI / 180.0)));
        p.lineTo(topPointLX - (int)(10 * Math.cos(shiftAngle * Math.PI / 180.0)), topPointLY - (int)(10 * Math.sin(shiftAngle * Math.PI / 180.0)));
        p.lineTo(topPointLX + (int)(10 * Math.cos(shiftAngle * Math.PI / 180.0)), topPointLY + (int)(10 * Math.sin(shiftAngle * Math.PI / 180.0)));
        p.lineTo(topPointRX + (int)(50 * Math.cos(shiftAngle * Math.PI / 180.0)), topPointRY + (int)(50 * Math.sin(shiftAngle * Math.PI / 180.0)));
        this.bufferCanvas.drawPath(p, this.linePaint);
        this.bufferCanvas.drawLine(topPointRX, topPointRY, topPointLX, topPointLY, this.linePaint);

        // lower rect
        lowerRect.set(0, cut, size, size);
        // The lower band is drawn after the needle, so it covers the needle below the cut.
        this.bufferCanvas.drawRoundRect(lowerRect, 7, 7, fillPaint);
        // line
        this.bufferCanvas.drawLine(0, cut, size, cut, this.linePaint);

        // the center circle
        this.bufferCanvas.drawCircle(centerC, cut, 3 * 2, this.linePaint);

        // the center line
        this.bufferCanvas.drawLine(centerC, cut + 5, centerC, cut - 5, this.linePaint);

        // Drawn at centerX - size/2, which centers the square bitmap whenever the view is wider
        // than it is tall.
        canvas.drawBitmap(buffer, centerX - size / 2, 0, this.linePaint);
    }

    /*
     * Take input from the user
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {

        // Touch input gets no special handling and goes to the default View behavior.
        return super.onTouchEvent(event);
    }

    /*
     * Set the bearing
     */
    public void setBearing(float bearing) {

        this.bearing = bearing;
    }

    /*
     * Not used by this view
     */
    public void setMagNorth(float heading) {
    }

    /*
     * Not used by this view
     */
    public void setLocation(Location location) {
    }

    /*
     * Not used by this view
     */
    public void setCompassUse(boolean compassEnabled) {
    }

    /*
     * Not used by this view
     */
    public void setWaypointMode(int mode) {
    }
}
