/*
 * Runs as an Android Service that owns the shared GpsTracker in the static field model and keeps
 * it fed with position, altitude, heading and wind. onCreate builds the model from the last saved
 * position and loads preferences. onStartCommand then starts the source chosen by gpsMode
 * (internal provider, NMEA file, Bluetooth, USB or the gpsd service), the barometer and heading
 * sensors, sensor plugins and optional track logging, and onDestroy releases them and sets model
 * to null. Fixes arrive through onLocationUpdate, external and plugin NMEA data through
 * handleNmeaSentence, and sensor events through onSensorChanged and onPressure. After each update
 * the service feeds its gpsd server and GpsGateService, checks the waypoint, corridor, anchor and
 * wind alarms, and posts message 1000 to uiHandler when one is set. setNotificationType keeps the
 * service in the foreground, and a watchdog handler and AlarmManager intents restart it while
 * logging or the anchor alarm should keep running.
 */
package de.dortetia.aftrack.gps;

import util.SensorUtils;
import util.StringUtils;

import btools.router.s_2;

import app.ui.CrashExitHandler;
import app.ui.MessageCallback;
import app.ui.PeriodicTask;
import app.ui.SensorServiceConnection;

import app.track.ExtendedLocation;
import app.track.GpsTracker;
import app.track.PressureSensorReader;
import app.track.RouteCalculator;
import app.track.RouteManager;
import app.track.TileRange;
import app.track.EventReceiver;
import app.track.SmsReceiver;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.Waypoint;
import app.track.WaypointManager;

import app.ui2.PermissionHelper;

import logging.LogTimerTask;

import app.gps.BluetoothGpsConnection;
import app.gps.GpsBinder;
import app.gps.InternalGnssContainer;
import app.gps.GpsServiceTask;
import app.gps.GpsLocationProvider;
import app.gps.InternalGpsContainer;
import app.gps.AbstractLocationProvider;
import app.gps.NmeaFileLoader;
import app.gps.NmeaParser;
import app.gps.NoopCallback;
import app.gps.TrackLogger;
import app.gps.GpsSnapshot;
import app.gps.TrackingHost;
import app.gps.UsbEventReceiver;
import app.gps.WatchdogCallback;

import app.settings.EditorApplyHelper;

import usb.ConfigHolder;
import app.brivomex.SerialConfig;
import app.brivomex.BrivoMexController;

import app.log.GeoFormat;
import app.log.GeoPoint;
import app.log.KalmanFilter;
import app.log.Log2;
import app.log.NotificationHelper;

import app.gps2.GpsNmeaServer;

import app.receivers.ReceiverRegistry;

import app.normevo.AppUtils;

import app.handlers.TaskHandler;

import app.files.FileUtils;

import weather.StationInfo;
import weather.WeatherState;
import app.tile.PlatformCompat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Surface;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.AnchorAlarmService;
import de.dortetia.aftrack.CorridorRoutingAlarmService;
import de.dortetia.aftrack.WaypointAlarmService;
import de.dortetia.aftrack.WindAlarmService;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.util.online.gpsgate.GpsGateService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Background GPS service for location acquisition, handling,
 * logging and filtering
 */
public class GPSService extends Service
        implements TrackingHost, SensorEventListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Comma-split fields of the latest sentence seen by handleNmeaSentence; shared by all
     * instances and overwritten by every data sentence from source 1 and every wind sentence from
     * source 2.
     */
    public static String[] nmeaFields;
    /**
     * USB serial reader started by startUsbReader; while it is non-null startUsbReader returns at
     * once, and stopAllSources and onDestroy stop it and set it back to null.
     */
    public static BrivoMexController usbReader;
    /**
     * Own MMSI as text from the own_ais_mmsi preference, "0" when unset; reloaded by every
     * loadPreferences and set to null in onDestroy.
     */
    public static String ownMmsi;
    /**
     * Watchdog handler built by scheduleRestartAlarm around a WatchdogCallback; each call replaces
     * it and posts message 1000 after 15 s, and onDestroy removes all its pending messages.
     */
    public static Handler restartHandler;
    /**
     * Extra key put as true on the open intent and on the Stop intent of every notification built
     * in setNotificationType; its value is the app id with a fixed suffix.
     */
    public static final String startedFromNotification = StringUtils.concat(new StringBuilder(), AFTrack.appId, ".started_from_notification");
    /**
     * Extra key under which the Stop action passes its notification id; onStartCommand reads it
     * and only acts on it while logging is enabled.
     */
    public static final String stopFromNotification = StringUtils.concat(new StringBuilder(), AFTrack.appId, ".started_from_notification_to_stop");
    /**
     * Tracker shared with the UI, the readers and the plugins; onCreate creates it when absent and
     * onDestroy sets it to null. Most methods here dereference it without a check, so they must
     * only run between those two calls, and every reader started in startLocationSource receives
     * this same instance.
     */
    public static GpsTracker model = null;
    /**
     * Handler of the visible UI; every message in this class is posted only while it is non-null.
     * onCreate and onDestroy reset it to null, so the UI must set it again after the service is
     * created.
     */
    public static Handler uiHandler = null;
    /**
     * Interval in ms used on restarts: loadPreferences sets it to gps_time_bgseconds × 1000, so
     * "5" gives 5000 and text that is not a number keeps 1 s.
     */
    public static long bgIntervalMs = 1000L;
    /**
     * Minimum distance in metres used on restarts; the field starts at 3, but loadPreferences
     * replaces it with gps_time_bgdistance, or 5 when that text is not a number.
     */
    public static float bgMinDistance = 3.0F;
    /**
     * Current sample interval in ms, set by setSampleRate and on restart; startLocationSource also
     * derives the model timer period from it, raised to at least 1000.
     */
    public static long sampleIntervalMs = 500L;
    /**
     * Current minimum distance in metres, handed to the internal provider together with
     * sampleIntervalMs.
     */
    public static float sampleDistance = 0.0F;
    /**
     * True for gpsMode 2; while it is set onLocationUpdate does not copy a delivered Location into
     * the model. onGpsModeChanged clears it and startLocationSource sets it again from the mode.
     */
    public static boolean internalContinuous = false;
    /**
     * NMEA logging flag from preferences, handed to the Bluetooth reader and the gpsd service when
     * they start; changing the setting restarts the source so they pick it up.
     */
    public static boolean nmeaLog = false;
    /**
     * Anchor alarm switch, written by setAnchor and loadPreferences; onLocationUpdate only calls
     * checkAnchorAlarm while it is true.
     */
    public static boolean anchorAlarmOn = false;
    /**
     * When true and anchorWaypoint is loaded, the anchor distance is measured to that waypoint
     * instead of to anchorLocation.
     */
    public static boolean anchorUsesWaypoint = false;
    /**
     * Waypoint loaded by setAnchor from the anchorwptid preference; null outside waypoint mode and
     * after disabling.
     */
    public static Waypoint anchorWaypoint = null;
    /**
     * Anchor position copied from the caller's Location by setAnchor; onDestroy sets it to null
     * and setAnchor recreates it on the next enable.
     */
    public static Location anchorLocation = new Location("Anchor");
    /**
     * Alarm radius in whole metres from the anchor-area preference; checkAnchorAlarm compares it
     * with the truncated distance.
     */
    public static int anchorRadius = 50;
    /**
     * Set once the anchor alarm has been scheduled, so later fixes outside the radius do not
     * schedule it again; cleared when back inside or by setAnchor.
     */
    public static boolean anchorAlarmRinging = false;
    /**
     * Wind alarm switch from the windalarm preference; checkWindAlarm turns it and the preference
     * off when the wind comes from settings or the model has no wind bearing.
     */
    public static boolean windAlarmOn = false;
    /**
     * Guards the wind alarm service against repeated starts, as anchorAlarmRinging does for the
     * anchor.
     */
    public static boolean windAlarmRinging = false;
    /**
     * Wind alarm limit in whole knots; the truncated wind speed must exceed it to ring.
     */
    public static int windAlarmThreshold = 20;
    /**
     * Constant true, so registerSensors always looks up the accelerometer and magnetic sensors,
     * and the orientation sensor when the compass flags allow it.
     */
    public static final boolean debugSensors = true;
    /**
     * True while the wind comes from the fixed true-wind preferences; set and cleared by
     * loadPreferences.
     */
    public static boolean gotoMode = false;
    // sea level pressure in hPa
    public static float seaLevelPressure = 1013.25F;
    /**
     * True while the built-in barometer listener is registered; each place in this class that
     * changes it also sets AFTrack.pressureAvailable to match.
     */
    public static boolean pressureSensorActive = false;
    /**
     * From gpsmixedmode: when set, startLocationSource also starts the internal provider for any
     * gpsMode other than 0, alongside the external source of that mode.
     */
    public static boolean mixedMode = false;
    /**
     * From useasgpsd; onLocationUpdate only feeds gpsdServer while this is true.
     */
    public static boolean gpsdEnabled = false;
    /**
     * Keeps the heading sensors registered while the activity is in the background (AFTrack.setActive).
     */
    public static boolean keepSensors = false;

    /**
     * Pressure altitude reader created in onCreate; only the altpressurestart branch of
     * onSharedPreferenceChanged reads or changes it.
     */
    public PressureSensorReader pressureAltitude;
    /**
     * True once startForeground has run from setNotificationType; onDestroy then cancels
     * notification 1 and resets the notification fields.
     */
    public boolean notificationShown;
    /**
     * Connections to bound sensor plugins; onStartCommand unbinds the old list before binding anew
     * and onDestroy unbinds them all.
     */
    public ArrayList pluginConnections;
    /**
     * Local gpsd-style server created by loadPreferences when useasgpsd is on; onLocationUpdate
     * writes each fix and the satellite list into it.
     */
    public GpsNmeaServer gpsdServer;
    /**
     * Last values from the gravity sensor, the smoothed accelerometer or the orientation sensor;
     * those three branches of onSensorChanged share this one array.
     */
    public float[] accelValues;
    /**
     * Low-pass filtered magnetic field; a rotation matrix is only built once both this and
     * accelValues exist.
     */
    public float[] magnetValues;
    /**
     * Copy of the last three gyroscope axes.
     */
    public float[] gyroValues;
    /**
     * Copy of the last rotation vector; its length follows the first event received.
     */
    public float[] rotationVector;
    /**
     * Internal provider started for modes 1 and 2 or in mixed mode; stopAllSources stops it and
     * sets it to null.
     */
    public AbstractLocationProvider locationProvider;
    /**
     * Receiver for the wind broadcasts, registered only when the wind package can be resolved;
     * onStartCommand replaces it and onDestroy unregisters it.
     */
    public UsbEventReceiver windReceiver;
    /**
     * One-second GpsServiceTask timer of kind 1; created by the first onLocationUpdate or by
     * startLocationSource, cancelled by stopAllSources.
     */
    public Timer updateTimer;
    /**
     * Last notification built by setNotificationType.
     */
    public Notification notification;
    /**
     * Logging state as of the last onStartCommand; onUnbind uses it to keep the logging
     * notification when the UI unbinds.
     */
    public boolean loggingWasOn;
    /**
     * Re-entry guard for startLocationSource; stopAllSources and onStartCommand clear it.
     */
    public boolean startInProgress;
    /**
     * Fetched on demand by startLocationSource to check that the GPS provider is enabled;
     * stopAllSources drops it.
     */
    public LocationManager locationManager;
    /**
     * Created in onCreate; onDestroy unregisters SmsReceiver.receiver through its context and
     * drops it.
     */
    public SmsReceiver statusHelper;
    /**
     * Receiver for USB attach and detach broadcasts, registered by startUsbReader.
     */
    public UsbEventReceiver usbReceiver;
    /**
     * Ten-second retry timer started by startUsbReader when no USB device is attached.
     */
    public Timer usbTimer;
    public BluetoothGpsConnection btReader;
    /**
     * Bluetooth address from the gpsbtdevice preference; mode 3 only creates a reader when it is
     * non-empty.
     */
    public String btDeviceAddress;
    /**
     * Path of the NMEA file for mode 6; startLocationSource sets it to "" after each start, so it
     * must be set again before the next start in that mode.
     */
    public String filePath;
    /**
     * Loader for mode 6; it is stopped by clearing its started flag.
     */
    public NmeaFileLoader fileReader;
    // measured pressure in hPa
    public float pressure;
    public SensorManager sensorManager;
    /**
     * Active track logger; startLogging replaces it and stopNotification stops it.
     */
    public TrackLogger trackLogger = null;
    /**
     * Binder returned by every onBind, created together with this service.
     */
    public final GpsBinder binder = new GpsBinder(this);
    /**
     * Time of the last onLocationUpdate in ms; while it is 0 the next onLocationUpdate starts
     * updateTimer.
     */
    public long lastUpdateTime;
    /** Time of the last fix handed on to GpsGateService. */
    public long gpsGateFixTime;
    /**
     * Blocks startLogging; loadPreferences sets it when the SMS log mode is 1 and does not clear
     * it for other modes.
     */
    public boolean loggingBlocked;
    /**
     * Logging switch from the recording preference; decides whether notification 1 comes back when
     * another notification ends.
     */
    public boolean loggingEnabled;
    /**
     * Source selector: startLocationSource starts the internal provider for 1 and 2, Bluetooth for
     * 3, USB for 4, the gpsd service for 5 and the NMEA file for 6, while 0 and 7 reach its Off
     * branch; 7 also sets AFTrack.noGpsMode.
     */
    public int gpsMode;
    /**
     * usemockprovider preference; decides whether a NoopCallback mock is created together with a
     * source.
     */
    public boolean useMockProvider;
    public NoopCallback mockProvider;
    /**
     * Built-in barometer, looked up in each full onStartCommand; null when the device has none.
     */
    public Sensor pressureSensor;
    /**
     * Found by registerSensors; once non-null, later registerSensors calls return early.
     */
    public Sensor accelSensor;
    public Sensor magnetSensor;
    /**
     * Orientation sensor, used only when the compass is on and the rotation vector is not
     * preferred.
     */
    public Sensor orientationSensor;
    /**
     * Set by the first rotation vector event; from then on accelerometer and magnetic events are
     * ignored.
     */
    public boolean rotationVectorActive;
    /**
     * Time of the last throttled step in onPressure; UI refreshes and weather checks from there
     * run at most every 500 ms.
     */
    public long lastPressureUpdate;
    /**
     * pressureuse preference; while false onPressure only stores the reading.
     */
    public boolean pressureCorrectionOn;
    /**
     * onlinepressureref preference; lets onPressure request weather for referencePoint, and
     * loadPreferences sets the wind mode to 2 when it is on.
     */
    public boolean onlinePressureRef;
    /**
     * Position for weather requests, taken once from the map settings and kept afterwards.
     */
    public GeoPoint referencePoint;
    /**
     * Set at the end of each onStartCommand; a later restart intent then only refreshes the
     * notification and the watchdog.
     */
    public boolean serviceStarted;
    /**
     * Port for gpsdServer, 2947 unless useasgpsd_port holds a valid number.
     */
    public int gpsdPort;
    /**
     * Set by the first gravity event; afterwards raw accelerometer events are dropped.
     */
    public boolean hasGravitySensor;
    /**
     * Id of the notification last shown, 0 when none; setRouting checks it for 12.
     */
    public int notificationType;
    // counter for skipping some of the sensor events
    public int sensorCounter;
    /**
     * Last published heading in whole degrees; -1 at start so the first reading always differs and
     * is published.
     */
    public int headingDegrees;

    /**
     * Criteria for a fine fix with altitude, bearing and speed, allowing cost and high power use.
     */
    public static Criteria createCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(true);
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        return criteria;
    }

    /**
     * Reduces a pressure measured at the given altitude to sea level.
     */
    public static float seaLevelFromAltitude(double altitude, double currentPressure) {
        // Inverts the barometric height formula, p0 = p / (1 − h/44330)^5.255. At 0 m the result
        // equals the measured pressure; at 443.3 m the divisor is 0.99^5.255 ≈ 0.9486, so 960 hPa
        // gives about 1012 hPa.
        return (float) (currentPressure / Math.pow(1.0 - altitude / 44330.0, 5.255));
    }

    /**
     * Reports recording when the altitude tracker has run for at least fixState whole seconds:
     * with lastUpdate − fixTime = 5400 ms the integer division gives 5, which passes a fixState of
     * 5. Needs model to be set.
     */
    @Override
    public final boolean isRecording() {
        GpsSnapshot altTracker = model.altitudeTracker;
        return altTracker != null && (altTracker.lastUpdate - altTracker.fixTime) / 1000L >= altTracker.fixState;
    }

    @Override
    public final int getProviderType() {
        GpsTracker tracker = GPSService.model;
        // 0 when no model exists, otherwise the model's fix quality.
        return tracker == null ? 0 : tracker.fixQuality;
    }

    @Override
    public final ExtendedLocation getSession() {
        // Returns the model's live location object itself; needs model to be set.
        return model.location;
    }

    /**
     * Updates heading with orientation values.
     */
    public final void updateHeading(float[] values) {
        // The screen rotation is added to the azimuth so that the heading refers to the top of the
        // screen in every orientation.
        int displayRotation = AFTrack.getDisplayRotation();

        float mapOrientationAngle = 0.0f;
        switch (displayRotation) {
            case Surface.ROTATION_90:
                mapOrientationAngle = 90.0f;
                break;
            case Surface.ROTATION_180:
                mapOrientationAngle = 180.0f;
                break;
            case Surface.ROTATION_270:
                mapOrientationAngle = 270.0f;
        }

        // values[0] is the azimuth in radians, as written by SensorManager.getOrientation or by
        // the orientation-sensor conversion.
        float profHeading = (float) Math.toDegrees(values[0]);
        double heading = (double) AFTrack.smoothHeading(profHeading + mapOrientationAngle);
        // Folds the smoothed sum back into 0–360: −10 becomes 350 and 370 becomes 10.
        heading = (heading + 360) % 360;
        double pitch = Math.toDegrees(values[1]);
        double roll = Math.toDegrees(values[2]);

        // Only a change in whole degrees is published: 123.2 and 123.8 both truncate to 123, so
        // the second call returns without touching the model or the UI.
        if (headingDegrees == (int) heading) {
            return;
        }
        headingDegrees = (int) heading;
        model.setMagneticBearing(heading);

        if (uiHandler != null) {
            // Message 1009 tells the UI that a new magnetic bearing is in the model.
            Message.obtain(uiHandler, 1009).sendToTarget();
        }
    }

    /**
     * In waypoint mode the distance is measured from the current model location to the waypoint; otherwise
     * from anchorLocation to the current model location. It is truncated to whole metres and must
     * strictly exceed anchorRadius. With a radius of 50, 50.9 m does not ring.
     */
    public final void checkAnchorAlarm() {
        // Waypoint mode needs both the flag and a loaded waypoint; with no waypoint the fixed
        // anchorLocation is used.
        if (anchorAlarmOn) {
            int distance;
            if (anchorUsesWaypoint && anchorWaypoint != null) {
                distance = (int) TrackManager.distanceBetween(model.location, anchorWaypoint.toRoutePoint());
            } else {
                distance = (int) (anchorLocation.distanceTo(model.location));
            }
            if (distance > anchorRadius) {
                if (!anchorAlarmRinging) {
                    // The alarm service is not started directly but through an exact RTC_WAKEUP
                    // alarm 1 ms ahead, with a one-shot immutable PendingIntent; from API 23
                    // PermissionHelper schedules it.
                    Intent alarmIntent = new Intent(this, AnchorAlarmService.class);
                    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    if (ringtoneUri == null) {
                        // Falls back to the default ringtone when no default alarm sound is set.
                        ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    }
                    alarmIntent.putExtra("Ringtone", ringtoneUri);
                    alarmIntent.putExtra("vibrationPatern", new long[]{1000L, 1000L, 1000L, 1000L, 1000L});
                    int sdk = Build.VERSION.SDK_INT;
                    alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                    AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    long timeHere = System.currentTimeMillis() + 1L;
                    if (sdk >= 23) {
                        PermissionHelper.setExactAlarm(am, timeHere, pendingIntent);
                    } else {
                        am.setExact(AlarmManager.RTC_WAKEUP, timeHere, pendingIntent);
                    }
                    // Marking it ringing here keeps the following out-of-radius fixes from
                    // scheduling further alarms.
                    anchorAlarmRinging = true;
                }
            } else if (anchorAlarmRinging) {
                // Back inside the radius the alarm service is stopped, while the anchor alarm
                // itself stays enabled.
                anchorAlarmRinging = false;
                stopService(new Intent(getApplicationContext(), AnchorAlarmService.class));
            }
        }
    }

    public final void checkWindAlarm() {
        // The alarm is only evaluated when the model has a wind bearing and the wind is not taken
        // from the fixed preferences; in every other case the alarm is switched off and windalarm
        // is saved as false, so the next loadPreferences does not turn it on again.
        if (model.hasBearing && !GPSPrefs.isWindUse(getApplicationContext())) {
            if (windAlarmOn) {
                // projectedSpeed is converted from m/s to knots and truncated: with a threshold of
                // 20, 20.9 kn gives 20 and does not ring, while 21.0 kn does.
                if ((int) GeoFormat.msToKnots(model.projectedSpeed) > windAlarmThreshold) {
                    if (!windAlarmRinging) {
                        // The flag is set before the service starts, so the next update above the
                        // limit does not start it again.
                        windAlarmRinging = true;
                        startService(new Intent(getApplicationContext(), WindAlarmService.class).putExtra("Ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)).putExtra("vibrationPatern", new long[]{1000L, 1000L, 1000L, 1000L, 1000L}));
                    }
                } else if (windAlarmRinging) {
                    // Below the limit again the wind alarm service is stopped, while the alarm
                    // stays enabled.
                    windAlarmRinging = false;
                    stopService(new Intent(getApplicationContext(), WindAlarmService.class));
                }
            }
        } else {
            windAlarmOn = false;
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
            edit.putBoolean("windalarm", false);
            EditorApplyHelper.applyOrCommit(edit);
        }
    }

    public final void startMockProvider() {
        // Each call replaces the previous mock with a new NoopCallback; it is stopped elsewhere by
        // setting the field to null.
        mockProvider = new NoopCallback();
    }

    public final void registerSensors() {
        // The manager is stored on every call, but once an accelerometer has been found the rest
        // is skipped, so requestUpdate and onStartCommand can call this repeatedly without
        // registering again.
        SensorManager manager = sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (accelSensor != null) {
            return;
        }
        if (debugSensors) {
            accelSensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (accelSensor != null) {
            sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (debugSensors) {
            magnetSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
        if (magnetSensor != null) {
            sensorManager.registerListener(this, magnetSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // The orientation sensor is only used when the compass is on and the rotation vector is
        // not preferred.
        if (debugSensors && MainTabActivity.compassUse && !MainTabActivity.rotationVectorPreferred) {
            orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            if (orientationSensor != null) {
                sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    public final void scheduleRestartAlarm() {
        // The action, extra and package match what onStartCommand checks to recognise a restart;
        // the same action, component and package with request code 1 are what onDestroy uses to
        // cancel the PendingIntent.
        Intent restartIntent = new Intent("ALARM_RESTART_SERVICE_DIED", null, getApplicationContext(), GPSService.class);
        restartIntent.setAction("ALARM_RESTART_SERVICE_DIED");
        restartIntent.putExtra("ALARM_RESTART_SERVICE_DIED", true);
        restartIntent.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // WatchdogCallback gets the restart intent, the AlarmManager and the PendingIntent, so it
        // can schedule the restart when its message arrives.
        restartHandler = new Handler(new WatchdogCallback(this, restartIntent, alarmService, restartServicePI));
        // The watchdog first runs 15 s after scheduling.
        restartHandler.sendEmptyMessageDelayed(1000, 15000L);
    }

    public final void loadPreferences() {
        // Returns without reading anything when no model exists, which is why onCreate calls it
        // only after creating one.
        GpsTracker tracker = GPSService.model;
        if (tracker == null) {
            return;
        }
        Context context = getApplicationContext();
        tracker.smoothingEnabled = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("filteruse", true);
        model.useAltitudeOffset = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("altcorrect", true);
        model.setOffset(GPSPrefs.getAltCorrection(getApplicationContext()));
        GpsTracker.speedThreshold = GPSPrefs.getMinSpeed(getApplicationContext());
        GPSPrefs.loadMinDist(getApplicationContext());
        model.firstFix = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("usegpsdirection", true);
        android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("filterdepthuse", true);
        android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("depthcorrect", true);
        String setting = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("depthcorrecttion", "0");
        // An empty depth correction text counts as 0.0, and any other text that is not a number
        // leaves the offset at 0.
        if (setting.equalsIgnoreCase("")) {
            setting = "0.0";
        }
        float depthOffset = 0.0F;
        try {
            depthOffset = Float.parseFloat(setting);
        } catch (NumberFormatException e) {}
        // model.offset receives the parsed depth correction, e.g. "1.5" gives 1.5 and "abc" gives
        // 0.
        model.offset = depthOffset;
        // foreground logging interval
        setting = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("gps_time_seconds", "0");
        try {
            Integer.parseInt(setting);
        } catch (NumberFormatException e) {}
        // background logging interval
        setting = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("gps_time_bgseconds", "1");
        int interval = 1;
        try {
            interval = Integer.parseInt(setting);
        } catch (NumberFormatException e) {}
        // The background interval is only stored here; sampleIntervalMs takes it over on a restart
        // in onStartCommand.
        bgIntervalMs = interval * 1000L;
        // foreground logging distance
        setting = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("gps_time_distance", "0");
        try {
            Float.parseFloat(setting);
        } catch (NumberFormatException e) {}
        // background logging distance
        setting = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("gps_time_bgdistance", "5.0");
        float distance = 5.0F;
        try {
            distance = Float.parseFloat(setting);
        } catch (NumberFormatException e) {}
        // Taken over into sampleDistance only on a restart in onStartCommand.
        bgMinDistance = distance;
        nmeaLog = GPSPrefs.isNmeaLog(getApplicationContext());
        android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("nmeaonlyuse", false);
        loggingEnabled = FileUtils.isRecording(getApplicationContext());
        // SMS log mode 1 blocks startLogging for the lifetime of this instance.
        if (GPSPrefs.getSmsLogMode(getApplicationContext()) == 1) {
            loggingBlocked = true;
        }
        anchorAlarmOn = FileUtils.isAnchorEnabled(getApplicationContext());
        anchorRadius = GPSPrefs.getAnchorArea(getApplicationContext());
        windAlarmOn = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("windalarm", false);
        windAlarmThreshold = GPSPrefs.getWindAlarmSpeed(getApplicationContext());
        // Mode 7 switches AFTrack.noGpsMode on and every other mode switches it off; the source is
        // not restarted here, onSharedPreferenceChanged does that for the gpsmode key.
        if ((gpsMode = GPSPrefs.getGpsMode(getApplicationContext())) == 7) {
            AFTrack.noGpsMode = true;
        } else {
            AFTrack.noGpsMode = false;
        }
        btDeviceAddress = GPSPrefs.getGpsBtDevice(getApplicationContext());
        useMockProvider = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("usemockprovider", false);
        onlinePressureRef = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("onlinepressureref", false);
        mixedMode = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("gpsmixedmode", false);
        // The stored sea level pressure is only taken over while logging is enabled; otherwise the
        // value in memory stays, and while it is still 1013.25 onPressure may calibrate it from
        // GPS.
        if (loggingEnabled) {
            seaLevelPressure = (float) GPSPrefs.getAltPressureCorrection(getApplicationContext());
        }
        if (onlinePressureRef) {
            // Online pressure reference switches the wind mode to 2.
            FileUtils.setWindMode(getApplicationContext(), 2);
        }
        // A server is created only when the option is on and none runs yet, so a reload keeps the
        // running server and its port; a new port takes effect only after the option is switched
        // off and on.
        if ((gpsdEnabled = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("useasgpsd", false)) && gpsdServer == null) {
            try {
                gpsdPort = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext())
                        .getString("useasgpsd_port", "2947"));
            } catch (NumberFormatException e) {
                gpsdPort = 2947;
            }
            gpsdServer = new GpsNmeaServer(gpsdPort, GPSService.model);
            gpsdServer.start();
        } else if (!gpsdEnabled) {
            if (gpsdServer != null) {
                gpsdServer.stopServer();
            }
            gpsdServer = null;
        }
        // With wind from settings, the stored true wind speed (m/s, converted to knots) and
        // direction are applied without smoothing, and the flags for measured true and apparent
        // wind are cleared.
        if (GPSPrefs.isWindUse(getApplicationContext())) {
            model.noSmoothing = true;
            double value = GPSPrefs.getTrueWindSpeed(getApplicationContext());
            model.setWind(GeoFormat.msToKnots(value), GPSPrefs.getTrueWindDir(getApplicationContext()), false);
            model.hasBearing = true;
            gotoMode = true;
            GpsTracker.hasTrueWind = false;
            GpsTracker.hasApparentWind = false;
        } else {
            model.noSmoothing = false;
            gotoMode = false;
        }
        model.useCompass = GPSPrefs.isCompassUse(getApplicationContext());
        ownMmsi = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("own_ais_mmsi", "0");
        // Accuracy used by the NMEA parser when a sentence carries none, 50 by default.
        NmeaParser.fallbackAccuracy = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getInt("minimalaccuracy", 50);
        // Route snapping, window size 4 and the route request are reset on every reload.
        model.snapToRoute = false;
        model.windowSize = 4;
        model.routeRequest = null;
    }

    /**
     * Handles data delivered by sensor plugins: source 1 is an external
     * GPS/barometer device, source 2 delivers NMEA sentences (wind and others).
     * State 4 carries data, state -1 signals a disconnect.
     */
    public final void handleNmeaSentence(int source, int state, String sentence) {
        // Everything is ignored while no model exists. Every handled case except an empty RMC
        // latitude and the data paths that return early ends in onLocationUpdate(null).
        GpsTracker tracker = GPSService.model;
        // Returns before any parsing when no model exists.
        if (tracker == null) {
            return;
        }
        if (source == 1 && state != -1) {
            if (state == 4) {
                nmeaFields = sentence.split(",");
                // For $WIMDA with unit B in field 4, field 3 is the pressure: values under 2 are
                // taken as bar and multiplied by 1000, larger ones as pascal and divided by 100,
                // so 1.013 and 101325 give 1013 and 1013.25 hPa. A zero reading is not passed on.
                if (nmeaFields[0].equals("$WIMDA") && nmeaFields[4].equals("B")) {
                    double barometric = NmeaParser.parseDouble(nmeaFields[3]);
                    if (barometric != 0.0) {
                        // bar and pascal are both converted to hPa
                        onPressure(barometric < 2.0 ? (float) barometric * 1000.0F : (float) barometric / 100.0F);
                    }
                    NmeaParser.parseDouble(nmeaFields[5]);
                    // Field 9 is stored as the model's sensor vertical speed.
                    double value = NmeaParser.parseDouble(nmeaFields[9]);
                    GPSService.model.sensorVerticalSpeed = value;
                } else if (nmeaFields[0].equals("$GPGGA")) {
                    // A GGA supplies the position only when gpsMode is 0, where no own source is
                    // started, and its latitude field does not start with "00"; otherwise only its
                    // altitude from field 9 is taken.
                    if (gpsMode == 0 && !nmeaFields[2].startsWith("00")) {
                        GpsTracker external = GPSService.model;
                        // paused marks that an external sensor supplies data: onPressure stops
                        // processing the built-in barometer while it is set, and the disconnect
                        // case below clears it.
                        external.paused = true;
                        external.inMotion = false;
                        external.fixStatus = "fix";
                        external.fixQuality = 1;
                        external.provider = "SensBox";
                        external.firstFix = false;
                        // The time-of-day field is combined with the current clock to form the
                        // model timestamp.
                        long time = NmeaParser.parseTime(System.currentTimeMillis(), nmeaFields[1]);
                        GPSService.model.setTimestamp(time);
                        GPSService.model.setFixState(NmeaParser.parseFixStatus(GPSService.model, nmeaFields[6], nmeaFields[0]));
                        GPSService.model.setLatitude(NmeaParser.parseCoordinate(nmeaFields[2], nmeaFields[3]));
                        GPSService.model.setLongitude(NmeaParser.parseCoordinate(nmeaFields[4], nmeaFields[5]));
                        GPSService.model.setSatelliteCount(NmeaParser.parseInt(nmeaFields[7]));
                        GPSService.model.setHdop(NmeaParser.parseDouble(nmeaFields[8]) / 6.0);
                        GPSService.model.setAltitude(NmeaParser.parseDouble(nmeaFields[9]));
                        GPSService.model.setOffset(NmeaParser.parseDouble(nmeaFields[11]));
                    } else {
                        GpsTracker external = GPSService.model;
                        external.paused = true;
                        external.inMotion = false;
                        external.setAltitude(NmeaParser.parseDouble(nmeaFields[9]));
                    }
                } else if (nmeaFields[0].equals("$GPRMC")) {
                    // RMC follows the same rule, with the latitude in field 3.
                    if (gpsMode == 0 && !nmeaFields[3].startsWith("00")) {
                        GpsTracker external = GPSService.model;
                        external.paused = true;
                        external.inMotion = false;
                        external.fixStatus = "fix";
                        external.fixQuality = 1;
                        external.provider = "SensBox";
                        external.firstFix = false;
                        // The time of day from field 1 is set before the empty-latitude check, so
                        // a void RMC still advances the model's time.
                        external.setTimestamp(NmeaParser.parseTime(external.timestamp, nmeaFields[1]));
                        if (nmeaFields[3].equals("")) {
                            return;
                        }
                        // Field 9 adds the date to the timestamp, and field 2 is the status passed
                        // to parseFixStatus.
                        GPSService.model.setTimestamp(NmeaParser.parseDate(GPSService.model.timestamp, nmeaFields[9]));
                        GPSService.model.setFixState(NmeaParser.parseFixStatus(GPSService.model, nmeaFields[2], nmeaFields[0]));
                        // Speed and course are only taken once a satellite count above 0 is known,
                        // which a preceding GGA sets.
                        if (GPSService.model.satellites > 0) {
                            GPSService.model.setSpeed(NmeaParser.parseDouble(nmeaFields[7]));
                            GPSService.model.setBearing(NmeaParser.parseDouble(nmeaFields[8]));
                        }
                        GPSService.model.setLatitude(NmeaParser.parseCoordinate(nmeaFields[3], nmeaFields[4]));
                        GPSService.model.setLongitude(NmeaParser.parseCoordinate(nmeaFields[5], nmeaFields[6]));
                    } else {
                        GpsTracker external = GPSService.model;
                        external.paused = true;
                        external.inMotion = false;
                    }
                }
            }
        } else if (source == 2 && state == 4) {
            // Source 2 sentences other than MWV go to the general NMEA parser, and the UI work
            // only follows when it reports a change; parse errors are logged and dropped.
            if (!sentence.contains("STMWV") && !sentence.contains("CUMWV") && !sentence.contains("CCMWV")) {
                try {
                    if (NmeaParser.parseNmea(sentence, GPSService.model, false)) {
                        onLocationUpdate(null);
                    }
                } catch (Exception e) {
                    Log2.logException("GPSService", "Exception.", e);
                }
                return;
            }
            // With wind disabled, MWV sentences are dropped without a UI update.
            if (AFTrack.windDisabled) {
                return;
            }
            // MWV fields: 1 angle, 2 reference (R or T), 3 speed, 4 unit, 5 status.
            String[] fields = nmeaFields = sentence.split(",");
            double windAngle;
            double speed;
            try {
                // Angle and speed must parse; otherwise the sentence is logged and dropped without
                // a UI update.
                windAngle = Double.parseDouble(fields[1]);
                speed = Double.parseDouble(nmeaFields[3]);
            } catch (Exception e) {
                Log2.logException("GPSService", "Exception.", e);
                return;
            }
            // Speeds are normalised to knots: K is converted from km/h, M from m/s, and any other
            // unit is taken as knots already.
            if (nmeaFields[4].equals("K")) {
                speed = GeoFormat.kmhToKnots(speed);
            }
            double windSpeed = nmeaFields[4].equals("M") ? GeoFormat.msToKnots(speed) : speed;
            // A valid true-wind sentence is stored as it is and flagged as true wind.
            if (nmeaFields[5].startsWith("A") && nmeaFields[2].equals("T")) {
                GpsTracker wind = GPSService.model;
                wind.hasBearing = true;
                GpsTracker.hasTrueWind = true;
                wind.setWind(windSpeed, windAngle, false);
                onLocationUpdate(null);
                return;
            }
            // Invalid sentences and those with another reference only refresh the UI.
            if (!nmeaFields[5].startsWith("A") || !nmeaFields[2].equals("R")) {
                onLocationUpdate(null);
                return;
            }
            // relative wind angle is turned into a direction
            double direction = windAngle - (GPSService.model.getBearing2() - GPSService.model.getDeclination());
            // Relative angle 30° with bearing 100° and declination 0 gives −70, which is wrapped
            // to 290; one correction step is applied on each side.
            if (direction > 360.0) {
                direction -= 360.0;
            }
            if (direction < 0.0) {
                direction += 360.0;
            }
            GpsTracker wind = GPSService.model;
            wind.hasBearing = true;
            // A valid relative sentence marks the wind as apparent and is stored with the
            // direction computed above.
            GpsTracker.hasApparentWind = true;
            wind.setWind(windSpeed, direction, true);
        } else if (source == 1 && state == -1) {
            // Disconnect of the external sensor: paused is cleared so onPressure processes the
            // built-in barometer again, which is re-registered if the device has one.
            tracker.paused = false;
            tracker.inMotion = false;
            Sensor sensor = pressureSensor;
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                pressureSensorActive = true;
                AFTrack.pressureAvailable = true;
            } else {
                pressureSensorActive = false;
                AFTrack.pressureAvailable = false;
            }
            // inMotion follows the pressure-use preference and the altitude filter restarts at the
            // GPS altitude.
            GPSService.model.inMotion = GPSPrefs.isPressureUse(getApplicationContext());
            GPSService.model.resetKalman(GPSService.model.gpsAltitude);
        } else {
            // Only a disconnect from source 2 remains; any other source and state combination
            // returns without an update.
            if (source != 2 || state != -1) {
                return;
            }
            // Speed −1 with angle 0 is written as the wind when source 2 disconnects.
            tracker.setWind(-1.0, 0.0, false);
        }
        onLocationUpdate(null);
    }

    public final void onLocationUpdate(Location location) {
        // The 1 s GpsServiceTask timer starts on the first update; later calls find lastUpdateTime
        // set and skip this.
        if (lastUpdateTime == 0L) {
            updateTimer = new Timer();
            updateTimer.schedule(new GpsServiceTask(this, 1), 1000L, 1000L);
        }
        lastUpdateTime = System.currentTimeMillis();
        // A Location from the internal provider is copied into the model except in continuous
        // mode; a null Location, as from handleNmeaSentence, only triggers the follow-up work
        // below.
        if (!internalContinuous && location != null) {
            GpsTracker tracker = GPSService.model;
            if (tracker != null) {
                tracker.setFromLocation(location);
            }
        }
        // feed the gpsd server with the current fix and satellites
        if (gpsdEnabled) {
            GpsNmeaServer server = gpsdServer;
            if (server != null) {
                ExtendedLocation loc = GPSService.model.location;
                if (loc != null) {
                    // lastTime −1 means no previous fix. Otherwise the climb rate is the altitude
                    // drop per second: 100 m and then 98 m two seconds later give timeDelta 2000
                    // and (100 − 98) × 1000 / 2000 = 1.0.
                    if (server.lastTime != -1L) {
                        server.timeDelta = loc.getTime() - server.lastTime;
                        server.climbRate = (float) (server.lastAltitude - loc.getAltitude()) * 1000.0F / server.timeDelta;
                        if (!loc.hasBearing()) {
                            float bearingTo = server.lastLocation.bearingTo(loc);
                            server.lastLocation.setBearing(bearingTo);
                        }
                    }
                    // The fix, its time and its altitude are kept for the next call.
                    server.lastLocation = loc;
                    long time = loc.getTime();
                    server.lastTime = time;
                    server.timeSeconds = time / 1000L;
                    // Hundredths of a second: time 12345678 ms gives 678 / 10 = 67.
                    server.hundredths = (int) (time % 1000L) / 10;
                    server.lastAltitude = loc.getAltitude();
                    HashMap map;
                    // The satellite map is copied under its lock so the loops below run without
                    // holding it.
                    synchronized (server.tracker.satelliteMap) {
                        map = new HashMap<>(server.tracker.satelliteMap);
                    }
                    server.usedCount = 0;
                    // PRNs of the satellites in use are packed at the front of the static usedPrns
                    // array, and the rest up to 60 is set to null so entries from a longer earlier
                    // list disappear.
                    for (TileRange satellite : (Collection<TileRange>) map.values()) {
                        if (satellite.valid) {
                            GpsNmeaServer.usedPrns[server.usedCount] = Integer.toString(satellite.minX);
                            server.usedCount++;
                        }
                    }
                    for (int i = server.usedCount; i < 60; i++) {
                        GpsNmeaServer.usedPrns[i] = null;
                    }
                    // Each satellite becomes one JSON object, the first without a leading comma,
                    // e.g. {"PRN":5,"el":30,"az":120,"ss":40,"used":true}; the slots after the
                    // last one up to 60 are set to null.
                    if (server.sendSatellites) {
                        int index = 0;
                        for (TileRange satellite : (Collection<TileRange>) map.values()) {
                            GpsNmeaServer.satelliteJson[index] = StringUtils.concat(new StringBuilder().append(index == 0 ? "{" : ",{").append("\"PRN\":")
                                    .append(Integer.toString(satellite.minX)).append(",\"el\":").append(satellite.minY).append(",\"az\":")
                                    .append(satellite.maxX).append(",\"ss\":").append(satellite.maxY).append(",\"used\":"),
                                    satellite.valid ? "true" : "false", "}");
                            index++;
                        }
                        for (; index < 60; index++) {
                            GpsNmeaServer.satelliteJson[index] = null;
                        }
                    }
                } else {
                    Log2.logInfo("gpsd", "onLocationChanged callback has no location!!");
                }
            }
        }
        // each new fix is handed on to the GpsGate server; GpsGateService sends it on its connection.
        // From NMEA the fix is complete with its RMC (date, speed, course): no other sentence sends it, nor a void RMC
        // (lastType is empty until NMEA is read, and emptied by each gpsd JSON fix and Signal K update of the own boat).
        ExtendedLocation fix = GPSService.model.location;
        if (fix != null && fix.getTime() != gpsGateFixTime
                && (location != null || NmeaParser.lastType.isEmpty()
                        || NmeaParser.lastType.equals("RMC") && GPSService.model.getFixState() > 0)
                && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_gpsgate", false)) {
            // The fix time is recorded before sending so the same fix is not forwarded twice;
            // GpsGateService receives one formatted sentence per fix.
            gpsGateFixTime = fix.getTime();
            startService(new Intent(this, GpsGateService.class).setAction("de.example.aftrack.SEND")
                    .putExtra("msg", NmeaParser.formatSentence(fix, 0)));
        }
        // While mapState is 2 and a current waypoint exists, each update checks arrival, or
        // otherwise the route corridor and the course.
        if (AFTrack.mapState == 2) {
            Waypoint target = WaypointManager.currentWaypoint;
            if (target != null) {
                double distance = TrackManager.distanceBetween(GPSService.model.location, target.toRoutePoint());
                double radius = WaypointManager.currentWaypoint.radius;
                // A radius of 0 or less disables the arrival check. Arrival ends the goto, stops
                // the corridor alarm and its notification, and for visibility 2 (visible, alarm on
                // arrival) rings the waypoint alarm 1 s later.
                if (0.0 < radius && distance < radius) {
                    stopService(new Intent(getApplicationContext(), CorridorRoutingAlarmService.class));
                    // Setting mapState to 0 ends this check for later updates, and the UI is told
                    // with message 109.
                    AFTrack.mapState = 0;
                    Handler handler = GPSService.uiHandler;
                    if (handler != null) {
                        Message.obtain(handler, 109).sendToTarget();
                    }
                    setCorridorAlarm(false);
                    if (WaypointManager.currentWaypoint.group == 2) {
                        Intent alarmIntent = new Intent(getApplicationContext(), WaypointAlarmService.class);
                        alarmIntent.putExtra("Ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                        alarmIntent.putExtra("vibrationPatern", new long[]{1000L, 1000L, 1000L, 1000L, 1000L});
                        // The waypoint alarm runs through AlarmManager 1 s after arrival: from API
                        // 23 via PermissionHelper.setIdleAlarm, below with a plain RTC_WAKEUP
                        // alarm.
                        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                        Calendar instance = Calendar.getInstance();
                        instance.setTimeInMillis(System.currentTimeMillis());
                        instance.add(Calendar.SECOND, 1);
                        if (Build.VERSION.SDK_INT >= 23) {
                            PermissionHelper.setIdleAlarm(am, instance.getTimeInMillis(), pendingIntent);
                        } else {
                            am.set(AlarmManager.RTC_WAKEUP, instance.getTimeInMillis(), pendingIntent);
                        }
                    }
                } else {
                    // The corridor is only watched when the goto was started from an intent and
                    // the corridor is active.
                    if (AFTrack.isStartedFromIntent && AFTrack.corridorActive) {
                        double corridorWidth = RouteManager.offRouteMeters;
                        TrackPoint next = RouteManager.currentWaypoint == null ? null : RouteManager.currentWaypoint.getTrack();
                        TrackPoint start = AFTrack.gotoStart;
                        // The segment runs from AFTrack.gotoStart to the current route waypoint,
                        // or to the goto waypoint when no route waypoint is set.
                        TrackPoint end = next == null ? WaypointManager.currentWaypoint.toRoutePoint() : next;
                        TrackPoint current = new TrackPoint();
                        // The position checked is taken from the map settings, not from the model.
                        current.setFromLocation(AFTrack.getMapSettings());
                        // The cross-track distance is compared with RouteManager.offRouteMeters:
                        // beyond it the route alarm starts once, and back inside it is stopped.
                        double offset = RouteManager.crossTrackDistance(start, end, current);
                        boolean ringing = CorridorRoutingAlarmService.routeActive;
                        if (offset > corridorWidth) {
                            if (!ringing) {
                                CorridorRoutingAlarmService.startRouteAlarm(getApplicationContext());
                            }
                        } else if (ringing) {
                            stopService(new Intent(getApplicationContext(), CorridorRoutingAlarmService.class));
                        }
                    }
                    // The course to the target is recomputed on each update that did not arrive.
                    RouteCalculator.updateCourse();
                }
            }
        }
        // When position following is on and RouteManager.checkPosition reports true, AFTrack
        // receives a local broadcast that stops routing.
        if (AFTrack.followPosition && RouteManager.checkPosition() && AFTrack.followPosition) {
            Intent intent = new Intent(getApplicationContext(), AFTrack.class);
            intent.setAction("routing");
            intent.putExtra("route", "stop");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        // Anchor and wind alarms are checked after every update, whatever its source.
        if (anchorAlarmOn) {
            checkAnchorAlarm();
        }
        if (windAlarmOn) {
            checkWindAlarm();
        }
        Handler handler = GPSService.uiHandler;
        if (handler != null) {
            // Message 1000 asks the UI to show the current fix.
            Message.obtain(handler, 1000).sendToTarget();
        }
    }

    public final void setAnchor(boolean enabled, boolean waypoint, Location lastLocation) {
        // Enabling or disabling always clears the ringing flag, so the next out-of-radius fix
        // schedules the alarm again.
        anchorAlarmOn = enabled;
        anchorAlarmRinging = false;
        if (enabled) {
            anchorUsesWaypoint = waypoint;
            // onDestroy sets anchorLocation to null, so it is recreated before the copy.
            if (anchorLocation == null) {
                anchorLocation = new Location("Anchor");
            }
            anchorLocation.set(lastLocation);
            if (anchorUsesWaypoint) {
                Context context = getApplicationContext();
                // In waypoint mode the anchor waypoint id comes from anchorwptid, 0 when unset,
                // and is loaded from a database opened on demand.
                long anchorId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getLong("anchorwptid", 0L);
                if (WaypointManager.database == null) {
                    WaypointManager.database = new android.support.v4.media.session.AppDatabase(context);
                }
                anchorWaypoint = WaypointManager.database.getWaypoint(anchorId);
            }
            // Notification 4 marks the running anchor alarm and keeps the service in the
            // foreground.
            setNotificationType(4);
        } else {
            anchorLocation.set(new Location("Anchor"));
            anchorUsesWaypoint = false;
            anchorWaypoint = null;
            stopService(new Intent(getApplicationContext(), AnchorAlarmService.class));
            // Disabling ends the foreground state and removes notifications 5 and 4, then shows
            // the logging notification again when logging is on.
            stopForeground(true);
            NotificationManagerCompat nm = NotificationManagerCompat.from(this);
            nm.cancel(5);
            nm.cancel(4);
            if (loggingEnabled) {
                setNotificationType(1);
            }
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Drops any handler from an earlier instance; the UI must set it again.
        uiHandler = null;
        // The model lives in a static field, so it is only built here when absent, seeded with the
        // last saved position at accuracy 999 and fix quality 0, together with the vario settings.
        if (GPSService.model == null) {
            GPSService.model = new GpsTracker();
            double lastLatitude = FileUtils.getLastLatitude(getApplicationContext());
            double lastLongitude = FileUtils.getLastLongitude(getApplicationContext());
            Location lastLocation = new Location("");
            lastLocation.setLatitude(lastLatitude);
            lastLocation.setLongitude(lastLongitude);
            lastLocation.setAccuracy(999.0F);
            model.setFromLocation(lastLocation);
            model.fixQuality = 0;

            model.varioTone.gain = GPSPrefs.getVarioLift(getApplicationContext());
            model.varioTone.offset = GPSPrefs.getVarioSink(getApplicationContext());
            model.useAltitudeCheck = GPSPrefs.isVarioAudio(getApplicationContext());
            model.varioTone.setRunning(model.useAltitudeCheck);
        }
        // Preferences are loaded after the model exists, because loadPreferences returns without
        // one.
        loadPreferences();
        // An enabled anchor alarm is restored from the last stored anchor coordinates.
        if (anchorAlarmOn) {
            Location anchor = new Location("Anchor");
            anchor.setLatitude(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getFloat("lastanchorlat", 0.0F));
            anchor.setLongitude(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getFloat("lastanchorlon", 0.0F));
            setAnchor(true, FileUtils.isAnchorFromWaypoint(getApplicationContext()), anchor);
        }

        // Two plugin package names are tried; either one sets AFTrack.smsPluginInstalled.
        AFTrack.smsPluginInstalled = AppUtils.isAppInstalled(this, "de.example.aftrack.plugin.smsd");
        if (!AFTrack.smsPluginInstalled) {
            AFTrack.smsPluginInstalled = AppUtils.isAppInstalled(this, "de.example.aftrack.plugin.sms");
        }
        statusHelper = new SmsReceiver(getApplicationContext());
        pressureAltitude = new PressureSensorReader();
        // From here every preference change reaches onSharedPreferenceChanged until onDestroy
        // unregisters it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .registerOnSharedPreferenceChangeListener(this);
        // Replaces the process-wide default handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new CrashExitHandler(1));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cleared first, so a restart intent arriving later takes the full start path.
        serviceStarted = false;

        // Plugin connections are unbound; the list itself is kept.
        ArrayList connections = pluginConnections;
        if (connections != null) {
            for (SensorServiceConnection c : (ArrayList<SensorServiceConnection>) connections) {
                if (c != null) {
                    unbindService(c);
                }
            }
        }
        if (windReceiver != null) {
            unregisterReceiver(windReceiver);
            windReceiver = null;
        }

        // This intent matches the ones from scheduleRestartAlarm and onTaskRemoved in action,
        // component and package, so both PendingIntent flag variants used with request code 1 are
        // cancelled.
        Intent restartIntent = new Intent("ALARM_RESTART_SERVICE_DIED", null, getApplicationContext(), GPSService.class);
        restartIntent.setPackage(getPackageName());
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.cancel(PendingIntent.getService(getApplicationContext(), 1, restartIntent, PendingIntent.FLAG_IMMUTABLE));
        alarmService.cancel(PendingIntent.getService(getApplicationContext(), 1, restartIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        if (restartHandler != null) {
            restartHandler.removeCallbacksAndMessages(null);
        }

        android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        // The last position is saved under the model's lock, and onCreate and onStartCommand read
        // it back; this needs model to be set.
        synchronized (GPSService.model) {
            Context c = getApplicationContext();
            GpsTracker tracker = GPSService.model;
            FileUtils.saveLastPosition(c, tracker.latitude, tracker.longitude);
        }
        // Leaves the foreground state, and cancels notification 1 if one was shown.
        stopForeground(true);
        if (notificationShown) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(1);
            notificationShown = false;
            notification = null;
            notificationType = 0;
        }
        // stopNotification also stops the track logger, and stopAllSources releases the location
        // sources.
        stopNotification();
        stopAllSources();

        if (statusHelper != null) {
            EventReceiver receiver = SmsReceiver.receiver;
            if (receiver != null) {
                statusHelper.context.unregisterReceiver(receiver);
                SmsReceiver.receiver = null;
            }
            statusHelper = null;
        }

        if (usbReader != null) {
            usbReader.stop();
            usbReader = null;
        }
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
        if (btReader != null) {
            btReader.stop();
            btReader = null;
        }
        if (fileReader != null) {
            fileReader.started = false;
            fileReader = null;
        }
        if (pressureSensor != null) {
            sensorManager.unregisterListener(this, pressureSensor);
            pressureSensor = null;
        }
        // Removes the service from every remaining sensor; failures are ignored.
        try {
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
        }
        if (gpsdServer != null) {
            gpsdServer.stopServer();
            gpsdServer = null;
        }
        // The model's satellite info, vario tone and timer are stopped before the static state is
        // cleared, so the next onCreate builds a fresh model.
        GpsTracker tracker = GPSService.model;
        tracker.satelliteInfo.clear();
        tracker.varioTone.setRunning(false);
        Timer timer = tracker.timer;
        if (timer != null) {
            timer.cancel();
        }
        model = null;
        uiHandler = null;
        anchorWaypoint = null;
        anchorLocation = null;
        ownMmsi = null;

        stopSelf();
        super.onDestroy();
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        // Barometer readings in hPa go to onPressure, only while a model exists.
        if (type == Sensor.TYPE_PRESSURE) {
            float[] values = event.values;
            if (values != null) {
                float v = values[0];
                if (model != null) {
                    onPressure(v);
                }
            }
        } else if (type == Sensor.TYPE_SIGNIFICANT_MOTION) {
            // not evaluated
        } else if (type == Sensor.TYPE_STEP_COUNTER) {
            float[] values = event.values;
            if (values != null) {
                float v = values[0];
            }
        } else if (type == Sensor.TYPE_STEP_DETECTOR) {
            float[] values = event.values;
            if (values == null) return;
            float v = values[0];
        } else if (type == Sensor.TYPE_GRAVITY) {
            // Gravity takes over from the accelerometer: once this flag is set, raw accelerometer
            // events return at once.
            hasGravitySensor = true;
            if (accelValues == null) {
                accelValues = new float[event.values.length];
            }
            // Only the first three values are copied.
            System.arraycopy(event.values, 0, accelValues, 0, 3);
            float[] accel = accelValues;
            if (accel == null) return;
            float[] magnet = magnetValues;
            if (magnet == null) return;
            if (SensorUtils.orientation == null) {
                SensorUtils.orientation = new float[3];
            }
            float[] rotation = SensorUtils.rotationMatrix;
            // getRotationMatrix fails for unusable readings, for example in free fall; the
            // previous orientation is then kept.
            if (SensorManager.getRotationMatrix(rotation, SensorUtils.inclinationMatrix, accel, magnet)) {
                SensorManager.getOrientation(rotation, SensorUtils.orientation);
            }
            MainTabActivity.headingReady = true;
            // This branch updates SensorUtils.orientation and cycles sensorCounter from 1 to 4
            // without calling updateHeading; the counter is shared with the other branches.
            if (sensorCounter > 3) {
                sensorCounter = 0;
            }
            sensorCounter++;
        } else if (type == Sensor.TYPE_ROTATION_VECTOR) {
            // The first rotation vector event allocates the buffer with its length.
            if (rotationVector == null) {
                rotationVector = new float[event.values.length];
            }
            if (!rotationVectorActive) {
                rotationVectorActive = true;
            }
            float[] values = event.values;
            System.arraycopy(values, 0, rotationVector, 0, values.length);
            float[] vector = rotationVector;
            if (SensorUtils.orientation == null) {
                SensorUtils.orientation = new float[3];
            }
            if (SensorUtils.rotationVector == null) {
                SensorUtils.rotationVector = new float[vector.length];
            }
            System.arraycopy(vector, 0, SensorUtils.rotationVector, 0, vector.length);
            float[] rotation = new float[9];
            SensorManager.getRotationMatrixFromVector(rotation, vector);
            SensorManager.getOrientation(rotation, SensorUtils.orientation);
            // From a count of 0 the heading is published on the 7th event and then on every 6th;
            // sensorCounter is shared with the other sensor branches.
            if (sensorCounter > 5) {
                sensorCounter = 0;
                updateHeading(SensorUtils.orientation);
            }
            sensorCounter++;
        } else if (!rotationVectorActive && type == Sensor.TYPE_ACCELEROMETER) {
            // the gravity sensor takes precedence
            if (hasGravitySensor) return;
            if (accelValues == null) {
                accelValues = new float[event.values.length];
            }
            float[] values = event.values;
            float[] accel = accelValues;
            if (accel != null) {
                // Each axis is smoothed with StringUtils.lowPass at 0.1 against its previous
                // value, and the smoothed array replaces the raw values.
                for (int i = 0; i < values.length; i++) {
                    float previous = accel[i];
                    accel[i] = StringUtils.lowPass(values[i], previous, 0.1f, previous);
                }
                values = accel;
            }
            accelValues = values;
            if (values == null) return;
            float[] magnet = magnetValues;
            if (magnet == null) return;
            if (SensorUtils.orientation == null) {
                SensorUtils.orientation = new float[3];
            }
            float[] rotation = SensorUtils.rotationMatrix;
            if (SensorManager.getRotationMatrix(rotation, SensorUtils.inclinationMatrix, values, magnet)) {
                SensorManager.getOrientation(rotation, SensorUtils.orientation);
            }
            MainTabActivity.headingReady = true;
            // Same counting as in the rotation vector branch.
            if (sensorCounter > 5) {
                sensorCounter = 0;
                updateHeading(SensorUtils.orientation);
            }
            sensorCounter++;
        } else if (!rotationVectorActive && type == Sensor.TYPE_MAGNETIC_FIELD) {
            if (magnetValues == null) {
                magnetValues = new float[event.values.length];
            }
            float[] values = event.values;
            float[] magnet = magnetValues;
            if (magnet != null) {
                // The magnetic field is smoothed with factor 0.4 and kept until an accelerometer
                // or gravity event builds the matrix.
                for (int i = 0; i < values.length; i++) {
                    float previous = magnet[i];
                    magnet[i] = StringUtils.lowPass(values[i], previous, 0.4f, previous);
                }
                values = magnet;
            }
            magnetValues = values;
        } else if (type == Sensor.TYPE_GYROSCOPE) {
            if (gyroValues == null) {
                gyroValues = new float[event.values.length];
            }
            System.arraycopy(event.values, 0, gyroValues, 0, 3);
            float[] gyro = gyroValues;
            long timestamp = event.timestamp;
            // Axes are only written to SensorUtils.gyroAxis from the second event on; above a
            // magnitude of 0.1 rad/s each axis is passed through StringUtils.scaleValue with that
            // magnitude.
            if (SensorUtils.lastGyroTimestamp != 0L) {
                float x = gyro[0];
                float y = gyro[1];
                float z = gyro[2];
                double magnitude = Math.sqrt(z * z + (y * y + x * x));
                if (magnitude > 0.1f) {
                    x = (float) StringUtils.scaleValue(x, x, x, x, magnitude);
                    y = (float) StringUtils.scaleValue(y, y, y, y, magnitude);
                    z = (float) StringUtils.scaleValue(z, z, z, z, magnitude);
                }
                float[] axis = SensorUtils.gyroAxis;
                axis[0] = x;
                axis[1] = y;
                axis[2] = z;
            }
            // The timestamp is stored for every event, the first one included.
            SensorUtils.lastGyroTimestamp = timestamp;
        } else if (type == Sensor.TYPE_LINEAR_ACCELERATION) {
            // not evaluated
        } else if (type == Sensor.TYPE_AMBIENT_TEMPERATURE || type == Sensor.TYPE_RELATIVE_HUMIDITY) {
            float[] values = event.values;
            if (values == null) return;
            float v = values[0];
        } else if (type == Sensor.TYPE_ORIENTATION) {
            float[] values = event.values;
            if (values != null) {
                // The orientation sensor delivers degrees; they are stored in accelValues and
                // converted to radians into SensorUtils.orientation under its lock, without a call
                // to updateHeading.
                if (accelValues == null) {
                    accelValues = new float[values.length];
                }
                float[] accel = accelValues;
                if (accel != null) {
                    System.arraycopy(values, 0, accel, 0, 3);
                    MainTabActivity.headingReady = true;
                    float[] angles = accelValues;
                    if (SensorUtils.orientation == null) {
                        SensorUtils.orientation = new float[3];
                    }
                    synchronized (SensorUtils.orientation) {
                        // degrees to radians
                        SensorUtils.orientation[0] = (float) Math.toRadians(angles[0]);
                        SensorUtils.orientation[1] = (float) Math.toRadians(angles[1]);
                        SensorUtils.orientation[2] = (float) Math.toRadians(angles[2]);
                    }
                }
            }
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A null key, as sent when preferences are cleared, is ignored.
        if (key == null) return;
        // Changes to these keys are ignored; every key not handled further below falls through to
        // a full loadPreferences, so this list is what keeps them from reloading everything.
        if (key.equalsIgnoreCase("overlaymapselection")
                || key.equalsIgnoreCase("versionkey")
                || key.equalsIgnoreCase("zoomlevel")
                || key.equalsIgnoreCase("wptmode")
                || key.equalsIgnoreCase("lastwptid")
                || key.equalsIgnoreCase("anchoralarm")
                || key.equalsIgnoreCase("runtrack")
                || key.equalsIgnoreCase("runroute")
                || key.equalsIgnoreCase("lastwptid")
                || key.equalsIgnoreCase("lastwptgrpid")
                || key.equalsIgnoreCase("importdir")
                || key.equalsIgnoreCase("mapimportdir")
                || key.equalsIgnoreCase("lasttrackid")
                || key.equalsIgnoreCase("lastrouteid")
                || key.equalsIgnoreCase("lastrouteselection")
                || key.equalsIgnoreCase("routevisible")
                || key.equalsIgnoreCase("wpttabselection")
                || key.equalsIgnoreCase("maptabselection")
                || key.equalsIgnoreCase("offlinemapselection")
                || key.equalsIgnoreCase("offlinemapid")
                || key.equalsIgnoreCase("onlinemapselection")
                || key.equalsIgnoreCase("lastmaplat")
                || key.equalsIgnoreCase("lastmaplon")
                || key.equalsIgnoreCase("lastlat")
                || key.equalsIgnoreCase("lastlon")
                || key.equalsIgnoreCase("viewmode")
                || key.equalsIgnoreCase("tabselected")
                || key.equalsIgnoreCase("anchoralarmfromwpt")
                || key.equalsIgnoreCase("dockmode")
                || key.equalsIgnoreCase("ignoredate")
                || key.equalsIgnoreCase("nvc_name1")
                || key.equalsIgnoreCase("nvc_name2")
                || key.equalsIgnoreCase("nvc_mail")
                || key.equalsIgnoreCase("nvc_cd")
                || key.equalsIgnoreCase("ovltrans")
                || key.equalsIgnoreCase("areatrans")
                || key.equalsIgnoreCase("runtrackonstart")
                || key.equalsIgnoreCase("savetrackonstop")
                || key.equalsIgnoreCase("routeproximity")
                || key.equalsIgnoreCase("gps_isavailable")
                || key.equalsIgnoreCase("altpressurecorrection")
                || key.equalsIgnoreCase("usegpsdirection")
                || key.equalsIgnoreCase("usegpshistory")
                || key.equalsIgnoreCase("runtrackforwpt")
                || key.equalsIgnoreCase("use_aisserver")
                || key.equalsIgnoreCase("last_intent")
                || key.equalsIgnoreCase("r4menu")
                || key.equalsIgnoreCase("workassmsprovider")
        ) {
            // settings the service does not react to
            return;
        }
        if ("pressureuse".equals(key)) {
            // Turning pressure use on registers the barometer if the device has one, and turning
            // it off unregisters it; inMotion follows the setting and the altitude filter restarts
            // at the GPS altitude.
            boolean enabled = pressureCorrectionOn = GPSPrefs.isPressureUse(getApplicationContext());
            Sensor sensor = pressureSensor;
            if (sensor != null && enabled) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                pressureSensorActive = true;
            } else {
                if (sensor != null) {
                    sensorManager.unregisterListener(this, sensor);
                }
                pressureSensorActive = false;
            }
            AFTrack.pressureAvailable = pressureSensorActive;
            GpsTracker tracker = GPSService.model;
            tracker.inMotion = pressureCorrectionOn;
            tracker.resetKalman(tracker.gpsAltitude);
        } else if ("altpressurestart".equals(key)) {
            // altpressurestart is a known altitude in metres: the sea level pressure is recomputed
            // from the current reading at that altitude, e.g. 960 hPa at 443.3 m gives about 1012
            // hPa, and the altitude filter restarts there.
            String startp = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("altpressurestart", "0.0");
            // Empty or unparsable text counts as 0 m.
            if (startp.equalsIgnoreCase("")) {
                startp = "0.0";
            }
            float start = 0.0F;
            try {
                start = Float.parseFloat(startp.trim());
            } catch (NumberFormatException e) {
                // wrong number format, keep 0
            }
            double sLevel = start;
            seaLevelPressure = seaLevelFromAltitude(sLevel, pressure);
            GPSService.model.resetKalman(sLevel);
            PressureSensorReader reader = pressureAltitude;
            if (reader != null) {
                seaLevelFromAltitude(sLevel, 0.0);
                float referencePressure = reader.multiply;
                // The reader's start altitude is only replaced when its reference pressure is
                // above 0.
                if (referencePressure > 0.0F) {
                    Math.pow(1.0 - reader.minValue2 * 0.0065 / 288.15, 5.255);
                    Math.pow(1.0 - 0.0065 * sLevel / 288.15, 5.255);
                    reader.minValue2 = sLevel;
                }
            }
        } else if ("gpsmode".equals(key)) {
            // A mode change restarts the source through onGpsModeChanged.
            gpsMode = GPSPrefs.getGpsMode(getApplicationContext());
            if (gpsMode == 7) {
                AFTrack.noGpsMode = true;
            } else {
                AFTrack.noGpsMode = false;
            }
            onGpsModeChanged();
        } else if ("gpsbtdevice".equals(key)) {
            btDeviceAddress = GPSPrefs.getGpsBtDevice(getApplicationContext());
            // A new Bluetooth device only restarts the source while Bluetooth mode 3 is active.
            if (gpsMode != 3)
                return;
            onGpsModeChanged();
        } else if ("gpsmixedmode".equals(key)) {
            mixedMode = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getBoolean("gpsmixedmode", false);
            onGpsModeChanged();
        } else if ("gpsd_host".equals(key) || "gpsd_port".equals(key)) {
            // gpsd host or port changes only restart the source in mode 5.
            if (gpsMode != 5)
                return;
            onGpsModeChanged();
        } else if ("logsecond".equals(key) || "logmode".equals(key)) {
            // Logging interval and mode are applied to a running logger only; with none running
            // they take effect at the next startLogging.
            if (trackLogger == null) return;
            int logSecond = GPSPrefs.getLogSecond(getApplicationContext());
            trackLogger.setStatus(logSecond);
            int mode = AFTrack.trackLogMode = GPSPrefs.getLogMode(getApplicationContext());
            trackLogger.applyProviderType(mode);
        } else if ("nmeaonlyuse".equals(key)) {
        } else if ("nmealog".equals(key)) {
            // Restarting hands the new flag to the readers, which take it when they start.
            nmeaLog = GPSPrefs.isNmeaLog(getApplicationContext());
            onGpsModeChanged();
        } else if ("usemockprovider".equals(key)) {
            boolean enabled = useMockProvider = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getBoolean("usemockprovider", false);
            // The mock provider is only toggled outside the internal modes 1 and 2.
            if (gpsMode != 1 && gpsMode != 2) {
                if (enabled) {
                    startMockProvider();
                } else if (mockProvider != null) {
                    mockProvider = null;
                }
            }
        } else if (key.equalsIgnoreCase("usevarioaudio")) {
            GpsTracker tracker = GPSService.model;
            // The vario tone starts or stops with the setting.
            tracker.useAltitudeCheck = GPSPrefs.isVarioAudio(getApplicationContext());
            tracker.varioTone.setRunning(tracker.useAltitudeCheck);
        } else if (key.equalsIgnoreCase("variolift")) {
            double value = GPSPrefs.getVarioLift(getApplicationContext());
            GPSService.model.varioTone.gain = value;
        } else if (key.equalsIgnoreCase("variosink")) {
            double value = GPSPrefs.getVarioSink(getApplicationContext());
            GPSService.model.varioTone.offset = value;
        } else if (key.equalsIgnoreCase("windcloudoverlayvisible")) {
        } else if (key.equalsIgnoreCase("minimalaccuracy")) {
            NmeaParser.fallbackAccuracy = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getInt("minimalaccuracy", 50);
        } else if (key.equalsIgnoreCase("profileview_list")) {
            GpsTracker tracker = GPSService.model;
            // The speed and bearing timelines are cleared together and the route state is reset.
            ConcurrentSkipListMap timeline = tracker.speedTimeline;
            if (timeline != null) {
                timeline.clear();
                tracker.bearingTimeline.clear();
            }
            RouteManager.resetState();
        } else {
            // Any other key reloads all preferences.
            loadPreferences();
        }
    }

    @Override
    public final int onStartCommand(Intent startIntent, int flags, int startId) {
        // Passes 0 as flags to the base class.
        super.onStartCommand(startIntent, 0, startId);
        AFTrack.getAppContext();
        boolean isRestart;
        // A restart is recognised by the boolean extra or, without the extra, by the action; a
        // missing action throws inside the try and counts as no restart.
        if (startIntent != null) {
            if (startIntent.hasExtra("ALARM_RESTART_SERVICE_DIED")) {
                isRestart = startIntent.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false);
            } else {
                try {
                    isRestart = startIntent.getAction().equals("ALARM_RESTART_SERVICE_DIED");
                } catch (Exception e) {
                    isRestart = false;
                }
            }
        } else {
            isRestart = false;
        }
        // A restart while the service already runs leaves the sources alone: it creates the
        // channels and, when logging or the anchor alarm is on, re-arms the watchdog and shows the
        // matching notification, logging taking precedence.
        if (startIntent != null && isRestart && serviceStarted) {
            NotificationHelper.createChannels();
            if (FileUtils.isRecording(getApplicationContext()) || FileUtils.isAnchorEnabled(getApplicationContext())) {
                scheduleRestartAlarm();
                if (FileUtils.isRecording(getApplicationContext())) {
                    setNotificationType(1);
                } else if (FileUtils.isAnchorEnabled(getApplicationContext())) {
                    setNotificationType(4);
                }
            }
            return Service.START_STICKY;
        }

        // The logging state is read fresh on each start.
        loggingWasOn = loggingEnabled = FileUtils.isRecording(getApplicationContext());
        startInProgress = false;
        // Computed the same way as isRestart above.
        boolean bitAfterRestart;
        if (startIntent != null) {
            if (startIntent.hasExtra("ALARM_RESTART_SERVICE_DIED")) {
                bitAfterRestart = startIntent.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false);
            } else {
                try {
                    bitAfterRestart = startIntent.getAction().equals("ALARM_RESTART_SERVICE_DIED");
                } catch (Exception e) {
                    bitAfterRestart = false;
                }
            }
        } else {
            bitAfterRestart = false;
        }
        int gonotif = 0;
        if (startIntent != null && startIntent.hasExtra(stopFromNotification)) {
            // Notification id from the Stop action; 0 when the extra is absent.
            gonotif = startIntent.getIntExtra(stopFromNotification, 1);
        }
        // By operator precedence this reads (intent present and no restart) or logging on or
        // anchor on; a null intent with nothing running, or a restart with neither logging nor
        // anchor, takes the final branch and stops the service.
        if (startIntent != null && !bitAfterRestart || loggingEnabled || anchorAlarmOn) {
            // Only the Stop action takes this branch: it puts the notification id into
            // stopFromNotification.
            if (startIntent != null && gonotif > 0 && loggingEnabled) {
                // stop from notification
                if (gonotif == 1) {
                    // With a UI, message 1012 lets it stop logging; without one the recording
                    // preference is cleared here and, since loggingEnabled is now false,
                    // stopNotification ends the notification and the logger.
                    loggingWasOn = false;
                    loggingEnabled = false;
                    if (uiHandler != null) {
                        Message.obtain(uiHandler, 1012).sendToTarget();
                    } else {
                        FileUtils.setRecording(this, false);
                        boolean enabled = loggingEnabled;
                        loggingWasOn = enabled;
                        loggingEnabled = enabled;
                        if (enabled) {
                            startLogging();
                        } else {
                            stopNotification();
                        }
                    }
                } else if (gonotif != 4 && gonotif != 6 && gonotif == 10 && mockProvider != null) {
                    mockProvider = null;
                }
            } else {
                if (startIntent == null || bitAfterRestart) {
                    // background rate and distance after a restart
                    sampleIntervalMs = bgIntervalMs;
                    // Track log modes 3, 1, 8 and 2 force a 1 s interval after a restart.
                    int sampleRate = AFTrack.trackLogMode;
                    if (sampleRate == 3 || sampleRate == 1 || sampleRate == 8 || sampleRate == 2) {
                        sampleIntervalMs = 1000L;
                    }
                    sampleDistance = bgMinDistance;
                }
                // The model is seeded again from the saved last position with accuracy 999 and fix
                // quality 0 before the source starts.
                if (model != null) {
                    double lastLatitude = FileUtils.getLastLatitude(AFTrack.getAppContext());
                    double lastLongitude = FileUtils.getLastLongitude(AFTrack.getAppContext());
                    Location lastLocation = new Location("start");
                    lastLocation.setLatitude(lastLatitude);
                    lastLocation.setLongitude(lastLongitude);
                    lastLocation.setAccuracy(999.0F);
                    model.setFromLocation(lastLocation);
                    model.fixQuality = 0;
                    model.varioTone.gain = GPSPrefs.getVarioLift(getApplicationContext());
                    model.varioTone.offset = GPSPrefs.getVarioSink(getApplicationContext());
                    model.useAltitudeCheck = GPSPrefs.isVarioAudio(getApplicationContext());
                    model.varioTone.setRunning(model.useAltitudeCheck);
                }
                startLocationSource();
                if (loggingEnabled) {
                    startLogging();
                }
                // The barometer is looked up on every full start; when present it is registered,
                // AFTrack is told pressure is available, and the altitude filter restarts at the
                // GPS altitude.
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                pressureCorrectionOn = GPSPrefs.isPressureUse(getApplicationContext());
                if (pressureSensor != null) {
                    pressureSensorActive = true;
                    AFTrack.pressureAvailable = true;
                    sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    model.inMotion = GPSPrefs.isPressureUse(getApplicationContext());
                    model.resetKalman(model.gpsAltitude);
                }
                // Heading sensors are registered on the first call only; later calls return early.
                registerSensors();
                // bind to sensor plugins
                if (pluginConnections != null) {
                    // Connections from an earlier start are unbound before the list is rebuilt.
                    for (SensorServiceConnection c : (ArrayList<SensorServiceConnection>) pluginConnections) {
                        if (c != null) {
                            unbindService(c);
                        }
                    }
                }
                pluginConnections = new ArrayList<>();
                // Each plugin found under the SENSOR_PLUGIN category is bound with action
                // PICK_PLUGIN, its first filter category and its package; all connections share
                // one TaskHandler.
                ArrayList plugins = SensorUtils.findSensorPlugins(getApplicationContext(), "aftrack.intent.category.SENSOR_PLUGIN");
                TaskHandler h = new TaskHandler(20, this);
                for (ResolveInfo ri : (ArrayList<ResolveInfo>) plugins) {
                    String packageName = ri.activityInfo.packageName;
                    String category = ri.filter.getCategory(0);
                    SensorServiceConnection sc = new SensorServiceConnection(h);
                    new Intent().setClassName(packageName, category);
                    Intent serviceIntent = new Intent("aftrack.intent.action.PICK_PLUGIN");
                    serviceIntent.addCategory(category);
                    serviceIntent.setPackage(packageName);
                    bindService(serviceIntent, sc, Context.BIND_AUTO_CREATE);
                    pluginConnections.add(sc);
                }
                // The wind receiver is only registered when the wind package can be resolved; a
                // missing package leaves windContext null.
                Context windContext = null;
                try {
                    windContext = getApplicationContext().createPackageContext("de.example.windis", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                }
                if (windContext != null) {
                    if (windReceiver != null) {
                        // An earlier receiver is unregistered first, ignoring errors.
                        try {
                            unregisterReceiver(windReceiver);
                            windReceiver = null;
                        } catch (Exception e) {
                        }
                    }
                    windReceiver = new UsbEventReceiver(this, 0);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("de.example.windis.new_data");
                    filter.addAction("de.example.windis.data_cancel");
                    // From API 33 registration goes through ReceiverRegistry.
                    if (Build.VERSION.SDK_INT >= 33) {
                        ReceiverRegistry.registerReceiver(this, windReceiver, filter);
                    } else {
                        registerReceiver(windReceiver, filter);
                    }
                }
            }
        } else {
            // Nothing to keep running: the sources are stopped and the service stops itself for
            // this startId.
            loggingWasOn = false;
            stopAllSources();
            stopSelfResult(startId);
        }
        // Set on both branches, so a later restart intent takes the short path at the top.
        serviceStarted = true;

        // START_STICKY lets the system restart the service with a null intent, which the branches
        // above treat like a restart.
        return Service.START_STICKY;
    }

    public final void setSampleRate(long interval, float distance) {
        // Continuous mode or position following force 1 s and 0 m; while a track runs, log modes
        // 3, 1, 8 and 2 force the same, otherwise the given values apply. E.g. (5000, 10) with
        // runTrack and log mode 4 gives 5000 ms and 10 m.
        sampleIntervalMs = interval;
        if (!AFTrack.continuousMode && !AFTrack.followPosition) {
            if (AFTrack.runTrack) {
                int mode = AFTrack.trackLogMode;
                if (mode == 3 || mode == 1 || mode == 8 || mode == 2) {
                    sampleIntervalMs = 1000L;
                    sampleDistance = 0.0F;
                } else {
                    sampleDistance = distance;
                    sampleIntervalMs = interval;
                }
            } else {
                sampleDistance = distance;
                sampleIntervalMs = interval;
            }
        } else {
            sampleIntervalMs = 1000L;
            sampleDistance = 0.0F;
        }
        // Only mode 1 passes the new values to the running provider.
        if (gpsMode == 1) {
            AbstractLocationProvider provider = locationProvider;
            if (provider != null) {
                provider.updateInterval(sampleIntervalMs, sampleDistance);
            }
        }
    }

    public final void setCorridorAlarm(boolean start) {
        // Starting shows notification 6; stopping ends the corridor service, the foreground state
        // and notification 6, and brings back the logging notification when logging is on.
        if (start) {
            setNotificationType(6);
        } else {
            stopService(new Intent(getApplicationContext(), CorridorRoutingAlarmService.class));
            stopForeground(true);
            NotificationManagerCompat.from(this).cancel(6);
            if (loggingEnabled) {
                setNotificationType(1);
            }
        }
    }

    /**
     * Route following on shows the route notification 12, unless logging runs: the logging
     * notification then stays (as in stopNotification). Off cancels 12 and restores the logging
     * notification when logging is on.
     */
    public final void setRouting(boolean on) {
        if (on) {
            if (!loggingEnabled) {
                setNotificationType(12);
            }
        } else {
            NotificationManagerCompat.from(this).cancel(12);
            if (loggingEnabled) {
                setNotificationType(1);
            } else if (notificationType == 12) {
                stopForeground(true);
            }
        }
    }

    /**
     * Called when the activity comes back to the front: the heading sensors released in the
     * background are registered again and the activity is told to show the current fix.
     */
    public final void requestUpdate() {
        registerSensors();
        if (uiHandler != null) {
            Message.obtain(uiHandler, 1000).sendToTarget();
        }
    }
    public final void onGpsModeChanged() {
        // Cleared first; mode 2 sets it again and falls through into the restart cases, and
        // startLocationSource derives it once more.
        internalContinuous = false;
        switch (gpsMode) {
            case 0:
            // 0 and 7 only stop the sources, 1 to 6 stop and restart them, and any other value
            // leaves them as they are.
            case 7:
                stopAllSources();
                break;
            case 2:
                internalContinuous = true;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                stopAllSources();
                startLocationSource();
                break;
            default:
                break;
        }
    }

    public final void onPressure(float pVal) {
        // The reading in hPa is stored both here and in the model before any check.
        this.pressure = pVal;
        GpsTracker tracker = GPSService.model;
        double currentPressure = tracker.pressure = pVal;
        if (!pressureCorrectionOn) {
            return;
        }
        // While an external sensor supplies data, the built-in barometer is not processed further.
        if (tracker.paused) {
            return;
        }
        // calibrate the sea level pressure once from a good GPS altitude
        if (seaLevelPressure == 1013.25F && tracker.fixQuality == 1) {
            // Calibration runs while the sea level pressure still equals the default 1013.25 and
            // the fix has quality 1, an accuracy above 0 and below 20 m and a non-zero altitude;
            // the result is saved as altpressurecorrection, after which the value differs from the
            // default and this step is skipped.
            double accuracy = tracker.accuracyMeters;
            if (accuracy != 0.0 && accuracy < 20.0) {
                double altitude = tracker.gpsAltitude;
                if (altitude != 0.0) {
                    seaLevelPressure = seaLevelFromAltitude(altitude, currentPressure);
                    GPSService.model.resetKalman(GPSService.model.gpsAltitude);
                    Context context = getApplicationContext();
                    float newValue = seaLevelPressure;
                    SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
                            .edit();
                    editor.putString("altpressurecorrection", Float.toString(newValue));
                    EditorApplyHelper.applyOrCommit(editor);
                }
            }
        }
        float currentValue = this.pressure;
        if (onlinePressureRef) {
            StationInfo stationInfo = WeatherState.current;
        }
        float reference = seaLevelPressure;
        StationInfo stationInfo = WeatherState.current;
        // When weather is known, the reference is lowered by the pressure fall since its first reading;
        // with no station it is seaLevelPressure unchanged.
        double referencePressure = reference - (stationInfo == null ? 0.0F : stationInfo.maxPressure - stationInfo.pressure);
        // Barometric height against the reference: 1000 hPa against 1013.25 gives (1 −
        // 0.98692^0.1902632) × 44330.8 ≈ 111 m.
        double heightNew = (1.0 - Math.pow(currentValue / referencePressure, 0.1902632)) * 44330.8;
        GpsTracker target = GPSService.model;
        if (!target.paused) {
            KalmanFilter kalmanY = target.kalmanY;
            double smoothing = target.smoothingFactor;
            // kalmanY smooths this height into speedEstimate, while kalmanX smooths the height
            // against the fixed 1013.25 hPa, and its velocity becomes the vertical speed.
            kalmanY.update(heightNew, smoothing);
            target.speedEstimate = kalmanY.position;
            double standardHeight = (1.0 - Math.pow(target.pressure / 1013.25, 0.190295)) * 44330.0;
            KalmanFilter kalmanX = target.kalmanX;
            kalmanX.update(standardHeight, smoothing);
            // The model altitude and vertical speed are only replaced while pressure is available
            // and inMotion, the pressure-use setting, is on.
            if (AFTrack.pressureAvailable && target.inMotion) {
                target.sensorVerticalSpeed = kalmanX.velocity;
                target.setAltitude(target.speedEstimate);
            }
        }

        long mTime = System.currentTimeMillis();
        // The steps below run at most once per 500 ms.
        if (mTime - lastPressureUpdate > 500L) {
            lastPressureUpdate = mTime;
            // With the online reference, weather is requested when none was fetched yet or the
            // last one is older than 300000 ms (5 min), provided no request is running and the
            // network is up.
            if (onlinePressureRef && (WeatherState.getLastUpdate() == 0L
                    || System.currentTimeMillis() - WeatherState.getLastUpdate() > 300000L)) {
                if (AFTrack.getMapSettings() != null && referencePoint == null) {
                    referencePoint = new GeoPoint(0, 0);
                    referencePoint.setLatLonKeepAltitude(AFTrack.getMapSettings().getLatitude(),
                            AFTrack.getMapSettings().getLongitude());
                }
                GeoPoint point = referencePoint;
                if (point != null && !WeatherState.requestRunning && PlatformCompat.networkAvailable) {
                    double lat = point.latE6;
                    double lon = point.lonE6;
                    // latE6 and lonE6 are degrees times 10^6, so dividing by 1E06 gives degrees.
                    WeatherState.requestWeather(lat / 1E06, lon / 1E06);
                }
            }

            // The UI refresh shares the 500 ms throttle with the weather check.
            if (uiHandler != null) {
                Message.obtain(uiHandler, 1000).sendToTarget();
            }
        }
    }

    public final void startLocationSource() {
        // A start already in progress returns at once; the flag stays set until stopAllSources or
        // onStartCommand clears it.
        if (startInProgress) return;
        startInProgress = true;
        int mode = gpsMode;
        String providerName = null;
        // The internal provider runs for modes 1 and 2 and, in mixed mode, for every mode except
        // 0, next to the external source started below.
        if (mode == 1 || mode == 2 || mixedMode && mode != 0) {
            if (mode == 2) {
                internalContinuous = true;
            } else {
                internalContinuous = false;
            }
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }
            // With the GPS provider disabled, gps_isavailable is written once and the UI gets
            // 1003; the provider is still created and started.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getString("gps_isavailable", null) == null) {
                    GPSPrefs.setGpsAvailable(getApplicationContext(), LocationManager.GPS_PROVIDER);
                }
                if (uiHandler != null) {
                    Message.obtain(uiHandler, 1003).sendToTarget();
                }
            }
            AbstractLocationProvider provider;
            // Without Play services the GNSS container is used above API level 24. At exactly 24
            // the status listener is used, and below 24 the older container.
            if (!AFTrack.playServicesAvailable && Build.VERSION.SDK_INT > 24) {
                provider = new InternalGnssContainer(this, model);
            } else if (Build.VERSION.SDK_INT >= 24) {
                provider = new GpsLocationProvider(this, model);
            } else {
                provider = new InternalGpsContainer(this, model);
            }
            locationProvider = provider;
            // On a failed start gpsMode becomes 0; the recursive call returns at once because
            // startInProgress is already set, so execution continues below with mode 0 and reaches
            // the Off branch.
            if (!provider.start(internalContinuous)) {
                this.gpsMode = 0;
                startLocationSource();
            }
        }
        int currentMode = gpsMode;
        if (currentMode == 6) {
            // An earlier file loader is stopped first; a failed start posts 1004.
            if (fileReader != null) {
                fileReader.started = false;
                fileReader = null;
            }
            fileReader = new NmeaFileLoader(this, filePath, model, uiHandler);
            if (!fileReader.start()) {
                if (uiHandler != null) {
                    Message.obtain(uiHandler, 1004).sendToTarget();
                }
            }
            model.fixStatus = "no fix";
            model.provider = "File";
            if (useMockProvider) {
                startMockProvider();
            }
        } else if (currentMode == 3) {
            // An empty address posts 1005 without creating a reader, and a failed start posts 1005
            // as well.
            if (btDeviceAddress != null && btDeviceAddress.length() > 0) {
                if (btReader != null) {
                    btReader.stop();
                }
                btReader = new BluetoothGpsConnection(this, btDeviceAddress, model, nmeaLog, uiHandler);
                if (!btReader.start2()) {
                    if (uiHandler != null) {
                        Message.obtain(uiHandler, 1005).sendToTarget();
                    }
                }
                if (useMockProvider) {
                    startMockProvider();
                }
            } else {
                if (uiHandler != null) {
                    Message.obtain(uiHandler, 1005).sendToTarget();
                }
            }
            model.fixStatus = "no fix";
            // The provider shows the paired device's name, or "BT" when there is no reader, no
            // adapter or no name.
            if (btReader != null) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                String name;
                if (adapter != null) {
                    try {
                        name = adapter.getRemoteDevice(btReader.deviceAddress).getName();
                    } catch (Exception e) {
                        name = null;
                    }
                } else {
                    name = null;
                }
                if (name != null) {
                    BluetoothGpsConnection reader = btReader;
                    BluetoothAdapter adapter2 = BluetoothAdapter.getDefaultAdapter();
                    if (adapter2 != null) {
                        try {
                            providerName = adapter2.getRemoteDevice(reader.deviceAddress).getName();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    providerName = "BT";
                }
            } else {
                providerName = "BT";
            }
            model.provider = providerName;
        } else if (currentMode == 4) {
            model.fixStatus = "no fix";
            model.provider = "USB";
            // startUsbReader attaches to a connected device or polls for one.
            startUsbReader();
            if (useMockProvider) {
                startMockProvider();
            }
        } else if (currentMode == 5) {
            model.fixStatus = "no fix";
            model.provider = "Gpsd";
            boolean logNmea = nmeaLog;
            Handler handler = uiHandler;
            // The gpsd service takes this service, the UI handler, the model and the log flag from
            // static fields, so they are set before it is started.
            GpsdService.gpsService = this;
            GpsdService.handler = handler;
            GpsdService.gpsListener = model;
            GpsdService.logNmea = logNmea;
            Intent gpsSvc = new Intent(this, GpsdService.class);
            gpsSvc.setAction("de.dortetia.aftrack.gpsd.START");
            startService(gpsSvc);
            if (useMockProvider) {
                startMockProvider();
            }
        } else {
            model.fixStatus = "no fix";
            model.provider = "Off";
            if (useMockProvider) {
                // With the mock enabled in the Off state, the watchdog is armed as well.
                scheduleRestartAlarm();
                startMockProvider();
            }
        }
        // The update timer is created once; lastUpdateTime is set so onLocationUpdate does not
        // start a second one.
        if (updateTimer == null) {
            updateTimer = new Timer();
            updateTimer.schedule(new GpsServiceTask(this, 1), 1000L, 1000L);
            lastUpdateTime = System.currentTimeMillis();
        }
        if (model != null) {
            // The model is reset and gets a new PeriodicTask timer: an interval below 1000 counts
            // as 1000, the first run follows after ten intervals and then every two, so 500 ms
            // gives 10 s and then 2 s.
            model.reset();
            model.fixQuality = 0;
            long interval = sampleIntervalMs;
            model.timer = new Timer("UpdateTimeTask");
            if (interval < 1000L) interval = 1000L;
            model.timer.schedule(new PeriodicTask(1, model), interval * 10L, interval * 2L);
            filePath = "";
            // Wind from settings is applied again after the reset.
            if (GPSPrefs.isWindUse(getApplicationContext())) {
                double value = GPSPrefs.getTrueWindSpeed(getApplicationContext());
                model.setWind(GeoFormat.msToKnots(value), GPSPrefs.getTrueWindDir(getApplicationContext()), false);
                GpsTracker.hasTrueWind = false;
                GpsTracker.hasApparentWind = false;
            }
        }
    }

    /**
     * Nothing happens when logging is blocked or not active. Mode 0 with a UI and power-save mode
     * with a UI both abort with a message, and power-save also clears runTrack.
     */
    public final void startLogging() {
        if (!loggingBlocked && AFTrack.runTrack) {
            // In mode 0 with a UI, message 1002 aborts the start; without a UI logging goes on.
            if (gpsMode == 0) {
                if (uiHandler != null) {
                    Message.obtain(uiHandler, 1002).sendToTarget();
                    return;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    PowerManager pwrManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // In power-save mode with a UI, runTrack is cleared and 1011 posted; errors
                    // reading the power state are logged and logging goes on.
                    if (pwrManager.isPowerSaveMode() && uiHandler != null) {
                        AFTrack.runTrack = false;
                        Message.obtain(uiHandler, 1011).sendToTarget();
                        return;
                    }
                } catch (Exception e) {
                    Log2.logException("GPSService", "Exception.", e);
                }
            }
            // Logging shows notification 1 and arms the watchdog.
            setNotificationType(1);
            scheduleRestartAlarm();
            int status = GPSPrefs.getLogSecond(getApplicationContext());
            AFTrack.trackLogMode = GPSPrefs.getLogMode(getApplicationContext());
            // A previous logger stops before the new one is created, so only one records at a
            // time.
            if (trackLogger != null) {
                trackLogger.stopRecording();
            }
            trackLogger = new TrackLogger(this);
            trackLogger.setStatus(status);
            trackLogger.applyProviderType(AFTrack.trackLogMode);
            TrackLogger logger = trackLogger;
            // From API 23 a partial wake lock is held for status × 3000 ms, while the log task
            // runs every status × 1000 ms starting after 1 s: status 5 gives a 15 s lock and a 5 s
            // period.
            if (Build.VERSION.SDK_INT >= 23) {
                logger.wakeLock = ((PowerManager) logger.host.getApplicationContext().getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AFTracK::LoggerWakelock");
                logger.wakeLock.acquire(logger.status * 3000L);
            }
            Handler handler = new Handler(new MessageCallback(2, logger));
            LogTimerTask task = new LogTimerTask(logger, handler);
            logger.timer.scheduleAtFixedRate(task, 1000L, logger.status * 1000);
            // The current sample rate is applied again so the provider matches the log mode.
            if (locationProvider != null) {
                setSampleRate(sampleIntervalMs, sampleDistance);
            }
        }
    }

    public final void setNotificationType(int type) {
        int drawableId;
        int notificationId = type;
        String text;
        String ticker;
        NotificationCompat.Action action;
        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        Context context = getApplicationContext();
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        long when = System.currentTimeMillis();
        // Ids 4, 6, 10 and 12 get their own text and icon; any other value is shown as the logging
        // notification with id 1, so setNotificationType(7) shows id 1.
        if (notificationId == 4) {
            ticker = context.getResources().getString(R.string.anchor_running);
            text = context.getResources().getString(R.string.anchor_running);
            drawableId = R.drawable.anchor_alarm;
        } else if (notificationId == 6) {
            ticker = context.getResources().getString(R.string.goto_running);
            text = context.getResources().getString(R.string.goto_running);
            drawableId = R.drawable.notify_goto;
        } else if (notificationId == 10) {
            ticker = context.getResources().getString(R.string.mock_running);
            text = context.getResources().getString(R.string.mock_running);
            drawableId = R.drawable.notify_sending;
        } else if (notificationId == 12) {
            ticker = context.getResources().getString(R.string.route_running);
            text = context.getResources().getString(R.string.route_running);
            drawableId = R.drawable.n_route_icon;
        } else {
            ticker = context.getResources().getString(R.string.track_running);
            text = context.getResources().getString(R.string.track_running);
            notificationId = 1;
            drawableId = R.drawable.notify_log;
        }
        // Tapping the notification opens AFTrack with startedFromNotification set.
        Intent openIntent = new Intent(this, AFTrack.class);
        openIntent.putExtra(startedFromNotification, true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Only the logging notification 1 gets a Stop action, which starts this service with
        // stopFromNotification set to 1; ids 4, 6, 10 and 12 have no action.
        if (notificationId != 4 && notificationId != 6) {
            if (notificationId == 10) {
                action = null;
            } else if (notificationId != 12) {
                Intent stopServiceIntent = new Intent(this, GPSService.class);
                stopServiceIntent.putExtra(startedFromNotification, true);
                stopServiceIntent.putExtra(stopFromNotification, notificationId);
                PendingIntent stopIntent = PendingIntent.getService(this, 0, stopServiceIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                action = new NotificationCompat.Action.Builder(R.drawable.btn_off, "Stop", stopIntent).build();
            } else {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                action = null;
            }
        } else {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            action = null;
        }
        try {
            Settings.Global.getInt(getContentResolver(), "zen_mode");
        } catch (Settings.SettingNotFoundException e1) {
            e1.printStackTrace();
        }
        Notification built = NotificationHelper.buildNotification(context, "AFTrack", text, drawableId, contentIntent, action);
        // The notification is made ongoing, and its no-clear, auto-cancel and foreground-service
        // flags are cleared.
        built.flags = (built.flags | Notification.FLAG_ONGOING_EVENT)
                & ~Notification.FLAG_NO_CLEAR
                & ~Notification.FLAG_AUTO_CANCEL
                & ~Notification.FLAG_FOREGROUND_SERVICE;
        notification = built;
        notificationType = notificationId;
        // Every call ends in startForeground with the new notification; when one was shown before,
        // the same id is cancelled first.
        if (this.notificationShown) {
            nm.cancel(notificationId);
            startForeground(notificationId, built);
        } else {
            startForeground(notificationId, built);
            this.notificationShown = true;
        }
    }

    public final void startUsbReader() {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Without a UsbManager nothing happens, and with a reader already running it returns at
        // once.
        if (manager != null) {
            if (usbReader != null) return;
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            boolean hasDevices = deviceList.values().iterator().hasNext();
            // When any device is attached, the descriptors of every device, interface and endpoint
            // are walked, then a single reader is created whose config holder receives default
            // serial settings under that holder's lock.
            if (hasDevices) {
                for (Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); deviceIterator.hasNext(); ) {
                    UsbDevice device = deviceIterator.next();
                    if (device != null) {
                        int deviceId = device.getDeviceId();
                        int deviceClass = device.getDeviceClass();
                        String deviceName = device.getDeviceName();
                        int deviceProtocol = device.getDeviceProtocol();
                        int productId = device.getProductId();
                        int contents = device.describeContents();
                        int vendorId = device.getVendorId();
                        int interfaceCount = device.getInterfaceCount();
                        for (int i = 0; i < interfaceCount; i++) {
                            UsbInterface usbInterface = device.getInterface(i);
                            int interfaceClass = usbInterface.getInterfaceClass();
                            int interfaceSubclass = usbInterface.getInterfaceSubclass();
                            int interfaceProtocol = usbInterface.getInterfaceProtocol();
                            int interfaceId = usbInterface.getId();
                            int endpointCount = usbInterface.getEndpointCount();
                            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                                String endpointText = Objects.toString(endpoint);
                                int endpointType = endpoint.getType();
                                int endpointDirection = endpoint.getDirection();
                            }
                        }
                    }
                }
                BrivoMexController newReader = usbReader = new BrivoMexController(this, model);
                SerialConfig config = new SerialConfig();
                ConfigHolder holder = newReader.configHolder;
                synchronized (holder) {
                    ((SerialConfig) holder.config).copyFrom(config);
                }
                usbReader.listener = new s_2(this);
                usbReader.start();
            } else {
                // With no device attached, a GpsServiceTask of kind 2 runs every 10 s, starting
                // after 10 s.
                usbTimer = new Timer();
                usbTimer.schedule(new GpsServiceTask(this, 2), 10000L, 10000L);
            }
            // Attach and detach broadcasts, plus an app-defined attach action, reach usbReceiver
            // in both cases.
            IntentFilter intfilter = new IntentFilter();
            intfilter.addAction("com.example.aftrack.USBReader.ACTION_USB_DEVICE_ATTACHED");
            intfilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intfilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            UsbEventReceiver receiver = new UsbEventReceiver(this);
            usbReceiver = receiver;
            if (Build.VERSION.SDK_INT >= 33) {
                ReceiverRegistry.registerReceiver(this, receiver, intfilter);
            } else {
                registerReceiver(receiver, intfilter);
            }
        }
    }

    public final void stopAllSources() {
        // Releases each source in turn and sets its field to null, so startLocationSource can
        // build them anew.
        if (mockProvider != null) {
            mockProvider = null;
        }
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
        if (locationProvider != null) {
            this.locationProvider.stop();
            this.locationProvider = null;
        }
        locationManager = null;
        MainTabActivity.sourceRunning = false;
        if (usbTimer != null) {
            usbTimer.cancel();
            usbTimer = null;
        }
        if (usbReader != null) {
            usbReader.stop();
            usbReader = null;
        }
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
        if (btReader != null) {
            btReader.stop();
            btReader = null;
        }
        if (fileReader != null) {
            fileReader.started = false;
            fileReader = null;
        }
        // The gpsd service is told to stop through its static flag and a STOP intent; errors from
        // stopService are printed and ignored.
        GpsdService.stopRequested = true;
        Intent gpsSvc = new Intent(this, GpsdService.class);
        gpsSvc.setAction("de.dortetia.aftrack.gpsd.STOP");
        try {
            stopService(gpsSvc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The model is reset to no fix, no provider and no timer.
        if (model != null) {
            model.fixStatus = "no fix";
            model.reset();
            model.fixQuality = 0;
            model.provider = "";
            if (model.timer != null) model.timer.cancel();
            model.timer = null;
        }
        // Clearing the guard lets the next startLocationSource run.
        startInProgress = false;
        if (uiHandler != null) {
            Message.obtain(uiHandler, 1000).sendToTarget();
        }
    }

    public final void stopNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without position following, the foreground state ends and every notification of the app
        // is cancelled, anchor and goto ones included; with following only the logging
        // notification goes and route notification 12 is shown.
        if (!AFTrack.followPosition) {
            stopForeground(true);
            nm.cancelAll();
        } else {
            nm.cancel(1);
            setNotificationType(12);
        }
        // The track logger is stopped and dropped, and Log2 is disabled.
        if (trackLogger != null) {
            trackLogger.stopRecording();
            trackLogger = null;
        }
        if (Log2.enabled) {
            Log2.enabled = false;
        }
    }

    public GPSService() {
        new GpsServiceTask(this, 0);
        lastUpdateTime = 0L;
        loggingBlocked = false;
        loggingEnabled = false;
        // gpsMode starts at 1 until loadPreferences reads the setting.
        gpsMode = 1;
        useMockProvider = false;
        mockProvider = null;
        pressureSensor = null;
        accelSensor = null;
        magnetSensor = null;
        orientationSensor = null;
        rotationVectorActive = false;
        lastPressureUpdate = 0L;
        pressureCorrectionOn = false;
        onlinePressureRef = false;
        referencePoint = null;
        serviceStarted = false;
        gpsdPort = 2947;
        hasGravitySensor = false;
        notificationType = 0;
        sensorCounter = 0;
        headingDegrees = -1;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Every bind returns the same binder.
        return binder;
    }

    @Override
    public final void onRebind(Intent intent) {
        Objects.toString(intent);
        super.onRebind(intent);
    }

    @Override
    public final void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // restart the service shortly when logging or the anchor alarm is running
        if (loggingEnabled || anchorAlarmOn) {
            // The restart flag makes onStartCommand treat this as a restart. The alarm wakes the
            // device, so the restart does not wait until it is awake.
            Intent restartIntent = new Intent(getApplicationContext(), this.getClass());
            restartIntent.setAction("ALARM_RESTART_SERVICE_DIED");
            restartIntent.putExtra("ALARM_RESTART_SERVICE_DIED", true);
            restartIntent.setPackage(getPackageName());
            PendingIntent restartServicePI = PendingIntent.getService(
                    getApplicationContext(), 1, restartIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= 23) {
                // The restart fires 1 s later on the elapsed-realtime clock: from API 23
                // PermissionHelper schedules it, below a plain ELAPSED_REALTIME_WAKEUP alarm.
                PermissionHelper.setIdleWakeupAlarm(alarmService, SystemClock.elapsedRealtime() + 1000L, restartServicePI);
            } else {
                alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000L, restartServicePI);
            }
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // If logging was on at the last start, the logging notification is shown again and true is
        // returned, so Android calls onRebind on the next bind.
        if (loggingWasOn) {
            setNotificationType(1);
            return true;
        }
        return super.onUnbind(intent);
    }
}
