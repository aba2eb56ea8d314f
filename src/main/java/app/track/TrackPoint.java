/*
 * Holds one recorded position together with optional measurements, using marker values for absent
 * data that GpxWriter checks before writing the matching elements. A point is filled from a
 * location via setFromLocation, from another point via copyFrom, or directly through its public
 * fields.
 */
package app.track;

import java.util.Set;

public final class TrackPoint {
    public String comment;
    public String description;
    public String label;
    public Set tags;
	public long pointId = 0;
	public double latitude = 0.0D;
	public double longitude = 0.0D;
	public double altitude = 0.0D;
	public boolean hasAltitude = false;
	/**
	 * 99 marks unknown accuracy, and GpxWriter then omits <hdop>.
	 */
	public float accuracy = 99F;
	public float bearing = 0;
	/**
	 * -1 marks no speed; GpxWriter then omits course and speed.
	 */
	public float speed = -1;
    public long time;
	public double distance = -1;
	public double duration = 0;
	public int pointType = 0;
	public int pointMode =1;
	// 99999.9F marks a missing depth
	public float depth = 99999.9F;
    /**
     * -1 marks no wind; GpxWriter then writes neither direction nor speed.
     */
    public float windSpeed = -1;
    public float windDirection = 0;

    public TrackPoint() {
    }

    /**
     * Builds a copy with every field taken over through copyFrom.
     */
    public TrackPoint(TrackPoint trkPoint) {
        copyFrom(trkPoint);
    }

    /**
     * Resets the derived and display fields (distance, duration, type, mode, label, comment,
     * description) to their
     * defaults, so a reused point keeps nothing from its previous location. Missing speed or
     * bearing becomes -1.
     */
    public void setFromLocation(ExtendedLocation trackLocation) {
        this.pointId = trackLocation.sequence;
        this.latitude = trackLocation.getLatitude();
        this.longitude = trackLocation.getLongitude();
        this.altitude = trackLocation.getAltitude();
        this.hasAltitude = trackLocation.hasAltitude();
        this.speed = trackLocation.hasSpeed() ? trackLocation.getSpeed() : -1;
        this.bearing = trackLocation.hasBearing() ? trackLocation.getBearing() : -1;
        this.time = trackLocation.getTime();
        // Accuracy is always overwritten here, so the 99 marker survives only on points not filled
        // from a location.
        this.accuracy = trackLocation.getAccuracy();
        this.distance = -1;
        this.duration = 0;
        this.pointType = 0;
        this.pointMode = 1;
        this.label = null;
        this.comment = null;
        this.description = null;
        this.hasAltitude = trackLocation.hasAltitude();
        this.depth = trackLocation.depth;
        this.windSpeed = trackLocation.satelliteCount;
        this.windDirection = trackLocation.dilution;
        // The field refers to the location's own extras Set, so later changes to that Set show
        // through this point.
        this.tags = trackLocation.extras;
	}

    /**
     * Copies every field; tags and the strings are shared by reference, so changing the Set
     * through one point also changes it for the other.
     */
    public void copyFrom(TrackPoint trkPoint) {
        this.pointId = trkPoint.pointId;
        this.latitude = trkPoint.latitude;
        this.longitude = trkPoint.longitude;
        this.altitude = trkPoint.altitude;
        this.hasAltitude = trkPoint.hasAltitude;
        this.bearing = trkPoint.bearing;
        this.speed = trkPoint.speed;
        this.accuracy = trkPoint.accuracy;
        this.time = trkPoint.time;
        this.distance = trkPoint.distance;
        this.duration = trkPoint.duration;
        this.pointType = trkPoint.pointType;
        this.pointMode = trkPoint.pointMode;
        this.label = trkPoint.label;
        this.comment = trkPoint.comment;
        this.description = trkPoint.description;
        this.depth = trkPoint.depth;
        this.windSpeed = trkPoint.windSpeed;
        this.windDirection = trkPoint.windDirection;
        this.tags = trkPoint.tags;
    }

    @Override
    public String toString() {
		// Uses the default locale, so unlike GpxWriter's Locale.US output the separator may be a
		// comma; e.g. "48.100000 11.500000".
		return String.format("%7.6f %7.6f", latitude, longitude);
	}

}
