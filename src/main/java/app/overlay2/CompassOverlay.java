package app.overlay2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.files.FileUtils;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import app.elevation.MapAttributeParser;
import app.log.GeoFormat;
import app.log.GeoPoint;
import map.projection.MapProjection;
import app.track.ExtendedLocation;
import app.track.GpsTracker;
import app.track.RouteCalculator;
import app.track.RouteManager;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.WaypointManager;
import app.track.WorkerThread;
import util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Iterator;

public final class CompassOverlay extends OverlayBase {
    public static final int[] colors = new int[]{-6291256, -6487861, -14795521, -16736001, -16725816, -16723316, -16720896, -6232526, -1645006, -1659091, -1015256, -377796, -65536, -65536};
    
    /**
     * Translucent red fill shared by the GPS accuracy circle around the marker and the radius
     * circle around the current waypoint.
     */
    public final Paint accuracyPaint = new Paint();
    /**
     * Heading in degrees used to aim the pointer and the ten-minute line. Angles in this class
     * become screen offsets as x + r·sin and y − r·cos, so 0 points to the top of the screen and
     * 90 to the right. draw overwrites this value whenever the speed reaches
     * GpsTracker.speedThreshold, and setBearing sets it directly.
     */
    public float bearing;
    public final Paint blackPaint;
    public final Paint blackTextPaint;
    /**
     * Optional image for pointer type 4; while it is null that type draws nothing.
     */
    public Bitmap compassBitmap;
    
    /**
     * Zero means the compass rose has not been sized yet; the first type-5 pointer draw sets it to
     * baseSize and derives scale and the ring radii from it.
     */
    public int compassSize = 0;
    /**
     * Only tested for null: while it is null, draw skips all marker drawing. The marker itself is
     * placed from the latitude and longitude in AFTrack.getMapSettings(), not from this point.
     */
    public GeoPoint currentLocation;
    public final Paint dashedGreenPaint;
    public final Paint dashedRedPaint;
    /**
     * Display density from the system resources, used to size the pointer and the barbs; at
     * density 2 the pointer unit of 12·density becomes 24 px.
     */
    public final float density;
    public Point endPoint;
    public final Paint faintMagentaPaint;
    public final Paint fillPaint;
    public final Paint laylinePaint;
    public final Paint magentaPaint;
    public final Paint markerPaint;
    public final Paint majorTickPaint;
    public final Paint outlinePaint;
    /**
     * Screen position of the marker for the current frame, recomputed near the start of draw's
     * marker section. It is null until the first successful projection, and the wind line and
     * pointer types 0, 1 and 5 read it.
     */
    public Point pointerPos;
    /**
     * startPoint and endPoint are filled by projection.geoToPointInto and passed back in on the
     * next call, so the same Point objects are reused. startPoint is shared between the
     * start-bearing lines and the first point of the history path.
     */
    public Point startPoint;
    public final Paint routePaint;
    public final Paint redTextPaint;
    
    public boolean showViewDirection;
    public final Paint smallTextPaint;
    /**
     * Scratch point reused for every trail location while the history path is built.
     */
    public Point trackPoint;
    public final Paint trackDashPaint;
    public final Paint trackPaint;
    
    /**
     * Zoom level passed to every projection call; set from preferences in getPrefs and by
     * setStartIndex.
     */
    public int zoom;
    public int color;
    public int distanceRingCount;
    public int distanceRingDistance;
    /**
     * Length in pixels of the long heading line of pointer type 3, recomputed on each such draw.
     * The ten-minute line in draw uses a local variable of the same name, not this field.
     */
    public int lineLength;
    /**
     * Size and pivot of the region of compassBitmap that pointer type 4 rotates. Both dimensions
     * start at 0; they must be positive and fit inside the bitmap before that type is drawn, or
     * Bitmap.createBitmap throws.
     */
    public int bitmapHeight;
    public int bitmapWidth;
    public float pivotX;
    public float pivotY;
    public boolean show10MinDistance;
    public boolean showDistanceRing;
    public boolean showHistory;
    public boolean showStartBearing;
    public boolean windDataAvailable;
    public boolean showLaylineOnWaypoint;
    public float windDirection;
    public boolean showWindIndicator;
    public boolean nightMode;
    /**
     * Selects the drawPointer branch, 0 to 5 as listed above drawPointer; any other value draws
     * nothing for a moving marker. Loaded from the mappointer preference.
     */
    public int pointerType;
    /**
     * Any value above zero draws a small crosshair at the screen centre.
     */
    public int crosshairMode;

    /**
     * Arrow outline shared by pointer types 0, 1 and 5. Path.offset moves the path in place, so
     * each of those branches resets and rebuilds it before offsetting; without that, the offsets
     * would pile up from frame to frame.
     */
    public final Path pointerPath;
    public final Path historyPath;
    public final Path routePath;
    public final Path textPath;
    /**
     * Scratch coordinate reused for the geographic-to-screen conversions in draw, so no GeoPoint
     * is allocated per trail point.
     */
    public final GeoPoint geoTmp;
    /**
     * Reused rotation matrix for pointer type 4.
     */
    public final Matrix matrix;
    
    /**
     * Factor applied by toPixels, offsetX and offsetY. It stays 0 until the compass rose sets it
     * to (210 − 20) / 210, about 0.905.
     */
    public float scale;
    /**
     * Rose radii before scaling. These constructor values are replaced on the first type-5 draw by
     * compassSize minus scaled margins, for example innerRadius 210 − 12·0.905 ≈ 199.1 and
     * majorTickRadius 210.
     */
    public float innerRadius;
    public float textRadius;
    public float minorTickRadius;
    public float majorTickRadius;
    /**
     * Size the compass rose is built for; compassSize takes this value on first use.
     */
    public final float baseSize;
    /**
     * Turns on the red and green lay-point lines toward the current waypoint; read from
     * FileUtils.isLaylineEnabled.
     */
    public boolean showLayline;
    
    /**
     * Creates the shared paints and the arrow path and sets the default ring, line and rose
     * values. Preferences are not read here, so the display flags reflect user settings only after
     * getPrefs runs.
     */
    public CompassOverlay(FragmentActivity ctx) {
        super(ctx);
        this.markerPaint = new Paint();
        this.trackPaint = new Paint();
        this.fillPaint = new Paint();
        this.outlinePaint = new Paint();
        this.dashedRedPaint = new Paint();
        this.dashedGreenPaint = new Paint();
        this.magentaPaint = new Paint();
        this.faintMagentaPaint = new Paint();
        this.trackDashPaint = new Paint();
        this.blackPaint = new Paint();
        this.laylinePaint = new Paint();
        this.routePaint = new Paint();
        this.pointerType = 0;
        this.color = -65536;
        this.showViewDirection = true;
        this.matrix = new Matrix();
        this.bitmapWidth = 0;
        this.bitmapHeight = 0;
        this.pointerPath = new Path();
        this.showDistanceRing = false;
        this.distanceRingCount = 3;
        this.distanceRingDistance = 500;
        this.lineLength = 1000;
        this.crosshairMode = 0;
        this.pointerPos = null;
        new ExtendedLocation("tmp");
        this.showHistory = true;
        this.historyPath = new Path();
        this.routePath = new Path();
        this.geoTmp = new GeoPoint(0, 0);
        this.textPath = new Path();
        this.compassSize = 0;
        this.innerRadius = 124.0F;
        this.textRadius = 125.0F;
        this.minorTickRadius = 133.0F;
        this.majorTickRadius = 136.0F;
        baseSize = 210.0F;
        new WorkerThread(5, this, ctx).start();
        this.density = Resources.getSystem().getDisplayMetrics().density;
        this.accuracyPaint.setColor(Color.RED);
        this.accuracyPaint.setAlpha(30);
        this.accuracyPaint.setAntiAlias(true);
        this.accuracyPaint.setStrokeWidth(2.0F);
        float size = this.density;
        this.trackDashPaint.setColor(Color.RED);
        this.trackDashPaint.setAlpha(128);
        this.trackDashPaint.setAntiAlias(true);
        // Casting 3 and 2 to float before dividing gives 1.5, so at density 2 the dashed trail is
        // 3 px wide; integer division would give 1.
        this.trackDashPaint.setStrokeWidth(size * (float) 3 / (float) 2);
        this.trackDashPaint.setStrokeJoin(Paint.Join.ROUND);
        this.trackDashPaint.setStyle(Paint.Style.STROKE);
        // Dashes of 5 px on and 5 px off.
        this.trackDashPaint.setPathEffect(new DashPathEffect(new float[]{5.0F, 5.0F}, 0.0F));
        this.trackPaint.setColor(this.color);
        this.trackPaint.setAntiAlias(true);
        this.trackPaint.setStyle(Paint.Style.STROKE);
        this.trackPaint.setStrokeWidth(5.0F);
        this.fillPaint.setColor(this.color);
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.outlinePaint.setColor(Color.BLACK);
        this.outlinePaint.setAntiAlias(true);
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setStrokeWidth(3.0F);
        this.dashedRedPaint.setColor(Color.RED);
        this.dashedRedPaint.setAntiAlias(true);
        this.dashedRedPaint.setStyle(Paint.Style.STROKE);
        // Same 5-on, 5-off dash, started 2 px into the pattern.
        this.dashedRedPaint.setPathEffect(new DashPathEffect(new float[]{5.0F, 5.0F, 5.0F, 5.0F}, 2.0F));
        this.dashedRedPaint.setStrokeWidth(3.0F);
        this.dashedGreenPaint.setColor(Color.GREEN);
        this.dashedGreenPaint.setAntiAlias(true);
        this.dashedGreenPaint.setStyle(Paint.Style.STROKE);
        this.dashedGreenPaint.setPathEffect(new DashPathEffect(new float[]{5.0F, 5.0F, 5.0F, 5.0F}, 2.0F));
        this.dashedGreenPaint.setStrokeWidth(3.0F);
        this.magentaPaint.setColor(Color.MAGENTA);
        // Alpha is set after the colour because setColor replaces the alpha channel; 128 is about
        // half opaque.
        this.magentaPaint.setAlpha(128);
        this.magentaPaint.setAntiAlias(true);
        this.magentaPaint.setStyle(Paint.Style.STROKE);
        this.magentaPaint.setStrokeWidth(3.0F);
        this.faintMagentaPaint.setColor(Color.MAGENTA);
        this.faintMagentaPaint.setAlpha(60);
        this.faintMagentaPaint.setAntiAlias(true);
        this.faintMagentaPaint.setStrokeWidth(2.0F);
        
        // Arrow unit: the tip sits 2·size2 above the origin, and the wings sit size2 to each side
        // and size2/2 below. For example, 24 gives a tip at (0, −48) and wings at (±24, 12).
        int size2 = (int) (this.density * 12.0F);
        this.pointerPath.moveTo(0, -(size2 * 2));
        // size2 / 2 is integer division, so an odd unit such as 21 gives 10.
        this.pointerPath.lineTo((float) size2, (float) (size2 / 2));
        this.pointerPath.lineTo(0, 0);
        this.pointerPath.lineTo((float) (-size2), (float) (size2 / 2));
        this.pointerPath.close();
        this.blackPaint.setColor(Color.BLACK);
        this.blackPaint.setAntiAlias(true);
        this.laylinePaint.setColor(Color.BLACK);
        this.laylinePaint.setAntiAlias(true);
        this.laylinePaint.setStyle(Paint.Style.STROKE);
        this.laylinePaint.setPathEffect(new DashPathEffect(new float[]{5.0F, 5.0F, 5.0F, 5.0F}, 2.0F));
        this.laylinePaint.setStrokeWidth(2.0F);
        this.blackTextPaint = new Paint();
        this.blackTextPaint.setAntiAlias(true);
        this.blackTextPaint.setColor(Color.BLACK);
        // scale is still 0 at this point, so toPixels returns 0 and these text sizes and the tick
        // stroke width start at 0. The compass-rose branch of drawPointer sets their working
        // values on first use.
        this.blackTextPaint.setTextSize(this.toPixels(30.0D));
        this.redTextPaint = new Paint();
        this.redTextPaint.setAntiAlias(true);
        this.redTextPaint.setColor(Color.RED);
        this.redTextPaint.setTextSize(this.toPixels(30.0D));
        this.smallTextPaint = new Paint();
        this.smallTextPaint.setAntiAlias(true);
        this.smallTextPaint.setColor(Color.BLACK);
        this.smallTextPaint.setStrokeWidth(3.0F);
        this.smallTextPaint.setStyle(Paint.Style.STROKE);
        this.smallTextPaint.setTextSize(this.toPixels(24.0D));
        this.majorTickPaint = new Paint();
        this.majorTickPaint.setAntiAlias(true);
        this.majorTickPaint.setColor(Color.BLACK);
        this.majorTickPaint.setStrokeWidth(this.toPixels(2.0D));
        this.routePaint.setStyle(Paint.Style.STROKE);
        this.routePaint.setAlpha(33);
        this.routePaint.setStrokeJoin(Paint.Join.ROUND);
        this.routePaint.setAntiAlias(true);
        this.routePaint.setColor(Color.MAGENTA);
        // The final alpha is 30, because the setColor call just before this one reset the alpha.
        this.routePaint.setAlpha(30);
    }
    
    /**
     * Draws one full barb: a stroke of length/4 from a point on the shaft, turned 60 degrees
     * anticlockwise from the shaft direction. A positive offset first moves the start that many
     * pixels back along the shaft toward its base (angle − 180); this is how successive barbs end
     * up 5 px apart.
     */
    public static void drawFullBarb(Canvas canvas, float startX, float startY, int length, float angle, int offset, Paint paint) {
        if (offset > 0) {
            startX = (float) ((double) startX + (double) offset * Math.sin((double) (angle - 180.0F) / 180.0 * Math.PI));
            startY = (float) ((double) startY - (double) offset * Math.cos((double) (angle - 180.0F) / 180.0 * Math.PI));
        }
        
        // Example: angle 0 (shaft pointing up) and length 72 put the barb end 18 px away at −60
        // degrees, up and to the left: dx = 18·sin(−60°) ≈ −15.6 and dy = −18·cos(−60°) = −9.
        canvas.drawLine(startX, startY, (float) ((double) startX + (double) length * Math.sin((double) (angle - 60.0F) / 180.0 * Math.PI) / 4.0), (float) ((double) startY - (double) length * Math.cos((double) (angle - 60.0F) / 180.0 * Math.PI) / 4.0), paint);
    }
    
    /**
     * Draws the shaft from (startX, startY), length pixels long in direction angle, then decorates
     * its far end according to speed. Each band either adds a half barb or completes it into a
     * full barb. From 23.15 a flag takes the place of four full barbs, and at 46.3 and above two
     * flags are drawn. Bands that end on a half barb set step to its offset and fall through to
     * drawHalfBarb; bands that end on full barbs or flags return early.
     */
    public static void drawWindBarb(Canvas canvas, int startX, int startY, int length, float angle, double speed, Paint paint) {
        float endX = (float) ((double) startX + (double) length * Math.sin((double) angle / 180.0 * Math.PI) * 1.0);
        float endY = (float) ((double) startY - (double) length * Math.cos((double) angle / 180.0 * Math.PI) * 1.0);
        canvas.drawLine((float) startX, (float) startY, endX, endY, paint);
        // barbs and flags along the shaft are chosen by speed band; some bands end with a half barb
        int step;
        // The lowest band still draws a single half barb at the tip, since step 0 reaches
        // drawHalfBarb.
        if (speed < 2.57) {
            step = 0;
        } else if (speed < 5.14) {
            drawFullBarb(canvas, endX, endY, length, angle, 0, paint);
            return;
        } else if (speed < 7.71) {
            drawFullBarb(canvas, endX, endY, length, angle, 0, paint);
            step = 5;
        } else if (speed < 10.28) {
            drawFullBarb(canvas, endX, endY, length, angle, 0, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 5, paint);
            return;
        } else if (speed < 12.86) {
            drawFullBarb(canvas, endX, endY, length, angle, 0, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 5, paint);
            step = 10;
        } else if (speed < 15.43) {
            drawFullBarb(canvas, endX, endY, length, angle, 0, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 5, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 10, paint);
            return;
        } else if (speed < 18.0) {
            drawFullBarb(canvas, endX, endY, length, angle, 0, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 5, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 10, paint);
            step = 15;
        } else if (speed < 20.57) {
            drawFullBarb(canvas, endX, endY, length, angle, 0, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 5, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 10, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 15, paint);
            return;
        } else if (speed < 23.15) {
            drawFullBarb(canvas, endX, endY, length, angle, 0, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 5, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 10, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 15, paint);
            step = 20;
        } else if (speed < 25.72) {
            // Flag at the tip. Full barbs after a flag start at offset 20, which leaves room for
            // the flag's second stroke 15 px down.
            drawFlagBarb(canvas, endX, endY, length, angle, 0, paint);
            return;
        } else if (speed < 28.29) {
            drawFlagBarb(canvas, endX, endY, length, angle, 0, paint);
            step = 20;
        } else if (speed < 30.86) {
            drawFlagBarb(canvas, endX, endY, length, angle, 0, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 20, paint);
            return;
        } else if (speed < 33.43) {
            drawFlagBarb(canvas, endX, endY, length, angle, 0, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 20, paint);
            step = 25;
        } else if (speed < 36.01) {
            drawFlagBarb(canvas, endX, endY, length, angle, 0, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 20, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 25, paint);
            return;
        } else if (speed < 38.58) {
            drawFlagBarb(canvas, endX, endY, length, angle, 0, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 20, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 25, paint);
            step = 30;
        } else if (speed < 41.15) {
            drawFlagBarb(canvas, endX, endY, length, angle, 0, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 20, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 25, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 30, paint);
            return;
        } else if (speed < 43.72) {
            drawFlagBarb(canvas, endX, endY, length, angle, 0, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 20, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 25, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 30, paint);
            step = 35;
        } else if (speed < 46.3) {
            drawFlagBarb(canvas, endX, endY, length, angle, 0, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 20, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 25, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 30, paint);
            drawFullBarb(canvas, endX, endY, length, angle, 35, paint);
            return;
        } else {
            // Two flags, the second starting 15 px down the shaft.
            drawFlagBarb(canvas, endX, endY, length, angle, 0, paint);
            drawFlagBarb(canvas, endX, endY, length, angle, 15, paint);
            return;
        }
       
        // Reached only by bands that set step; places the half barb one slot below the last full
        // barb or flag.
        drawHalfBarb(canvas, endX, endY, length, angle, step, paint);
    }
    
    /**
     * Same geometry as drawFullBarb but half as long (length/8), so at length 72 the half barb is
     * 9 px against 18 px for a full one.
     */
    public static void drawHalfBarb(Canvas canvas, float startX, float startY, int length, float angle, int nextOffset, Paint paint) {
        if (nextOffset > 0) {
            startX = (float) ((double) startX + (double) nextOffset * Math.sin((double) (angle - 180.0F) / 180.0 * Math.PI));
            startY = (float) ((double) startY - (double) nextOffset * Math.cos((double) (angle - 180.0F) / 180.0 * Math.PI));
        }
        
        canvas.drawLine(startX, startY, (float) ((double) startX + (double) length * Math.sin((double) (angle - 60.0F) / 180d * Math.PI) / 8.0), (float) ((double) startY - (double) length * Math.cos((double) (angle - 60.0F) / 180d * Math.PI) / 8.0), paint);
    }
    
    /**
     * Draws two strokes, each length/4 long. The first leaves the start at 100 degrees
     * anticlockwise from the shaft. The second leaves a point 15 px further toward the base at 60
     * degrees, so together they outline a flag. nextOffset shifts the start back along the shaft
     * as in drawFullBarb.
     */
    public static void drawFlagBarb(Canvas canvas, float startX, float startY, int length, float angle, int nextOffset, Paint paint) {
        if (nextOffset > 0) {
            startX = (float) ((double) startX + (double) nextOffset * Math.sin((double) (angle - 180.0F) / 180d * Math.PI));
            startY = (float) ((double) startY - (double) nextOffset * Math.cos((double) (angle - 180.0F) / 180d * Math.PI));
        }
        
        canvas.drawLine(startX, startY, (float) ((double) startX + (double) length * Math.sin((double) (angle - 100.0F) / 180d * Math.PI) / 4.0), (float) ((double) startY - (double) length * Math.cos((double) (angle - 100.0F) / 180d * Math.PI) / 4.0), paint);
        // The 15 px step is fixed; it is not scaled by length or density.
        float flagX = (float) ((double) startX + 15.0 * Math.sin((double) (angle - 180.0F) / 180d * Math.PI));
        float flagY = (float) ((double) startY - 15.0 * Math.cos((double) (angle - 180.0F) / 180d * Math.PI));
        canvas.drawLine(flagX, flagY, (float) ((double) flagX + (double) length * Math.sin((double) (angle - 60.0F) / 180d * Math.PI) / 4d), (float) ((double) flagY - (double) length * Math.cos((double) (angle - 60.0F) / 180d * Math.PI) / 4d), paint);
    }
    
    /**
     * Paints one frame in layers: accuracy circle, view wedge, rings, ten-minute line, waypoint
     * aids, history, then the pointer and wind barb, and finally the night shade. Later layers
     * cover earlier ones, so reordering the blocks changes what stays visible.
     */
    @Override
    public final void draw(Canvas canvas, View mapView) {
        // Static map fragment, used here for the screen size.
        MapFragmentBase map = AFTrack.mapFragment;
        if (this.currentLocation != null) {
            MapProjection projection = MapFragmentBase.getProjection();
            // Without a projection, or with a zero map height, nothing can be placed. This return,
            // like the two below, also skips the night-mode shade at the end.
            if (projection == null || projection.getMapHeight() == 0) return;
            
            Point screenSize = map.getScreenSize();
            // A 0×0 screen size draws nothing in this frame.
            if (screenSize.x == 0 && screenSize.y == 0) return;
            
            if (this.crosshairMode > 0) {
                // The crosshair arms reach 5 px either side of the screen centre; screenSize is
                // halved with integer division.
                canvas.drawLine(screenSize.x / 2, (screenSize.y / 2) - 5, screenSize.x / 2, (screenSize.y / 2) + 5, this.trackPaint);
                canvas.drawLine((screenSize.x / 2) - 5, screenSize.y / 2, (screenSize.x / 2) + 5, screenSize.y / 2, this.trackPaint);
            }
            
            // The marker is placed from the map settings' latitude and longitude; the previous
            // pointerPos is passed in so the projection can reuse it.
            this.pointerPos = projection.coordsToPoint(AFTrack.getMapSettings().getLatitude(), AFTrack.getMapSettings().getLongitude(), this.zoom, screenSize, this.pointerPos);
            if (this.pointerPos == null) return;
            
            float accuracy = AFTrack.getMapSettings().getAccuracy();
            // An accuracy of 0 draws no circle.
            if (accuracy != 0.0f) {
                // The radius in pixels is the projection's getMetersPerPixel() value times the
                // accuracy, for example 0.5 × 20 m gives 10 px. The same factor converts every
                // metre distance further down.
                float radius = projection.getMetersPerPixel() * accuracy;
                canvas.drawCircle(this.pointerPos.x, this.pointerPos.y, radius, this.accuracyPaint);
            }
            
            if (this.showViewDirection) {
                // The wedge has a fixed 80 px radius, whatever the zoom.
                RectF oval = new RectF(this.pointerPos.x - 80, this.pointerPos.y - 80, this.pointerPos.x + 80, this.pointerPos.y + 80);
                // drawArc measures clockwise from 3 o'clock, while bearings count from the top, so
                // 90 is subtracted; another 30 centres the 60-degree sweep. A trueBearing of 90
                // gives a start of −30 and a wedge from −30 to 30, pointing right.
                float angle = (float)(AFTrack.getGpsTracker().trueBearing - 90.0 - 30);
                canvas.drawArc(oval, angle + 0, (float)60, true, this.faintMagentaPaint);
            }
            
            if (this.showDistanceRing) {
                float metersPerPixel = projection.getMetersPerPixel();
                for (int ring = 0; ring < this.distanceRingCount; ++ring) {
                    // Ring n (counting from 1) has radius n times the ring distance in pixels; 500
                    // m at factor 0.2 gives 100, 200 and 300 px for three rings. A
                    // distanceRingCount of 0 or less draws no rings.
                    float ringRadius = (float) this.distanceRingDistance * metersPerPixel * (float) (ring + 1);
                    canvas.drawCircle(this.pointerPos.x, this.pointerPos.y, ringRadius, this.trackPaint);
                }
            }
            
            if (this.show10MinDistance) {
                float metersPerPixel = projection.getMetersPerPixel();
                // Speed times the pixel factor times 600 gives the line length. The direction is
                // the bearing field, which draw updates only later in this call, so the line
                // follows the bearing from the previous frame or from setBearing.
                float lineLength = AFTrack.getMapSettings().getSpeed() * metersPerPixel * (float) 600;
                // trackPaint is shared by several layers; any layer that does not set a width
                // draws with whatever width the last one left.
                this.trackPaint.setStrokeWidth((float) 2);
                float touchX = (float)(this.pointerPos.x + (lineLength) * Math.sin((double) bearing / 180.0 * Math.PI));
                float touchY = (float)(this.pointerPos.y - (lineLength) * Math.cos((double) bearing / 180.0 * Math.PI));
                canvas.drawLine(this.pointerPos.x, this.pointerPos.y, touchX, touchY, this.trackPaint);
                canvas.drawCircle(touchX, touchY, (float) 5, this.trackPaint);
            }
            
            // Waypoint aids need mapState 2 and a current waypoint. Each of them reads
            // currentWaypoint.pixelPoint as already set; nothing in this method recomputes it.
            if (AFTrack.mapState == 2 && WaypointManager.currentWaypoint != null) {
                float endX;
                float endY;
                // Both touch points must exist. Their x and y go to setLatLonKeepAltitude as
                // latitude and longitude and are then projected to the screen.
                if (this.showStartBearing && AFTrack.lastTouchPoint != null && AFTrack.touchDownPoint != null) {
                    this.geoTmp.setLatLonKeepAltitude((double) AFTrack.lastTouchPoint.x, (double) AFTrack.lastTouchPoint.y);
                    this.startPoint = projection.geoToPointInto(this.geoTmp, this.zoom, screenSize, this.startPoint);
                    this.geoTmp.setLatLonKeepAltitude((double) AFTrack.touchDownPoint.x, (double) AFTrack.touchDownPoint.y);
                    this.endPoint = projection.geoToPointInto(this.geoTmp, this.zoom, screenSize, this.endPoint);
                    endX = (float) this.endPoint.x;
                    endY = (float) this.endPoint.y;
                    float startX = (float) this.startPoint.x;
                    float startY = (float) this.startPoint.y;
                    // Two magenta segments are drawn: one from the touch-down point to the last
                    // touch point, and one from the waypoint to the touch-down point.
                    canvas.drawLine(endX, endY, startX, startY, this.magentaPaint);
                    endX = (float) WaypointManager.currentWaypoint.pixelPoint.x;
                    endY = (float) WaypointManager.currentWaypoint.pixelPoint.y;
                    canvas.drawLine(endX, endY, (float) this.endPoint.x, (float) this.endPoint.y, this.magentaPaint);
                    if (AFTrack.isRouteDialogOpen && AFTrack.isStartedFromIntent) {
                        // The corridor width is offRouteMeters on each side of the line, hence the
                        // factor 2, converted with the projection factor. The translucent magenta
                        // stroke with round joins shows a band along the start, touch-down and
                        // waypoint path.
                        float lineWidth = projection.getMetersPerPixel() * RouteManager.offRouteMeters * 2f;
                        this.routePaint.setStrokeWidth(lineWidth);
                        this.routePath.reset();
                        this.routePath.moveTo((float) this.startPoint.x, (float) this.startPoint.y);
                        this.routePath.lineTo((float) this.endPoint.x, (float) this.endPoint.y);
                        this.routePath.lineTo((float) WaypointManager.currentWaypoint.pixelPoint.x, (float) WaypointManager.currentWaypoint.pixelPoint.y);
                        canvas.drawPath(this.routePath, this.routePaint);
                    }
                }
                
                // Waypoint laylines need the switch, wind data and a tracker that is not paused.
                if (this.showLaylineOnWaypoint && this.windDataAvailable && !AFTrack.getGpsTracker().isPaused()) {
                    Point p = WaypointManager.currentWaypoint.pixelPoint;
                    double br = TrackManager.bearingBetween(AFTrack.getMapSettings(), WaypointManager.currentWaypoint.toRoutePoint());
                    double dist = TrackManager.distanceBetween(AFTrack.getMapSettings(), WaypointManager.currentWaypoint.toRoutePoint());
                    // getMapSettings().dilution is taken as the course here and compared with the
                    // bearing to the waypoint.
                    double cog = AFTrack.getMapSettings().dilution;
                    double deltaTo = GeoFormat.angleDifference(0, cog - br);
                    float speed = (float) GeoFormat.msToKnots(AFTrack.getMapSettings().satelliteCount);
                    double layAngle = 0;
                    // heading upwind: laylines follow the polar angle for the current wind speed
                    if (Math.abs(deltaTo) < 90) {
                        layAngle = RouteCalculator.getPolarAngle(speed);
                        // Turning the course round makes the lines run from the waypoint back
                        // toward the boat's side. Example: bearing 40 and course 60 differ by 20,
                        // which is under 90, so cog becomes 240.
                        cog += 180;
                    }
                    
                    // layAngle stays 0 when the course is 90 degrees or more off the bearing, and
                    // also when getPolarAngle returns 0; either way no laylines are drawn.
                    if (layAngle != 0) {
                        double mpp = projection.getMetersPerPixel();
                        // The line length in pixels is the distance to the waypoint converted with
                        // the projection factor, so the lines reach about as far as the boat.
                        double r = mpp * dist;
                        Point p2 = new Point(0, 0);
                        // Drawn in order: a dashed centre line along the reversed course, two
                        // solid lines at ±layAngle, then a dashed wedge at ±layAngle/2,
                        // three-quarters as long and closed back at the waypoint.
                        p2.x = (int)(p.x + r * Math.sin(cog / 180 * Math.PI));
                        p2.y = (int)(p.y - r * Math.cos(cog / 180 * Math.PI));
                        canvas.drawLine(p.x, p.y, p2.x, p2.y, this.laylinePaint);
                        p2.x = (int)(p.x + r * Math.sin((cog + layAngle) / 180 * Math.PI));
                        p2.y = (int)(p.y - r * Math.cos((cog + layAngle) / 180 * Math.PI));
                        canvas.drawLine(p.x, p.y, p2.x, p2.y, this.blackPaint);
                        p2.x = (int)(p.x + r * Math.sin((cog - layAngle) / 180 * Math.PI));
                        p2.y = (int)(p.y - r * Math.cos((cog - layAngle) / 180 * Math.PI));
                        canvas.drawLine(p.x, p.y, p2.x, p2.y, this.blackPaint);
                        p2.x = (int)(p.x + (r * 3 / 4) * Math.sin((cog + layAngle/2) / 180 * Math.PI));
                        p2.y = (int)(p.y - (r * 3 / 4) * Math.cos((cog + layAngle/2) / 180 * Math.PI));
                        Path path = new Path();
                        path.moveTo(p.x, p.y);
                        path.lineTo(p2.x, p2.y);
                        p2.x = (int)(p.x + (r * 3 / 4) * Math.sin((cog - layAngle/2) / 180 * Math.PI));
                        p2.y = (int)(p.y - (r * 3 / 4) * Math.cos((cog - layAngle/2) / 180 * Math.PI));
                        path.lineTo(p2.x, p2.y);
                        path.lineTo(p.x, p.y);
                        canvas.drawPath(path, this.laylinePaint);
                    }
                }

                // With wind data, a tracker that is not paused and RouteCalculator.lastPosition
                // set, a red dashed pair runs marker → lay point → waypoint. A green pair does the
                // same through oppositeLayPoint when that exists. Otherwise a single red dashed
                // line joins the waypoint and the marker.
                if (this.showLayline) {
                    TrackPoint layPoint = RouteCalculator.lastPosition;
                    if (this.windDataAvailable && !AFTrack.getGpsTracker().isPaused() && layPoint != null) {
                        double br = TrackManager.bearingBetween(AFTrack.getMapSettings(), layPoint);
                        double dist = TrackManager.distanceBetween(AFTrack.getMapSettings(), layPoint);
                        Point p = new Point(0, 0);
                        double mpp = projection.getMetersPerPixel();
                        // The lay point is placed by its bearing and distance from the
                        // map-settings position, measured out from the marker rather than
                        // projected directly.
                        double r = dist * mpp;
                        p.x = (int)(this.pointerPos.x + r * Math.sin(br / 180 * Math.PI));
                        p.y = (int)(this.pointerPos.y - r * Math.cos(br / 180 * Math.PI));
                        canvas.drawLine(this.pointerPos.x, this.pointerPos.y, p.x, p.y, this.dashedRedPaint);
                        canvas.drawLine(p.x, p.y, WaypointManager.currentWaypoint.pixelPoint.x, WaypointManager.currentWaypoint.pixelPoint.y, this.dashedRedPaint);
                        canvas.drawCircle(p.x, p.y, 4f, markerPaint);
                        // p is reused for the opposite point once the first pair has been drawn.
                        TrackPoint layPointOpposite = RouteCalculator.oppositeLayPoint;
                        if (layPointOpposite != null) {
                            br = TrackManager.bearingBetween(AFTrack.getMapSettings(), layPointOpposite);
                            dist = TrackManager.distanceBetween(AFTrack.getMapSettings(), layPointOpposite);
                            r = dist * mpp;
                            p.x = (int)(this.pointerPos.x + r * Math.sin(br / 180 * Math.PI));
                            p.y = (int)(this.pointerPos.y - r * Math.cos(br / 180 * Math.PI));
                            canvas.drawLine(this.pointerPos.x, this.pointerPos.y, p.x, p.y, this.dashedGreenPaint);
                            canvas.drawLine(p.x, p.y, WaypointManager.currentWaypoint.pixelPoint.x, WaypointManager.currentWaypoint.pixelPoint.y, this.dashedGreenPaint);
                            canvas.drawCircle(p.x, p.y, 4f, markerPaint);
                        }
                    } else {
                        canvas.drawLine(WaypointManager.currentWaypoint.pixelPoint.x, WaypointManager.currentWaypoint.pixelPoint.y, this.pointerPos.x, this.pointerPos.y, this.dashedRedPaint);
                    }
                }
                
                // A waypoint radius of 0 draws no circle; otherwise the circle uses the same red
                // fill and metre-to-pixel factor as the accuracy circle.
                float acc = (float) WaypointManager.currentWaypoint.radius;
                if (acc != 0.0f) {
                    float radius = projection.getMetersPerPixel() * acc;
                    canvas.drawCircle(WaypointManager.currentWaypoint.pixelPoint.x, WaypointManager.currentWaypoint.pixelPoint.y, radius, this.accuracyPaint);
                }
            }
            
            int size = AFTrack.getGpsTracker().trail.size();
            // The trail is drawn only when AFTrack.runTrack is false, the history switch is on and
            // the trail holds points.
            if (!AFTrack.runTrack && this.showHistory && size > 0) {
                ExtendedLocation location = (ExtendedLocation)AFTrack.getGpsTracker().trail.get(0);
                this.geoTmp.setLatLonKeepAltitude(location.getLatitude(), location.getLongitude());
                // The path starts at the first trail point. The loop then visits every point,
                // including that first one again, which adds a zero-length segment.
                this.startPoint = projection.geoToPointInto(geoTmp, this.zoom, screenSize, this.startPoint);
                this.historyPath.reset();
                this.historyPath.moveTo((float) this.startPoint.x, (float) this.startPoint.y);
                // Raw iterator: each element is cast to ExtendedLocation, so any other type in the
                // trail throws ClassCastException during the frame.
                Iterator iterator = AFTrack.getGpsTracker().trail.iterator();
                Object location2;
                while(iterator.hasNext()) {
                   location2 = iterator.next();
                   location = (ExtendedLocation) location2;
                   this.geoTmp.setLatLonKeepAltitude(location.getLatitude(), location.getLongitude());
                   this.trackPoint = projection.geoToPointInto(this.geoTmp, this.zoom, screenSize, this.trackPoint);
                   this.historyPath.lineTo((float)this.trackPoint.x, (float)this.trackPoint.y);
                }
                
                // Ending the path at the live marker links the last stored fix to the current
                // position.
                this.historyPath.lineTo((float) this.pointerPos.x, (float) this.pointerPos.y);
                canvas.drawPath(this.historyPath, this.trackDashPaint);
            }
            
            // Marker size unit, the same 12·density used by drawPointer.
            int size2 = (int) (this.density * 12.0F);
            float speed = AFTrack.getMapSettings().getSpeed();
            this.trackPaint.setStrokeWidth(5.0f);
            // Below GpsTracker.speedThreshold the heading is ignored and a plain circle marks the
            // position.
            if (speed < GpsTracker.speedThreshold) {
                canvas.drawCircle(this.pointerPos.x, this.pointerPos.y, (float) size2, this.trackPaint);
            } else {
                // The chosen heading is stored in the field. Pointer types 0 and 1 read the field
                // for their rotation instead of the angle argument, and the ten-minute line reads
                // it on the next frame.
                bearing = MapFragmentBase.wasAttached ? AFTrack.getMapSettings().dilution : AFTrack.getMapSettings().getBearing();
                drawPointer(canvas, bearing, this.pointerPos, screenSize, this.pointerType);
            }
            
            // Skipped for pointer type 5, which draws its own direction line, and when
            // getMapSettings().satelliteCount is negative; that value is passed as the barb speed.
            if (this.showWindIndicator && AFTrack.getMapSettings().satelliteCount >= 0.0F && this.pointerType != 5) {
                this.trackPaint.setStrokeWidth(4f);
                int size3 = (int) (this.density * 36.0F);
                float startX = this.pointerPos.x;
                float startY = this.pointerPos.y;
                this.windDirection = AFTrack.getMapSettings().dilution;
                // The barb shaft is 36·density long, three times the pointer unit, for example 72
                // px at density 2.
                drawWindBarb(canvas, this.pointerPos.x, this.pointerPos.y, size3, this.windDirection, AFTrack.getMapSettings().satelliteCount, this.trackPaint);
                canvas.drawLine(startX, startY, (float)(this.pointerPos.x + (double)size3 * Math.sin((double) this.windDirection / 180.0 * Math.PI) * 1), (float)(this.pointerPos.y - (double)size3 * Math.cos((double) this.windDirection / 180.0 * Math.PI) * 1), this.trackPaint);
            }
        }
        
        // The shade is applied even when currentLocation is null, but not after any early return
        // above. PorterDuff DARKEN keeps the darker of the canvas and the constant colour in each
        // channel.
        if (this.nightMode) {
            canvas.drawColor(-1996554240, PorterDuff.Mode.DARKEN);
        }
    }
    
    /**
     * Nothing is freed here; the paints, paths and bitmap stay referenced by the fields.
     */
    @Override
    public final void release() {
    }
    
    /**
     * Stores the given value as the zoom for later projection calls.
     */
    @Override
    public final void setStartIndex(int zoom) {
        this.zoom = zoom;
    }
   
    /**
     * Copies the display switches from preferences into fields. draw reads only the fields, so a
     * changed setting shows up only after this runs again.
     */
    @Override
    public void getPrefs() {
        this.showViewDirection = MapAttributeParser.getBooleanPreference("showviewdirection", false);
        this.zoom = FileUtils.getMapZoom(AFTrack.getContext());
        int iPref = 0;
        // mappointer is stored as a string; a value that does not parse leaves pointerType at 0.
        String sPref = MapAttributeParser.getStringPreference("mappointer", "0");
        try {
            iPref = Integer.parseInt(sPref);
        } catch (NumberFormatException e) {
        }
        this.pointerType = iPref;
        this.nightMode = MapAttributeParser.getBooleanPreference("nightmode", false);
 
        PreferenceManager.getDefaultSharedPreferences(AFTrack.getContext()).getBoolean("usegpsdirection", true);
        // The history trail defaults to off here, although the constructor turns it on before the
        // first getPrefs.
        this.showHistory = PreferenceManager.getDefaultSharedPreferences(AFTrack.getContext()).getBoolean("usegpshistory", false);
        this.showLayline = FileUtils.isLaylineEnabled(AFTrack.getContext());
        this.showStartBearing = MapAttributeParser.getBooleanPreference("showstartbearing_toggle", true);
        this.showDistanceRing = MapAttributeParser.getBooleanPreference("showdistancering", false);
        // Ring count, distance and unit are read as ints through the androidx preference manager,
        // while the other switches go through MapAttributeParser or the framework
        // PreferenceManager.
        this.distanceRingCount = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getContext()).getInt("distanceringsize", 3);
        this.distanceRingDistance = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getContext()).getInt("distanceringdistance", 500);
        int unit = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getContext()).getInt("distanceringunit", 0);
        if (unit == 1) {
            SimpleDateFormat dateFormat = GeoFormat.dateFormat;
            // distance is given in feet
            this.distanceRingDistance = (int)StringUtils.multiply((double) this.distanceRingDistance, (double) this.distanceRingDistance, (double) this.distanceRingDistance, 3.280839895);
        }
        
        this.showWindIndicator = MapAttributeParser.getBooleanPreference("showwindindicator", false);
        this.windDataAvailable = FileUtils.hasWindData(AFTrack.getContext());
        // Without wind data the last lay point is cleared, so the lay-point layer in draw falls
        // back to the direct dashed line.
        if (!this.windDataAvailable) {
            RouteCalculator.lastPosition = null;
        }
        
        this.show10MinDistance = MapAttributeParser.getBooleanPreference("show10MinDistance", false);
        this.showLaylineOnWaypoint = MapAttributeParser.getBooleanPreference("showlaylineonwpt", false);
        this.crosshairMode = FileUtils.getCrosshairMode(AFTrack.getContext());
    }
    
    /**
     * Sets the heading directly; draw replaces it once the speed reaches the threshold.
     */
    public void setBearing(float bearing) {
        this.bearing = bearing;
    }
    
    /**
     * Only stores the value; trackPaint and fillPaint keep the colour they got in the constructor.
     */
    public void setColor(int color) {
        this.color = color;
    }
    
    /**
     * Multiplies by scale, which is 0 until the compass rose is sized; at scale 0.905, 14 becomes
     * about 12.7.
     */
    public final float toPixels(double unit) {
        return (float)(unit * (double) this.scale);
    }
    
    /**
     * Scales a rose-relative coordinate and shifts it to the marker; x 100 at scale 0.905 with
     * offset 300 gives about 390.5.
     */
    public final float offsetX(double x, int offset) {
        return this.toPixels(x) + (float) offset;
    }
    
    public final float offsetY(double y, int offset) {
        return this.toPixels(y) + (float) offset;
    }
    
    /**
     * A null location turns off all marker drawing in draw.
     */
    public void setLocation(GeoPoint loc) {
        this.currentLocation = loc;
    }
    
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }
    
    /**
     * Picks the drawPointer branch; values outside 0 to 5 draw nothing for a moving marker.
     */
    public void setPointerTyp(int pointerType) {
        this.pointerType = pointerType;
    }
    
    // pointer types: 0 outlined arrow, 1 filled arrow, 2 open arrow, 3 arrow with direction lines, 4 bitmap, 5 compass rose
    public final void drawPointer(Canvas canvas, float angle, Point mapPos, Point mapSize, int directionSource) {
        // Pointer unit, 24 px at density 2. directionSource chooses the style. Types 0 and 1
        // rotate by the bearing field about pointerPos, while types 2 to 5 use angle and mapPos.
        int size = (int) (this.density * 12.0F);
        float x = (float) mapPos.x;
        float y = (float) mapPos.y;
        
        switch (directionSource) {
            case 0:
                this.trackPaint.setStrokeWidth(3.0f);
                this.pointerPath.reset();
                this.pointerPath.moveTo(0, -(size * 2));
                this.pointerPath.lineTo((float) size, (float) (size / 2));
                this.pointerPath.lineTo(0, 0);
                this.pointerPath.lineTo((float) (-size), (float) (size / 2));
                this.pointerPath.close();
                canvas.save();
                // The path is built at the origin, moved to the marker, and the canvas is rotated
                // about the marker; save and restore keep that rotation away from later drawing.
                this.pointerPath.offset((float) this.pointerPos.x, (float) this.pointerPos.y);
                canvas.rotate(this.bearing, (float) this.pointerPos.x, (float) this.pointerPos.y);
                canvas.drawPath(this.pointerPath, this.trackPaint);
                canvas.restore();
                break;
            case 1:
                this.pointerPath.reset();
                this.pointerPath.moveTo(0, -(size * 2));
                this.pointerPath.lineTo((float) size, (float) (size / 2));
                this.pointerPath.lineTo(0, 0);
                this.pointerPath.lineTo((float) (-size), (float) (size / 2));
                this.pointerPath.close();
                canvas.save();
                this.pointerPath.offset((float) this.pointerPos.x, (float) this.pointerPos.y);
                canvas.rotate(this.bearing, (float) this.pointerPos.x, (float) this.pointerPos.y);
                canvas.drawPath(this.pointerPath, this.fillPaint);
                // Fill first, then the black outline on top of it.
                canvas.drawPath(this.pointerPath, this.outlinePaint);
                canvas.restore();
                break;
            case 2:
                this.trackPaint.setStrokeWidth((float) 4);
                // Open arrow: the tip is 2·size·2 ahead (96 px at density 2) and the two wings
                // 2·size out at ±120 degrees. Four lines join the centre and the tip to each wing,
                // leaving the arrow unfilled.
                float lineX = (float)((double)x + (double)(size * 2) * Math.sin(((double)angle * Math.PI / 180D)) * 2D);
                float lineY = (float)((double)y - (double)(size * 2) * Math.cos(((double)angle * Math.PI / 180D)) * 2D);
                float arrowX1 = (float)((double)x + (double)(size * 2) * Math.sin(((double)angle + 120D) / 180D * Math.PI) * 1D);
                float arrowY1 = (float)((double)y - (double)(size * 2) * Math.cos(((double)angle + 120D) / 180D * Math.PI) * 1D);
                float arrowX2 = (float)((double)x + (double)(size * 2) * Math.sin(((double)angle - 120D) / 180D * Math.PI) * 1D);
                float arrowY2 = (float)((double)y - (double)(size * 2) * Math.cos(((double)angle - 120D) / 180D * Math.PI) * 1D);
                canvas.drawLine(x, y, arrowX1, arrowY1, this.trackPaint);
                canvas.drawLine(x, y, arrowX2, arrowY2, this.trackPaint);
                canvas.drawLine(lineX, lineY, arrowX1, arrowY1, this.trackPaint);
                canvas.drawLine(lineX, lineY, arrowX2, arrowY2, this.trackPaint);
                break;
            case 3:
                 // long enough to leave the screen from any pointer position
                 Point center = new Point(mapSize.x / 2, mapSize.y / 2);
                 // Offset from the marker to the screen centre. With the marker at the centre the
                 // distance is 0, and a 1080×1920 screen gives lineLength 2·1920 + 0 = 3840.
                 center.offset(-mapPos.x, -mapPos.y);
                 int distance = (int) Math.sqrt(center.y * center.y + center.x * center.x);
                 this.lineLength = Math.max(mapSize.x, mapSize.y) * 2 + distance;
                 this.trackPaint.setStrokeWidth(1f);
                 float lineX1 = (float)((double) x + (double) this.lineLength * Math.sin((double) angle / 180 * Math.PI));
                 float lineY1 = (float)((double) y - (double) this.lineLength * Math.cos((double) angle / 180 * Math.PI));
                 // Two 500 px lines at ±90 degrees draw a line perpendicular to the heading
                 // through the marker.
                 float lineX2 = (float)((double) x + 500.0 * Math.sin(((double) angle + 90) / 180 * Math.PI));
                 float lineY2 = (float)((double) y - 500.0 * Math.cos(((double) angle + 90) / 180 * Math.PI));
                 float lineX3 = (float)((double) x + 500.0 * Math.sin(((double) angle - 90) / 180 * Math.PI));
                 float lineY3 = (float)((double) y - 500.0 * Math.cos(((double) angle - 90) / 180 * Math.PI));
                 canvas.drawLine(x, y, lineX1, lineY1, this.trackPaint);
                 canvas.drawLine(x, y, lineX2, lineY2, this.trackPaint);
                 canvas.drawLine(x, y, lineX3, lineY3, this.trackPaint);
                 this.trackPaint.setStrokeWidth((float) 2);
                 // lineX and lineY were declared in the type-2 case; switch cases share one scope,
                 // so these assignments compile. Wrapping that case in its own block would break
                 // this one. The small arrow here uses size, half the type-2 dimensions.
                 lineX = (float)((double) x + (double)size * Math.sin((double) angle * Math.PI / 180D) * 2D);
                 lineY = (float)((double) y - (double)size * Math.cos((double) angle * Math.PI / 180D) * 2D);
                 lineX1 = (float)((double) x + (double)size * Math.sin(((double) angle + 120D) / 180D * Math.PI) * 1D);
                 lineY1 = (float)((double) y - (double)size * Math.cos(((double) angle + 120D) / 180D * Math.PI) * 1D);
                 lineX2 = (float)((double) x + (double)size * Math.sin(((double) angle - 120D) / 180D * Math.PI) * 1D);
                 lineY2 = (float)((double) y - (double)size * Math.cos(((double) angle - 120D) / 180D * Math.PI) * 1D);
                 canvas.drawLine(x, y, lineX1, lineY1, this.trackPaint);
                 canvas.drawLine(x, y, lineX2, lineY2, this.trackPaint);
                 canvas.drawLine(lineX, lineY, lineX1, lineY1, this.trackPaint);
                 canvas.drawLine(lineX, lineY, lineX2, lineY2, this.trackPaint);
                 break;
            case 4:
                if (this.compassBitmap != null) {
                    // The matrix is set afresh on each draw, so the rotation does not accumulate.
                    this.matrix.setRotate(angle, this.pivotX, this.pivotY);
                    // A new rotated bitmap is created on every frame from the bitmapWidth ×
                    // bitmapHeight region at the top left of compassBitmap.
                    Bitmap bitmap = Bitmap.createBitmap(this.compassBitmap, 0, 0, this.bitmapWidth, this.bitmapHeight, this.matrix, false);
                    // Centred on the marker using the rotated bitmap's own size, which changes
                    // with the rotation angle.
                    canvas.drawBitmap(bitmap, (float)(mapPos.x - bitmap.getWidth() / 2), (float)(mapPos.y - bitmap.getHeight() / 2), this.markerPaint);
                }
                return;
            case 5:
                this.trackPaint.setStrokeWidth(3.0f);
                this.pointerPath.reset();
                this.pointerPath.moveTo(0, -(size * 2));
                this.pointerPath.lineTo((float) size, (float) (size / 2));
                this.pointerPath.lineTo(0, 0);
                this.pointerPath.lineTo((float) (-size), (float) (size / 2));
                this.pointerPath.close();
                canvas.save();
                // This arrow rotates by the angle argument about mapPos. The rose drawn after it
                // is not rotated, so the letters stay fixed on the screen.
                this.pointerPath.offset(mapPos.x, mapPos.y);
                canvas.rotate(angle, mapPos.x, mapPos.y);
                canvas.drawPath(this.pointerPath, this.trackPaint);
                canvas.restore();
                int cx = mapPos.x;
                int cy = mapPos.y;
                
                // lazily scale the rose to its base size
                if (this.compassSize == 0) {
                    this.compassSize = (int) (this.baseSize);
                    // scale = (210 − 20) / 210 ≈ 0.905. The radii sit a scaled margin inside
                    // compassSize and are scaled again when drawn, so the minor ticks run from
                    // about 199.1·0.905 ≈ 180 px to 207.3·0.905 ≈ 188 px from the centre.
                    this.scale = (float) (this.compassSize - 20) / (float)this.baseSize;
                    this.majorTickPaint.setStrokeWidth(this.toPixels((double) 2));
                    this.smallTextPaint.setStrokeWidth(this.toPixels(1.5d));
                    this.blackTextPaint.setTextSize(this.toPixels((double) 14));
                    this.redTextPaint.setTextSize(this.toPixels((double) 14));
                    this.innerRadius = (float) this.compassSize - this.toPixels((double) 12);
                    this.textRadius = (float) this.compassSize - this.toPixels((double) 11);
                    this.minorTickRadius = (float) this.compassSize - this.toPixels((double) 3);
                    this.majorTickRadius = (float) this.compassSize - 0.0F;
                }
                
                // Minor ticks every 5 degrees except at multiples of 30, 60 in all; the
                // multiple-of-30 test already excludes the cardinal angles.
                for (int i = 0; i < 360; i += 5) {
                    if (i != 0 && i != 90 && i != 180 && i != 270 && i % 30 != 0) {
                        float cosVal = (float) FileUtils.cosDeg((double) i + 0);
                        float sinVal = (float) FileUtils.sinDeg((double) i + 0);
                        float innerX = this.offsetX((double) (cosVal * this.innerRadius), cx);
                        float innerY = this.offsetY((double) (sinVal * this.innerRadius), cy);
                        float tickX = this.offsetX((double) (cosVal * this.minorTickRadius), cx);
                        float tickY = this.offsetY((double) (sinVal * this.minorTickRadius), cy);
                        canvas.drawLine(innerX, innerY, tickX, tickY, this.smallTextPaint);
                    }
                }
                
                // Major ticks at the 8 multiples of 30 that are not cardinal; the cardinals get
                // letters instead.
                for (int i = 0; i < 360; i += 30) {
                    if (i != 0 && i != 90 && i != 180 && i != 270) {
                        float cosVal2 = (float) FileUtils.cosDeg((double) i + 0);
                        float sinVal2 = (float) FileUtils.sinDeg((double) i + 0);
                        float innerX2 = this.offsetX((double) (cosVal2 * this.innerRadius), cx);
                        float innerY2 = this.offsetY((double) (sinVal2 * this.innerRadius), cy);
                        float outerX = this.offsetX((double) (cosVal2 * this.majorTickRadius), cx);
                        float outerY = this.offsetY((double) (sinVal2 * this.majorTickRadius), cy);
                        canvas.drawLine(innerX2, innerY2, outerX, outerY, this.majorTickPaint);
                    }
                }
                
                // drawTextOnPath writes each letter along a straight path. The path starts on the
                // text ring a few degrees before the letter's cardinal position and runs one
                // textRadius along the direction (sin φ, cos φ). For E, φ is 0, so its path runs
                // straight down the screen.
                double computedX = FileUtils.cosDeg((double) -2);
                double computedY = FileUtils.sinDeg((double) -2);
                double computedX2 = FileUtils.sinDeg((double) 0);
                double computedY2 = FileUtils.cosDeg((double) 0);
                float letterStartX = (float) (computedX * this.textRadius);
                float letterStartY = (float) (computedY * this.textRadius);
                float letterX = (float) (computedX2 * this.textRadius + letterStartX);
                float letterY = (float) (computedY2 * this.textRadius + letterStartY);
                this.textPath.reset();
                this.textPath.moveTo(this.offsetX(letterStartX, cx), this.offsetY(letterStartY, cy));
                this.textPath.lineTo(this.offsetX(letterX, cx), this.offsetY(letterY, cy));
                canvas.drawTextOnPath("E", this.textPath, 0.0F, 0.0F, this.blackTextPaint);
                
                computedX = FileUtils.cosDeg(88.0D);
                computedY = FileUtils.sinDeg(88.0D);
                computedX2 = FileUtils.sinDeg(-90.0D);
                computedY2 = FileUtils.cosDeg(-90.0D);
                letterStartX = (float) (computedX * this.textRadius);
                letterStartY = (float) (computedY * this.textRadius);
                letterX = (float) (computedX2 * this.textRadius + letterStartX);
                letterY = (float) (computedY2 * this.textRadius + letterStartY);
                this.textPath.reset();
                this.textPath.moveTo(this.offsetX(letterStartX, cx), this.offsetY(letterStartY, cy));
                this.textPath.lineTo(this.offsetX(letterX, cx), this.offsetY(letterY, cy));
                canvas.drawTextOnPath("S", this.textPath, 0.0F, 0.0F, this.blackTextPaint);
                
                computedX = FileUtils.cosDeg(177.0D);
                computedY = FileUtils.sinDeg(177.0D);
                computedX2 = FileUtils.sinDeg(180.0D);
                computedY2 = FileUtils.cosDeg(180.0D);
                letterStartX = (float) (computedX * this.textRadius);
                letterStartY = (float) (computedY * this.textRadius);
                letterX = (float) (computedX2 * this.textRadius + letterStartX);
                letterY = (float) (computedY2 * this.textRadius + letterStartY);
                this.textPath.reset();
                this.textPath.moveTo(this.offsetX(letterStartX, cx), this.offsetY(letterStartY, cy));
                this.textPath.lineTo(this.offsetX(letterX, cx), this.offsetY(letterY, cy));
                canvas.drawTextOnPath("W", this.textPath, 0.0F, 0.0F, this.blackTextPaint);
                
                computedX = FileUtils.cosDeg(268.0D);
                computedY = FileUtils.sinDeg(268.0D);
                computedX2 = FileUtils.sinDeg(-270.0D);
                computedY2 = FileUtils.cosDeg(-270.0D);
                letterStartX = (float) (computedX * this.textRadius);
                letterStartY = (float) (computedY * this.textRadius);
                letterX = (float) (computedX2 * this.textRadius + letterStartX);
                letterY = (float) (computedY2 * this.textRadius + letterStartY);
                this.textPath.reset();
                this.textPath.moveTo(this.offsetX(letterStartX, cx), this.offsetY(letterStartY, cy));
                this.textPath.lineTo(this.offsetX(letterX, cx), this.offsetY(letterY, cy));
                // Only N uses the red text paint.
                canvas.drawTextOnPath("N", this.textPath, 0.0F, 0.0F, this.redTextPaint);
                
                // Outer circle at toPixels(majorTickRadius) = 210·0.905 ≈ 190 px, drawn with the
                // stroke-style smallTextPaint, so it appears as an outline.
                canvas.drawCircle(this.offsetX(0.0D, cx), this.offsetY(0.0D, cy), this.toPixels((double) this.majorTickRadius), this.smallTextPaint);
                
                // When the tracker reports hasBearing, a line runs from the centre toward
                // getMapSettings().dilution, out to the scaled inner radius of about 180 px. When
                // drawPointer is called from draw, pointerPos and mapPos are the same point.
                if (AFTrack.getGpsTracker().hasBearing) {
                    this.windDirection = AFTrack.getMapSettings().dilution;
                    float windX = (float)((double)this.pointerPos.x + (double)this.toPixels((double) this.innerRadius) * Math.sin((double)this.windDirection / 180.0 * Math.PI));
                    float windY = (float)((double)this.pointerPos.y - (double)this.toPixels((double)this.innerRadius) * Math.cos((double)this.windDirection / 180.0 * Math.PI));
                    canvas.drawLine((float)cx, (float)cy, windX, windY, this.trackPaint);
                }
                break;
        }
    }
}
