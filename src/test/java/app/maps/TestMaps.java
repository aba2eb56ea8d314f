package app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.media.session.AppDatabase;

import app.map2.TileLoader;
import app.overlay2.CompassOverlay;
import app.overlay2.OverlayBase;
import app.paths.AppPaths;
import app.track.MapManager;
import app.track.TrackDatabase;
import app.tilecache.Tile;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.StartApp;
import de.dortetia.aftrack.display.MapFragmentBase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test data: writes a tiny vector map in the mapsforge binary map-file format (version 3, one
 * sub-file at base zoom 14 holding one tile, ways only), as the map writer would, and a small S-57 cell; renders and
 * checks tiles.
 */
final class TestMaps {

	static final File OUT = new File("target/maps");

	static final int BASE_ZOOM = 14;

	/** The app's folders and map database as the app sets them up, an empty map list and no renderer, storage mounted. */
	static Context init() {
		ShadowLog.stream = System.out;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context ctx = RuntimeEnvironment.getApplication();
		AppPaths.prepareDirectories();
		TrackDatabase.instance = null; // the app's database of this test's data folder, not the one of an earlier test
		MapManager.database = new AppDatabase(ctx);
		MapManager.unloadMaps(); // the renderer of an earlier test's map view, with its layers and tile threads
		MapManager.maps.clear();
		MapManager.overlayMaps.clear();
		MapManager.currentMap = null;
		MapManager.mapSets.clear(); // online sources come only from the maps.xml a test writes
		OUT.mkdirs();
		return ctx;
	}

	/** One way: tag ids into wayTags, a name (or null) and its nodes as lat,lon pairs in degrees. */
	static final class Way {
		final int[] tags;
		final String name;
		final double[] latLon;

		Way(int[] tags, String name, double... latLon) {
			this.tags = tags;
			this.name = name;
			this.latLon = latLon;
		}
	}

	/**
	 * A small S-57 base cell (ISO/IEC 8211) around lat/lon, as a producer writes it: a coastline (edge between two
	 * connected nodes), a depth area 5-10 m (one closed edge), a red lateral buoy "Kiel 1" and an obstruction of
	 * category 6, foul ground (isolated nodes).
	 */
	static void writeS57(File file, double lat, double lon) throws IOException {
		writeS57(file, lat, lon, "0");
	}

	/** With an update number other than 0, the update file (.001) of that cell: a second red buoy "Kiel 2" at lat/lon, on a node new in the update. */
	static void writeS57(File file, double lat, double lon, String update) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String[][] defs = {{"DSID", "DSNM!UPDN!COMT", "(A,A,A)"}, {"DSPM", "CSCL!DUNI!COMF!SOMF", "(b14,b11,b14,b14)"},
				{"VRID", "RCNM!RCID", "(b11,b14)"}, {"SG2D", "*YCOO!XCOO", "(b24,b24)"},
				{"VRPT", "*NAME!ORNT!USAG!TOPI!MASK", "(B(40),b11,b11,b11,b11)"}, {"FRID", "RCNM!RCID!PRIM!GRUP!OBJL", "(b11,b14,b11,b11,b12)"},
				{"ATTF", "*ATTL!ATVL", "(b12,A)"}, {"FSPT", "*NAME!ORNT!USAG!MASK", "(B(40),b11,b11,b11)"}};
		Object[] ddr = new Object[defs.length * 2];
		for (int i = 0; i < defs.length; i++) {
			ddr[2 * i] = defs[i][0];
			ddr[2 * i + 1] = ("1600;&   " + defs[i][0] + "\u001f" + defs[i][1] + "\u001f" + defs[i][2] + "\u001e").getBytes(StandardCharsets.ISO_8859_1);
		}
		record(out, true, ddr);
		record(out, false, "DSID", f(text("DE521000"), text(update), text("test cell")));
		if (!update.equals("0")) {
			record(out, false, "VRID", f(le(110, 1), le(7, 4)), "SG2D", points(lat, lon));
			record(out, false, "FRID", f(le(100, 1), le(23, 4), le(1, 1), le(2, 1), le(17, 2)),
					"ATTF", f(le(4, 2), text("2"), le(75, 2), text("3"), le(116, 2), text("Kiel 2")), "FSPT", f(name(110, 7), le(255, 1), le(255, 1), le(255, 1)));
			java.nio.file.Files.write(file.toPath(), out.toByteArray());
			return;
		}
		record(out, false, "DSPM", f(le(22000, 4), le(1, 1), le(10000000, 4), le(10, 4)));
		record(out, false, "VRID", f(le(110, 1), le(1, 4)), "SG2D", points(lat, lon));
		record(out, false, "VRID", f(le(120, 1), le(2, 4)), "SG2D", points(lat + 0.008, lon - 0.012));
		record(out, false, "VRID", f(le(120, 1), le(3, 4)), "SG2D", points(lat + 0.008, lon + 0.012));
		record(out, false, "VRID", f(le(130, 1), le(4, 4)), "VRPT", f(name(120, 2), le(255, 1), le(255, 1), le(1, 1), le(255, 1),
				name(120, 3), le(255, 1), le(255, 1), le(2, 1), le(255, 1)), "SG2D", points(lat + 0.009, lon - 0.004, lat + 0.007, lon + 0.004));
		record(out, false, "VRID", f(le(120, 1), le(6, 4)), "SG2D", points(lat - 0.006, lon - 0.010));
		record(out, false, "VRID", f(le(130, 1), le(5, 4)), "VRPT", f(name(120, 6), le(255, 1), le(255, 1), le(1, 1), le(255, 1),
				name(120, 6), le(255, 1), le(255, 1), le(2, 1), le(255, 1)),
				"SG2D", points(lat + 0.004, lon - 0.010, lat + 0.004, lon + 0.010, lat - 0.006, lon + 0.010));
		record(out, false, "VRID", f(le(110, 1), le(8, 4)), "SG2D", points(lat + 0.002, lon - 0.002));
		record(out, false, "FRID", f(le(100, 1), le(20, 4), le(2, 1), le(1, 1), le(30, 2)), "FSPT", f(name(130, 4), le(1, 1), le(255, 1), le(255, 1)));
		record(out, false, "FRID", f(le(100, 1), le(21, 4), le(3, 1), le(1, 1), le(42, 2)), "ATTF", f(le(87, 2), text("5"), le(88, 2), text("10")),
				"FSPT", f(name(130, 5), le(1, 1), le(1, 1), le(255, 1)));
		record(out, false, "FRID", f(le(100, 1), le(22, 4), le(1, 1), le(2, 1), le(17, 2)),
				"ATTF", f(le(4, 2), text("2"), le(75, 2), text("3"), le(116, 2), text("Kiel 1")), "FSPT", f(name(110, 1), le(255, 1), le(255, 1), le(255, 1)));
		record(out, false, "FRID", f(le(100, 1), le(24, 4), le(1, 1), le(2, 1), le(86, 2)), "ATTF", f(le(42, 2), text("6")), // obstruction: foul ground
				"FSPT", f(name(110, 8), le(255, 1), le(255, 1), le(255, 1)));
		try (FileOutputStream o = new FileOutputStream(file)) {
			out.writeTo(o);
		}
	}

	/** Leader, directory (tag, 3-digit length, 4-digit position) and field area of one record. */
	static void record(ByteArrayOutputStream out, boolean ddr, Object... tagsAndFields) throws IOException {
		ByteArrayOutputStream dir = new ByteArrayOutputStream(), area = new ByteArrayOutputStream();
		for (int i = 0; i < tagsAndFields.length; i += 2) {
			byte[] field = (byte[]) tagsAndFields[i + 1];
			dir.write(String.format("%s%03d%04d", tagsAndFields[i], field.length, area.size()).getBytes(StandardCharsets.ISO_8859_1));
			area.write(field);
		}
		dir.write(0x1e);
		int base = 24 + dir.size();
		out.write(String.format("%05d%s%05d%s3404", base + area.size(), ddr ? "3LE1 09" : " D     ", base, ddr ? " ! " : "   ")
				.getBytes(StandardCharsets.ISO_8859_1));
		dir.writeTo(out);
		area.writeTo(out);
	}

	static byte[] f(byte[]... parts) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts)
			b.write(p);
		b.write(0x1e);
		return b.toByteArray();
	}

	static byte[] le(long v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (v >> (8 * i));
		return b;
	}

	static byte[] text(String s) {
		return (s + "\u001f").getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] name(int rcnm, int rcid) {
		byte[] b = new byte[5];
		b[0] = (byte) rcnm;
		System.arraycopy(le(rcid, 4), 0, b, 1, 4);
		return b;
	}

	static byte[] points(double... latLon) throws IOException {
		byte[][] parts = new byte[latLon.length][];
		for (int i = 0; i < latLon.length; i++)
			parts[i] = le(Math.round(latLon[i] * 1e7), 4);
		return f(parts);
	}

	static int tileX(double lon, int zoom) {
		return (int) Math.floor((lon + 180) / 360 * (1 << zoom));
	}

	static int tileY(double lat, int zoom) {
		double s = Math.sin(Math.toRadians(lat));
		return (int) Math.floor((0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * (1 << zoom));
	}

	static double tileLon(int x, int zoom) {
		return x * 360.0 / (1 << zoom) - 180;
	}

	static double tileLat(int y, int zoom) {
		double n = Math.PI - 2 * Math.PI * y / (1 << zoom);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	/** Writes the map; its bounding box is the base-zoom tile holding (lat, lon), shrunk a little. */
	static void writeMap(File file, double lat, double lon, String[] wayTags, Way... ways) throws IOException {
		int tx = tileX(lon, BASE_ZOOM), ty = tileY(lat, BASE_ZOOM);
		double north = tileLat(ty, BASE_ZOOM), south = tileLat(ty + 1, BASE_ZOOM);
		double west = tileLon(tx, BASE_ZOOM), east = tileLon(tx + 1, BASE_ZOOM);
		int topE6 = (int) (north * 1e6), leftE6 = (int) (west * 1e6);
		int minZoom = 10, maxZoom = 20;

		ByteArrayOutputStream tile = new ByteArrayOutputStream();
		for (int z = minZoom; z <= maxZoom; z++) {
			unsigned(tile, 0);
			unsigned(tile, z == minZoom ? ways.length : 0);
		}
		unsigned(tile, 0); // no POIs before the first way
		for (Way way : ways) {
			ByteArrayOutputStream w = new ByteArrayOutputStream();
			w.write(0xff);
			w.write(0xff); // relevant for all 16 sub tiles
			w.write((5 << 4) | way.tags.length); // layer 0
			for (int t : way.tags)
				unsigned(w, t);
			w.write(way.name != null ? 0x80 : 0);
			if (way.name != null)
				string(w, way.name);
			unsigned(w, 1); // one coordinate block
			unsigned(w, way.latLon.length / 2);
			int prevLat = topE6, prevLon = leftE6;
			for (int i = 0; i < way.latLon.length; i += 2) {
				int la = (int) Math.round(way.latLon[i] * 1e6), lo = (int) Math.round(way.latLon[i + 1] * 1e6);
				signed(w, la - prevLat);
				signed(w, lo - prevLon);
				prevLat = la;
				prevLon = lo;
			}
			unsigned(tile, w.size());
			w.writeTo(tile);
		}

		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(rest);
		h.writeInt(3); // file version
		int fileSizeAt = h.size();
		h.writeLong(0); // file size, set below
		h.writeLong(System.currentTimeMillis());
		h.writeInt((int) ((south + 0.0005) * 1e6));
		h.writeInt((int) ((west + 0.0005) * 1e6));
		h.writeInt((int) ((north - 0.0005) * 1e6));
		h.writeInt((int) ((east - 0.0005) * 1e6));
		h.writeShort(256);
		string(h, "Mercator");
		h.writeByte(0x40 | 0x20 | 0x10); // start position, start zoom, languages
		h.writeInt((int) (lat * 1e6));
		h.writeInt((int) (lon * 1e6));
		h.writeByte(15);
		string(h, "en,de");
		h.writeShort(0); // POI tags
		h.writeShort(wayTags.length);
		for (String t : wayTags)
			string(h, t);
		h.writeByte(1); // one zoom interval
		h.writeByte(BASE_ZOOM);
		h.writeByte(minZoom);
		h.writeByte(maxZoom);
		int headerEnd = 20 + 4 + h.size() + 16;
		h.writeLong(headerEnd); // sub-file start
		h.writeLong(5 + tile.size()); // sub-file size: index of one entry + tile
		byte[] header = rest.toByteArray();
		long fileSize = headerEnd + 5 + tile.size();
		for (int i = 0; i < 8; i++)
			header[fileSizeAt + i] = (byte) (fileSize >>> (56 - 8 * i));

		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
			out.writeInt(header.length);
			out.write(header);
			out.write(new byte[] {0, 0, 0, 0, 5}); // tile index: the tile starts after the index
			tile.writeTo(out);
		}
	}

	static void unsigned(java.io.OutputStream out, int v) throws IOException {
		while ((v & ~0x7f) != 0) {
			out.write((v & 0x7f) | 0x80);
			v >>>= 7;
		}
		out.write(v);
	}

	static void signed(java.io.OutputStream out, int v) throws IOException {
		int sign = v < 0 ? 0x40 : 0;
		int a = Math.abs(v);
		while (a > 0x3f) {
			out.write((a & 0x7f) | 0x80);
			a >>>= 7;
		}
		out.write(a | sign);
	}

	static void string(java.io.OutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		unsigned(out, b.length);
		out.write(b);
	}

	/** An MBTiles file (metadata 1.0, bounds around lat/lon) with three tiles in column x at zoom z: TMS row tms red, its neighbours green. */
	static void writeMbtiles(File mb, double lat, double lon, int z, int x, int tms) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mb, null);
		db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
		db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
		String[][] meta = {{"name", "Harbour"}, {"type", "baselayer"}, {"version", "1.0"}, {"description", "test"},
				{"format", "png"}, {"bounds", (lon - 0.05) + "," + (lat - 0.03) + "," + (lon + 0.05) + "," + (lat + 0.03)}};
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
			v.put("tile_data", png(row == tms ? ChartsTest.RED : ChartsTest.GREEN));
			db.insert("tiles", null, v);
		}
		db.close();
	}

	static byte[] png(int rgb) {
		Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff000000 | rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static Bitmap render(TileLoader layer, double lat, double lon, int zoom) {
		int x = tileX(lon, zoom), y = tileY(lat, zoom);
		String key = zoom + "/" + x + "/" + y;
		Bitmap b = layer.getTileBitmap(new Tile(key, key, null, zoom, x, y, false), 1.0);
		assertNotNull("tile rendered", b);
		return b;
	}

	static int count(Bitmap b, int rgb) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (near(b.getPixel(x, y), rgb))
					n++;
		return n;
	}

	static boolean near(int argb, int rgb) {
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs(((argb >> shift) & 0xff) - ((rgb >> shift) & 0xff)) > 24)
				return false;
		return true;
	}

	static void save(Bitmap b, String name) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
	/** A file picked through the system's document picker: a documents provider's content Uri that serves it. */
	static Uri picked(File file) {
		Picked.file = file;
		Robolectric.setupContentProvider(Picked.class, "com.android.providers.downloads.documents");
		return DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:7");
	}

	/** The picker's provider side: name, type and size of the picked file, and its content. */
	public static final class Picked extends ContentProvider {
		static File file;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String[] cols = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
			MatrixCursor c = new MatrixCursor(cols);
			Object[] row = new Object[cols.length];
			for (int i = 0; i < cols.length; i++)
				row[i] = cols[i].equals(OpenableColumns.DISPLAY_NAME) ? file.getName() : cols[i].equals(OpenableColumns.SIZE)
						? (Object) file.length() : cols[i].equals(DocumentsContract.Document.COLUMN_MIME_TYPE) ? getType(uri) : null;
			c.addRow(row);
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "application/octet-stream";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** What a user leaves behind: the last map centre and zoom, which the next start (a new process) shows. */
	static void lastView(Context ctx, double lat, double lon, int zoom) {
		android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("lastlatd", String.valueOf(lat))
				.putString("lastlond", String.valueOf(lon)).putInt("zoomlevel", zoom).commit();
		// what an earlier test's map view left in the process: its centre and zoom, the map renderers, a tool panel
		de.dortetia.aftrack.display.views.MapView.savedZoom = -1;
		MapManager.unloadMaps();
		de.dortetia.aftrack.display.MapFragmentBase.toolMode = 0;
		de.dortetia.aftrack.display.MapFragmentBase.mapContainer = null;
	}

	/**
	 * Draws the activity's window at 50 ms steps until the pixels of the view's area show what is asked (at most 20 s); saves
	 * the window as png and returns the area's pixels.
	 */
	static int[] awaitWindow(android.app.Activity a, android.view.View area, String png, String what, java.util.function.Predicate<int[]> shown)
			throws Exception {
		android.view.View decor = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		int[] at = new int[2];
		int[] pixels = new int[area.getWidth() * area.getHeight()];
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			b.eraseColor(0);
			decor.draw(new android.graphics.Canvas(b));
			area.getLocationInWindow(at);
			b.getPixels(pixels, 0, area.getWidth(), at[0], at[1], area.getWidth(), area.getHeight());
			if (shown.test(pixels)) {
				save(b, png);
				return pixels;
			}
			if (System.currentTimeMillis() > end) {
				save(b, "timed-out.png");
				org.junit.Assert.fail("timed out waiting for " + what + " (window in timed-out.png)");
			}
			Thread.sleep(50);
		}
	}

	/** How many of the pixels are near the colour. */
	static int count(int[] pixels, int rgb) {
		int n = 0;
		for (int p : pixels)
			if (near(p, rgb))
				n++;
		return n;
	}

	/** A fix at 54.323, 10.135 (where the test maps lie) from the GPS chip's NMEA, which the app reads in GPS mode 2. */
	static void fix() {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
				.simulateNmeaMessage("$GPGGA,123520,5419.380,N,01008.100,E,1,08,0.9,45.0,M,46.9,M,,*74", System.currentTimeMillis());
		ShadowLooper.idleMainLooper();
	}

	/** The boat marker is drawn where the map shown puts the own position: the layers draw at the map's zoom. */
	static void assertBoatAtMapZoom(Activity main, double lat, double lon) {
		StartApp.frames(main, 1);
		CompassOverlay boat = null;
		for (OverlayBase o : AFTrack.mapFragment.layerViews)
			if (o instanceof CompassOverlay) boat = (CompassOverlay) o;
		assertEquals("the boat at its place on the map", MapFragmentBase.getProjection().coordsToPoint(lat, lon,
				MapFragmentBase.getTileZoom(), AFTrack.mapFragment.getScreenSize(), null), boat.pointerPos);
	}

	/** A height file as the DEM folder holds them (SRTM .hgt, big-endian metres, here 121 x 121 samples): hills 2000 m high, 6 samples apart. */
	static void writeHgt(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(new FileOutputStream(file)))) {
			for (int row = 0; row < 121; row++)
				for (int col = 0; col < 121; col++)
					out.writeShort((int) (1000 + 1000 * Math.sin(row * Math.PI / 3) * Math.sin(col * Math.PI / 3)));
		}
	}
}
