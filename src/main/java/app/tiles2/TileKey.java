/*
 * Immutable cache key of zoom, column, row and wrap flag, equal only when all four match.
 */
package app.tiles2;

public final class TileKey {

	@Override
	public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != TileKey.class) {
            return false;
        }
        TileKey key = (TileKey) obj;
		return (key.x == x && key.y == y && key.zoom == zoom  && key.wrap == wrap);
	}

	@Override
	public final int hashCode() {
		// Hash uses only x and y: x 3, y 5 gives 0x30005; keys differing only in zoom or wrap
		// share a hash, and equals separates them.
		return x << 16 | y;
	}

	public TileKey(int zoom, int x, int y, boolean wrap) {
		this.zoom = zoom;
		this.x = x;
		this.y = y;
		this.wrap= wrap;
	}
	
	public final int zoom;
	public final int x;
	public final int y;
	public final boolean wrap;
}
