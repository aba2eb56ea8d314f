package de.dortetia.aftrack.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.media.session.j_2;
import app.overlay.ipc.OverlayOpStub;
import app.overlay2.LayerState;
import app.paths.AppPaths;
import app.track.RouteManager;
import app.track.TrackStatistics;
import app.track.TrackDatabase;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.ui.ServiceConnectionHolder;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.StartApp;
import de.dortetia.aftrack.display.MapFragmentBase;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import mapplugin2.MapOpStub;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs P1-P4 and M10: plugins, the intent API and the content provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PluginsProviderTest {

	static final String PICK = "aftrack.intent.action.PICK_PLUGIN";

	static final String BASE = "content://org.example.trackapp.lite/";

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppPaths.prepareDirectories();
		// the app's statics outlive one test in the same class loader
		TrackDatabase.instance = null;
		WaypointManager.database = null;
	}

	/** P3: another app reads the app's tracks and waypoints through the provider and adds a waypoint. */
	@Test
	public void providerQueryAndInsert() throws Exception {
		j_2 db = new j_2(app);
		TrackStatistics track = new TrackStatistics();
		track.trackName = "Morning sail";
		assertNotNull(db.X(track));
		Waypoint buoy = new Waypoint();
		buoy.name = "Buoy 7";
		buoy.latitude = 54.3;
		buoy.longitude = 10.1;
		assertNotNull(db.a0(buoy));

		ContentResolver other = app.getContentResolver();
		try (Cursor tracks = other.query(Uri.parse(BASE + "tracks"), null, "name=?",
				new String[] {"Morning sail"}, null)) {
			assertTrue(tracks.moveToFirst());
			assertEquals("Morning sail", tracks.getString(tracks.getColumnIndexOrThrow("name")));
		}
		try (Cursor points = other.query(Uri.parse(BASE + "waypoints"), new String[] {"name", "lat", "lon"},
				"name=?", new String[] {"Buoy 7"}, null)) {
			assertTrue(points.moveToFirst());
			assertEquals(54300000, points.getInt(1));
			assertEquals(10100000, points.getInt(2));
		}
		ContentValues values = new ContentValues();
		values.put("name", "Harbour");
		values.put("lat", 54329000);
		values.put("lon", 10140000);
		values.put("wptgrp_id", 1);
		Uri added = other.insert(Uri.parse(BASE + "waypoints"), values);
		assertTrue(String.valueOf(added), added.toString().startsWith(BASE + "waypoints/"));
		Waypoint harbour = new j_2(app).O("Harbour");
		assertNotNull(harbour);
		assertEquals(54.329, harbour.latitude, 1e-6);
		assertEquals(Long.parseLong(added.getLastPathSegment()), harbour.rowId);
	}

	/** Installs another app whose activity answers the plugin action with the given category. */
	void installPlugin(String pkg, String category) throws Exception {
		ComponentName plugin = new ComponentName(pkg, pkg + ".PluginActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(plugin);
		IntentFilter filter = new IntentFilter(PICK);
		filter.addCategory(category);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(plugin, filter);
	}

	/** Its service, bound as the app binds plugin services. */
	void bindPlugin(String pkg, String category, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PICK).addCategory(category).setPackage(pkg), new ComponentName(pkg, pkg + ".PluginService"), binder);
	}

	/** Polls until the condition holds, running the main looper between tries (at most 10 s). */
	static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	static AFTrack startMain(String action, String data) throws Exception {
		List<Activity> chain = StartApp.start(action, data, "", 8);
		ShadowLooper.idleMainLooper();
		return (AFTrack) chain.get(chain.size() - 1);
	}

	/** P1: a plugin activity returns a route file; it is imported and becomes the current route. */
	@Test
	public void pluginResultRoute() throws Exception {
		AFTrack main = startMain("", "");
		File gpx = new File(app.getCacheDir(), "plugin-route.gpx");
		try (FileWriter w = new FileWriter(gpx)) {
			w.write("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"plugin\"><rte><name>Plugin route</name>"
					+ "<rtept lat=\"54.30\" lon=\"10.10\"/><rtept lat=\"54.32\" lon=\"10.15\"/><rtept lat=\"54.35\" lon=\"10.20\"/>"
					+ "</rte></gpx>");
		}
		main.onActivityResult(113, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)).putExtra("route", true));
		await("import", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("3 "));
		assertEquals("Plugin route", RouteManager.currentRoute.task.trackName);
		assertEquals(3, RouteManager.currentRoute.task.points.size());
	}

	/** The overlay plugin's side: answers IOverlayOp calls and, once given the callback, sends its items. */
	static final class OverlayPlugin extends OverlayOpStub {
		final String items;

		OverlayPlugin(String items) {
			this.items = items;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags);
			data.enforceInterface("de.dortetia.aftrack.plugin.overlay.IOverlayOp");
			reply.writeNoException();
			switch (code) {
				case 2: reply.writeInt(5); break; // priority: plain data overlay
				case 3: reply.writeInt(1); break; // visible
				case 4: reply.writeString("{\"class\":\"org.example.overlay\"}"); break;
				case 6: reply.writeString("org.example.overlay"); break;
				case 8: {
					IBinder callback = data.readStrongBinder();
					Parcel d = Parcel.obtain();
					Parcel r = Parcel.obtain();
					d.writeInterfaceToken("de.dortetia.aftrack.plugin.overlay.IPluginOverlayCommandHandler");
					d.writeInt(4);
					d.writeInt(0);
					d.writeString(items);
					callback.transact(FIRST_CALL_TRANSACTION, d, r, 0);
					r.readException();
					d.recycle();
					r.recycle();
					break;
				}
				default: break;
			}
			return true;
		}

		public void restartSensor() {}
		public int getPriority() { return 5; }
		public boolean isVisible() { return true; }
		public String getName() { return null; }
		public void postMessage(long timestamp, String message) {}
		public void registerCallback(ServiceConnectionHolder cb) {}
		public IBinder asBinder() { return this; }
	}

	/** P2: an overlay plugin service sends waypoints; they become a layer of the map's plugin data overlay. */
	@Test
	public void overlayPluginItemsBecomeLayer() throws Exception {
		String category = "aftrack.intent.category.OVERLAY2_PLUGIN";
		installPlugin("org.example.overlay", category);
		bindPlugin("org.example.overlay", category, new OverlayPlugin("{\"name\":\"Buoys\",\"wpt\":[{\"name\":\"B1\","
				+ "\"coordinates\":[54.31,10.12]},{\"name\":\"B2\",\"coordinates\":[54.33,10.16]}]}"));
		startMain("", "");
		LayerState layer = (LayerState) MapFragmentBase.trackLineLayer.groups.get("Buoys");
		assertNotNull(layer);
		assertEquals(2, layer.history.size());
		Waypoint b2 = (Waypoint) layer.history.get(1);
		assertEquals("B2", b2.name);
		assertEquals(54.33, b2.latitude, 1e-6);
	}

	static boolean listed(String pkg) {
		for (java.util.HashMap<String, String> item : AFTrack.pluginList) {
			if (pkg.equals(item.get("pkg"))) return true;
		}
		return false;
	}

	/** P4: a VIEW geo: URI, a package-added broadcast, and a notification's action. */
	@Test
	public void intentAndBroadcastApi() throws Exception {
		AFTrack main = startMain(Intent.ACTION_VIEW, "geo:54.3,10.1");
		assertEquals(54.3, WaypointManager.tempWaypoint.latitude, 1e-6);
		assertEquals(10.1, WaypointManager.tempWaypoint.longitude, 1e-6);

		installPlugin("org.example.newplugin", "aftrack.intent.category.PLUGIN");
		assertFalse(listed("org.example.newplugin"));
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.newplugin")));
		ShadowLooper.idleMainLooper();
		assertTrue(listed("org.example.newplugin"));

		main.onNewIntent(new Intent(main, AFTrack.class).putExtra("action", "AnchorAlarmService.Alarm.off"));
		assertEquals("Anchor Alarm off", ShadowToast.getTextOfLatestToast());
	}

	/** The map plugin's side of IMapOp. */
	static final class MapPlugin extends MapOpStub {
		IBinder callback;
		String asked;

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags);
			data.enforceInterface("de.dortetia.aftrack.plugin.map.IMapOp");
			if (code == 9) callback = data.readStrongBinder();
			if (code == 7) asked = data.readString();
			reply.writeNoException();
			if (code == 7) reply.writeInt(1);
			if (code == 1 || code == 2) reply.writeString("2.1");
			return true;
		}

		public byte[] getTile(String path) { return null; }
		public String getVersion() { return "2.1"; }
		public String lookup(String path) { return null; }
		public boolean isSupported(String path) { return true; }
		public boolean putFile(String path, String key, byte[] bytes) { return false; }
		public boolean addRegion(String regId, String label, int minZoom, int maxZoom, double minLat, double minLon,
				double maxLat, double maxLon, int flags) { return false; }
		public IBinder asBinder() { return this; }
	}

	/**
	 * M10: a map list result "download" binds the map plugin: the app registers its callback, asks whether the
	 * chart is supported and keeps the plugin's version. (Tile fetching stops at the native tile key.)
	 */
	@Test
	public void mapPluginBinds() throws Exception {
		String category = "aftrack.intent.category.MAP_PLUGIN";
		MapPlugin plugin = new MapPlugin();
		installPlugin("org.example.charts", category);
		bindPlugin("org.example.charts", category, plugin);
		AFTrack main = startMain("", "");
		main.onActivityResult(13, Activity.RESULT_OK, new Intent().putExtra("map", "download")
				.putExtra("map_pkg", "org.example.charts").putExtra("map_id", "chart-42")
				.putExtra("map_lat", 54.3).putExtra("map_lon", 10.1).putExtra("map_zoom", 9));
		ShadowLooper.idleMainLooper();
		assertTrue(AFTrack.mapPluginConnection.connected);
		assertNotNull(plugin.callback);
		assertEquals("chart-42", plugin.asked);
		assertEquals("2.1", AFTrack.mapPluginConnection.sessionId);
	}
}
