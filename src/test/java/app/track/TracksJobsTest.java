package app.track;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.a_2;
import androidx.preference.PreferenceManager;
import app.files.FileUtils;
import app.paths.AppPaths;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.gps.GPSService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TracksJobsTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppPaths.prepareDirectories();
		TrackDatabase.instance = null;
	}

	static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	@Test
	public void recordTrack() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "1").putString("logmode", "seconds")
				.putString("logsecond", "1").commit();
		new TrackManager(app, new a_2((AFTrack) null, null));
		idle(500);
		System.out.println("PROBE tracks=" + TrackManager.tracks + " db=" + ((DatabaseAccess) TrackManager.database.b_2).polygonEnabled);
		long id = TrackManager.createTrack();
		FileUtils.setTrackId(app, id);
		FileUtils.setTrackIndex(app, TrackManager.currentIndex);
		ServiceController<GPSService> sc = Robolectric.buildService(GPSService.class, new Intent(app, GPSService.class));
		GPSService service = sc.create().startCommand(0, 1).get();
		idle(200);
		FileUtils.setRecording(app, AFTrack.runTrack = true);
		service.loggingWasOn = service.loggingEnabled = true;
		service.startLogging();
		System.out.println("PROBE logger=" + service.trackLogger);
		LocationManager lm = (LocationManager) app.getSystemService("location");
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < 8; i++) {
			Location l = new Location("gps");
			l.setLatitude(54.3 + i * 0.001);
			l.setLongitude(10.1 + i * 0.001);
			l.setAltitude(10 + i * 5);
			l.setAccuracy(5);
			l.setSpeed(3f);
			l.setTime(t0 + i * 5000);
			((app.gps.GpsLocationProvider) service.locationProvider).fusedCallback.onLocationResult(com.google.android.gms.location.LocationResult.create(java.util.Arrays.asList(l)));
			idle(1050);
			System.out.println("PROBE fix " + GPSService.model.latitude + " q=" + GPSService.model.fixQuality + " rec=" + service.isRecording() + " paused=" + GPSService.model.paused + " at=" + GPSService.model.altitudeTracker.lastUpdate + "/" + GPSService.model.altitudeTracker.fixTime + " lt=" + GPSService.model.location.getTime() + " int=" + service.internalContinuous + " sc=" + GPSService.model.stableCount + " st=" + GPSService.model.fixStatus + " si=" + GPSService.sampleIntervalMs
					+ " pts=" + (TrackManager.currentTrack() == null ? -1 : TrackManager.currentTrack().pointCount));
		}
		FileUtils.setRecording(app, AFTrack.runTrack = false);
		service.stopNotification();
		idle(300);
		TrackStatistics t = TrackManager.database.K(id);
		System.out.println("PROBE stored " + t.trackName + " pts=" + t.pointCount + " timer=" + t.timer);
		sc.destroy();
	}
}
