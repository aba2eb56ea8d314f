package app.overlay2;

import android.graphics.Point;

/**
 * Named coordinate with an id, a tag of a route point, in the route overlay's trackPoints.
 */
public final class NamedLocation {
    public Point point;
    public String name;
    public double latitude;
    public double longitude;
    public long id;
}
