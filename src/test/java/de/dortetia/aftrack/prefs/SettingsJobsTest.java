package de.dortetia.aftrack.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.files.FileUtils;
import app.paths.AppPaths;
import app.track.AisShipStore;
import app.track.TrackDatabase;
import app.track.WaypointManager;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.StartApp;
import de.dortetia.aftrack.display.DirDialog;
import de.dortetia.aftrack.display.SettingsTabFragmentActivity;
import de.dortetia.aftrack.display.views.DockView;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.util.online.ais.AisService;
import util.TileMath;

/** Jobs C1–C3: the settings hub, the specialised settings screens, backup and maintenance. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SettingsJobsTest {

	Context ctx;
	SharedPreferences prefs;

	Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(crashHandler); // the main activity sets its own
	}

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		AppPaths.scopedStorage = true;
		AppPaths.prepareDirectories();
	}

	/** C1: the main menu opens each settings set; the speed unit and map style chosen there reach the main screen. */
	@Test
	public void settingsHubShowsEachSetAndAppliesChanges() throws Exception {
		List<Activity> chain = StartApp.start("", "", "", 4);
		AFTrack main = (AFTrack) chain.get(chain.size() - 1);
		String[] pages = {"EasyPrefsFragment", "GpsSettingsFragment", "ImportExportPrefsFragment", "MapPreferencesFragment",
				"HttpPreferencesFragment", "LoadingDialog", "IgcPreferencesFragment"};
		int[] sets = {20, 8, 9, 12, 11, 10, 13};
		prefs.edit().putString("depthmeasure", "ftm").commit(); // the GPS page shows the stored units, it does not reset them
		main.findViewById(R.id.imageBig).performClick(); // the big view panel is open while the pages store their defaults
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < sets.length; i++) {
			PreferenceFragmentCompat page = fromMenu(main, sets[i]);
			assertEquals(pages[i], page.getClass().getSimpleName());
			assertTrue("set " + sets[i] + " shows preferences", count(page.getPreferenceScreen()) > 3);
			if (sets[i] == 8)
				savePng(page.requireActivity().getWindow().getDecorView(), "settings-gps");
		}
		assertEquals("ftm", prefs.getString("depthmeasure", null));

		// speed in knots: the main activity's preference listener has the dock read it
		assertEquals(2, DockView.speedFormat);
		choose(fromMenu(main, 8).findPreference("speedformat"), "kn");
		assertEquals(0, DockView.speedFormat);

		// map style "Osmarender": stored under the theme name the map renderer reads; the result makes the map reload
		PreferenceFragmentCompat map = fromMenu(main, 12);
		choose(map.findPreference("selecttheme"), "1");
		assertEquals("osmarender", FileUtils.getThemeName(ctx));
		ShadowActivity shadow = shadowOf(map.requireActivity());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertTrue(shadow.getResultIntent().getBooleanExtra("layoutchange", false));
		shadowOf(main).receiveResult(menuIntent, shadow.getResultCode(), shadow.getResultIntent());
		ShadowLooper.idleMainLooper();
		assertFalse(main.isFinishing());
	}

	/** C2: the specialised screens open and close; a GPS connection added is kept and listed by name; the AIS server set in its screen is where the AIS service connects; a folder picked in DirDialog becomes the picture folder. */
	@Test
	public void specialisedScreensOpenAndSave() throws Exception {
		Class<?>[] screens = {RoutingPrefs.class, SpeedPrefs.class, SpeedLimitPrefs.class, GPSTimePrefs.class, GpsGatePrefs.class,
				TraccarPrefs.class, TrackPicturePrefs.class, SpecialWptGrpPrefs.class, GPSConnectionPrefs.class, MapDepthSettings.class,
				RoutingSettings.class};
		for (Class<?> c : screens) {
			Activity a = Robolectric.buildActivity(c.asSubclass(Activity.class), new Intent(ctx, c)).setup().pause().stop().destroy().get();
			assertTrue(c.getSimpleName(), a.isDestroyed());
		}

		// a GPS connection added in its screen (GPS set -> "GPS connections" -> "add" -> "USB Source") is listed and saved when the screen closes
		PreferenceFragmentCompat gpsPage = hub(8);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
		byTitle(gpsPage.getPreferenceScreen(), ctx.getString(R.string.gps_connections)).performClick();
		Intent openConnections = nextStarted(gpsPage.requireActivity());
		assertEquals(GPSConnectionPrefs.class.getName(), openConnections.getComponent().getClassName());
		GPSConnectionPrefs connections = Robolectric.buildActivity(GPSConnectionPrefs.class, openConnections).setup().get();
		connections.findViewById(R.id.addconn).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(1, connections.getListAdapter().getCount());
		connections.onStop();
		assertEquals("[USB Source]", ctx.getSharedPreferences("gpsconnection_prefs", 0).getStringSet("connections", null).toString());
		// opened again, the screen lists the stored connection by name
		GPSConnectionPrefs reopened = Robolectric.buildActivity(GPSConnectionPrefs.class, openConnections).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, reopened.findViewById(R.id.empty).getVisibility());
		View row = reopened.getListView().getChildAt(0);
		assertEquals("USB Source", ((TextView) row.findViewById(R.id.textName)).getText().toString());

		// AIS server: GPS set -> "AIS server" -> host and port -> OK; the service connects there
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(5000);
			PreferenceFragmentCompat gps = hub(8);
			Preference entry = byTitle(gps.getPreferenceScreen(), ctx.getString(R.string.gps_aisserver));
			while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
			entry.performClick();
			Intent open = nextStarted(gps.requireActivity());
			assertEquals(AISServerPrefs.class.getName(), open.getComponent().getClassName());
			AISServerPrefs dialog = Robolectric.buildActivity(AISServerPrefs.class, open).setup().get();
			((EditText) dialog.findViewById(R.id.host_edit)).setText("127.0.0.1");
			((EditText) dialog.findViewById(R.id.port_edit)).setText(Integer.toString(server.getLocalPort()));
			buttonWithText(dialog.findViewById(R.id.dialogbutton), ctx.getString(R.string.ok)).performClick();
			assertTrue(dialog.isFinishing());
			AisService service = Robolectric.buildService(AisService.class,
					new Intent(ctx, AisService.class).setAction("de.dortetia.aftrack.START")).create().get();
			try {
				assertTrue(service.startConnection());
				try (Socket client = server.accept()) {
					assertTrue(client.isConnected());
				}
			} finally {
				service.stopConnection();
			}
		}

		// picture folder: the picker opens at the last folder, the user enters "pictures" and selects it
		File pictures = new File(AppPaths.dataDir, "pictures");
		assertTrue(pictures.mkdirs() || pictures.isDirectory());
		prefs.edit().putString("picturepath", new File(AppPaths.dataDir).getPath()).commit();
		TrackPicturePrefs picturePrefs = Robolectric.buildActivity(TrackPicturePrefs.class).setup().get();
		android.preference.Preference folder = picturePrefs.findPreference("picture_path");
		folder.getOnPreferenceClickListener().onPreferenceClick(folder);
		ShadowActivity.IntentForResult pick = shadowOf(picturePrefs).getNextStartedActivityForResult();
		DirDialog dirs = Robolectric.buildActivity(DirDialog.class, pick.intent).setup().get();
		tapRow(dirs, pictures.getPath());
		dirs.selectButton.performClick();
		assertTrue(dirs.isFinishing());
		shadowOf(picturePrefs).receiveResult(pick.intent, shadowOf(dirs).getResultCode(), shadowOf(dirs).getResultIntent());
		assertEquals(pictures.getPath(), prefs.getString("picturepath", null));
	}

	/** C2: a number typed over a field's whole text replaces it (the gpsd port); a digit that takes a speed out of its range is not taken. */
	@Test
	public void numberFieldsTakeNewValuesWithinRange() throws Exception {
		prefs.edit().putString("useasgpsd_port", "10110").commit();
		PreferenceFragmentCompat gps = hub(8);
		gps.findPreference("useasgpsd_port").performClick();
		ShadowLooper.idleMainLooper();
		Dialog d = ((androidx.fragment.app.DialogFragment) gps.getParentFragmentManager()
				.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).requireDialog();
		EditText port = d.findViewById(android.R.id.edit);
		port.getText().replace(0, port.length(), "2947");
		((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("2947", prefs.getString("useasgpsd_port", null));

		EditText foot = Robolectric.buildActivity(SpeedPrefs.class).setup().get().foot.getEditText();
		foot.setText("150");
		foot.getText().append("0");
		assertEquals("150", foot.getText().toString());
	}

	/** C2: leaving and closing the speed screens keeps the stored speeds: the limit (m/s) shown in mph, a route speed (kn) as a pace. */
	@Test
	public void speedScreensKeepStoredSpeeds() throws Exception {
		prefs.edit().putString("speedlimitformat", "mph").putString("gps_check_speed", "4.461")
				.putString("calculatespeedformat", "minkm").putString("calculatespeed_foot", "2.700").commit();
		org.robolectric.android.controller.ActivityController<SpeedLimitPrefs> limit =
				Robolectric.buildActivity(SpeedLimitPrefs.class).setup().pause().resume();
		assertEquals("10.0", limit.get().gpsCheckSpeed.getText());
		limit.pause().stop().destroy();
		Robolectric.buildActivity(SpeedPrefs.class).setup().pause().resume().pause().stop().destroy();
		assertEquals(4.461, Double.parseDouble(prefs.getString("gps_check_speed", null)), 0.001);
		assertEquals(2.7, Double.parseDouble(prefs.getString("calculatespeed_foot", null)), 0.001);
	}

	/** C3: preferences saved to XML and loaded back through the app's own picker; the database exported; one online tile source cleared. */
	@Test
	public void backupAndMaintenance() throws Exception {
		AppPaths.scopedStorage = false; // legacy storage: files and the app's own picker DirDialog
		try {
			prefs.edit().putString("speedformat", "mph").putBoolean("maplock", true).putString("nvc_name1", "Jens & <Maren>").commit();
			PreferenceFragmentCompat page = hub(9);
			page.findPreference("save_prefs").performClick();
			File xml = new File(AppPaths.dataDir, "AFTrack_SharedPreferences.xml");
			assertTrue(xml.isFile());

			prefs.edit().putString("speedformat", "kn").putBoolean("maplock", false).remove("nvc_name1").commit();
			page.findPreference("load_prefs").performClick();
			ShadowActivity.IntentForResult pick = shadowOf(page.requireActivity()).getNextStartedActivityForResult();
			DirDialog dirs = Robolectric.buildActivity(DirDialog.class, pick.intent).setup().get();
			tapRow(dirs, xml.getPath());
			assertTrue(dirs.isFinishing());
			shadowOf(page.requireActivity()).receiveResult(pick.intent, shadowOf(dirs).getResultCode(), shadowOf(dirs).getResultIntent());
			assertEquals("mph", prefs.getString("speedformat", null));
			assertTrue(prefs.getBoolean("maplock", false));
			assertEquals("Jens & <Maren>", prefs.getString("nvc_name1", null));
		} finally {
			AppPaths.scopedStorage = true;
		}

		// database export (scoped storage, export folder not chosen yet): the app's database file lands in the export folder
		new TrackDatabase(ctx).getWritableDatabase().close();
		hub(9).findPreference("save_db").performClick();
		File exported = new File(exportDir(), "aftrack.db");
		assertTrue(exported.isFile());
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(exported.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			assertEquals(15, db.getVersion());
		}

		// tile cache: "Clear cache" in the map set, then the source folder "osm"
		File tile = new File(TileMath.getCacheDir(ctx, "online"), "osm/12/2200/1300.png");
		File other = new File(TileMath.getCacheDir(ctx, "online"), "topo/12/2200/1300.png");
		for (File f : new File[] {tile, other}) {
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(new byte[] {1, 2, 3});
			}
		}
		PreferenceFragmentCompat map = hub(12);
		map.findPreference("clearcachedir").performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		int osm = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("osm".equals(list.getAdapter().getItem(i)))
				osm = i;
		assertTrue(osm > 2);
		list.performItemClick(null, osm, osm);
		for (int i = 0; i < 100 && tile.exists(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(tile.exists());
		assertTrue(tile.getParentFile().isDirectory());
		assertTrue(other.exists());
	}

	/** C3: a data file picked for replacing that can't be read (gone by the time it is copied) leaves the stored file as it was. */
	@Test
	public void replaceFromUnreadableFileKeepsData() throws Exception {
		AppPaths.scopedStorage = false; // legacy storage: the app's own picker answers with RESULT_PATH
		try {
			File maps = new File(AppPaths.dataDir, "maps.xml");
			try (FileOutputStream out = new FileOutputStream(maps)) {
				out.write("<maps/>".getBytes());
			}
			PreferenceFragmentCompat page = hub(9);
			page.findPreference("load_db").performClick();
			ShadowActivity.IntentForResult pick = shadowOf(page.requireActivity()).getNextStartedActivityForResult();
			Intent picked = new Intent().putExtra("RESULT_PATH", new File(AppPaths.dataDir, "backup/maps.xml").getPath());
			shadowOf(page.requireActivity()).receiveResult(pick.intent, Activity.RESULT_OK, picked);
			assertTrue("stored maps.xml kept", maps.isFile());
		} finally {
			AppPaths.scopedStorage = true;
		}
	}

	/** C2: a special waypoint group stored empty counts as none; the start still applies the AIS settings read after it. */
	@Test
	public void emptySpecialGroupAtStart() throws Exception {
		prefs.edit().putString("wptgrpspecial", "").putBoolean("aisdontalarmmooring", true).commit();
		StartApp.startMain("", "");
		assertEquals(-1L, WaypointManager.specialGroupId);
		assertTrue(AisShipStore.alarmMooring);
	}

	// ------------------------------------------------------------------ helpers

	static File exportDir() {
		return new File(app.settings.MapPreferencesFragment.getExportDirectory(RuntimeEnvironment.getApplication()).toString());
	}

	static Intent menuIntent;

	/** Picks a settings entry of the main activity's menu; opens the settings screen it starts (request 114) and returns its page. */
	static PreferenceFragmentCompat fromMenu(AFTrack main, int set) {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
		assertTrue(main.onOptionsItemSelected(new RoboMenuItem(set)));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(114, started.requestCode);
		menuIntent = started.intent;
		SettingsTabFragmentActivity a = Robolectric.buildActivity(SettingsTabFragmentActivity.class, started.intent).setup().get();
		ShadowLooper.idleMainLooper();
		return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(a.containerId);
	}

	/** Opens the settings hub as the main menu does (extras bundle with "set") and returns its page. */
	static PreferenceFragmentCompat hub(int set) {
		Bundle extras = new Bundle();
		extras.putInt("set", set);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingsTabFragmentActivity.class).putExtras(extras);
		SettingsTabFragmentActivity a = Robolectric.buildActivity(SettingsTabFragmentActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(a.containerId);
	}

	/** Picks a value of a list preference through its dialog, as the user does. */
	static void choose(ListPreference list, String value) {
		list.performClick();
		ShadowLooper.idleMainLooper();
		Dialog d = ShadowDialog.getLatestDialog();
		int index = list.findIndexOfValue(value);
		((androidx.appcompat.app.AlertDialog) d).getListView().performItemClick(null, index, index);
		ShadowLooper.idleMainLooper();
		assertEquals(value, list.getValue());
	}

	static int count(PreferenceGroup g) {
		int n = 0;
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			n += p instanceof PreferenceGroup ? count((PreferenceGroup) p) : 1;
		}
		return n;
	}

	static Preference byTitle(PreferenceGroup g, String title) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			if (!(p instanceof PreferenceGroup) && p.getTitle() != null && title.contentEquals(p.getTitle()))
				return p;
			if (p instanceof PreferenceGroup) {
				Preference found = byTitle((PreferenceGroup) p, title);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static Button buttonWithText(View bar, String text) {
		ViewGroup g = (ViewGroup) bar;
		for (int i = 0; i < g.getChildCount(); i++)
			if (g.getChildAt(i) instanceof Button && text.contentEquals(((TextView) g.getChildAt(i)).getText()))
				return (Button) g.getChildAt(i);
		throw new AssertionError("no button " + text);
	}

	static Intent nextStarted(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		if (i == null)
			i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	/** Taps the row of DirDialog's list that shows path. */
	static void tapRow(DirDialog d, String path) {
		int pos = d.itemPaths.indexOf(path);
		assertTrue(path + " listed", pos >= 0);
		ListView lv = d.getListView();
		View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		if (row == null)
			row = lv.getAdapter().getView(pos, null, lv);
		lv.performItemClick(row, pos, pos);
		ShadowLooper.idleMainLooper();
	}

	static void savePng(View root, String name) throws Exception {
		int w = root.getWidth() > 0 ? root.getWidth() : 1233;
		int h = root.getHeight() > 0 ? root.getHeight() : 2673;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/settings");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
