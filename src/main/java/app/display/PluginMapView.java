/*
 * Acts as one map overlay that passes drawing, scale, view size, viewport, center and zoom changes
 * on to every plugin tile map in the shared pool's entry list. openPackage picks a MapInfo by
 * sourceKind and finds or builds a PluginEntry for a "pkg" path, loading the plugin's code through
 * a package context. It moves that entry to the front of the pool's list and copies the map's zoom
 * range and bounds into this overlay. setPosition and setZoom keep posX/posY, the float center and
 * the center tile indices current. With automap on and sourceKind 0, they also ask the pool to
 * update for the new location. The pool lives statically in MapManager, so every instance works on
 * the same entries and caches.
 */
package app.display;

import util.StringUtils;
import util.TileMath;

import app.handlers.TaskHandler;

import app.track.MapInfo;
import app.track.MapManager;

import app.log.GeoPoint;

import app.tilecache.DrawParams;
import map.projection.MapProjection;
import map.projection.TileProjection;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Messenger;

import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.views.MapOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Overlay that draws tiles from plugin packages. All instances share one PluginPoolMapTileServer
 * kept in MapManager.tileServer.
 */
public final class PluginMapView extends MapOverlay {
	public int minLat;
	public float tileXFloat;
	public int centerTileY;
	public boolean autoMap;
	public String packageName;
	public int maxLat;
	public float centerLat;
	public String mapName;
	public int minLon;
	public PluginPoolMapTileServer pluginPool;
	public int minZoomLevel;
	public int centerTileX;
	public float centerLon;
	public int viewWidth = 256;
	public int tileX;
	public int appliedZoom;
	public int posY = 0;
	public String mapPath;
	public final TileProjection projection;
	public int maxLon;
	public int maxZoomLevel;
	public long lastModified;
	public int posX = 0;
	public int sourceKind;
	public int zoomLevel = 13;
	public int tileY;

	public ArrayList overlays;

	public HashSet visibleTiles;
	public HashSet cachedTiles;

	public final String emptyText;
	public int viewHeight = 256;
	public int mapIndex;
	public HashMap tileMap;

	public final Messenger messenger;

	/**
	 * centerX becomes mapIndex and centerY the zoom level. taskHandler is wrapped in the
	 * messenger, while the pool gets a separate handler created for this view.
	 */
	public PluginMapView(Context context, int centerX, int centerY, TaskHandler taskHandler) {
		new Paint();
		packageName = "";
		mapIndex = -1;
		mapPath = "/data/local/tmp/None.osz";
		new Point(0, 0);
		autoMap = false;

		appliedZoom = 0;
		sourceKind = 0;
		emptyText = "";

		String name = context.getClass().getName();
		if (name.equalsIgnoreCase("android.app.Application")) {
			sourceKind = 1;
		}
		if (context instanceof Application) {
			sourceKind = 1;
		}

		// The third argument becomes the zoom level and the second the map index used when sourceKind
		// is 2.
		zoomLevel = centerY;
		sourceKind = 0;
		mapIndex = centerX;
		mapName = "None";

		projection = new TileProjection(zoomLevel);
		if (overlays == null) {
			overlays = new ArrayList();
		}
		if (visibleTiles == null) {
			visibleTiles = new HashSet();
		}
		if (cachedTiles == null) {
			cachedTiles = new HashSet();
		}
		if (tileMap == null) {
			tileMap = new HashMap();
		}

		TaskHandler pluginHandler = new TaskHandler(28, this);

		messenger = new Messenger(taskHandler);
		// The first view creates the shared pool. Later views reuse it and replace its handler
		// with their own, so the pool reports to the most recently constructed view's handler.
		if (pluginPool == null) {
			PluginPoolMapTileServer pluginPoolMapTileServer = MapManager.tileServer;
			if (pluginPoolMapTileServer == null) {
				MapManager.tileServer = new PluginPoolMapTileServer(context, pluginHandler);
			} else {
				pluginPoolMapTileServer.handler = pluginHandler;
			}

			pluginPool = MapManager.tileServer;
		}
		// openPackage applies the pool's default zoom to each plugin map it creates or reuses.
		pluginPool.defaultZoom = zoomLevel;
		this.scaleFactor = 1.0f;
		minZoomLevel = 2;
		maxZoomLevel = 22;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// automap defaults to true when the preference is missing. It gates the
		// pool.updateLocation calls in setPosition and setZoom.
		autoMap = preferences.getBoolean("automap", true);
	}

	@Override
	public final GeoPoint getCenter() {
		return new GeoPoint(posX, posY);
	}

	@Override
	public final int getCenterX() {
		return posX;
	}

	@Override
	public final int getCenterY() {
		return posY;
	}

	@Override
	public final double getMetersPerPixel() {
		return projection.metersPerPixel;
	}

	@Override
	public final String getPackageKey() {
		return packageName;
	}

	@Override
	public final String getPackageName() {
		return mapName;
	}

	@Override
	public final String getPackagePath() {
		return mapPath;
	}

	@Override
	public final String getEmptyText() {
		return emptyText;
	}

	@Override
	public final long getVersionCode() {
		return lastModified;
	}

	@Override
	public final String getProviderName() {
		return "pluginpool";
	}

	@Override
	public final int getMaxLat() {
		return maxLat;
	}

	@Override
	public final int getMaxLon() {
		return maxLon;
	}

	@Override
	public final int getMaxZoom() {
		return maxZoomLevel;
	}

	@Override
	public final int getMinLat() {
		return minLat;
	}

	@Override
	public final int getMinLon() {
		return minLon;
	}

	@Override
	public final int getMinZoom() {
		return minZoomLevel;
	}

	@Override
	public final MapProjection getProjection() {
		return projection;
	}

	@Override
	public final int getMapHeight() {
		int height = this.minLon;
		return StringUtils.midpoint(this.maxLon, height, 2, height);
	}

	@Override
	public final int getMapWidth() {
		int width = this.maxLat;
		// Equals (maxLat + minLat) / 2 in integer arithmetic. For example, 100 and 40 give
		// 100 - 30 = 70.
		return width - (width - this.minLat) / 2;
	}

	/**
	 * Draws each entry's map in list order, so the entry openPackage last moved to index 0 is
	 * drawn first.
	 */
	@Override
	public final void drawTiles(Canvas canvas) {
		System.currentTimeMillis();
		ListIterator iterator = pluginPool.entries.listIterator();
		while (iterator.hasNext()) {
			PluginTileMap tileMap = ((PluginEntry) iterator.next()).view;
			tileMap.drawTiles(canvas);
		}
	}

	/**
	 * Converts the float center to fractional tile coordinates at zoomLevel and truncates them, so
	 * 3.9 gives tile 3. It returns true only when the truncated pair differs from the stored
	 * centerTileX/centerTileY, which it then overwrites.
	 */
	public final boolean updateZoomState() {
		this.tileXFloat = TileMath.toTileXFloat(this.centerLon, zoomLevel);
		float tileYf = TileMath.toTileYFloat(this.centerLat, zoomLevel);
		int tileXTmp = (int) this.tileXFloat;
		int tileYTmp = (int) tileYf;
		if (this.centerTileX != tileXTmp || this.centerTileY != tileYTmp) {
			this.centerTileX = tileXTmp;
			this.centerTileY = tileYTmp;
			TileMath.toTileX(this.centerLon, zoomLevel);
			TileMath.toTileY(this.centerLat, zoomLevel);
			return true;
		}
		return false;
	}

	/**
	 * A range of exactly 1..1 blocks every zoom. Otherwise zl must lie within
	 * minZoomLevel..maxZoomLevel inclusive, so the default 2..22 accepts 2 and 22 but rejects 23.
	 */
	@Override
	public final boolean isZoomAllowed(int zl) {
		if (this.minZoomLevel == 1 && this.maxZoomLevel == 1) {
			return false;
		}
		if (zl >= this.minZoomLevel && zl <= this.maxZoomLevel) {
			return true;
		}
		return false;
	}

	@Override
	public final void onCenterChanged(GeoPoint location) {
		setPosition(location.latE6, location.lonE6);
	}

	@Override
	public final void onLevelChanged(int level) {
	}

	@Override
	public final void onSizeChanged(int w, int h) {
		setPosition(w, h);
	}

	@Override
	public final void onTileRequested(DrawParams drawParams) {
		MapInfo currentMap = MapManager.currentMap;
	}

	/**
	 * Besides renaming, drops all four local tile collections plus the pool's pooled and cached
	 * tiles, so nothing drawn for the previous map is kept.
	 */
	@Override
	public final void setPackageName(String packageName) {
		mapName = packageName;
		this.visibleTiles.clear();
		this.cachedTiles.clear();
		this.overlays.clear();
		this.tileMap.clear();
		PluginPoolMapTileServer pool = this.pluginPool;
		pool.purgePool();
		pool.clearCaches();
		if (pool.enabled) {
			pool.enabled = true;
		}
	}

	/**
	 * Records the path and its file modification time, which getVersionCode reports.
	 * File.lastModified gives 0 for a missing file. The result is false in every case.
	 */
	@Override
	public final boolean checkInstalled(String packageName) {
		this.mapPath = packageName;
		this.lastModified = new File(packageName).lastModified();
		return false;
	}

	@Override
	public final boolean openPackage(String packageName) {
		mapPath = packageName;
		// result stays -1 unless the load block runs to its end. It is the only success signal
		// checked after the block.
		int result = -1;
		MapInfo mapEntry;
		// sourceKind picks the source: 1 uses the current overlay, 2 the map at index mapIndex, and
		// anything else the current map.
		if (sourceKind == 1) {
			mapEntry = MapManager.getCurrentOverlay();
		} else if (sourceKind == 2) {
			mapEntry = MapManager.getMapAt(mapIndex);
		} else {
			mapEntry = MapManager.currentMap;
		}
		PluginPoolMapTileServer pool = this.pluginPool;
		// Only paths whose text after the last dot is "pkg", ignoring case, are handled, for
		// example "a.b/Maps.pkg".
		if (packageName != null && mapEntry != null
				&& packageName.substring(packageName.lastIndexOf('.') + 1).equalsIgnoreCase("pkg")) {
			ArrayList entries = pool.entries;
			PluginEntry entry = null;
			// An existing entry whose name equals the resolved map's title is reused rather than
			// rebuilt. The first match wins.
			Iterator iterator = entries.iterator();
			while (iterator.hasNext()) {
				PluginEntry candidate = (PluginEntry) iterator.next();
				if (candidate.name.equals(mapEntry.title)) {
					entry = candidate;
					break;
				}
			}
			load: {
				if (entry != null) {
					// Removing the found entry before re-adding it at index 0 moves it to the
					// front without duplicating it.
					entries.remove(entry);
				} else {
					entry = new PluginEntry();
					// The path must have the form "<package>/<name>.pkg" with the slash before
					// ".pkg". For example, "a.b/Maps.pkg" gives package "a.b" and name "Maps". Any
					// other shape leaves the block with result -1.
					int slash = packageName.indexOf('/');
					if (slash < 0 || packageName.indexOf(".pkg") <= slash) {
						break load;
					}
					String pluginPackage = packageName.substring(0, slash);
					String pluginName = packageName.substring(slash + 1, packageName.indexOf(".pkg"));
					Context pluginContext;
					try {
						// The sourceKind let the plugin's classes be loaded. An unknown package leaves
						// result at -1 and the method returns false.
						pluginContext = AFTrack.getAppContext().createPackageContext(pluginPackage, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						break load;
					}
					// The new map uses the pool's handler, gets the pool's default zoom, and uses
					// the pool as its tile loader. It takes its settings from the MapInfo before
					// being bound to the entry.
					PluginTileMap pluginMap = new PluginTileMap(pluginContext, pluginPackage, pluginName, pool.handler);
					pluginMap.setZoom(pool.defaultZoom);
					pluginMap.tileLoader = pool;
					pluginMap.applyPackageInfo(mapEntry);
					entry.view = pluginMap;
					entry.bind(mapEntry);
				}
				entry.view.setZoom(pool.defaultZoom);
				entries.add(0, entry);
				PluginTileMap view = entry.view;
				CopyOnWriteArrayList layers = view.children;
				// The tile source is loaded only when the child list exists and is empty, so a
				// reused entry that already has layers skips this.
				if (layers != null && layers.size() == 0) {
					view.loadTileSource();
				}
				// activePlugin becomes this overlay's mapName on success, unless a MapInfo found
				// below overrides it with its title.
				pool.activePlugin = entry.name;
				result = 0;
			}
		}
		if (result != -1) {
			pool.defaultZoom = zoomLevel;
			mapName = pool.activePlugin;
			MapInfo mapEntry1;
			// With sourceKind 0 and no current map, only the projection is reset from the stored
			// tileX, tileY and zoom. Bounds and zoom range keep their previous values.
			if (sourceKind == 0) {
				mapEntry1 = MapManager.currentMap;
				if (mapEntry1 == null) {
					projection.setCenterAndZoom(tileX, tileY, zoomLevel);
					return true;
				}
			} else if (sourceKind == 1) {
				mapEntry1 = MapManager.getCurrentOverlay();
			} else {
				if (sourceKind == 2) {
					mapEntry1 = MapManager.getMapAt(mapIndex);
				} else {
					mapEntry1 = null;
				}
			}
			// Fields are paired by assignment, not by matching names: east goes to maxLat, north
			// to maxLon, offsetY to tileX and tileWidth to tileY.
			if (mapEntry1 != null) {
				minZoomLevel = mapEntry1.minZoom;
				// appliedZoom also receives maxZoom here, because setZoom treats appliedZoom as the zoom
				// last applied.
				appliedZoom = maxZoomLevel = mapEntry1.maxZoom;
				maxLat = mapEntry1.east;
				minLon = mapEntry1.west;
				minLat = mapEntry1.south;
				maxLon = mapEntry1.north;
				tileX = mapEntry1.offsetY;
				tileY = mapEntry1.tileWidth;
				mapName = mapEntry1.title;
				this.packageName = mapEntry1.description;
			}
			projection.setCenterAndZoom(tileX, tileY, zoomLevel);

			return true;
		}

		return false;
	}

	/**
	 * Stores the scale and forwards it to every plugin map. getScaleFactor does not read this
	 * value.
	 */
	@Override
	public final void setScale(float scale) {
		this.scaleFactor = scale;
		ListIterator iterator = pluginPool.entries.listIterator();
		while (iterator.hasNext()) {
			((PluginEntry) iterator.next()).view.setScale(this.scaleFactor);
		}
	}

	/**
	 * Takes E6 coordinates, so 48137000 becomes 48.137 degrees. Every plugin map is recentered.
	 * Each map with a positive pendingZoom overwrites mapName and packageName, so the last such
	 * entry in the list wins.
	 */
	public final void setPosition(int latE6, int lonE6) {
		PluginPoolMapTileServer pool = this.pluginPool;
		this.posX = latE6;
		this.posY = lonE6;
		this.centerLat = (float) (latE6 / 1E06);
		this.centerLon = (float) (lonE6 / 1E06);

		projection.setCenterAndZoom(latE6, lonE6, zoomLevel);
		// An exception from one entry is printed and ends the loop, so the remaining entries are
		// not recentered. The zoom-state step below still runs.
		try {
			ListIterator iterator = pool.entries.listIterator();
			while (iterator.hasNext()) {
				PluginEntry pluginEntry = (PluginEntry) iterator.next();
				PluginTileMap pluginTileMap = pluginEntry.view;
				pluginTileMap.setCenter(latE6, lonE6);
				pluginTileMap = pluginEntry.view;
				if (pluginTileMap.pendingZoom > 0) {
					mapName = pluginTileMap.packageName;
					packageName = pluginTileMap.attribution;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Short-circuit order matters: updateZoomState runs only at a nonzero zoom. The pool is
		// told only when the center tile changed, automap is on and sourceKind is 0.
		if (zoomLevel != 0 && updateZoomState() && autoMap && sourceKind == 0) {
			pool.updateLocation(this.posX, this.posY, zoomLevel);
		}
	}

	@Override
	public final int setZoom(int newZoom) {
		// The request is clamped to the allowed range, so 25 becomes 22 with the default maximum.
		// If either the request or the clamped value equals appliedZoom, the method returns without
		// clearing anything.
		int zoom = Math.max(this.minZoomLevel,
				Math.min(this.maxZoomLevel, newZoom));
		this.zoomLevel = zoom;
		int current = this.appliedZoom;
		if (newZoom == current) {
			return newZoom;
		}
		if (zoom == current) {
			return zoom;
		}

		// appliedZoom is updated before anything is cleared, so an immediate repeat with the same
		// zoom returns early.
		this.appliedZoom = zoom;

		// A real zoom change empties the local tile sets and the pool's pooled tiles. Unlike
		// setPackageName, it keeps tileMap and the pool caches.
		this.visibleTiles.clear();
		this.cachedTiles.clear();
		this.overlays.clear();
		PluginPoolMapTileServer pool = this.pluginPool;
		pool.purgePool();
		if (pool.enabled) {
			pool.enabled = true;
		}
		// Recomputes the center tile for the new zoom. The result is not checked, so the pool
		// update below depends only on automap and sourceKind.
		updateZoomState();
		ListIterator iterator = pool.entries.listIterator();

		// Each plugin map receives the clamped zoom, not the raw request. The clamped value is
		// also what the method returns.
		while (iterator.hasNext()) {
			PluginEntry pluginEntry = (PluginEntry) iterator.next();
			pluginEntry.view.setZoom(this.zoomLevel);
		}

		if (this.autoMap && this.sourceKind == 0) {
			pool.updateLocation(this.posX, this.posY, zoomLevel);
		}
		return zoomLevel;
	}

	/**
	 * Lighter than clearTiles: visibleTiles and cachedTiles survive, while overlays, tileMap and
	 * the pool caches are emptied.
	 */
	@Override
	public final void invalidateTiles() {
		this.overlays.clear();
		PluginPoolMapTileServer pool = this.pluginPool;
		if (pool.enabled) {
			pool.enabled = true;
		}
		pool.clearCaches();
		this.tileMap.clear();
	}

	/**
	 * Empties all four local collections and the pool caches but does not purge the pool, unlike
	 * setZoom. An explicit collection is requested only below API 21.
	 */
	@Override
	public final void clearTiles() {
		this.visibleTiles.clear();
		this.cachedTiles.clear();
		this.overlays.clear();
		this.tileMap.clear();
		this.pluginPool.clearCaches();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			System.gc();
		}
	}

	@Override
	public final void freeMemory() {
		Runtime.getRuntime().freeMemory();
		PluginPoolMapTileServer pool = this.pluginPool;
		if (pool.enabled) {
			pool.enabled = true;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			System.gc();
		}
	}

	/**
	 * Reports a fixed 1.3 regardless of the scale stored by setScale.
	 */
	@Override
	public final float getScaleFactor() {
		return 1.3F;
	}

	/**
	 * A scale above 1 enlarges the size passed to each plugin map: at 1.5, 400x300 becomes
	 * 600x450. Scales of 1 or less pass the size unchanged. The int casts truncate.
	 */
	@Override
	public final void setViewSize(int width, int height) {
		float scale = this.scaleFactor;
		if (scale > 1.0F) {
			width = (int) (width * scale);
			height = (int) (height * scale);
		}
		ListIterator iterator = pluginPool.entries.listIterator();
		while (iterator.hasNext()) {
			((PluginEntry) iterator.next()).view.setViewSize(width, height);
		}
	}

	/**
	 * The local tile sets are dropped only when the width is nonzero and both dimensions differ
	 * from the stored ones. Changing just one dimension keeps them. The stored size is updated
	 * after every plugin map has been told.
	 */
	@Override
	public final void setViewportSize(int w, int h) {
		if (w != 0 && w != this.viewWidth && h != this.viewHeight) {
			synchronized (this.overlays) {
				this.visibleTiles.clear();
				this.overlays.clear();
			}
		}
		ListIterator iterator = pluginPool.entries.listIterator();

		while (iterator.hasNext()) {
			PluginEntry entry = (PluginEntry) iterator.next();
			entry.view.setViewportSize(w, h);
		}
		viewWidth = w;
		viewHeight = h;
	}
}
