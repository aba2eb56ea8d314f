package de.dortetia.aftrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.dortetia.aftrack.StartApp.await;
import static de.dortetia.aftrack.StartApp.frames;
import static de.dortetia.aftrack.StartApp.pickMenuEntry;
import static de.dortetia.aftrack.StartApp.startMain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import app.overlay2.CompassOverlay;
import app.paths.AppPaths;
import app.overlay2.OverlayBase;
import app.files.FileUtils;
import app.track.MapManager;
import app.track.RouteManager;
import app.track.TrackStatistics;
import app.track.WaypointManager;
import app.ui2.SatelliteFragment;
import de.dortetia.aftrack.display.AboutActivity;
import de.dortetia.aftrack.display.DockFragment;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.MigrationActivity;
import de.dortetia.aftrack.display.views.BigView;
import de.dortetia.aftrack.display.views.DockView;
import de.dortetia.aftrack.display.views.GpsDockView;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.lite.R;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs S1-S8: each runs from the launcher through the start command (StartApp), as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartJobsTest {

	Application app;
	Thread.UncaughtExceptionHandler crashHandler;

	@Before
	public void setUp() {
		crashHandler = Thread.getDefaultUncaughtExceptionHandler();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// AFTrack and GPSService make any uncaught exception end the process; later tests get the usual handler back
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

	/** S1: launcher dialog, "later", permissions, then the main activity with map, dock, bound GPS service, drawer. */
	@Test
	public void s1StartReachesMap() throws Exception {
		AFTrack a = startMain("", "");
		Fragment map = a.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
		assertTrue(map instanceof MapFragmentBase);
		assertSame(map, AFTrack.mapFragment);
		assertTrue(MapFragmentBase.mapView.getWidth() > 0 && MapFragmentBase.mapView.isShown());
		Fragment dock = a.getSupportFragmentManager().findFragmentById(R.id.dock_fragment);
		assertTrue(dock instanceof DockFragment && dock.isVisible());
		assertNotNull("GPS service bound", AFTrack.gpsService);

		a.findViewById(R.id.imageDrawer).performClick();
		frames(a, 20);
		assertTrue(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
		StartApp.saveScreen(a.getWindow().getDecorView(), "s1-drawer");
	}

	/** S2: MigrationActivity runs only on API 29 (AFTrack_start's check); here it is started by its own intent. */
	@Test
	public void s2MigrationCopiesOldData() throws Exception {
		File old = new File(AppPaths.DATA_DIRECTORY);
		assertTrue(old.mkdirs() || old.isDirectory());
		try (FileWriter w = new FileWriter(new File(old, "waypoint.txt"))) {
			w.write("old data\n");
		}
		Intent intent = new Intent(app, MigrationActivity.class);
		Activity m = Robolectric.buildActivity(MigrationActivity.class, intent).setup().get();
		View move = findButton(m.getWindow().getDecorView(), m.getString(R.string.move));
		move.performClick();
		File moved = new File(AppPaths.dataDir, "waypoint.txt");
		await("migration finished", m::isFinishing);
		assertTrue(moved.isFile());
		assertEquals(AFTrack.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	static View findButton(View v, String text) {
		if (v instanceof android.widget.Button && text.contentEquals(((android.widget.Button) v).getText())) return v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View f = findButton(((android.view.ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** S3: a fix from the location manager reaches the tracker, the map settings and the boat marker on the map, also after a zoom and a return to the main screen. */
	@Test
	public void s3FixReachesBoatMarker() throws Exception {
		// GPS mode 2 takes the chip's NMEA (mode 1 has only the fused client, and there are no Play services here)
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "2").commit();
		AFTrack a = startMain("", "");
		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).simulateNmeaMessage("$GPGGA,123520,5418.000,N,01006.000,E,1,08,0.9,45.0,M,46.9,M,,*71", System.currentTimeMillis());
		shadowOf(lm).simulateNmeaMessage("$GPRMC,123521,A,5424.000,N,01012.000,E,6.0,45.0,010125,,*2E", System.currentTimeMillis());
		ShadowLooper.idleMainLooper();
		assertEquals(54.4, AFTrack.getGpsTracker().location.getLatitude(), 1e-6);
		assertEquals(10.2, AFTrack.getMapSettings().getLongitude(), 1e-6);
		CompassOverlay boat = null;
		for (OverlayBase o : AFTrack.mapFragment.layerViews)
			if (o instanceof CompassOverlay) boat = (CompassOverlay) o;
		frames(a, 1);
		assertNotNull("boat marker drawn", boat.pointerPos);
		Point expected = MapFragmentBase.getProjection().coordsToPoint(54.4, 10.2, boat.zoom,
				AFTrack.mapFragment.getScreenSize(), null);
		assertEquals(expected, boat.pointerPos);
		StartApp.saveScreen(a.getWindow().getDecorView(), "s3-fix");
		// three presses on the map's zoom-in button, then Info and Back: the boat stays where the map puts the fix
		int zoom = MapFragmentBase.getTileZoom();
		for (int i = 1; i <= 3; i++) {
			((android.view.ViewGroup) AFTrack.mapFragment.mapButtons).getChildAt(0).performClick();
			int want = zoom + i;
			await("zoom " + want, () -> MapFragmentBase.getTileZoom() == want);
		}
		StartApp.CONTROLLERS.get(a).pause().stop().restart().resume();
		frames(a, 1);
		assertEquals("the boat at zoom " + (zoom + 3), MapFragmentBase.getProjection().coordsToPoint(54.4, 10.2, zoom + 3,
				AFTrack.mapFragment.getScreenSize(), null), boat.pointerPos);
	}

	/**
	 * S4: the Todo button's menu selects the big dock, then the GPS dock, which shows the satellites used and in view of the
	 * chip's NMEA (GPS mode 2); the satellite button opens its panel.
	 */
	@Test
	public void s4DockAndPanels() throws Exception {
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "2").commit();
		AFTrack a = startMain("", "");
		a.findViewById(R.id.imageToDo).performClick();
		pickMenuEntry(a.getString(R.string.menu_selectdock));
		pickMenuEntry(a.getResources().getTextArray(R.array.list_menu_dock)[5].toString());
		assertEquals(5, DockView.dockMode);
		assertNotNull(DockFragment.dockView.findViewById(R.id.imageOverlay));

		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).simulateNmeaMessage("$GPGGA,123520,5418.000,N,01006.000,E,1,08,0.9,45.0,M,46.9,M,,*71", System.currentTimeMillis());
		shadowOf(lm).simulateNmeaMessage("$GPGSV,3,1,11,04,40,083,46,05,17,308,41,09,07,344,39,12,25,111,42*7B", System.currentTimeMillis());
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.imageToDo).performClick();
		pickMenuEntry(a.getString(R.string.menu_selectdock));
		pickMenuEntry(a.getResources().getTextArray(R.array.list_menu_dock)[6].toString());
		assertEquals("8 used, 11 in view", "8/11", GpsDockView.satLabel.unitView.getText().toString());

		a.findViewById(R.id.imageSat).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SatelliteFragment);
		StartApp.saveScreen(a.getWindow().getDecorView(), "s4-dock-panel");
		a.findViewById(R.id.imageMap).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, AFTrack.tabSelected);
		assertTrue(AFTrack.mapFragment.isVisible() && MapFragmentBase.mapView.isShown());
	}

	/** S4: a tap on the satellite panel's list, once a click listener is set, clicks it once. */
	@Test
	public void s4SatListTapClicksOnce() throws Exception {
		AFTrack a = startMain("", "");
		a.findViewById(R.id.imageSat).performClick();
		ShadowLooper.idleMainLooper();
		int[] clicks = {0};
		SatelliteFragment.valueView.setOnClickListener(v -> clicks[0]++);
		long t = SystemClock.uptimeMillis();
		SatelliteFragment.valueView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		SatelliteFragment.valueView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.imageMap).performClick(); // back to the map, where the next start begins
		ShadowLooper.idleMainLooper();
		assertEquals(1, clicks[0]);
	}

	/** S4: a big-dock value switched to big mode and back to small mode gets the small label size again. */
	@Test
	public void s4BigValueBackToSmall() throws Exception {
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("viewmode", 5).commit();
		AFTrack a = startMain("", "");
		BigView top = DockFragment.dockView.bigTopView;
		top.setBigView(true);
		top.setBigView(false);
		top.inflateViews();
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, a.getResources().getDisplayMetrics()),
				top.labelView.labelView.getTextSize(), 0.01);
	}

	/** S5: night mode through the dock's layers button and its menu reaches the map's overlays. */
	@Test
	public void s5MapViewOption() throws Exception {
		// our own overlay definition, its tiles (green) from a server on this machine
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		tile.eraseColor(0xFF00FF00);
		tile.compress(Bitmap.CompressFormat.PNG, 100, png);
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		AppPaths.prepareDirectories();
		try (FileWriter w = new FileWriter(new File(AppPaths.dataDir, "overlays.xml"))) {
			w.write("<overlays><map label=\"Marks\" path=\"/%z%/%x%/%y%.png\" host=\"127.0.0.1:" + server.getAddress().getPort()
					+ "\" http=\"http\" minzoom=\"2\" maxzoom=\"18\" filetype=\"png\" cache=\"marks\" cr=\"test\"/></overlays>");
		}
		AFTrack a = startMain("", "");
		DockFragment.dockView.findViewById(R.id.imageOverlay).performClick();
		pickMenuEntry(a.getString(R.string.menu_nightmode));
		for (OverlayBase o : AFTrack.mapFragment.layerViews)
			if (o instanceof CompassOverlay) assertTrue(((CompassOverlay) o).nightMode);

		// "Overlay" lists the overlay definitions' titles
		await("overlays.xml read", () -> !MapManager.restrictedMaps.isEmpty());
		DockFragment.dockView.findViewById(R.id.imageOverlay).performClick();
		pickMenuEntry(a.getString(R.string.menu_overlay));
		AlertDialog overlays = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Marks", overlays.getListView().getAdapter().getItem(0).toString());
		// a title's tap draws its tiles over the map and keeps its tick; a second tap clears it
		shadowOf(overlays).clickOnItem(0);
		Bitmap shown = Bitmap.createBitmap(MapFragmentBase.mapView.getWidth(), MapFragmentBase.mapView.getHeight(), Bitmap.Config.ARGB_8888);
		await("overlay tiles drawn", () -> {
			frames(a, 1);
			MapFragmentBase.mapView.draw(new Canvas(shown));
			int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2); // green, darkened by night mode
			return android.graphics.Color.red(centre) == 0 && android.graphics.Color.green(centre) > 0x60;
		});
		for (int pass = 0; pass < 2; pass++) {
			DockFragment.dockView.findViewById(R.id.imageOverlay).performClick();
			pickMenuEntry(a.getString(R.string.menu_overlay));
			overlays = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(pass == 0, overlays.getListView().isItemChecked(0));
			if (pass == 0) shadowOf(overlays).clickOnItem(0);
			else overlays.dismiss();
		}
		assertNull(AFTrack.mapFragment.overlayLayer.overlay);
		server.stop(0);

		// visibility: a row's tap sets what its title says, and the row shows it when opened again
		for (int pass = 0; pass < 2; pass++) {
			DockFragment.dockView.findViewById(R.id.imageOverlay).performClick();
			pickMenuEntry(a.getString(R.string.menu_visibility));
			AlertDialog visibility = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Waypoints", visibility.getListView().getAdapter().getItem(3).toString());
			assertEquals(pass == 0, visibility.getListView().isItemChecked(3));
			if (pass == 0) shadowOf(visibility).clickOnItem(3);
			else visibility.dismiss();
		}
		assertFalse(FileUtils.isWaypointVisible(app));
	}

	/**
	 * S6: a geo: URI given to the launcher becomes a waypoint on the map, which is centred on it and draws its marker there;
	 * an http map link centres the map on its point, and the map stays where the user then moves it.
	 */
	@Test
	public void s6GeoUriMakesWaypoint() throws Exception {
		MapFragmentBase.mapView = null; // a cold start: no map view left by an earlier test
		AFTrack a = startMain(Intent.ACTION_VIEW, "geo:0,0?q=54.3,10.1(Quay)");
		assertNotNull(WaypointManager.tempWaypoint);
		assertEquals("Quay", WaypointManager.tempWaypoint.name);
		assertEquals(54.3, WaypointManager.tempWaypoint.latitude, 1e-9);
		assertEquals(10.1, WaypointManager.tempWaypoint.longitude, 1e-9);
		assertCentredMarker(a, 54.3, 10.1);
		// with the app running
		StartApp.CONTROLLERS.get(a).newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:43.2951,5.3744")));
		assertCentredMarker(a, 43.2951, 5.3744);
		// a label that lacks its closing parenthesis runs to the end of the link
		StartApp.CONTROLLERS.get(a).newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:0,0?q=54.32,10.13(Pier")));
		assertEquals("Pier", WaypointManager.tempWaypoint.name);
		assertCentredMarker(a, 54.32, 10.13);
		// an http map link centres the map on its point; moved by the user, the map stays there after Info and Back
		StartApp.CONTROLLERS.get(a).newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://maps.google.com/maps?q=54.31,10.12(Buoy)")));
		assertEquals(54.31, MapFragmentBase.getCenterLocation().getLatitude(), 1e-5);
		assertEquals(10.12, MapFragmentBase.getCenterLocation().getLongitude(), 1e-5);
		View map = MapFragmentBase.mapView;
		frames(a, 1);
		long t = android.os.SystemClock.uptimeMillis();
		// two fingers move the map, one is lifted, the other drags on 20 px: the map follows those 20 px
		app.log.GeoPoint want = MapFragmentBase.mapView.getProjection().screenToGeo(map.getWidth() / 2f - 20, map.getHeight() / 2f);
		int second = 1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		map.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_DOWN, 300, 1200));
		map.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_POINTER_DOWN | second, 300, 1200, 700, 1200));
		map.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_MOVE, 500, 1200, 900, 1200));
		map.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_POINTER_UP | second, 500, 1200, 900, 1200));
		map.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_MOVE, 520, 1200));
		map.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_UP, 520, 1200));
		assertEquals(want.lonE6 / 1E6, MapFragmentBase.getCenterLocation().getLongitude(), 1e-6);
		frames(a, 1);
		map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 600, 1500, 0));
		map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 300, 1200, 0));
		map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 300, 1200, 0));
		android.location.Location moved = MapFragmentBase.getCenterLocation();
		assertTrue("dragged east", moved.getLongitude() > 10.12);
		a.findViewById(R.id.info).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		StartApp.CONTROLLERS.get(a).pause().stop().restart().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(moved.getLatitude(), MapFragmentBase.getCenterLocation().getLatitude(), 1e-6);
		assertEquals(moved.getLongitude(), MapFragmentBase.getCenterLocation().getLongitude(), 1e-6);
	}

	/** A touch screen event of the fingers at x0, y0, x1, y1 ... */
	static android.view.MotionEvent touch(long t, int action, float... xy) {
		android.view.MotionEvent.PointerProperties[] pp = new android.view.MotionEvent.PointerProperties[xy.length / 2];
		android.view.MotionEvent.PointerCoords[] pc = new android.view.MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < pp.length; i++) {
			pp[i] = new android.view.MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new android.view.MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		return android.view.MotionEvent.obtain(t, t, action, pp.length, pp, pc, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	static void assertCentredMarker(AFTrack a, double lat, double lon) {
		assertEquals(lat, MapFragmentBase.getCenterLocation().getLatitude(), 1e-5);
		assertEquals(lon, MapFragmentBase.getCenterLocation().getLongitude(), 1e-5);
		frames(a, 1);
		assertSame(WaypointManager.tempWaypoint, AFTrack.mapFragment.waypointOverlay.getWaypoint());
		Point centre = AFTrack.mapFragment.getMapCenterPoint(), marker = WaypointManager.tempWaypoint.pixelPoint;
		assertTrue("marker drawn at " + marker, Math.abs(marker.x - centre.x) <= 1 && Math.abs(marker.y - centre.y) <= 1);
	}

	/** S7: a GPX file URI opens the import dialog; "route" imports it. */
	@Test
	public void s7GpxFileImportsRoute() throws Exception {
		File gpx = new File(app.getCacheDir(), "trip.gpx");
		try (FileWriter w = new FileWriter(gpx)) {
			w.write("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><rte><name>Trip</name>"
					+ "<rtept lat=\"54.3\" lon=\"10.1\"/><rtept lat=\"54.4\" lon=\"10.2\"/><rtept lat=\"54.5\" lon=\"10.3\"/></rte></gpx>");
		}
		startMain(Intent.ACTION_VIEW, "file://" + gpx.getAbsolutePath());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("import dialog shown", dialog != null && dialog.isShowing());
		int before = RouteManager.routes.size();
		dialog.findViewById(R.id.import_rte).performClick();
		await("route imported", () -> RouteManager.routes.size() > before);
		TrackStatistics route = (TrackStatistics) RouteManager.routes.get(RouteManager.routes.size() - 1);
		assertEquals(3, route.pointCount);
	}

	/** S8: the drawer's about entry opens the help page; back and "yes" end the app and stop the GPS service. */
	@Test
	public void s8AboutAndExit() throws Exception {
		AFTrack a = startMain("", "");
		a.findViewById(R.id.info).performClick();
		Intent about = shadowOf(a).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		Activity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		String url = shadowOf((WebView) page.findViewById(R.id.main)).getLastLoadedUrl();
		assertEquals("file:///android_asset/manual/index.html", url);
		app.getAssets().open("manual/index.html").close();

		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
		StartApp.CONTROLLERS.get(a).pause().stop().destroy();
		StartApp.runServices(app);
		assertNull(AFTrack.gpsService);
		assertFalse(StartApp.CREATED.contains(GPSService.class.getName()));
	}
}
