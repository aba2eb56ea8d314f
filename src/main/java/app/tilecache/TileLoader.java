package app.tilecache;

import util.TileMath;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.media.JobRunnable;

import androidx.preference.PreferenceManager;

import app.log.Log2;
import app.map2.RequestQueue;
import app.map2.TileKey;
import app.tiles2.TileCache;
import app.tile.PlatformCompat;
import app.track.MapManager;
import app.track.NvDataThread;
import app.ui.TaskRunnable;
import app.ui2.BackgroundTask;
import app.paths.AppPaths;

import de.dortetia.aftrack.AFTrack;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TileLoader {

    // Cache age thresholds selectable through the "cacheagetype" preference
    public static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    public static final long WEEK_MILLIS = 7 * DAY_MILLIS;
    public static final long MONTH_MILLIS = 30 * DAY_MILLIS;

    // Base cache directory; set at init
    public static String cacheDir = "";

    // Active tile provider
    public DrawParams provider;
    // Fallback tile provider used when the primary provider fails
    public DrawParams fallbackProvider;

    /**
     * A primary loader keeps its own fallback provider, reports 404 and 401 as errors, and never
     * switches provider on an unknown host.
     */
    public final boolean primary;

    // Pool running the tile download tasks
    public final ThreadPoolExecutor decodePool;
    // Executor for loading tiles from the disk cache
    public final ExecutorService fileExecutor = Executors.newFixedThreadPool(2);

    // In-memory tile store
    public final TileCache memCache;

    // Queue of pending tile requests, handed to the worker thread
    public final RequestQueue requestQueue;
    // Background worker thread that dispatches tiles from requestQueue
    public final NvDataThread queueWorker;
    // Set once requests have been queued; pauseWorker only acts while it is set
    public boolean running;

    // Disables disk cache reads and writes
    public boolean skipDisk;
    // Set when the provider failed (redirect, unknown host or access denied)
    public boolean providerFailed;
    // True when the failing URL already came from the fallback provider
    public boolean fallbackActive;
    // Out-of-memory counter; above 5 no more tiles are loaded
    public int errorCount = 0;
    // Set once an access-denied response or a redirect was handled
    public boolean denied = false;
    // Disk tiles last modified before this time are deleted and reloaded
    public long minModified;
    // Set after an out-of-memory error or a rejected execution; requests then go through the request queue
    public boolean lowMemory = false;
    // When set, tile URLs are rewritten to https
    public boolean forceHttps;

    // Messenger to send decoded tiles back to the View
    public Messenger replyTo;

    // Constructor: creates the download pool, memory cache, and starts the queue worker.
    public TileLoader(DrawParams provider, boolean primary, Messenger replyTo) {
        this.primary = primary;
        int corePool = Runtime.getRuntime().availableProcessors();
        int maxPool = corePool * 2 + 2;
        if (maxPool < 8) {
            maxPool = 8;
        }
        // Core size is twice the processor count and the maximum is that plus 2, but never below
        // 8. With 4 processors that gives core 8 and max 10; with 2 processors it gives core 4 and
        // max 8. Threads above the core count end after 10 idle seconds.
        this.decodePool = new ThreadPoolExecutor(corePool * 2, maxPool, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        this.memCache = new TileCache();
        this.running = false;
        setProvider(provider);
        // This reads this.provider, so setProvider must run first. Only a primary loader skips the
        // disk, and only when it has no provider or its cache name is missing or empty.
        this.skipDisk = primary && (provider == null || this.provider.getCacheName() == null || this.provider.getCacheName().length() == 0);
        cacheDir = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("cachedir", AppPaths.cacheDir);
        if (primary) {
            this.fallbackActive = true;
        }
        String state = Environment.getExternalStorageState();
        // When external storage is mounted, the storage directory replaces the "cachedir"
        // preference.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String base = TileMath.getCacheDir(AFTrack.getAppContext(), "online");
            cacheDir = base;
            useCacheDir(base);
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
        }
        this.providerFailed = false;
        this.fallbackActive = false;
        this.minModified = 0;
        Context ctx = AFTrack.getAppContext();
        int cacheage = 0;
        try {
            // A non-numeric value keeps cacheage at 0, and so does any value outside 1 to 3; both
            // mean no age limit.
            cacheage = Integer.parseInt(android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).getString("cacheagetype", "0"));
        } catch (NumberFormatException e) {
        }
        if (cacheage == 0) {
            this.minModified = 0;
        } else if (cacheage == 1) {
            // The threshold is fixed when the loader is built. Setting 2, for example, gives the
            // current time minus 7 days, and that cutoff does not move while the loader lives.
            this.minModified = System.currentTimeMillis() - DAY_MILLIS;
        } else if (cacheage == 2) {
            this.minModified = System.currentTimeMillis() - WEEK_MILLIS;
        } else if (cacheage == 3) {
            this.minModified = System.currentTimeMillis() - MONTH_MILLIS;
        }
        this.replyTo = replyTo;
        this.requestQueue = new RequestQueue();
        this.queueWorker = new NvDataThread(this);
        this.queueWorker.start();
        new Thread(new TaskRunnable(7, this)).start();
    }

    // Sets the tile provider and resets the error state; non-primary loaders take the fallback provider from MapManager.
    public void setProvider(DrawParams provider) {
        // The memory cache is emptied before the swap so tiles of the old provider are not served
        // under the new one.
        clearMemCache();
        this.provider = provider;
        if (!primary) {
            // The world map set is preferred, and the plain map set is used only when it is null.
            DrawParams tmp = MapManager.worldMapSet;
            if (tmp == null) {
                tmp = MapManager.mapSet;
            }
            this.fallbackProvider = tmp;
        }
        this.providerFailed = false;
        this.errorCount = 0;
        this.forceHttps = false;
    }

    // Asks the queue worker to reset, clears the request queue and resumes.
    public void pauseWorker() {
        // running is only set by enqueueRequest, so before any request is queued this does
        // nothing.
        if (!running) {
            return;
        }
        running = false;
        // notify must be called while holding the worker's monitor, or it throws
        // IllegalMonitorStateException.
        synchronized (queueWorker) {
            queueWorker.resetRequested = true;
            queueWorker.notify();
        }
        requestQueue.clear();

        queueWorker.signal();
        running = true;
    }

    // Shuts down the executors, clears all state and stops the queue worker.
    public void shutdown() {
        if (fileExecutor != null) {
            fileExecutor.shutdown();
        }
        if (decodePool != null) {
            decodePool.shutdown();
        }
        clearMemCache();
        purgePool();
        if (queueWorker != null) {
            queueWorker.interrupt();
            try {
                // Waits at most 100 ms for the worker and restores the interrupt flag if this
                // thread is interrupted.
                queueWorker.join(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // Purges cancelled items from the download pool's work queue.
    public void purgePool() {
        this.decodePool.purge();
        // purge only drops cancelled tasks; clear also discards downloads still waiting, and those
        // tiles get no reply.
        this.decodePool.getQueue().clear();
    }

    // Moves every tile back to TileCache's pool.
    public void clearMemCache() {
        memCache.moveAllToPool();
    }

    // Returns the full file path for a tile by appending its provider-relative path to cacheDir.
    public synchronized String getTilePath(int zoom, int x, int y) {
        if (provider == null) {
            // With no provider, tiles go under tmp. For example zoom 12, x 2200, y 1343 gives
            // cacheDir + "/tmp/12/2200/1343.png".
            return cacheDir + "/tmp/" + zoom + "/" + x + "/" + y + ".png";
        }
        int adjX = x;
        int adjY = y;
        return cacheDir + provider.getFilePath(adjX, adjY, zoom);
    }

    // Submits a download task for the tile to the download pool.
    public void enqueueDecode(Tile tile) {
        // After more than 5 out-of-memory errors, the whole memory cache is recycled and nothing
        // is loaded. setProvider or a successful disk save resets the counter.
        if (errorCount > 5) {
            memCache.moveAllToPool();
            return;
        }
        // Once both the provider and the fallback have failed, tiles are dropped without a reply.
        if (providerFailed && fallbackActive) {
            return;
        }
        if (forceHttps) {
            // Only the "http:" scheme matches, so URLs that already start with "https:" stay
            // unchanged.
            tile.sourceId = tile.sourceId.replace("http:", "https:");
        }
        try {
            this.decodePool.execute(new JobRunnable(8, this, tile));
        } catch (RejectedExecutionException rejectedexecutionexception) {
            Log2.i("AFTrack-Lite", "Http execute: " + rejectedexecutionexception.getMessage());
            purgePool();
            lowMemory = true;
        }
    }

    // Pushes a tile into the RequestQueue for dispatch by the worker thread.
    public void enqueueRequest(Tile tile, int zoom) {
        if (tile == null) {
            return;
        }
        if (errorCount > 5) {
            memCache.moveAllToPool();
            return;
        }
        running = true;
        new Point(tile.x, tile.y);
        try {
            TileKey key = new TileKey(tile);
            key.refCount = 0;
            key.order = zoom;
            synchronized (requestQueue) {
                // The check and the offer happen under one lock, so a key that equals a queued one
                // is never added twice.
                if (!requestQueue.queue.contains(key)) {
                    requestQueue.queue.offer(key);
                }
            }
        } catch (Exception e) {
            Log2.i("AFTrack", "Pool " + e + " " + tile.sourceName);
        }
    }

    // Checks memCache; if a tile exists, sends it to the messenger and returns whether that worked.
    public synchronized boolean sendCachedTile(int zoom, int x, int y, Messenger messenger) {
        Tile t = memCache.get(zoom, x, y, primary);
        if (t == null) {
            return false;
        }
        // An entry without a bitmap is removed so the next request loads the tile again.
        if (t.bitmap == null) {
            memCache.remove(t);
            return false;
        }
        Message msg = createMessage(t, 1);
        try {
            messenger.send(msg);
            return true;
        } catch (RemoteException e) {
            Log2.i("AFTrack-Lite", e.toString());
            return false;
        }
    }

    // Per-tile preparation hook; does nothing.
    public synchronized void prepareRequest(Tile t) {
    }

    // Loads cached tile from disk if it exists and is not expired; hands it to the file executor.
    public synchronized boolean loadFromDisk(Tile tile, Messenger messenger, long minModified) {
        if (skipDisk) {
         	return false;
     	}
        if (errorCount > 5) {
            memCache.moveAllToPool();
            return false;
        }
        File file = new File(cacheDir + tile.sourceName);
        if (!file.exists()) {
            return false;
        }
        // With minModified 0 nothing is deleted. Expired files are removed so the tile is fetched
        // again.
        if (file.lastModified() < minModified) {
            file.delete();
            return false;
        }
        // The messenger passed in becomes the loader's reply target for later downloads.
        replyTo = messenger;
        try {
            this.fileExecutor.execute(new BackgroundTask(this, file, tile, messenger, 2));
        } catch (RejectedExecutionException e) {
            Log2.i("AFTrack-Lite", "Error execute: " + e.getMessage());
        }
        // This returns true even when the executor rejects the task, so the caller does not fall
        // through to the network.
        return true;
    }

    // Requests a tile from the memory cache, the disk cache or the network.
    public synchronized void requestTile(int zoom, int x, int y, int order) {
        Tile t;
        // Lookup order is memory cache, then disk, then network.
        if (sendCachedTile(zoom, x, y, replyTo)) {
            return;
        }
        // provider must not be null here.
        t = TileCache.obtain(provider.getTileUrl(x, y, zoom), provider.getFilePath(x, y, zoom), provider.source, zoom, x, y, primary);
        t.refCount = order;
        try {
            prepareRequest(t);
        } catch (Exception e) {
            e.getMessage();
        }

        try {
            if (loadFromDisk(t, replyTo, minModified)) {
                return;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        if (!PlatformCompat.networkAvailable || AFTrack.isFinishing) {
            return;
        }
        // A failed non-primary loader tries its fallback, low memory goes through the worker
        // queue, and everything else goes to the download pool.
        if (providerFailed && !primary) {
            fetchFromProvider(t);
        } else if (lowMemory) {
            enqueueRequest(t, order);
            notifyWorker();
        } else {
            enqueueDecode(t);
        }
    }

    // Attempts fallback or primary provider switch: builds URL via the alternate DrawParams,
    // skips on identical URL, feeds to download pool or request queue.
    public void fetchFromProvider(Tile tile) {
        // The fallback is used when it has the same name as the provider or when the provider's
        // name is not "yandex", ignoring case.
        if (fallbackProvider != null && (provider.name.equalsIgnoreCase(fallbackProvider.name) || !provider.name.equalsIgnoreCase("yandex"))) {
            String fallbackUrl = fallbackProvider.getTileUrl(tile.x, tile.y, tile.zoom);
            // Stops when the fallback URL equals the current one, so the same URL is not retried.
            if (fallbackUrl.equalsIgnoreCase(tile.sourceId)) {
                return;
            }
            // The tile keeps the fallback URL even when the fallbackActive check below stops it
            // from being submitted.
            tile.sourceId = fallbackUrl;

            if (fallbackActive) {
                return;
            }

            if (lowMemory) {
                enqueueRequest(tile, 1);
                notifyWorker();
                return;
            }
            enqueueDecode(tile);
            return;
        }
        // A primary loader with no usable fallback retries with the URL unchanged.
        if (primary) {

            if (lowMemory) {
                enqueueRequest(tile, 1);
                notifyWorker();
                return;
            }
            enqueueDecode(tile);
        }
    }

    // Signals the NvDataThread to resume processing queued requests.
    public void notifyWorker() {
        requestQueue.stop();
        synchronized (queueWorker) {
            queueWorker.notify();
        }
    }

    // Creates the directory (with a .nomedia file) if needed and makes it the cache directory.
    public static boolean useCacheDir(String dir) {
        if (dir == null) {
            return false;
        }
        boolean mkdirs = false;
        // Nothing is created unless external storage is mounted. The .nomedia file is written only
        // when the directory is newly made, and write errors are ignored.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File f = new File(dir);
            if (!f.exists()) {
                mkdirs = f.mkdirs();
                File nomedia = new File(dir, ".nomedia");
                try (FileOutputStream nf = new FileOutputStream(nomedia)) {
                    nf.write(0);
                    nf.close();
                } catch (IOException ie) {
                }
            } else {
                mkdirs = true;
            }
        }
        // On failure cacheDir keeps its previous value.
        if (mkdirs) {
            cacheDir = dir;
        }
        return mkdirs;
    }

    // Access to the loader's state for the download task (JobRunnable kind 8).
    public static DrawParams getProvider(TileLoader loader) {
        return loader.provider;
    }

    public static DrawParams getFallbackProvider(TileLoader loader) {
        return loader.fallbackProvider;
    }

    public static TileCache getMemCache(TileLoader loader) {
        return loader.memCache;
    }

    public static boolean isPrimary(TileLoader loader) {
        return loader.primary;
    }

    public static boolean isDenied(TileLoader loader) {
        return loader.denied;
    }

    public static void setDenied(TileLoader loader) {
        loader.denied = true;
    }

    public static void setForceHttps(TileLoader loader) {
        loader.forceHttps = true;
    }

    public static boolean isSkipDisk(TileLoader loader) {
        return loader.skipDisk;
    }

    public static void setSkipDisk(TileLoader loader) {
        loader.skipDisk = true;
    }

    public synchronized Message createMessage(Tile t, int p) {
        Message msg = Message.obtain();
        msg.what = p;
        msg.obj = t;
        return msg;
    }

    public ArrayList getPending() {
        return null;
    }

    public RequestQueue getQueue() {
        return requestQueue;
    }

    public void cacheTile(Tile t) {
        memCache.put(t);
    }

    public Messenger getReplyTo() {
        return replyTo;
    }

    public Bitmap downloadTile(Tile tile) {
        // These values go back as Message.what; sendCachedTile also uses 1 for a tile that is
        // present.
        int PROV_OK = 1;
        int PROV_FNF = 2;
        int PROV_ERROR = -1;
        Bitmap b = null;
        HttpURLConnection urlConnection = null;
        int provState = PROV_ERROR;
        byte[] data = null;

        try {
            URL url = new URL(tile.sourceId);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", "AFTrack");
            urlConnection.setDoOutput(false);
            urlConnection.connect();
            int code = urlConnection.getResponseCode();
            // Only 200 is decoded; any unhandled code leaves PROV_ERROR.
            if (code == 200) {
                java.io.InputStream in = urlConnection.getInputStream();
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    bytes.write(chunk, 0, n);
                }
                in.close();
                data = bytes.toByteArray();
                b = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (b != null) {
                    tile.bitmap = b;
                    memCache.put(tile);
                    provState = PROV_OK;
                } else {
                    String res = new String(data, "UTF8");
                    Log2.i("AFTrack", "url " + tile.sourceId + " wrong data ");
                    if (res.toLowerCase().contains("access denied")) {
                        if (!denied) {
                            denied = true;
                            providerFailed = true;
                            DrawParams p = fallbackProvider;
                            // When the failing URL is already the fallback's URL for this tile,
                            // the fallback is marked active and is not tried again.
                            if (p != null && tile.sourceId.equalsIgnoreCase(p.getTileUrl(tile.x, tile.y, tile.zoom))) {
                                fallbackActive = true;
                            }
                            if (!fallbackActive) {
                                fetchFromProvider(tile);
                            }
                        }
                    }
                }
            } else if (((code == 404) || (code == 401)) && !primary) {
                provState = PROV_FNF;
            } else if (code == 301) {
                denied = true;
                providerFailed = true;
                DrawParams p2 = fallbackProvider;
                if (p2 != null && tile.sourceId.equalsIgnoreCase(p2.getTileUrl(tile.x, tile.y, tile.zoom))) {
                    fallbackActive = true;
                }
                if (!fallbackActive && p2 != null) {
                    fetchFromProvider(tile);
                }
            }
        } catch (OutOfMemoryError e) {
            errorCount++;
            lowMemory = true;
            // The explicit gc runs only below API 21.
            if (Build.VERSION.SDK_INT < 21) {
                System.gc();
            }
            Log2.i("OOM", "http");
        } catch (UnknownHostException he) {
            Log2.i("AFTrack", "http host " + he + " " + tile.sourceId);
            providerFailed = true;
            DrawParams p3 = fallbackProvider;
            if (p3 != null && tile.sourceId.equalsIgnoreCase(p3.getTileUrl(tile.x, tile.y, tile.zoom))) {
                fallbackActive = true;
            }
            // Only a non-primary loader switches provider on an unknown host.
            if (!(primary || fallbackActive)) {
                fetchFromProvider(tile);
            }
        } catch (Exception e2) {
            Log2.i("AFTrack", "http load " + e2 + " " + tile.sourceId);
        } finally {
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // A failed tile is sent without a bitmap.
                if (provState != PROV_OK) {
                    tile.bitmap = null;
                }
                // A reply goes out for every outcome, before the disk save, so replyTo must be
                // set. The path is taken first: once shown, the tile may go back to the pool and be
                // reused for another tile before it is saved.
                String path = getTilePath(tile.zoom, tile.x, tile.y);
                replyTo.send(createMessage(tile, provState));
                if ((provState == PROV_OK) && !skipDisk) {
                    File file = new File(path);
                    File dir = new File(file.getParent());
                    if (!dir.exists()) {
                        // mkdir creates only the last directory level. When it fails and no
                        // other download made the directory meanwhile, returning from finally
                        // makes the method yield null even though the tile was already sent.
                        if (dir.mkdir()) {
                            File nomedia = new File(dir, ".nomedia");
                            try (FileOutputStream nomediaStream = new FileOutputStream(nomedia)) {
                                nomediaStream.write(0);
                            } catch (IOException e) {
                                Log2.i("AFTrack", "nomedia " + e.getMessage());
                            }
                        } else if (!dir.isDirectory()) {
                            return null;
                        }
                    }
                    try (BufferedOutputStream oS = new BufferedOutputStream(new FileOutputStream(file), 8192)) {
                        oS.write(data);
                        oS.flush();
                        oS.close();
                        // The out-of-memory counter is reset only after a tile is saved to disk.
                        errorCount = 0;
                    } catch (FileNotFoundException e3) {
                        Log2.i("AFTrack", "save fnf " + e3.getMessage());
                    } catch (IOException e4) {
                        Log2.i("AFTrack", "save io " + e4.getMessage());
                    }
                }
            } catch (RemoteException e5) {
                Log2.i("AFTrack", "final " + e5.getMessage());
            }
        }
        return b;
    }
}
