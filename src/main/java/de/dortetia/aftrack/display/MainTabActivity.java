package de.dortetia.aftrack.display;

import android.hardware.SensorEventListener;

import androidx.appcompat.app.AppCompatActivity;

import app.track.GpsTracker;

/**
 * Base of the main activity. It holds the sensor and GPS state that the GPS service, the dock views
 * and the activity share as statics.
 */
public abstract class MainTabActivity extends AppCompatActivity implements SensorEventListener {

	/** The activity's own tracker; the service's tracker replaces it while the service runs. */
	public static GpsTracker tracker = new GpsTracker();
	/** The tracker shown on the map; refreshMapView points it at the current source. */
	public static GpsTracker gpsTracker;
	/** Last known position, locked while it is read or written. */
	public static GpsTracker lastLocation = tracker;

	public static boolean sensorsRegistered;
	public static boolean headingReady;
	public static boolean compassUse;
	public static boolean useOrientation;
	public static boolean usePressure;
	public static boolean rotationVectorPreferred;
	public static boolean skipExtrasSatellites;
	public static boolean gnssStatusReceived;
	public static boolean gpsStatusReceived;
	public static boolean gpsStarted;
	public static boolean sourceRunning;
	public static boolean locationUpdatesActive;
	public static int sensorAccuracy;
	public static int headingSamples;
	public static int lastHeading;
	public static double heading;
	public static double compassHeading;

	/** GPS update interval (ms) and distance (m) in the foreground and in the background. */
	public static long gpsMinTime = 1000L;
	public static float gpsMinDistance;
	public static long gpsBgMinTime = 1000L;
	public static float gpsBgMinDistance;

	public abstract void openBluetoothSettings();

	public abstract void openFileBrowser();

	public abstract void onPauseTracking();

	public abstract void onResumeTracking();

	/**
	 * XOR of the characters of an NMEA sentence after its leading '$' or '!', as upper-case hex
	 * without leading zero.
	 */
	public static String calcChecksum(String data) {
		int sum = 0;
		int start = data.startsWith("$") || data.startsWith("!") ? 1 : 0;
		for (int i = start; i < data.length(); i++)
			sum ^= data.charAt(i);
		return Integer.toHexString(sum).toUpperCase();
	}
}
