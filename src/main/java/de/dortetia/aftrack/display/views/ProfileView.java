/*
 * Draws an altitude profile of a TrackStatistics track, with summary text on the left, a filled
 * elevation curve, an optional pending overlay and a red marker at the current route point. onDraw
 * builds the curve as a cached Path and rebuilds it only when the altitude count changes or a
 * pending overlay still needs drawing. onSizeChanged sets the orientation, and onDraw then rotates
 * the canvas and swaps width and height. labelWidth is computed during drawing and shared with
 * onTouchEvent, which turns a tap's x position into a point index for RouteManager.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import app.files.FileUtils;
import app.log.ElevationPoint;
import app.log.GeoFormat;
import app.track.RouteManager;
import app.track.TrackBuilder;
import app.track.TrackStatistics;
import util.Outline;

/**
 * The view shows nothing beyond the background until setTrackData supplies a track; setTrackData
 * and setLocs reset the cached drawing state.
 */
public class ProfileView extends AppCompatImageView {
    public TrackStatistics trackData;
    public final Paint linePaint;
    public int measureIndex;
    public Paint labelPaint;
    public final Paint textPaint;
    public Paint gridPaint;
    public Paint guidePaint;
    public Paint greenPaint;
    public Paint yellowStrokePaint;
    public Paint yellowFillPaint;
    public Paint redPaint;
    public Paint dotPaint, overlayPaint;
    public Paint backgroundPaint;
    public final Paint titlePaint;
    public final Rect bounds;

    /**
     * width and height come from onSizeChanged; onDraw measures the view itself instead.
     */
    public int width,height,centerY;

    public int precision,labelWidth;

    /**
     * Square views count as vertical, because onSizeChanged sets 0 only when width is strictly
     * greater than height.
     */
    public int orientation = 0; // 0 = horizontal, 1 = vertical
    public float lineHeight;
    public int lastOverlaySize;
    /**
     * lastSize and lastOverlaySize are the point and overlay counts the cached paths were built
     * from, and decide whether onDraw rebuilds them.
     */
    public int lastSize, maxValue,minValue;
    public int pointCount, divisor;

    public final Path path;
    public Path overlayPath;
    public final SimpleDateFormat timeFormat;


    public TrackStatistics getTrackData() {
        return trackData;
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text sizes are scaled by the system display density, so at density 2 the label text is
        // 20 px and the summary text is 24 px.
        float density = Resources.getSystem().getDisplayMetrics().density;
        linePaint = new Paint();
        backgroundPaint = new Paint();
        titlePaint = new Paint();
        textPaint = new Paint();
        bounds = new Rect();
        trackData = null;
        path = new Path();
        labelWidth = 40;
        measureIndex = 0;
        timeFormat = new SimpleDateFormat("HH:mm");
        AFTrack.getInstance();
        getPrefs();
        getResources().getDisplayMetrics();
        setBackgroundColor(0xFF0000);
        labelPaint = new Paint();
        labelPaint.setColor(Color.LTGRAY);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize((int)(10 * density));
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTypeface(Typeface.DEFAULT);
        gridPaint = new Paint();
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);
        // Each Outline.nextPaint result is configured again explicitly afterwards, so colour and
        // style here do not depend on the paint it was derived from.
        guidePaint = Outline.nextPaint(gridPaint, 1f);
        guidePaint.setColor(Color.LTGRAY);
        guidePaint.setAntiAlias(true);
        guidePaint.setStyle(Paint.Style.FILL);
        greenPaint = Outline.nextPaint(guidePaint, 1f);
        greenPaint.setColor(Color.GREEN);
        greenPaint.setAntiAlias(true);
        greenPaint.setStyle(Paint.Style.FILL);
        greenPaint.setPathEffect(new CornerPathEffect(10));
        yellowStrokePaint = Outline.nextPaint(greenPaint, 1f);
        yellowStrokePaint.setColor(Color.YELLOW);
        yellowStrokePaint.setAntiAlias(true);
        yellowStrokePaint.setStyle(Paint.Style.STROKE);
        yellowFillPaint = Outline.nextPaint(yellowStrokePaint, 1f);
        yellowFillPaint.setColor(Color.YELLOW);
        yellowFillPaint.setAntiAlias(true);
        yellowFillPaint.setStyle(Paint.Style.FILL);
        yellowFillPaint.setPathEffect(new CornerPathEffect(10));
        redPaint = Outline.nextPaint(yellowFillPaint, 1f);
        redPaint.setColor(Color.RED);
        redPaint.setAntiAlias(true);
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setStrokeWidth(3);
        redPaint.setTextSize(9*density);
        overlayPaint = new Paint();
        overlayPaint.setColor(Color.RED);
        overlayPaint.setAntiAlias(true);
        overlayPaint.setStyle(Paint.Style.STROKE);
        dotPaint = Outline.nextPaint(overlayPaint, 3f);
        dotPaint.setColor(0xFF30FF30);
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setStrokeWidth(1);

        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2f);
        linePaint.setPathEffect(new CornerPathEffect(10));
        linePaint.setAntiAlias(true);

        titlePaint.setColor(Color.BLACK);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(10 * density);
        titlePaint.setAntiAlias(true);

        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(12*density);
        textPaint.setAntiAlias(true);
        // Row spacing for the summary column; at 24 px text this gives 25 px per row.
        lineHeight = textPaint.getTextSize()+1;

        backgroundPaint = new Paint();
        backgroundPaint.setARGB(255  , 255, 255, 255);
        backgroundPaint.setAntiAlias(true);

    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        RectF r = new RectF();
        // The background rectangle is inset 5 px on every side; with zero corner radii it draws as
        // a plain rectangle.
        r.set(5f,5f,getMeasuredWidth()-5,getMeasuredHeight()-5);
        canvas.drawRoundRect(r,0f,0f, backgroundPaint);
        int viewWidth = getMeasuredWidth(), viewHeight = getMeasuredHeight(); /* gemessene Breite und Hoehe */
        if(orientation == 1) {
            canvas.translate(0,0);
            // In vertical orientation the canvas is turned 90 degrees counter-clockwise about
            // (viewHeight/2, viewHeight/2), so all later drawing uses landscape coordinates.
            canvas.rotate(-90,viewHeight/2,viewHeight/2); /* Koordinatensystem um 90 Grad nach links drehen */
         }
        int offs = 1;

            if (trackData != null) {

                int textWidth = getMeasuredWidth(), textHeight = getMeasuredHeight(); /* Breite und Hoehe unter Beruecksichtigung der Orientierung */
                if(orientation == 1) {
                    textWidth = getMeasuredHeight();
                    textHeight = getMeasuredWidth();
                }

                // Names longer than 20 characters are cut to 19 characters plus "...", so a
                // 25-character name shows as 19 characters and the ellipsis, while a 20-character
                // name stays whole.
                String caption = (trackData.trackName.length() > 20 ? trackData.trackName.substring(0, 19) + "..." : trackData.trackName) + " - " + trackData.pointCount;
                canvas.drawText(caption, textWidth / 2, textHeight - offs * 10, titlePaint);

                String maxAlt = GeoFormat.formatRoundedAltitude(trackData.maxAltitude, measureIndex);
                canvas.drawText(maxAlt, 6, lineHeight + 6, textPaint);

                String ascentText = "+"+GeoFormat.formatRoundedAltitude(trackData.ascent, measureIndex);
                // Summary rows sit at 1, 2.5, 3.5, 5.5 and 7 line heights below the top edge, each
                // shifted 6 px down: maximum, ascent, descent, current and reference altitude.
                canvas.drawText(ascentText, 6, lineHeight *2.5f + 6, textPaint);

                String descentText = "-"+GeoFormat.formatRoundedAltitude(trackData.descent, measureIndex);
                canvas.drawText(descentText, 6, lineHeight *3.5f + 6, textPaint);

                String currentAlt = GeoFormat.formatAltitude(AFTrack.getInstance().getCurrentAltitude(), measureIndex);
                canvas.drawText(currentAlt, 6, lineHeight *5.5f + 6, textPaint);

                canvas.drawText(GeoFormat.formatRoundedAltitude(AFTrack.getInstance().getReferenceAltitude(), measureIndex), 6, lineHeight *7f + 6, textPaint);

                // measureIndex indexes the unit string array directly, so the stored preference
                // must be a valid index into that array.
                canvas.drawText(getResources().getStringArray(R.array.entryvalues_list_altmeasure)[measureIndex], 7, textHeight - offs * 10, textPaint);

                // Platz fuer die Beschriftung links vom Diagramm
                labelWidth = (int)textPaint.measureText("+00000");
                // labelWidth is at least the width of "+00000" and grows to the widest of the four
                // labels above, so the graph always starts to the right of the text column.
                if(labelWidth < (int)textPaint.measureText(maxAlt)) labelWidth = (int)textPaint.measureText(maxAlt);
                if(labelWidth < (int)textPaint.measureText(ascentText)) labelWidth = (int)textPaint.measureText(ascentText);
                if(labelWidth < (int)textPaint.measureText(descentText)) labelWidth = (int)textPaint.measureText(descentText);
                if(labelWidth < (int)textPaint.measureText(currentAlt)) labelWidth = (int)textPaint.measureText(currentAlt);

                // A minimum altitude of exactly 13999.0 is printed as 0.
                String startAlt = GeoFormat.formatRoundedAltitude(trackData.minAltitude == 13999.0 ? 0 : trackData.minAltitude, measureIndex);
                canvas.drawText(startAlt, 6, textHeight - offs * 5 - 2 - lineHeight, textPaint);
                timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Formatting epoch 0 in UTC with HH:mm always gives "00:00", which labels the
                // start of the time axis.
                String startTime = timeFormat.format(new  Date(0L));
                canvas.drawText(startTime, labelWidth + 6, textHeight - offs*5, textPaint);

                // The duration is formatted as a UTC time of day, so 5,400,000 ms shows as
                // "01:30"; the hour field wraps after 24 hours.
                String endinfo = GeoFormat.formatDistanceWithUnit(trackData.getElapsedSeconds(), precision) + " - " + timeFormat.format(new  Date((long)(trackData.getDurationMs())));
                // The end label is right-aligned by subtracting its measured width from the right
                // edge.
                canvas.drawText(endinfo, textWidth - offs * 5 - 1 -textPaint.measureText(endinfo), textHeight - offs * 5, textPaint);
            }

        Path p = path;
        if(trackData != null) {
            ArrayList<Integer> alts = trackData.altitudes;
            ArrayList<Double> dists = trackData.distances;
            ArrayList<ElevationPoint> pendingData = trackData.pending;

            if (pendingData != null && overlayPath == null) {
                overlayPath = new Path();
                lastOverlaySize = 0;
            }

            int NUM_POINTS = alts.size();
            // The path is rebuilt only when the altitude count differs from the cached one, or
            // when pending data exists and the overlay has not yet been built; otherwise the
            // cached path is drawn again.
            if (NUM_POINTS != lastSize || (pendingData != null && lastOverlaySize <= 0)) {
                divisor = 0;
                if (trackData.hashStage == 0) {
                    for (double d : dists) {
                        divisor += d;
                    }
                } else {
                    for (double d : dists) {
                        divisor += d;
                    }
                }

                // This value replaces the sum computed above and becomes the distance that maps to
                // the full graph width; a zero divisor is replaced by 1 where it is used.
                divisor = ((Double) Outline.elementFromEnd(dists, 1)).intValue();

                minValue = (int) trackData.minAltitude;
                maxValue = (int) trackData.maxAltitude;

                // A flat track gets a 10-unit range so that the altitude scaling below never
                // divides by zero.
                if (minValue == maxValue) maxValue += 10;

                int hGraph = getMeasuredHeight();
                int wGraph = getMeasuredWidth();
                if (orientation == 1) {
                    wGraph = getMeasuredHeight();
                    hGraph = getMeasuredWidth();
                }
                // The drawing area excludes the bottom text row and the label column; for a 300 px
                // high view with 25 px lines, graphHeight is 300 - 10 - 25 - 3 = 262.
                int graphHeight = (int) (hGraph - offs * 10 - lineHeight) - 3;
                int graphWidth = wGraph - offs * 10 - labelWidth - 3;

                pointCount = 0;
                // Resetting lastSize makes the loop below start at index 0, so every rebuild
                // redraws the whole profile.
                lastSize = 0;
                p.reset();
            // Hoehenprofil: x nach Distanz, y nach Hoehe
            for (int i = lastSize; i < NUM_POINTS; i++) {
                int dist = (int) (double) dists.get(i);
                // Points with a positive distance extend the current outline, and only these are
                // counted in pointCount, which the marker and touch mapping use.
                if (dist > 0) {
                    int val = alts.get(i);
                    if (maxValue != minValue) {
                        // Altitude maps linearly onto the graph's height, with larger values drawn
                        // higher: with min 100, max 200, graphHeight 200 and value 150, y2 = 206 -
                        // 50*200/100 = 106.
                        int y2 = graphHeight + 6 - ((val - minValue) * graphHeight) / (maxValue - minValue);
                        // Distance maps onto the width from the left edge at labelWidth + 8: with
                        // dist 500, graphWidth 300, divisor 1000 and labelWidth 40, x2 = 150 + 48
                        // = 198. The long cast keeps the product from overflowing int.
                        int x2 = (int) (((long) dist * graphWidth) / (divisor == 0 ? 1 : divisor) + (labelWidth + 8));
                        pointCount++;
                        p.lineTo(x2, y2);
                    }
                } else {
                    // A point at zero or negative distance starts a new subpath on the baseline, 2
                    // px below the lowest curve position, and rises to the point, so the filled
                    // area begins at the axis.
                    int val = alts.get(i);
                    if (maxValue != minValue) {
                        int y2 = graphHeight + 6 - ((val - minValue) * graphHeight) / (maxValue - minValue);
                        int x1 = labelWidth + 8;
                        int x2 = (int) (((long) dist * graphWidth) / (divisor == 0 ? 1 : divisor) + x1);
                        int y1 = graphHeight + 6 + 2;
                        p.moveTo(x1, y1);
                        p.lineTo(x2, y2);
                    }
                }
            }

            int y1 = graphHeight + 6 + 2;

            // The outline returns to the baseline at the right edge and is closed, which gives the
            // fill paint a region under the curve.
            p.lineTo(labelWidth + 8 + graphWidth, y1);
             p.close();
            lastSize = NUM_POINTS;

            if (pendingData != null) {
                if (overlayPath != null) {
                    overlayPath.reset();
                    // The overlay is scaled to its own last distance, not to the track's, while
                    // its height uses the track's altitude range.
                    divisor = (int) pendingData.get(pendingData.size() - 1).distance;
                    for (int i = 0; i < pendingData.size(); i++) {
                        ElevationPoint point = pendingData.get(i);
                        // Computed in double, unlike the main curve, so the altitude difference
                        // times graphHeight cannot overflow int.
                        int y = (int) (graphHeight + 6 - ((double) point.altitude - minValue) * graphHeight / (double) (maxValue - minValue));
                        int x = (int) ((double) point.distance * graphWidth / (double) (divisor == 0 ? 1 : divisor) + (labelWidth + 8));
                        if (i == 0) {
                            overlayPath.moveTo(x, y);
                        } else {
                            overlayPath.lineTo(x, y);
                        }
                    }
                    lastOverlaySize = pendingData.size();
                }
            }
        }
    }

        // With fewer than two counted points only the text is shown; the fill, marker and overlay
        // are skipped.
        if(pointCount < 2) return;

         // The area is filled green when hashStage is 0 and yellow otherwise, then outlined in
         // black with rounded corners.
         canvas.drawPath(p, trackData.hashStage == 0 ? greenPaint : yellowFillPaint);
         canvas.drawPath(p, linePaint);

        if(AFTrack.anchorSet) {
            int ind = RouteManager.currentPointIndex;
            int bottom = (int) (viewHeight - offs * 10 - lineHeight) - 3;
            // The marker spaces pointCount slots evenly across the unrotated view width, starting
            // at labelWidth + 8, and places the line at RouteManager.currentPointIndex.
            float x1 = (viewWidth - offs * 10 - labelWidth - 3) / (float) pointCount * ind + (labelWidth + 8);
            canvas.drawLine(x1, 0, x1, bottom, redPaint);
            TrackBuilder wp = RouteManager.currentWaypoint;
            if(wp != null) {
                int range = (int) (lineHeight + 6);
                // The current waypoint's altitude is written in red at the marker's x position,
                // one text row below the top.
                canvas.drawText(GeoFormat.formatAltitudeWithUnit(wp.getTrack().altitude, measureIndex), x1, range, redPaint);
            }
        }

            if(overlayPath != null) {
                canvas.drawPath(overlayPath,overlayPaint);
            }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        centerY = h/2-10;
        // The Point created here takes no part in the rest of the method.
        Point p = new Point(w/2,centerY+10);

        // Orientation is decided on every size change and read by onDraw for its rotation and
        // dimension swap.
        if(this.width > height) {
            orientation = 0;
        }
        else {
            orientation = 1;
        }

        // bounds is set to the top-left cell of a 9 by 9 grid over the view; at 900 by 450 it
        // becomes (0, 0, 100, 50).
        float dw = w / 9.0f;
        float dh = h / 9.0f;

        int i = 0;
        float x1 = (i)*dw;
        int x11 = (int)x1;
        float y1 = (i)*dh;
        int y11 = (int)y1;
        float x2 = (i+1)*dw;
        int x21 = (int)x2;
        float y2 = (i+1)*dh;
        int y21 = (int)y2;
        bounds.set(x11, y11, x21, y21);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {

        // Taps are handled only while an anchor is set and points have been drawn, which keeps the
        // division by pointCount from being by zero.
        if(AFTrack.anchorSet && pointCount > 0) {
            int wOri = getMeasuredWidth(), hOri = getMeasuredHeight();
            int right = wOri- 10 - labelWidth-3;
            int w = right / pointCount;
            float ww = (float) right / pointCount;

            // beruehrten Punkt aus der x-Position bestimmen
            int ind = (int) ((e.getX() - (10+labelWidth+3))/ww);
            if (ind < 0) ind = 0;
            // The index is clamped to 0 through pointCount - 1, so taps left or right of the graph
            // select the first or last point.
            if (ind >= pointCount) ind = pointCount - 1;

            // RouteManager is given the new index and the map is redrawn; the event is still
            // passed to the superclass.
            RouteManager.updateTarget(ind);

            AFTrack.refreshMapView();
        }

        return super.onTouchEvent(e);
    }

    /**
     * The list argument is not read; the call only resets the cached ranges and counts, so the
     * next draw rebuilds everything.
     */
    public void setLocs(ArrayList<Location> locs) { maxValue = 52; minValue = 1; lastSize = 0; lastOverlaySize = -1; pointCount = 0; overlayPath = null; }

    /**
     * Setting lastOverlaySize to -1 and clearing overlayPath forces a full rebuild on the next
     * draw, and a fresh overlay path is created if the new track has pending data.
     */
    public void setTrackData(TrackStatistics track) { this.trackData = track;  maxValue = 52; minValue = 1; lastSize = 0; lastOverlaySize = -1; pointCount = 0; overlayPath = null;}

    /**
     * Reads the altitude unit index and distance format from GPSPrefs through the application
     * context, and initializes FileUtils with this view's context.
     */
    private void getPrefs() {
        measureIndex = GPSPrefs.getAltMeasure(AFTrack.getAppContext());
        precision = GPSPrefs.getDistFormat(AFTrack.getAppContext());

        FileUtils.initialize(getContext());
    }

    /**
     * Returns 0 no matter which track is shown.
     */
    public int getMinX() {
        return 0;

    }

}
