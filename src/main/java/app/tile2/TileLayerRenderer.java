/*
 * Label layer that draws the map elements of the tiles covering a bounding box. updateTiles turns
 * the box corners into the first and last tile at the zoom level. It rebuilds its element list
 * only when that tile range or the cache version differs from the previous call: it gathers every
 * tile's elements from the TileCache and sorts them by natural order. drawTiles then draws the
 * kept list on every call.
 */
package app.tile2;

import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.mapelements.MapElementContainer;
import org.mapsforge.map.layer.labels.LabelLayer;
import org.mapsforge.map.layer.labels.LabelStore;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import util.TileMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;

public final class TileLayerRenderer extends LabelLayer {
    public final LabelStore cache;
    public final Matrix renderContext;
    public Tile lastStart;
    public Tile lastEnd;
    public LinkedList sortedTiles;
    public int cacheVersion;

    public TileLayerRenderer(AndroidGraphicFactory graphicFactory, TileCache tileCache) {
        super(graphicFactory, tileCache);
        this.cache = tileCache;
        this.renderContext = this.matrix;
        // The first updateTiles call reloads anyway, because lastStart is still null.
        this.cacheVersion = -1;
    }

    public final void updateTiles(BoundingBox extent, byte zoom, Canvas canvas, Point origin) {
        int startSize = this.displayModel.getTileSize();
        int startX = TileMath.toTileX(extent.minLongitude, zoom);
        // The top-left tile comes from the minimum longitude and maximum latitude, and the
        // bottom-right tile from the opposite corner.
        int startY = TileMath.toTileY(extent.maxLatitude, zoom);
        Tile start = new Tile(startX, startY, zoom, startSize);
        int endSize = this.displayModel.getTileSize();
        int endX = TileMath.toTileX(extent.maxLongitude, zoom);
        int endY = TileMath.toTileY(extent.minLatitude, zoom);
        Tile end = new Tile(endX, endY, zoom, endSize);

        // Reload the visible tiles when the visible range or the cache content changed
        if (!start.equals(this.lastStart) || !end.equals(this.lastEnd) || this.cacheVersion != ((TileCache) this.cache).getVersion()) {
            this.lastStart = start;
            this.lastEnd = end;
            TileCache tileCache = (TileCache) this.cache;
            // The version is read before the tiles are fetched, so a put landing in between makes
            // the next call reload again.
            this.cacheVersion = tileCache.getVersion();
            ArrayList tiles;
            // Building the keys and reading the tiles under the cache's lock keeps this read apart
            // from putTiles, which locks the same object.
            synchronized (tileCache) {
                HashSet keys = new HashSet<>();

                // Both bounds are inclusive; for example, x 3..5 with y 10..11 yields six keys.
                for (int y = start.tileY; y <= end.tileY; ++y) {
                    for (int x = start.tileX; x <= end.tileX; ++x) {
                        keys.add(new Tile(x, y, start.zoomLevel, start.tileSize));
                    }
                }

                tiles = tileCache.getTilesFor(keys);
            }
            // Elements are sorted by natural order once per reload, and drawTiles draws them in
            // that order.
            Collections.sort(this.sortedTiles = TileMath.toLinkedList(tiles));
        }

        this.drawTiles(canvas, origin);
    }

    public final void drawTiles(Canvas canvas, Point origin) {
        for (MapElementContainer item : (LinkedList<MapElementContainer>) this.sortedTiles) {
            // The filter is fetched for each element, so a change partway through the loop applies
            // to the remaining elements.
            DisplayModel config = this.displayModel;
            Filter filter;
            // The color filter is read under the config's lock
            synchronized (config) {
                filter = config.getFilter();
            }
            item.draw(canvas, origin, this.renderContext, filter);
        }
    }
}
