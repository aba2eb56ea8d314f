package app.tile.provider;

import app.geo.Point2;

import java.util.ArrayList;
import java.util.List;

public final class TileKey {
	public final byte zoom;

	public final List tileIds;

	public final Point2 metadata;

	public TileKey(final byte zoom, final ArrayList tileIds, final Point2 metadata) {
		this.zoom = zoom;
		this.tileIds = tileIds;
		this.metadata = metadata;
	}

	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TileKey)) {
			return false;
		}
		final TileKey tileKey = (TileKey)obj;
		return this.zoom == tileKey.zoom && this.tileIds.equals(tileKey.tileIds) && this.metadata.equals(tileKey.metadata);
	}

	public final int hashCode() {
		return ((this.zoom + 31) * 31 + this.tileIds.hashCode()) * 31 + this.metadata.hashCode();
	}
}
