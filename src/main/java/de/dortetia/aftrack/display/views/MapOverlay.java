package de.dortetia.aftrack.display.views;

import android.graphics.Canvas;

import app.log.GeoPoint;
import app.tilecache.DrawParams;
import map.projection.MapProjection;

/**
 * Base for map overlays. Subclasses supply geometry, loading and drawing. The concrete members
 * give defaults: scale 1.0, 256-pixel tiles, minimum zoom 0, count 1 and step 1.
 */
public abstract class MapOverlay {

	public boolean enabled = true;
	public float alpha;

	public abstract boolean accept(String src);
	public abstract int getZoom();
	public abstract GeoPoint getCenter();
	public abstract MapProjection getProjection();
	public abstract void clear();
	public abstract String getPath();
	public float getScale() { return 1.0f; }
	public int getTileSize() { return 256; }
	public abstract double getDistance();
	public abstract int getWidth();
	public abstract String getTitle();
	public abstract String getDescription();
	public abstract long getTimestamp();

	public abstract boolean load(String path);
	public abstract void setSource(String loading);
	public abstract void setSize(int width, int height);
	public abstract void prepare(DrawParams dp);
	public abstract void setOffset(int x, int y);
	public abstract void setCenter(GeoPoint geoPoint);
	public abstract void setBounds(int width, int height);
	public abstract int getValue(int i);
	public int getMinZoom() {return 0;};

	public void reset() {};
	public void setAlpha(float alpha) { this.alpha = alpha; }
	public void onZoomChanged(int zoom) {}
	public void onPause() {}
	/**
	 * Returns false for every zoom level unless a subclass overrides it.
	 */
	public boolean isVisibleAt(int zoom_level) { return false; };
	public void invalidate() {}
	/**
	 * Defaults to true, so an overlay that does not track its own changes asks for a redraw every
	 * time.
	 */
	public boolean needsRedraw() { return true; }
	public int getOrder() { return 0; }
	public int getOffset() { return 0; }
	public String getName() { return ""; }
	public int getLevel() { return 0; }
	public int getFlags() { return 0; }
	public int getMode() { return 0; }
	public int getStep() { return 1; }
	public int getPriority() { return 0; }

	public abstract void draw(Canvas canvas);
	public int getIndex() { return 0; }
	public int getCount() { return 1; }
	public String getFileType() { return "filetype"; }
	public int getBorder() { return 0; }
	public int getPadding() { return 0; }
}
