/*
 * Decides which incoming track points to keep. The first point is always kept and becomes the
 * reference. Later points get a speed from distance and elapsed time when none was given, and a
 * bearing from the reference. A point is kept, and becomes the new reference, when accumulated
 * exceeds a speed-dependent threshold or when a sharp enough turn forces it. Otherwise accumulated
 * and turnAngle are updated for the next call. All thresholds are public fields the caller sets.
 */
package app.gps;

import android.content.Context;

import app.log.GeoFormat;
import app.track.TrackManager;
import app.track.TrackPoint;

public final class TrackFilter  {

    public double scale;
    public double offset;
    public double minValue;
    public double limit;
    public double turnAngle;
    public double upperSpeed;
    public double maxSpeed;
    public double minSpeed;
    public double accumulated;
    public double lastHeading;
    public TrackPoint lastFix;
    public double threshold;
    public boolean stopped;

    /**
     * The context is not used; every threshold starts at 0 until the caller sets it.
     */
    public TrackFilter(@SuppressWarnings("unused") Context context) {}

    public final boolean accept(TrackPoint point) {
        if (this.lastFix == null) {
            this.lastFix = new TrackPoint(point);
            return true;
        }

        // A point with no time is kept but does not replace the reference.
        if(point.time == 0L) {
            return true;
        }

        // -1 marks a missing speed, which is computed as distance over elapsed seconds; for
        // example, 50 over 10000 ms gives 5. A point sharing the reference's time is skipped,
        // which avoids dividing by zero.
        if(point.speed == -1.0F && point.time != this.lastFix.time) {
            double distance = TrackManager.distanceBetweenPoints(this.lastFix, point);
            double interval = (point.time - this.lastFix.time) / 1000.0F;
            point.speed = (float)(distance / interval);
        }

        if(point.speed != -1.0F) {
            point.bearing = (float)TrackManager.bearingBetweenPoints(this.lastFix, point);
        }

        // Speed is compared in knots from here on.
        final double speed = GeoFormat.msToKnots(point.speed);

        // Below minSpeed the threshold is minValue, above upperSpeed it is maxSpeed, and in
        // between it is maxSpeed * upperSpeed / speed; for example, maxSpeed 10, upperSpeed 8 and
        // 4 knots give 20.
        if(speed < this.minSpeed) {
            this.threshold = this.minValue;
        } else {
            if(speed > this.upperSpeed) {
                this.threshold = this.maxSpeed;
            } else {
                this.threshold = this.maxSpeed * this.upperSpeed / speed;
            }

            // The allowed turn shrinks as speed rises; for example, offset 10 and scale 60 at 6
            // knots give 20 degrees.
            double angleLimit = this.offset + this.scale / speed;

            // turnAngle is the heading change stored on the previous call; a turn past the limit
            // forces a keep once accumulated exceeds limit.
            if(turnAngle > angleLimit) {
                if(accumulated > this.limit) {
                    accumulated = threshold;
                    stopped = true;
                }
            }
        }

        // Keeping a point clears the counters and takes its bearing as the new reference heading.
        if (accumulated > threshold || stopped) {
            accumulated = 0.0;
            this.turnAngle = 0.0;
            this.lastHeading = point.bearing;
            this.stopped = false;
            this.lastFix = new TrackPoint(point);
            return true;
        }

        accumulated += 1.0;
        // accumulated ends as whole seconds since the reference; for example, 12500 ms gives 12.
        accumulated = (point.time - this.lastFix.time) / 1000L;

        // The heading change is folded into 0-180; for example, headings 350 and 10 give 20.
        double heading = Math.abs(lastHeading - point.bearing);
        if(heading > 180.0) {
            heading = 360.0 - heading;
        }

        turnAngle = heading;
        return false;
    }
}
