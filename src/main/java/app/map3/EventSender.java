package app.map3;

import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.media.JobRunnable;

import app.handlers.TaskHandler;

import app.tilecache.Tile;

import app.map2.BoundedQueue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.ui.TrackHandler;

import app.track.BackgroundTask;

import app.tiles2.TileCache;

import app.log.Log2;

/**
 * Hands tiles to a handler, loading the ones missing
 * from the cache out of a zip source.
 */
public final class EventSender {

    public final ExecutorService executor;

    public final TileCache tileCache;
    public final ThreadPoolExecutor threadPool;

    public final ZipSource loader;

    public static String cacheDir = "";
    
    public int retryCount = 0 ;

    // handler of listener
    public final Messenger messenger;

    /**
     * Creates the pools and the cache. A BackgroundTask is started only when external storage is
     * mounted writable; when it is read-only or absent, nothing starts.
     */
    public EventSender(final TaskHandler handler, final ZipSource loader) {
        
        this.loader = loader;
        
        messenger = new Messenger(handler);               

        // Autosize threadPool.
        int nThreads = Runtime.getRuntime().availableProcessors() * 2;

        // Create thread pool with nThreads core threads.
        threadPool = new ThreadPoolExecutor(nThreads, Math.max(nThreads + 2, 16),
                                            10, TimeUnit.SECONDS, new BoundedQueue((Object) null));

        executor = Executors.newFixedThreadPool(2);

        tileCache = new TileCache();

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media:
            TrackHandler handler0 = new TrackHandler(10);
            new BackgroundTask(handler0, cacheDir).start();

        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media: nothing to start
        }
    } // close constructor

    /**
     * A memory cache hit goes to the handler as what=1 with the tile in obj. On a miss, the tile
     * is obtained and a load job is queued on threadPool.
     */
    public final void sendEvent(final int zoom, final int cx, final int cy, final String zipfile) {
        
        boolean sent = false;
        Tile tile;
        // Look the tile up in the memory cache first.
        // Send job has been done only if mem cache hit kicks on.

        // hand over the cache entry. returns null if not in Cache 
        tile = tileCache.get(zoom, cx, cy, false);

        if (tile != null) {

            final Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = tile;
            try {
                messenger.send(msg);
                sent = true;

            } catch (final RemoteException e) {
                Log2.i("AFTrack-Lite", e.toString());
            }
        }
        // Returns only if the message was actually sent. After a RemoteException the tile is
        // loaded again as if the cache had missed.
        if (sent) {
            return;
        }

        // There was no Cache Entry - we must create it (from zip file)
        // obtain the tile from the table
        tile = TileCache.obtain(zipfile, zipfile, "osz", zoom, cx, cy, false);

        // Above five retries, no job is queued for this tile. Instead every cache entry is moved
        // back to the pool.
        if(retryCount > 5) { 
            // we have had trouble with zips
            // set all tiles obsolete - so that they are re-created.
            tileCache.moveAllToPool();
        }
        else {
          try {
            threadPool.execute(new JobRunnable(9, this, tile));
          } catch (final RejectedExecutionException e) {
              // When the pool and its queue are full, the tile is dropped and only the rejection
              // is logged.
              Log2.i("AFTrack-Lite", "Zip execute: " + e.getClass().getSimpleName());
          }
        }
    }
} // close class
