package app.track;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import app.files.FileUtils;
import app.map5.RowAdapter;
import app.map5.SearchPanel;
import app.paths.AppPaths;
import app.ui.DisplayUpdateTask;
import app.ui.SendPositionDialogListener;
import app.ui2.GotoSailingFragment;
import app.ui2.NormalMapFragment;
import app.ui2.WayPointDialogListener;
import com.sun.net.httpserver.HttpServer;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.GoToFragment;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.lite.R;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs W1-W6 (issue 11): waypoints, groups, goto, sailing goto, send position, search; navigation rules. */
@RunWith(RobolectricTestRunner.class)
public class WaypointsRoutesTest extends WaypointsJobsBase {
	/** W1: the long-press menu adds a waypoint at the map centre; the position dialog moves it to typed coordinates. */
	@Test
	public void addWaypointAtMapCentreAndByCoordinates() throws Exception {
		startManagers();
		MapFragmentBase.mapView = null;
		MapFragmentBase.centerLatE6 = 54_300_000;
		MapFragmentBase.centerLonE6 = 10_100_000;
		new WayPointDialogListener(new NormalMapFragment(), 1).onClick(NO_DIALOG, 2);
		Waypoint wp = WaypointManager.currentWaypoint;
		assertEquals(54.3, WaypointManager.database.N(wp.rowId).latitude, 1e-6);
		assertEquals(WaypointManager.currentGroup.groupId, WaypointManager.database.N(wp.rowId).timestamp);

		android.provider.Settings.Secure.putString(app.getContentResolver(), "default_input_method", "org.example.ime/.Ime");
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FileUtils.createWaypointDialog(activity, 0, wp).show(); // the waypoint list's edit dialog
		FileUtils.positionView.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.lat_edit)).setText("54.5");
		((EditText) dialog.findViewById(R.id.lon_edit)).setText("10.25");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		Waypoint stored = WaypointManager.database.N(wp.rowId);
		assertEquals(54.5, stored.latitude, 1e-6);
		assertEquals(10.25, stored.longitude, 1e-6);
		assertTrue(FileUtils.positionView.getText().toString().contains("54"));
	}

	/** W2: two waypoints in a group are exported as GPX; a GPX and a KML file are imported into the current group. */
	@Test
	public void groupExportAndImport() throws Exception {
		startManagers();
		WaypointManager.addWaypoint("Other", 50.0, 8.0, null);
		WayGroup group = newGroup();
		WaypointManager.addWaypoint("A", 54.3, 10.1, null);
		WaypointManager.addWaypoint("B", 54.31, 10.12, null);
		File out = new File(dir, "export/group.gpx");
		WaypointManager.exportWaypointsToFile(0, out.getPath());
		String gpx = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(gpx, gpx.contains("<name>A</name>") && gpx.contains("<name>B</name>") && gpx.contains("lat=\"54.310000\""));
		assertFalse(gpx.contains("Other"));

		File in = write(dir, "in.gpx", "<?xml version=\"1.0\"?><gpx><wpt lat=\"54.4\" lon=\"10.2\"><name>G1</name></wpt></gpx>");
		assertEquals(1, WaypointManager.importTrackFile(in.getPath(), "gpx"));
		File kml = write(dir, "in.kml", "<?xml version=\"1.0\"?><kml><Document><Placemark><name>K1</name>"
				+ "<Point><coordinates>10.3,54.5,0</coordinates></Point></Placemark></Document></kml>");
		assertEquals(1, WaypointManager.importTrackFile(kml.getPath(), "kml"));
		ArrayList<String> names = new ArrayList<>();
		for (Object o : WaypointManager.getWaypointsByGroup(group.groupId)) names.add(((Waypoint) o).name);
		assertEquals("[A, B, G1, K1]", names.toString());
	}

	/** W3: going to a waypoint with fixes fed shows distance, bearing, time to go and cross-track distance. */
	@Test
	public void gotoWaypointShowsBearingDistanceXteEta() throws Exception {
		startManagers();
		WaypointManager.addWaypoint("Target", 54.4, 10.1, null);
		startGps();
		fix(54.3, 10.1, 5f, 0f);
		host(new GoToFragment());
		GoToFragment.gotoButton.performClick();
		assertEquals(2, AFTrack.mapState);
		for (int i = 0; i < 4; i++) fix(54.3 + i * 0.001, 10.1 + i * 0.003, 5f, 0f);
		new DisplayUpdateTask(3).run();
		// last fix 54.303 N 10.109 E: 10.8 km to go, bearing 357, 0.585 km east of the line, 3 kn planning speed
		assertEquals("10.8 km", GoToFragment.distanceView.getText().toString());
		assertTrue(GoToFragment.bearingView.getText().toString().startsWith("356.9"));
		assertEquals("1:56", GoToFragment.ttgView.getText().toString());
		assertEquals("-0.585 km", GoToFragment.linearDistanceView.getText().toString());
	}

	/** W4: with wind and a polar file the sailing goto shows the two lay legs and VMG. */
	@Test
	public void sailingGotoWithPolarAndWind() throws Exception {
		AppPaths.prepareDirectories();
		write(new File(AppPaths.polarDir), "boat.csv", "TWA\\TWS;6;12\n40;4.0;5.5\n52;5.0;6.5\n90;6.0;7.5\n150;5.0;7.0\n");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("usepolardata", true).putString("polarfile", "boat.csv").commit();
		startManagers();
		idle(300);
		assertEquals(41f, RouteCalculator.getPolarAngle(12f), 0.5f); // best upwind angle of the file's 12 kn row
		WaypointManager.addWaypoint("Upwind", 54.4, 10.1, null);
		startGps();
		fix(54.3, 10.1, 3f, 45f);
		GPSService.model.setWind(12, 0, true);
		host(new GotoSailingFragment());
		GotoSailingFragment.startGotoButton.performClick();
		assertEquals(2, AFTrack.mapState);
		new DisplayUpdateTask(4).run();
		// dead upwind: two tacks of 7.4 km meeting at the lay point, VMG shown
		assertNotNull(RouteCalculator.lastPosition);
		assertEquals("7.4 km", GotoSailingFragment.lay1DistLabel.text);
		assertEquals("7.4 km", GotoSailingFragment.lay2DistLabel.text);
		assertTrue(GotoSailingFragment.vmgLabel.text, GotoSailingFragment.vmgLabel.text.endsWith("kn"));
	}

	/** W5: the SMS text is built from the position; the HTTP send reaches a local server. */
	@Test
	public void sendPositionAsSmsTextAndHttp() throws Exception {
		Location loc = new Location("gps");
		loc.setLatitude(54.3);
		loc.setLongitude(10.1);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("smstype", "tmp").commit();
		String sms = AFTrack.buildSmsText(app, loc);
		assertTrue(sms, sms.startsWith("Position is") && sms.contains("54"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("smstype", "rmc").commit();
		assertTrue(AFTrack.buildSmsText(app, loc).startsWith("$"));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		AtomicReference<String> query = new AtomicReference<>();
		CountDownLatch got = new CountDownLatch(1);
		server.createContext("/pos", exchange -> {
			query.set(exchange.getRequestURI().getQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			got.countDown();
		});
		server.start();
		try {
			app.getSharedPreferences("prefs_http_0", 0).edit()
					.putString("httpurl", "http://127.0.0.1:" + server.getAddress().getPort() + "/pos").commit();
			new SendPositionDialogListener(null, app, loc, 0).onClick(NO_DIALOG, 1);
			assertTrue(got.await(10, TimeUnit.SECONDS));
			assertTrue(query.get(), query.get().contains("lat=54.3") && query.get().contains("lon=10.1"));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * W6: the search service's address is fixed in the code (DatabaseAccess(Locale) sets baseUrl to the public
	 * service), so its answer is fed to the app's parser and the places are shown in the result list.
	 */
	@Test
	public void searchResultsShownInList() throws Exception {
		String answer = "[{\"lat\":\"54.32\",\"lon\":\"10.13\",\"address\":{\"road\":\"Holstenstrasse\",\"postcode\":\"24103\",\"city\":\"Kiel\"}},"
				+ "{\"lat\":\"54.33\",\"lon\":\"10.14\",\"address\":{\"road\":\"Kiellinie\",\"city\":\"Kiel\"}}]";
		org.json.JSONArray rows = new org.json.JSONArray(answer);
		ArrayList<Address> results = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) results.add(DatabaseAccess.parseAddress(rows.getJSONObject(i), Locale.GERMAN));
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		RowAdapter adapter = new RowAdapter((SearchPanel) null, activity, results);
		TextView row = adapter.getView(1, null, null).findViewById(R.id.textoben);
		assertEquals("Kiellinie, Kiel", row.getText().toString());
		assertEquals(54.32, results.get(0).getLatitude(), 1e-9);
		assertEquals("24103", results.get(0).getPostalCode());
	}

	static TrackPoint pt(double lat, double lon) {
		TrackPoint p = new TrackPoint();
		p.latitude = lat;
		p.longitude = lon;
		return p;
	}

	/** Rules the goto, routing and position entry rest on: distance, bearing, cross-track, angle wrap, coordinate text. */
	@Test
	public void navigationRules() {
		TrackPoint s = pt(54.30, 10.10), e = pt(54.40, 10.10);
		assertEquals(11_130, TrackManager.distanceBetweenPoints(s, e), 30);
		assertEquals(0, TrackManager.bearingBetweenPoints(s, e), 0.01);
		assertEquals(90, TrackManager.bearingBetweenPoints(s, pt(54.30, 10.11)), 0.1);
		assertEquals(651, RouteManager.crossTrackDistance(s, e, pt(54.35, 10.11)), 5);
		assertEquals(651, RouteManager.crossTrackDistance(s, e, pt(54.35, 10.09)), 5);
		assertEquals(0, RouteManager.crossTrackDistance(s, e, pt(54.35, 10.10)), 1);
		assertEquals(5, RouteCalculator.normalize(725), 1e-9);
		assertEquals(330, RouteCalculator.normalize(-30), 1e-9);
		assertEquals(20, RouteCalculator.angleDifference(350, 10), 1e-9);
		assertEquals(-20, RouteCalculator.angleDifference(10, 350), 1e-9);
		assertEquals(54.5, util.TileMath.parseCoordinate(0, "54 30"), 1e-9);
		assertEquals(-10.25, util.TileMath.parseCoordinate(1, "10 15 W"), 1e-9);
		assertEquals(-33.9, util.TileMath.parseCoordinate(0, "-33,9"), 1e-9);
		for (String bad : new String[] {"91", "", "1 2 3 4"}) {
			try {
				util.TileMath.parseCoordinate(0, bad);
				fail(bad);
			} catch (NumberFormatException expected) {
			}
		}
	}
}
