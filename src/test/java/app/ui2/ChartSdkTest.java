package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.os.Environment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import app.paths.AppPaths;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.StartApp;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.MapDepthSettings;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job M8: the vendor chart, whose SDK has no native engine here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ChartSdkTest {

	/** The depth settings screen saves its values; choosing the vendor chart while fixes come in shows the app's SDK error alert. */
	@Test
	public void depthSettingsAndVendorChart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppPaths.prepareDirectories();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "2").commit(); // fixes from the chip's NMEA
		List<Activity> chain = StartApp.start("", "", "", 8);
		AFTrack main = (AFTrack) chain.get(chain.size() - 1);

		main.onContextItemSelected(new RoboMenuItem(113));
		AlertDialog layout = (AlertDialog) ShadowDialog.getLatestDialog();
		layout.findViewById(R.id.tv_map_depths).performClick();
		Intent depths = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MapDepthSettings.class.getName(), depths.getComponent().getClassName());
		MapDepthSettings screen = Robolectric.buildActivity(MapDepthSettings.class, depths).setup().get();
		ShadowLooper.idleMainLooper();
		PreferenceFragmentCompat page = null;
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			if (f instanceof PreferenceFragmentCompat) page = (PreferenceFragmentCompat) f;
		}
		ListPreference unit = page.findPreference("depthmeasure");
		if (unit.callChangeListener("ft")) unit.setValue("ft");
		assertEquals("ft", PreferenceManager.getDefaultSharedPreferences(app).getString("depthmeasure", null));
		assertEquals(1, GPSPrefs.getDepthMeasure(app));

		// a fix; the redraw of the next one is handled just before the choice, so the map refresh it queues comes first
		shadowOf(app.getSystemService(LocationManager.class)).simulateNmeaMessage(
				"$GPGGA,123520,5418.000,N,01006.000,E,1,08,0.9,45.0,M,46.9,M,,*71", System.currentTimeMillis());
		ShadowLooper.idleMainLooper();
		Thread.sleep(900); // the map is redrawn at most every 800 ms
		Message.obtain(GPSService.uiHandler, 1000).sendToTarget(); // what the GPS service sends for a fix
		shadowOf(Looper.getMainLooper()).runOneTask();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_brinotor_id));
		try {
			ShadowLooper.idleMainLooper();
		} catch (UnsatisfiedLinkError e) {
			// the chart view's first layout sets up its camera through the native projection, which is absent
		}
		assertTrue(AFTrack.mapFragment instanceof BrinotorMapFragment);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Mobile SDK Initialization error", shadowOf(alert).getTitle().toString());
		assertTrue(alert.isShowing());
	}

	/** The chart's download frame, switched to "delete stored map" and back, which the chart screen shows without a download button. */
	@Test
	public void downloadFrameSwitchesToDeleteAndBack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppPaths.prepareDirectories();
		AFTrack main = StartApp.startMain("", "");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_brinotor_id));
		try {
			ShadowLooper.idleMainLooper();
		} catch (UnsatisfiedLinkError e) {
			// the chart view's first layout needs the native projection, which is absent
		}
		com.brinotor.android.nms.ui.DownloadMapView frame = ((BrinotorMapFragment) AFTrack.mapFragment).mapFragment.getDownloadMapView();
		frame.setUninstallMode();
		assertTrue("any area can be deleted", frame.checkSelectedAreaSize());
		frame.setInstallMode();
	}
}
