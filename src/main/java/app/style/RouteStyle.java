package app.style;

/**
 * Colour of one drawn track or route, handed to the route overlay with each point. -1 lets the
 * overlay pick the next colour of its list and write it back here.
 */
public final class RouteStyle {
    public int colorIndex;

    public RouteStyle(int color) {
        this.colorIndex = color;
    }
}
