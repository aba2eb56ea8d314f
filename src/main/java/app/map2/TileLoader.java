/*
 * Turns a tile request into an Android Bitmap by dispatching to whichever tile backend is
 * attached: image archives, MBTiles and SQLite databases, Mapsforge renderers, chart renderers, a
 * PNG chart database, or a composite that forwards to child loaders. getTileBitmap and isAvailable
 * test the source fields in the same fixed order and use the first one that is set, while release
 * closes every source that is set. tileOrigin is shared scratch state that getTileBitmap and
 * getTileData overwrite on each call. setMapInfo must run before the bounds checks, and after
 * release, bitmap requests return null.
 */
package app.map2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.MapPrefs;

import app.tilecache.Tile;
import app.map3.ZipSource;
import app.mbtiles.MbTilesDatabase;
import app.tiles3.KmzArchive;
import app.tilemap.TileMapView;
import app.display.PluginTileMap;
import app.display.RouteDisplayView;
import app.maps.MapHolder;
import app.maps.MultiMapHolder;
import app.chart2.ChartHolder;
import app.chart2.LiteChartHolder;
import app.chart2.S57TileSource;
import app.chart.ChartDatabase;
import app.map.MapView2;
import app.map.TileView;
import org.mapsforge.map.model.DisplayModel;
import app.log.Log2;
import app.track.NavDataManager;
import app.track.MapInfo;
import app.track.MapManager;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.renderer.RendererJob;
import grid.GridData;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TileLoader {
    /**
     * Scratch point reused on every call; getTileBitmap and getTileData overwrite it, and MBTiles
     * lookups and getTileData's composite lookup leave it holding the flipped row.
     */
    public Point tileOrigin = new Point();
    public MbTilesDatabase mbTilesSource;
    /**
     * Set through setOverlayCallback; getTileBitmap gives no bitmap for this source and
     * isAvailable reports false for it.
     */
    public MapView2 overlayCallback;
    /**
     * Becomes true once setOverlayCallback runs, even with a null argument, and nothing shown
     * resets it.
     */
    public boolean hasCallback = false;
    public RouteDisplayView fallbackSource;
    public KmzArchive sqliteSource;
    public TileView compositeSource;
    public ChartHolder overlaySource;
    public ZipSource vectorMap;
    public PluginTileMap remoteSource;
    public MapHolder mapsforgeSource;
    public MultiMapHolder mapsforgeLegacy;
    /**
     * Set by release; once true, getTileBitmap returns null before touching any source.
     */
    public boolean disposed = false;
    /**
     * mapName and mapDesc are copied from the map info's title and path by setMapInfo.
     */
    public String mapName;
    public String mapDesc;
    public TileMapView fileSource;
    public ChartDatabase pngSource;
    public LiteChartHolder overlayAlt;
    /**
     * Supplies per-zoom tile bounds to contains2, covers and overlaps, which dereference it
     * without a null check.
     */
    public MapInfo mapInfo;

    /**
     * Returns the bitmap for one tile from the first attached source. It returns null when the
     * loader is disposed, when the source is closed or has no data, or when rendering fails. The
     * tile argument may be changed, because the PNG chart branch rewrites its coordinates, zoom,
     * sourceId and refCount.
     */
    public final Bitmap getTileBitmap(Tile tile, double alpha) {
        TileMapView archive;
        if (this.disposed) {
            return null;
        }
        // Every branch reads the tile position from this point, and the MBTiles branch flips it in
        // place.
        this.tileOrigin.set(tile.x, tile.y);
        // The sourceId string is passed as the lookup key as it is, with no coordinate parsing.
        if (this.vectorMap != null) {
            return this.vectorMap.loadBitmap(tile.sourceId);
        }
        if (this.fileSource != null) {
            archive = this.fileSource;
            String sourceId = tile.sourceId;
            int firstSlash = sourceId.indexOf('/');
            int lastSlash = sourceId.lastIndexOf('/') + 1;
            // The first path component is the zoom, turned into the tile count per axis: zoom 3
            // gives 8.
            int z = 1 << Integer.valueOf(sourceId.substring(0, firstSlash)).intValue();
            int x = Integer.valueOf(sourceId.substring(lastSlash)).intValue();
            String prefix = sourceId.substring(0, lastSlash);
            // The last component is mirrored as count minus value minus one, and the rest is kept,
            // so sourceId 3/5/2 loads title/3/5/5.
            return archive.archive.loadBitmap(archive.title + "/" + prefix + ((z - x) - 1));
        } else if (this.remoteSource != null) {
            // Remote tiles are keyed by the source's package name followed by the sourceId.
            return this.remoteSource.decodeTileBitmap(this.remoteSource.packageName + "/" + tile.sourceId);
        } else {
            if (this.mbTilesSource != null) {
                // The row is flipped before lookup because MBTiles numbers rows from the bottom:
                // at zoom 3, row 2 becomes row 5.
                this.tileOrigin = flipY(this.tileOrigin.x, this.tileOrigin.y, tile.zoom, this.tileOrigin);
                MbTilesDatabase mbTilesDatabase = this.mbTilesSource;
                Point location = this.tileOrigin;
                int zoom = tile.zoom;
                // A missing or closed database gives null rather than an exception.
                if (mbTilesDatabase.database == null || !mbTilesDatabase.database.isOpen()) {
                    return null;
                }
                byte[] data = mbTilesDatabase.getTileData(location.x, location.y, zoom);
                if (data == null) {
                    // When the exact tile has no data, scaleTile is called with the same
                    // coordinates and a last argument of 1, and its result is returned as it is.
                    return mbTilesDatabase.scaleTile(location.x, location.y, zoom, 1);
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                options.inDither = false;
                options.inInputShareable = true;
                // RGB_565 drops alpha and uses two bytes per pixel, so these tiles decode opaque.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } else if (this.sqliteSource != null) {
                Point location = this.tileOrigin;
                int tileX = location.x;
                int tileY = location.y;
                int zoom = tile.zoom;
                // This database is queried with the unflipped row and with z stored as 17 minus
                // zoom, so zoom 12 looks up z = 5; only rows with s = 0 match.
                String[] args = new String[]{Integer.toString(tileX), Integer.toString(tileY), Integer.toString(17 - zoom)};
                KmzArchive kmzArchive = this.sqliteSource;
                if (kmzArchive.database == null || !((SQLiteDatabase) kmzArchive.database).isOpen()) {
                    return null;
                }
                Cursor dbCursor = ((SQLiteDatabase) kmzArchive.database).rawQuery("select image from tiles where x=? and y=? and z=? and s=0 LIMIT 1", args);
                // The cursor is closed on both the empty path and the found path before any
                // decoding.
                if (!dbCursor.moveToFirst()) {
                    dbCursor.close();
                    return null;
                }
                byte[] data = dbCursor.getBlob(dbCursor.getColumnIndex("image"));
                dbCursor.close();
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inPurgeable = true;
                options2.inDither = false;
                options2.inInputShareable = true;
                options2.inPreferredConfig = Bitmap.Config.RGB_565;
                return BitmapFactory.decodeByteArray(data, 0, data.length, options2);
            } else if (this.mapsforgeSource != null) {
                MapHolder holder = this.mapsforgeSource;
                Point location = this.tileOrigin;
                int tileX = location.x;
                int tileY = location.y;
                int zoom = tile.zoom;
                // Without a map reader nothing can be rendered.
                if (holder.mapReader == null) {
                    return null;
                }
                org.mapsforge.core.model.Tile tileId;
                // Any exception while building the Mapsforge tile id is printed and gives null.
                try {
                    tileId = new org.mapsforge.core.model.Tile(tileX, tileY, (byte) zoom, holder.tileSize);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                // The job pairs this tile with the map reader, the shared render theme, the
                // display model and the holder's scale as text scale; the two false flags ask for
                // an opaque, full render.
                RendererJob request = new RendererJob(tileId, holder.mapReader, MapHolder.sharedMap,
                        holder.mapEngine.displayModel, holder.scale, false, false);
                if (holder.tileCache != null) {
                    holder.tileCache.containsKey(request);
                }
                TileBitmap cached;
                TileBitmap bitmapTile;
                // The job itself is the cache key. On a hit with drawLabels set, the job is
                // switched to labels only and run again, but the cached bitmap is still what gets
                // returned.
                if (holder.tileCache != null && holder.tileCache.containsKey(request)
                        && (cached = holder.tileCache.get(request)) != null) {
                    if (holder.drawLabels) {
                        request.setRetrieveLabelsOnly();
                        holder.renderer.executeJob(request);
                    }
                    AndroidGraphicFactory factory = AndroidGraphicFactory.INSTANCE;
                    bitmapTile = (TileBitmap) cached;
                } else {
                    // A cache miss needs the shared render theme; without it the tile is skipped
                    // with a log line.
                    if (MapHolder.sharedMap == null) {
                        Log2.info("MapsForge060Holder", "mapsforge: no render theme");
                        return null;
                    }
                    System.currentTimeMillis();
                    TileBitmap rendered;
                    try {
                        // A set global abort flag skips rendering and returns null.
                        if (AFTrack.abortRendering) {
                            return null;
                        }
                        rendered = holder.renderer.executeJob(request);
                        bitmapTile = rendered;
                        if (bitmapTile == null) {
                            return null;
                        }
                    } catch (OutOfMemoryError | Exception e) {
                        // Running out of memory, or any exception while rendering, gives null
                        // instead of propagating.
                        return null;
                    }
                    // The current map name is compared with the holder's file path, or with its
                    // document URI when no file is set.
                    String currentPath = MapManager.getCurrentName();
                    File mapFile = holder.file;
                    // a tile rendered for a map that is no longer the current one is dropped
                    if (!currentPath.equals(mapFile == null ? holder.document.getUri().toString() : mapFile.getAbsolutePath())) {
                        return null;
                    }
                    // Only tiles that the map database reports as supported are cached, so other
                    // tiles are rendered again on each request.
                    if (holder.tileCache != null && holder.renderer.getMapDatabase().supportsTile(tileId)) {
                        holder.tileCache.put(request, rendered);
                    }
                    AndroidGraphicFactory factory = AndroidGraphicFactory.INSTANCE;
                }
                // Both the cached and the fresh path end here, where
                // AndroidGraphicFactory.getBitmap turns the Mapsforge tile bitmap into an Android
                // Bitmap.
                return AndroidGraphicFactory.getBitmap(bitmapTile);
            } else if (this.mapsforgeLegacy != null) {
                // Same flow as the single-map branch, but with the multi-map store and with no
                // label re-run, no abort flag and no current-map check; every rendered tile is
                // cached whenever a cache exists.
                MultiMapHolder holder = this.mapsforgeLegacy;
                Point location = this.tileOrigin;
                int tileX = location.x;
                int tileY = location.y;
                int zoom = tile.zoom;
                if (holder.multiMap == null) {
                    return null;
                }
                org.mapsforge.core.model.Tile tileId;
                try {
                    tileId = new org.mapsforge.core.model.Tile(tileX, tileY, (byte) zoom, holder.tileSize);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                RendererJob request = new RendererJob(tileId, holder.multiMap, holder.mapData,
                        holder.mapEngine.displayModel, holder.scale, false, false);
                TileBitmap cached;
                TileBitmap bitmapTile;
                if (holder.tileCache != null && holder.tileCache.containsKey(request)
                        && (cached = holder.tileCache.get(request)) != null) {
                    AndroidGraphicFactory factory = AndroidGraphicFactory.INSTANCE;
                    bitmapTile = (TileBitmap) cached;
                } else {
                    // mapData goes into the job as the render theme, so a cache miss cannot render
                    // while it is null.
                    if (holder.mapData == null) {
                        return null;
                    }
                    bitmapTile = null;
                    TileBitmap rendered;
                    try {
                        rendered = holder.renderer.executeJob(request);
                        bitmapTile = rendered;
                    } catch (OutOfMemoryError | Exception e) {
                        rendered = null;
                    }
                    if (bitmapTile == null) {
                        return null;
                    }
                    if (holder.tileCache != null) {
                        holder.tileCache.put(request, rendered);
                    }
                    AndroidGraphicFactory factory = AndroidGraphicFactory.INSTANCE;
                }
                return AndroidGraphicFactory.getBitmap(bitmapTile);
            } else if (this.overlaySource != null) {
                // Chart tiles are rendered fresh on every call, with no cache lookup.
                ChartHolder holder = this.overlaySource;
                Point location = this.tileOrigin;
                int tileX = location.x;
                int tileY = location.y;
                int zoom = tile.zoom;
                if (holder.layers == null) {
                    return null;
                }
                org.mapsforge.core.model.Tile tileId;
                try {
                    tileId = new org.mapsforge.core.model.Tile(tileX, tileY, (byte) zoom, holder.tileSize);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                RendererJob request = new RendererJob(tileId, holder.layers, holder.worker,
                        holder.mapContext.displayModel, holder.zoom, true, false);
                // Rendering needs a worker; without one, or when rendering fails or returns null,
                // the result is null.
                if (holder.worker != null) {
                    TileBitmap bitmapTile = null;
                    try {
                        bitmapTile = holder.renderer.executeJob(request);
                    } catch (OutOfMemoryError | Exception e) {
                        // a failed render leaves the tile empty
                    }
                    if (bitmapTile != null) {
                        AndroidGraphicFactory factory = AndroidGraphicFactory.INSTANCE;
                        return AndroidGraphicFactory.getBitmap(bitmapTile);
                    }
                }
                return null;
            } else if (this.overlayAlt != null) {
                LiteChartHolder holder = this.overlayAlt;
                Point location = this.tileOrigin;
                int tileX = location.x;
                int tileY = location.y;
                int zoom = tile.zoom;
                if (holder.source == null) {
                    return null;
                }
                org.mapsforge.core.model.Tile tileId;
                try {
                    // This renderer always uses a 512-pixel tile size instead of a holder setting.
                    tileId = new org.mapsforge.core.model.Tile(tileX, tileY, (byte) zoom, 512);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                RendererJob request = new RendererJob(tileId, holder.source, holder.worker,
                        holder.mapContext.displayModel, holder.zoom, false, false);
                // The cache is only read here; nothing in this branch stores rendered tiles into
                // it.
                if (holder.cache != null && holder.cache.containsKey(request)) {
                    TileBitmap cached = holder.cache.get(request);
                    if (cached != null) {
                        AndroidGraphicFactory factory = AndroidGraphicFactory.INSTANCE;
                        return AndroidGraphicFactory.getBitmap(cached);
                    }
                }
                if (holder.worker != null) {
                    TileBitmap bitmapTile = null;
                    try {
                        bitmapTile = holder.renderer.executeJob(request);
                    } catch (OutOfMemoryError | Exception e) {
                        // a failed render leaves the tile empty
                    }
                    if (bitmapTile != null) {
                        AndroidGraphicFactory factory = AndroidGraphicFactory.INSTANCE;
                        return AndroidGraphicFactory.getBitmap(bitmapTile);
                    }
                }
                return null;
            } else if (this.pngSource != null) {
                // Looks up the tile and, on a miss, walks up through its parent tiles. It makes at
                // most five tries, plus a sixth only when the walk reaches zoom 3 with no levels
                // left, which happens for a start at zoom 8.
                ChartDatabase chartDatabase = this.pngSource;
                int zoom = tile.zoom;
                int levelsLeft = 5;
                Bitmap bitmap = null;
                while (bitmap == null && (levelsLeft > 0 || zoom == 3)) {
                    // The key is built from the current coordinates, the zoom and the count of
                    // remaining levels.
                    String key = ChartDatabase.tileKey(tile.x, tile.y, zoom, levelsLeft);
                    if (chartDatabase.database != null && chartDatabase.database.isOpen()) {
                        try {
                            Cursor query = chartDatabase.database.rawQuery("select png from tiles where zyx=? LIMIT 1", new String[]{key});
                            if (query.moveToFirst()) {
                                byte[] data = query.getBlob(query.getColumnIndex("png"));
                                query.close();
                                BitmapFactory.Options options3 = new BitmapFactory.Options();
                                options3.inPurgeable = true;
                                options3.inDither = false;
                                options3.inInputShareable = true;
                                // Unlike the other database branches, these PNGs decode as
                                // ARGB_8888 and keep their alpha.
                                options3.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options3);
                            } else {
                                query.close();
                                bitmap = null;
                            }
                        } catch (OutOfMemoryError e) {
                            // On running out of memory, Android versions below API 21 get an
                            // explicit garbage collection before the next, lower-zoom try.
                            if (Build.VERSION.SDK_INT < 21) {
                                System.gc();
                            }
                            bitmap = null;
                        } catch (Exception e) {
                            // Other failures are logged and treated as a miss, so the walk moves
                            // on to the parent.
                            Log2.info("AFTrack-Lite", "getTileAsBitmap " + e.toString());
                            bitmap = null;
                        }
                    } else {
                        bitmap = null;
                    }
                    if (bitmap != null) {
                        // Leaving here keeps levelsLeft at the value of the level that answered.
                        break;
                    }
                    // fall back to the parent tile one zoom level up
                    levelsLeft--;
                    zoom--;
                    // The parent of x, y is x/2, y/2, so tile 8/200/101 becomes 7/100/50; the
                    // caller's tile object is rewritten to the parent.
                    tile.x = (int) Math.floor(tile.x / 2);
                    tile.y = (int) Math.floor(tile.y / 2);
                    tile.zoom = zoom;
                    // sourceId is rebuilt as zoom/x/y to match the new position.
                    tile.sourceId = zoom + "/" + tile.x + "/" + tile.y;
                }
                // refCount grows by a hundred times the levels left. A hit on the first try adds
                // 500, and a hit one level up adds 400. A full miss from zoom 8 ends at -1 and
                // subtracts 100, while a full miss from any other zoom adds 0.
                tile.refCount = (levelsLeft * 100) + tile.refCount;
                return bitmap;
            } else if (this.overlayCallback != null) {
                // This source gives no bitmap through this method.
                int tileX = this.tileOrigin.x;
                return null;
            } else if (this.compositeSource != null) {
                // Forwards to child loaders that are looked up by map title in tileLayers; the
                // tile is passed on unflipped.
                TileView tileView = this.compositeSource;
                if (tileView.tiles == null) {
                    return null;
                }
                Iterator it = tileView.tiles.iterator();
                while (it.hasNext()) {
                    MapInfo mapInfo = (MapInfo) it.next();
                    // Bounds are inclusive on all four sides. The first map with a loader whose
                    // bounds at this zoom hold the tile serves it through that loader.
                    Rect bounds = (Rect) mapInfo.tileBounds.get(tile.zoom);
                    TileLoader loader = (tileView.tileLayers == null ? null : (TileLoader) tileView.tileLayers.get(mapInfo.title));
                    if (loader != null && bounds != null && tile.x >= bounds.left && tile.x <= bounds.right && tile.y >= bounds.top && tile.y <= bounds.bottom) {
                        return loader.getTileBitmap(tile, alpha);
                    }
                }
                // No child map covering the tile at its zoom means null.
                return null;
            } else if (this.fallbackSource == null) {
                return null;
            } else {
                int tileX = this.tileOrigin.x;
                return null;
            }
        }
    }

    /**
     * True when this map has bounds for the zoom, those bounds are not inverted, and the tile lies
     * inside them, with all four edges inclusive. For example, bounds 10..12 by 20..22 hold tile
     * 12,22 but not tile 13,22.
     */
    public final boolean contains2(int tx, int ty, int zoom) {
        if (this.mapInfo.tileBounds.containsKey(zoom) && ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).left <= ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).right && ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).top <= ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).bottom && tx >= ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).left && tx <= ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).right && ty >= ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).top && ty <= ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).bottom) {
            return true;
        }
        return false;
    }

    /**
     * True when the stored bounds at this zoom have positive width and height and enclose the
     * given rectangle, with edges allowed to coincide. For example, stored 0..10 covers 2..10 but
     * not 2..11.
     */
    public final boolean covers(Rect bounds, int zoom) {
        if (this.mapInfo.tileBounds.containsKey(zoom) && ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).left < ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).right && ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).top < ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).bottom && ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).left <= bounds.left && ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).top <= bounds.top && ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).right >= bounds.right && ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).bottom >= bounds.bottom) {
            return true;
        }
        return false;
    }

    /**
     * True when the stored bounds at this zoom and the given rectangle share interior area. The
     * comparisons are strict, so rectangles that only touch, such as 0..10 and 10..20, do not
     * overlap.
     */
    public final boolean overlaps(Rect bounds, int zoom) {
        if (this.mapInfo.tileBounds.containsKey(zoom) && bounds.left < ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).right && ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).left < bounds.right && bounds.top < ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).bottom && ((Rect) this.mapInfo.tileBounds.get(Integer.valueOf(zoom))).top < bounds.bottom) {
            return true;
        }
        return false;
    }

    /**
     * Marks the loader disposed first so later getTileBitmap calls return null, then closes or
     * clears every attached source rather than only the first one.
     */
    public final void release() {
        this.disposed = true;
        if (this.vectorMap != null) {
            this.vectorMap.close();
        }
        if (this.mbTilesSource != null) {
            this.mbTilesSource.close();
        }
        if (this.sqliteSource != null) {
            this.sqliteSource.close();
        }
        if (this.fileSource != null) {
            this.fileSource.close();
        }
        if (this.remoteSource != null) {
            this.remoteSource.clearTiles();
        }
        if (this.mapsforgeSource != null && this.mapsforgeSource.mapReader != null) {
            this.mapsforgeSource.mapReader.close();
        }
        if (this.mapsforgeLegacy != null && this.mapsforgeLegacy.multiMap != null) {
            this.mapsforgeLegacy.multiMap.close();
        }
        if (this.overlaySource != null) {
            if (this.overlaySource.cells != null) {
                // Each chart cell in the list is closed, and after them the combined layers.
                Iterator it = ((CopyOnWriteArrayList) this.overlaySource.cells).iterator();
                while (it.hasNext()) {
                    ((S57TileSource) it.next()).close();
                }
            }
            if (this.overlaySource.layers != null) {
                this.overlaySource.layers.close();
            }
            if (this.overlaySource.singleCell != null) {
                // Nulling the single cell after closing makes isAvailable fall back to the active
                // cell's loaded flag.
                this.overlaySource.singleCell.close();
                this.overlaySource.singleCell = null;
            }
            if (this.overlaySource.secondaryCell != null) {
                this.overlaySource.secondaryCell.close();
                this.overlaySource.secondaryCell = null;
            }
            if (this.overlaySource.renderer != null) {
                // The renderer reference is dropped; later render calls are already stopped by the
                // disposed flag.
                this.overlaySource.renderer = null;
            }
        }
        if (this.overlayAlt != null && this.overlayAlt.source != null) {
            this.overlayAlt.source.close();
        }
        if (this.pngSource != null) {
            this.pngSource.close();
        }
        // The callback and composite sources have their own release and close calls, while the
        // remote and fallback sources are cleared, not closed.
        if (this.overlayCallback != null) {
            this.overlayCallback.release();
        }
        if (this.compositeSource != null) {
            this.compositeSource.close();
        }
        if (this.fallbackSource != null) {
            this.fallbackSource.clearTiles();
        }
    }

    // converts the row number between top-down and bottom-up tile numbering
    public static Point flipY(int x, int y, int zoom, Point into) {
        // A null target gets a new point; otherwise the given point is overwritten and returned,
        // which is how tileOrigin is updated in place.
        if (into == null) {
            into = new Point(0, 0);
        }
        // With 2^zoom rows, row y maps to 2^zoom - y - 1: at zoom 3, row 2 becomes 5 and row 0
        // becomes 7, and applying the flip twice restores the row.
        into.set(x, (1 << zoom) - y - 1);
        return into;
    }

    /**
     * Returns the text data attached to a tile. For MBTiles this is the entry picked from the
     * tile's grid, for a composite it is whatever the composite reports for the flipped position,
     * and any other source gets an empty string. Here MBTiles is checked first, unlike in
     * getTileBitmap, where the vector, file and remote sources come before it.
     */
    public final String getTileData(int x, int y, int zoom) {
        if (this.mbTilesSource != null) {
            this.tileOrigin.set(x, y);
            this.tileOrigin = flipY(this.tileOrigin.x, this.tileOrigin.y, zoom, this.tileOrigin);
            MbTilesDatabase mbTilesDatabase = this.mbTilesSource;
            int tileX = this.tileOrigin.x;
            int tileY = this.tileOrigin.y;
            try {
                // The grid blob is parsed, gridIndex picks a number, and that number as a decimal
                // string selects the entry in the tile's grid data map.
                byte[] grid = mbTilesDatabase.getGrid(zoom, tileX, tileY);
                if (grid != null) {
                    GridData gridData = GridData.readGrid(grid);
                    return (String) mbTilesDatabase.getGridData(zoom, tileX, tileY).get(Integer.toString(GridData.gridIndex(gridData)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // No grid, or any exception while reading it, gives the empty JSON object text.
            return "{}";
        } else if (this.compositeSource == null) {
            return "";
        } else {
            this.tileOrigin.set(x, y);
            // The composite gets the flipped row here, whereas getTileBitmap hands composite
            // children the unflipped tile.
            this.tileOrigin = flipY(this.tileOrigin.x, this.tileOrigin.y, zoom, this.tileOrigin);
            return this.compositeSource.getTileDataAt(this.tileOrigin.x, this.tileOrigin.y, zoom);
        }
    }

    /**
     * Reports whether the first attached source, tested in getTileBitmap's order, is ready: status
     * fields must equal 1, databases must be open and readers must exist. A loader with only the
     * fallback source, or with none, reports false.
     */
    public final boolean isAvailable() {
        boolean open = false;
        if (this.vectorMap != null) {
            if (this.vectorMap.status == 1) {
                return true;
            }
            return false;
        } else if (this.fileSource != null) {
            if (this.fileSource.loadState == 1) {
                return true;
            }
            return false;
        } else if (this.remoteSource != null) {
            if (this.remoteSource.state == 1) {
                return true;
            }
            return false;
        } else if (this.mbTilesSource != null) {
            if (this.mbTilesSource.database != null) {
                return this.mbTilesSource.database.isOpen();
            }
            return false;
        } else if (this.sqliteSource != null) {
            if (this.sqliteSource.database != null) {
                return ((SQLiteDatabase) this.sqliteSource.database).isOpen();
            }
            return false;
        } else if (this.mapsforgeSource != null) {
            if (this.mapsforgeSource.mapReader == null) {
                return false;
            }
            return true;
        } else if (this.mapsforgeLegacy != null) {
            if (this.mapsforgeLegacy.multiMap == null) {
                return false;
            }
            return true;
        } else if (this.overlaySource != null) {
            // The single cell takes precedence; the active cell is checked only when no single
            // cell is set, and the chosen cell's loaded flag is the answer.
            S57TileSource cell = this.overlaySource.singleCell;
            if (cell == null) {
                cell = this.overlaySource.activeCell;
                if (cell == null) {
                    return false;
                }
            }
            return cell.loaded;
        } else if (this.overlayAlt != null) {
            if (this.overlayAlt.source == null) {
                return false;
            }
            return true;
        } else if (this.pngSource != null) {
            if (this.pngSource.database != null) {
                open = this.pngSource.database.isOpen();
            }
            // Besides an open database, NavDataManager.ready must also be true.
            if (!open || !NavDataManager.ready) {
                return false;
            }
            return true;
        } else if (this.overlayCallback != null) {
            return false;
        } else {
            if (this.compositeSource != null) {
                return true;
            }
            return false;
        }
    }

    public final void setOverlayCallback(MapView2 overlayCallback) {
        this.hasCallback = true;
        this.overlayCallback = overlayCallback;
    }

    /**
     * Stores the map info and copies its title and path into the loader, so a null argument throws
     * here.
     */
    public final void setMapInfo(MapInfo mapInfo) {
        this.mapInfo = mapInfo;
        this.mapName = this.mapInfo.title;
        this.mapDesc = this.mapInfo.path;
    }

    /**
     * Pushes the current language, text scale and icon scale preferences into the attached
     * renderer. Only the Mapsforge, chart and callback sources are handled, and the first one that
     * is set wins.
     */
    public final void updatePrefs() {
        String lang;
        float scale;
        if (this.mapsforgeSource != null) {
            if (this.mapsforgeSource.mapReader != null) {
                lang = MapPrefs.getMapLanguage(AFTrack.getAppContext());
                // The language changes only when the preference and the reader's current language
                // are both non-null and differ, so a reader with no language set keeps none.
                if (!(lang == null || this.mapsforgeSource.mapReader.language == null || lang.equals(this.mapsforgeSource.mapReader.language))) {
                    this.mapsforgeSource.mapReader.language = lang;
                }
            }
            // The text scale goes into the holder's scale, which getTileBitmap passes to each
            // render job.
            this.mapsforgeSource.scale = MapPrefs.getTextScale(AFTrack.getAppContext());
            scale = MapPrefs.getIconScale(AFTrack.getAppContext());
            if (this.mapsforgeSource.mapEngine != null) {
                // setDeviceScaleFactor is static, so the icon scale applies to every Mapsforge
                // display model, not only this map's; it is skipped when the holder has no map
                // engine, though the text scale above is already stored.
                DisplayModel.setDeviceScaleFactor(scale);
                return;
            }
            return;
        } else if (this.mapsforgeLegacy != null) {
            if (this.mapsforgeLegacy.multiMap != null) {
                lang = MapPrefs.getMapLanguage(AFTrack.getAppContext());
                if (!(lang == null || this.mapsforgeLegacy.multiMap.language == null || lang.equals(this.mapsforgeLegacy.multiMap.language))) {
                    this.mapsforgeLegacy.multiMap.language = lang;
                }
            }
            // Same steps as for the single-map holder, applied to the multi-map store.
            this.mapsforgeLegacy.scale = MapPrefs.getTextScale(AFTrack.getAppContext());
            scale = MapPrefs.getIconScale(AFTrack.getAppContext());
            if (this.mapsforgeLegacy.mapEngine != null) {
                DisplayModel.setDeviceScaleFactor(scale);
                return;
            }
            return;
        } else if (this.overlaySource != null) {
            // The chart style is refreshed first, then zoom receives the text scale. The icon
            // scale is doubled, so a preference of 1.5 sets a device factor of 3.
            this.overlaySource.updateMapStyle();
            this.overlaySource.zoom = MapPrefs.getTextScale(AFTrack.getAppContext());
            scale = MapPrefs.getIconScale(AFTrack.getAppContext()) * 2.0f;
            if (this.overlaySource.mapContext != null) {
                DisplayModel.setDeviceScaleFactor(scale);
                return;
            }
            return;
        } else if (this.overlayAlt != null) {
            if (this.overlayAlt.source != null) {
                lang = MapPrefs.getMapLanguage(AFTrack.getAppContext());
                if (!(lang == null || this.overlayAlt.source.language == null || lang.equals(this.overlayAlt.source.language))) {
                    this.overlayAlt.source.language = lang;
                }
            }
            // This holder gets language and text scale but no device scale factor.
            this.overlayAlt.zoom = MapPrefs.getTextScale(AFTrack.getAppContext());
            return;
        } else if (this.overlayCallback != null) {
            // The text scale is read and discarded, so nothing changes for this source.
            MapPrefs.getTextScale(AFTrack.getAppContext());
            return;
        } else {
            return;
        }
    }
}
