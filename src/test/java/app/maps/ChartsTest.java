package app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.dortetia.aftrack.StartApp.frames;
import static de.dortetia.aftrack.StartApp.startMain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.preference.PreferenceManager;

import app.map2.MapView2;
import app.map2.TileLoader;
import app.map5.CalibrationOverlay;
import app.paths.AppPaths;
import app.track.MapInfo;
import app.track.MapManager;
import app.ui2.OfflineMapListFragment;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.StartApp;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.Tag;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs M5-M7 from the start: each archive, image or chart is added through the map list's "add" button (the app's
 * file picker answers with the path), shown from the list, and drawn by the started main activity's map view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ChartsTest {

	static final double LAT = 54.323, LON = 10.135;
	static final int RED = 0xd02020, GREEN = 0x20a020, BLUE = 0x2040d0;

	Context ctx;
	Thread.UncaughtExceptionHandler crashHandler;

	@Before
	public void setUp() {
		crashHandler = Thread.getDefaultUncaughtExceptionHandler();
		ctx = TestMaps.init();
		// the lists screen's map tab shows the offline maps (the user's last choice there)
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("maptabselection", 1).commit();
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

	/** M5: an MBTiles file and a zip of TMS tiles are added and shown, each with its tiles at their place; the map shown before stays over the next as an overlay where it has tiles; the boat of a fix is drawn at its place at each archive's zoom. */
	@Test
	public void mbtilesAndZipArchivesShowAsTheMap() throws Exception {
		int z = 12, x = TestMaps.tileX(LON, z), y = TestMaps.tileY(LAT, z), tms = (1 << z) - 1 - y;
		File mb = new File(AppPaths.mapDir, "harbour.mbtiles");
		TestMaps.writeMbtiles(mb, LAT, LON, z, x, tms);
		File zip = new File(AppPaths.mapDir, "sound.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("sound/tilemapresource.xml"));
			out.write(("<TileMap version=\"1.0.0\">\n<BoundingBox minx=\"" + (LAT - 0.03) + "\" miny=\"" + (LON - 0.05)
					+ "\" maxx=\"" + (LAT + 0.03) + "\" maxy=\"" + (LON + 0.05) + "\"/>\n<TileSets profile=\"mercator\">\n"
					+ "<TileSet href=\"" + z + "\" units-per-pixel=\"19.109\" order=\"" + z + "\"/>\n</TileSets>\n</TileMap>\n")
					.getBytes("UTF-8"));
			for (int row = tms - 1; row <= tms + 1; row++) {
				out.putNextEntry(new ZipEntry("sound/" + z + "/" + x + "/" + row + ".png"));
				out.write(TestMaps.png(row == tms ? BLUE : GREEN));
			}
		}
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("gpsmode", "2").commit();
		AFTrack main = startMain("", "");
		TestMaps.fix();

		MapInfo harbour = addAndShow(main, mb);
		assertEquals(z, harbour.maxZoom);
		assertTrue("the tile of the row flipped from the south", drawnAround(main, "m5-mbtiles", LAT, LON, RED));
		// the map shown before stays as an overlay where it has tiles (the centre): the zip's row north of it shows
		addAndShow(main, zip);
		assertTrue(drawnAround(main, "m5-zip", (TestMaps.tileLat(y - 1, z) + TestMaps.tileLat(y, z)) / 2, LON, GREEN));
		// a zoom-14 archive next: the app takes the archive's zoom, so its tile is where the app puts lat/lon
		File quay = new File(AppPaths.mapDir, "quay.mbtiles");
		TestMaps.writeMbtiles(quay, LAT, LON, 14, TestMaps.tileX(LON, 14), (1 << 14) - 1 - TestMaps.tileY(LAT, 14));
		addAndShow(main, quay);
		assertEquals(14, MapFragmentBase.getTileZoom());
		assertTrue(drawnAround(main, "m5-mbtiles14", LAT, LON, RED));
		TestMaps.assertBoatAtMapZoom(main, LAT, LON);
		// an archive without bounds in its metadata spans its tiles: the harbour's three rows of one column
		File bare = new File(AppPaths.mapDir, "bare.mbtiles");
		TestMaps.writeMbtiles(bare, LAT, LON, z, x, tms);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(bare.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.delete("metadata", "name=?", new String[] {"bounds"});
		db.close();
		MapInfo extent = addFromList(openMapList(main), bare);
		assertEquals("north edge", TestMaps.tileLat(y - 1, z), extent.east / 1e6, 1e-4);
		assertEquals("south edge", TestMaps.tileLat(y + 2, z), extent.south / 1e6, 1e-4);
		assertEquals("east edge", TestMaps.tileLon(x + 1, z), extent.north / 1e6, 1e-4);
	}

	/** M5: an .osz archive whose Manifest.txt gives its tile range, with a licence file beside its tiles, is added and shown with its tile at its place. */
	@Test
	public void oszArchiveShowsAsTheMap() throws Exception {
		int z = 12, x = TestMaps.tileX(LON, z), y = TestMaps.tileY(LAT, z);
		File osz = new File(AppPaths.mapDir, "bight.osz");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(osz))) {
			out.putNextEntry(new ZipEntry("Manifest.txt"));
			out.write(("zoom=" + z + "\nminx=" + x + "\nmaxx=" + x + "\nminy=" + y + "\nmaxy=" + y + "\n").getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("LICENSE"));
			out.write("CC0 1.0".getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry(z + "/" + x + "/" + y + ".png"));
			out.write(TestMaps.png(BLUE));
		}
		AFTrack main = startMain("", "");
		MapInfo bight = addAndShow(main, osz);
		assertTrue(bight.isInside((int) (LAT * 1e6), (int) (LON * 1e6), z));
		assertTrue(drawnAround(main, "m5-osz", LAT, LON, BLUE));
	}

	/**
	 * M6: a PNG with a .cal file beside it is listed at its calibrated corners; a second PNG gets two reference
	 * points on the calibration panel (the list's "calibrate" entry), which the main map view draws with the image
	 * under its centre cross; shown from the list, the main map draws it at its place, at each zoom of its buttons.
	 */
	@Test
	public void calibratedImagesArePlacedAtTheirCoordinates() throws Exception {
		double north = 54.40, west = 10.10, south = 54.30, east = 10.25;
		File bay = new File(AppPaths.mapDir, "bay.png");
		writePng(bay, 600, 400, GREEN);
		try (FileWriter w = new FileWriter(new File(AppPaths.mapDir, "bay.cal"))) {
			w.write("c1_x = 7 = 0\nc1_y = 7 = 0\nc1_lat = 7 = " + north + "\nc1_lon = 7 = " + west + "\n"
					+ "c2_x = 7 = 600\nc2_y = 7 = 400\nc2_lat = 7 = " + south + "\nc2_lon = 7 = " + east + "\n");
		}
		File marina = new File(AppPaths.mapDir, "marina.png");
		writePng(marina, 300, 200, BLUE);
		AFTrack main = startMain("", "");

		ActivityController<ListsTabActivityFragment> lists = openMapList(main);
		MapInfo info = addFromList(lists, bay);
		assertEquals(2, info.dataLevel);
		// a map entry keeps its latitudes in east (north edge) / south, its longitudes in north (east edge) / west
		assertEquals(north, info.east / 1e6, 1e-4);
		assertEquals(south, info.south / 1e6, 1e-4);
		assertEquals(east, info.north / 1e6, 1e-4);
		assertEquals(west, info.west / 1e6, 1e-4);
		assertTrue(info.isInside((int) (54.35 * 1e6), (int) (10.175 * 1e6), 12));

		long id = addFromList(lists, marina).id;
		OfflineMapListFragment list = (OfflineMapListFragment) lists.get().currentFragment;
		list.returnSelectedMap(position(list, marina)); // the row's "calibrate" entry
		shadowOf(main).receiveResult(lists.get().getIntent(), Activity.RESULT_OK, shadowOf(lists.get()).getResultIntent());
		assertTrue(MapFragmentBase.mapContainer instanceof CalibrationOverlay);
		CalibrationOverlay panel = (CalibrationOverlay) MapFragmentBase.mapContainer;
		Bitmap screen = drawMapView(main, "m6-calibration");
		assertTrue("the image under the centre cross", TestMaps.near(screen.getPixel(screen.getWidth() / 2 + 20, screen.getHeight() / 2 + 20), BLUE));
		int[][] ref = {{30, 20}, {270, 180}};
		double[][] at = {{54.35, 10.60}, {54.31, 10.66}};
		for (int i = 0; i < 2; i++) {
			panel.offsetX = ref[i][0]; // the image point moved under the centre cross
			panel.offsetY = ref[i][1];
			MapFragmentBase.mapView.setCenterDegrees(at[i][0], at[i][1]); // the map moved under it
			main.findViewById(R.id.addpoint).performClick();
		}
		main.findViewById(R.id.addcalok).performClick();
		assertEquals(0, MapFragmentBase.getMapMode());
		assertEquals(2, MapManager.findMap(id).dataLevel);

		// lat/lon per pixel from the two reference points, extended to the image corners
		double dLat = (at[1][0] - at[0][0]) / (ref[1][1] - ref[0][1]), dLon = (at[1][1] - at[0][1]) / (ref[1][0] - ref[0][0]);
		double top = at[0][0] - ref[0][1] * dLat, left = at[0][1] - ref[0][0] * dLon;
		// shown from the list and centred on the image's middle, the main map has its edges 150 and 100 pixels away
		show(main, openMapList(main), marina);
		MapFragmentBase.mapView.setCenterDegrees(top + 100 * dLat, left + 150 * dLon);
		Bitmap shown = drawMapView(main, "m6-shown");
		assertTrue(MapManager.findMap(id).isInside((int) ((top + 100 * dLat) * 1e6), (int) ((left + 150 * dLon) * 1e6), 12));
		int cx = shown.getWidth() / 2, cy = shown.getHeight() / 2;
		for (int[] d : new int[][] {{145, 0}, {-145, 0}, {60, 95}, {60, -95}})
			assertTrue("inside the image at " + d[0] + "," + d[1], TestMaps.near(shown.getPixel(cx + d[0], cy + d[1]), BLUE));
		for (int[] d : new int[][] {{155, 0}, {-155, 0}, {60, 105}, {60, -105}})
			assertFalse("outside the image at " + d[0] + "," + d[1], TestMaps.near(shown.getPixel(cx + d[0], cy + d[1]), BLUE));
		// the map's + then - twice: the image and the layers' projection scale alike about the centre, a tap reads the image's place
		MapView view = MapFragmentBase.mapView;
		int z0 = view.zoom;
		for (int button : new int[] {0, 1, 1}) {
			int z = view.zoom;
			((android.view.ViewGroup) AFTrack.mapFragment.mapButtons).getChildAt(button).performClick();
			StartApp.await("zoom", () -> view.zoom != z);
			Bitmap zoomed = drawMapView(main, "m6-zoom" + view.zoom);
			float f = Math.scalb(1f, view.zoom - z0);
			int edge = cx - Math.round(150 * f); // the image's left edge
			assertTrue("inside the image's left edge at zoom " + view.zoom, TestMaps.near(zoomed.getPixel(edge + 3, cy), BLUE));
			assertFalse("outside the image's left edge at zoom " + view.zoom, TestMaps.near(zoomed.getPixel(edge - 3, cy), BLUE));
			assertEquals("the layers' place of the left edge", edge,
					view.getProjection().coordsToPoint(top + 100 * dLat, left, view.zoom, AFTrack.mapFragment.getScreenSize(), null).x, 2);
			assertEquals("a tap on the left edge", left, view.getProjection().screenToGeo(edge, cy).lonE6 / 1e6, 3 * dLon / f);
		}
	}

	/** M6: a north-up Mercator chart image calibrated at two corners and centred on a latitude shows that latitude's row under the centre. */
	@Test
	public void calibratedImageShowsMercatorRowOfCentre() throws Exception {
		double north = 55.0, south = 50.0, lat = 52.5;
		double mn = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(north) / 2));
		double ms = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(south) / 2));
		int row = (int) ((mn - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2))) / (mn - ms) * 4000); // 2056, the middle is 2000
		Bitmap b = Bitmap.createBitmap(100, 4000, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff000000 | BLUE);
		Canvas c = new Canvas(b);
		c.clipRect(0, row - 15, 100, row + 15);
		c.drawColor(0xff000000 | RED);
		File strip = new File(AppPaths.mapDir, "strip.png");
		try (FileOutputStream out = new FileOutputStream(strip)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (FileWriter w = new FileWriter(new File(AppPaths.mapDir, "strip.cal"))) {
			w.write("c1_x = 7 = 0\nc1_y = 7 = 0\nc1_lat = 7 = " + north + "\nc1_lon = 7 = 10.0\n"
					+ "c2_x = 7 = 100\nc2_y = 7 = 4000\nc2_lat = 7 = " + south + "\nc2_lon = 7 = 10.1\n");
		}
		AFTrack main = startMain("", "");
		addAndShow(main, strip);
		MapFragmentBase.mapView.setCenterDegrees(lat, 10.05);
		Bitmap shown = drawMapView(main, "m6-mercator");
		assertTrue("the row of " + lat + " under the centre", TestMaps.near(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2), RED));
	}

	/** M6: on the calibration panel a tap on a reference point opens its position editor, a tap 400 pixels below it none. */
	@Test
	public void tapOnCalibrationPointOpensItsEditor() throws Exception {
		File marina = new File(AppPaths.mapDir, "marina.png");
		writePng(marina, 300, 200, BLUE);
		AFTrack main = startMain("", "");
		ActivityController<ListsTabActivityFragment> lists = openMapList(main);
		addFromList(lists, marina);
		OfflineMapListFragment list = (OfflineMapListFragment) lists.get().currentFragment;
		list.returnSelectedMap(position(list, marina));
		shadowOf(main).receiveResult(lists.get().getIntent(), Activity.RESULT_OK, shadowOf(lists.get()).getResultIntent());
		drawMapView(main, "m6-tap"); // the image's middle (150,100) under the centre cross
		main.findViewById(R.id.addpoint).performClick();
		MapView view = MapFragmentBase.mapView;
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		MapsJobsTest.tap(view, view.getWidth() / 2f, view.getHeight() / 2f + 400);
		assertSame("no editor for a tap beside the point", before, ShadowDialog.getLatestDialog());
		MapsJobsTest.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
		assertEquals("Map 150,100", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
	}

	/**
	 * M7: an S-57 cell with an update file is added, listed and shown; the chart layer gives its features with their S-52 symbols. The
	 * chart theme is the S-57 plugin's asset renderthemes/S57svg.xml; the plugin is not installed here (the app then
	 * keeps no theme), so the test hands the app's copy of that asset to the renderer as the plugin would.
	 */
	@Test
	public void s57CellIsReadListedAndDrawn() throws Exception {
		File cell = new File(AppPaths.mapDir, "DE521000.000");
		TestMaps.writeS57(cell, LAT, LON);
		TestMaps.writeS57(new File(AppPaths.mapDir, "DE521000.001"), LAT + 0.002, LON + 0.002, "1");
		AFTrack main = startMain("", "");

		MapInfo info = addAndShow(main, cell);
		assertTrue(info.isInside((int) (LAT * 1e6), (int) (LON * 1e6), 14));
		MapView2 renderer = MapManager.primaryMapView;
		TileLoader layer = renderer.firstLayer();
		assertNotNull(layer.overlaySource);
		MapFragmentBase.mapView.setZoom(15);
		frames(main, 5);
		org.mapsforge.core.model.Tile tile = new org.mapsforge.core.model.Tile(TestMaps.tileX(LON, 15), TestMaps.tileY(LAT, 15), (byte) 15, 256);
		MapReadResult data = layer.overlaySource.layers.readMapData(tile);
		ArrayList<Tag> tags = new ArrayList<>();
		for (Way w : data.ways)
			tags.addAll(w.tags);
		for (PointOfInterest p : data.pointOfInterests)
			tags.addAll(p.tags);
		assertTrue(tags.toString(), tags.contains(new Tag("COALNE", "*")));
		assertTrue("depth class of 5-10 m: medium", tags.contains(new Tag("DEPARE", "DEPMD")));
		assertTrue("red can buoy symbol", tags.contains(new Tag("BOYLAT", "BOYCAN60")));
		assertTrue("foul ground symbol of an obstruction of category 6", tags.contains(new Tag("OBSTRN", "FOULGND1")));
		assertTrue(tags.contains(new Tag("name", "Kiel 1")));
		assertTrue("buoy added by the cell's update file", tags.contains(new Tag("name", "Kiel 2")));

		renderer.renderSource = new AssetsRenderTheme(ctx.getAssets(), "", "renderthemes/S57svg.xml", renderer);
		renderer.startRenderJob();
		layer.overlaySource.worker = renderer.mapData;
		MapFragmentBase.mapView.tileSource.clearAll();
		assertTrue("medium depth area", drawnAround(main, "m7-s57", LAT - 0.003, LON + 0.006, 0xbad5e1));
		assertTrue("lateral buoy", drawnAround(main, "m7-s57", LAT, LON, RED));
	}

	/** The drawer's "maps" entry: the lists screen on its map tab. */
	static ActivityController<ListsTabActivityFragment> openMapList(AFTrack main) {
		main.findViewById(R.id.map).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ListsTabActivityFragment.class.getName(), open.getComponent().getClassName());
		ActivityController<ListsTabActivityFragment> lists = Robolectric.buildActivity(ListsTabActivityFragment.class, open).setup();
		assertTrue(lists.get().currentFragment instanceof OfflineMapListFragment);
		return lists;
	}

	/** The list's "add" button; its file picker answers with the file's path. Returns the new list entry. */
	static MapInfo addFromList(ActivityController<ListsTabActivityFragment> lists, File file) {
		lists.get().findViewById(androidx.appcompat.R.id.add).performClick();
		Intent picker = shadowOf(lists.get()).getNextStartedActivity();
		assertNotNull("file picker started", picker);
		lists.pause();
		shadowOf(lists.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getPath()));
		lists.resume();
		OfflineMapListFragment list = (OfflineMapListFragment) lists.get().currentFragment;
		return (MapInfo) list.getListAdapter().getItem(position(list, file));
	}

	static int position(OfflineMapListFragment list, File file) {
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			MapInfo m = (MapInfo) list.getListAdapter().getItem(i);
			if (file.getPath().equals(m.path))
				return i;
			seen.append(m.path).append("; ");
		}
		throw new AssertionError(file + " not listed: " + seen);
	}

	/** Adds the file through the map list and shows it: the list's "show" entry, its result back to the main activity. */
	static MapInfo addAndShow(AFTrack main, File file) {
		ActivityController<ListsTabActivityFragment> lists = openMapList(main);
		MapInfo info = addFromList(lists, file);
		show(main, lists, file);
		return info;
	}

	static void show(AFTrack main, ActivityController<ListsTabActivityFragment> lists, File file) {
		OfflineMapListFragment list = (OfflineMapListFragment) lists.get().currentFragment;
		list.showSelectedMap(position(list, file));
		assertTrue(lists.get().isFinishing());
		// as Android delivers it: the main screen, stopped under the list, gets the result between its start and its resume
		StartApp.CONTROLLERS.get(main).pause().stop().restart();
		shadowOf(main).receiveResult(lists.get().getIntent(), Activity.RESULT_OK, shadowOf(lists.get()).getResultIntent());
		StartApp.CONTROLLERS.get(main).resume();
		ShadowLooper.idleMainLooper();
	}

	/** Draws the main map view until the colour shows at the screen point of lat/lon (tiles load in the background); saves a PNG. */
	static boolean drawnAround(AFTrack main, String name, double lat, double lon, int rgb) throws Exception {
		MapView view = MapFragmentBase.mapView;
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		boolean found = false;
		for (int i = 0; i < 100 && !found; i++) {
			frames(main, 1);
			Thread.sleep(20);
			b.eraseColor(0);
			view.draw(new Canvas(b));
			Point p = view.getProjection().coordsToPoint(lat, lon, view.zoom, AFTrack.mapFragment.getScreenSize(), null);
			found = p.x > 2 && p.y > 2 && p.x < b.getWidth() - 2 && p.y < b.getHeight() - 2
					&& TestMaps.near(b.getPixel(p.x, p.y), rgb) && TestMaps.near(b.getPixel(p.x + 2, p.y + 2), rgb);
		}
		StartApp.saveScreen(main.getWindow().getDecorView(), name);
		return found;
	}

	static Bitmap drawMapView(AFTrack main, String name) throws Exception {
		frames(main, 2);
		MapView view = MapFragmentBase.mapView;
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		StartApp.saveScreen(main.getWindow().getDecorView(), name);
		return b;
	}

	static void writePng(File file, int w, int h, int rgb) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff000000 | rgb);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
