package app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import app.handlers.TaskHandler;
import app.map2.MapView2;
import app.map2.TileLoader;
import app.paths.AppPaths;
import app.track.MapInfo;
import app.track.MapManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mb, null);
		db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
		db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
		String[][] meta = {{"name", "Harbour"}, {"type", "baselayer"}, {"version", "1.0"}, {"description", "test"},
				{"format", "png"}, {"bounds", (LON - 0.05) + "," + (LAT - 0.03) + "," + (LON + 0.05) + "," + (LAT + 0.03)}};
		for (String[] m : meta) {
			ContentValues v = new ContentValues();
			v.put("name", m[0]);
			v.put("value", m[1]);
			db.insert("metadata", null, v);
		}
		for (int row = tms - 1; row <= tms + 1; row++) {
			ContentValues v = new ContentValues();
			v.put("zoom_level", z);
			v.put("tile_column", x);
			v.put("tile_row", row);
			v.put("tile_data", png(row == tms ? RED : GREEN));
			db.insert("tiles", null, v);
		}
		db.close();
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
				out.write(png(row == tms ? RED : GREEN));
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

	static byte[] png(int rgb) {
		Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff000000 | rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
