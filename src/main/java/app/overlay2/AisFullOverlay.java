/*
 * Draws AIS ship targets from a shared concurrent map onto the map canvas and turns taps on them
 * into listener dispatches. draw first projects each target's latitude and longitude into its own
 * cached screenPoint and rebuilds trail paths from each history. It then shifts every cached point
 * by one common offset, picks a bitmap per target and hands it to drawTarget, which draws either
 * that bitmap or a vector shape. Preferences read in getPrefs control visibility, trails, shape
 * mode, the speed vector and the CPA highlight threshold. Screen points, trails and vindex live on
 * the ShipInfo objects, so setStartIndex and resetTrackPositions zero vindex on every target.
 */
package app.overlay2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.elevation.MapAttributeParser;
import app.track.AisShipStore;
import app.track.GpsTracker;
import app.track.NavDataManager;
import app.track.ShipInfo;
import app.track.WorkerThread;
import app.ui2.MapDialogHandler;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import app.log.GeoFormat;
import app.log.GeoPoint;
import map.projection.MapProjection;
import app.files.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListMap;

public final class AisFullOverlay extends OverlayBase {

    /**
     * Reused point that receives the fresh projection of the first target in draw; it is compared
     * with that target's cached screenPoint to get offset.
     */
    public Point firstScreenPoint;
    /**
     * Counts targets projected in the current draw pass, so zero marks the first one; drawTarget
     * also resets it when a target has no screen position.
     */
    public int counter;
    /**
     * First target in map iteration order during the last draw, the anchor for offset.
     */
    public ShipInfo firstTarget;
    public final MapDialogHandler listener;
    public MapProjection projection;
    /**
     * Size passed to CompassOverlay.drawWindBarb for each target's barb.
     */
    public int shapeSize;
    /**
     * Copied from the projection for each target in drawTarget and multiplied with ship dimensions
     * and speed to get pixel lengths.
     */
    public float metersPerPixel;
    /**
     * Targets whose cpa is below this get the 0xfff78181 highlight, as a bitmap colour filter or
     * as the shape fill.
     */
    public float lowThreshold;
    /**
     * Tile zoom; set by getPrefs, setStartIndex and each draw pass. Targets are drawn and tappable
     * only above minZoomLabel, and the speed vector and wind barb only above maxZoomLabel.
     */
    public int zoom;
    public final int maxZoomLabel;
    public final int minZoomLabel;
    public boolean aisVisible, pathVisible;
    /**
     * Size and top-left corner of the last bitmap placed by drawTarget, centred on the target's
     * screen point.
     */
    public int iconWidth, iconLeft, iconTop;
    /**
     * When set, targets are drawn as filled vector shapes or circles instead of bitmaps.
     */
    public boolean smallIcons;
    public Path shapePath;

    /**
     * Shared ship map; values are cast to ShipInfo on every pass. ConcurrentSkipListMap iteration
     * is weakly consistent, so entries can be added or removed while a draw is running without an
     * exception.
     */
    public ConcurrentSkipListMap targets = null;

    /**
     * Bitmaps chosen per target in draw; a null fastIcon stops all drawing.
     */
    public Bitmap icon;
    public Bitmap altIcon;
    public Bitmap fastIcon;
    public Bitmap tugIcon;
    public Bitmap mooringIcon;
    public Bitmap beaconIcon;

    /**
     * Paint for target bitmaps; its colour filter is replaced per target to tint CPA alerts and
     * MMSI prefix 199.
     */
    public final Paint textPaint = new Paint();
    public final Paint linePaint = new Paint();
    public final Paint pathPaint = new Paint();
    /**
     * Fill for small-icon shapes and for wind barbs; its colour is overwritten per target.
     */
    public final Paint fillPaint = new Paint();
    public final Paint alertPaint = new Paint();
    /**
     * Templates copied into shapePath for message types 9, 4 and 21, the last also used for type 8
     * with data type 11 or 31.
     */
    public final Path pathType9;
    public final Path pathType4;
    public final Path pathType21;
    /**
     * Course minus heading in degrees, used to aim the speed vector on a canvas already rotated to
     * the heading.
     */
    public double angleOffset;
    public boolean showDistance;
    /**
     * Screen position of the map settings location; draw stops when it can't be projected.
     */
    public Point ownPoint;
    public final Point offset;
    /**
     * Scratch point reused for every trail vertex.
     */
    public Point lastPathPoint;

    /**
     * Starts a WorkerThread with argument 7 bound to this overlay, loads preferences, keeps the
     * listener and target map, then configures the stroke and fill paints.
     */
    public AisFullOverlay(FragmentActivity context, ConcurrentSkipListMap targets, MapDialogHandler listener) {
        super(context);

        // targets are shown above this zoom
        minZoomLabel = 7;
        // speed vectors and wind barbs are drawn above this zoom
        maxZoomLabel = 12;
        pathType9 = new Path();
        pathType4 = new Path();
        pathType21 = new Path();
        firstTarget = null;
        ownPoint = null;
        offset = new Point();
        firstScreenPoint = null;
        lastPathPoint = null;
        shapePath = new Path();
        angleOffset = 0;
        counter = 0;

        new WorkerThread(7, this, context).start();

        getPrefs();

        this.listener = listener;
        this.targets = targets;

        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setColor(Color.RED);
        textPaint.setStrokeWidth(1f);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTextSize(18);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setColor(0xff0000ff); //blue
        linePaint.setStrokeWidth(2);

        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setColor(0xff0000ff); //blue
        fillPaint.setStrokeWidth(2);
        // setColor above sets alpha too, so half alpha must be applied after it to make the fill
        // translucent.
        fillPaint.setAlpha(128);

        alertPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        alertPaint.setStrokeJoin(Paint.Join.ROUND);
        alertPaint.setColor(0xffff0000); //red
        alertPaint.setStrokeWidth(2);
        alertPaint.setAlpha(128);

        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setColor(0x880000ff); //semi-transparent blue
        pathPaint.setStrokeWidth(2);

        Handler handler = NavDataManager.handler;
    }

    /**
     * Draw call requested by the map view.
     */
    @Override
    public final void draw(Canvas g, View mapView) {
        // Each early return leaves the canvas untouched: AIS hidden, map mode other than 0, icons
        // not loaded, view mode 2, an empty map, or a zoom at or below minZoomLabel.
        if (!aisVisible) {
            return; // nothing to do
        }
        MapFragmentBase mapFragment = AFTrack.mapFragment;
        if (MapFragmentBase.getMapMode() != 0) {
            return; // nothing to do
        }
        if (fastIcon == null) {
            return; // nothing to do
        }

        if (mapView instanceof MapView &&
            ((MapView) mapView).viewMode == 2) {
            return; // no targets in this view mode
        }
        if (targets.size() == 0) {
            return; // nothing to do
        }
        if (zoom <= minZoomLabel) {
            return; // nothing to do - targets are shown only above zoom 7
        }
        Point screenSize;

        Thread mainThread = Looper.getMainLooper().getThread();
        Thread currentThread = Thread.currentThread();

        long now = System.currentTimeMillis();
        projection = mapFragment.getProjection();
        if (projection == null) {
            return; // nothing to do
        }
        // A zero map height or a 0 by 0 screen means there is no size to project into yet, so
        // nothing is drawn this pass.
        if (projection.getMapHeight() == 0) {
            return;
        }
        screenSize = mapFragment.getScreenSize();
        if ((screenSize.x == 0) && (screenSize.y == 0)) {
            return;
        }
        // The zoom check above used the stored value; the current tile zoom is read only here and
        // used for every projection that follows.
        zoom = MapFragmentBase.getTileZoom();
        // Projects the map settings location into ownPoint, reusing the previous instance.
        ownPoint = projection.geoToPointInto(new GeoPoint(AFTrack.getMapSettings()),
            zoom, screenSize, ownPoint);
        if (ownPoint == null) {
            return;
        }
        counter = 0;
        GeoPoint firstGeo = null;
        // calc all screen positions
        if (targets.size() != 0) {
            counter = 0;
            try {
                for (Object value : targets.values()) {
                    ShipInfo ac = (ShipInfo) value;
                    GeoPoint geo = new GeoPoint(ac.latitude, ac.longitude);
                    ac.screenPoint = projection.geoToPointInto(geo, zoom, screenSize, ac.screenPoint);
                    if (counter == 0) {
                        firstTarget = ac;
                        firstGeo = geo;
                    }
                    counter++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        ArrayList history;

        // Second pass rebuilds the trail of each target with more than one history point when
        // trails are on or the target is selected. vindex is zeroed first, so the size check
        // passes and the path is rebuilt from scratch on every draw: moveTo for the first point,
        // lineTo for the rest.
        for (Object value : targets.values()) {
            ShipInfo ac = (ShipInfo) value;
            if (pathVisible || ac.selected) {
                if (ac.history.size() > 1) {
                    ac.vindex = 0;
                    history = ac.history;
                    if (history.size() != ac.vindex) {
                        ac.vindex = 0;
                        Path path = ac.trail;
                        path.reset();
                        GeoPoint sh;
                        for (; ac.vindex < history.size(); ac.vindex++) {
                            sh = (GeoPoint) history.get(ac.vindex);
                            lastPathPoint = projection.geoToPointInto(sh,
                                zoom, screenSize, lastPathPoint);
                            if (ac.vindex == 0) {
                                path.moveTo(lastPathPoint.x, lastPathPoint.y);
                            } else {
                                path.lineTo(lastPathPoint.x, lastPathPoint.y);
                            }
                        }
                    }
                }
            }
        }

        // Every cached point was reprojected above with the same projection, and the first target
        // is reprojected from the same coordinates. This offset is therefore zero.
        ShipInfo ac = firstTarget;
        Point position = projection.geoToPointInto(firstGeo, zoom, screenSize, firstScreenPoint);
        firstScreenPoint = position;
        //determine screen position delta between first calc'ed position
        offset.set(firstScreenPoint.x - firstTarget.screenPoint.x,
            firstScreenPoint.y - firstTarget.screenPoint.y);
        // Only targets whose shifted point lies inside the canvas clip bounds are drawn.
        Rect box = g.getClipBounds();

        try {
            for (Object target : targets.values()) {
                ac = (ShipInfo) target;
                // Shifts the cached point in place, so the ShipInfo keeps the shifted value after
                // this pass.
                ac.screenPoint.offset(offset.x, offset.y);
                Point pos = ac.screenPoint;
                Bitmap _icon = icon;
                if (box.contains(pos.x, pos.y)) {
                    Handler handler = AisShipStore.handler;
                    // MMSI prefix 97 is always shown, other slow targets may be hidden
                    boolean show = ac.mmsi.startsWith("97")
                        || !(AisShipStore.showMooring && ac.speed < GpsTracker.speedThreshold);
                    if (show) {
                        if (pathVisible || ac.selected) {
                            if (ac.history.size() > 1) {
                                Path path = ac.trail;
                                // The trail is shifted by the same offset so it stays aligned with
                                // its target.
                                path.offset(offset.x, offset.y);
                                g.drawPath(path, pathPaint);
                            }
                        }
                        // Message type picks the icon first; type 8 maps to the beacon icon only
                        // for data types 11 or 31, and every other target falls through to the
                        // speed and MMSI rules below.
                        if (ac.msgType == 4) {
                            _icon = mooringIcon;
                        } else if (ac.msgType == 9) {
                            _icon = tugIcon;
                        } else if (ac.msgType == 21) {
                            _icon = beaconIcon;
                        } else if (ac.msgType == 8 && (ac.dataType == 11 ||
                            ac.dataType == 31)) {
                            _icon = beaconIcon;
                        } else {
                            // A stopped target with MMSI prefix 970, 972 or 974 gets fastIcon, a
                            // moving one only with 972; otherwise sequence 1 selects altIcon and
                            // anything else icon. For example, a moving target with prefix 974 and
                            // sequence 0 gets icon.
                            if (ac.speed == 0) {
                                if (ac.mmsi.startsWith("970") ||
                                    ac.mmsi.startsWith("972") ||
                                    ac.mmsi.startsWith("974")) {
                                    _icon = fastIcon;
                                } else {
                                    if (ac.sequence == 1) {
                                        _icon = altIcon;
                                    } else {
                                        _icon = icon;
                                    }
                                }
                            } else {
                                if (ac.mmsi.startsWith("972")) {
                                    _icon = fastIcon;
                                } else {
                                    if (ac.sequence == 1) {
                                        _icon = altIcon;
                                    } else {
                                        _icon = icon;
                                    }
                                }
                            }
                        }
                        drawTarget(g, _icon, pos, ac, projection);
                    }
                }
            }
            Handler handler = AisShipStore.handler;
        } catch (Exception e) {
            e.printStackTrace();
        }

        long ms = System.currentTimeMillis() - now;
    }

    @Override
    public final void release() {
    }

    /**
     * Handling tap events
     */
    @Override
    public final boolean onTapEvent(MotionEvent event, MapFragmentBase mapFragment) {
        String currentTrackName = AFTrack.currentTrackName;
        // Taps are ignored while the map lock is complete, when AIS is hidden or when there are no
        // targets.
        if (MapFragmentBase.lockComplete) {
            return false;
        }
        if (!aisVisible) {
            return false;
        }
        if (targets.size() == 0) {
            return false;
        }
        MapProjection projection = mapFragment.getProjection();
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (icon == null || projection == null) {
            return false;
        }
        // Hit boxes use the default icon size for every target, whatever bitmap it was drawn with,
        // centred on a point projected here with the stored zoom.
        int w = icon.getWidth();
        int h = icon.getHeight();
        Rect rect = new Rect();
        boolean handled;
        Point screenSize = mapFragment.getScreenSize();
        for (Object value : targets.values()) {
            ShipInfo ac = (ShipInfo) value;
            if ((System.currentTimeMillis() - ac.timestamp) > 1000 * 600) {
                if (!(ac.msgType == 4 || ac.msgType == 21)) {
                    continue; // skip targets older than 10 minutes, except message types 4 and 21
                }
            }
            Point screenPoint = projection.geoToPointInto(new GeoPoint(ac.latitude,
                ac.longitude), zoom, screenSize, null);

            rect.left = screenPoint.x - w / 2;
            rect.right = rect.left + w;
            rect.top = screenPoint.y - h / 2;
            rect.bottom = rect.top + h;

            // The first hit above minZoomLabel with a listener present dispatches -1 and the
            // target and consumes the tap; without a listener the loop goes on to later targets
            // and finally returns false.
            if (rect.contains(x, y)) {
                handled = false;
                if (zoom > minZoomLabel) {
                    // zoom ok for interaction
                    if (listener != null) {
                        listener.dispatch(-1, ac);
                        handled = true;
                    }
                }
                if (handled) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the zoom level and forces a recalculation of the screen positions and trails.
     */
    @Override
    public final void setStartIndex(int zoom) {
        this.zoom = zoom;
        counter = 0;

        // targets starts as null in the field, so it is checked before zeroing each vindex.
        if(targets!= null){
            Iterator iter = targets.values().iterator();
            while (iter.hasNext()) {
                ShipInfo ti = (ShipInfo) iter.next();
                ti.vindex = 0;
            }
        }
    }

    /*
     * Draws a target as bitmap or shape, with its speed vector and wind barb on higher zoom levels.
     */
    public final void drawTarget(Canvas g, Bitmap image, Point screenPoint, ShipInfo ti,
                                 MapProjection projection) {
        // A point at exactly 0,0 is treated as having no screen position; nothing is drawn and
        // counter is reset.
        if (screenPoint.x == 0 && screenPoint.y == 0) {
            counter = 0;
            return; // no screen position
        }
        Bitmap _image = image;
        // Falls back to the default icon when no bitmap was chosen.
        if (image == null) {
            _image = icon;
        }
        iconWidth = _image.getWidth();
        int iconHeight = _image.getHeight();
        iconLeft = screenPoint.x - iconWidth / 2;
        iconTop = screenPoint.y - iconHeight / 2;

        metersPerPixel = projection.getMetersPerPixel();

        // The canvas is saved because it is rotated to the heading below; restore comes after the
        // icon or shape and before the wind barb, so the barb is drawn unrotated.
        g.save();
        // 511 marks an unavailable heading or course
        double tar_Heading = ti.heading == 511.0 ? (ti.course == 511.0 ? 0.0 : ti.course) : ti.heading;
        // With heading 511 and course 90, the shape turns to 90 and the speed vector has no extra
        // angle; with both 511 each becomes 0.
        double tar_Course = ti.course == 511.0 ? 0.0 : ti.course;

        if (smallIcons) {
            // This fill colour is provisional; the drawing branch below sets it again from cpa,
            // MMSI prefix and sequence.
            fillPaint.setColor(ti.trailColor);
            if (ti.sequence == 1) {
                fillPaint.setColor(0x880088ff);
            }
            if (ti.msgType == 4) {
                shapePath.set(pathType4);
            } else if (ti.msgType == 8 && (ti.dataType == 11 || ti.dataType == 31)) {
                shapePath.set(pathType21);
            } else if (ti.msgType == 21) {
                shapePath.set(pathType21);
            } else if (ti.msgType == 9) {
                shapePath.set(pathType9);
            } else {
                // Builds a triangle around the origin: tip apix ahead, base bpix behind,
                // half-width wpix. Half the length stands in when toBow or toStern is 0. With
                // length 100, width 20 and 0.4 m per pixel, apix and bpix are 20 each, summing to
                // 40, so the minimum size below applies.
                shapePath = new Path();
                int a = ti.toBow == 0 ? (ti.length / 2) : ti.toBow;
                int b = ti.toStern == 0 ? (ti.length / 2) : ti.toStern;
                int w = ti.width / 2;

                float apix = metersPerPixel * (a);
                float bpix = metersPerPixel * (b);
                float wpix = metersPerPixel * (w);
                if (apix + bpix < 50) {
                    // minimum shape size
                    apix = 40;
                    bpix = 10;
                    wpix = 10;
                }

                shapePath.reset();
                shapePath.moveTo(0, -apix);
                shapePath.lineTo(wpix, bpix);
                shapePath.lineTo(-wpix, bpix);
                shapePath.close();
            }
            // Moves the shape from the origin to the target's screen point, so the rotation about
            // that point turns it in place.
            shapePath.offset(screenPoint.x, screenPoint.y);
        }

        // calc rotate angles
        g.rotate((float) (360 + tar_Heading), screenPoint.x, screenPoint.y);
        angleOffset = 0;
        // The speed vector needs a zoom above maxZoomLabel, showDistance on and a speed above 0.
        // Its length is metersPerPixel times GeoFormat.knotsToMs(speed) times 600; for example, a
        // knotsToMs result of 5 and a metersPerPixel of 0.1 give 300 px.
        if (maxZoomLabel < zoom) {
            if (showDistance) {
                if (ti.speed > 0) {
                    angleOffset = (tar_Course - tar_Heading);
                    double speed = metersPerPixel * GeoFormat.knotsToMs(ti.speed);
                    float xlen = (float) (speed * 600);
                    // sin for x and minus cos for y make 0 degrees point straight up on the
                    // rotated canvas, with angles growing clockwise.
                    float xl = (float) (screenPoint.x + xlen * Math.sin(angleOffset / 180 * Math.PI));
                    float yl = (float) (screenPoint.y - xlen * Math.cos(angleOffset / 180 * Math.PI));

                    g.drawLine(screenPoint.x, screenPoint.y, xl, yl, linePaint);
                    g.drawCircle(xl, yl, 5, linePaint);
                }
            }
        }
        if (smallIcons) {
            // Any specialManeuver other than 0 and -128 draws a 12 px tick at the bow tip, to the
            // right for positive values and to the left for negative ones. The tip lies toBow, or
            // half the length, ahead, or 40 px when length times metersPerPixel is under 50.
            if (ti.specialManeuver != 0 && ti.specialManeuver != -128) {
                int a = ti.toBow == 0 ? (ti.length / 2) : ti.toBow;
                float xlen = metersPerPixel * a;
                if (ti.length * metersPerPixel < 50) {
                    xlen = 40;
                }
                float xl = (float) (screenPoint.x + xlen * Math.sin(0));
                float yl = (float) (screenPoint.y - xlen * Math.cos(0));
                float arl = 12;
                double arw = ti.specialManeuver > 0 ? Math.PI / 2 : -(Math.PI / 2);

                g.drawLine(xl, yl, (float) (xl + arl * Math.sin(arw)), (float) (yl - arl * Math.cos(arw)), linePaint);
            }
        }
        if (!smallIcons) {
            // SRC_IN keeps the bitmap's alpha but replaces its colour. The filter is cleared in
            // the last case so a tint from an earlier target doesn't carry over.
            if (ti.cpa < lowThreshold) {
                PorterDuffColorFilter filter = new PorterDuffColorFilter(0xfff78181, PorterDuff.Mode.SRC_IN);
                textPaint.setColorFilter(filter);
            } else {
                if (ti.mmsi.startsWith("199")) {
                    textPaint.setColorFilter(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN));
                } else {
                    textPaint.setColorFilter(null);

                }
            }
            g.drawBitmap(_image, iconLeft, iconTop, textPaint);
        } else {
            // a circle for these MMSI prefixes, otherwise the ship shape
            if ((ti.speed == 0 && (ti.mmsi.startsWith("970") || ti.mmsi.startsWith("972") || ti.mmsi.startsWith("974"))) || ti.mmsi.startsWith("972")) {
                g.drawCircle(screenPoint.x, screenPoint.y, 8, alertPaint);
            } else {
                // The fill colour is chosen in order: CPA alert, then MMSI prefix 199 in green,
                // then the sequence 1 colour, else the target's trailColor.
                if (ti.cpa < lowThreshold) {
                    this.fillPaint.setColor(0xfff78181);
                } else {
                    if (ti.mmsi.startsWith("199")) {
                        this.fillPaint.setColor(0xff00ff00);
                    } else {
                        this.fillPaint.setColor(ti.sequence == 1 ? 0x880088ff : ti.trailColor);
                    }
                }
                g.drawPath(shapePath, fillPaint);
            }
        }
        g.restore();

        //draw meteo
        if (maxZoomLabel < zoom) {
            // The wind barb takes its speed from trueHeading and its direction from rateOfTurn,
            // and is drawn with fillPaint in whatever colour it was last given.
            if (ti.trueHeading > 0) {
                double windSpeed = GeoFormat.knotsToMs(ti.trueHeading);
                CompassOverlay.drawWindBarb(g, screenPoint.x, screenPoint.y, shapeSize, (float) ti.rateOfTurn, windSpeed, fillPaint);
            }
        }
    }

    /**
     * Falls back to AisShipStore.pendingShips when no map is set, then zeroes every vindex.
     */
    public final void resetTrackPositions() {
        if (targets == null) {
            targets = AisShipStore.pendingShips;
        }
        if (targets != null) {
            Iterator iter = targets.values().iterator();
            while (iter.hasNext()) {
                ShipInfo ti = (ShipInfo) iter.next();
                ti.vindex = 0;
            }
        }
    }


    @Override
    public void setRotation(float rotationDegrees) {
    }

    @Override
    public void getPrefs() {
        zoom = FileUtils.getZoomSetting(AFTrack.getContext());
        aisVisible = MapAttributeParser.getBooleanPreference("aisvisible", true);
        pathVisible = MapAttributeParser.getBooleanPreference("aispathvisible", false);
        showDistance = MapAttributeParser.getBooleanPreference("show10MinDistance", false);
        smallIcons = MapAttributeParser.getBooleanPreference("aissmallicons", false);
        boolean haveMooring = PreferenceManager.getDefaultSharedPreferences(
            AFTrack.getContext()).getBoolean("aisdontshowmooring",
            false);
        // Among these settings, show10MinDistance turns on the speed vector and aissmallicons the
        // shape mode, and the low threshold feeds the CPA highlight.
        lowThreshold = FileUtils.getLowThresholdSetting(AFTrack.getContext());
    }
}
