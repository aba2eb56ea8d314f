/*
 * A started, unbound Android service that keeps one GpsRelayThread session open to a GpsGate-style
 * server, using host, credentials, buddy and interval from the "gpsgate_prefs" preferences.
 * Intents with the START, STOP, SEND and RECONNECT actions flow through handleIntent into
 * startSession, stopSession, sendLine or reconnectIfIdle. The running flag and client are shared
 * state, changed under the service's monitor. An "isStarted" flag in the service's own preferences
 * lets onCreate restart the session when the service is recreated. scheduleRetry arms a RECONNECT
 * alarm with growing back-off.
 */
package de.dortetia.aftrack.gps;

import util.TileMath;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import app.handlers.ServiceEventReceiver;
import app.log.NotificationHelper;
import app.receivers.ReceiverRegistry;
import app.gps.GpsRelayThread;
import app.gps.NmeaParser;
import app.ui2.PermissionHelper;

import java.io.IOException;

public class GpsdReceiver extends Service {
	public final ServiceEventReceiver connectivityReceiver = new ServiceEventReceiver(6, this);
	public SharedPreferences prefs;
	public ConnectivityManager connectivityManager;
	public NotificationManager notificationManager;
	public GpsRelayThread client;
	public String lastMessage;
	public boolean running;

	public static String serverHost = "203.0.113.10";
	public static int serverPort = 30175;

	public final void handleIntent(Intent intent) {
		// A null intent or STOP ends the session and then the whole service.
		if ((intent == null) || (intent.getAction().equals("de.dortetia.aftrack.STOP"))) {
			stopSession();
			stopSelf();
			return;
		}
		if (intent.getAction().equals("de.dortetia.aftrack.START")) {
			// When the settings are incomplete the GpsGate preference is turned off, so the app no
			// longer treats this feed as enabled.
			if (startSession() == false) {
				GPSPrefs.disableGpsGate(this.getApplicationContext());
			}
			return;
		}
		if (intent.getAction().equals("de.dortetia.aftrack.SEND")) {
			// The message is kept so that RECONNECT can queue it again on a new client. An
			// IOException from sendLine is dropped.
			this.lastMessage = intent.getExtras().getString("msg");
			try {
				// Locks the same monitor as startSession and stopSession, so running and client
				// cannot change halfway through the check and the send.
				synchronized (this) {
					if ((this.running) && (this.client != null)) {
						this.client.sendLine(this.lastMessage);
					}
				}
			} catch (IOException e) {
			}
			return;
		}
		if (intent.getAction().equals("de.dortetia.aftrack.RECONNECT")) {
			reconnectIfIdle();
			if ((this.lastMessage == null) || (!this.running) || (this.client == null)) {
				return;
			}
			// After a reconnect the last sent message is queued to go out again on the client.
			this.client.setPendingCommand(this.lastMessage);
		}
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		this.prefs = getSharedPreferences("GpsdReceiver", 0);
		this.connectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
		this.notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

		// A true flag means a session was active when the service last went away. The notification
		// and any alarm for the SEND intent are cleared before the session restarts.
		boolean isStarted = this.prefs.getBoolean("isStarted", false);
		if (isStarted) {
			cancelNotification();

			Intent sendIntent = new Intent();
			sendIntent.setClass(this, GpsdReceiver.class);
			sendIntent.setAction("de.dortetia.aftrack.SEND");
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, sendIntent, PendingIntent.FLAG_IMMUTABLE);

			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);

			startSession();
		}

	}

	@Override
	public final void onDestroy() {
		if (this.running) {
			stopSession();
		}

	}

	/** @deprecated */
	@Override
	public final void onStart(Intent intent, int startId) {
		handleIntent(intent);
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}

	/**
	 * Starts a GpsGate session with the stored settings: registers the
	 * connectivity receiver, creates the relay thread with the login and the
	 * buddy request commands, starts it and marks the session as started in
	 * the preferences.
	 * 
	 * @return true on success.
	 */
	public final synchronized boolean startSession() {
		// Repeated START intents do not create a second client.
		if (this.running)
			return true;

		Context context = getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences("gpsgate_prefs", Context.MODE_PRIVATE);

		serverHost = settings.getString("host", "");

		// An empty host, user name, password or buddy (when get_all is off) returns false before
		// anything is registered or started.
		if (serverHost.equals("")) {
			return false;
		}
		serverPort = settings.getInt("port", 30175);

		String userName = settings.getString("user_name", "");
		if (userName.length() > 0) {
			userName = TileMath.decode(userName);
		} else {
			return false;
		}

		String userPwd = settings.getString("user_pwd", "");

		if (userPwd.length() > 0) {
			userPwd = TileMath.decode(userPwd);
			userPwd = TileMath.encodePassword(userPwd);

		} else {
			return false;
		}

		String buddy = "";
		boolean showAll = settings.getBoolean("get_all", false);
		if (!showAll) {
			buddy = settings.getString("buddy", "");
			if (buddy.length() == 0)
				return false;
		} else {
			// With get_all set, the request uses "_buddies" instead of a single buddy name.
			buddy = "_buddies";
		}

		int sendInterval = settings.getInt("interval", 15);

		// On Android 13 and later the receiver is registered through ReceiverRegistry, and on
		// older versions directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ReceiverRegistry.registerReceiver(this, this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		} else {
			this.registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		}

		this.client = new GpsRelayThread(this, serverHost, serverPort);
		this.client.defaultSource = buddy;
		StringBuilder hello = new StringBuilder();
		hello.append("$FRLIN,,").append(userName).append(",").append(userPwd);
		String finalHello = hello.toString();
		// The login line is "$FRLIN,," followed by the user name and encoded password, then "*"
		// and the upper-cased NmeaParser checksum.
		this.client.hello = finalHello + "*" + NmeaParser.nmeaChecksum(finalHello).toUpperCase();

		String sourceString = buddy;
		StringBuilder sb = new StringBuilder();
		sb.append("$FRRDT").append(",").append(sourceString).append(",").append(sendInterval);

		// For example, get_all with interval 15 queues "$FRRDT,_buddies,15" plus "*" and its
		// upper-cased checksum.
		this.client.setPendingCommand(sb.toString() + "*" + NmeaParser.nmeaChecksum(sb.toString()).toUpperCase());

		this.client.start();

		// commit writes synchronously, so a recreated service reads the flag in onCreate.
		this.prefs.edit().putBoolean("isStarted", true).commit();

		this.running = true;
		return true;
	}

	/**
	 * Stops the Gpsd receiver / GpsRelay client session. Unregisters connectivity receiver,
	 * updates preferences, cancels the alarm intent and shuts down the GpsRelay thread instance.
	 */
	public final synchronized void stopSession() {

		// The guard pairs unregisterReceiver with the registration in startSession, which happens
		// only when running becomes true.
		if (!this.running) {
			return;
		}

		this.prefs.edit().putBoolean("isStarted", false).commit();

		this.running = false;

		unregisterReceiver(this.connectivityReceiver);

		Intent reconnectIntent = new Intent();
		reconnectIntent.setClass(this, GpsdReceiver.class);
		reconnectIntent.setAction("de.dortetia.aftrack.RECONNECT");

		// Same class, action and request code as in scheduleRetry, so this cancels that retry
		// alarm.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, reconnectIntent, PendingIntent.FLAG_IMMUTABLE);

		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);

		if (this.client != null) {
			this.client.shutdown();
			this.client = null;
		}
	}

	public static void showConnectedNotification(GpsdReceiver receiver) {
		PendingIntent pendingIntent = PendingIntent.getActivity(receiver, 0, new Intent(receiver, AFTrack.class), PendingIntent.FLAG_IMMUTABLE);
		new Notification();
		System.currentTimeMillis();
		Notification notification = NotificationHelper.buildNotification(receiver, "GpsGate connected", "Connected to "
				+ serverHost + ":" + serverPort, R.drawable.notify_connected, pendingIntent, null);

		// 0x20 and 0x2 are Notification.FLAG_NO_CLEAR and FLAG_ONGOING_EVENT; id 0 is the one
		// cancelNotification removes.
		notification.flags = 0x20 | 0x2;
		receiver.notificationManager.notify(0, notification);
	}

	public final void cancelNotification() {
		this.notificationManager.cancel(0);
	}

	public final synchronized void reconnectIfIdle() {

		// Acts only when the session is marked running but has no client.
		if ((!this.running) || (this.client != null)) {
			return;
		}
		// running is cleared so startSession does not return early; on failure it is set back so
		// stopSession runs its cleanup.
		this.running = false;
		if (!startSession()) {
			this.running = true;
			stopSession();
		}
	}

	public final void scheduleRetry(long lastAttempt) {
		SharedPreferences settings = this.prefs;
		long retryInterval = 10000L;
		long storedInterval = settings.getLong("retryInterval", 10000L);

		long now = System.currentTimeMillis();

		// back off when the last attempt was recent, otherwise reset the interval
		if (now - lastAttempt < storedInterval) {
			retryInterval = Math.min(4L * storedInterval, 120000L);
		}
		this.prefs.edit().putLong("retryInterval", retryInterval).commit();

		Intent reconnectIntent = new Intent();
		reconnectIntent.setClass(this, GpsdReceiver.class);
		reconnectIntent.setAction("de.dortetia.aftrack.RECONNECT");

		PendingIntent pendingIntent = PendingIntent.getService(this, 0, reconnectIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		long triggerTime = retryInterval + now;

		int version = Build.VERSION.SDK_INT;
		// API 23 and later use PermissionHelper.setIdleAlarm; older versions set an RTC_WAKEUP
		// (type 0) alarm.
		if (version >= 23) {
			PermissionHelper.setIdleAlarm(alarmManager, triggerTime, pendingIntent);
		} else {
			alarmManager.set(0, triggerTime, pendingIntent);
		}
	}
}
