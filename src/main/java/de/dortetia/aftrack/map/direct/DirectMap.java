/*
 * Opens a raster chart file, works out how its pixels map to latitude and longitude, and draws the
 * visible part of it onto a canvas. openChart and openFile pick an image reader by file extension
 * and open the file. They then collect calibration pairs of pixel and geographic position from the
 * chart header, an embedded tag block or a sidecar file, and hand them to the MapProjector in
 * `chart`, whose computeCalibration result goes into `ready`. drawMap uses the center, pan, zoom
 * and skew fields and chart.e6ToScreen to place the image, with a separate drawing path for each
 * imageKind. The tile cache and pendingTiles are shared with background tile loading and are
 * emptied by openChart and releaseResources; referencePoints and most calibration loaders only
 * append, so a caller opening a second chart on the same instance inherits their earlier entries.
 */
package de.dortetia.aftrack.map.direct;

import util.StringUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapOverlay;
import de.dortetia.aftrack.display.views.MapView;
import app.files.FileUtils;
import app.handlers.TaskHandler;
import app.log.GeoFormat;
import app.log.GeoPoint;
import app.log.GeoPoint4;
import app.log.Log2;
import app.normevo.AppUtils;
import overlay.OverlayItem;
import map.projection.MapProjection;
import map.projection.MapProjector;
import app.tiles3.CachedTile;
import app.tiles3.KmzTileSource;
import app.tiles3.RasterImage;
import app.tiles3.RegionTileSource;
import app.tiles3.TileCache;
import app.tiles3.TileEvictor;
import app.tiles3.TileKey;
import app.tiles3.Viewport;
import app.track.ChartSet;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.MapPoint;
import app.track.NavDataManager;
import app.track.NormeVoRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DirectMap extends MapOverlay {
    /**
     * Written only through updateCenter, which also passes the new pair to chart.setCenterAndZoom,
     * so the overlay and the projector stay on the same center. drawMap converts this pair to
     * chart pixels on every frame.
     */
    public int centerX = 0; // 1E6
    public int centerY = 0; // 1E6

    /**
     * panX/panY are pixel offsets added to every draw position in drawMap. tileGridWidth/Height
     * come from the tx=/ty= header keys of the tiled format. viewWidth/Height are set by
     * setViewSize. valueIndex is the next write slot while polynomial coefficients are parsed, and
     * it carries over from a WPX/WPY/PWX/PWY line to its indented continuation lines.
     */
    public int panX, panY, tileGridWidth, tileGridHeight, viewWidth, viewHeight, valueIndex;
    /**
     * projectionMode is 2, 3 or 4 as set from the PR= header entry, and defaults to 2. The four
     * counts give how many slots of the matching coefficient array were filled. datumCode is 100
     * or -1 after parseKapHeader. imageKind (0 to 4) is chosen from the file extension and selects
     * the branch in drawMap. zoomLevel is kept in 2..22 by setZoomLevel.
     */
    public int projectionMode = 2, wpxCount, wpyCount, pwxCount, pwyCount, datumCode, imageKind, zoomLevel = 13;
    /**
     * projectionParam holds the PP= value and is copied to mercatorParam for mode 2 or to
     * transverseParam for modes 3 and 4. pixelScale is worked out in openChart from the two
     * reference points farthest apart. scaleDenominator holds the SC= value and falls back to 1e8
     * when that value is zero or unreadable.
     */
    public double projectionParam, cphValue, mercatorParam, transverseParam, pixelScale = 1.0, scaleDenominator;
    /**
     * Each array has twelve slots; the parse loops stop at the array length, so any coefficients
     * beyond twelve are dropped. parseKapHeader hands these arrays to the chart by reference and
     * may swap them for arrays returned by the image.
     */
    public double[] wpxValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public double[] wpyValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public double[] pwxValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public double[] pwyValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Set from the reader after opening, then overwritten by an RA= entry in a KAP header or a
     * w=/h= entry in MPR or tie-point text, so header values take precedence over the decoded
     * size.
     */
    public int imageWidth = 0; // pixel
    public int imageHeight = 0; // pixel

    /**
     * Holds the active calibration; every conversion between E6 coordinates, chart pixels and
     * screen positions in this class goes through it.
     */
    public final MapProjector chart;
    public final Context context;
    public final Paint paint = new Paint();
    /**
     * Replaced on each openChart/openFile call. openChart closes the previous reader only if it is
     * still open, and releaseResources closes it and sets this to null.
     */
    public RasterImage image = null;
    /**
     * Shared by drawMap, the TileEvictor thread it starts, openChart and releaseResources; every
     * access in this class synchronizes on the cache object.
     */
    public final TileCache tileCache;
    /**
     * Created only for RegionTileSource charts (imageKind 0) and recycled when another chart is
     * opened or resources are released.
     */
    public BitmapRegionDecoder regionDecoder = null;
    public final Handler handler;
    /**
     * Key records tried one by one against an .eap chart. They come from MapManager.names when
     * that is set, or from two built-in test records otherwise.
     */
    public List chartKeys;
    /**
     * Stays null until parseMprHeader reads a ty= line, and drawMap's tiled branch reads it
     * directly, so an MPR header must be parsed before tiles are drawn.
     */
    public Rect tileGridBounds;
    public final Rect viewBounds;
    /**
     * ready holds the last computeCalibration result. affineCalibrated is set when all four
     * polynomial blocks are present. useRegionDecoder switches to true after the first exception
     * in drawMap's default branch, and nothing here sets it back. crossesAntimeridian is copied
     * from chart.wrapsLongitude.
     */
    public boolean ready = false, affineCalibrated, useRegionDecoder, crossesAntimeridian;
    /**
     * zoomScale is applied as a canvas scale at the start of drawMap. skewAngle comes from SK= in
     * a KAP header and rotates the canvas around the view center.
     */
    public float zoomScale, skewAngle = 0f;
    /**
     * Selects the array that indented continuation lines in a KAP header append to: 0 none, 1
     * wpxValues, 2 wpyValues, 3 pwxValues, 4 pwyValues. REF/, PLY/ and ERR/ lines reset it to 0.
     */
    public int parseTarget = 0;
    /**
     * Number of slots drawMap walks in the tiled branch, one per tile of the 7 by 7 grid (7 × 7 =
     * 49).
     */
    public final int maxTileLoads;
    /**
     * Passed to the BSB reader's constructor; when it is nonzero, drawMap skips clipping to the
     * chart boundary.
     */
    public final int bsbOption;
    public String datumName, formatVersion, fileName, filePath, depthUnit = "", copyright;
    /**
     * Both start at 1 so the divisions by tile size in drawMap cannot divide by zero before an MPR
     * header sets the real size.
     */
    public int tileWidth = 1, tileHeight = 1;
    public final Rect scratchRect;
    /**
     * calibrationPoints are the pixel and geographic pairs passed to chart.loadCalibrationPoints.
     * boundaryPixels stays null until parseKapHeader fills it with the screen positions of the
     * PLY/ boundary.
     */
    public ArrayList<MapPoint> calibrationPoints = new ArrayList<>(), boundaryPixels = null;
    /**
     * Keeps the last decoded region; when a frame skips decoding because the request falls outside
     * the image, the previous bitmap is drawn again.
     */
    public Bitmap regionBitmap;
    /**
     * Reference pairs from REF/ lines. parseKapHeader may shift them by the DTM offset, and
     * openChart may add 360 to western longitudes in place.
     */
    public final ArrayList<MapPoint> referencePoints = new ArrayList<>();
    /**
     * Geographic boundary vertices from PLY/ lines; they are shifted in place by the DTM offset
     * and, for charts that wrap, by 360 degrees.
     */
    public final ArrayList<GeoPoint4> boundaryPoints = new ArrayList<>();
    public final ArrayList<GeoPoint4> errorPoints = new ArrayList<>();
    public long fileModified;
    /**
     * Stays true until one key opens an .eap chart; after that, later .eap files opened by this
     * instance skip the key trial.
     */
    public boolean needsKeyCheck;
    public final Point offsetPoint;
    /**
     * boundaryPath holds the chart outline in chart pixels and is built once per header.
     * scratchBoundary receives a translated copy on each frame, so clipping never moves the stored
     * outline.
     */
    public Path boundaryPath, scratchBoundary;
    /**
     * Tiles already queued for loading. A missing tile is queued once and is not queued again
     * until openChart or releaseResources clears this set.
     */
    public final HashSet<Point> pendingTiles;

    /**
     * Sets defaults only; nothing is opened until openChart or openFile runs. The file name and
     * path read "None" and the zoom scale is 1 until then.
     */
    public DirectMap(Context context, TaskHandler handler, int option) {
        this.scratchBoundary = new Path();
        this.regionBitmap = null;
        this.maxTileLoads = 49;
        this.pendingTiles = new HashSet<>();
        this.needsKeyCheck = true;
        this.boundaryPath = new Path();
        this.offsetPoint = new Point();
        this.fileName = "None";
        this.filePath = "None";
        this.fileModified = 0L;
        this.handler = handler;
        this.bsbOption = option;
        this.chart = new MapProjector();
        this.context = context;
        this.panX = 0;
        this.panY = 0;
        this.copyright = "";
        this.zoomScale = 1f;
        this.tileCache = new TileCache(0);
        this.viewBounds = new Rect();
        this.scratchRect = new Rect();
        this.paint.setAntiAlias(true);
    }

    /**
     * Reads the projector's current meters-per-pixel value, which changes with each calibration
     * and center update.
     */
    @Override
    public final double getChartScale() {
        return this.chart.metersPerPixel;
    }

    /**
     * Fixed at 1.3; drawMap divides the view size by the same factor when placing the image on
     * canvases other than the plain Canvas class.
     */
    @Override
    public final float getPixelRatio() {
        return 1.3f;
    }

    /**
     * Returns the decoded size unless a header RA= or w= entry has overwritten it.
     */
    @Override
    public final int getImageWidth() {
        return this.imageWidth;
    }

    /**
     * Draws one frame. It scales the canvas by zoomScale, rotates it against the chart skew, finds
     * the screen position of the current center, derives the offsets, and then runs the imageKind
     * branch: kinds 1 and 4 draw a rendered bitmap, kind 2 draws cached tiles and queues missing
     * ones, and kinds 0 and 3 render or region-decode the visible rectangle. At the end it
     * reverses the rotation and scale and restores the canvas.
     */
    @Override
    public final void drawMap(Canvas canvas) {
        long startTime = System.currentTimeMillis();
        int width = this.viewWidth;
        int height = this.viewHeight;
        float zoomStep = this.chart.zoomStep;
        float zoomFactor = this.zoomScale;
        canvas.save();
        canvas.scale(zoomFactor, zoomFactor);
        // Rotating by 360 minus the skew turns the chart so its skew cancels on screen; the
        // matching rotation near the end of the method undoes it before restore.
        if (this.skewAngle != 0f) {
            canvas.translate(0f, 0f);
            canvas.rotate(360 - this.skewAngle, width / 2, height / 2);
        }
        // Gives the chart-pixel position of the current center; the offsets below shift the image
        // so that this pixel lands at the middle of the view.
        Point point = this.chart.e6ToScreen(this.centerX, this.centerY, null);
        int pointX = point.x;
        int pointY = point.y;
        // Worked example: a width of 1300 gives 1300 / 1.3 / 2 = 500. With the center at chart
        // pixel x 2000, scaledOffsetX is -1500, and with panX 10, offsetX is -1490.
        int halfScaledWidth = (int) (width / 1.3f / 2f);
        int scaledOffsetX = halfScaledWidth - pointX;
        int offsetX = this.panX + scaledOffsetX;
        int halfScaledHeight = (int) (height / 1.3f / 2f);
        int scaledOffsetY = halfScaledHeight - pointY;
        int offsetY = this.panY + scaledOffsetY;
        String name = canvas.getClass().getName();
        // The class-name test matches only the plain Canvas class, so subclasses keep the
        // 1.3-scaled offsets. For the example above, the unscaled form gives 650 - 2000 + 10 =
        // -1340.
        if (name.equals("android.graphics.Canvas")) {
            offsetX = (width / 2 - pointX) + this.panX;
            offsetY = (height / 2 - pointY) + this.panY;
        }
        // Nothing but the final stroke style and canvas restore happens while no reader is open.
        if (this.image != null && this.image.isOpen()) {
            int imgKind = this.imageKind;
            // The local centerX/centerY here hide the fields and equal the plain-canvas offsets.
            // offsetX2 is therefore 0 on a plain Canvas and otherwise equals the gap between the
            // scaled and unscaled half views, for example 500 - 650 = -150.
            if (imgKind == 1) {
                int centerX = (width / 2 - pointX) + this.panX;
                int centerY = (height / 2 - pointY) + this.panY;
                int offsetX2 = offsetX - centerX;
                int offsetY2 = offsetY - centerY;
                // Clipping uses the stored outline moved by the scaled offset plus pan. It is
                // skipped when the header had no PLY/ points or when bsbOption is nonzero.
                if (!this.boundaryPath.isEmpty() && this.bsbOption == 0) {
                    this.offsetPoint.set(scaledOffsetX, scaledOffsetY);
                    this.scratchBoundary.set(this.boundaryPath);
                    this.scratchBoundary.offset(this.offsetPoint.x + this.panX, this.offsetPoint.y + this.panY);
                    canvas.clipPath(this.scratchBoundary, Region.Op.INTERSECT);
                }
                try {
                    // Without panning, the reader renders a fresh bitmap for the current center
                    // and zoom. While panning, the last bitmap from getBitmap is reused and moved
                    // by the pan, so a drag does not trigger a new render.
                    if (this.panX == 0 && this.panY == 0) {
                        // Below zoom 1, the canvas scale is cancelled so the bitmap is drawn at
                        // its own pixel size, and the offsets are multiplied by the zoom instead.
                        // With zoom 0.5, for example, the scale is multiplied by 2 and an offsetX2
                        // of -150 is drawn at -75; the scale is reapplied afterwards.
                        if (zoomFactor < 1f) {
                            float inv = 1 / zoomFactor;
                            canvas.scale(inv, inv);
                        }
                        if (zoomFactor < 1f) {
                            Bitmap bitmap = this.image.renderBitmap(centerX, centerY, zoomFactor);
                            canvas.drawBitmap(bitmap, offsetX2 * zoomFactor, offsetY2 * zoomFactor, this.paint);
                        } else {
                            Bitmap bitmap = this.image.renderBitmap(centerX, centerY, zoomFactor);
                            canvas.drawBitmap(bitmap, offsetX2, offsetY2, this.paint);
                        }
                        if (zoomFactor < 1f) {
                            canvas.scale(zoomFactor, zoomFactor);
                        }
                    } else {
                        if (zoomFactor < 1f) {
                            float inv = 1 / zoomFactor;
                            canvas.scale(inv, inv);
                        }
                        if (zoomFactor < 1f) {
                            Bitmap bitmap = this.image.getBitmap();
                            canvas.drawBitmap(bitmap, (offsetX2 + this.panX) * zoomFactor, (offsetY2 + this.panY) * zoomFactor, this.paint);
                        } else {
                            Bitmap bitmap = this.image.getBitmap();
                            canvas.drawBitmap(bitmap, offsetX2 + this.panX, offsetY2 + this.panY, this.paint);
                        }
                        if (zoomFactor < 1f) {
                            canvas.scale(zoomFactor, zoomFactor);
                        }
                    }
                } catch (Exception e2) {
                    // A rendering failure is logged with the file name and zoom, and the frame
                    // simply goes without the chart image.
                    Log2.info("DirectMap", this.fileName + " scale " + zoomFactor + " " + e2.getLocalizedMessage());
                }
            } else if (imgKind == 4) {
                // Same placement and zoom handling as kind 1, but without boundary clipping.
                int centerX = (width / 2 - pointX) + this.panX;
                int centerY = (height / 2 - pointY) + this.panY;
                int offsetX2 = offsetX - centerX;
                int offsetY2 = offsetY - centerY;
                try {
                    if (this.panX == 0 && this.panY == 0) {
                        if (zoomFactor < 1f) {
                            float inv = 1 / zoomFactor;
                            canvas.scale(inv, inv);
                        }
                        if (zoomFactor < 1f) {
                            Bitmap bitmap = this.image.renderBitmap(centerX, centerY, zoomFactor);
                            canvas.drawBitmap(bitmap, offsetX2 * zoomFactor, offsetY2 * zoomFactor, this.paint);
                        } else {
                            Bitmap bitmap = this.image.renderBitmap(centerX, centerY, zoomFactor);
                            canvas.drawBitmap(bitmap, offsetX2, offsetY2, this.paint);
                        }
                        if (zoomFactor < 1f) {
                            canvas.scale(zoomFactor, zoomFactor);
                        }
                    } else {
                        if (zoomFactor < 1f) {
                            float inv = 1 / zoomFactor;
                            canvas.scale(inv, inv);
                        }
                        if (zoomFactor < 1f) {
                            Bitmap bitmap = this.image.getBitmap();
                            canvas.drawBitmap(bitmap, (offsetX2 + this.panX) * zoomFactor, (offsetY2 + this.panY) * zoomFactor, this.paint);
                        } else {
                            Bitmap bitmap = this.image.getBitmap();
                            canvas.drawBitmap(bitmap, offsetX2 + this.panX, offsetY2 + this.panY, this.paint);
                        }
                        if (zoomFactor < 1f) {
                            canvas.scale(zoomFactor, zoomFactor);
                        }
                    }
                } catch (Exception e2) {
                    Log2.info("DirectMap", this.fileName + " scale " + zoomFactor + " " + e2.getLocalizedMessage());
                }
            } else if (imgKind == 2) {
                double centerLon = this.centerX;
                double centerLat = this.centerY;
                double lonDeg = centerLon / 1E6;
                double latDeg = centerLat / 1E6;
                // The reader is told the center in degrees (the E6 fields divided by 1e6), and it
                // returns the center's pixel position in the full image.
                MPRImage.setCenter(lonDeg, latDeg);
                int misalignX = (int) MPRImage.getCenterX2();
                int misalignY = (int) MPRImage.getCenterY2();
                // Center tile index comes from integer division: a center pixel x of 1000 with
                // 256-pixel tiles gives tile 3, baseOffsetX 768, and drawOriginX = centerPixelX +
                // 768. A tile at column offset dx is then drawn at 256 × dx + drawOriginX.
                int centerTileX = misalignX / this.tileWidth;
                int centerTileY = misalignY / this.tileHeight;
                int centerPixelX = halfScaledWidth - misalignX + this.panX;
                int centerPixelY = halfScaledHeight - misalignY + this.panY;
                String cname = canvas.getClass().getName();
                // Same plain-Canvas adjustment as above, this time applied to the tile origin.
                if (cname.equals("android.graphics.Canvas")) {
                    centerPixelX = (width / 2 - misalignX) + this.panX;
                    centerPixelY = (height / 2 - misalignY) + this.panY;
                }
                int baseOffsetX = this.tileWidth * centerTileX;
                int baseOffsetY = this.tileHeight * centerTileY;
                int drawOriginX = centerPixelX + baseOffsetX;
                int drawOriginY = centerPixelY + baseOffsetY;
                int tileDX = -3;
                int tileDY = -3;
                // walk a 7x7 grid of tiles around the center tile
                for (int slot = 0; slot < this.maxTileLoads; slot++) {
                    int tileX = centerTileX + tileDX;
                    int tileY = centerTileY + tileDY;
                    // Slots whose tile index falls outside the header grid, including negative
                    // indices near the top-left edge, are skipped without drawing or queuing.
                    if (this.tileGridBounds.contains(tileX, tileY)) {
                        TileCache cache = this.tileCache;
                        CachedTile cached;
                        // The cache's shared lookupKey is changed and then used for the lookup, so
                        // both steps must stay under the cache lock; without it another thread
                        // could change the key between the two.
                        synchronized (cache) {
                            ((TileKey) cache.lookupKey).x = tileX;
                            ((TileKey) cache.lookupKey).y = tileY;
                            ((TileKey) cache.lookupKey).zoom = 0;
                            synchronized ((Hashtable) cache.tiles) {
                                cached = (CachedTile) ((Hashtable) cache.tiles).get((TileKey) cache.lookupKey);
                            }
                            // Logs when the tile stored under the key reports coordinates other
                            // than the ones requested.
                            if (cached != null && (cached.x != tileX || cached.y != tileY)) {
                                Log2.info("AFTrack-Lite", "Cache tile " + tileX + " " + tileY + " != " + cached.x + " " + cached.y + " " + cached.name);
                                for (Map.Entry entry : (Set<Map.Entry>) ((Hashtable) cache.tiles).entrySet()) {
                                    TileKey key = (TileKey) entry.getKey();
                                    CachedTile tile = (CachedTile) entry.getValue();
                                }
                            }
                        }
                        // A missing tile is queued at most once, tracked through pendingTiles. The
                        // third argument to obtainTile is the squared distance from the center
                        // tile, for example 5 when dx is 2 and dy is 1.
                        if (cached == null) {
                            Point pt = new Point(tileX, tileY);
                            if (!this.pendingTiles.contains(pt)) {
                                this.pendingTiles.add(pt);
                                CachedTile tile = TileCache.obtainTile(pt.x, pt.y, tileDY * tileDY + tileDX * tileDX);
                                MPRImage mpr = (MPRImage) this.image;
                                // The contains check keeps a tile queued earlier in the reader's
                                // own queue from being added a second time.
                                if (!mpr.tileQueue.contains(tile)) {
                                    mpr.tileQueue.offer(tile);
                                }
                            }
                        } else {
                            // The tile's top-left corner is its grid offset in whole tiles plus
                            // the draw origin worked out above.
                            canvas.drawBitmap(cached.bitmap, this.tileWidth * tileDX + drawOriginX, this.tileHeight * tileDY + drawOriginY, this.paint);
                        }
                    }
                    // Moves to the next slot by advancing dx from -3 to 3 and then stepping to the
                    // next row, so the 49 slots cover the grid row by row.
                    if (++tileDX > 3) {
                        tileDY++;
                        tileDX = -3;
                    }
                }
                MPRImage mprFinal = (MPRImage) this.image;
                // The load task is posted only when something is waiting in the queue; frames
                // where every tile is cached post nothing.
                if (mprFinal.tileQueue.size() != 0) {
                    mprFinal.mainHandler.post(mprFinal.tileTask);
                }
                TileCache cacheFinal = this.tileCache;
                // A new evictor thread is started on every tiled frame and given the current
                // center tile.
                new TileEvictor(cacheFinal, centerTileX, centerTileY).start();
            } else {
                int halfWidth = width / 2;
                int halfHeight = height / 2;
                // actualX/actualY are the chart pixels at the view's top-left corner, e.g. center
                // x 2000, half width 400 and no pan give 1600.
                int actualX = pointX - halfWidth - this.panX;
                int actualY = pointY - halfHeight - this.panY;
                try {
                    // Direct rendering is tried first; after any exception in this branch the
                    // catch below switches to region decoding for all later frames.
                    if (!this.useRegionDecoder) {
                        Bitmap bitmap = this.image.renderBitmap(offsetX, offsetY, this.chart.zoomFactor);
                        canvas.drawBitmap(bitmap, offsetX, offsetY, this.paint);
                    } else {
                        // The request is clipped to the image, and whatever part lies off the top
                        // or left becomes a draw offset. Example: actualX -100 with width 800
                        // gives left 0, right 700 and leftOffset 100, so the decoded strip is
                        // drawn 100 pixels in.
                        Rect decodeRegion = new Rect(0, 0, this.image.getWidth(), this.image.getHeight());
                        Rect requestRect = new Rect(actualX, actualY, actualX + width, actualY + height);
                        requestRect.toString();
                        int leftOffset = 0;
                        if (requestRect.left < 0) {
                            leftOffset = requestRect.left * -1;
                            requestRect.left = 0;
                        }
                        int topOffset = 0;
                        if (requestRect.top < 0) {
                            topOffset = requestRect.top * -1;
                            requestRect.top = 0;
                        }
                        if (requestRect.right > this.image.getWidth()) {
                            requestRect.right = this.image.getWidth();
                        }
                        if (requestRect.bottom > this.image.getHeight()) {
                            requestRect.bottom = this.image.getHeight();
                        }
                        // Decoding runs only when the clipped request lies inside the image;
                        // otherwise regionBitmap keeps its earlier content.
                        if (decodeRegion.contains(requestRect)) {
                            this.regionBitmap = this.regionDecoder.decodeRegion(requestRect, null);
                        }
                        // May draw a bitmap decoded on an earlier frame when this frame decoded
                        // nothing.
                        if (this.regionBitmap != null) {
                            canvas.drawBitmap(this.regionBitmap, leftOffset, topOffset, this.paint);
                        }
                    }
                } catch (Exception e) {
                    // The flag is set on any exception in this branch, including one thrown while
                    // region decoding was already in use.
                    Log2.info("directmap", "exception " + e.getMessage());
                    this.useRegionDecoder = true;
                }
            }
        }
        // Reverses the skew rotation applied at the start, around the same center point.
        if (this.skewAngle != 0f) {
            canvas.translate(0f, 0f);
            canvas.rotate(this.skewAngle, width / 2, height / 2);
        }
        // The shared paint keeps the stroke style, so later bitmap draws use it as well.
        this.paint.setStyle(Paint.Style.STROKE);
        float inv = 1 / zoomFactor;
        canvas.scale(inv, inv);
        canvas.restore();
    }

    /**
     * Goes through updateCenter so the projector receives the same center together with the
     * current zoom level.
     */
    @Override
    public final void setCenter(int newCenterX, int newCenterY) {
        this.updateCenter(newCenterX, newCenterY);
    }

    /**
     * Passes latE6 as the first argument and lonE6 as the second, so centerX receives the latitude
     * value on this path.
     */
    @Override
    public final void setCenterFromPoint(GeoPoint point) {
        this.updateCenter(point.latE6, point.lonE6);
    }

    /**
     * Replaces the current chart with the file at path. It empties the tile cache, closes the
     * previous reader and decoder, picks a reader by extension, opens it and calibrates. It
     * returns false only when the reader fails to open, reports a 1×1 image, or no key opens an
     * .eap file; otherwise it returns true, and ready tells whether calibration succeeded.
     */
    @Override
    public final boolean openChart(String path) {
        File chartFile = new File(path);
        // Every cached tile has its bitmap recycled and nulled, and is then moved to the shared
        // recycled pool and removed from the table, so the next chart starts with an empty cache.
        // Null entries also go into the pool.
        this.pendingTiles.clear();
        TileCache cache = this.tileCache;
        synchronized (cache) {
            Iterator<Map.Entry<TileKey, CachedTile>> it = ((Hashtable) cache.tiles).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<TileKey, CachedTile> entry = it.next();
                CachedTile tile = entry.getValue();
                if (tile != null && tile.bitmap != null) {
                    tile.bitmap.recycle();
                    tile.bitmap = null;
                }
                TileCache.recycled.add(tile);
                it.remove();
            }
            Iterator<CachedTile> poolIt = ((Hashtable) cache.tiles).values().iterator();
            while (poolIt.hasNext()) {
                CachedTile tile = poolIt.next();
                if (tile.bitmap != null) {
                    tile.bitmap.recycle();
                }
            }
        }
        this.fileName = chartFile.getName();
        this.filePath = path;
        if (this.image != null && this.image.isOpen()) {
            this.image.close();
        }
        if (this.regionDecoder != null) {
            this.regionDecoder.recycle();
            this.regionDecoder = null;
        }
        // Text after the last dot; a path with no dot yields the whole path, which matches no
        // extension and falls through to the region reader.
        String extension = path.substring(path.lastIndexOf('.') + 1);
        // kap/eap gives kind 1, mph kind 2, kmz kind 3, tif/tiff kind 4, and anything else kind 0.
        // Kinds 0 and 3 are not given a view size here.
        if (extension.equalsIgnoreCase("kap") || extension.equalsIgnoreCase("eap")) {
            new TaskHandler(this);
            this.image = new BSB3Image(this.bsbOption);
            this.image.setViewSize(this.viewWidth, this.viewHeight);
            this.imageKind = 1;
        } else if (extension.equalsIgnoreCase("mph")) {
            this.image = new MPRImage(new TaskHandler(this));
            this.image.setViewSize(this.viewWidth, this.viewHeight);
            this.imageKind = 2;
        } else if (extension.equalsIgnoreCase("kmz")) {
            this.image = new KmzTileSource();
            this.imageKind = 3;
        } else if (extension.equalsIgnoreCase("tif") || extension.equalsIgnoreCase("tiff")) {
            this.image = new GeoTiffImage();
            this.image.setViewSize(this.viewWidth, this.viewHeight);
            this.imageKind = 4;
        } else {
            this.image = new RegionTileSource();
            this.imageKind = 0;
        }
        if (!this.image.open(path)) return false;
        // A region decoder is opened only for the default reader; drawMap's default branch
        // switches to it after an exception.
        if (this.image instanceof RegionTileSource) {
            File regionFile = new File(path);
            this.regionDecoder = ((RegionTileSource) this.image).openRegionDecoder(regionFile);
        }
        if (this.image.isOpen()) {
            this.imageWidth = this.image.getWidth();
            this.imageHeight = this.image.getHeight();
            // A reported size of 1×1 is taken as a failed decode.
            if (this.imageWidth == 1 && this.imageHeight == 1) return false;
            this.chart.xScale = this.imageWidth;
            this.chart.yScale = this.imageHeight;
            // Base path used for sidecar calibration files, e.g. "/maps/area.png" becomes
            // "/maps/area"; a path without a dot is used as is.
            String calPath = this.filePath.lastIndexOf('.') >= 0 ? this.filePath.substring(0, this.filePath.lastIndexOf('.')) : this.filePath;
            // The && order means the header is parsed before the key check, and a header that
            // fails to parse sends the file on to the other calibration paths below.
            if ((extension.equalsIgnoreCase("kap") || extension.equalsIgnoreCase("eap"))
                    && this.parseKapHeader(((BSB3Image) this.image).getCalibration())) {
                // The key trial runs once per instance, because needsKeyCheck is cleared after the
                // first success.
                if (extension.equalsIgnoreCase("eap") && this.needsKeyCheck) {
                    if (MapManager.names != null) {
                        this.chartKeys = MapManager.names;
                    } else {
                        this.chartKeys = new ArrayList();
                        NormeVoRecord chartRecord = new NormeVoRecord("Test 0", "1", "2", "3");
                        this.chartKeys.add(chartRecord);
                        chartRecord = new NormeVoRecord("Test", "KEY_ID_PLACEHOLDER", "KEY_PLACEHOLDER", "KEY_SUFFIX_PLACEHOLDER");
                        this.chartKeys.add(chartRecord);
                    }
                    // Values from a matching chart set, when one is found, are passed to initNvc;
                    // without a match, the count defaults to 241 and the description to null.
                    ChartSet populatedChartSet = NavDataManager.findChartFile(chartFile.getName());
                    String chartDescription = null;
                    int eapFlag = 241;
                    if (populatedChartSet != null) {
                        chartDescription = populatedChartSet.description;
                        eapFlag = populatedChartSet.count;
                    }
                    // try each known key until one unlocks the encrypted chart
                    int result = -1;
                    for (Object objKey : this.chartKeys) {
                        NormeVoRecord keyRecord = (NormeVoRecord) objKey;
                        result = BSB3Image.initNvc(eapFlag, keyRecord.extra, keyRecord.comment, keyRecord.source, chartDescription);
                        if (result == 0) break;
                    }
                    // Also reached when the key list is empty, because result then stays at -1.
                    if (result != 0) {
                        return false;
                    }
                    this.needsKeyCheck = false;
                }
                // The sizes are set again here because parseKapHeader may have changed
                // imageWidth/imageHeight through RA=.
                this.chart.xScale = this.imageWidth;
                this.chart.yScale = this.imageHeight;
                this.ready = this.chart.computeCalibration();
                double maxLonValue = -1000.0;
                double minLonValue = 1000.0;
                double minLatValue = 90.0;
                double maxLatValue = -90.0;
                int minLonIdx = 0, maxLonIdx = 0;
                double largestDist = 0.0;
                int idxA = 0, idxB = 0;
                // Tracks the longitude and latitude extremes of the reference points, starting
                // from sentinels the first point always beats, and records which points hold the
                // westernmost and easternmost longitudes.
                for (int i = 0; i < this.referencePoints.size(); i++) {
                    if (this.referencePoints.get(i).position.longitude > maxLonValue) {
                        maxLonValue = this.referencePoints.get(i).position.longitude;
                        int maxLonX = this.referencePoints.get(i).point.x;
                        maxLonIdx = i;
                    }
                    if (this.referencePoints.get(i).position.longitude < minLonValue) {
                        minLonValue = this.referencePoints.get(i).position.longitude;
                        int minLonX = this.referencePoints.get(i).point.x;
                        minLonIdx = i;
                    }
                    if (this.referencePoints.get(i).position.latitude < minLatValue) {
                        minLatValue = this.referencePoints.get(i).position.latitude;
                        int minLatY = this.referencePoints.get(i).point.y;
                    }
                    if (this.referencePoints.get(i).position.latitude > maxLatValue) {
                        maxLatValue = this.referencePoints.get(i).position.latitude;
                        int maxLatY = this.referencePoints.get(i).point.y;
                    }
                }
                // chart spans the antimeridian: move western longitudes to 180..360
                if (minLonValue * maxLonValue < 0.0 && this.referencePoints.get(minLonIdx).point.x > this.referencePoints.get(maxLonIdx).point.x) {
                    // Reached when the longitude extremes have opposite signs and the westernmost
                    // by value sits to the right in pixels. Example: -179 at x 900 and 179 at x
                    // 100 qualify, so -179 becomes 181; the extremes are then scanned again over
                    // the shifted values.
                    for (int i = 0; i < this.referencePoints.size(); i++) {
                        if (this.referencePoints.get(i).position.longitude < 0.0) {
                            this.referencePoints.get(i).position.longitude += 360.0;
                        }
                    }
                    maxLonValue = -1000.0;
                    minLonValue = 1000.0;
                    minLatValue = 90.0;
                    maxLatValue = -90.0;
                    for (int i = 0; i < this.referencePoints.size(); i++) {
                        if (this.referencePoints.get(i).position.longitude > maxLonValue) {
                            maxLonValue = this.referencePoints.get(i).position.longitude;
                            int maxLonX = this.referencePoints.get(i).point.x;
                        }
                        if (this.referencePoints.get(i).position.longitude < minLonValue) {
                            minLonValue = this.referencePoints.get(i).position.longitude;
                            int minLonX = this.referencePoints.get(i).point.x;
                        }
                        if (this.referencePoints.get(i).position.latitude < minLatValue) {
                            minLatValue = this.referencePoints.get(i).position.latitude;
                            int minLatY = this.referencePoints.get(i).point.y;
                        }
                        if (this.referencePoints.get(i).position.latitude > maxLatValue) {
                            maxLatValue = this.referencePoints.get(i).position.latitude;
                            int maxLatY = this.referencePoints.get(i).point.y;
                        }
                    }
                }
                // Finds the pair of reference points farthest apart in pixels, compared by squared
                // distance, to serve as the scale baseline. With fewer than two distinct points,
                // both indices stay at 0.
                for (int i = 0; i < this.referencePoints.size(); i++) {
                    for (int j = i + 1; j < this.referencePoints.size(); j++) {
                        double dx = this.referencePoints.get(i).point.x - this.referencePoints.get(j).point.x;
                        double dy = this.referencePoints.get(i).point.y - this.referencePoints.get(j).point.y;
                        double distSq = dy * dy + dx * dx;
                        if (distSq > largestDist) {
                            idxA = i;
                            idxB = j;
                            largestDist = distSq;
                        }
                    }
                }
                // For polynomial calibration, the scale is the pixel x distance over the projected
                // x distance of the baseline pair, taken as an absolute value.
                if (this.affineCalibrated) {
                    double latA = this.referencePoints.get(idxA).position.latitude;
                    double lonA = this.referencePoints.get(idxA).position.longitude;
                    double merc = this.mercatorParam;
                    double trans = this.transverseParam;
                    double mercA = MapProjector.mercatorForward(latA, lonA, merc, trans)[0];
                    double latB = this.referencePoints.get(idxB).position.latitude;
                    double lonB = this.referencePoints.get(idxB).position.longitude;
                    double[] proj2Array = MapProjector.mercatorForward(latB, lonB, merc, trans);
                    double mercB = proj2Array[0];
                    double pixelDX = this.referencePoints.get(idxB).point.x - this.referencePoints.get(idxA).point.x;
                    double ratio = pixelDX / (mercB - mercA);
                    this.pixelScale = Math.abs(ratio);
                } else {
                    // Projection modes other than 2, 3 and 4 leave pixelScale at its previous
                    // value (1.0 on a new instance).
                    int proj = this.projectionMode;
                    if (proj == 2 || proj == 3 || proj == 4) {
                        double mercX1;
                        double mercY1;
                        double mercX2, mercY2;
                        if (proj == 2) {
                            double latA = this.referencePoints.get(idxA).position.latitude;
                            double lonA = this.referencePoints.get(idxA).position.longitude;
                            double merc = this.mercatorParam;
                            double trans = this.transverseParam;
                            double[] proj1 = MapProjector.mercatorForward(latA, lonA, merc, trans);
                            mercX1 = proj1[0];
                            mercY1 = proj1[1];
                            double latB = this.referencePoints.get(idxB).position.latitude;
                            double lonB = this.referencePoints.get(idxB).position.longitude;
                            double[] proj2 = MapProjector.mercatorForward(latB, lonB, merc, trans);
                            mercX2 = proj2[0];
                            mercY2 = proj2[1];
                        } else if (proj == 3) {
                            double latA = this.referencePoints.get(idxA).position.latitude;
                            double lonA = this.referencePoints.get(idxA).position.longitude;
                            double trans = this.transverseParam;
                            double[] proj1 = MapProjector.transverseMercatorForward(latA, lonA, trans);
                            mercX1 = proj1[0];
                            mercY1 = proj1[1];
                            double latB = this.referencePoints.get(idxB).position.latitude;
                            double lonB = this.referencePoints.get(idxB).position.longitude;
                            double[] proj2 = MapProjector.transverseMercatorForward(latB, lonB, trans);
                            mercX2 = proj2[0];
                            mercY2 = proj2[1];
                        } else {
                            double[] proj1 = this.chart.azimuthalProject(this.referencePoints.get(idxA).position.latitude,
                                    this.referencePoints.get(idxA).position.longitude, this.mercatorParam, this.transverseParam);
                            mercX1 = proj1[0];
                            mercY1 = proj1[1];
                            double[] proj2 = this.chart.azimuthalProject(this.referencePoints.get(idxB).position.latitude,
                                    this.referencePoints.get(idxB).position.longitude, this.mercatorParam, this.transverseParam);
                            mercX2 = proj2[0];
                            mercY2 = proj2[1];
                        }
                        // The names ending in 2 hold squared deltas. Example: pixel deltas of 300
                        // and 400 give a distance of 500; with a projected distance of 0.25 the
                        // scale is 2000.
                        int pxDeltaX = this.referencePoints.get(idxB).point.x - this.referencePoints.get(idxA).point.x;
                        double pxDeltaX2 = (this.referencePoints.get(idxB).point.x - this.referencePoints.get(idxA).point.x) * pxDeltaX;
                        int pxDeltaY = this.referencePoints.get(idxB).point.y - this.referencePoints.get(idxA).point.y;
                        double pxDeltaY2 = (this.referencePoints.get(idxB).point.y - this.referencePoints.get(idxA).point.y) * pxDeltaY;
                        double mercDY = mercY2 - mercY1;
                        double mercDX = mercX2 - mercX1;
                        this.pixelScale = Math.sqrt(pxDeltaX2 + pxDeltaY2) / Math.sqrt(mercDY * mercDY + mercDX * mercDX);
                    }
                }
                // The probe viewport is 1000×1000 and centered on the first reference point, so
                // the error check below can place every reference pixel relative to that point.
                this.chart.baseScale = this.pixelScale;
                Viewport viewport1 = new Viewport();
                viewport1.width = 1000;
                viewport1.height = 1000;
                viewport1.centerX = this.referencePoints.get(0).position.latitude;
                viewport1.centerY = this.referencePoints.get(0).position.longitude;
                viewport1.scale = this.pixelScale;
                this.chart.updateOffset(viewport1);
                int viewCenterLatE6 = (int) (this.referencePoints.get(0).position.latitude * 1E6);
                int viewCenterLonE6 = (int) (this.referencePoints.get(0).position.longitude * 1E6);
                // Recenters the overlay on the first reference point, with the latitude in the
                // first argument.
                this.updateCenter(viewCenterLatE6, viewCenterLonE6);
                PointF pointF = new PointF();
                int refPointX = this.referencePoints.get(0).point.x;
                int refPointY = this.referencePoints.get(0).point.y;
                // Evaluates the calibration polynomials at the first reference pixel. The
                // longitude result is moved toward zero by tangentOffset before use.
                if (this.affineCalibrated) {
                    this.chart.latLonToPixels(this.referencePoints.get(0).position.latitude, this.referencePoints.get(0).position.longitude);
                    int polyX = this.referencePoints.get(0).point.x;
                    int polyY = this.referencePoints.get(0).point.y;
                    double[] polyResult = {0.0, 0.0};
                    double[] lonInvPoly = this.chart.xPoly;
                    double polyXValue = polyX;
                    double polyYValue = polyY;
                    double polyLon = MapProjector.evalPolynomial(lonInvPoly, polyXValue, polyYValue);
                    double tangent = this.chart.tangentOffset;
                    polyResult[1] = polyLon < 0.0 ? polyLon + tangent : polyLon - tangent;
                    polyResult[0] = MapProjector.evalPolynomial(this.chart.yPoly, polyXValue, polyYValue);
                } else {
                    // For each projection type, the polynomials turn the first reference pixel
                    // into projected values, which the matching inverse converts to degrees less
                    // the chart offsets. Any other type gives 0,0.
                    this.chart.e6ToScreen((int) (this.referencePoints.get(0).position.latitude * 1E6), (int) (this.referencePoints.get(0).position.longitude * 1E6), null);
                    double refX = this.referencePoints.get(0).point.x;
                    double refY = this.referencePoints.get(0).point.y;
                    int projectionType = this.chart.projectionType;
                    double geoX;
                    double geoY;
                    if (projectionType == 1) {
                        double polyLon = MapProjector.evalPolynomial(this.chart.xPoly, refX, refY);
                        double tangent = this.chart.tangentOffset;
                        geoY = (polyLon < 0.0 ? polyLon + tangent : polyLon - tangent) - this.chart.latOffset;
                        geoX = MapProjector.evalPolynomial(this.chart.yPoly, refX, refY) - this.chart.lonOffset;
                    } else if (projectionType == 2) {
                        double[] invResult = MapProjector.mercatorInverse(MapProjector.evalPolynomial(this.chart.xPoly, refX, refY),
                                MapProjector.evalPolynomial(this.chart.yPoly, refX, refY), this.chart.originLat, this.chart.originLon);
                        geoY = invResult[1] - this.chart.latOffset;
                        geoX = invResult[0] - this.chart.lonOffset;
                    } else if (projectionType == 3) {
                        double[] invResult = MapProjector.transverseMercatorInverse(MapProjector.evalPolynomial(this.chart.xPoly, refX, refY),
                                MapProjector.evalPolynomial(this.chart.yPoly, refX, refY), this.chart.originLat, this.chart.originLon);
                        geoY = invResult[1] - this.chart.latOffset;
                        geoX = invResult[0] - this.chart.lonOffset;
                    } else if (projectionType == 4) {
                        double[] invResult = this.chart.inverseProjectIterative(MapProjector.evalPolynomial(this.chart.xPoly, refX, refY),
                                MapProjector.evalPolynomial(this.chart.yPoly, refX, refY), this.chart.originLat, this.chart.originLon);
                        geoY = invResult[1] - this.chart.latOffset;
                        geoX = invResult[0] - this.chart.lonOffset;
                    } else {
                        geoX = 0.0;
                        geoY = 0.0;
                    }
                    pointF.x = (float) geoX;
                    // Keeps the longitude in -180..180, e.g. 190 becomes -170; pointF then serves
                    // as the output holder passed to pixelToGeo below.
                    if (geoY < -180.0) {
                        geoY += 360.0;
                    } else if (geoY > 180.0) {
                        geoY -= 360.0;
                    }
                    pointF.y = (float) geoY;
                }
                // largest deviation between reference points and the computed calibration
                double maxLonError = 0.0;
                // Each error keeps its sign, but a new value replaces it only when larger in
                // magnitude.
                double maxLatError = 0.0;
                for (int i = 0; i < this.referencePoints.size(); i++) {
                    // Places each reference pixel relative to the first one around the viewport
                    // center (500,500), so pixelToGeo sees the same frame that updateOffset was
                    // given.
                    int voffX = viewport1.width / 2 + this.referencePoints.get(i).point.x - refPointX;
                    int voffY = viewport1.height / 2 + this.referencePoints.get(i).point.y - refPointY;
                    pointF = this.chart.pixelToGeo(viewport1, voffX, voffY, pointF);
                    double calcLat = pointF.x;
                    double calcLon = pointF.y;
                    double latDiff = calcLat - this.referencePoints.get(i).position.latitude;
                    double lonDiff = calcLon - this.referencePoints.get(i).position.longitude;
                    // Wraps longitude differences across the dateline, e.g. 359.5 becomes -0.5, so
                    // a point near ±180 does not count as a 360-degree error.
                    if (Math.abs(lonDiff) > 180.0) {
                        if (lonDiff > 0.0) {
                            lonDiff -= 360.0;
                        } else if (lonDiff < 0.0) {
                            lonDiff += 360.0;
                        }
                    }
                    if (Math.abs(latDiff) > Math.abs(maxLatError)) {
                        maxLatError = latDiff;
                    }
                    if (Math.abs(lonDiff) > Math.abs(maxLonError)) {
                        maxLonError = lonDiff;
                    }
                    Math.abs(maxLonError * 60.0 * 1852.0);
                    Math.abs(60.0 * maxLatError * 1852.0);
                }
                double lonRange = maxLonValue - minLonValue;
                double lonNorm = Math.abs(maxLonError / lonRange);
                double latRange = maxLatValue - minLatValue;
                Math.max(lonNorm, Math.abs(maxLatError / latRange));
                // Converts the larger degree error to meters at 60 minutes per degree and 1852
                // meters per minute, e.g. 0.001° gives 111.12 m.
                double maxError = Math.max(Math.abs(maxLonError * 60.0 * 1852.0), Math.abs(maxLatError * 60.0 * 1852.0));
                // Threshold scales with the chart: at a scale of 1:50000, errors above 50 m
                // trigger it (50 × 4000 / 50000 = 4 is not above 4). It applies only when the
                // polynomial calibration was in use.
                if (maxError * 4000.0 / this.scaleDenominator > 4 && this.affineCalibrated) {
                    // Clears the polynomial flag and reapplies the viewport offset; the error pass
                    // below repeats the same measurement.
                    this.affineCalibrated = false;
                    this.chart.updateOffset(viewport1);
                    double checkLonSum = 0.0, checkLatSum = 0.0;
                    for (int c = 0; c < this.referencePoints.size(); c++) {
                        int voffX = viewport1.width / 2 + this.referencePoints.get(c).point.x - refPointX;
                        int voffY = viewport1.height / 2 + this.referencePoints.get(c).point.y - refPointY;
                        pointF = this.chart.pixelToGeo(viewport1, voffX, voffY, pointF);
                        double checkLat = pointF.x;
                        double checkLon = pointF.y;
                        double latError = checkLat - this.referencePoints.get(c).position.latitude;
                        double lonError = checkLon - this.referencePoints.get(c).position.longitude;
                        if (Math.abs(lonError) > 180.0) {
                            if (lonError > 0.0) {
                                lonError -= 360.0;
                            } else if (lonError < 0.0) {
                                lonError += 360.0;
                            }
                        }
                        if (Math.abs(latError) > Math.abs(checkLatSum)) {
                            checkLatSum = latError;
                        }
                        if (Math.abs(lonError) > Math.abs(checkLonSum)) {
                            checkLonSum = lonError;
                        }
                        Math.abs(checkLonSum * 60.0 * 1852.0);
                        Math.abs(checkLatSum * 60.0 * 1852.0);
                    }
                    Math.max(Math.abs(checkLonSum / lonRange), Math.abs(checkLatSum / latRange));
                    Math.max(Math.abs(checkLonSum * 60.0 * 1852.0), Math.abs(checkLatSum * 60.0 * 1852.0));
                }
                return true;
            }
            boolean calibrated;
            // Header-based calibration for the tiled format. When parseMprHeader fails, an .mph
            // file goes on to the sidecar loaders below.
            if (extension.equalsIgnoreCase("mph") && this.parseMprHeader(MPRImage.getCalibration())) {
                this.chart.xScale = this.imageWidth;
                this.chart.yScale = this.imageHeight;
                calibrated = this.chart.computeCalibration();
            } else if (this.imageKind == 4) {
                // GeoTIFF tie points are tried first, and a world file is used only when they
                // yield no calibration.
                if (!this.parseTiePoints(GeoTiffImage.getCalibration())) this.loadWorldFile(calPath);
                this.chart.xScale = this.imageWidth;
                this.chart.yScale = this.imageHeight;
                calibrated = this.chart.computeCalibration();
            } else if (extension.equalsIgnoreCase("kmz")) {
                // Reads the KML document from the archive only when archiveState is 1; a null
                // document leaves the calibration points unchanged.
                KmzTileSource kmzImg = (KmzTileSource) this.image;
                String kmlXml = kmzImg.archiveState == 1 ? kmzImg.archive.readDocument() : null;
                this.parseKmlBounds(kmlXml);
                calibrated = this.chart.computeCalibration();
            } else if (this.loadMapFile(calPath) || this.loadKmlFile(calPath) || this.loadGmiFile(calPath) || this.loadJprFile(calPath)) {
                // The || chain stops at the first loader that returns true. Most loaders return
                // true whenever their file exists and can be read, even with fewer than two
                // points, so an existing but nearly empty file ends the search.
                calibrated = this.chart.computeCalibration();
            } else if (this.loadKalFile(calPath) || this.loadCalFile(calPath) || this.loadPwmFile(calPath) || this.loadLogFile(calPath) || this.loadWorldFile(calPath)) {
                calibrated = this.chart.computeCalibration();
            } else {
                // Falls back to points stored for the current map. At least two are needed,
                // otherwise the chart is marked not ready.
                MapManager.loadMapPoints(MapManager.currentMap);
                MapInfo mapInfo = MapManager.currentMap;
                this.calibrationPoints = mapInfo.segments;
                if (this.calibrationPoints.size() >= 2) {
                    this.chart.loadCalibrationPoints(this.calibrationPoints);
                    this.ready = this.chart.computeCalibration();
                    MapInfo currentMapInfo = MapManager.currentMap;
                    // An offsetY of 0 is taken to mean the map record has not been filled yet; the
                    // derived bounds and scale are written into it once and saved.
                    if (currentMapInfo.offsetY == 0) {
                        currentMapInfo.south = this.chart.southE6;
                        currentMapInfo.west = this.chart.westE6;
                        currentMapInfo.east = this.chart.northE6;
                        currentMapInfo.north = this.chart.eastE6;
                        currentMapInfo.offsetY = (int) (this.chart.midLon * 1E6);
                        currentMapInfo.tileWidth = (int) (this.chart.midLat * 1E6);
                        currentMapInfo.scale = this.chart.metersPerPixel;
                        MapManager.saveMap(currentMapInfo);
                    }
                    // Returns early with ready already set by computeCalibration above.
                    return true;
                }
                calibrated = false;
            }
            // Reached by every calibration path except the KAP header and stored-points branches,
            // which return earlier.
            this.ready = calibrated;
        }
        return true;
    }

    @Override
    public final void setFileName(String name) {
        this.fileName = name;
    }

    /**
     * Ignores the item; this overlay does not draw overlay items.
     */
    @Override
    public final void setOverlayItem(OverlayItem item) {
    }

    /**
     * Takes effect on the next drawMap call, which scales the canvas by this value.
     */
    @Override
    public final void setZoomScale(float scale) {
        this.zoomScale = scale;
    }

    /**
     * Pan offsets are in screen pixels and are added to every draw offset; drawMap also uses a
     * nonzero pan to reuse the last bitmap instead of rendering a new one.
     */
    @Override
    public final void setPan(int newPanX, int newPanY) {
        this.panX = newPanX;
        this.panY = newPanY;
    }

    /**
     * The projector always receives the new size. The reader does too, except for kinds 1 and 4
     * while chart.zoomFactor is below 1, when it keeps its earlier size; for example kind 1 at
     * zoomFactor 0.5 is not resized.
     */
    @Override
    public final void setViewSize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.chart.setMapSize(viewWidth, viewHeight);
        if (this.image != null && ((this.imageKind != 1 && this.imageKind != 4) || this.chart.zoomFactor >= 1f)) {
            this.image.setViewSize(viewWidth, viewHeight);
        }
    }

    /**
     * Clamps to 2..22, e.g. 25 becomes 22 and 0 becomes 2. The value reaches the projector only on
     * the next updateCenter call.
     */
    @Override
    public final int setZoomLevel(int requestedZoom) {
        int clamped = Math.max(2, Math.min(22, requestedZoom));
        this.zoomLevel = clamped;
        return this.zoomLevel;
    }

    /**
     * Set only by parseKapHeader, so after a non-KAP chart it still holds the value from the last
     * KAP header parsed.
     */
    public final boolean isCrossesAntimeridian() {
        return this.crossesAntimeridian;
    }

    /**
     * Null until a KAP header has been parsed; then it holds one entry per PLY/ vertex.
     */
    public final ArrayList getBoundaryPixels() {
        return this.boundaryPixels;
    }

    /**
     * Reads a .cal sidecar. An x line sets the pending x, a y line adds a point with a 0,0
     * position, a lat line sets the pending latitude, and a lon line fills both values into the
     * point whose number comes before the underscore. It returns true whenever the file is read,
     * even with fewer than two points. Errors that are not caught here, such as a bad number or an
     * unknown point number, go to the caller.
     */
    public final boolean loadCalFile(String basePath) {
        String path = StringUtils.concat(basePath, ".cal");
        File file = new File(path);
        if (!file.exists()) return false;
        // find() matches anywhere in the line and the leading c is optional. Values are read from
        // fixed offsets 11 and 13, which line up with single-digit point numbers, e.g. "c3_x = 7 =
        // " is 11 characters long.
        Pattern xPattern = Pattern.compile("c?_x = 7 = ");
        Pattern yPattern = Pattern.compile("c?_y = 7 = ");
        Pattern latPattern = Pattern.compile("c?_lat = 7 = ");
        Pattern lonPattern = Pattern.compile("c?_lon = 7 = ");
        String errorMsg = null;
        Exception error;
        BufferedReader in = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            in = new BufferedReader(new InputStreamReader(stream), 8192);
            String line;
            float latValue = 0.0f;
            int xValue = 0;
            // Depends on order within the file: each x before its y, each lat before its lon, and
            // each point added before its lon line names it.
            while ((line = in.readLine()) != null) {
                Matcher xMatcher = xPattern.matcher(line);
                if (xMatcher.find()) {
                    String value = line.substring(11).trim();
                    xValue = Integer.parseInt(value);
                }
                Matcher yMatcher = yPattern.matcher(line);
                if (yMatcher.find()) {
                    String value = line.substring(11).trim();
                    int yValue = Integer.parseInt(value);
                    this.calibrationPoints.add(new MapPoint(new Point(xValue, yValue), new GeoPoint4(0.0, 0.0)));
                }
                Matcher latMatcher = latPattern.matcher(line);
                if (latMatcher.find()) {
                    String value = line.substring(13).trim();
                    latValue = Float.parseFloat(value);
                }
                Matcher lonMatcher = lonPattern.matcher(line);
                if (lonMatcher.find()) {
                    String value = line.substring(13).trim();
                    float lonValue = Float.parseFloat(value);
                    // The point number sits between the first character and the underscore, e.g.
                    // "c3_lon = 7 = 12.5" gives 3, which is list index 2.
                    value = line.substring(1, line.indexOf('_'));
                    int pointIndex = Integer.parseInt(value);
                    GeoPoint4 position = this.calibrationPoints.get(pointIndex - 1).position;
                    position.latitude = latValue;
                    position.longitude = lonValue;
                }
            }
            stream.close();
            // Fewer than two points leave the projector's calibration untouched, but the method
            // still returns true.
            if (this.calibrationPoints.size() >= 2) {
                this.chart.loadCalibrationPoints(this.calibrationPoints);
            }
            return true;
        } catch (IOException e) {
            // IO and null errors are logged after the finally block; out-of-memory is logged and
            // returns at once.
            error = e;
            errorMsg = "IO exception.";
        } catch (NullPointerException e) {
            error = e;
            errorMsg = "Null exception.";
        } catch (OutOfMemoryError e) {
            errorMsg = "OutOfMemoryError exception.";
            Log2.error("AFTrack-Lite", errorMsg, e);
            return false;
        } finally {
            // Closes the stream on every exit; a second close after the one above does nothing for
            // a file stream.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        Log2.error("AFTrack-Lite", errorMsg, error);
        return false;
    }

    /**
     * Reads a .gmi sidecar whose first line names version 3.0 or 2.0; both versions are read the
     * same way. After three skipped lines come two points, then up to two more until a "Border and
     * Scale" line. Each point is "x;y;a;b", and the fourth field is passed as the first GeoPoint4
     * argument, the reverse of the other loaders. Any other first line adds nothing, but the
     * method still returns true.
     */
    public final boolean loadGmiFile(String basePath) {
        String path = StringUtils.concat(basePath, ".gmi");
        File file = new File(path);
        if (!file.exists()) return false;
        java.io.BufferedReader in = null;
        java.io.FileInputStream stream = null;
        String errorMsg = null;
        Exception error;
        try {
            stream = new java.io.FileInputStream(file);
            java.io.InputStreamReader streamReader = new java.io.InputStreamReader(stream);
            in = new java.io.BufferedReader(streamReader, 8192);
            String line = in.readLine();
            if (line == null) {
            } else if (line.equalsIgnoreCase("Map Calibration data file v3.0")) {
                // The three lines after the version line carry nothing this reader uses.
                in.readLine();
                in.readLine();
                in.readLine();
                line = in.readLine();
                if (line != null) {
                    String[] tokens = line.split(";");
                    // Only more than one field is checked, so a line with two or three fields
                    // throws an index error that is not caught here.
                    if (tokens.length > 1) {
                        int pxInt = Integer.parseInt(tokens[0].trim());
                        int pyInt = Integer.parseInt(tokens[1].trim());
                        float latVal = Float.parseFloat(tokens[2].trim());
                        float lonVal = Float.parseFloat(tokens[3].trim());
                        this.calibrationPoints.add(new MapPoint(new Point(pxInt, pyInt), new GeoPoint4(lonVal, latVal)));
                    }
                }
                line = in.readLine();
                if (line != null) {
                    String[] tokens = line.split(";");
                    if (tokens.length > 1) {
                        int pxInt = Integer.parseInt(tokens[0].trim());
                        int pyInt = Integer.parseInt(tokens[1].trim());
                        float latVal = Float.parseFloat(tokens[2].trim());
                        float lonVal = Float.parseFloat(tokens[3].trim());
                        this.calibrationPoints.add(new MapPoint(new Point(pxInt, pyInt), new GeoPoint4(lonVal, latVal)));
                    }
                }
                // The third and fourth points are optional; either "Border and Scale" or end of
                // file stops reading.
                line = in.readLine();
                if (line != null && !line.equalsIgnoreCase("Border and Scale")) {
                    String[] tokens = line.split(";");
                    if (tokens.length > 1) {
                        int pxInt = Integer.parseInt(tokens[0].trim());
                        int pyInt = Integer.parseInt(tokens[1].trim());
                        float latVal = Float.parseFloat(tokens[2].trim());
                        float lonVal = Float.parseFloat(tokens[3].trim());
                        this.calibrationPoints.add(new MapPoint(new Point(pxInt, pyInt), new GeoPoint4(lonVal, latVal)));
                    }
                    line = in.readLine();
                    if (line != null && !line.equalsIgnoreCase("Border and Scale")) {
                        String[] tokens2 = line.split(";");
                        if (tokens2.length > 1) {
                            int pxInt = Integer.parseInt(tokens2[0].trim());
                            int pyInt = Integer.parseInt(tokens2[1].trim());
                            float latVal = Float.parseFloat(tokens2[2].trim());
                            float lonVal = Float.parseFloat(tokens2[3].trim());
                            this.calibrationPoints.add(new MapPoint(new Point(pxInt, pyInt), new GeoPoint4(lonVal, latVal)));
                        }
                    }
                }
            } else if (line.equalsIgnoreCase("Map Calibration data file v2.0")) {
                in.readLine();
                in.readLine();
                in.readLine();
                line = in.readLine();
                if (line != null) {
                    String[] tokens = line.split(";");
                    if (tokens.length > 1) {
                        int pxInt = Integer.parseInt(tokens[0].trim());
                        int pyInt = Integer.parseInt(tokens[1].trim());
                        float latVal = Float.parseFloat(tokens[2].trim());
                        float lonVal = Float.parseFloat(tokens[3].trim());
                        this.calibrationPoints.add(new MapPoint(new Point(pxInt, pyInt), new GeoPoint4(lonVal, latVal)));
                    }
                }
                line = in.readLine();
                if (line != null) {
                    String[] tokens = line.split(";");
                    if (tokens.length > 1) {
                        int pxInt = Integer.parseInt(tokens[0].trim());
                        int pyInt = Integer.parseInt(tokens[1].trim());
                        float latVal = Float.parseFloat(tokens[2].trim());
                        float lonVal = Float.parseFloat(tokens[3].trim());
                        this.calibrationPoints.add(new MapPoint(new Point(pxInt, pyInt), new GeoPoint4(lonVal, latVal)));
                    }
                }
                line = in.readLine();
                if (line != null && !line.equalsIgnoreCase("Border and Scale")) {
                    String[] tokens = line.split(";");
                    if (tokens.length > 1) {
                        int pxInt = Integer.parseInt(tokens[0].trim());
                        int pyInt = Integer.parseInt(tokens[1].trim());
                        float latVal = Float.parseFloat(tokens[2].trim());
                        float lonVal = Float.parseFloat(tokens[3].trim());
                        this.calibrationPoints.add(new MapPoint(new Point(pxInt, pyInt), new GeoPoint4(lonVal, latVal)));
                    }
                    line = in.readLine();
                    if (line != null && !line.equalsIgnoreCase("Border and Scale")) {
                        String[] tokens2 = line.split(";");
                        if (tokens2.length > 1) {
                            int pxInt = Integer.parseInt(tokens2[0].trim());
                            int pyInt = Integer.parseInt(tokens2[1].trim());
                            float latVal = Float.parseFloat(tokens2[2].trim());
                            float lonVal = Float.parseFloat(tokens2[3].trim());
                            this.calibrationPoints.add(new MapPoint(new Point(pxInt, pyInt), new GeoPoint4(lonVal, latVal)));
                        }
                    }
                }
            }
            // Returns true whenever the header was read, even if no point was added, which ends
            // openChart's sidecar chain.
            if (this.calibrationPoints.size() >= 2) {
                this.chart.loadCalibrationPoints(this.calibrationPoints);
            }
            stream.close();
            return true;
        } catch (IOException e) {
            error = e;
            errorMsg = "IO exception.";
        } catch (NullPointerException e) {
            error = e;
            errorMsg = "Null exception.";
        } catch (OutOfMemoryError e) {
            errorMsg = "OutOfMemoryError exception.";
            Log2.error("AFTrack-Lite", errorMsg, e);
            return false;
        }
        Log2.error("AFTrack-Lite", errorMsg, error);
        return false;
    }

    /**
     * Reads a .jpr sidecar: each line starting "rp" holds lat, lon, x and y separated by commas,
     * and the first field drops a 4-character prefix, e.g. "rp1=45.5, 7.2, 100, 200" gives 45.5,
     * 7.2 at pixel (100,200). Lines with fewer than four fields throw an index error that is not
     * caught here.
     */
    public final boolean loadJprFile(String basePath) {
        String path = StringUtils.concat(basePath, ".jpr");
        File file = new File(path);
        if (!file.exists()) return false;
        BufferedReader in = null;
        FileInputStream stream = null;
        String errorMsg = null;
        Exception error;
        try {
            stream = new FileInputStream(file);
            InputStreamReader streamReader = new InputStreamReader(stream);
            in = new BufferedReader(streamReader, 8192);
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("rp")) {
                    String[] tokens = line.split(",");
                    if (tokens.length > 1) {
                        String strVal = tokens[0].trim().substring(4);
                        float latVal = Float.parseFloat(strVal);
                        strVal = tokens[1].trim();
                        float lonVal = Float.parseFloat(strVal);
                        strVal = tokens[2].trim();
                        int pxInt = Integer.parseInt(strVal);
                        strVal = tokens[3].trim();
                        int pyInt = Integer.parseInt(strVal);
                        // Returns true whenever the file is read, even when no "rp" line was
                        // found.
                        this.calibrationPoints.add(new MapPoint(new Point(pxInt, pyInt), new GeoPoint4(latVal, lonVal)));
                    }
                }
            }
            stream.close();
            if (this.calibrationPoints.size() >= 2) {
                this.chart.loadCalibrationPoints(this.calibrationPoints);
            }
            return true;
        } catch (IOException e) {
            error = e;
            errorMsg = "IO exception.";
        } catch (NullPointerException e) {
            error = e;
            errorMsg = "Null exception.";
        } catch (OutOfMemoryError e) {
            errorMsg = "OutOfMemoryError exception.";
            Log2.error("AFTrack-Lite", errorMsg, e);
            return false;
        }
        Log2.error("AFTrack-Lite", errorMsg, error);
        return false;
    }

    /**
     * Reads a .kal sidecar made of three-line groups: "Longitude = ", "Latitude = " and "Pixel =
     * POINT(x, y)". A group whose pixel line is missing adds nothing, and a missing latitude line
     * leaves the latitude at 0. End of file inside a group ends in a null error that is caught and
     * logged, so the method returns false.
     */
    public final boolean loadKalFile(String basePath) {
        String path = StringUtils.concat(basePath, ".kal");
        File file = new File(path);
        if (!file.exists()) return false;
        BufferedReader in = null;
        FileInputStream stream = null;
        String errorMsg = null;
        Exception error;
        try {
            stream = new FileInputStream(file);
            InputStreamReader streamReader = new InputStreamReader(stream);
            in = new BufferedReader(streamReader, 8192);
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("Longitude = ")) {
                    line = line.trim();
                    String strVal = line.substring(12);
                    float lonVal = Float.parseFloat(strVal);
                    line = in.readLine();
                    float latVal = 0.0f;
                    if (line.startsWith("Latitude = ")) {
                        line = line.trim();
                        strVal = line.substring(11);
                        latVal = Float.parseFloat(strVal);
                    }
                    line = in.readLine();
                    if (line.startsWith("Pixel = POINT(")) {
                        line = line.trim();
                        // Example: "Pixel = POINT(120, 340)" gives "120, 340)" after the prefix,
                        // so x is 120 and y is 340 once the text is cut at ')'.
                        strVal = line.substring(14);
                        String[] tokens = strVal.split(",");
                        strVal = tokens[0].trim();
                        int pxInt = Integer.parseInt(strVal);
                        strVal = tokens[1].trim();
                        int endIdx = strVal.indexOf(')');
                        strVal = strVal.substring(0, endIdx);
                        int pyInt = Integer.parseInt(strVal);
                        this.calibrationPoints.add(new MapPoint(new Point(pxInt, pyInt), new GeoPoint4(latVal, lonVal)));
                    }
                }
            }
            stream.close();
            if (this.calibrationPoints.size() >= 2) {
                this.chart.loadCalibrationPoints(this.calibrationPoints);
            }
            return true;
        } catch (IOException e) {
            error = e;
            errorMsg = "IO exception.";
        } catch (NullPointerException e) {
            error = e;
            errorMsg = "Null exception.";
        } catch (OutOfMemoryError e) {
            errorMsg = "OutOfMemoryError exception.";
            Log2.error("AFTrack-Lite", errorMsg, e);
            return false;
        }
        Log2.error("AFTrack-Lite", errorMsg, error);
        return false;
    }

    /**
     * Reads a .kml sidecar through parseKmlStream and returns its result, so a document that fails
     * to parse lets openChart try the next loader.
     */
    public final boolean loadKmlFile(String basePath) {
        String kmlPath = StringUtils.concat(basePath, ".kml");
        File file = new File(kmlPath);
        if (!file.exists()) return false;
        BufferedReader in = null;
        FileInputStream stream = null;
        String errorMsg = null;
        Exception error;
        try {
            stream = new FileInputStream(file);
            InputStreamReader streamReader = new InputStreamReader(stream);
            in = new BufferedReader(streamReader, 8192);
            boolean parsed = this.parseKmlStream(in);
            if (!parsed) {
                in.close();
                stream.close();
                return false;
            }
            in.close();
            stream.close();
            return true;
        } catch (IOException e) {
            error = e;
            errorMsg = "IO exception.";
        } catch (NullPointerException e) {
            error = e;
            errorMsg = "Null exception.";
        } catch (OutOfMemoryError e) {
            errorMsg = "OutOfMemoryError exception.";
            Log2.error("AFTrack-Lite", errorMsg, e);
            return false;
        }
        Log2.error("AFTrack-Lite", errorMsg, error);
        return false;
    }

    /**
     * Reads a .log sidecar giving the top-left corner at pixel (0,0) and the bottom-right corner
     * at the image's width and height, with xpos as longitude and ypos as latitude. Unlike most
     * loaders it returns false with fewer than two points and otherwise returns the result of
     * chart.loadCalibrationPoints, so openChart goes on to the next loader in those cases.
     */
    public final boolean loadLogFile(String basePath) {
        String logPath = StringUtils.concat(basePath, ".log");
        File file = new File(logPath);
        if (!file.exists()) return false;
        BufferedReader in = null;
        FileInputStream stream = null;
        String errorMsg = null;
        Exception error;
        try {
            stream = new FileInputStream(file);
            InputStreamReader streamReader = new InputStreamReader(stream);
            in = new BufferedReader(streamReader, 8192);
            String line;
            while ((line = in.readLine()) != null) {
                // The ypos line must follow its xpos line directly; otherwise the corner is
                // skipped.
                if (line.startsWith("KoordLTxpos=")) {
                    String strVal = line.trim().substring(12);
                    float lonVal = Float.parseFloat(strVal);
                    line = in.readLine();
                    if (line.startsWith("KoordLTypos=")) {
                        strVal = line.trim().substring(12);
                        float latVal = Float.parseFloat(strVal);
                        int pxInt = 0, pyInt = 0;
                        this.calibrationPoints.add(new MapPoint(new Point(pxInt, pyInt), new GeoPoint4(latVal, lonVal)));
                    }
                }
                // Checked against the line left in place by the block above, so after an LT pair
                // it tests the LTypos line, which does not match.
                if (line.startsWith("KoordRBxpos=")) {
                    String strVal = line.trim().substring(12);
                    float lonVal = Float.parseFloat(strVal);
                    String nextLine = in.readLine();
                    if (nextLine.startsWith("KoordRBypos=")) {
                        strVal = nextLine.trim().substring(12);
                        float latVal = Float.parseFloat(strVal);
                        int pxInt = this.image.getWidth();
                        int pyInt = this.image.getHeight();
                        this.calibrationPoints.add(new MapPoint(new Point(pxInt, pyInt), new GeoPoint4(latVal, lonVal)));
                    }
                }
            }
            stream.close();
            if (this.calibrationPoints.size() >= 2) {
                return this.chart.loadCalibrationPoints(this.calibrationPoints);
            }
            return false;
        } catch (IOException e) {
            error = e;
            errorMsg = "IO exception.";
        } catch (NullPointerException e) {
            error = e;
            errorMsg = "Null exception.";
        } catch (OutOfMemoryError e) {
            errorMsg = "OutOfMemoryError exception.";
            Log2.error("AFTrack-Lite", errorMsg, e);
            return false;
        }
        Log2.error("AFTrack-Lite", errorMsg, error);
        return false;
    }

    /**
     * Reads a .map sidecar using only lines whose first field starts with "Point0". The fields
     * used are x at 2, y at 3, latitude degrees, minutes and hemisphere at 6 to 8, and longitude
     * degrees, minutes and hemisphere at 9 to 11. Points with an empty x field are skipped. Number
     * format errors are caught and logged here, unlike most loaders.
     */
    public final boolean loadMapFile(String basePath) {
        String path = StringUtils.concat(basePath, ".map");
        File file = new File(path);
        if (!file.exists()) return false;
        BufferedReader in = null;
        FileInputStream stream = null;
        String errorMsg = null;
        Exception error;
        try {
            stream = new FileInputStream(file);
            InputStreamReader streamReader = new InputStreamReader(stream);
            in = new BufferedReader(streamReader, 8192);
            String line;
            while ((line = in.readLine()) != null) {
                String[] tokens = line.split(",");
                if (!tokens[0].startsWith("Point0")) continue;
                if (tokens[2].trim().length() > 0) {
                    String pxStr = tokens[2].trim();
                    int pxInt = Integer.parseInt(pxStr);
                    String pyStr = tokens[3].trim();
                    int pyInt = Integer.parseInt(pyStr);
                    String latDegStr = tokens[6].trim();
                    float latDegVal = Float.parseFloat(latDegStr);
                    String latMinStr = tokens[7].trim();
                    float latMinVal = Float.parseFloat(latMinStr);
                    // Degrees and minutes combine as deg + min/60, e.g. 48 and 30.0 with "N" give
                    // 48.5, and 11 and 15.0 with "W" give -11.25.
                    latDegVal = (float) (latDegVal + (latMinVal / 60.0));
                    if (tokens[8].trim().equalsIgnoreCase("S")) {
                        latDegVal *= -1;
                    }
                    String lonDegStr = tokens[9].trim();
                    float lonDegVal = Float.parseFloat(lonDegStr);
                    String lonMinStr = tokens[10].trim();
                    float lonMinVal = Float.parseFloat(lonMinStr);
                    lonDegVal = (float) (lonDegVal + (lonMinVal / 60.0));
                    if (tokens[11].trim().equalsIgnoreCase("W")) {
                        lonDegVal *= -1;
                    }
                    this.calibrationPoints.add(new MapPoint(new Point(pxInt, pyInt), new GeoPoint4(latDegVal, lonDegVal)));
                }
            }
            in.close();
            if (this.calibrationPoints.size() >= 2) {
                this.chart.loadCalibrationPoints(this.calibrationPoints);
            }
            stream.close();
            return true;
        } catch (IOException e) {
            error = e;
            errorMsg = "IO exception ";
        } catch (NullPointerException e) {
            error = e;
            errorMsg = "Null exception ";
        } catch (NumberFormatException e) {
            error = e;
            errorMsg = "NumberFormat exception ";
        } catch (OutOfMemoryError e) {
            errorMsg = "OutOfMemoryError exception ";
            Log2.error("AFTrack-Lite", errorMsg, e);
            return false;
        } finally {
            // Closing the reader also closes the stream beneath it, so the stream is closed
            // directly only when no reader was created.
            try {
                if (in != null) {
                    in.close();
                } else if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        Log2.error("AFTrack-Lite", errorMsg, error);
        return false;
    }

    /**
     * Opens a chart and calibrates it much like openChart, but it does not clear the tile cache,
     * it records the file's modification time, and it returns ready. The KAP path closes the
     * reader before returning, and the mph and tif paths close it on failure. When no calibration
     * branch runs, the returned value is whatever ready held before the call.
     */
    @Override
    public final boolean openFile(String path) {
        File file = new File(path);
        this.fileModified = file.lastModified();
        this.fileName = file.getName();
        this.filePath = path;
        String str2Upper = path.substring(path.lastIndexOf('.') + 1);
        String str3Upper = null;
        if (str2Upper.equalsIgnoreCase("kap") || str2Upper.equalsIgnoreCase("eap")) {
            this.image = new BSB3Image(this.bsbOption);
            this.image.setViewSize(this.viewWidth, this.viewHeight);
            this.imageKind = 1;
        } else if (str2Upper.equalsIgnoreCase("mph")) {
            // An .mph file needs a sibling with the same base name and an "mpr" extension, e.g.
            // "area.mph" needs "area.mpr"; otherwise the method returns false before any reader is
            // created.
            File mprFile = new File(this.filePath.substring(0, this.filePath.lastIndexOf('.') + 1) + "mpr");
            if (!mprFile.exists()) {
                mprFile.getAbsolutePath();
                return false;
            }
            // Created here without a handler, unlike openChart, so this path has none to post tile
            // loads to.
            this.image = new MPRImage(null);
            this.image.setViewSize(this.viewWidth, this.viewHeight);
            this.imageKind = 2;
        } else if (str2Upper.equalsIgnoreCase("kmz")) {
            this.image = new KmzTileSource();
            this.imageKind = 3;
        } else if (!str2Upper.equalsIgnoreCase("tif") && !str2Upper.equalsIgnoreCase("tiff")) {
            this.image = new RegionTileSource();
            this.imageKind = 0;
        } else {
            this.image = new GeoTiffImage();
            this.image.setViewSize(this.viewWidth, this.viewHeight);
            this.imageKind = 4;
        }
        if (!this.image.open(path)) {
            return false;
        }
        if (this.image.isOpen()) {
            this.imageWidth = this.image.getWidth();
            this.imageHeight = this.image.getHeight();
            if (this.imageWidth == 1 && this.imageHeight == 1) {
                return false;
            }
            this.chart.xScale = this.imageWidth;
            this.chart.yScale = this.imageHeight;
            // Base path for sidecar files, the path up to its last dot.
            String str1 = this.filePath.substring(0, this.filePath.lastIndexOf('.'));
            if ((str2Upper.equalsIgnoreCase("kap") || str2Upper.equalsIgnoreCase("eap")) && this.parseKapHeader(((BSB3Image) this.image).getCalibration())) {
                this.chart.xScale = this.imageWidth;
                this.chart.yScale = this.imageHeight;
                // Calibration is computed before the key trial, so ready reflects the header even
                // when the key trial then fails.
                this.ready = this.chart.computeCalibration();
                long eapId = 0L;
                if (str2Upper.equalsIgnoreCase("eap") && this.needsKeyCheck) {
                    if (MapManager.names != null) {
                        this.chartKeys = MapManager.names;
                    } else {
                        this.chartKeys = new ArrayList<>();
                        NormeVoRecord rec1 = new NormeVoRecord("Test 0", "1", "2", "3");
                        this.chartKeys.add(rec1);
                        NormeVoRecord rec2 = new NormeVoRecord("Test", "KEY_ID_PLACEHOLDER", "KEY_PLACEHOLDER", "KEY_SUFFIX_PLACEHOLDER");
                        this.chartKeys.add(rec2);
                    }
                    // A matching chart set supplies the description and count for initNvc;
                    // otherwise the count is 241 and the description stays null.
                    ChartSet chartsetInfo = NavDataManager.findChartFile(file.getName());
                    if (chartsetInfo != null) {
                        str3Upper = chartsetInfo.description;
                        eapId = chartsetInfo.count;
                    } else {
                        eapId = 241;
                    }
                    AppUtils.getHashedDeviceId(this.context);
                    int initResult = -1;
                    for (Object key : this.chartKeys) {
                        NormeVoRecord nvRec = (NormeVoRecord) key;
                        initResult = BSB3Image.initNvc((int) eapId, nvRec.extra, nvRec.comment, nvRec.source, str3Upper);
                        if (initResult == 0) {
                            break;
                        }
                    }
                    // When no key succeeds, the reader is closed and the call fails.
                    if (initResult != 0) {
                        BSB3Image bsbImage3 = (BSB3Image) this.image;
                        bsbImage3.close();
                        return false;
                    }
                    this.needsKeyCheck = false;
                }
                // The BSB reader is closed on success as well, so a successful openFile leaves it
                // closed; drawMap draws nothing from a closed reader.
                BSB3Image bsbImage4 = (BSB3Image) this.image;
                bsbImage4.close();
                return this.ready;
            }
            // A header that yields exactly three points is required here; otherwise an .mph file
            // goes on to the sidecar loaders below.
            if (str2Upper.equalsIgnoreCase("mph") && this.parseMprHeader(MPRImage.getCalibration())) {
                this.chart.xScale = this.imageWidth;
                this.chart.yScale = this.imageHeight;
                this.ready = this.chart.computeCalibration();
                if (!this.ready) {
                    MPRImage finalMpr2 = (MPRImage) this.image;
                    finalMpr2.close();
                    return false;
                }
                return true;
            }
            if (this.imageKind == 4) {
                // Tie points are tried first; if they fail and no world file exists, the reader is
                // closed and the call fails.
                boolean mapLoaded = this.parseTiePoints(GeoTiffImage.getCalibration());
                if (!mapLoaded && !this.loadWorldFile(str1)) {
                    this.image.close();
                    return false;
                }
                this.chart.xScale = this.imageWidth;
                this.chart.yScale = this.imageHeight;
                this.ready = this.chart.computeCalibration();
                if (!this.ready) {
                    GeoTiffImage finalGeo3 = (GeoTiffImage) this.image;
                    finalGeo3.close();
                    return false;
                }
                return true;
            }
            // Like openChart, it reads the KML document only when archiveState is 1.
            if (str2Upper.equalsIgnoreCase("kmz")) {
                KmzTileSource kmzFinal = (KmzTileSource) this.image;
                String firstKml = kmzFinal.archiveState == 1 ? kmzFinal.archive.readDocument() : null;
                this.parseKmlBounds(firstKml);
                this.ready = this.chart.computeCalibration();
            } else if (this.loadMapFile(str1) || this.loadKmlFile(str1) || this.loadGmiFile(str1) || this.loadJprFile(str1)) {
                // Same loader order as in openChart; the first loader returning true ends the
                // chain.
                this.ready = this.chart.computeCalibration();
            } else if (this.loadKalFile(str1) || this.loadCalFile(str1) || this.loadPwmFile(str1) || this.loadLogFile(str1) || this.loadWorldFile(str1)) {
                this.ready = this.chart.computeCalibration();
                return this.ready;
            }
        }
        return this.ready;
    }

    /**
     * Reads a .pwm sidecar with latitudeTL, longitudeTL, latitudeBR and longitudeBR keys. It
     * always adds a top-left point at (0,0) and a bottom-right point at the image size, so a
     * missing key leaves that coordinate at 0 rather than failing.
     */
    public final boolean loadPwmFile(String basePath) {
        String path = StringUtils.concat(basePath, ".pwm");
        File file = new File(path);
        if (!file.exists()) return false;
        BufferedReader in = null;
        FileInputStream stream = null;
        String errorMsg = null;
        Exception error;
        try {
            stream = new FileInputStream(file);
            InputStreamReader streamReader = new InputStreamReader(stream);
            in = new BufferedReader(streamReader, 8192);
            float latTl = 0, lonTl = 0, latBr = 0, lonBr = 0;
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("latitudeTL=")) {
                    String value = line.substring(11).trim();
                    latTl = Float.parseFloat(value);
                }
                if (line.startsWith("longitudeTL=")) {
                    String value = line.substring(12).trim();
                    lonTl = Float.parseFloat(value);
                }
                if (line.startsWith("latitudeBR=")) {
                    String value = line.substring(11).trim();
                    latBr = Float.parseFloat(value);
                }
                if (line.startsWith("longitudeBR=")) {
                    String value = line.substring(12).trim();
                    lonBr = Float.parseFloat(value);
                }
            }
            // Two points are always added here, so the size check below always passes.
            this.calibrationPoints.add(new MapPoint(new Point(0, 0), new GeoPoint4(latTl, lonTl)));
            this.calibrationPoints.add(new MapPoint(new Point(this.image.getWidth(), this.image.getHeight()), new GeoPoint4(latBr, lonBr)));
            if (this.calibrationPoints.size() >= 2) {
                this.chart.loadCalibrationPoints(this.calibrationPoints);
            }
            stream.close();
            return true;
        } catch (IOException e) {
            error = e;
            errorMsg = "IO exception.";
        } catch (NullPointerException e) {
            error = e;
            errorMsg = "Null exception.";
        } catch (OutOfMemoryError e) {
            errorMsg = "OutOfMemoryError exception.";
            Log2.error("AFTrack-Lite", errorMsg, e);
            return false;
        }
        Log2.error("AFTrack-Lite", errorMsg, error);
        return false;
    }

    /**
     * Reads a world file, trying the extensions .tfw, .pfw, .jfw, .jgw and .wld in turn. It clears
     * earlier calibration points, reads the six numbers, and turns the origin and cell sizes into
     * corner points. Values within degree ranges are used as latitude and longitude directly;
     * larger values are treated as UTM easting and northing in the zone of the current map view
     * center. Missing lines leave their value at 0.
     */
    public final boolean loadWorldFile(String basePath) {
        String path = StringUtils.concat(basePath, ".tfw");
        File file = new File(path);
        if (!file.exists()) {
            path = StringUtils.concat(basePath, ".pfw");
            file = new File(path);
            if (!file.exists()) {
                path = StringUtils.concat(basePath, ".jfw");
                file = new File(path);
                if (!file.exists()) {
                    path = StringUtils.concat(basePath, ".jgw");
                    file = new File(path);
                    if (!file.exists()) {
                        path = StringUtils.concat(basePath, ".wld");
                        file = new File(path);
                        if (!file.exists()) {
                            return false;
                        }
                    }
                }
            }
        }
        FileInputStream stream = null;
        BufferedReader in = null;
        String errorMsg = null;
        Exception error;
        try {
            stream = new FileInputStream(file);
            // Cleared before parsing, so this loader replaces earlier points instead of adding to
            // them.
            this.calibrationPoints.clear();
            InputStreamReader streamReader = new InputStreamReader(stream);
            in = new BufferedReader(streamReader, 8192);
            String line;
            // Line order is cell size x, rotation y, rotation x, cell size y, origin x, origin y;
            // the two rotation terms are read but not used for the corners.
            double cellX = 0.0;
            line = in.readLine();
            if (line != null) {
                line = line.trim();
                cellX = Float.parseFloat(line);
            }
            double rotY = 0.0;
            line = in.readLine();
            if (line != null) {
                line = line.trim();
                rotY = Float.parseFloat(line);
            }
            double rotX = 0.0;
            line = in.readLine();
            if (line != null) {
                line = line.trim();
                rotX = Float.parseFloat(line);
            }
            double cellY = 0.0;
            line = in.readLine();
            if (line != null) {
                line = line.trim();
                cellY = Float.parseFloat(line);
            }
            double originX = 0.0;
            line = in.readLine();
            if (line != null) {
                line = line.trim();
                originX = Float.parseFloat(line);
            }
            double originY = 0.0;
            line = in.readLine();
            if (line != null) {
                line = line.trim();
                originY = Float.parseFloat(line);
            }
            PointF pointF = new PointF(0.0f, 0.0f);
            in.close();
            String currentUtmZone = AFTrack.currentTrackName;
            double centerLon = MapFragmentBase.getCenterLocation().getLongitude();
            centerLon = centerLon * 180 / Math.PI;
            SimpleDateFormat format = GeoFormat.dateFormat;
            Math.floor((centerLon + 180.0) / 6.0);
            double latE6 = MapView.centerLatE6;
            double latDeg = StringUtils.scaleValue(latE6, latE6, latE6, 1E6);
            double lonE6 = MapView.centerLonE6;
            double lonDeg = StringUtils.scaleValue(lonE6, lonE6, lonE6, 1E6);
            // The UTM zone comes from the map view's current center, not from the chart, so the
            // projected branch converts in the zone the view is showing.
            Bundle utm = GeoFormat.latLonToUtm(latDeg, lonDeg);
            currentUtmZone = utm.getString("UTM_ZONE");
            double[] vals = utm.getDoubleArray("UTM_VALUES");
            PointF utmPoint = GeoFormat.utmToPoint((float) vals[0], (float) vals[1], currentUtmZone, pointF);
            // coordinates beyond degree ranges are UTM easting/northing
            if (!(originX > 180.0) && !(originY > 90.0)) {
                // Geographic case: origin x above 180 or origin y above 90 would go to the
                // projected branch, e.g. an origin x of 500000 does. Two points are added here:
                // the origin at pixel (0,0) and the derived far corner at the image size.
                this.calibrationPoints.add(new MapPoint(new Point(0, 0), new GeoPoint4((float) originY, (float) originX)));
                int pxX = this.image.getWidth();
                float lonVal = (float) StringUtils.multiplyAdd(pxX, pxX, pxX, cellX, originX);
                int pyY = this.image.getHeight();
                float latVal = (float) StringUtils.multiplyAdd(pyY, pyY, pyY, cellY, originY);
                this.calibrationPoints.add(new MapPoint(new Point(this.image.getWidth(), this.image.getHeight()), new GeoPoint4(latVal, lonVal)));
            } else {
                // Projected case: three corners (top-left, bottom-right, bottom-left) are each
                // converted from easting and northing to degrees, with each call reusing the
                // previous result object.
                PointF corner = GeoFormat.utmToPoint(originY, originX, currentUtmZone, utmPoint);
                this.calibrationPoints.add(new MapPoint(new Point(0, 0), new GeoPoint4(corner.y, corner.x)));
                int pxX = this.image.getWidth();
                float eastingVal = (float) StringUtils.multiplyAdd(pxX, pxX, pxX, cellX, originX);
                int pyY = this.image.getHeight();
                double northingVal = (float) StringUtils.multiplyAdd(pyY, pyY, pyY, cellY, originY);
                PointF bottomRight = GeoFormat.utmToPoint(northingVal, eastingVal, currentUtmZone, corner);
                this.calibrationPoints.add(new MapPoint(new Point(this.image.getWidth(), this.image.getHeight()), new GeoPoint4(bottomRight.y, bottomRight.x)));
                float westEasting = (float) originX;
                int bottomY = this.image.getHeight();
                double bottomNorthing = (float) StringUtils.multiplyAdd(bottomY, bottomY, bottomY, cellY, originY);
                PointF bottomLeft = GeoFormat.utmToPoint(bottomNorthing, westEasting, currentUtmZone, bottomRight);
                this.calibrationPoints.add(new MapPoint(new Point(0, this.image.getHeight()), new GeoPoint4(bottomLeft.y, bottomLeft.x)));
            }
            // Always true in practice, since both branches add at least two points.
            if (this.calibrationPoints.size() >= 2) {
                this.chart.loadCalibrationPoints(this.calibrationPoints);
            }
            in.close();
            stream.close();
            return true;
        } catch (IOException e) {
            error = e;
            errorMsg = "IO exception.";
        } catch (NullPointerException e) {
            error = e;
            errorMsg = "Null exception.";
        } catch (OutOfMemoryError e) {
            errorMsg = "OutOfMemoryError exception.";
            Log2.error("AFTrack-Lite", errorMsg, e);
            return false;
        }
        Log2.error("AFTrack-Lite", errorMsg, error);
        return false;
    }

    /**
     * Parses the text header of a KAP chart. REF/, PLY/ and ERR/ lines supply reference, boundary
     * and error points; WPX/WPY/PWX/PWY blocks supply polynomial coefficients; other tags set
     * scale, skew, datum, projection, name and attribution. After the loop it requires two
     * reference points, applies any DTM shift, chooses polynomial or projection calibration, loads
     * the points into the projector and builds the boundary path. Fields are changed as each line
     * is read, so a false return can leave some of them updated.
     */
    public final boolean parseKapHeader(String text) {
        String[] lines = text.split("\n");
        this.formatVersion = "2.0";
        float dtmLat = 0.0f;
        float dtmLon = 0.0f;
        for (int i = 0; i < lines.length; i++) {
            // Fields 1 to 4 are x, y, latitude and longitude, e.g. "REF/1,100,200,45.5,-7.25". A
            // bad number fails the whole header; too few fields throw an index error that is not
            // caught here.
            if (lines[i].startsWith("REF/")) {
                this.parseTarget = 0;
                String[] tokens = lines[i].split(",");
                int pxX;
                int pyY;
                float latDeg;
                float lonDeg;
                try {
                    pxX = Integer.parseInt(tokens[1].trim());
                    pyY = Integer.parseInt(tokens[2].trim());
                    latDeg = Float.parseFloat(tokens[3].trim());
                    lonDeg = Float.parseFloat(tokens[4].trim());
                } catch (NumberFormatException e) {
                    return false;
                }
                this.referencePoints.add(new MapPoint(new Point(pxX, pyY), new GeoPoint4(latDeg, lonDeg)));
            } else if (lines[i].startsWith("WPX/")) {
                // The first field after the prefix must be an integer and is discarded; the rest
                // fill the array from slot 0. Example: "WPX/2,863264.4,1.2" stores 863264.4 and
                // 1.2 and sets the count to 2, and valueIndex stays at 2 for continuation lines.
                String[] tokens = lines[i].substring(4).split(",");
                this.valueIndex = 0;
                this.parseTarget = 1;
                Integer.parseInt(tokens[0]);
                for (int j = 1; j < tokens.length && this.valueIndex < this.wpxValues.length; j++) {
                    double val = 0;
                    try {
                        val = Double.valueOf(tokens[j]);
                    } catch (NumberFormatException e) {
                    }
                    // A coefficient that does not parse is stored as 0 and still takes a slot, so
                    // later coefficients keep their positions.
                    this.wpxValues[this.valueIndex] = val;
                    this.valueIndex++;
                }
                this.wpxCount = this.valueIndex;
            } else if (lines[i].startsWith("WPY/")) {
                // Same handling as WPX/, filling wpyValues.
                String[] tokens = lines[i].substring(4).split(",");
                this.valueIndex = 0;
                this.parseTarget = 2;
                Integer.parseInt(tokens[0]);
                for (int j = 1; j < tokens.length && this.valueIndex < this.wpyValues.length; j++) {
                    double val = 0;
                    try {
                        val = Double.valueOf(tokens[j]);
                    } catch (NumberFormatException e) {
                    }
                    this.wpyValues[this.valueIndex] = val;
                    this.valueIndex++;
                }
                this.wpyCount = this.valueIndex;
            } else if (lines[i].startsWith("PWX/")) {
                // Same handling as WPX/, filling pwxValues.
                String[] tokens = lines[i].substring(4).split(",");
                this.valueIndex = 0;
                this.parseTarget = 3;
                Integer.parseInt(tokens[0]);
                for (int j = 1; j < tokens.length && this.valueIndex < this.pwxValues.length; j++) {
                    double val = 0;
                    try {
                        val = Double.valueOf(tokens[j]);
                    } catch (NumberFormatException e) {
                    }
                    this.pwxValues[this.valueIndex] = val;
                    this.valueIndex++;
                }
                this.pwxCount = this.valueIndex;
            } else if (lines[i].startsWith("PWY/")) {
                // Same handling as WPX/, filling pwyValues.
                String[] tokens = lines[i].substring(4).split(",");
                this.valueIndex = 0;
                this.parseTarget = 4;
                Integer.parseInt(tokens[0]);
                for (int j = 1; j < tokens.length && this.valueIndex < this.pwyValues.length; j++) {
                    double val = 0;
                    try {
                        val = Double.valueOf(tokens[j]);
                    } catch (NumberFormatException e) {
                    }
                    this.pwyValues[this.valueIndex] = val;
                    this.valueIndex++;
                }
                this.pwyCount = this.valueIndex;
            } else if (lines[i].startsWith("   ")) {
                // continuation line of the last polynomial block
                if (this.parseTarget != 0) {
                    // Continuation values go on from valueIndex, e.g. after the two-value WPX line
                    // above, "   0.5,0.6" fills slots 2 and 3 and sets the count to 4.
                    String[] tokens = lines[i].trim().split(",");
                    // Used only to bound the loop at the target array's length; the writes below
                    // pick the array again from parseTarget.
                    double[] target = this.parseTarget == 1 ? this.wpxValues
                            : this.parseTarget == 2 ? this.wpyValues
                            : this.parseTarget == 3 ? this.pwxValues : this.pwyValues;
                    for (int j = 0; j < tokens.length && this.valueIndex < target.length; j++) {
                        double val = 0;
                        try {
                            val = Double.valueOf(tokens[j]);
                        } catch (NumberFormatException e) {
                        }
                        if (this.parseTarget == 1) {
                            this.wpxValues[this.valueIndex] = val;
                            this.wpxCount = this.valueIndex + 1;
                        } else if (this.parseTarget == 2) {
                            this.wpyValues[this.valueIndex] = val;
                            this.wpyCount = this.valueIndex + 1;
                        } else if (this.parseTarget == 3) {
                            this.pwxValues[this.valueIndex] = val;
                            this.pwxCount = this.valueIndex + 1;
                        } else if (this.parseTarget == 4) {
                            this.pwyValues[this.valueIndex] = val;
                            this.pwyCount = this.valueIndex + 1;
                        }
                        this.valueIndex++;
                    }
                }
            } else if (lines[i].startsWith("CPH/")) {
                // An unreadable CPH/ value is stored as 0.
                String phStr = lines[i].substring(4).trim();
                double phDeg = 0;
                try {
                    phDeg = Double.valueOf(phStr);
                } catch (NumberFormatException e) {
                }
                this.cphValue = phDeg;
            } else if (lines[i].startsWith("PLY/")) {
                this.parseTarget = 0;
                // Fields 1 and 2 are latitude and longitude; a bad number fails the whole header.
                String[] tokens = lines[i].split(",");
                float latDeg;
                float lonDeg;
                try {
                    latDeg = Float.parseFloat(tokens[1].trim());
                    lonDeg = Float.parseFloat(tokens[2].trim());
                } catch (NumberFormatException e) {
                    return false;
                }
                this.boundaryPoints.add(new GeoPoint4(latDeg, lonDeg));
            } else if (lines[i].startsWith("ERR/")) {
                this.parseTarget = 0;
                // Latitude and longitude are fields 3 and 4 here, not 1 and 2 as on PLY/ lines.
                String[] tokens = lines[i].split(",");
                float latDeg;
                float lonDeg;
                try {
                    latDeg = Float.parseFloat(tokens[3].trim());
                    lonDeg = Float.parseFloat(tokens[4].trim());
                } catch (NumberFormatException e) {
                    return false;
                }
                this.errorPoints.add(new GeoPoint4(latDeg, lonDeg));
            } else if (lines[i].startsWith("!Copyright")) {
                this.copyright = lines[i].substring(11);
                if (this.copyright.contains(" All")) {
                    this.copyright = this.copyright.substring(0, this.copyright.indexOf(" All"));
                }
            } else if (lines[i].startsWith("CRR/") && lines[i].contains("USA-NOAA/NOS")) {
                // These branches are else-ifs, so the first producer marker found on a line sets
                // the attribution and later markers on the same line are ignored. Any later
                // attribution line replaces an earlier one.
                this.copyright = "USA-NOAA/NOS";
            } else if (lines[i].startsWith("CRR/") && lines[i].contains("DHN")) {
                this.copyright = "DHN Brazil";
            } else if (lines[i].startsWith("CRR/") && lines[i].contains("NZMariner")) {
                this.copyright = "NZ Crown Copyright";
            } else if (lines[i].startsWith("! Created") && lines[i].contains("makeBiGmap")) {
                this.copyright = "OpenStreetMap contributors";
            } else if (lines[i].startsWith("! MAPCPR Data from Land Information New Zealand")) {
                this.copyright = "NZ Crown Copyright";
            } else if (lines[i].startsWith("BSB/NA=")) {
                // The chart name replaces the file name, cut at the first comma, so getFileName
                // returns it from then on.
                this.fileName = lines[i].substring(7);
                if (this.fileName.contains(",")) {
                    this.fileName = this.fileName.substring(0, this.fileName.indexOf(',')).trim();
                }
            } else if (lines[i].startsWith("VER/")) {
                // Defaults to "2.0" at the start of each parse when no VER/ line is present.
                this.formatVersion = lines[i].substring(4);
                if (this.formatVersion.contains(",")) {
                    this.formatVersion = this.formatVersion.substring(0, this.formatVersion.indexOf(',')).trim();
                }
            }
            // These tag checks are separate ifs that run on every line, including lines handled
            // above, so a tag anywhere in a line is picked up, e.g.
            // "KNP/SC=80000,GD=WGS84,PR=MERCATOR" sets the scale, datum and projection. RA= gives
            // width then height, and a bad number fails the header.
            if (lines[i].contains("RA=")) {
                int raIndex = lines[i].indexOf("RA=");
                String[] tokens = lines[i].substring(raIndex + 3).split(",");
                try {
                    this.imageWidth = Integer.parseInt(tokens[0].trim());
                    this.imageHeight = Integer.parseInt(tokens[1].trim());
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            if (lines[i].contains("SK=")) {
                int skIndex = lines[i].indexOf("SK=");
                String[] tokens = lines[i].substring(skIndex + 3).split(",");
                // A skew value that does not parse throws out of the method, because nothing here
                // catches it; a value that parses also becomes the projector's rotation.
                double angleVal = Float.parseFloat(tokens[0].trim());
                this.skewAngle = (float) angleVal;
                this.chart.rotation = this.skewAngle;
            }
            if (lines[i].contains("GD=")) {
                int gdIndex = lines[i].indexOf("GD=");
                String[] tokens = lines[i].substring(gdIndex + 3).split(",");
                // Stored untrimmed and used only for the WGS84 test after the loop.
                this.datumName = tokens[0];
            }
            if (lines[i].contains("PP=")) {
                int ppIndex = lines[i].indexOf("PP=");
                String[] tokens = lines[i].substring(ppIndex + 3).split(",");
                try {
                    // An unreadable PP= value is ignored, so projectionParam keeps its previous
                    // value.
                    String ppStr = tokens[0].trim();
                    double ppVal = Float.parseFloat(ppStr);
                    this.projectionParam = ppVal;
                } catch (Exception e) {
                }
            }
            if (lines[i].contains("PR=")) {
                int prIndex = lines[i].indexOf("PR=");
                String[] tokens = lines[i].substring(prIndex + 3).split(",");
                // Order matters: "TRANSVERSE MERCATOR" also contains "MERCATOR", so TRANSVERSE is
                // tested first and gives 3. "MERCATOR" gives 2, "POLYCONIC" 4, and "TM" 3. Any
                // other name is logged and leaves the mode unchanged.
                if (tokens[0].toUpperCase().contains("TRANSVERSE")) {
                    this.projectionMode = 3;
                } else if (tokens[0].toUpperCase().contains("MERCATOR")) {
                    this.projectionMode = 2;
                } else if (tokens[0].toUpperCase().contains("POLYCONIC")) {
                    this.projectionMode = 4;
                } else if (tokens[0].toUpperCase().contains("TM")) {
                    this.projectionMode = 3;
                } else {
                    Log2.info("", "other proj " + tokens[0] + " " + this.filePath);
                }
            }
            if (lines[i].contains("SC=")) {
                int scIndex = lines[i].indexOf("SC=");
                String[] tokens = lines[i].substring(scIndex + 3).split(",");
                try {
                    String scStr = tokens[0].trim();
                    float scVal = Float.parseFloat(scStr);
                    this.scaleDenominator = scVal;
                    // A zero or unreadable scale becomes 1e8, which keeps the later division in
                    // openChart's error check away from zero.
                    if (0 == this.scaleDenominator) {
                        this.scaleDenominator = 100000000D;
                    }
                } catch (NumberFormatException e) {
                    this.scaleDenominator = 100000000D;
                }
            }
            if (lines[i].contains("UN=")) {
                int unIndex = lines[i].indexOf("UN=");
                String[] tokens = lines[i].substring(unIndex + 3).split(",");
                // Produces " <localized label> <unit>", with a leading space, for the caller to
                // append to its own text.
                String unitLabel = this.context.getResources().getText(de.dortetia.aftrack.lite.R.string.depth_unit).toString();
                this.depthUnit = " " + unitLabel + " " + tokens[0].trim();
            }
            // Latitude and longitude shifts, read as arc seconds below; a bad number fails the
            // header.
            if (lines[i].startsWith("DTM/")) {
                String[] tokens = lines[i].substring(4).split(",");
                try {
                    String latStr = tokens[0].trim();
                    dtmLat = Float.parseFloat(latStr);
                    String lonStr = tokens[1].trim();
                    dtmLon = Float.parseFloat(lonStr);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        this.formatVersion.startsWith("1.1");
        // Returns false before the datum, shift and projector setup below, though referencePoints
        // and the other fields already hold this header's values.
        if (this.referencePoints.size() < 2) {
            return false;
        }
        // datumName is set only by a GD= entry. Only a name containing both "WGS" and "84" gives
        // code 100; every other datum, or none, gives -1.
        if (this.datumName != null && this.datumName.toUpperCase().contains("WGS") && this.datumName.contains("84")) {
            // The shift below is applied only when this code stays -1.
            this.datumCode = 100;
        } else {
            this.datumCode = -1;
        }
        // DTM shift is given in arc seconds
        if (dtmLat != 0.0f || dtmLon != 0.0f) {
            // Example: a DTM latitude shift of 3.6 arc seconds adds 3.6 / 3600 = 0.001 degrees.
            // The shift is applied in place to every reference point and boundary point.
            for (int i = 0; i < this.referencePoints.size(); i++) {
                if (this.datumCode == -1) {
                    GeoPoint4 refPt = this.referencePoints.get(i).position;
                    double latNew = dtmLat / 3600d + refPt.latitude;
                    refPt.latitude = latNew;
                    refPt = this.referencePoints.get(i).position;
                    double lonNew = dtmLon / 3600d + refPt.longitude;
                    refPt.longitude = lonNew;
                }
            }
            if (this.boundaryPoints != null) {
                for (int i = 0; i < this.boundaryPoints.size(); i++) {
                    if (this.datumCode == -1) {
                        GeoPoint4 refPt = this.boundaryPoints.get(i);
                        double latNew = dtmLat / 3600d + refPt.latitude;
                        refPt.latitude = latNew;
                        refPt = this.boundaryPoints.get(i);
                        double lonNew = dtmLon / 3600d + refPt.longitude;
                        refPt.longitude = lonNew;
                    }
                }
            }
        }
        // The single PP= value serves as the Mercator parameter or the transverse parameter
        // depending on the projection.
        if (this.projectionMode == 2) {
            this.mercatorParam = this.projectionParam;
        } else if (this.projectionMode == 3 || this.projectionMode == 4) {
            this.transverseParam = this.projectionParam;
        }
        // Rebuilt as copies of the reference points, so the 360-degree shift that openChart later
        // applies to referencePoints does not change these pairs.
        this.calibrationPoints.clear();
        for (MapPoint pt : this.referencePoints) {
            this.calibrationPoints.add(new MapPoint(new Point(pt.point.x, pt.point.y),
                    new GeoPoint4(pt.position.latitude, pt.position.longitude)));
        }
        // The projector receives the DTM shift in arc seconds and the datum code, and uses the PP=
        // value as origin latitude for Mercator or origin longitude for the other two modes.
        this.chart.offsetYArcsec = dtmLat;
        this.chart.offsetXArcsec = dtmLon;
        this.chart.offsetMode = this.datumCode;
        if (this.projectionMode == 2) this.chart.originLat = this.projectionParam;
        else if (this.projectionMode == 3 || this.projectionMode == 4) this.chart.originLon = this.projectionParam;
        // All four blocks present selects polynomial calibration; the arrays are shared with the
        // projector by reference, so later writes to them reach it.
        if (this.wpxCount > 0 && this.wpyCount > 0 && this.pwxCount > 0 && this.pwyCount > 0) {
            this.affineCalibrated = true;
            this.chart.tangentOffset = this.cphValue;
            this.chart.lonPoly = this.wpxValues;
            this.chart.latPoly = this.wpyValues;
            this.chart.xPoly = this.pwxValues;
            this.chart.yPoly = this.pwyValues;
            this.chart.projectionType = 1;
        } else {
            // Without header polynomials, and only when no earlier chart left affineCalibrated
            // set, the reader is asked to generate them; the projection type then follows
            // projectionMode.
            if (!this.affineCalibrated) {
                if (((BSB3Image) this.image).setGeoRef2()) {
                    this.wpxValues = ((BSB3Image) this.image).getGeoRef2(0);
                    this.pwxValues = ((BSB3Image) this.image).getGeoRef2(1);
                    this.wpyValues = ((BSB3Image) this.image).getGeoRef2(2);
                    this.pwyValues = ((BSB3Image) this.image).getGeoRef2(3);
                    this.chart.tangentOffset = this.cphValue;
                    this.chart.lonPoly = this.wpxValues;
                    this.chart.latPoly = this.wpyValues;
                    this.chart.xPoly = this.pwxValues;
                    this.chart.yPoly = this.pwyValues;
                    this.chart.projectionType = this.projectionMode;
                }
            }
        }
        // Loads the points and computes a calibration, ignoring the result; openChart calls
        // computeCalibration again and keeps that result.
        this.chart.loadCalibrationPoints(this.calibrationPoints);
        this.chart.computeCalibration();
        this.boundaryPixels = new ArrayList<>();
        // Read after computeCalibration, which sets the wrap flag used for the boundary points
        // below.
        this.crossesAntimeridian = this.chart.wrapsLongitude;
        // Always true, since the list is created with the object, so the outline is rebuilt on
        // every successful parse; an empty PLY/ list leaves an empty path, and drawMap then skips
        // clipping.
        if (this.boundaryPoints != null) {
            if (this.boundaryPath == null) {
                this.boundaryPath = new Path();
            } else {
                this.boundaryPath.reset();
            }
            if (this.scratchBoundary == null) {
                this.scratchBoundary = new Path();
            } else {
                this.scratchBoundary.reset();
            }
            for (GeoPoint4 pt : this.boundaryPoints) {
                // Boundary points are moved in place to 180..360 when the chart wraps, so they
                // match the shifted reference longitudes.
                if (this.chart.wrapsLongitude && pt.longitude < 0.0) {
                    pt.longitude += 360.0;
                }
                Point screenPt = this.chart.e6ToScreen((int) (pt.latitude * 1E6), (int) (pt.longitude * 1E6), null);
                this.boundaryPixels.add(new MapPoint(screenPt, pt, 0));
                // Starts with moveTo while the path is empty and continues with lineTo; the close
                // below joins the last vertex back to the first.
                if (this.boundaryPath.isEmpty()) {
                    this.boundaryPath.moveTo(screenPt.x, screenPt.y);
                } else {
                    this.boundaryPath.lineTo(screenPt.x, screenPt.y);
                }
            }
            this.boundaryPath.close();
        }
        return true;
    }

    /**
     * Reads a KML LatLonBox line by line up to its closing tag, using the text before the first
     * comma on each line. With no rotation it adds the north-west corner at pixel (0,0) and the
     * south-east corner at the image size. With rotation it adds three rotated corners. Missing
     * tags stay 0. Number or IO errors return false; a tag without a closing '<' throws an index
     * error that is not caught here.
     */
    public final boolean parseKmlStream(BufferedReader in) {
        String line;
        float westVal = 0;
        float northVal = 0;
        float southVal = 0;
        float eastVal = 0;
        float rotationVal = 0;
        try {
            while ((line = in.readLine()) != null) {
                String[] tokens = line.split(",");
                String tag = tokens[0].trim();
                int startIndex;
                int endIndex;
                String valStr;
                float val;
                // Example: "<north>48.5</north>" drops the 7-character opening tag and cuts at
                // '<', leaving 48.5.
                if (tag.startsWith("<north>")) {
                    startIndex = 7;
                    String temp = tag.substring(startIndex);
                    endIndex = temp.indexOf('<');
                    valStr = temp.substring(0, endIndex);
                    val = Float.parseFloat(valStr);
                    northVal = val;
                } else if (tag.startsWith("<south>")) {
                    startIndex = 7;
                    String temp = tag.substring(startIndex);
                    endIndex = temp.indexOf('<');
                    valStr = temp.substring(0, endIndex);
                    val = Float.parseFloat(valStr);
                    southVal = val;
                } else if (tag.startsWith("<east>")) {
                    startIndex = 6;
                    String temp = tag.substring(startIndex);
                    endIndex = temp.indexOf('<');
                    valStr = temp.substring(0, endIndex);
                    val = Float.parseFloat(valStr);
                    eastVal = val;
                } else if (tag.startsWith("<west>")) {
                    startIndex = 6;
                    String temp = tag.substring(startIndex);
                    endIndex = temp.indexOf('<');
                    valStr = temp.substring(0, endIndex);
                    val = Float.parseFloat(valStr);
                    westVal = val;
                } else if (tag.startsWith("<rotation>")) {
                    startIndex = 10;
                    String temp = tag.substring(startIndex);
                    endIndex = temp.indexOf('<');
                    valStr = temp.substring(0, endIndex);
                    val = Float.parseFloat(valStr);
                    rotationVal = val;
                } else if (tag.startsWith("</LatLonBox>")) {
                    // Stops at the first box; later boxes in the file are ignored.
                    break;
                }
            }
            if (rotationVal == 0.0) {
                this.calibrationPoints.add(new MapPoint(new Point(0, 0),
                        new GeoPoint4(northVal, westVal)));
                this.calibrationPoints.add(new MapPoint(new Point(this.image.getWidth(), this.image.getHeight()),
                        new GeoPoint4(southVal, eastVal)));
            } else {
                // rotate the box corners around its center
                PointF pxPt = new PointF(0, 0);
                // The box center is the plain average of its edges. Each corner is measured from
                // it with FileUtils.rangeBearing, the rotation is subtracted from the y component,
                // and FileUtils.destination projects the corner back out.
                double avgLat = (northVal + southVal) / 2.0F;
                double avgLon = (westVal + eastVal) / 2.0F;
                pxPt = FileUtils.rangeBearing(avgLat, avgLon, northVal, westVal, pxPt);
                pxPt = FileUtils.destination(avgLat, avgLon, pxPt.y - rotationVal, pxPt.x, pxPt);
                this.calibrationPoints.add(new MapPoint(new Point(0, 0), new GeoPoint4(pxPt.y, pxPt.x)));
                pxPt = FileUtils.rangeBearing(avgLat, avgLon, southVal, eastVal, pxPt);
                pxPt = FileUtils.destination(avgLat, avgLon, pxPt.y - rotationVal, pxPt.x, pxPt);
                this.calibrationPoints.add(new MapPoint(new Point(this.image.getWidth(), this.image.getHeight()),
                        new GeoPoint4(pxPt.y, pxPt.x)));
                pxPt = FileUtils.rangeBearing(avgLat, avgLon, southVal, westVal, pxPt);
                pxPt = FileUtils.destination(avgLat, avgLon, pxPt.y - rotationVal, pxPt.x, pxPt);
                this.calibrationPoints.add(new MapPoint(new Point(0, this.image.getHeight()),
                        new GeoPoint4(pxPt.y, pxPt.x)));
            }
            // Always true here, since each branch adds at least two points.
            if (this.calibrationPoints.size() >= 2) {
                this.chart.loadCalibrationPoints(this.calibrationPoints);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Parses the tiled format's text header: name, image size, tile size, tile grid size and three
     * corner positions. Corner 1 is at pixel (0,0), corner 2 at (w-1,h-1) and corner 3 at (w-1,0),
     * each given as x then y. It succeeds only when the point list then holds exactly three
     * entries. The list is not cleared first, so leftover points or a fourth corner make it fail.
     */
    public final boolean parseMprHeader(String text) {
        String[] lines = text.split("\n");
        double xVal = 0.0;
        for (int i = 0; i < lines.length; i++) {
            // The header name replaces the file name.
            if (lines[i].startsWith("n=")) {
                this.fileName = lines[i].substring(2);
            } else if (lines[i].startsWith("w=")) {
                String val = lines[i].substring(2).trim();
                this.imageWidth = Integer.parseInt(val);
            } else if (lines[i].startsWith("h=")) {
                String val = lines[i].substring(2).trim();
                this.imageHeight = Integer.parseInt(val);
            } else if (lines[i].startsWith("tw=")) {
                String val = lines[i].substring(3).trim();
                this.tileWidth = Integer.parseInt(val);
            } else if (lines[i].startsWith("th=")) {
                String val = lines[i].substring(3).trim();
                this.tileHeight = Integer.parseInt(val);
            } else if (lines[i].startsWith("tx=")) {
                String val = lines[i].substring(3).trim();
                this.tileGridWidth = Integer.parseInt(val);
            } else if (lines[i].startsWith("ty=")) {
                String val = lines[i].substring(3).trim();
                this.tileGridHeight = Integer.parseInt(val);
                // The grid bounds use the tx= value read so far, so tx= must come before ty= for
                // the width to count.
                if (this.tileGridBounds == null) this.tileGridBounds = new Rect();
                this.tileGridBounds.set(0, 0, this.tileGridWidth, this.tileGridHeight);
            } else if (lines[i].startsWith("p1x=")) {
                String val = lines[i].substring(4).trim();
                xVal = Float.parseFloat(val);
            } else if (lines[i].startsWith("p1y=")) {
                String val = lines[i].substring(4).trim();
                double yVal = Float.parseFloat(val);
                // The x value read just before is paired with this y, which the position takes as
                // its first argument.
                this.calibrationPoints.add(new MapPoint(new Point(0, 0),
                        new GeoPoint4(yVal, xVal)));
            } else if (lines[i].startsWith("p2x=")) {
                String val = lines[i].substring(4).trim();
                xVal = Float.parseFloat(val);
            } else if (lines[i].startsWith("p2y=")) {
                String val = lines[i].substring(4).trim();
                double yVal = Float.parseFloat(val);
                // Pixel positions use imageWidth and imageHeight at the moment this line is read,
                // so w= and h= must come earlier in the header.
                this.calibrationPoints.add(new MapPoint(new Point(this.imageWidth - 1, this.imageHeight - 1),
                        new GeoPoint4(yVal, xVal)));
            } else if (lines[i].startsWith("p3x=")) {
                String val = lines[i].substring(4).trim();
                xVal = Float.parseFloat(val);
            } else if (lines[i].startsWith("p3y=")) {
                String val = lines[i].substring(4).trim();
                double yVal = Float.parseFloat(val);
                this.calibrationPoints.add(new MapPoint(new Point(this.imageWidth - 1, 0),
                        new GeoPoint4(yVal, xVal)));
            }
        }
        if (this.calibrationPoints.size() == 3) {
            this.chart.loadCalibrationPoints(this.calibrationPoints);
            return true;
        }
        return false;
    }

    /**
     * Empties the pending-tile set and the shared recycled pool, recycling each pooled bitmap,
     * then clears the cache table, closes the reader and recycles the region decoder. After this,
     * drawMap draws nothing until another chart is opened.
     */
    @Override
    public final void releaseResources() {
        this.pendingTiles.clear();
        TileCache cache = this.tileCache;
        synchronized (cache) {
            for (int i = 0; i < TileCache.recycled.size(); i++) {
                if (((CachedTile) TileCache.recycled.get(i)).bitmap != null) {
                    ((CachedTile) TileCache.recycled.get(i)).bitmap.recycle();
                    ((CachedTile) TileCache.recycled.get(i)).bitmap = null;
                }
            }
            TileCache.recycled.clear();
            ((Hashtable) cache.tiles).clear();
        }
        if (this.image != null) {
            this.image.close();
            this.image = null;
        }
        if (this.regionDecoder != null) {
            this.regionDecoder.recycle();
            this.regionDecoder = null;
        }
        // Below API level 21 a garbage collection is requested explicitly after the bitmaps are
        // released.
        if (Build.VERSION.SDK_INT < 21) {
            System.gc();
        }
    }

    /**
     * Parses GeoTIFF tie-point text. Earlier calibration points are cleared first. Each
     * t{k}x/t{k}y pair sets a pending pixel and each p{k}x/p{k}y pair sets a position, and the
     * point is added when the p{k}y line arrives. Example: t1x=0, t1y=0, p1x=10.5, p1y=45.2 adds
     * pixel (0,0) with 45.2 as the first position argument and 10.5 as the second. It needs at
     * least two points, then returns the projector's load result.
     */
    public final boolean parseTiePoints(String text) {
        String[] lines = text.split("\n");
        this.calibrationPoints.clear();
        String val;
        double xVal = 0.0;
        double yVal;
        int pxX = 0;
        int pyY = 0;
        for (int i = 0; i < lines.length; i++) {
            // The name entry is skipped, so the file name is kept; cr= sets the attribution.
            if (lines[i].startsWith("n=")) {
            } else if (lines[i].startsWith("cr=")) {
                this.copyright = lines[i].substring(3);
            } else if (lines[i].startsWith("w=")) {
                val = lines[i].substring(2).trim();
                this.imageWidth = Integer.parseInt(val);
            } else if (lines[i].startsWith("h=")) {
                val = lines[i].substring(2).trim();
                this.imageHeight = Integer.parseInt(val);
            } else if (lines[i].startsWith("t1x=")) {
                val = lines[i].substring(4).trim();
                pxX = Integer.parseInt(val);
            } else if (lines[i].startsWith("t1y=")) {
                val = lines[i].substring(4).trim();
                pyY = Integer.parseInt(val);
            } else if (lines[i].startsWith("p1x=")) {
                val = lines[i].substring(4).trim();
                xVal = Float.parseFloat(val);
            } else if (lines[i].startsWith("p1y=")) {
                val = lines[i].substring(4).trim();
                yVal = Float.parseFloat(val);
                this.calibrationPoints.add(new MapPoint(new Point(pxX, pyY),
                        new GeoPoint4(yVal, xVal)));
            } else if (lines[i].startsWith("t2x=")) {
                val = lines[i].substring(4).trim();
                pxX = Integer.parseInt(val);
            } else if (lines[i].startsWith("t2y=")) {
                val = lines[i].substring(4).trim();
                pyY = Integer.parseInt(val);
            } else if (lines[i].startsWith("p2x=")) {
                val = lines[i].substring(4).trim();
                xVal = Float.parseFloat(val);
            } else if (lines[i].startsWith("p2y=")) {
                val = lines[i].substring(4).trim();
                yVal = Float.parseFloat(val);
                this.calibrationPoints.add(new MapPoint(new Point(pxX, pyY),
                        new GeoPoint4(yVal, xVal)));
            } else if (lines[i].startsWith("t3x=")) {
                val = lines[i].substring(4).trim();
                pxX = Integer.parseInt(val);
            } else if (lines[i].startsWith("t3y=")) {
                val = lines[i].substring(4).trim();
                pyY = Integer.parseInt(val);
            } else if (lines[i].startsWith("p3x=")) {
                val = lines[i].substring(4).trim();
                xVal = Float.parseFloat(val);
            } else if (lines[i].startsWith("p3y=")) {
                val = lines[i].substring(4).trim();
                yVal = Float.parseFloat(val);
                this.calibrationPoints.add(new MapPoint(new Point(pxX, pyY),
                        new GeoPoint4(yVal, xVal)));
            }
        }
        // Fewer than two tie points returns false, which makes openChart and openFile try a world
        // file.
        if (this.calibrationPoints.size() >= 2) {
            return this.chart.loadCalibrationPoints(this.calibrationPoints);
        }
        return false;
    }

    /**
     * Holds the last calibration result from openChart, openFile or parseKapHeader's caller.
     */
    @Override
    public final boolean isReady() {
        return ready;
    }

    /**
     * Same LatLonBox handling as parseKmlStream, but on text already read. A null text returns at
     * once without adding points, and parse errors are not caught here.
     */
    public final void parseKmlBounds(String text) {
        if (text == null) return;
        String[] lines = text.split("\n");
        float northVal = 0.0f, southVal = 0.0f, eastVal = 0.0f, westVal = 0.0f, rotationVal = 0.0f;
        for (int i = 0; i < lines.length; i++) {
            String[] tokens = lines[i].split(",");
            if (tokens[0].trim().startsWith("<north>")) {
                String valStr = tokens[0].trim().substring(7);
                int endIndex = valStr.indexOf('<');
                valStr = valStr.substring(0, endIndex);
                float val = Float.parseFloat(valStr);
                northVal = val;
            } else if (tokens[0].trim().startsWith("<south>")) {
                String valStr = tokens[0].trim().substring(7);
                int endIndex = valStr.indexOf('<');
                valStr = valStr.substring(0, endIndex);
                float val = Float.parseFloat(valStr);
                southVal = val;
            } else if (tokens[0].trim().startsWith("<east>")) {
                String valStr = tokens[0].trim().substring(6);
                int endIndex = valStr.indexOf('<');
                valStr = valStr.substring(0, endIndex);
                float val = Float.parseFloat(valStr);
                eastVal = val;
            } else if (tokens[0].trim().startsWith("<west>")) {
                String valStr = tokens[0].trim().substring(6);
                int endIndex = valStr.indexOf('<');
                valStr = valStr.substring(0, endIndex);
                float val = Float.parseFloat(valStr);
                westVal = val;
            } else if (tokens[0].trim().startsWith("<rotation>")) {
                String valStr = tokens[0].trim().substring(10);
                int endIndex = valStr.indexOf('<');
                valStr = valStr.substring(0, endIndex);
                float val = Float.parseFloat(valStr);
                rotationVal = val;
            } else if (tokens[0].trim().startsWith("</LatLonBox>")) {
                break;
            }
        }
        // Same corner rotation as in parseKmlStream: three corners measured from the box center
        // with the rotation subtracted from the y component.
        if (rotationVal != 0.0) {
            PointF pt = new PointF(0, 0);
            double avgLat = (northVal + southVal) / 2.0F;
            double avgLon = (westVal + eastVal) / 2.0F;
            pt = FileUtils.rangeBearing(avgLat, avgLon, northVal, westVal, pt);
            pt = FileUtils.destination(avgLat, avgLon, pt.y - rotationVal, pt.x, pt);
            this.calibrationPoints.add(new MapPoint(new Point(0, 0), new GeoPoint4(pt.y, pt.x)));
            pt = FileUtils.rangeBearing(avgLat, avgLon, southVal, eastVal, pt);
            pt = FileUtils.destination(avgLat, avgLon, pt.y - rotationVal, pt.x, pt);
            this.calibrationPoints.add(new MapPoint(new Point(this.image.getWidth(), this.image.getHeight()),
                    new GeoPoint4(pt.y, pt.x)));
            pt = FileUtils.rangeBearing(avgLat, avgLon, southVal, westVal, pt);
            pt = FileUtils.destination(avgLat, avgLon, pt.y - rotationVal, pt.x, pt);
            this.calibrationPoints.add(new MapPoint(new Point(0, this.image.getHeight()), new GeoPoint4(pt.y, pt.x)));
        } else {
            // Without rotation only two corners are added, north-west at (0,0) and south-east at
            // the image size.
            this.calibrationPoints.add(new MapPoint(new Point(0, 0), new GeoPoint4(northVal, westVal)));
            this.calibrationPoints.add(new MapPoint(new Point(this.image.getWidth(), this.image.getHeight()),
                    new GeoPoint4(southVal, eastVal)));
        }
        if (this.calibrationPoints.size() >= 2) {
            this.chart.loadCalibrationPoints(this.calibrationPoints);
        }
    }

    /**
     * Midpoint of the north and south bounds by integer arithmetic, e.g. 48,000,000 and 46,000,000
     * give 47,000,000.
     */
    @Override
    public final int getChartCenterX() {
        return this.chart.northE6 - (this.chart.northE6 - this.chart.southE6) / 2;
    }

    /**
     * Passes the east and west bounds to StringUtils.midpoint.
     */
    @Override
    public final int getChartCenterY() {
        return StringUtils.midpoint(this.chart.eastE6, this.chart.westE6, 2, this.chart.westE6);
    }

    /**
     * Empty until a header sets it, and it carries over between charts unless a new header
     * replaces it.
     */
    @Override
    public final String getCopyright() {
        return this.copyright;
    }

    /**
     * The current zoomLevel goes along to the projector, so a new zoom takes effect only when
     * setZoomLevel is called before this.
     */
    public final void updateCenter(int newCenterX, int newCenterY) {
        this.centerX = newCenterX;
        this.centerY = newCenterY;
        this.chart.setCenterAndZoom(newCenterX, newCenterY, this.zoomLevel);
    }

    /**
     * Empty until a KAP header with UN= is parsed; it carries over between charts otherwise.
     */
    @Override
    public final String getDepthUnit() {
        return this.depthUnit;
    }

    /**
     * Set only by openFile; openChart leaves it unchanged.
     */
    @Override
    public final long getFileModified() {
        return this.fileModified;
    }

    /**
     * The path given to the last openChart or openFile call, or "None" before any.
     */
    @Override
    public final String getFilePath() {
        return this.filePath;
    }

    /**
     * Like getImageWidth, a header h= or RA= value replaces the decoded height.
     */
    @Override
    public final int getImageHeight() {
        return this.imageHeight;
    }

    /**
     * Builds a new point from the current center fields on each call.
     */
    @Override
    public final GeoPoint getCenterPoint() {
        return new GeoPoint(centerX, centerY);
    }

    @Override
    public final int getCenterX() {
        return this.centerX;
    }

    @Override
    public final int getCenterY() {
        return this.centerY;
    }

    /**
     * May be the chart name from a BSB/NA= or n= header entry rather than the file name on disk.
     */
    @Override
    public final String getFileName() {
        return this.fileName;
    }

    /**
     * The X bounds here are the projector's north and south E6 values and the Y bounds its east
     * and west values, the same axes getChartCenterX and getChartCenterY use.
     */
    @Override
    public final int getChartMaxX() {
        return this.chart.northE6;
    }

    @Override
    public final int getChartMaxY() {
        return this.chart.eastE6;
    }

    /**
     * Fixed at 1, as is getMaxZoomLevel; setZoomLevel does not consult either value.
     */
    @Override
    public final int getMinZoomLevel() {
        return 1;
    }

    @Override
    public final int getChartMinX() {
        return this.chart.southE6;
    }

    @Override
    public final int getChartMinY() {
        return this.chart.westE6;
    }

    @Override
    public final int getMaxZoomLevel() {
        return 1;
    }

    /**
     * Counts points held now, which can include leftovers from earlier loaders that append without
     * clearing.
     */
    @Override
    public final int getCalibrationPointCount() {
        return this.calibrationPoints.size();
    }

    /**
     * Returns the live projector, so a caller's changes affect this overlay's drawing and
     * conversions.
     */
    @Override
    public final MapProjection getChart() {
        return this.chart;
    }
}
