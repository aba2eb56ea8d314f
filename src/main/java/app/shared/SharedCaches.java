package app.shared;

import org.mapsforge.map.layer.cache.TileCache;

/**
 * Tile caches shared by every map holder of one kind, created on first use.
 */
public final class SharedCaches {
	/** Rendered S-57 chart tiles. */
	public static TileCache chartCache;

	private SharedCaches() {
	}
}
