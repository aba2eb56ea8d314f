package app.log;

/**
 * Latitude/longitude bounds in degrees of a data grid or of the visible map.
 */
public final class GridBounds {
    public double minLat;
    public double minLon;
    public double maxLat;
    public double maxLon;

    /**
     * @return true if the point lies inside the bounds or on their edge
     */
    public boolean contains(double latitude, double longitude) {
        return latitude >= minLat && latitude <= maxLat && longitude >= minLon && longitude <= maxLon;
    }
}
