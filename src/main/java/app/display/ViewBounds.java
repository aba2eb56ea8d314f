package app.display;

import android.graphics.Rect;
import android.graphics.RectF;

import app.log.GeoPoint;

/**
 * Holder for a view's rectangle, corner points, name and size. bounds is final and starts as an
 * empty RectF.
 */
public final class ViewBounds
{
	public final RectF bounds = new RectF();

	public GeoPoint topLeft;

	public GeoPoint bottomRight;
	public String name;
	public int width;
	public int height;

	public ViewBounds() {
		new Rect();
	}
}
