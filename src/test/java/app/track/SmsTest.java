package app.track;

import static de.dortetia.aftrack.StartApp.await;
import static de.dortetia.aftrack.StartApp.frames;
import static de.dortetia.aftrack.StartApp.pickMenuEntry;
import static de.dortetia.aftrack.StartApp.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import androidx.preference.PreferenceManager;

import app.gps.NmeaParser;

import com.android.internal.telephony.ISms;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.StartApp;
import de.dortetia.aftrack.lite.R;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Position SMS in and out (X1-X4) in the app started from the launcher. SMS arrive as Android delivers them: an
 * SMS_RECEIVED (and, for the default SMS app, SMS_DELIVER) broadcast with 3GPP PDUs made here, to the receiver the
 * manifest registers; sent SMS are read back from Robolectric's SmsManager. The phone (contacts, SMS service, SMS
 * store, its SMS app) is given to Robolectric where it lacks it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SmsTest {

	static final long NOON = 1797422400000L; // 2026-12-16 12:00:00 UTC

	/** The phone's contacts (two numbers with names) and its SMS store (content://sms). */
	public static class Phone extends ContentProvider {
		static final List<ContentValues> inbox = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME});
			String number = uri.getLastPathSegment();
			if (number.equals("+4917012345")) c.addRow(new Object[] {"Anna"});
			if (number.equals("+4917099999")) c.addRow(new Object[] {"Bert"});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inbox.add(values);
			return Uri.withAppendedPath(uri, String.valueOf(inbox.size()));
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
	AFTrack main;

	/** The phone: contacts, SMS store, telephony, the SMS service and its SMS app; the number positions go to. */
	@Before
	public void setUp() {
		Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(Phone.class, "sms");
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.messaging");
		ResolveInfo messaging = new ResolveInfo();
		messaging.activityInfo = new ActivityInfo();
		messaging.activityInfo.packageName = "com.android.messaging";
		messaging.activityInfo.name = "com.android.messaging.ui.Conversations";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, messaging);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceSmsCapable(true);
		// the phone's SMS service, which Robolectric lacks: it names subscription 1 for SMS
		Binder smsBinder = new Binder();
		IInterface sms = (IInterface) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
				(proxy, method, args) -> method.getName().equals("asBinder") ? smsBinder
						: method.getReturnType() == int.class ? (Object) 1 : method.getReturnType() == boolean.class ? (Object) false : null);
		smsBinder.attachInterface(sms, ISms.class.getName());
		org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", ISms.class, sms);
		// GPS mode 2 takes the chip's NMEA, as the own position for the answers
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "2").putString("smssendto", "+4917012345").commit();
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

	/** Starts the app, waits for its waypoint groups and gives it the own fix 54.25 N 10.125 E at noon. */
	void start() throws Exception {
		main = startMain("", "");
		await("waypoint groups loaded", () -> WaypointManager.currentGroup != null);
		shadowOf(app.getSystemService(LocationManager.class)).simulateNmeaMessage(
				nmea("GPRMC,120000,A,5415.000,N,01007.500,E,0.0,0.0,161226,,"), NOON);
		ShadowLooper.idleMainLooper();
		assertEquals(54.25, AFTrack.getMapSettings().getLatitude(), 1e-6);
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	// ---------------------------------------------------------------- SMS made here

	/** A 3GPP SMS-DELIVER PDU (UCS-2 text, so any character fits). */
	static byte[] deliverPdu(String from, String text) {
		return deliverPdu(from, text, 0, 0);
	}

	/** Part part of total of a long SMS (total 0: a whole SMS): a concatenation header before the text. */
	static byte[] deliverPdu(String from, String text, int part, int total) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		o.write(0x00); // no service centre
		o.write(total > 0 ? 0x44 : 0x04); // SMS-DELIVER, with a user data header for a part
		o.write(digits.length());
		o.write(from.startsWith("+") ? 0x91 : 0x81);
		String d = digits.length() % 2 == 1 ? digits + "F" : digits;
		for (int i = 0; i < d.length(); i += 2) o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
		o.write(0x00); // protocol id
		o.write(0x08); // UCS-2
		o.write(new byte[] {0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00}, 0, 7); // 26-12-16 12:00:00
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		byte[] udh = total > 0 ? new byte[] {0x05, 0x00, 0x03, 0x2a, (byte) total, (byte) part} : new byte[0];
		o.write(udh.length + ud.length);
		o.write(udh, 0, udh.length);
		o.write(ud, 0, ud.length);
		return o.toByteArray();
	}

	/**
	 * As the phone delivers an SMS: SMS_DELIVER to the default SMS app only, then SMS_RECEIVED to all holding RECEIVE_SMS.
	 * A long SMS comes in parts, all of them in one broadcast.
	 */
	void receiveSms(String from, String... parts) {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) pdus[i] = parts.length == 1 ? deliverPdu(from, parts[i]) : deliverPdu(from, parts[i], i + 1, parts.length);
		for (String action : new String[] {Telephony.Sms.Intents.SMS_DELIVER_ACTION, Telephony.Sms.Intents.SMS_RECEIVED_ACTION}) {
			if (action.equals(Telephony.Sms.Intents.SMS_DELIVER_ACTION) && !app.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(app)))
				continue;
			Intent sms = new Intent(action).putExtra("pdus", pdus).putExtra("format", "3gpp");
			app.sendOrderedBroadcast(sms, Manifest.permission.RECEIVE_SMS);
			ShadowLooper.idleMainLooper();
		}
	}

	static String nmea(String body) {
		int cs = 0;
		for (char c : body.toCharArray()) cs ^= c;
		return "$" + body + String.format("*%02X", cs);
	}

	static String lastSms() {
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		return sent == null ? null : sent.getDestinationAddress() + ": " + sent.getText();
	}

	static boolean validChecksum(String sentence) {
		int star = sentence.indexOf('*');
		return nmea(sentence.substring(1, star)).equals(sentence);
	}

	// ---------------------------------------------------------------- jobs

	/** X1: an RMC and a maps link from two contacts: waypoints named after them, on the map; in multi-user mode a track. */
	@Test
	public void x1PositionSmsMakeWaypointsAndTracks() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("smslogmode", "multi").putBoolean("sms_with_log", true).commit();
		start();
		receiveSms("+4917012345", nmea("GPRMC,115500,A,5415.6000,N,01007.4040,E,3.5,90.0,161226,,"));
		receiveSms("+4917012345", nmea("GPRMC,120000,A,5415.9000,N,01007.5000,E,3.5,90.0,161226,,"));
		receiveSms("+4917099999", "Here I am https://maps.google.com/maps?q=54.2400,10.1400");

		Waypoint anna = WaypointManager.database.findWaypoint("Anna");
		assertEquals(54.265, anna.latitude, 1e-5);
		assertEquals(10.125, anna.longitude, 1e-5);
		Waypoint bert = WaypointManager.database.findWaypoint("Bert");
		assertEquals(54.24, bert.latitude, 1e-5);
		assertEquals(10.14, bert.longitude, 1e-5);
		TrackStatistics track = WaypointManager.database.getTrack((Long) TrackManager.visibleTracks.get(anna.rowId));
		WaypointManager.database.loadTrackPoints(track, 100, false);
		// the first report only seeds the track filter (an RMC alone gives 300 m accuracy): the track ends at the last one
		assertEquals(54.265, track.points.get(track.points.size() - 1).latitude, 1e-5);

		// on the map: in the waypoint list the map's waypoint layer was given
		List<String> shown = new ArrayList<>();
		for (Object layer : AFTrack.mapFragment.layerViews)
			if (layer instanceof app.overlay2.WaypointOverlay2)
				for (Object w : ((app.overlay2.WaypointOverlay2) layer).points) shown.add(((Waypoint) w).name);
		assertTrue(shown.toString(), shown.contains("Anna") && shown.contains("Bert"));
		frames(main, 2);
		StartApp.saveScreen(main.getWindow().getDecorView(), "x1-sms-waypoints");
	}

	/** X1: a position text too long for one SMS arrives in two parts (UCS-2: 67 characters a part) and is read whole. */
	@Test
	public void x1LongPositionTextInTwoParts() throws Exception {
		start();
		String text = "Meet me at the harbour entrance, next to the fuel dock: https://maps.google.com/maps?q=54.3100,10.1600";
		receiveSms("+4917055555", text.substring(0, 67), text.substring(67)); // not a contact: named by the number
		Waypoint sender = WaypointManager.database.findWaypoint("+4917055555");
		assertNotNull("waypoint of the sender", sender);
		assertEquals(54.31, sender.latitude, 1e-5);
		assertEquals(10.16, sender.longitude, 1e-5);
	}

	/** X1: a tracker's battery warning (no position) from a known sender makes that sender's waypoint the current one again. */
	@Test
	public void x1BatteryTextSelectsSendersWaypoint() throws Exception {
		start();
		receiveSms("+4917012345", nmea("GPRMC,120000,A,5415.9000,N,01007.5000,E,3.5,90.0,161226,,"));
		receiveSms("+4917099999", "Here I am https://maps.google.com/maps?q=54.2400,10.1400");
		assertEquals("Bert", WaypointManager.currentWaypoint.name);
		receiveSms("+4917012345", "AKKU LEER MOBIL A");
		assertEquals("Anna", WaypointManager.currentWaypoint.name);
	}

	/** X2: "aftrack.getposition()" from the configured number (by SMS, or from the SMS plugin) is answered with the own position as RMC. */
	@Test
	public void x2PositionRequestIsAnswered() throws Exception {
		start();
		receiveSms("+4917055555", "aftrack.getposition()"); // not the configured number: no answer
		assertNull(lastSms());
		receiveSms("+4917012345", "aftrack.getposition()");
		String reply = lastSms();
		assertNotNull("a reply SMS was sent", reply);
		assertTrue(reply, reply.startsWith("+4917012345: $GPRMC,120000.000,A,5415.0000,N,01007.5000,E,0.0,"));
		assertTrue(reply, validChecksum(reply.substring(reply.indexOf('$'))));

		// the same request through an installed SMS plugin app: its broadcast in, the answer handed back to it
		android.content.pm.PackageInfo plugin = new android.content.pm.PackageInfo();
		plugin.packageName = "org.example.aftrack.plugin.sms";
		plugin.applicationInfo = new android.content.pm.ApplicationInfo();
		plugin.applicationInfo.packageName = plugin.packageName;
		shadowOf(app.getPackageManager()).installPackage(plugin);
		app.sendOrderedBroadcast(new Intent("org.example.aftrack.plugin.sms.RECEIVE").putExtra("number", "+4917012345")
				.putExtra("name", "Anna").putExtra("message", "aftrack.getposition()"), null);
		ShadowLooper.idleMainLooper();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent answer = sent.get(sent.size() - 1);
		assertEquals("org.example.aftrack.plugin.sms.SEND", answer.getAction());
		assertEquals("+4917012345", answer.getStringExtra("number"));
		assertTrue(answer.getStringExtra("message"), answer.getStringExtra("message").startsWith("$GPRMC,120000.000,A,5415.0000,N,01007.5000,E,"));
	}

	/** X3: while a track is recorded, the Todo menu's "Send position" by SMS as text (with a comment) and as RMC. */
	@Test
	public void x3OwnPositionSentThroughMenu() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("smstype", "tmp").commit();
		start();
		main.findViewById(R.id.imageToDo).performClick();
		pickMenuEntry("Start track"); // the menu entry tool_menu names todo_trackstart
		assertTrue(AFTrack.runTrack);
		sendWithComment("at anchor");
		assertEquals("+4917012345: Position is \n54.25000\n10.12500\nSend by AFTrack lite\nat anchor", lastSms());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("smstype", "rmc").commit();
		sendWithComment("");
		assertTrue(lastSms(), lastSms().startsWith("+4917012345: $GPRMC,120000.000,A,5415.0000,N,01007.5000,E,"));
	}

	void sendWithComment(String comment) {
		main.findViewById(R.id.imageToDo).performClick();
		pickMenuEntry(main.getString(R.string.menu_sendposition));
		pickMenuEntry(main.getResources().getTextArray(R.array.list_menu_send)[0].toString());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etComments)).setText(comment);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * X4: when "work as SMS provider" is switched on the app asks for the SMS role; once the user gave it, a plain SMS is
	 * written to the inbox and announced in a notification that opens the previous SMS app.
	 */
	@Test
	public void x4DefaultSmsAppStoresAndNotifies() throws Exception {
		start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("workassmsprovider", true).commit(); // the SMS settings page
		Intent ask = shadowOf(main).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
		assertEquals(app.getPackageName(), ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName()); // the user says yes

		receiveSms("+4917099999", "See you at eight");
		ContentValues stored = Phone.inbox.get(Phone.inbox.size() - 1);
		assertEquals("See you at eight", stored.getAsString("body"));
		assertEquals("+4917099999", stored.getAsString("address"));
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals("com.android.messaging",
				shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent().getPackage());
	}

	// ---------------------------------------------------------------- rules

	/** Tracker and phone SMS formats, their error paths, and the position sentences the app sends. */
	@Test
	public void smsFormatsAndSentSentences() throws Exception {
		String[] id = {null};
		GpsTracker t = new GpsTracker();
		assertTrue(SmsReceiver.parseSmsLocation("lat: 33.5S long: 70.25W speed: 36.0 16/12/26 12:00 F:4.05V imei: 35 12", t, id));
		assertEquals(-33.5, t.latitude, 1e-6);
		assertEquals(-70.25, t.longitude, 1e-6);
		assertEquals(19.44, t.speed, 0.01); // km/h to knots
		assertEquals(4.05, t.pressure, 1e-6); // battery volts
		assertEquals(NOON, t.timestamp);

		t = new GpsTracker();
		assertTrue(SmsReceiver.parseSmsLocation("http://maps.google.com/maps?q=loc:54.1,10.2(Boat)&z=14", t, id));
		assertEquals(54.1, t.latitude, 1e-5);
		assertEquals(10.2, t.longitude, 1e-5);

		t = new GpsTracker(); // several fixes in one SMS, 5 s apart, the last one current
		assertTrue(SmsReceiver.parseSmsLocation("@;161226120000;A54.1,10.1;A54.2,10.2", t, id));
		assertEquals(2, t.listeners.size());
		assertEquals(NOON - 5000, ((Location) t.listeners.get(0)).getTime());
		assertEquals(54.2, t.latitude, 1e-5);

		assertFalse(SmsReceiver.parseSmsLocation("lat: north long: east", new GpsTracker(), id));
		assertFalse(SmsReceiver.parseSmsLocation("see you at the harbour", new GpsTracker(), id));
		assertThrows(IllegalArgumentException.class, () -> SmsReceiver.parseCompactDate("yesterday"));

		// sent sentences: RMC speed in knots and a valid checksum, read back by the app's own parser; GLL south/west
		Location fix = new Location("gps");
		fix.setLatitude(54.25);
		fix.setLongitude(10.125);
		fix.setSpeed(5.0f); // m/s
		fix.setBearing(90);
		fix.setTime(NOON);
		String rmc = NmeaParser.formatSentence(fix, 0);
		assertTrue(rmc, validChecksum(rmc));
		GpsTracker back = new GpsTracker();
		assertTrue(NmeaParser.parseNmea(rmc, back, true));
		assertEquals(54.25, back.latitude, 1e-6);
		assertEquals(10.125, back.longitude, 1e-6);
		assertEquals(9.7, back.speed, 0.05);
		fix.setLatitude(-33.5);
		fix.setLongitude(-70.25);
		String gll = NmeaParser.formatSentence(fix, 1);
		assertTrue(gll, gll.startsWith("$GPGLL,3330.0000,S,07015.0000,W,120000,A*"));
		assertTrue(gll, validChecksum(gll));
	}
}
