package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import androidx.preference.PreferenceManager;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.files.FileUtils;
import app.log.GeoFormat;
import app.log.PlusCode;
import app.paths.AppPaths;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

/** Rules of the shared classes that the jobs rest on: directory layout, coordinates, units, tiles. */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

	final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void directoryLayout() {
		try {
			AppPaths.scopedStorage = true;
			AppPaths.prepareDirectories();
			assertEquals(ctx.getExternalFilesDir(null).getAbsolutePath() + "/", AppPaths.dataDir);
			assertEquals(AppPaths.dataDir + "aftrack.db", AppPaths.newDbPath);
			for (String dir : new String[] {AppPaths.mapDir, AppPaths.exportDir, AppPaths.cacheDir, AppPaths.themeDir, AppPaths.profilesDir}) {
				assertTrue(dir, dir.startsWith(AppPaths.dataDir) && dir.endsWith("/") && new File(dir).isDirectory());
			}
			assertTrue(AppPaths.boatProfile.startsWith(AppPaths.profilesDir));

			// before scoped storage: AFTrack/ on the shared storage, where older versions left their data
			AppPaths.scopedStorage = false;
			AppPaths.prepareDirectories();
			assertEquals(AppPaths.DATA_DIRECTORY, AppPaths.dataDir);
			assertTrue(AppPaths.dataDir.endsWith("/AFTrack/"));
			assertEquals(AppPaths.oldDbPath, AppPaths.newDbPath);
			assertTrue(new File(AppPaths.dataDir, ".nomedia").isFile());
		} finally {
			AppPaths.scopedStorage = true;
			AppPaths.prepareDirectories();
		}
		// the chart extensions are appended to the map filter, which the pickers split at spaces
		String[] filter = (AppPaths.mapExtensions + AppPaths.s57Extensions).split(" ");
		assertTrue(Arrays.asList(filter).containsAll(Arrays.asList(".map", ".mbtiles", ".000", ".031")));
		assertFalse(Arrays.asList(filter).contains(""));
		assertTrue(Arrays.asList(AppPaths.mapImportExtensions.split(" ")).contains(".zip"));
	}

	@Test
	public void coordinateEntryAndDisplayFormats() {
		assertEquals(54.5, TileMath.parseCoordinate(0, "54.5"), 1e-9);
		assertEquals(54.5, TileMath.parseCoordinate(0, "54,5"), 1e-9);
		assertEquals(54.5, TileMath.parseCoordinate(0, "54 30"), 1e-9);
		assertEquals(54.51, TileMath.parseCoordinate(0, "54 30 36"), 1e-9);
		assertEquals(-33.87, TileMath.parseCoordinate(0, "33 52.2 S"), 1e-9);
		assertEquals(-33.87, TileMath.parseCoordinate(0, "-33 52.2"), 1e-9);
		assertEquals(-10.5, TileMath.parseCoordinate(1, "10° 30' W"), 1e-9);
		assertEquals(179.5, TileMath.parseCoordinate(1, "179.5"), 1e-9);
		for (String[] bad : new String[][] {{"0", ""}, {"0", "91"}, {"1", "180.5"}, {"0", "1 2 3 4"}, {"0", "abc"}, {"0", "12..5"}}) {
			try {
				TileMath.parseCoordinate(Integer.parseInt(bad[0]), bad[1]);
				fail("accepted " + bad[1]);
			} catch (NumberFormatException expected) {
			}
		}
		// each entry format reads back what it writes
		double lat = -33.856812, lon = 151.215281;
		for (int format = 0; format <= 2; format++) {
			String[] text = TileMath.formatCoordinates(lat, lon, format, false);
			assertEquals(text[0], lat, TileMath.parseCoordinate(0, text[0]), 1e-5);
			assertEquals(text[1], lon, TileMath.parseCoordinate(1, text[1]), 1e-5);
		}
		assertArrayEquals(new String[] {"-33 51 24.52", "151 12 55.01"}, TileMath.formatCoordinates(lat, lon, 2, false));
		// the display texts (hemisphere letter behind) are read by the entry too
		Location loc = new Location("");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		for (int format = 0; format <= 2; format++) {
			String[] text = GeoFormat.formatLocation(loc, format);
			assertEquals(text[0], lat, TileMath.parseCoordinate(0, text[0]), 1e-5);
			assertEquals(text[1], lon, TileMath.parseCoordinate(1, text[1]), 1e-5);
		}
		assertEquals("33 51.409 S", GeoFormat.formatLocation(loc, 1)[0]);
	}

	@Test
	public void plusCodes() {
		LatLong zurich = new PlusCode("8fvc9g8f+6x").getLatLng();
		assertEquals(47.3655625, zurich.latitude, 1e-9);
		assertEquals(8.5249375, zurich.longitude, 1e-9);
		LatLong padded = new PlusCode("8FVC0000+").getLatLng();
		assertEquals(47.5, padded.latitude, 1e-9);
		assertEquals(8.5, padded.longitude, 1e-9);
		LatLong grid = new PlusCode("6PH57VP3+PR6").getLatLng();
		assertEquals(1.2867875, grid.latitude, 1e-9);
		assertEquals(103.854515625, grid.longitude, 1e-9);
		// short codes need a reference place; bad padding, letters, range and a lone refinement digit are refused
		for (String bad : new String[] {"9G8F+6X", "8FVC9G8F6X", "8FV00000+", "8FVC0000+6X", "8FVC9G8F+6", "8FVC9GBF+6X", "XFVC9G8F+6X", "8FVC9G8F+6X+"}) {
			try {
				new PlusCode(bad);
				fail("accepted " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void utmMgrsAndBritishGrid() {
		// reference values from the Krueger series (mm exact); the app's series stays within a metre
		double[][] cases = {{54.3, 10.1, 571583.67, 6017458.70}, {48.8583, 2.2945, 448251.90, 5411943.79}, {-33.8568, 151.2153, 334900.57, 6252288.75}};
		String[] zones = {"32U", "31U", "56H"};
		for (int i = 0; i < cases.length; i++) {
			Bundle utm = GeoFormat.latLonToUtm(cases[i][0], cases[i][1]);
			assertEquals(zones[i], utm.getString("UTM_ZONE"));
			assertEquals(cases[i][2], utm.getDoubleArray("UTM_VALUES")[1], 1.0);
			assertEquals(cases[i][3], utm.getDoubleArray("UTM_VALUES")[0], 1.0);
		}
		// grid references typed in the position entry: MGRS and the British grid (spaced or compact)
		PointF eiffel = GeoFormat.parseGridReference("31U DQ 48251 11943");
		assertEquals(48.8583, eiffel.y, 0.001);
		assertEquals(2.2945, eiffel.x, 0.001);
		double[] spaced = GeoFormat.parseOsgbGridReference("TG 51409 13177");
		double[] compact = GeoFormat.parseOsgbGridReference("TG5140913177");
		assertArrayEquals(spaced, compact, 1e-9);
		assertEquals(52.658, spaced[0], 0.002);
		assertEquals(1.716, spaced[1], 0.002);
		// Norway's widened zone 32 and the polar band
		assertEquals(32, GeoFormat.latLonToUtm(60.0, 4.0).getInt("UTM_ZONE_INT"));
		assertEquals('X', GeoFormat.latitudeBand(84.0));
		assertEquals('Z', GeoFormat.latitudeBand(-80.5));
	}

	@Test
	public void unitsOfTheSettingsLists() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// each stored list value gives the index of the list entry (the GPS page shows it, the labels are looked up by it)
		Object[][] lists = {{"speedformat", R.array.entryvalues_list_speedformat}, {"distformat", R.array.entryvalues_list_distformat},
				{"areaformat", R.array.entryvalues_list_areaformat}, {"altmeasure", R.array.entryvalues_list_altmeasure},
				{"depthmeasure", R.array.entryvalues_list_depthmeasure}, {"locformat", R.array.entryvalues_list_locformat}};
		for (Object[] list : lists) {
			String[] values = ctx.getResources().getStringArray((Integer) list[1]);
			for (int i = 0; i < values.length; i++) {
				prefs.edit().putString((String) list[0], values[i]).commit();
				int index;
				switch ((String) list[0]) {
					case "speedformat": index = GPSPrefs.getSpeedFormat(ctx); break;
					case "distformat": index = GPSPrefs.getDistFormat(ctx); break;
					case "areaformat": index = GPSPrefs.getAreaFormat(ctx); break;
					case "altmeasure": index = GPSPrefs.getAltMeasure(ctx); break;
					case "depthmeasure": index = GPSPrefs.getDepthMeasure(ctx); break;
					default: index = GPSPrefs.getLocFormat(ctx); break;
				}
				assertEquals(list[0] + "=" + values[i], i, index);
			}
		}
		// speeds come in m/s: 10 m/s = 19.44 kn = 22.37 mph = 36 km/h = 1:40 min/km = 2:41 min/mi
		double[] expected = {19.438, 22.369, 36.0, 10.0, 1.6667, 2.6822};
		for (int unit = 0; unit < expected.length; unit++)
			assertEquals("unit " + unit, expected[unit], GeoFormat.speedInUnit(10.0, unit), expected[unit] * 0.003);
		assertEquals("19.4", GeoFormat.formatSpeedNumber(-10.0, 0).replace(',', '.'));
		assertEquals(10.0, GeoFormat.knotsToMs(GeoFormat.msToKnots(10.0)), 1e-9);
		assertEquals(0, GeoFormat.toBeaufortScale(0.29), 0);
		assertEquals(1, GeoFormat.toBeaufortScale(0.3), 0);
		assertEquals(7, GeoFormat.toBeaufortScale(17.1), 0);
		assertEquals(12, GeoFormat.toBeaufortScale(32.7), 0);
		assertEquals(20.0, GeoFormat.angleDifference(350.0, 10.0), 1e-9);
		assertEquals(-20.0, GeoFormat.angleDifference(10.0, 350.0), 1e-9);
	}

	@Test
	public void tilesDistancesAndBearings() {
		// Kiel at zoom 12: column 2162, row 1309 (its top edge lies north of the point, the next row's south)
		assertEquals(2162, TileMath.toTileX(10.1, 12));
		assertEquals(1309, TileMath.toTileY(54.3, 12));
		assertTrue(TileMath.tileToLat(1309, 12) > 54.3 && TileMath.tileToLat(1310, 12) < 54.3);
		assertEquals(10.1, TileMath.tileToLon(2162, 12) + TileMath.toPixelX(10.1, 12, 256) / 256.0 * 360.0 / 4096, 0.002);
		assertEquals(1312, TileMath.latToTileYYandex(54.3, 12));
		// rows outside the Mercator square are clamped to the map
		assertEquals(0, TileMath.toTileY(89.9, 3));
		assertEquals(7, TileMath.toTileY(-89.9, 3));
		assertEquals(7, TileMath.toTileX(180.0, 3));
		long size = TileMath.getMapSize((byte) 10, 256);
		assertEquals(262144L, size);
		assertEquals(54.3, TileMath.pixelToY(TileMath.yToPixel(54.3, size), size), 1e-9);
		assertEquals(-71.25, TileMath.pixelToX(TileMath.xToPixel(-71.25, size), size), 1e-9);
		for (double lat : new double[] {-60.5, 0.1, 47.3, 84.9})
			assertEquals(FileUtils.latToTileY(lat, 14), TileMath.toTileY(lat, 14));

		// one degree of latitude is 111.2 km due north; a point set off 10 km east is found there again
		PointF rb = FileUtils.rangeBearing(54.0, 10.0, 55.0, 10.0, null);
		assertEquals(111195, rb.x, 100);
		assertEquals(0.0, rb.y, 1e-3);
		PointF p = FileUtils.destinationPoint(54.0, 10.0, 90.0, 10000.0, null);
		rb = FileUtils.rangeBearing(54.0, 10.0, p.y, p.x, null);
		assertEquals(10000.0, rb.x, 5.0);
		assertEquals(90.0, rb.y, 0.1);
		p = FileUtils.destinationPoint(0.0, 179.99, 90.0, 10000.0, null);
		assertTrue("wraps at the date line", p.x < -179.9);
	}
}
