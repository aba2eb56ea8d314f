/*
 * Draws Aircraft entries from a shared map as bitmaps rotated by their heading and the map
 * rotation, and dispatches taps on them to a listener. draw reprojects all targets into their
 * cached position only when the count differs from targetCount. On every pass it then shifts each
 * cached point by the gap between a fresh projection of the first entry and firstTarget's cached
 * point. Targets not seen for over a minute are taken out of AisMessages.aircraft and
 * LocationRegistry while drawing. setStartIndex zeroes targetCount to force the full reprojection
 * on the next draw.
 */
package app.overlay2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.elevation.MapAttributeParser;
import app.gps.LocationRegistry;
import app.track.Aircraft;
import app.track.NavDataManager;
import app.track.AbstractItem;
import app.track.WorkerThread;
import app.ui2.MapDialogHandler;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import app.log.GeoPoint;
import map.projection.MapProjection;
import app.files.FileUtils;
import util.AisMessages;

import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;

public final class AisSimpleOverlay extends OverlayBase {

    /**
     * Targets are drawn and tappable only when zoom is above this.
     */
    public final int zoomThreshold;

    public final MapDialogHandler listener;
    public MapProjection projection;
    public int zoom;
    public int iconWidth;
    public int iconHeight;
    public boolean visible;

    public Bitmap icon;

    public final Paint paint;
    /**
     * Map rotation in whole degrees from setRotation, subtracted from every heading in drawIcon.
     */
    public int rotation;

    /**
     * Target that was first at the last full reprojection; its cached position anchors the
     * per-pass offset.
     */
    public Aircraft firstTarget;
    /**
     * Size of targets at the last full reprojection; a mismatch, or zero after setStartIndex,
     * triggers the next one.
     */
    public int targetCount;
    public Point ownPoint;
    public Point firstPoint;

    public ConcurrentSkipListMap targets;

    /**
     * Starts a WorkerThread with argument 6 bound to this overlay, keeps the listener and target
     * map, sets up the red stroke paint used for icons and loads preferences.
     */
    public AisSimpleOverlay(FragmentActivity context, ConcurrentSkipListMap targets, MapDialogHandler listener) {
        super(context);
        zoomThreshold = 5; // targets are shown above this zoom

        this.targets = null;
        firstTarget = null;
        targetCount = 0;
        ownPoint = null;
        firstPoint = null;

        new WorkerThread(6, this, context).start();

        this.listener = listener;
        this.targets = targets;

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(1f);
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(18);
        getPrefs();

        Handler handler = NavDataManager.handler;
    }

    /**
     * Draw call requested by the map view.
     */
    @Override
    public final void draw(Canvas g, View mapView) {
        // Each early return leaves the canvas untouched: overlay hidden, map mode other than 0, no
        // icon, an empty or null map, a zoom at or below zoomThreshold, or view mode 2.
        if (!visible) {
            return; // nothing to do
        }
        MapFragmentBase mapFragment = AFTrack.mapFragment;
        if (MapFragmentBase.getMapMode() != 0) {
            return; // nothing to do
        }
        if (icon == null) {
            return; // nothing to do
        }
        if (targets == null || targets.size() == 0) {
            return; // nothing to do
        }
        if (zoom <= zoomThreshold) {
            return; // nothing to do - targets are shown only above the zoom threshold
        }
        if (mapView instanceof MapView && ((MapView) mapView).viewMode == 2) {
            return; // no targets in this view mode
        }
        long now = System.currentTimeMillis();
        Point screenSize;
        projection = mapFragment.getProjection();
        if (projection == null) {
            return; // nothing to do
        }
        if (projection.getMapHeight() == 0) {
            return;
        }
        screenSize = mapFragment.getScreenSize();
        if ((screenSize.x == 0) && (screenSize.y == 0)) {
            return;
        }
        // Projects the map settings location into ownPoint; a null result stops the pass.
        ownPoint = projection.geoToPointInto(new GeoPoint(AFTrack.getMapSettings()),
            zoom, screenSize, ownPoint);
        if (ownPoint == null) {
            return;
        }

        // calc all screen positions, recalc if target count changed
        if (targetCount != targets.size()) {
            // Counts up again while projecting, so it ends equal to the number of entries actually
            // seen.
            targetCount = 0;
            try {
                for (Object value : targets.values()) {
                    Aircraft ac = (Aircraft) value;
                    ac.position = projection.geoToPointInto(new GeoPoint(ac.latitude,
                        ac.longitude), zoom, screenSize, ac.position);
                    if (targetCount == 0) {
                        firstTarget = ac;
                    }
                    targetCount++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        Iterator iter = targets.values().iterator();
        Aircraft ac = null;
        if (iter.hasNext()) {
            ac = (Aircraft) iter.next();
        }
        // Fresh projection of the current first entry; minus firstTarget's cached point, it gives
        // the shift since the last pass. For example, cached (100,200) and fresh (130,190) move
        // every icon by (30,-10).
        firstPoint = projection.geoToPointInto(new GeoPoint(ac.latitude,
            ac.longitude), zoom, screenSize, firstPoint);
        //determine screen position delta between first calc'ed position
        Point offset = new Point(firstPoint.x - firstTarget.position.x, firstPoint.y - firstTarget.position.y);
        g.getClipBounds();

        try {
            for (Object target : targets.values()) {
                ac = (Aircraft) target;
                // lastSeen 0 means no report time; such targets are shifted but neither drawn nor
                // expired.
                if (ac.lastSeen == 0) {
                    ac.position.offset(offset.x, offset.y);
                    continue;
                }
                long now1 = System.currentTimeMillis();
                // An expired target clears LocationRegistry.currentFix when that fix carries its
                // icao as label, is removed from AisMessages.aircraft and unregistered by icao,
                // and is skipped.
                if (now1 - ac.lastSeen > 60000) {
                    //drop targets not reported in the last 60 seconds
                    AbstractItem currentShip = LocationRegistry.currentFix;
                    if (currentShip != null && Objects.equals(ac.icao, currentShip.label)) {
                        LocationRegistry.currentFix = null;
                    }
                    String hex = ac.icao;
                    AisMessages.aircraft.remove(hex);
                    LocationRegistry.unregister(AisMessages.context, hex);
                    continue;
                }
                // shift position to overall offset
                ac.position.offset(offset.x, offset.y);

                drawIcon(g, icon, ac.position, ac.heading);
            }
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
        // Taps are ignored while the map lock is complete, when the overlay is hidden or when
        // there are no targets.
        if (MapFragmentBase.lockComplete) {
            return false;
        }
        if (!visible) {
            return false;
        }
        if (targets.size() == 0) {
            return false;
        }
        MapProjection projection = mapFragment.getProjection();
        int x = (int) event.getX();
        int y = (int) event.getY();
        int w = icon.getWidth();
        int h = icon.getHeight();
        Rect rect = new Rect();
        boolean handled = false;
        Point screenSize = mapFragment.getScreenSize();
        for (Object value : targets.values()) {
            Aircraft target = (Aircraft) value;
            Point screenPoint = projection.geoToPointInto(new GeoPoint(target.latitude,
                target.longitude), zoom, screenSize, null);

            // The hit box is the icon's size, centred on a point projected here with the stored
            // zoom.
            rect.left = screenPoint.x - w / 2;
            rect.right = rect.left + w;
            rect.top = screenPoint.y - h / 2;
            rect.bottom = rect.top + h;

            // The first hit above zoomThreshold with a listener present dispatches -1 and the
            // target and consumes the tap.
            if (rect.contains(x, y)) {
                if (zoom > zoomThreshold) {
                    // zoom ok for interaction
                    if (listener != null) {
                        listener.dispatch(-1, target);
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

    @Override
    public void setRotation(float rotationDegrees) {
        // Fractions are truncated toward zero.
        this.rotation = (int) rotationDegrees;
    }

    /**
     * Sets the zoom level and forces a recalculation of the screen positions.
     */
    @Override
    public final void setStartIndex(int zoom) {
        // Zeroing targetCount makes the next draw reproject every target.
        this.zoom = zoom;
        targetCount = 0;
    }

    /**
     * Draws the icon rotated by the target heading and the map rotation.
     */
    public final void drawIcon(Canvas g, Bitmap icon, Point pos, float degrees) {
        if (icon == null) {
            icon = this.icon;
        }
        // Centring uses the iconWidth and iconHeight fields, not the passed bitmap's own size.
        int ix = pos.x - iconWidth / 2;
        int iy = pos.y - iconHeight / 2;

        g.save();
        // Heading plus 360 minus map rotation keeps icons pointing true on a rotated map; for
        // example, heading 90 with map rotation 30 turns by 420 degrees, the same as 60.
        g.rotate((degrees + 360) - rotation, pos.x, pos.y);
        g.drawBitmap(icon, ix, iy, paint);
        g.restore();
    }

    @Override
    public void getPrefs() {
        // Reads the stored zoom and whether AIS targets are shown.
        zoom = FileUtils.getZoomSetting(AFTrack.getContext());
        visible = MapAttributeParser.getBooleanPreference("aisvisible", true);
    }
}
