package app.overlay2;

import android.graphics.Point;

/**
 * Named coordinate with a description, from a route point's description, in the route overlay's labels.
 */
public final class Waypoint2 {
    public Point point;
    public String name;
    public String description;
    public double latitude;
    public double longitude;
}
