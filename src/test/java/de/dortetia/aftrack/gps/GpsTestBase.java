package de.dortetia.aftrack.gps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import androidx.preference.PreferenceManager;
import app.paths.AppPaths;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.StartApp;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the GPS job tests share: the GPS service is started as Android starts it (its intent, the preferences the app
 * reads), the services it starts in turn are run the same way, hosts are small servers on 127.0.0.1 started here.
 */
public abstract class GpsTestBase {

	static final String RMC = "$GPRMC,123519,A,5418.000,N,01006.000,E,5.0,90.0,010125,003.1,W*5F";
	static final String GGA = "$GPGGA,123520,5418.000,N,01006.000,E,1,08,0.9,45.0,M,46.9,M,,*71";
	static final String RMC2 = "$GPRMC,123521,A,5424.000,N,01012.000,E,6.0,45.0,010125,,*2E";

	Application app;
	SharedPreferences prefs;
	ServiceController<GPSService> gps;
	ServiceController<GpsdService> gpsd;
	/** Messages the service sends to the activity's handler (1000 = new fix, redraw the map). */
	final List<Integer> ui = new CopyOnWriteArrayList<>();
	final List<AutoCloseable> hosts = new CopyOnWriteArrayList<>();

	Thread.UncaughtExceptionHandler crashHandler;

	@Before
	public void setUp() {
		crashHandler = Thread.getDefaultUncaughtExceptionHandler();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		AppPaths.prepareDirectories();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void tearDown() throws Exception {
		if (gps != null) {
			gps.destroy();
			runServices();
		} else if (AFTrack.gpsService != null) {
			// started from the launcher: the service goes as Android ends it
			AFTrack.gpsService.onDestroy();
			StartApp.runServices(app);
			AFTrack.gpsService = null;
		}
		if (gpsd != null) gpsd.destroy();
		for (AutoCloseable h : hosts) h.close();
		// GPSService.onCreate makes any uncaught exception end the process; later test classes get the usual handler back
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

	/** Starts the GPS service with the given preferences; the activity's handler is bound as GpsServiceConnection does. */
	GPSService startGps(String... keyValues) {
		SharedPreferences.Editor e = prefs.edit();
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1].equals("true") || keyValues[i + 1].equals("false")) e.putBoolean(keyValues[i], Boolean.parseBoolean(keyValues[i + 1]));
			else if (keyValues[i].equals("gpsd_use_connection")) e.putInt(keyValues[i], Integer.parseInt(keyValues[i + 1]));
			else e.putString(keyValues[i], keyValues[i + 1]);
		}
		e.commit();
		gps = Robolectric.buildService(GPSService.class, new Intent(app, GPSService.class)).create().startCommand(0, 1);
		GPSService.uiHandler = new Handler(Looper.getMainLooper(), m -> ui.add(m.what));
		runServices();
		return gps.get();
	}

	/** What Android does with the app's startService/stopService calls for the gpsd service. */
	void runServices() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent() == null || !GpsdService.class.getName().equals(i.getComponent().getClassName())) continue;
			if (gpsd == null) gpsd = Robolectric.buildService(GpsdService.class, i).create();
			gpsd.withIntent(i).startCommand(0, 1);
		}
		while ((i = shadowOf(app).getNextStoppedService()) != null) {
			if (gpsd != null && i.getComponent() != null && GpsdService.class.getName().equals(i.getComponent().getClassName())) {
				gpsd.destroy();
				gpsd = null;
			}
		}
	}

	static void await(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	/** A TCP host on 127.0.0.1 that runs the given conversation with the first client. */
	int tcpHost(Conversation talk) throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);
		hosts.add(server);
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				s.setSoTimeout(10000);
				talk.run(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)), s.getOutputStream());
				Thread.sleep(10000);
			} catch (Exception ignored) {
				// closed at the end of the test
			}
		});
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	interface Conversation {
		void run(BufferedReader in, OutputStream out) throws Exception;
	}

	static void send(OutputStream out, String... lines) throws Exception {
		for (String l : lines) out.write((l + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}
}
