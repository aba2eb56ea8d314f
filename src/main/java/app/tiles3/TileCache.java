package app.tiles3;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Decoded tiles of a tiled raster chart keyed by column and row. TileEvictor drops the tiles
 * farther than radius from the centre tile; their CachedTile objects go to pool or recycled and
 * are handed out again by obtainTile.
 */
public final class TileCache {
  /** Tiles dropped by the evictor. */
  public static final ArrayList<CachedTile> pool = new ArrayList<>();
  /** Tiles released when a chart is closed or reopened. */
  public static final ArrayList<CachedTile> recycled = new ArrayList<>();

  public final Hashtable<TileKey, CachedTile> tiles = new Hashtable<>();
  /** Shared key for lookups; fill and use it while holding the cache's lock. */
  public final TileKey lookupKey = new TileKey();
  /** Tile range kept by the last eviction run. */
  public final Rect bounds = new Rect();
  public final int radius;

  /** radius: tiles kept around the centre; 0 keeps the 7x7 grid a chart draws (radius 4). */
  public TileCache(int radius) {
    this.radius = radius > 0 ? radius : 4;
  }

  /**
   * A tile with a 256x256 bitmap for column x and row y and the given load priority, reused from
   * the pools if possible.
   */
  public static CachedTile obtainTile(int x, int y, int priority) {
    CachedTile tile = null;
    synchronized (pool) {
      if (!pool.isEmpty()) {
        tile = pool.remove(pool.size() - 1);
      }
    }
    synchronized (recycled) {
      if (tile == null && !recycled.isEmpty()) {
        tile = recycled.remove(recycled.size() - 1);
      }
    }
    if (tile == null) {
      tile = new CachedTile(x, y, priority);
    }
    // chart tiles are decoded into 256x256 bitmaps
    if (tile.bitmap == null) {
      tile.bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
    }
    tile.x = x;
    tile.y = y;
    tile.key.set(x, y);
    tile.priority = priority;
    tile.hits = 0;
    tile.name = null;
    return tile;
  }

  /** Stores a decoded tile under its column and row (zoom 0). */
  public void put(CachedTile tile) {
    tiles.put(new TileKey(tile.x, tile.y, 0), tile);
  }
}
