package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import app.files.FileUtils;
import app.handlers.TaskHandler;
import app.log.GeoPoint;
import app.tilecache.DrawParams;
import app.tilecache.TileOverlay;
import app.map2.OsmPoolMapView;
import app.overlay2.OverlayBase;
import de.dortetia.aftrack.map.direct.DirectMap;
import app.track.MapInfo;
import app.track.MapManager;
import app.ui2.MapGestureListener;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import map.projection.MapProjection;
import map.projection.TileProjection;

import java.util.List;

/**
 * The map of the normal map fragment. It draws the tiles of the current map file (tileSource), its
 * raster chart (chart) or, while no map file is open (MapManager.mapMode 0), the online map set
 * (overlay), then the fragment's overlays and the tool panel overlay (MapFragmentBase.mapContainer).
 * Dragging moves the centre and fixes it (centre type 7), a pinch zooms, a long press or a tap in
 * place opens the info panel of the touched position.
 */
public class MapView extends View {

	/** The pinned centre a double tap toggles to and from. */
	public static int centerLatE6;
	public static int centerLonE6;
	/** Centre and zoom kept for the next map view when this one is replaced. */
	public static int savedLatE6;
	public static int savedLonE6;
	public static int savedZoom = -1;

	public final Context appContext;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable longPressTask = new DelayedTask(this, 2);
	public final GestureDetector gestureDetector;
	public final ScaleGestureDetector scaleDetector;
	public final TileProjection projection;

	/** Tiles of the current map. */
	public MapViewport tileSource;
	/** The online map (MapManager.mapSet), drawn while MapManager.mapMode is 0. */
	public MapOverlay overlay;
	/** The current map when it is a raster chart (calibrated image, BSB, GeoTIFF, MPR), drawn in place of the tiles. */
	public DirectMap chart;

	public int latE6;
	public int lonE6;
	public int zoom;
	/** 0 follows the position, 7 keeps the centre the user chose. */
	public int mapCenterType;
	/** Mirrors the interaction mode of the map fragment (MapFragmentBase.getMapMode()). */
	public int viewMode;
	public boolean doubleTapEnabled = true;
	/** 0 no touch, 1 finger down, 2 dragging. */
	public int touchState;
	public int touchDownX;
	public int touchDownY;
	public MotionEvent touchEvent;
	/** Half the view size: the screen point of the centre. */
	public int halfWidthPx;
	public int halfHeightPx;
	public float lastTouchX;
	public float lastTouchY;
	public final int touchSlop;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		appContext = context;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gestureDetector = new GestureDetector(context, new MapGestureListener(this));
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		if (savedZoom < 0) {
			savedZoom = FileUtils.getZoom(context);
			savedLatE6 = (int) (FileUtils.getLastLatitude(context) * 1E6);
			savedLonE6 = (int) (FileUtils.getLastLongitude(context) * 1E6);
		}
		latE6 = savedLatE6;
		lonE6 = savedLonE6;
		zoom = savedZoom;
		projection = new TileProjection(zoom);
		tileSource = new OsmPoolMapView(context, 0, 0, new TaskHandler(this));
		tileSource.setCenterE6(latE6, lonE6);
	}

	/** The projection the overlays draw with: the one of the tiles when there are tiles. */
	public final MapProjection getProjection() {
		if (online() != null)
			return projection;
		if (chart != null)
			return chart.chart;
		MapViewport source = tileSource;
		MapProjection p = source != null ? source.getMapState() : null;
		return p != null ? p : projection;
	}

	public final void setCenterE6(int lat, int lon) {
		latE6 = lat;
		lonE6 = lon;
		if (tileSource != null)
			tileSource.setCenterE6(lat, lon);
		postInvalidate();
	}

	public final void setCenterDegrees(double latitude, double longitude) {
		setCenterE6((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	/** Sets the zoom within the limits of the current map and returns the zoom in use. */
	public final int setZoom(int newZoom) {
		MapOverlay online = online();
		int previous = zoom;
		// before a map file or the online map is shown (no zoom range yet) the zoom is kept for it
		zoom = online != null ? online.setZoom(newZoom) : chart != null ? chart.setZoomLevel(newZoom) : tileSource != null && MapManager.mapMode != 0 && tileSource.getMaxZoom() > 0
				? tileSource.setZoom(newZoom) : Math.max(0, Math.min(21, newZoom));
		// a chart has no zoom levels of its own: each level doubles its picture and the layers' projection alike
		if (online == null && chart != null) {
			chart.setZoomScale(Math.scalb(chart.zoomScale, zoom - previous));
			chart.chart.setDensity(chart.zoomScale);
		}
		// the layers read the zoom back from "zoomlevel" (getPrefs, e.g. on each resume), and the next start opens at it
		FileUtils.saveInt(appContext, "zoomlevel", zoom);
		MapFragmentBase fragment = AFTrack.mapFragment;
		if (fragment != null && fragment.layerViews != null)
			for (OverlayBase layer : fragment.layerViews)
				layer.setStartIndex(zoom);
		postInvalidate();
		return zoom;
	}

	public final void zoomIn() {
		setZoom(zoom + 1);
	}

	public final void zoomOut() {
		setZoom(zoom - 1);
	}

	/** True while the map is locked: drags do not move it, horizontal swipes change the page. */
	public final boolean getLock() {
		return MapFragmentBase.lockComplete;
	}

	/** Opens the map at path (the map with id mapId); mode 1 also reloads the render theme. */
	public final void loadMap(String path, int mode, long mapId) {
		MapManager.setCurrentMapId(mapId);
		// MapManager.unloadMaps (a map reload) ended the renderer of the tiles: they get a new one
		if (MapManager.primaryMapView == null) {
			tileSource = new OsmPoolMapView(appContext, 0, 0, new TaskHandler(this));
			tileSource.setViewSize(getWidth(), getHeight());
			tileSource.getMapState().setMapSize(getWidth(), getHeight());
		}
		MapViewport source = tileSource;
		if (source == null)
			return;
		source.clearTiles();
		chart = null;
		MapInfo map = MapManager.currentMap;
		if (map != null)
			source.setMapName(map.title);
		if (!source.openFile(path) && !openChart(path)) {
			showOnline();
			return;
		}
		MapManager.mapMode = 1;
		if (mode == 1)
			source.reload();
		setZoom(zoom);
		source.setCenterE6(latE6, lonE6);
		postInvalidate();
	}

	/** Opens path as the raster chart of the current map; false when it is none. */
	public final boolean openChart(String path) {
		DirectMap map = new DirectMap(appContext, new TaskHandler(this), 0);
		if (!map.open(path))
			return false;
		map.setViewSize(getWidth(), getHeight());
		chart = map;
		return true;
	}

	/** Opens the current map (MapManager.currentMap). */
	public final void openCurrentMap() {
		MapInfo map = MapManager.currentMap;
		if (map != null)
			loadMap(map.path, 0, map.id);
		else
			showOnline();
	}

	/** Shows the online map set (MapManager.mapSet): its tiles come from its server or the disk cache. */
	public final void showOnline() {
		MapManager.mapMode = 0;
		if (overlay instanceof TileOverlay)
			overlay.setTileSource(MapManager.mapSet);
		else
			overlay = new TileOverlay(appContext, MapManager.mapSet, new TaskHandler(this));
		overlay.setViewSize(getWidth(), getHeight());
		setZoom(zoom);
		overlay.setCenterMicro(latE6, lonE6);
		postInvalidate();
	}

	/** The online map while it is the one shown, else null. */
	public final MapOverlay online() {
		return MapManager.mapMode == 0 ? overlay : null;
	}

	/** Zooms one level in; called off the UI thread (MapViewUpdater, the zoom-in button), zooms on it. */
	public final void postZoomIn() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				zoomIn();
			}
		});
	}

	/** Zooms one level out; called off the UI thread (MapViewUpdater, the zoom-out button), zooms on it. */
	public final void postZoomOut() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				zoomOut();
			}
		});
	}

	/** Reloads the settings of every overlay. */
	public final void reloadLayers() {
		MapFragmentBase fragment = AFTrack.mapFragment;
		if (fragment != null && fragment.layerViews != null) {
			for (OverlayBase layer : fragment.layerViews)
				layer.getPrefs();
		}
		postInvalidate();
	}

	/** Redraws after a change of layout, style or map settings. */
	public final void updateFromPrefs() {
		if (tileSource != null)
			tileSource.reload();
		reloadLayers();
	}

	/** Drops the online map and the loaded tiles, so the map is drawn anew. */
	public final void releaseOverlay() {
		if (overlay != null) {
			overlay.clear();
			overlay = null;
		}
		if (tileSource != null)
			tileSource.clearTiles();
		if (MapManager.mapMode == 0)
			showOnline();
		postInvalidate();
	}

	/** The online tile source the tiles are rendered from (cache name and zoom range). */
	public final DrawParams getRenderer() {
		return MapManager.mapSet;
	}

	/** Keeps centre and zoom for the next map view and frees the tile memory. */
	public final void saveAndRelease() {
		savedLatE6 = latE6;
		savedLonE6 = lonE6;
		savedZoom = zoom;
		handler.removeCallbacks(longPressTask);
		if (tileSource != null)
			tileSource.clearMemory();
	}

	/**
	 * The address of a position from the platform geocoder, or "" when there is none. The
	 * geocoder is asked only when online is set.
	 */
	public final String getPoiDescription(double latitude, double longitude, boolean online) {
		if (!online || !Geocoder.isPresent())
			return "";
		try {
			List<Address> list = new Geocoder(appContext).getFromLocation(latitude, longitude, 1);
			if (list == null || list.isEmpty())
				return "";
			Address address = list.get(0);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (i > 0)
					sb.append(", ");
				sb.append(address.getAddressLine(i));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** Shows the info panel for the touched position, unless the map is locked or in a tool mode. */
	public final void handleSingleTap(MotionEvent e) {
		if (e == null || MapFragmentBase.lockComplete || MapFragmentBase.getMapMode() != 0)
			return;
		GeoPoint point = getProjection().screenToGeo(e.getX(), e.getY());
		MapFragmentBase fragment = AFTrack.mapFragment;
		if (point != null && fragment != null)
			fragment.showInfoPanel(point.latE6 / 1E6, point.lonE6 / 1E6);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		halfWidthPx = w / 2;
		halfHeightPx = h / 2;
		projection.setMapSize(w, h);
		if (tileSource != null) {
			tileSource.setViewSize(w, h);
			// the tiles' projection turns drags and taps into positions (getProjection)
			tileSource.getMapState().setMapSize(w, h);
		}
		if (overlay != null)
			overlay.setViewSize(w, h);
		if (chart != null)
			chart.setViewSize(w, h);
		if (MapFragmentBase.activeFragment != null)
			MapFragmentBase.activeFragment.halfScreenPoint.set(halfWidthPx, halfHeightPx);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		projection.setCenterAndZoom(latE6, lonE6, zoom);
		MapViewport source = tileSource;
		MapOverlay online = online();
		if (online != null) {
			projection.tileSize = online.getTileSize();
			online.setCenterMicro(latE6, lonE6);
			online.draw(canvas);
		} else if (chart != null) {
			chart.updateCenter(latE6, lonE6);
			// the chart scales its picture about the canvas origin: moved so it scales about the view centre, as the layers' projection does
			canvas.save();
			canvas.translate(halfWidthPx * (1 - chart.zoomScale), halfHeightPx * (1 - chart.zoomScale));
			chart.draw(canvas);
			canvas.restore();
		} else if (source != null) {
			source.setCenterE6(latE6, lonE6);
			source.drawTiles(canvas);
		}
		MapFragmentBase fragment = AFTrack.mapFragment;
		if (fragment != null && fragment.layerViews != null) {
			for (OverlayBase layer : fragment.layerViews)
				layer.draw(canvas, this);
		}
		OverlayBase tool = MapFragmentBase.mapContainer;
		if (tool != null)
			tool.draw(canvas, this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		OverlayBase tool = MapFragmentBase.mapContainer;
		if (tool != null && tool.onTouchEvent(event))
			return true;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				MapFragmentBase fragment = AFTrack.mapFragment;
				if (fragment != null && fragment.layerViews != null) {
					for (OverlayBase layer : fragment.layerViews) {
						if (layer.onTouchDown(event))
							return true;
					}
				}
				touchState = 1;
				touchDownX = (int) event.getX();
				touchDownY = (int) event.getY();
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				if (touchEvent != null)
					touchEvent.recycle();
				touchEvent = MotionEvent.obtain(event);
				handler.postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
				return true;
			case MotionEvent.ACTION_MOVE:
				if (touchState == 0 || event.getPointerCount() > 1 || getLock())
					return true;
				if (touchState == 1 && Math.abs(event.getX() - touchDownX) < touchSlop
						&& Math.abs(event.getY() - touchDownY) < touchSlop)
					return true;
				touchState = 2;
				handler.removeCallbacks(longPressTask);
				// the point under the finger stays under it: the centre moves against the drag
				GeoPoint center = getProjection().screenToGeo(getWidth() / 2f - (event.getX() - lastTouchX),
						getHeight() / 2f - (event.getY() - lastTouchY));
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				if (center != null) {
					mapCenterType = 7;
					if (AFTrack.mapFragment != null)
						AFTrack.mapFragment.setCenterType(7);
					setCenterE6(center.latE6, center.lonE6);
				}
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				int rest = event.getActionIndex() == 0 ? 1 : 0;
				lastTouchX = event.getX(rest);
				lastTouchY = event.getY(rest);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(longPressTask);
				touchState = 0;
				return true;
			default:
				return true;
		}
	}

	/** A pinch zooms one level per doubling or halving of the finger distance. */
	public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		public float factor = 1f;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			factor = 1f;
			handler.removeCallbacks(longPressTask);
			return !getLock();
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			factor *= detector.getScaleFactor();
			if (factor >= 2f) {
				zoomIn();
				factor = 1f;
			} else if (factor <= 0.5f) {
				zoomOut();
				factor = 1f;
			}
			return true;
		}
	}
}
