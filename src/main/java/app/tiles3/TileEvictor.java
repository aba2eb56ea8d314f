/*
 * Runs on its own thread to drop cached tiles that lie outside a square of the owner's radius
 * around a center tile. It rewrites the owner's shared bounds and then holds the tile table's lock
 * while it scans. For each rejected tile it recycles the bitmap, hands the entry to the shared
 * pool and removes the key.
 */
package app.tiles3;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class TileEvictor extends Thread {
  public final TileCache owner;
  public final int centerX, centerY;
  public final int zoom;

  public TileEvictor(TileCache tileCache, int tileX, int tileY) {
    this.owner = tileCache;
    this.centerX = tileX; // fulcrum of eviction
    this.centerY = tileY;
    // zoom is fixed at 0, so 1 << zoom is 1 and only keys with zoom 0 are examined or removed.
    this.zoom = 0;
  }

  @Override
  public void run() {
    // Written before the tiles lock is taken. The Rect is half-open: a key is kept when left <= x
    // < right and top <= y < bottom, so center (5,5) with radius 2 gives [3,7) and x 7 is evicted.
    this.owner.bounds.set(this.centerX - this.owner.radius, this.centerY - this.owner.radius,this.centerX + this.owner.radius, this.centerY + this.owner.radius);

    int count = 0 ;
    ArrayList evkList = new ArrayList();
    synchronized (this.owner.tiles) {
      Iterator iterator = this.owner.tiles.entrySet().iterator();

      while (iterator.hasNext()) {
        Map.Entry element = (Map.Entry) iterator.next();
        TileKey key = (TileKey) element.getKey();
        int tileX = key.x;
        int tileY = key.y;
        Rect bounds = this.owner.bounds;

        // Adjust for slop at the meridian.
        if ((bounds.left < 0) && (tileX + this.owner.radius > (1 << this.zoom))) {
          // Shifted by one world width so that a tile near the far edge is compared in the
          // window's frame.
          tileX -= (1 << this.zoom);
        } else if ((bounds.right > (1 << this.zoom)) && (tileX - this.owner.radius < 0)) {
          tileX += (1 << this.zoom);
        }

        if (key.zoom == this.zoom) {
          if (tileX >= bounds.left) {
            if (bounds.left >= (1 << this.zoom)) {
              tileX += (1 << this.zoom);
            }
            if (tileX < bounds.right) {
              if (tileY >= bounds.top) {
                if (tileY < bounds.bottom) {
                  continue; // tile is still wanted, keep it
                }
              }
            }
          }

          CachedTile evictedTile = (CachedTile) element.getValue();
          if (evictedTile != null) {
            if (evictedTile.bitmap != null) {
              evictedTile.bitmap.recycle();
              evictedTile.bitmap = null;
              count++;
            }
          }
          // Lock order is the tile table first, then the pool.
          synchronized (TileCache.pool) {
            TileCache.pool.add(evictedTile);
          }
          evkList.add(key);
        }
      } // endwhile Iterator

      // Keys are removed after the walk, because removing through the table while its iterator
      // runs would throw ConcurrentModificationException. Removal happens whenever at least one
      // key was collected.
      if (!evkList.isEmpty()) {
        Iterator evkIterator = evkList.iterator();
        while (evkIterator.hasNext()) {
          TileKey key = (TileKey) evkIterator.next();
          this.owner.tiles.remove(key);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          System.gc();
        }
      }

    } // Close synchronized
  }
}
