package app.track;

import static de.dortetia.aftrack.StartApp.idle;
import static de.dortetia.aftrack.StartApp.await;
import static de.dortetia.aftrack.StartApp.pickMenuEntry;
import static de.dortetia.aftrack.StartApp.startMain;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import androidx.exifinterface.media.ExifInterface;
import androidx.preference.PreferenceManager;
import app.log.GeoFormat;
import app.paths.AppPaths;
import app.ui2.TrackListFragment;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.StartApp;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.display.SettingsTabFragmentActivity;
import de.dortetia.aftrack.lite.R;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Tracks jobs T1-T7, each from the launcher through the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TracksJobsTest {
	final Application app = RuntimeEnvironment.getApplication();
	final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void tearDown() {
		// the user leaves the app (back, "yes"), so the GPS service of this start stops with its timers
		for (Activity a : new ArrayList<>(StartApp.CONTROLLERS.keySet())) {
			if (!(a instanceof AFTrack)) continue;
			try {
				a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				ShadowLooper.idleMainLooper();
				latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				ShadowLooper.idleMainLooper();
				StartApp.CONTROLLERS.get(a).pause().stop().destroy();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			StartApp.runServices(app);
		}
		// the app makes any uncaught exception end the process; later tests get the usual handler back
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

	static String nmea(String body) {
		int cs = 0;
		for (char c : body.toCharArray()) cs ^= c;
		return String.format(Locale.US, "$%s*%02X", body, cs);
	}

	/** A track stored the way the recorder stores it: n points 10 s and about 111 m apart, climbing 5 m each. */
	long storeTrack(int n, long t0) {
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
		return id;
	}

	/** The options menu's "Tracks" entry opens the list activity the main activity starts for a result. */
	TrackListFragment openTrackList(AFTrack main) throws Exception {
		shadowOf(main).clickMenuItem(1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ListsTabActivityFragment.class.getName(), open.getComponent().getClassName());
		ListsTabActivityFragment lists = Robolectric.buildActivity(ListsTabActivityFragment.class, open).setup().get();
		idle(200);
		return (TrackListFragment) lists.currentFragment;
	}

	/** Long-presses the list row of track id (its context menu) and picks the entry with the given title. */
	static void rowMenu(TrackListFragment list, long id, String entry) {
		int pos = TrackManager.tracks.indexOf(TrackManager.findTrack(id));
		list.trackList.setSelection(pos);
		ShadowLooper.idleMainLooper();
		View row = list.trackList.getChildAt(pos - list.trackList.getFirstVisiblePosition());
		assertTrue(list.trackList.showContextMenuForChild(row));
		pickMenuEntry(entry);
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Row menu "Export": file name, format entry, share/upload target (-1: none); returns the written file. */
	File export(TrackListFragment list, long id, String name, int format, int share) throws Exception {
		rowMenu(list, id, list.getString(R.string.menu_export));
		AlertDialog dialog = latestDialog();
		// TileMath's layout: name, all/area/filter, share/upload box and its target, format
		ViewGroup form = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(name);
		((Spinner) form.getChildAt(4)).setSelection(format);
		if (share >= 0) {
			assertEquals(View.VISIBLE, form.getChildAt(2).getVisibility());
			((CheckBox) form.getChildAt(2)).setChecked(true);
			((Spinner) form.getChildAt(3)).setSelection(share);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File dir = new File(AppPaths.exportDir);
		AtomicReference<File> found = new AtomicReference<>();
		await("export " + name, () -> {
			File[] files = dir.listFiles((d, n) -> n.startsWith(name + "."));
			if (files != null && files.length > 0 && files[0].length() > 0) found.set(files[0]);
			return found.get() != null;
		});
		idle(300);
		return found.get();
	}

	/** Todo button "Start track", one NMEA fix a second from the location manager (54° minutes N + 0.001° each, 10.1 E), "Stop track". */
	long record(AFTrack main, int fixes, double minutes) throws Exception {
		main.findViewById(R.id.imageToDo).performClick();
		pickMenuEntry("Start track");
		assertTrue(AFTrack.runTrack);
		long id = TrackManager.currentTrack().startMillis;
		LocationManager lm = app.getSystemService(LocationManager.class);
		SimpleDateFormat time = new SimpleDateFormat("HHmmss", Locale.US), date = new SimpleDateFormat("ddMMyy", Locale.US);
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		// the tracker counts a fix as settled 4 s after the first one; points are logged from then on
		for (int i = 0; i < fixes; i++) {
			Date now = new Date();
			String lat = String.format(Locale.US, "54%07.4f", minutes + i * 0.06), hms = time.format(now);
			shadowOf(lm).simulateNmeaMessage(nmea("GPGGA," + hms + "," + lat + ",N,01006.0000,E,1,08,0.9," + (10 + i * 5) + ".0,M,46.9,M,,"), now.getTime());
			shadowOf(lm).simulateNmeaMessage(nmea("GPRMC," + hms + ",A," + lat + ",N,01006.0000,E,21.6,0.0," + date.format(now) + ",,"), now.getTime());
			idle(1000);
		}
		main.findViewById(R.id.imageToDo).performClick();
		pickMenuEntry(main.getString(R.string.menu_trackstop));
		assertFalse(AFTrack.runTrack);
		return id;
	}

	/** T1: Todo button, "Start track", NMEA fixes from the location manager, "Stop track": stored with statistics; "Show" draws it. */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void t1RecordFromTodoButton() throws Exception {
		// GPS mode 2 takes the chip's NMEA (there are no Play services for the fused client here)
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "2").putString("logmode", "seconds")
				.putString("logsecond", "1").commit();
		AFTrack main = startMain("", "");
		long id = record(main, 10, 18.0);

		TrackStatistics stored = TrackManager.database.getTrack(id);
		assertTrue("points recorded: " + stored.pointCount, stored.pointCount >= 4 && stored.pointCount <= 6);
		TrackManager.database.loadTrackPoints(stored, 0, false);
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

		// the track list's "Show": the map's track layer draws the line
		show(main, id);
		AFTrack.mapFragment.setZoomLevel(17);
		StartApp.frames(main, 3);
		View map = de.dortetia.aftrack.display.MapFragmentBase.mapView;
		Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		AFTrack.mapFragment.trackLayer.draw(new android.graphics.Canvas(drawn), map);
		int line = 0;
		for (int y = 0; y < drawn.getHeight(); y++)
			for (int x = 0; x < drawn.getWidth(); x++)
				if (drawn.getPixel(x, y) != 0) line++;
		assertTrue("track line pixels: " + line, line > 200);

		// the list's "+" (new track), Up, a second recording 50 km north: its points are stored under the new track
		TrackListFragment list = openTrackList(main);
		list.getView().findViewById(androidx.appcompat.R.id.add).performClick();
		leaveList(main, list);
		TrackStatistics next = TrackManager.database.getTrack(record(main, 10, 48.0)), before = TrackManager.database.getTrack(id);
		TrackManager.database.loadTrackPoints(next, 0, false);
		TrackManager.database.loadTrackPoints(before, 0, false);
		assertTrue("second track's points: " + next.points.size(), next.points.size() >= 4);
		assertEquals(stored.points.size(), before.points.size());

		// the first track's row tapped, Up, more recorded into it: its row shows its own length and time
		list = openTrackList(main);
		int pos = TrackManager.tracks.indexOf(TrackManager.findTrack(id));
		list.trackList.performItemClick(list.adapter.getView(pos, null, list.trackList), pos, pos);
		leaveList(main, list);
		await("first track current", () -> TrackManager.currentTrack().startMillis == id);
		assertEquals(id, record(main, 10, 18.6));
		TrackStatistics grown = TrackManager.database.getTrack(id);
		TrackManager.database.loadTrackPoints(grown, 0, false);
		assertTrue("points added: " + grown.points.size(), grown.points.size() >= before.points.size() + 4);
		double length = before.timer.distance;
		for (int i = before.points.size() + 1; i < grown.points.size(); i++)
			length += TrackManager.distanceBetweenPoints(grown.points.get(i - 1), grown.points.get(i));
		long time = grown.points.get(grown.points.size() - 1).time - grown.points.get(0).time;
		list = openTrackList(main);
		String[] row = rowText(list, id).split("\n")[1].split(" - "); // points, length and unit, time, id
		assertEquals(grown.points.size() + "", row[0]);
		assertEquals(length / 1000, Double.parseDouble(row[1].replace(" " + list.adapter.distanceFormat, "")), 0.01);
		assertEquals(" " + GeoFormat.formatClock(list.mapStyle, time), row[2]);

		// "+" again, Up, the list reopened and left with Up: the new track stays the one recorded into
		list.getView().findViewById(androidx.appcompat.R.id.add).performClick();
		long third = TrackManager.currentTrack().startMillis;
		leaveList(main, list);
		leaveList(main, openTrackList(main));
		idle(500);
		assertEquals(third, TrackManager.currentTrack().startMillis);
		assertEquals(third, PreferenceManager.getDefaultSharedPreferences(app).getLong("lasttrackid", -1));
		assertEquals(third, record(main, 10, 0.0));
		TrackStatistics newest = TrackManager.database.getTrack(third);
		TrackManager.database.loadTrackPoints(newest, 0, false);
		assertTrue("third track's points: " + newest.points.size(), newest.points.size() >= 4);
		assertTrue("third track's place: " + newest.points.get(0).latitude, newest.points.get(0).latitude < 54.1);
		assertEquals(grown.points.size(), TrackManager.database.getTrack(id).pointCount);
		assertEquals(next.points.size(), TrackManager.database.getTrack(next.startMillis).pointCount);
	}

	/** The map's centre button opens the position panel: its track button is hidden while the current track has no points, shown once it has. */
	@Test
	public void t1bPositionPanelTrackButton() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "2").putString("logmode", "seconds")
				.putString("logsecond", "1").commit();
		AFTrack main = startMain("", "");
		View panel = AFTrack.mapFragment.extraPositionLayout, center = ((ViewGroup) AFTrack.mapFragment.mapButtons).getChildAt(2);
		for (int i = 0; i < 3 && panel.getVisibility() != View.VISIBLE; i++) center.performClick();
		assertEquals(0, TrackManager.currentTrack().points.size());
		assertEquals(View.GONE, AFTrack.mapFragment.trackPositionButton.getVisibility());
		center.performClick(); // closes the panel
		record(main, 10, 18.0);
		for (int i = 0; i < 3 && panel.getVisibility() != View.VISIBLE; i++) center.performClick();
		assertEquals(View.VISIBLE, AFTrack.mapFragment.trackPositionButton.getVisibility());
	}

	/** Start: the last selected track, stored by another app through the provider with points but no count or end, is restored ending at its last point. */
	@Test
	public void t1cStartRestoresTrackWithoutEnd() throws Exception {
		long t0 = 1700000000000L;
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		AppPaths.prepareDirectories();
		TrackDatabase.instance = null; // the app's database of this test's data folder, not the one of an earlier test
		android.content.ContentResolver other = app.getContentResolver();
		Uri tracks = Uri.parse("content://org.example.trackapp.lite/tracks");
		int index;
		try (android.database.Cursor c = other.query(tracks, null, "type_id=0", null, null)) {
			index = c.getCount();
		}
		android.content.ContentValues row = new android.content.ContentValues();
		row.put("name", "Other app");
		row.put("type_id", 0);
		row.put("starttime", t0);
		row.put("totalstarttime", t0);
		row.put("start_id", 0);
		long id = Long.parseLong(other.insert(tracks, row).getLastPathSegment());
		for (int i = 0; i < 3; i++) {
			android.content.ContentValues p = new android.content.ContentValues();
			p.put("track_id", id);
			p.put("type_id", 0);
			p.put("lat", 54300000 + i * 1000);
			p.put("lon", 10100000);
			p.put("time", t0 + i * 10000L);
			other.insert(Uri.parse("content://org.example.trackapp.lite/trackpoints"), p);
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lasttrackselection", index).commit();
		startMain("", "");
		await("track restored", () -> TrackManager.currentTrack() != null && TrackManager.currentTrack().startMillis == id);
		assertEquals(t0 + 20000L, TrackManager.currentTrack().timer.lastTimestamp);
		assertEquals(20000L, TrackManager.currentTrack().durationMs);
	}

	/** The track list's row menu "Show" on track id, its result handed to the main activity, which draws. */
	void show(AFTrack main, long id) throws Exception {
		TrackListFragment list = openTrackList(main);
		rowMenu(list, id, list.getString(R.string.menu_show));
		await("track shown", () -> TrackManager.currentTrack().startMillis == id);
		shadowOf(main).receiveResult(list.getActivity().getIntent(), Activity.RESULT_OK, shadowOf(list.getActivity()).getResultIntent());
		StartApp.frames(main, 3);
	}

	/** Up in the track list: the list hands its result to the main activity. */
	void leaveList(AFTrack main, TrackListFragment list) {
		list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		shadowOf(main).receiveResult(list.getActivity().getIntent(), Activity.RESULT_OK, shadowOf(list.getActivity()).getResultIntent());
	}

	/** The text of track id's row in the list. */
	static String rowText(TrackListFragment list, long id) {
		int pos = TrackManager.tracks.indexOf(TrackManager.findTrack(id));
		return ((android.widget.TextView) list.adapter.getView(pos, null, list.trackList).findViewById(R.id.textoben)).getText().toString();
	}

	/** T2: the options menu's track list shows the track; its row menu renames and deletes it (also the shown one). */
	@Test
	public void t2TrackListRenameDelete() throws Exception {
		AFTrack main = startMain("", "");
		long id = storeTrack(3, 1700000000000L), other = storeTrack(3, 1700001000000L);
		// "Show" on one track, then on another of as many points: the track layer holds the chosen track's line
		show(main, id);
		await("the layer drawing the first track", () -> java.util.Collections.singleton(id).equals(AFTrack.mapFragment.trackLayer.tracks.keySet()));
		show(main, other);
		await("the layer drawing the second track", () -> java.util.Collections.singleton(other).equals(AFTrack.mapFragment.trackLayer.tracks.keySet()));
		assertEquals(3, AFTrack.mapFragment.trackLayer.getNumberOfPoints());

		TrackListFragment list = openTrackList(main);
		String text = rowText(list, id);
		assertTrue(text, text.startsWith(TrackManager.findTrack(id).trackName + "\n3 - "));

		rowMenu(list, id, list.getString(R.string.menu_edit));
		AlertDialog edit = latestDialog();
		((EditText) edit.findViewById(R.id.name_edit)).setText("Harbour loop");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("Harbour loop", TrackManager.database.getTrack(id).trackName);

		int before = TrackManager.tracks.size();
		rowMenu(list, id, list.getString(R.string.menu_delete));
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(200);
		assertNull(TrackManager.findTrack(id));
		assertNull(TrackManager.database.getTrack(id));
		assertEquals(before - 1, TrackManager.tracks.size());

		// the shown track, first in the list, deleted: the track now first becomes the one recorded into
		long head = TrackManager.tracks.get(0).startMillis;
		show(main, head);
		list = openTrackList(main);
		rowMenu(list, head, list.getString(R.string.menu_delete));
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(200);
		await("the first remaining track current", () -> TrackManager.currentTrack().startMillis == TrackManager.tracks.get(0).startMillis);
	}

	/** T3: export GPX (shared) and KML from the row menu, read both back; upload to OSM goes out through the proxy. */
	@Test
	public void t3ExportShareUpload() throws Exception {
		AFTrack main = startMain("", "");
		long id = storeTrack(4, 1700000000000L);
		TrackListFragment list = openTrackList(main);

		File gpx = export(list, id, "tgpx", 0, 0);
		assertTrue(gpx.getName().endsWith(".gpx"));
		Intent chooser = shadowOf(list.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		ArrayList<TrackPoint> read = new ArrayList<>();
		GpxParser.parseFileInto((FileInputStream) app.getContentResolver().openInputStream(stream), read);
		assertEquals(4, read.size());
		assertEquals(54.303, read.get(3).latitude, 1e-6);
		assertEquals(35.0, read.get(3).altitude, 0.01);

		File kml = export(list, id, "tkml", 1, -1);
		assertTrue(kml.getName().endsWith(".kml"));
		long[] ids = KmlRouteParser.parseRouteIds(RouteManager.routeDb, new FileInputStream(kml));
		TrackStatistics back = RouteManager.routeDb.getTrack(ids[0]);
		RouteManager.routeDb.loadTrackPoints(back, 0, false);
		assertEquals(4, back.points.size());
		assertEquals(10.1, back.points.get(3).longitude, 1e-6);

		// GeoJSON, the format list's last entry (IGC is not offered for this track)
		File json = export(list, id, "tjson", 5, -1);
		assertTrue(json.getName().endsWith(".json"));
		String geoJson = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
		assertTrue(geoJson.contains("[10.100000, 54.303000, 35.00]"));
		assertTrue(geoJson, geoJson.contains("\"track-length\": \"333\"")); // three steps of 0.001° latitude

		// OSM upload: the URL is fixed https, so only the proxy's CONNECT can be seen (no TLS is faked)
		try (ServerSocket proxy = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			proxy.setSoTimeout(10000);
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
			export(list, id, "tosm", 0, 1);
			AlertDialog login = latestDialog();
			((EditText) login.findViewById(R.id.name_edit)).setText("anna");
			((EditText) login.findViewById(R.id.pwd_edit)).setText("secret");
			login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle(100);
			try (Socket s = proxy.accept()) {
				String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
				assertEquals("CONNECT api.openstreetmap.org:443 HTTP/1.1", line);
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	/** T3: a track ticked in multi-select and exported to a folder that can't be written: the alert's "OK" opens the folder settings. */
	@Test
	public void t3bMultiExportUnwritableFolder() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("export_directory", new File(app.getFilesDir(), "gone").getPath()).commit();
		AFTrack main = startMain("", "");
		long id = storeTrack(2, 1700000000000L);
		TrackListFragment list = openTrackList(main);
		list.getView().findViewById(R.id.multi).performClick();
		int pos = TrackManager.tracks.indexOf(TrackManager.findTrack(id));
		list.trackList.performItemClick(list.adapter.getView(pos, null, list.trackList), pos, pos);
		list.listPanel.findViewById(R.id.exporttracks).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(latestDialog()).clickOnItem(0); // GPX
		String text = list.getString(R.string.no_export_directory);
		await("the alert", () -> latestDialog().isShowing() && text.equals(shadowOf(latestDialog()).getMessage().toString()));
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(200);
		Intent open = shadowOf(list.getActivity()).getNextStartedActivity();
		assertEquals(SettingsTabFragmentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(12, open.getIntExtra("set", 0));
	}

	/** Views the file into the started app (Android delivers a later one to the running main activity) and imports it. */
	static void viewAndImport(AFTrack main, File f) {
		Dialog before = ShadowDialog.getLatestDialog();
		StartApp.CONTROLLERS.get(main).newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("import dialog for " + f.getName(), dialog != before && dialog.isShowing());
		dialog.findViewById(R.id.import_rte).performClick();
	}

	File file(String name, String text) throws Exception {
		File f = new File(app.getCacheDir(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	List<TrackPoint> lastRoutePoints() {
		return ((TrackStatistics) RouteManager.routes.get(RouteManager.routes.size() - 1)).points;
	}

	/** T4: KML, TCX and IGC files viewed into the app each become a track with their points. */
	@Test
	public void t4ImportViewedFiles() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ignoredate", false).commit();
		AFTrack main = startMain(Intent.ACTION_VIEW, Uri.fromFile(file("b.kml", "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark>"
				+ "<name>K</name><LineString><coordinates>11.1,55.1,3 11.2,55.2,4</coordinates></LineString></Placemark></Document></kml>")).toString());
		int n = RouteManager.routes.size();
		ShadowDialog.getLatestDialog().findViewById(R.id.import_rte).performClick();
		await("KML imported", () -> RouteManager.routes.size() > n);
		assertEquals(55.2, lastRoutePoints().get(1).latitude, 1e-6);
		assertEquals(11.2, lastRoutePoints().get(1).longitude, 1e-6);

		viewAndImport(main, file("c.tcx", "<?xml version=\"1.0\"?><TrainingCenterDatabase><Activities><Activity Sport=\"Biking\">"
				+ "<Id>2024-05-01T10:00:00Z</Id><Lap StartTime=\"2024-05-01T10:00:00Z\"><Track>"
				+ "<Trackpoint><Time>2024-05-01T10:00:00Z</Time><Position><LatitudeDegrees>48.1</LatitudeDegrees><LongitudeDegrees>11.5</LongitudeDegrees></Position><AltitudeMeters>520</AltitudeMeters></Trackpoint>"
				+ "<Trackpoint><Time>2024-05-01T10:00:10Z</Time><Position><LatitudeDegrees>48.2</LatitudeDegrees><LongitudeDegrees>11.6</LongitudeDegrees></Position><AltitudeMeters>530</AltitudeMeters></Trackpoint>"
				+ "</Track></Lap></Activity></Activities></TrainingCenterDatabase>"));
		await("TCX imported", () -> RouteManager.routes.size() > n + 1);
		assertEquals(48.2, lastRoutePoints().get(1).latitude, 1e-6);
		assertEquals(530.0, lastRoutePoints().get(1).altitude, 1e-6);

		viewAndImport(main, file("d.igc", "AXXX test\r\nHFDTE010524\r\nHFPLTPILOT: Test\r\n"
				+ "B1000004730000N01130000EA0050000600\r\nB1000104731500N01131500EA0050500650\r\n"));
		await("IGC imported", () -> RouteManager.routes.size() > n + 2);
		assertEquals(47.525, lastRoutePoints().get(1).latitude, 1e-6);
		assertEquals(11.525, lastRoutePoints().get(1).longitude, 1e-6);
	}

	/** Parser error paths: a malformed GPX viewed into the app imports nothing and leaves no half-stored track. */
	@Test
	public void t4bMalformedGpxImportsNothing() throws Exception {
		AFTrack main = startMain("", "");
		int routes = RouteManager.routes.size();
		int rows = RouteManager.routeDb.getTracks(1).size();
		viewAndImport(main, file("bad.gpx", "<?xml version=\"1.0\"?><gpx><trk><name>B</name><trkseg>"
				+ "<trkpt lat=\"54.1\" lon=\"10.1\"><ele>5</ele></trkpt><trkpt lat=\"54.2\" lon=\"10.2\"></trkseg></gpx>"));
		// a point whose latitude is not a number is an error too
		viewAndImport(main, file("bad2.gpx", "<gpx><trk><trkseg><trkpt lat=\"x\" lon=\"10\"/></trkseg></trk></gpx>"));
		idle(1500);
		assertEquals(routes, RouteManager.routes.size());
		assertEquals(rows, RouteManager.routeDb.getTracks(1).size());
	}

	/** Parser error paths: an IGC file with a fix whose time is not a time imports nothing, as one with a bad position. */
	@Test
	public void t4dIgcBadFixTimeImportsNothing() throws Exception {
		AFTrack main = startMain("", "");
		int routes = RouteManager.routes.size();
		viewAndImport(main, file("t.igc", "AXXX test\r\nHFDTE010524\r\n"
				+ "B1000004730000N01130000EA0050000600\r\nB10XX104731500N01131500EA0050500650\r\n"));
		idle(1500);
		assertEquals(routes, RouteManager.routes.size());
	}

	/** Files of other tools: a router's GPX (a time but no energy in its comment, a waypoint without a name) and a KML route with several tuples a line. */
	@Test
	public void t4cImportOtherToolsFiles() throws Exception {
		AFTrack main = startMain("", "");
		int n = RouteManager.routes.size();
		viewAndImport(main, file("r.gpx", "<?xml version=\"1.0\"?><gpx><!-- track-length = 1250 filtered ascend = 3 plain-ascend = 1 cost=1500 time=5m -->"
				+ "<wpt lat=\"54.3\" lon=\"10.1\"><name></name></wpt><trk><name>R</name><trkseg>"
				+ "<trkpt lat=\"54.31\" lon=\"10.11\"/><trkpt lat=\"54.32\" lon=\"10.12\"/></trkseg></trk></gpx>"));
		await("GPX imported", () -> RouteManager.routes.size() > n);
		assertEquals(54.32, lastRoutePoints().get(1).latitude, 1e-6);
		viewAndImport(main, file("l.kml", "<kml><Document><Placemark><name>L</name><LineString><coordinates>\n"
				+ "11.1,55.1,3 11.2,55.2,4\n11.3,55.3,5 11.4,55.4,6\n</coordinates></LineString></Placemark></Document></kml>"));
		await("KML imported", () -> RouteManager.routes.size() > n + 1);
		assertEquals(4, lastRoutePoints().size());
		assertEquals(55.4, lastRoutePoints().get(3).latitude, 1e-6);
		// a logger's IGC with the newer date header
		viewAndImport(main, file("n.igc", "AXXX test\r\nHFDTEDATE:010524,01\r\n"
				+ "B1000004730000N01130000EA0050000600\r\nB1000104731500N01131500EA0050500650\r\n"));
		await("IGC imported", () -> RouteManager.routes.size() > n + 2);
		assertEquals(Date.UTC(124, 4, 1, 10, 0, 10), lastRoutePoints().get(1).time);
	}

	/** T6: row menu "Place pictures": JPEGs taken during the track get the EXIF GPS tags of the point after them. */
	@Test
	public void t6GeotagPhotos() throws Exception {
		File dir = new File(app.getCacheDir(), "pics");
		dir.mkdirs();
		long t0 = 1700000000000L;
		File inside = jpeg(new File(dir, "in.jpg"), t0 + 15000);
		File outside = jpeg(new File(dir, "out.jpg"), t0 + 3600000);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("picturepath", dir.getAbsolutePath() + "/")
				.putBoolean("pic_add_gps", true).commit();
		AFTrack main = startMain("", "");
		long id = storeTrack(4, t0);
		TrackListFragment list = openTrackList(main);
		rowMenu(list, id, list.getString(R.string.menu_syncpicture));
		await("photo tagged", () -> {
			try { return new ExifInterface(inside.getAbsolutePath()).getLatLong() != null; } catch (Exception e) { return false; }
		});
		double[] ll = new ExifInterface(inside.getAbsolutePath()).getLatLong();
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
		exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date(time)));
		exif.saveAttributes();
		f.setLastModified(time);
		return f;
	}

	/** T7: a recorded track's IGC export (row menu) carries the pilot header of the IGC settings; the entry after it is TCX. */
	@Test
	public void t7IgcWithPilotHeader() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "2").putString("logmode", "seconds")
				.putString("logsecond", "1").putString("igcname", "Anna Pilot").putString("igcglidertype", "ASK21").commit();
		AFTrack main = startMain("", "");
		long id = record(main, 9, 18.0);
		TrackStatistics track = TrackManager.database.getTrack(id);
		TrackManager.database.loadTrackPoints(track, 0, false);
		// IGC is offered only for a track as recorded (its hash unchanged)
		TrackListFragment list = openTrackList(main);
		File igc = export(list, id, "tigc", 4, -1);
		assertTrue(igc.getName().endsWith(".igc"));
		List<String> lines = Files.readAllLines(igc.toPath());
		assertTrue(lines.get(0).startsWith("A"));
		assertTrue(lines.contains("HOPLTPILOT: Anna Pilot"));
		assertTrue(lines.contains("HOGTYGLIDERTYPE: ASK21"));
		SimpleDateFormat day = new SimpleDateFormat("ddMMyy", Locale.US), hms = new SimpleDateFormat("HHmmss", Locale.US);
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		hms.setTimeZone(TimeZone.getTimeZone("UTC"));
		TrackPoint first = track.points.get(0);
		assertTrue(lines.contains("HFDTE" + day.format(new Date(first.time))));
		// B record: time, latitude and longitude in degrees and minutes with 3 decimals, altitude (10 places)
		List<String> bs = new ArrayList<>();
		for (String l : lines) if (l.startsWith("B")) bs.add(l);
		assertEquals(track.points.size(), bs.size());
		String b = bs.get(0);
		assertTrue(b, b.matches("B" + hms.format(new Date(first.time)) + "\\d{7}N\\d{8}EA[-\\d]\\d{9}"));
		assertEquals(first.latitude, Integer.parseInt(b.substring(7, 9)) + Integer.parseInt(b.substring(9, 14)) / 60000.0, 1e-4);
		assertEquals(10.1, Integer.parseInt(b.substring(15, 18)) + Integer.parseInt(b.substring(18, 23)) / 60000.0, 1e-4);
		assertEquals((int) first.altitude, Integer.parseInt(b.substring(25, 35)));
		assertTrue(lines.get(lines.size() - 1).matches("G[0-9A-F]{32}"));
		File tcx = export(list, id, "ttcx", 5, -1);
		assertTrue(tcx.getName().endsWith(".tcx"));
		String text = new String(Files.readAllBytes(tcx.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("<TrainingCenterDatabase") && text.contains("<LatitudeDegrees>54.3"));
		// the lap's distance in metres (the dock shows the track's distance in km)
		java.util.regex.Matcher lap = java.util.regex.Pattern.compile("<DistanceMeters>([0-9.]+)</DistanceMeters>").matcher(text);
		assertTrue(text, lap.find());
		assertEquals(track.getElapsedSeconds() * 1000, Double.parseDouble(lap.group(1)), 0.1);
	}
}
