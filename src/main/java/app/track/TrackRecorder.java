/*
 * Accumulates running statistics for one recorded track from a stream of GPS points. addLocation
 * updates ascent and descent, bounds, distance, a self-computed speed, moving time and a filtered
 * top speed in stats. It also keeps the last two points in lastPoint and previousPoint. pause and
 * resume gate the recording: points that arrive while paused are dropped. A recorder built from
 * old stats starts paused until resume is called.
 */
package app.track;

import app.log.Log2;
import app.log.RollingAverage;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.GPSPrefs;

public final class TrackRecorder {
	public final TrackStats stats;

	private static final int NUM_HISTORY_ENTRIES = 15;

	public TrackPoint lastPoint = new TrackPoint();
	public final TrackPoint previousPoint = new TrackPoint();

	public boolean paused = true;
	public double speed;
	public long pointCount = 0;
	public final RollingAverage speedHistory = new RollingAverage(NUM_HISTORY_ENTRIES);
	/**
	 * Holds the previous point's elevation.
	 */
	public double lastElevation = 0;
	public final boolean enabled = true;

	public TrackRecorder(long startTime) {
		stats = new TrackStats();
		GpsTracker.speedThreshold = GPSPrefs.getMinSpeed(AFTrack.getAppContext());
		GPSPrefs.loadMinDist(AFTrack.getAppContext());

		lastPoint.copyFrom(stats.startPoint);
		previousPoint.copyFrom(stats.endPoint);

		// A new recorder is resumed at once so it accepts points immediately.
		resume(startTime);
	}

	/**
	 * Restores from saved stats; paused stays true, so resume must be called before points are
	 * accepted.
	 */
	public TrackRecorder(int empty, TrackStats oldStats) {
		stats = new TrackStats(oldStats);
		pointCount = empty;
		GpsTracker.speedThreshold = GPSPrefs.getMinSpeed(AFTrack.getAppContext());
		GPSPrefs.loadMinDist(AFTrack.getAppContext());
		lastPoint.copyFrom(stats.startPoint);
		previousPoint.copyFrom(stats.endPoint);
	}

	public void addLocation(long systemTime, TrackPoint point) {
		if (paused) {
			Log2.debug("AFTrack-Lite", "add location while track is paused");
			return;
		}
		pointCount++;

		// Without an altitude the previous elevation is reused, which adds no ascent or descent.
		double elevation = (point.hasAltitude) ? point.altitude : lastElevation;

		point.altitude = elevation;

		stats.positionAverage.include(elevation);

		double elevDiff = elevation - lastElevation;
		// The first point only sets the baseline, since lastElevation starts at 0.
		if (pointCount != 1) {
			if (lastElevation < elevation) {
				stats.ascent += elevDiff;
			}
			if (lastElevation > elevation) {
				stats.descent += (lastElevation - elevation);
			}
		}
		lastElevation = elevation;

		speed = point.speed;

		TrackPoint endPoint = stats.endPoint;
		TrackPoint startPoint = stats.startPoint;
		final TrackPoint tmpLastPoint = lastPoint;
		// This local shadows the field: from here on, lastPoint means previousPoint and
		// this.lastPoint means the field.
		final TrackPoint lastPoint = previousPoint;

		// The first point, or a stored point with latitude 0, takes the else branch and restarts
		// both stored points from this point.
		if (pointCount != 1 && tmpLastPoint.latitude != 0 && lastPoint.latitude != 0) {
			stats.pausedMillis = systemTime - stats.startTime;

			updateBounds(point);

			stats.distance += TrackManager.distanceBetweenPoints(lastPoint, point);

			// compute our own speed between points
			if (enabled || speed <= 0) {
				// enabled is final true, so speed is always recomputed as distance over elapsed
				// seconds; for example, 50 distance units over 10000 ms gives 5 per second. Equal
				// or zero times give a speed of 0 and mark point.speed as -1.
				double tripSpeed = TrackManager.distanceBetweenPoints(lastPoint, point);

				if (point.time != 0 && point.time != lastPoint.time) {
					speed = tripSpeed / ((point.time - lastPoint.time) / 1000.0);
					point.speed = (float) speed;
				} else {
					speed = 0.0;
					point.speed = -1;
				}
			}

			// count moving time only above the speed threshold
			long time = point.time;
			double maxTestSpeed = speed;
			long diff = time - lastPoint.time;
			final long tdiff = diff;

			// A negative step is only logged. It still reaches elapsedMillis and makes maxChange
			// negative, so that speed is always skipped.
			if (diff < 0) {
				Log2.warn("AFTrack-Lite", "Time change negative " + tdiff);
			}

			if (maxTestSpeed > GpsTracker.speedThreshold) {
				stats.elapsedMillis += tdiff;
			}

			// add new speed value to a history array;
			// skip zero and extreme measurements
			boolean skipCurrentSpeed = false;

			// Zero, and values within 1 of 128, are treated as extreme and skipped.
			if (maxTestSpeed == 0 || Math.abs(maxTestSpeed - 128) < 1) {
				skipCurrentSpeed = true;
			} else {
				// check against a change of more than 0.02 per millisecond
				double maxChange = tdiff * 0.02;

				if (Math.abs(lastPoint.speed - maxTestSpeed) > maxChange) {
					skipCurrentSpeed = true;
				} else {
					double average = speedHistory.getAverage();
					double diff2 = Math.abs(average - maxTestSpeed);

					if (speedHistory.full && (maxTestSpeed >= 10.0 * average || diff2 >= maxChange)) {
						skipCurrentSpeed = true;
					}
				}
			}
			if (!skipCurrentSpeed) {
				// If not skipped, add current speed to history
				speedHistory.add(maxTestSpeed);

				if (maxTestSpeed > stats.maxSpeed) {
					stats.maxSpeed = maxTestSpeed;
				}

				double tripSpeed = stats.averageSpeed();
				// With a full history, maxSpeed is also raised to the trip average from
				// stats.averageSpeed if that is higher.
				if (speedHistory.full) {
					if (tripSpeed > stats.maxSpeed) {
						stats.maxSpeed = tripSpeed;
					}
				}
			}

			// previous <- last <- current point
			this.lastPoint.copyFrom(lastPoint);
			lastPoint.copyFrom(point);

			startPoint.copyFrom(this.lastPoint);
			endPoint.copyFrom(lastPoint);
		} else {
			// add start point
			point.bearing = 0;
			point.speed = 0;
			this.lastPoint.copyFrom(point);
			lastPoint.copyFrom(point);

			startPoint.copyFrom(point);
			endPoint.copyFrom(point);

			updateBounds(point);
		}
	}

	public TrackStats getStats() {
		// The copy shares its startPoint and endPoint objects with stats, so later points also
		// change them in the returned value.
		return new TrackStats(stats);
	}

	public void pause(long systemTime) {
		if (paused) {
			return;
		}
		stats.lastTimestamp = systemTime;
		stats.pausedMillis = systemTime - stats.startTime;
		lastPoint = new TrackPoint();
		paused = true;
	}

	public void resume(long systemTime) {
		if (!paused) {
			return;
		}
		// adjust to resume time
		if (stats.startTime < 1) {
			stats.startTime = systemTime;
		}
		stats.firstTimestamp = systemTime;
		stats.lastTimestamp = -1;
		paused = false;
	}

	public void updateBounds(TrackPoint point) {
		double latitude = point.latitude;
		// Latitude goes into minBounds and longitude into maxBounds.
		stats.minBounds.include(latitude);

		double longitude = point.longitude;
		stats.maxBounds.include(longitude);

		if (stats.maxBounds.speed * stats.maxBounds.direction < 0 && stats.maxBounds.speed < -90) {
			stats.crossesDateline = true;
		}
	}
}
