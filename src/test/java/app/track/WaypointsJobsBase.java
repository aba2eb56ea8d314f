package app.track;

import static de.dortetia.aftrack.StartApp.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import androidx.fragment.app.Fragment;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.StartApp;
import de.dortetia.aftrack.lite.R;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Shared start of the waypoint/route job tests: the app from the launcher, map touches, chip fixes, menus. */
public abstract class WaypointsJobsBase {
	Application app;
	File dir;
	Thread.UncaughtExceptionHandler crashHandler;
	int second;

	@Before
	public void setUp() throws Exception {
		crashHandler = Thread.getDefaultUncaughtExceptionHandler();
		app = RuntimeEnvironment.getApplication();
		ShadowLog.stream = System.out;
		dir = new File(app.getCacheDir(), "wr");
		dir.mkdirs();
	}

	@After
	public void tearDown() {
		// the app keeps its map mode, goto and route state in statics: the next test starts clean
		if (AFTrack.mapFragment != null) AFTrack.mapFragment.switchContainer(0);
		AFTrack.mapState = 0;
		AFTrack.followPosition = false;
		// the main activity and the GPS service make an uncaught exception end the process
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

	static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** The app from the launcher; GPS mode 2 reads the chip's NMEA, which the tests feed. */
	AFTrack start() throws Exception {
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "2").commit();
		AFTrack main = StartApp.startMain("", "");
		idle(300);
		return main;
	}

	/** A finger held on the view at (x, y) past the long-press time, then lifted. */
	static void press(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** A fix from the GPS chip: GGA then RMC (knots, course), one second after the last. */
	void fix(double lat, double lon, double knots, double course) {
		String time = String.format(Locale.US, "12%02d%02d", 30 + second / 60, second % 60);
		second++;
		String la = String.format(Locale.US, "%02d%06.3f,%s", (int) Math.abs(lat), (Math.abs(lat) % 1) * 60, lat < 0 ? "S" : "N");
		String lo = String.format(Locale.US, "%03d%06.3f,%s", (int) Math.abs(lon), (Math.abs(lon) % 1) * 60, lon < 0 ? "W" : "E");
		nmea("GPGGA," + time + "," + la + "," + lo + ",1,08,0.9,45.0,M,46.9,M,,");
		nmea(String.format(Locale.US, "GPRMC,%s,A,%s,%s,%.1f,%.1f,010125,,", time, la, lo, knots, course));
		ShadowLooper.idleMainLooper();
	}

	static void nmea(String body) {
		int sum = 0;
		for (char c : body.toCharArray()) sum ^= c;
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(lm).simulateNmeaMessage(String.format("$%s*%02X", body, sum), System.currentTimeMillis());
	}

	/** Picks an entry of the Todo button's menu (tool_menu). */
	static void todo(AFTrack main, String title) {
		main.findViewById(R.id.imageToDo).performClick();
		StartApp.pickMenuEntry(title);
	}

	/** The entry of a list row's context menu, as the list's long press gives it. */
	static boolean rowMenu(Fragment list, int itemId, int position) {
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		return list.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	static AlertDialog latestDialog() {
		ShadowLooper.idleMainLooper();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue("a dialog is shown", d != null && d.isShowing());
		return d;
	}

	/** The newest file of that name below root, or null. */
	static File find(File root, String name) {
		File[] files = root.listFiles();
		if (files == null) return null;
		for (File f : files) {
			if (f.isFile() && f.getName().equals(name)) return f;
			File in = f.isDirectory() ? find(f, name) : null;
			if (in != null) return in;
		}
		return null;
	}
}
