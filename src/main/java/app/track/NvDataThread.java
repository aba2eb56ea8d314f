package app.track;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.chart.ChartDatabase;
import app.map2.MapView2;
import app.map2.TileKey;
import app.map2.TileTask;
import app.tilecache.TileLoader;

/**
 * Render thread of a {@link MapView2}: takes the queued tiles of layers that render on one thread
 * (vector maps and charts), nearest first, and loads them one by one. It sleeps while the queue
 * is empty and is woken by a notify on this thread. Built for a {@link TileLoader} it downloads
 * the loader's queued online tiles one by one instead. Built for a navipack file it reads the
 * file's tile index once into {@link NavDataManager#nameToId} and then tells the handler.
 */
public final class NvDataThread extends Thread {
    public final MapView2 host;
    public final TileLoader loader;
    /**
     * Navipack role: the chart file whose tile index is read, and who is told when it is done.
     */
    public final String path;
    public final Handler handler;

    /**
     * Set by the tile loader when it drops its queue; the next pass only clears it.
     */
    public boolean resetRequested;

    /**
     * Set while the view drops its queue: no tile is taken until {@link #signal()}.
     */
    public boolean ready;

    public NvDataThread(MapView2 host) {
        super("NvDataThread");
        this.host = host;
        this.loader = null;
        this.path = null;
        this.handler = null;
    }

    public NvDataThread(TileLoader loader) {
        super("TileLoaderThread");
        this.host = null;
        this.loader = loader;
        this.path = null;
        this.handler = null;
    }

    public NvDataThread(String path, Handler handler) {
        super("NvDataThread");
        this.host = null;
        this.loader = null;
        this.path = path;
        this.handler = handler;
    }

    /**
     * Lets the thread take tiles again after a pause and wakes it.
     */
    public final synchronized void signal() {
        ready = false;
        notify();
    }

    @Override
    public void run() {
        if (loader != null) {
            downloadQueued();
            return;
        }
        if (path != null) {
            readTileIndex();
            return;
        }
        while (!isInterrupted()) {
            TileKey next = null;
            synchronized (this) {
                if (!ready) {
                    synchronized (host.tileQueue) {
                        next = (TileKey) host.tileQueue.queue.poll();
                    }
                }
                if (next == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            // refCount carries the layer index and order the priority, see MapView2.queueTile.
            new TileTask(host, next.refCount, next.key, next.order).run();
        }
    }

    /**
     * Tile loader role: takes the queued requests, lowest order first, and downloads each tile on
     * this thread.
     */
    private void downloadQueued() {
        while (!isInterrupted()) {
            TileKey next = null;
            synchronized (this) {
                if (resetRequested) {
                    resetRequested = false;
                } else if (!ready) {
                    synchronized (loader.requestQueue) {
                        next = (TileKey) loader.requestQueue.queue.poll();
                    }
                }
                if (next == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            loader.downloadTile(next.key);
        }
    }

    /**
     * Navipack role: the "avtiles2" entry of the file is a JSON object from tile key
     * ({@link ChartDatabase#tileKey}) to the level of data held for that tile. It replaces
     * {@link NavDataManager#nameToId}; an unreadable entry leaves an empty index.
     */
    private void readTileIndex() {
        ChartDatabase db = new ChartDatabase(null, path);
        db.open(false);
        HashMap index = new HashMap();
        if (db.database != null) {
            String json = db.getTileSettings();
            db.close();
            try {
                JSONObject levels = new JSONObject(json);
                for (Iterator<String> keys = levels.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    index.put(key, levels.optInt(key, -1));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        NavDataManager.nameToId = index;
        if (handler != null) {
            Message.obtain(handler, 0).sendToTarget();
        }
    }
}
