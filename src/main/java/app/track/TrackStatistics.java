package app.track;

import android.net.Uri;

import app.log.Log2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds one recorded track: its points plus running totals. Each addPoint call appends exactly one
 * entry to altitudes, timeDeltas and distances, so the three lists stay index-aligned with points.
 */
public final class TrackStatistics {
	public static final Uri TRACKS_URI = Uri.parse("content://org.example.trackapp.lite/tracks");
	public double lastAltitude;
	public double altitudeBase;
	public double altitudeTop;
	public long startMillis = -1;
	public String trackName = "None";
	public String trackId = "None";
	public long lastPointTime = -1;
	public long endTime = -1;
	public int pointCount = 0;
	public int hashStage = 0;
	public long startTimeMs = 0;
	public long pauseTime = 0;
	public long durationMs = 0;
	public int segmentCount = 0;
	public int lastIndex = 0;
    public int startLatE6 = 0;
    public int startLonE6 = 0;
    public double maxSpeed = 0;
    public double minSpeed = 0;
    public double minAltitude = 13999;
    public double maxAltitude = 0;
    public double ascent = 0;
    public double descent = 0;
    public double distance = 0;
	public boolean finished = false;
	public double averageSpeed = 0;
	public boolean paused = false;
	public CopyOnWriteArrayList pendingPoints = null;
	public int currentSegment = -1;
    public final ArrayList speedHistory = new ArrayList();
    public final CopyOnWriteArrayList<TrackPoint> points = new CopyOnWriteArrayList<TrackPoint>();
    public TrackStats timer = null;
    public String trackHash = "";
    public String hashSource = "";
    public MessageDigest digest = null;
    public final StringBuilder hashBuilder = new StringBuilder(30);
    public int segmentIndex = 0;
    public final ArrayList altitudes;
    public final ArrayList timeDeltas;
    public final ArrayList distances;
    public ArrayList pending;

	public TrackStatistics() {
        this.timer = new TrackStats();
        timer.extendBounds(0, 0, 0, 0);
        altitudes = new ArrayList();
        timeDeltas = new ArrayList();
        distances = new ArrayList();
        pending = null;
	}

    public final void addPoint(TrackPoint p) {
        if (!p.hasAltitude)
            p.altitude = lastAltitude;
        this.points.add(new TrackPoint(p));
        this.pointCount = this.points.size();
        altitudes.add((int)p.altitude);
        // The first point sets the time and position origin. Its delta and distance are zero, and
        // ascent, descent and speed totals restart.
        if (pointCount == 1) {
            timeDeltas.add(0); // first point
            distances.add((double)0);
            startTimeMs = p.time;
            // Coordinates are kept as integer microdegrees, e.g. 48.137154 becomes 48137154.
            startLatE6 = (int) (p.latitude * 1e6);
            startLonE6 = (int) (p.longitude * 1e6);
            lastAltitude = p.altitude;
            descent = 0;
            ascent = 0;
            minSpeed = 0;
            maxSpeed = 0;
        } else {
            // The delta is milliseconds since the first point, cast to int, so it wraps once a
            // track runs past about 24.8 days (2^31 ms).
            timeDeltas.add((int)(p.time - startTimeMs));
            // This keeps timeDeltas non-decreasing. A point stamped earlier than its predecessor
            // repeats the previous delta.
            if ((Integer)timeDeltas.get(timeDeltas.size() - 1) < (Integer)timeDeltas.get(timeDeltas.size() - 2)) {
                timeDeltas.set(timeDeltas.size() - 1, timeDeltas.get(timeDeltas.size() - 2));
            }
            durationMs = p.time - startTimeMs;
            double d = TrackManager.distanceBetweenPoints((TrackPoint)this.points.get(this.points.size() - 2), p);
            // Speed is sampled only when the points are more than one second apart, so a tiny
            // interval cannot blow up the quotient. For example, 30 m over 2 s gives 15 m/s.
            if ((((TrackPoint)this.points.get(this.points.size() - 1)).time - ((TrackPoint)this.points.get(this.points.size() - 2)).time) > 1000) {
                double dt = ((double)((TrackPoint)this.points.get(this.points.size() - 1)).time - (double)((TrackPoint)this.points.get(this.points.size() - 2)).time) / 1000.0;
                double speed = d / dt;
                // minSpeed holds the peak speed: BackgroundTask and TcxWriter read it as the maximum.
                minSpeed = minSpeed < speed ? speed : minSpeed;
            }
            distance += d;
            distances.add(distance);
            // An altitude step under 150 m from the previous point counts toward ascent or
            // descent. So does any step while lastAltitude is still 0. A larger jump is replaced
            // by lastAltitude and adds nothing.
            if ((Math.abs(p.altitude - ((TrackPoint)this.points.get(this.points.size() - 2)).altitude) < 150.0) || (lastAltitude == 0.0)) {
                if (lastAltitude < p.altitude) {
                    ascent += (p.altitude - lastAltitude);
                } else if (lastAltitude > p.altitude) {
                    descent += (lastAltitude - p.altitude);
                }
            } else {
                p.altitude = lastAltitude;
                ((TrackPoint) points.get(points.size()-1)).altitude = lastAltitude;
                // Swaps out the entry added above so altitudes holds the corrected value.
                altitudes.remove(altitudes.size()-1);
                altitudes.add((int)lastAltitude);
            }
            lastAltitude = p.altitude;
        }
        minAltitude = Math.min(p.altitude, minAltitude);
        maxAltitude = Math.max(p.altitude, maxAltitude);
        // Hashing runs only while hashStage is 0 and addVerifiedPoint has created a digest.
        // MessageDigest.digest() resets the digest, so the next update starts from an empty state.
        if ((hashStage == 0 ) && (digest != null)) {
            hashBuilder.setLength(0);
            String hashValue = hashBuilder.append((int)(p.latitude*1e6)).append((int)(p.longitude*1e6)).toString();
            if (digest != null)
                digest.update(hashValue.getBytes());
            if (digest != null) {
                byte[] messageDigest = digest.digest();
                StringBuffer hexString = new StringBuffer();
                // Pads each byte to two hex digits. For example, 0x0A becomes "0a" and 0 becomes
                // "00". Negative bytes are masked to 0..255 first.
                for (int i=0;i<messageDigest.length;i++)
                    hexString.append((messageDigest[i] > 0xf || messageDigest[i] < 0) ? Integer.toHexString(0xFF & messageDigest[i]) : "0" + Integer.toHexString(messageDigest[i] & 0xFF));
                trackHash = hexString.toString().toUpperCase();
            } else
                trackHash = "hasherror";
        }
    }

    /**
     * Only the lists are emptied. pointCount and all statistics keep their values.
     */
    public final void clearPoints() {
        points.clear();
        altitudes.clear();
        timeDeltas.clear();
        distances.clear();
        if (pending != null)
            pending.clear();
        pending = null;
    }

    public final void addVerifiedPoint(TrackPoint p, boolean start) {
        // The digest is created only for the first point of a started track. Later calls reuse it.
        if ((pointCount == 0) && (start)) {
            try {
                this.digest = MessageDigest.getInstance("MD5");
                digest.reset();
                if (this.digest != null) digest.update("HASH_SALT_PLACEHOLDER".getBytes());
            } catch (NoSuchAlgorithmException e) {
                this.digest = null;
                Log2.i("AFTrack-Lite", "verify " + e);
            }
        };
        addPoint(p);
    }

    /**
     * Returns the timer's average speed.
     */
    public final double getTimerValue() {
        return ((double)this.timer.averageSpeed());
    }

    public final double getElapsedSeconds() {
        return (double)this.timer.distance / 1000d;
    }

    /**
     * Uses the span between the first and last stored point. It falls back to durationMs when
     * there are no points or the span is zero.
     */
    public final long getDurationMs() {
        long dr = 0;
        if (points.size() > 0)
            dr = ((TrackPoint)points.get(points.size() - 1)).time - ((TrackPoint)points.get(0)).time;
        return dr != 0 ? dr : durationMs;
    }

    /**
     * A start index at or past the end falls back to durationMs.
     */
    public final long getDurationFrom(int start) {
        long dr = 0;
        if ((points.size() > 0) && (start < points.size()))
            dr = ((TrackPoint)points.get(points.size() - 1)).time - ((TrackPoint)points.get(start)).time;
        return dr != 0 ? dr : durationMs;
    }
}
