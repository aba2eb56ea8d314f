/*
 * Keeps a list of plugin map packages whose tile bounds overlap the area around the current
 * position, and runs their tile loads on a thread pool. updateLocation turns a position into tile
 * coordinates, drops entries that no longer overlap a small tile window, adds overlapping ".pkg"
 * maps from MapManager.maps, and names the first entry as activePlugin. requestTile then uses
 * activePlugin and the first entry's view to submit a BackgroundTask. The entries list is guarded
 * by synchronizing on itself. After more than five errors, requestTile empties the caches and the
 * queue instead of loading. The executor is rebuilt whenever it rejects a task.
 */
package app.display;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Messenger;
import android.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.track.MapInfo;
import app.track.MapManager;

import app.ui2.BackgroundTask;

import app.log.Log2;

import app.tiles2.TileCache;

import app.tilecache.Tile;

import app.tilecache2.TileCacheFactory;

import app.map2.BoundedQueue;

import app.handlers.TaskHandler;


import app.files.FileUtils;

public final class PluginPoolMapTileServer {
    /**
     * Window in tile coordinates around the current tile, reused on every location change.
     */
    public final Rect hitRect = new Rect();
    public Handler handler;
    public String activePlugin;
    /**
     * Last tile handled by updateLocation. It starts at (0,0), so a first position that falls on
     * tile (0,0) is treated as unchanged and skipped.
     */
    public final Point lastPoint;
    public final Point tilePoint = new Point();
    public boolean busy;
    /**
     * Index 0 is the candidate for the active plugin. Lock on this list before reading or changing
     * it.
     */
    public final ArrayList<PluginEntry> entries;
    /**
     * Once this goes above 5, the next requestTile resets the caches and the pool and sets it back
     * to 0.
     */
    public int errorCount = 0;
    /**
     * Not final, because requestTile replaces the pool after a rejected submission.
     */
    public ThreadPoolExecutor executor;
    /**
     * The window spans from tile x-2 to x+2 and from y-2 to y+2.
     */
    public final int hitRadius = 2;
    public boolean enabled = true;
    public org.mapsforge.map.layer.cache.TileCache diskCache;
    public final TileCache tileCache;
    public int defaultZoom = 13;

    public PluginPoolMapTileServer(final Context context, final TaskHandler taskHandler) {
        this.handler = taskHandler;
        this.busy = false;
        this.lastPoint = new Point(0, 0);
        this.entries = new ArrayList<>();
        FileUtils.initialize();
        // The core size is twice the CPU count. The maximum is the larger of that plus 2 and 16.
        // For example, 4 CPUs give core 8 and max 16, and 12 CPUs give core 24 and max 26. Threads
        // above the core end after 10 s idle.
        int maxPoolSize = Math.max((Runtime.getRuntime().availableProcessors() * 2) + 2, 16);
        this.executor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() * 2, maxPoolSize, 10L, TimeUnit.SECONDS, new BoundedQueue<Runnable>(null));
        this.tileCache = new TileCache();
        this.diskCache = TileCacheFactory.createTileCache(AFTrack.getAppContext(), "plugin", 256, false);
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Coordinates arrive in millionths of a degree: for example, 52500000 becomes 52.5 before
     * conversion to a tile index at this zoom. Work is done only when the tile differs from the
     * last one.
     */
    public final void updateLocation(final int latitudeE6, final int longitudeE6, final int zoom) {
        this.tilePoint.set(FileUtils.longitudeToTileX((float) (longitudeE6 / 1E06), zoom), FileUtils.latitudeToTileY((float) (latitudeE6 / 1E06), zoom));
        if (this.tilePoint.equals(this.lastPoint.x, this.lastPoint.y)) {
            return;
        }
        this.lastPoint.set(this.tilePoint.x, this.tilePoint.y);
        this.hitRect.set(this.tilePoint.x - this.hitRadius, this.tilePoint.y - this.hitRadius,
                this.tilePoint.x + this.hitRadius, this.tilePoint.y + this.hitRadius);
        synchronized (this.entries) {
            // Fast path: if the first entry still overlaps the window, pruning and scanning are
            // skipped and it stays active.
            if (this.entries.size() > 0 && this.entries.get(0).isRectVisible(this.hitRect, zoom)) {
                this.activePlugin = this.entries.get(0).name;
                return;
            }
        }
        synchronized (this.entries) {
            // Walks from the end. Each entry outside the window has its tiles cleared by
            // checkAndRelease and is removed through the iterator.
            final ListIterator<PluginEntry> listIterator = this.entries.listIterator(this.entries.size());
            while (listIterator.hasPrevious()) {
                if (!checkAndRelease(this.hitRect, zoom, listIterator.previous())) {
                    listIterator.remove();
                }
            }
        }
        // add visible plugins not active yet
        try {
            final ArrayList<MapInfo> maps = MapManager.maps;
            synchronized (this.entries) {
                for (final MapInfo mapInfo : maps) {
                    // Only paths ending in ".pkg", in any letter case, are treated as plugin maps.
                    if (mapInfo.path.toLowerCase().endsWith(".pkg")) {
                        final String path = mapInfo.path;
                        final Iterator<PluginEntry> iterator = this.entries.iterator();
                        boolean found = false;
                        // Scanning continues after a match; found only records whether any entry
                        // already has this path as its id.
                        while (iterator.hasNext()) {
                            if (iterator.next().id.equals(path)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            final PluginEntry pluginEntry = new PluginEntry();
                            pluginEntry.bind(mapInfo);
                            // Only maps overlapping the window get a view and a place in entries.
                            // Others are dropped, and since they have no view, there is nothing to
                            // clear.
                            if (checkAndRelease(this.hitRect, zoom, pluginEntry)) {
                                // The path is split at the first '/' (char 47). For example,
                                // "pkg.a/alps.pkg" gives package "pkg.a" and map name "alps". A
                                // path without '/' makes substring throw, which ends this scan
                                // through the outer catch.
                                final int index = mapInfo.path.indexOf(47);
                                final String packageName = mapInfo.path.substring(0, index);
                                final String mapName = mapInfo.path.substring(index + 1, mapInfo.path.indexOf(".pkg"));
                                Context packageCtx;
                                try {
                                    // Code-including context of the plugin package. If the package
                                    // is missing, this map is skipped and the next one is tried.
                                    packageCtx = AFTrack.getAppContext().createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                                } catch (PackageManager.NameNotFoundException ex) {
                                    ex.printStackTrace();
                                    continue;
                                }
                                // The view calls back into this server as its tileLoader.
                                final PluginTileMap pluginTileMap = new PluginTileMap(packageCtx, packageName, mapName, this.handler);
                                pluginTileMap.tileLoader = this;
                                pluginTileMap.applyPackageInfo(mapInfo);
                                pluginEntry.view = pluginTileMap;
                                this.entries.add(pluginEntry);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex2) {
            Log2.i("PluginPoolMapTileServer", "Plugin add: " + ex2.toString());
        }
        // activePlugin changes only when the first entry overlaps the window; otherwise the
        // previous name is kept.
        if (this.entries.size() > 0 && this.entries.get(0).isRectVisible(this.hitRect, zoom)) {
            this.activePlugin = this.entries.get(0).name;
        }
    }

    // True if the entry's bounds at this zoom intersect the rect; otherwise its tiles are released.
    public static boolean checkAndRelease(final Rect rect, final int zoom, final PluginEntry pluginEntry) {
        // The comparisons are strict, so bounds [10,20) and a window starting at 20 do not
        // overlap. An entry with no bounds for this zoom counts as not visible.
        if (pluginEntry.tile.tileBounds.containsKey(zoom) && rect.left < ((Rect) pluginEntry.tile.tileBounds.get(zoom)).right && ((Rect) pluginEntry.tile.tileBounds.get(zoom)).left < rect.right && rect.top < ((Rect) pluginEntry.tile.tileBounds.get(zoom)).bottom && ((Rect) pluginEntry.tile.tileBounds.get(zoom)).top < rect.bottom) {
            return true;
        }
        if (pluginEntry.view != null) {
            pluginEntry.view.clearTiles();
        }
        return false;
    }

    /**
     * purge drops cancelled tasks and clearing the queue discards all pending ones; running tasks
     * carry on.
     */
    public final void purgePool() {
        this.executor.purge();
        this.executor.getQueue().clear();
    }

    /**
     * Memory tiles go back to the pool; the disk cache is purged only if it was created.
     */
    public final void clearCaches() {
        this.tileCache.moveAllToPool();
        if (this.diskCache != null) {
            this.diskCache.purge();
        }
    }

    /**
     * Takes a tile record for key under activePlugin and then does one of three things: after more
     * than 5 errors it resets caches and the pool, with no entries it returns, and otherwise it
     * submits a BackgroundTask when the first entry's view has state 1.
     */
    public final void requestTile(final PluginTileMap pluginTileMap, final Messenger messenger, final int zoom, final int x, final int y, final String key, final int refCount) {
        final Tile tile = TileCache.obtain(key, key, this.activePlugin, zoom, x, y, this.busy);
        tile.refCount = refCount;
        if (this.errorCount > 5) {
            this.tileCache.moveAllToPool();
            purgePool();
            // An explicit garbage collection is requested only below API level 21.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                System.gc();
            }
            // The request that triggers the reset is not loaded.
            this.errorCount = 0;
            return;
        } else if (this.entries.size() == 0) {
            return;
        }
        boolean ready =
                (this.entries.get(0).view != null) && (this.entries.get(0).view.state == 1);
        if (ready) {
            if (this.busy) {
                this.busy = true;
            }
            try {
                this.executor.execute(new BackgroundTask(this, messenger, tile, pluginTileMap, 3));
            } catch (RejectedExecutionException ex) {
                Log2.i("PluginPoolMapTileServer", "Pool execute: " + this.entries.get(0).name + " " + ex.toString());
                this.executor.shutdown();
                this.executor = null;
                final int max = Math.max(Runtime.getRuntime().availableProcessors() * 2 + 2, 16);
                this.executor =
                        new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() * 2, max, 10L, TimeUnit.SECONDS, new BoundedQueue<Runnable>(null));
            }
        }
    }
}
