package app.display;

import android.graphics.Rect;
import android.graphics.RectF;

import app.log.GeoPoint;

/**
 * One map of a map plugin's list (PluginTileMap.parseMapList): its rectangle, corner points, name
 * and zoom range. bounds is final and starts as an empty RectF.
 */
public final class ViewBounds
{
	public final RectF bounds = new RectF();

	public GeoPoint topLeft;

	public GeoPoint bottomRight;
	public String name;
	public int maxZoom;
	public int minZoom;

	public ViewBounds() {
		new Rect();
	}
}
