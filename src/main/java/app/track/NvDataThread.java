package app.track;

import app.map2.MapView2;
import app.map2.TileKey;
import app.map2.TileTask;
import app.tilecache.TileLoader;

/**
 * Render thread of a {@link MapView2}: takes the queued tiles of layers that render on one thread
 * (vector maps and charts), nearest first, and loads them one by one. It sleeps while the queue
 * is empty and is woken by a notify on this thread. Built for a {@link TileLoader} it downloads
 * the loader's queued online tiles one by one instead.
 */
public final class NvDataThread extends Thread {
    public final MapView2 host;
    public final TileLoader loader;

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
    }

    public NvDataThread(TileLoader loader) {
        super("TileLoaderThread");
        this.host = null;
        this.loader = loader;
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
}
