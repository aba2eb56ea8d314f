package app.log;

/**
 * A route or area point in integer microdegrees, with its altitude in metres and a point mode
 * (0 plain, 1 and 2 as set from the route point editor).
 */
public final class GeoPoint2 {
    public int latE6;
    public int lonE6;
    public int altitude;
    public int mode;

    public GeoPoint2(int latE6, int lonE6, int altitude) {
        this.latE6 = latE6;
        this.lonE6 = lonE6;
        this.altitude = altitude;
    }

    @Override
    public final String toString() {
        return "" + latE6 + "," + lonE6;
    }
}
