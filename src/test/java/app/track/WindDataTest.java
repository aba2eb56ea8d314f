package app.track;

import static de.dortetia.aftrack.StartApp.frames;
import static de.dortetia.aftrack.StartApp.pickMenuEntry;
import static de.dortetia.aftrack.StartApp.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.log.GridBounds;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.PluginOverlayService;
import de.dortetia.aftrack.StartApp;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.SettingsTabFragmentActivity;
import de.dortetia.aftrack.display.WindCloudActivity;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.overlay.plugin.grib.PluginWindData;
import de.dortetia.aftrack.prefs.RoutingPrefs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The GRIB plugin (R1) and the wind cloud (R2) in the app started from the launcher: the plugins are other apps whose
 * broadcasts (with data made here) reach the receivers the app registers; what they bring is read from the pixels of
 * the started main activity's window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WindDataTest {

	static final long NOON = 1797422400000L; // 2026-12-16 12:00:00 UTC
	static final String GRIB = "de.dortetia.aftrack.overlay.plugin.grib";
	static final String PICK = "aftrack.intent.action.PICK_PLUGIN";
	static final String OVERLAY = "aftrack.intent.category.OVERLAY2_PLUGIN";

	final Application app = RuntimeEnvironment.getApplication();
	final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
	AFTrack main;

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

	static String nmea(String body) {
		int cs = 0;
		for (char c : body.toCharArray()) cs ^= c;
		return "$" + body + String.format("*%02X", cs);
	}

	/** Starts the app with the own fix at 55 N 11 E (GPS mode 2 takes the chip's NMEA), where the map centres. */
	void start() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "2").commit();
		main = startMain("", "");
		shadowOf(app.getSystemService(LocationManager.class)).simulateNmeaMessage(
				nmea("GPRMC,120000,A,5500.000,N,01100.000,E,0.0,0.0,161226,,"), NOON);
		ShadowLooper.idleMainLooper();
	}

	Bitmap drawWindow() {
		frames(main, 3);
		android.view.View decor = main.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		return b;
	}

	static Point onWindow(double lat, double lon) {
		Point p = MapFragmentBase.getProjection().coordsToPoint(lat, lon, MapFragmentBase.getTileZoom(),
				AFTrack.mapFragment.getScreenSize(), null);
		int[] at = new int[2];
		MapFragmentBase.mapView.getLocationInWindow(at);
		return new Point(p.x + at[0], p.y + at[1]);
	}

	static int changedPixels(Bitmap before, Bitmap after, Point at, int r) {
		int n = 0;
		for (int y = Math.max(0, at.y - r); y < Math.min(after.getHeight(), at.y + r); y++)
			for (int x = Math.max(0, at.x - r); x < Math.min(after.getWidth(), at.x + r); x++)
				if (before.getPixel(x, y) != after.getPixel(x, y)) n++;
		return n;
	}

	/**
	 * The GRIB plugin's overlay service: a wind layer (priority 2) with the GRIB settings; asked for an hour (a step),
	 * it broadcasts that hour's values of its 3x3 grid: calm at 12:00, 20 kn from the west at 13:00.
	 */
	final class GribPlugin extends PluginOverlayService {
		final List<Long> asked = new ArrayList<>();

		GribPlugin() {
			super(2); // priority: the GRIB wind layer
		}

		@Override
		protected void answer(int code, Parcel data, Parcel reply) {
			switch (code) {
				case 4: reply.writeString("{\"class\":\"de.dortetia.aftrack.overlay.grib\",\"usegribplugin\":true}"); break;
				case 6: reply.writeString(GRIB); break;
				case 7: { // postMessage(message, time)
					String message = data.readString();
					long time = data.readLong();
					if (message.endsWith(".update.step")) {
						asked.add(time);
						float speed = time == NOON + 3600000L ? 20 : 0;
						update(100, time, fill(270));
						update(101, time, fill(speed));
						update(103, time, fill(0));
					}
					break;
				}
				default: break;
			}
		}

		void update(int type, long time, float[] values) {
			app.sendBroadcast(new Intent("de.sampledev.aftrack.overlay.grib.data.update").putExtra("dataType", type)
					.putExtra("dataTime", time).putExtra("dataArray", values));
		}

		float[] fill(float v) {
			float[] a = new float[9];
			java.util.Arrays.fill(a, v);
			return a;
		}
	}

	/** Installs the plugin app: its activity (listed under "Start plugin") and its overlay service. */
	GribPlugin installGribPlugin() {
		ComponentName activity = new ComponentName(GRIB, GRIB + ".PluginActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
		IntentFilter f = new IntentFilter(PICK);
		f.addCategory("aftrack.intent.category.PLUGIN");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, f);
		ComponentName overlay = new ComponentName(GRIB, GRIB + ".OverlayActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(overlay);
		IntentFilter o = new IntentFilter(PICK);
		o.addCategory(OVERLAY);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(overlay, o);
		GribPlugin plugin = new GribPlugin();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PICK).addCategory(OVERLAY).setPackage(GRIB),
				new ComponentName(GRIB, GRIB + ".PluginOverlayService"), plugin);
		return plugin;
	}

	/** The grid as the plugin parcels it: 54-56 N, 10-12 E in 1-degree steps, forecasts for 12:00 and 13:00. */
	static PluginWindData grid() {
		PluginWindData grid = new PluginWindData(10);
		grid.sizeX = 3;
		grid.sizeY = 3;
		grid.bounds = new GridBounds();
		grid.bounds.minLat = 54;
		grid.bounds.maxLat = 56;
		grid.bounds.minLon = 10;
		grid.bounds.maxLon = 12;
		grid.latitude = 54;
		grid.longitude = 10;
		grid.windSpeed = 1; // the latitude step
		grid.windDirection = 1; // the longitude step
		grid.times.add(new Date(NOON));
		grid.times.add(new Date(NOON + 3600000L));
		Parcel p = Parcel.obtain(); // it comes from another app
		grid.writeToParcel(p, 0);
		p.setDataPosition(0);
		PluginWindData sent = PluginWindData.CREATOR.createFromParcel(p);
		p.recycle();
		return sent;
	}

	/**
	 * R1: "Start plugin" opens the GRIB plugin; it broadcasts its grid and answers "showgrib"; the time panel shows the
	 * two hours; "next" picks 13:00, the plugin is asked for it and sends its values: wind barbs appear on the map.
	 */
	@Test
	public void r1GribWindArrowsForChosenHour() throws Exception {
		GribPlugin plugin = installGribPlugin();
		start();
		main.findViewById(R.id.imageToDo).performClick();
		pickMenuEntry("Start plugin");
		String label = null;
		for (HashMap<String, String> item : AFTrack.pluginList) if (GRIB.equals(item.get("pkg"))) label = item.get("label");
		pickMenuEntry(label);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(113, started.requestCode);
		app.sendBroadcast(new Intent("de.sampledev.aftrack.overlay.grib.data").putExtra("WindGrip", grid()).putExtra("dataType", 10));
		ShadowLooper.idleMainLooper();
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("showgrib", true));
		ShadowLooper.idleMainLooper();

		TextView hour = main.findViewById(R.id.textspinner);
		assertEquals("26-12-16 12:00", hour.getText().toString());
		Bitmap calm = drawWindow();
		main.findViewById(R.id.imagenext).performClick();
		Bitmap windy = drawWindow();
		StartApp.saveScreen(main.getWindow().getDecorView(), "r1-grib-wind");
		assertEquals("26-12-16 13:00", hour.getText().toString());
		assertEquals(Long.valueOf(NOON + 3600000L), plugin.asked.get(plugin.asked.size() - 1));
		assertTrue("wind barb at the grid point 55 N 11 E", changedPixels(calm, windy, onWindow(55, 11), 40) > 50);
		assertTrue("wind barb at the grid point 54 N 10 E", changedPixels(calm, windy, onWindow(54, 10), 40) > 50);
	}

	/**
	 * R2: the wind-cloud screen as the app opens it (display settings, routing, the wind button); its "use cloud" box
	 * switches the cloud on; a SailTimer wind update shows the true wind the instruments give; back on the map, the
	 * cloud broadcast of the SailTimer app brings a boat with its wind: a barb is drawn at the boat.
	 */
	@Test
	public void r2WindCloudShows() throws Exception {
		start();
		assertTrue(main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(9))); // display settings
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		SettingsTabFragmentActivity hub = Robolectric.buildActivity(SettingsTabFragmentActivity.class, settings).setup().get();
		// the display page stores its (hidden) language setting, on which the main activity recreates itself
		if (AFTrack.instance != main) main = AFTrack.instance;
		((PreferenceFragmentCompat) hub.getSupportFragmentManager().findFragmentById(hub.containerId)).findPreference("routing_prefs").performClick();
		Activity routing = Robolectric.buildActivity(RoutingPrefs.class, shadowOf(hub).getNextStartedActivity()).setup().get();
		routing.findViewById(R.id.wind).performClick();
		Intent open = shadowOf(routing).getNextStartedActivity();
		assertEquals(WindCloudActivity.class.getName(), open.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<WindCloudActivity> cloud = Robolectric.buildActivity(WindCloudActivity.class, open).setup();
		((CheckBox) cloud.get().findViewById(R.id.cbUseCloud)).setChecked(true);
		shadowOf(app.getSystemService(LocationManager.class)).simulateNmeaMessage(nmea("WIMWV,045.0,T,20.0,N,A"), NOON);
		app.sendBroadcast(new Intent("de.dortetia.aftrack.wind.update"));
		ShadowLooper.idleMainLooper();
		assertEquals("20 kts", ((TextView) cloud.get().findViewById(R.id.textSpeed)).getText().toString());
		assertEquals("45\u00B0", ((TextView) cloud.get().findViewById(R.id.textDir)).getText().toString());
		cloud.pause().stop().destroy();

		Bitmap before = drawWindow();
		app.sendBroadcast(new Intent("de.sampledev.st.cloud").putExtra("Cloud_Data",
				"[{\"id\":\"7\",\"name\":\"Ventus\",\"lat\":55.05,\"lon\":11.05,\"time\":1797422400,\"twd\":230,\"tws\":14,\"cog\":80,\"sog\":6.5}]"));
		ShadowLooper.idleMainLooper();
		Bitmap after = drawWindow();
		StartApp.saveScreen(main.getWindow().getDecorView(), "r2-wind-cloud");
		try {
			assertEquals("Ventus", WindDataManager.cloudCache.get("7").name);
			assertTrue("the boat's wind barb", changedPixels(before, after, onWindow(55.05, 11.05), 40) > 30);
		} finally {
			if (AFTrack.routeController.refreshTimer != null) AFTrack.routeController.refreshTimer.cancel(); // the cloud's refresh
		}
	}
}
