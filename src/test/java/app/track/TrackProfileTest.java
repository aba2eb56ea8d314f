/*
 * Drives the app from launch to the altitude profile. It starts the activity chain and stores a
 * six-point track through TrackManager, then opens the track list from the main activity's options
 * menu and picks "profile" for that track. The list's result is handed to the main activity by
 * hand, while its pause, stop, restart, start and resume are replayed. The dock's ProfileView must
 * then hold the stored track; it is drawn into a bitmap, saved as target/tracks/profile.png, and
 * checked for plotted points and green fill.
 */
package app.track;

import static de.dortetia.aftrack.StartApp.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.StartApp;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.display.views.ProfileView;
import app.ui2.TrackListFragment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/** T5: from the main activity, the track list's "profile" shows the track's altitude profile in the dock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TrackProfileTest {

	@Test
	public void profileOfTrack() throws Exception {
		// the device has its shared storage mounted (the app keeps its database there)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<Activity> chain = StartApp.start("", "", "", 4);
		// The main activity is the last one in the chain StartApp.start returns.
		AFTrack main = (AFTrack) chain.get(chain.size() - 1);
		idle(1000);
		// a track as the recorder stores it: 6 points 10 s apart, climbing then descending
		long id = TrackManager.createTrack();
		// Six altitudes give six points, more than the five the later pointCount check asks for.
		double[] alt = {20, 40, 70, 60, 90, 50};
		for (int i = 0; i < alt.length; i++) {
			TrackPoint p = new TrackPoint();
			p.latitude = 54.3 + i * 0.001;
			p.longitude = 10.1;
			p.altitude = alt[i];
			p.hasAltitude = true;
			p.accuracy = 5;
			p.time = 1700000000000L + i * 10000L;
			TrackManager.addPoint(RuntimeEnvironment.getApplication(), id, p);
		}
		// options menu "Tracks" opens the list; its row menu "profile" returns to the main activity
		// the list covers the main activity, which is paused and stopped meanwhile, then restarted with the result
		Instrumentation life = ShadowInstrumentation.getInstrumentation();
		main.onOptionsItemSelected(new RoboMenuItem(1));
		life.callActivityOnPause(main);
		life.callActivityOnStop(main);
		// The options item starts the list for a result, and its intent is kept so the result can
		// be matched back to this request.
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ListsTabActivityFragment.class.getName(), open.intent.getComponent().getClassName());
		ListsTabActivityFragment lists = Robolectric.buildActivity(ListsTabActivityFragment.class, open.intent).setup().get();
		idle(200);
		TrackListFragment list = (TrackListFragment) lists.currentFragment;
		// The list row index is the track's position in TrackManager.tracks.
		int pos = TrackManager.tracks.indexOf(TrackManager.findTrack(id));
		list.showProfile(pos);
		idle(500);
		// Choosing "profile" finishes the list; its result code and intent are then passed to the
		// main activity as on a normal return.
		assertTrue(lists.isFinishing());
		shadowOf(main).receiveResult(open.intent, shadowOf(lists).getResultCode(), shadowOf(lists).getResultIntent());
		life.callActivityOnRestart(main);
		life.callActivityOnStart(main);
		life.callActivityOnResume(main);
		idle(1500);

		ProfileView profile = main.findViewById(de.dortetia.aftrack.lite.R.id.dock_profile);
		assertNotNull("profile dock shown", profile);
		idle(300);
		assertNotNull(profile.getTrackData());
		// The id from createTrack is compared with the shown track's startMillis, so the two must
		// match for the stored track to count as shown.
		assertEquals(id, profile.getTrackData().startMillis);
		// Before layout the view may measure 0, so a fixed 1080 x 420 bitmap keeps drawing
		// possible.
		int w = profile.getWidth() > 0 ? profile.getWidth() : 1080, h = profile.getHeight() > 0 ? profile.getHeight() : 420;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		profile.draw(new Canvas(bitmap));
		File out = new File("target/tracks");
		out.mkdirs();
		try (FileOutputStream f = new FileOutputStream(new File(out, "profile.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		assertTrue("altitude profile plotted", profile.pointCount >= 5);
		int green = 0;
		// Only every second pixel in each direction is sampled, so 100 green samples stand for
		// about 400 green pixels.
		for (int x = 0; x < w; x += 2)
			for (int y = 0; y < h; y += 2)
				if (bitmap.getPixel(x, y) == Color.GREEN) green++;
		assertTrue("filled profile", green > 100);
	}
}
