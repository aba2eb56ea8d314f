package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.files.FileUtils;
import app.gps.NmeaParser;
import app.log.GridBounds;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.display.WindCloudActivity;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.overlay.plugin.grib.PluginWindData;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The GRIB plugin's and the wind-cloud plugin's broadcasts (R1, R2) to the receivers the wind data manager registers
 * (the main activity makes it), and the wind-cloud screen started with its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class WindDataTest {

	static final long NOON = 1797422400000L; // 2026-12-16 12:00:00 UTC

	Application app;
	AFTrack main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		main = Robolectric.buildActivity(AFTrack.class).get();
	}

	static String nmea(String body) {
		int cs = 0;
		for (char c : body.toCharArray()) cs ^= c;
		return "$" + body + String.format("*%02X", cs);
	}

	/** R1: the GRIB plugin sends a 3x3 wind grid with two forecast hours, then the values of the chosen hour. */
	@Test
	public void gribWindGridForChosenHour() {
		new WindDataManager(main);
		PluginWindData grid = new PluginWindData(10);
		grid.sizeX = 3;
		grid.sizeY = 3;
		grid.bounds = new GridBounds();
		grid.bounds.minLat = 54;
		grid.bounds.maxLat = 56;
		grid.bounds.minLon = 10;
		grid.bounds.maxLon = 12;
		grid.times.add(new Date(NOON));
		grid.times.add(new Date(NOON + 3600000L));
		app.sendBroadcast(new Intent("de.sampledev.aftrack.overlay.grib.data").putExtra("WindGrip", grid).putExtra("dataType", 10));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, WindDataManager.getTimes().length);
		assertEquals("26-12-16 13:00", WindDataManager.getTimes()[1]);

		// values of 13:00: wind from 270 everywhere, 10 kn in the west column rising to 20 kn in the east one
		float[] dirs = {270, 270, 270, 270, 270, 270, 270, 270, 270};
		float[] speeds = {10, 15, 20, 10, 15, 20, 10, 15, 20};
		update(100, dirs);
		update(101, speeds);
		update(103, new float[9]);
		assertTrue(WindDataManager.hasWindSpeed);
		PluginWindData wind = WindDataManager.getWindData(10);
		assertEquals(NOON + 3600000L, wind.baseTime);
		float[] arrow = FileUtils.interpolateWind(wind, NOON + 3600000L, 55.0, 10.5, null);
		assertEquals(270, arrow[0], 0.5);
		assertEquals(12.5, arrow[1], 0.01);
	}

	void update(int type, float[] values) {
		app.sendBroadcast(new Intent("de.sampledev.aftrack.overlay.grib.data.update").putExtra("dataType", type)
				.putExtra("dataTime", NOON + 3600000L).putExtra("dataArray", values));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** R2: the wind-cloud screen shows the true wind on a wind update; the cloud broadcast fills the cloud the map draws. */
	@Test
	public void windCloudShowsWind() throws Exception {
		WindDataManager manager = new WindDataManager(main);
		WindCloudActivity screen = Robolectric.buildActivity(WindCloudActivity.class, new Intent(app, WindCloudActivity.class)).setup().get();
		NmeaParser.parseNmea(nmea("WIMWV,045.0,T,20.0,N,A"), MainTabActivity.tracker, false);
		app.sendBroadcast(new Intent("de.dortetia.aftrack.wind.update"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("20 kts", ((TextView) screen.findViewById(R.id.textSpeed)).getText().toString());
		assertEquals("45\u00B0", ((TextView) screen.findViewById(R.id.textDir)).getText().toString());

		app.sendBroadcast(new Intent("de.sampledev.st.cloud").putExtra("Cloud_Data",
				"[{\"id\":\"7\",\"name\":\"Ventus\",\"lat\":54.35,\"lon\":10.2,\"time\":1797422400,\"twd\":230,\"tws\":14,\"cog\":80,\"sog\":6.5}]"));
		shadowOf(Looper.getMainLooper()).idle();
		try {
			TrackPoint2 boat = WindDataManager.cloudCache.get("7");
			assertEquals("Ventus", boat.name);
			assertEquals(54.35, boat.longitude, 1e-9); // the cloud keeps latitude here
			assertEquals(14, boat.speed, 1e-9);
			assertEquals(NOON, boat.timestamp);
		} finally {
			if (manager.refreshTimer != null) manager.refreshTimer.cancel();
		}
	}

}
