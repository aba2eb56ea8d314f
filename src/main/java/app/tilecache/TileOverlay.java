/*
 * Draws a grid of raster map tiles around a center point and keeps that grid filled. Changes of
 * center, zoom and source update the fractional and integer center tile. loadTiles then collects
 * the tiles covering the view plus a one-tile margin: it takes them from the TileLoader memory
 * cache or queues load tasks on a two-thread pool, and records their file paths in pendingTiles.
 * draw either starts the first load or calls drawTileGrid, which computes a pixel offset from the
 * center coordinates and places each loaded tile relative to the center tile. Tiles that fail to
 * draw are handed to a new job. A yandex provider uses its own latitude-to-row conversion
 * throughout.
 */
package app.tilecache;

import util.StringUtils;
import util.TileMath;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Messenger;
import android.support.v4.media.JobRunnable;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.views.MapOverlay;
import de.dortetia.aftrack.prefs.MapPrefs;

import app.handlers.TaskHandler;
import app.log.GeoPoint;
import app.log.Log2;
import app.track.MapManager;
import map.projection.MapProjection;
import map.projection.TileProjection;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class TileOverlay extends MapOverlay {
/* Overlay/DrawParams */
public DrawParams source;
public String copyright;
public boolean               isAppContext = false;

/* Projection/Positioning */
public final TileProjection  viewport;

public int                   offsetX;
public int                   offsetY;

public Point                 offset;

public int                   viewWidth;
public int                   viewHeight;

public int                   zoom         = 13;

public float centerLat;
public float centerLon;
public int                   centerLatMicro = 0;
public int                   centerLonMicro = 0;

/* Tile loading/caching */
public final CopyOnWriteArrayList loadedTiles;
/**
 * File paths of tiles queued for loading; draw compares its size with lastPendingCount.
 */
public final HashSet pendingTiles          = new HashSet();
public final TileLoader manager;
public final Handler listener;

/* Rendering */
public final Paint paint              = new Paint();
public final int tileSize;
public int                   alpha            = 255;

/**
 * Load tasks from loadTiles and retry jobs from drawTileGrid run here, at most two at a time;
 * clear shuts it down for good.
 */
public final ExecutorService executor         = Executors.newFixedThreadPool(2);
public final Rect tileRect         = new Rect();

/* State flags */
public boolean zooming;
/**
 * Pending count seen at the last draw; a value of zero together with an empty loadedTiles makes
 * draw start a fresh load.
 */
public int                   lastPendingCount = 0;

/* Tile grid */
public int                   centerTileX;
public int                   centerTileY;
public int                   lastCenterX;
public int                   lastCenterY;
public float                 tileCenterX;
public float                 tileCenterY;
private static final int     MSG_TILE_RECEIVED = 25;

public TileOverlay(Context context, DrawParams source, TaskHandler listener) {
  String name = context.getClass().getName();

  // Checks the runtime class name of the context; either name marks an application context, which
  // is passed to the loader and to every memory cache lookup.
  if (name.equalsIgnoreCase("android.app.Application") || name.equalsIgnoreCase("de.dortetia.aftrack.AFTrack_App")) {
    this.isAppContext = true;
  }

  this.source = source;
  if (source == null) this.source = MapManager.getMapSet(0);
  this.copyright = this.source.displayName;
  this.listener = listener;

  TaskHandler handler = new TaskHandler(MSG_TILE_RECEIVED, this);
  // The loader gets a Messenger wrapped around a handler built with MSG_TILE_RECEIVED and this
  // overlay.
  Messenger messenger = new Messenger(handler);

  this.offsetX = 0;
  this.offsetY = 0;

  this.loadedTiles = new CopyOnWriteArrayList();

  this.manager = new TileLoader(this.source, isAppContext, messenger);

  int size = this.manager.provider.getTileSize();
  this.viewport = new TileProjection(this.zoom);

  // the tile size from the preferences wins over the one of the source
  if (size != MapPrefs.getTileSize(AFTrack.getAppContext()))
    size = MapPrefs.getTileSize(AFTrack.getAppContext());
  // After the check, the size ends up as the preference value, and the viewport gets the same
  // size.
  this.tileSize = size;
  this.viewport.tileSize = this.tileSize;

  this.paint.setStyle(Paint.Style.STROKE);
  // Red, half-transparent stroke settings; drawTile overrides the alpha with the overlay alpha
  // before each bitmap.
  this.paint.setAlpha(128);
  this.paint.setStrokeJoin(Paint.Join.ROUND);
  this.paint.setColor(Color.RED);
}

@Override
public final double getMetersPerPixel() {
  return this.viewport.metersPerPixel;
}

@Override
public final float getDensity() {
  return 1.3F;
}

@Override
public final int getTileSize() {
  return this.tileSize;
}

@Override
public final void draw(Canvas canvas) {
  long time = System.currentTimeMillis();
  // This branch runs on the first draw, or on a draw after all pending loads finished with nothing
  // loaded, and starts loading instead of drawing. Otherwise the pending count is refreshed only
  // while it is nonzero.
  if (loadedTiles.isEmpty() && lastPendingCount == 0) {
    loadTiles();
    lastPendingCount = pendingTiles.size();
  } else {
    try {
      if (lastPendingCount != 0) {
        this.lastPendingCount = pendingTiles.size();
      }
      // A ConcurrentModificationException during the grid draw drops only this frame.
      drawTileGrid(canvas);
    } catch (ConcurrentModificationException ignored) {
    }
    time = System.currentTimeMillis() - time;
  }
}

@Override
public final void trimMemory() {
  Runtime.getRuntime().freeMemory();
  this.manager.clearMemCache();
  this.manager.pauseWorker();
}

@Override
public final void setCenterMicro(int lat, int lon) {
  centerLatMicro = lat;
  centerLonMicro = lon;

  // Converts microdegrees to degrees: 52520000 gives 52.52.
  this.centerLat = (float) ((double) lat / 1000000.0D);
  this.centerLon = (float) ((double) lon / 1000000.0D);

  this.viewport.setCenterAndZoom(lat, lon, zoom);
  // Tiles are reloaded only when the center moves into another tile, so panning inside one tile
  // only updates the viewport.
  if (zoom != 0 && updateCenterTile()) loadTiles();
}

@Override
public final void setCenter(GeoPoint center) {
  setCenterMicro(center.latE6, center.lonE6);
}

@Override
public final boolean isSupported(String op) {
  return false;
}

@Override
public final void setCopyright(String copyright) {
  this.copyright = copyright;
}

@Override
public final void setTileSource(DrawParams source) {
  // The loader switches provider before anything is cleared, so the reload at the end fetches from
  // the new source after the lists and caches are emptied.
  this.source = source;
  this.manager.setProvider(source);

  this.copyright = this.source.displayName;

  this.pendingTiles.clear();
  this.loadedTiles.clear();
  this.updateCenterTile();
  this.manager.clearMemCache();
  this.manager.purgePool();
  this.manager.pauseWorker();
  this.loadTiles();
}

@Override
public final void setOffset(int x, int y) {
  this.offsetX = x;
  this.offsetY = y;
}

@Override
public final void setAlpha(int alpha) {
  this.alpha = alpha;
}

@Override
public final void setViewSize(int w, int h) {
  this.viewWidth = w;
  this.viewHeight = h;
}

@Override
public final int setZoom(int z) {
  int oldZoom = this.zoom;

  // The zoom is clamped to the source range first, then to 2..22. For example, a source range of
  // 2..17 with z=1 gives 2, and with z=25 gives 17.
  if (z < this.source.getMinZoom()) {
    this.zoom = this.source.getMinZoom();
  } else if (z <= this.source.getMaxZoom()) {
    this.zoom = z;
  } else {
    this.zoom = this.source.getMaxZoom();
  }

  if (this.zoom < 2) this.zoom = 2;
  if (this.zoom > 22) this.zoom = 22;
  // An unchanged zoom returns early and keeps all loaded tiles and caches.
  if (oldZoom == this.zoom) return this.zoom;
  // While zooming is true the grid loops in loadTiles stop; no tiles are reloaded here, and only
  // the center tile is recomputed for the new zoom.
  this.zooming = true;
  this.pendingTiles.clear();
  this.loadedTiles.clear();
  this.manager.clearMemCache();
  this.manager.purgePool();
  this.manager.pauseWorker();
  this.updateCenterTile();
  this.zooming = false;
  return this.zoom;
}

@Override
public final boolean isReadOnly(String op) {
  return false;
}

@Override
public final boolean isZoomValid(int zoom) {
  // A source reporting a range of exactly 1..1 accepts no zoom; otherwise the range is inclusive
  // at both ends.
  if (this.getMinZoom() == 1 && this.getMaxZoom() == 1) {
    return false;
  } else if (zoom >= this.getMinZoom() && zoom <= this.getMaxZoom()) {
    return true;
  } else {
    return false;
  }
}

@Override
public final void clear() {
  try {
    // Lets running tasks finish for up to 100 ms, then cancels what remains; after that, submits
    // from loadTiles are rejected, caught and logged.
    this.executor.shutdown();
    this.executor.awaitTermination(100L, TimeUnit.MILLISECONDS);
  } catch (InterruptedException ignored) {
  }

  this.executor.shutdownNow();

  this.manager.shutdown();
  this.pendingTiles.clear();
}

@Override
public final String getAttributionText() {
  String result = this.source.getAttribution();
  return result;
}

@Override
public final long getCacheSize() {
  return 0L;
}

@Override
public final String getSourceName() {
  return "osm";
}

@Override
public final GeoPoint getCenter() {
  return new GeoPoint(centerLatMicro, centerLonMicro);
}

@Override
public final int getCenterLon() {
  return this.centerLonMicro;
}

@Override
public final int getCenterLat() {
  return this.centerLatMicro;
}

@Override
public final String getFileName() {
  return this.copyright;
}

@Override
public final int getMaxZoom() {
  return this.source.getMaxZoom();
}

@Override
public final int getMinZoom() {
  return this.source.getMinZoom();
}

@Override
public final MapProjection getProjection() {
  return this.viewport;
}

/**
 * Returns false for a missing tile, a tile of another zoom, a missing or recycled bitmap, or when
 * drawing throws; drawTileGrid removes such tiles and schedules a job for each.
 */
public final boolean drawTile(Tile tile, Canvas canvas) {
  if (tile == null) return false;
  if (tile.zoom != this.zoom) return false;
  Bitmap bitmap = tile.bitmap;
  if (bitmap == null) return false;
  if (bitmap.isRecycled()) {
    bitmap.recycle();
    if (Build.VERSION.SDK_INT < 21) System.gc();
    return false;
  }

  int drawnSize;

  if (tile.zoom != this.zoom) {
    double scaleFactor = Math.pow(2.0D, (double) (tile.zoom + 8))
        / Math.pow(2.0D, (double) (this.zoom + 8));
    double px = (double) tile.x / scaleFactor;
    double py = (double) tile.y / scaleFactor;
    int x = (int) Math.floor(px);
    int y = (int) Math.floor(py);
    drawnSize = (int) Math.ceil(256.0D / scaleFactor);
  } else {
    drawnSize = this.tileSize;
  }

  // Position relative to the center tile: columns go through tileXOffset so the grid wraps across
  // the date line, and rows use the plain difference. offset must already be set by drawTileGrid.
  int left = this.offsetX + this.offset.x + this.tileXOffset(tile.x, this.centerTileX) * this.tileSize;
  int top = this.offsetY + this.offset.y + (tile.y - this.centerTileY) * this.tileSize;
  this.tileXOffset(tile.x, this.centerTileX);

  try {
    this.paint.setAlpha(this.alpha);
    // The destination square is tileSize wide, so bitmaps of another pixel size are scaled to fit
    // it.
    this.tileRect.set(left, top, left + drawnSize, drawnSize + top);
    canvas.drawBitmap(bitmap, null, this.tileRect, this.paint);
  } catch (Exception e) {
    return false;
  }

  return true;
}

public final void drawTileGrid(Canvas canvas) {
  CopyOnWriteArrayList tiles = this.loadedTiles;
  float scale = this.scaleFactor;
  // The grid is drawn in a space scaled by scaleFactor; the inverse scale at the end undoes it,
  // which needs scaleFactor to stay unchanged in between.
  canvas.scale(scale, scale);

  // The Point from an earlier frame is reused; only the first frame allocates one.
  Point point = this.offset != null ? this.offset : new Point(0, 0);
  Rect clipBounds = canvas.getClipBounds();
  int centerX = StringUtils.midpoint(clipBounds.right, clipBounds.left, 2, clipBounds.left);
  int centerY = StringUtils.midpoint(clipBounds.bottom, clipBounds.top, 2, clipBounds.top);
  // The offset is the point derived from the clip bounds minus the pixel position of the center
  // coordinates at the current zoom and tile size.
  int moveTileX = centerX - TileMath.toPixelX(this.centerLon, this.zoom, this.tileSize);
  int canvasOffsetY;
  if (this.source.provider.equalsIgnoreCase("yandex")) {
    canvasOffsetY = TileMath.latToPixelYYandex(this.centerLat, this.zoom, this.tileSize);
  } else {
    canvasOffsetY = TileMath.toPixelY(this.centerLat, this.zoom, this.tileSize);
  }

  int moveTileY = centerY - canvasOffsetY;
  point.set(moveTileX, moveTileY);
  this.offset = point;
  // Failed tiles are gathered here and removed after the loop, not during iteration.
  ArrayList removeList = new ArrayList();

  try {
    Iterator tileIterator = tiles.iterator();
    while (tileIterator.hasNext()) {
      Tile tile = (Tile) tileIterator.next();
      if (!this.drawTile(tile, canvas) && tile != null) {
        removeList.add(tile);
        this.executor.execute(new JobRunnable(6, this, tile));
      }
    }
  } catch (Exception e) {
    e.printStackTrace();
  }

  tiles.removeAll(removeList);

  canvas.scale(1.0F / this.scaleFactor, 1.0F / this.scaleFactor);
}

public final int tileXOffset(int tileX, int centerTileX) {
  // Both columns become longitudes, the difference is wrapped into -180..180, and the result is
  // turned back into a column count. At zoom 2 with center column 0 and tile 3, -180 and 90 give
  // 270, wrapped to -90, then 4 * 0.25 - 2 = -1, so tile 3 sits one column left of column 0.
  double centerDegrees = ((double) centerTileX / Math.pow(2.0D, (double) this.zoom) * 360.0D - 180.0D);
  double targetDegrees = ((double) tileX / Math.pow(2.0D, (double) this.zoom) * 360.0D - 180.0D);
  double delta = targetDegrees - centerDegrees;
  // wrap around the date line
  if (delta < -180.0D) {
    delta += 360.0D;
  }

  if (delta > 180.0D) {
    delta -= 360.0D;
  }

  int offset = (int) (Math.pow(2.0D, (double) this.zoom) * ((delta + 180.0D) / 360.0D)
      - Math.pow(2.0D, (double) this.zoom) * 0.5D);
  return offset;
}

public final void loadTiles() {
  // Nothing is loaded before the view has a size.
  if (this.viewWidth == 0 && this.viewHeight == 0) return;
  long time = System.currentTimeMillis();
  this.loadedTiles.clear();
  this.pendingTiles.clear();
  // The worker stays paused while the lists are rebuilt and tasks queued, and is resumed by
  // notifyWorker at the end.
  this.manager.pauseWorker();
  int centerXTile = TileMath.toTileX(this.centerLon, this.zoom);
  int centerYTile;
  if (this.source.provider.equalsIgnoreCase("yandex")) {
    centerYTile = TileMath.latToTileYYandex(this.centerLat, this.zoom);
  } else {
    centerYTile = TileMath.toTileY(this.centerLat, this.zoom);
  }

  this.manager.memCache.removeOutside(this.zoom, centerXTile, centerYTile, this.manager.primary);
  int tilesW = this.viewWidth / 2 / this.tileSize;
  int tilesH = this.viewWidth / 2 / this.tileSize;
  int tilesV = this.viewHeight / 2 / this.tileSize;
  int tilesY = this.viewHeight / 2 / this.tileSize;

  // The center tile is looked up and queued first, before the surrounding grid.
  Tile loadingTile = this.manager.memCache.get(this.zoom, centerXTile, centerYTile, this.isAppContext);
  if (loadingTile != null) {
    this.loadedTiles.add(loadingTile);
  } else {
    try {
      this.pendingTiles.add(this.source.getFilePath(centerXTile, centerYTile, this.zoom));
      this.executor.execute(new TileLoadTask(this, centerXTile, centerYTile, 0));
    } catch (RejectedExecutionException rejectionException) {
      Log2.i("AFTrack-Lite", rejectionException.getMessage());
    }
  }

  // Covers half the view in tiles plus one on each side around the fractional center tile. For a
  // 1080 by 1920 view with 256-pixel tiles, 1080/2/256 = 2 gives 7 columns and 1920/2/256 = 3
  // gives 9 rows.
  for (int tileX = (int) this.tileCenterX - this.viewWidth / 2 / this.tileSize - 1;
       tileX <= (int) this.tileCenterX + this.viewWidth / 2 / this.tileSize + 1 && !this.zooming;
       ++tileX) {
    for (int tileY = (int) this.tileCenterY - this.viewHeight / 2 / this.tileSize - 1;
         tileY <= (int) this.tileCenterY + this.viewHeight / 2 / this.tileSize + 1 && !this.zooming;
         ++tileY) {
      // Skips the center tile, already handled, and rows outside 0..2^zoom-1; columns are wrapped
      // instead, so at zoom 3 column -1 becomes 7 and column 8 becomes 0.
      if ((tileX != centerXTile || tileY != centerYTile) && tileY > -1 && tileY < 1 << this.zoom) {
        int wrappedX = tileX < 0 ? (1 << this.zoom) + tileX : tileX;
        if (wrappedX >= 1 << this.zoom) {
          wrappedX -= 1 << this.zoom;
        }

        int dx = wrappedX - centerXTile;
        int dy = tileY - centerYTile;
        // Squared distance to the center tile, passed to the fetch task; two columns and one row
        // away gives 5.
        int distanceSquared = dx * dx + dy * dy;

        Tile cachedTile = this.manager.memCache.get(this.zoom, wrappedX, tileY, this.isAppContext);
        if (cachedTile != null) {
          this.loadedTiles.add(cachedTile);
        } else {
          try {
            this.pendingTiles.add(this.source.getFilePath(wrappedX, tileY, this.zoom));
            this.executor.execute(new DistanceTileFetchTask(this, wrappedX, tileY, distanceSquared, 0));
          } catch (RejectedExecutionException rejectionException2) {
            Log2.i("AFTrack-Lite", rejectionException2.getMessage());
          }
        }
      }
    }
  }

  this.manager.notifyWorker();
}

public final boolean updateCenterTile() {
  // The fractional center tile is refreshed on every call; the integer center tile only when the
  // tile changed.
  this.tileCenterX = TileMath.toTileXFloat(this.centerLon, this.zoom);
  if (this.source.provider.equalsIgnoreCase("yandex")) {
    this.tileCenterY = TileMath.latToTileYYandexExact(this.centerLat, this.zoom);
  } else {
    this.tileCenterY = TileMath.toTileYFloat(this.centerLat, this.zoom);
  }

  // Returns false while the center stays in the same tile as last time; lastCenterX and
  // lastCenterY start at 0, so a first center in tile 0,0 also reports no change.
  if (this.lastCenterX == (int) this.tileCenterX && this.lastCenterY == (int) this.tileCenterY) {
    return false;
  } else {
    this.lastCenterX = (int) this.tileCenterX;
    this.lastCenterY = (int) this.tileCenterY;
    // centerTileX and centerTileY are the reference tile for the positions computed in drawTile.
    this.centerTileX = TileMath.toTileX(this.centerLon, this.zoom);
    if (this.source.provider.equalsIgnoreCase("yandex")) {
      this.centerTileY = TileMath.latToTileYYandex(this.centerLat, this.zoom);
    } else {
      this.centerTileY = TileMath.toTileY(this.centerLat, this.zoom);
    }

    return true;
  }
}
}
