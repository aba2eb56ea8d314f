/*
 * Plain holder for a drawn route: start and end coordinates and points, label, tag, path, bitmap,
 * scale and flags.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Point;

public final class RouteOverlay {
	public double startLat;
	public double startLon;
	public String tag;
	public String label;
	public double endLat;
	public Point startPoint;
	public Path path;
	public int[] pathPoints;
	public Bitmap bitmap;
	public Point endPoint;
	public double scale;
	public int flags = 0;
}
