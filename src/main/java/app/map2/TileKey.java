/*
 * Wraps a Tile as a hash key and queue element: equality follows the wrapped tile, while ordering
 * follows the order field alone.
 */
package app.map2;

import app.tilecache.Tile;

import java.io.Serializable;

public final class TileKey implements Comparable, Serializable {
    public final Tile key;
    public transient int hash;
    public int refCount = 0;
    public transient int order;

    public TileKey(Tile key) {
        this.key = key;
        // The hash is fixed here as the tile's hash plus 31, so a null tile hashes to 31, and
        // later changes to the tile's hash are not seen.
        this.hash = (key == null ? 0 : key.hashCode()) + 31;
    }

    @Override
    public final int compareTo(Object o) {
        TileKey other = (TileKey) o;
        // Sorted ascending by order only, so keys with equal order compare as 0 even when their
        // tiles differ.
        return this.order < other.order ? -1 : this.order > other.order ? 1 : 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TileKey)) {
            return false;
        }
        TileKey other = (TileKey) obj;
        if (this.key == null) {
            if (other.key != null) {
                return false;
            }
        } else if (!this.key.equals(other.key)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }
}
