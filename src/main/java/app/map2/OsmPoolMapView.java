/*
 * Shows a tile map for one viewport by driving a shared MapView2 renderer, which sits in a static
 * MapManager slot picked by sourceMode. openFile picks a source type from the file extension, puts
 * a TileLoader first in the renderer's layer list, then copies bounds, zoom range and centre from
 * the matching MapInfo; openArchive reads them from a Manifest.txt inside a zip or osz instead.
 * setLocation and setZoom move the centre, recompute the centre tile and call loadVisibleTiles,
 * which drops tiles that left the range and requests the missing ones by "zoom/x/y" keys.
 * drawTiles paints the tiles list through renderTiles, then labels from the first layer, and some
 * changes to that list synchronize on the list itself.
 */
package app.map2;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Messenger;

import androidx.preference.PreferenceManager;

import app.chart.ChartDatabase;
import app.chart2.ChartHolder;
import app.chart2.LiteChartHolder;
import app.log.GeoPoint;
import app.log.Log2;
import app.display.PluginTileMap;
import app.display.RouteDisplayView;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.util.MapPositionUtil;
import app.handlers.TaskHandler;
import de.dortetia.aftrack.display.views.MapOverlay;
import app.map.TileView;
import app.map3.ZipSource;
import app.maps.MapHolder;
import app.maps.MultiMapHolder;
import app.mbtiles.MbTilesDatabase;
import app.tiles.EntryComparator;
import app.tiles3.KmzArchive;
import app.tilecache.DrawParams;
import app.tilecache.Tile;
import app.tilemap.TileMapView;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.NavDataManager;
import app.track.NvDataThread;
import app.ui.TrackHandler;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.views.MapViewport;

import map.projection.MapProjection;
import map.projection.TileProjection;

import util.StringUtils;
import util.TileMath;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;

public final class OsmPoolMapView extends MapViewport {
    /**
     * Centre in microdegrees as set by setLocation; latitude and longitude hold the same point in
     * float degrees, and renderTiles and the tile math use those.
     */
    public int latE6 = 0;
    public int lonE6 = 0;
    public int zoom = 13;
    public final Paint paint = new Paint();
    public int panX;
    public int panY;
    /**
     * Integer parts of the centre tile seen by the last updateTileOffsets call; updateTileOffsets
     * compares against them to tell whether the centre has moved into another tile.
     */
    public int lastTileX;
    public int lastTileY;
    /**
     * Fractional tile coordinates of the centre at the current zoom, written by updateTileOffsets;
     * loadVisibleTiles truncates them to centre its load range.
     */
    public float centerTileX;
    public float centerTileY;
    public String sourceName;
    public String attribution = "";
    public String filePath;
    public MapView2 tileManager;
    public int minLatE6;
    public int maxLonE6;
    public long lastLoadTime;
    public int minZoom;
    public int maxZoom;
    /**
     * renderTiles sorts tiles with EntryComparator only while this is false, then sets it to true.
     */
    public boolean sorted;
    public int tileSize;
    /**
     * Loaded Tile objects that renderTiles draws; loadVisibleTiles prunes it, and renderTiles
     * drops entries whose bitmap is missing or recycled.
     */
    public ArrayList tiles;
    public float latitude;
    public float longitude;
    public int minTileX;
    public int minTileY;
    public int maxTileX;
    public int maxTileY;
    /**
     * Integer tile of the centre, which renderTiles uses as the reference column and row when it
     * places every other tile.
     */
    public int tileX;
    public int tileY;
    /**
     * Maps DirectoryPickListener(zoom, x, y) keys to tiles already held at the current zoom.
     * loadVisibleTiles rebuilds it on each pass and requests no tile that it holds.
     */
    public HashMap tileIndex;
    /**
     * "zoom/x/y" keys of requested tiles. While it is not empty loadVisibleTiles returns at once,
     * so the methods that clear it are what allow a new load pass.
     */
    public HashSet requestedKeys;
    public HashSet pendingKeys;
    /**
     * Screen pixel where the world's pixel origin falls for the current centre; renderTiles
     * recomputes it on every draw from the canvas clip bounds.
     */
    public Point tileOrigin;
    public int poolIndex;
    public int viewWidth = 256;
    public int viewHeight = 256;
    /**
     * Paint alpha from 0 to 255 applied to every tile bitmap; 255 draws tiles opaque.
     */
    public int alpha;
    public final Handler handler;
    public int minLonE6;
    public int maxLatE6;
    /**
     * Last zoom that setZoom acted on. A request that clamps to this same value returns early and
     * keeps the loaded tiles.
     */
    public int currentZoom;
    public String title;
    /**
     * Projection that openFile, openArchive and setLocation centre; getMapScale reads its
     * metersPerPixel.
     */
    public final TileProjection mapState;
    public final Rect drawRect;
    /**
     * Load range in tile units, right and bottom exclusive, filled by loadVisibleTiles and used to
     * decide which tiles are kept.
     */
    public final Rect loadRect;
    public int pendingCount;
    public long fileModified;
    public int centerLatE6;
    public int centerLonE6;
    public ArrayList zoomLevels;
    /**
     * Reused buffer for building "zoom/x/y" keys. Each use resets its length first, so earlier
     * contents never leak into a key.
     */
    public final StringBuilder keyBuilder;
    /**
     * Scratch list of tiles to drop, collected during the pruning pass and then removed from tiles
     * in one step under the lock.
     */
    public final ArrayList tilesToRemove;
    public boolean autoMap;
    /**
     * 1 selects the secondary renderer slot and the current overlay MapInfo, 2 selects the
     * tertiary slot and the pool entry at poolIndex, and any other value selects the primary slot
     * and MapManager.currentMap.
     */
    public int sourceMode;

    /**
     * Takes sourceMode and poolIndex from the caller and builds empty tile collections. It then
     * binds to the MapView2 in the matching static MapManager slot, creating the renderer if the
     * slot is empty.
     */
    public OsmPoolMapView(Context context, int sourceMode, int poolIndex2, TaskHandler handler2) {
        this.poolIndex = -1;
        this.filePath = "/data/local/tmp/None.osz";
        this.tileSize = 256;
        new Point(0, 0);
        this.keyBuilder = new StringBuilder(30);
        this.autoMap = false;
        this.currentZoom = 0;
        this.sourceMode = 0;
        this.alpha = 255;
        this.title = "";
        this.tilesToRemove = new ArrayList<>();
        this.drawRect = new Rect();
        new Rect(0, 0, 256, 256);
        this.loadRect = new Rect();
        this.pendingCount = 0;
        this.handler = handler2;
        if (context.getClass().getName().equalsIgnoreCase("android.app.Application")) {
            this.sourceMode = 1;
        }
        if (context instanceof Application) {
            this.sourceMode = 1;
        }
        this.sourceMode = sourceMode;
        this.poolIndex = poolIndex2;
        this.sourceName = "None";
        this.mapState = new TileProjection(this.zoom);
        if (this.tiles == null) {
            this.tiles = new ArrayList<>();
        }
        if (this.requestedKeys == null) {
            this.requestedKeys = new HashSet<>();
        }
        if (this.pendingKeys == null) {
            this.pendingKeys = new HashSet<>();
        }
        if (this.tileIndex == null) {
            this.tileIndex = new HashMap<>();
        }
        TaskHandler taskHandler = new TaskHandler(this);
        new Messenger(taskHandler);
        // If the slot already holds a renderer, it is reused and its handler and Messenger are
        // pointed at this view's TaskHandler. Messages from the shared renderer therefore reach
        // the view built last.
        if (this.tileManager == null) {
            MapView2 manager;
            if (sourceMode == 1) {
                MapView2 overlay = MapManager.secondaryMapView;
                if (overlay == null) {
                    MapManager.secondaryMapView = new MapView2(context, true, taskHandler);
                } else {
                    overlay.handler = taskHandler;
                    overlay.messenger = null;
                    overlay.messenger = new Messenger(taskHandler);
                }
                manager = MapManager.secondaryMapView;
            } else if (sourceMode == 2) {
                MapView2 pool = MapManager.tertiaryMapView;
                if (pool == null) {
                    MapManager.tertiaryMapView = new MapView2(context, false, taskHandler);
                } else {
                    pool.handler = taskHandler;
                    pool.messenger = null;
                    pool.messenger = new Messenger(taskHandler);
                }
                manager = MapManager.tertiaryMapView;
            } else {
                MapView2 main = MapManager.primaryMapView;
                if (main == null) {
                    MapManager.primaryMapView = new MapView2(context, false, taskHandler);
                } else {
                    main.handler = taskHandler;
                    main.messenger = null;
                    main.messenger = new Messenger(taskHandler);
                }
                manager = MapManager.primaryMapView;
            }
            this.tileManager = manager;
        }
        // Only the primary view reads the "automap" preference, default true; the value is passed
        // on to every updateLayers call.
        if (sourceMode == 0) {
            this.autoMap = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("automap", true);
        }
    }

    /**
     * Gives the longitude of a tile column's west edge as x / 2^zoom * 360 - 180. At zoom 2,
     * column 1 gives -90, and column 4 gives 180, the east edge of the world.
     */
    public static double tileXToLongitude(int x, int zoom2) {
        double d2 = x;
        double pow = Math.pow(2.0d, zoom2);
        return d2 / pow * 360.0d - 180.0d;
    }

    @Override
    public double getMapScale() {
        return this.mapState.metersPerPixel;
    }

    @Override
    public float getDensity() {
        // Fixed density of 1.1; drawTiles divides the view size by the same 1.1 when it sizes the
        // label area.
        return 1.1F;
    }

    @Override
    public int getTileSize() {
        // Also refreshes the cached tileSize from the renderer, so loadVisibleTiles and
        // renderTiles then work with the renderer's tile size.
        return this.tileSize = this.tileManager.getTileSize();
    }

    /**
     * With no tiles, draws nothing and only starts a load pass. Otherwise it draws the tiles, then
     * labels from the first layer, using the first source that is set in the order mapsforge map,
     * multimap, chart. Exceptions are logged so that one failed frame does not end drawing,
     * including concurrent changes to a collection.
     */
    @Override
    public void drawTiles(Canvas canvas) {
        ArrayList tiles2 = this.tiles;
        boolean empty = tiles2.isEmpty();
        HashSet keys = this.requestedKeys;
        if (empty) {
            loadVisibleTiles();
            if (tiles2.isEmpty()) {
                keys.size();
            }
            return;
        }
        try {
            if (this.pendingCount != 0) {
                keys.size();
                keys.size();
                // Records how many tile requests are outstanding at this draw.
                this.pendingCount = keys.size();
            }
            canvas.save();
            renderTiles(canvas);
            MapView2 renderer = this.tileManager;
            double lat = this.latitude;
            double lon = this.longitude;
            byte zoomLevel = (byte) this.zoom;
            int width = this.viewWidth;
            int height = this.viewHeight;
            int offsetX = this.panX;
            int offsetY = this.panY;
            TileLoader layer = renderer.firstLayer();
            if (layer != null) {
                MapHolder mapsforge = layer.mapsforgeSource;
                if (mapsforge != null || layer.mapsforgeLegacy != null || layer.overlaySource != null) {
                    if (mapsforge != null) {
                        if (mapsforge.overlay != null && mapsforge.drawLabels) {
                            // Label area is the view size divided by 1.1, e.g. 512 by 512 becomes
                            // 465 by 465. The top-left point is shifted by the negated pan, so the
                            // labels move with the panned tiles.
                            Dimension dim = new Dimension((int) (width / 1.1F), (int) (height / 1.1F));
                            MapPosition mapPos = new MapPosition(new LatLong(lat, lon), zoomLevel);
                            int size = mapsforge.tileSize;
                            BoundingBox extent = MapPositionUtil.getBoundingBox(mapPos, dim, size);
                            org.mapsforge.core.model.Point tilePoint = MapPositionUtil.getTopLeftPoint(mapPos, dim, size).offset(-offsetX, -offsetY);
                            mapsforge.overlay.updateTiles(extent, zoomLevel, AndroidGraphicFactory.createGraphicContext(canvas), tilePoint);
                        }
                    } else {
                        MultiMapHolder multi = layer.mapsforgeLegacy;
                        if (multi != null) {
                            if (multi.overlay != null && multi.drawLabels) {
                                Dimension dim = new Dimension((int) (width / 1.1F), (int) (height / 1.1F));
                                MapPosition mapPos = new MapPosition(new LatLong(lat, lon), zoomLevel);
                                int size = multi.tileSize;
                                BoundingBox extent = MapPositionUtil.getBoundingBox(mapPos, dim, size);
                                org.mapsforge.core.model.Point tilePoint = MapPositionUtil.getTopLeftPoint(mapPos, dim, size).offset(-offsetX, -offsetY);
                                multi.overlay.updateTiles(extent, zoomLevel, AndroidGraphicFactory.createGraphicContext(canvas), tilePoint);
                            }
                        } else {
                            ChartHolder chart = layer.overlaySource;
                            if (chart != null && chart.labels != null && chart.extraLabels) {
                                Dimension dim = new Dimension((int) (width / 1.1F), (int) (height / 1.1F));
                                MapPosition mapPos = new MapPosition(new LatLong(lat, lon), zoomLevel);
                                int size = chart.tileSize;
                                BoundingBox extent = MapPositionUtil.getBoundingBox(mapPos, dim, size);
                                org.mapsforge.core.model.Point tilePoint = MapPositionUtil.getTopLeftPoint(mapPos, dim, size).offset(-offsetX, -offsetY);
                                chart.labels.updateTiles(extent, zoomLevel, AndroidGraphicFactory.createGraphicContext(canvas), tilePoint);
                            }
                        }
                    }
                }
            }
            canvas.restore();
            if (this.lastLoadTime != 0L) {
                keys.size();
            }
        } catch (ConcurrentModificationException e) {
            Log2.info("OSMapPoolMap", "draw tiles cme " + e.getLocalizedMessage());
        } catch (Exception e2) {
            Log2.info("OSMapPoolMap", "draw tiles " + e2.getLocalizedMessage());
        }
    }

    @Override
    public void clearMemory() {
        // Pauses the renderer and, below API 21, asks for a garbage collection; the tile lists are
        // left as they are.
        this.tileManager.pauseRendering();
        if (Build.VERSION.SDK_INT < 21) {
            System.gc();
        }
    }

    @Override
    public void setCenterE6(int latE62, int lonE62) {
        setLocation(latE62, lonE62);
    }

    @Override
    public void setCenterPoint(GeoPoint center) {
        setLocation(center.latE6, center.lonE6);
    }

    /**
     * Returns false when the path or the MapInfo for this sourceMode is null, or when the
     * extension is not handled. For each handled type, a loader whose mapDesc equals the path is
     * reused, otherwise a new one is built. Either way it is put at index 0 of the layer list,
     * with topLayerIndex set to 1.
     */
    @Override
    public boolean openFile(String path) {
        int result;
        this.filePath = path;
        MapInfo server = this.sourceMode == 1 ? MapManager.getCurrentOverlay() : this.sourceMode == 2 ? MapManager.getMapAt(this.poolIndex) : MapManager.currentMap;
        MapView2 renderer = this.tileManager;
        renderer.pendingTheme = "";
        if (path == null || server == null) {
            result = -1;
        } else {
            if (path.startsWith("content:")) {
                path.endsWith(".multimap");
            }
            TileLoader loader = null;
            // Extension is the text after the last dot, e.g. "maps/a.mbtiles" gives "mbtiles"; a
            // path without a dot gives the whole path.
            String type = path.substring(path.lastIndexOf('.') + 1);
            // Cleared here so that only the mapsforge map and multimap branches publish a list of
            // map files; other types leave it null.
            MapManager.extensions = null;
            renderer.pendingName = type;
            result = 0;
            if (type.equalsIgnoreCase("osz")) {
                // Removing the found loader and adding it again at 0 moves an already open source
                // to the front without opening it a second time.
                Iterator it = renderer.layers.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    TileLoader entry = (TileLoader) it.next();
                    if (entry.mapDesc.equals(path)) {
                        loader = entry;
                        break;
                    }
                }
                if (loader != null) {
                    renderer.layers.remove(loader);
                } else {
                    loader = new TileLoader();
                    loader.vectorMap = new ZipSource(renderer.handler, path);
                    loader.setMapInfo(server);
                }
                renderer.layers.add(0, loader);
                renderer.lastLayerName = loader.mapName;
                renderer.topLayerIndex = 1;
            } else if (type.equalsIgnoreCase("zip")) {
                Iterator it2 = renderer.layers.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    TileLoader entry2 = (TileLoader) it2.next();
                    if (entry2.mapDesc.equals(path)) {
                        loader = entry2;
                        break;
                    }
                }
                if (loader != null) {
                    renderer.layers.remove(loader);
                } else {
                    loader = new TileLoader();
                    loader.fileSource = new TileMapView(path);
                    loader.setMapInfo(server);
                }
                renderer.layers.add(0, loader);
                renderer.lastLayerName = loader.mapName;
                renderer.topLayerIndex = 1;
            } else if (type.equalsIgnoreCase("pkg")) {
                Iterator it3 = renderer.layers.iterator();
                while (true) {
                    if (!it3.hasNext()) {
                        break;
                    }
                    TileLoader entry3 = (TileLoader) it3.next();
                    if (entry3.mapDesc.equals(path)) {
                        loader = entry3;
                        break;
                    }
                }
                if (loader != null) {
                    renderer.layers.remove(loader);
                } else {
                    loader = new TileLoader();
                    // The path has the form package/name.pkg: "p.q/world.pkg" gives package "p.q"
                    // and name "world". If that package is not installed, openFile returns false
                    // and the layer list stays unchanged.
                    int endIdx = path.indexOf('/');
                    String pkgName = path.substring(0, endIdx);
                    String shortName = path.substring(endIdx + 1, path.indexOf(".pkg"));
                    Context packageContext;
                    try {
                        packageContext = AFTrack.getAppContext().createPackageContext(pkgName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        return false;
                    }
                    loader.remoteSource = new PluginTileMap(packageContext, pkgName, shortName, renderer.handler, 0);
                    loader.setMapInfo(server);
                }
                renderer.layers.add(0, loader);
                renderer.lastLayerName = loader.mapName;
                renderer.topLayerIndex = 1;
            } else if (type.equalsIgnoreCase("ochart")) {
                Iterator it4 = renderer.layers.iterator();
                while (true) {
                    if (!it4.hasNext()) {
                        break;
                    }
                    TileLoader entry4 = (TileLoader) it4.next();
                    if (entry4.mapDesc.equals(path)) {
                        loader = entry4;
                        break;
                    }
                }
                if (loader != null) {
                    renderer.layers.remove(loader);
                } else {
                    loader = new TileLoader();
                    loader.fallbackSource = new RouteDisplayView(path);
                    loader.setMapInfo(server);
                }
                renderer.layers.add(0, loader);
                renderer.lastLayerName = loader.mapName;
                renderer.topLayerIndex = 1;
            } else if (type.equalsIgnoreCase("mapset")) {
                Iterator it5 = renderer.layers.iterator();
                while (true) {
                    if (!it5.hasNext()) {
                        break;
                    }
                    TileLoader entry5 = (TileLoader) it5.next();
                    if (entry5.mapDesc.equals(path)) {
                        loader = entry5;
                        break;
                    }
                }
                if (loader != null) {
                    renderer.layers.remove(loader);
                } else {
                    loader = new TileLoader();
                    loader.compositeSource = new TileView(path, server.offsetX, renderer.handler);
                    loader.setMapInfo(server);
                }
                renderer.layers.add(0, loader);
                renderer.lastLayerName = loader.mapName;
                renderer.topLayerIndex = 1;
            } else if (type.equalsIgnoreCase("mbtiles")) {
                Iterator it6 = renderer.layers.iterator();
                while (true) {
                    if (!it6.hasNext()) {
                        break;
                    }
                    TileLoader entry6 = (TileLoader) it6.next();
                    if (entry6.mapDesc.equals(path)) {
                        loader = entry6;
                        break;
                    }
                }
                if (loader != null) {
                    renderer.layers.remove(loader);
                } else {
                    loader = new TileLoader();
                    MbTilesDatabase db = new MbTilesDatabase(renderer.handler, path);
                    db.open(false);
                    loader.mbTilesSource = db;
                    loader.setMapInfo(server);
                }
                renderer.layers.add(0, loader);
                renderer.lastLayerName = loader.mapName;
                renderer.topLayerIndex = 1;
            } else if (type.equalsIgnoreCase("sqlitedb")) {
                Iterator it7 = renderer.layers.iterator();
                while (true) {
                    if (!it7.hasNext()) {
                        break;
                    }
                    TileLoader entry7 = (TileLoader) it7.next();
                    if (entry7.mapDesc.equals(path)) {
                        loader = entry7;
                        break;
                    }
                }
                if (loader != null) {
                    renderer.layers.remove(loader);
                } else {
                    loader = new TileLoader();
                    KmzArchive kmz = new KmzArchive(renderer.handler, path);
                    kmz.openDatabase();
                    loader.sqliteSource = kmz;
                    loader.setMapInfo(server);
                }
                renderer.layers.add(0, loader);
                renderer.lastLayerName = loader.mapName;
                renderer.topLayerIndex = 1;
            } else if (type.equalsIgnoreCase("map")) {
                Iterator it8 = renderer.layers.iterator();
                while (true) {
                    if (!it8.hasNext()) {
                        break;
                    }
                    TileLoader entry8 = (TileLoader) it8.next();
                    if (entry8.mapDesc.equals(path)) {
                        loader = entry8;
                        break;
                    }
                }
                if (loader != null) {
                    renderer.layers.remove(loader);
                } else {
                    loader = new TileLoader();
                    // The map shares the renderer's tile cache. If loadMap leaves mapReader null,
                    // openFile returns false before the loader reaches the layer list.
                    MapHolder mapsforge = new MapHolder(renderer.handler, path);
                    mapsforge.tileCache = renderer.tileCache;
                    mapsforge.loadMap();
                    if (mapsforge.mapReader == null) {
                        return false;
                    }
                    loader.hasCallback = true;
                    loader.mapsforgeSource = mapsforge;
                    try {
                        // For map files, offsetY and tileWidth of the MapInfo carry the centre
                        // latitude and longitude in microdegrees; the success block below copies
                        // them into centerLatE6 and centerLonE6.
                        LatLong c = mapsforge.mapInfo.startPosition;
                        server.offsetY = (int) (c.latitude * 1000000.0d);
                        server.tileWidth = (int) (c.longitude * 1000000.0d);
                    } catch (Exception e2) {
                        // no center stored: use the middle of the bounding box
                        try {
                            BoundingBox extent = mapsforge.mapInfo.boundingBox;
                            // A latitude range of 47.5 to 48.5 gives 48.5 - 0.5 = 48.0, stored as
                            // 48000000.
                            server.offsetY = (int) ((extent.maxLatitude - ((extent.maxLatitude - extent.minLatitude) / 2.0d)) * 1000000.0d);
                            server.tileWidth = (int) ((((extent.maxLongitude - extent.minLongitude) / 2.0d) + extent.minLongitude) * 1000000.0d);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                    loader.setMapInfo(server);
                }
                renderer.layers.add(0, loader);
                // Publishes the map's files through MapManager.extensions; it is read from the
                // loader at the front, so a reused loader publishes its own list.
                MapManager.extensions = loader.mapsforgeSource.mapFiles;
                renderer.lastLayerName = loader.mapName;
                renderer.topLayerIndex = 1;
                System.currentTimeMillis();
                // Theme is applied after the loader is at the front, so the theme applies to the
                // map just opened.
                renderer.applyTheme();
            } else if (type.equalsIgnoreCase("multimap")) {
                Iterator it9 = renderer.layers.iterator();
                while (true) {
                    if (!it9.hasNext()) {
                        break;
                    }
                    TileLoader entry9 = (TileLoader) it9.next();
                    if (entry9.mapDesc.equals(path)) {
                        loader = entry9;
                        break;
                    }
                }
                if (loader != null) {
                    renderer.layers.remove(loader);
                } else {
                    loader = new TileLoader();
                    MultiMapHolder multi = new MultiMapHolder(renderer.handler, path);
                    multi.tileCache = renderer.tileCache;
                    multi.loadMaps();
                    loader.hasCallback = true;
                    loader.mapsforgeLegacy = multi;
                    try {
                        LatLong c2 = multi.mapInfo.startPosition;
                        server.offsetY = (int) (c2.latitude * 1000000.0d);
                        server.tileWidth = (int) (c2.longitude * 1000000.0d);
                    } catch (Exception e4) {
                        // no center stored: use the middle of the bounding box
                        try {
                            BoundingBox extent2 = multi.multiMap.boundingBox();
                            server.offsetY = (int) ((extent2.maxLatitude - ((extent2.maxLatitude - extent2.minLatitude) / 2.0d)) * 1000000.0d);
                            server.tileWidth = (int) ((((extent2.maxLongitude - extent2.minLongitude) / 2.0d) + extent2.minLongitude) * 1000000.0d);
                        } catch (Exception e5) {
                            e5.printStackTrace();
                        }
                    }
                    loader.setMapInfo(server);
                }
                renderer.layers.add(0, loader);
                MapManager.extensions = loader.mapsforgeLegacy.mapFiles;
                renderer.lastLayerName = loader.mapName;
                renderer.topLayerIndex = 1;
                renderer.applyTheme();
            } else if (path.contains("/v.") && type.equalsIgnoreCase("x57db")) {
                Iterator it10 = renderer.layers.iterator();
                while (true) {
                    if (!it10.hasNext()) {
                        break;
                    }
                    TileLoader entry10 = (TileLoader) it10.next();
                    if (entry10.mapDesc.equals(path)) {
                        loader = entry10;
                        break;
                    }
                }
                if (loader != null) {
                    renderer.layers.remove(loader);
                }
                MapManager.removeMap(server.id);
                result = -1;
            } else if (type.equalsIgnoreCase("000") || type.equalsIgnoreCase("031")) {
                Iterator it11 = renderer.layers.iterator();
                while (true) {
                    if (!it11.hasNext()) {
                        break;
                    }
                    TileLoader entry11 = (TileLoader) it11.next();
                    if (entry11.mapDesc.equals(path)) {
                        loader = entry11;
                        break;
                    }
                }
                if (loader != null) {
                    renderer.layers.remove(loader);
                } else {
                    loader = new TileLoader();
                    ChartHolder vector = new ChartHolder(path, renderer.handler);
                    vector.init();
                    renderer.pendingTheme = vector.getDepthUnitLabel();
                    loader.hasCallback = true;
                    loader.overlaySource = vector;
                    loader.setMapInfo(server);
                }
                renderer.pendingTheme = loader.overlaySource != null ? loader.overlaySource.getDepthUnitLabel() : "";
                renderer.layers.add(0, loader);
                renderer.lastLayerName = loader.mapName;
                // The chart's map style is updated before applyS57Theme runs.
                loader.overlaySource.updateMapStyle();
                renderer.topLayerIndex = 1;
                renderer.applyS57Theme();
            } else if (type.equalsIgnoreCase("s57map")) {
                Iterator it12 = renderer.layers.iterator();
                while (true) {
                    if (!it12.hasNext()) {
                        break;
                    }
                    TileLoader entry12 = (TileLoader) it12.next();
                    if (entry12.mapDesc.equals(path)) {
                        loader = entry12;
                        break;
                    }
                }
                if (loader != null) {
                    renderer.layers.remove(loader);
                } else {
                    loader = new TileLoader();
                    // Any cache of the lite chart is purged before open, so the chart starts from
                    // an empty cache; its style becomes pendingTheme.
                    LiteChartHolder lite = new LiteChartHolder(renderer.handler, path);
                    if (lite.cache != null) {
                        lite.cache.purge();
                    }
                    lite.open();
                    renderer.pendingTheme = lite.style;
                    loader.hasCallback = true;
                    loader.overlayAlt = lite;
                    loader.setMapInfo(server);
                }
                renderer.layers.add(0, loader);
                renderer.lastLayerName = loader.mapName;
                renderer.topLayerIndex = 1;
                renderer.applyS57Theme();
            } else if (type.equalsIgnoreCase("navipack")) {
                Iterator it13 = renderer.layers.iterator();
                while (true) {
                    if (!it13.hasNext()) {
                        break;
                    }
                    TileLoader entry13 = (TileLoader) it13.next();
                    if (entry13.mapDesc.equals(path)) {
                        loader = entry13;
                        break;
                    }
                }
                if (loader != null) {
                    renderer.layers.remove(loader);
                } else {
                    loader = new TileLoader();
                    ChartDatabase db2 = new ChartDatabase(renderer.handler, path);
                    db2.open(false);
                    loader.pngSource = db2;
                    loader.setMapInfo(server);
                }
                // Nav data is marked not loaded and a new NvDataThread is started on every open,
                // even when the loader is reused. loadVisibleTiles uses the "navipack" pendingName
                // to also request parent tiles.
                NavDataManager.loaded = false;
                new NvDataThread(path, new TrackHandler(2)).start();
                renderer.layers.add(0, loader);
                renderer.lastLayerName = loader.mapName;
                renderer.topLayerIndex = 1;
            } else {
                // Unknown extensions leave the layer list as it is and make openFile return false.
                result = -1;
            }
        }
        // On success the bounds, zoom range and centre come from the active map entry and the
        // projection is centred there at maxZoom; currentZoom stays, so the next setZoom renews the
        // tile offsets and layers. Clearing both key sets lets the next draw request tiles for the
        // new source.
        if (result != -1) {
            this.sourceName = renderer.lastLayerName;
            MapInfo active = this.sourceMode == 0 ? MapManager.currentMap : this.sourceMode == 1 ? MapManager.getCurrentOverlay() : this.sourceMode == 2 ? MapManager.getMapAt(this.poolIndex) : null;
            if (active != null) {
                this.minZoom = active.minZoom;
                int i = active.maxZoom;
                this.maxZoom = i;
                this.minLatE6 = active.east;
                this.minLonE6 = active.west;
                this.maxLatE6 = active.south;
                this.maxLonE6 = active.north;
                this.centerLatE6 = active.offsetY;
                this.centerLonE6 = active.tileWidth;
                this.sourceName = active.title;
                this.attribution = active.description;
            }
            // Renderer tile size is given to the projection before it is centred at maxZoom.
            this.mapState.tileSize = this.tileManager.getTileSize();
            this.mapState.setCenterAndZoom(this.centerLatE6, this.centerLonE6, this.maxZoom);
            this.pendingKeys.clear();
            this.requestedKeys.clear();
            return true;
        }
        return false;
    }

    @Override
    public void setMapName(String name) {
        this.sourceName = name;
    }

    /**
     * Reads the current map but changes nothing.
     */
    @Override
    public void onSourceChanged(DrawParams params) {
        MapInfo info = MapManager.currentMap;
    }

    @Override
    public void setPan(int panX2, int panY2) {
        this.panX = panX2;
        this.panY = panY2;
    }

    @Override
    public void setAlpha(int a) {
        this.alpha = a;
    }

    /**
     * Stores the view as a square with the larger side, e.g. 720 by 1280 becomes 1280 by 1280, so
     * loadVisibleTiles covers 1280 pixels in both directions. Tiles and requests are dropped only
     * when the width is not zero and that larger side changed. The overlay is given the real,
     * unsquared size.
     */
    @Override
    public void setViewSize(int width, int height) {
        if (width != 0 && Math.max(width, height) != this.viewWidth) {
            synchronized (this.tiles) {
                TileLoader source = this.tileManager.firstLayer();
                if (source != null) {
                    MapOverlay overlay = source.overlayCallback;
                    if (overlay != null) {
                        overlay.setSize(width, height);
                    }
                }
                this.requestedKeys.clear();
                this.tiles.clear();
            }
        }
        this.viewWidth = width;
        this.viewHeight = height;
        this.viewHeight = this.viewWidth = Math.max(width, height);
        TileLoader source2 = this.tileManager.firstLayer();
        if (source2 != null) {
            MapOverlay overlay2 = source2.overlayCallback;
            if (overlay2 != null) {
                overlay2.setSize(width, height);
            }
        }
    }

    @Override
    public int setZoom(int newZoom) {
        // Clamps into minZoom..maxZoom: with range 5..15 a request for 18 becomes 15. zoom is
        // stored before the early return, so it holds the clamped value even when nothing else
        // changes.
        int newZoom2 = Math.max(this.minZoom, Math.min(this.maxZoom, newZoom));
        this.zoom = newZoom2;
        int previousZoom = this.currentZoom;
        if (newZoom2 == previousZoom) {
            return newZoom2;
        }
        // Only a real change of zoom gets here: queued and outstanding requests are dropped,
        // rendering pauses, and the overlay gets the new zoom.
        this.currentZoom = newZoom2;
        this.requestedKeys.clear();
        this.pendingKeys.clear();
        MapView2 renderer = this.tileManager;
        renderer.clearQueue();
        renderer.pauseRendering();
        int activeZoom = this.zoom;
        TileLoader layer = renderer.firstLayer();
        if (layer != null) {
            MapOverlay overlay = layer.overlayCallback;
            if (overlay != null) {
                overlay.setZoom(activeZoom);
            }
        }
        // Recomputes the fractional centre tile for the new zoom, e.g. column 100.4 at zoom 10
        // becomes 200.8 at zoom 11.
        updateTileOffsets();
        if (this.sourceMode == 0) {
            renderer.updateLayers(this.latE6, this.lonE6, this.zoom, this.autoMap);
        }
        // Emptying tiles makes the next drawTiles start a fresh load pass for the new zoom.
        this.tiles.clear();
        return this.zoom;
    }

    /**
     * Drops every tile, key and cached tile-math value, then reapplies a theme and refreshes the
     * layers whatever the sourceMode is. Name and title are copied back from the renderer
     * afterwards, so title takes whatever pendingTheme holds after the theme was applied.
     */
    @Override
    public void reload() {
        this.tileIndex.clear();
        this.requestedKeys.clear();
        this.tileManager.pauseRendering();
        this.tileManager.runCleanup();
        synchronized (this.tiles) {
            this.tiles.clear();
        }
        MapView2 renderer = this.tileManager;
        new Thread(new DockClickListener(2)).start();
        TileMath.clearCache();
        renderer.themeName = "";
        renderer.pendingTheme = null;
        // The theme follows the last opened type. Names ending in "map" (map, multimap), except
        // s57map, use applyTheme; all others use the S57 theme.
        if (renderer.pendingName.endsWith("map") && !renderer.pendingName.equalsIgnoreCase("s57map")) {
            renderer.applyTheme();
        } else {
            renderer.applyS57Theme();
        }
        this.tileManager.updateLayers(this.latE6, this.lonE6, this.zoom, this.autoMap);
        MapView2 current = this.tileManager;
        this.sourceName = current.lastLayerName;
        this.title = current.pendingTheme;
    }

    /**
     * Draws in canvas units scaled by scaleFactor and divides the scale back out at the end, so
     * later drawing on the same canvas is not scaled.
     */
    public void renderTiles(Canvas canvas) {
        float scale = this.scaleFactor;
        canvas.scale(scale, scale);
        Point origin = this.tileOrigin;
        int drawn = 0;
        if (origin == null) {
            origin = new Point(0, 0);
        }
        Rect clipBounds = canvas.getClipBounds();
        int right = clipBounds.right;
        int left = clipBounds.left;
        int centerX = StringUtils.midpoint(right, left, 2, left);
        int bottom = clipBounds.bottom;
        int top = clipBounds.top;
        int centerY = StringUtils.midpoint(bottom, top, 2, top);
        // Origin is set so that the pixel of the current longitude and latitude at this zoom lands
        // on centerX and centerY, which are derived from the clip bounds.
        origin.set(centerX - TileMath.toPixelX(this.longitude, this.zoom, this.tileSize), centerY - TileMath.toPixelY(this.latitude, this.zoom, this.tileSize));
        this.tileOrigin = origin;
        this.tilesToRemove.clear();
        if (!this.sorted) {
            synchronized (this.tiles) {
                Collections.sort(this.tiles, new EntryComparator(3, this));
                this.sorted = true;
            }
        }
        ListIterator tileIter = this.tiles.listIterator();
        while (tileIter.hasNext()) {
            Tile entry = (Tile) tileIter.next();
            if (entry != null) {
                Bitmap bmp = entry.bitmap;
                if (bmp == null) {
                    Log2.info("AFTrack", "Ignoring Tile, no Bitmap " + entry.sourceName);
                } else if (bmp.isRecycled()) {
                    int sdk = Build.VERSION.SDK_INT;
                    Log2.info("AFTrack", "Ignoring Tile, recycled Bitmap ");
                    if (sdk < 21) {
                        System.gc();
                    }
                } else {
                    int tileWidth = this.tileSize;
                    int drawTileX = entry.x;
                    int drawTileY = entry.y;
                    int tileZoom = this.zoom;
                    // Example: a zoom 12 tile drawn at zoom 11 gives ratio 2^20 / 2^19 = 2, so x
                    // 100 becomes 50 and width 128. A zoom 10 tile gives ratio 0.5, so x 50
                    // becomes 100 and width 512.
                    if (entry.zoom != tileZoom) {
                        // tile of another zoom level: scale it to the current one
                        double scaleZoom = Math.pow(2.0d, tileZoom + 8);
                        double tileRatio = Math.pow(2.0d, entry.zoom + 8) / scaleZoom;
                        drawTileX = (int) Math.floor(((double) entry.x) / tileRatio);
                        drawTileY = (int) Math.floor(((double) entry.y) / tileRatio);
                        tileWidth = (int) Math.ceil(256.0d / tileRatio);
                    }
                    int x = this.panX + this.tileOrigin.x;
                    // Column offset comes from the longitude difference wrapped into -180 to 180,
                    // so a tile across the date line sits beside the centre tile. At zoom 2,
                    // centre column 3 and tile column 0 give -270, wrapped to 90, and 4 * 0.75 - 2
                    // = 1 column to the right.
                    double longitudeLeft = tileXToLongitude(this.tileX, this.zoom);
                    double diff = tileXToLongitude(drawTileX, this.zoom) - longitudeLeft;
                    if (diff < -180.0d) {
                        diff += 360.0d;
                    }
                    if (diff > 180.0d) {
                        diff -= 360.0d;
                    }
                    int column = (int) (Math.pow(2.0d, this.zoom) * ((diff + 180.0d) / 360.0d) - Math.pow(2.0d, this.zoom) * 0.5d);
                    int size = this.tileSize;
                    int x2 = column * size + x;
                    int y = this.panY + this.tileOrigin.y;
                    // Rows are not wrapped: the vertical offset is the plain row difference from
                    // tileY times tileSize.
                    int y2 = (drawTileY - this.tileY) * size + y;
                    Paint tilePaint = this.paint;
                    tilePaint.setAlpha(this.alpha);
                    Rect rect = this.drawRect;
                    rect.set(x2, y2, x2 + tileWidth, tileWidth + y2);
                    canvas.drawBitmap(bmp, null, rect, tilePaint);
                    drawn = 1;
                }
            }
            if (drawn == 0) {
                // not drawable: request it again and drop it from the list
                this.requestedKeys.add(entry.sourceName);
                this.tileManager.requestTile(this.zoom, entry.x, entry.sourceName, entry.y, entry.refCount);
                tileIter.remove();
            }
            drawn = 0;
        }
        float scaleRestore = 1.0f / this.scaleFactor;
        canvas.scale(scaleRestore, scaleRestore);
    }

    /**
     * tileXY[0] is the row and tileXY[1] the column. Latitude is the inverse Web Mercator
     * atan(sinh(pi - 2 pi row / 2^zoom)) in degrees. At zoom 1, row 1 gives latitude 0 and column
     * 1 gives longitude 0. The Point holds longitude in x and latitude in y, both in microdegrees.
     */
    public Point tileToPoint(int tileXY[], int zoom2) {
        Point P = new Point();
        double row = tileXY[0];
        double LatN = 3.141592653589793d - row * 6.283185307179586d / Math.pow(2.0d, zoom2);
        double lat = Math.atan((Math.exp(LatN) - Math.exp(-LatN)) * 0.5d) * 57.29577951308232d;
        P.set((int) (tileXToLongitude(tileXY[1], zoom2) * 1000000.0d), (int) (lat * 1000000.0d));
        return P;
    }

    /**
     * Returns early when the view has no size, the app is not resumed, the zoom is 0, or there are
     * no layers. It also returns when a batch of requests is still outstanding. If the first layer
     * is not available it only asks the renderer to update its layers.
     */
    public void loadVisibleTiles() {
        if (this.viewWidth == 0 && this.viewHeight == 0) {
            return;
        }
        if (!AFTrack.resumed) {
            return;
        }
        if (this.zoom == 0) {
            return;
        }
        if (!(this.tileManager.layers.size() > 0)) {
            return;
        }
        ArrayList layers = this.tileManager.layers;
        if (layers == null || layers.get(0) == null || !((TileLoader) layers.get(0)).isAvailable()) {
            this.tileManager.updateLayers(this.latE6, this.lonE6, this.zoom, this.autoMap);
            return;
        }
        if (this.requestedKeys.size() > 0) {
            return;
        }
        this.lastLoadTime = System.currentTimeMillis();
        this.tileManager.pauseRendering();
        this.tileIndex.clear();
        this.requestedKeys.clear();
        this.pendingKeys.clear();
        int tileX2 = TileMath.toTileX(this.longitude, this.zoom);
        int tileY2 = TileMath.toTileY(this.latitude, this.zoom);
        int centerColumn = (int) this.centerTileX;
        // Range is the centre tile plus half the view in tiles, plus one margin tile. A 1280 pixel
        // view with 256 pixel tiles gives 1280/2/256 = 2, so centre column 100 covers columns 97
        // to 103.
        int halfWidth = this.viewWidth / 2 / this.tileSize;
        int minX = centerColumn - halfWidth - 1;
        int maxX = halfWidth + centerColumn + 1;
        int centerRow = (int) this.centerTileY;
        int halfHeight = this.viewHeight / 2 / this.tileSize;
        int minY = centerRow - halfHeight - 1;
        int maxY = halfHeight + centerRow + 1;
        // When scaleFactor is below 1, the range is cut to at most 4 tiles on each side of the
        // tile holding the current position.
        if (this.scaleFactor < 1.0f) {
            if (tileY2 - minY > 4) {
                minY = tileY2 - 4;
            }
            if (maxY - tileY2 > 4) {
                maxY = tileY2 + 4;
            }
            if (tileX2 - minX > 4) {
                minX = tileX2 - 4;
            }
            if (maxX - tileX2 > 4) {
                maxX = tileX2 + 4;
            }
        }
        this.loadRect.set(minX, minY, maxX + 1, maxY + 1);
        Rect rect = this.loadRect;
        int zoom2 = this.zoom;
        double scale = Math.pow(2.0d, zoom2 + 8);
        this.tilesToRemove.clear();
        ArrayList copy;
        synchronized (this.tiles) {
            // Works on a copy taken under the lock, so the pruning loop does not iterate the
            // shared list itself.
            copy = new ArrayList<>(this.tiles);
        }
        for (Tile entry : (ArrayList<Tile>) copy) {
            if (entry == null) {
                continue;
            }
            int tileX3 = entry.x;
            int tileY3 = entry.y;
            int left = rect.left;
            // wrap columns around the date line
            if (left < 0 && tileX3 + 4 > (1 << zoom2)) {
                tileX3 -= 1 << zoom2;
            } else if (rect.right > (1 << zoom2) && tileX3 - 4 < 0) {
                tileX3 += 1 << zoom2;
            }
            // Same-zoom tiles inside the range are kept and indexed, so they are not requested
            // again. Tiles of another zoom are kept while their scaled position is inside the
            // range, but they are not indexed, so their area is still requested.
            if (entry.zoom == zoom2) {
                int worldSize = 1 << zoom2;
                if (tileX3 >= left && (left >= worldSize ? worldSize + tileX3 : tileX3) < rect.right && tileY3 >= rect.top && tileY3 < rect.bottom) {
                    this.tileIndex.put(new DirectoryPickListener(zoom2, tileX3, tileY3), entry);
                    continue;
                }
            } else {
                double tileRatio = Math.pow(2.0d, entry.zoom + 8) / scale;
                int dstX = (int) Math.floor(((double) entry.x) / tileRatio);
                int dstY = (int) Math.floor(((double) entry.y) / tileRatio);
                int scaledLeft = rect.left;
                if (dstX >= scaledLeft) {
                    int worldSize = 1 << zoom2;
                    if (scaledLeft >= worldSize) {
                        dstX += worldSize;
                    }
                    if (dstX < rect.right && dstY >= rect.top && dstY < rect.bottom) {
                        continue;
                    }
                }
            }
            this.tilesToRemove.add(entry);
        }
        if (this.tilesToRemove.size() > 0) {
            synchronized (this.tiles) {
                this.tiles.removeAll(this.tilesToRemove);
                this.tilesToRemove.clear();
            }
        }
        for (int row = minY; row <= maxY; row++) {
            for (int column = minX; column <= maxX; column++) {
                // Rows outside 0 to 2^zoom - 1 are skipped, and columns wrap: at zoom 3, column -1
                // becomes 7 and column 8 becomes 0.
                if (row > -1 && row < 1 << this.zoom) {
                    this.keyBuilder.setLength(0);
                    int wrappedX = column < 0 ? (1 << this.zoom) + column : column;
                    int rowZoom = this.zoom;
                    int worldSize = 1 << rowZoom;
                    if (column >= worldSize) {
                        wrappedX = column - worldSize;
                    }
                    int dx = wrappedX - tileX2;
                    int dy = row - tileY2;
                    // Squared distance from the tile holding the position, e.g. dx 2 and dy 1 give
                    // 5. It is passed to requestTile, and 0 marks that tile itself.
                    int distance = dy * dy + dx * dx;
                    if (!this.tileIndex.containsKey(new DirectoryPickListener(rowZoom, wrappedX, row))) {
                        // For mbtiles sources the tile under the position is also handed to
                        // submitLayerTask. A failure there is printed and the normal request still
                        // goes out.
                        if (distance == 0 && this.tileManager.pendingName.endsWith("mbtiles")) {
                            try {
                                this.tileManager.submitLayerTask(this.zoom, wrappedX, row);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        String key = this.keyBuilder.append(this.zoom).append('/').append(wrappedX).append('/').append(row).toString();
                        this.requestedKeys.add(key);
                        this.tileManager.requestTile(this.zoom, wrappedX, key, row, distance);
                        if (this.tileManager.pendingName.endsWith("navipack")) {
                            // also request the nearest parent tile that has data
                            int parentX = wrappedX;
                            int parentY = row;
                            int parentZoom;
                            int level;
                            int depth;
                            try {
                                // Without a PNG source in the first layer, or when the first
                                // lookup throws, the parent search is skipped and the loop moves
                                // to the next column.
                                if (((TileLoader) this.tileManager.layers.get(0)).pngSource == null) {
                                    continue;
                                }
                                parentZoom = this.zoom;
                                level = NavDataManager.lookupId(ChartDatabase.tileKey(parentX, parentY, parentZoom, 5));
                                depth = 5;
                            } catch (Exception e) {
                                continue;
                            }
                            boolean failed = false;
                            // Walks up at most five levels until lookupId reports data, meaning
                            // anything but -1. Each step halves x and y and lowers the zoom by
                            // one. An exception ends the walk and skips the parent request.
                            while (depth > 0 && level == -1) {
                                parentX /= 2;
                                parentY /= 2;
                                parentZoom--;
                                depth--;
                                try {
                                    level = NavDataManager.lookupId(ChartDatabase.tileKey(parentX, parentY, parentZoom, depth));
                                } catch (Exception e) {
                                    failed = true;
                                    break;
                                }
                            }
                            // Parent is requested only for a level above 1, one zoom above the
                            // tile found. A find at zoom 12, column 2000, row 1500 requests zoom
                            // 11, column 1000, row 750, with -100 as the last argument.
                            if (!failed && level > 1) {
                                int upperX = parentX / 2;
                                int upperY = parentY / 2;
                                parentZoom--;
                                try {
                                    this.keyBuilder.setLength(0);
                                    this.keyBuilder.append(parentZoom).append('/').append(upperX).append('/').append(upperY);
                                    this.requestedKeys.add(this.keyBuilder.toString());
                                    this.tileManager.requestTile(parentZoom, upperX, this.keyBuilder.toString(), upperY, -100);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }
        }
        System.currentTimeMillis();
        // Wakes the renderer thread once after all requests of this pass are queued.
        this.tileManager.notifyRenderThread();
    }

    /**
     * Returns true only when the centre enters another tile. Moving from column 100.2 to 100.9
     * returns false, moving to 101.0 returns true; then tileX and tileY are refreshed.
     */
    public boolean updateTileOffsets() {
        this.centerTileX = TileMath.toTileXFloat(this.longitude, this.zoom);
        float fractionalY = TileMath.toTileYFloat(this.latitude, this.zoom);
        this.centerTileY = fractionalY;
        float fractionalX = this.centerTileX;
        if (this.lastTileX == (int) fractionalX && this.lastTileY == (int) fractionalY) {
            return false;
        }
        this.lastTileX = (int) fractionalX;
        this.lastTileY = (int) fractionalY;
        this.tileX = TileMath.toTileX(this.longitude, this.zoom);
        this.tileY = TileMath.toTileY(this.latitude, this.zoom);
        return true;
    }

    public void setLocation(int latE62, int lonE62) {
        this.latE6 = latE62;
        this.lonE6 = lonE62;
        // Keeps float degrees next to the microdegree values, e.g. 48137000 becomes 48.137.
        this.latitude = (float) (((double) latE62) / 1000000.0d);
        this.longitude = (float) (((double) lonE62) / 1000000.0d);
        this.mapState.setCenterAndZoom(latE62, lonE62, this.zoom);
        MapView2 renderer = this.tileManager;
        TileLoader layer = renderer.firstLayer();
        if (layer != null) {
            MapOverlay overlay = layer.overlayCallback;
            if (overlay != null) {
                overlay.setCenterE6(latE62, lonE62);
            }
        }
        // Movement inside the same tile only shifts the drawing through latitude and longitude.
        // Crossing into another tile also refreshes the layers for the primary view, drops the
        // outstanding requests and the index, and loads the visible range again.
        if (this.zoom != 0 && updateTileOffsets()) {
            if (this.sourceMode == 0) {
                renderer.updateLayers(this.latE6, this.lonE6, this.zoom, this.autoMap);
                this.sourceName = renderer.lastLayerName;
            }
            renderer.pauseRendering();
            this.requestedKeys.clear();
            this.pendingKeys.clear();
            this.tileIndex.clear();
            loadVisibleTiles();
        }
    }

    /**
     * Handles only osz and zip, opened as a ZipSource stored in the renderer; a result of 1 means
     * success. Zoom range and tile bounds are then read from Manifest.txt inside it, and the
     * archive is closed again before returning.
     */
    @Override
    public boolean openArchive(String path) {
        int result;
        this.filePath = path;
        this.fileModified = new File(path).lastModified();
        String zipPath = this.filePath;
        MapView2 renderer = this.tileManager;
        String ext = zipPath.substring(zipPath.lastIndexOf('.') + 1);
        String line = "";
        renderer.pendingTheme = "";
        if (ext.equalsIgnoreCase("osz")) {
            result = (renderer.layerSource = new ZipSource()).open(zipPath);
            if (result == 1) {
                ZipSource source = renderer.layerSource;
                renderer.lastLayerName = source.fileName;
                renderer.pendingName = source.detectExtension();
            }
        } else if (ext.equalsIgnoreCase("zip")) {
            result = (renderer.layerSource = new ZipSource()).open(zipPath);
            if (result == 1) {
                ZipSource source2 = renderer.layerSource;
                renderer.lastLayerName = source2.fileName;
                renderer.pendingName = source2.detectExtension();
            }
        } else {
            result = -1;
        }
        if (result == 1) {
            this.sourceName = renderer.lastLayerName;
            if (this.zoomLevels == null) {
                this.zoomLevels = new ArrayList<>();
            }
            this.zoomLevels.clear();
            this.maxTileX = 0;
            this.maxTileY = 0;
            this.minTileX = 0;
            this.minTileY = 0;
            InputStream stream = renderer.layerSource.openEntry("Manifest.txt");
            BufferedReader txtReader = new BufferedReader(new InputStreamReader(stream), 8192);
            try {
                line = txtReader.readLine();
            } catch (IOException e) {
            }
            // Each "zoom=" line adds a level and widens the range: lines zoom=12 and zoom=14 give
            // min 12 and max 14. With no zoom lines the range stays 20 to 0. The minx, maxx, miny
            // and maxy lines give tile bounds at the highest zoom.
            int minZoom2 = 20;
            int maxZoom2 = 0;
            try {
                while (line != null) {
                    if (line.startsWith("zoom=")) {
                        int zoom2 = Integer.parseInt(line.substring("zoom=".length()));
                        this.zoomLevels.add(Integer.valueOf(zoom2));
                        if (zoom2 > maxZoom2) {
                            maxZoom2 = zoom2;
                        }
                        if (zoom2 < minZoom2) {
                            minZoom2 = zoom2;
                        }
                    } else if (line.startsWith("minx=")) {
                        this.minTileX = Integer.parseInt(line.substring("minx=".length()));
                    } else if (line.startsWith("maxx=")) {
                        this.maxTileX = Integer.parseInt(line.substring("maxx=".length()));
                    } else if (line.startsWith("miny=")) {
                        this.minTileY = Integer.parseInt(line.substring("miny=".length()));
                    } else if (line.startsWith("maxy=")) {
                        this.maxTileY = Integer.parseInt(line.substring("maxy=".length()));
                    }
                    try {
                        line = txtReader.readLine();
                    } catch (IOException e2) {
                        line = null;
                    }
                }
            } catch (NumberFormatException e4) {
                // On a value that is not a number, the stream and the archive are closed before
                // the exception is thrown again to the caller.
                try {
                    stream.close();
                } catch (IOException e5) {
                }
                renderer.layerSource.close();
                throw e4;
            }
            try {
                stream.close();
            } catch (IOException e3) {
            }
            this.minZoom = minZoom2;
            this.maxZoom = maxZoom2;
            // Smallest row is the northern edge, so minLatE6 gets the larger latitude. Each bound
            // is the top-left corner of its tile at maxZoom.
            int coord[] = {this.minTileY, this.minTileX};
            Point p = tileToPoint(coord, maxZoom2);
            this.minLatE6 = p.y;
            this.minLonE6 = p.x;
            coord[0] = this.maxTileY;
            coord[1] = this.maxTileX;
            Point p2 = tileToPoint(coord, this.maxZoom);
            this.maxLatE6 = p2.y;
            this.maxLonE6 = p2.x;
            coord[0] = StringUtils.midpoint(this.maxTileY, this.minTileY, 2, this.minTileY);
            coord[1] = StringUtils.midpoint(this.maxTileX, this.minTileX, 2, this.minTileX);
            Point cent = tileToPoint(coord, this.maxZoom);
            this.centerLatE6 = cent.y;
            this.centerLonE6 = cent.x;
            this.mapState.setCenterAndZoom(this.centerLatE6, this.centerLonE6, this.maxZoom);
            renderer.layerSource.close();
            return true;
        }
        return false;
    }

    @Override
    public boolean isZoomSupported(int zoom2) {
        // Range 1 to 1 counts as no support; otherwise both ends are included, so with 5 to 15,
        // zoom 15 is supported and zoom 16 is not.
        return this.minZoom == 1 && this.maxZoom == 1 ? false : zoom2 >= this.minZoom && zoom2 <= this.maxZoom;
    }

    @Override
    public void clearTiles() {
        // With no tiles held, nothing runs, not even the renderer cleanup and the queue clearing.
        if (this.tiles.size() != 0) {
            this.requestedKeys.clear();
            this.pendingKeys.clear();
            this.tileIndex.clear();
            this.tiles.clear();
            MapView2 renderer = this.tileManager;
            renderer.runCleanup();
            renderer.clearQueue();
        }
    }

    @Override
    public void clearAll() {
        // Unlike clearTiles, this leaves the renderer's queue and cleanup untouched and runs even
        // when tiles is already empty.
        this.requestedKeys.clear();
        this.pendingKeys.clear();
        this.tiles.clear();
        this.tileIndex.clear();
        if (Build.VERSION.SDK_INT < 21) {
            System.gc();
        }
    }

    @Override
    public int getCenterLatE6() {
        // Midpoint of the two bounds: 48000000 and 47000000 give 48000000 - 500000 = 47500000.
        return this.minLatE6 - ((this.minLatE6 - this.maxLatE6) / 2);
    }

    @Override
    public int getCenterLonE6() {
        return StringUtils.midpoint(this.maxLonE6, this.minLonE6, 2, this.minLonE6);
    }

    @Override
    public String getAttribution() {
        return this.attribution;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public long getFileModified() {
        return this.fileModified;
    }

    @Override
    public String getTypeName() {
        return "osmpool";
    }

    @Override
    public String getFilePath() {
        return this.filePath;
    }

    @Override
    public GeoPoint getPosition() {
        return new GeoPoint(this.latE6, this.lonE6);
    }

    @Override
    public int getLatE6() {
        return this.latE6;
    }

    @Override
    public int getLonE6() {
        return this.lonE6;
    }

    @Override
    public String getSourceName() {
        return this.sourceName;
    }

    @Override
    public int getMinLatE6() {
        return this.minLatE6;
    }

    @Override
    public int getMaxLonE6() {
        return this.maxLonE6;
    }

    @Override
    public int getMaxZoom() {
        return this.maxZoom;
    }

    @Override
    public int getMaxLatE6() {
        return this.maxLatE6;
    }

    @Override
    public int getMinLonE6() {
        return this.minLonE6;
    }

    @Override
    public int getMinZoom() {
        return this.minZoom;
    }

    @Override
    public MapProjection getMapState() {
        return this.mapState;
    }
}
