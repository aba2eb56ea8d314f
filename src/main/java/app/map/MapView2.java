/*
 * Keeps the map center (longitude and latitude in E6 integers), zoom level and screen size. Each
 * time the center moves, it chooses the chart layer that contains the center, loads it into a
 * DirectMap as the main chart, and replaces the projection engine with that chart's own. It then
 * loads up to three neighbouring charts the view spills into, each with the rectangles it must
 * draw. updateViewport does nothing beyond storing the center until mapRect exists, and setSize is
 * what creates mapRect. setSize and setZoom raise the static MapProjector.refreshPending flag so
 * that the next updateViewport recomputes even when the center has not moved.
 */
package app.map;

import util.StringUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;

import de.dortetia.aftrack.display.views.MapOverlay;
import de.dortetia.aftrack.map.direct.DirectMap;

import app.handlers.TaskHandler;

import app.tilecache.DrawParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import app.track.MapInfo;
import app.track.MapManager;

import map.projection.MapProjection;
import map.projection.MapProjector;
import map.projection.TileProjection;

import app.log.BoundingBox;
import app.log.GeoPoint;
import app.log.GridBounds;
import app.log.Log2;

public final class MapView2 extends MapOverlay {

	public int lastWidth;
	public int lastHeight;
	public int width;
	public int height;
	public final Rect canvasRect;
	public RectF mapRect;
	public RectF viewRect;
	/**
	 * centerX and centerY hold the center most recently passed to updateViewport. lastCenterX and
	 * lastCenterY hold the center of the last full recompute and are compared against it to skip
	 * repeated work.
	 */
	public int centerX = 0, centerY = 0, lastCenterX, lastCenterY;
	/**
	 * setZoom clamps this to the range 2 to 22 before storing it.
	 */
	public int zoom = 13;
	public GridBounds extent;
	public String mapName;
	public float scale;
	public final String description;
	public String attribution;
	public final Handler handler;
	public final GeoPoint tilePoint;
	/**
	 * Cleared by loadMap and release.
	 */
	public final HashSet loadedTiles;
	/**
	 * An RGB_565 bitmap of screenWidth by screenHeight, created in setSize and recycled in
	 * release.
	 */
	public Bitmap buffer;
	public final Context context;
	/**
	 * The main chart, which holds the current center. Its chart object replaces engine once it is
	 * loaded.
	 */
	public DirectMap directMap;
	public final int tileSize;
	/**
	 * Starts as a tile projection and is swapped for directMap.chart when updateViewport picks a
	 * chart, so any call that delegates to engine follows the loaded chart.
	 */
	public MapProjection engine;
	/**
	 * Neighbour DirectMaps that updateViewport rebuilds on each recompute, with at most three
	 * entries.
	 */
	public final ArrayList overlayMaps;
	/**
	 * Candidate charts, scanned in order. The first one whose bounds strictly contain the center
	 * becomes the main chart.
	 */
	public final ArrayList layers;
	public final String mapId;
	/**
	 * Pixel extent of the main chart, from 0,0 to the engine's map width and height. It stays null
	 * until a chart has been picked.
	 */
	public Rect bounds;
	public final Rect screenRect;
	public final Point scratchPoint;
	public final int minZoom;
	public final int maxZoom;
	/**
	 * Start at the display size in pixels. setSize then replaces them with the view size times the
	 * engine's zoom step.
	 */
	public int screenWidth;
	public int screenHeight;

	/**
	 * Leaves context null, so every DirectMap this view later creates receives a null context.
	 */
	public MapView2(String id, Handler h) {
		Paint paint = new Paint();
		description = "";
		layers = new ArrayList();
		new ArrayList();
		new ArrayList();
		loadedTiles = new HashSet();
		new Path();
		new Point();
		new Path();
		tileSize = 256;
		tilePoint = new GeoPoint(0, 0);
		scratchPoint = new Point();
		new RectF();
		mapName = "None";
		mapId = "None";
		handler = h;
		TileProjection projection = new TileProjection(18);
		engine = projection;
		projection.alternateProjection = false;
		context = null;
		lastCenterX = 0;
		lastCenterY = 0;
		lastHeight = 0;
		lastWidth = 0;
		attribution = "";
		scale = 1.0f;
		minZoom = 1;
		maxZoom = 1;
		new Rect();
		screenRect = new Rect();
		canvasRect = new Rect();
		new RectF();
		paint.setAntiAlias(true);
		overlayMaps = new ArrayList();
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// Runs last because loadMap reads engine. It also needs MapManager.currentMap to be
		// non-null. width and height are still 0 at this point.
		loadMap(id);
	}

	/**
	 * Keeps the given context and loads no map, so mapName stays "None" until loadMap is called.
	 */
	public MapView2(Context c, TaskHandler h) {
		Paint paint = new Paint();
		description = "";
		layers = new ArrayList();
		new ArrayList();
		new ArrayList();
		loadedTiles = new HashSet();
		new Path();
		new Point();
		new Path();
		tileSize = 256;
		tilePoint = new GeoPoint(0, 0);
		scratchPoint = new Point();
		new RectF();
		mapName = "None";
		mapId = "None";
		handler = h;
		TileProjection projection = new TileProjection(18);
		engine = projection;
		projection.alternateProjection = false;
		context = c;
		lastCenterX = 0;
		lastCenterY = 0;
		lastHeight = 0;
		lastWidth = 0;
		attribution = "";
		scale = 1.0f;
		minZoom = 1;
		maxZoom = 1;
		new Rect();
		screenRect = new Rect();
		canvasRect = new Rect();
		new RectF();
		paint.setAntiAlias(true);
		overlayMaps = new ArrayList();
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}

	@Override
	public final void draw(Canvas canvas) {
		System.currentTimeMillis();
		int zoomLevel = zoom;
		int viewWidth = width;
		int viewHeight = height;
		engine.getZoomStep();
		canvas.save();
		tilePoint.lonE6 = centerX;
		tilePoint.latE6 = centerY;
		tilePoint.altitude = 0;
		int pointX = engine.geoToPoint(tilePoint, zoomLevel).x;
		if (canvas.getClass().getName().equals("android.graphics.Canvas")) {
			int halfWidth = viewWidth / 2;
			int halfHeight = viewHeight / 2;
		}
		scratchPoint.set((int) ((float) screenWidth / 1.1f), (int) ((float) screenHeight / 1.1f));
		throw null;
	}

	/**
	 * Delegates to whichever engine is current, so the value changes after updateViewport swaps in
	 * a chart.
	 */
	@Override
	public final double getResolution() {
		return engine.getMetersPerPixel();
	}

	@Override
	public final float getDensity() {
		// Fixed at the same 1.1 factor that setSize uses to inset mapRect.
		return 1.1f;
	}

	@Override
	public final int getTileSize() {
		return tileSize;
	}

	@Override
	public final int getTileWidth() {
		return tileSize;
	}

	@Override
	public final int getTileHeight() {
		return tileSize;
	}

	/**
	 * Takes its map data from MapManager.currentMap and uses the argument only for the suffix
	 * test. It returns false only on that suffix, and true otherwise, including when engine is not
	 * a MapProjector.
	 */
	@Override
	public final boolean loadMap(String s) {
		loadedTiles.clear();
		MapInfo info = MapManager.currentMap;
		mapName = info.title;
		attribution = info.description;
		// updateViewport reads bounds from every layer's MapInfo. This call fills it only for the
		// current map.
		info.bounds = new BoundingBox(info.east, info.north, info.south, info.west);
		// For ids with this suffix, MapManager is asked to update by path, and the method returns
		// before engine is touched.
		if (s.endsWith("x57db")) {
			MapManager.updateMapByPath(info.path);
			return false;
		}
		// Edges and view setup apply only to a MapProjector engine. The default tile projection is
		// left as it is.
		boolean isProjector = engine instanceof MapProjector;
		if (isProjector) {
			MapProjector projector = (MapProjector) engine;
			projector.northE6 = info.east;
			projector.southE6 = info.south;
			projector.eastE6 = info.north;
			projector.westE6 = info.west;
		}
		if (isProjector) {
			engine.setMapWidth(256);
			engine.setMapHeight(256);
			engine.setupView(width, height, 1, 1, 1);
			((MapProjector) engine).initialized = true;
		}
		return true;
	}

	@Override
	public final void setSize(int w, int h) {
		// width and height are always stored, even when the rebuild below is skipped.
		width = w;
		height = h;
		// The buffer is rebuilt only for a nonzero size that differs from the last one, so
		// repeated layout passes at the same size cost nothing.
		if (w != 0 && h != 0 && (w != lastWidth || h != lastHeight)) {
			lastWidth = w;
			lastHeight = h;
			float zoomStepX = engine.getZoomStep();
			screenWidth = (int) (zoomStepX * (float) w);
			float zoomStepY = engine.getZoomStep();
			// With w = h = 1000 and a zoom step of 1.0, screenWidth and screenHeight become 1000.
			// This line reads the height field, which was just set to h.
			screenHeight = (int) (zoomStepY * (float) height);
			boolean isProjector = engine instanceof MapProjector;
			buffer = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
			canvasRect.set(0, 0, screenWidth, screenHeight);
			(new Canvas(buffer)).drawColor(0xffcccccc);
			screenRect.set(0, 0, screenWidth, screenHeight);
			viewRect = new RectF(screenRect);
			mapRect = new RectF(viewRect);
			float sw = screenWidth;
			float sh = screenHeight;
			// Insets mapRect by the 1.1 margin. For sw = 1000: (1000 - 909.09) / 2 = 45.45, cast
			// to 45, so mapRect spans -45 to 955. updateViewport converts these corners into the
			// geographic extent.
			mapRect.offset(-(int) ((sw - sw / 1.1f) / 2.0f), -(int) ((sh - sh / 1.1f) / 2.0f));
			new RectF(screenRect);
			// Forces the next updateViewport to recompute the extent for the new size.
			MapProjector.refreshPending = true;
		}
	}

	@Override
	public final void release() {
		// Frees the tile set, the buffer, the main chart and then every neighbour, clearing the
		// neighbour list afterwards.
		loadedTiles.clear();
		if (buffer != null) {
			buffer.recycle();
			buffer = null;
		}
		if (directMap != null) {
			directMap.release();
		}
		if (overlayMaps != null) {
			Iterator iterator = overlayMaps.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}
				DirectMap directmap = (DirectMap) iterator.next();
				directmap.release();
			} while (true);
			overlayMaps.clear();
		}
		// An explicit collection is requested only below API 21.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			System.gc();
		}
	}

	/**
	 * Both report false whatever the state.
	 */
	@Override
	public final boolean isReady() {
		return false;
	}

	@Override
	public final boolean canLoad(String s) {
		return false;
	}

	@Override
	public final int getMaxZoom() {
		return maxZoom;
	}

	@Override
	public final int getMinZoom() {
		return minZoom;
	}

	@Override
	public final void setCenter(int x, int y) {
		// x is longitude E6 and y is latitude E6, matching setCenterPoint.
		updateViewport(x, y);
	}

	@Override
	public final void setCenterPoint(GeoPoint center) {
		updateViewport(center.lonE6, center.latE6);
	}

	@Override
	public final GeoPoint getCenter() {
		return new GeoPoint(centerX, centerY);
	}

	@Override
	public final int getCenterX() {
		return centerX;
	}

	@Override
	public final int getCenterY() {
		return centerY;
	}

	@Override
	public final String getMapName() {
		return mapName;
	}

	@Override
	public final String getDescription() {
		return description;
	}

	@Override
	public final String getAttribution() {
		return attribution;
	}

	@Override
	public final void setCallback(DrawParams drawparams) {
	}

	@Override
	public final long getMapTime() {
		return 0L;
	}

	@Override
	public final int getRotation() {
		return 0;
	}

	@Override
	public final int getViewLeft() {
		// These four getters return a projector edge field directly, or 0 when engine is not a
		// MapProjector.
		if (engine instanceof MapProjector) {
			MapProjector projector = ((MapProjector) engine);
			return projector.southE6;
		}
		return 0;
	}

	@Override
	public final int getViewTop() {
		if (engine instanceof MapProjector) {
			MapProjector projector = ((MapProjector) engine);
			return projector.westE6;
		}
		return 0;
	}

	@Override
	public final int getViewWidth() {
		if (engine instanceof MapProjector) {
			MapProjector projector = ((MapProjector) engine);
			return projector.northE6;
		}
		return 0;
	}

	@Override
	public final int getViewHeight() {
		if (engine instanceof MapProjector) {
			MapProjector projector = ((MapProjector) engine);
			return projector.eastE6;
		}
		return 0;
	}

	@Override
	public final int getOriginX() {
		if (engine instanceof MapProjector) {
			MapProjector projector = ((MapProjector) engine);
			// Midpoint taken as northE6 minus half the span. With southE6 100 and northE6 301:
			// 301 - 100 = 201, while (100 + 301) / 2 = 200. Integer division rounds this result
			// toward northE6.
			return projector.northE6 - ((projector.northE6 - projector.southE6) / 2);
		} else {
			return centerX;
		}
	}

	@Override
	public final int getOriginY() {
		if (engine instanceof MapProjector) {
			MapProjector projector = ((MapProjector) engine);
			// Delegates to StringUtils.midpoint with the east and west edges. Without a projector,
			// it falls back to the stored center.
			return StringUtils.midpoint(projector.eastE6, projector.westE6, 2, projector.westE6);
		} else {
			return centerY;
		}
	}

	@Override
	public final void setMapOffset(int x, int y) {
		// Panning applies only to a loaded main chart. Without one, the offset is dropped.
		if (directMap != null) {
			directMap.panX = x;
			directMap.panY = y;
		}
	}

	@Override
	public final void setScale(float f) {
		scale = f;
	}

	@Override
	public final String getMapId() {
		return mapId;
	}

	@Override
	public final void setMapName(String name) {
		mapName = name;
	}

	@Override
	public final int setZoom(int factor) {
		// Resets scale and engine density to 1 before zooming. For example, a factor of 25 becomes
		// 22 and a factor of 0 becomes 2.
		scale = 1.0f;
		engine.setDensity(1.0f);
		zoom = Math.max(2, Math.min(22, factor));
		// With a chart loaded, only that chart's zoom changes and the viewport is not recomputed
		// here. Without one, refreshPending forces updateViewport to redo the extent at the
		// unchanged center.
		if (directMap != null) {
			directMap.setZoom(zoom);
		} else {
			MapProjector.refreshPending = true;
			updateViewport(centerX, centerY);
		}
		return zoom;
	}

	@Override
	public final MapProjection getEngine() {
		return engine;
	}

	public final void updateViewport(int x, int y) {
		centerX = x;
		centerY = y;
		// The engine is updated before the mapRect check, so the projection follows the center
		// even before setSize has run.
		engine.setCenterAndZoom(x, y, zoom);
		if (mapRect == null)
			return;
		// Work is skipped when the center is unchanged and no refresh is pending.
		if (lastCenterX != x || lastCenterY != y || MapProjector.refreshPending) {
			if (extent == null)
				extent = new GridBounds();
			lastCenterX = x;
			lastCenterY = y;
			MapProjector.refreshPending = false;
			scale = engine.getDensity();
			// The top-left corner of mapRect gives minLon and maxLat, and the bottom-right gives
			// maxLon and minLat, because screen y grows downward.
			GeoPoint geopoint1 = engine.screenToGeo(mapRect.left, mapRect.top);
			extent.minLon = geopoint1.getLongitude();
			extent.maxLat = geopoint1.getLatitude();
			GeoPoint geopoint2 = engine.screenToGeo(mapRect.right, mapRect.bottom);
			extent.maxLon = geopoint2.getLongitude();
			extent.minLat = geopoint2.getLatitude();
			if (directMap != null)
				directMap.updateCenter(x, y);
			// i1 is the longitude E6 and j1 the latitude E6. Both are reused below for containment
			// and overlap tests.
			int i1 = centerX;
			int j1 = centerY;
			if (layers.size() == 0)
				return;
			Iterator iterator = layers.iterator();
			do {
				if (!iterator.hasNext())
					break;
				MapInfo mi = (MapInfo) iterator.next();
				int mapx0 = mi.west;
				int mapy0 = mi.south;
				int mapx1 = mi.north;
				int mapy1 = mi.east;
				boolean flag;
				new Rect(mapx0, mapy0, mapx1, mapy1);
				flag = false;
				// The comparisons are strict, so a center lying exactly on a chart edge does not
				// select that chart.
				if (i1 < mi.bounds.north)
					if (i1 > mi.bounds.south)
						if (j1 < mi.bounds.east)
							if (j1 > mi.bounds.west)
								flag = true;
				if (flag) {
					if (directMap != null) {
						// The containing chart is already loaded, so scanning stops and the
						// current chart is kept.
						if (mi.path.equals(directMap.filePath))
							break;
					}
					if (directMap != null) {
						directMap.release();
					}
					// The old chart is released, and the new chart's projection becomes engine,
					// taking the previous density. Size, zoom and center are set before loadMap.
					directMap = new DirectMap(context, new TaskHandler(this), 0);
					engine = directMap.chart;
					engine.setDensity(scale);
					directMap.setSize(width, height);
					engine.setupView(width, height, 0, 1, 1);
					directMap.setZoom(zoom);
					directMap.updateCenter(centerX, centerY);
					directMap.fileName = MapManager.getCurrentMapName();
					// A failed load is only logged, and the chart stays in place as the main
					// chart.
					if (!directMap.loadMap(mi.path)) {
						Log2.i("MapSetMultiSize", "no set file");
					}
					int tileWidth = engine.getMapWidth();
					int tileHeight = engine.getMapHeight();
					bounds = new Rect(0, 0, tileWidth, tileHeight);
					break;
				}
			} while (true);
			// No chart has ever been picked, so there is nothing to position against.
			if (bounds == null)
				return;
			Point p = engine.geoToPoint(new GeoPoint(centerX, centerY), zoom);
			int px = p.x;
			mapRect.toString();
			int py = p.y;
			// Places the screen rectangle in chart pixels with the center pixel in the middle. For
			// example, with width 800, height 600 and center pixel (1000, 700), the origin is
			// (-600, -400), so viewBounds starts at (600, 400).
			int originX = (width / 2) - px;
			int originY = (height / 2) - py;
			Rect viewBounds = new Rect(screenRect);
			viewBounds.offsetTo(originX * -1, originY * -1);
			boolean screenViewWithinBounds = bounds.contains(viewBounds);
			Rect intersected = new Rect(viewBounds);
			Rect clipRect = new Rect();

			intersected.intersect(bounds);
			screenRect.toString();
			viewBounds.toString();
			bounds.toString();
			Rect.intersects(bounds, viewBounds);
			intersected.toString();
			int nleft = ((viewBounds.left < 0) ? bounds.left - bounds.width() : bounds.left);
			int ntop = ((viewBounds.top < 0) ? bounds.top - bounds.height() : bounds.top);
			int nright = ((viewBounds.right > bounds.width()) ? bounds.right + bounds.width() : bounds.right);
			int nbottom = ((viewBounds.bottom > bounds.height()) ? bounds.bottom + bounds.height() : bounds.bottom);
			new Rect(nleft, ntop, nright, nbottom);
			Rect neighborTile = new Rect();
			// The previous neighbours are released before the new set is built.
			for (Object o : overlayMaps)
				((DirectMap) o).release();
			overlayMaps.clear();

			// Neighbours are needed only when the view extends past the main chart.
			if ((directMap == null) || (screenViewWithinBounds))
				return;

			// need to get set(s) to draw
			Iterator layerIterator = layers.iterator();
			while (layerIterator.hasNext()) {
				MapInfo mi = (MapInfo) layerIterator.next();
				// Per-pixel span of this layer, computed as the edge difference divided by its
				// tile size. Multiplied by the view size, it gives the half-extent of the search
				// box around the center.
				double w = (mi.north - mi.west) / mi.tileWidth;
				double h = (mi.east - mi.south) / mi.tileHeight;
				double cy = j1;
				double cx = i1;
				double halfW = width * w / 2.0D;
				double halfH = height * h / 2.0D;
				new Rect((int) (cy - halfW), (int) (cx - halfH), (int) (halfW + cy), (int) (halfH + cx));
				int maxX = (int) (halfH + cx);
				int maxY = (int) (halfW + cy);
				int minX = (int) (cx - halfH);
				int minY = (int) (cy - halfW);
				new Rect(mi.west, mi.south, mi.north, mi.east);

				// Skips the layer that is already the main chart, matched by title against the
				// chart's file name.
				if (mi.title.equals(directMap.fileName)) {
					continue;
				}
				BoundingBox box = mi.bounds;
				// Skips layers whose bounds do not overlap the search box.
				if (!(box.west < maxY && minY < box.east && box.north > minX && maxX > box.south)) {
					continue;
				}

				// chart is supported in current view
				DirectMap neighbor = new DirectMap(context, null, 0);
				if (neighbor.loadMap(mi.path)) {
					GeoPoint chartCenter = new GeoPoint(directMap.getOriginX(), directMap.getOriginY());
					// octant of the bearing from the current chart towards the neighbouring one
					int result = (int) ((chartCenter.bearingTo(new GeoPoint(mi.offsetX, mi.offsetY)) + 22.5) / 45.0);
					directMap.getOriginX();
					directMap.getOriginY();
					// Octant example: a bearing of 100 gives (100 + 22.5) / 45 = 2.72, cast to 2,
					// which means east. A bearing of 350 gives 8.27, cast to 8, which is handled
					// with 0 as north.
					switch (result) {
						case 0:
						case 8:
							// In each case, neighborTile is the neighbour's slot in main-chart
							// pixels and clipRect is the part of the view inside that slot.
							// intersected is clipRect shifted into the neighbour's own pixels. In
							// case 2 with a width of 1000, the slot spans 1000 to 2000, a view
							// spanning 600 to 1400 clips to 1000 to 1400, and that shifts to 0 to
							// 400. If the view misses the slot, intersect returns false and
							// clipRect keeps the whole view bounds.
							neighborTile.set(0, -bounds.height(), bounds.width(), 0);
							clipRect.set(viewBounds);
							clipRect.intersect(neighborTile);
							neighborTile.toString();
							clipRect.toString();
							intersected.set(clipRect);
							intersected.offset(0, (bounds.height()));
							neighborTile.toString();
							intersected.toString();
							break;

						case 1:
							neighborTile.set((bounds.width()), -bounds.height(), bounds.width() + bounds.width(), 0);
							clipRect.set(viewBounds);
							clipRect.intersect(neighborTile);
							neighborTile.toString();
							clipRect.toString();
							intersected.set(clipRect);
							intersected.offset(-(bounds.width()), bounds.height());
							neighborTile.toString();
							intersected.toString();
							break;

						case 2:
							neighborTile.set((bounds.width()), 0, bounds.width() + bounds.width(), (bounds.height()));
							clipRect.set(viewBounds);
							clipRect.intersect(neighborTile);
							neighborTile.toString();
							clipRect.toString();
							intersected.set(clipRect);
							intersected.offset(-(bounds.width()), 0);
							neighborTile.toString();
							intersected.toString();
							break;

						case 3:
							neighborTile.set((bounds.width()), (bounds.height()), (bounds.width()) + (bounds.width()), (bounds.height()) + (bounds.height()));
							clipRect.set(viewBounds);
							clipRect.intersect(neighborTile);
							neighborTile.toString();
							clipRect.toString();
							intersected.set(clipRect);
							intersected.offset(-(bounds.width()), -(bounds.height()));
							neighborTile.toString();
							intersected.toString();
							break;

						case 4:
							neighborTile.set(0, (bounds.height()), (bounds.width()), (bounds.height()) + (bounds.height()));
							clipRect.set(viewBounds);
							clipRect.intersect(neighborTile);
							neighborTile.toString();
							clipRect.toString();
							intersected.set(clipRect);
							intersected.offset(0, -(bounds.height()));
							neighborTile.toString();
							intersected.toString();
							break;

						case 5:
							neighborTile.set(-(bounds.width()), (bounds.height()), 0, (bounds.height()) + (bounds.height()));
							clipRect.set(viewBounds);
							clipRect.intersect(neighborTile);
							neighborTile.toString();
							clipRect.toString();
							intersected.set(clipRect);
							intersected.offset((bounds.width()), -(bounds.height()));
							neighborTile.toString();
							intersected.toString();
							break;

						case 6:
							neighborTile.set(-(bounds.width()), 0, 0, (bounds.height()));
							clipRect.set(viewBounds);
							clipRect.intersect(neighborTile);
							neighborTile.toString();
							clipRect.toString();
							intersected.set(clipRect);
							intersected.offset((bounds.width()), 0);
							neighborTile.toString();
							intersected.toString();
							break;

						case 7:
							neighborTile.set(-(bounds.width()), -(bounds.height()), 0, 0);
							clipRect.set(viewBounds);
							clipRect.intersect(neighborTile);
							neighborTile.toString();
							clipRect.toString();
							intersected.set(clipRect);
							intersected.offset((bounds.width()), (bounds.height()));
							neighborTile.toString();
							intersected.toString();
							break;

						// Any other octant leaves neighborTile, clipRect and intersected as they
						// were last set.
						default:
							break;
					}

					// The neighbour receives its area in its own pixels as viewBounds and its area
					// in main-chart pixels as scratchRect.
					neighbor.viewBounds.set(intersected);
					neighbor.scratchRect.set(clipRect);
					overlayMaps.add(neighbor); // neighbor chart and projected rectangle
					// Scanning stops once three neighbours are held.
					if (overlayMaps.size() == 3)
						break;
				} else {
					// A neighbour that fails to load is released and not kept.
					neighbor.release();
				}
			}
		}
	}

}
