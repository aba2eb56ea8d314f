/*
 * Mapsforge Way subtype that keeps its zoom, tile list, coordinate grid and optional anchor as its
 * own fields and compares and hashes on them. TileSet.mergeFrom relies on this hash to drop
 * repeated groups.
 */
package app.tile.provider;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.datastore.Way;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TileGroup extends Way {
	public final byte zoom;

	public final List tiles;

	public final LatLong[][] grid;

	public final LatLong anchor;

	public TileGroup(final byte zoom, final ArrayList tiles, final LatLong[][] grid, final LatLong anchor) {
		super(zoom, tiles, grid, anchor);
		this.zoom = zoom;
		this.tiles = tiles;
		this.grid = grid;
		this.anchor = anchor;
	}

	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TileGroup)) {
			return false;
		}
		final TileGroup tileGroup = (TileGroup)obj;
		if (this.zoom != tileGroup.zoom) {
			return false;
		}
		if (!this.tiles.equals(tileGroup.tiles)) {
			return false;
		}
		// A null anchor equals only another null anchor.
		if (this.anchor == null && tileGroup.anchor != null) {
			return false;
		}
		if (this.anchor != null && !this.anchor.equals(tileGroup.anchor)) {
			return false;
		}
		if (this.grid.length != tileGroup.grid.length) {
			return false;
		}
		// The grid is compared row by row, so rows of different lengths make the groups unequal
		// even when every shared point matches.
		for (int i = 0; i < this.grid.length; ++i) {
			if (this.grid[i].length != tileGroup.grid[i].length) {
				return false;
			}
			for (int j = 0; j < this.grid[i].length; ++j) {
				if (!this.grid[i][j].equals(tileGroup.grid[i][j])) {
					return false;
				}
			}
		}
		return true;
	}

	public final int hashCode() {
		// Uses the same fields as equals. For zoom 10, the hash starts at (10+31)*31 = 1271 before
		// the tiles and grid are mixed in. The anchor adds a last step only when it is present.
		int n = ((this.zoom + 31) * 31 + this.tiles.hashCode()) * 31 + Arrays.deepHashCode(this.grid);
		if (this.anchor != null) {
			n = n * 31 + this.anchor.hashCode();
		}
		return n;
	}
}
