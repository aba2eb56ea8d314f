/*
 * Holds one waypoint's identity, position, motion and screen state as public fields. The setters
 * keep geoPoint's integer microdegrees in step with latitude and longitude. toRoutePoint copies
 * the position and time into a shared TrackPoint.
 */
package app.track;

import android.graphics.Point;
import android.net.Uri;
import app.log.GeoPoint;

/**
 * Data container - used to hold waypoint data
 */
public final class Waypoint {

  public static final Uri WAYPOINTS_URI 
		  = Uri.parse("content://org.example.trackapp.lite/waypoints");

  public int status;
  public long rowId = -1L;
	public String name = "Way Point";
	public String description = "---";
	public long timestamp = 0L;
	public String label = "";
	public int group = 1;
	public double radius = 50.0D;
	public double latitude = 0.0D;
	public double longitude = 0.0D;
	public double altitude = 0.0D;

	public double speed = 0.0D;
	public double course = 0.0D;
	public double distance = 0.0D;
	public double range = 0.0D;
	public double heading = 0.0D;
	public long recordedAt = 0L;
	
	public int width = 0;
	public int height = 0;
	public Point pixelPoint = new Point(0, 0);
	public final GeoPoint geoPoint = new GeoPoint(0, 0);
	public boolean visible = true;

	public double bearing = 0.0D;
	public double sensorRange = -1.0D;

	/**
	 * Every Waypoint shares this one TrackPoint, and each toRoutePoint call overwrites it, so a
	 * caller must use the result before the next call on any waypoint.
	 */
	public static TrackPoint sharedRoutePoint;
	
	public final TrackPoint toRoutePoint() {
		if (sharedRoutePoint == null) {
			sharedRoutePoint = new TrackPoint();
		}
		TrackPoint rp = sharedRoutePoint;
		rp.altitude = altitude; /* this.altitude */
		// hasAltitude is set even when altitude still holds its default 0.
		rp.hasAltitude = true;
		rp.latitude = latitude; /* this.latitude */
		rp.longitude = longitude; /* this.longitude */
		rp.time = recordedAt;    /* this.recordedAt */
		return rp;
	}
	
	public final void setLatitude(double lat) {
		// The cast truncates toward zero, so 48.1234567 becomes 48123456 while the double field
		// keeps full precision. Assigning latitude directly leaves geoPoint unchanged.
		geoPoint.latE6 = ((int)(lat * 1E6D));
		latitude = lat;
	}

	public final void setLongitude(double lon) {
		geoPoint.lonE6 = ((int)(lon * 1E6D));
		longitude = lon;
	}
}
