/*
 * Draws stored point sequences ("areas") as closed, filled polygons on the map, each entry of the
 * areas map being a Cluster keyed by a long id that collects geo points through addPoint. The draw
 * pass projects only the points added since the previous pass, caching screen points, a bounding
 * Rect and Paths in the Cluster, and on later passes shifts these caches by the offset of the
 * first point instead of projecting everything again. setStartIndex and a change of projection
 * object drop the caches, so the next draw projects every point anew. getPrefs reads visibility,
 * the selected area id, transparency and zoom from preferences.
 */
package app.overlay2;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import app.elevation.MapAttributeParser;
import app.track.AreaManager;
import app.track.TrackPoint;
import app.track.TrackStatistics;
import app.log.GeoPoint;
import app.log.GeoPoint2;
import map.projection.MapProjection;
import app.files.FileUtils;
import util.StringUtils;

public final class AreaOverlay extends OverlayBase {

    /**
     * Maps a long key to its Cluster; raw type, so every read casts to Cluster.
     */
    public final HashMap areas = new HashMap();

    /**
     * The default fill for areas whose flags are neither 3 nor 4; setColor changes its colour.
     */
    public final Paint pathPaint = new Paint(1);
    public final Paint redPaint = new Paint(1);
    public final Paint greenPaint = new Paint(1);

    /**
     * Reused as the output buffer for geoToPointInto while new points are projected.
     */
    public Point currentPoint = null;

    /**
     * Screen position of a cluster's first point from the latest projection, also passed back to
     * geoToPointInto as its output buffer.
     */
    public Point lastPoint=null;

    /**
     * Zoom passed to every geoToPointInto call; set by setStartIndex and getPrefs.
     */
    public int zoom;
    /**
     * Stroke alpha; fills are drawn at half this value, so 128 gives a fill alpha of 64.
     */
    public int alpha = 128;
    public int mode;
    public boolean areasVisible = true;
    public boolean singleAreaVisible = false;

    /**
     * Scratch path reused for each stored path during drawing, so the cached paths themselves are
     * never closed or moved for display.
     */
    public final Path combinedPath = new Path();

    public RectF bounds;
    public MapProjection projection;

    /**
     * Key of the area shown alone when singleAreaVisible is set; -1 until the preference supplies
     * one.
     */
    public long selectedAreaId = -1;

    /**
     * Sets mode to 2 before getPrefs, so the preference branch in getPrefs runs here and alpha is
     * known when the three paints take it below.
     */
    public AreaOverlay(FragmentActivity context) {
        super(context);
        new Paint(1);
        Point anchor = new Point();
        mode = 2;
        areasVisible = true;
        singleAreaVisible = false;
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.endflag);
        anchor.set(bmp.getWidth() / 2, bmp.getHeight());
        mode = 2;
        getPrefs();

        pathPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pathPaint.setColor(Color.YELLOW);
        pathPaint.setStrokeWidth(2.0f);
        pathPaint.setAlpha(alpha);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);

        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        redPaint.setAlpha(alpha);
        redPaint.setStrokeJoin(Paint.Join.ROUND);

        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        greenPaint.setAlpha(alpha);
        greenPaint.setStrokeJoin(Paint.Join.ROUND);

        clearAreas();
    }

    @Override
    public final void release() {	}

    @Override
    public final void reset() {
        // Empties each cluster's points and paths before the map itself is cleared.
        Iterator iterator = areas.values().iterator();

        while (iterator.hasNext()) {
            Cluster area = (Cluster) iterator.next();
            area.items.clear();
            area.pending.clear();
            area.pending.clear();
        }

        clearAreas();
    }

    @Override
    public final void setStartIndex(int startIndex) {
        zoom = startIndex;
        if ((AreaManager.areas == null) || (AreaManager.ready == false)) return;
        if (!AreaManager.busy) return;
        Collection areas2 = areas.values();
        Iterator iterator = areas2.iterator();

        while (iterator.hasNext()) {
            Cluster region = (Cluster) iterator.next();
            region.selected = new ArrayList<>();
            region.hits = 0;
            region.pending.clear();
        }
    }

    @Override
    public final void draw(Canvas canvas, View view) {

        if (view instanceof MapView) {
            MapView mapView = (MapView) view;
            if (mapView.viewMode == 2) return;
        }

        MapFragmentBase mapFragment = AFTrack.mapFragment;
        if (!areasVisible && !singleAreaVisible) return;
        if ((AreaManager.areas == null) || (AreaManager.ready == false)) return;
        if (!AreaManager.busy) return;
        if ((MapFragmentBase.getMapMode() != 0) && (MapFragmentBase.getMapMode() != 7) && (MapFragmentBase.getMapMode() != 8))
            return;
        if (!getDrawablePoints()) return;
        if (singleAreaVisible && (areas.get(selectedAreaId) == null)) return;
        Point screenPos = mapFragment.getScreenSize();
        if ((screenPos.x == 0) && (screenPos.y == 0)) return;
        long startMilis = System.currentTimeMillis();
        int width = view.getWidth();
        int height = view.getHeight();
        Rect viewRect = new Rect(0, 0, width, height);
        // projection changed: cached screen points and paths are invalid
        if (projection != MapFragmentBase.getProjection()) {
            Collection clusters = areas.values();
            Iterator iterator4 = clusters.iterator();

            while (iterator4.hasNext()) {
                Cluster it = (Cluster) iterator4.next();
                it.selected = new ArrayList<>();
                it.hits = 0;
                ArrayList<Path> dots = it.pending;
                Iterator<Path> iterator3 = dots.iterator();

                while (iterator3.hasNext()) {
                    Path dot = iterator3.next();
                    dot.reset();
                }

                dots.clear();
            }
        }

        // Stored before the null check, so a null projection is kept and compared on the next
        // pass.
        projection = MapFragmentBase.getProjection();
        if (projection == null) return;
        if (projection.getMapHeight() == 0) return;

        try {
            Iterator iterator2 = areas.values().iterator();

            while (iterator2.hasNext()) {
                Cluster region = (Cluster) iterator2.next();

                // In single mode only the cluster whose key equals selectedAreaId is drawn.
                if (singleAreaVisible && (selectedAreaId != region.key)) continue;
                int pointCount = region.items.size();
                if (pointCount == 0) continue;

                ArrayList<GeoPoint2> regionPoints = region.items;
                GeoPoint2 g2 = regionPoints.get(0);
                // The first point is projected anew on each pass; its move from region.screenPos
                // is the offset for all cached geometry of this cluster.
                Point screenPoint = projection.geoToPointInto(new GeoPoint(g2.latE6, g2.lonE6), zoom, screenPos, lastPoint);
                lastPoint = screenPoint;
                // A null result ends the whole pass, so clusters later in the iteration are not
                // drawn either.
                if (screenPoint == null) return;

                Point translation = new Point(screenPoint.x - region.screenPos.x, screenPoint.y - region.screenPos.y);
                int prevPointCount = region.hits;
                ArrayList<Path> dots = region.pending;

                // shift the already projected points and paths instead of projecting them again
                if ((prevPointCount < pointCount) && (region.selected.size() > 0)) {
                    for (int i = 0; i < region.hits; ++i) {
                        region.selected.get(i).offset(translation.x, translation.y);
                    }

                    region.screenPos.set(lastPoint.x, lastPoint.y);
                    region.bounds.offset(translation.x, translation.y);
                    for (Path originalPath : dots) {
                        originalPath.offset(translation.x, translation.y);
                    }
                }

                // project the points added since the last draw
                while (true) {
                    // hits counts how many items are already projected; the loop projects items
                    // from that index up to pointCount.
                    prevPointCount = region.hits;
                    Rect regionBounds = region.bounds;
                    if (prevPointCount >= pointCount) break;

                    g2 = region.items.get(prevPointCount);
                    currentPoint = projection.geoToPointInto(new GeoPoint(g2.latE6, g2.lonE6), zoom, screenPos, currentPoint);
                    ArrayList<Point> selected = region.selected;
                    selected.add(currentPoint);

                    // The first projected point seeds the bounds as a zero-size rect; each later
                    // point widens it to the min and max of x and y.
                    if (region.hits == 0) {
                        regionBounds.set(currentPoint.x, currentPoint.y, currentPoint.x, currentPoint.y);
                    } else {
                        int left = Math.min(currentPoint.x, regionBounds.left);
                        int top = Math.min(currentPoint.y, regionBounds.top);
                        int right = Math.max(currentPoint.x, regionBounds.right);
                        int bottom = Math.max(currentPoint.y, regionBounds.bottom);
                        regionBounds.set(left, top, right, bottom);
                    }

                    // The first point opens a new Path with moveTo and records screenPos as the
                    // cluster's reference; each later point extends the most recent Path with
                    // lineTo.
                    if (region.hits == 0) {
                        region.screenPos.set(currentPoint.x, currentPoint.y);
                        dots.add(new Path());
                        Path originalPath = dots.get(dots.size() - 1);
                        originalPath.moveTo(currentPoint.x, currentPoint.y);
                    } else if (dots.size() > 0) {
                        Path originalPath = dots.get(dots.size() - 1);
                        originalPath.lineTo(currentPoint.x, currentPoint.y);
                    }

                    region.hits++;
                }

                g2 = region.items.get(0);
                // Projected again because the branch above runs only when points were added; when
                // none were, this offset is what aligns the cached geometry with the current map.
                screenPoint = projection.geoToPointInto(new GeoPoint(g2.latE6, g2.lonE6), zoom, screenPos, lastPoint);
                lastPoint = screenPoint;
                translation = new Point(lastPoint.x - region.screenPos.x, lastPoint.y - region.screenPos.y);

                Rect regionBounds = region.bounds;
                Iterator iterator3 = dots.iterator();
                while (iterator3.hasNext()) {
                    Path originalPath = (Path) iterator3.next();
                    // The cached path is copied, closed and shifted here, leaving the stored path
                    // open so later points can still be appended with lineTo.
                    combinedPath.set(originalPath);
                    combinedPath.close();
                    combinedPath.offset(translation.x, translation.y);
                    // The shifted copy of the cached bounds is tested against viewRect to
                    // skip off-screen areas.
                    Rect shiftedBounds = new Rect(regionBounds);
                    shiftedBounds.offset(translation.x, translation.y);

                    // In map mode 8 only clusters with flags 3 are drawn; in other modes every
                    // cluster is drawn.
                    if ((MapFragmentBase.getMapMode() != 8) || (region.flags == 3)) {
                        Paint areaPaint;

                        // flags 3 selects the red paint, 4 the green one, any other value
                        // pathPaint; each branch sets STROKE and full alpha first because the
                        // previous fill left the paint at FILL and half alpha.
                        if (region.flags == 3) {
                            areaPaint = redPaint;
                            areaPaint.setStyle(Paint.Style.STROKE);
                            areaPaint.setAlpha(alpha);
                            if (Rect.intersects(viewRect, shiftedBounds)) {
                                // very large paths are drawn through an offscreen bitmap
                                if ((shiftedBounds.width() > 4000) || (shiftedBounds.height() > 4000) ) {
                                    int bw = view.getWidth() - 1;
                                    int bh = view.getHeight() - 1;
                                    Rect bitmapRect = new Rect(0, 0, bw, bh);
                                    Bitmap offscreen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas offscreenCanvas = new Canvas(offscreen);
                                    offscreenCanvas.drawPath(this.combinedPath, areaPaint);
                                    areaPaint.setStyle(Paint.Style.FILL);
                                    areaPaint.setAlpha(alpha / 2);
                                    offscreenCanvas.drawPath(this.combinedPath, areaPaint);
                                    canvas.drawBitmap(offscreen, bitmapRect, bitmapRect, null);
                                } else {
                                    canvas.drawPath(combinedPath, areaPaint);
                                    areaPaint.setStyle(Paint.Style.FILL);
                                    areaPaint.setAlpha(alpha / 2);
                                    canvas.drawPath(combinedPath, areaPaint);
                                }
                            }
                        } else if (region.flags == 4) {
                            areaPaint = greenPaint;

                            areaPaint.setStyle(Paint.Style.STROKE);
                            areaPaint.setAlpha(alpha);
                            if (Rect.intersects(viewRect, shiftedBounds)) {
                                if ((shiftedBounds.width() > 4000) || (shiftedBounds.height() > 4000) ) {
                                    int bw = view.getWidth() - 1;
                                    int bh = view.getHeight() - 1;
                                    Rect bitmapRect = new Rect(0, 0, bw, bh);
                                    Bitmap offscreen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas offscreenCanvas = new Canvas(offscreen);
                                    offscreenCanvas.drawPath(this.combinedPath, areaPaint);
                                    areaPaint.setStyle(Paint.Style.FILL);
                                    areaPaint.setAlpha(alpha / 2);
                                    offscreenCanvas.drawPath(this.combinedPath, areaPaint);
                                    canvas.drawBitmap(offscreen, bitmapRect, bitmapRect, null);
                                } else {
                                    canvas.drawPath(combinedPath, areaPaint);
                                    areaPaint.setStyle(Paint.Style.FILL);
                                    areaPaint.setAlpha(alpha / 2);
                                    canvas.drawPath(combinedPath, areaPaint);
                                }
                            }
                        } else {
                            areaPaint = pathPaint;
                            areaPaint.setStyle(Paint.Style.STROKE);
                            areaPaint.setAlpha(alpha);
                            if (Rect.intersects(viewRect, shiftedBounds)) {
                                if ((shiftedBounds.width() > 4000) || (shiftedBounds.height() > 4000) ) {
                                    int bw = view.getWidth() - 1;
                                    int bh = view.getHeight() - 1;
                                    Rect bitmapRect = new Rect(0, 0, bw, bh);
                                    Bitmap offscreen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas offscreenCanvas = new Canvas(offscreen);
                                    offscreenCanvas.drawPath(this.combinedPath, areaPaint);
                                    areaPaint.setStyle(Paint.Style.FILL);
                                    areaPaint.setAlpha(alpha / 2);
                                    offscreenCanvas.drawPath(this.combinedPath, areaPaint);
                                    canvas.drawBitmap(offscreen, bitmapRect, bitmapRect, null);
                                } else {
                                    canvas.drawPath(combinedPath, areaPaint);
                                    areaPaint.setStyle(Paint.Style.FILL);
                                    areaPaint.setAlpha(alpha / 2);
                                    canvas.drawPath(combinedPath, areaPaint);
                                }
                            }
                        }
                    }
                }

                if (bounds == null) {
                    bounds = new RectF();
                }
                // Bounds of the last combined path, reused across passes through the bounds field.
                combinedPath.computeBounds(bounds, true);
                RectF qp = bounds;
                Region hitRegion = new Region();
                hitRegion.setPath(this.combinedPath, new Region((int) qp.left, (int) qp.top, (int) qp.right, (int) qp.bottom));
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public final boolean onTapEvent(MotionEvent motionEvent, MapFragmentBase mapFragment) {
        String sName = AFTrack.currentTrackName;
        if (MapFragmentBase.lockComplete) return false;
        int size = areas.size();
        return false;
    }

    /**
     * Creates the Cluster on first use of a key and sets its flags from the hashStage of the
     * AreaManager entry whose startMillis equals the key, searched while holding the list's lock.
     * Coordinates are stored as degrees times 1E6 and altitude as an int, all truncated. Any
     * exception is swallowed.
     */
    public final void addPoint(long key, TrackPoint point) {
        try {

            if (areas.get(key) == null) {
                areas.put(key, new Cluster(key));
                Cluster set = (Cluster) areas.get(key);
                TrackStatistics area = null;
                ArrayList<TrackStatistics> areas = AreaManager.areas;
                if (areas != null ) {
                    synchronized (areas) {
                        for (TrackStatistics viewRect : AreaManager.areas) {
                            if (viewRect.startMillis == key) {
                                area = viewRect;
                                break;
                            }
                        }
                    }
                }
                set.flags = area.hashStage;
            }

            ((Cluster) areas.get(key)).items.add(new GeoPoint2(
                    (int) (point.latitude * 1E6), (int) (point.longitude * 1E6), (int) point.altitude
            ));
        } catch (Exception e) { }
    }

    /**
     * Returns true as soon as a cluster with at least two points is found, false when none has.
     */
    public boolean getDrawablePoints() {
        Iterator iterator = areas.values().iterator();

        Cluster viewRect;
        do {
            if (!iterator.hasNext()) return false;
            viewRect = (Cluster) iterator.next();
        } while (viewRect.items.size() < 2);

        return true;
    }

    /**
     * Sums the stored point count over all clusters.
     */
    public int getNumberOfPoints() {
        Iterator iterator = areas.values().iterator();

        int count = 0;
        while (iterator.hasNext()) {
            Cluster region = (Cluster) iterator.next();
            count += region.items.size();
        }

        return count;
    }

    @Override
    public void getPrefs() {
        // Preferences are read only in mode 2; zoom is read in every case.
        if (mode == 2) {
            areasVisible = MapAttributeParser.getBooleanPreference("areavisible", true);
            singleAreaVisible = MapAttributeParser.getBooleanPreference("areasinglevisible", false);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext());
            selectedAreaId = prefs.getLong("lastareaid", -1);
            double currentTransparency = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getInt("areatrans", 50);
            // The new alpha is pushed to all three paints; draw also reapplies it before each
            // stroke.
            alpha = (int) StringUtils.multiply(currentTransparency, currentTransparency, currentTransparency, 2.55d);
            pathPaint.setAlpha(alpha);
            redPaint.setAlpha(alpha);
            greenPaint.setAlpha(alpha);
        }
        zoom = FileUtils.getZoomLevel(AFTrack.getAppContext());
        FileUtils.applyZoomLevel(AFTrack.getAppContext());
    }

    /**
     * Drops every cluster; used by the constructor and reset.
     */
    public final void clearAreas() {
        areas.clear();
    }

    public void setColor(int color) {
        pathPaint.setColor(color);
    }

}
