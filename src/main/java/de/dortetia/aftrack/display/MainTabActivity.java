package de.dortetia.aftrack.display;

import android.content.Context;
import android.hardware.SensorEventListener;

import androidx.appcompat.app.AppCompatActivity;

import app.track.GpsTracker;
import app.track.TrackPoint;
import de.dortetia.aftrack.AFTrack_App;

import java.util.ArrayList;

/**
 * Base of the main activity. It holds the application context and the sensor, GPS and display
 * state that the GPS service, the dock views, the overlays and the activity share as statics.
 */
public abstract class MainTabActivity extends AppCompatActivity implements SensorEventListener {

	public static Context overrideContext;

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
	public static boolean pressureAvailable;
	public static boolean rotationVectorPreferred;
	public static boolean skipExtrasSatellites;
	public static boolean gnssStatusReceived;
	public static boolean gpsStatusReceived;
	public static boolean gpsStarted;
	public static boolean sourceRunning;
	public static boolean locationUpdatesActive;
	public static boolean noGpsMode;
	public static boolean gpsServiceStopped;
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

	/** Route and goto state read by the GPS service and the route overlay. */
	public static boolean continuousMode;
	public static boolean corridorEnabled;
	public static boolean corridorActive;
	public static boolean routePreview;
	public static boolean showRouteCorridor;
	public static boolean manualSpeed;
	public static boolean windDisabled;
	public static boolean trackPaused;
	public static TrackPoint gotoStart;

	/** Map and display state. */
	public static boolean tilesEnabled = true;
	public static boolean pluginMapsHidden;
	public static boolean abortRendering;
	public static boolean isFullscreen;
	public static int overlayState;
	public static int currentTrackIndex;
	public static double overlayManager;
	public static String mapPath;
	public static String currentIcon;
	public static ArrayList sensorList = new ArrayList();

	/** The application id, the prefix of the app's own intent actions. */
	public static String appId = de.dortetia.aftrack.lite.R.class.getPackage().getName();

	public static Context getAppContext() {
		// A set overrideContext always wins over the application context.
		return overrideContext != null ? overrideContext : AFTrack_App.AppContext;
	}

	public static Context getContext() {
		return getAppContext();
	}

	public static Context context() {
		return getAppContext();
	}

	public static Context appContext() {
		return getAppContext();
	}

	public static Context getApp() {
		return getAppContext();
	}

	/** The last known position. */
	public static GpsTracker getLastLocation() {
		return lastLocation;
	}

	public abstract void openBluetoothSettings();

	public abstract void openFileBrowser();

	public abstract void onPauseTracking();

	public abstract void onResumeTracking();

	public abstract void selectTab(int tab);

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
