/*
 * Holds one map point: a pixel Point paired with a GeoPoint4 position, plus kind, timestamp and
 * row id. CONTENT_URI is the content path for mappoints.
 */
package app.track;

import android.graphics.Point;
import android.net.Uri;

import app.log.GeoPoint4;

public final class MapPoint {
    public static final Uri CONTENT_URI = Uri.parse("content://org.example.trackapp.lite/mappoints");
    public final Point point;
    public final GeoPoint4 position;
    public long rowId = -1;
    public long timestamp = -1;
    public int kind;

    /**
     * Fresh Point and a GeoPoint4 at 0,0. rowId and timestamp stay -1 until set.
     */
    public MapPoint() {
        this.point = new Point();
        this.position = new GeoPoint4(0.0, 0.0);
        this.kind = 0;
    }

    /**
     * Keeps the given objects by reference, not copies.
     */
    public MapPoint(Point p_point, GeoPoint4 p_geopoint) {
        this.point = p_point;
        this.position = p_geopoint;
        this.kind = 0;
    }

    public MapPoint(Point p_point, GeoPoint4 p_geopoint, int p_kind) {
        this.point = p_point;
        this.position = p_geopoint;
        this.kind = p_kind;
    }

    public MapPoint(Point p_point, GeoPoint4 p_geopoint, long p_timestamp) {
        this.point = p_point;
        this.position = p_geopoint;
        this.timestamp = p_timestamp;
        this.kind = 0;
    }
}
