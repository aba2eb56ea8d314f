/*
 * Renders a map as a grid of square bitmap tiles around a geographic center and keeps that grid
 * filled from a TileLoader memory cache and background tasks. setCenterE6 and setTileSource
 * recompute the center tile through updateCenter and call loadTiles. loadTiles rebuilds the tiles
 * list from cached tiles and queues fetch tasks for the missing ones on a two-thread executor.
 * setZoom only empties state, so a later draw that finds the list empty reloads it. draw hands the
 * list to drawTiles, which places each bitmap relative to the center tile and gives any tile it
 * cannot draw back to the loader. Reloaded tiles return through the TileMessageHandler wrapped in
 * the Messenger given to the loader, which re-adds them when their sourceName is in requestedKeys,
 * so tiles and requestedKeys are shared between drawing and loading.
 */
package app.map4;

import util.StringUtils;
import util.TileMath;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Messenger;

import app.handlers.TaskHandler;
import app.log.GeoPoint;
import app.log.Log2;
import app.tiles2.TileCache;
import app.tilecache.DistanceTileFetchTask;
import app.tilecache.DrawParams;
import app.tilecache.Tile;
import app.tilecache.TileLoadTask;
import app.tilecache.TileLoader;
import app.track.MapManager;

import de.dortetia.aftrack.display.views.MapOverlay;

import map.projection.MapProjection;
import map.projection.TileProjection;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class TileMapOverlay extends MapOverlay {
	/**
	 * Fractional tile coordinates of the map center at the current zoom, written by updateCenter;
	 * loadTiles uses their integer parts as the middle of the tile rectangle it fills.
	 */
	public float centerTileY;
	public float centerTileX;

	public String sourceName;

    public final TileProjection tileMatrix;
	
	public final TileLoader tileLoader;
	/**
	 * setCenterE6 stores the latitude in degrees here and the longitude in latitude; every
	 * conversion in this class passes latitude as the X input and longitude as the Y input, so the
	 * two stay consistent.
	 */
	public float longitude;
	public float latitude;
	
	public int zoom = 13;
	/**
	 * Integer center tile from the last updateCenter that reported a change; both start at 0, so a
	 * first center whose tile is (0, 0) reports no change.
	 */
	public int lastTileX;
	public int lastTileY;

	/**
	 * Tiles to draw, shared with TileMessageHandler, which appends reloaded tiles; loadTiles,
	 * setZoom and setTileSource empty it, and drawTiles removes the ones it could not draw.
	 */
	public final ArrayList tiles;

	public final Paint paint;
	/**
	 * Recomputed on every drawTiles call; each tile rectangle is placed relative to it.
	 */
	public Point origin;
	
	public int viewWidth;
	public int viewHeight;
	
	// view and center interface
    public int latE6;
	public int lonE6;
    /**
     * Integer center tile, set by updateCenter only when the center tile changes; drawTiles
     * measures every tile's position from it.
     */
    public int tileX;
    public int tileY;
	public final int tileSize;
	/**
	 * Extra pixel shift from setOffset, added to every tile position in drawTiles.
	 */
	public int offsetX;
	public int offsetY;

	public boolean inAppContext;
	
	/**
	 * sourceName values of tiles that drawTiles handed back to the loader; TileMessageHandler
	 * re-adds a loaded tile only if its key is here. It is cleared whenever the tile set is
	 * rebuilt, so replies to earlier requests are dropped.
	 */
	public final HashSet requestedKeys;
	
	/**
	 * Receives a message with what 1000 and the tile's x and y in arg1 and arg2 each time a
	 * requested tile is re-added.
	 */
	public final Handler callbackHandler;
	
	/**
	 * After destroy shuts this pool down, execute throws RejectedExecutionException, which
	 * loadTiles only logs.
	 */
	public final ExecutorService executor;

	public int alpha;
	public DrawParams tileSource;

    public GeoPoint center;

    public TileMapOverlay(Context target, DrawParams tileSource, TaskHandler callbackHandler) {
		this.latE6 = 0;
		this.lonE6 = 0;

		this.paint = new Paint();

        this.requestedKeys = new HashSet();
        this.executor = Executors.newFixedThreadPool(2);
		
		// remember whether only the application context was passed in
   	    this.inAppContext = false;
   	    // Exact class-name match, so a subclass of Application does not count.
   	    if (target.getClass().getName().equalsIgnoreCase("android.app.Application")) {
   		    inAppContext = true;
   	    }

		this.alpha = 255;
		this.tileSource = tileSource;

        // Everything below dereferences tileSource, so a null argument is replaced by the first
        // map set from MapManager.
        if (this.tileSource == null) {
            this.tileSource = MapManager.getMapSet(0);
        }


		sourceName = this.tileSource.name;
       
		this.callbackHandler = callbackHandler;

        // TileMessageHandler calls Handler's no-argument constructor, which ties it to the
        // constructing thread's Looper, so tile replies are handled on that thread; the Messenger
        // lets the loader post to it.
        TileMessageHandler callbackMessageHandler = new TileMessageHandler(0, this);
        Messenger messenger = new Messenger(callbackMessageHandler);

        this.tiles = new ArrayList();
		this.tileLoader = new TileLoader(this.tileSource, inAppContext, messenger);
		// tileSize is final, so it keeps the first provider's tile size even after setTileSource
		// changes the provider.
		this.tileSize = tileLoader.provider.getTileSize();
        tileMatrix = new TileProjection(zoom);
		
		// drawTiles overwrites this alpha with the alpha field before drawing each bitmap.
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setAlpha(128);
	    this.paint.setStrokeJoin(Paint.Join.ROUND);
	    this.paint.setColor(Color.RED);
	}


	/**
	 * Rebuilds tiles for the current center and zoom: cached tiles are added at once, missing ones
	 * are queued on the executor, and the loader's worker is paused for the pass and notified at
	 * its end.
	 */
	public final void loadTiles() {
		int diffX, diffY;
		
		// Nothing is loaded until setViewSize has given a size; the pass is skipped only when both
		// dimensions are zero.
		if ((viewWidth == 0) && (viewHeight == 0)) {
			return;
		}
		
		tiles.clear();


		requestedKeys.clear();
		tileLoader.pauseWorker();
		// Integer center tile from the same fields updateCenter uses; Yandex sources need their
		// own Y formula.
		int origX = TileMath.toTileX(latitude, zoom);
        int origY;
		if (tileSource.vendor.equalsIgnoreCase("yandex")) {
			origY = TileMath.latToTileYYandex(longitude, zoom);
		} else {
			origY = TileMath.toTileY(longitude, zoom);
		}

		TileCache tileCache = tileLoader.memCache;
		tileCache.removeOutside(zoom, origX, origY, tileLoader.primary);
		
		Tile t = tileCache.get(zoom, origX, origY, inAppContext);
		
		if (t != null) {
            tiles.add(t);
		} else {
			try {
                // The center tile gets a TileLoadTask; the surrounding tiles below get
                // DistanceTileFetchTask with their distance from the center.
                executor.execute(new TileLoadTask(this, origX, origY, 1));
			
            } catch (RejectedExecutionException e) {
				Log2.i("AFTrack-Lite", e.getMessage());
			}
		}
		
		int i, j;
		// one extra tile beyond the visible area on each side
		int startDiff = 1;
		
		// Half the view in whole tiles, plus startDiff: with viewWidth 1080 and tileSize 256, 1080
		// / 2 / 256 is 2, so for centerTileX 100.6 columns 97 to 103 are visited.
		int boundX = (int)centerTileX - viewWidth / 2 / tileSize - startDiff;
		int boundY = (int)centerTileY - viewHeight / 2 / tileSize - startDiff;
		int maxBoundX = (int)centerTileX + viewWidth / 2 / tileSize + startDiff;
		int maxBoundY = (int)centerTileY + viewHeight / 2 / tileSize + startDiff;
		
		for (i = boundX; i <= maxBoundX; i++)
		for (j = boundY; j <= maxBoundY; j++) {
			
			if ((i == origX) && (j == origY))
				continue;
			
			// Rows outside 0 to 2^zoom - 1 do not exist and are skipped; columns are wrapped
			// instead.
			if (j < 0)
				continue;
			
			if (j >= (1 << zoom))
				continue;
			
			int orX;
			// Wraps the column around the antimeridian: at zoom 3 (8 columns) i = -1 becomes 7 and
			// i = 8 becomes 0. Only one wrap is applied, so i must stay within one world width of
			// that range.
			if (i < 0)
				orX = (1 << zoom) + i;
			else if (i < (1 << zoom))
				orX = i;
			else orX = i - (1 << zoom);
					
			diffX = orX - origX;
			diffY = j - origY;
			
			// Squared tile distance from the wrapped column: 2 columns and 1 row away gives 4 + 1
			// = 5.
			int dist = diffX * diffX + diffY * diffY;
			
            Tile tile = tileCache.get(zoom, orX, j, inAppContext);
			
			if (tile == null) {
				try {
                    executor.execute(new DistanceTileFetchTask(this, orX, j, dist, 2));
				} catch (RejectedExecutionException e) {
					Log2.i("AFTrack-Lite", e.getMessage());
				}
			} else {
                tiles.add(tile);
			}
		}
		// Pairs with pauseWorker at the start of the pass, after all requests for this pass are
		// queued.
		tileLoader.notifyWorker();
	}
	
	/**
	 * Returns the column distance from n0 to n taken the short way round the world. Both columns
	 * become the longitude of their west edge, the difference is folded into -180..180 degrees,
	 * and the result reduces to dN * 2^zoom / 360. At zoom 2 (4 columns of 90 degrees), n = 3 and
	 * n0 = 0 give 90 - (-180) = 270, which folds to -90, so the result is -1 and column 3 is drawn
	 * one tile left of column 0.
	 */
	public final int wrapTileOffset(int n, int n0) {
		double localN = n0;
		localN *= 360. / (Math.pow(2, zoom));
		localN -= 180;
		
		double nN = n;
		nN *= 2;
		nN *= 180;
		nN /= Math.pow(2., (zoom));
		nN -= 180;
		
		double dN = nN - localN;
		
		if (dN < -180) {
			dN += 360;
		}
		
		if (dN > 180) {
			dN -= 360;
		}
		
		dN += 180;
		dN /= 360.;
		
		return (int)((dN * Math.pow(2., zoom)) - (Math.pow(2.0,  zoom) / 2));
	}
	

	/**
	 * Draws each tile of the current zoom in canvas units scaled by the inherited scaleFactor,
	 * then undoes that scale. Tiles that cannot be drawn are requested again and dropped from the
	 * list until the loader returns them.
	 */
	public final void drawTiles(Canvas canvas) {
        boolean success;

		canvas.scale(this.scaleFactor, this.scaleFactor);

        Rect clipBounds = canvas.getClipBounds();

        // The clip bounds are read after scaling, so cx and cy are in scaled units: the
        // StringUtils.midpoint result over the bounds minus the center's pixel coordinate.
        int cx = StringUtils.midpoint(clipBounds.right, clipBounds.left, 2, clipBounds.left) - TileMath.toPixelX(latitude, zoom, tileLoader.provider.getTileSize());

        int cy;
		
		if (tileSource.vendor.equalsIgnoreCase("yandex")) {
            cy = StringUtils.midpoint(clipBounds.bottom, clipBounds.top, 2, clipBounds.top) -
                    TileMath.latToPixelYYandex(longitude, zoom, tileLoader.provider.getTileSize());
		} else {
            cy = StringUtils.midpoint(clipBounds.bottom, clipBounds.top, 2, clipBounds.top) -
                    TileMath.toPixelY(longitude, zoom, tileLoader.provider.getTileSize());
		}

        // A new Point each frame, so moves inside one tile shift the drawing without reloading.
        origin = new Point(cx, cy);

		Rect targetRect;
		ArrayList delTiles = new ArrayList();
		
		Iterator iter = tiles.iterator();
        Tile t;

        while (iter.hasNext()) {
			success = false;
			
			t = (Tile)iter.next();
			
			// Only tiles that are present, at the current zoom and holding a bitmap are drawn;
			// tiles left over from another zoom fall through to the re-request below.
			if ((t != null) && (t.zoom == zoom) && (t.bitmap != null)) {
				// A recycled bitmap cannot be drawn, so success stays false and the tile is
				// requested again; below API level 21 a garbage collection is also requested.
				if (t.bitmap.isRecycled()) {
					t.bitmap.recycle();
					if (Build.VERSION.SDK_INT < 21) {
						System.gc();
					}
				} else {
					// view offset + origin + distance of the tile from the center tile
					int xMap = this.offsetX + this.origin.x + wrapTileOffset(t.x, this.tileX) * this.tileSize;
					// Rows use a plain difference, without the wrapping applied to columns.
					int yMap = this.offsetY + this.origin.y + (t.y - this.tileY)* this.tileSize;
					
					int plotX = xMap;
					
					int plotY = yMap;
					
					targetRect = new Rect(plotX, plotY, plotX + this.tileSize, plotY + this.tileSize);
					try {
						this.paint.setAlpha(alpha);
						canvas.drawBitmap(t.bitmap, null, targetRect, this.paint);
						success = true;
					} catch (Exception e) {
						success = false;
					}
				}
			}
			
			// Failed tiles are removed after the loop, because removing from the list while the
			// iterator is open would throw ConcurrentModificationException; the key in
			// requestedKeys lets TileMessageHandler put the reloaded tile back.
			if (!success && t != null) {
                requestedKeys.add(t.sourceName);
                tileLoader.requestTile(zoom, t.x, t.y, t.refCount);
                delTiles.add(t);
			}
		}

        tiles.removeAll(delTiles);

        // The local scaleFactor shadows the field; if an exception escapes above, this reset is
        // skipped.
        float scaleFactor = 1.0F / this.scaleFactor;
		
		canvas.scale(scaleFactor, scaleFactor);


	}
	
	@Override
	public final boolean deleteCache(String name) {
		return false;
	}

	@Override
	public final GeoPoint getCenter() {
        return this.center;
	}
	
	@Override
	public final void draw(Canvas canvas) {
		// An empty list means nothing is loaded for the current state, such as at start-up, after
		// setZoom or after every tile failed, so tiles are reloaded first.
		if (tiles.size() == 0) {
			loadTiles();
			drawTiles(canvas);
		}
		else {
			// drawTiles has already scaled the canvas when the exception is thrown, so the catch
			// must undo that scale itself.
			try {
				drawTiles(canvas);
			} catch (ConcurrentModificationException e) {
				// tile list changed while drawing, skip this frame
				canvas.scale(1.0F / this.scaleFactor, 1.0F / this.scaleFactor);
			}
		}
	}

	/**
	 * E6 values are degrees times one million, so 48137000 becomes 48.137; tiles are reloaded only
	 * when the integer center tile changes.
	 */
	@Override
	public final void setCenterE6(int wgsLat, int wgsLon) {
        this.latE6 = wgsLat;
		this.lonE6 = wgsLon;

		// The existing GeoPoint is reused, so a caller holding getCenter's result sees it change.
		if (this.center == null) {
            this.center = new GeoPoint(wgsLat, wgsLon);
        } else {
			this.center.latE6 = wgsLat;
			this.center.lonE6 = wgsLon;
		}

		this.longitude = (float)(wgsLat / 1E6);
		this.latitude = (float)(wgsLon / 1E6);

		tileMatrix.setCenterAndZoom(wgsLat, wgsLon, zoom);
		
		if (zoom != 0 && updateCenter()) {
			loadTiles();
		}
	}

	@Override
	public final void setCenter(GeoPoint c) {
		setCenterE6(c.latE6, c.lonE6);
	}
	
	@Override
	public final void setSourceName(String srcName) {
		sourceName = srcName;
	}
	
	/**
	 * Switches the loader to the new source, empties pending keys, tiles, memory cache and pool,
	 * and reloads tiles whatever updateCenter returns.
	 */
	@Override
	public final void setTileSource(DrawParams ts) {
		tileSource = ts;
		
		tileLoader.setProvider(tileSource);
		sourceName = tileSource.name;
        requestedKeys.clear();
        tiles.clear();

		updateCenter();

		tileLoader.clearMemCache();
		tileLoader.purgePool();

		tileLoader.pauseWorker();
		
		loadTiles();
	}

	@Override
	public final int getMaxZoom() {
		return tileSource.getMaxZoom();
	}


	/**
	 * A source whose min and max zoom are both 1 supports no zoom; otherwise the range is
	 * inclusive, so 2..17 accepts both 2 and 17.
	 */
	@Override
	public final boolean isZoomSupported(int alt) {
		if ((getMinZoom() == 1) && (getMaxZoom() == 1))
			return false;
		
		if ((alt >= getMinZoom()) && (alt <= getMaxZoom()))
			return true;
		
		return false;
	}
	
	
	@Override
	public final int getMinZoom() {
		return tileSource.getMinZoom();
	}

	@Override
	public final MapProjection getProjection() {
		return this.tileMatrix;
	}

	@Override
	public final int getLatE6() {
		return this.latE6;
	}
	
	@Override
	public final int getLonE6() {
		return this.lonE6;
	}

	/**
	 * Empties only the loader's memory cache; the tiles list is left as it is.
	 */
	@Override
	public final void freeMemory() {
		tileLoader.clearMemCache();
		tileLoader.pauseWorker();
	}

	@Override
	public final double getMetersPerPixel() {
		return tileMatrix.metersPerPixel;
	}


	@Override
	public final void setOffset(int offX, int offY) {
        this.offsetX = offX;
		this.offsetY = offY;
	}

	/**
	 * After this, loadTiles still runs, but each execute is rejected and only logged.
	 */
	@Override
	public final void destroy() {
		executor.shutdown();
		tileLoader.shutdown();
        this.requestedKeys.clear();
	}

	@Override
	public final String getSourceName() {
		return this.sourceName;
	}

	/**
	 * Always 1.3; drawTiles scales by the inherited scaleFactor field, not by this value.
	 */
	@Override
	public final float getScaleFactor() {
		return 1.3F;
	}

	@Override
	public final void setAlpha(int alpha) {
		this.alpha = alpha;
	}


	/**
	 * Takes effect at the next loadTiles, which sizes the tile rectangle from it.
	 */
	@Override
	public final void setViewSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
	}

	/**
	 * Clamps to the source's range, then to 2..22: with a source range 0..18, 1 becomes 2 and 25
	 * becomes 18. An unchanged zoom returns at once; otherwise caches and tiles are dropped, and
	 * the next draw reloads because tiles is empty.
	 */
	@Override
	public final int setZoom(int alt) {
        int oldZoom = this.zoom;

		if (alt < tileSource.getMinZoom()) {
            this.zoom = tileSource.getMinZoom();
        } else if (alt > tileSource.getMaxZoom()) {
            this.zoom = tileSource.getMaxZoom();
        } else {
            this.zoom = alt;
        }
		
		if (this.zoom < 2) { // clamp to a valid value
            this.zoom = 2;
        }
		if (this.zoom > 22) {
            this.zoom = 22;
        }

		if (oldZoom == this.zoom) {
            return zoom;
        }

        this.requestedKeys.clear();

        tiles.clear();

        this.tileLoader.clearMemCache();
		this.tileLoader.purgePool();
		this.tileLoader.pauseWorker();
	
		updateCenter();
		
		return this.zoom;
	}
	
	/**
	 * Returns whether the integer center tile changed and only then updates tileX and tileY;
	 * centerTileX moving from 100.2 to 100.9 returns false.
	 */
	public final boolean updateCenter() {
        centerTileX = TileMath.toTileXFloat(latitude, zoom);

		if (tileSource.vendor.equalsIgnoreCase("yandex")) {
            centerTileY = TileMath.latToTileYYandexExact(longitude, zoom);
		} else {
            centerTileY = TileMath.toTileYFloat(longitude, zoom);
		}
			
		// only refresh overlay on change of center tile
		if ((lastTileX == (int)centerTileX) && (lastTileY == (int)centerTileY)) {
			return false;
		}

        lastTileX = (int)centerTileX;
        lastTileY = (int)centerTileY;
		
		tileX = TileMath.toTileX(latitude, zoom);
		if (tileSource.vendor.equalsIgnoreCase("yandex")) {
			tileY = TileMath.latToTileYYandex(longitude, zoom);
		} else {
			tileY = TileMath.toTileY(longitude, zoom);
		}
		
		return true;
	}


    @Override
	public final String getType() {
        return "osm";
    }


    @Override
	public final boolean hasLayer(String sN) {
        return false;
    }
	
	@Override
	public final String getAttribution() {
		return tileSource.getAttribution();
	}

	@Override
	public final long getLastModified() {
		return 0L;
	}
}
