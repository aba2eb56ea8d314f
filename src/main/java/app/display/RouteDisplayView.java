/*
 * Implements the same overlay interface with fixed answers: the provider is "pkg", and the bounds,
 * map size, zoom range and version are all reported as 0. The constructor takes mapName from the
 * first dot-separated part of the given path. setPosition keeps the E6 center, the float degrees
 * and the center tile indices in step, and onCenterChanged feeds it from a GeoPoint. pendingTiles
 * is emptied by clearTiles, by setZoom and by a wider viewport.
 */
package app.display;

import util.TileMath;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.views.MapOverlay;

import java.util.ArrayList;
import java.util.HashSet;

import app.track.MapInfo;
import app.track.MapManager;

import app.tilecache.DrawParams;
import map.projection.MapProjection;
import map.projection.TileProjection;

import app.log.GeoPoint;

public final class RouteDisplayView extends MapOverlay {
	public int centerTileX;
	public float centerLon;
	public final String packageName;
	public int zoomLevel = 13;
	public float centerLat;
	public float tileXFloat;
	public int centerTileY;
	public int viewWidth = 256;
	public int posY = 0;
	public int viewHeight = 256;
	public final TileProjection projection;
	public final HashSet pendingTiles;
	public int posX = 0;
	public String mapName;

	public String mapPath = "/data/local/tmp/None.osz";

	public RouteDisplayView(String path) {
		new Paint();
		packageName = "";
		new Point(0, 0);
		new Point(0, 0);
		pendingTiles = new HashSet();
		new ArrayList();
		new Point(0, 0);
		AFTrack.getAppContext();
		new ArrayList();
		new ArrayList();
		projection = new TileProjection(zoomLevel);
		mapPath = path;
		// split takes a regular expression, so the dot is escaped. For example, "routes.gpx.3"
		// gives mapName "routes". A third part must parse as an int, or a stack trace is printed.
		String[] keys = this.mapPath.split("\\.");
		try {
			mapName = keys[0];
			if (keys.length > 2) {
				Integer.parseInt(keys[2]);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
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
	public final String getProviderName() {
		return "pkg";
	}

	@Override
	public final long getVersionCode() {
		return 0L;
	}

	@Override
	public final int getMapHeight() {
		return 0;
	}

	@Override
	public final int getMapWidth() {
		return 0;
	}

	@Override
	public final int getMaxLat() {
		return 0;
	}

	@Override
	public final int getMaxLon() {
		return 0;
	}

	@Override
	public final int getMaxZoom() {
		return 0;
	}

	@Override
	public final int getMinLat() {
		return 0;
	}

	@Override
	public final int getMinLon() {
		return 0;
	}

	@Override
	public final int getMinZoom() {
		return 0;
	}

	@Override
	public final MapProjection getProjection() {
		return projection;
	}

	@Override
	public final void drawTiles(Canvas canvas) {
		throw null;
	}

	/**
	 * Both bounds are 0, so only zoom 0 is accepted.
	 */
	@Override
	public final boolean isZoomAllowed(int zoomLevel2) {
		return zoomLevel2 >= 0 && zoomLevel2 <= 0;
	}

	@Override
	public final void onCenterChanged(GeoPoint location) {
		setPosition(location.latE6, location.lonE6);
	}

	@Override
	public final void onSizeChanged(int w, int h) {
		setPosition(w, h);
	}

	@Override
	public final void onTileRequested(DrawParams drawParams) {
		MapInfo currentMap = MapManager.currentMap;
	}

	@Override
	public final void setPackageName(String packageName) {
		mapName = packageName;
	}

	@Override
	public final boolean checkInstalled(String packageName) {
		throw null;
	}

	@Override
	public final boolean openPackage(String packageName) {
		return false;
	}

	/**
	 * Takes E6 coordinates, so 52500000 becomes 52.5 degrees in centerLat. Tile indices are only
	 * recomputed at a nonzero zoom.
	 */
	public final void setPosition(int latE6, int lonE6) {
		posX = latE6;
		posY = lonE6;
		centerLat = (float) (latE6 / 1E06);
		centerLon = (float) (lonE6 / 1E06);

		projection.setCenterAndZoom(latE6, lonE6, zoomLevel);
		if (zoomLevel != 0) {
			tileXFloat = TileMath.toTileXFloat(centerLon, zoomLevel);
			float tileYFloat = TileMath.toTileYFloat(centerLat, zoomLevel);
			boolean updated;
			// updated becomes true only when the truncated tile pair changes. Fractional values
			// 3.2 and 3.9 both give tile 3 and leave it false.
			if (centerTileX == (int) tileXFloat && centerTileY == (int) tileYFloat) {
				updated = false;
			} else {
				this.centerTileX = (int) tileXFloat;
				this.centerTileY = (int) tileYFloat;
				TileMath.toTileX(centerLon, zoomLevel);
				TileMath.toTileY(centerLat, zoomLevel);
				updated = true;
			}
			if (updated && (this.viewWidth != 0 || this.viewHeight != 0)) {
				throw null;
			}
		}
	}

	@Override
	public final int setZoom(int zoomLevel) {
		// Clamping to 0..0 sets zoomLevel to 0 for any input. After that, setPosition skips the
		// tile recomputation.
		this.zoomLevel = Math.max(0, Math.min(0, zoomLevel));
		pendingTiles.clear();
		throw null;
	}

	@Override
	public final void clearTiles() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			System.gc();
		}
		pendingTiles.clear();
	}

	@Override
	public final void freeMemory() {
		Runtime.getRuntime().freeMemory();
	}

	@Override
	public final float getScaleFactor() {
		return 1.3F;
	}

	@Override
	public final void setViewSize(int width, int height) {
	}

	/**
	 * Only a wider viewport empties pendingTiles. Narrowing, or changing just the height, keeps
	 * them.
	 */
	@Override
	public final void setViewportSize(int width, int height) {
		if (width > viewWidth) {
			pendingTiles.clear();
		}
		viewWidth = width;
		viewHeight = height;
	}
}
