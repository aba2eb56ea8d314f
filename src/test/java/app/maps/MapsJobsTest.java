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
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import app.files.FileUtils;
import app.handlers.TaskHandler;
import app.map2.MapView2;
import app.log.GeoPoint;
import app.map2.TileLoader;
import app.map5.DownloadRegionOverlay;
import app.paths.AppPaths;
import app.tile.NetworkStateCallback;
import app.tilecache.DrawParams;
import app.tilecache.TileOverlay;
import app.tiles2.TileDatabase;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.MapTask;
import app.ui2.OfflineMapListFragment;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.MapsForgeActivity;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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

	/** M1: a .map and an .mbtiles file in the scanned maps folder: the scan lists both; rename, select, delete from the list. */
	@Test
	public void offlineMapListScansRenamesSelectsDeletes() throws Exception {
		TestMaps.writeMap(new File(AppPaths.mapDir, "kiel.map"), LAT, LON, new String[] {"highway=primary"},
				new TestMaps.Way(new int[] {0}, null, LAT, LON - 0.005, LAT, LON + 0.005));
		TestMaps.writeMbtiles(new File(AppPaths.mapDir, "harbour.mbtiles"), LAT, LON, 13, 4326, 5000);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("scandir", AppPaths.mapDir).commit();
		writeMapsXml(1, 18); // the map manager's online sources: only this machine
		// no chart plugin installed: its service can't be bound, as on a device without it
		shadowOf((Application) ctx).declareComponentUnbindable(new ComponentName("org.ocharts.mapplugin", "org.ocharts.mapplugin.PluginService"));
		AFTrack app = Robolectric.buildActivity(AFTrack.class).get();
		MapManager manager = new MapManager(app, null);
		for (int i = 0; i < 100 && (!MapManager.loaded || MapManager.mapSets.isEmpty()); i++)
			Thread.sleep(20);
		new MapTask(manager).execute();
		for (int i = 0; i < 200 && MapManager.maps.size() < 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, MapManager.database.C(-1).size());

		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		OfflineMapListFragment list = new OfflineMapListFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
		assertEquals(2, list.getListAdapter().getCount());
		int pos = ((MapInfo) list.getListAdapter().getItem(0)).title.equals("kiel.map") ? 0 : 1;
		long kiel = ((MapInfo) list.getListAdapter().getItem(pos)).id;

		list.showEditDialog(kiel);
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.name_edit)).setText("Kiel Fjord");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Kiel Fjord", MapManager.findMap(kiel).title);

		list.showSelectedMap(pos);
		assertEquals(kiel, MapManager.currentMap.id);
		assertEquals("show", shadowOf(host).getResultIntent().getStringExtra("map"));

		list.confirmDelete(1 - pos);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getListAdapter().getCount());
		ArrayList<MapInfo> stored = MapManager.database.C(-1);
		assertEquals(1, stored.size());
		assertEquals("Kiel Fjord", stored.get(0).title);
	}

	/** M4: a .map file in the maps folder is added, rendered by the app's MapHolder with each asset theme. */
	@Test
	public void vectorMapRendersWaysWithEachTheme() throws Exception {
		File map = new File(AppPaths.mapDir, "kiel.map");
		TestMaps.writeMap(map, LAT, LON, new String[] {"highway=primary", "natural=water"},
				new TestMaps.Way(new int[] {0}, "Holstenstrasse", LAT - 0.004, LON - 0.008, LAT + 0.004, LON + 0.008),
				new TestMaps.Way(new int[] {1}, null, LAT + 0.001, LON - 0.006, LAT + 0.004, LON - 0.006,
						LAT + 0.004, LON - 0.001, LAT + 0.001, LON - 0.001, LAT + 0.001, LON - 0.006));
		assertTrue(MapManager.addFile(map.getPath()));
		MapInfo info = MapManager.currentMap;
		assertEquals(map.getPath(), info.path);
		assertTrue(info.isInside((int) (LAT * 1e6), (int) (LON * 1e6), 15));

		MapView2 host = new MapView2(ctx, false, new TaskHandler(24, null));
		int zoom = 15;
		host.updateLayers((int) (LAT * 1e6), (int) (LON * 1e6), zoom, true);
		TileLoader layer = host.firstLayer();
		assertNotNull(layer.mapsforgeSource);
		host.applyTheme();

		Bitmap tile = TestMaps.render(layer, LAT, LON, zoom);
		TestMaps.save(tile, "m4-default.png");
		assertTrue("road drawn", TestMaps.count(tile, 0xe07040) > 100);
		assertTrue("water drawn", TestMaps.count(tile, 0xb5d6f1) > 500);

		FileUtils.storeTheme(ctx, "osmarender");
		host.applyTheme();
		tile = TestMaps.render(layer, LAT, LON, zoom);
		TestMaps.save(tile, "m4-osmarender.png");
		assertTrue("road in the new theme", TestMaps.count(tile, 0xd06060) > 100);
		assertEquals(0, TestMaps.count(tile, 0xe07040));
		host.shutdown();
	}

	/** M2: a maps.xml source pointing at a local tile server; tiles load, land in the disk cache and come back with the server stopped. */
	@Test
	public void onlineTilesLoadAndComeBackFromDiskCache() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		int cx = TestMaps.tileX(LON, 15), cy = TestMaps.tileY(LAT, 15);
		HttpServer server = tileServer(hits, "/15/" + cx + "/" + cy + ".png");
		int port = server.getAddress().getPort();
		writeMapsXml(port, 18);
		DrawParams source = MapManager.getMapSet(0);
		assertEquals("http://127.0.0.1:" + port + "/15/3/4.png", source.getTileUrl(3, 4, 15));
		new NetworkStateCallback().onAvailable(null);

		TileOverlay overlay = showOnline(source);
		server.stop(0);
		assertTrue(hits.get() >= 1);
		Bitmap screen = draw(overlay);
		TestMaps.save(screen, "m2-online.png");
		assertTrue("the centre tile at the centre", TestMaps.near(screen.getPixel(256, 256), RED));
		assertTrue(TestMaps.count(screen, BLUE) > 100000);
		File cached = new File(app.tilecache.TileLoader.cacheDir + source.getFilePath(cx, cy, 15));
		for (int i = 0; i < 40 && !cached.exists(); i++)
			Thread.sleep(50); // the loader saves a tile right after handing it over
		assertTrue(cached.getPath(), cached.exists());

		int served = hits.get();
		overlay = showOnline(source);
		assertEquals("no request with the server stopped", served, hits.get());
		assertTrue(TestMaps.near(draw(overlay).getPixel(256, 256), RED));
	}

	/** M3: a rectangle on the map and the online source's zooms 10-11: the area download stores each tile in the tile database. */
	@Test
	public void areaDownloadStoresEveryTileOfTheRectangle() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		HttpServer server = tileServer(hits, "");
		writeMapsXml(server.getAddress().getPort(), 11);
		MapManager.mapSet = MapManager.getMapSet(0);
		new NetworkStateCallback().onAvailable(null);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout container = new RelativeLayout(activity);
		MapFragmentBase.mapView = new MapView(activity, null);
		DownloadRegionOverlay overlay = new DownloadRegionOverlay(activity, null, container);
		double north = LAT + 0.02, west = LON - 0.01, south = LAT - 0.02, east = LON + 0.12;
		overlay.topLeft = new GeoPoint((int) (north * 1e6), (int) (west * 1e6));
		overlay.bottomRight = new GeoPoint((int) (south * 1e6), (int) (east * 1e6));
		int expected = 0;
		for (int z = 10; z <= 11; z++)
			expected += (TestMaps.tileX(east, z) - TestMaps.tileX(west, z) + 1) * (TestMaps.tileY(south, z) - TestMaps.tileY(north, z) + 1);
		assertTrue(expected >= 3);

		container.findViewById(R.id.adddownload).performClick();
		long stored = 0;
		for (int i = 0; i < 200 && stored < expected; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			stored = TileDatabase.database == null ? 0 : DatabaseUtils.queryNumEntries(TileDatabase.database, "tiles", "name=?", new String[] {MapManager.mapSet.getName()});
		}
		server.stop(0);
		assertEquals(expected, stored);
		assertEquals(expected, hits.get());
		assertEquals(expected, overlay.tilesDone);
	}

	/** M9: the site browser opens a download page served locally; its map link is downloaded into the maps folder and listed. */
	@Test
	public void downloadSiteLinkAddsTheMap() throws Exception {
		File made = new File(ctx.getCacheDir(), "site.map");
		TestMaps.writeMap(made, LAT, LON, new String[] {"highway=primary"},
				new TestMaps.Way(new int[] {0}, null, LAT, LON - 0.005, LAT, LON + 0.005));
		byte[] mapBytes = java.nio.file.Files.readAllBytes(made.toPath());
		byte[] page = "<html><body><a href=\"fjord.map\">Fjord</a></body></html>".getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/maps/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().endsWith(".map") ? mapBytes : page;
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/";

		ActivityController<FragmentActivity> lists = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity host = lists.get();
		OfflineMapListFragment list = new OfflineMapListFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
		list.startActivityForResult(new Intent(host, MapsForgeActivity.class).putExtra("url", site), 108);
		Intent started = shadowOf(host).getNextStartedActivity();
		lists.pause().stop();

		MapsForgeActivity browser = Robolectric.buildActivity(MapsForgeActivity.class, started).setup().get();
		assertEquals(site, shadowOf(browser.webView).getLastLoadedUrl());
		Uri link = Uri.parse(site + "fjord.map");
		assertTrue(shadowOf(browser.webView).getWebViewClient().shouldOverrideUrlLoading(browser.webView, new WebResourceRequest() {
			public Uri getUrl() { return link; }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
		}));
		assertTrue(browser.isFinishing());
		shadowOf(host).receiveResult(started, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		lists.start().resume();

		File stored = new File(AppPaths.mapDir, "fjord.map");
		for (int i = 0; i < 200 && list.getListAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		server.stop(0);
		assertEquals(mapBytes.length, stored.length());
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals(stored.getPath(), ((MapInfo) list.getListAdapter().getItem(0)).path);
	}

	/** The online map source list (maps.xml in the data folder) with one source on the local server. */
	static void writeMapsXml(int port, int maxZoom) throws Exception {
		try (FileWriter w = new FileWriter(new File(AppPaths.dataDir, "maps.xml"))) {
			w.write("<maps><map label=\"Local\" path=\"/%z%/%x%/%y%.png\" host=\"127.0.0.1:" + port + "\" http=\"http\" minzoom=\"2\" maxzoom=\""
					+ maxZoom + "\" filetype=\"png\" cache=\"local\" cr=\"test\"/></maps>");
		}
	}

	TileOverlay showOnline(DrawParams source) throws Exception {
		TileOverlay overlay = new TileOverlay(ctx, source, new TaskHandler(new MapView(ctx, null)));
		overlay.setViewSize(512, 512);
		overlay.setZoom(15);
		overlay.setCenterMicro((int) (LAT * 1e6), (int) (LON * 1e6));
		for (int i = 0; i < 200 && (overlay.loadedTiles.size() < 4 || !overlay.pendingTiles.isEmpty()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("tiles loaded: " + overlay.loadedTiles.size(), overlay.loadedTiles.size() >= 4);
		return overlay;
	}

	static Bitmap draw(TileOverlay overlay) {
		Bitmap screen = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(screen));
		return screen;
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
