package app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import app.files.FileUtils;
import app.handlers.TaskHandler;
import app.map2.MapView2;
import app.map2.TileLoader;
import app.map5.DownloadRegionOverlay;
import app.paths.AppPaths;
import app.tile.NetworkStateCallback;
import app.tilecache.DrawParams;
import app.tilecache.TileOverlay;
import app.track.MapInfo;
import app.track.MapManager;
import app.ui2.OfflineMapListFragment;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.StartApp;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.MapsForgeActivity;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs M1-M4 and M9: offline map list, online tiles, area download, vector maps, download sites. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsJobsTest {

	static final double LAT = 54.323, LON = 10.135;
	static final int RED = 0xd02020, BLUE = 0x3060c0;

	Context ctx;

	@Before
	public void setUp() {
		ctx = TestMaps.init();
	}

	/** M1: from the start, the drawer's map list shows the scanned .map; an .mbtiles picked by SAF is copied in; rename, delete, select. */
	@Test
	public void offlineMapListScansRenamesSelectsDeletes() throws Exception {
		TestMaps.writeMap(new File(AppPaths.mapDir, "kiel.map"), LAT, LON, new String[] {"highway=primary"},
				new TestMaps.Way(new int[] {0}, null, LAT, LON - 0.005, LAT, LON + 0.005));
		File picked = new File(ctx.getCacheDir(), "harbour.mbtiles");
		TestMaps.writeMbtiles(picked, LAT, LON, 13, 4326, 5000);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("scandir", AppPaths.mapDir).putBoolean("scanatstart", true).commit();
		TestMaps.lastView(ctx, LAT, LON, 15);
		AFTrack main = startAtMapList();
		StartApp.await("map folder scanned", () -> MapManager.maps.size() == 1);
		ActivityController<ListsTabActivityFragment> lists = openMapList(main);
		OfflineMapListFragment list = (OfflineMapListFragment) lists.get().currentFragment;
		assertEquals(1, list.getListAdapter().getCount());

		list.getView().findViewById(androidx.appcompat.R.id.add).performClick();
		Intent pick = shadowOf(lists.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		lists.pause().stop();
		shadowOf(lists.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(TestMaps.picked(picked))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		lists.start().resume();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // move to internal storage
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getListAdapter().getCount());
		assertTrue(new File(ctx.getExternalFilesDir(null), "harbour.mbtiles").isFile());

		int kiel = ((MapInfo) list.getListAdapter().getItem(0)).title.equals("kiel.map") ? 0 : 1;
		long kielId = ((MapInfo) list.getListAdapter().getItem(kiel)).id;
		longPress(list, kiel);
		StartApp.pickMenuEntry(main.getString(R.string.menu_edit));
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.name_edit)).setText("Kiel Fjord");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Kiel Fjord", MapManager.findMap(kielId).title);

		longPress(list, 1 - kiel);
		StartApp.pickMenuEntry(main.getString(R.string.menu_delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getListAdapter().getCount());
		ArrayList<MapInfo> stored = MapManager.database.getMaps(-1);
		assertEquals(1, stored.size());
		assertEquals("Kiel Fjord", stored.get(0).title);

		longPress(list, 0);
		StartApp.pickMenuEntry(main.getString(R.string.menu_showmap));
		assertTrue(lists.get().isFinishing());
		shadowOf(main).receiveResult(lists.get().getIntent(), Activity.RESULT_OK, shadowOf(lists.get()).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(kielId, MapManager.currentMap.id);
		assertEquals(kielId, AFTrack.mapFragment.currentMapId);
		assertEquals("the map file is open on the map", 1, MapManager.mapMode);
		StartApp.frames(main, 20);
		StartApp.saveScreen(main.getWindow().getDecorView(), "m1-selected");
	}

	static void longPress(OfflineMapListFragment list, int pos) {
		ListView rows = list.getListView();
		rows.getChildAt(pos - rows.getFirstVisiblePosition()).performLongClick();
	}

	/**
	 * M4: from the start, a .map file in the maps folder (scanned at start) picked in the map selector over the map shows its
	 * road, water and road name, and a drag moves it by the finger's way; hill shading (map settings) shades it from a .hgt
	 * in the DEM folder; the theme chosen in the map settings redraws it.
	 */
	@Test
	@Config(qualifiers = "w411dp-h891dp-xxhdpi")
	public void vectorMapRendersWaysWithEachTheme() throws Exception {
		TestMaps.writeMap(new File(AppPaths.mapDir, "holstein.map"), LAT, LON, new String[] {"highway=primary", "natural=water"},
				new TestMaps.Way(new int[] {0}, "Holstenstrasse", LAT - 0.004, LON - 0.008, LAT + 0.004, LON + 0.008),
				new TestMaps.Way(new int[] {1}, null, LAT + 0.001, LON - 0.006, LAT + 0.004, LON - 0.006,
						LAT + 0.004, LON - 0.001, LAT + 0.001, LON - 0.001, LAT + 0.001, LON - 0.006));
		TestMaps.writeHgt(new File(AppPaths.hillShadingDir, "N54E010.hgt"));
		writeMapsXml(1, 18); // the online map: only this machine, nothing served
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("scandir", AppPaths.mapDir).putBoolean("scanatstart", true).commit();
		TestMaps.lastView(ctx, LAT, LON, 15);
		// no chart plugin installed: its service can't be bound, as on a device without it
		shadowOf((Application) ctx).declareComponentUnbindable(new ComponentName("org.ocharts.mapplugin", "org.ocharts.mapplugin.PluginService"));
		AFTrack main = StartApp.startMain("", "");
		StartApp.await("map folder scanned", () -> MapManager.maps.size() == 1);
		MapView map = MapFragmentBase.mapView; // the map selector over the map: cell 0 the online map, cell 1 this map
		float cell = 40 * main.getResources().getDisplayMetrics().density;
		tap(map, cell / 2, cell / 2);
		assertEquals("the online map is shown", 0, MapManager.mapMode);
		TestMaps.awaitWindow(main, map, "m4-online.png", "the online map", p -> TestMaps.count(p, 0xe07040) == 0);
		tap(map, 1.5f * cell, cell / 2);
		assertEquals(MapManager.maps.get(0).id, MapManager.currentMap.id);
		assertEquals("the map file is shown", 1, MapManager.mapMode);
		int[] drawn = TestMaps.awaitWindow(main, map, "m4-default.png", "road, water and name", p -> TestMaps.count(p, 0xe07040) > 300
				&& TestMaps.count(p, 0xb5d6f1) > 8000 && TestMaps.count(p, 0x202020) > 30);
		// a drag moves the map by the finger's way: the water goes 150 px right and 110 px up with it
		double[] water = centroid(drawn, map.getWidth(), 0xb5d6f1);
		long t = android.os.SystemClock.uptimeMillis();
		float x = map.getWidth() / 2f, y = map.getHeight() * 0.7f;
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 150, y - 110, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 150, y - 110, 0));
		drawn = TestMaps.awaitWindow(main, map, "m4-dragged.png", "the water 150 px right, 110 px up", p -> {
			double[] moved = centroid(p, map.getWidth(), 0xb5d6f1);
			return Math.abs(moved[0] - water[0] - 150) < 4 && Math.abs(moved[1] - water[1] + 110) < 4;
		});
		int plain = TestMaps.count(drawn, 0xf8f8f8), red = TestMaps.count(drawn, 0xd06060); // background; the boat marker

		androidx.preference.PreferenceFragmentCompat settings = mapSettings(main);
		settings.findPreference("hillshading").performClick();
		settingsResult(main, settings);
		TestMaps.awaitWindow(main, map, "m4-hillshading.png", "hill shading", p -> TestMaps.count(p, 0xf8f8f8) < plain / 2
				&& TestMaps.count(p, 0xe07040) > 300);

		settings = mapSettings(main);
		androidx.preference.ListPreference theme = settings.findPreference("selecttheme");
		theme.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // Osmarender
		settingsResult(main, settings);
		TestMaps.awaitWindow(main, map, "m4-osmarender.png", "the roads of the new theme", p -> TestMaps.count(p, 0xd06060) > red + 300
				&& TestMaps.count(p, 0xe07040) < 100);
	}

	/** The mean x and y of the pixels near the colour, left of the zoom buttons (their edges have some of it). */
	static double[] centroid(int[] pixels, int width, int rgb) {
		double x = 0, y = 0;
		int n = 0;
		for (int i = 0; i < pixels.length; i++)
			if (i % width < width * 3 / 4 && TestMaps.near(pixels[i], rgb)) {
				x += i % width;
				y += i / width;
				n++;
			}
		return new double[] {x / n, y / n};
	}

	static void tap(android.view.View view, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent settingsOpened;

	/** The map settings page as the main menu opens it (set 12, request 114). */
	static androidx.preference.PreferenceFragmentCompat mapSettings(AFTrack main) {
		while (shadowOf(main).getNextStartedActivityForResult() != null) ;
		assertTrue(main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(12)));
		settingsOpened = shadowOf(main).getNextStartedActivityForResult().intent;
		de.dortetia.aftrack.display.SettingsTabFragmentActivity page = Robolectric.buildActivity(
				de.dortetia.aftrack.display.SettingsTabFragmentActivity.class, settingsOpened).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (androidx.preference.PreferenceFragmentCompat) page.getSupportFragmentManager().findFragmentById(page.containerId);
	}

	/** Closes the settings page: the main activity gets its result, as from Back. */
	static void settingsResult(AFTrack main, androidx.preference.PreferenceFragmentCompat settings) {
		Activity page = settings.requireActivity();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(main).receiveResult(settingsOpened, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
	}

	/** M2: from the start, the main map shows the online map of maps.xml (a tile server on this machine) at zoom 22 where it was left; with the server stopped, zooming out and in brings its tiles back from the disk cache; a source up to zoom 13 picked in the list shows the boat at its place. */
	@Test
	@Config(qualifiers = "w411dp-h891dp-xxhdpi")
	public void onlineTilesLoadAndComeBackFromDiskCache() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		HttpServer server = tileServer(hits, "/22/" + TestMaps.tileX(LON, 22) + "/" + TestMaps.tileY(LAT, 22) + ".png");
		writeMapsXml(server.getAddress().getPort(), 22, 13);
		TestMaps.lastView(ctx, LAT, LON, 22);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("gpsmode", "2").commit();
		AFTrack main = StartApp.startMain("", "");
		assertEquals("the zoom the map was left at", 22, MapFragmentBase.getTileZoom());
		TestMaps.fix();
		TestMaps.awaitWindow(main, MapFragmentBase.mapView, "m2-online.png", "the online tiles", p -> TestMaps.count(p, RED) > 30000
				&& TestMaps.count(p, BLUE) > 200000);
		app.tilecache.TileOverlay tiles = (app.tilecache.TileOverlay) MapFragmentBase.mapView.online();
		StartApp.await("the tiles on their way saved", () -> ((ThreadPoolExecutor) tiles.executor).getActiveCount() == 0
				&& tiles.manager.decodePool.getActiveCount() == 0 && tiles.manager.decodePool.getQueue().isEmpty());
		server.stop(0);
		int served = hits.get();

		android.view.ViewGroup zoom = (android.view.ViewGroup) AFTrack.mapFragment.mapButtons;
		zoom.getChildAt(1).performClick(); // zoom out: nothing comes, the server is down
		StartApp.await("zoom 21", () -> MapFragmentBase.getTileZoom() == 21);
		zoom.getChildAt(0).performClick();
		StartApp.await("zoom 22", () -> MapFragmentBase.getTileZoom() == 22);
		TestMaps.awaitWindow(main, MapFragmentBase.mapView, "m2-cached.png", "the tiles from the disk cache", p -> TestMaps.count(p, RED) > 30000
				&& TestMaps.count(p, BLUE) > 200000);
		assertEquals("no request with the server stopped", served, hits.get());

		// the online map list: the row picked goes back to the main screen when the list is left with Up
		ActivityController<ListsTabActivityFragment> lists = openMapList(main);
		app.ui2.MapListFragment online = (app.ui2.MapListFragment) lists.get().currentFragment;
		online.getListView().performItemClick(null, 1, 1);
		lists.get().onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertTrue(lists.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lists.get()).getResultCode());
		assertEquals("online", shadowOf(lists.get()).getResultIntent().getStringExtra("maptype"));
		// the source up to zoom 13 shows at 13, the boat at its place on it; as Android delivers the result: the main screen,
		// stopped under the list, gets it between its start and its resume
		StartApp.CONTROLLERS.get(main).pause().stop().restart();
		shadowOf(main).receiveResult(lists.get().getIntent(), Activity.RESULT_OK, shadowOf(lists.get()).getResultIntent());
		StartApp.CONTROLLERS.get(main).resume();
		assertEquals(13, MapFragmentBase.getTileZoom());
		TestMaps.assertBoatAtMapZoom(main, LAT, LON);
	}

	/** M3: from the start, the map list's "Online Downloader" opens the map's download tool on the local tile source; a dragged rectangle's tiles at zooms 10-11 land in the tile database. */
	@Test
	public void areaDownloadStoresEveryTileOfTheRectangle() throws Exception {
		HttpServer server = tileServer(new AtomicInteger(), "");
		writeMapsXml(server.getAddress().getPort(), 11);
		AFTrack main = startAtMapList();
		ActivityController<ListsTabActivityFragment> lists = openMapList(main);
		((OfflineMapListFragment) lists.get().currentFragment).getView().findViewById(R.id.download).performClick();
		StartApp.pickMenuEntry("Online Downloader");
		assertTrue(lists.get().isFinishing());
		shadowOf(main).receiveResult(lists.get().getIntent(), Activity.RESULT_OK, shadowOf(lists.get()).getResultIntent());
		StartApp.frames(main, 2);
		DownloadRegionOverlay tool = (DownloadRegionOverlay) MapFragmentBase.mapContainer;
		MapView map = MapFragmentBase.mapView;
		int lonBefore = tool.bottomRight.lonE6;
		int x = tool.endHandle.x, y = tool.endHandle.y;
		long t = android.os.SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 300, y + 200, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 300, y + 200, 0));
		StartApp.frames(main, 2);
		StartApp.saveScreen(main.getWindow().getDecorView(), "m3-region");
		assertTrue("the corner moved east", tool.bottomRight.lonE6 > lonBefore);
		double north = tool.topLeft.latE6 / 1e6, west = tool.topLeft.lonE6 / 1e6;
		double south = tool.bottomRight.latE6 / 1e6, east = tool.bottomRight.lonE6 / 1e6;
		int tiles = 0;
		for (int z = 10; z <= 11; z++)
			tiles += (TestMaps.tileX(east, z) - TestMaps.tileX(west, z) + 1) * (TestMaps.tileY(south, z) - TestMaps.tileY(north, z) + 1);
		int expected = tiles;

		tool.view.findViewById(R.id.adddownload).performClick();
		String name = MapManager.mapSet.getName();
		StartApp.await("download finished", () -> tool.tilesFailed == expected && !tool.progressDialog.isShowing());
		server.stop(0);
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(AppPaths.dataDir + "filecache.db", null, 0);
		assertEquals(expected, DatabaseUtils.queryNumEntries(db, "tiles", "name=?", new String[] {name}));
		db.close();
	}

	/** M9: from the start, the map list's "Freizeitkarte Server" opens the site browser; the page (served locally through the proxy setting) links a zipped map, which downloads, unzips into the maps folder and is listed. */
	@Test
	public void downloadSiteLinkAddsTheMap() throws Exception {
		File made = new File(ctx.getCacheDir(), "site.map");
		TestMaps.writeMap(made, LAT, LON, new String[] {"highway=primary"},
				new TestMaps.Way(new int[] {0}, null, LAT, LON - 0.005, LAT, LON + 0.005));
		byte[] mapBytes = java.nio.file.Files.readAllBytes(made.toPath());
		java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(zipped)) {
			zip.putNextEntry(new java.util.zip.ZipEntry("fjord.map"));
			zip.write(mapBytes);
		}
		byte[] page = "<html><body><a href=\"fjord.zip\">Fjord</a></body></html>".getBytes("UTF-8");
		ArrayList<String> asked = new ArrayList<>();
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			byte[] body = exchange.getRequestURI().getPath().endsWith(".zip") ? zipped.toByteArray() : page;
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		proxy.start();
		// the site's address is fixed in the app: the JVM's proxy setting leads it to this machine
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		try {
			AFTrack main = startAtMapList();
			ActivityController<ListsTabActivityFragment> lists = openMapList(main);
			OfflineMapListFragment list = (OfflineMapListFragment) lists.get().currentFragment;
			list.getView().findViewById(R.id.download).performClick();
			StartApp.pickMenuEntry("Freizeitkarte Server");
			Intent started = shadowOf(lists.get()).getNextStartedActivity();
			lists.pause().stop();
			MapsForgeActivity browser = Robolectric.buildActivity(MapsForgeActivity.class, started).setup().get();
			String site = shadowOf(browser.webView).getLastLoadedUrl();
			String html = new String(new java.net.URL(site).openStream().readAllBytes(), "UTF-8"); // the page the WebView shows
			Uri link = Uri.parse(java.net.URI.create(site).resolve(html.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1")).toString());
			assertTrue(shadowOf(browser.webView).getWebViewClient().shouldOverrideUrlLoading(browser.webView, new WebResourceRequest() {
				public Uri getUrl() { return link; }
				public boolean isForMainFrame() { return true; }
				public boolean isRedirect() { return false; }
				public boolean hasGesture() { return true; }
				public String getMethod() { return "GET"; }
				public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
			}));
			assertTrue(browser.isFinishing());
			shadowOf(lists.get()).receiveResult(started, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
			lists.start().resume();

			File stored = new File(AppPaths.mapDir, "fjord.map");
			StartApp.await("map listed", () -> list.getListAdapter().getCount() == 1);
			assertEquals(site + "fjord.zip", asked.get(asked.size() - 1));
			assertEquals(mapBytes.length, stored.length());
			assertEquals(stored.getPath(), ((MapInfo) list.getListAdapter().getItem(0)).path);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.stop(0);
		}
	}

	/** Starts the app with the offline map list as the chosen map list tab and no chart plugin installed. */
	AFTrack startAtMapList() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("maptabselection", 1).commit();
		// no chart plugin installed: its service can't be bound, as on a device without it
		shadowOf((Application) ctx).declareComponentUnbindable(new ComponentName("org.ocharts.mapplugin", "org.ocharts.mapplugin.PluginService"));
		return StartApp.startMain("", "");
	}

	/** The drawer's map entry: the lists screen it starts, with the offline map list. */
	static ActivityController<ListsTabActivityFragment> openMapList(AFTrack main) {
		main.findViewById(R.id.map).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		ActivityController<ListsTabActivityFragment> lists = Robolectric.buildActivity(ListsTabActivityFragment.class, open).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return lists;
	}

	/** The online map source list (maps.xml in the data folder): a source on the local server for each highest zoom. */
	static void writeMapsXml(int port, int... maxZooms) throws Exception {
		try (FileWriter w = new FileWriter(new File(AppPaths.dataDir, "maps.xml"))) {
			w.write("<maps>");
			for (int maxZoom : maxZooms)
				w.write("<map label=\"Local" + (maxZoom == maxZooms[0] ? "" : maxZoom) + "\" path=\"/%z%/%x%/%y%.png\" host=\"127.0.0.1:" + port
						+ "\" http=\"http\" minzoom=\"2\" maxzoom=\"" + maxZoom + "\" filetype=\"png\" cache=\"local\" cr=\"test\"/>");
			w.write("</maps>");
		}
	}

	/** A tile server on 127.0.0.1: the tile at centre is red, every other one blue. */
	static HttpServer tileServer(AtomicInteger hits, String centre) throws Exception {
		byte[] red = TestMaps.png(RED), blue = TestMaps.png(BLUE);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			byte[] png = exchange.getRequestURI().getPath().equals(centre) ? red : blue;
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		return server;
	}
}
