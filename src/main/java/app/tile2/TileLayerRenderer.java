package app.tile2;

import app.display2.RenderConfig;
import app.elevation.ColorFilter;
import app.map.items.MapItem;
import app.model.TargetHolder;

import geo.GeoExtent;
import geo.GeoPoint;
import geo.TileId;

import graphics.DrawState;
import graphics.PaintCanvas;
import graphics.PathRenderer;

import util.TileMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Draws the cached tiles that cover the visible extent. The sorted list is rebuilt only when the
 * tile range or the cache version changes.
 */
public final class TileLayerRenderer extends TargetHolder {
    public final TileStore cache;
    public final DrawState renderContext;
    public TileId lastStart;
    public TileId lastEnd;
    public LinkedList sortedTiles;
    public int cacheVersion;

    public TileLayerRenderer(PathRenderer pathRenderer, TileCache tileCache) {
        this.cache = tileCache;
        this.renderContext = new DrawState();
        // The cache version starts at 0 and only grows, so -1 forces a rebuild on the first call.
        this.cacheVersion = -1;
    }

    public final void updateTiles(GeoExtent extent, byte zoom, PaintCanvas canvas, GeoPoint origin) {
        int startSize = this.target.getTileSize();
        int startX = TileMath.longitudeToTileX(extent.minLongitude, zoom);
        // The start corner pairs the minimum longitude with the maximum latitude, and the loops
        // below count Y upward from it. So the top edge must give the smaller tile Y.
        int startY = TileMath.latitudeToTileY(extent.maxLatitude, zoom);
        TileId start = new TileId(startX, startY, zoom, startSize);
        int endSize = this.target.getTileSize();
        int endX = TileMath.longitudeToTileX(extent.maxLongitude, zoom);
        int endY = TileMath.latitudeToTileY(extent.minLatitude, zoom);
        TileId end = new TileId(endX, endY, zoom, endSize);

        // Reload the visible tiles when the visible range or the cache content changed
        if (!start.equals(this.lastStart) || !end.equals(this.lastEnd) || this.cacheVersion != ((TileCache) this.cache).version) {
            this.lastStart = start;
            this.lastEnd = end;
            TileCache tileCache = (TileCache) this.cache;
            // The version is read before the tiles are fetched. A put in between only causes one
            // more rebuild on the next call.
            this.cacheVersion = tileCache.version;
            ArrayList tiles;
            synchronized (tileCache) {
                HashSet keys = new HashSet<>();

                // Both ranges are inclusive. For example, X 10..12 and Y 5..6 give 6 keys.
                for (int y = start.tileY; y <= end.tileY; ++y) {
                    for (int x = start.tileX; x <= end.tileX; ++x) {
                        keys.add(new TileId(x, y, start.zoomLevel, start.tileSize));
                    }
                }

                tiles = tileCache.getTilesFor(keys);
            }
            // The tiles are copied into a new list, and their natural order decides the drawing
            // order.
            Collections.sort(this.sortedTiles = TileMath.toLinkedList(tiles));
        }

        // Drawing happens on every call, even when the list was not rebuilt.
        this.drawTiles(canvas, origin);
    }

    public final void drawTiles(PaintCanvas canvas, GeoPoint origin) {
        for (MapItem item : (LinkedList<MapItem>) this.sortedTiles) {
            DrawState state = this.renderContext;
            RenderConfig config = this.target;
            ColorFilter filter;
            // The color filter is read under the config's lock
            synchronized (config) {
                filter = config.type;
            }
            item.draw(canvas, origin, state, filter);
        }
    }
}
