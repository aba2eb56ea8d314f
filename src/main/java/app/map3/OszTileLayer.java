/*
 * Shows map tiles stored in a zip-based "osz" archive as a map overlay, positioning each tile on
 * the canvas around the current view center. openFile opens the archive through ZipSource and
 * reads Manifest.txt to get the zoom range and tile bounds, while openArchive takes bounds from
 * MapManager.currentMap and creates the EventSender that fetches tiles. updateCenter and setZoom
 * recompute the view's tile grid; draw then either queues requests for every tile near the center
 * or paints the loaded tiles, re-queuing any whose bitmap is stale or recycled. setZoom,
 * trimMemory, loadVisibleTiles and drawTiles dereference sender, which openArchive creates.
 */
package app.map3;

import util.StringUtils;
import util.TileMath;

import app.files.FileUtils;
import app.handlers.TaskHandler;
import app.log.GeoPoint;
import app.tilecache.DrawParams;
import app.tilecache.Tile;

import app.track.MapInfo;
import app.track.MapManager;

import map.projection.MapProjection;
import map.projection.TileProjection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.views.MapOverlay;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ThreadPoolExecutor;

public final class OszTileLayer extends MapOverlay {
    public final String tag = "";
	/**
	 * View center in microdegrees, as given to updateCenter; getPosition and the E6 getters return
	 * these.
	 */
	public int latE6 = 0;
	public int lonE6 = 0;
	public int zoom = 13;
    public float centerLon;
    public float centerLat;
    public int viewWidth = 256;
    public int viewHeight = 256;
    public String path = "/data/local/tmp/None.osz";
    public int offsetX;
    public int offsetY;
    /**
     * Tiles to paint; drawTiles removes those it cannot draw, and an empty list makes draw request
     * tiles instead of painting.
     */
    public final ArrayList tiles;
    public ArrayList zoomLevels;
    public final TileProjection tileCache;
    /**
     * Bounds in microdegrees; readManifest fills them from the archive's outer tile edges through
     * tileToPoint.
     */
    public int topY;
    public int bottomY;
    public int leftX;
    public int rightX;
    public int minZoom;
    public int maxZoom;
    /**
     * readManifest stores the archive center here, latitude E6 in minTileX and longitude E6 in
     * minTileY, and both open methods pass them to tileCache.setCenterAndZoom.
     */
    public int minTileX;
    public int minTileY;
    /**
     * Tile index range at the archive's highest zoom, read from the minx/maxx/miny/maxy manifest
     * lines.
     */
    public int minArchiveX;
    public int maxArchiveX;
    public int minArchiveY;
    public int maxArchiveY;
    public ZipSource archive;
    /**
     * Keys of tiles requested from sender, in the form "zoom/x/y".
     */
    public final HashSet pendingKeys;
    /**
     * Reused for every key in loadVisibleTiles, so keys are built one at a time on the calling
     * thread.
     */
    public final StringBuilder keyBuilder;
    public long lastModified;
    /**
     * Integer tile of the view center when updateTileGrid last reported a change.
     */
    public int lastTileX;
    public int lastTileY;
    public final int tileSize = 256;
    /**
     * Pixel position of the view center's tile origin, recomputed on every drawTiles call.
     */
    public Point origin;
    public final Handler handler;

    public EventSender sender;
    public String name = "None";

    public OszTileLayer() {
        handler = null;
        tiles = new ArrayList();
        tileCache = new TileProjection(zoom);
        origin = new Point(0,0);
        keyBuilder = new StringBuilder(30);
        pendingKeys = new HashSet();
    }

    @Override
    public final void onInput(DrawParams params) {
        MapInfo map = MapManager.currentMap;
    }

    @Override
    public final void trimMemory() {
        Runtime.getRuntime().freeMemory();
        sender.tileCache.moveAllToPool();
    }

    @Override
    public final void setCenterE6(int lon, int lat) {
        updateCenter(lon, lat);
    }

    @Override
    public final void setName(String n) {
        name = n;
    }

    @Override
    public final void setCenter(GeoPoint p) {
        updateCenter(p.latE6, p.lonE6);
    }

    /**
     * Web Mercator tile column to west-edge longitude: x / 2^z * 360 - 180; at z=2, x=1 gives
     * 1/4*360-180 = -90.
     */
    public static double tileXToLongitude(int tileX, int z) {
        double lon = tileX / Math.pow(2.0, z) * 360.0 - 180;
        return lon;
    }

    /**
     * Inverse Web Mercator for a tile row's top edge: n = pi - 2*pi*y/2^z, and (e^n - e^-n)/2 is
     * sinh(n), so lat = atan(sinh(n)); y = 2^(z-1) gives n = 0 and latitude 0.
     */
    public static double tileYToLatitude(int tileY, int zoom) {
        double n = Math.PI - (2.0 * Math.PI * tileY) / Math.pow(2.0, zoom);
        double lat = Math.toDegrees(Math.atan((Math.exp(n) - Math.exp(-n)) * 0.5));
        return lat;
    }

    /**
     * Index [0] is the tile row and [1] the column; indices above 2^zoom are clamped in the
     * caller's array, and the result holds x = longitude E6 and y = latitude E6, e.g. zoom 1 with
     * {1, 1} gives (0, 0).
     */
    public final Point tileToPoint(int[] tileIndex, int zoom) {
        Point probe = new Point();
        if (tileIndex[0] > Math.pow(2, zoom)) tileIndex[0] = (int)Math.pow(2, zoom);
        if (tileIndex[1] > Math.pow(2, zoom)) tileIndex[1] = (int)Math.pow(2, zoom);
        double lat = tileYToLatitude(tileIndex[0], zoom);
        double lon = tileXToLongitude(tileIndex[1], zoom);
        probe.set((int)(lon*1E6), (int)(lat*1E6));
        return probe;
    }

    @Override
    public final int setZoom(int z) {
        // Clamps to the archive range, e.g. minZoom 2 and maxZoom 14 with z = 16 gives 14.
        zoom = Math.max(minZoom, Math.min(maxZoom, z));
        pendingKeys.clear();
        tiles.clear();
        sender.tileCache.moveAllToPool();
        // Acquires and releases the archive's monitor, so this waits until any thread holding that
        // lock lets go.
        synchronized(archive) {}
        // Removes queued tile requests for the old zoom; tasks already running are not stopped.
        ThreadPoolExecutor executor = sender.threadPool;
        executor.purge();
        executor.getQueue().clear();
        // Recomputes the grid at the new zoom; tiles is now empty, so the next draw calls
        // loadVisibleTiles.
        updateTileGrid();
        return zoom;
    }

    @Override
    public final boolean openArchive(String archive) {
        path = archive;

        this.archive = new ZipSource();
        zoomLevels = new ArrayList();
        int result = this.archive.open(path);
        // A result of 1 means the archive opened; any other value returns false without creating
        // sender.
        if (result == 1) {
            this.name = this.archive.fileName;
            MapInfo map = MapManager.currentMap;
            if (map != null) {
                minZoom = map.minZoom;
                maxZoom = map.maxZoom;
                topY = map.east;
                leftX = map.west;
                bottomY = map.south;
                rightX = map.north;
                minTileX = map.offsetY;
                minTileY = map.tileWidth;
            }
            // Centers the projection at the highest zoom, then builds the EventSender that fetches
            // tiles from this archive.
            tileCache.setCenterAndZoom(minTileX, minTileY, maxZoom);
            this.archive.detectExtension();
            sender = new EventSender(new TaskHandler(this), this.archive);
            return true;
        } else
            return false;
    }

    /**
     * Parses Manifest.txt lines of the form key=value, collecting each zoom into zoomLevels and
     * tracking the range, e.g. lines zoom=10 and zoom=14 give minZoom 10 and maxZoom 14; with no
     * zoom lines the range stays 20 to 0. Returns false when the first line cannot be read.
     */
    public final boolean readManifest() {
        minArchiveX = 0; maxArchiveX = 0; 
        minArchiveY = 0; maxArchiveY = 0; 
        int minZoom = 20;
        int maxZoom = 0;

        // get manifest
        String name = new String("Manifest.txt");
        InputStream stream = archive.openEntry(name);

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8192);

        String line = null;
        try {
            // A read failure leaves line null, which takes the branch that returns false.
            line = reader.readLine();
        } catch (IOException e) {}

        // parse manifest
        if (line != null) {
            try {
            while (line != null) {
                if (line.startsWith("zoom=")) {
                    // A non-numeric value makes parseInt throw NumberFormatException, which leaves
                    // this method after the manifest and the archive are closed.
                    int zoom = Integer.parseInt(line.substring(5));
                    this.zoomLevels.add(zoom);
                    if (zoom > maxZoom) maxZoom = zoom;
                    if (zoom < minZoom) minZoom = zoom;
                }
                else
                    if (line.startsWith("minx=")) {
                        minArchiveX = Integer.parseInt(line.substring(5));
                    } else
                        if (line.startsWith("maxx=")) {
                            maxArchiveX = Integer.parseInt(line.substring(5));
                        } else
                            if (line.startsWith("miny=")) {
                                minArchiveY = Integer.parseInt(line.substring(5));
                            } else
                                if (line.startsWith("maxy=")) {
                                    maxArchiveY = Integer.parseInt(line.substring(5));
                                };

                try {
                    line = reader.readLine();
                } catch (IOException e) { line = null; }
            }
            } catch (NumberFormatException e) {
                try {
                    stream.close();
                } catch (IOException e2) {}
                archive.close();
                throw e;
            }
        } else {
            try {
                stream.close();
            } catch (IOException e) {}
            return false;
        }

        try {
            stream.close();
        } catch (IOException e) {}

        this.minZoom = minZoom;
        this.maxZoom = maxZoom;

        // Keeps the lowest zoom at 2 or more when higher zooms exist, e.g. zooms 0 to 12 become 2
        // to 12.
        if ((this.maxZoom > 2) && (this.minZoom < 2))
            this.minZoom = 2;

        double lat1 = tileYToLatitude(minArchiveY, maxZoom);
        double lon1 = tileXToLongitude(minArchiveX, this.maxZoom);
        // The +1 takes the far edge of the last tile: maxArchiveX 5 at zoom 3 gives 6/8*360-180 =
        // 90 degrees.
        double lat2 = tileYToLatitude(maxArchiveY+1, this.maxZoom);
        double lon2 = tileXToLongitude(maxArchiveX+1, this.maxZoom);

        int zoom = this.minZoom;
        while (zoom <= this.maxZoom) {
            Point p1 = new Point(FileUtils.lonToTileX(lon1, zoom), FileUtils.latToTileY(lat1, zoom));
            Point p2 = new Point(FileUtils.lonToTileX(lon2, zoom), FileUtils.latToTileY(lat2, zoom));
            zoom++;
        };

        // Row first, column second, as tileToPoint expects.
        int[] archiveIndex = { minArchiveY, minArchiveX };

        Point p = tileToPoint(archiveIndex, this.maxZoom);
        topY = p.y;
        leftX = p.x;

        // Reuses the array; tileToPoint may have clamped the previous values in place.
        archiveIndex[0] = maxArchiveY+1;
        archiveIndex[1] = maxArchiveX+1;
        p = tileToPoint(archiveIndex, this.maxZoom);

        bottomY = p.y;
        rightX = p.x;

        // Center of the archive's tile range, converted below to the E6 point stored as the
        // projection center.
        int midY = StringUtils.midpoint(maxArchiveY, minArchiveY, 2, minArchiveY);
        int midX = StringUtils.midpoint(maxArchiveX, minArchiveX, 2, minArchiveX);
        archiveIndex = new int[] {midY, midX};

        p = tileToPoint(archiveIndex, this.maxZoom);
        minTileX = p.y;
        minTileY = p.x;

        return true;
    }

    @Override
    public final int getCenterY() {
        // Integer midpoint of the vertical bounds, e.g. topY 50,000,000 and bottomY 40,000,000
        // give 45,000,000.
        return topY - (topY-bottomY)/2;
    }

    @Override
    public final int getCenterX() {
        return StringUtils.midpoint(rightX, leftX, 2, leftX);
    }

    /**
     * Paints current-zoom tiles at the inherited scaleFactor, positioning each relative to
     * tileOriginX and tileOriginY; tiles at another zoom or with a recycled or missing bitmap are
     * requested again and dropped from the list. The scale is undone at the end.
     */
    public final void drawTiles(Canvas canvas) {
        canvas.scale(scaleFactor, scaleFactor);
        Rect rc = canvas.getClipBounds();
        // Center of the clip rectangle, from which the view center's pixel offset is subtracted to
        // get origin.
        int x = StringUtils.midpoint(rc.right, rc.left, 2, rc.left);
        int y = StringUtils.midpoint(rc.bottom, rc.top, 2, rc.top);
        int offsetX = x - TileMath.toPixelX(centerLat, zoom, tileSize);
        int offsetY = y - TileMath.toPixelY(centerLon, zoom, tileSize);
        origin = new Point(offsetX, offsetY);
        ArrayList deadTiles = new ArrayList();
        Iterator iter = tiles.iterator();
        while (iter.hasNext()) {
            Tile t = (Tile)iter.next();
            boolean drawn = false;
            if (t.zoom == this.zoom) {
                Bitmap tile = t.bitmap;
                if (tile != null)
                    if (!tile.isRecycled()) {
                        int ox = origin.x + this.offsetX;
                        int tileX = t.x;
                        // Horizontal distance as a longitude difference wrapped into -180..180, so
                        // tiles across the 180th meridian sit next to the origin; e.g. zoom 2,
                        // tileOriginX 3, tile 0: dx = -180 - 90 = -270, wrapped to 90, fraction
                        // 0.75, 4*0.75 - 2 = 1 tile to the right.
                        double lon1 = tileXToLongitude(tileOriginX, this.zoom);
                        double lon2 = tileXToLongitude(tileX, this.zoom);
                        double dx = lon2-lon1;
                        if (dx < -180) dx = 360 + dx;
                        if (dx > 180) dx = dx-360;
                        double lon = ((dx + 180.0) / 360.0);
                        int xPos = ox + (int)(Math.pow(2, zoom)*lon - Math.pow(2, zoom-1))*tileSize;

                        int oy = origin.y + this.offsetY;
                        // Rows are not wrapped, so the vertical offset is the plain row difference
                        // in tiles.
                        int yPos = oy + (t.y - tileOriginY)*tileSize;

                        canvas.drawBitmap(tile, null, new Rect(xPos, yPos, xPos + tileSize, yPos + tileSize), null);
                        drawn = true;
                    } else {
                         // A recycled bitmap leaves drawn false, so the tile is requested again
                         // below.
                         if (Build.VERSION.SDK_INT < 21)
                             System.gc();
                    };
            } else { drawn = false; }

            if (!drawn) {
                pendingKeys.add(t.sourceName);
                sender.sendEvent(zoom, t.x, t.y, t.sourceName);
                deadTiles.add(t);
            }
        }
        // Removal waits until iteration ends, because removing through the list while its iterator
        // is live would throw ConcurrentModificationException.
        tiles.removeAll(deadTiles);
        float scale = 1 / scaleFactor;
        canvas.scale(scale, scale);
    }

    /**
     * Clears the tile list and requests every tile in the view plus a one-tile margin around
     * viewCenterX and viewCenterY; returns early only when both view dimensions are zero.
     */
    public final void loadVisibleTiles() {
        if ((this.viewWidth == 0) && (viewHeight == 0))
            return;

        tiles.clear();
        pendingKeys.clear();

        int centerTileX = TileMath.toTileX(centerLat, zoom);
        int centerTileY = TileMath.toTileY(centerLon, zoom);

        // Drops cached tiles away from the center at this zoom before new requests are queued.
        sender.tileCache.removeOutside(zoom, centerTileX, centerTileY, false);

        // Half the view in whole tiles, plus one: viewWidth 1080 gives 540/256 = 2, so viewCenterX
        // 10.6 yields columns 7 to 13.
        int minX = (int)viewCenterX - ((viewWidth / 2) / tileSize) - 1;
        int maxX = ((viewWidth / 2) / tileSize) + (int)viewCenterX + 1;
        int minY = (int)viewCenterY - ((viewHeight / 2) / tileSize) - 1;
        int maxY = ((viewHeight / 2) / tileSize) + (int)viewCenterY + 1;

        // Below scale 1 more tiles fit the screen, so each side is capped at 4 tiles from the
        // center, at most 9 by 9 requests.
        if (scaleFactor < 1) {
            if (centerTileY - minY > 4) minY = centerTileY - 4;
            if (maxY - centerTileY > 4) maxY = centerTileY + 4;
            if (centerTileX - minX > 4) minX = centerTileX - 4;
            if (maxX - centerTileX > 4) maxX = centerTileX + 4;
        };

        for (int i = minX; i <= maxX; i++)
            for (int j = minY; j <= maxY; j++) {
                // Rows outside 0..2^zoom-1 are skipped, since there is no vertical wrap.
                if ((j > -1) && (j < (int)Math.pow(2, zoom))) {
                    // map x indices outside 0..2^zoom back into the row
                    int modX = i < 0 ? i + (int)Math.pow(2, zoom) : i;
                    // At zoom 3, i = -1 maps to 7 and i = 8 maps to 0.
                    modX = i >= Math.pow(2, zoom) ? modX = i - (int)Math.pow(2, zoom) : modX;
                    keyBuilder.setLength(0);
                    StringBuilder sb =  keyBuilder.append(zoom).append('/').append(modX).append('/').append(j);
                    String key = sb.toString();
                    pendingKeys.add(key);
                    sender.sendEvent(zoom, modX, j, key);
                }
            }
    }

    @Override
    public final boolean isZoomSupported(int zoom) {
        // A range of exactly 1 to 1 supports no zoom at all.
        if (((this.minZoom == 1) && (this.maxZoom == 1))) {
            return false;
        } else {
            return (zoom >= this.minZoom) && (zoom <= this.maxZoom);
        }
    }

    @Override
    public final float getScale() {
        return 1.3f;
    }

    /**
     * Opens content: URIs through DocumentFile after checking readability, and other paths as
     * plain files; each way reads the manifest, centers the projection at the highest zoom and
     * closes the archive again. sender is not created here. A NumberFormatException from
     * readManifest propagates to the caller.
     */
    @Override
    public final boolean openFile(String file) {
        path = file;
        zoomLevels = new ArrayList();
        boolean openbyid = path.startsWith("content:");
        if (openbyid) {
            DocumentFile oszDocument = DocumentFile.fromSingleUri(AFTrack.getAppContext(), Uri.parse(path));
            if (oszDocument.canRead()) {
                archive = new ZipSource();
                int result = archive.open(path);
                if (result == 1) {
                    lastModified = oszDocument.lastModified(); /* archive creation */
                    name = archive.fileName;
                    if (readManifest()) {
                        tileCache.setCenterAndZoom(minTileX, minTileY, maxZoom);
                        archive.detectExtension();
                        archive.close();
                        return true;
                    } else {
                        archive.close();
                        return false;
                    }
                } else
                    return false;
            } else
                return false;
        }

        File oszFile = new File(path);
        // File.lastModified returns 0 when the file does not exist.
        lastModified = oszFile.lastModified(); /* archive creation */

        archive = new ZipSource();
        int result = archive.open(path);
        if (result == 1) {
            name = archive.fileName;
            if (!readManifest()) {
                archive.close();
                return false;
            }
            tileCache.setCenterAndZoom(minTileX, minTileY, maxZoom);
            archive.detectExtension();
            archive.close();
            return true;
        } else {
            // Closed even when open failed.
            archive.close();
            return false;
        }
    }

    @Override
    public final void close() {
        EventSender sender = this.sender;
        if (sender != null) {
            sender.executor.shutdown();
            ThreadPoolExecutor pool = sender.threadPool;
            pool.shutdown();
            sender.tileCache.moveAllToPool();
            pool.purge();
            pool.getQueue().clear();
        }
        ZipSource zip = archive;
        if (zip != null) zip.close();
        if (Build.VERSION.SDK_INT < 21)
            System.gc();
        pendingKeys.clear();
    }

    /**
     * Integer tile of the view center set by updateTileGrid; drawTiles positions every tile
     * relative to it.
     */
    public int tileOriginY;
    public int tileOriginX;

    @Override
    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Stores the center as E6 integers and float degrees and recenters the projection; tiles are
     * reloaded only when zoom is not 0 and the center has moved into another tile.
     */
    public final void updateCenter(int lon, int lat) {

        lonE6 = lon;
        latE6 = lat;

        centerLon = (float)((double)lon / 1e6);
        centerLat = (float)((double)lat / 1e6);

        tileCache.setCenterAndZoom(lon, lat, zoom);

        // With zoom 0 the short-circuit skips updateTileGrid, so lastTileX and lastTileY stay
        // unchanged.
        if ((zoom != 0) && updateTileGrid()) { loadVisibleTiles(); }
    }

    @Override
    public final void setViewSize(int w, int h) {
        // A wider or taller view empties tiles so the next draw reloads them.
        if (w > viewWidth || h > viewHeight)
            tiles.clear();
        // A smaller view keeps its tiles; the extra ones are still drawn.
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    public final GeoPoint getPosition() {
        // Longitude first, matching the argument order of setCenterE6.
        return new GeoPoint(lonE6, latE6);
    }

    @Override
    public final MapProjection getTileCache() {
        return tileCache;
    }

    public float viewCenterX;
    public float viewCenterY;

    /**
     * Returns true only when the integer tile of the view center changes, e.g. x moving from 10.2
     * to 10.9 returns false and to 11.1 returns true; only then are lastTile and tileOrigin
     * updated.
     */
    public final boolean updateTileGrid() {
        viewCenterX = TileMath.toTileXFloat(centerLat, zoom);
        viewCenterY = TileMath.toTileYFloat(centerLon, zoom);
        if ((lastTileX != (int)viewCenterX) || (lastTileY != (int)viewCenterY)) {
            lastTileX = (int)viewCenterX;
            lastTileY = (int)viewCenterY;
            tileOriginX = TileMath.toTileX(centerLat, zoom);
            tileOriginY = TileMath.toTileY(centerLon, zoom);
            return true;
        } else
            return false;
    }

    @Override
    public final long getLastModified() {
        return lastModified;
    }

    @Override
    public final double getCacheMemory() {
        // Returns the projection's meters per pixel.
        return tileCache.metersPerPixel;
    }

    @Override
    public final void draw(Canvas canvas) {
        // A frame with no tiles requests them and paints nothing.
        if (tiles.isEmpty()) {
            loadVisibleTiles();
        } else
            try {
                drawTiles(canvas);
            } catch (ConcurrentModificationException exx) {
                // drawTiles scales the canvas first, so when iteration fails the scale is undone
                // here.
                canvas.scale(1 / scaleFactor, 1 / scaleFactor);
            };
        
    }

    @Override
    public final int getLeftX() {
        return leftX;
    }

    @Override
    public final String getFormat() {
        return "osz";
    }

    @Override
    public final int getMaxZoom() {
        return maxZoom;
    }

    @Override
    public final int getRightX() {
        return rightX;
    }

    @Override
    public final int getLonE6() {
        return lonE6;
    }

    @Override
    public final int getTopY() {
        return topY;
    }

    @Override
    public final int getLatE6() {
        return latE6;
    }

    @Override
    public final int getBottomY() {
        return bottomY;
    }

    @Override
    public final int getMinZoom() {
        return minZoom;
    }

    @Override
    public final String getPath() {
        return path;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String getTag() {
        return tag;
    }
}
