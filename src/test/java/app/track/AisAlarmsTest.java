package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.media.UiHandler;

import app.gps.LocationRegistry;
import app.gps.NmeaParser;
import app.gps.OutOfBitsException;
import app.gps.SixBitReader;
import app.overlay2.AisFullOverlay;
import app.overlay2.OverlayBase;
import app.paths.AppPaths;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.AisAlarmService;
import de.dortetia.aftrack.StartApp;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.util.online.ais.AisService;

import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * AIS reception (A1, A2) and the AIS CPA alarm (L4), run from AisService as Android starts it with its START intent,
 * fed by a local AIS gateway (TCP) or datagrams (UDP); the AIS sentences are made here by a small six-bit encoder.
 * (The GPS service's alarms L1-L3 are in de.dortetia.aftrack.gps.GpsAlarmsTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class AisAlarmsTest {

	// ---------------------------------------------------------------- AIS sentences made in the test

	/** Bit string of an AIS message. */
	static final class Bits {
		final StringBuilder b = new StringBuilder();

		Bits u(long v, int n) {
			for (int i = n - 1; i >= 0; i--) b.append((v >> i & 1) == 1 ? '1' : '0');
			return this;
		}

		/** Six-bit text ('@' pads). */
		Bits t(String s, int chars) {
			for (int i = 0; i < chars; i++) {
				char c = i < s.length() ? s.charAt(i) : '@';
				u(c >= 64 ? c - 64 : c, 6);
			}
			return this;
		}

		/** The !AIVDM sentences carrying it (several when the payload is long). */
		List<String> vdm(int seq) {
			int fill = (6 - b.length() % 6) % 6;
			StringBuilder p = new StringBuilder();
			String bits = b + "000000".substring(0, fill);
			for (int i = 0; i < bits.length(); i += 6) {
				int v = Integer.parseInt(bits.substring(i, i + 6), 2);
				p.append((char) (v < 40 ? v + 48 : v + 56));
			}
			List<String> out = new ArrayList<>();
			int parts = (p.length() + 59) / 60;
			for (int i = 0; i < parts; i++) {
				String body = "AIVDM," + parts + "," + (i + 1) + "," + (parts > 1 ? seq : "") + ",A,"
						+ p.substring(i * 60, Math.min(p.length(), i * 60 + 60)) + "," + (i == parts - 1 ? fill : 0);
				int cs = 0;
				for (char c : body.toCharArray()) cs ^= c;
				out.add("!" + body + String.format("*%02X", cs));
			}
			return out;
		}
	}

	static long e4(double deg) {
		return Math.round(deg * 600000);
	}

	/** Type 1 (class A position) or 18 (class B position): speed knots, course degrees. */
	static List<String> position(int type, long mmsi, double lat, double lon, double sog, double cog) {
		Bits b = new Bits().u(type, 6).u(0, 2).u(mmsi, 30);
		if (type == 18) b.u(0, 8);
		else b.u(0, 4).u(0, 8);
		b.u(Math.round(sog * 10), 10).u(0, 1).u(e4(lon) & 0xFFFFFFFL, 28).u(e4(lat) & 0x7FFFFFFL, 27)
				.u(Math.round(cog * 10), 12).u(Math.round(cog), 9).u(30, 6);
		return b.u(0, 168 - b.b.length()).vdm(0);
	}

	/** Type 5 (class A static data, two sentences). */
	static List<String> staticData(long mmsi, String name, String callsign, String dest) {
		Bits b = new Bits().u(5, 6).u(0, 2).u(mmsi, 30).u(0, 2).u(9123456, 30).t(callsign, 7).t(name, 20).u(70, 8)
				.u(80, 9).u(20, 9).u(6, 6).u(6, 6).u(1, 4).u(5, 4).u(17, 5).u(22, 5).u(30, 6).u(60, 8).t(dest, 20);
		return b.u(0, 2).vdm(3);
	}

	/** Type 24 part A (class B name). */
	static List<String> nameReport(long mmsi, String name) {
		return new Bits().u(24, 6).u(0, 2).u(mmsi, 30).u(0, 2).t(name, 20).vdm(0);
	}

	// ---------------------------------------------------------------- helpers

	static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The ship store is closed as the app closes it. */
	@After
	public void tearDown() {
		if (AisShipStore.pendingShips != null) AisShipStore.closeDatabase();
	}

	/** Own boat at 54.3 N 10.1 E, stopped; the ship store the main activity makes. */
	static AFTrack ownBoatAndStore() {
		AppPaths.prepareDirectories();
		AFTrack main = Robolectric.buildActivity(AFTrack.class).get();
		Location own = new Location("gps");
		own.setLatitude(54.3);
		own.setLongitude(10.1);
		MainTabActivity.tracker.setFromLocation(own);
		new AisShipStore(main, AppPaths.dataDir + "aiscache.db", new UiHandler(main, main));
		return main;
	}

	/** A local AIS gateway: sends the lines again and again to each client, as a receiver repeats reports. */
	static final class Gateway extends Thread {
		final ServerSocket server;
		final List<String> lines;
		volatile boolean stop;

		Gateway(List<String> lines) throws Exception {
			this.lines = lines;
			server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
			start();
		}

		@Override
		public void run() {
			try (Socket s = server.accept(); PrintWriter w = new PrintWriter(s.getOutputStream(), true)) {
				for (int round = 0; round < 100 && !stop; round++) {
					for (String line : lines) w.print(line + "\r\n");
					w.flush();
					Thread.sleep(300);
				}
			} catch (Exception ignored) {
			}
		}

		void close() throws Exception {
			stop = true;
			server.close();
			join(2000);
		}
	}

	// ---------------------------------------------------------------- jobs

	/** A1/A2: the AIS server setting points at a local gateway; the ships it reports appear with name, course, speed. */
	@Test
	public void aisFromTcpServerShowsTargets() throws Exception {
		ownBoatAndStore();
		List<String> lines = new ArrayList<>();
		lines.addAll(position(1, 211000001, 54.40, 10.30, 12.5, 45.0));
		lines.addAll(staticData(211000001, "NORDLICHT", "DABC", "KIEL"));
		lines.addAll(position(18, 244000002, 54.20, 10.00, 6.0, 180.0));
		lines.addAll(nameReport(244000002, "SEESTERN"));
		Gateway gateway = new Gateway(lines);
		RuntimeEnvironment.getApplication().getSharedPreferences("gpsgate_prefs", 0).edit()
				.putString("aishost", "127.0.0.1").putInt("aisport", gateway.server.getLocalPort()).putBoolean("useudp", false).commit();
		ServiceController<AisService> service = Robolectric.buildService(AisService.class,
				new Intent("de.dortetia.aftrack.START")).create().startCommand(0, 1);
		try {
			// each report is merged on its own thread, so a name may come before the position: wait for all
			waitFor(() -> named("211000001", "NORDLICHT") && named("244000002", "SEESTERN")
					&& AisShipStore.pendingShips.get("211000001").course > 0 && AisShipStore.pendingShips.get("244000002").course > 0, 15000);
			ShipInfo a = AisShipStore.pendingShips.get("211000001");
			ShipInfo b = AisShipStore.pendingShips.get("244000002");
			assertEquals("NORDLICHT", a.shipName);
			assertEquals("KIEL", a.destination);
			assertEquals(12.5, a.speed, 0.01);
			assertEquals(45.0, a.course, 0.01);
			assertEquals(54.40, a.latitude, 1e-5);
			assertEquals("SEESTERN", b.shipName);
			assertEquals(180.0, b.course, 0.01);
			// the list the AIS overlays draw: the ship under its name, at its range (9.2 nm)
			AisTarget shown = (AisTarget) LocationRegistry.fixesByName.get("211000001");
			assertEquals("NORDLICHT", shown.shipName);
			assertEquals(9.2, shown.value, 0.1);
			assertTrue(LocationRegistry.fixesByLocation.containsValue(shown));
		} finally {
			service.destroy();
			gateway.close();
		}
	}

	/** A1: the system restarts the AIS service it killed while connected (a sticky restart, no intent): the ships come in again. */
	@Test
	public void aisStickyRestartReconnects() throws Exception {
		ownBoatAndStore();
		Gateway gateway = new Gateway(position(1, 211000011, 54.40, 10.30, 12.5, 45.0));
		RuntimeEnvironment.getApplication().getSharedPreferences("gpsgate_prefs", 0).edit()
				.putString("aishost", "127.0.0.1").putInt("aisport", gateway.server.getLocalPort()).putBoolean("useudp", false).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("AisService", 0).edit().putBoolean("aisIsStarted", true).commit();
		ServiceController<AisService> service = Robolectric.buildService(AisService.class).create();
		try {
			service.get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
			waitFor(() -> false, 500);
			AisShipStore.pendingShips.remove("211000011");
			waitFor(() -> AisShipStore.pendingShips.containsKey("211000011"), 10000);
			assertTrue("reports received after the restart", AisShipStore.pendingShips.containsKey("211000011"));
		} finally {
			service.destroy();
			gateway.close();
		}
	}

	/** L4 (and A1 over UDP): a ship closing under the CPA limit starts AisAlarmService; its notification's Stop ends it. */
	@Test
	public void closingTargetOverUdpRingsAisAlarm() throws Exception {
		AFTrack main = ownBoatAndStore();
		int port;
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		RuntimeEnvironment.getApplication().getSharedPreferences("gpsgate_prefs", 0).edit()
				.putInt("aisport", port).putBoolean("useudp", true).commit();
		ServiceController<AisService> service = Robolectric.buildService(AisService.class,
				new Intent("de.dortetia.aftrack.START")).create().startCommand(0, 1);
		// 0.3 nm north of the own boat, heading south at 10 knots: CPA 0 in under two minutes
		byte[] report = position(1, 211000003, 54.305, 10.1, 10.0, 180.0).get(0).getBytes();
		Intent alarm = null;
		try (DatagramSocket out = new DatagramSocket()) {
			for (int i = 0; i < 100 && alarm == null; i++) {
				out.send(new DatagramPacket(report, report.length, InetAddress.getByName("127.0.0.1"), port));
				waitFor(() -> false, 100);
				alarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			}
		} finally {
			service.destroy();
		}
		ShipInfo ship = AisShipStore.pendingShips.get("211000003");
		assertTrue("CPA " + ship.cpa, ship.cpa < 0.05);
		assertTrue("TCPA " + ship.tcpa, ship.tcpa > 1.5 && ship.tcpa < 2.0);
		assertEquals(AisAlarmService.class.getName(), alarm.getComponent().getClassName());
		pressStop(Robolectric.buildService(AisAlarmService.class, alarm).create().startCommand(0, 1), 9);
	}

	/** Presses the Stop button of the alarm notification: the alarm service ends itself. */
	static void pressStop(ServiceController<? extends Service> alarm, int notificationId) throws Exception {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(notificationId);
		assertEquals("Stop", n.actions[0].title.toString());
		n.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(alarm.get()).isStoppedBySelf());
	}

	// ---------------------------------------------------------------- rules

	static SixBitReader reader(String payload) {
		SixBitReader r = new SixBitReader();
		r.text = payload;
		return r;
	}

	/** Six-bit armour, VDM assembly and checks, CPA/TCPA and the MMSI's country. */
	@Test
	public void sixBitAisAndCpaRules() throws Exception {
		// '0'..'W' carry 0..39, '`'..'w' 40..63; fields run across characters
		SixBitReader r = reader("w0`");
		assertEquals(7, r.readBits(3));
		assertEquals(0b111000, r.readBits(6));
		assertEquals(0b000101000, r.readBits(9));
		assertEquals(-2, reader("wP").readSignedBits(8)); // 111111 10..: -2 in 8 bits
		assertEquals("A @", reader("1P0").readString(3)); // 1 -> 'A', 32 -> ' ', 0 -> '@'
		assertThrows(IllegalArgumentException.class, () -> reader("X").readBits(6));
		assertThrows(OutOfBitsException.class, () -> reader("w").readBits(7));

		ownBoatAndStore();
		GpsTracker tracker = new GpsTracker();
		// its position report first (heading 45), then its static data, which carries no heading
		assertTrue(NmeaParser.parseNmea(position(1, 211000009, 54.31, 10.1, 5, 45).get(0), tracker, false));
		waitFor(() -> AisShipStore.pendingShips.containsKey("211000009"), 5000);
		List<String> ship = staticData(211000009, "ZWEITEILIG", "DXYZ", "ROSTOCK");
		assertFalse(NmeaParser.parseNmea(ship.get(0), tracker, false)); // waits for part 2
		assertTrue(NmeaParser.parseNmea(ship.get(1), tracker, false));
		assertFalse(NmeaParser.parseNmea(position(1, 211000010, 91.0, 10.0, 5, 0).get(0), tracker, false)); // latitude 91
		assertFalse(NmeaParser.parseNmea(new Bits().u(6, 6).u(0, 2).u(211000011, 30).u(0, 130).vdm(0).get(0), tracker, false));
		GPSService.ownMmsi = "211000012";
		try {
			assertFalse(NmeaParser.parseNmea(position(1, 211000012, 54.3, 10.1, 5, 0).get(0), tracker, false)); // own ship
		} finally {
			GPSService.ownMmsi = null;
		}
		waitFor(() -> named("211000009", "ZWEITEILIG"), 5000);
		assertEquals("ROSTOCK", AisShipStore.pendingShips.get("211000009").destination);
		assertEquals(45.0, AisShipStore.pendingShips.get("211000009").heading, 0);

		// own boat stopped at 54.3 N 10.1 E, CPA limit 0.5 nm
		ShipInfo crossing = target(54.303, 10.097, 90); // 0.18 nm north, crossing ahead eastwards at 10 kn
		assertEquals(0.18, crossing.cpa, 0.01);
		assertEquals(0.63, crossing.tcpa, 0.05); // minutes
		ShipInfo leaving = target(54.303, 10.1, 0);
		assertEquals(100, leaving.cpa, 0);
		assertTrue(leaving.tcpa < 0);
		ShipInfo far = target(54.4, 10.1, 180); // closing, but 6 nm away: not yet checked
		assertEquals(100, far.cpa, 0);

		assertEquals("Germany (Federal Republic of)", AisShipStore.mmsiCountry("211000001"));
		assertEquals("SAR aircraft Germany (Federal Republic of)", AisShipStore.mmsiCountry("111211000"));
		assertEquals("MOB device ", AisShipStore.mmsiCountry("972000001"));
	}

	/** A2: a safety message (type 14) is listed in the AIS list as such, not as a vessel. */
	@Test
	public void safetyMessageListedAsSuch() throws Exception {
		ownBoatAndStore();
		assertTrue(NmeaParser.parseNmea(new Bits().u(14, 6).u(0, 2).u(211000041, 30).u(0, 2).t("TEST", 4).vdm(0).get(0), new GpsTracker(), false));
		waitFor(() -> LocationRegistry.fixesByName.containsKey("211000041"), 5000);
		assertEquals("Safety Msg 211000041", LocationRegistry.fixesByName.get("211000041").toString());
	}

	/** A1 with the ship group file (one "mmsi,group" line a ship): the first report loads it and its ship appears. */
	@Test
	public void groupFileLoadedOnFirstReport() throws Exception {
		ownBoatAndStore();
		java.nio.file.Files.write(new java.io.File(AppPaths.dataDir, "aisgroup.txt").toPath(), "211000031,2\n211000032,3\n".getBytes());
		assertTrue(NmeaParser.parseNmea(position(1, 211000031, 54.40, 10.30, 12.5, 45.0).get(0), new GpsTracker(), false));
		waitFor(() -> AisShipStore.pendingShips.containsKey("211000031"), 5000);
		assertTrue("the first report's ship", AisShipStore.pendingShips.containsKey("211000031"));
		assertTrue(AisShipStore.initialized);
	}

	/** A2: a ship tapped on the started app's map shows the details ShipInfo writes, with the flag's country. */
	@Test
	public void tappedShipShowsItsDetails() throws Exception {
		StartApp.startMain("", "");
		assertTrue(NmeaParser.parseNmea(position(1, 211000021, 54.40, 10.30, 12.5, 45.0).get(0), new GpsTracker(), false));
		waitFor(() -> AisShipStore.pendingShips.containsKey("211000021"), 5000);
		GpsTracker tracker = new GpsTracker(); // the static report's two parts go through one parser state
		for (String line : staticData(211000021, "ABEND", "DEFG", "KIEL")) NmeaParser.parseNmea(line, tracker, false);
		waitFor(() -> named("211000021", "ABEND"), 5000);
		ShipInfo ship = AisShipStore.pendingShips.get("211000021");
		for (OverlayBase layer : AFTrack.mapFragment.layerViews)
			if (layer instanceof AisFullOverlay) ((AisFullOverlay) layer).listener.dispatch(-1, ship); // what a tap on its icon calls
		String text = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(text, text.contains("MMSI 211000021 -- Germany (Federal Republic of)") && text.contains("Speed 12.5 kts"));
		assertTrue(text, text.contains("ETA May 17, 22:30")); // the static report's ETA, on the 24-hour clock
	}

	/** A target at lat/lon doing 10 kn on the course, with its range and CPA worked out as ShipUpdateTask does. */
	static ShipInfo target(double lat, double lon, double course) {
		ShipInfo s = new ShipInfo();
		s.latitude = lat;
		s.longitude = lon;
		s.location.setLatitude(lat);
		s.location.setLongitude(lon);
		s.speed = 10;
		s.course = course;
		s.minDistance = s.location.distanceTo(AFTrack.getMapSettings()) / 1862.0;
		AisShipStore.computeCpa(s, AFTrack.getMapSettings());
		return s;
	}

	static boolean named(String mmsi, String name) {
		ShipInfo s = AisShipStore.pendingShips.get(mmsi);
		return s != null && name.equals(s.shipName);
	}
}
