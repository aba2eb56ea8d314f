package de.dortetia.aftrack.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.media.session.AppDatabase;
import android.view.View;

import app.paths.AppPaths;
import app.track.RouteManager;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.ui.GpsServiceConnection;
import app.ui.PrefsLoader;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.AnchorAlarmService;
import de.dortetia.aftrack.CorridorRoutingAlarmService;
import de.dortetia.aftrack.StartApp;
import de.dortetia.aftrack.WaypointAlarmService;
import de.dortetia.aftrack.WindAlarmService;
import de.dortetia.aftrack.display.DockFragment;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The GPS service's alarms (L1 anchor, L2 wind, L3 arrival and corridor) run from the service as the app starts it;
 * fixes and wind come as NMEA from the external wind instrument app's broadcasts. Each alarm service is started with
 * the intent the service hands to Android, and its notification's Stop button ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsAlarmsTest {

	/** The device's alarm tone can be played and its do-not-disturb setting read. */
	@Before
	public void device() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "zen_mode", 0);
	}

	/** GPSService sets a default handler that ends the process on any uncaught exception; not the test run's. */
	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** An NMEA sentence with its checksum. */
	static String nmea(String body) {
		int cs = 0;
		for (char c : body.toCharArray()) cs ^= c;
		return "$" + body + String.format("*%02X", cs);
	}

	static String rmc(double lat, double lon) {
		return nmea(String.format(Locale.US, "GPRMC,120000.00,A,%02d%07.4f,N,%03d%07.4f,E,0.0,0.0,161226,,,A",
				(int) lat, (lat - (int) lat) * 60, (int) lon, (lon - (int) lon) * 60));
	}

	/**
	 * The GPS service as the app starts it, with no internal GPS (gpsmode 0) and the external wind instrument app
	 * installed: its data broadcasts (windis.new_data) are the NMEA source the service listens to.
	 */
	static ServiceController<GPSService> gpsService() {
		Application app = RuntimeEnvironment.getApplication();
		AppPaths.prepareDirectories();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "0").commit();
		PackageInfo windApp = new PackageInfo();
		windApp.packageName = "de.example.windis";
		shadowOf(app.getPackageManager()).installPackage(windApp);
		return Robolectric.buildService(GPSService.class, new Intent(app, GPSService.class)).create().startCommand(0, 1);
	}

	/** One sentence from the wind instrument app. */
	static void instrument(String sentence) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("de.example.windis.new_data").putExtra("data", sentence));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the service an alarm's PendingIntent names, as AlarmManager does when it fires. */
	static Intent firedAlarm() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent();
	}

	static Intent startedService(Class<?> cls) {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		return null;
	}

	/** L1: anchor set (stored as AFTrack.setAnchor stores it), drift past the 50 m radius rings; Stop ends the alarm; the next start shows the anchor. */
	@Test
	public void anchorDriftRingsAnchorAlarm() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("anchoralarm", true)
				.putFloat("lastanchorlat", 54.3f).putFloat("lastanchorlon", 10.1f).putString("anchorarea", "50").commit();
		ServiceController<GPSService> gps = gpsService();
		try {
			instrument(rmc(54.3002, 10.1)); // 22 m: inside
			assertNull(firedAlarm());
			instrument(rmc(54.3009, 10.1)); // 100 m: dragging
			Intent alarm = firedAlarm();
			assertEquals(AnchorAlarmService.class.getName(), alarm.getComponent().getClassName());
			pressStop(Robolectric.buildService(AnchorAlarmService.class, alarm).create().startCommand(0, 1), 5);
		} finally {
			gps.destroy();
		}
		// the process ends with the alarm on (no icons of an earlier main screen are left): the next start opens the
		// main screen with the alarm on and the anchor drawn at its place
		AFTrack.routeIcon = AFTrack.anchorIcon = null;
		AFTrack main = StartApp.startMain("", "");
		assertTrue(AFTrack.anchorAlarmOn);
		assertEquals(View.VISIBLE, AFTrack.anchorIcon.getVisibility());
		StartApp.frames(main, 1);
		assertEquals(MapFragmentBase.getProjection().coordsToPoint(54.3f, 10.1f, MapFragmentBase.getTileZoom(),
				AFTrack.mapFragment.getScreenSize(), null), AFTrack.mapFragment.anchorLayer.anchorPoint);
	}

	/** L1: while the anchor alarm sounds, the app's main thread goes on: its vibration starts at once, the sound ends and its player is released, the stop follows 1.5 s later. */
	@Test
	public void anchorAlarmSoundsWithoutHoldingTheScreen() throws Exception {
		ShadowMediaPlayer[] tone = {null};
		ShadowMediaPlayer.setCreateListener((player, shadow) -> (tone[0] = shadow).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("anchoralarm", true)
				.putFloat("lastanchorlat", 54.3f).putFloat("lastanchorlon", 10.1f).putString("anchorarea", "50").commit();
		ServiceController<GPSService> gps = gpsService();
		try {
			instrument(rmc(54.3009, 10.1)); // 100 m: dragging
			Robolectric.buildService(AnchorAlarmService.class, firedAlarm()).create().startCommand(0, 1);
			Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
			long[] held = {0};
			StartApp.await("the alarm vibrates", () -> {
				long t = System.nanoTime();
				shadowOf(Looper.getMainLooper()).idle();
				held[0] = Math.max(held[0], (System.nanoTime() - t) / 1000000);
				return shadowOf(vibrator).isVibrating();
			});
			assertTrue("the main thread was held " + held[0] + " ms", held[0] < 1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // the sound (1 s) ends
			assertEquals("its player stopped and released in states a device allows", ShadowMediaPlayer.State.END, tone[0].getState());
			tone[0].setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // then the stop
		} finally {
			gps.destroy();
		}
	}

	/** L1 from a waypoint (the waypoint list's "anchor alarm"): drift past 50 m from the waypoint rings. */
	@Test
	public void anchorAtWaypointRings() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppPaths.prepareDirectories();
		Waypoint buoy = new Waypoint();
		buoy.name = "Buoy";
		buoy.latitude = 54.3;
		buoy.longitude = 10.1;
		(WaypointManager.database = new AppDatabase(RuntimeEnvironment.getApplication())).insertWaypoint(buoy);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("anchoralarm", true)
				.putBoolean("anchoralarmfromwpt", true).putLong("anchorwptid", buoy.rowId).putFloat("lastanchorlat", 54.3f)
				.putFloat("lastanchorlon", 10.1f).putString("anchorarea", "50").commit();
		ServiceController<GPSService> gps = gpsService();
		try {
			instrument(rmc(54.3002, 10.1)); // 22 m: inside
			assertNull(firedAlarm());
			instrument(rmc(54.3009, 10.1)); // 100 m: dragging
			assertEquals(AnchorAlarmService.class.getName(), firedAlarm().getComponent().getClassName());
		} finally {
			gps.destroy();
		}
	}

	/**
	 * L2: from the launcher, with wind data coming in, the wind alarm is switched on by its entry in the overlay button's
	 * menu; true wind above the 20 kn limit starts WindAlarmService, and its Stop ends it. A second pick switches it off.
	 */
	@Test
	public void strongWindRingsWindAlarm() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("anchoralarm", false).putBoolean("windalarm", false).putString("windalarmspeed", "20")
				.putString("gpsmode", "0").commit();
		PackageInfo windApp = new PackageInfo();
		windApp.packageName = "de.example.windis";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(windApp);
		AFTrack main = StartApp.startMain("", "");
		try {
			instrument(nmea("WIMWV,270.0,T,15.0,N,A"));
			DockFragment.dockView.findViewById(R.id.imageOverlay).performClick();
			StartApp.pickMenuEntry(main.getString(R.string.windalarm));
			instrument(nmea("WIMWV,270.0,T,15.0,N,A"));
			assertNull(startedService(WindAlarmService.class));
			instrument(nmea("WIMWV,270.0,T,35.0,N,A"));
			Intent alarm = startedService(WindAlarmService.class);
			assertNotNull(alarm);
			pressStop(Robolectric.buildService(WindAlarmService.class, alarm).create().startCommand(0, 1), 13);
			DockFragment.dockView.findViewById(R.id.imageOverlay).performClick();
			StartApp.pickMenuEntry(main.getString(R.string.windalarm));
			instrument(nmea("WIMWV,270.0,T,36.0,N,A"));
			assertNull("rings after the second pick", startedService(WindAlarmService.class));
		} finally {
			StartApp.CONTROLLERS.get(main).pause().stop().destroy();
			StartApp.runServices(RuntimeEnvironment.getApplication());
		}
	}

	/**
	 * L3: a goto to a waypoint 1 km north with the corridor alarm set (useroutecorridor): leaving the corridor starts
	 * CorridorRoutingAlarmService (Stop ends it), arriving within the waypoint's radius rings WaypointAlarmService.
	 */
	@Test
	public void gotoCorridorAndArrivalAlarms() throws Exception {
		AFTrack main = Robolectric.buildActivity(AFTrack.class).get();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("anchoralarm", false)
				.putBoolean("windalarm", false).putBoolean("useroutecorridor", true).commit();
		new PrefsLoader(0).run();
		ServiceController<GPSService> gps = gpsService();
		GPSService service = gps.get();
		GpsServiceConnection bound = new GpsServiceConnection(main);
		bound.onServiceConnected(null, service.onBind(null));
		try {
			instrument(rmc(54.3, 10.1));
			Waypoint target = new Waypoint();
			target.name = "Buoy";
			target.setLatitude(54.309);
			target.setLongitude(10.1);
			target.radius = 100;
			target.group = 2; // visibility "Visible, alarm on arrival" (the edit dialog's first list)
			WaypointManager.currentWaypoint = target;
			RouteManager.offRouteMeters = 50;
			AFTrack.setTrackingMode(2);

			instrument(rmc(54.3045, 10.1)); // on the line
			assertNull(startedService(CorridorRoutingAlarmService.class));
			instrument(rmc(54.3045, 10.103)); // 195 m east of it
			Intent corridor = startedService(CorridorRoutingAlarmService.class);
			assertNotNull(corridor);
			pressStop(Robolectric.buildService(CorridorRoutingAlarmService.class, corridor).create().startCommand(0, 1), 7);
			assertFalse(AFTrack.corridorActive);

			instrument(rmc(54.3085, 10.1)); // 56 m before the waypoint
			Intent arrival = firedAlarm();
			assertEquals(WaypointAlarmService.class.getName(), arrival.getComponent().getClassName());
			assertEquals(0, AFTrack.mapState);
			Robolectric.buildService(WaypointAlarmService.class, arrival).create().startCommand(0, 1);
			NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			assertNotNull(shadowOf(nm).getNotification(2));
		} finally {
			bound.onServiceDisconnected(null);
			gps.destroy();
		}
	}


	/** L3: the system restarts the arrival alarm service it killed (a sticky restart, no intent): the service does not crash. */
	@Test
	public void arrivalAlarmStickyRestart() throws Exception {
		Robolectric.buildService(WaypointAlarmService.class).create().get().onStartCommand(null, 0, 1);
	}

	/** Presses the Stop button of the alarm notification: the alarm service ends itself. */
	static void pressStop(ServiceController<? extends Service> alarm, int notificationId) throws Exception {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(notificationId);
		assertEquals("Stop", n.actions[0].title.toString());
		n.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(alarm.get()).isStoppedBySelf());
	}
}
