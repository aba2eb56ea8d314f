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

	public final void mergeFrom(final TileSet tiles, final boolean removeDuplicates) {
		final List groups = this.groups;
		final List arrayList = this.tiles;
		if (removeDuplicates) {
			for (final TileKey tileKey : (List<TileKey>) tiles.tiles) {
				if (this.seenTiles.add(tileKey.hashCode())) {
					arrayList.add(tileKey);
				}
			}
			for (final TileGroup tileGroup : (List<TileGroup>) tiles.groups) {
				if (this.seenGroups.add(tileGroup.hashCode())) {
					groups.add(tileGroup);
				}
			}
			return;
		}
		arrayList.addAll(tiles.tiles);
		groups.addAll(tiles.groups);
	}
}
