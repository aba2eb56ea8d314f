/*
 * Background sweep that evicts tiles of one zoom and wrap flag lying outside a square window from
 * a tile cache's map and returns their Tile objects to the shared pool. It locks the map object,
 * the same lock TileCache.get takes.
 */
package app.tiles2;

import android.graphics.Rect;
import android.os.Build;

import app.tilecache.Tile;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public final class TileCacheCleaner extends Thread {

	public final TileCache cache;
	public final int x;
	public final int halfSize;
	public final int y;
	public final int zoom;
	public final boolean wrap;

	public TileCacheCleaner(final TileCache cache2, final int x,
			final int halfSize, final int y, final int zoom, boolean wrap) {
		this.cache = cache2;
		this.x = x;
		this.halfSize = halfSize;
		this.y = y;
		this.zoom = zoom;
		this.wrap = wrap;
	}

	public void run() {
		try {
			Rect area = new Rect(x - halfSize, y - halfSize, x + halfSize, y + halfSize);
			synchronized (cache.data) {
				ArrayList<TileKey> remove = new ArrayList<TileKey> ();
				for (Map.Entry<TileKey,Tile> entry : ((Hashtable<TileKey,Tile>)cache.data).entrySet()) {
					TileKey key = entry.getKey();
					int x = key.x;
					int y = key.y;
					// Horizontal wrap: when the window crosses the left edge, keys near the right
					// edge shift left by 2^zoom, and the reverse at the right edge. Example zoom 3
					// (8 columns), x 0, halfSize 5: left is -5, key x 7 becomes -1 and is kept.
					if (area.left < 0 && x + halfSize > 1 << zoom) {
						x -= 1 << zoom;
					} else if (area.right > 1 << zoom && x < area.left) {
						x += 1 << zoom;
					}
					if (key.zoom != zoom || key.wrap != wrap || (x >= area.left && (area.left < (1 << zoom) ? x < area.right : (x + (1 << zoom) < area.right))
							&& y >= area.top && y < area.bottom)) {
						continue;
					}
					Tile tile = entry.getValue();
					if (tile != null && tile.bitmap != null) {
                        tile.bitmap = null;
					}
					synchronized (TileCache.class) {
						TileCache.pool.add(tile);
					}
					// Removal waits for the second loop so the map isn't modified while its entry
					// set is iterated.
					remove.add(key);
				}
				for (TileKey key : remove) {
                    ((Hashtable<TileKey,Tile>)cache.data).remove(key);
				}
			}
			if (Build.VERSION.SDK_INT < 21) {
			    System.gc();
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
}
