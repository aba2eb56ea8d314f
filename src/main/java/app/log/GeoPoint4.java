/*
 * Two public double fields that callers set directly; toString joins them as latitude,longitude in
 * Java's default double format.
 */
package app.log;

/**
 * A mutable latitude/longitude pair in decimal degrees.
 */
public final class GeoPoint4 {
    public double latitude;
    public double longitude;

    public GeoPoint4() {
    }

    public GeoPoint4(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final String toString() {
        return latitude + "," + longitude;
    }
}
