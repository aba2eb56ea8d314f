package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.MapPrefs;
import app.files.FileUtils;
import app.log.GeoFormat;
import app.track.GpsTracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

public class ProfileDirectonSpeedView extends androidx.appcompat.widget.AppCompatImageView {

    // current value shown in the header
    public double currentValue;

    /**
     * Raw chart mode from preferences, mapped to displayMode in getPrefs.
     */
    public int mode;

    public int pointIndex;
    /**
     * The bottom label shows currentTime - startTime in milliseconds.
     */
    public long currentTime;

    // the background paint
    public Paint backgroundPaint = new Paint();

    // the width of the view
    public int width;
    // the height of the view
    public int height;
    // half of the height minus 10
    public int radius;

    // paint for the chart line and the average line
    public final Paint linePaint = new Paint();

    // general text paint
    public Paint textPaint;

    /**
     * Top left cell of a 9x9 grid, set in onSizeChanged.
     */
    public final Rect bounds = new Rect();

    // green fill paint
    public Paint greenFillPaint;
    // light gray fill paint
    public Paint fillPaint;
    // red fill paint
    public Paint redFillPaint;
    // blue stroke paint for the secondary wind speed line
    public Paint blueStrokePaint;
    // yellow stroke paint
    public Paint yellowStrokePaint;
    // yellow fill paint
    public Paint yellowFillPaint;
    // main paint
    public Paint accentPaint;
    // stroke paint
    public Paint strokePaint;

    // text paints for the header value and the labels
    public final Paint largeTextPaint = new Paint(), smallTextPaint = new Paint();
    /**
     * Text size plus 1 px, used as the line height.
     */
    public float largeTextHeight, smallTextHeight;

    // chart paths
    public final Path mainPath = new Path();
    /**
     * Reset on every draw and stroked with accentPaint.
     */
    public final Path overlayPath = new Path();
    /**
     * Holds the secondary series in mode 6 and is stroked blue.
     */
    public final Path extraPath = new Path();

    // 1 when the chart is drawn rotated by 90 degrees
    public int rotated = 0;

    /**
     * Replaced by the current tracker on every draw.
     */
    public GpsTracker display;
    public long startTime;

    // speed unit format
    public int speedPrecision;

    // value range for the speed and wind speed charts
    public int minValue, maxValue;

    // number of points of the last drawn chart
    public int pointCount;

    /**
     * Left inset of the chart in pixels. The chart starts at x = 48.
     */
    public final int margin = 40;
    /**
     * Upper end of the direction scale, set in getPrefs.
     */
    public float scaleMax;
    public float scaleMin;
    /**
     * Subtracted from the scale ends only for the scale labels.
     */
    public float scaleOffset;

    /**
     * The chart series. At least two entries are needed to draw anything.
     */
    public Object[] values;
    // secondary series drawn in the wind speed mode
    public Object[] secondaryValues;
    /**
     * Drawn as a horizontal line and shown in the labels. Mode 2 and 6 read it on the
     * minValue..maxValue scale, mode 9 on scaleMin..scaleMax.
     */
    public double average;

    /**
     * One of 1, 2, 5, 6 or 9 after getPrefs. It selects the scale, the labels and whether bars are
     * drawn.
     */
    public int displayMode;
    public int windSpeedPrecision;

    public ProfileDirectonSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float scale = Resources.getSystem().getDisplayMetrics().density;

        new SimpleDateFormat("HH:mm");

        this.display = AFTrack.getGpsTracker();

        // get data for display settings from preferences
        getPrefs();

        // Default range for the speed and wind speed charts.
        minValue = 0;
        maxValue = 10;

        float y = getResources().getDisplayMetrics().density;

        this.setBackgroundColor(0xff0000);

        this.textPaint = new Paint();
        this.textPaint.setColor(0xffcccccc);
        this.textPaint.setAntiAlias(true);
        float z = scale * 10f;
        // The text size is truncated to whole pixels. For example, a density of 2.75 gives 27.
        this.textPaint.setTextSize((int) z);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        this.textPaint.setTypeface(Typeface.DEFAULT);

        // border paint (light gray)
        this.strokePaint = new Paint();
        strokePaint.setColor(0xffcccccc);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1f);

        // light gray fill
        this.fillPaint = new Paint();
        fillPaint.setColor(0xffcccccc);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(1f);

        // green fill
        this.greenFillPaint = new Paint();
        greenFillPaint.setColor(0xff00ff00);
        greenFillPaint.setAntiAlias(true);
        greenFillPaint.setStyle(Paint.Style.FILL);

        // made the edges round
        CornerPathEffect cornerPathEffect = new CornerPathEffect(10);
        greenFillPaint.setPathEffect(cornerPathEffect);
        greenFillPaint.setStrokeWidth(1f);

        // yellow stroke
        this.yellowStrokePaint = new Paint();
        yellowStrokePaint.setColor(0xffffff00);
        yellowStrokePaint.setAntiAlias(true);
        yellowStrokePaint.setStyle(Paint.Style.STROKE);
        yellowStrokePaint.setStrokeWidth(1f);

        // yellow fill
        this.yellowFillPaint = new Paint();
        yellowFillPaint.setColor(0xffffff00);
        yellowFillPaint.setAntiAlias(true);
        yellowFillPaint.setStyle(Paint.Style.FILL);

        // made the edges round
        cornerPathEffect = new CornerPathEffect(10);
        yellowFillPaint.setPathEffect(cornerPathEffect);
        yellowFillPaint.setStrokeWidth(1f);

        // blue stroke
        this.blueStrokePaint = new Paint();
        blueStrokePaint.setColor(0xff0000ff);
        blueStrokePaint.setAntiAlias(true);
        blueStrokePaint.setStyle(Paint.Style.STROKE);
        blueStrokePaint.setStrokeWidth(1f);

        // red fill
        this.redFillPaint = new Paint();
        redFillPaint.setColor(0xffff0000);
        redFillPaint.setAntiAlias(true);
        redFillPaint.setStyle(Paint.Style.FILL);
        redFillPaint.setStrokeWidth(1f);

        // draw the main colored stroke
        accentPaint = new Paint();
        accentPaint.setColor(0xff2a552a);
        accentPaint.setAntiAlias(true);
        accentPaint.setStyle(Paint.Style.STROKE);
        // width is 3px
        accentPaint.setStrokeWidth(3f);

        linePaint.setColor(0xff880000);
        // width is 3px
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3f);
        linePaint.setAntiAlias(true);

        smallTextPaint.setColor(0xff880000);
        smallTextPaint.setTextAlign(Paint.Align.LEFT);
        smallTextPaint.setTextSize(12f * scale);
        smallTextPaint.setAntiAlias(true);
        // The text size plus 1 px serves as the line height for layout.
        smallTextHeight = smallTextPaint.getTextSize() + 1;

        largeTextPaint.setColor(0xff2a552a);
        largeTextPaint.setTextAlign(Paint.Align.LEFT);
        largeTextPaint.setTextSize(26f * scale);
        largeTextPaint.setAntiAlias(true);
        largeTextHeight = largeTextPaint.getTextSize() + 1;

        backgroundPaint = new Paint();
        backgroundPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        backgroundPaint.setAntiAlias(true);
    }

    /****************************************************************************************************
     * Draw the profile chart
     *
     * @see android.view.View#onDraw(android.graphics.Canvas)
     ****************************************************************************************************/
    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The tracker is fetched again on every draw.
        display = AFTrack.getGpsTracker();

        // draw the background
        RectF rect = new RectF();
        // This local margin shadows the 40 px field; this.margin is used for the chart inset
        // below.
        int margin = 5;
        rect.set(margin, margin, getMeasuredWidth() - margin, getMeasuredHeight() - margin);
        // A zero corner radius gives a plain rectangle inset 5 px on each side.
        canvas.drawRoundRect(rect, 0, 0, backgroundPaint);

        if (this.rotated == 1) {
            canvas.translate(0, 0);

            // rotation pivot on the horizontal center
            int centerX = getMeasuredWidth() / 2;

            // rotate the canvas by 90 degrees
            canvas.rotate(90f, centerX, centerX);
        }

        Object[] values = this.values;
        if (values != null && values.length >= 2) {
            int height = getMeasuredHeight();
            int width = getMeasuredWidth();

            if (this.rotated == 1) {
                // When rotated, the chart axes swap, so the measured width becomes the chart
                // height.
                height = getMeasuredWidth();
                width = getMeasuredHeight();
            }

            // have a margin bottom for labels
            height = (int) (height - 10 - 6/*margin*/ - smallTextHeight);
            // also use some margin to the sides
            int startX = 8 + this.margin;
            width = width - 8 - startX;
            // Passes the number of 2 px slots that fit in the chart width. For example, a measured
            // width of 400 gives startX 48, width 344 and 172 slots, and the last slot lands at x
            // = 172 * 2 + 48 = 392.
            this.display.maxTimelineSize = width / 2;

            pointIndex = 0;
            pointCount = 0;

            // reset the path
            mainPath.reset();
            overlayPath.reset();
            extraPath.reset();

            // y position of the average, base of the vertical bars
            float centerY = 0;
            // extra offset of the chart from the bottom
            int triangleMargin = 1;
            // only needed for the bars around the average
            if (displayMode == 9) {
                // The average line is the base of the vertical bars, so it must be known before
                // the loop draws them.
                centerY = (float) (height + triangleMargin + 7 - (average - scaleMin) * (double) height / (double) (scaleMax - scaleMin));
            }

            // get the max and min values
            double min = Double.MAX_VALUE;
            double max = Double.MIN_VALUE;
            float minF = Float.MAX_VALUE;
            float maxF = Float.MIN_VALUE;

            // Each entry must be a Double or the cast throws. Each point gets the next 2 px slot
            // (x = startX + 2 * point number), so the first point sits at startX + 2.
            for (int index = 0; index < values.length; index++) {
                double value = (Double) values[index];
                // point number, starting at 1
                int i = pointIndex + 1;
                pointIndex = i;

                if (displayMode == 2 || displayMode == 6) {
                    // Guards the division by (maxValue - minValue). When the two are equal no
                    // point is drawn, but pointIndex still counts up.
                    if (maxValue != minValue) {
                        if (value < min)
                            min = value;
                        if (value > max)
                            max = value;

                        // create the y pixel coordinate by substracting the scaled value from the bottom of the chart
                        float y = (float) (height + triangleMargin + 7 - (value - minValue) * (double) height / (double) (maxValue - minValue));

                        // x position of the point
                        float x = i * 2 + startX;
                        if (i == 1) {
                            mainPath.moveTo(x, y);
                        } else {
                            mainPath.lineTo(x, y);
                        }

                        if (displayMode == 6) {
                            // get the secondary value
                            if (secondaryValues != null && secondaryValues.length > index) {
                                double direction = (double) secondaryValues[index];
                                // create the y pixel coordinate by substracting the scaled value from the bottom of the chart
                                y = (float) (height + triangleMargin + 7 - (direction - minValue) * (double) height / (double) (maxValue - minValue));

                                // x position of the point
                                x = pointIndex * 2 + startX;
                                if (pointIndex == 1) {
                                    extraPath.moveTo(x, y);
                                } else {
                                    extraPath.lineTo(x, y);
                                }
                            }
                        }
                    }
                } else {
                    // other display modes
                    float leftYMax = height + 6;

                    float v = (float) value;

                    if (v < minF)
                        minF = v;
                    if (v > maxF)
                        maxF = v;

                    // create the y pixel coordinate by substracting the scaled value from the bottom of the chart
                    float y = leftYMax - (Math.abs(v) - scaleMin) * height / (scaleMax - scaleMin);

                    // x position of the point
                    float x = pointIndex * 2 + startX;
                    if (pointIndex == 1) {
                        mainPath.moveTo(x, y);
                    } else {
                        mainPath.lineTo(x, y);
                    }

                    // plot verticale lines
                    if (displayMode == 9) {
                        // set different color if the value below or top of the average
                        Paint paint = (centerY > y) ? accentPaint : linePaint;

                        canvas.drawLine(x, centerY, x, y, paint);
                    }
                }
            }

            // draw a horizontal line at the average of the data for speed and wind speed
            if (displayMode == 2 || displayMode == 6) {
                float leftYAvg = (float) (height + triangleMargin + 7 - (average - minValue) * (double) height / (double) (maxValue - minValue));

                // draw line from border to border
                canvas.drawLine(startX, leftYAvg, width + startX, leftYAvg, linePaint);
            }

            // draw a horizontal line at the average of the data for direction
            if (displayMode == 9) {
                float leftYAvg = (float) (height + triangleMargin + 7 - (average - scaleMin) * (double) height / (double) (scaleMax - scaleMin));

                // draw line from border to border
                canvas.drawLine(startX, leftYAvg, width + startX, leftYAvg, linePaint);
            }

            pointCount = values.length;
        }

        // nothing to draw with less than two points
        if (values == null || values.length < 2) {
            return;
        }

        // draw the labels
        if (this.values != null && this.values.length > 1) {
            int maxWidth = getMeasuredWidth();
            int maxHeight = getMeasuredHeight();

            if (this.rotated == 1) {
                maxHeight = getMeasuredWidth();
                maxWidth = getMeasuredHeight();
            }

            int fontOffset = (int) (6 + largeTextHeight);

            // string displayed
            String s = "";
            try {
                switch (displayMode) {
                    case 1:
                        s = String.format("Dir %3.1f°", currentValue);
                        break;
                    case 2:
                        s = "Spd " + GeoFormat.formatSpeedWithUnit(currentValue, this.speedPrecision);
                        break;
                    case 3:
                        s = String.format("%3.1f°", currentValue);
                        break;
                    case 4:
                        s = String.format("TWA %3.1f°", currentValue);
                        break;
                    case 5:
                        s = String.format("TWD %3.1f°", currentValue);
                        break;
                    case 6:
                        s = "TWS " + GeoFormat.formatBeaufortWithUnit(currentValue, this.windSpeedPrecision);
                        break;
                    case 7:
                        s = String.format("%3.1f°", currentValue);
                        break;
                    case 8:
                        s = String.format("%3.1f°", currentValue);
                        break;
                    case 9:
                        // The average is truncated toward zero by the int cast.
                        s = String.format("%3.1f° avg %d°", currentValue, (int) average);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // If formatting throws, s stays empty and an empty header is drawn.
                e.printStackTrace();
            }

            // draw the current value
            canvas.drawText(s, fontOffset, fontOffset, largeTextPaint);

            Calendar cal = new GregorianCalendar();

            // use UTC so the elapsed time is not shifted by the local time zone
            SimpleTimeZone tz = new SimpleTimeZone(0, "UTC");
            cal.setTimeZone(tz);

            // elapsed time in milliseconds
            long mainLongRunTime = (this.currentTime - this.startTime);
            cal.setTimeInMillis(mainLongRunTime);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int date = cal.get(Calendar.DATE);
            int min = cal.get(Calendar.MINUTE);
            int sec = cal.get(Calendar.SECOND);

            // total minutes
            int minutes = (int) (mainLongRunTime / 60000L);
            // elapsed time as minutes:seconds
            s = String.format("%d:%02d", minutes, sec);
            // Despite the names, startXText is the baseline y near the bottom and startYText is
            // the x position.
            float startXText = maxHeight - 14;
            int startYText = this.margin + 8;
            canvas.drawText(s, startYText, startXText, smallTextPaint);

            if (displayMode == 2 || displayMode == 6) {
                if (displayMode == 2) {
                    s = "avg " + GeoFormat.formatSpeedWithUnit(average, speedPrecision);
                } else if (displayMode == 6) {
                    s = "avg " + GeoFormat.formatBeaufortWithUnit(average, windSpeedPrecision);
                }

                // draw the average on bottom
                Rect r = new Rect();
                smallTextPaint.getTextBounds(s, 0, s.length(), r);
                int textWidth = r.width();
                int startHOffSet = 5;
                int padding = 2;
                // Right-aligns the average text with 7 px to the right edge.
                canvas.drawText(s, maxWidth - startHOffSet - textWidth - padding, startXText, smallTextPaint);
            }

            // draw speed/direction scale
            canvas.save();
            // Rotating by -90 about the origin makes negative x run down the view and y run right
            // from the left edge.
            canvas.rotate(-90f);
            // scale labels along the left side: maximum at the top, minimum at the bottom
            String label = "";
            if (displayMode == 2) {
                label = GeoFormat.formatSpeedWithUnit(maxValue, speedPrecision);
            } else if (displayMode == 6) {
                label = GeoFormat.formatBeaufortWithUnit(maxValue, windSpeedPrecision);
            } else if (displayMode == 4 || displayMode == 5) {
                // Direction labels show the scale shifted by scaleOffset. Mode 9 labels show the
                // raw scale.
                label = String.format("%d°", (int) (double) (scaleMax - scaleOffset));
            } else if (displayMode == 1) {
                label = String.format("%d°", (int) (double) (scaleMax - scaleOffset));
            } else if (displayMode == 9) {
                label = String.format("%d°", (int) (double) (scaleMax));
            }

            int width;
            try {
                // Ends the maximum label 6 px below the top edge.
                width = (int) -(smallTextPaint.measureText(label) + 6);
                fontOffset = (int) (6 + smallTextHeight);
                canvas.drawText(label, width, fontOffset, smallTextPaint);
            } catch (Exception e) {
                // just in case
            }

            // 90 degrees rotated => use height for left
            width = - (int) maxHeight + 6/*margin*/;
            if (displayMode == 2) {
                label = GeoFormat.formatSpeedWithUnit(minValue, speedPrecision);
            } else if (displayMode == 6) {
                label = GeoFormat.formatBeaufortWithUnit(minValue, windSpeedPrecision);
            } else if (displayMode == 4 || displayMode == 5) {
                label = String.format("%d°", (int) (double) (scaleMin - scaleOffset));
            } else if (displayMode == 1) {
                label = String.format("%d°", (int) (double) (scaleMin - scaleOffset));
            } else if (displayMode == 9) {
                label = String.format("%d°", (int) (double) (scaleMin));
            }
            try {
                canvas.drawText(label, (float) width, fontOffset, smallTextPaint);
            } catch (Exception e) {
                // just in case
            }
            canvas.restore();
        }

        // The paths are drawn last so the lines sit over the labels.
        canvas.drawPath(this.mainPath, this.linePaint);
        canvas.drawPath(this.overlayPath, this.accentPaint);
        canvas.drawPath(this.extraPath, this.blueStrokePaint);
    }

    /****************************************************************************************************
     * Get the basic screen dimensions.
     *
     * @see android.view.View#onSizeChanged(int, int, int, int)
     ****************************************************************************************************/
    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        this.width = w;
        this.height = h;
        // For example, a height of 300 gives a radius of 140.
        this.radius = (int) (h / 2 - 10);

        // a point in the middle of the widget (optical center)
        new Point(w / 2, this.radius + 10);

        // landscape views are drawn as is, portrait views rotated
        if (this.width > this.height) {
            // do not rotate the canvas
            this.rotated = 0;
        } else {
            // rotate the canvas by 90 degree
            this.rotated = 1;
        }

        // bounds of the top left cell of a 9x9 grid
        float cellWidth = w / (float) 9;
        float cellHeight = h / (float) 9;
        int left = (int) (0 * cellWidth);
        int top = (int) (0 * cellHeight);
        int right = (int) ((0) * cellWidth + cellWidth);
        int bottom = (int) ((0) * cellHeight + cellHeight);
        // For example, a 900x450 view gives bounds (0, 0, 100, 50).
        this.bounds.set(left, top, right, bottom);

        super.onSizeChanged(w, h, oldW, oldH);
    }

    /**
     * set the current mode value
     *
     * @param mode
     */
    public void setMode(int mode) {
        // Only stores the value. displayMode is derived from mode in getPrefs alone, so this call
        // leaves the chart unchanged.
        this.mode = mode;
    }

    /**
     * get the stored values from preferences
     *
     */
    private void getPrefs() {
        // read the measure unit settings
        GPSPrefs.getAltMeasure(AFTrack.getAppContext());
        GPSPrefs.getDistFormat(AFTrack.getAppContext());

        // get the display mode
        FileUtils.getProfileMode(getContext());
        this.mode = FileUtils.getProfileChartMode(this.getContext());

        // unit formats for speed and wind speed
        this.speedPrecision = GPSPrefs.getSpeedFormat(AFTrack.getAppContext());

        this.windSpeedPrecision = MapPrefs.getWindSpeedUnit(AFTrack.getAppContext());

        // set display mode for the profile
        if (this.mode == 3) {
            displayMode = 1;
        } else if (this.mode == 4) {
            displayMode = 2;
        }  else if (this.mode == 5) {
            displayMode = 5;
        } else if (this.mode == 6) {
            displayMode = 6;
        } else if (this.mode == 7) {
            displayMode = 9;
        } else {
            // use speed profile only as default
            displayMode = 2;
        }

        // scale limits for the direction modes
        scaleMin = 0f;
        scaleOffset = 0;
        // Only the direction modes use scaleMin..scaleMax. Speed (2) and wind speed (6) use
        // minValue..maxValue.
        if (displayMode == 1 || displayMode == 3) {
            scaleOffset = 0;
            scaleMax = 360f;
        } else if (displayMode == 4) {
            scaleOffset = 180f;
            scaleMax = 360f;
        } else if (displayMode == 5) {
            scaleOffset = 0;
            scaleMax = 360f;
        } else if (displayMode == 7 || displayMode == 8) {
            scaleOffset = 0;
            scaleMax = 180f;
        } else if (displayMode == 9) {
            // Mode 9 uses a 0..70 scale with an offset of 35.
            scaleOffset = 70f / (float) 2;
            scaleMax = 70f;
        }
    }

    /**
     * Length of the last series drawn with two or more points. It is 0 before the first such draw.
     */
    public int getNumberOfPoints() {
        return pointCount;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }
}
