package de.dortetia.aftrack.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.media.session.AppDatabase;
import app.display.PluginTileMap;
import app.overlay2.LayerState;
import app.paths.AppPaths;
import app.track.MapInfo;
import app.map2.MapView2;
import app.map2.TileLoader;
import app.ui2.OfflineMapListFragment;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.map.direct.BSB3Image;
import org.robolectric.android.controller.ActivityController;
import app.track.MapManager;
import app.track.RouteManager;
import app.track.SmsReceiver;
import app.track.TrackStatistics;
import app.track.TrackDatabase;
import app.track.Waypoint;
import app.track.WaypointManager;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.AnchorAlarmService;
import de.dortetia.aftrack.PluginOverlayService;
import de.dortetia.aftrack.StartApp;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;
import java.io.File;
import java.io.FileWriter;
import mapplugin2.MapOpStub;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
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
		AppDatabase db = new AppDatabase(app);
		TrackStatistics track = new TrackStatistics();
		track.trackName = "Morning sail";
		assertNotNull(db.insertTrack(track));
		Waypoint buoy = new Waypoint();
		buoy.name = "Buoy 7";
		buoy.latitude = 54.3;
		buoy.longitude = 10.1;
		assertNotNull(db.insertWaypoint(buoy));
		StartApp.startMain("", "");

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
		Waypoint harbour = new AppDatabase(app).findWaypoint("Harbour");
		assertNotNull(harbour);
		assertEquals(54.329, harbour.latitude, 1e-6);
		assertEquals(Long.parseLong(added.getLastPathSegment()), harbour.rowId);
	}

	/** P3: a row another app stores in the storage table is written to storage.xml at the next start, then removed. */
	@Test
	public void storageRowExportedAtStart() throws Exception {
		ContentValues row = new ContentValues();
		row.put("name", "Jens & Maren");
		row.put("number", "+49 171 5550");
		row.put("message", "at <Kiel>");
		ContentResolver other = app.getContentResolver();
		assertNotNull(other.insert(Uri.parse(BASE + "storage"), row));
		SmsReceiver.database = null; // the app's statics outlive one test
		StartApp.startMain("", "");
		await("export", () -> {
			try (Cursor c = other.query(Uri.parse(BASE + "storage"), null, null, null, null)) {
				return c.getCount() == 0;
			}
		});
		org.w3c.dom.Document xml = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(AppPaths.dataDir, "storage.xml"));
		assertEquals("Jens & Maren", xml.getElementsByTagName("name").item(0).getTextContent());
		assertEquals("at <Kiel>", xml.getElementsByTagName("name").item(1).getTextContent());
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

	/** P1: the Todo menu's "Start plugin" lists the plugin activity; its result, a route file, becomes the route. */
	@Test
	public void pluginResultRoute() throws Exception {
		installPlugin("org.example.route", "aftrack.intent.category.PLUGIN");
		AFTrack main = StartApp.startMain("", "");
		main.findViewById(R.id.imageToDo).performClick();
		StartApp.pickMenuEntry("Start plugin");
		StartApp.pickMenuEntry(AFTrack.pluginList.get(1).get("label"));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(113, started.requestCode);
		assertEquals("org.example.route.PluginActivity", started.intent.getComponent().getClassName());
		File gpx = new File(app.getCacheDir(), "plugin-route.gpx");
		try (FileWriter w = new FileWriter(gpx)) {
			w.write("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"plugin\"><rte><name>Plugin route</name>"
					+ "<rtept lat=\"54.30\" lon=\"10.10\"/><rtept lat=\"54.32\" lon=\"10.15\"/><rtept lat=\"54.35\" lon=\"10.20\"/>"
					+ "</rte></gpx>");
		}
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(gpx)).putExtra("route", true));
		await("import", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("3 "));
		assertEquals("Plugin route", RouteManager.currentRoute.task.trackName);
		assertEquals(3, RouteManager.currentRoute.task.points.size());
	}

	/** The overlay plugin's side: answers IOverlayOp calls and, once given the callback, sends its items. */
	static final class OverlayPlugin extends PluginOverlayService {
		final String items;

		OverlayPlugin(String items) {
			super(5); // priority: plain data overlay
			this.items = items;
		}

		@Override
		protected void answer(int code, Parcel data, Parcel reply) throws RemoteException {
			switch (code) {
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
		}
	}

	/** P2: an overlay plugin service sends waypoints; they become a layer of the map's plugin data overlay. */
	@Test
	public void overlayPluginItemsBecomeLayer() throws Exception {
		String category = "aftrack.intent.category.OVERLAY2_PLUGIN";
		installPlugin("org.example.overlay", category);
		bindPlugin("org.example.overlay", category, new OverlayPlugin("{\"name\":\"Buoys\",\"wpt\":[{\"name\":\"B1\","
				+ "\"coordinates\":[54.31,10.12]},{\"name\":\"B2\",\"coordinates\":[54.33,10.16]}]}"));
		StartApp.startMain("", "");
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

	/** P4: a package-added broadcast re-scans the plugins; a tap on the anchor alarm's notification reaches the map. */
	@Test
	public void packageAddedAndNotificationTap() throws Exception {
		AFTrack main = StartApp.startMain("", "");
		installPlugin("org.example.newplugin", "aftrack.intent.category.PLUGIN");
		assertFalse(listed("org.example.newplugin"));
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.newplugin")));
		ShadowLooper.idleMainLooper();
		assertTrue(listed("org.example.newplugin"));

		// the alarm service as GPSService starts it when the anchor drags
		Intent alarm = new Intent(app, AnchorAlarmService.class)
				.putExtra("Ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
				.putExtra("vibrationPatern", new long[] {1000L, 1000L});
		Robolectric.buildService(AnchorAlarmService.class, alarm).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(nm).getNotification(5).contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(AFTrack.class.getName(), tap.getComponent().getClassName());
		StartApp.CONTROLLERS.get(main).newIntent(tap); // AFTrack is singleTop
		ShadowLooper.idleMainLooper();
		AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.exit_anchoralarm), shadowOf(asked).getMessage().toString());
	}

	/** The map plugin's side of IMapOp: one downloaded chart "chart42" off Kiel. */
	static final class MapPlugin extends MapOpStub {
		IBinder callback;
		String tileAsked;

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags);
			data.enforceInterface("de.dortetia.aftrack.plugin.map.IMapOp");
			if (code == 9) callback = data.readStrongBinder();
			if (code == 6) tileAsked = data.readString();
			reply.writeNoException();
			if (code == 1 || code == 2) reply.writeString("chart42");
			if (code == 3) reply.writeString("minZoom=2\nmaxZoom=14\ntlat=54.5\ntlon=9.8\nblat=54.0\nblon=10.5");
			if (code == 7) reply.writeInt(1);
			if (code == 8) reply.writeString("{\"name\":\"charts\",\"maps\":[{\"name\":\"chart42\",\"downloaded\":true,"
					+ "\"coordinates\":[54.5,9.8,54.0,10.5]}]}");
			return true;
		}

		public byte[] getTile(String path) { return null; }
		public String getVersion() { return "chart42"; }
		public String lookup(String path) { return null; }
		public boolean isSupported(String path) { return true; }
		public boolean putFile(String path, String key, byte[] bytes) { return false; }
		public boolean addRegion(String regId, String label, int minZoom, int maxZoom, double minLat, double minLon,
				double maxLat, double maxLon, int flags) { return false; }
		public IBinder asBinder() { return this; }
	}

	/**
	 * M10: with "scan maps at start" set, the start's map scan binds the installed map plugin's service; the next
	 * re-check of the maps (on a package removal) adds the plugin's chart to the map list, where it is picked and
	 * shown through the plugin's tile source. No tile comes: its key needs the native library, absent here, so the
	 * plugin is never asked for one, and the tile requests end without a crash.
	 */
	@Test
	public void mapPluginChartShownAsMap() throws Exception {
		String pkg = "org.example.charts";
		String category = "aftrack.intent.category.MAP_PLUGIN";
		MapPlugin plugin = new MapPlugin();
		installPlugin(pkg, category);
		app.getPackageManager().setInstallerPackageName(pkg, "com.android.vending");
		bindPlugin(pkg, category, plugin);
		// the oCharts plugin, bound next to the map plugins, is not installed
		shadowOf(app).declareComponentUnbindable(new ComponentName("org.ocharts.mapplugin", "org.ocharts.mapplugin.PluginService"));
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("scanatstart", true)
				.putInt("maptabselection", 1).commit();
		AFTrack main = StartApp.startMain("", "");
		await("plugin bound", () -> AFTrack.listenerList != null && AFTrack.listenerList.size() == 1
				&& AFTrack.listenerList.get(0).connected);
		assertNotNull(plugin.callback);
		// The native library is absent here. Its loader reports that with a toast, which needs the main thread; on a
		// device the library ships with the app, so here it is loaded first on the main thread.
		assertTrue(BSB3Image.libraryLoaded); // set when loading failed
		assertTrue(ShadowToast.showedToast("Load lib problem"));
		app.sendBroadcast(new Intent("android.intent.action.PACKAGE_FULLY_REMOVED", Uri.parse("package:org.example.old")));
		ShadowLooper.idleMainLooper();

		main.findViewById(R.id.map).performClick(); // the lists screen on its map tab
		ActivityController<ListsTabActivityFragment> lists = Robolectric.buildActivity(ListsTabActivityFragment.class,
				shadowOf(main).getNextStartedActivity()).setup();
		OfflineMapListFragment list = (OfflineMapListFragment) lists.get().currentFragment;
		MapInfo chart = (MapInfo) list.getListAdapter().getItem(0);
		assertEquals(pkg + "/chart42.pkg", chart.path);
		list.showSelectedMap(0);
		shadowOf(main).receiveResult(lists.get().getIntent(), Activity.RESULT_OK, shadowOf(lists.get()).getResultIntent());
		ShadowLooper.idleMainLooper();
		StartApp.frames(main, 4);
		assertEquals(chart.path, MapManager.currentMap.path);
		MapView2 tiles = MapManager.primaryMapView;
		PluginTileMap source = ((TileLoader) tiles.layers.get(0)).remoteSource;
		assertSame(AFTrack.listenerList.get(0), source.packageInfo);
		await("tile requests done", () -> tiles.executor.getCompletedTaskCount() > 0 && tiles.executor.getActiveCount() == 0);
		assertNull(plugin.tileAsked);
	}
}
