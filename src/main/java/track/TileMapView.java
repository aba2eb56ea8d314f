/*
 * Map overlay that draws tiles read from one file through a TileDatabase. The database's context
 * field holds the TileGeometry with view bounds and size, and its deleteSql field holds the
 * TileLoader that loads and renders. loadFile or openFile must run first to create that database.
 * resizeTiles then sizes the geometry, the status width and the backing bitmap. drawTiles turns
 * the geometry's corners into an integer grid rectangle for the loader, and release recycles the
 * bitmap, closes the loader and drops the database.
 */
package track;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

import maptiles.TileFileReader;
import maptiles.TileGeometry;
import maptiles.TileLoader;

import de.dortetia.aftrack.display.views.MapOverlay;

import java.io.File;
import java.io.IOException;

import map.projection.MapProjection;
import map.projection.MapProjector;

import app.log.GeoPoint;
import app.tilecache.DrawParams;
import app.tiles2.TileDatabase;

public final class TileMapView extends MapOverlay {
    public long fileTime;
    public final String title = "";
    public int width = 0;
    public int height = 0;
    public int zoom = 13;
    public TileDatabase tileSource = null;
    public String fileName = "None";
    public String path = "None";
    /**
     * Gets center and zoom from setPosition and map size from resizeTiles; getScaleFactor reads
     * its metersPerPixel.
     */
    public final MapProjector mapData = new MapProjector();

    @Override
    public final double getScaleFactor() {
        return this.mapData.metersPerPixel;
    }

    @Override
    public final void drawTiles(Canvas mapCanvas) {
        // Requires a loaded tileSource with a non-zero status, because status is the divisor for
        // tileStep; resizeTiles sets status to the view width.
        TileDatabase tileDatabase = this.tileSource;
        TileGeometry tileGeometry = (TileGeometry) tileDatabase.context;
        tileGeometry.getClass();
        PointF bottomLeft = new PointF();
        // All four view corners are mapped, and the box below takes the extreme value of each axis
        // over them.
        PointF mappedBottomLeft = tileGeometry.toPoint(0, tileGeometry.height);
        tileGeometry.projection.getClass();
        bottomLeft.x = mappedBottomLeft.x;
        bottomLeft.y = mappedBottomLeft.y;
        PointF topRight = new PointF();
        PointF mappedTopRight = tileGeometry.toPoint(tileGeometry.width, 0);
        topRight.x = mappedTopRight.x;
        topRight.y = mappedTopRight.y;
        PointF bottomRight = new PointF();
        PointF mappedBottomRight = tileGeometry.toPoint(tileGeometry.width, tileGeometry.height);
        bottomRight.x = mappedBottomRight.x;
        bottomRight.y = mappedBottomRight.y;
        PointF topLeft = new PointF();
        PointF mappedTopLeft = tileGeometry.toPoint(0, 0);
        topLeft.x = mappedTopLeft.x;
        topLeft.y = mappedTopLeft.y;
        double minX = Math.min(bottomLeft.x, topLeft.x);
        Double.isNaN(minX);
        // Coordinates are divided by this constant and rounded to integer grid positions; the Rect
        // takes the smaller y as top and the larger y as bottom.
        int gridLeft = (int) Math.round(minX / 3.7450702829239286E-7d);
        double maxX = Math.max(topRight.x, bottomRight.x);
        Double.isNaN(maxX);
        int gridRight = (int) Math.round(maxX / 3.7450702829239286E-7d);
        double minY = Math.min(bottomLeft.y, bottomRight.y);
        Double.isNaN(minY);
        int gridTop = (int) Math.round(minY / 3.7450702829239286E-7d);
        double maxY = Math.max(topRight.y, topLeft.y);
        Double.isNaN(maxY);
        Rect rect = new Rect(gridLeft, gridTop, gridRight, (int) Math.round(maxY / 3.7450702829239286E-7d));
        int left = rect.left;
        int right = rect.right;
        int bottom = rect.bottom;
        int top = rect.top;
        // Grid units per view pixel, truncated: a grid span of 1000 over a status width of 400
        // gives 2.
        int tileStep = (right - left) / tileDatabase.status;
        // An IOException from rendering is printed and drawTiles returns normally.
        try {
            ((TileLoader) tileDatabase.deleteSql).render(left, right, bottom, top, tileStep, tileDatabase);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void setPosition(int width, int height) {
        this.width = width;
        this.height = height;
        // The projector receives the same two values as center arguments, together with the
        // current zoom.
        this.mapData.setCenterAndZoom(width, height, this.zoom);
    }

    @Override
    public final void setSize(GeoPoint geoPoint) {
        // latE6 becomes width and lonE6 becomes height; getSize builds the point back the same
        // way.
        setPosition(geoPoint.latE6, geoPoint.lonE6);
    }

    @Override
    public final void setName(String str) {
        this.fileName = str;
    }

    @Override
    public final void onSizeChanged(int newWidth, int newHeight) {
    }

    @Override
    public final void resizeTiles(int newWidth, int newHeight) {
        // The projector is resized even when no tile source is loaded.
        this.mapData.setMapSize(newWidth, newHeight);
        TileDatabase tileDatabase = this.tileSource;
        if (tileDatabase != null) {
            // Stored first, so drawTiles divides by the latest width.
            tileDatabase.status = newWidth;
            TileGeometry tileGeometry = (TileGeometry) tileDatabase.context;
            int oldWidth = tileGeometry.width;
            if (oldWidth != newWidth || tileGeometry.height != newHeight) {
                double minX = tileGeometry.minX;
                // Bounds count as set only when minX is not the Double.MAX_VALUE marker, both
                // spans are non-zero and the old size is non-zero, so the ratios below never
                // divide by zero.
                boolean hasBounds = (minX == Double.MAX_VALUE || minX == tileGeometry.maxX || tileGeometry.minY == tileGeometry.maxY || oldWidth == 0 || tileGeometry.height == 0) ? false : true;
                if (hasBounds && newWidth != 0 && newHeight != 0) {
                    double maxX = tileGeometry.maxX;
                    double currentMinX = tileGeometry.minX;
                    double centerX = (maxX + currentMinX) / 2.0d;
                    double centerY = (tileGeometry.maxY + tileGeometry.minY) / 2.0d;
                    double spanY = tileGeometry.maxY - tileGeometry.minY;
                    double newWidthValue = newWidth;
                    double oldWidthValue = oldWidth;
                    Double.isNaN(newWidthValue);
                    Double.isNaN(oldWidthValue);
                    Double.isNaN(newWidthValue);
                    Double.isNaN(oldWidthValue);
                    Double.isNaN(newWidthValue);
                    Double.isNaN(oldWidthValue);
                    Double.isNaN(newWidthValue);
                    Double.isNaN(oldWidthValue);
                    // Bounds are scaled around their center by the size ratio, so units per pixel
                    // stay the same. For example, old width 400, new width 800 and an x-span of
                    // 0.02 give halfSpanX 0.02 and a new span of 0.04.
                    double halfSpanX = (newWidthValue / oldWidthValue) * 0.5d * (tileGeometry.maxX - currentMinX);
                    double newHeightValue = newHeight;
                    double oldHeightValue = tileGeometry.height;
                    Double.isNaN(newHeightValue);
                    Double.isNaN(oldHeightValue);
                    Double.isNaN(newHeightValue);
                    Double.isNaN(oldHeightValue);
                    Double.isNaN(newHeightValue);
                    Double.isNaN(oldHeightValue);
                    Double.isNaN(newHeightValue);
                    Double.isNaN(oldHeightValue);
                    double halfSpanY = (newHeightValue / oldHeightValue) * 0.5d * spanY;
                    tileGeometry.maxX = centerX + halfSpanX;
                    tileGeometry.minX = centerX - halfSpanX;
                    tileGeometry.maxY = centerY + halfSpanY;
                    tileGeometry.minY = centerY - halfSpanY;
                }
                // The new size is stored even when the bounds were not rescaled.
                tileGeometry.width = newWidth;
                tileGeometry.height = newHeight;
            }
            try {
                // RGB_565 uses two bytes per pixel; if allocation still runs out of memory, a 1×1
                // bitmap keeps file non-null.
                tileDatabase.file = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                tileDatabase.file = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
            }
        }
    }

    @Override
    public final int setZoom(int level) {
        // Clamped to 2 through 22, so 25 becomes 22 and 0 becomes 2; the clamped value is stored
        // and returned.
        return this.zoom = Math.max(2, Math.min(22, level));
    }

    @Override
    public final boolean loadFile(String fileNamePath) {
        // Records name, modification time and path, replaces tileSource with a fresh TileDatabase,
        // loads the file into its TileLoader and performs four TileFileReader reads. An
        // IOException is printed, and the method returns false on every path.
        File file = new File(fileNamePath);
        this.fileName = file.getName();
        this.fileTime = file.lastModified();
        this.path = fileNamePath;
        TileDatabase tileDatabase = new TileDatabase();
        this.tileSource = tileDatabase;
        TileLoader tileLoader = (TileLoader) this.tileSource.deleteSql;
        File tileFile = new File(fileNamePath);
        try {
            tileLoader.load(tileFile);
            TileFileReader reader = new TileFileReader(tileFile, tileLoader);
            reader.read();
            reader.read();
            reader.read();
            reader.read();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final boolean openFile(String fileNamePath) {
        // Same sequence as loadFile, except that fileTime is left unchanged, so getLastModified
        // keeps its earlier value.
        this.fileName = new File(fileNamePath).getName();
        this.path = fileNamePath;
        TileDatabase tileDatabase = new TileDatabase();
        this.tileSource = tileDatabase;
        TileLoader tileLoader = (TileLoader) this.tileSource.deleteSql;
        File file = new File(fileNamePath);
        try {
            tileLoader.load(file);
            TileFileReader reader = new TileFileReader(file, tileLoader);
            reader.read();
            reader.read();
            reader.read();
            reader.read();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final void release() {
        // A repeated call finds tileSource null and does nothing; the bitmap is recycled before
        // its reference is dropped.
        TileDatabase tileDatabase = this.tileSource;
        if (tileDatabase != null) {
            Bitmap bitmap = (Bitmap) tileDatabase.file;
            if (bitmap != null) {
                bitmap.recycle();
                tileDatabase.file = null;
            }
            TileLoader tileLoader = (TileLoader) tileDatabase.deleteSql;
            if (tileLoader != null) {
                try {
                    // A close failure is printed, and tileSource is still cleared.
                    tileLoader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.tileSource = null;
        }
    }

    @Override
    public final void setOverlay(DrawParams drawParams) {
    }

    @Override
    public final String getTitle() {
        // title is fixed at the empty string.
        return this.title;
    }

    @Override
    public final long getLastModified() {
        return this.fileTime;
    }

    @Override
    public final String getPath() {
        return this.path;
    }

    @Override
    public final GeoPoint getSize() {
        return new GeoPoint(this.width, this.height);
    }

    @Override
    public final int getWidth() {
        return this.width;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    @Override
    public final String getName2() {
        return this.fileName;
    }

    @Override
    public final MapProjection getMapData() {
        return this.mapData;
    }
}
