package app.track;

import android.location.GnssStatus;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import app.engine.BRouterHelper;
import app.gps.GpsSnapshot;
import app.gps.NmeaParser;
import app.gps.ToneGenerator;
import app.overlay.RouteConfig;
import app.receivers.ReceiverRegistry;
import btools.routingapp.IBRouterService;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.gps.GPSService;
import app.log.GeoFormat;
import app.log.GeoPoint;
import app.log.HeadingBuffer;
import app.log.KalmanFilter;
import app.log.RollingAverage;
import util.StringUtils;
import util.TileMath;
import app.ui.NmeaServiceConnection;
import app.ui.PluginOverlayConnection;
import app.ui.WorkerThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class to handle position and bearing of the tracked boat.
 */
public final class GpsTracker
{
    public static double speedThreshold = 0.3;
    public static boolean speedLocked;
    public static boolean bearingLocked;
    public static boolean pauseFlag;
    /** Set once a true or an apparent wind sentence has been received. */
    public static boolean hasTrueWind;
    public static boolean hasApparentWind;

    public double accuracy;
    public double sensorVerticalSpeed;
    public boolean hasBearing;
    public boolean lastNoSmoothing;
    public long lastTime;
    public ArrayList trackPoints;
    public Iterable gpsSatellites;
    public double lastDistance;
    public TrackPoint previousTrackPoint;
    public TrackPoint currentTrackPoint;
    public double adjustedValue;
    public ArrayList routePoints;
    public RouteConfig routeRequest;
    public double latitude;
    public double longitude;
    public double filteredAltitude;
    public boolean active;
    public Timer timer;
    public String provider = "none";
    public String fixStatus = "none";
    public final GeoPoint previousGridCell = new GeoPoint(0, 0);
    public double offset = 0.0;
    public long lastOffsetTime = 0L;
    public ExtendedLocation location = null;
    public ExtendedLocation previousLocation = null;
    public CopyOnWriteArrayList listeners = null;
    public CopyOnWriteArrayList trail = null;
    public final HeadingBuffer bearingFilter = new HeadingBuffer(5);
    public final RollingAverage speedFilter = new RollingAverage(5);
    public final RollingAverage speedHistory = new RollingAverage(15);
    public final RollingAverage altitudeFilter = new RollingAverage(5);
    public final RollingAverage offsetFilter = new RollingAverage(5);
    public final RollingAverage latitudeFilter = new RollingAverage(5);
    public final HeadingBuffer longitudeFilter = new HeadingBuffer(5);
    public final RollingAverage trailSpeedFilter = new RollingAverage(5);
    public final HeadingBuffer courseFilter = new HeadingBuffer(5);
    public final HeadingBuffer periodicFilter = new HeadingBuffer(60);
    public final HeadingBuffer jumpFilter = new HeadingBuffer(240);
    public final HeadingBuffer headingFilter = new HeadingBuffer(240);
    /**
     * Bearing jump threshold in degrees
     */
    public final double bearingJumpLimit = 20.0;
    public final HeadingBuffer rateFilter = new HeadingBuffer(5);
    public final RollingAverage courseHistory = new RollingAverage(5);
    public final HeadingBuffer verticalFilter = new HeadingBuffer(5);
    public final RollingAverage verticalHistory = new RollingAverage(5);
    public final double smoothingFactor = 0.2;
    public boolean firstFix = true;
    public boolean snapToRoute = false;
    public int windowSize = 4;
    public final GeoPoint lastGridCell = new GeoPoint(0, 0);
    public double gpsAltitude;
    public double previousAltitude;
    public double altitudeOffset;
    public double speedEstimate;
    public double speed;
    public double bearing;
    public double secondarySpeed;
    public double rate;
    public boolean hasRate;
    public double climbRate;
    public double horizontalComponent;
    public double magneticBearing;
    public double trueBearing;
    public double declination;
    public int satellites;
    public int satellitesInView;
    public int fixType;
    public long timestamp;
    public long systemTime;
    public long lastUpdate;
    public double accuracyMeters;
    public boolean smoothingEnabled;
    public boolean useAltitudeOffset;
    public boolean inMotion;
    public boolean paused;
    public int fixQuality;
    public float pressure;
    public int pressureSamples;
    public double targetSpeed;
    public double targetBearing;
    public double projectedSpeed;
    public double projectedBearing;
    public double defaultSpeed;
    public double verticalSpeed;
    public long lastPeriodicTime;
    public long lastJumpTime;
    public double pendingDistance;
    /** Engine revolutions per minute from $..RPM. */
    public double rpm;
    public final ConcurrentHashMap satelliteMap = new ConcurrentHashMap<>();
    public final ArrayList satelliteInfo = new ArrayList<>();
    public final HashSet seenSatellites = new HashSet<>();
    public final KalmanFilter kalmanX = new KalmanFilter(1.0);
    public final KalmanFilter kalmanY = new KalmanFilter(1.0);
    public boolean useAltitudeCheck;
    public final ToneGenerator varioTone = new ToneGenerator(1);
    public ConcurrentSkipListMap speedTimeline;
    public ConcurrentSkipListMap bearingTimeline;
    public int maxTimelineSize;
    public final GpsSnapshot altitudeTracker = new GpsSnapshot();
    public int stableCount;
    public boolean noSmoothing;
    public boolean useCompass;


    /**
     * Sets up the transient state of this marker.
     */
    public GpsTracker()
    {
        final ExtendedLocation gpsLocation = new ExtendedLocation("gps");
        this.location = gpsLocation;
        gpsLocation.setElapsedRealtimeNanos(1L);
        this.previousLocation = new ExtendedLocation("tst");

        // −1 marks "no target yet"; setLongitude and getLateralSpeed test for it.
        gpsLocation.targetSpeed = -1.0F;
        this.targetSpeed = -1.0F;
        this.targetBearing = -1.0;
        gpsLocation.satelliteCount = -1.0F;
        this.projectedSpeed = -1.0;
        this.projectedBearing = 0.0;
        this.defaultSpeed = 5.0;
        pauseFlag = false;

        this.trail = new CopyOnWriteArrayList<>();
        this.useAltitudeCheck = false;

        this.jumpFilter.reset();
        this.latitudeFilter.clear();
        this.longitudeFilter.reset();
        this.trailSpeedFilter.clear();
        this.courseFilter.reset();
        this.periodicFilter.reset();

        if (this.trackPoints != null)
        {
            this.trackPoints.clear();
        }

        this.speedTimeline = null;
        this.bearingTimeline = null;
        this.maxTimelineSize = 1024;
        this.stableCount = 0;
        this.noSmoothing = false;
    }


    /**
     * @param accuracy Accuracy of the boat marker
     */
    public final void setHdop(final double accuracy)
    {
        this.accuracy = accuracy;
        // accuracyMeters is six times accuracy; 2.5 becomes 15 m.
        setAccuracyMeters(accuracy * 6.0);
    }


    /**
     * Sets the bearing.
     *
     * @param bearing Bearing of the boat marker
     */
    public final void setBearing(double bearing)
    {
        // Below speedThreshold, only the location bearing is zeroed. this.bearing, the filters and
        // the projection keep their previous values.
        if (speed < speedThreshold)
        {
            this.location.setBearing(0.0F);
            return;
        }

        if (smoothingEnabled)
        {
            bearingFilter.addSample((float) bearing);
            bearing = bearingFilter.getMeanDegrees();
        }
        this.bearing = bearing;

        headingFilter.addSample(bearing);
        // The 240-sample buffer is cleared whenever the magnitude of its circular mean exceeds
        // bearingJumpLimit (20°).
        if (Math.abs(headingFilter.getCircularMeanDegrees()) > bearingJumpLimit)
        {
            headingFilter.reset();
        }

        this.location.setBearing((float) this.bearing);
        if (hasBearing)
        {
            // latitudeFilter and longitudeFilter hold the wind speeds and angles fed by
            // setWind, and here they are combined with boat speed and bearing. The
            // projection is skipped while either lock is set.
            if (!bearingLocked && !speedLocked)
            {
                final double referenceSpeed = latitudeFilter.getAverage();
                final double referenceAngle = longitudeFilter.getMeanDegrees();
                final double[] destination = new double[2];
                TileMath.destinationPoint(referenceSpeed, referenceAngle, speed, this.bearing, destination);
                final double resultSpeed = destination[0];
                final double resultBearing = destination[1];
                final double resultSpeedMs = this.projectedSpeed = GeoFormat.knotsToMs(resultSpeed);
                this.projectedBearing = resultBearing;
                this.location.satelliteCount = (float) resultSpeedMs;
                this.location.dilution = (float) resultBearing;
            }
            final boolean jsonRequested = RouteManager.jsonRequested;
        }
    }


    /**
     * @param latitude Latitude of the boat marker
     */
    public final void setLatitude(final double latitude)
    {
        this.latitude = latitude;
        this.location.setLatitude(latitude);
    }


    /**
     * Handles a location object
     *
     * @param location Actual GPS reported location
     */
    public final void setFromLocation(final Location location)
    {
        // A fix at exactly 0/0 is dropped before any state changes, including previousLocation.
        if ((location.getLatitude() == 0.) && (location.getLongitude() == 0.))
        {
            return;
        }

        // With smoothing off, the raw incoming fix is logged here. With smoothing on, the
        // processed internal location is logged further down instead.
        if (GPSService.nmeaLog && !smoothingEnabled)
        {
            final String nmeaLine = NmeaParser.formatSentence(location, 0);
            AFTrack.writeNmeaLog(nmeaLine);
        }

        if (location.getTime() != 0)
        {
            final double speedKnots = GeoFormat.msToKnots(location.getSpeed());
            setSpeed(speedKnots);
        }
        final double locationBearing = location.getBearing();

        setBearing(locationBearing);

        setTimestamp(location.getTime());
        final double reportedAccuracy = location.getAccuracy();
        // Keeps accuracy equal to accuracyMeters / 6, the same relation setHdop uses (accuracy
        // 2.5 corresponds to 15 m).
        this.accuracy = reportedAccuracy / 6.0;
        this.location.setAccuracy(location.getAccuracy());
        final Bundle extras = location.getExtras();

        if (!MainTabActivity.skipExtrasSatellites && extras != null)
        {
            // Bundle.getInt returns 0 when the key is missing, so extras without that entry set
            // the satellite count to 0.
            setSatelliteCount(extras.getInt("satellites"));
        }

        updateAltitude(location.getAltitude(), false);
        provider = location.getProvider();

        // Latitude and longitude are written under the lock so that code synchronizing on this
        // marker sees them as a pair.
        synchronized (this)
        {
            setLatitude(location.getLatitude());
            setLongitude(location.getLongitude());
        }
        setAccuracyMeters(location.getAccuracy());

        if (location.hasAccuracy())
        {
            location.getAccuracy();
            final NmeaServiceConnection vendorProviderBinding = NmeaParser.vendorHandler;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            this.location.setVerticalAccuracyMeters(location.getVerticalAccuracyMeters());
            ReceiverRegistry.readVerticalAccuracy(location);
        }

        if (location.hasAccuracy())
        {
            // derive bearing and speed from the previous fix
            if (!firstFix && (location.getLatitude() != previousLocation.getLatitude() || location.getLongitude() != previousLocation.getLongitude()))
            {
                // When the position changed, the bearing and speed derived from the previous fix
                // override the values taken from the reported fix. bearingTo returns −180..180,
                // and the next line maps it to 0..360, for example −90 to 270.
                final float headingDegrees = previousLocation.bearingTo(location);
                final double normalizedHeading = (headingDegrees + 360.0F) % 360.0F;

                setBearing(normalizedHeading);

                double distanceMeters = previousLocation.distanceTo(location);
                long elapsedMs = (location.getTime() - previousLocation.getTime());

                // distanceTo gives metres and elapsedMs is in milliseconds, so scaling the
                // distance by 1000 yields m/s. Example: 10 m in 2000 ms gives 10000 / 2000 = 5
                // m/s. A zero interval is replaced by 1 ms so the division cannot be by zero.
                if (distanceMeters != 0.)
                {
                    distanceMeters *= 1000;
                    if (elapsedMs == 0)
                    {
                        elapsedMs = 1;
                    }
                    setSpeed(GeoFormat.msToKnots(distanceMeters / elapsedMs));
                }
            }
        }
        else
        {
            // A fix without accuracy drops fixQuality and clears declination. setOffset(0) starts
            // a new offset lookup.
            this.fixQuality = 0;
            this.declination = 0;
            setOffset(0);
        }

        if (GPSService.nmeaLog && smoothingEnabled)
        {
            final String nmeaSentence = NmeaParser.formatSentence(this.location, 0);
            AFTrack.writeNmeaLog(nmeaSentence);
        }

        // processFix runs before previousLocation is updated. previousLocation always receives the
        // reported fix, never the smoothed or snapped one, so the next derived bearing and speed
        // are measured from raw input.
        processFix(this.location);
        previousLocation.set(location);
    }


    /**
     * @param listeners Listeners to notify when things move
     */
    public final void setListeners(final CopyOnWriteArrayList listeners)
    {
        this.listeners = listeners;
    }


    /**
     * @param longitude Longitude of the boat marker
     */
    public final void setLongitude(final double longitude)
    {
        this.longitude = longitude;

        this.location.setLongitude(longitude);

        // The trail only grows while speed is above speedThreshold. It keeps at most 30 entries,
        // dropping the oldest first.
        if (speed > speedThreshold)
        {
            final ExtendedLocation locationCopy = new ExtendedLocation(this.location);
            this.trail.add(locationCopy);
            if (this.trail.size() > 30)
            {
                this.trail.remove(0);
            }

            if (AFTrack.runTrack)
            {
                final int n = this.trail.size();

                if (n > 2)
                {
                    ((ExtendedLocation) this.trail.get(n - 3)).getBearing();
                    ((ExtendedLocation) this.trail.get(n - 2)).getBearing();
                    final SimpleDateFormat dateFormat = GeoFormat.dateFormat;
                    ((ExtendedLocation) this.trail.get(n - 1)).getBearing();
                }
            }
        }

        // Check if position moved to a new grid cell
        lastGridCell.setLatLonKeepAltitude(
            this.location.getLatitude(), this.location.getLongitude()
        );
        // Integer division by 10000 groups coordinates into cells. For example, latE6 52123456 and
        // 52129999 both give 5212, while 52130000 gives 5213. Truncation toward zero makes the
        // cell at zero span −9999..9999. A crossing clears declination and restarts the offset
        // lookup.
        if ((lastGridCell.latE6 / 10000 != previousGridCell.latE6 / 10000) ||
            (lastGridCell.lonE6 / 10000 != previousGridCell.lonE6 / 10000))
        {
            this.declination = 0;
            setOffset(0);
        }
        previousGridCell.latE6 = lastGridCell.latE6;
        previousGridCell.lonE6 = lastGridCell.lonE6;

        // Created lazily; reset() sets the timelines back to null, so they are rebuilt here.
        if (speedTimeline == null)
        {
            speedTimeline = new ConcurrentSkipListMap<>();
            bearingTimeline = new ConcurrentSkipListMap<>();
        }

        double _polar = Double.NaN;

        // polarPrecision selects which value is recorded. Cases 5, 6 and 7 need a wind target
        // (targetSpeed not −1), and any other value leaves NaN, so nothing is stored.
        switch (RouteCalculator.polarPrecision)
        {
            case 3:
                _polar = bearing;
                break;

            case 4:
                _polar = this.location.getSpeed();
                break;
            case 5:
            case 7:
                if (targetSpeed != -1)
                {
                    _polar = targetBearing;
                }
                else
                {
                    _polar = Double.NaN;
                }
                break;

            case 6:
                if (targetSpeed != -1)
                {
                    _polar = targetSpeed;
                }
                else
                {
                    _polar = Double.NaN;
                }
                break;
        }

        // Entries are keyed by timestamp, so a repeated timestamp overwrites the earlier entry.
        // The map is sorted, so the first key is the oldest and is evicted once size exceeds
        // maxTimelineSize (1024 from the constructor).
        if (timestamp != 0 && !Double.isNaN(_polar))
        {
            speedTimeline.put(timestamp, _polar);
            if (speedTimeline.size() > maxTimelineSize)
            {
                speedTimeline.remove(((Map.Entry) speedTimeline.entrySet().iterator().next()).getKey());
            }
        }

        final double _polar_t = Double.NaN;
        if (timestamp != 0 && !Double.isNaN(_polar_t))
        {
            bearingTimeline.put(timestamp, _polar_t);
            if (bearingTimeline.size() > maxTimelineSize)
            {
                bearingTimeline.remove(((Map.Entry) bearingTimeline.entrySet().iterator().next()).getKey());
            }
        }

        if (RouteManager.keepScreenOn)
        {
            if (trackPoints == null)
            {
                trackPoints = new ArrayList<>();
            }
            if (timestamp != 0)
            {
                headingFilter.getMeanDegrees();
                periodicFilter.getMeanDegrees();
                jumpFilter.getMeanDegrees();
                jumpFilter.getCircularMeanDegrees();
                final TrackPoint sample = new TrackPoint();
                sample.setFromLocation(location);
                trackPoints.add(sample);

                if (trackPoints.size() > 0 && trackPoints.size() > maxTimelineSize)
                {
                    trackPoints.remove(0);
                }
            }

            if (!(targetSpeed <= 0) && targetBearing != -1)
            {
                final double currentCourse = getBearing2();
                final double diff = RouteCalculator.angleDifference(currentCourse, targetBearing);
                final double normalizedDiff = GeoFormat.wrapDegrees(diff);
                // The course-to-target difference is wrapped before averaging. A circular mean
                // beyond 30° clears the buffer.
                jumpFilter.addSample(normalizedDiff);
                if (Math.abs(jumpFilter.getCircularMeanDegrees()) > 30)
                {
                    jumpFilter.getMeanDegrees();
                    jumpFilter.reset();
                }
                else
                {
                    final long lastJump = lastJumpTime;
                    if (lastJump != 0 && timestamp - lastJump >= 5000 || lastJump != 0)
                    {
                        return;
                    }
                }
                lastJumpTime = timestamp;
            }
        }
    }


    /**
     * @param bearing Bearing of the user
     */
    public final void setMagneticBearing(final double bearing)
    {
        this.magneticBearing = bearing;

        // A declination of 0 doubles as "not yet known". Every call starts a new Mag-Thread until
        // a nonzero value is set.
        if (this.declination == 0.0)
        {
            new WorkerThread(this, "Mag-Thread", 1).start();
        }
        this.trueBearing = correctHeading(this.magneticBearing);
    }


    /**
     * Restarts both Kalman filters at the given value.
     *
     * @param value Start value of the filters
     */
    public final void resetKalman(final double value)
    {
        final KalmanFilter filterX = this.kalmanX;
        filterX.position = value;
        filterX.velocity = 0.0;
        filterX.positionVariance = 1E10;
        filterX.positionAndVelocityCovariance = 0.0;
        filterX.velocityVariance = filterX.position_accuracy;
        final KalmanFilter filterY = this.kalmanY;
        filterY.position = value;
        filterY.velocity = 0.0;
        filterY.positionVariance = 1E10;
        filterY.positionAndVelocityCovariance = 0.0;
        filterY.velocityVariance = filterY.position_accuracy;
    }


    /**
     * @param fix GNSS fix indicator
     */
    public final void setFixState(final int fix)
    {
        this.fixType = fix;
        // Any nonzero fix type counts as quality 1.
        this.fixQuality = fix == 0 ? 0 : 1;
    }


    public final void setRpm(final double rpm)
    {
        this.rpm = rpm;
    }


    public final void setSatelliteCount(final int satinfo)
    {
        this.satellites = satinfo;

        final Location location = this.location;
        // Location extras may be null. The count is written back so that readers of the extras see
        // it.
        Bundle extras = location.getExtras();
        if (extras == null)
        {
            extras = new Bundle();
        }

        extras.putInt("satellites", this.satellites);
        location.setExtras(extras);
    }


    /**
     * @param val the number of satellites in view
     */
    public final void setSatellitesInView(final int val)
    {
        this.satellitesInView = val;
    }


    /**
     * Updates the satellite table from a GNSS status.
     *
     * @param status current GNSS status
     */
    public final void updateSatellites(final GnssStatus status)
    {
        gpsSatellites = null;
        // The map is rebuilt on every status. satelliteInfo entries are reused and only grow, so
        // entries past count keep old values but are absent from the map.
        this.satelliteMap.clear();
        final int count = status.getSatelliteCount();

        int usedCount = 0;

        for (int i = 0; i < count; i++)
        {
            if (i >= this.satelliteInfo.size())
            {
                this.satelliteInfo.add(new TileRange());
            }

            final TileRange info = (TileRange) this.satelliteInfo.get(i);

            final int constellationIndex;
            final int constellation = status.getConstellationType(i);
            // Offsets keep satellite ids from different constellations apart in satelliteMap; for
            // example, GLONASS svid 5 becomes 69. Constellations not listed get offset 0, share
            // keys with GPS, and the later put wins.
            constellationIndex = (constellation == GnssStatus.CONSTELLATION_SBAS) ? 32 :
                (constellation == GnssStatus.CONSTELLATION_GLONASS) ? 64 :
                    (constellation == GnssStatus.CONSTELLATION_QZSS) ? 193 :
                        (constellation == GnssStatus.CONSTELLATION_BEIDOU) ? 200 :
                            (constellation == GnssStatus.CONSTELLATION_GALILEO) ? 300 :
                                0;

            info.minX = constellationIndex + status.getSvid(i);
            info.minY = (int) status.getElevationDegrees(i);
            info.maxX = (int) status.getAzimuthDegrees(i);
            info.maxY = (int) status.getCn0DbHz(i);
            info.valid = status.usedInFix(i);

            this.satelliteMap.put(info.minX, info);
            if (info.valid)
            {
                usedCount++;
            }
        }

        // satellitesInView counts every reported satellite, while the satellite count below counts
        // only those used in the fix.
        this.satellitesInView = count;

        // also updates the location extras
        this.setSatelliteCount(usedCount);
    }


    /**
     * Sets the speed.
     *
     * @param speed Speed of the boat marker
     */
    public final void setSpeed(final double speed)
    {
        // With smoothing, speeds below speedThreshold enter the average as 0, so the displayed
        // speed decays gradually instead of dropping at once. Only speeds above the threshold
        // reach speedHistory, which getBestSpeed uses.
        if (smoothingEnabled)
        {
            if (speed < speedThreshold)
            {
                this.speed = 0;
            }
            else
            {
                this.speed = speed;
                this.speedHistory.add(speed);
            }
            speedFilter.add(this.speed);
            this.speed = speedFilter.getAverage();
        }
        else
        {
            this.speed = speed;
            if (speed > speedThreshold)
            {
                this.speedHistory.add(speed);
            }
        }
        // Speeds are kept in knots here and in m/s on the location.
        float speed1 = (float) GeoFormat.knotsToMs(this.speed);
        location.setSpeed(speed1);
    }


    /**
     * @param time Timestamp of the boat marker in unix time
     */
    public final void setTimestamp(final long time)
    {
        if (this.timestamp < time)
        {
            this.timestamp = time;
        }
        else
        {
            this.timestamp++;
        }

        this.timestamp = time;

        this.systemTime = System.currentTimeMillis();

        // compensate a GPS week number rollover (1024 weeks)
        if ((this.systemTime - this.timestamp) / 1000000L == 619315L)
        {
            this.timestamp += 619315200000L;
        }

        this.location.setTime(this.timestamp);
        this.location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    }


    /**
     * Set the pressure for the sensor.
     *
     * @param val     pressure
     * @param samples number of samples
     */
    public final void setPressure(final float val, final int samples)
    {
        this.pressure = val;
        this.pressureSamples = samples;
    }


    /**
     * @param windSpeed   wind speed in knots
     * @param windAngle   wind angle in degrees
     * @param isApparentWind  true if the values are apparent wind, false if true wind
     */
    public final void setWind(double windSpeed, double windAngle, final boolean isApparentWind)
    {
        hasBearing = true;

        if (!isApparentWind)
        {
            // Angles are shifted to 0..360 before averaging and back to −180..180 afterwards; −30
            // becomes 330 and then −30 again.
            if (windAngle < 0)
            {
                windAngle += 360;
            }

            if (this.smoothingEnabled && !noSmoothing)
            {
                this.courseFilter.addSample((float) windAngle);
                this.trailSpeedFilter.add((float) windSpeed);
                windSpeed = this.trailSpeedFilter.getAverage();
                windAngle = this.courseFilter.getMeanDegrees();
            }

            if (windAngle > 180)
            {
                windAngle -= 360;
            }

            final double trueSpeedMs = this.projectedSpeed = GeoFormat.knotsToMs(windSpeed);
            this.projectedBearing = windAngle;
            this.location.satelliteCount = (float) trueSpeedMs;
            this.location.dilution = (float) GeoFormat.normalizeDegrees(windAngle);

            // Runs unless both locks are set. setBearing requires both locks to be clear.
            if (!speedLocked || !bearingLocked)
            {
                final double boatSpeed = this.speed;
                // The apparent wind comes from the true wind's direction plus the boat velocity,
                // and its angle is taken from the course. Example: boat 4 kn on course 0 with true
                // wind 3 kn from 90° gives deltaX 3, deltaY 4, apparent speed 5 kn from 36.87°. If
                // both components are 0, the division gives NaN.
                if (boatSpeed > speedThreshold)
                {
                    // compute apparent wind from true wind and boat motion
                    final double[] apparent = new double[2];
                    final double course = this.bearing;
                    final double courseRad = course * 0.017453292519943295;
                    final double boatEast = Math.sin(courseRad) * boatSpeed;
                    final double windRad = windAngle * 0.017453292519943295;
                    final double deltaX = boatEast + Math.sin(windRad) * windSpeed;
                    final double deltaY = Math.cos(courseRad) * boatSpeed + Math.cos(windRad) * windSpeed;
                    apparent[0] = Math.sqrt(deltaY * deltaY + deltaX * deltaX);
                    double angle = Math.toDegrees(Math.atan(deltaX / deltaY));
                    if (deltaY < 0.0)
                    {
                        angle += 180.0;
                    }
                    apparent[1] = angle;
                    final double apparentAngle = GeoFormat.wrapDegrees(angle - course);
                    final double apparentSpeed = apparent[0];
                    this.longitudeFilter.addSample((float) apparentAngle);
                    this.latitudeFilter.add((float) apparentSpeed);
                    setTarget(apparentSpeed, apparentAngle);
                }
                else
                {
                    this.longitudeFilter.addSample((float) GeoFormat.wrapDegrees(windAngle));
                    this.latitudeFilter.add((float) windSpeed);
                    setTarget(windSpeed, GeoFormat.wrapDegrees(this.projectedBearing));
                }
            }
        }
        else
        {
            if (windAngle < 0)
            {
                windAngle += 360;
            }

            if (this.smoothingEnabled && !noSmoothing)
            {
                this.longitudeFilter.addSample((float) windAngle);
                this.latitudeFilter.add((float) windSpeed);

                windSpeed = this.latitudeFilter.getAverage();
                windAngle = this.longitudeFilter.getMeanDegrees();
            }
            else
            {
                this.longitudeFilter.addSample((float) windAngle);
                this.latitudeFilter.add((float) windSpeed);
            }

            // For apparent input, the target holds the apparent wind. The true wind derived from
            // boat speed and bearing goes to the projected fields.
            setTarget(windSpeed, windAngle);

            if (!speedLocked || !bearingLocked)
            {
                final double[] trueWind = new double[2];
                TileMath.destinationPoint(windSpeed, windAngle, this.speed, this.bearing, trueWind);
                final double trueSpeed = trueWind[0];
                final double trueAngle = trueWind[1];
                final double trueSpeedMs = this.projectedSpeed = GeoFormat.knotsToMs(trueSpeed);
                this.projectedBearing = trueAngle;
                this.location.satelliteCount = (float) trueSpeedMs;
                this.location.dilution = (float) trueAngle;
            }
        }
    }


    /**
     * @param windSpeed wind speed in knots
     * @param windAngle wind angle in degrees
     */
    public final void setTarget(final double windSpeed, final double windAngle)
    {
        // The input is in knots; targetSpeed and location.targetSpeed are stored in m/s.
        final double speedMs = this.targetSpeed = GeoFormat.knotsToMs(windSpeed);
        this.targetBearing = windAngle;
        final ExtendedLocation location = this.location;
        location.targetSpeed = (float) speedMs;
        location.targetBearing = (float) windAngle;

        if (WindDataManager.cloudEnabled && WindDataManager.cloudMode != -1)
        {
            // Locale.US keeps a dot as the decimal separator whatever the device locale is. The
            // command is only delivered when a frameListener is set.
            final String command = String.format(
                Locale.US,
                "SaveData/%d/%.5f/%.5f/%d/%d/%d/%d/%.1f/%d/%.1f/",
                WindDataManager.cloudMode,
                location.getLatitude(),
                location.getLongitude(),
                10,
                (int) location.getSpeed(),
                (int) location.getBearing(),
                0,
                0.0F,
                (int) location.targetBearing,
                GeoFormat.msToKnots(location.targetSpeed)
            );

            final PluginOverlayConnection frameListener = WindDataManager.frameListener;
            if (frameListener != null)
            {
                frameListener.setParameter(command);
            }
        }

        final long timestamp = this.timestamp;
        // Adds one averaged wind angle at most every 60 s of fix time. 60 samples at that spacing
        // cover about 3600 s. The first sample comes once the timestamp exceeds 60000, since
        // lastPeriodicTime starts at 0.
        if (timestamp - lastPeriodicTime > 60000L)
        {
            lastPeriodicTime = timestamp;
            final double average = (float) longitudeFilter.getMeanDegrees();
            periodicFilter.addSample(average);
        }
        this.lastUpdate = System.currentTimeMillis();
    }


    /**
     * Calculates the magnetic correction
     *
     * @param magneticHeading Bearing of the user including magnetic deviation
     * @return The corrected bearing of the user
     */
    public final double correctHeading(final double magneticHeading)
    {
        return GeoFormat.normalizeDegrees(magneticHeading + this.declination);
    }


    /**
     * Snaps the fix to a route calculated by the routing service, if enabled.
     *
     * @param fix current fix
     */
    public final void processFix(final ExtendedLocation fix)
    {
        // Snapping needs an accuracy no larger than NmeaParser.fallbackAccuracy.
        if (snapToRoute && fix.hasAccuracy() && fix.getAccuracy() <= NmeaParser.fallbackAccuracy)
        {
            if (BRouterHelper.checkRoutingAppVersion(AFTrack.getAppContext()))
            {
                // The first qualifying fix only seeds the points, and no route is requested.
                if (previousTrackPoint == null)
                {
                    previousTrackPoint = new TrackPoint();
                    currentTrackPoint = new TrackPoint();
                    currentTrackPoint.setFromLocation(fix);
                    routePoints = new ArrayList<>();
                }
                else
                {
                    currentTrackPoint.setFromLocation(fix);
                    routePoints.clear();
                    routePoints.add(previousTrackPoint);
                    routePoints.add(currentTrackPoint);
                    System.currentTimeMillis();
                    if (routeRequest == null)
                    {
                        final RouteConfig config = new RouteConfig();
                        routeRequest = config;
                        config.profile = null;
                        config.customProfile = null;
                        config.routeName = null;
                        config.routeFlags = 0;
                        config.routeMode = windowSize;
                        config.routeGroup = -1;
                        config.routeIndex = 0;
                        config.format = "json";
                        config.origin = null;
                        config.destination = null;
                        config.waypoints = null;
                        config.useRemote = true;
                        config.extraParams = null;
                    }
                    final ArrayList points = routePoints;
                    final RouteConfig config = routeRequest;
                    // Without the router in routerContext, the service is bound and no route is
                    // computed for this fix.
                    if (!BRouterHelper.checkRoutingAppVersion(RouteManager.appContext))
                    {
                        RouteManager.getRoutingService();
                    }
                    else
                    {
                        final IBRouterService service = RouteManager.getRoutingService();
                        if (service != null)
                        {
                            BRouterHelper.routeAndUpdate(null, points, config, service);
                            if (points.size() != 0)
                            {
                                new ArrayList<>(points);
                            }
                        }
                    }
                    // routePoints still holds at least the two seeded points. Without a routing
                    // result, the last point is the fix itself.
                    if (routePoints.size() > 0)
                    {
                        currentTrackPoint.copyFrom((TrackPoint) StringUtils.getFromEnd(routePoints, 1));
                        Objects.toString(currentTrackPoint);
                        System.currentTimeMillis();
                        setLatitude(currentTrackPoint.latitude);
                        setLongitude(currentTrackPoint.longitude);
                        final double snappedLatitude = currentTrackPoint.latitude;
                        final Location location = this.location;
                        location.setLatitude(snappedLatitude);
                        location.setLongitude(currentTrackPoint.longitude);
                    }
                }
                // The next request starts from this fix's possibly snapped point.
                previousTrackPoint.copyFrom(currentTrackPoint);
            }
            else
            {
                // Snapping stays off until snapToRoute is set again.
                snapToRoute = false;
            }
        }
    }


    /**
     * Resets the motion and position state.
     */
    public final void reset()
    {
        this.systemTime = 0L;
        this.lastUpdate = 0L;
        this.satelliteMap.clear();
        this.seenSatellites.clear();
        this.speed = 0.0;
        this.secondarySpeed = 0.0;
        this.climbRate = 0.0;
        this.bearing = 0.0;
        this.rate = 0.0;
        this.hasRate = false;
        this.horizontalComponent = 0.0;
        this.gpsAltitude = 0.0;
        this.previousAltitude = 0.0;
        this.filteredAltitude = 0.0;
        this.adjustedValue = 0.0;
        this.lastOffsetTime = 0L;
        this.satellites = 0;
        this.satellitesInView = 0;
        this.fixType = 0;
        this.fixQuality = 0;
        this.stableCount = 0;
        this.accuracyMeters = 0.0;
        // Resets a static limit that is shared by every marker.
        NmeaParser.accuracy = 50.0;
        final ExtendedLocation emptyLocation = new ExtendedLocation("gps");
        final ExtendedLocation location = this.location;
        // Clears the location state from a blank "gps" location but keeps the last latitude and
        // longitude.
        location.copyFrom(emptyLocation);
        location.setLatitude(this.latitude);
        location.setLongitude(this.longitude);
        this.declination = 0.0;
        setOffset(0.0);
        this.paused = false;
        pauseFlag = false;
        this.speedTimeline = null;
        this.bearingTimeline = null;
        resetFilters();
    }


    /**
     * Resets the wind state and its filters.
     */
    public final void resetFilters()
    {
        this.lastUpdate = 0L;
        this.lastPeriodicTime = 0L;
        final ExtendedLocation location = this.location;
        // −1 in targetSpeed and projectedSpeed marks "no wind". The static locks are shared by all
        // markers.
        location.targetSpeed = -1.0F;
        this.targetSpeed = -1.0F;
        location.targetBearing = 0.0F;
        this.targetBearing = 0.0F;
        location.satelliteCount = -1.0F;
        this.projectedSpeed = -1.0;
        location.dilution = 0.0F;
        this.projectedBearing = 0.0;
        speedLocked = false;
        bearingLocked = false;
        this.active = false;
        this.lastNoSmoothing = this.noSmoothing;
        this.lastJumpTime = 0L;
        this.jumpFilter.reset();
        this.latitudeFilter.clear();
        this.longitudeFilter.reset();
        this.trailSpeedFilter.clear();
        this.courseFilter.reset();
        this.periodicFilter.reset();
        if (this.trackPoints != null)
        {
            this.trackPoints.clear();
        }
    }


    public final double getGpsAltitude()
    {
        if (AFTrack.isAlarmMuted && inMotion && !paused)
        {
            return speedEstimate;
        }

        return gpsAltitude;
    }


    public final double getBestSpeed()
    {
        // Order of precedence: polar speed if it beats both the threshold and the current speed,
        // then defaultSpeed, manualSpeed, the 15-sample history average, and the current speed.
        // The last fallback returns manualSpeed even when it is at or below the threshold.
        if (RouteManager.keepScreenOn && RouteCalculator.usePolarData)
        {
            final double windKnots = GeoFormat.msToKnots(this.targetSpeed);
            final double polarSpeed = RouteManager.getModelValue(
                windKnots, GeoFormat.wrapDegrees(RouteCalculator.getPolarAngle((float) windKnots))
            );
            if (polarSpeed > speedThreshold && polarSpeed > this.speed)
            {
                return polarSpeed;
            }
        }
        if (RouteManager.keepScreenOn)
        {
            return this.defaultSpeed;
        }
        final double manualSpeed = RouteManager.mapScale;
        if (manualSpeed > speedThreshold)
        {
            return manualSpeed;
        }
        final RollingAverage history = this.speedHistory;
        if (history.getAverage() > speedThreshold)
        {
            return history.getAverage();
        }
        if (this.speed > speedThreshold)
        {
            return this.speed;
        }
        return RouteManager.mapScale;
    }


    public final double getDeclination()
    {
        if (this.declination == 0.0)
        {
            new WorkerThread(this, "Mag-Thread", 1).start();
        }
        return this.declination;
    }


    public final double getFilteredAltitude()
    {
        return this.filteredAltitude;
    }


    public final double getBearing2()
    {
        if (this.speed < speedThreshold)
        {
            return 0.0;
        }
        return this.bearing;
    }


    public final double getLatitude()
    {
        return this.latitude;
    }


    public final double getLongitude()
    {
        return this.longitude;
    }


    /**
     * @param heading true heading in degrees, already corrected for declination
     */
    public final void setHeading(final double heading)
    {
        this.trueBearing = heading;
    }


    public final double getHeading()
    {
        return this.trueBearing;
    }


    /**
     * @return the fixType
     */
    public final int getFixState()
    {
        return this.fixType;
    }


    public final long getTime()
    {
        return this.timestamp;
    }


    public final double getLateralSpeed()
    {
        // A targetSpeed of −1 means no wind target, and the result is then 0.
        if (this.targetSpeed != -1 &&
            (this.speed > speedThreshold || this.secondarySpeed > speedThreshold))
        {
            // secondarySpeed is preferred when it exceeds the threshold. A 60° difference between
            // true wind and bearing halves the speed; cos 60° = 0.5.
            final double currentSpeed = (this.secondarySpeed > speedThreshold) ?
                this.secondarySpeed : this.speed;

            return Math.cos(Math.toRadians(this.projectedBearing - this.bearing)) * currentSpeed;
        }
        return 0.0;
    }


    public final double getVerticalSpeed()
    {
        // Evaluates as (muted and in motion) or paused.
        if (AFTrack.isAlarmMuted && inMotion || paused)
        {
            return sensorVerticalSpeed;
        }
        return verticalSpeed;
    }


    public final int getSatellitesInView()
    {
        return this.satellitesInView;
    }


    public final boolean isPaused()
    {
        // Any positive pendingDistance counts as paused, regardless of pauseFlag.
        return pauseFlag || this.pendingDistance > 0.0;
    }


    /**
     * Sets Accuracy calculated from Horizontal and Vertical.
     *
     * @param accuracy Accuracy of boat marker
     */
    public final void setAccuracyMeters(final double accuracy)
    {
        // Until there is a fix, the first five calls only increment stableCount and discard the
        // value. From the sixth call on, values are always applied, because only reset() clears
        // stableCount.
        if (fixQuality != 0 || stableCount >= 5)
        {
            location.setAccuracy((float) accuracy);
            accuracyMeters = accuracy;

            // A fix is valid when the accuracy is nonzero and no larger than
            // NmeaParser.fallbackAccuracy. fixStatus changes to "no fix" only from "fix", so the
            // initial "none" stays until the first valid fix.
            final boolean hasValidFix = location.getAccuracy() != 0.0f &&
                location.getAccuracy() <= NmeaParser.fallbackAccuracy;
            if (hasValidFix)
            {
                fixQuality = 1;
                if (!fixStatus.equals("fix"))
                {
                    fixStatus = "fix";
                }
            }
            else
            {
                fixQuality = 0;
                if (fixStatus.equals("fix"))
                {
                    fixStatus = "no fix";
                }
            }
        }
        else
        {
            stableCount++;
        }
    }


    /**
     * @param altitude Altitude of the boat marker in meters
     */
    public final void setAltitude(final double altitude)
    {
        this.gpsAltitude = altitude;
        location.setAltitude(altitude);

        if (useAltitudeCheck)
        {
            final double verticalSpeed = getVerticalSpeed();
            final ToneGenerator alarmGen = varioTone;
            // Tones change only while the generator thread exists. Below offset the low tone
            // plays, above gain the high tone plays, and in between both are off and the generator
            // is marked silent.
            if (alarmGen.thread != null)
            {
                if (verticalSpeed < alarmGen.offset)
                {
                    alarmGen.highToneOn = false;
                    alarmGen.lowToneOn = true;
                }
                else if (verticalSpeed > alarmGen.gain)
                {
                    alarmGen.highToneOn = true;
                    alarmGen.lowToneOn = false;
                }
                else
                {
                    alarmGen.highToneOn = false;
                    alarmGen.lowToneOn = false;
                    alarmGen.silent = true;
                    return;
                }
                alarmGen.silent = false;
            }
        }
    }


    /**
     * @param value Offset value, 0 starts a new lookup
     */
    public final void setOffset(final double value)
    {
        // 0 does not store an offset. It starts a lookup for the current position, and
        // altitudeOffset keeps its previous value here. This means an offset of exactly 0 cannot
        // be set through this method.
        if (value == 0.0)
        {
            final double currentLatitude = this.latitude;
            final double currentLongitude = this.longitude;
            new GeoIdThread(this, currentLatitude, currentLongitude).start();
        }
        else
        {
            this.altitudeOffset = value;
        }
    }


    @Override
    public final String toString()
    {
        return new Date(this.timestamp) + " " + (float) this.latitude + " " + (float) this.longitude + " "
            + (float) this.gpsAltitude + " " + (int) this.bearing + "\u00b0 " + (float) this.speed + " "
            + this.provider + " " + this.fixStatus;
    }


    public final void setRate(double rate)
    {
        this.hasRate = true;
        if (this.smoothingEnabled)
        {
            rateFilter.addSample(rate);
            rate = rateFilter.getMeanDegrees();
        }
        this.rate = rate;
        RouteCalculator.positionMarker(this);
    }


    public final void setWaterSpeed(double rate, double accuracy)
    {
        this.hasRate = true;
        if (this.smoothingEnabled)
        {
            rateFilter.addSample(rate);
            this.rate = rateFilter.getMeanDegrees();

            // The second argument ends up as secondarySpeed, which getLateralSpeed prefers when it
            // is above the threshold.
            courseHistory.add(accuracy);
            this.secondarySpeed = this.courseHistory.getAverage();
        }
        else
        {
            this.rate = rate;
            this.secondarySpeed = accuracy;
        }

        RouteCalculator.positionMarker(this);
    }


    public final void setMagneticVariation(final double d)
    {
        this.declination = d;
    }


    /**
     * @param value measured value
     */
    public final void setDepth(double value)
    {
        if (this.smoothingEnabled)
        {
            this.offsetFilter.add(value);
            value = this.offsetFilter.getAverage();
        }
        // The offset is added after smoothing. lastOffsetTime is updated even when the value is
        // not copied to the location.
        this.adjustedValue = value + this.offset;

        this.lastOffsetTime = this.timestamp;

        final float adjusted = (float) this.adjustedValue;
        // A result of 99999.9 is never copied to the location, and depthValid is left as it
        // was.
        if (adjusted != 99999.9F)
        {
            this.location.depth = adjusted;
            this.location.depthValid = true;
        }
    }


    /**
     * @param value       horizontal component
     * @param rateOfClimb rate of climb
     */
    public final void setClimb(final double value, final double rateOfClimb)
    {
        if (this.smoothingEnabled)
        {
            verticalFilter.addSample(value);
            this.horizontalComponent = verticalFilter.getMeanDegrees();
            this.verticalHistory.add(rateOfClimb);
            climbRate = this.verticalHistory.getAverage();
        }
        else
        {
            this.horizontalComponent = value;
            this.climbRate = rateOfClimb;
        }

        Math.atan(this.climbRate / this.speed);
    }


    /**
     * @param altitude altitude in meters
     * @param raw      true if no altitude offset shall be subtracted
     */
    public final void updateAltitude(double altitude, final boolean raw)
    {
        if (paused)
        {
            return;
        }

        // An altitude of exactly 0 is ignored and does not reach the tracker or the filters.
        if (altitude == 0)
        {
            return;
        }

        final GpsSnapshot altitudeVal = this.altitudeTracker;

        if (altitude != 0)
        {
            final long currentTs = this.location.getTime();
            final long previousUpdate = altitudeVal.lastUpdate;
            // Shifts the previous altitude and rate only when the location time has moved forward.
            // Several altitudes within one time step overwrite altitudeVal.altitude without
            // shifting.
            if (currentTs > previousUpdate)
            {
                altitudeVal.lastSeen = previousUpdate;
                altitudeVal.lastUpdate = currentTs;
                altitudeVal.latitude = altitudeVal.altitude;
                altitudeVal.accuracy = altitudeVal.bearing;
            }

            final long lastSeen = altitudeVal.lastSeen;
            long elapsedSeconds = -100000L;
            // If lastSeen still holds −100000, elapsedSeconds stays −100000 and the rate block
            // below is skipped.
            if (lastSeen != -100000L)
            {
                // Whole seconds only. Updates under 1000 ms apart give 0, so no rate or
                // acceleration is computed for them; 1500 ms counts as 1 s.
                elapsedSeconds = (altitudeVal.lastUpdate - lastSeen) / 1000L;
            }

            altitudeVal.altitude = altitude;
            if (elapsedSeconds > 0L)
            {
                final double lastAltitude = altitudeVal.latitude;
                if (lastAltitude != -100000.0)
                {
                    final float delta = (float) (altitude - lastAltitude);
                    final float seconds = elapsedSeconds;
                    altitudeVal.bearing = delta / seconds;
                    final float previousRate = altitudeVal.accuracy;
                    if (previousRate != -100000.0F)
                    {
                        if (elapsedSeconds > 1000L)
                        {
                            // A gap of more than 1000 s stores −100000. Its magnitude is at least
                            // 12, so the check below also restarts the waiting time in that case.
                            altitudeVal.satelliteCount = -100000.0F;
                        }
                        else
                        {
                            // Solves Δ = v0·t + a·t²/2 for a, with previousRate as v0. Example: Δ
                            // 10 m, v0 2 m/s, t 2 s gives (−4 + 10) · 2 / 4 = 3 m/s².
                            altitudeVal.satelliteCount =
                                (-previousRate * seconds + delta) * 2.0F / (elapsedSeconds * elapsedSeconds);
                        }
                    }
                }
            }

            // restart the waiting time on a strong vertical acceleration
            if (Math.abs(altitudeVal.satelliteCount) >= 12.0F)
            {
                altitudeVal.fixTime = altitudeVal.lastUpdate;
            }
        }

        // only update once the waiting time has passed
        if (!((altitudeVal.lastUpdate - altitudeVal.fixTime) / 1000L >= altitudeVal.fixState))
        {
            // Returns while fewer than fixState whole seconds have passed since fixTime. Nothing
            // below runs in that case, including filtering, vertical speed and setAltitude.
            return;
        }

        // subtract offset
        if (this.useAltitudeOffset && !raw)
        {
            altitude -= this.altitudeOffset;
        }

        // apply smoothing if enabled
        this.filteredAltitude = altitude;
        if (this.smoothingEnabled)
        {
            this.altitudeFilter.add(altitude);
            this.filteredAltitude = this.altitudeFilter.getAverage();
        }

        final long currentTimestamp = this.timestamp;
        final long timeDeltaMs = currentTimestamp - this.lastTime;
        final double lastAltitude = this.previousAltitude;
        // A previousAltitude of 0 counts as having no earlier value, so verticalSpeed keeps its
        // old value. The factor 1000 turns metres per millisecond into m/s: 3 m over 1500 ms gives
        // 2 m/s. A zero time delta is replaced by 1 ms.
        if (lastAltitude != 0.0)
        {
            final double change = (this.filteredAltitude - lastAltitude) * 1000.0;
            final double divisor = timeDeltaMs == 0 ? 1L : timeDeltaMs;
            this.verticalSpeed = change / divisor;
        }

        final double current = this.previousAltitude = this.filteredAltitude;
        this.lastTime = currentTimestamp;
        // The altitude is pushed to the location unless the alarm is muted, the marker is in
        // motion and speedEstimate is nonzero.
        if (!AFTrack.isAlarmMuted || !inMotion || speedEstimate == 0.0)
        {
            setAltitude(current);
        }
    }
}
