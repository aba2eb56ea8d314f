/*
 * Draws a tiled raster map stored in a zip archive as an overlay on a Canvas. open or load reads
 * the archive's tilemapresource.xml to set bounds and zoom limits and to center the projection.
 * setCenter, setCenterPoint and setZoom move the center tile through updateCenter, and
 * collectTileKeys fills pendingKeys with "zoom/x/y" keys for the cells around it. draw paints the
 * Tile objects held in tiles; a tile that cannot be painted at the current zoom is dropped from
 * tiles and its sourceName is put back into pendingKeys.
 */
package app.tilemap;

import util.StringUtils;
import util.TileMath;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import de.dortetia.aftrack.display.views.MapOverlay;

import app.tilecache.DrawParams;
import app.tilecache.Tile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.track.MapInfo;
import app.track.MapManager;

import app.map3.ZipSource;

import map.projection.MapProjection;
import map.projection.TileProjection;

import app.log.GeoPoint;

public final class TileMapView extends MapOverlay {

	/**
	 * Bounds in millionths of a degree, taken from the BoundingBox line of tilemapresource.xml in
	 * parseTileMap.
	 */
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;
	/**
	 * Zoom limits come from the TileSet hrefs; with no TileSet lines they stay 20 and 0, and
	 * setZoom then always yields 20.
	 */
	public int minZoom;
	public int maxZoom;

	public Point origin;
	public int cursorX;
	public int cursorY;
	public float lat;
	public float lon;
	public int zoom;
	public int width;
	public int height;
	/**
	 * Fractional tile coordinates of the current lat and lon at zoom, recomputed on every
	 * updateCenter call.
	 */
	public float centerX;
	public float centerY;
	public final String name;
	public String filePath;
	public long lastModified;
	public int originX;
	public int originY;
	public int offsetX;
	public int offsetY;
	public final int tileSize;
	/**
	 * Integer cell last seen by updateCenter; a change of cell is what triggers a new key
	 * collection.
	 */
	public int cachedCenterX;
	public int cachedCenterY;
	public final StringBuilder keyBuilder;
	/**
	 * Keys of tiles still to be fetched: "zoom/x/y" strings from collectTileKeys plus the
	 * sourceName values of tiles dropped by drawTiles.
	 */
	public final HashSet pendingKeys;
	/**
	 * 0 until open succeeds, then 1; load does not change it.
	 */
	public int loadState;
	public ZipSource archive;
	public String title;
	/**
	 * Zoom levels read from the TileSet href attributes, in file order.
	 */
	public ArrayList tileSetIds;
	public final ArrayList unitsPerPixel;
	/**
	 * Integer tile of the center, the reference from which drawTiles places each tile.
	 */
	public int tileX;
	public int tileY;
	public final TileProjection zoomState;
	/**
	 * Tile objects that drawTiles paints; emptied on a zoom change, when the view gets wider and
	 * at each collectTileKeys.
	 */
	public ArrayList tiles;

	public TileMapView() {
		this.cursorX = 0;
		this.cursorY = 0;
		this.zoom = 13;
		new Paint();
		this.width = 256;
		this.height = 256;
		this.name = "";
		this.filePath = "/data/local/tmp/None.osz";
		new Point(0, 0);
		this.tileSize = 256;
		new Point(0, 0);
		this.keyBuilder = new StringBuilder(30);
		this.pendingKeys = new HashSet();
		this.loadState = 0;
		this.title = "None";
		this.tileSetIds = new ArrayList();
		this.unitsPerPixel = new ArrayList();
		this.zoomState = new TileProjection(this.zoom);
		this.tiles = new ArrayList();
	}

	/**
	 * Unlike the no-argument form, title is not set here, so it stays null if the archive cannot
	 * be opened.
	 */
	public TileMapView(final String filePath) {
		this.cursorX = 0;
		this.cursorY = 0;
		this.zoom = 13;
		new Paint();
		this.width = 256;
		this.height = 256;
		this.name = "";
		this.filePath = "/data/local/tmp/None.osz";
		new Point(0, 0);
		this.tileSize = 256;
		new Point(0, 0);
		this.keyBuilder = new StringBuilder(30);
		this.pendingKeys = new HashSet();
		this.loadState = 0;
		this.tileSetIds = new ArrayList();
		this.unitsPerPixel = new ArrayList();
		this.zoomState = new TileProjection(this.zoom);
		this.tiles = new ArrayList();
		this.open(filePath);
	}

	/**
	 * Returns true only when the center moves into a different integer cell: going from 4200.3 to
	 * 4200.9 returns false, and from 4200.9 to 4201.1 returns true. The cached cell starts at 0,
	 * so a first center in cell 0 also returns false.
	 */
	public final boolean updateCenter() {
        this.centerX = TileMath.toTileXFloat(this.lat, this.zoom);
        this.centerY = TileMath.toTileYFloat(this.lon, this.zoom);

		if(cachedCenterX != (int) centerX ||
				cachedCenterY != (int) centerY){
			cachedCenterX = (int) centerX;
			cachedCenterY = (int) centerY;

			tileX = TileMath.toTileX(this.lat, this.zoom);
			tileY = TileMath.toTileY(this.lon, this.zoom);

			return true;
		}
		return false;
	}

	/**
	 * Arguments are in millionths of a degree: the first becomes cursorX and lon, the second
	 * cursorY and lat, so 52520000 gives 52.52. Keys are collected again only when zoom is nonzero
	 * and the center cell has changed.
	 */
	public final void setPosition(final int cursorY, final int cursorX) {
		this.cursorX = cursorY;
		this.cursorY = cursorX;
		this.lon = (float)((double)cursorY / 1000000.0);
		this.lat = (float)((double)cursorX / 1000000.0);
		this.zoomState.setCenterAndZoom(cursorY, cursorX, this.zoom);
		if (this.zoom != 0 && this.updateCenter()) {
			this.collectTileKeys();
		}
	}

	public final void collectTileKeys(){
		if(this.width == 0 && this.height == 0){
			return;
		}
		// Both collections are cleared, but only pendingKeys is refilled below.
		this.tiles.clear();
		this.pendingKeys.clear();


        int centerTileLon = TileMath.toTileX(this.lat, this.zoom);
        int centerTileLat = TileMath.toTileY(this.lon, this.zoom);

		// Each window reaches half the view in whole tiles plus one tile of margin. With width 256
		// and tileSize 256, 256 / 2 / 256 is 0, giving columns centerX - 1 to centerX + 1; a width
		// of 1080 gives centerX - 3 to centerX + 3.
		int startXIndex = (int)centerX - width / 2 / tileSize - 1;
		int endXIndex   = (int)centerX + width / 2 / tileSize + 1;
		int startYIndex = (int)centerY - height / 2/ tileSize - 1;
		int endYIndex   = (int)centerY + height / 2 / tileSize + 1;

		//limit amount of tiles loaded when zoomed the map out
		if(scaleFactor < 1){
			// When the scale is below 1, the window is clamped to at most 4 tiles on either side
			// of the center tile.
			final int MAX_X_DIST = 4;
			final int MAX_Y_DIST = 4;
			if(centerTileLat - startYIndex > MAX_Y_DIST)
				startYIndex = centerTileLat - MAX_Y_DIST;
			if(endYIndex - centerTileLat > MAX_Y_DIST)
				endYIndex = centerTileLat + MAX_Y_DIST;
			if(centerTileLon - startXIndex > MAX_X_DIST)
				startXIndex = centerTileLon - MAX_X_DIST;
			if(endXIndex - centerTileLon > MAX_X_DIST)
				endXIndex = centerTileLon + MAX_X_DIST;
		}



		for(int i = startXIndex; i <= endXIndex; i++){
			for(int j = startYIndex; j <= endYIndex; j++){
				// Rows outside 0 to 2^zoom - 1 are skipped, because latitude does not wrap.
				if(j > -1 && j < (1 << zoom)){

					String tileKey;

					keyBuilder.setLength(0);
					int tileX = i;

					//wrap tileX to allow wrapping map around longitude 180°
					if(tileX < 0) { tileX += 1 << zoom; }
					// Columns wrap once around the world: at zoom 2 (4 columns), index -1 becomes
					// 3 and index 4 becomes 0.
					if(tileX >= (1 << zoom)) { tileX = i - (1 << zoom); }

					// Keys read "zoom/x/y", for example "13/4200/2700"; the shared keyBuilder is
					// reset before each key.
					tileKey = keyBuilder.append(zoom).
							append('/').
							append(tileX).
							append('/').
							append(j).toString();
					pendingKeys.add(tileKey);
				}
			}
		}

	}

	public final void drawTiles(final Canvas canvas){

        // The scale is undone at the end with the reciprocal, and by draw if iteration fails, so
        // the canvas is left at its incoming scale.
        canvas.scale(scaleFactor, scaleFactor);

		Rect r = canvas.getClipBounds();
		int screenCenterX = StringUtils.midpoint(r.right, r.left, 2, r.left);
		int screenCenterY = StringUtils.midpoint(r.bottom, r.top, 2, r.top);

		// origin is the screen center minus the pixel position of the current lat and lon at this
		// zoom.
		origin = new Point(screenCenterX - TileMath.toPixelX(this.lat, this.zoom, tileSize),
						   screenCenterY - TileMath.toPixelY(this.lon, this.zoom, tileSize));

		ArrayList tilesToClean = new ArrayList();

		for(Object o : tiles){

			Tile t = (Tile) o;
			boolean tileDrawn = false;


			// Only tiles at the current zoom with a live bitmap are painted; all others fall
			// through to the not-drawn branch.
			if(t.zoom == this.zoom){
				Bitmap bitmap = t.bitmap;
				if(bitmap != null){
					if(!bitmap.isRecycled()){
						// longitude distance to the center tile, taken the short way round the globe
						double lonDelta = (((double)t.x / Math.pow(2, this.zoom) * 360d - 180))
								- (((double)tileX / Math.pow(2, this.zoom)) * 360d - 180);
						if (lonDelta < -180) {
							lonDelta += 360;
						}
						if (lonDelta > 180) {
							lonDelta -= 360;
						}
						// lonDelta scaled by 2^zoom / 360 gives the column offset from tileX,
						// which is cast to int before it is multiplied by tileSize. At zoom 2 with
						// tileX 0 and t.x 3, lonDelta is 270, wrapped to -90, and 4 * 90 / 360 - 2
						// is -1, so the tile lands one column left of center.
						int destX = origin.x + offsetX +
								(int) (Math.pow(2.0, this.zoom) * ((lonDelta + 180) / 360)
										- Math.pow(2.0, this.zoom) * 0.5) * tileSize ;
						// Rows do not wrap, so the row offset is the plain difference t.y - tileY.
						int destY = origin.y + offsetY + (t.y - tileY) * tileSize;
						Rect dest = new Rect(	destX,
								destY,
								destX + tileSize,
								destY + tileSize);
						canvas.drawBitmap(bitmap, null, dest, null);
						tileDrawn = true;

					}else{

						// A recycled bitmap cannot be drawn; before Lollipop a garbage collection
						// is requested.
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
							System.gc();
						}
					}
				}

			}
			// Undrawn tiles are gathered and removed after the loop, because removing from tiles
			// while iterating over it would throw ConcurrentModificationException.
			if(!tileDrawn){
				pendingKeys.add(t.sourceName);
				tilesToClean.add(t);
			}
		}

		tiles.removeAll(tilesToClean);

        final float scaleReciprocal = 1 / scaleFactor;
        canvas.scale(scaleReciprocal, scaleReciprocal);

	}

	/**
	 * Reads s + "/tilemapresource.xml" from the archive line by line with regexes, so each
	 * attribute must sit on the same line as its BoundingBox or TileSet tag. BoundingBox gives
	 * minx, maxx, miny and maxy in degrees; TileSet gives an href parsed as an integer zoom level
	 * and a units-per-pixel value. An IOException stops reading and keeps what was already read,
	 * while a non-integer href throws NumberFormatException out of the method. Otherwise the
	 * method returns true.
	 */
	public final boolean parseTileMap(final String s) {
		final InputStream inputStream = this.archive.openEntry(new String(StringUtils.concat(s, "/tilemapresource.xml")));
		BufferedReader reader = null;
		String line;
		double miny = 0;
		double minx = 0;
		double maxy = 0;
		double maxx = 0;
		int minZoom = 20;
		int maxZoom = 0;
		try {
		reader = new BufferedReader(new InputStreamReader(inputStream), 8192);
		line = reader.readLine();
		while (line != null) {
			try {
				if (!line.trim().startsWith("<TileSet ")) {
					if(!line.trim().startsWith("<BoundingBox ")){
						line = reader.readLine();
						continue;
					}
					final Matcher minXmatcher = Pattern.compile(".*minx=\"(.*?)\".*").matcher(line);
					if (minXmatcher.find()) {
						minx = Double.parseDouble(minXmatcher.group(1));
					}
					final Matcher maxXmatcher = Pattern.compile(".*maxx=\"(.*?)\".*").matcher(line);
					if (maxXmatcher.find()) {
						maxx = Double.parseDouble(maxXmatcher.group(1));
					}
					final Matcher minYmatcher = Pattern.compile(".*miny=\"(.*?)\".*").matcher(line);
					if (minYmatcher.find()) {
						miny = Double.parseDouble(minYmatcher.group(1));
					}
					final Matcher maxYmatcher = Pattern.compile(".*maxy=\"(.*?)\".*").matcher(line);
					if (maxYmatcher.find()) {
						maxy = Double.parseDouble(maxYmatcher.group(1));
					}
				}else {
					final Matcher orderedMatcher = Pattern.compile(".*href=\"(.*?)\".*").matcher(line);

					if (orderedMatcher.find()) {
						final int zoomLevel = Integer.parseInt(orderedMatcher.group(1));
						this.tileSetIds.add(zoomLevel);
						if (zoomLevel > maxZoom) {
							maxZoom = zoomLevel;
						}
						if (zoomLevel < minZoom) {
							minZoom = zoomLevel;
						}
					}
					final Matcher unitsMatcher = Pattern.compile(".*units-per-pixel=\"(.*?)\".*").matcher(line);
					if (unitsMatcher.find()) {
						this.unitsPerPixel.add(Double.parseDouble(unitsMatcher.group(1)));
					}
				}
				line = reader.readLine();
			} catch (IOException ex) {
				break;
			}
		}
		} catch (IOException interruptedException) {
			// keep whatever was read before the failure
		}
        finally {
            try {
                inputStream.close();
            } catch (IOException ex2) {

            }
        }
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		// When the set reaches past zoom 2, zooms below 2 are not offered: levels 0 to 15 give
		// minZoom 2.
		if(maxZoom > 2 && minZoom < 2){
			this.minZoom = 2;
		}

		// Bounds become millionths of a degree; for example, 10.5 gives 10500000.
		this.minX = (int)(minx * 1e6);
		this.minY = (int)(miny * 1e6);
		this.maxX = (int)(maxx * 1e6);
		this.maxY = (int)(maxy * 1e6);
		// Midpoint of the bounds: minx 10 and maxx 12 give 11000000.
		this.originX = this.minX + (this.maxX - this.minX) / 2;
		this.originY = this.minY + (this.maxY - this.minY) / 2;
		return true;
	}

	@Override
	public final double getMetersPerPixel() {
		return this.zoomState.getMetersPerPixel();
	}

	@Override
	public final float getScaleFactor() {
		return 1.3f;
	}

	@Override
	public final void draw(final Canvas canvas) {
		// With no tiles, a frame only collects keys and paints nothing.
		if (this.tiles.isEmpty()) {
			this.collectTileKeys();
		}
		else {
			try {
				this.drawTiles(canvas);
			}
			catch (ConcurrentModificationException ex) {
				// Restores the scale that drawTiles applied before it failed.
				canvas.scale(1 / scaleFactor, 1 / scaleFactor);
			}
		}
	}

	@Override
	public final void trimMemory() {
		final Runtime runtime = Runtime.getRuntime();
		final long freeMemory = runtime.freeMemory();
	}

	@Override
	public final void setCenter(final int cursorY, final int cursorX) {
		this.setPosition(cursorY, cursorX);
	}

	@Override
	public final void setCenterPoint(final GeoPoint geoPoint) {
		this.setPosition(geoPoint.latE6, geoPoint.lonE6);
	}

	/**
	 * On success, the archive's file name without ".zip" becomes both the title and the folder
	 * holding tilemapresource.xml, and the projection is centered on the bounds midpoint at
	 * maxZoom. On failure it returns false and keeps the new ZipSource as archive.
	 */
	@Override
	public final boolean open(final String filePath) {
		this.filePath = filePath;
		this.archive = new ZipSource();
		this.tileSetIds = new ArrayList();
		if (this.archive.open(this.filePath) == 1) {
			this.title = this.archive.fileName;
			this.parseTileMap(this.title = this.title.replace(".zip", ""));
			this.zoomState.setCenterAndZoom(this.originX, this.originY, this.maxZoom);
			this.archive.detectExtension();
			this.loadState = 1;
			return true;
		}
		return false;
	}

	@Override
	public final void setTitle(final String title) {
		this.title = title;
	}

	@Override
	public final void applyDrawParams(final DrawParams drawParams) {
		MapInfo currentMap = MapManager.currentMap;
	}

	@Override
	public final void setOffset(final int offsetX, final int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	@Override
	public final void setViewSize(final int width, final int height) {
		// Only a wider view drops the current tiles; a narrower one keeps them.
		if (width > this.width) {
			this.tiles.clear();
		}
		this.width = width;
		this.height = height;
	}

	@Override
	public final int setZoom(final int n) {
		// The request is clamped into the supported range: with minZoom 2 and maxZoom 15, a
		// request for 18 gives 15.
		this.zoom = Math.max(this.minZoom, Math.min(this.maxZoom, n));
		this.pendingKeys.clear();
		this.tiles.clear();
		// The empty block waits until no other thread holds the archive's monitor before
		// continuing.
		synchronized (this.archive) {}
		this.updateCenter();
		return this.zoom;
	}

	@Override
	public final boolean load(final String filePath) {
		this.filePath = filePath;
		this.lastModified = new File(filePath).lastModified();
		this.archive = new ZipSource();
		if (this.archive.open(this.filePath) == 1) {
			this.title = this.archive.fileName;
			this.parseTileMap(this.title = this.title.replace(".zip", ""));
			this.zoomState.setCenterAndZoom(this.originX, this.originY, this.maxZoom);
			this.archive.detectExtension();
			return true;
		}
		return false;
	}

	@Override
	public final boolean isZoomSupported(final int n) {
		// A range of exactly 1 to 1 supports no zoom; otherwise the check is inclusive at both
		// ends.
		return (this.minZoom != 1 || this.maxZoom != 1) && (n >= this.minZoom && n <= this.maxZoom);
	}

	@Override
	public final void close() {
		if (this.archive != null) {
			this.archive.close();
		}
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			System.gc();
		}
		// Only pendingKeys is cleared; tiles stays in place.
		this.pendingKeys.clear();
	}

	@Override
	public final int getMidX() {
		// Midpoint with integer division: minX 10000000 and maxX 12000001 give 12000001 - 1000000
		// = 11000001.
		return this.maxX - (this.maxX - this.minX) / 2;
	}

	@Override
	public final int getMidY() {
		return StringUtils.midpoint(this.maxY, this.minY, 2, this.minY);
	}

	@Override
	public final String getName() {
		return this.name;
	}

	@Override
	public final long getLastModified() {
		return this.lastModified;
	}

	@Override
	public final String getFileExtension() {
		return "zip";
	}

	@Override
	public final String getFilePath() {
		return this.filePath;
	}

	@Override
	public final GeoPoint getCursorPoint() {
		return new GeoPoint(this.cursorX, this.cursorY);
	}

	@Override
	public final int getCursorX() {
		return this.cursorX;
	}

	@Override
	public final int getCursorY() {
		return this.cursorY;
	}

	@Override
	public final String getTitle() {
		return this.title;
	}

	@Override
	public final int getMaxX() {
		return this.maxX;
	}

	@Override
	public final int getMaxY() {
		return this.maxY;
	}

	@Override
	public final int getMaxZoom() {
		return this.maxZoom;
	}

	@Override
	public final int getMinX() {
		return this.minX;
	}

	@Override
	public final int getMinY() {
		return this.minY;
	}

	@Override
	public final int getMinZoom() {
		return this.minZoom;
	}

	@Override
	public final MapProjection getProjection() {
		return this.zoomState;
	}

}
