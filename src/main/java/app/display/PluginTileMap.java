/*
 * Draws map tiles supplied by a plugin over a remote map service connection, using two kinds of
 * instance. A top-level instance (first constructor) holds no tiles of its own: parseMapList turns
 * the plugin's map list into candidate child instances in subMaps, and refreshChildren copies the
 * ones that fit the current center and zoom into children, which drawTiles then draws in list
 * order. A child instance (third constructor) owns tileQueue, tileMap, visibleRect and the key
 * sets; setCenter and requestTiles work out the visible tile range, drop tiles outside it and ask
 * the shared tileLoader for missing tiles keyed "name/zoom/x/y". Most methods pick their path by
 * whether children is null. Positions are integer microdegrees in centerX/centerY and the bounds
 * fields, and float degrees in centerLon/centerLat.
 */
package app.display;

import util.StringUtils;
import util.TileMath;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.media.JobRunnable;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.views.MapOverlay;
import de.dortetia.aftrack.map.direct.BSB3Image;

import app.tiles.EntryComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ui.MapPluginConnection;

import app.track.MapInfo;
import app.track.MapManager;

import app.files.FileUtils;
import mapplugin2.IMapOp;

import map.projection.MapProjection;
import map.projection.TileProjection;

import app.tilecache.DrawParams;
import app.tilecache.Tile;
import app.tiles2.TileKey;

import app.handlers.TaskHandler;

import app.log.BoundingBox;
import app.log.GeoPoint;
import app.log.Log2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map overlay that draws tiles served by an installed map plugin package.
 */
public final class PluginTileMap extends MapOverlay {
    /**
     * Tile column of the center at the current zoom, set by updateZoomState; paintTiles measures
     * every tile column relative to it.
     */
    public int mapScale;

    /**
     * Tile row of the center, set by updateZoomState; paintTiles subtracts it from each tile's y
     * to place rows on screen.
     */
    public int tileScaleRatio;

    /**
     * Integer tile column and row from the last updateZoomState call, compared with new values to
     * tell whether the center moved into another tile.
     */
    public int lastTileX;

    public int lastTileY;

    /**
     * Center in degrees, the microdegree center divided by one million in setCenter. Because
     * onCenterChanged passes latitude first, centerLon receives the latitude and centerLat the
     * longitude, and TileMath is called with them in that same crossed order.
     */
    public float centerLon;

    public float centerLat;

    /**
     * Middle of the map's own bounds in microdegrees, latitude in boundsCenterX and longitude in
     * boundsCenterY; checkInstalled and openPackage hand them to projection.setCenterAndZoom.
     */
    public int boundsCenterX;

    public int boundsCenterY;

    /**
     * Version code of the plugin package, filled by checkInstalled and reported by getVersionCode.
     */
    public long versionCode;

    public String label;

    /**
     * Tile request pool and cache; parseMapList gives each child the parent's instance, so all
     * children queue requests on the same loader.
     */
    public PluginPoolMapTileServer tileLoader;

    /**
     * Set by loadTileSource so that later calls do nothing once a map list job has been started.
     */
    public boolean isLoading;

    /**
     * Cleared when loadTileSource starts and set once drawTiles draws with state 1; setCenter only
     * refreshes the children while it is true.
     */
    public boolean isZoomed;

    /**
     * Once true, paintTiles no longer re-sorts tileQueue.
     */
    public boolean isSorted;

    /**
     * Tile range around the center with right and bottom exclusive, rebuilt by requestTiles,
     * setCenter and refreshChildren.
     */
    public Rect visibleRectCache;

    /**
     * Pixel offsets added to every tile position in paintTiles; setViewSize sets them to the view
     * size and clearTiles resets them to zero.
     */
    public int panX;

    /**
     * On the top-level map, the tile range already covered by the child chosen as best in
     * refreshChildren, shrunk one tile per side; requestTiles in the other children skips tiles
     * inside it.
     */
    public Rect tileClipRect;

    public int panY;

    /**
     * Reused each frame to collect tiles with a recycled bitmap so paintTiles can drop them from
     * tileQueue after its loop.
     */
    public ArrayList<Tile> offscreenTiles;

    // Plugin-specific boundaries
    public int minLat;

    /**
     * Bounds are integer microdegrees. In maps built by parseMapList, maxLat is the top edge,
     * minLat the bottom edge, maxLon the top-left longitude and minLon the bottom-right longitude.
     */
    public int maxLat;

    public int maxLon;

    public int minLon;

    /**
     * Pixel origin of the tile grid relative to the clip middle, recomputed on each paintTiles
     * call.
     */
    public Point centerPoint;

    /**
     * Fractional tile coordinates of the center at the current zoom; the whole part is the center
     * tile and the getMin/getMax tile methods spread the visible range around it.
     */
    public float tileFloatX;

    public float tileFloatY;

    /**
     * Center in microdegrees as passed to setCenter; when both degree values are zero,
     * requestTiles and setCenter issue no requests.
     */
    public int centerX = 0;

    public int centerY = 0;

    /**
     * Current zoom, clamped by setZoom to minZoom..maxZoom.
     */
    public int zoom = 13;

    /**
     * View size in pixels, 256 until setViewportSize runs; the tile range methods use viewWidth
     * for both axes.
     */
    public int viewWidth;

    public int viewHeight;

    /**
     * Version string of the plugin connection once one is found, returned by getPackageKey.
     */
    public String attribution;

    public String packagePath;

    public final int tileSize;

    public final String tileExtension;

    /**
     * Shared by every tile key built in the request loops; each use resets its length to zero
     * first.
     */
    public final StringBuilder keyBuilder;

    // Keys of tiles that have been requested
    public final HashSet<String> loadedKeys;

    /**
     * Keys the request loops skip; this class itself only ever clears it, together with
     * loadedKeys.
     */
    public final HashSet<String> pendingKeys;

    /**
     * 1 when the instance may draw: a top-level map after openPackage, a child map from its
     * constructor on.
     */
    public int state;

    /**
     * Starts at -1 so the first setZoom on a child always rebuilds visibleRect and its tile lists.
     */
    public int lastZoom;

    public int zoomDelta;

    /**
     * Number of children left after the last refreshChildren run triggered from setCenter.
     */
    public int pendingZoom;

    /**
     * Center tile at the last refreshChildren run from setCenter, used to detect the next tile
     * change.
     */
    public int lastTileXState;

    public int lastTileYState;

    public Context context;

    /**
     * Passed to tileLoader.requestTile with each tile request.
     */
    public Messenger messenger;

    public String pkgName;

    public String packageName;

    public final TileProjection projection;

    public ArrayList mapList;

    // The plugin's map list (JSON), fetched by loadTileSource and parsed by parseMapList.
    public String mapsJson;

    /**
     * Maps drawn now, kept in ascending maxZoom by insertChildSorted except that refreshChildren
     * moves its best map to the end; drawTiles draws in list order, so the last one ends up on
     * top. Null in child maps.
     */
    public CopyOnWriteArrayList<PluginTileMap> children;

    /**
     * All candidate maps built by parseMapList; refreshChildren, loadParentTiles and
     * loadChildTiles copy from here into children.
     */
    public CopyOnWriteArrayList<PluginTileMap> subMaps;

    /**
     * Plugin connection whose clientId matches pkgName; while null, loadTileSource,
     * loadPackageInfo and openPackage do nothing or return false.
     */
    public MapPluginConnection packageInfo;

    public int minZoom;

    public int maxZoom;

    /**
     * packageName of the best child chosen by refreshChildren; that child's tiles are not filtered
     * by tileClipRect.
     */
    public String parentKey;

    /**
     * Top-level map owning this child; requestTiles and setCenter compare zoom with it and read
     * its tileClipRect and children.
     */
    public PluginTileMap parent;

    public RectF rectF;

    /**
     * Tiles to paint. Several paths lock on the list itself while copying or changing it, while
     * paintTiles iterates it directly.
     */
    public ArrayList<Tile> tileQueue;

    /**
     * Tiles of the current zoom inside the visible range, keyed by zoom, column and row and
     * rebuilt by removeOffscreenTiles; a tile found here is not requested again.
     */
    public HashMap<TileKey, Tile> tileMap;

    /**
     * Tile bounds of the map's coverage at the current zoom, right and bottom exclusive, set by
     * setZoom; tiles outside it are never requested.
     */
    public Rect visibleRect;

    /**
     * A removed map requests no tiles and is dropped by refreshChildren; child maps start with the
     * global hidden-maps flag.
     */
    public boolean isRemoved;

    /**
     * Creates a top-level map bound to the plugin connection whose clientId equals pkgName. It
     * fills children and subMaps but leaves tileQueue, tileMap and visibleRect null, so it must
     * only be drawn through its children. With no matching connection it returns early, leaving
     * minZoom and maxZoom at 0.
     */
    public PluginTileMap(Context context, String pkgName, String packageName, Handler handler) {
        new Paint();
        viewWidth = 256;
        viewHeight = 256;
        attribution = "";
        packagePath = "/data/local/tmp/None.osz";
        new Point(0, 0);
        tileSize = 256;
        new Point(0, 0);
        tileExtension = ".png";
        keyBuilder = new StringBuilder(30);
        loadedKeys = new HashSet<>();
        pendingKeys = new HashSet<>();
        state = 0;
        lastZoom = -1;
        zoomDelta = 0;
        pendingZoom = -1;
        lastTileXState = 0;
        lastTileYState = 0;
        this.context = context;

        this.messenger = new Messenger(handler);
        this.pkgName = pkgName;
        // Path built from both names, e.g. pkgName "p" and packageName "m" give "p/m.pkg".
        this.packagePath = pkgName + "/" + packageName + ".pkg";
        this.packageName = packageName;
        new ArrayList<>();
        new ArrayList<>();
        this.projection = new TileProjection(zoom);

        // The fields are still null at this point, so these checks always create the lists; a
        // non-null children list is what marks the top-level map.
        if (mapList == null) {
            mapList = new ArrayList();
        }
        if (children == null) {
            children = new CopyOnWriteArrayList<>();
        }
        if (subMaps == null) {
            subMaps = new CopyOnWriteArrayList<>();
        }

        // Takes the first registered plugin connection whose clientId equals pkgName.
        for (MapPluginConnection connection : AFTrack.listenerList) {
            if (connection.clientId.equals(pkgName)) {
                this.packageInfo = connection;
                break;
            }
        }

        if (packageInfo == null) {
            return;
        }

        // Default range 2 to 22; parseMapList only widens it, so a map with maxzoom 23 would raise
        // maxZoom to 23.
        this.minZoom = 2;
        this.maxZoom = 22;
        this.attribution = packageInfo.getVersion();
        // Starts the map list job at once, since packageInfo is now set.
        loadTileSource();
    }

    @Override
    public final double getMetersPerPixel() {
        return projection.getMetersPerPixel();
    }

    @Override
    public final float getScaleFactor() {
        return 1.3f;
    }

    @Override
    public final void drawTiles(Canvas canvas) {
        // Top-level maps draw their children once state is 1 and retry loadTileSource on each
        // frame until then; child maps request tiles while their queue is empty and paint
        // otherwise.
        CopyOnWriteArrayList<PluginTileMap> childMaps = children;
        if (childMaps != null) {
            if (state == 1) {
                // Marks that drawing has begun, which lets setCenter refresh the children from now
                // on.
                isZoomed = true;
                for (PluginTileMap child : childMaps) {
                    child.drawTiles(canvas);
                }
            } else {
                loadTileSource();
            }
        } else if (tileQueue.isEmpty() && !isRemoved) {
            requestTiles();
        } else {
            int saveCount = canvas.getSaveCount();
            try {
                paintTiles(canvas);
            } catch (ConcurrentModificationException e) {
                // Tile list is being modified by another thread
                canvas.restoreToCount(saveCount);
            }
        }
    }

    @Override
    public final void onLowMemory() {
        long mem = Runtime.getRuntime().freeMemory();
        Log2.i("PluginTileMap", "[PKG.onLowMemory] FreeMemory: " + mem);
    }

    @Override
    public final void onSizeChanged(int width, int height) {
        // Forwards width and height to setCenter, which stores them as centerX and centerY.
        setCenter(width, height);
    }

    @Override
    public final void onCenterChanged(GeoPoint center) {
        // Latitude goes in as x and longitude as y.
        setCenter(center.latE6, center.lonE6);
    }

    @Override
    public final boolean openPackage(String packageName) {
        // Uses this.packageName, not the argument. On success the projection is centered on the
        // bounds middle at the top zoom and state 1 lets drawTiles draw the children.
        if (!loadPackageInfo(this.packageName)) {
            return false;
        }
        projection.setCenterAndZoom(boundsCenterX, boundsCenterY, maxZoom);
        state = 1;
        return true;
    }

    @Override
    public final void setPackageName(String packageName) {
        // Needs tileQueue, tileMap and tileLoader set, so it suits only child maps with a loader;
        // besides this map's tiles it purges the shared loader pool and caches.
        this.packageName = packageName;
        tileQueue.clear();
        tileMap.clear();
        tileLoader.purgePool();
        tileLoader.clearCaches();
        PluginPoolMapTileServer loader = tileLoader;
        if (loader.enabled) {
            loader.enabled = true;
        }
    }

    @Override
    public final void onTileRequested(DrawParams dp) {
        MapInfo mapInfo = MapManager.currentMap;
    }

    @Override
    public final void setScale(float scale) {
        this.scaleFactor = scale;
        CopyOnWriteArrayList<PluginTileMap> childMaps = children;
        if (childMaps != null) {
            for (PluginTileMap child : childMaps) {
                // A child whose maxZoom equals this zoom takes the same scale; the others change
                // only when the scale is above 1.
                if (child.maxZoom == zoom) {
                    child.setScale(scale);
                    continue;
                }
                float scale2 = this.scaleFactor;
                if (scale2 <= 1.0f) {
                    continue;
                }
                int z = MapManager.zoomIndex(scale2);
                // Levels the view is past the child's top zoom: if zoomIndex gives 1, with zoom 14
                // and child maxZoom 13 the difference is 2 and the child is scaled by 2^2 = 4.
                int zoomDiff = z + zoom - child.maxZoom;
                if (zoomDiff <= 0) {
                    continue;
                }
                float childScale = (float) Math.pow(2.0d, Math.abs(zoomDiff));
                if (childScale == 0.0f) {
                    childScale = 1.0f;
                }
                if (zoomDiff > 0) {
                    child.setScale(childScale);
                }
            }
        }
    }

    @Override
    public final void setViewSize(int width, int height) {
        // panX and panY take the full view size; children with scaleFactor above 1 get the size
        // divided by it, e.g. 1080 by 4 gives 270, so their scaled tiles cover the same screen.
        panX = width;
        panY = height;
        CopyOnWriteArrayList<PluginTileMap> childMaps = children;
        if (childMaps != null) {
            for (PluginTileMap child : childMaps) {
                float childScale = child.scaleFactor;
                if (childScale > 1.0f) {
                    child.setViewSize((int) (width / childScale), (int) (height / childScale));
                    continue;
                }
                child.setViewSize(width, height);
            }
        }
    }

    @Override
    public final void setViewportSize(int width, int height) {
        // If the viewport changed, mark tiles for reload
        if (width != 0 && width != viewWidth && height != viewHeight) {
            // Keys are only cleared when width is non-zero and both width and height differ from
            // the stored size; a change in one dimension alone keeps them.
            if (tileQueue != null) {
                synchronized (tileQueue) {
                    loadedKeys.clear();
                }
            }
        }
        if (children != null) {
            CopyOnWriteArrayList<PluginTileMap> childMaps = children;
            for (PluginTileMap child : childMaps) {
                child.setViewportSize(width, height);
            }
        }
        // Stored after the children are updated, so the comparison above sees the previous size.
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public final int setZoom(int zoom) {
        // E.g. minZoom 2, maxZoom 16 and a request for 18 give 16.
        this.zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        CopyOnWriteArrayList<PluginTileMap> childMaps = children;
        if (childMaps == null) {
            // Only a child rebuilds visibleRect and drops its keys and queue, and only when the
            // clamped zoom really changed.
            if (this.zoom != lastZoom) {
                lastZoom = this.zoom;
                // Upper-left tile from maxLon and maxLat, lower-right from minLon and minLat; the
                // +1 makes right and bottom exclusive so Rect.contains includes the last tile.
                int ul_tx = TileMath.toTileX((float) (maxLon / 1000000.0d), this.zoom);
                int ul_ty = TileMath.toTileY((float) (maxLat / 1000000.0d), this.zoom);
                int br_tx = TileMath.toTileX((float) (minLon / 1000000.0d), this.zoom);
                int br_ty = TileMath.toTileY((float) (minLat / 1000000.0d), this.zoom);
                visibleRect.set(ul_tx, ul_ty, br_tx + 1, br_ty + 1);
                loadedKeys.clear();
                pendingKeys.clear();
                tileQueue.clear();
            }
            // delta uses the requested zoom, not the clamped one: asking 18 from a map capped at
            // 16 gives delta 2 and scaleFactor 4, so zoom 16 tiles are drawn four times larger; at
            // or below maxZoom the scale goes back to 1.
            int delta = zoom - this.zoom;
            float aZoom = 1.0f;
            if (delta > 0) {
                // Zooming in beyond the plugin's zoom levels
                zoomDelta = delta;
                float pow = (float) Math.pow(2.0d, Math.abs(delta));
                if (pow != 0.0f) {
                    aZoom = pow;
                }
                if (zoomDelta > 0) {
                    scaleFactor = aZoom;
                }
            } else {
                scaleFactor = aZoom;
            }
        } else {
            // The top-level map passes the clamped zoom to every child, then refreshChildren
            // decides which stay.
            for (PluginTileMap child : childMaps) {
                child.setZoom(this.zoom);
            }
            lastZoom = this.zoom;
            refreshChildren(lastZoom);
        }
        // Recomputes the fractional center tile for the new zoom on both paths.
        updateZoomState();
        return this.zoom;
    }

    /**
     * Asks the plugin service for a newline-separated key=value description of packageID and takes
     * the zoom range and bounds from it. Returns false with no connection, no service, a
     * RemoteException or a null reply; a value that is not a number makes parseInt or valueOf
     * throw NumberFormatException out of this method.
     */
    public final boolean loadPackageInfo(String packageID) {
        if (packageInfo == null) {
            return false;
        }

        IMapOp service = packageInfo.service;
        String cInfo = null;
        if (service != null) {
            try {
                cInfo = service.lookup(packageID);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (cInfo == null) {
            return false;
        }

        String tokens[] = cInfo.split("\n");
        // minZ starts at 20, so a reply without a minZoom line still passes the check below, which
        // only rejects 0 and 30.
        int minZ = 20;
        double tlat = 0;
        double tlon = 0;
        double blat = 0;
        double blon = 0;
        int maxZ = 0;

        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].startsWith("minZoom=")) {
                minZ = Integer.parseInt(tokens[i].substring(8).trim());

            } else if (tokens[i].startsWith("maxZoom=")) {
                maxZ = Integer.parseInt(tokens[i].substring(8).trim());

            } else if (tokens[i].startsWith("tlat=")) {
                tlat = Double.valueOf(tokens[i].substring(5).trim());

            } else if (tokens[i].startsWith("tlon=")) {
                tlon = Double.valueOf(tokens[i].substring(5).trim());

            } else if (tokens[i].startsWith("blat=")) {
                blat = Double.valueOf(tokens[i].substring(5).trim());

            } else if (tokens[i].startsWith("blon=")) {
                blon = Double.valueOf(tokens[i].substring(5).trim());

            } else if (tokens[i].startsWith("url=")) {
                // The download URL is read but not used
                tokens[i].substring(4);
            }
        }

        // Have data, doing some verifications
        if ((minZ != 30) && (minZ != 0)) {
            // E.g. minZoom=1 and maxZoom=14 store 14 as the top and lift the minimum to 2.
            this.minZoom = minZ;
            this.maxZoom = maxZ;
            if ((maxZ > 2) && (minZ < 2)) {
                this.minZoom = 2;
            }
            // Degrees to microdegrees, e.g. tlat=53.5 gives 53500000.
            this.maxLat = (int) (tlat * 1e6);
            this.maxLon = (int) (tlon * 1e6);
            this.minLat = (int) (blat * 1e6);
            this.minLon = (int) (blon * 1e6);
            // Latitude middle: maxLat 50000000 and minLat 40000000 give 50000000 - 5000000 =
            // 45000000.
            this.boundsCenterX = maxLat - (maxLat - minLat) / 2;
            if (maxLon > minLon) {
                // Bounds cross the date line
                this.boundsCenterY = (int) ((blon - 360.0d - tlon) / 2.0d * 1e6);
            } else {
                this.boundsCenterY = StringUtils.midpoint(minLon, maxLon, 2, maxLon);
            }
            this.attribution = packageInfo.getVersion();
            return true;
        }

        return false;
    }

    /**
     * Draws each loaded tile of a child map at its screen position with the canvas scaled by
     * scaleFactor, then drops tiles whose bitmap was recycled so they can be loaded again.
     */
    public final void paintTiles(Canvas canvas) {
        canvas.save();
        float scale = this.scaleFactor;
        canvas.scale(scale, scale);
        // Read after scaling, so the clip bounds and their middle are in map pixels.
        Rect clipRect = canvas.getClipBounds();
        int midX = StringUtils.midpoint(clipRect.right, clipRect.left, 2, clipRect.left);
        int midY = StringUtils.midpoint(clipRect.bottom, clipRect.top, 2, clipRect.top);
        int x = midX - TileMath.toPixelX(centerLat, zoom, tileSize);
        int y = midY - TileMath.toPixelY(centerLon, zoom, tileSize);
        centerPoint = new Point(x, y);

        if (!isSorted) {
            synchronized (tileQueue) {
                Collections.sort(tileQueue, new EntryComparator(4, this));
                isSorted = true;
            }
        }

        ArrayList<Tile> offscreen = this.offscreenTiles;
        if (offscreen == null) {
            this.offscreenTiles = new ArrayList<>();
        } else {
            offscreen.clear();
        }

        for (Tile tile : tileQueue) {
            Bitmap bitmap = tile.bitmap;
            boolean drawn;
            if (bitmap != null) {
                // A recycled bitmap cannot be drawn; the tile is marked as not drawn and its key
                // recorded so it leaves the queue below.
                if (bitmap.isRecycled()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        System.gc();
                    }
                    drawn = false;
                } else {
                    int tileLeft = panX + centerPoint.x;
                    double reference = mapScale;
                    double column = tile.x;
                    // Longitude offset between the tile column and the reference column, wrapped to [-180, 180]
                    double d = column / Math.pow(2.0d, zoom) * 360.0d - 180.0d
                            - (reference / Math.pow(2.0d, zoom) * 360.0d - 180.0d);
                    if (d < -180.0d) {
                        d += 360.0d;
                    }
                    if (d > 180.0d) {
                        d -= 360.0d;
                    }
                    // Turns the wrapped offset back into columns: at zoom 3 (8 columns), with
                    // tile.x 7 and mapScale 0, d = 135 - (-180) = 315, wrapped to -45, and 8 *
                    // 135/360 - 4 = -1, so the tile sits one tile left of the reference column.
                    int widthnx = (int) (Math.pow(2.0d, zoom) * ((d + 180.0d) / 360.0d) - Math.pow(2.0d, zoom) * 0.5d);
                    int tileLeft2 = widthnx * tileSize + tileLeft;

                    int tileTop = panY + centerPoint.y;
                    // Rows are not wrapped, e.g. tile.y 5 with tileScaleRatio 3 lands 2 * 256 =
                    // 512 pixels below the origin.
                    int height = (tile.y - tileScaleRatio) * tileSize + tileTop;
                    canvas.drawBitmap(bitmap, null, new Rect(tileLeft2, height, tileLeft2 + tileSize, tileSize + height), null);
                    drawn = true;
                }
            } else {
                // A tile without a bitmap yet stays in the queue.
                drawn = true;
            }
            if (!drawn) {
                loadedKeys.add(tile.sourceId);
                this.offscreenTiles.add(tile);
            }
        }

        // Done after the loop so the list is not changed while it is iterated.
        tileQueue.removeAll(this.offscreenTiles);
        float scale2 = 1.0f / this.scaleFactor;
        canvas.scale(scale2, scale2);
        canvas.restore();
    }

    /**
     * Center row plus half the view in tiles plus one spare, measured with viewWidth: viewWidth
     * 1024, scaleFactor 1 and tileSize 256 give 2 + 1, so row 100 yields 103; scaleFactor 4
     * shrinks the half to 0 tiles and yields 101.
     */
    public final int getMaxTileY() {
        int y = (int) tileFloatY;
        return ((int) (viewWidth / scaleFactor)) / 2 / tileSize + y + 1;
    }

    /**
     * Starts the plugin map-list job: the JobRunnable gets a TaskHandler on the main looper and
     * runs now if the connection is up, otherwise it is queued on the connection's pendingActions
     * list.
     */
    public final void loadTileSource() {
        if (isLoading || this.packageInfo == null) {
            return;
        }
        isLoading = true;
        isZoomed = false;
        TaskHandler handler = new TaskHandler(this, Looper.getMainLooper(), 29);
        JobRunnable task = new JobRunnable(10, this, handler);
        if (packageInfo.connected) {
            task.run();
        } else {
            packageInfo.pendingActions.add(task);
        }
    }

    /**
     * Chooses the maps drawn for the current center and zoom and returns how many remain. It drops
     * unusable children, adds candidates first at the center point and then over the whole view,
     * keeps the first three, moves the child that was last after the center pass to the end as
     * best, and derives tileClipRect from that best map for the other children to skip.
     */
    public final int refreshChildren(int zoom) {
        ArrayList<PluginTileMap> removals = new ArrayList<>();

        double rawX = centerX;
        centerLon = (float) StringUtils.scaleValue(rawX, rawX, rawX, 1000000.0d);
        double rawY = centerY;
        centerLat = (float) StringUtils.scaleValue(rawY, rawY, rawY, 1000000.0d);
        double lonSpan = getViewBounds().getLongitudeSpan();
        double halfLonSpan = StringUtils.scaleValue(lonSpan, lonSpan, lonSpan, lonSpan, 1000000.0d);
        double latSpan = getViewBounds().getLatitudeSpan();
        double halfLatSpan = StringUtils.scaleValue(latSpan, latSpan, latSpan, latSpan, 1000000.0d);

        double highLon = this.centerLon + halfLonSpan;
        double lowLon = this.centerLon - halfLonSpan;
        double lowLat = this.centerLat - halfLatSpan;
        double highLat = this.centerLat + halfLatSpan;

        // A child stays only if it is not removed, overlaps the view, zoom is at least its
        // minZoom, and zoom is at most its maxZoom or its scaleFactor is at most 4; a removed
        // child is dropped without clearTiles.
        for (PluginTileMap child : children) {
            if (!child.isRemoved) {
                if (child.intersectsBounds(lowLat, highLon, highLat, lowLon)
                        && ((zoom <= child.maxZoom || !(child.scaleFactor > 4.0f)) && zoom >= child.minZoom)) {
                    continue;
                }
                child.clearTiles();
            }
            removals.add(child);
        }

        if (removals.size() > 0) {
            synchronized (children) {
                children.removeAll(removals);
            }
            removals.clear();
        }
        // Survivors follow the new center and zoom before new candidates are added.
        for (PluginTileMap child : children) {
            child.setCenter(centerX, centerY);
            child.setZoom(zoom);
        }
        // First pass tests the center point only (strict), so the map under the center is found
        // first.
        loadParentTiles(centerLat, centerLon, 0.0d, 0.0d, zoom, true);
        if (children.size() == 0) {
            loadChildTiles(centerLat, centerLon, 0.0d, 0.0d, zoom, true);
        }

        int cnt = children.size();
        PluginTileMap best = null;
        // After this loop best is the last child in the list.
        if (cnt >= 1) {
            for (PluginTileMap child : children) {
                if (cnt == 1) {
                    best = child;
                }
                cnt--;
            }
            if (removals.size() > 0) {
                synchronized (children) {
                    children.removeAll(removals);
                }
                removals.clear();
            }
        }

        // Second pass tests the whole view rectangle.
        loadParentTiles(lowLat, highLon, highLat, lowLon, zoom, false);
        if (children.size() <= 1) {
            loadChildTiles(lowLat, highLon, highLat, lowLon, zoom, false);
        }

        // Only the first three children stay; those from index 3 on are cleared and removed.
        if (children.size() > 3) {
            for (int num = 3; num < children.size(); num++) {
                PluginTileMap extra = children.get(num);
                extra.clearTiles();
                removals.add(extra);
            }
        }
        if (removals.size() > 0) {
            synchronized (children) {
                children.removeAll(removals);
            }
            removals.clear();
        }
        // best goes to the end so drawTiles draws it last, over the others, and is added back even
        // if the step above removed it.
        if (best != null) {
            if (children.contains(best)) {
                children.remove(best);
            }
            children.add(best);
        }

        if (best != null) {
            // Update map geographic offsets
            int tileX = TileMath.toTileX(centerLat, best.zoom);
            TileMath.toTileY(centerLon, best.zoom);
            mapScale = tileX;
            tileScaleRatio = tileX;
            // Update tile positions
            tileFloatX = TileMath.toTileXFloat(centerLat, best.zoom);
            tileFloatY = TileMath.toTileYFloat(centerLon, best.zoom);
            int minTileX = getMinTileX();
            int maxTileX = getMaxTileX();
            int minTileY = getMinTileY();
            int maxTileY = getMaxTileY();
            if (visibleRectCache == null) {
                visibleRectCache = new Rect(minTileX, minTileY, maxTileX + 1, maxTileY + 1);
            } else {
                visibleRectCache.set(minTileX, minTileY, maxTileX + 1, maxTileY + 1);
            }
            if (tileClipRect == null) {
                tileClipRect = new Rect();
            }
            // Visible range intersected with the best map's coverage and inset one tile per side,
            // so edge tiles of other maps still load; if the two do not overlap, Rect.intersect
            // leaves the full visible range.
            tileClipRect.set(visibleRectCache);
            tileClipRect.intersect(best.visibleRect);
            tileClipRect.inset(1, 1);
            parentKey = best.packageName;
            float bestScale = best.scaleFactor;

            // For an upscaled best map the clip is multiplied by its scale, e.g. left 100 at scale
            // 4 becomes 400.
            if (bestScale > 1.0f) {
                tileClipRect.set(
                        (int) (tileClipRect.left * bestScale),
                        (int) (tileClipRect.top * bestScale),
                        (int) (tileClipRect.right * bestScale),
                        (int) (tileClipRect.bottom * bestScale));
            }
        }
        return children.size();
    }

    /**
     * Center column minus half the view in tiles minus one spare column.
     */
    public final int getMinTileX() {
        int x = (int) tileFloatX;
        return x - ((int) (viewWidth / scaleFactor)) / 2 / tileSize - 1;
    }

    /**
     * Loads one tile from the plugin: the key "name/zoom/x/y" is split, its row flipped, the path
     * turned into the plugin's key by BSB3Image and the bytes fetched with getTile and decoded.
     * Keys need four parts; a non-numeric zoom or row, no service, a RemoteException, any other
     * fetch exception, or null or empty data all give null.
     */
    public final Bitmap decodeTileBitmap(String key) {
        String[] parts = key.split("/");
        int rows;
        int row;
        try {
            // rows is 2^zoom, e.g. zoom 3 gives 8, and row 2 becomes 8 - 2 - 1 = 5 in the path
            // "name/3/x/5.png".
            rows = 1 << Integer.valueOf(parts[1]).intValue();
            row = Integer.valueOf(parts[3]);
        } catch (NumberFormatException e) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inDither = false;
        options.inInputShareable = true;
        // RGB_565 stores two bytes per pixel instead of four and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // The plugin stores rows counted from the bottom
        String path = parts[0] + "/" + parts[1] + "/" + parts[2] + "/" + (rows - row - 1) + tileExtension;
        BSB3Image image = BSB3Image.getInstance();
        // The tile key comes from the native library. After a failed load (the flag is then true)
        // no tile can be asked for.
        if (BSB3Image.libraryLoaded) return null;
        path.equals("charts.ca.131301/11/612/1322.png");
        String tilePath = BSB3Image.getEncryptedTileKey(path);
        byte[] data;
        try {
            IMapOp service = packageInfo.service;
            if (service != null) {
                try {
                    data = service.getTile(tilePath);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    data = null;
                }
            } else {
                data = null;
            }
            if (data == null) {
                return null;
            }
            if (data.length == 0) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Center column plus half the view in tiles plus one spare column; columns past the world edge
     * are wrapped by the callers.
     */
    public final int getMaxTileX() {
        int x = (int) tileFloatX;
        return ((int) (viewWidth / scaleFactor)) / 2 / tileSize + x + 1;
    }

    /**
     * Adds candidates that can be drawn upscaled, maps whose maxZoom is 0 to 3 below the zoom: at
     * zoom 16 a map topping out at 14 (delta 2) qualifies and gets scale 4 through setZoom, one
     * topping out at 12 (delta 4) does not. Nothing happens from zoom 17 up or without candidates;
     * with no match it falls back to loadParentTiles one zoom higher.
     */
    public final void loadChildTiles(double lat, double lon, double lat2, double lon2, int zoom, boolean strict) {
        CopyOnWriteArrayList<PluginTileMap> candidates = subMaps;
        if (candidates == null || candidates.size() == 0 || zoom >= 17) {
            return;
        }

        Iterator<PluginTileMap> iterator = candidates.iterator();
        int count = 0;
        while (iterator.hasNext()) {
            PluginTileMap child = iterator.next();
            children.size();
            // Strict mode tests a point: lon against the map's latitude bounds and lat between
            // maxLon and minLon, all exclusive; otherwise rectangle overlap decides.
            if (strict) {
                int lon1 = (int) (lon * 1e6);
                int lat1 = (int) (1e6 * lat);
                boolean inside = lon1 < child.maxLat && lon1 > child.minLat && lat1 < child.minLon && lat1 > child.maxLon;
                if (!inside) {
                    continue;
                }
            } else {
                boolean intersects = child.intersectsBounds(lat, lon, lat2, lon2);
                if (!intersects) {
                    continue;
                }
            }

            if (zoom >= child.minZoom) {
                float delta = (float) (zoom - child.maxZoom);
                if (delta < 4.0f && delta >= 0.0f && !child.isRemoved) {
                    count++;

                    boolean contains = hasChildWithPackage(child.packageName);

                    // New maps are recentered, zoomed and inserted in maxZoom order; maps already
                    // shown are only recentered and zoomed.
                    if (!contains) {
                        child.setCenter(centerX, centerY);
                        child.setZoom(zoom);
                        insertChildSorted(child);
                        continue;
                    }
                    child.setCenter(centerX, centerY);
                    child.setZoom(zoom);
                }
            }
        }

        if (count == 0) {
            loadParentTiles(lat, lon, lat2, lon2, zoom + 1, strict);
        }
    }

    /**
     * Uses this.pkgName and this.packageName, not the argument. Returns false when PackageManager
     * does not know the package, reports no installer, or the map data cannot be read; otherwise
     * it stores versionCode and centers the projection on the map at its top zoom.
     */
    @Override
    public final boolean checkInstalled(String packageName) {
        String pkgName = this.pkgName;
        String installer;
        try {
            PackageManager pm = context.getPackageManager();
            versionCode = pm.getPackageInfo(pkgName, 0).versionCode;
            installer = pm.getInstallerPackageName(pkgName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        if (installer == null) {
            return false;
        }
        if (!loadPackageInfo(this.packageName)) {
            return false;
        }
        projection.setCenterAndZoom(boundsCenterX, boundsCenterY, maxZoom);
        return true;
    }

    public final int getMinTileY() {
        int y = (int) tileFloatY;
        return y - ((int) (viewWidth / scaleFactor)) / 2 / tileSize - 1;
    }

    /**
     * Inclusive range check; a map whose range is 1 to 1 allows no zoom at all.
     */
    @Override
    public final boolean isZoomAllowed(int zoom) {
        if (minZoom == 1 && maxZoom == 1) {
            return false;
        }
        if (zoom < minZoom) {
            return false;
        }
        if (zoom > maxZoom) {
            return false;
        }
        return true;
    }

    /**
     * Adds candidates whose maxZoom equals the zoom exactly, drawn at scale 1 without a setZoom
     * call. With no match it retries at zoom + 1, so at zoom 12 with no map topping out at 12 it
     * tries 13, then 14 and so on; the zoom 17 check ends the recursion.
     */
    public final void loadParentTiles(double lat, double lon, double lat2, double lon2, int zoom, boolean strict) {
        CopyOnWriteArrayList<PluginTileMap> candidates = subMaps;
        if (candidates == null || candidates.size() == 0 || zoom >= 17) {
            return;
        }

        Iterator<PluginTileMap> iterator = candidates.iterator();
        int count = 0;
        while (iterator.hasNext()) {
            PluginTileMap child = iterator.next();
            children.size();
            if (strict) {
                int lon1 = (int) (lon * 1e6);
                int lat1 = (int) (1e6 * lat);
                boolean inside = lon1 < child.maxLat && lon1 > child.minLat && lat1 < child.minLon && lat1 > child.maxLon;
                if (!inside) {
                    continue;
                }
            } else {
                boolean intersects = child.intersectsBounds(lat, lon, lat2, lon2);
                if (!intersects) {
                    continue;
                }
            }

            if (zoom >= child.minZoom && zoom == child.maxZoom && !child.isRemoved) {
                count++;
                boolean contains = hasChildWithPackage(child.packageName);

                if (!contains) {
                    child.setCenter(centerX, centerY);
                    child.scaleFactor = 1.0f;
                    insertChildSorted(child);
                    continue;
                }
                child.setCenter(centerX, centerY);
            }
        }

        if (count == 0) {
            loadParentTiles(lat, lon, lat2, lon2, zoom + 1, strict);
        }
    }

    /**
     * Spans of the center tile at the current zoom, scaled by the view size in tiles and halved,
     * placed around centerX/centerY; e.g. viewHeight 512 is two tiles high, so halfLat equals one
     * tile's latitude span.
     */
    public final BoundingBox getViewBounds() {
        int[] tilexy = FileUtils.latLonToTile(centerX, centerY, zoom);
        BoundingBox newBB = FileUtils.tileBounds(zoom, tilexy);
        int halfLat = (int) (newBB.getLatitudeSpan() * 1.0f * viewHeight / 256.0f) / 2;
        int halfLon = (int) (newBB.getLongitudeSpan() * 1.0f * viewWidth / 256.0f) / 2;
        return new BoundingBox(centerX + halfLat, centerY + halfLon, centerX - halfLat, centerY - halfLon);
    }

    @Override
    public final void clearTiles() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            System.gc();
        }
        panX = 0;
        panY = 0;
        loadedKeys.clear();
        pendingKeys.clear();

        // A child map clears its own lists; the top-level map clears every child and candidate and
        // empties both lists, so subMaps stays empty until parseMapList runs again.
        if (subMaps == null) {
            tileQueue.clear();
            tileMap.clear();
        } else {
            for (PluginTileMap child : children) {
                child.clearTiles();
            }

            for (PluginTileMap child : subMaps) {
                child.clearTiles();
            }

            children.clear();
            subMaps.clear();
        }
    }

    /**
     * Works out the tiles a child map needs around its center and hands missing ones to
     * tileLoader, nearest first by priority. Nothing happens with no view size, when removed, with
     * tiles disabled, at zoom 0 or without a center; below the parent's zoom a scale other than 1
     * is needed, and above it state is only cleared. If nothing was requested, the map leaves the
     * parent's children.
     */
    public final void requestTiles() {
        if (viewWidth == 0 && viewHeight == 0) {
            return;
        }

        if (isRemoved) {
            return;
        }

        if (!AFTrack.tilesEnabled) {
            return;
        }

        if (zoom == 0) {
            return;
        }

        if (zoom < parent.zoom && scaleFactor == 1.0f) {
            return;
        }

        tileQueue.clear();
        loadedKeys.clear();

        if (zoom > parent.zoom) {
            pendingKeys.clear();
            tileMap.clear();
            return;
        }

        tileMap.clear();

        if (centerLon == 0.0f && centerLat == 0.0f) {
            return;
        }

        int tileX = TileMath.toTileX(centerLat, zoom);
        int tileY = TileMath.toTileY(centerLon, zoom);
        int minTileX = getMinTileX();
        int maxTileX = getMaxTileX();
        int minTileY = getMinTileY();
        int maxTileY = getMaxTileY();

        if (visibleRectCache == null) {
            visibleRectCache = new Rect(minTileX, minTileY, maxTileX + 1, maxTileY + 1);
        } else {
            visibleRectCache.set(minTileX, minTileY, maxTileX + 1, maxTileY + 1);
        }

        // Keeps queued tiles in range and registers them in tileMap, then trims the shared cache
        // around the center, before any request is made.
        removeOffscreenTiles(visibleRectCache, zoom);
        PluginPoolMapTileServer loader = tileLoader;
        loader.tileCache.removeOutside(zoom, tileX, tileY, loader.busy);

        // Upscaled maps request at most four tiles each way from the center, a 9 by 9 block.
        if (scaleFactor > 1.0f) {
            if (tileY - minTileY > 4) {
                minTileY = tileY - 4;
            }
            if (maxTileY - tileY > 4) {
                maxTileY = tileY + 4;
            }
            if (tileX - minTileX > 4) {
                minTileX = tileX - 4;
            }
            if (maxTileX - tileX > 4) {
                maxTileX = tileX + 4;
            }
        }

        for (int x = minTileX; x <= maxTileX; x++) {
            for (int y = minTileY; y <= maxTileY; y++) {

                // Rows outside 0..2^zoom-1 do not exist, e.g. at zoom 3 only rows 0 to 7.
                if (y <= -1 || y >= (1 << zoom)) {
                    continue;
                }

                StringBuilder sb = this.keyBuilder;
                sb.setLength(0);

                // Wrap the column around the date line
                int wrappedX = x < 0 ? (1 << zoom) + x : x;
                // E.g. at zoom 3 column -1 becomes 7 and column 8 becomes 0.
                int worldSize = 1 << zoom;
                if (x >= worldSize) {
                    wrappedX = x - worldSize;
                }

                int dx = wrappedX - tileX;
                int dy = y - tileY;
                // Squared distance is the request priority, e.g. two columns right and one row
                // down gives 5.
                int distSq = (dy * dy) + (dx * dx);

                if (!visibleRect.contains(wrappedX, y)) {
                    continue;
                }

                // Skip tiles covered by the parent's detailed map
                if (parent.tileClipRect != null && !parent.parentKey.equals(packageName)) {
                    // When zoom differs from the parent's, coordinates are doubled to one level
                    // up, e.g. tile (100, 200) is checked as (200, 400).
                    if (zoom != parent.zoom) {
                        if (parent.tileClipRect.contains(wrappedX * 2, y * 2)) {
                            continue;
                        }
                    } else if (parent.tileClipRect.contains(wrappedX, y)) {
                        continue;
                    }
                }

                if (!tileMap.containsKey(new TileKey(zoom, wrappedX, y, false))) {
                    String tileName = sb.append(packageName).append('/')
                            .append(zoom).append('/')
                            .append(wrappedX)
                            .append('/').append(y)
                            .toString();
                    if (!pendingKeys.contains(tileName)) {
                        loadedKeys.add(tileName);
                        tileLoader.requestTile(parent, messenger, zoom, wrappedX, y, tileName, distSq);
                    }
                }
            }
        }

        // loadedKeys was cleared at the start, so an empty set means this pass requested nothing.
        if (loadedKeys.size() == 0) {
            PluginTileMap pluginTileMap = null;
            CopyOnWriteArrayList<PluginTileMap> childMaps = parent.children;
            Iterator<PluginTileMap> iterator = childMaps.iterator();
            while (iterator.hasNext()) {
                pluginTileMap = iterator.next();
                if (pluginTileMap.packageName.equals(packageName)) {
                    break;
                }
                pluginTileMap = null;
            }
            if (pluginTileMap != null) {
                childMaps.remove(pluginTileMap);
            }
        }
    }

    /**
     * Inserts before the first child with a larger maxZoom, so equal values go after existing
     * ones: with maxZooms 10 and 14, a new 12 lands between them and a new 14 after the old 14.
     */
    public final void insertChildSorted(PluginTileMap child) {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).maxZoom > child.maxZoom) {
                children.add(i, child);
                return;
            }
        }
        children.add(child);
    }

    @Override
    public final int getMapWidth() {
        return maxLat - (maxLat - minLat) / 2;
    }

    /**
     * True only when all four strict comparisons hold with the bounds in degrees: maxLon below
     * lat2, lat below minLon, maxLat above lon2 and lon above minLat; touching edges do not count.
     */
    public final boolean intersectsBounds(double lat, double lon, double lat2, double lon2) {
        if (maxLon / 1000000.0d < lat2) {
            if (lat < minLon / 1000000.0d) {
                if (maxLat / 1000000.0d > lon2) {
                    if (lon > minLat / 1000000.0d) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public final int getMapHeight() {
        return StringUtils.midpoint(minLon, maxLon, 2, maxLon);
    }

    public final boolean hasChildWithPackage(String packageName) {
        for (PluginTileMap child : children) {
            if (child.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final String getPackageKey() {
        return attribution;
    }

    /**
     * Reads {"maps":[...]}; each entry needs name, coordinates and downloaded or a JSONException
     * is thrown, while maxzoom and minzoom default to 20 and 2 and missing coordinates to 0. Only
     * downloaded maps are listed, and this map's zoom range is widened to cover them.
     */
    public final void parseMapList(String json, ArrayList<ViewBounds> list) throws JSONException {
        JSONArray maps = new JSONObject(json).getJSONArray("maps");
        for (int i = 0; i < maps.length(); i++) {
            JSONObject map = maps.getJSONObject(i);
            ViewBounds entry = new ViewBounds();
            entry.name = map.getString("name");
            entry.maxZoom = map.optInt("maxzoom", 20);
            entry.minZoom = map.optInt("minzoom", 2);
            JSONArray coordinates = map.getJSONArray("coordinates");
            // The RectF gets left c1, top c0, right c3 and bottom c2, while topLeft takes c0 and
            // c1 and bottomRight c2 and c3.
            entry.bounds.set((float) coordinates.optDouble(1, 0.0), (float) coordinates.optDouble(0, 0.0),
                    (float) coordinates.optDouble(3, 0.0), (float) coordinates.optDouble(2, 0.0));
            entry.topLeft = new GeoPoint(coordinates.optDouble(0, 0.0), coordinates.optDouble(1, 0.0));
            entry.bottomRight = new GeoPoint(coordinates.optDouble(2, 0.0), coordinates.optDouble(3, 0.0));
            if (map.getBoolean("downloaded")) {
                list.add(entry);
                if (maxZoom < entry.maxZoom) {
                    maxZoom = entry.maxZoom;
                }
                if (minZoom > entry.minZoom) {
                    minZoom = entry.minZoom;
                }
            }
        }
        // Candidates are built in reverse list order and go into subMaps, not children.
        // refreshChildren later picks from them.
        for (int i = list.size() - 1; i >= 0; i--) {
            ViewBounds entry = list.get(i);
            PluginTileMap child = new PluginTileMap(this, entry.name);
            // The loader has to be set before setPackageName, which purges it.
            child.tileLoader = tileLoader;
            child.setPackageName(entry.name);
            child.packagePath = entry.name;
            GeoPoint topLeft = entry.topLeft;
            int top = topLeft.latE6;
            child.maxLat = top;
            GeoPoint bottomRight = entry.bottomRight;
            int bottom = child.minLat = bottomRight.latE6;
            int right = child.minLon = bottomRight.lonE6;
            int left = topLeft.lonE6;
            child.maxLon = left;
            int minZ = child.minZoom = entry.minZoom;
            int maxZ = child.maxZoom = entry.maxZoom;
            // E.g. top 50000000 and bottom 40000000 give 45000000.
            child.boundsCenterX = top - (top - bottom) / 2;
            child.boundsCenterY = StringUtils.midpoint(right, left, 2, left);
            // Same minimum-zoom rule as loadPackageInfo, e.g. minzoom 1 with maxzoom 18 becomes 2.
            if (maxZ > 2 && minZ < 2) {
                child.minZoom = 2;
            }
            child.rectF.set(entry.bounds);
            subMaps.add(child);
        }
    }

    /**
     * Stores the fractional center tile and returns true only when the whole tile changes: moving
     * from 100.3 to 100.9 returns false, to 101.1 true, and only then are mapScale and
     * tileScaleRatio updated.
     */
    public final boolean updateZoomState() {
        tileFloatX = TileMath.toTileXFloat(centerLat, zoom);
        float tileY = TileMath.toTileYFloat(centerLon, zoom);
        tileFloatY = tileY;

        if (lastTileX == (int) tileFloatX && lastTileY == (int) tileY) {
            return false;
        }

        lastTileX = (int) tileFloatX;
        lastTileY = (int) tileY;
        mapScale = TileMath.toTileX(centerLat, zoom);
        tileScaleRatio = TileMath.toTileY(centerLon, zoom);
        return true;
    }

    @Override
    public final long getVersionCode() {
        return versionCode;
    }

    public final void setCenter(int x, int y) {
        int prevX = centerX;
        CopyOnWriteArrayList<PluginTileMap> childMaps = children;
        // Only a top-level map with children skips an unchanged center; child maps always go on.
        if (x == prevX && y == centerY && childMaps != null && childMaps.size() > 0) {
            return;
        }
        this.centerX = x;
        this.centerY = y;
        this.centerLon = (float) (x / 1000000.0d);
        this.centerLat = (float) (y / 1000000.0d);
        projection.setCenterAndZoom(x, y, zoom);

        if (childMaps != null) {
            int tx = TileMath.toTileX(centerLat, zoom);
            int ty = TileMath.toTileY(centerLon, zoom);
            // A refresh needs both the tile column and the tile row to differ from the last
            // refresh.
            if (isZoomed && tx != lastTileXState && ty != lastTileYState) {
                pendingZoom = refreshChildren(zoom);
                lastTileXState = tx;
                lastTileYState = ty;
            }

            for (PluginTileMap cObj : childMaps) {
                cObj.setZoom(zoom);
                cObj.setCenter(x, y);
            }
            return;
        }

        // A child requests only after updateZoomState reports a new center tile, with a view size,
        // tiles enabled, and at or above the parent's zoom.
        if (zoom != 0 && updateZoomState() && childMaps == null && (viewWidth != 0 || viewHeight != 0)
                && AFTrack.tilesEnabled) {
            if (zoom != 0 && zoom >= parent.zoom) {
                // Beyond the parent's zoom with scale above 4, the child drops everything instead
                // of requesting.
                if (zoom > parent.zoom && scaleFactor > 4.0f) {
                    tileQueue.clear();
                    loadedKeys.clear();
                    pendingKeys.clear();
                    tileMap.clear();
                    return;
                }

                loadedKeys.clear();
                tileMap.clear();

                if (centerLon == 0.0f && centerLat == 0.0f) {
                    return;
                }

                int tileX = TileMath.toTileX(centerLat, zoom);
                int tileY = TileMath.toTileY(centerLon, zoom);
                int minTileX = getMinTileX();
                int maxTileX = getMaxTileX();
                int minTileY = getMinTileY();
                int maxTileY = getMaxTileY();

                if (visibleRectCache == null) {
                    visibleRectCache = new Rect(minTileX, minTileY, maxTileX + 1, maxTileY + 1);
                } else {
                    visibleRectCache.set(minTileX, minTileY, maxTileX + 1, maxTileY + 1);
                }

                removeOffscreenTiles(visibleRectCache, zoom);
                PluginPoolMapTileServer loader = tileLoader;
                loader.tileCache.removeOutside(zoom, tileX, tileY, loader.busy);

                // Here the four-tile limit applies only when scaleFactor is below 1.
                if (scaleFactor < 1.0f) {
                    if (tileY - minTileY > 4) {
                        minTileY = tileY - 4;
                    }
                    if (maxTileY - tileY > 4) {
                        maxTileY = tileY + 4;
                    }
                    if (tileX - minTileX > 4) {
                        minTileX = tileX - 4;
                    }
                    if (maxTileX - tileX > 4) {
                        maxTileX = tileX + 4;
                    }
                }

                for (int column = minTileX; column <= maxTileX; column++) {
                    for (int row = minTileY; row <= maxTileY; row++) {

                        if (row <= -1 || row >= (1 << this.zoom)) {
                            continue;
                        }

                        StringBuilder sb = this.keyBuilder;
                        sb.setLength(0);

                        // Wrap the column around the date line
                        int wrappedX = column < 0 ? (1 << this.zoom) + column : column;
                        int worldSize = 1 << this.zoom;
                        if (column >= worldSize) {
                            wrappedX = column - worldSize;
                        }

                        if (visibleRect.contains(wrappedX, row) && !tileMap.containsKey(new TileKey(this.zoom, wrappedX, row, false))) {
                            String tileName = sb.append(this.packageName)
                                    .append('/')
                                    .append(this.zoom)
                                    .append('/')
                                    .append(wrappedX)
                                    .append('/')
                                    .append(row)
                                    .toString();
                            if (!pendingKeys.contains(tileName)) {
                                loadedKeys.add(tileName);
                                // Every request from this path gets priority 1.
                                tileLoader.requestTile(parent, messenger, this.zoom, wrappedX, row, tileName, 1);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final String getProviderName() {
        return "pkg";
    }

    /**
     * Copies title, path, bounds, zoom range and bounds center from MapInfo, with north and south
     * into maxLat and minLat and west and east into minLon and maxLon, then applies the same
     * minimum-zoom rule.
     */
    public final void applyPackageInfo(MapInfo mapInfo) {
        packageName = mapInfo.title;
        packagePath = mapInfo.path;
        maxLat = mapInfo.north;
        minLat = mapInfo.south;
        minLon = mapInfo.west;
        maxLon = mapInfo.east;
        minZoom = mapInfo.minZoom;
        maxZoom = mapInfo.maxZoom;
        boundsCenterX = mapInfo.offsetX;
        boundsCenterY = mapInfo.offsetY;
        if ((maxZoom > 2) && (minZoom < 2)) {
            minZoom = 2;
        }
    }

    @Override
    public final String getPackagePath() {
        return packagePath;
    }

    /**
     * Works on a copy taken under the list lock and removes out-of-range tiles under the lock
     * again; tiles of another zoom always go.
     */
    public final void removeOffscreenTiles(Rect rect, int zoom) {
        ArrayList<Tile> removals = new ArrayList<>();
        ArrayList<Tile> snapshot;
        synchronized (this.tileQueue) {
            snapshot = new ArrayList<>(this.tileQueue);
        }
        for (Tile tile : snapshot) {
            if (tile == null) {
                continue;
            }
            int x = tile.x;
            int y = tile.y;
            int left = rect.left;
            int worldSize = 1 << zoom;
            // Shift the tile column across the date line when the rect wraps
            if (left < 0 && x + 4 > worldSize) {
                // E.g. at zoom 3 with rect.left -2, a tile in column 6 (6 + 4 > 8) counts as
                // column -2 and stays in range.
                x -= worldSize;
            } else if (rect.right > worldSize && x - 4 < 0) {
                x += worldSize;
            }
            if (tile.zoom == zoom && x >= left
                    && (left >= worldSize ? worldSize + x : x) < rect.right
                    && y >= rect.top && y < rect.bottom) {
                // The tileMap key uses the shifted column.
                tileMap.put(new TileKey(zoom, x, y, false), tile);
                continue;
            }
            removals.add(tile);
        }
        if (removals.size() > 0) {
            synchronized (this.tileQueue) {
                this.tileQueue.removeAll(removals);
            }
        }
    }

    @Override
    public final GeoPoint getCenter() {
        return new GeoPoint(centerX, centerY);
    }

    @Override
    public final int getCenterX() {
        return centerX;
    }

    @Override
    public final int getCenterY() {
        return centerY;
    }

    @Override
    public final String getPackageName() {
        return packageName;
    }

    @Override
    public final int getMaxLat() {
        return maxLat;
    }

    @Override
    public final int getMinLon() {
        return minLon;
    }

    @Override
    public final int getMaxZoom() {
        return maxZoom;
    }

    @Override
    public final int getMinLat() {
        return minLat;
    }

    @Override
    public final int getMaxLon() {
        return maxLon;
    }

    @Override
    public final int getMinZoom() {
        return minZoom;
    }

    @Override
    public final MapProjection getTileCache() {
        return projection;
    }

    /**
     * No messenger is created and children and subMaps stay null. state is 1 once a matching
     * connection exists.
     */
    public PluginTileMap(Context context, String pkgName, String packageName, Handler handler, int mapScale) {
        new Paint();
        viewWidth = 256;
        viewHeight = 256;
        attribution = "";
        packagePath = "/data/local/tmp/None.osz";
        new Point(0, 0);
        tileSize = 256;
        new Point(0, 0);
        tileExtension = ".png";
        keyBuilder = new StringBuilder(30);
        loadedKeys = new HashSet<>();
        pendingKeys = new HashSet<>();
        state = 0;
        lastZoom = -1;
        zoomDelta = 0;
        pendingZoom = -1;
        lastTileXState = 0;
        lastTileYState = 0;
        this.context = context;
        new ArrayList<>();
        new ArrayList<>();
        this.projection = new TileProjection(zoom);

        this.pkgName = pkgName;
        this.packagePath = pkgName + "/" + packageName + ".pkg";
        this.packageName = packageName;
        this.parentKey = "";

        if (mapList == null) {
            mapList = new ArrayList();
        }

        for (MapPluginConnection connection : AFTrack.listenerList) {
            if (connection.clientId.equals(pkgName)) {
                this.packageInfo = connection;
                break;
            }
        }

        if (packageInfo == null) {
            return;
        }

        this.state = 1;
    }

    /**
     * Creates a child map for one plugin map with its own tileQueue, tileMap and visibleRect;
     * children and subMaps stay null, which makes the other methods treat it as a leaf. state is 1
     * at once and isRemoved copies the global hidden-maps flag.
     */
    public PluginTileMap(PluginTileMap parent, String packageName) {
        new Paint();
        viewWidth = 256;
        viewHeight = 256;
        attribution = "";
        packagePath = "/data/local/tmp/None.osz";
        new Point(0, 0);
        tileSize = 256;
        new Point(0, 0);
        tileExtension = ".png";
        keyBuilder = new StringBuilder(30);
        loadedKeys = new HashSet<>();
        pendingKeys = new HashSet<>();
        state = 0;
        lastZoom = -1;
        zoomDelta = 0;
        pendingZoom = -1;
        lastTileXState = 0;
        lastTileYState = 0;
        this.parent = parent;
        this.packageName = packageName;
        this.rectF = new RectF();
        new ArrayList<>();
        new ArrayList<>();
        this.projection = new TileProjection(zoom);

        if (tileQueue == null) {
            tileQueue = new ArrayList<>();
        }

        pendingKeys.clear();

        if (tileMap == null) {
            tileMap = new HashMap<>();
        }

        // The messenger wraps a TileMessageHandler built for this child.
        messenger = new Messenger(new TileMessageHandler(this));
        scaleFactor = 1.0f;
        visibleRect = new Rect();
        state = 1;
        this.isRemoved = AFTrack.pluginMapsHidden;
    }
}
