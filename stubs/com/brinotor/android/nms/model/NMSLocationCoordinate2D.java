// Stand-in for the chart SDK's NMSLocationCoordinate2D (com.brinotor.android.nms.model), outside code that is
// not available: a latitude/longitude in degrees with an optional zoom level.
package com.brinotor.android.nms.model;

public class NMSLocationCoordinate2D {
    private double latitude;
    private double longitude;
    private float zoom;

    public NMSLocationCoordinate2D(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public NMSLocationCoordinate2D(int latitude, int longitude, int zoom) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
    }

    public static boolean isValid(NMSLocationCoordinate2D c) {
        return c != null && c.latitude >= -90.0 && c.latitude <= 90.0 && c.longitude >= -180.0 && c.longitude <= 180.0;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getZoom() {
        return zoom;
    }
}
