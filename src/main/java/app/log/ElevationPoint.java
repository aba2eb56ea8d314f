package app.log;

/**
 * A point of a line to be simplified: either a map position (longitude, latitude) or a point of
 * an elevation profile (distance along the track, altitude).
 */
public final class ElevationPoint {
	public double longitude;
	public double latitude;
	public double distance;
	public double altitude;

	public ElevationPoint(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public ElevationPoint(double distance, int altitude) {
		this.distance = distance;
		this.altitude = altitude;
	}
}
