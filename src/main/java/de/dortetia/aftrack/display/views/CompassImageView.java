/*
 * Draws a small white marker over the image that shows which map orientation mode is active, plus
 * an arrowhead turned by an angle read from shared static state. MapFragmentBase.mapMode chooses
 * both the frame and the angle source. Mode 1 draws only a circle and uses the map settings
 * bearing. Mode 2 draws a circle and a square and uses MainTabActivity.heading. Any other mode
 * draws only the square and leaves the angle at 0, so the arrow points straight up.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.display.MapFragmentBase;

public class CompassImageView extends AppCompatImageView {

    public Paint paint;

    public CompassImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Paint newPaint = new Paint();
        paint = newPaint;
        newPaint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.0f);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // Stays 0 for any mode other than 1 and 2, which puts the tip directly above the center.
        double angle = 0;
        if (MapFragmentBase.mapMode == 1) {
            angle = 360.0F - AFTrack.getMapSettings().getBearing();
        } else if (MapFragmentBase.mapMode == 2) {
            angle = 360.0 - MainTabActivity.heading;
        }

        if (MapFragmentBase.mapMode == 1) {
            // Mode 1 skips the square entirely. Mode 2 falls into the else branch, so it gets the
            // circle and then the square drawn over it.
            canvas.drawCircle(centerX, centerY, 16, paint);
        } else {
            if (MapFragmentBase.mapMode == 2) {
                canvas.drawCircle(centerX, centerY, 16, paint);
            }
            canvas.drawRect(centerX - 16, centerY - 16, centerX + 16, centerY + 16, paint);
        }
        // arrow head: tip at twice the size, both wings 120 degrees off the direction
        double radians = angle * Math.PI / 180.0D;
        // A wing length of 8 puts the tip 16 px from the center, exactly on the radius-16 circle
        // and on the edge of the 32 px square.
        int size = 8;
        double length = size;
        // Angle 0 puts the tip at (centerX, centerY - 16). A bearing of 90 gives angle 270, which puts it at
        // (centerX - 16, centerY). The int casts truncate toward zero.
        int tipX = centerX + (int) (Math.sin(radians) * length * 2.0D);
        int tipY = centerY - (int) (Math.cos(radians) * length * 2.0D);
        // With angle 0 this wing lands at sin(120°)·8 ≈ 6.93 → 6 and cos(120°)·8 = -4, that is
        // (centerX + 6, centerY + 4). The other wing mirrors it at (centerX - 6, centerY + 4).
        double leftAngle = (120.0D + angle) / 180.0D * Math.PI;
        double leftSin = Math.sin(leftAngle);
        double leftCos = Math.cos(leftAngle);
        double rightAngle = (angle - 120.0D) / 180.0D * Math.PI;
        double rightSin = Math.sin(rightAngle);
        double rightCos = Math.cos(rightAngle);
        float leftX = centerX + (int) (leftSin * length);
        float leftY = centerY - (int) (leftCos * length);
        // The four lines run center to each wing, then tip to each wing, which gives an outlined
        // dart whose notch sits at the center.
        canvas.drawLine(centerX, centerY, leftX, leftY, this.paint);
        float rightX = centerX + (int) (rightSin * length);
        float rightY = centerY - (int) (rightCos * length);
        canvas.drawLine(centerX, centerY, rightX, rightY, this.paint);
        canvas.drawLine(tipX, tipY, leftX, leftY, this.paint);
        canvas.drawLine(tipX, tipY, rightX, rightY, this.paint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Adds no handling of its own; touches reach the normal ImageView processing.
        return super.onTouchEvent(event);
    }
}
