/*
 * Stores a position as integer microdegrees plus an integer altitude, and computes bearing and
 * great-circle distance between two points. Double inputs are degrees scaled by 1E6 and truncated;
 * Location inputs also carry altitude, while the setters either zero it or keep it.
 */
package app.log;

import android.location.Location;

public final class GeoPoint {
    public int latE6;
    public int lonE6;
    public int altitude;
    public GeoPoint(double latiudeE6, double longitudeE6){
        latE6= (int) (latiudeE6 *1E6);
        lonE6= (int) (longitudeE6 *1E6);
        altitude = 0;
    };
    public GeoPoint(int latiudeE6, int longitudeE6){
        latE6 = latiudeE6;
        lonE6 = longitudeE6;
        altitude = 0;
    };
    public GeoPoint(Location geoLocation) {
        this(geoLocation.getLatitude() , geoLocation.getLongitude());
        altitude = (int) (geoLocation.getAltitude());
    }
        /**
         * Initial great-circle bearing from this point to B, brought into [0, 360) by adding 360
         * before the modulo; from (0,0) to (0,1), y is positive and x is 0, giving 90.
         */
        public final double bearingTo(GeoPoint B){
        double lat1 = Math.toRadians((double) latE6/1E6),
                lon1 = Math.toRadians((double) lonE6/1E6),
                lat2 = Math.toRadians((double) B.latE6/1E6),
                lon2 = Math.toRadians((double) B.lonE6/1E6);
        double y = Math.sin(lon2 - lon1) * Math.cos(lat2);
        double x = (Math.cos(lat1) * Math.sin(lat2))- (Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1));
        return (Math.toDegrees(Math.atan2(y, x))+360.0)%360.0;
    }
    public final int distanceTo(GeoPoint B){// spherical law of cosines
        double earthRadius = 6378140.0d;// in meters
        double toRadians = 0.01745329238474369;// PI/180 at float precision
        double lat1 = (double) latE6 /1E6d * toRadians,
                lon1 = (double) lonE6 /1E6d * toRadians,
                lat2 = (double) B.latE6 /1E6d * toRadians,
                lon2 = (double) B.lonE6 /1E6d * toRadians;
        // Expands cos(lat1)cos(lat2)cos(lon1-lon2)+sin(lat1)sin(lat2). For identical points
        // rounding can push d just above 1, acos then returns NaN, and the int cast turns NaN into
        // 0.
        double d =   Math.cos(lat1) * Math.cos(lat2)*Math.cos(lon1)* Math.cos(lon2)+
                Math.cos(lat1) * Math.cos(lat2)*Math.sin(lon1)* Math.sin(lon2)+
                Math.sin(lat1) *Math.sin(lat2) ;
        return  (int) (Math.acos(d) * earthRadius);
    }

            public final double getLatitude()  {return latE6/1E6; }
    public final double getLongitude() {return  lonE6/1E6;}
    public final void setLatLon(double latitude ,double longitude) {
        latE6 = (int) (latitude*1E6);
        lonE6 = (int) (longitude*1E6);
        altitude = 0;
    }

    /**
     * Equality and the hash below use only latitude and longitude, so two points differing only in
     * altitude are equal.
     */
    @Override
    public final boolean equals(Object E6Point) {
        if(!( E6Point instanceof GeoPoint)) return false;
        var check = (GeoPoint) E6Point;
        return check.latE6 == latE6 && check.lonE6 == lonE6 ;
    }

    @Override
    public final int hashCode() {
        return 31 * latE6 + lonE6;
    }

    public final void setFromLocation(Location geoLocation) {
        // A null Location resets all three fields to zero instead of throwing.
        if(geoLocation==null) {
            latE6=0;
            lonE6=0;
            altitude=0;
        } else {
            latE6 = (int) (1E6 * geoLocation.getLatitude());
            lonE6 = (int) (1E6 * geoLocation.getLongitude());
            altitude = (int) geoLocation.getAltitude();
        }

    }

    public final void copyFrom(GeoPoint geoPoint) {
        latE6=geoPoint.latE6;
        lonE6=geoPoint.lonE6;
        altitude=geoPoint.altitude;
    }

    public GeoPoint(GeoPoint2 geoPoint2){
        latE6 = geoPoint2.latE6;
        lonE6 = geoPoint2.lonE6;
        altitude = geoPoint2.altitude;
    }
    /**
     * A null track point resets all three fields to zero, as setFromLocation does.
     */
    public final void setFromTrackPoint(GeoPoint2 geoPoint2) {

        if(geoPoint2 != null) {
            latE6 = geoPoint2.latE6;
            lonE6 = geoPoint2.lonE6;
            altitude = geoPoint2.altitude;
        } else {
            latE6 = 0;
            lonE6 = 0;
            altitude = 0;
        }
    }

    /**
     * Unlike setLatLon, leaves altitude as it was.
     */
    public final void setLatLonKeepAltitude(double latitude , double longitude) {
        latE6 = (int) (latitude * 1E6);
        lonE6 = (int) (longitude * 1E6);
    }

    /**
     * Microdegrees joined by a comma, for example 52500000,13400000.
     */
    @Override
    public final String toString() {
        return  "" + latE6 + "," + lonE6;
    }
}
