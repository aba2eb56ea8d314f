/*
 * Draws a round dial gauge whose needle eases toward a target value, with preset scales chosen by
 * a numeric selection code. All drawing happens in a unit square that is scaled to the shorter
 * side of the view and centred along the longer one. The static face (background wedge, rim, top
 * label, wind ranges, ticks and scale labels) is painted once per size change into a cached
 * bitmap, so face changes appear only after the next size change. Each frame then draws the value
 * and unit text and up to three needles, and steps the needle animation, which keeps calling
 * invalidate until the needle settles. setSelection writes the scale fields, then calls
 * initDrawing and getPrefs, and initDrawing must run after any change to those fields.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.MapPrefs;
import app.log.GeoFormat;
import app.track.RouteCalculator;
import app.files.FileUtils;

import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;

public class GaugeView extends View {

    /**
     * One paint per entry of colors, built by initDrawing only when hasScale is true; the tick
     * loop draws with the first one only.
     */
    public Paint[] tickPaints;
    public Paint needlePaint;
    public Paint valuePaint;
    public Paint unitPaint;

    /**
     * Stroke paint for the progress arc behind the main needle; it is final, so initDrawing
     * configures it in place rather than replacing it.
     */
    public final Paint arcPaint = new Paint();
    public Paint needleLefPaint;
    public Paint needleRightPaint;
    public Paint screwPaint;
    public Paint borderPaint;
    public Paint facePaint;
    public Paint shadowPaint;
    public Paint rimPaint;
    public Bitmap faceBitmap;

    /**
     * Needle sizes and tick inset are fractions of the unit square; a needle of length 0.32
     * reaches from the centre at y 0.5 up to y 0.18.
     */
    public float needleWidth = 0.025f;
    public float needleLength = 0.32f;
    public float tickInset = 0.015f;
    public float minValue = 0f;
    public float maxValue = 100f;
    /**
     * Derived by initDrawing from the scale fields: valueStep is the value span per major tick,
     * and angleStep is degrees per minor tick.
     */
    public float valueStep;
    public float currentValue;
    /**
     * currentValue is what the needle shows; targetValue is where animateNeedle drives it.
     */
    public float targetValue;
    public float angleStep;
    /**
     * Degrees left blank at each end of the dial, split evenly; 40 gives a 280 degree scale.
     */
    public float angleOffset = 0f;
    /**
     * Rotation of the zero tick, (startDegree + angleOffset) mod 360, applied to a needle drawn
     * pointing straight up.
     */
    public float startAngle;

    /*----- Border, rim, face inset -----*/
    public RectF bounds;
    /**
     * Nested rectangles computed by initDrawing in unit-square coordinates, each inset from the
     * one before it.
     */
    public RectF arcBounds;
    public RectF dialBounds;
    public RectF tickBounds;

    public RectF rimBounds;
    public RectF faceBounds;

    /**
     * Insets in unit-square units; initDrawing resets them from hasOuterBorder and hasOuterRim
     * before building the rectangles.
     */
    public float baseInset = 0f;
    public float rimInset = 0.03f;
    public float outerRimWidth = 0.0f;
    public float faceInset = 0f;
    public float innerInset = 0f;

    public RectF baseRect;

    /*----- Colors -----*/
    public static final float[] defaultValues = { 0,10,20,30,40,50,60,70,80,90,100 };
    /**
     * With a single entry, initDrawing creates exactly one tick paint.
     */
    public static final int[] defaultColors = { Color.WHITE };
    public static final int defaultShadowColor = Color.argb(100, 0, 0, 0);
    public static final int borderColor = Color.parseColor("#2288cc");
    public static final int faceColor = Color.parseColor("#333333");
    public static final SimpleDateFormat localTimeFormat = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat utcTimeFormat = new SimpleDateFormat("HH:mm:ss");

    static {
        Color.rgb(190, 215, 123);
        Color.rgb(205, 231, 132);
        Color.argb(40, 255, 254, 187);
        Color.argb(20, 255, 247, 219);
        Color.argb(5, 255, 255, 255);
        // Only the UTC formatter gets a zone; localTimeFormat keeps the JVM default zone.
        utcTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
    }

    public int shadowColor = defaultShadowColor;
    /**
     * Scale breakpoints in ascending order, one per major tick; valueToAngle interpolates between
     * neighbours, and indexed ticks take their labels from here.
     */
    public float[] values = defaultValues;
    public int[] colors = defaultColors;

    /**
     * The dial holds majorTicks * minorTicks steps of angleStep degrees each.
     */
    public int majorTicks = 10;
    public int minorTicks = 5;
    /**
     * Preset code passed to setSelection; getPrefs and onSizeChanged also branch on it.
     */
    public int selection = 0;
    public boolean showArc = true;

    public String topLabel = "";
    public String valueText = "";
    public String unitText = "";

    public int valueTextColor = Color.WHITE;
    public int unitTextColor = Color.WHITE;
    public float valueTextSize = 0.15f;
    public float unitTextSize = 0.1f;
    public boolean showText = true;
    /**
     * When true, tick labels come from values[i / minorTicks] instead of being computed from
     * valueStep.
     */
    public boolean indexedTicks = false;

    /**
     * Maps a value to degrees clockwise from the zero tick: minorTicks * angleStep degrees per
     * segment of values, interpolated linearly inside the segment. With the speed preset
     * (angleStep 35, minorTicks 1), a value of 12 lies between 10 and 15 at index 4, giving 35*4 +
     * 35*0.4 = 154 degrees.
     */
    public final float valueToAngle(float value) {
    	if (!hasScale)return -1;

    	// values outside the scale fall back to the last segment
    	int indexStart = -1;
    	// Stops at the first segment that holds the value, preferring the upper index when the
    	// value equals the segment's upper breakpoint; if none matches, indexStart is left at the
    	// last segment.
    	for (int i=0; i < values.length-1 ; i++) {
    	    indexStart = i;
	        if (value == values[i]) break;
	        if (value == values[i + 1]) {
	            indexStart = i + 1;
	            break;
	        }
	        if ((value > values[i]) && (value < values[i + 1])) break;
    	}
        // Only reached when values has fewer than two entries, so the loop never ran.
        if (indexStart == -1) return 0;
        // Clamps an index pointing at the final breakpoint back to the last segment, with a
        // fraction of 1. The value 30 on the speed scale gives 35*7 + 35*1 = 280.
        if (indexStart >= values.length-1) indexStart = values.length - 2;
        // Out-of-range values extrapolate from the last segment: -5 on the speed scale gives 35*7
        // + 35*(-30/5) = 35.
        float angle = minorTicks * indexStart * angleStep + minorTicks * angleStep * (value - values[indexStart]) / (values[indexStart + 1] - values[indexStart]);

        // make sure angle is between 0 and 360
        angle = angle % 360;
        // Java's remainder keeps the dividend's sign, so a negative result stays negative.
        return angle;
    }

    /**
     * A value of -1 means no animation step is in progress; otherwise it holds the wall-clock time
     * of the last step.
     */
    public long needleLastMoved = -1L;
    public boolean needleInitialized;
    /**
     * When set, each frame snaps currentValue to targetValue with no easing; the compass and
     * direction presets use this.
     */
    public boolean instantMove;
    public float needleVelocity;
    public float needleAcceleration;
    /**
     * setTargetValue clamps to min/max when this or hasScale is true.
     */
    public boolean clampTarget = false;

    /**
     * One step of a spring toward targetValue. Acceleration is 5 times the remaining distance, and
     * position and velocity are advanced with the seconds elapsed since the last step. onDraw
     * calls it every frame, and the invalidate here requests the next frame, so animation
     * continues until the needle is within 0.01 of the target.
     */
    public final void animateNeedle() {
    	if (instantMove) {
    		currentValue = targetValue;
    		return;
    	}

        // Within 0.01 of the target nothing happens, no redraw is requested, and the frame loop
        // ends.
        if (Math.abs(currentValue - targetValue) > 0.01f) {

            // The first step after rest only records the time and recurses once; that recursive
            // call moves nothing, because the elapsed time is near zero and the velocity is
            // whatever was left from before.
            if (-1 != needleLastMoved) {
                // Elapsed time is in seconds, so the velocity is in value units per second.
                float time = (System.currentTimeMillis() - needleLastMoved) / 1000.0f;
                // Sign of the velocity before this step's update; 0 on the first real step, so the
                // settle test below cannot pass then.
                float direction = Math.signum(needleVelocity);
                if (Math.abs(needleVelocity) < 90.0f) {
                    needleAcceleration = 5.0f * (targetValue - currentValue);
                } else {
                    needleAcceleration = 0.0f;
                }

                // The acceleration used is always the spring term set on this line.
                needleAcceleration = 5.0f * (targetValue - currentValue);
                // Position is advanced with the old velocity, then the velocity with the new
                // acceleration. From 0 toward 10 at rest, after 16 ms the velocity becomes
                // 50*0.016 = 0.8, and the position moves only on the next step.
                currentValue += needleVelocity * time;
                needleVelocity += needleAcceleration * time;
                // With a positive direction this passes once the needle is within 0.01 below the
                // target or past it; with a negative direction, once it has passed below the
                // target by more than 0.01. Either way the needle snaps to the target and the
                // state resets to rest.
                if ((targetValue - currentValue) * direction < 0.01f * direction) {
                    currentValue = targetValue;
                    needleVelocity = 0.0f;
                    needleAcceleration = 0.0f;
                    needleLastMoved = -1L;
                } else {
                    needleLastMoved = System.currentTimeMillis();
                }

                invalidate();
            } else {
                // Starts a new animation run by recording the start time.
                needleLastMoved = System.currentTimeMillis();
                animateNeedle();
            }
        }
    }

    /**
     * 0 truncates toward zero (7.9 becomes 7); 1 and any other value give one and two decimals.
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    public static String formatValue(float value, int fmt) {
    	String s = "";
    	if (fmt == 0) s = String.format("%d",(int)value);
    	else if (fmt == 1) s = String.format("%.1f", value);
    	else s = String.format("%.2f", value);
    	return s;
    }

    /**
     * Draws text centred at x 0.5 and y radius in unit space, or along a tick when idx is not -1.
     * The canvas is scaled down by 100 and the text size raised by 100, so the label keeps its
     * size while being laid out in a 100-unit space.
     */
    public final void drawLabel(Canvas canvas, int idx, String label, float radius, Paint textPaint) {
        float textStrokeWidth = textPaint.getTextSize();

    	// save and restore undo the scale and rotation, so callers keep their transform.
    	canvas.save();
        canvas.scale(0.01f, 0.01f);

        float y_offset = 0;
        // idx -1 draws horizontal text with no rotation; the value, unit and top label use this.
        if (idx != -1) {
	    	int middleIndex = values.length/2;
        	// Counter-rotates about the label's own anchor. Added to the tick loop's startAngle +
        	// idx*angleStep, the net turn is 2*startDegree, which is upright for startDegree 0 or
        	// 180. For 90 it is 180, and reversed adds another 180.
        	float angle = startDegree - angleOffset - idx * angleStep;
            if (reversed) angle += 180;

	        canvas.rotate(angle, 100 /2, radius * 100);
	        y_offset = 1.5f;

        }

        // The paint's text size is scaled only for this call and restored right after, so the
        // shared paint is unchanged for the next caller.
        textPaint.setTextSize(textStrokeWidth * 100);
        canvas.drawText(label, 100 /2, radius * 100 + y_offset, textPaint);

        textPaint.setTextSize(textStrokeWidth);
        canvas.restore();
    }


    /*-----*/
    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initDrawing();
    }

    // true leaves out the extra closing tick
    public final void setExtraTicks(boolean t) {
    	extraTickIndex = t ? 0 : 1;
    }

    public boolean hasOuterBorder = true;
    public boolean hasOuterRim = false;
    public boolean hasScale = true;


    /**
     * Format code passed to formatValue for the centre value text.
     */
    public int valueFormat = 1;
    /**
     * Added to majorTicks * minorTicks in the tick loop: 1 draws the closing tick at the end of
     * the scale, 0 leaves it out.
     */
    public int extraTickIndex = 1;

    /**
     * Dial rotation in degrees, as used by startAngle, the arc and the face wedge; 180 places the
     * zero tick at the bottom before angleOffset is applied.
     */
    public float startDegree = 180f;
    /**
     * Only affects drawLabel, turning tick labels a further 180 degrees.
     */
    public boolean reversed = false;
    /**
     * A value of -1 hides the marker or secondary needle, so a reading of exactly -1 is never
     * shown by them.
     */
    public float markerValue = -1;
    public float secondaryValue = -1;

    /**
     * Rebuilds geometry, paths and paints from the current flags (hasOuterBorder, hasOuterRim,
     * hasScale, colors, showNeedle, showText) and derives startAngle, valueStep and angleStep. Any
     * later change to those fields needs another call.
     */
    public final void initDrawing() {

        // Shadow layers are set on path, line and text paints, which Android renders reliably only
        // in software layers.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        baseInset = 0.00f;
        rimInset = hasOuterBorder ? 0.03f : 0f;
        outerRimWidth = !hasOuterRim ? 0.0f : 0.03f;
        faceInset = 0;
        innerInset = 0;

        final float height = 1;
        final float width = 1;

        // All shapes live in a 1 x 1 square that onDraw and onSizeChanged scale to pixels.
        baseRect = new RectF(0, 0, width, height);
        // With a border and no rim, the chain is bounds 0.015 to 0.985, rimBounds 0.045 to 0.955,
        // dialBounds 0.03 to 0.97, and tickBounds 0.045 to 0.955.
        bounds = new RectF(baseRect.left + baseInset + 0.015f,
                baseRect.top + baseInset + 0.015f,
                baseRect.right - baseInset - 0.015f,
                baseRect.bottom - baseInset - 0.015f);

        arcBounds = new RectF(bounds.left + 0.01f, bounds.top + 0.01f, bounds.right - 0.01f, bounds.bottom - 0.01f);
        rimBounds = new RectF(bounds.left + rimInset, bounds.top + rimInset,
                bounds.right - rimInset, bounds.bottom - rimInset);

        faceBounds = new RectF(rimBounds.left + outerRimWidth, rimBounds.top + outerRimWidth,
                rimBounds.right - outerRimWidth, rimBounds.bottom - outerRimWidth);

        RectF faceBounds = new RectF(this.faceBounds.left + innerInset, this.faceBounds.top + innerInset,
                this.faceBounds.right - innerInset, this.faceBounds.bottom - innerInset);

        // dialBounds grows faceBounds by 0.015 on each side, so the face disc reaches slightly
        // past the rim inset.
        dialBounds = new RectF(this.faceBounds.left + faceInset - 0.015f, this.faceBounds.top + faceInset - 0.015f,
                this.faceBounds.right - faceInset + 0.015f, this.faceBounds.bottom - faceInset + 0.015f);

        // tick bounds
        tickBounds = new RectF(dialBounds.left + tickInset, dialBounds.top + tickInset, dialBounds.right - tickInset, dialBounds.bottom - tickInset);

        shadowPaint = new Paint();
        shadowPaint.setFilterBitmap(true);

        getDefaultOuterShadowPaint();
        borderPaint = getDefaultOuterBorderPaint();

        if (hasOuterRim)
        	rimPaint = getDefaultOuterRimPaint();

        if (hasScale) {
            // The number of tick paints follows colors.length.
            int nTickPaints = colors.length;
            tickPaints = new Paint[nTickPaints];

            for (int i=0;i < nTickPaints;i++) {
            	tickPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            	tickPaints[i].setColor(colors[i]);
            	tickPaints[i].setStyle(Paint.Style.STROKE);
            	tickPaints[i].setStrokeWidth(0.005f);
            	tickPaints[i].setTextSize(0.05f);
            	tickPaints[i].setTypeface(Typeface.SANS_SERIF);
            	tickPaints[i].setTextAlign(Paint.Align.CENTER);

                tickPaints[i].setShadowLayer(0.005f, 0.002f, 0.002f, shadowColor);
            }
        }

        if (showNeedle) {

	        // The main needle is two half-wedges from the centre up to needleLength, 0.025 wide at
	        // the base and 0.0025 at the tip, drawn with separate paints so each side can take its
	        // own shadow.
	        Path needleLeftPath = leftNeedlePath = new Path();
	        needleLeftPath.moveTo(0.5f, 0.5f);
	        needleLeftPath.lineTo(0.5f - needleWidth, 0.5f);
	        needleLeftPath.lineTo(0.4975f, 0.5f - needleLength);
	        needleLeftPath.lineTo(0.5f, 0.5f - needleLength);
	        needleLeftPath.lineTo(0.5f, 0.5f);
	        needleLeftPath.lineTo(0.5f - needleWidth, 0.5f);

	        Path needleRightPath = rightNeedlePath = new Path();
	        needleRightPath.moveTo(0.5f, 0.5f);
	        needleRightPath.lineTo(needleWidth + 0.5f, 0.5f);
	        needleRightPath.lineTo(0.5025f, 0.5f - needleLength);
	        needleRightPath.lineTo(0.5f, 0.5f - needleLength);
	        needleRightPath.lineTo(0.5f, 0.5f);
	        needleRightPath.lineTo(needleWidth + 0.5f, 0.5f);

	        // The tail pair repeats the wedge at two thirds of the length and is used for the
	        // secondary needle.
	        Path rightTail = rightTailPath = new Path();
	        rightTail.moveTo(0.5f, 0.5f);
	        rightTail.lineTo(0.5f - needleWidth, 0.5f);
	        rightTail.lineTo(0.4975f, 0.5f - needleLength / 3 * 2);
	        rightTail.lineTo(0.5f, 0.5f - needleLength / 3 * 2);
	        rightTail.lineTo(0.5f, 0.5f);
	        rightTail.lineTo(0.5f - needleWidth, 0.5f);

	        Path leftTail = leftTailPath = new Path();
	        leftTail.moveTo(0.5f, 0.5f);
	        leftTail.lineTo(needleWidth + 0.5f, 0.5f);
	        leftTail.lineTo(0.5025f, 0.5f - needleLength / 3 * 2);
	        leftTail.lineTo(0.5f, 0.5f - needleLength / 3 * 2);
	        leftTail.lineTo(0.5f, 0.5f);
	        leftTail.lineTo(needleWidth + 0.5f, 0.5f);


	        needleLefPaint = getDefaultNeedleLeftPaint();
	        needleRightPaint = getDefaultNeedleRightPaint();
	        screwPaint = getDefaultNeedleScrewPaint();
	        getDefaultNeedleScrewBorderPaint();
	        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        needlePaint.setColor(Color.parseColor("#3399dd"));
	        needlePaint.setStrokeWidth(0.0025f);
        }

        /*----- text Paints -----*/

        if (showText) {
        	valuePaint = getDefaultTextValuePaint();
        	unitPaint = getDefaultTextUnitPaint();
        }

        /*----- Fill the canvas with the current color -----*/
        facePaint = getDefaultFacePaint();

        getDefaultFaceBorderPaint();
        getDefaultFaceShadowPaint();

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.parseColor("#3399dd"));
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(0.015f);

        if (hasScale) {
	        // Example: the speed preset (startDegree 180, angleOffset 40, 8 major ticks, 1 minor
	        // tick) gives startAngle 220 and angleStep 280/8 = 35.
	        startAngle = (startDegree + angleOffset) % 360;
	        valueStep = (maxValue - minValue) / majorTicks;
	        angleStep = (360 - 2.0f * angleOffset) / (majorTicks * minorTicks);
        }
    }

    /**
     * Draws the cached face bitmap, then the text and needles in unit coordinates. It ends with an
     * animation step, which requests the next frame until the needle rests. Text, needles and
     * animation run only when hasScale is true.
     */
    @Override
    public final void onDraw(Canvas canvas) {

        // The bitmap is drawn before the canvas is scaled, because it was rendered at full pixel
        // size with its own centring.
        if (faceBitmap != null)
            canvas.drawBitmap(faceBitmap, 0, 0, shadowPaint);

        /*----- Scale to a unit square centered in the view -----*/
        float scale = Math.min(getWidth(), getHeight());
        // One unit becomes the shorter side in pixels.
        canvas.scale(scale, scale);

        // The translate runs after the scale, so offsets are in units. A 400 x 300 view gives
        // scale 300 and dx (400 - 300) / 2 / 300 = 0.167, which centres the square horizontally.
        float dx = scale == getHeight() ? (getWidth() - scale) / 2 / scale : 0;
        float dy = scale == getWidth() ? (getHeight() - scale) / 2 / scale : 0;
        canvas.translate(dx, dy);


        if (hasScale) {
            if (showText) {
	            // A non-empty valueText replaces the formatted currentValue.
	            String sp = !TextUtils.isEmpty(valueText) ? valueText : formatValue(currentValue, valueFormat);
	            float width = valuePaint.measureText(sp);

	            String su = unitText;
	            if (!TextUtils.isEmpty(su)) unitPaint.measureText(su);

	            drawLabel(canvas, -1, sp, 0.70f, valuePaint);
	            if (!TextUtils.isEmpty(su)) drawLabel(canvas, -1, su, 0.80f,unitPaint);
            }

            /*----- draw marker needle -----*/
	        if (showNeedle) {
	            // Needles appear only after needleInitialized is set by setTargetValue,
	            // setShowRangeValues or state restore.
	            if (needleInitialized && markerValue != -1) {
	            	float angle = valueToAngle(markerValue);
	                canvas.save();
	                canvas.rotate(startAngle + angle, 0.5f, 0.5f);
	                setNeedleShadowPosition(angle);
	                canvas.drawPath(leftNeedlePath, needlePaint);
	                canvas.drawPath(rightNeedlePath, needlePaint);
	                canvas.drawLine(0.5f, 0.5f, 0.5f, 0.5f - needleLength / 3 * 2, screwPaint);
	                canvas.restore();
	            }

	            /*----- draw secondary needle -----*/
	            if (needleInitialized && secondaryValue != -1) {
	            	float secondaryValueAngle = valueToAngle(secondaryValue);
	                canvas.save();
	                canvas.rotate(startAngle + secondaryValueAngle, 0.5f, 0.5f);
	                setNeedleShadowPosition(secondaryValueAngle);
	                canvas.drawPath(leftTailPath, needleLefPaint);
	                canvas.drawPath(rightTailPath, needleRightPaint);
	                canvas.drawLine(0.5f, 0.5f, 0.5f, 0.5f - needleLength / 3 * 2, screwPaint);
	                canvas.restore();
	            }

	            /*----- draw needle -----*/
	            if (needleInitialized) {
	                // The main needle is drawn last, so it sits above the marker and secondary
	                // needles.
	                float angle = valueToAngle(currentValue);
	                if (showArc) {
	                	arcPaint.setShader(null);
	        	    	// The arc lags the needle by 2 degrees; for startDegree 0 or 180 its start
	        	    	// lines up with the zero tick in drawArc's clockwise-from-3-o'clock
	        	    	// angles. It is skipped when the angle is exactly 0 or 240.
	        	    	if (angle != 0 && angle != 240)
	        	    		canvas.drawArc(arcBounds, 270 - startDegree + angleOffset - 2, angle, false, arcPaint);
	                }

	                // The shadow paints are shared, so setNeedleShadowPosition must run right
	                // before each needle's paths are drawn.
	                canvas.save();
	                canvas.rotate(startAngle + angle, 0.5f, 0.5f);
	                setNeedleShadowPosition(angle);
	                canvas.drawPath(leftNeedlePath, needleLefPaint);
	                canvas.drawPath(rightNeedlePath, needleRightPaint);
	                canvas.drawLine(0.5f, 0.5f, 0.5f, 0.5f - needleLength, screwPaint);
	                canvas.restore();
	            }

	            /*----- draw hub -----*/
	            canvas.drawCircle(0.5f, 0.5f, 0.04f, screwPaint);
	        }

	        // This call drives the animation; without it, a changed target would never move the
	        // needle.
	        animateNeedle();

        }

    }

    /**
     * Moves the shadow to one half of the needle: for angles strictly between 180 and 360 the left
     * half gets it, otherwise the right half. A radius of 0 clears the other half's shadow.
     */
    private void setNeedleShadowPosition(float angle) {
        if (angle > 180 && angle < 360) {
            needleRightPaint.setShadowLayer(0, 0, 0, Color.BLACK);
            needleLefPaint.setShadowLayer(0.01f, -0.005f, 0.005f, Color.argb(127, 0, 0, 0));
        } else {
            needleLefPaint.setShadowLayer(0, 0, 0, Color.BLACK);
            needleRightPaint.setShadowLayer(0.01f, 0.005f, -0.005f, Color.argb(127, 0, 0, 0));
        }
    }

    /*-----*/
    public Path leftNeedlePath;
    public Path rightNeedlePath;
    public Path rightTailPath;
    public Path leftTailPath;

    /**
     * Width and height are chosen independently, so the view can be non-square; onDraw and
     * onSizeChanged centre the unit square.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int chosenWidth = chooseDimension(widthMode, widthSize);
        int chosenHeight = chooseDimension(heightMode, heightSize);

        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    /**
     * AT_MOST and EXACTLY both take the offered size in full; UNSPECIFIED falls back to 300 px.
     */
    private int chooseDimension(int mode, int size) {
        if (mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.EXACTLY) {
            return size;
        } else { // (mode == View.MeasureSpec.UNSPECIFIED)
            return getDefaultDimension();
        }
    }

    // in case there is no size specified
    private int getDefaultDimension() {
        return 300;
    }

    public Paint getDefaultNeedleScrewBorderPaint() {
        Paint needleScrewBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needleScrewBorderPaint.setStyle(Paint.Style.STROKE);
        needleScrewBorderPaint.setColor(Color.TRANSPARENT);
        needleScrewBorderPaint.setStrokeWidth(0.005f);
        return needleScrewBorderPaint;
    }

    public Paint getDefaultNeedleScrewPaint() {
        Paint needleScrewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needleScrewPaint.setColor(Color.GRAY);
        needleScrewPaint.setStrokeWidth(0.0025f);
        return needleScrewPaint;
    }

    public Paint getDefaultNeedleRightPaint() {
        Paint needleRightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needleRightPaint.setColor(Color.RED);
        return needleRightPaint;
    }

    public Paint getDefaultNeedleLeftPaint() {
        Paint needleLefPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needleLefPaint.setColor(Color.RED);
        return needleLefPaint;
    }

    public Paint getDefaultFaceShadowPaint() {
        Paint faceShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        faceShadowPaint.setStyle(Paint.Style.STROKE);
        faceShadowPaint.setColor(borderColor);
        faceShadowPaint.setStrokeWidth(0.03f);
        return faceShadowPaint;
    }

    public Paint getDefaultFacePaint() {
        Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
        fp.setColor(faceColor);
        return fp;
    }

    public Paint getDefaultFaceBorderPaint() {
        Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
        fp.setStyle(Paint.Style.STROKE);
        fp.setColor(borderColor);
        fp.setStrokeWidth(0.02f);
        return fp;
    }

    public Paint getDefaultOuterShadowPaint() {
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(borderColor);
        shadowPaint.setStrokeWidth(1);
        return shadowPaint;
    }

    private Paint getDefaultInnerRimBorderDarkPaint() {
        Paint rimBorderDarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rimBorderDarkPaint.setStyle(Paint.Style.STROKE);
        rimBorderDarkPaint.setColor(borderColor);
        rimBorderDarkPaint.setStrokeWidth(1);
        return rimBorderDarkPaint;
    }

    private Paint getDefaultInnerRimPaint() {
        Paint rimInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rimInnerPaint.setStyle(Paint.Style.STROKE);
        rimInnerPaint.setColor(borderColor);
        rimInnerPaint.setStrokeWidth(1);
        return rimInnerPaint;
    }

    private Paint getDefaultInnerRimBorderLightPaint() {
        Paint rimBorderLightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rimBorderLightPaint.setStyle(Paint.Style.STROKE);
        rimBorderLightPaint.setColor(borderColor);
        rimBorderLightPaint.setStrokeWidth(1);
        return rimBorderLightPaint;
    }

    /**
     * Solid white fill for the face wedge that onSizeChanged draws into bounds.
     */
    private Paint getDefaultOuterBorderPaint() {
        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(Color.WHITE);
        return borderPaint;
    }

    /**
     * The colour and alpha are set at draw time in onSizeChanged for each rim segment.
     */
    public Paint getDefaultOuterRimPaint() {
        Paint rp = new Paint(Paint.ANTI_ALIAS_FLAG);
        // specialized paint used for shaders
        rp.setFilterBitmap(true);
        return rp;
    }

    public Paint getDefaultTextUnitPaint() {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setColor(unitTextColor);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeWidth(0.005f);
        textPaint.setTextSize(unitTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.SANS_SERIF);

        textPaint.setShadowLayer(0.01f, 0.002f, 0.002f, shadowColor);
        return textPaint;
    }

    public Paint getDefaultTextValuePaint() {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setColor(valueTextColor);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeWidth(0.005f);
        textPaint.setTextSize(valueTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setShadowLayer(0.01f, 0.002f, 0.002f, shadowColor);
        return textPaint;
    }


    public boolean showNeedle = true;
    public boolean showRangeValues = true;
    /**
     * Also marks the needles as initialized, so they are drawn even before any target is set.
     */
    public void setShowRangeValues(boolean t) {
    	showRangeValues = t;
    	needleInitialized = true;
    	invalidate();
    }


    /**
     * Restores the needle state of this view from the given Bundle.
     *
     * @param in the Bundle containing the view's previous state
     */
    @Override
    public final void onRestoreInstanceState(Parcelable in) {
        // Expects the Bundle produced by onSaveInstanceState; any other Parcelable fails this
        // cast.
        Bundle b = (Bundle) in;
        super.onRestoreInstanceState(b.getParcelable("superState"));
        needleInitialized = b.getBoolean("needleInitialized");
        needleVelocity = b.getFloat("needleVelocity");
        needleAcceleration = b.getFloat("needleAcceleration");
        // The restored timestamp is kept, so the next animation step measures elapsed time from
        // it.
        needleLastMoved = b.getLong("needleLastMoved");
        currentValue = b.getFloat("currentValue");
        targetValue = b.getFloat("targetValue");

    }

    /**
     * Saves the needle state of this view into a Bundle and returns this Bundle.
     *
     * @return A Bundle containing this view's dynamic state.
     */
    @Override
    public final Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle b = new Bundle();
        b.putParcelable("superState", superState);

        b.putBoolean("needleInitialized", needleInitialized);
        b.putFloat("needleVelocity", needleVelocity);
        b.putFloat("needleAcceleration", needleAcceleration);
        b.putLong("needleLastMoved", needleLastMoved);
        b.putFloat("currentValue", currentValue);
        b.putFloat("targetValue", targetValue);
        return b;
    }

    /**
     * Sets the value the needle eases toward and requests a redraw, which starts the animation
     * loop. Because hasScale defaults to true, clamping is the usual path: 200 on the apparent
     * wind scale becomes 180.
     */
    public void setTargetValue(float value) {
        if (clampTarget || hasScale) {
            if (value < minValue) {
                targetValue = minValue;
            } else if (value > maxValue) {
                targetValue = maxValue;
            } else {
                targetValue = value;
            }
    	}
    	else {
    		targetValue = value;
    	}

        needleInitialized = true;
        invalidate();
    }

    public void setTextUnit(String unit) {
    	unitText = unit;
    }


	public int speedFormat;
	public int altFormat;
	public int depthMeasure;
	public int windFormat;

  /**
   * Applies one of the preset scales 500 to 510. Fields a case does not set keep their previous
   * values, so switching codes can carry over angleOffset, minValue, reversed or instantMove from
   * an earlier preset. Unknown codes only reload preferences and leave the geometry untouched.
   */
  public void setSelection(int sel) {
  	selection = sel;

  	boolean smallScreen = FileUtils.isSmallScreen(AFTrack.getAppContext());
  	switch (selection) {

  	case 500: // Speed
  		angleOffset=40; startDegree=180;
  		setExtraTicks(false);
  		minValue=0;
  		minorTicks=1;
  		majorTicks=8;
  		showNeedle = true;
  		hasOuterBorder = true;
  		hasOuterRim = false;
  		showText = true;
  		hasScale = true;
  		clampTarget = true;
  		unitTextSize = 0.08f;
  		valueTextSize = 0.15f;
  		showArc = false;
  		indexedTicks = true;

  		// The small-screen speed scale ends at 30 instead of 150; both have 9 breakpoints for 8
  		// major ticks of 35 degrees.
  		if (smallScreen) {
    		values = new float[]{0,2,4,6,10,15,20,25,30};
    		maxValue=30;
  		}
  		else {
    		values = new float[]{0,2,4,6,10,20,50,100,150};
    		maxValue=150;
  		}
  		break;
  	case 501: // Direction
  		setShowRangeValues(true);
  		setExtraTicks(false);
  		startDegree = 0.0f;
  		// Twelve 30-degree segments with 3 minor ticks give 36 ticks of 10 degrees when
  		// angleOffset is 0; 45 then maps to 3*1*10 + 30*0.5 = 45 degrees.
  		values = new float[]{0,30,60,90,120,150,180,210,240,270,300,330,360};
  		maxValue=360;
  		minorTicks=3;
  		majorTicks=12;
  		showText = true;
  		showArc = false;
  		indexedTicks = false;
  		instantMove = true;
  		break;
  	case 502: // Altitude
  		setShowRangeValues(true);
  		setExtraTicks(true);
  		startDegree = 0.0f;
  		values = new float[]{0,1,2,3,4,5,6,7,8,9,10};
  		minValue = 0;
  		maxValue = 10;
  		minorTicks=5;
  		majorTicks=10;
  		showText = true;
  		showArc = false;
  		indexedTicks = false;
  		valueFormat = 0;
  		break;
  	case 506: // Depth
  		setShowRangeValues(true);
  		setExtraTicks(true);
  		startDegree = 0.0f;
  		values = new float[]{0,1,2,3,4,5,6,7,8,9,10};
  		minValue = 0;
  		maxValue = 10;
  		minorTicks=5;
  		majorTicks=10;
  		showText = true;
  		showArc = false;
  		indexedTicks = false;
  		valueFormat = 1;
  		break;
  	case 507: // Compass
  		setShowRangeValues(true);
  		setExtraTicks(false);
  		startDegree = 0.0f;
  		values = new float[]{0,30,60,90,120,150,180,210,240,270,300,330,360};
  		maxValue=360;
  		minorTicks=3;
  		majorTicks=12;
  		hasOuterBorder = true;
  		hasOuterRim = false;
  		showText = true;
  		showArc = false;
  		indexedTicks = false;
  		instantMove = true;
  		break;
  	case 508: // STW
  		setExtraTicks(false);
  		startDegree = 180;
  		angleOffset = 40;

  		values = new float[]{0,2,4,6,10,15,20,25,30};
  		maxValue=30;
  		minValue=0;
  		minorTicks=1;
  		majorTicks=8;
  		showNeedle = true;
  		hasOuterBorder = true;
  		hasOuterRim = false;
  		showText = true;
  		hasScale = true;
  		clampTarget = true;
  		showArc = false;
  		indexedTicks = true;
  		break;

  	case 509: // True Wind
  		setShowRangeValues(true);
  		setExtraTicks(false);
  		startDegree = 0;

  		values = new float[]{0,30,60,90,120,150,180,210,240,270,300,330,360};
  		maxValue=360;
  		minorTicks=3;
  		majorTicks=12;
  		showText = true;
  		showArc = false;
  		indexedTicks = false;

  		break;

  	case 510: // Apparent Wind
  		setShowRangeValues(true);
  		setExtraTicks(false);
  		startDegree = 180;
  		values = new float[]{-180, -150, -120, -90, -60,-30,0,30,60,90,120,150,180 };
  		minValue = -180;
  		maxValue = 180;

  		minorTicks=3;
  		majorTicks=12;
  		hasOuterBorder = false;
  		hasOuterRim = true;
  		showText = true;
  		showArc = false;
  		indexedTicks = true;
  		break;
  	case 504: // Time
  	case 503:
  		setShowRangeValues(true);
  		setExtraTicks(false);
  		startDegree = 0.0f;
  		values = new float[]{0,1,2,3,4,5,6,7,8,9,10,11,12};
  		minValue = 0;
  		maxValue = 12;
  		minorTicks=5;
  		majorTicks=12;
  		showText = true;
  		showArc = false;
  		indexedTicks = false;

  		valueTextSize = 0.12f;
  		unitTextSize = 0.06f;
  		initDrawing();
  		getPrefs();
  		// Time presets return early, keeping their smaller text sizes instead of the shared sizes
  		// applied after the switch.
  		return;

  	case 505: // Vario
  		setExtraTicks(false);
  		startDegree = 90.0f;
  		angleOffset = 40;

  		// Twenty units over 280 degrees: angleStep is 28 and 0 sits at index 5, 140 degrees from
  		// the zero tick.
  		values = new float[]{ -10,-8,-6,-4,-2, 0, 2,4,6,8,10};
  		minValue = -10;
  		maxValue = 10;

  		minorTicks=1;
  		majorTicks=10;
  		showText = true;
  		showArc = false;
  		indexedTicks = true;

  		reversed = true;
  		break;

  	default:
  		getPrefs();
  		return;
  	}

  	// Overrides any text size set inside a case, so every preset except time ends with 0.15 and
  	// 0.08.
  	valueTextSize = 0.15f;
  	unitTextSize = 0.08f;
  	initDrawing();
  	getPrefs();
	}

  /**
   * Caches the display units from preferences, then sets topLabel and unitText for the current
   * selection. unitText is picked from a resource array by the stored preference index, so that
   * index must be within the array.
   */
  public void getPrefs() {
  	GPSPrefs.getLocFormat(AFTrack.getAppContext());
  	speedFormat = GPSPrefs.getSpeedFormat(AFTrack.getAppContext());
  	altFormat = GPSPrefs.getAltMeasure(AFTrack.getAppContext());
  	GPSPrefs.getTimeFormat(AFTrack.getAppContext());
  	depthMeasure = GPSPrefs.getDepthMeasure(AFTrack.getAppContext());
  	windFormat = MapPrefs.getWindSpeedUnit(AFTrack.getAppContext());

  	boolean smallScreen = FileUtils.isSmallScreen(AFTrack.getAppContext());
  	// In the layout editor the labels keep their current values.
  	if (isInEditMode())return;
  	Resources r = AFTrack.getAppContext().getResources();
		switch (selection) {

		case 500:
			topLabel = smallScreen ? "SOG":"Speed";
			unitText = r.getStringArray(de.dortetia.aftrack.lite.R.array.entryvalues_list_speedformat)[speedFormat];
			break;
		case 501:
			topLabel = (smallScreen) ? "COG":"Direction";
			unitText = "";
			break;
		case 502:
			topLabel = "Altitude";
			unitText = r.getStringArray(de.dortetia.aftrack.lite.R.array.entryvalues_list_altmeasure)[altFormat];
			break;
		case 503:
			topLabel = "";
			unitText = "";
			return;
		case 504:
			topLabel = "";
			unitText = "UTC";
			break;

		case 505:
			topLabel = "Vario";
			unitText = r.getStringArray(de.dortetia.aftrack.lite.R.array.entryvalues_list_altmeasure)[altFormat];
			break;
		case 506:
			topLabel = "Depth";
			unitText = r.getStringArray(de.dortetia.aftrack.lite.R.array.entryvalues_list_depthmeasure)[depthMeasure];
			break;

		case 507:
			topLabel = "Compass";
			unitText = "";
			// The label becomes CTW while the GPS tracker reports hasRate.
			if(AFTrack.getGpsTracker().hasRate)
				topLabel = "CTW";
			break;

		case 508:
			topLabel = "STW";
			unitText =  r.getStringArray(de.dortetia.aftrack.lite.R.array.entryvalues_list_speedformat)[speedFormat];
			break;

		case 509:
			topLabel = "True Wind";
			unitText =  r.getStringArray(de.dortetia.aftrack.lite.R.array.entryvalues_list_windspeedformat)[windFormat];
			break;

		case 510:
			topLabel = "App Wind";
			unitText =  r.getStringArray(de.dortetia.aftrack.lite.R.array.entryvalues_list_windspeedformat)[windFormat];
			break;

		default:
			break;
		}
	}

	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * Rebuilds the cached face bitmap at the new size, using the same centring as onDraw. Labels,
	 * ticks and ranges changed later stay stale until the next size change.
	 */
	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The old bitmap is recycled before being replaced, and stays null if the view has zero
		// width.
		if (faceBitmap != null) {
			faceBitmap.recycle();
			faceBitmap = null;
		}
		if (getWidth() == 0) return;

		// create the buffer
		faceBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(faceBitmap);

		float scale = Math.min(getWidth(), getHeight());
		c.scale(scale, scale);

		float dx = scale == getHeight() ? (getWidth() - scale) / 2 / scale : 0;
		float dy = scale == getWidth() ? (getHeight() - scale) / 2 / scale : 0;
		c.translate(dx, dy);

		// Fills a pie wedge spanning the scale plus 2 degrees at each end. For the speed preset it
		// starts at -90 + 180 + 40 - 2 = 128 and sweeps 360 - 80 + 4 = 284 degrees.
		c.drawArc(bounds, -90 + startDegree + angleOffset - 2, 360 - (2 * angleOffset) + 4, true, borderPaint);

		final int redColor  = Color.RED;
		final int greenColor  = Color.GREEN;
		// Two 70-degree segments meet at the top (270 in drawArc angles): red from 200 and green
		// to 340. Only the apparent wind preset enables the rim.
		if (hasOuterRim) {

			/*----- draw red part of rim -----*/
			rimPaint.setColor(redColor);
			rimPaint.setAlpha(200);
			c.drawArc(rimBounds, 200, 70, true, rimPaint);

			/*----- draw the green part of rim -----*/
			rimPaint.setColor(greenColor);
			rimPaint.setAlpha(200);
			c.drawArc(rimBounds, 270, 70, true, rimPaint);
		}

		// A FILL paint over a full 360-degree sweep paints the whole face disc.
		c.drawArc(dialBounds, 0, 360, false, facePaint);

		// Needs unitPaint, which initDrawing creates only when showText is true.
		if (!TextUtils.isEmpty(topLabel)){
			drawLabel(c, -1, topLabel, 0.40f, unitPaint); // top
		}

		if (!hasScale)return;

		/*----- Draw the wind ranges -----*/
		if (selection == 510)  {

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.parseColor("#3399dd"));
			paint.setStrokeWidth(0.01f);

			// Two angles from RouteCalculator, each drawn as a pair of radial lines mirrored about
			// the top of the dial; a value of 0 or less draws no pair.
			float awd = (float) AFTrack.getGpsTracker().targetBearing;
			float aws = (float) AFTrack.getGpsTracker().targetSpeed;

			awd = RouteCalculator.getPolarAngle(aws);
			aws = RouteCalculator.getPolarSpeed(aws);

			if (awd > 0) {
				c.save();
				// A downward line turned by 180 - a points a degrees left of the top, and the
				// extra turn of 2a mirrors it to a degrees right. With startDegree 180, the top is
				// where 0 falls on the -180 to 180 scale.
				c.rotate(startDegree - awd, 0.5f, 0.5f);
				c.drawLine(0.5f, 0.5f, 0.5f, 0.97f, paint);
				c.rotate(awd*2, 0.5f, 0.5f);
				c.drawLine(0.5f, 0.5f, 0.5f, 0.97f, paint);
				c.restore();
			}

			if (aws > 0) {
				c.save();
				c.rotate(startDegree - aws, 0.5f, 0.5f);
				c.drawLine(0.5f, 0.5f, 0.5f, 0.97f, paint);
				c.rotate(aws*2, 0.5f, 0.5f);
				c.drawLine(0.5f, 0.5f, 0.5f, 0.97f, paint);
				c.restore();
			}
		}

		/*----- Draw the hash mark ticks -----*/
		c.save();
		c.rotate(startAngle, 0.5f, 0.5f);

		// Example: the altitude preset has 10 * 5 + 0 = 50 ticks; the direction preset has 12 * 3
		// + 1 = 37, and the last one lands on the first.
		int ticks = majorTicks * minorTicks + extraTickIndex; // the extra tick is for the wrap around

		float length1 = 0.045f, length2 = 0.09f;

		for (int i = 0; i < ticks; i++) {
			float top = tickBounds.top;
			float r1 = top + length1;
			float r2 = top + length2;

			float val = 0;
			// Indexed ticks beyond the end of values are labelled 0; otherwise the value grows by
			// valueStep / minorTicks per tick, 0.2 for altitude.
			int valIndex = indexedTicks ? i / minorTicks : i;
			if (indexedTicks) {
				val = (valIndex >= values.length) ? 0 : values[valIndex];
			}
			else {
				val = valIndex * (valueStep / minorTicks);
			}

			Paint paint = tickPaints[0];

			// A label goes only where the value is a multiple of maxValue / majorTicks, and only
			// on every minorTicks-th tick.
			float mod = (val) % (maxValue / majorTicks);
			if (minorTicks==1) mod = 0;	// for a single minor tick we want full text values

			// Removes the first label when the closing tick is drawn on a full circle, so the
			// direction scale shows 360 rather than 0 at the top.
			boolean offset0 = extraTickIndex == 1 && i == 0 && angleOffset == 0;
			if (offset0)mod = -1;

			paint.setStrokeWidth(0.01f);
			paint.setColor(Color.WHITE);
			// Every tick gets a short stroke from 0.015 above the tick bounds to 0.02 below them;
			// labelled ticks add a second stroke below.
			c.drawLine(0.5f, top-0.015f, 0.5f, r2-0.07f, paint);

			paint.setStyle(Paint.Style.FILL);
			// The paint's stroke width and colour are reset on each pass, since the same paint is
			// used for both strokes and the label.
			if (showRangeValues && mod == 0 && (i%minorTicks==0)) {
				drawLabel(c, i, formatValue(val, 0), r2, paint);
				paint.setStrokeWidth(0.01f);
				paint.setColor(Color.WHITE);
				c.drawLine(0.5f, top, 0.5f, r1, paint);
			}

			// The rotations accumulate, so tick i sits at startAngle + i * angleStep, which
			// matches valueToAngle for indexed and evenly spaced scales.
			c.rotate(angleStep, 0.5f, 0.5f);
		}
		c.restore();

	}

}
