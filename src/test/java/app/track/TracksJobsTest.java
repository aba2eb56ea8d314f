package app.track;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.a_2;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.exifinterface.media.ExifInterface;
import androidx.preference.PreferenceManager;
import app.files.FileUtils;
import app.gps.GpsLocationProvider;
import app.paths.AppPaths;
import app.ui.FileImportThread;
import app.ui2.TrackListFragment;
import com.google.android.gms.location.LocationResult;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.gps.GPSService;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Tracks jobs T1-T7 (issue 10), each run through the app's own components. */
@RunWith(RobolectricTestRunner.class)
public class TracksJobsTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppPaths.prepareDirectories();
		// the app's statics outlive one test in the same class loader
		TrackDatabase.instance = null;
		TrackManager.tracks = null;
		TrackManager.currentSession = null;
		TrackManager.currentStats = null;
		TrackManager.lastPoint = null;
		TrackManager.lastFiltered = null;
		GPSService.model = null;
		AFTrack.runTrack = false;
		// as AFTrack.onCreate: the track, waypoint and route managers over the database
		new TrackManager(app, new a_2((AFTrack) null, null));
		new WaypointManager(app, new a_2((AFTrack) null, null));
		new RouteManager(app);
		waitFor(() -> TrackManager.tracks != null && RouteManager.routes != null, 5000);
	}

	interface Cond { boolean ok(); }

	static void waitFor(Cond c, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!c.ok() && System.currentTimeMillis() < end) idle(50);
	}

	static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** A track stored the way the recorder stores it: n points 10 s and about 111 m apart, climbing 5 m each. */
	long storeTrack(int n, long t0) {
		AFTrack.runTrack = true;
		long id = TrackManager.createTrack();
		for (int i = 0; i < n; i++) {
			TrackPoint p = new TrackPoint();
			p.latitude = 54.3 + i * 0.001;
			p.longitude = 10.1;
			p.altitude = 20 + i * 5;
			p.hasAltitude = true;
			p.accuracy = 5;
			p.speed = 11f;
			p.time = t0 + i * 10000L;
			TrackManager.addPoint(app, id, p);
		}
		AFTrack.runTrack = false;
		return id;
	}

	TrackListFragment openTrackList() throws Exception {
		Intent intent = new Intent(app, ListsTabActivityFragment.class).putExtra("set", 1);
		ListsTabActivityFragment lists = Robolectric.buildActivity(ListsTabActivityFragment.class, intent).setup().get();
		idle(100);
		return (TrackListFragment) lists.currentFragment;
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** T1: start recording in GPSService, feed fixes through the location callback, stop. */
	@Test
	public void recordTrack() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "1").putString("logmode", "seconds")
				.putString("logsecond", "1").commit();
		long id = TrackManager.createTrack();
		FileUtils.setTrackId(app, id);
		ServiceController<GPSService> sc = Robolectric.buildService(GPSService.class, new Intent(app, GPSService.class));
		GPSService service = sc.create().startCommand(0, 1).get();
		// what the activity's GpsServiceConnection and toggleRecording do
		service.setSampleRate(MainTabActivity.gpsMinTime, MainTabActivity.gpsMinDistance);
		FileUtils.setRecording(app, AFTrack.runTrack = true);
		service.loggingWasOn = service.loggingEnabled = true;
		service.startLogging();
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < 9; i++) {
			Location l = new Location("gps");
			l.setLatitude(54.3 + i * 0.001);
			l.setLongitude(10.1);
			l.setAltitude(10 + i * 5);
			l.setAccuracy(5);
			l.setSpeed(100f / 9);
			l.setTime(t0 + i * 1000);
			((GpsLocationProvider) service.locationProvider).fusedCallback.onLocationResult(LocationResult.create(Arrays.asList(l)));
			idle(1050);
		}
		FileUtils.setRecording(app, AFTrack.runTrack = false);
		service.stopNotification();
		sc.destroy();

		TrackStatistics stored = TrackManager.database.K(id);
		assertTrue("points recorded: " + stored.pointCount, stored.pointCount >= 2);
		TrackManager.database.L(stored, 0, false);
		assertEquals(stored.pointCount, stored.points.size());
		TrackPoint first = stored.points.get(0), last = stored.points.get(stored.points.size() - 1);
		assertEquals(10.1, first.longitude, 1e-6);
		assertTrue(last.latitude > first.latitude && last.time > first.time && last.altitude > first.altitude);
		// statistics: distance over the recorded points (111 m each), bounds
		double expected = (last.latitude - first.latitude) * 111195;
		assertEquals(expected, stored.timer.distance, expected * 0.05);
		assertEquals(Math.round(last.latitude * 1e6), stored.timer.getElapsedSeconds(), 2);
		assertEquals(Math.round(first.latitude * 1e6), stored.timer.minLatitudeE6(), 2);
		assertEquals(10100000, stored.timer.reset2(), 2);
	}

	/** T2: the track list shows the track; rename and delete it through the list's dialogs. */
	@Test
	public void trackListRenameDelete() throws Exception {
		long id = storeTrack(3, 1700000000000L);
		TrackListFragment list = openTrackList();
		int pos = TrackManager.tracks.indexOf(TrackManager.findTrack(id));
		View row = list.adapter.getView(pos, null, list.trackList);
		String text = ((TextView) row.findViewById(de.dortetia.aftrack.lite.R.id.textoben)).getText().toString();
		assertTrue(text, text.startsWith(TrackManager.findTrack(id).trackName + "\n3 - "));

		list.showEditDialog(pos);
		AlertDialog edit = latestDialog();
		((EditText) edit.findViewById(de.dortetia.aftrack.lite.R.id.name_edit)).setText("Harbour loop");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("Harbour loop", TrackManager.database.K(id).trackName);

		int before = TrackManager.tracks.size();
		list.confirmDelete(pos);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(200);
		assertNull(TrackManager.findTrack(id));
		assertNull(TrackManager.database.K(id));
		TrackStatistics gone = new TrackStatistics();
		gone.startMillis = id;
		TrackManager.database.L(gone, 0, false);
		assertEquals(0, gone.points.size());
		assertEquals(before - 1, TrackManager.tracks.size());
	}

	/** Exports the track at pos from the list's menu entry (6 GPX, 7 KML, 8 IGC) and returns the written file. */
	File export(TrackListFragment list, int pos, int menu, String name) throws Exception {
		list.exportTrack(pos, menu);
		AlertDialog dialog = latestDialog();
		util.TileMath.inputField.setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File dir = new File(AppPaths.exportDir);
		File[] found = new File[1];
		waitFor(() -> {
			File[] files = dir.listFiles((d, n) -> n.startsWith(name + "."));
			if (files != null && files.length > 0 && files[0].length() > 0) found[0] = files[0];
			return found[0] != null;
		}, 5000);
		idle(300);
		assertNotNull("exported " + name, found[0]);
		return found[0];
	}

	/** T3: export the track as GPX and KML from the list and read both files back with the app's parsers. */
	@Test
	public void exportGpxKml() throws Exception {
		long id = storeTrack(4, 1700000000000L);
		TrackListFragment list = openTrackList();
		int pos = TrackManager.tracks.indexOf(TrackManager.findTrack(id));

		File gpx = export(list, pos, 6, "tgpx");
		assertTrue(gpx.getName().endsWith(".gpx"));
		ArrayList<TrackPoint> read = new ArrayList<>();
		GpxParser.parseFileInto(new FileInputStream(gpx), read);
		assertTrue(read.size() >= 4);
		assertEquals(54.303, read.get(3).latitude, 1e-6);
		assertEquals(35.0, read.get(3).altitude, 0.01);

		File kml = export(list, pos, 7, "tkml");
		assertTrue(kml.getName().endsWith(".kml"));
		long[] ids = KmlRouteParser.parseRouteIds(RouteManager.routeDb, new FileInputStream(kml));
		assertEquals(1, ids.length);
		TrackStatistics back = RouteManager.routeDb.K(ids[0]);
		RouteManager.routeDb.L(back, 0, false);
		assertEquals(4, back.points.size());
		assertEquals(54.303, back.points.get(3).latitude, 1e-6);
		assertEquals(10.1, back.points.get(3).longitude, 1e-6);
	}

	/** Imports a file through the import dialog's "route" path (FileImportThread 0); returns the result code. */
	int importFile(String name, String text) throws Exception {
		File f = new File(app.getCacheDir(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		AtomicInteger result = new AtomicInteger(-1);
		Handler h = new Handler(Looper.getMainLooper(), m -> { result.set(m.what); return true; });
		new FileImportThread(f.getAbsolutePath(), h, 0).start();
		waitFor(() -> result.get() != -1, 5000);
		return result.get();
	}

	List<TrackPoint> lastRoutePoints() {
		TrackStatistics t = (TrackStatistics) RouteManager.routes.get(RouteManager.routes.size() - 1);
		return t.points;
	}

	/** T4: GPX, KML, TCX and IGC files each become a track with their points. */
	@Test
	public void importFiles() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ignoredate", false).commit();
		assertEquals(3, importFile("a.gpx", "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>G</name><trkseg>"
				+ "<trkpt lat=\"54.1\" lon=\"10.1\"><ele>5</ele><time>2024-05-01T10:00:00Z</time></trkpt>"
				+ "<trkpt lat=\"54.2\" lon=\"10.2\"><ele>6</ele><time>2024-05-01T10:01:00Z</time></trkpt>"
				+ "<trkpt lat=\"54.3\" lon=\"10.3\"><ele>7</ele><time>2024-05-01T10:02:00Z</time></trkpt></trkseg></trk></gpx>"));
		assertEquals(54.3, lastRoutePoints().get(2).latitude, 1e-6);
		assertEquals(7.0, lastRoutePoints().get(2).altitude, 1e-6);

		assertEquals(2, importFile("b.kml", "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark>"
				+ "<name>K</name><LineString><coordinates>11.1,55.1,3 11.2,55.2,4</coordinates></LineString></Placemark></Document></kml>"));
		assertEquals(55.2, lastRoutePoints().get(1).latitude, 1e-6);
		assertEquals(11.2, lastRoutePoints().get(1).longitude, 1e-6);

		assertEquals(2, importFile("c.tcx", "<?xml version=\"1.0\"?><TrainingCenterDatabase><Activities><Activity Sport=\"Biking\">"
				+ "<Id>2024-05-01T10:00:00Z</Id><Lap StartTime=\"2024-05-01T10:00:00Z\"><Track>"
				+ "<Trackpoint><Time>2024-05-01T10:00:00Z</Time><Position><LatitudeDegrees>48.1</LatitudeDegrees><LongitudeDegrees>11.5</LongitudeDegrees></Position><AltitudeMeters>520</AltitudeMeters></Trackpoint>"
				+ "<Trackpoint><Time>2024-05-01T10:00:10Z</Time><Position><LatitudeDegrees>48.2</LatitudeDegrees><LongitudeDegrees>11.6</LongitudeDegrees></Position><AltitudeMeters>530</AltitudeMeters></Trackpoint>"
				+ "</Track></Lap></Activity></Activities></TrainingCenterDatabase>"));
		assertEquals(48.2, lastRoutePoints().get(1).latitude, 1e-6);
		assertEquals(530.0, lastRoutePoints().get(1).altitude, 1e-6);

		assertEquals(2, importFile("d.igc", "AXXX test\r\nHFDTE010524\r\nHFPLTPILOT: Test\r\n"
				+ "B1000004730000N01130000EA0050000600\r\nB1000104731500N01131500EA0050500650\r\n"));
		assertEquals(47.525, lastRoutePoints().get(1).latitude, 1e-6);
		assertEquals(11.525, lastRoutePoints().get(1).longitude, 1e-6);
	}

	/** Parser error paths: a malformed GPX imports nothing and leaves no half-stored track behind. */
	@Test
	public void malformedGpx() throws Exception {
		int routes = RouteManager.routes.size();
		int rows = RouteManager.routeDb.D(1).size();
		assertEquals(0, importFile("bad.gpx", "<?xml version=\"1.0\"?><gpx><trk><name>B</name><trkseg>"
				+ "<trkpt lat=\"54.1\" lon=\"10.1\"><ele>5</ele></trkpt><trkpt lat=\"54.2\" lon=\"10.2\"></trkseg></gpx>"));
		assertEquals(routes, RouteManager.routes.size());
		assertEquals(rows, RouteManager.routeDb.D(1).size());
		// a point whose latitude is not a number is an error too
		assertEquals(0, importFile("bad2.gpx", "<gpx><trk><trkseg><trkpt lat=\"x\" lon=\"10\"/></trkseg></trk></gpx>"));
		assertEquals(routes, RouteManager.routes.size());
	}

	/** T6: JPEGs taken during the track get EXIF GPS tags of the track point after them; others stay untagged. */
	@Test
	public void geotagPhotos() throws Exception {
		long t0 = 1700000000000L;
		long id = storeTrack(4, t0);
		File dir = new File(app.getCacheDir(), "pics");
		dir.mkdirs();
		File inside = jpeg(new File(dir, "in.jpg"), t0 + 15000);
		File outside = jpeg(new File(dir, "out.jpg"), t0 + 3600000);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("picturepath", dir.getAbsolutePath() + "/")
				.putBoolean("pic_add_gps", true).commit();
		TrackListFragment list = openTrackList();
		int pos = TrackManager.tracks.indexOf(TrackManager.findTrack(id));
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, pos, id);
		MenuItem item = new RoboMenuItem(13) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		assertTrue(list.onContextItemSelected(item));
		waitFor(() -> {
			try { return new ExifInterface(inside.getAbsolutePath()).getLatLong() != null; } catch (Exception e) { return false; }
		}, 5000);
		double[] ll = new ExifInterface(inside.getAbsolutePath()).getLatLong();
		assertNotNull(ll);
		// the first point after 15 s is the third (20 s)
		assertEquals(54.302, ll[0], 1e-5);
		assertEquals(10.1, ll[1], 1e-5);
		assertEquals(30.0, new ExifInterface(inside.getAbsolutePath()).getAltitude(-1), 0.01);
		assertNull(new ExifInterface(outside.getAbsolutePath()).getLatLong());
	}

	static File jpeg(File f, long time) throws Exception {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		ExifInterface exif = new ExifInterface(f.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_DATETIME, new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new java.util.Date(time)));
		exif.saveAttributes();
		f.setLastModified(time);
		return f;
	}

	/** T7: an IGC file with the pilot header from the IGC settings, written by the track export. */
	@Test
	public void igcExport() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("igcname", "Anna Pilot")
				.putString("igcglidertype", "ASK21").commit();
		long id = storeTrack(3, 1700000000000L);
		TrackListFragment list = openTrackList();
		int pos = TrackManager.tracks.indexOf(TrackManager.findTrack(id));
		File igc = export(list, pos, 8, "tigc");
		assertTrue(igc.getName().endsWith(".igc"));
		List<String> lines = Files.readAllLines(igc.toPath());
		assertTrue(lines.get(0).startsWith("A"));
		assertTrue(lines.contains("HFDTE141123"));
		assertTrue(lines.contains("HOPLTPILOT: Anna Pilot"));
		assertTrue(lines.contains("HOGTYGLIDERTYPE: ASK21"));
		// B record: 2023-11-14 22:13:20 UTC, 54.3 N 10.1 E (degrees, minutes with 3 decimals), altitude 20 m
		String b = lines.get(8);
		assertTrue(b, b.matches("B221320\\d{7}N\\d{8}EA0000000020"));
		assertEquals(54.3, Integer.parseInt(b.substring(7, 9)) + Integer.parseInt(b.substring(9, 14)) / 60000.0, 1e-4);
		assertEquals(10.1, Integer.parseInt(b.substring(15, 18)) + Integer.parseInt(b.substring(18, 23)) / 60000.0, 1e-4);
		assertEquals(3, lines.stream().filter(l -> l.startsWith("B")).count());
		assertTrue(lines.get(lines.size() - 1).matches("G[0-9A-F]{32}"));
		// the entry after IGC in the same list is TCX
		File tcx = export(list, pos, 10, "ttcx");
		assertTrue(tcx.getName().endsWith(".tcx"));
		String text = new String(Files.readAllBytes(tcx.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("<TrainingCenterDatabase") && text.contains("<LatitudeDegrees>54.3"));
	}
}
