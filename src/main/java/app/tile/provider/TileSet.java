/*
 * MapReadResult whose point-of-interest and way lists are exposed as tiles and groups. mergeFrom
 * appends another set into these lists, either in full or skipping entries whose hash was already
 * recorded.
 */
package app.tile.provider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.mapsforge.map.datastore.MapReadResult;

public final class TileSet extends MapReadResult {
	public final HashSet seenTiles = new HashSet();
	public final HashSet seenGroups = new HashSet();
	public final List tiles = this.pointOfInterests;
	public final List groups = this.ways;

	public boolean changed;

	public final void mergeFrom(final TileSet other, final boolean removeDuplicates) {
		// Duplicates are detected by hashCode alone, so a second entry with an equal hash is
		// skipped even if it differs. The seen sets record only what was added with this flag on.
		if (removeDuplicates) {
			for (final TileKey tileKey : (List<TileKey>) other.tiles) {
				if (this.seenTiles.add(tileKey.hashCode())) {
					this.tiles.add(tileKey);
				}
			}
			for (final TileGroup tileGroup : (List<TileGroup>) other.groups) {
				if (this.seenGroups.add(tileGroup.hashCode())) {
					this.groups.add(tileGroup);
				}
			}
			return;
		}
		this.tiles.addAll(other.tiles);
		this.groups.addAll(other.groups);
	}
}
