package app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.RelativeLayout;

import app.handlers.TaskHandler;
import app.map2.MapView2;
import app.map2.TileLoader;
import app.map5.CalibrationOverlay;
import app.paths.AppPaths;
import app.track.MapInfo;
import app.track.MapManager;
import app.ui2.NormalMapFragment;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.map.direct.DirectMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.mapsforge.core.model.Tag;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Jobs M5-M7: raster tile archives, calibrated raster charts, S-57 charts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsTest {

	static final double LAT = 54.323, LON = 10.135;
	static final int RED = 0xd02020, GREEN = 0x20a020;

	Context ctx;

	@Before
	public void setUp() {
		ctx = TestMaps.init();
	}

	/** M5: an MBTiles file and a zip of TMS tiles in the maps folder each serve their tile at the right place. */
	@Test
	public void mbtilesAndZipArchivesShowTheirTiles() throws Exception {
		int z = 13, x = TestMaps.tileX(LON, z), y = TestMaps.tileY(LAT, z), tms = (1 << z) - 1 - y;

		File mb = new File(AppPaths.mapDir, "harbour.mbtiles");
		TestMaps.writeMbtiles(mb, LAT, LON, z, x, tms);
		assertTrue(MapManager.addFile(mb.getPath()));
		MapInfo info = MapManager.currentMap;
		assertEquals(mb.getPath(), info.path);
		assertEquals(z, info.maxZoom);

		MapView2 host = new MapView2(ctx, false, new TaskHandler(24, null));
		host.updateLayers((int) (LAT * 1e6), (int) (LON * 1e6), z, true);
		TileLoader layer = host.firstLayer();
		assertNotNull(layer.mbTilesSource);
		Bitmap tile = TestMaps.render(layer, LAT, LON, z);
		TestMaps.save(tile, "m5-mbtiles.png");
		assertTrue("the tile of the row flipped from the south", TestMaps.count(tile, RED) > 60000);
		host.shutdown();

		File zip = new File(AppPaths.mapDir, "sound.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("sound/tilemapresource.xml"));
			out.write(("<TileMap version=\"1.0.0\">\n<BoundingBox minx=\"" + (LAT - 0.03) + "\" miny=\"" + (LON - 0.05)
					+ "\" maxx=\"" + (LAT + 0.03) + "\" maxy=\"" + (LON + 0.05) + "\"/>\n<TileSets profile=\"mercator\">\n"
					+ "<TileSet href=\"" + z + "\" units-per-pixel=\"19.109\" order=\"" + z + "\"/>\n</TileSets>\n</TileMap>\n")
					.getBytes("UTF-8"));
			for (int row = tms - 1; row <= tms + 1; row++) {
				out.putNextEntry(new ZipEntry("sound/" + z + "/" + x + "/" + row + ".png"));
				out.write(TestMaps.png(row == tms ? RED : GREEN));
			}
		}
		MapManager.maps.clear();
		assertTrue(MapManager.addFile(zip.getPath()));
		host = new MapView2(ctx, false, new TaskHandler(24, null));
		host.updateLayers((int) (LAT * 1e6), (int) (LON * 1e6), z, true);
		layer = host.firstLayer();
		assertNotNull(layer.fileSource);
		tile = TestMaps.render(layer, LAT, LON, z);
		TestMaps.save(tile, "m5-zip.png");
		assertTrue(TestMaps.count(tile, RED) > 60000);
		host.shutdown();
	}

	/**
	 * M6: a PNG with a .cal file beside it is placed at its calibrated corners; a second, uncalibrated PNG gets two
	 * reference points through the calibration overlay (image point under the map centre, twice) and is placed too.
	 */
	@Test
	public void calibratedImagesArePlacedAtTheirCoordinates() throws Exception {
		double north = 54.40, west = 10.10, south = 54.30, east = 10.25;
		File png = new File(AppPaths.mapDir, "bay.png");
		writePng(png, 600, 400);
		try (FileWriter w = new FileWriter(new File(AppPaths.mapDir, "bay.cal"))) {
			w.write("c1_x = 7 = 0\nc1_y = 7 = 0\nc1_lat = 7 = " + north + "\nc1_lon = 7 = " + west + "\n"
					+ "c2_x = 7 = 600\nc2_y = 7 = 400\nc2_lat = 7 = " + south + "\nc2_lon = 7 = " + east + "\n");
		}
		assertTrue(MapManager.addFile(png.getPath()));
		MapInfo bay = MapManager.maps.get(0);
		assertEquals(2, bay.dataLevel);
		assertPlaced(bay, png, north, west, south, east, 600, 400);

		File plain = new File(AppPaths.mapDir, "marina.png");
		writePng(plain, 300, 200);
		assertTrue("an image without calibration is still listed", MapManager.addFile(plain.getPath()));
		MapInfo marina = MapManager.maps.get(1);
		assertEquals(0, marina.dataLevel);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout container = new RelativeLayout(activity);
		MapFragmentBase.mapView = new MapView(activity, null);
		MapFragmentBase.currentMapId = marina.id;
		MapFragmentBase.pendingMapName = plain.getPath();
		CalibrationOverlay overlay = new CalibrationOverlay(activity, new NormalMapFragment(), container);
		int[][] ref = {{30, 20}, {270, 180}};
		double[][] at = {{54.35, 10.60}, {54.31, 10.66}};
		for (int i = 0; i < 2; i++) {
			overlay.offsetX = ref[i][0];
			overlay.offsetY = ref[i][1];
			MapFragmentBase.mapView.setCenterDegrees(at[i][0], at[i][1]);
			container.findViewById(R.id.addpoint).performClick();
		}
		container.findViewById(R.id.addcalok).performClick();
		assertEquals(2, marina.dataLevel);
		MapManager.setCurrentMapId(marina.id);
		// lat/lon per pixel from the two reference points, extended to the image corners
		double dLat = (at[1][0] - at[0][0]) / (ref[1][1] - ref[0][1]), dLon = (at[1][1] - at[0][1]) / (ref[1][0] - ref[0][0]);
		assertPlaced(marina, plain, at[0][0] - ref[0][1] * dLat, at[0][1] - ref[0][0] * dLon,
				at[0][0] + (200 - ref[0][1]) * dLat, at[0][1] + (300 - ref[0][0]) * dLon, 300, 200);
	}

	/** Opens the image as the map screen does and checks where its corners and centre fall. */
	void assertPlaced(MapInfo info, File png, double north, double west, double south, double east, int w, int h) {
		MapManager.currentMap = info;
		DirectMap map = new DirectMap(ctx, null, 0);
		assertTrue(map.open(png.getPath()));
		Point nw = map.chart.e6ToScreen((int) (north * 1e6), (int) (west * 1e6), null);
		Point se = map.chart.e6ToScreen((int) (south * 1e6), (int) (east * 1e6), null);
		Point mid = map.chart.e6ToScreen((int) ((north + south) / 2 * 1e6), (int) ((west + east) / 2 * 1e6), null);
		assertEquals(0, nw.x, 2);
		assertEquals(0, nw.y, 2);
		assertEquals(w, se.x, 2);
		assertEquals(h, se.y, 2);
		assertEquals(w / 2, mid.x, 2);
		assertEquals(h / 2, mid.y, 3);
		assertTrue(info.isInside((int) ((north + south) / 2 * 1e6), (int) ((west + east) / 2 * 1e6), 12));
	}

	/** M7: an S-57 cell in the maps folder is read and listed; the chart layer gives its features with their S-52 symbols and draws it. */
	@Test
	public void s57CellIsReadListedAndDrawn() throws Exception {
		File cell = new File(AppPaths.mapDir, "DE521000.000");
		TestMaps.writeS57(cell, LAT, LON);
		assertTrue(MapManager.addFile(cell.getPath()));
		MapInfo info = MapManager.maps.get(0);
		assertTrue(info.isInside((int) (LAT * 1e6), (int) (LON * 1e6), 14));
		assertFalse(info.isInside((int) ((LAT + 0.1) * 1e6), (int) (LON * 1e6), 14));

		int z = 15;
		MapView2 host = new MapView2(ctx, false, new TaskHandler(24, null));
		host.updateLayers((int) (LAT * 1e6), (int) (LON * 1e6), z, true);
		TileLoader layer = host.firstLayer();
		assertNotNull(layer.overlaySource);
		host.updateLayers((int) (LAT * 1e6), (int) (LON * 1e6), z, false); // the map view's next frame: the chart loads its view
		host.applyTheme();
		org.mapsforge.core.model.Tile tile = new org.mapsforge.core.model.Tile(TestMaps.tileX(LON, z), TestMaps.tileY(LAT, z), (byte) z, 256);
		MapReadResult data = layer.overlaySource.layers.readMapData(tile);
		ArrayList<Tag> tags = new ArrayList<>();
		for (Way w : data.ways)
			tags.addAll(w.tags);
		for (PointOfInterest p : data.pointOfInterests)
			tags.addAll(p.tags);
		assertTrue(tags.toString(), tags.contains(new Tag("COALNE", "*")));
		assertTrue("depth class of 5-10 m: medium", tags.contains(new Tag("DEPARE", "DEPMD")));
		assertTrue("red can buoy symbol", tags.contains(new Tag("BOYLAT", "BOYCAN60")));
		assertTrue(tags.contains(new Tag("name", "Kiel 1")));
		Bitmap drawn = TestMaps.render(layer, LAT, LON, z);
		TestMaps.save(drawn, "m7-s57.png");
		host.shutdown();
	}

	static void writePng(File file, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff000000 | GREEN);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
