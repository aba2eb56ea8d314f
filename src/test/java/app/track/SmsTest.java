package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.media.a_2;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import app.gps.NmeaParser;
import app.paths.AppPaths;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.lite.R;


import com.android.internal.telephony.ISms;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Position SMS in and out (X1-X4) through the manifest's SmsReceiver and the app's send path. SMS arrive as Android
 * delivers them: an SMS_RECEIVED broadcast with 3GPP PDUs made here; sent SMS are read back from Robolectric's
 * SmsManager. The phone (contacts, SMS service, SMS store) is given to Robolectric where it lacks it.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	static final long NOON = 1797422400000L; // 2026-12-16 12:00:00 UTC

	/** The phone's contacts: two numbers with names. */
	public static class Contacts extends ContentProvider {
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
			return null;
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

	Application app;
	AFTrack main;

	/** The main activity as the app has it after SMS and contacts were allowed, with the managers it makes. */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
				Manifest.permission.SEND_SMS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppPaths.prepareDirectories();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging"); // a phone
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
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
		main = Robolectric.buildActivity(AFTrack.class).get();
		main.onRequestPermissionsResult(100, new String[] {Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS},
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		new TrackManager(main, new a_2(main, main));
		new WaypointManager(main, new a_2(main, main));
		for (int i = 0; i < 600 && WaypointManager.currentGroup == null; i++) { // the groups load in the background
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(50);
		}
		Location own = new Location("gps");
		own.setLatitude(54.25);
		own.setLongitude(10.125);
		own.setTime(NOON);
		MainTabActivity.tracker.setFromLocation(own);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("smssendto", "+4917012345").commit();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	// ---------------------------------------------------------------- SMS made here

	/** A 3GPP SMS-DELIVER PDU (UCS-2 text, so any character fits). */
	static byte[] deliverPdu(String from, String text) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		o.write(0x00); // no service centre
		o.write(0x04); // SMS-DELIVER
		o.write(digits.length());
		o.write(from.startsWith("+") ? 0x91 : 0x81);
		String d = digits.length() % 2 == 1 ? digits + "F" : digits;
		for (int i = 0; i < d.length(); i += 2) o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
		o.write(0x00); // protocol id
		o.write(0x08); // UCS-2
		o.write(new byte[] {0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00}, 0, 7); // 26-12-16 12:00:00
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		o.write(ud.length);
		o.write(ud, 0, ud.length);
		return o.toByteArray();
	}

	void receiveSms(String from, String text) {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] {deliverPdu(from, text)});
		sms.putExtra("format", "3gpp");
		// as the phone sends it: only apps holding RECEIVE_SMS get it
		app.sendOrderedBroadcast(sms, Manifest.permission.RECEIVE_SMS);
		shadowOf(Looper.getMainLooper()).idle();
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

	// ---------------------------------------------------------------- jobs

	/** X1: an RMC and a maps link from two contacts: waypoints named after them; in multi-user mode each gets a track. */
	@Test
	public void positionSmsMakeWaypointsAndTracks() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("smslogmode", "multi").putBoolean("sms_with_log", true).commit();
		receiveSms("+4917012345", nmea("GPRMC,115500,A,5419.2600,N,01007.4040,E,3.5,90.0,161226,,"));
		receiveSms("+4917012345", nmea("GPRMC,120000,A,5419.5000,N,01007.5000,E,3.5,90.0,161226,,"));
		receiveSms("+4917099999", "Here I am https://maps.google.com/maps?q=54.3300,10.1500");

		Waypoint anna = WaypointManager.database.O("Anna");
		assertEquals(54.325, anna.latitude, 1e-5);
		assertEquals(10.125, anna.longitude, 1e-5);
		Waypoint bert = WaypointManager.database.O("Bert");
		assertEquals(54.33, bert.latitude, 1e-5);
		assertEquals(10.15, bert.longitude, 1e-5);
		TrackStatistics track = WaypointManager.database.K((Long) TrackManager.visibleTracks.get(anna.rowId));
		WaypointManager.database.L(track, 100, false);
		// the first report only seeds the track filter (an RMC alone gives 300 m accuracy): the track ends at the last one
		assertEquals(54.325, track.points.get(track.points.size() - 1).latitude, 1e-5);
	}

	/** X2: "aftrack.getposition()" from the configured number is answered with the own position as RMC. */
	@Test
	public void positionRequestIsAnswered() {
		receiveSms("+4917055555", "aftrack.getposition()"); // not the configured number: no answer
		assertEquals(null, lastSms());
		receiveSms("+4917012345", "aftrack.getposition()");
		String reply = lastSms();
		assertTrue(reply, reply.startsWith("+4917012345: $GPRMC,120000.000,A,5415.0000,N,01007.5000,E,0.0,"));
		assertTrue(reply, validChecksum(reply.substring(reply.indexOf('$'))));
	}

	static boolean validChecksum(String sentence) {
		int star = sentence.indexOf('*');
		return nmea(sentence.substring(1, star)).equals(sentence);
	}

	/** X3: sending the own position as text (with a comment) and as RMC: the SMS carry the right text. */
	@Test
	public void ownPositionSentAsTextAndRmc() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("smstype", "tmp").commit();
		sendWithComment("at anchor");
		assertEquals("+4917012345: Position is \n54.25000\n10.12500\nSend by AFTrack lite\nat anchor", lastSms());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("smstype", "rmc").commit();
		sendWithComment("");
		assertTrue(lastSms(), lastSms().startsWith("+4917012345: $GPRMC,120000.000,A,5415.0000,N,01007.5000,E,"));
	}

	void sendWithComment(String comment) {
		AFTrack.sendPositionText(main, AFTrack.buildSmsText(main, AFTrack.getMapSettings()), false);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etComments)).setText(comment);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone's SMS store: the messages written to content://sms/inbox. */
	public static class SmsStore extends Contacts {
		static final java.util.List<ContentValues> inbox = new java.util.ArrayList<>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inbox.add(values);
			return Uri.withAppendedPath(uri, String.valueOf(inbox.size()));
		}
	}

	/**
	 * X4: while the app is the default SMS app (the previous one kept as AFTrack does when it asks for the role), a
	 * plain SMS is written to the inbox and announced in a notification that opens the previous SMS app.
	 */
	@Test
	public void defaultSmsAppStoresAndNotifies() {
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		AFTrack.defaultSmsPackage = "com.android.messaging";
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.messaging");
		ResolveInfo messaging = new ResolveInfo();
		messaging.activityInfo = new ActivityInfo();
		messaging.activityInfo.packageName = "com.android.messaging";
		messaging.activityInfo.name = "com.android.messaging.ui.Conversations";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, messaging);

		receiveSms("+4917099999", "See you at eight");
		assertEquals("See you at eight", SmsStore.inbox.get(SmsStore.inbox.size() - 1).getAsString("body"));
		assertEquals("+4917099999", SmsStore.inbox.get(SmsStore.inbox.size() - 1).getAsString("address"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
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
