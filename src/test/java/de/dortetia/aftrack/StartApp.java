package de.dortetia.aftrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): starts the manifest's launcher as Android does, with the runtime permissions granted,
 * presses "later" in its dialog, then follows each activity the app starts, saving a PNG of every screen reached under
 * target/start/ and printing the chain. System properties: start.action, start.data (a URI), start.extras (k=v;k=v).
 * Not a test of its own (its name does not match surefire's *Test pattern); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

	static final File OUT = new File(System.getProperty("start.out", "target/start"));

	@Test
	public void start() throws Exception {
		start(System.getProperty("start.action", ""), System.getProperty("start.data", ""),
				System.getProperty("start.extras", ""), 8);
	}

	/** Runs the start; returns the activities reached, in order. */
	public static List<Activity> start(String action, String data, String extras, int maxSteps) throws Exception {
		OUT.mkdirs();
		// no run reaches the internet: addresses the app names go to a closed port here (127.* stays direct)
		for (String p : new String[] {"http", "https"}) {
			if (System.getProperty(p + ".proxyHost") == null) {
				System.setProperty(p + ".proxyHost", "127.0.0.1");
				System.setProperty(p + ".proxyPort", "9");
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device; Robolectric says "removed"
		prepareServices(app);
		PackageManager pm = app.getPackageManager();
		PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null) {
			shadowOf(app).grantPermissions(info.requestedPermissions);
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = pm.queryIntentActivities(launch, 0);
		if (found.isEmpty()) {
			System.out.println("start: stopped: the manifest has no launcher activity");
			return new ArrayList<>();
		}
		launch.setClassName(app.getPackageName(), found.get(0).activityInfo.name);
		if (action != null && !action.isEmpty()) launch.setAction(action);
		if (data != null && !data.isEmpty()) launch.setData(Uri.parse(data));
		if (extras != null && !extras.isEmpty()) {
			for (String kv : extras.split(";")) {
				int eq = kv.indexOf('=');
				if (eq > 0) launch.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
			}
		}
		List<Activity> chain = new ArrayList<>();
		Intent next = launch;
		for (int step = 0; next != null && step < maxSteps; step++) {
			String name = next.getComponent() != null ? next.getComponent().getClassName() : String.valueOf(next);
			Class<? extends Activity> cls;
			try {
				cls = Class.forName(name).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				System.out.println("start: stopped: " + name + " is not in the build yet");
				break;
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).create();
			runServices(app);
			Activity activity = controller.start().postCreate(null).resume().visible().get();
			ShadowLooper.idleMainLooper();
			runServices(app);
			CONTROLLERS.put(activity, controller);
			chain.add(activity);
			System.out.println("start: " + (step + 1) + ". " + name);
			saveScreen(activity.getWindow().getDecorView(), step + "-" + cls.getSimpleName());
			pressLater(activity, step);
			grantRequested(activity);
			ShadowLooper.idleMainLooper();
			ShadowActivity shadow = shadowOf(activity);
			next = shadow.getNextStartedActivity();
			if (next == null) next = shadowOf(app).getNextStartedActivity();
		}
		return chain;
	}

	static final Map<String, Service> SERVICES = new HashMap<>();
	static final Set<String> CREATED = new HashSet<>();
	/** The controller of each activity reached, so a test can take it through pause/stop/destroy. */
	public static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

	/**
	 * Robolectric answers a bindService with the binder known at the time of the call, so each service of the
	 * manifest gets its instance (not yet created) and the binder its onBind gives, before the app runs.
	 */
	public static void prepareServices(Application app) throws Exception {
		SERVICES.clear();
		CREATED.clear();
		CONTROLLERS.clear();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
		if (info.services == null) return;
		for (ServiceInfo si : info.services) newService(app, si.name);
	}

	static void newService(Application app, String name) {
		Intent intent = new Intent().setClassName(app.getPackageName(), name);
		try {
			Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).get();
			SERVICES.put(name, service);
			IBinder binder = service.onBind(intent);
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
			}
		} catch (ClassNotFoundException | RuntimeException e) {
			// not in the build, or binding refused (onBind throws): the bind is answered with no binder
		}
	}

	/**
	 * Does what Android does for the services the app stopped, started or bound: a stopped service gets onDestroy
	 * (and a new instance for a later start); a started one onCreate once, then onStartCommand. Robolectric keeps
	 * stops and starts apart, so stops go first, as in a restart.
	 */
	public static void runServices(Application app) {
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
			String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
			if (CREATED.remove(name)) {
				SERVICES.get(name).onDestroy();
				newService(app, name);
				System.out.println("start:    service stopped " + name);
			}
		}
		Set<Intent.FilterComparison> seen = new HashSet<>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent() == null || !seen.add(new Intent.FilterComparison(intent))) continue;
			String name = intent.getComponent().getClassName();
			Service service = SERVICES.get(name);
			if (service == null) {
				System.out.println("start:    service " + name + " is not in the build");
				continue;
			}
			if (CREATED.add(name)) service.onCreate(); // called directly: the controller would idle the looper
			service.onStartCommand(intent, 0, seen.size());
			System.out.println("start:    service " + name);
		}
	}

	/** The launcher's dialog: presses the button that says "later" (the app's string app_later). */
	static void pressLater(Activity activity, int step) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return;
		saveScreen(dialog.getWindow().getDecorView(), step + "-dialog");
		int later = activity.getResources().getIdentifier("app_later", "string", activity.getPackageName());
		CharSequence text = later != 0 ? activity.getText(later) : null;
		for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
			Button b = ((AlertDialog) dialog).getButton(which);
			if (b != null && text != null && text.toString().contentEquals(b.getText())) {
				System.out.println("start:    pressed \"" + b.getText() + "\"");
				b.performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
	}

	/** Answers a runtime permission request as Android does when the user allows it. */
	static void grantRequested(Activity activity) {
		ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
		if (req == null) return;
		int[] granted = new int[req.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		System.out.println("start:    granted " + Arrays.toString(req.requestedPermissions));
		activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
	}

	/** Starts from the launcher; returns the main activity reached. */
	public static AFTrack startMain(String action, String data) throws Exception {
		List<Activity> chain = start(action, data, "", 4);
		assertEquals(AFTrack_start.class, chain.get(0).getClass());
		Activity last = chain.get(chain.size() - 1);
		assertTrue("main activity reached, not " + last, last instanceof AFTrack);
		return (AFTrack) last;
	}

	public static void await(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Lets the main looper run for ms milliseconds, as the app runs while the user waits. */
	public static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Lets n frames of 50 ms pass, drawing the window as the display does (animations advance in draw). */
	public static void frames(Activity a, int n) {
		View decor = a.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < n; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			decor.draw(canvas);
		}
	}

	/** Shows the context menu of a view the way the app does and picks the entry with the given title. */
	public static void pickMenuEntry(String title) {
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("a menu dialog is shown", dialog instanceof AlertDialog && dialog.isShowing());
		android.widget.ListAdapter items = ((AlertDialog) dialog).getListView().getAdapter();
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < items.getCount(); i++) {
			seen.append(items.getItem(i)).append("; ");
			if (title.contentEquals(String.valueOf(items.getItem(i)))) {
				shadowOf((AlertDialog) dialog).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no entry \"" + title + "\" in " + seen);
	}

	public static void saveScreen(View root, String name) throws Exception {
		int w = root.getWidth() > 0 ? root.getWidth() : 1233;
		int h = root.getHeight() > 0 ? root.getHeight() : 2673;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File f = new File(OUT, name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start:    screen " + f.getPath());
	}
}
