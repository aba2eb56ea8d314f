package de.dortetia.aftrack.display.views;

import android.graphics.Canvas;

import app.log.GeoPoint;
import app.map2.MapView2;
import app.tilecache.DrawParams;
import map.projection.MapProjection;

import java.util.ArrayList;

/**
 * Base of a tiled map source drawn around a centre: it opens a map file or archive, follows the
 * centre, zoom, pan and view size it is given and draws the tiles it has loaded. Tiles arrive
 * asynchronously; loadedTiles collects them until the next draw. As a MapOverlay its openFile
 * opens the map for display (what MapView and FileOverlayView want of it).
 */
public abstract class MapViewport extends MapOverlay {

	/** Tiles that arrived since the last draw. */
	public final ArrayList loadedTiles = new ArrayList();
	/** Set while tiles are missing; cleared when a requested tile arrives. */
	public boolean dirty = true;
	/** Missing tiles are requested from tileSource only while this is set. */
	public boolean autoRequest = true;
	/** Identifies this viewport's tiles among those a shared loader delivers. */
	public String layerId = Integer.toHexString(System.identityHashCode(this));
	/** Zoom level of the tiles drawn last. */
	public int renderedLevel = -1;
	/** setZoomFactor sets the factor the tiles are drawn at (MapOverlay.scaleFactor). */
	@Override
	public void setZoomScale(float scale) { scaleFactor = scale; }
	/** Loader the missing tiles are requested from. */
	public MapView2 tileSource;

	public abstract double getMapScale();
	public abstract float getDensity();
	public abstract int getTileSize();
	public abstract void drawTiles(Canvas canvas);
	public abstract void clearMemory();
	public abstract void setCenterE6(int latE6, int lonE6);
	public abstract void setCenterPoint(GeoPoint center);
	public abstract boolean openFile(String path);
	public abstract void setMapName(String name);
	public abstract void onSourceChanged(DrawParams params);
	public abstract void setPan(int panX, int panY);
	public abstract void setAlpha(int alpha);
	public abstract void setViewSize(int width, int height);
	public abstract int setZoom(int zoom);
	public abstract void reload();
	public abstract boolean openArchive(String path);
	public abstract boolean isZoomSupported(int zoom);
	public abstract void clearTiles();
	public abstract void clearAll();
	public abstract int getCenterLatE6();
	public abstract int getCenterLonE6();
	public abstract String getAttribution();
	public abstract String getTitle();
	public abstract long getFileModified();
	public abstract String getTypeName();
	public abstract String getFilePath();
	public abstract GeoPoint getPosition();
	public abstract int getLatE6();
	public abstract int getLonE6();
	public abstract String getSourceName();
	public abstract int getMinLatE6();
	public abstract int getMaxLonE6();
	public abstract int getMaxZoom();
	public abstract int getMaxLatE6();
	public abstract int getMinLonE6();
	public abstract int getMinZoom();
	public abstract MapProjection getMapState();
}
