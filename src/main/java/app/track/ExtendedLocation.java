package app.track;

import android.location.Location;

import java.util.Set;

/**
 * A Location that also carries the boat data the app records with each fix: depth, the true wind
 * (satelliteCount = speed in m/s, dilution = direction in degrees), the apparent wind (targetSpeed
 * in m/s, targetBearing in degrees), a sequence number and extra tags. Negative wind speeds mean
 * "no wind data"; a depth of 99999.9 means "no depth", as in TrackPoint.
 */
public class ExtendedLocation extends Location {
    public long sequence;
    public Set extras;
    public float depth = 99999.9F;
    public boolean depthValid;
    public float satelliteCount = -1.0F;
    public float dilution;
    public float targetSpeed = -1.0F;
    public float targetBearing;

    public ExtendedLocation(String provider) {
        super(provider);
    }

    public ExtendedLocation(ExtendedLocation source) {
        super(source);
        copyExtras(source);
    }

    /**
     * Copies the position, time and every extra value of the source.
     */
    public final void copyFrom(ExtendedLocation source) {
        set(source);
        copyExtras(source);
    }

    private void copyExtras(ExtendedLocation source) {
        this.sequence = source.sequence;
        this.extras = source.extras;
        this.depth = source.depth;
        this.depthValid = source.depthValid;
        this.satelliteCount = source.satelliteCount;
        this.dilution = source.dilution;
        this.targetSpeed = source.targetSpeed;
        this.targetBearing = source.targetBearing;
    }

    /**
     * Takes the position and the recorded values of a track point, the reverse of
     * TrackPoint.setFromLocation. A negative speed or bearing and an accuracy of 99 are the
     * point's "absent" markers and clear the matching value here.
     */
    public final void setFromRecord(TrackPoint point) {
        setLatitude(point.latitude);
        setLongitude(point.longitude);
        if (point.hasAltitude) {
            setAltitude(point.altitude);
        } else {
            removeAltitude();
        }
        setTime(point.time);
        if (point.speed >= 0) {
            setSpeed(point.speed);
        } else {
            removeSpeed();
        }
        if (point.bearing >= 0) {
            setBearing(point.bearing);
        } else {
            removeBearing();
        }
        if (point.accuracy != 99F) {
            setAccuracy(point.accuracy);
        } else {
            removeAccuracy();
        }
        this.sequence = point.pointId;
        this.depth = point.depth;
        this.depthValid = point.depth != 99999.9F;
        this.satelliteCount = point.windSpeed;
        this.dilution = point.windDirection;
        this.extras = point.tags;
    }
}
