/*
 * Draws a round compass dial and, depending on the waypoint mode, a pointer toward a target on top
 * of it, sized to the smaller side of the view. Callers push state through the setters and the
 * static location, and onDraw reads that state on every pass. It turns the canvas so the dial
 * follows the current azimuth, draws ticks, letters and two rings, then turns back and draws
 * either a plain arrow (mode 1) or an arrow plus a sideways-shifted course line and scale dots
 * (mode 2). Dial geometry is laid out in a 320-unit design space mapped to pixels by scale, while
 * the arrow uses pixel lengths taken directly from the measured size.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.files.FileUtils;
import app.track.ExtendedLocation;
import app.track.WaypointManager;
import util.StringUtils;

public class CompassGotoView extends View
{
    /**
     * Static, so every instance shares one location. Each constructor replaces it with a fresh
     * "GPS" location and setLocation overwrites it, so the last writer wins for all views.
     */
    public static ExtendedLocation location;

    /**
     * Recomputed at the start of every onDraw from half the width and height, using integer
     * division before the float cast.
     */
    public float centerX;
    public float centerY;
    /**
     * Target bearing that onDraw adds into the arrow angle in modes 1 and 2. The dial itself does
     * not use it.
     */
    public float bearing;
    /**
     * When true the dial turns by magNorth; otherwise it turns by the GPS bearing of location.
     */
    public boolean compassUse;
    public float magNorth;
    /**
     * Zero means not yet measured. The first onDraw sets it to the smaller view side and never
     * changes it again, so later size changes keep the first value.
     */
    public int size;
    /**
     * 1 draws the arrow, 2 draws the arrow with a course line and dots, and any other value draws
     * only the dial.
     */
    public int waypointMode;
    /**
     * One Path reused for every arrow shape. It is reset before each new shape so earlier segments
     * are not drawn again.
     */
    public final Path arrowPath;
    /**
     * Pixels per design unit, where 320 units span the dial diameter. It starts at 1.0 until the
     * first onDraw knows the size.
     */
    public float scale;
    public android.graphics.Path textPath;
    public Paint redPaint;
    public Paint blackPaint;
    public Paint grayPaint;
    public Paint redDashPaint;
    public Paint blackDashPaint;
    public Paint smallTextPaint;
    public Paint cardinalPaint;
    public Paint northLabelPaint;
    public Paint labelPaint;

    public CompassGotoView(final Context context, final AttributeSet attributeSet)
    {
        super(context, attributeSet);
        this.size = 0;
        this.compassUse = false;
        this.magNorth = 0.0F;
        this.waypointMode = 0;
        this.arrowPath = new Path();
        this.scale = 1.0F;

        setBackgroundColor(16711680);
        this.trackPaint = new Paint();
        this.trackPaint.setColor(Color.GREEN);
        this.trackPaint.setStrokeWidth(20.0F);
        this.trackPaint.setAntiAlias(true);
        this.trackPaint.setStyle(Paint.Style.STROKE);


        this.fillPaint = new Paint();
        this.fillPaint.setColor(Color.YELLOW);
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL);

        // Built from fillPaint through copyPaint and then switched to stroke style. It outlines
        // the center lines and dots, while fillPaint fills the arrow head.
        this.arrowPaint = StringUtils.copyPaint(this.fillPaint, 1.0F);
        this.arrowPaint.setColor(Color.YELLOW);
        this.arrowPaint.setAntiAlias(true);
        this.arrowPaint.setStyle(Paint.Style.STROKE);

        float ringStroke;
        // Screens at 240 dpi or more pass 5 to copyPaint, others pass 3. The stroke width is set
        // again on the next lines and in onDraw.
        if(getResources().getDisplayMetrics().densityDpi >= 240) {
            ringStroke = 5.0F;
        } else {
            ringStroke = 3.0F;
        }

        this.ringPaint = StringUtils.copyPaint(this.arrowPaint, ringStroke);
        this.ringPaint.setAntiAlias(true);
        this.ringPaint.setColor(Color.WHITE);
        this.ringPaint.setStrokeWidth(3.0F);
        this.ringPaint.setStyle(Paint.Style.STROKE);
        // The constructor runs with scale 1.0 before any size is known, so these widths and text
        // sizes are provisional. onDraw resets most of them once size is measured.
        this.ringPaint.setTextSize(scaled(24.0D));

        this.redLinePaint = new Paint();
        this.redLinePaint.setAntiAlias(true);
        this.redLinePaint.setColor(Color.RED);
        this.redLinePaint.setStrokeWidth(scaled(0.5D));

        this.degreeLinePaint = new Paint();
        this.degreeLinePaint.setAntiAlias(true);
        this.degreeLinePaint.setColor(Color.WHITE);
        this.degreeLinePaint.setStrokeWidth(scaled(2.0D));

        this.redPaint = new Paint();
        this.redPaint.setAntiAlias(true);
        this.redPaint.setColor(Color.argb(255, 255, 0, 0));
        this.blackPaint = StringUtils.copyPaint(this.redPaint, 6.0F);
        this.blackPaint.setAntiAlias(true);
        this.blackPaint.setColor(Color.BLACK);
        this.blackPaint.setStrokeWidth(scaled(2.0D));
        this.blackPaint.setStyle(Paint.Style.STROKE);

        this.grayPaint = new Paint();
        this.grayPaint.setAntiAlias(true);
        this.grayPaint.setColor(Color.GRAY);
        this.grayPaint.setStrokeWidth(scaled(2.0D));
        this.grayPaint.setStyle(Paint.Style.STROKE);

        this.redDashPaint = new Paint();
        this.redDashPaint.setAntiAlias(true);
        this.redDashPaint.setColor(Color.RED);
        this.redDashPaint.setStrokeWidth(scaled(2.0D));
        this.redDashPaint.setPathEffect(new DashPathEffect(new float[]{3.0F, 3.0F}, 1.0F));
        this.redDashPaint.setStyle(Paint.Style.STROKE);

        this.blackDashPaint = new Paint();
        this.blackDashPaint.setAntiAlias(true);
        this.blackDashPaint.setColor(Color.BLACK);
        this.blackDashPaint.setStrokeWidth(scaled(2.0D));
        this.blackDashPaint.setPathEffect(new DashPathEffect(new float[]{15.0F, 3.0F}, 1.0F));
        this.blackDashPaint.setStyle(Paint.Style.STROKE);

        this.labelPaint = new Paint();
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setColor(Color.BLACK);
        this.labelPaint.setTextSize(scaled(34.0D));
        this.labelPaint.setTextAlign(Paint.Align.CENTER);

        this.cardinalPaint = new Paint();
        this.cardinalPaint.setAntiAlias(true);
        this.cardinalPaint.setColor(Color.WHITE);
        this.cardinalPaint.setTextSize(scaled(40.0D));

        this.northLabelPaint = new Paint();
        this.northLabelPaint.setAntiAlias(true);
        this.northLabelPaint.setColor(Color.RED);
        this.northLabelPaint.setTextSize(scaled(40.0D));

        this.smallTextPaint = new Paint();
        this.smallTextPaint.setAntiAlias(true);
        this.smallTextPaint.setColor(Color.WHITE);
        this.smallTextPaint.setTextSize(scaled(8.0D));

        // Replaces the shared static location each time a view is constructed.
        location = new ExtendedLocation("GPS");
    }

    /**
     * Converts design units to pixels. With scale 2.0, 24 units become 48 px.
     */
    public final float scaled(final double x)
    {
        return (float)(scale * x);
    }

    /**
     * Maps a design-space offset from the center to a pixel x. With centerX 360, scale 2.0 and x =
     * -10, the result is 340.
     */
    public final float scaledX(final double x)
    {
        return (centerX + scaled(x));
    }

    /**
     * Same mapping as scaledX, but for the vertical axis around centerY.
     */
    public final float scaledY(final double y)
    {
        return (centerY + scaled(y));
    }

    /**
     * Set up in the constructor but not used by onDraw.
     */
    public Paint trackPaint;

    /**
     * Also set up in the constructor and not drawn with in onDraw. The stroke width is still
     * rescaled once size is known.
     */
    public Paint redLinePaint;
    /**
     * Draws the 30-step ticks.
     */
    public Paint degreeLinePaint;

    /**
     * Fills the triangular arrow head in modes 1 and 2.
     */
    public Paint fillPaint;
    public Paint arrowPaint;
    /**
     * Draws the short 5-step ticks and both rings.
     */
    public Paint ringPaint;

    @Override
    public final void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);
        // Integer halves of the view size, so odd widths round down. For example, a width of 721
        // gives centerX 360.
        centerX = (float)(getWidth() / 2);
        centerY = (float)(getHeight() / 2);

        if(this.size == 0)
        {
            size = Math.min(super.getHeight(),super.getWidth());
            // Leaves 20 px of margin across the 320-unit dial. A size of 340 gives scale 1.0, and
            // 660 gives 2.0. The paints below are rescaled only in this one-time branch.
            this.scale = ((float)(size - 20)) / 320.0F;
            this.redLinePaint.setStrokeWidth(scaled(0.5D));
            this.degreeLinePaint.setStrokeWidth(scaled(2.0D));
            this.ringPaint.setStrokeWidth(scaled(1.5D));
            this.blackPaint.setStrokeWidth(scaled(2.0D));
            this.grayPaint.setStrokeWidth(scaled(2.0D));
            this.blackDashPaint.setStrokeWidth(scaled(1.0D));
            this.redDashPaint.setStrokeWidth(scaled(1.0D));
            this.smallTextPaint.setTextSize(scaled(8.0D));
            this.cardinalPaint.setTextSize(scaled(14.0D));
            this.northLabelPaint.setTextSize(scaled(14.0D));
        }

        // Dial diameter in pixels. The arrow geometry in modes 1 and 2 derives its lengths from
        // this value.
        final int diameter = this.size - 20;
        // Recomputed on every pass from the fixed size, so it matches the value set in the
        // first-pass branch.
        this.scale = ((float)(size - 20)) / 320.0F;

        float bearingValue = bearing;

        // Read on every pass but only used in mode 2 to shift the course line.
        double deviation = WaypointManager.distanceToCurrentWaypoint();

        float gpsBearing = location.getBearing();
        float compassAzimuth = 0;
        // With compassUse the azimuth becomes magNorth, since it starts at 0. Otherwise it takes
        // the bearing from the shared location.
        if(this.compassUse) {
            compassAzimuth += this.magNorth;
        } else {
            compassAzimuth = gpsBearing;
        }
        // Turns the whole dial opposite to the azimuth around the center. The added 360 is a full
        // turn and does not change the result. An azimuth of 90 gives a rotation of 270.
        canvas.rotate(compassAzimuth * -1.0F + 360.0F, this.centerX, this.centerY);
        int degreeOffset = 0;

        /*
         * Draw directional marks
         */
        for(int deg = 0; deg < 360; deg += 5) {
            // Runs in steps of 5 and skips every multiple of 30, which the next loop draws. The
            // 0/90/180/270 checks are already covered by the modulo. For example, 35 gets a short
            // tick from radius 120 to 133, while 60 is skipped here.
            if (deg != 0 && deg != 90 && deg != 180 && deg != 270 && deg % 30 != 0) {
                Double radians_end = Double.valueOf((double)deg + degreeOffset);
                float pxDegSin = (float) FileUtils.sine(radians_end);
                float pxDegCos = (float) FileUtils.cosine(radians_end);
                float r1 = 120.0F;
                float r2 = 133.0F;
                float x1 = scaledX((pxDegSin * r1));
                float y1 = scaledY((pxDegCos * r1));
                float x2 = scaledX((pxDegSin * r2));
                float y2 = scaledY((pxDegCos * r2));
                canvas.drawLine(x1, y1, x2, y2, ringPaint);
            }
        }
        for(int deg2 = 0; deg2 < 360; deg2 += 30) {
            float x1, y1, x2, y2;
            // Multiples of 30 other than the four cardinal ones get a long tick from 110 to 136,
            // crossing both rings.
            if (deg2 != 0 && deg2 != 90 && deg2 != 180 && deg2 != 270) {
                Double radians_end = Double.valueOf((double)deg2 + degreeOffset);
                float pxDegSin = (float) FileUtils.sine(radians_end);
                float pxDegCos = (float) FileUtils.cosine(radians_end);
                x1 = scaledX((pxDegSin * 110.0F));
                y1 = scaledY((pxDegCos * 110.0F));
                x2 = scaledX((pxDegSin * 136.0F));
                y2 = scaledY((pxDegCos * 136.0F));
            }else{
                //Shorter lines for cardinal directions
                Double radians_end = Double.valueOf((double)deg2 + degreeOffset);
                float pxDegSin = (float) FileUtils.sine(radians_end);
                float pxDegCos = (float) FileUtils.cosine(radians_end);
                x1 = scaledX((pxDegSin * 110.0F));
                y1 = scaledY((pxDegCos * 110.0F));
                x2 = scaledX((pxDegSin * 120.0F));
                y2 = scaledY((pxDegCos * 120.0F));
            }

            canvas.drawLine(x1, y1, x2, y2, degreeLinePaint);
        }

        /*
         * Draw cardinal directions
         */
        double cardinal_radians, pxCardinalStartX, pxCardinalStartY, pxCardinalEndX, pxCardinalEndY;
        // Letters start at radius 125, inside the band between the rings at 120 and 136.
        float deg_radius = 125;
        //East
        cardinal_radians = -2d;
        // The start point comes from FileUtils sine and cosine of the given angle. The end adds a
        // second 125-unit offset whose direction comes from cardinal_end_rad, and drawTextOnPath
        // lays the letter along that segment, so the end angle sets the letter's orientation.
        pxCardinalStartX = (float) (deg_radius * FileUtils.sine(cardinal_radians));
        pxCardinalStartY = (float) (deg_radius * FileUtils.cosine(cardinal_radians));

        double cardinal_end_rad = 0d;
        pxCardinalEndX = (float) (deg_radius * FileUtils.cosine(cardinal_end_rad) + pxCardinalStartX);
        pxCardinalEndY =  (float) (deg_radius * FileUtils.sine(cardinal_end_rad) + pxCardinalStartY);

        textPath = new Path();
        textPath.moveTo(scaledX(pxCardinalStartX), scaledY(pxCardinalStartY));
        textPath.lineTo(scaledX(pxCardinalEndX), scaledY(pxCardinalEndY));
        canvas.drawTextOnPath("E", textPath, 0, 0, cardinalPaint);

        //South
        cardinal_radians = 88d;
        pxCardinalStartX = (float) (deg_radius * FileUtils.sine(cardinal_radians));
        pxCardinalStartY = (float) (deg_radius * FileUtils.cosine(cardinal_radians));

        cardinal_end_rad = -90d;
        pxCardinalEndX = (float) (deg_radius * FileUtils.cosine(cardinal_end_rad) + pxCardinalStartX);
        pxCardinalEndY =  (float) (deg_radius * FileUtils.sine(cardinal_end_rad) + pxCardinalStartY);

        textPath = new Path();
        textPath.moveTo(scaledX(pxCardinalStartX), scaledY(pxCardinalStartY));
        textPath.lineTo(scaledX(pxCardinalEndX), scaledY(pxCardinalEndY));
        canvas.drawTextOnPath("S", textPath, 0, 0, cardinalPaint);

        //West
        cardinal_radians = 177d;
        pxCardinalStartX = (float) (deg_radius * FileUtils.sine(cardinal_radians));
        pxCardinalStartY = (float) (deg_radius * FileUtils.cosine(cardinal_radians));

        cardinal_end_rad = 180d;
        pxCardinalEndX = (float) (deg_radius * FileUtils.cosine(cardinal_end_rad) + pxCardinalStartX);
        pxCardinalEndY =  (float) (deg_radius * FileUtils.sine(cardinal_end_rad) + pxCardinalStartY);

        textPath = new Path();
        textPath.moveTo(scaledX(pxCardinalStartX), scaledY(pxCardinalStartY));
        textPath.lineTo(scaledX(pxCardinalEndX), scaledY(pxCardinalEndY));
        canvas.drawTextOnPath("W", textPath, 0, 0, cardinalPaint);

        //North
        cardinal_radians = 268d;
        pxCardinalStartX = (float) (deg_radius * FileUtils.sine(cardinal_radians));
        pxCardinalStartY = (float) (deg_radius * FileUtils.cosine(cardinal_radians));
        cardinal_end_rad = -270d;
        pxCardinalEndX = (float) (deg_radius * FileUtils.cosine(cardinal_end_rad) + pxCardinalStartX);
        pxCardinalEndY =  (float) (deg_radius * FileUtils.sine(cardinal_end_rad) + pxCardinalStartY);

        textPath = new Path();
        textPath.moveTo(scaledX(pxCardinalStartX), scaledY(pxCardinalStartY));
        textPath.lineTo(scaledX(pxCardinalEndX), scaledY(pxCardinalEndY));
        // North is the only letter drawn with northLabelPaint, which is red, instead of the white
        // cardinalPaint.
        canvas.drawTextOnPath("N", textPath, 0, 0, northLabelPaint);

        /*
         * Draw accessory rings
         */
        float ringOffset = 16;
        // The two rings sit at radius 120 and 136 units, bounding the tick band.
        canvas.drawCircle(scaledX(0.0D), scaledY(0.0D), scaled(120), this.ringPaint);
        canvas.drawCircle(scaledX(0.0D), scaledY(0.0D), scaled(120+ringOffset), this.ringPaint);

        // In the layout editor preview the method stops here, so only the dial is shown.
        if(isInEditMode())
        {
            return;
        }
        final int wpMode = this.waypointMode;
        final Path arrowPath = this.arrowPath;
        if (wpMode == 1) {
            // Rotating by the azimuth again makes the total turn 360, which undoes the dial
            // rotation. The arrow is therefore drawn in plain view coordinates, with its direction
            // carried by angleToWaypoint instead.
            canvas.rotate(compassAzimuth, this.centerX, this.centerY);
            arrowPath.reset();
            // For azimuth 90 and bearing 120 this gives 390, the same direction as 30. The ±155
            // side angles point back from the tip and spread 50 degrees around the reverse
            // direction.
            double angleToWaypoint = 360.0D - compassAzimuth + bearingValue;
            double leftLineAngle = angleToWaypoint + 155.0D;
            double rightLineAngle = angleToWaypoint - 155.0D;
            // Converts degrees to radians using the 3.14/180 factor. Subtracting 1.57 shifts the
            // zero direction about a quarter turn away from the +x axis that Math.cos uses.
            double radians = angleToWaypoint * 3.14D / 180.0D - 1.57D;
            int halfDiameter = diameter / 2;
            // With size 340 the diameter is 320 and halfDiameter is 160, so the tip lies 155 px
            // from the center.
            double triangleRadius = halfDiameter - 5;
            int apexX = (int)(Math.cos(radians) * triangleRadius + this.centerX);
            int apexY = (int)(StringUtils.scaledSin(radians, triangleRadius, triangleRadius) + this.centerY);
            arrowPath.moveTo(apexX, apexY);
            double leftProjectionRadians = leftLineAngle * 3.14D / 180.0D - 1.57D;
            // The arrow sides are a fixed 24 px and are not multiplied by scale.
            double leftProjectionLineLength = 24;
            arrowPath.lineTo((int)(Math.cos(leftProjectionRadians) * leftProjectionLineLength + apexX),
                    (int)(StringUtils.scaledSin(leftProjectionRadians, leftProjectionLineLength, leftProjectionLineLength) + apexY));
            double rightProjectionRadians = rightLineAngle * 3.14D / 180.0D - 1.57D;
            arrowPath.lineTo((int)(Math.cos(rightProjectionRadians) * leftProjectionLineLength + apexX),
                    (int) StringUtils.scaledSinPlus(rightProjectionRadians, leftProjectionLineLength, leftProjectionLineLength, apexY, apexY));
            canvas.drawPath(arrowPath, this.fillPaint);
            arrowPath.reset();
            // Line through the center from just behind the arrow head to the opposite side
            double innerRadius = halfDiameter - 8;
            arrowPath.moveTo((int)(Math.cos(radians) * innerRadius + this.centerX),
                    (int)(StringUtils.scaledSin(radians, innerRadius, innerRadius) + this.centerY));
            double tailRadians = (angleToWaypoint + 180.0D) * 3.14D / 180.0D - 1.57D;
            arrowPath.lineTo((int)(Math.cos(tailRadians) * triangleRadius + this.centerX),
                    (int)(StringUtils.scaledSin(tailRadians, triangleRadius, triangleRadius) + this.centerY));
            canvas.drawPath(arrowPath, this.arrowPaint);
            return;
        }
        if(wpMode == 2)
        {
            canvas.rotate(compassAzimuth, this.centerX, this.centerY);
            arrowPath.reset();
            double angleToWaypoint = 360.0D - compassAzimuth + bearingValue;
            double leftLineAngle = angleToWaypoint + 155.0D;
            double rightLineAngle = angleToWaypoint - 155.0D;
            double radians = angleToWaypoint * 3.14D / 180.0D - 1.57D;
            int halfDiameter = diameter / 2;
            double triangleRadius = halfDiameter - 5;
            int arrowTipX = (int)(Math.cos(radians) * triangleRadius + this.centerX);
            int arrowTipY = (int)(StringUtils.scaledSin(radians, triangleRadius, triangleRadius) + this.centerY);

            arrowPath.moveTo(arrowTipX, arrowTipY);
            double leftRadians = leftLineAngle * 3.14D / 180.0D - 1.57D;

            double fillLineLength = 24;
            arrowPath.lineTo((int)(Math.cos(leftRadians) * fillLineLength + arrowTipX),
                    (int)(StringUtils.scaledSin(leftRadians, fillLineLength, fillLineLength) + arrowTipY));

            double radians_line = rightLineAngle * 3.14D / 180.0D - 1.57D;
            arrowPath.lineTo((int)(Math.cos(radians_line) * fillLineLength + arrowTipX),
                    (int) StringUtils.scaledSinPlus(radians_line, fillLineLength, fillLineLength, arrowTipY, arrowTipY));

            canvas.drawPath(arrowPath, this.fillPaint);
            arrowPath.reset();
            double line_length = halfDiameter - 8;
            arrowPath.moveTo((int)(Math.cos(radians) * line_length + this.centerX),
                    (int)(StringUtils.scaledSin(radians, line_length, line_length) + this.centerY));

            // Integer division happens before widening to double. A diameter of 320 gives 80, and
            // 330 gives 82.
            double fadeLength = diameter / 4;
            arrowPath.lineTo((int)(Math.cos(radians) * fadeLength + this.centerX),
                    (int)(StringUtils.scaledSin(radians, fadeLength, fadeLength) + this.centerY));
            canvas.drawPath(arrowPath, this.arrowPaint);

            arrowPath.reset();
            // The tail segment runs from 155 px out to fadeLength on the opposite side. Together
            // with the head segment this leaves a gap in the middle for the course line.
            double arrow_angle = (angleToWaypoint + 180.0D) * 3.14D / 180.0D - 1.57D;
            arrowPath.moveTo((int)(Math.cos(arrow_angle) * triangleRadius + this.centerX),
                    (int)(StringUtils.scaledSin(arrow_angle, triangleRadius, triangleRadius) + this.centerY));
            arrowPath.lineTo((int)(Math.cos(arrow_angle) * fadeLength + this.centerX),
                    (int)(StringUtils.scaledSin(arrow_angle, fadeLength, fadeLength) + this.centerY));
            canvas.drawPath(arrowPath, this.arrowPaint);

            // Course line shifted sideways by the deviation, limited to fadeLength
            arrowPath.reset();
            // Perpendicular to the arrow direction; the course line is shifted along this
            // direction.
            double headingPLine = angleToWaypoint + 90.0D;
            // The course line moves sideways by fadeLength times deviation, capped at ±fadeLength.
            // With fadeLength 80, a deviation of 0.5 shifts it 40 px, and a deviation of -3 gives
            // -240, which is capped to -80.
            double lineOffset = fadeLength * deviation;
            if(Math.abs(lineOffset) > fadeLength)
            {
                if(deviation < 0.0D)
                {
                    lineOffset = fadeLength * -1.0D;
                }
                else
                {
                    lineOffset = fadeLength;
                }
            }

            // The line joins the inner ends of the tail and head segments, both at radius
            // fadeLength, each moved by lineOffset along the perpendicular. A zero offset draws it
            // straight through the center.
            int lineStartX = (int)(Math.cos(arrow_angle) * fadeLength + this.centerX);
            int lineStartY = (int)(StringUtils.scaledSin(arrow_angle, fadeLength, fadeLength) + this.centerY);
            double lineRot = headingPLine * 3.14D / 180.0D - 1.57D;
            arrowPath.moveTo((int)(Math.cos(lineRot) * lineOffset + lineStartX), (int)(Math.sin(lineRot) * lineOffset + lineStartY));
            int lineEndX = (int)(Math.cos(radians) * fadeLength + this.centerX);
            int lineEndY = (int)(StringUtils.scaledSin(radians, fadeLength, fadeLength) + this.centerY);
            arrowPath.lineTo((int)(Math.cos(lineRot) * lineOffset + lineEndX), (int)(Math.sin(lineRot) * lineOffset + lineEndY));
            canvas.drawPath(arrowPath, this.arrowPaint);

            // Scale dots on both sides of the center
            int dotSpacing = diameter / 10;
            double firstDot = dotSpacing * 1;
            float dotRadius = 2;
            canvas.drawCircle((int)(Math.cos(lineRot) * firstDot + this.centerX),
                    (int)(StringUtils.scaledSin(lineRot, firstDot, firstDot) + this.centerY), dotRadius, this.arrowPaint);
            double thirdDot = dotSpacing * 3;
            canvas.drawCircle((int)(Math.cos(lineRot) * thirdDot + this.centerX),
                    (int)(StringUtils.scaledSin(lineRot, thirdDot, thirdDot) + this.centerY), dotRadius, this.arrowPaint);
            double secondDot = dotSpacing * 2;
            canvas.drawCircle((int)(Math.cos(lineRot) * secondDot + this.centerX),
                    (int)(StringUtils.scaledSin(lineRot, secondDot, secondDot) + this.centerY), dotRadius, this.arrowPaint);
            // The matching perpendicular on the other side, 180 degrees from lineRot, for the
            // second row of dots.
            double oppositeRot = (angleToWaypoint - 90.0D) * 3.14D / 180.0D - 1.57D;
            canvas.drawCircle((int)(Math.cos(oppositeRot) * firstDot + this.centerX),
                    (int)(StringUtils.scaledSin(oppositeRot, firstDot, firstDot) + this.centerY), dotRadius, this.arrowPaint);
            canvas.drawCircle((int)(Math.cos(oppositeRot) * thirdDot + this.centerX),
                    (int)(StringUtils.scaledSin(oppositeRot, thirdDot, thirdDot) + this.centerY), dotRadius, this.arrowPaint);
            canvas.drawCircle((int)(Math.cos(oppositeRot) * secondDot + this.centerX),
                    (int)(StringUtils.scaledSin(oppositeRot, secondDot, secondDot) + this.centerY), dotRadius, this.arrowPaint);
            canvas.drawCircle(this.centerX, this.centerY, dotRadius, this.arrowPaint);
            return;
        }
   }

    /**
     * Writes the static field, so the change affects every instance. The view is not invalidated
     * here, so the new bearing appears on the next draw.
     */
    public void setLocation(final ExtendedLocation newLocation)
    {
        CompassGotoView.location = newLocation;
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent motionEvent)
    {
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Takes effect on the next onDraw, since no redraw is requested here.
     */
    public void setBearing(final float bearing)
    {
        this.bearing = bearing;
    }

    /**
     * Switches the dial between magNorth and the GPS bearing on the next draw.
     */
    public void setCompassUse(final boolean compassUse)
    {
        this.compassUse = compassUse;
    }

    /**
     * Used only while compassUse is true.
     */
    public void setMagNorth(final float magNorth)
    {
        this.magNorth = magNorth;
    }

    /**
     * 1 and 2 select the arrow drawings in onDraw; any other value leaves only the dial.
     */
    public void setWaypointMode(final int waypointMode)
    {
        this.waypointMode = waypointMode;
    }
}
