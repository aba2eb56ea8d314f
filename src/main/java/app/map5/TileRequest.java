/*
 * Data for one chart download: bounds (longitudes left and right, latitudes top and bottom) and
 * the zoom range drive the tile loops, screenBounds is tested against the selection rectangle, and
 * downloaded marks queued charts.
 */
package app.map5;

import android.graphics.Point;
import android.graphics.RectF;

import app.log.GeoPoint;

public final class TileRequest
{
    public boolean downloaded;
    public final RectF bounds = new RectF();
    public final RectF screenBounds = new RectF();
    public int maxZoom;
    public int minZoom;
    public String chartId = "";
    public String path;
    public Point topLeft;
    public Point bottomRight;
    public GeoPoint nwCorner;
    public GeoPoint seCorner;
}
