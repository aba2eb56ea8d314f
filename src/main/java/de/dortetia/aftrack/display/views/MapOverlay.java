/*
 * Defines the overridable surface of a map source as chains of same-purpose methods, where each
 * name calls the next and only the last holds behaviour. Overriding a link answers calls entering
 * at or above it, but not calls entering below it. Overloads with other parameter types, such as
 * setSize(GeoPoint) and setSize(int, int), run on separate chains. Besides the defaults, two
 * fields hold state: enabled, which starts true, and alpha, written only by setAlpha(float).
 */
package de.dortetia.aftrack.display.views;

import android.graphics.Canvas;

import app.log.GeoPoint;
import app.tilecache.DrawParams;
import map.projection.MapProjection;
import overlay.OverlayItem;

/**
 * Base of every map source the map view draws (online tiles, offline map files, archives, charts,
 * plugin maps). Each operation has one name here that callers use; subclasses name the same
 * operation in their own terms, so each name hands on to the next name of the same operation and
 * the last one gives the default. A subclass overriding any of these names answers a call of the
 * first one. The concrete members give defaults: scale 1.0, 256-pixel tiles, minimum zoom 0,
 * count 1 and step 1.
 */
public abstract class MapOverlay {

	/**
	 * Starts true; nothing in this class reads or changes it.
	 */
	public boolean enabled = true;
	/**
	 * Stays 0 until setAlpha(float) stores a value; setAlpha(int) does not write it.
	 */
	public float alpha;
	/** Factor the tiles are drawn at, 1 for their native size. */
	public float scaleFactor = 1.0f;

	/**
	 * The chain ends in getDistance, so every name from getMetersPerPixel down returns 1.0 unless
	 * a subclass overrides one of them.
	 */
	public double getMetersPerPixel() { return getChartScale(); }
	public double getChartScale() { return getResolution(); }
	public double getResolution() { return getCacheMemory(); }
	public double getCacheMemory() { return getDistance(); }
	public double getDistance() { return 1.0; }

	/**
	 * getScaleFactor() does not read the scaleFactor field. It follows the chain down to getScale,
	 * so setting the field alone leaves this result at 1.0.
	 */
	public float getScaleFactor() { return getDensity(); }
	public float getDensity() { return getPixelRatio(); }
	public float getPixelRatio() { return getScale(); }
	public float getScale() { return 1.0f; }

	/**
	 * getImageHeight and getTileHeight lead back here. Overriding getTileWidth therefore changes
	 * height as well as width, unless a height link is overridden.
	 */
	public int getTileSize() { return getImageWidth(); }
	public int getImageWidth() { return getTileWidth(); }
	public int getTileWidth() { return 256; }

	/**
	 * The drawing, memory-trimming and disposal chains all end in empty methods, so a subclass
	 * that overrides none of them draws nothing and frees nothing.
	 */
	public void draw(Canvas canvas) { drawTiles(canvas); }
	public void drawTiles(Canvas canvas) { drawMap(canvas); }
	public void drawMap(Canvas canvas) {}

	public void trimMemory() { onLowMemory(); }
	public void onLowMemory() { freeMemory(); }
	public void freeMemory() {}

	/**
	 * Integer centering and positioning calls all arrive at setTile. onSizeChanged sits in this
	 * chain too, so overriding it also intercepts setCenter(int, int).
	 */
	public void setCenter(int x, int y) { setCenterE6(x, y); }
	public void setCenterE6(int x, int y) { setCenterMicro(x, y); }
	public void setCenterMicro(int x, int y) { centerOn(x, y); }
	public void centerOn(int x, int y) { setCenterScreen(x, y); }
	public void setCenterScreen(int x, int y) { onSizeChanged(x, y); }
	public void onSizeChanged(int x, int y) { setPosition(x, y); }
	public void setPosition(int x, int y) { setTile(x, y); }
	public void setTile(int x, int y) {}

	/**
	 * The GeoPoint overloads form their own chain ending in setViewSize(GeoPoint), separate from
	 * setPosition(int, int) and setViewSize(int, int).
	 */
	public void setCenter(GeoPoint point) { setCenterPoint(point); }
	public void setCenterPoint(GeoPoint point) { setCenterFromPoint(point); }
	public void setCenterFromPoint(GeoPoint point) { centerOnPoint(point); }
	public void centerOnPoint(GeoPoint point) { onCenterChanged(point); }
	public void onCenterChanged(GeoPoint point) { setSize(point); }
	public void setSize(GeoPoint point) { setTileFromPoint(point); }
	public void setTileFromPoint(GeoPoint point) { setPosition(point); }
	public void setPosition(GeoPoint point) { setViewSize(point); }
	public void setViewSize(GeoPoint point) {}

	/**
	 * Every open name ends in accept, which returns false, so by default no path is opened.
	 * loadFile and openFile are separate and also return false.
	 */
	public boolean open(String path) { return openChart(path); }
	public boolean openChart(String path) { return openMap(path); }
	public boolean openMap(String path) { return openDatabase(path); }
	public boolean openDatabase(String path) { return openPackage(path); }
	public boolean openPackage(String path) { return openArchive(path); }
	public boolean openArchive(String path) { return loadMap(path); }
	public boolean loadMap(String path) { return isSupported(path); }
	public boolean isSupported(String path) { return canOpen(path); }
	public boolean canOpen(String path) { return accept(path); }
	public boolean accept(String path) { return false; }

	public void setName(String name) { setFileName(name); }
	public void setFileName(String name) { setChartName(name); }
	public void setChartName(String name) { setTitle(name); }
	public void setTitle(String name) { setPackageName(name); }
	public void setPackageName(String name) { setCopyright(name); }
	public void setCopyright(String name) { setSourceName(name); }
	public void setSourceName(String name) { setMapName(name); }
	public void setMapName(String name) { setLabel(name); }
	public void setLabel(String name) { setSource(name); }
	public void setSource(String name) {}

	/**
	 * All DrawParams setter and preparation names end in the empty setCallback;
	 * setOverlay(DrawParams) is outside that chain.
	 */
	public void setTileSource(DrawParams params) { setDrawParams(params); }
	public void setDrawParams(DrawParams params) { onTileRequested(params); }
	public void onTileRequested(DrawParams params) { setViewport(params); }
	public void setViewport(DrawParams params) { applyDrawParams(params); }
	public void applyDrawParams(DrawParams params) { onInput(params); }
	public void onInput(DrawParams params) { prepareDraw(params); }
	public void prepareDraw(DrawParams params) { updateParams(params); }
	public void updateParams(DrawParams params) { drawOverlay(params); }
	public void drawOverlay(DrawParams params) { prepare(params); }
	public void prepare(DrawParams params) { setCallback(params); }
	public void setCallback(DrawParams params) {}

	public void setOverlayItem(OverlayItem item) {}

	public void setZoomFactor(float scale) { setScale(scale); }
	public void setScale(float scale) { setZoomScale(scale); }
	public void setZoomScale(float scale) {}

	/**
	 * setOffset passes through onTileSizeChanged before reaching scroll, so overriding
	 * onTileSizeChanged also catches offset and pan calls.
	 */
	public void setOffset(int x, int y) { setPan(x, y); }
	public void setPan(int x, int y) { setPanOffset(x, y); }
	public void setPanOffset(int x, int y) { onTileSizeChanged(x, y); }
	public void onTileSizeChanged(int x, int y) { setMapOffset(x, y); }
	public void setMapOffset(int x, int y) { scroll(x, y); }
	public void scroll(int x, int y) {}

	/**
	 * An int alpha lands here and is dropped; only the float overload near the end of the class
	 * stores alpha.
	 */
	public void setAlpha(int alpha) {}

	/**
	 * Width and height from setViewSize(int, int) end in resize, while setViewportSize ends
	 * separately in setBounds.
	 */
	public void setViewSize(int width, int height) { onScroll(width, height); }
	public void onScroll(int width, int height) { onViewChanged(width, height); }
	public void onViewChanged(int width, int height) { resizeTiles(width, height); }
	public void resizeTiles(int width, int height) { setSize(width, height); }
	public void setSize(int width, int height) { resize(width, height); }
	public void resize(int width, int height) {}

	public void setViewportSize(int width, int height) { setBounds(width, height); }
	public void setBounds(int width, int height) {}

	/**
	 * adjustZoom returns its argument, so setZoom(7) returns 7 unless a subclass clamps or remaps
	 * it.
	 */
	public int setZoom(int zoom) { return setZoomLevel(zoom); }
	public int setZoomLevel(int zoom) { return adjustZoom(zoom); }
	public int adjustZoom(int zoom) { return zoom; }

	public boolean loadFile(String path) { return false; }

	public boolean openFile(String path) { return readInfo(path); }
	public boolean readInfo(String path) { return load(path); }
	public boolean load(String path) { return loadChart(path); }
	public boolean loadChart(String path) { return setPath(path); }
	public boolean setPath(String path) { return checkInstalled(path); }
	public boolean checkInstalled(String path) { return isReadOnly(path); }
	public boolean isReadOnly(String path) { return false; }

	public boolean isZoomValid(int zoom) { return isZoomSupported(zoom); }
	public boolean isZoomSupported(int zoom) { return isZoomAllowed(zoom); }
	/**
	 * The bounds come from getMinZoom and getMaxZoom, which end in getGridWidth and getGridHeight.
	 * With the defaults the range is 0 to 18 inclusive, so isZoomValid(18) is true and
	 * isZoomValid(19) is false.
	 */
	public boolean isZoomAllowed(int zoom) { return zoom >= getMinZoom() && zoom <= getMaxZoom(); }

	public void dispose() { clear(); }
	public void clear() { close(); }
	public void close() { release(); }
	public void release() { releaseResources(); }
	public void releaseResources() { clearTiles(); }
	public void clearTiles() { closeCharts(); }
	public void closeCharts() { destroy(); }
	public void destroy() {}

	public void setOverlay(DrawParams params) {}

	public boolean isReady() { return true; }

	/**
	 * getCenterLatE6 and getCenterLonE6 end in getMapWidth and getMapHeight, both 0. They are
	 * separate from the getCenterX and getCenterY chains used by getTilePoint.
	 */
	public int getCenterLatE6() { return getChartCenterX(); }
	public int getChartCenterX() { return getExtentX(); }
	public int getExtentX() { return getMidX(); }
	public int getMidX() { return getMapWidth(); }
	public int getMapWidth() { return 0; }

	public int getCenterLonE6() { return getChartCenterY(); }
	public int getChartCenterY() { return getExtentY(); }
	public int getExtentY() { return getMidY(); }
	public int getMidY() { return getMapHeight(); }
	public int getMapHeight() { return 0; }

	public String getCopyright() { return getAttribution(); }
	public String getAttribution() { return getAttributionText(); }
	public String getAttributionText() { return getPackageKey(); }
	public String getPackageKey() { return getFormat(); }
	public String getFormat() { return ""; }

	public String getDepthUnit() { return ""; }

	/**
	 * All time and size names here end in getTimestamp, so getCacheSize and getLastModified both
	 * return 0 by default.
	 */
	public long getLastModified() { return getFileModified(); }
	public long getFileModified() { return getVersionCode(); }
	public long getVersionCode() { return getCacheSize(); }
	public long getCacheSize() { return getMapTime(); }
	public long getMapTime() { return getUpdateTime(); }
	public long getUpdateTime() { return getTimestamp(); }
	public long getTimestamp() { return 0L; }

	/**
	 * The source-name chain, also used by getTag, getType and hasLayer, ends in getTypeName.
	 */
	public String getSourceName() { return getProviderName(); }
	public String getProviderName() { return getFileExtension(); }
	public String getFileExtension() { return getTypeName(); }
	public String getTypeName() { return ""; }

	public String getFilePath() { return getPath(); }
	public String getPath() { return getPackagePath(); }
	public String getPackagePath() { return ""; }

	public int getImageHeight() { return getTileHeight(); }
	public int getTileHeight() { return getTileSize(); }

	public GeoPoint getCenter() { return getPosition(); }
	public GeoPoint getPosition() { return getCenterPoint(); }
	public GeoPoint getCenterPoint() { return getViewSize(); }
	public GeoPoint getViewSize() { return getSize(); }
	public GeoPoint getSize() { return getCursorPoint(); }
	public GeoPoint getCursorPoint() { return getTilePoint(); }
	/**
	 * Builds a new GeoPoint from getCenterX and getCenterY on each call; with the defaults both
	 * are 0.
	 */
	public GeoPoint getTilePoint() { return new GeoPoint(getCenterX(), getCenterY()); }

	/**
	 * getOriginX and getOriginY also lead into these chains, so overriding getTileX or getTileY
	 * moves the origin, the tile point and the center together.
	 */
	public int getCenterX() { return getOffsetX(); }
	public int getOffsetX() { return getViewWidth(); }
	public int getViewWidth() { return getCursorX(); }
	public int getCursorX() { return getCenterLon(); }
	public int getCenterLon() { return getWidth(); }
	public int getWidth() { return getLatE6(); }
	public int getLatE6() { return getTileX(); }
	public int getTileX() { return 0; }

	public int getCenterY() { return getOffsetY(); }
	public int getOffsetY() { return getViewHeight(); }
	public int getViewHeight() { return getCursorY(); }
	public int getCursorY() { return getCenterLat(); }
	public int getCenterLat() { return getHeight(); }
	public int getHeight() { return getLonE6(); }
	public int getLonE6() { return getTileY(); }
	public int getTileY() { return 0; }

	/**
	 * The file-name chain ends in getLabel and is also reached from getSetName.
	 */
	public String getFileName() { return getName(); }
	public String getName() { return getMapName(); }
	public String getMapName() { return getPackageName(); }
	public String getPackageName() { return getTitle(); }
	public String getTitle() { return getName2(); }
	public String getName2() { return getChartName(); }
	public String getChartName() { return getLabel(); }
	public String getLabel() { return ""; }

	/**
	 * Each bounds chain returns 0 by default: getChartMaxX runs through to getNorthLatE6,
	 * getChartMaxY to getEastLonE6, getChartMinX to getSouthLatE6 and getChartMinY to
	 * getWestLonE6.
	 */
	public int getChartMaxX() { return getNorthE6(); }
	public int getNorthE6() { return getMaxLat(); }
	public int getMaxLat() { return getMaxLatitude(); }
	public int getMaxLatitude() { return getMaxX(); }
	public int getMaxX() { return getTopY(); }
	public int getTopY() { return getMaxLatE6(); }
	public int getMaxLatE6() { return getNorthLatE6(); }
	public int getNorthLatE6() { return 0; }

	public int getChartMaxY() { return getEastE6(); }
	public int getEastE6() { return getMinLon(); }
	public int getMinLon() { return getMaxLongitude(); }
	public int getMaxLongitude() { return getMaxY(); }
	public int getMaxY() { return getRightX(); }
	public int getRightX() { return getMaxLonE6(); }
	public int getMaxLonE6() { return getEastLonE6(); }
	public int getEastLonE6() { return 0; }

	/**
	 * getMaxZoom ends in getGridHeight, 18. The name getMinZoomLevel sits in this maximum chain,
	 * while getMaxZoomLevel sits in the minimum chain below.
	 */
	public int getMaxZoom() { return getMinZoomLevel(); }
	public int getMinZoomLevel() { return getGridHeight(); }
	public int getGridHeight() { return 18; }

	public int getChartMinX() { return getSouthE6(); }
	public int getSouthE6() { return getMinLat(); }
	public int getMinLat() { return getMinLatitude(); }
	public int getMinLatitude() { return getMinX(); }
	public int getMinX() { return getBottomY(); }
	public int getBottomY() { return getMinLatE6(); }
	public int getMinLatE6() { return getSouthLatE6(); }
	public int getSouthLatE6() { return 0; }

	public int getChartMinY() { return getWestE6(); }
	public int getWestE6() { return getMaxLon(); }
	public int getMaxLon() { return getMinLongitude(); }
	public int getMinLongitude() { return getMinY(); }
	public int getMinY() { return getLeftX(); }
	public int getLeftX() { return getMinLonE6(); }
	public int getMinLonE6() { return getWestLonE6(); }
	public int getWestLonE6() { return 0; }

	/**
	 * getMinZoom ends in getGridWidth, 0, and also serves getZoomFor and the lower bound in
	 * isZoomAllowed.
	 */
	public int getMinZoom() { return getMaxZoomLevel(); }
	public int getMaxZoomLevel() { return getGridWidth(); }
	public int getGridWidth() { return 0; }

	/**
	 * Returns 0 calibration points by default through isOverlay.
	 */
	public int getCalibrationPointCount() { return isOverlay(); }
	public int isOverlay() { return 0; }

	/**
	 * With no override, the projection chain returns null, so callers get no projection from a
	 * bare subclass.
	 */
	public MapProjection getProjection() { return getTileCache(); }
	public MapProjection getTileCache() { return getChart(); }
	public MapProjection getChart() { return getMapLayer(); }
	public MapProjection getMapLayer() { return getCache(); }
	public MapProjection getCache() { return getMapData(); }
	public MapProjection getMapData() { return getEngine(); }
	public MapProjection getEngine() { return null; }

	public String getDescription() { return getCopyright(); }
	public String getTag() { return getSourceName(); }
	public String getEmptyText() { return ""; }
	public String getType() { return getSourceName(); }
	public String getSetName() { return getFileName(); }
	public String getMapId() { return getFilePath(); }
	/**
	 * The zoom level returned by setZoom is discarded here.
	 */
	public void onLevelChanged(int level) { setZoom(level); }
	public void invalidateTiles() { trimMemory(); }
	public boolean deleteCache(String name) { return false; }
	/**
	 * With the default empty source name, hasLayer("") is true and any other name or null is
	 * false. canLoad does the same against getFilePath, which is also empty by default.
	 */
	public boolean hasLayer(String name) { return name != null && name.equals(getSourceName()); }
	public boolean canLoad(String path) { return path != null && path.equals(getFilePath()); }
	public boolean contains(String path) { return canLoad(path); }
	public boolean isAvailable(String path) { return canLoad(path); }
	public int getRotation() { return 0; }
	public int getViewLeft() { return 0; }
	public int getViewTop() { return 0; }
	public int getOriginX() { return getCenterX(); }
	public int getOriginY() { return getCenterY(); }
	/**
	 * The width argument is ignored; the default answer is always the minimum zoom.
	 */
	public int getZoomFor(int width) { return getMinZoom(); }
	/**
	 * Counts levels inclusively: with the defaults, 18 - 0 + 1 = 19.
	 */
	public int getLevelCount() { return getMaxZoom() - getMinZoom() + 1; }

	public void reset() {};
	public void setAlpha(float alpha) { this.alpha = alpha; }
	public void onZoomChanged(int zoom) {}
	public void onPause() {}
	/**
	 * By default no zoom level is reported visible, while isReady and needsRedraw report true.
	 */
	public boolean isVisibleAt(int zoom_level) { return false; };
	public void invalidate() {}
	public boolean needsRedraw() { return true; }
	public int getOrder() { return 0; }
	public int getOffset() { return 0; }
	public int getLevel() { return 0; }
	public int getFlags() { return 0; }
	public int getMode() { return 0; }
	public int getStep() { return 1; }
	public int getPriority() { return 0; }

	public int getIndex() { return 0; }
	public int getCount() { return 1; }
	public String getFileType() { return "filetype"; }
	public int getBorder() { return 0; }
	public int getPadding() { return 0; }
}
