package app.track;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.a_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import app.paths.AppPaths;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.lite.R;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Shared start of the waypoint/route job tests: managers, GPS service, fixes, hosted fragments. */
public abstract class WaypointsJobsBase {
	Application app;
	File dir;
	GPSService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowLog.stream = System.out;
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.READ_EXTERNAL_STORAGE");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppPaths.prepareDirectories();
		TrackDatabase.instance = null;
		WaypointManager.waypoints = null;
		AFTrack.mapState = 0;
		AFTrack.followPosition = false;
		AFTrack.gpsService = null;
		AFTrack.mapFragment = null;
		MapFragmentBase.mapView = null;
		dir = new File(app.getCacheDir(), "wr");
		dir.mkdirs();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.stopNotification();
			service.onDestroy();
		}
		AFTrack.gpsService = null;
	}

	static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** The managers as the main activity builds them, with a selected (new) waypoint group. */
	void startManagers() throws Exception {
		new WaypointManager(app, new a_2((AFTrack) null, null));
		new RouteManager(app);
		new AreaManager(app, new a_2((AFTrack) null, null));
		idle(300);
		newGroup();
	}

	static WayGroup newGroup() {
		WaypointManager.addGroup();
		WaypointManager.selectGroup(WaypointManager.currentGroupIndex);
		return WaypointManager.currentGroup;
	}

	/** The GPS service as the main activity starts and binds it. */
	void startGps() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "1").commit();
		service = Robolectric.buildService(GPSService.class, new Intent(app, GPSService.class)).create().startCommand(0, 1).get();
		AFTrack.gpsService = service;
		idle(100);
	}

	void fix(double lat, double lon, float speed, float bearing) throws Exception {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setSpeed(speed);
		l.setBearing(bearing);
		l.setTime(System.currentTimeMillis());
		service.onLocationUpdate(l);
		idle(50);
	}

	static FragmentActivity host(Fragment fragment) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return activity;
	}

	static final DialogInterface NO_DIALOG = new DialogInterface() {
		public void cancel() {}
		public void dismiss() {}
	};
}
