/*
 * Mapsforge PointOfInterest subtype that keeps its zoom, tile ids and a LatLong as its own fields.
 * It compares and hashes on all three, so TileSet.mergeFrom can drop repeated keys.
 */
package app.tile.provider;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.datastore.PointOfInterest;

import java.util.ArrayList;
import java.util.List;

public final class TileKey extends PointOfInterest {
	public final byte zoom;

	public final List tileIds;

	public final LatLong metadata;

	public TileKey(final byte zoom, final ArrayList tileIds, final LatLong metadata) {
		super(zoom, tileIds, metadata);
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
		// metadata must not be null: both equals and hashCode call methods on it.
		return this.zoom == tileKey.zoom && this.tileIds.equals(tileKey.tileIds) && this.metadata.equals(tileKey.metadata);
	}

	public final int hashCode() {
		return ((this.zoom + 31) * 31 + this.tileIds.hashCode()) * 31 + this.metadata.hashCode();
	}
}
