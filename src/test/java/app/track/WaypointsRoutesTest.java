package app.track;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.media.a_2;
import app.paths.AppPaths;
import de.dortetia.aftrack.AFTrack;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaypointsRoutesTest {
	Application app;
	File dir;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.READ_EXTERNAL_STORAGE");
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		AppPaths.prepareDirectories();
		TrackDatabase.instance = null;
		WaypointManager.waypoints = null;
		dir = new File(app.getCacheDir(), "wr");
		dir.mkdirs();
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
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void waypointsAndGroups() throws Exception {
		new WaypointManager(app, new a_2((AFTrack) null, null));
		idle(300);
		System.out.println("PROBE db=" + ((DatabaseAccess) WaypointManager.database.b_2).polygonEnabled + " dataDir=" + AppPaths.dataDir + " state=" + android.os.Environment.getExternalStorageState());
		System.out.println("PROBE groups=" + WaypointManager.groups + " wps=" + WaypointManager.waypoints);
		WaypointManager.addGroup();
		WaypointManager.selectGroup(WaypointManager.currentGroupIndex);
		WaypointManager.addWaypoint("A", 54.3, 10.1, null);
		WaypointManager.addWaypoint("B", 54.31, 10.12, null);
		idle(200);
		System.out.println("PROBE wps=" + WaypointManager.waypoints.size() + " grp=" + WaypointManager.currentGroup.groupId
				+ " inGroup=" + WaypointManager.getWaypointsByGroup(WaypointManager.currentGroup.groupId));
		File out = new File(dir, "grp.gpx");
		WaypointManager.exportWaypointsToFile(0, out.getPath());
		System.out.println("PROBE gpx=" + new String(Files.readAllBytes(out.toPath())));
		File gpx = write(dir, "in.gpx", "<?xml version=\"1.0\"?><gpx><wpt lat=\"54.4\" lon=\"10.2\"><name>G1</name></wpt></gpx>");
		int n = WaypointManager.importTrackFile(gpx.getPath(), "gpx");
		File kml = write(dir, "in.kml", "<?xml version=\"1.0\"?><kml><Document><Placemark><name>K1</name><Point><coordinates>10.3,54.5,0</coordinates></Point></Placemark></Document></kml>");
		int k = WaypointManager.importTrackFile(kml.getPath(), "kml");
		System.out.println("PROBE import gpx=" + n + " kml=" + k + " wps=" + WaypointManager.waypoints.size());
		for (Waypoint w : WaypointManager.waypoints) System.out.println("PROBE wp " + w.name + " " + w.latitude + " " + w.longitude + " grp=" + w.timestamp + "/" + w.group);
	}
}
