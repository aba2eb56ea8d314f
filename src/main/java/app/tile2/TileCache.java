/*
 * Label store keyed by tile, holding a list of map elements for each tile. A counter grows with
 * every put, so readers can tell when content changed. getTilesFor gathers the lists for a set of
 * tile keys, and both it and putTiles lock the cache itself.
 */
package app.tile2;

import org.mapsforge.map.layer.labels.TileBasedLabelStore;

import org.mapsforge.core.model.Tile;

import util.TileMath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public final class TileCache extends TileBasedLabelStore {
    /**
     * Incremented once per putTiles call.
     */
    public int version;
    public Set keys;

    public TileCache(int capacity) {
        super(capacity);
        this.keys = new HashSet();
    }

    public final synchronized ArrayList getTilesFor(HashSet keys) {
        // The caller's set replaces the stored key set.
        this.keys = keys;
        ArrayList tiles = new ArrayList();

        for (Tile tileId : (Set<Tile>) this.keys) {
            if (this.containsKey(tileId)) {
                // Tiles missing from the cache are skipped, so the result may cover only part of
                // the requested keys.
                tiles.addAll((Collection) this.get(tileId));
            }
        }
        return tiles;
    }

    public final synchronized void putTiles(Tile tileId, LinkedList tiles) {
        this.put(tileId, TileMath.toLinkedList(tiles));
        this.version += 1;
    }

    // Drops the eldest entry once the capacity is exceeded
    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        return this.size() > this.capacity;
    }
}
