package app.tile.provider;

import java.util.ArrayList;
import java.util.HashSet;

public final class TileSet {
	public final HashSet seenTiles = new HashSet();
	public final HashSet seenGroups = new HashSet();
	public final ArrayList tiles = new ArrayList();
	public final ArrayList groups = new ArrayList();

	public boolean changed;

	public final void mergeFrom(final TileSet tiles, final boolean removeDuplicates) {
		final ArrayList groups = this.groups;
		final ArrayList arrayList = this.tiles;
		if (removeDuplicates) {
			for (final TileKey tileKey : (ArrayList<TileKey>) tiles.tiles) {
				if (this.seenTiles.add(tileKey.hashCode())) {
					arrayList.add(tileKey);
				}
			}
			for (final TileGroup tileGroup : (ArrayList<TileGroup>) tiles.groups) {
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
