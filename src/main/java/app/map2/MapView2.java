/*
 * Keeps an ordered list of TileLoader layers picked from MapManager.maps by what lies around the
 * current map position, and sends tile requests either to a thread pool or to a shared
 * RequestQueue drained by an NvDataThread. updateLayers turns a microdegree position into a tile
 * rectangle, drops layers that no longer overlap it, and opens newly visible map files, choosing
 * the loader by file name. applyTheme and applyS57Theme build renderSource, start a
 * RenderThemeFuture in mapData, and hand that future to each layer's source. requestTile routes
 * tiles by deferLoad and the base layer's hasCallback flag, and onTileReady passes a finished tile
 * on to overlay layers that contain it. The layer list is locked with synchronized(layers) while
 * updateLayers changes it and while onTileReady reads it, and the pool is replaced whenever it
 * rejects a task.
 */
package app.map2;

import util.TileMath;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import org.mapsforge.map.rendertheme.ZipXmlThemeResourceProvider;

import androidx.documentfile.provider.DocumentFile;

import app.chart.ChartDatabase;
import app.chart2.ChartHolder;
import app.chart2.LiteChartHolder;
import app.display.PluginTileMap;
import app.elevation.MapAttributeParser;
import app.handlers.TaskHandler;
import app.log.Log2;
import app.maps.MapFileFilter;
import app.maps.MapHolder;
import app.maps.MultiMapHolder;
import app.mbtiles.MbTilesDatabase;
import app.map3.ZipSource;
import app.settings.MapPreferencesFragment;
import app.tilecache.DistanceTileFetchTask;
import app.tilecache.Tile;
import app.tilecache2.TileCacheFactory;
import app.tilemap.TileMapView;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.NvDataThread;
import app.ui.WorkerThread;
import app.tiles3.KmzArchive;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.MapPrefs;

import org.mapsforge.core.model.BoundingBox;

import org.mapsforge.map.model.Model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.ListIterator;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.rendertheme.ContentRenderTheme;

import org.mapsforge.map.layer.cache.TileCache;

import app.files.FileUtils;

import layers.LayerHost;

import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.StreamRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.rendertheme.ZipRenderTheme;

import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

public final class MapView2 implements XmlRenderThemeMenuCallback, LayerHost {

    // Tile layout
    public final int tileMargin = 2;

    // Cache / rendering
    public final Model mapModel;
    public final AndroidGraphicFactory graphicFactory;
    /**
     * Holds TileKey entries added by queueTile under its own lock; pauseRendering clears it and
     * notifyRenderThread stops it before waking renderThread.
     */
    public final RequestQueue tileQueue;
    /**
     * Gets this view as its host and is woken through notify while its monitor is held.
     */
    public final NvDataThread renderThread;
    /**
     * Raw list of TileLoader. Index 0 is the base layer, whose tile size, hasCallback flag and
     * name drive routing; indices from 1 up are overlays, tracked per tile in tile.listeners.
     */
    public final ArrayList layers;

    // Tile cache
    public TileCache tileCache;

    // Layers / sources
    public XmlRenderTheme renderSource;
    /**
     * Set by getCategories to the style chosen from the theme's menu, and reset to null whenever a
     * new theme parse starts.
     */
    public XmlRenderThemeStyleLayer styleLayer;
    /**
     * Future for the parsed theme, replaced by each startRenderJob and pushed into the layer
     * sources.
     */
    public RenderThemeFuture mapData;
    public ZipSource layerSource;

    /**
     * Above 5, submitTile and queueTile clear the pool queue, reset it to 0 and drop that request.
     */
    public int gcCounter = 0;
    /**
     * Overlay index chosen by the last onTileReady call, or -1 when the tile lies inside no
     * overlay.
     */
    public int topLayerIndex = 0;
    /**
     * mapName of the base layer when it covers the view; requestTile stamps it into every new
     * Tile.
     */
    public String lastLayerName;
    /**
     * Tile-coordinate rectangle around mapPoint, rebuilt on each updateLayers call and reused to
     * avoid allocation.
     */
    public final Rect tileRect = new Rect();

    // Scratch points
    public final Point mapPoint = new Point();
    /**
     * Centre tile from the last call with checkMoved set; it starts at (0, 0), so a first fix on
     * tile (0, 0) counts as not moved.
     */
    public final Point lastMapPoint = new Point(0, 0);

    /**
     * Theme string last loaded; empty until the first load, which is why the first load does not
     * purge the cache.
     */
    public String themeName;
    /**
     * When true, requestTile and onTileReady queue every tile on tileQueue instead of using the
     * pool.
     */
    public boolean deferLoad = false;

    /**
     * Guard for pauseRendering: a call made while one is in progress returns at once.
     */
    public boolean running = true;
    public String pendingTheme = "";
    public String pendingName;
    public boolean enabled = true;
    public boolean paused = false;

    /**
     * Passed into each Tile that requestTile builds.
     */
    public boolean verbose;
    /**
     * Wraps the handler; updateLayers sends it a message with what = 3 after a viewport update.
     */
    public Messenger messenger;
    public Handler handler;
    public ThreadPoolExecutor executor;
    /**
     * Default shared preferences, read by getCategories for the chosen style id.
     */
    public final SharedPreferences prefs;

    public MapView2(Context context, boolean verbose, TaskHandler handler) {
        this.handler = handler;
        messenger = new Messenger(handler);

        pendingName = "";
        this.verbose = verbose;
        layers = new ArrayList();

        FileUtils.initialize();

        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // The pool's maximum is never below 16 and always above its core size; with 4 processors
        // the core is 8 and the maximum max(10, 16) = 16, and with 12 processors it is 24 and 26.
        int maxNumCores = Math.max((2 * availableProcessors) + 2, 16);

        // ThreadPoolExecutor creates threads above the core count only when the queue refuses an
        // offer, and extra idle threads end after 10 seconds.
        executor = new ThreadPoolExecutor(
                2 * availableProcessors,
                maxNumCores,
                10L, TimeUnit.SECONDS,
                new BoundedQueue()
        );

        // Creates the mapsforge graphic factory singleton, which graphicFactory reads below; the
        // cast requires AFTrack.context() to be the Application.
        AndroidGraphicFactory.createInstance((Application) AFTrack.context());

        int tileSize = MapPrefs.getTileSize(AFTrack.context());

        // Create the shared disk tile cache on first use.
        if (TileMath.sharedCache == null) {
            // Static cache, so the tile size of whichever view created it first holds for every
            // later view.
            TileMath.sharedCache = TileCacheFactory.createTileCache(AFTrack.context(), "aft", tileSize, true);
        }

        tileCache = TileMath.sharedCache;
        themeName = "";
        mapModel = new Model();
        // A fixed tile size overrides the size derived from the scale factors.
        mapModel.displayModel.setFixedTileSize(MapPrefs.getTileSize(AFTrack.context()));

        // Lets mapsforge's frame buffer be drawn larger than the visible view, by a factor of 2.5.
        mapModel.frameBufferModel.setOverdrawFactor(2.5);

        graphicFactory = AndroidGraphicFactory.INSTANCE;
        tileQueue = new RequestQueue();
        // Started here, so it runs from construction until shutdown interrupts it.
        renderThread = new NvDataThread(this);
        renderThread.start();

        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    @Override
    public final void onStart() {
    }

    /**
     * Tears down in order: queued tasks are cleared first, so the 100 ms wait covers only tasks
     * already running; shutdownNow then interrupts anything left. The render thread is interrupted
     * and joined for at most 1 ms, and every layer is released before the list is emptied.
     * clearQueue does nothing when there are no layers.
     */
    public final void shutdown() {
        clearQueue();
        try {
            executor.shutdown();
            executor.awaitTermination(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {
        }
        executor.shutdownNow();

        renderThread.interrupt();
        try {
            renderThread.join(1);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that join cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        }

        // Only drops this view's reference; TileMath.sharedCache keeps the cache for other views.
        if (tileCache != null) {
            tileCache = null;
        }

        for (Iterator it = layers.iterator(); it.hasNext(); ) {
            ((TileLoader) it.next()).release();
        }
        layers.clear();
    }

    /**
     * RenderThemeFuture is a FutureTask that parses renderSource. It runs on a fresh thread, and
     * sources that hold mapData wait on it until the parse ends, so renderSource must be set
     * before this call.
     */
    public final void startRenderJob() {
        this.mapData = new RenderThemeFuture(this.graphicFactory, this.renderSource, this.mapModel.displayModel);
        new Thread(this.mapData).start();
    }

    /**
     * Returns null when the list is empty or its first slot is null, so callers can test the base
     * layer without checking its size.
     */
    public final TileLoader firstLayer() {
        if (layers == null) {
            return null;
        }
        if (layers.size() == 0) {
            return null;
        }
        if (layers.get(0) == null) {
            return null;
        }
        return (TileLoader) layers.get(0);
    }

    /**
     * The base layer's source decides, tested in this order: overlaySource, overlayAlt (fixed at
     * 512), mapsforgeSource, mapsforgeLegacy, overlayCallback. With no layers, or with a base
     * layer that has only another source such as mbTilesSource, the result is 256.
     */
    public final int getTileSize() {
        int tileSize = 256;

        if (layers.size() != 0) {
            TileLoader holder = (TileLoader) layers.get(0);
            if (holder.overlaySource != null) {
                tileSize = holder.overlaySource.tileSize;
            } else if (holder.overlayAlt != null) {
                tileSize = 512;
            } else if (holder.mapsforgeSource != null) {
                tileSize = holder.mapsforgeSource.tileSize;
            } else if (holder.mapsforgeLegacy != null) {
                tileSize = holder.mapsforgeLegacy.tileSize;
            } else if (holder.overlayCallback != null) {
                tileSize = holder.overlayCallback.tileSize;
            }
        }

        return tileSize;
    }

    /**
     * Linear scan comparing path with each layer's mapDesc; updateLayers uses it to avoid opening
     * the same map file twice.
     */
    public final boolean hasLayer(String path) {
        for (Iterator it = layers.iterator(); it.hasNext(); ) {
            TileLoader layerHolder = (TileLoader) it.next();
            if (layerHolder.mapDesc.equals(path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends one tile for layer index layer to the pool, with order as its priority value. layer
     * must be a valid index into layers, and tiles for a layer that reports itself unavailable are
     * dropped.
     */
    public final void submitTile(Tile tile, int layer, double order) {
        if (gcCounter > 5) {
            clearQueue();
            // Below Lollipop an explicit collection is also asked for after the queue is emptied.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                System.gc();
            }
            gcCounter = 0;
            return;
        }

        if (layers.size() == 0) {
            return;
        }

        TileLoader layerHolder = (TileLoader) layers.get(layer);
        if (!layerHolder.isAvailable()) {
            return;
        }

        if (verbose) {
            verbose = true;
        }

        // When the pool rejects the task, the tile is logged and lost: a new pool replaces the old
        // one, but the task is not submitted again.
        try {
            executor.execute(new TileTask(this, layer, tile, order));
        } catch (RejectedExecutionException exception) {
            Log2.i("AFTrack-Lite", "Pool execute: " + ((TileLoader) layers.get(layer)).mapName + " " + exception.toString());

            executor.shutdownNow();
            int availableProcessors = Runtime.getRuntime().availableProcessors();
            int maxNumCores = Math.max((2 * availableProcessors) + 2, 16);
            executor = new ThreadPoolExecutor(
                    2 * availableProcessors,
                    maxNumCores,
                    10L, TimeUnit.SECONDS,
                    new BoundedQueue()
            );
        }
    }

    /**
     * Queues one tile for renderThread instead of the pool, with the same guards as submitTile.
     * The layer index travels in TileKey.refCount and the priority in TileKey.order.
     */
    public final void queueTile(Tile tile, int layer, int order) {
        if (gcCounter > 5) {
            clearQueue();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                System.gc();
            }
            gcCounter = 0;
            return;
        }

        if (layers.size() == 0) {
            return;
        }

        TileLoader layerHolder = (TileLoader) layers.get(layer);
        if (!layerHolder.isAvailable()) {
            return;
        }

        try {
            new Point(tile.x, tile.y);
            try {
                if (layers.size() == 0) return;
                TileKey tileKey = new TileKey(tile);
                tileKey.refCount = layer;
                tileKey.order = order;

                // contains uses TileKey equality, so a tile already waiting is not queued twice.
                // Queuing does not wake renderThread; onTileReady calls notifyRenderThread
                // afterwards.
                synchronized (tileQueue) {
                    if (!tileQueue.queue.contains(tileKey)) {
                        tileQueue.queue.offer(tileKey);
                    }
                }
            } catch (Exception it) {
                Log2.i("AFTrack", "Pool " + it + " " + tile.sourceName);
            }
        } catch (RejectedExecutionException ex) {
            Log2.i("AFTrack-Lite", "Pool server: " + ((TileLoader) layers.get(layer)).mapName + " " + ex.toString());
        }
    }

    /**
     * Sends a DistanceTileFetchTask for idx, y and order to the pool, always checking the base
     * layer, whatever idx is. A rejected task is dropped, and the pool is replaced as in
     * submitTile.
     */
    public final void submitLayerTask(int order, int idx, int y) {
        if (layers.size() == 0) {
            return;
        }

        TileLoader layerHolder = (TileLoader) layers.get(0);
        if (!layerHolder.isAvailable()) {
            return;
        }

        try {
            executor.execute(new DistanceTileFetchTask(this, idx, y, order, 1));
        } catch (RejectedExecutionException exception) {
            executor.shutdownNow();
            int availableProcessors = Runtime.getRuntime().availableProcessors();
            int maxNumCores = Math.max((2 * availableProcessors) + 2, 16);
            executor = new ThreadPoolExecutor(
                    2 * availableProcessors,
                    maxNumCores,
                    10L, TimeUnit.SECONDS,
                    new BoundedQueue()
            );
        } catch (Exception it) {
            Log2.i("AFTrack", "Pool " + it);
        }
    }

    /**
     * Builds a base-layer tile tagged with lastLayerName and routes it. It goes to the pool only
     * when deferLoad is off and the base layer has no callback. For example, with deferLoad off
     * and a .map base layer (hasCallback true), the tile is queued for renderThread. refCount
     * serves both as the tile's count and as its priority.
     */
    public final void requestTile(int tileX, int tileY, String sourceName, int order, int refCount) {
        Tile tile = new Tile(sourceName, sourceName, lastLayerName, tileX, tileY, order, verbose);
        tile.refCount = refCount;

        if (!deferLoad && (layers.size() <= 0 || !((TileLoader) layers.get(0)).hasCallback)) {
            submitTile(tile, 0, (double) refCount);
        } else {
            queueTile(tile, 0, refCount);
        }
    }

    /**
     * Called when a tile has finished on one layer, to send it on to the overlays that contain it,
     * one overlay per call.
     */
    public final void onTileReady(Tile tile) {
        if (verbose) {
            verbose = true;
        }

        if (layers.size() > 0) {
            ((TileLoader) layers.get(0)).getClass();
        }

        // Locks the same monitor updateLayers uses while it removes and adds layers, so the
        // overlay indices stay valid while the tile's listeners are built and used.
        synchronized (layers) {
            int listenersSize = 0;
            if (tile.listeners != null) {
                listenersSize = tile.listeners.size();
            }
            // Overlays are collected only when the tile carries no pending indices. Example: with
            // layers [base, A, B] and a tile inside both A and B, the first call builds [1, 2] and
            // sends the tile to A, leaving [2]; if the tile comes back here, B gets it without a
            // new scan.
            if (listenersSize == 0) {
                for (int i = 1; i < layers.size(); i++) {
                    TileLoader overlay = (TileLoader) layers.get(i);
                    boolean inside = overlay.contains2(tile.x, tile.y, tile.zoom);
                    if (inside) {
                        if (tile.listeners == null) {
                            tile.listeners = new ArrayList();
                        }
                        tile.listeners.add(Integer.valueOf(i));
                    }
                }
            }

            topLayerIndex = -1;
            if (tile.listeners != null && tile.listeners.size() > 0) {
                topLayerIndex = ((Integer) tile.listeners.remove(0)).intValue();
            }

            // Index 0 is never dispatched here, since the base layer has already drawn the tile;
            // -1 means no overlay matched.
            if (layers.size() > 1 && topLayerIndex < layers.size() && topLayerIndex > 0) {
                // Queued tiles need renderThread woken at once; otherwise the tile goes to the
                // pool with priority 1.0.
                if (deferLoad || ((TileLoader) layers.get(topLayerIndex)).hasCallback) {
                    queueTile(tile, topLayerIndex, 1);
                    notifyRenderThread();
                } else {
                    submitTile(tile, topLayerIndex, 1.0D);
                }
            }
        }
    }

    /**
     * Object.notify must be called while holding the thread's monitor, or it throws
     * IllegalMonitorStateException.
     */
    public final void notifyRenderThread() {
        tileQueue.stop();
        synchronized (renderThread) {
            renderThread.notify();
        }
    }

    /**
     * Resolves which theme to load, builds renderSource for it, and restarts the parse when the
     * theme string changes. The stored theme applies unless the base layer is a multimap whose
     * folder holds a theme file: then the "extralayouttheme" preference wins if set, or else that
     * file. Names are matched in order: "default" and "osmarender" are bundled assets, content:
     * URIs go through the storage framework, and anything else is a file path. A ",n" suffix after
     * ".zip" picks the n-th theme inside an archive.
     */
    public final void applyTheme() {
        // Theme resources are read from the app's own assets again.
        AndroidGraphicFactory.createInstance(AFTrack.context());
        String theme = FileUtils.getThemeName(AFTrack.context());
        if (firstLayer() != null && firstLayer().mapsforgeLegacy != null) {
            MultiMapHolder legacy = firstLayer().mapsforgeLegacy;
            boolean found = false;
            // Use the first theme file found in the multimap's folder.
            if (legacy.path.startsWith("content:")) {
                // Cutting at ".multimap" turns the map's document URI into the URI of its
                // same-named folder.
                Uri map = Uri.parse(legacy.path.substring(0, legacy.path.indexOf(".multimap")));

                DocumentFile f = FileUtils.getDocumentFile(AFTrack.context(), map);
                if (f != null && f.exists() && f.isDirectory()) {
                    Objects.toString(map);
                    f.getName();
                    ArrayList<DocumentFile> list = new ArrayList<>();
                    DocumentFile[] children = f.listFiles();
                    for (DocumentFile child : children) {
                        // Only .xml files count, and the loop below takes the first one in
                        // listFiles order.
                        if (child.isFile() && child.getName().toLowerCase().endsWith(".xml")) {
                            list.add(child);
                        }
                    }
                    for (DocumentFile file : list) {
                        legacy.renderTheme = file.getUri().toString();
                        found = true;
                        break;
                    }
                }
            } else {
                ArrayList files = new ArrayList();
                // The cut at the last '.' strips the extension. For example,
                // /maps/alps.multimap becomes the folder /maps/alps, and its first theme file is
                // used.
                File folder = new File(legacy.path.substring(0, legacy.path.lastIndexOf('.')));
                if (folder.isDirectory()) {
                    files.addAll(Arrays.asList(folder.listFiles(new MapFileFilter(2))));
                    Iterator it = files.iterator();
                    while (true) {
                        boolean hasNext = it.hasNext();
                        if (!hasNext) {
                            break;
                        }
                        File file2 = (File) it.next();
                        legacy.renderTheme = file2.getAbsolutePath();
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                if (MapAttributeParser.getStringPreference("extralayouttheme", (String) null) != null) {
                    theme = MapAttributeParser.getStringPreference("extralayouttheme", (String) null);
                } else {
                    theme = legacy.renderTheme;
                }
            }
        }

        if (theme.equals("default")) {
            try {
                this.renderSource = new AssetsRenderTheme(AFTrack.context().getAssets(), "", "renderthemes/default.xml", this);
            } catch (final Exception ste) {
                ste.printStackTrace();
            }
        } else if (theme.equals("osmarender")) {
            try {
                this.renderSource = new AssetsRenderTheme(AFTrack.context().getAssets(), "", "renderthemes/osmarender.xml", this);
            } catch (final Exception ste) {
                ste.printStackTrace();
            }
        } else {
            try {
                if (theme.startsWith("content:")) {
                    // Below Lollipop nothing is built for a content: theme, so renderSource keeps
                    // its earlier value and the fallback runs only if that was null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        int n = -1;
                        if (theme.contains(".zip,")) {
                            String[] parts = theme.split(",");
                            theme = parts[0];

                            try {
                                n = Integer.parseInt(parts[1]);
                            } catch (final NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        }

                        Uri content = Uri.parse(theme);

                        DocumentFile file = FileUtils.resolveDocument(AFTrack.context(), content);
                        // A document that can't be found or read clears renderSource, which
                        // triggers the default fallback below.
                        if (file == null || !file.canRead()) {
                            this.renderSource = null;
                        } else if (file.getName().toLowerCase().endsWith(".zip")) {
                            ZipXmlThemeResourceProvider themeProvider = new ZipXmlThemeResourceProvider(new ZipInputStream(AFTrack.context().getContentResolver().openInputStream(content)));
                            List names = themeProvider.getXmlThemes();
                            if (!names.isEmpty() && n != -1) {
                                this.renderSource = new ZipRenderTheme(((String) names.get(n)), themeProvider, this);
                            }
                        } else {
                            DocumentFile themeDir = FileUtils.getDocumentDir(AFTrack.context(), MapPreferencesFragment.getMapThemeDirectory(AFTrack.context()));
                            if (FileUtils.isThemeDirectoryValid(themeDir)) {
                                String uri = content.toString();
                                if (uri.indexOf("/document/primary") >= 0) {
                                    uri = uri.substring(0, uri.indexOf("/document/primary"));
                                }
                                String rootUri = uri;
                                if (rootUri.indexOf("/document/root") >= 0) {
                                    rootUri = rootUri.substring(0, rootUri.indexOf("/document/root"));
                                }
                                DocumentFile.fromTreeUri(AFTrack.context(), Uri.parse(rootUri)).getUri();
                            }
                            // Any readable non-zip document is read as theme XML through the
                            // content resolver.
                            this.renderSource = new ContentRenderTheme(AFTrack.context().getContentResolver(), file.getUri(), this);
                        }
                    }
                } else {
                    // Same ",n" split as above, applied to a filesystem path.
                    int n = -1;
                    if (theme.contains(".zip,")) {
                        String[] parts = theme.split(",");
                        theme = parts[0];

                        try {
                            n = Integer.parseInt(parts[1]);
                        } catch (final NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }

                    if (theme.toLowerCase().endsWith(".zip")) {
                        ZipXmlThemeResourceProvider themeProvider = new ZipXmlThemeResourceProvider(new ZipInputStream(new FileInputStream(theme)));
                        List names = themeProvider.getXmlThemes();
                        if (!names.isEmpty() && n != -1) {
                            this.renderSource = new StreamRenderTheme((String) names.get(n),
                                    themeProvider.createInputStream((String) names.get(n), (String) names.get(n)), this);
                        }
                    } else {
                        // Any path that isn't a .zip is loaded directly as an XML theme file.
                        this.renderSource = new ExternalRenderTheme(new File(theme), this);
                    }
                }
            } catch (final FileNotFoundException ste) {
                Log2.showMessage(AFTrack.context(), "Possible no layout rights");
                ste.printStackTrace();
                this.renderSource = null;
            } catch (final Exception ste) {
                Log2.showMessage(AFTrack.context(), "Possible no layout rights");
                ste.printStackTrace();
                this.renderSource = null;
            }

            // Fall back to the bundled default theme.
            if (this.renderSource == null) {
                try {
                    // Stores "default" so that later calls read the bundled theme; if even that
                    // fails, the method returns before themeName or mapData change.
                    FileUtils.storeTheme(AFTrack.context(), "default");
                    this.renderSource = new AssetsRenderTheme(AFTrack.context().getAssets(), "", "renderthemes/default.xml", this);
                } catch (final Exception ste) {
                    ste.printStackTrace();
                    this.renderSource = null;
                    return;
                }
            }
        }

        if (!theme.equals(this.themeName)) {
            // The first load, with themeName still empty, skips the purge. Later changes purge the
            // shared tile cache, since its tiles were drawn with the old theme; purge errors are
            // ignored.
            if (this.themeName.length() > 0) {
                try {
                    this.tileCache.purge();
                } catch (Exception e) {
                }
                new Thread(new DockClickListener(0)).start();
            }
            // Cleared so that getCategories fills it again from the new theme's style menu while
            // it is parsed.
            this.styleLayer = null;
            this.themeName = theme;

            startRenderJob();
        }

        // Runs even when the theme is unchanged, handing the current mapData out again. mapsforge
        // map files receive it through the static MapHolder.sharedMap, and the other sources
        // through their own fields.
        final Iterator layerIterator = this.layers.iterator();
        while (layerIterator.hasNext()) {
            TileLoader ls = (TileLoader) layerIterator.next();
            ls.updatePrefs();
            if (ls.mapsforgeSource != null) {
                MapHolder.sharedMap = this.mapData;
            } else if (ls.mapsforgeLegacy != null) {
                ls.mapsforgeLegacy.mapData = this.mapData;
            } else if (ls.overlaySource != null) {
                ls.overlaySource.worker = this.mapData;
            } else if (ls.overlayAlt != null) {
                ls.overlayAlt.worker = this.mapData;
            }
        }
    }

    /**
     * Builds renderSource from the theme bundled in a separate plugin package, and recreates the
     * graphic factory with that package's context so the theme's resources resolve there. Once
     * themeName is "s57.xml", further calls rebuild renderSource but do not purge the cache or
     * parse again. Only overlaySource and overlayAlt layers receive mapData here.
     */
    public final void applyS57Theme() {
        try {
            // If the plugin is missing, the method returns with the previous theme and themeName
            // untouched.
            Context context = AFTrack.context().createPackageContext("com.example.tracker.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            AndroidGraphicFactory.createInstance(context);
            this.renderSource = new AssetsRenderTheme(context.getAssets(), "", "renderthemes/S57svg.xml", this);
        } catch (Exception ste) {
            ste.printStackTrace();
            return;
        }

        if (!"s57.xml".equals(this.themeName)) {
            if (this.themeName.length() > 0) {
                // Unlike applyTheme, a purge failure here is not caught, so it ends the method
                // before the parse restarts.
                this.tileCache.purge();
                new Thread(new DockClickListener(1)).start();
            }
            this.styleLayer = null;
            startRenderJob();
            this.themeName = "s57.xml";
        }

        final Iterator iterator = this.layers.iterator();
        while (iterator.hasNext()) {
            TileLoader ls = (TileLoader) iterator.next();
            ls.updatePrefs();
            if (ls.overlaySource != null) {
                ls.overlaySource.worker = this.mapData;
            }
            if (ls.overlayAlt != null) {
                ls.overlayAlt.worker = this.mapData;
            }
        }
    }

    @Override
    public final Bitmap getTile(Tile tile) {
        // Always returns null; tiles are delivered through the pool, the queue and onTileReady
        // instead.
        return null;
    }

    @Override
    public final RequestQueue getTileQueue() {
        return tileQueue;
    }

    @Override
    public final ArrayList getLayers() {
        // Returns the live list, not a copy; code that walks it while updateLayers runs should
        // hold the same lock.
        return this.layers;
    }

    @Override
    public final Messenger getMessenger() {
        return messenger;
    }

    @Override
    public final void onTileDone(Tile tile) {
    }

    /**
     * Render themes with a style menu ask which categories to draw: the chosen style (by default the
     * theme's) plus its overlays that are switched on. The chosen style is kept in styleLayer.
     */
    @Override
    public final Set<String> getCategories(XmlRenderThemeStyleMenu menu) {
        // the style menu the layout dialog (MapLayoutDialog) offers
        MapManager.layoutStyles = menu;
        // the style and overlays chosen there (MapLayoutDialog, ClickListener), else the theme's defaults
        this.styleLayer = menu.getLayer(this.prefs.getString(menu.getId(), menu.getDefaultValue()));
        if (this.styleLayer == null) {
            return null;
        }
        Set<String> categories = this.styleLayer.getCategories();
        // Overlay switches come from a separate "map_layout" preferences file, keyed by overlay
        // id, and fall back to each overlay's own enabled flag.
        SharedPreferences layout = AFTrack.context().getSharedPreferences("map_layout", Context.MODE_PRIVATE);
        for (XmlRenderThemeStyleLayer overlay : this.styleLayer.getOverlays()) {
            if (layout.getBoolean(overlay.getId(), overlay.isEnabled())) {
                categories.addAll(overlay.getCategories());
            }
        }
        return categories;
    }

    /**
     * Message.obtain takes a message from the platform pool; what carries the target and obj the
     * tile.
     */
    public static Message createMessage(Tile tile, int target) {
        Message m = Message.obtain();
        m.what = target;
        m.obj = tile;
        return m;
    }

    /**
     * lat and lon are in microdegrees. The method always refreshes the base layer's viewport; only
     * when checkMoved is set and the centre tile has changed does it rebuild the layer set.
     * Overlapping layers are kept, ones out of view are released, and new visible maps are opened.
     */
    public final void updateLayers(int lat, int lon, int zoom, boolean checkMoved) {
        // Returns at once when the two values are equal, which includes the unset 0,0 position.
        if (lat == lon) {
            return;
        }

        // Dividing by 1E06 turns microdegrees into degrees; for example, lat 47500000 becomes 47.5
        // before it is converted to a tile row at this zoom.
        mapPoint.set(
                FileUtils.lonToTileX((float) (lon / 1E06), zoom),
                FileUtils.latToTileY((float) (lat / 1E06), zoom)
        );

        Rect rect = tileRect;
        Point point = mapPoint;
        int margin = tileMargin;
        // Example: centre tile (100, 200) gives the rect left 98, top 198, right 102, bottom 202.
        rect.set(point.x - margin, point.y - margin, point.x + margin, point.y + margin);

        if (layers.size() > 0) {
            TileLoader layerHolder = (TileLoader) layers.get(0);
            if (layerHolder.overlaySource != null) {
                if (layerHolder.overlaps(tileRect, zoom)) {
                    // Tile rows grow southward, so the bottom row yields the southern latitude;
                    // the values go in BoundingBox's order of min lat, min lon, max lat, max lon.
                    double bottomLat = FileUtils.tileYToLat(tileRect.bottom, zoom);
                    double leftLon = FileUtils.tileXToLon(tileRect.left, zoom);
                    double topLat = FileUtils.tileYToLat(tileRect.top, zoom);
                    double rightLon = FileUtils.tileXToLon(tileRect.right, zoom);

                    BoundingBox extent = new BoundingBox(bottomLat, leftLon, topLat, rightLon);
                    layerHolder.overlaySource.updateViewport(extent, zoom);

                    try {
                        Message msg = Message.obtain();
                        // Tells the handler, with what = 3, that the chart viewport has changed.
                        msg.what = 3;
                        messenger.send(msg);
                    } catch (final RemoteException re) {
                        Log2.i("AFTrack-Lite", re.toString());
                    }

                    lastLayerName = layerHolder.mapName;
                }
            } else if (layerHolder.overlayCallback != null) {
                layerHolder.overlayCallback.setCenter(lat, lon);
            }
        }

        // Without checkMoved, only the base layer is refreshed and the layer set stays as it is.
        if (!checkMoved) {
            return;
        }

        // Same centre tile as the last check: nothing to add or drop.
        if (mapPoint.equals(lastMapPoint.x, lastMapPoint.y)) {
            return;
        }

        lastMapPoint.set(mapPoint.x, mapPoint.y);

        if (layers.size() > 0) {
            TileLoader layerHolder = (TileLoader) layers.get(0);
            // A base layer covering the whole rectangle makes other maps unnecessary, so the set
            // is left as it is, without adding or removing overlays.
            if (layerHolder.covers(tileRect, zoom)) {
                lastLayerName = layerHolder.mapName;
                return;
            }
        }

        synchronized (layers) {
            // Walks backward so that removals never shift entries not yet visited;
            // keepLayerIfVisible has already released each one it rejects.
            ListIterator iterator = layers.listIterator(layers.size());

            while (iterator.hasPrevious()) {
                TileLoader layerHolder = (TileLoader) iterator.previous();
                if (!keepLayerIfVisible(tileRect, zoom, layerHolder)) {
                    iterator.remove();
                }
            }
        }

        synchronized (layers) {
            // Reset here, then set by each .map or .multimap layer opened below to its map files,
            // so the last one opened wins.
            MapManager.extensions = null;
            try {
                // Layers are appended in MapManager.maps order. Each candidate is checked for
                // visibility before its file is opened, so maps out of view are never opened. A map
                // that fails to open is logged and skipped, and the scan goes on with the next one.
                for (MapInfo tileSource : (ArrayList<MapInfo>) MapManager.maps) {
                    TileLoader newLayer = null;
                    try {

                    if (tileSource.getFileName().toLowerCase().endsWith("zip") && !hasLayer(tileSource.path)) {
                        newLayer = new TileLoader();
                        newLayer.setMapInfo(tileSource);
                        if (!keepLayerIfVisible(tileRect, zoom, newLayer)) {
                            continue;
                        }
                        // The rest of this branch and the branches below open the map file; in the
                        // catch below, an exception thrown here releases the partly built layer.
                        newLayer.fileSource = new TileMapView(tileSource.path);
                    } else if (tileSource.getFileName().toLowerCase().endsWith(".mbtiles") && !hasLayer(tileSource.path)) {
                        newLayer = new TileLoader();
                        newLayer.setMapInfo(tileSource);
                        if (!keepLayerIfVisible(tileRect, zoom, newLayer)) {
                            continue;
                        }
                        MbTilesDatabase database = new MbTilesDatabase(this.handler, tileSource.path);
                        database.open(false);
                        newLayer.mbTilesSource = database;
                    } else if (tileSource.getFileName().toLowerCase().endsWith("sqlitedb")) {
                        if (hasLayer(tileSource.path)) continue;
                        newLayer = new TileLoader();
                        newLayer.setMapInfo(tileSource);
                        if (!keepLayerIfVisible(tileRect, zoom, newLayer)) {
                            continue;
                        }
                        KmzArchive kmzArchive = new KmzArchive(this.handler, tileSource.path);
                        kmzArchive.openDatabase();
                        newLayer.sqliteSource = kmzArchive;
                    } else if (tileSource.getFileName().toLowerCase().endsWith("osz") && !hasLayer(tileSource.path)) {
                        newLayer = new TileLoader();
                        newLayer.setMapInfo(tileSource);
                        if (!keepLayerIfVisible(tileRect, zoom, newLayer)) {
                            continue;
                        }
                        newLayer.vectorMap = new ZipSource(this.handler, tileSource.path);
                    } else if (tileSource.getFileName().toLowerCase().endsWith(".map") && !hasLayer(tileSource.path)) {
                        newLayer = new TileLoader();
                        newLayer.setMapInfo(tileSource);
                        if (!keepLayerIfVisible(tileRect, zoom, newLayer)) {
                            continue;
                        }
                        MapHolder mapHolder = new MapHolder(this.handler, tileSource.path);
                        mapHolder.tileCache = this.tileCache;
                        mapHolder.loadMap();
                        MapManager.extensions = mapHolder.mapFiles;
                        // Sources flagged hasCallback have their tiles queued for renderThread
                        // rather than sent to the pool, both in requestTile and in onTileReady.
                        newLayer.hasCallback = true;
                        newLayer.mapsforgeSource = mapHolder;
                    } else if (tileSource.getFileName().toLowerCase().endsWith(".multimap") && !hasLayer(tileSource.path)) {
                        newLayer = new TileLoader();
                        newLayer.setMapInfo(tileSource);
                        if (!keepLayerIfVisible(tileRect, zoom, newLayer)) {
                            continue;
                        }

                        MultiMapHolder multiMapHolder = new MultiMapHolder(this.handler, tileSource.path);
                        multiMapHolder.tileCache = this.tileCache;
                        multiMapHolder.loadMaps();
                        MapManager.extensions = multiMapHolder.mapFiles;
                        newLayer.hasCallback = true;
                        newLayer.mapsforgeLegacy = multiMapHolder;
                    } else if (tileSource.getFileName().toLowerCase().endsWith("000") || tileSource.getFileName().toLowerCase().endsWith("031")) {
                        if (hasLayer(tileSource.path)) continue;
                        newLayer = new TileLoader();
                        newLayer.setMapInfo(tileSource);
                        if (!keepLayerIfVisible(tileRect, zoom, newLayer)) {
                            continue;
                        }
                        ChartHolder chartHolder = new ChartHolder(tileSource.path, this.handler);
                        chartHolder.init();
                        chartHolder.worker = this.mapData;
                        newLayer.hasCallback = true;
                        newLayer.overlaySource = chartHolder;
                    } else if (tileSource.getFileName().toLowerCase().endsWith("s57map") && !hasLayer(tileSource.path)) {
                        newLayer = new TileLoader();
                        newLayer.setMapInfo(tileSource);
                        if (!keepLayerIfVisible(tileRect, zoom, newLayer)) continue;
                        LiteChartHolder liteChartHolder = new LiteChartHolder(this.handler, tileSource.path);
                        TileCache diskTileCache = liteChartHolder.cache;
                        // The holder's own tile cache is purged before the file is opened, so no
                        // tiles from an earlier session are served.
                        if (diskTileCache != null) {
                            diskTileCache.purge();
                        }
                        liteChartHolder.open();
                        liteChartHolder.worker = this.mapData;
                        newLayer.hasCallback = true;
                        newLayer.overlayAlt = liteChartHolder;
                    } else if (tileSource.getFileName().toLowerCase().endsWith("navipack") && !hasLayer(tileSource.path)) {
                        newLayer = new TileLoader();
                        newLayer.setMapInfo(tileSource);
                        if (!keepLayerIfVisible(tileRect, zoom, newLayer)) {
                            continue;
                        }
                        ChartDatabase database = new ChartDatabase(this.handler, tileSource.path);
                        database.open(false);
                        newLayer.pngSource = database;
                    } else if (tileSource.path.toLowerCase().contains("/v.") &&
                            tileSource.getFileName().toLowerCase().endsWith("x57db") &&
                            !hasLayer(tileSource.path)) {
                        newLayer = new TileLoader();
                        newLayer.setMapInfo(tileSource);
                        if (!keepLayerIfVisible(tileRect, zoom, newLayer)) {
                            continue;
                        }
                        newLayer.setOverlayCallback(new app.map.MapView2(tileSource.path, this.handler));
                    } else if (tileSource.getFileName().toLowerCase().endsWith("xpkg") && !hasLayer(tileSource.path)) {
                        newLayer = new TileLoader();
                        newLayer.setMapInfo(tileSource);
                        if (!keepLayerIfVisible(tileRect, zoom, newLayer)) {
                            continue;
                        }

                        Context context;
                        // The path holds a package name before its first '/'. For example,
                        // "com.x.y/charts.pkg" gives the package "com.x.y", whose context serves
                        // the tiles; a package that isn't installed skips the entry.
                        int idx = tileSource.path.indexOf('/');
                        String pkg = tileSource.path.substring(0, idx);
                        tileSource.path.substring(idx + 1, tileSource.path.indexOf(".pkg"));
                        try {
                            context = AFTrack.context().createPackageContext(pkg, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                        } catch (PackageManager.NameNotFoundException e1) {
                            e1.printStackTrace();
                            continue;
                        }

                        newLayer.remoteSource = new PluginTileMap(context, pkg, tileSource.title, this.handler, 0);
                    } else {
                        continue;
                    }
                    } catch (Exception e) {
                        Log2.i("AFTrack", "Map " + tileSource.path + " " + e);
                        if (newLayer != null) {
                            newLayer.release();
                        }
                        continue;
                    }

                    // New layers are appended after the surviving ones in MapManager.maps order,
                    // so the base layer stays the oldest one kept.
                    layers.add(newLayer);
                }
            } catch (Exception ignore) {
            }
        }

        // lastLayerName changes only when the base layer covers the whole rectangle; otherwise
        // requestTile keeps using the earlier name.
        if (layers.size() > 0) {
            TileLoader layerHolder = (TileLoader) layers.get(0);
            if (layerHolder.covers(tileRect, zoom)) {
                TileLoader firstLayer = (TileLoader) layers.get(0);
                lastLayerName = firstLayer.mapName;
            }
        }
    }

    /**
     * Returns true when overlay overlaps rect at this zoom. Otherwise it releases the overlay, and
     * the caller must drop it: updateLayers removes it from the list or skips adding it.
     */
    public static boolean keepLayerIfVisible(Rect rect, int zoom, TileLoader overlay) {
        if (overlay.overlaps(rect, zoom)) {
            return true;
        }
        overlay.release();
        return false;
    }

    /**
     * Removes only tasks still waiting in the pool; running tasks finish. With no layers, nothing
     * is cleared.
     */
    public final void clearQueue() {
        if (layers.size() == 0) {
            return;
        }
        executor.getQueue().clear();
    }

    public final void runCleanup() {
        if (layers.size() == 0) {
            return;
        }
        // Runs on the caller's thread: on a thread of its own it could clear the queue after the
        // view had asked for its tiles, and the view would wait for them for good.
        new WorkerThread(6, this).run();
    }

    /**
     * Marks the view not running while it works, so a call made in the meantime returns at once.
     * It sets ready on renderThread and wakes it under its monitor, empties tileQueue, then
     * signals the thread, and finally marks the view running again.
     */
    public final void pauseRendering() {
        if (!running) {
            return;
        }
        running = false;

        synchronized (this.renderThread) {
            this.renderThread.ready = true;
            this.renderThread.notify();
        }

        this.tileQueue.clear();
        this.renderThread.signal();
        running = true;
    }
}
