package app.overlay2;

import android.graphics.Point;

/**
 * Named coordinate with a description, stored in RouteStyle.labels.
 */
public final class Waypoint2 {
    public Point point;
    public String name;
    public String description;
    public double latitude;
    public double longitude;
}
