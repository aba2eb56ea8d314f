package app.track;

import static de.dortetia.aftrack.StartApp.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static de.dortetia.aftrack.StartApp.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Address;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import app.map5.SearchPanel;
import app.map5.TargetInfoOverlay;
import app.paths.AppPaths;
import app.ui2.GotoSailingFragment;
import app.ui2.WaypointListFragment;
import app.ui2.WptTabsFragment;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.StartApp;
import de.dortetia.aftrack.display.GoToFragment;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

/** Jobs W1-W6 from the launcher: waypoints, groups, goto, sailing goto, send position, search; rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WaypointsRoutesTest extends WaypointsJobsBase {

	/** The "+" of the panel a long press on the map opens, then the entry of its add menu. */
	static void addFromMap(MapView map, float x, float y, int entry) {
		press(map, x, y);
		assertEquals(View.VISIBLE, AFTrack.mapFragment.infoPanel.getVisibility());
		((ViewGroup) AFTrack.mapFragment.infoPanel).getChildAt(1).performClick();
		shadowOf(latestDialog()).clickOnItem(entry);
	}

	/** The window as the display draws it. */
	static Bitmap window(AFTrack main) {
		StartApp.frames(main, 3);
		View decor = main.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		return b;
	}

	/** Pixels that differ between two windows within r of the waypoint's place on the map. */
	static int changedAt(Bitmap before, Bitmap after, Waypoint w, int r) {
		Point p = MapFragmentBase.getProjection().coordsToPoint(w.latitude, w.longitude, MapFragmentBase.getTileZoom(),
				AFTrack.mapFragment.getScreenSize(), null);
		int[] at = new int[2];
		MapFragmentBase.mapView.getLocationInWindow(at);
		int n = 0;
		for (int y = p.y + at[1] - r; y < p.y + at[1] + r; y++)
			for (int x = p.x + at[0] - r; x < p.x + at[0] + r; x++)
				if (before.getPixel(x, y) != after.getPixel(x, y)) n++;
		return n;
	}

	/** W1: a long press on the map adds a waypoint at the pressed point, then one at the map centre. */
	@Test
	public void w1WaypointsFromMapLongPress() throws Exception {
		AFTrack main = start();
		MapView map = MapFragmentBase.mapView;
		Bitmap empty = window(main);
		float x = map.getWidth() / 2f + 200, y = map.getHeight() / 2f - 150;
		var at = map.getProjection().screenToGeo(x, y);
		addFromMap(map, x, y, 0);
		Waypoint pressed = WaypointManager.database.getWaypoint(WaypointManager.currentWaypoint.rowId);
		assertEquals(at.latE6 / 1e6, pressed.latitude, 1e-5);
		assertEquals(at.lonE6 / 1e6, pressed.longitude, 1e-5);
		assertEquals(WaypointManager.currentGroup.groupId, pressed.timestamp);

		addFromMap(map, x, y, 2);
		Waypoint centre = WaypointManager.database.getWaypoint(WaypointManager.currentWaypoint.rowId);
		assertNotEquals(pressed.rowId, centre.rowId);
		assertEquals(MapFragmentBase.getMapCenter().getLatitude(), centre.latitude, 1e-5);
		assertEquals(MapFragmentBase.getMapCenter().getLongitude(), centre.longitude, 1e-5);
		// the map's "+" zooms past the waypoints' hide level: both are drawn at their places
		int zoom = map.zoom;
		((ViewGroup) AFTrack.mapFragment.mapButtons).getChildAt(0).performClick();
		await("zoom in", () -> map.zoom == zoom + 1);
		Bitmap shown = window(main);
		assertTrue("pressed waypoint drawn", changedAt(empty, shown, pressed, 40) > 50);
		assertTrue("centre waypoint drawn", changedAt(empty, shown, centre, 40) > 50);
		StartApp.saveScreen(main.getWindow().getDecorView(), "w1-waypoints");

		// the list's "by bearing" entry for the pressed waypoint: distance 1, direction 0, the keyboard's next then done
		main.onOptionsItemSelected(new RoboMenuItem(3));
		ListsTabActivityFragment lists = Robolectric.buildActivity(ListsTabActivityFragment.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		WptTabsFragment tabs = (WptTabsFragment) lists.currentFragment;
		tabs.tabHost.setCurrentTab(1);
		idle(300);
		WaypointListFragment points = (WaypointListFragment) tabs.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
		int row = 0;
		while (points.adapter.getItem(row).rowId != pressed.rowId) row++;
		assertTrue(rowMenu(points, 9, row));
		StartApp.CONTROLLERS.get(main).pause().stop().restart();
		shadowOf(main).receiveResult(lists.getIntent(), Activity.RESULT_OK, shadowOf(lists).getResultIntent());
		StartApp.CONTROLLERS.get(main).resume();
		TargetInfoOverlay panel = (TargetInfoOverlay) MapFragmentBase.mapContainer;
		panel.distEditText.setText("1");
		panel.dirEditText.setText("0");
		panel.distEditText.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		panel.distEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(pressed.longitude, MapFragmentBase.getMapCenter().getLongitude(), 1e-4);
		assertTrue("centred north of the waypoint", MapFragmentBase.getMapCenter().getLatitude() > pressed.latitude + 0.008);
	}

	/** W2: once the list's first waypoint is deleted, the others are still drawn at their places. */
	@Test
	public void w2DeleteFirstKeepsOthersInPlace() throws Exception {
		AFTrack main = start();
		main.findViewById(R.id.imageMap).performClick(); // the map tab (an earlier test may have left another one)
		MapView map = MapFragmentBase.mapView;
		double lat = MapFragmentBase.getMapCenter().getLatitude(), lon = MapFragmentBase.getMapCenter().getLongitude();
		WaypointManager.addWaypoint("D1", lat, lon, null);
		WaypointManager.addWaypoint("D2", lat + 0.01, lon + 0.02, null);
		Waypoint d2 = WaypointManager.currentWaypoint;
		int zoom = map.zoom;
		((ViewGroup) AFTrack.mapFragment.mapButtons).getChildAt(0).performClick(); // past the waypoints' hide zoom
		await("zoom in", () -> map.zoom == zoom + 1);
		StartApp.frames(main, 1);
		WaypointManager.deleteWaypoint(WaypointManager.waypoints.get(0).rowId);
		StartApp.frames(main, 2);
		assertEquals(MapFragmentBase.getProjection().geoToPointInto(d2.geoPoint, MapFragmentBase.getTileZoom(),
				AFTrack.mapFragment.getScreenSize(), null), d2.pixelPoint);
	}

	/** W2: a KML file opened with the app imports its waypoints, drawn on the map; the waypoint list exports the group as GPX. */
	@Test
	public void w2ImportKmlThenExportGroup() throws Exception {
		File kml = write(dir, "marks.kml", "<?xml version=\"1.0\"?><kml><Document>"
				+ "<Placemark><name>K1</name><Point><coordinates>10.3,54.5,0</coordinates></Point></Placemark>"
				+ "<Placemark><name>K2</name><Point><coordinates>10.31,54.51,0</coordinates></Point></Placemark></Document></kml>");
		// the map was left at K2, past the waypoints' hide zoom
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "2").putString("lastlatd", "54.51")
				.putString("lastlond", "10.31").putInt("zoomlevel", 11).commit();
		MapView.savedZoom = -1; // a new process: no map view yet
		AFTrack main = StartApp.startMain(Intent.ACTION_VIEW, "file://" + kml.getAbsolutePath());
		int before = WaypointManager.waypoints.size();
		main.findViewById(R.id.imageMap).performClick(); // the map tab (an earlier test may have left another one)
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		Bitmap empty = window(main);
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.import_wpt).performClick();
		await("waypoints imported", () -> WaypointManager.waypoints.size() == before + 2);
		Bitmap shown = window(main);
		assertTrue("K1 drawn", changedAt(empty, shown, WaypointManager.database.findWaypoint("K1"), 40) > 50);
		assertTrue("K2 drawn", changedAt(empty, shown, WaypointManager.database.findWaypoint("K2"), 40) > 50);

		main.onOptionsItemSelected(new RoboMenuItem(3));
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		ListsTabActivityFragment lists = Robolectric.buildActivity(ListsTabActivityFragment.class, open.intent).setup().get();
		idle(300);
		Fragment groups = ((WptTabsFragment) lists.currentFragment).getChildFragmentManager().findFragmentById(R.id.realtabcontent);
		int group = (int) WaypointManager.currentGroupIndex;
		assertTrue(rowMenu(groups, 4, group)); // export
		AlertDialog export = latestDialog();
		util.TileMath.inputField.setText("marks_out");
		export.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("group exported", () -> find(new File(AppPaths.dataDir).getParentFile(), "marks_out.gpx") != null);
		File out = find(new File(AppPaths.dataDir).getParentFile(), "marks_out.gpx");
		await("export written", () -> out.length() > 0 && read(out).contains("</gpx>"));
		String gpx = read(out);
		assertTrue(gpx, gpx.contains("<name>K1</name>") && gpx.contains("<name>K2</name>") && gpx.contains("lat=\"54.510000\""));

		// the waypoint list's edit dialog: K1 "Hidden", then "Visible, alarm on arrival" as a "No-go point"
		WptTabsFragment tabs = (WptTabsFragment) lists.currentFragment;
		tabs.tabHost.setCurrentTab(1);
		idle(300);
		WaypointListFragment points = (WaypointListFragment) tabs.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
		long k1 = WaypointManager.database.findWaypoint("K1").rowId;
		for (int[] choice : new int[][] { { 0, 0 }, { 2, 1 } }) {
			int row = 0;
			while (points.adapter.getItem(row).rowId != k1) row++;
			assertTrue(rowMenu(points, 2, row)); // edit
			AlertDialog edit = latestDialog();
			ViewGroup scroll = (ViewGroup) ((ViewGroup) edit.findViewById(android.R.id.custom)).getChildAt(0);
			ViewGroup form = (ViewGroup) scroll.getChildAt(0);
			((android.widget.Spinner) form.getChildAt(6)).setSelection(choice[0]); // visibility
			((android.widget.Spinner) form.getChildAt(7)).setSelection(choice[1]); // type
			edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(100);
		}
		// stored and read back as chosen: the arrival alarm (visibility 2) and the no-go type
		Waypoint back = WaypointManager.database.getWaypoint(k1);
		assertEquals(2, back.group);
		assertTrue(back.visible);
		assertEquals(1, back.height);
		// the edit dialog's position opens its entry on this device, which names no default keyboard
		assertTrue(rowMenu(points, 2, 0));
		ViewGroup form = (ViewGroup) ((ViewGroup) ((ViewGroup) latestDialog().findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
		form.getChildAt(1).performClick();
		assertEquals(points.adapter.getItem(0).latitude,
				Double.parseDouble(((android.widget.EditText) latestDialog().findViewById(R.id.lat_edit)).getText().toString()), 1e-6);
	}

	/** W2: "update group", then "icon", in the long-press menu of a group not selected gives that group's icon to its waypoints. */
	@Test
	public void w2UpdateGroupIcon() throws Exception {
		AFTrack main = start();
		WaypointManager.addGroup();
		int other = (int) WaypointManager.currentGroupIndex;
		WaypointManager.addWaypoint("G1", 54.3, 10.1, "flag.png");
		WaypointManager.selectGroup(0);
		main.onOptionsItemSelected(new RoboMenuItem(3));
		ListsTabActivityFragment lists = Robolectric.buildActivity(ListsTabActivityFragment.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		idle(300);
		Fragment groups = ((WptTabsFragment) lists.currentFragment).getChildFragmentManager().findFragmentById(R.id.realtabcontent);
		rowMenu(groups, 10, other); // update group
		rowMenu(groups, 12, other); // icon
		assertEquals(((WayGroup) WaypointManager.groups.get(other)).iconPath, WaypointManager.database.findWaypoint("G1").label);
	}

	static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			return "";
		}
	}

	/** W3: the goto panel's start button with fixes fed shows distance, bearing, time to go and cross-track distance. */
	@Test
	public void w3GotoShowsBearingDistanceXteEta() throws Exception {
		AFTrack main = start();
		fix(54.3, 10.1, 5, 0);
		WaypointManager.addWaypoint("Target", 54.4, 10.1, null);
		main.findViewById(R.id.imageGoTo).performClick();
		idle(200);
		assertTrue(AFTrack.secondaryFragment instanceof GoToFragment);
		GoToFragment.gotoButton.performClick();
		assertEquals(2, AFTrack.mapState);
		for (int i = 0; i < 4; i++) fix(54.3 + i * 0.001, 10.1 + i * 0.003, 5, 0);
		// last fix 54.303 N 10.109 E: 10.8 km to go, bearing 357, 0.585 km east of the line, 3 kn planning speed
		await("goto values", () -> "10.8 km".equals(GoToFragment.distanceView.getText().toString()));
		assertTrue(GoToFragment.bearingView.getText().toString().startsWith("356.9"));
		assertEquals("1:56", GoToFragment.ttgView.getText().toString());
		assertEquals("-0.585 km", GoToFragment.linearDistanceView.getText().toString());
		StartApp.saveScreen(main.getWindow().getDecorView(), "w3-goto");
	}

	/** W3: in a goto the target's circle on the map has the waypoint's radius. */
	@Test
	public void w3GotoCircleHasWaypointRadius() throws Exception {
		AFTrack main = start();
		fix(54.3, 10.1, 5, 0);
		WaypointManager.addWaypoint("Ring", 54.31, 10.1, null);
		WaypointManager.currentWaypoint.radius = 500;
		main.findViewById(R.id.imageGoTo).performClick();
		idle(200);
		GoToFragment.gotoButton.performClick();
		StartApp.frames(main, 1);
		Point at = WaypointManager.currentWaypoint.pixelPoint;
		MapView map = MapFragmentBase.mapView;
		ArrayList<Float> radii = new ArrayList<>();
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawCircle(float x, float y, float r, Paint paint) {
				if (x == at.x && y == at.y) radii.add(r);
			}
		});
		assertTrue(radii.toString(), radii.contains(MapFragmentBase.getProjection().getMetersPerPixel() * 500));
	}

	/** W4: with a polar file and true wind from the instruments the sailing goto shows the two lay legs and VMG. */
	@Test
	public void w4SailingGotoWithPolarAndWind() throws Exception {
		AppPaths.prepareDirectories();
		write(new File(AppPaths.polarDir), "boat.csv", "TWA\\TWS;6;12\n40;4.0;5.5\n52;5.0;6.5\n90;6.0;7.5\n150;5.0;7.0\n");
		// unsmoothed fixes: the boat's speed and course are those fed here, not averaged with earlier tests' fixes
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("usepolardata", true)
				.putString("polarfile", "boat.csv").putBoolean("filteruse", false).commit();
		AFTrack main = start();
		fix(54.3, 10.1, 3, 45);
		WaypointManager.addWaypoint("Upwind", 54.4, 10.1, null);
		main.findViewById(R.id.imageGoTo).performClick();
		idle(200);
		assertTrue(AFTrack.secondaryFragment instanceof GotoSailingFragment);
		GotoSailingFragment.startGotoButton.performClick();
		assertEquals(2, AFTrack.mapState);
		fix(54.3, 10.1, 3, 45);
		nmea("IIMWV,0.0,T,12.0,N,A"); // true wind 12 kn, 0 off the heading (no compass: heading 0): from north
		fix(54.3, 10.1, 3, 45); // the next fix: the true wind stays
		idle(50);
		assertEquals(41f, RouteCalculator.getPolarAngle(12f), 0.5f); // best upwind angle of the file's 12 kn row
		// dead upwind: two tacks of 7.4 km meeting at the lay point, VMG shown
		await("lay legs", () -> "7.4 km".equals(GotoSailingFragment.lay1DistLabel.text));
		assertEquals("7.4 km", GotoSailingFragment.lay2DistLabel.text);
		assertEquals("VMG 3 kn at 45 off the wind", "2.1 kn", GotoSailingFragment.vmgLabel.text);
		// the boat 4 km east puts the target at 340; a true wind from the west half (335): tacks of 8.6 and 7.0 km
		fix(54.3, 10.1624, 3, 45);
		nmea("IIMWV,335.0,T,12.0,N,A");
		await("lay legs from 335", () -> "8.6 km".equals(GotoSailingFragment.lay1DistLabel.text));
		assertEquals("7.0 km", GotoSailingFragment.lay2DistLabel.text);
		// a course in the west half: on 270 with the wind from 310 the boat is on the tack of 269, 2.3 km, then 351, 11.3 km
		fix(54.3, 10.1624, 3, 270);
		nmea("IIMWV,310.0,T,12.0,N,A");
		await("lay legs on course 270", () -> "2.3 km".equals(GotoSailingFragment.lay1DistLabel.text));
		assertEquals("11.3 km", GotoSailingFragment.lay2DistLabel.text);
		StartApp.saveScreen(main.getWindow().getDecorView(), "w4-sailing");
	}

	/** W5: "Send position" in the Todo menu: share starts the chooser with the text; SMS shows the text for the SMS app. */
	@Test
	public void w5SharePositionAndSmsText() throws Exception {
		AFTrack main = start();
		fix(54.3, 10.1, 0, 0);
		todo(main, "Send position");
		shadowOf(latestDialog()).clickOnItem(2); // share
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Position is") && text.contains("54") && text.contains("10"));

		ShadowTelephony.ShadowSms.setDefaultSmsPackage("org.example.sms");
		todo(main, "Send position");
		shadowOf(latestDialog()).clickOnItem(0); // SMS
		WebView help = (WebView) findView(latestDialog().getWindow().getDecorView(), WebView.class);
		String page = shadowOf(help).getLastLoadData().data;
		String sms = AFTrack.buildSmsText(main, AFTrack.getMapSettings());
		assertTrue(page, page.contains("body=" + sms));
		assertTrue(sms, sms.contains("54"));
	}

	static View findView(View v, Class<?> type) {
		if (type.isInstance(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findView(((ViewGroup) v).getChildAt(i), type);
				if (f != null) return f;
			}
		return null;
	}

	/**
	 * W6: the search button of the map's panel opens the search; the OSM search (Nominatim) of a typed place goes to
	 * the fixed https address of DatabaseAccess. A local proxy (https.proxyHost) receives its CONNECT; the answer
	 * can't be given without faking TLS, so the list stays empty (parseAddress is checked in searchAnswerRules).
	 */
	@Test
	public void w6SearchAsksTheSearchService() throws Exception {
		AFTrack main = start();
		try (java.net.ServerSocket proxy = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			proxy.setSoTimeout(10000);
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
			String[] asked = new String[1];
			Thread serve = new Thread(() -> {
				try (java.net.Socket s = proxy.accept()) {
					asked[0] = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).readLine();
					s.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes());
				} catch (java.io.IOException e) {
					asked[0] = "no request: " + e;
				}
			});
			serve.start();
			MapView map = MapFragmentBase.mapView;
			press(map, map.getWidth() / 2f, map.getHeight() / 2f);
			((ViewGroup) AFTrack.mapFragment.infoPanel).getChildAt(2).performClick(); // search
			idle(100);
			SearchPanel search = (SearchPanel) MapFragmentBase.mapContainer;
			((android.widget.Spinner) search.panel.findViewById(R.id.searchType)).setSelection(1);
			idle(100);
			assertEquals(1, search.searchMode);
			search.searchField.setText("Kiel");
			search.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			serve.join(10000);
			assertTrue(asked[0], asked[0].startsWith("CONNECT nominatim.openstreetmap.org:443"));
			idle(200);
			assertEquals(0, search.results.size());
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	/** The search service's answer rows become addresses: position, street and town, postcode; the list shows them. */
	@Test
	public void searchAnswerRules() throws Exception {
		String answer = "[{\"lat\":\"54.32\",\"lon\":\"10.13\",\"address\":{\"road\":\"Holstenstrasse\",\"postcode\":\"24103\",\"city\":\"Kiel\"}},"
				+ "{\"lat\":\"54.33\",\"lon\":\"10.14\",\"address\":{\"road\":\"Kiellinie\",\"city\":\"Kiel\"}}]";
		org.json.JSONArray rows = new org.json.JSONArray(answer);
		ArrayList<Address> results = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) results.add(DatabaseAccess.parseAddress(rows.getJSONObject(i), Locale.GERMAN));
		assertEquals(54.32, results.get(0).getLatitude(), 1e-9);
		assertEquals("24103", results.get(0).getPostalCode());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View row = new app.map5.RowAdapter((SearchPanel) null, activity, results).getView(1, null, null);
		assertEquals("Kiellinie, Kiel", ((android.widget.TextView) row.findViewById(R.id.textoben)).getText().toString());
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
