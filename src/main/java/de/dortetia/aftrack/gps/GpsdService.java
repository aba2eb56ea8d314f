/*
 * Android service that keeps one connection to a gpsd server alive and closes it on request.
 * Intents with the START, STOP, SEND and RECONNECT actions all go through handleIntent, and a null
 * intent counts as STOP. handleIntent drives the synchronized connect, disconnect, sendMessage and
 * reconnect methods. connect reads the host, port and connection type from the default
 * preferences, registers a connectivity receiver and starts one of three connection classes.
 * disconnect undoes each of these steps and cancels any reconnect alarm that scheduleReconnect
 * left with AlarmManager. The static flags started and stopRequested are shared with the rest of
 * the app and gate most of these calls.
 */
package de.dortetia.aftrack.gps;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import app.handlers.ServiceEventReceiver;

import app.track.GpsdClientThread;
import app.track.GpsTracker;

import app.tiles.GpsSession;

import app.ui2.GpsdReceiverThread;
import app.ui2.PermissionHelper;

import app.gps.ReceiverUtil;
import app.gps.ConnectionCallback;

import app.settings.EditorApplyHelper;

import app.log.NotificationHelper;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class GpsdService extends Service {

	/**
	 * Private preference file of the service. It holds the isStarted flag read in onCreate and the
	 * retryInterval backoff value, and it stays null until onCreate runs.
	 */
	public SharedPreferences prefs;
	/**
	 * Active connection. A null value while started is true is what reconnect takes as a dropped
	 * link.
	 */
	public ConnectionCallback conn;
	public ConnectivityManager connectivityManager;
	public NotificationManager notificationManager;
	/**
	 * Set by onVersionReceived. When it is true, disconnect tells gpsd to stop streaming before it
	 * closes; connect clears it for each new connection.
	 */
	public boolean watchEnabled;
	
	/**
	 * These fields are static, so the last settings read by connect stay readable without the
	 * instance. connectionType selects the connection class, and port falls back to 2947 when the
	 * preference cannot be parsed.
	 */
	public static int connectionType;
	public static String host = "192.168.0.57";
	public static int port = 2947;
	/**
	 * True from the moment connect creates a connection until disconnect. connect returns early
	 * while it is set, which is why reconnect clears it first.
	 */
	public static boolean started;
	public static boolean stopping;
	/**
	 * Read outside the synchronized methods, hence volatile. Once true, connect, reconnect and
	 * scheduleReconnect do nothing until a START intent clears it.
	 */
	public static volatile boolean stopRequested;

	public static Handler handler;
	public static GpsTracker gpsListener;
	public static GPSService gpsService;
	/** NMEA logging setting of the GPS service when it started the gpsd connection. */
	public static boolean logNmea;


	public GpsdService() {
	}
	
	public static Handler getHandler() {
		return handler;
	}
	
	public static boolean isStopRequested() {
		return stopRequested;
	}

	/**
	 * Writes the argument straight into stopRequested. Passing true blocks connect, reconnect and
	 * scheduleReconnect.
	 */
	public static void setConnectionFailed( boolean stop ){
		stopRequested = stop;
	}
	
	/**
	 * Setting conn to null is what lets a later reconnect go ahead, because reconnect returns
	 * while conn is set.
	 */
	public static void releaseConnection(GpsdService service) {
        service.conn = null;

	}

	/**
	 * With started true, connect returns early, and reconnect proceeds only if conn is null.
	 */
	public static void resetConnection() {
		started = true;
	}
	
	public static void onSessionEnd(GpsdService service) {
	}

	public static void onVersionReceived(GpsdService service) {
	    service.watchEnabled = true;
	}

	/**
	 * Uses notification id 2, the same id that handleDisconnect and onCreate clear.
	 */
	public static void showConnectedNotification(GpsdService service) {
		String from = "Gpsd connected";
	    String message = "Connected to " + host +":"+port;
		Bundle b2 = new Bundle();
		b2.putString("action", "GpsdService");
		Intent notificationIntent = new Intent(service, AFTrack.class);
		notificationIntent.putExtras(b2);
		// FLAG_IMMUTABLE is required for PendingIntents on recent Android releases.
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(service, 0,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT |
				PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification();
		notification.when = System.currentTimeMillis();
		notification = NotificationHelper.buildNotification(service,
				from,
				message,
				R.drawable.notify_connected,
				contentIntent,
				null);
		// The flags are set after the build so the user cannot swipe the connection indicator
		// away; only cancel(2) removes it.
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;		
		service.notificationManager.notify(2, notification);
	}

	public static GpsTracker getPosition() {
		return gpsListener;
	}

	public static GPSService getTracker() {
		return gpsService;
	}

	/**
	 * The null check covers calls made before onCreate has fetched the manager.
	 */
	public static void handleDisconnect(GpsdService service) {
		NotificationManager notificationManager = service.notificationManager;
		if (notificationManager != null)
			notificationManager.cancel(2);
	}


	/**
	 * Registered in connect and unregistered in disconnect, for connectivity change broadcasts.
	 */
	public final ServiceEventReceiver connectivityReceiver = new ServiceEventReceiver(7, this);

    
	/**
	 * Start-only service: binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		prefs = getSharedPreferences("GpsdService", MODE_PRIVATE);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
		    notificationManager.cancel(2);

		// Resumes the session when the service's own preference file says it was running, for
		// example after the system recreated the sticky service.
		if (prefs.getBoolean("isStarted", false)) {
			connect();
		}
	}

	@Override
	public void onDestroy() {
		// Stop GPSD-Server
		stopRequested = true;
		// Setting stopRequested first makes connect, reconnect and scheduleReconnect do nothing
		// while shutdown runs.
		if (started)
			disconnect();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky restarts deliver a null intent, which handleIntent treats as a stop. It is skipped
		// when onCreate has already resumed the session.
		if (intent != null || !started)
			handleIntent(intent);
		// START_STICKY asks the system to recreate the service after it is killed. That leads to
		// onCreate and then to onStartCommand with a null intent.
		return START_STICKY;
	}
	

	public final void handleIntent(Intent intent) {
		// A null intent and the STOP action both fall through to the else branch.
		if (intent != null && !intent.getAction().equals("de.dortetia.aftrack.gpsd.STOP")) {

			if (intent.getAction().equals("de.dortetia.aftrack.gpsd.START")) {
				stopRequested = false;
				// connect returns false only when no host is set and the connection type is not 1.
				if (!connect()) {
					// no gpsd host configured: switch gpsd usage off
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					editor.putBoolean("use_gpsd", false);
					EditorApplyHelper.applyOrCommit(editor);
					if (handler != null) {
					    // Message 1008 reports to the registered handler that gpsd use was
					    // switched off. It is skipped when no handler is set.
					    Message.obtain(handler, 1008).sendToTarget();
					}
				}
			} else if (intent.getAction().equals("de.dortetia.aftrack.gpsd.SEND")) {
				// SEND carries the text to forward in the "msg" extra.
				sendMessage(intent.getExtras().getString("msg"));
			} else if (intent.getAction().equals("de.dortetia.aftrack.gpsd.RECONNECT")) {
				reconnect();
			}
			
		} else {
			// stopRequested is set before disconnect so that no reconnect can start in between;
			// then the service stops itself.
			stopRequested = true;
			disconnect();
			stopSelf();
		}
	}
	

	/**
	 * Proceeds only when a session is running but its connection was released and no stop was
	 * requested. started is cleared so that connect gets past its own guard.
	 */
	public final synchronized void reconnect() {
		if (stopRequested || !started || conn != null)
			return;
		started = false;
		connect();

	}
	
	/**
	 * Backoff: if the attempt that began at starttime failed within the current interval, the
	 * interval triples, up to 60000 ms; otherwise it resets to 10000 ms. For example, 10000
	 * becomes 30000, and the next step is 90000, which is capped to 60000. The value is stored and
	 * an alarm sends RECONNECT to this service.
	 */
	public final void scheduleReconnect( long starttime ) {
		
		long retryInterval;
		if (prefs == null)
			retryInterval = 10000;
		else
			retryInterval = prefs.getLong("retryInterval", 10000);
		
		if (stopRequested)
			return;

		long now = System.currentTimeMillis();
		if ((now - starttime) < retryInterval) {
			retryInterval = Math.min(3 * retryInterval, 60000);
		} else {
			retryInterval = 10000;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("retryInterval", retryInterval);
		editor.commit();
		
		Intent intent = new Intent();
		intent.setClass(this, GpsdService.class);
		intent.setAction("de.dortetia.aftrack.gpsd.RECONNECT");
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// From API 23 the alarm is set through PermissionHelper.setIdleAlarm; older releases use a
		// plain RTC_WAKEUP alarm for the same time.
		if (Build.VERSION.SDK_INT >= 23)
			PermissionHelper.setIdleAlarm(alarmManager, now + retryInterval, pendingIntent);
		else
		    alarmManager.set(AlarmManager.RTC_WAKEUP, now + retryInterval, pendingIntent);
	}
	
	/**
	 * Returns true without doing anything when a stop was requested or a session is already
	 * running, so a repeated START does not open a second connection.
	 */
	public final synchronized boolean connect() {
		
		if ( stopRequested || started )
			return true;

		connectionType = PreferenceManager.getDefaultSharedPreferences(this).getInt("gpsd_use_connection", 0);
		host = PreferenceManager.getDefaultSharedPreferences(this).getString("gpsd_host","");
		// Connection type 1 may run with an empty host; every other type needs one.
		if (host.equals("") && (connectionType != 1)) {
			return false;
		}
		String portString = PreferenceManager.getDefaultSharedPreferences(this).getString("gpsd_port","2947");
		try {
			port = Integer.parseInt(portString);
		} catch (NumberFormatException e) {
			port = 2947;
		}
		watchEnabled = false;
		// API 33 and later register the receiver through ReceiverUtil; older releases call
		// registerReceiver directly.
		if (Build.VERSION.SDK_INT >= 33) {
			ReceiverUtil.registerGpsdReceiver(this, connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} else
		    registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		switch (connectionType) {
		case 0:
			conn = new GpsdClientThread(this, host, port);
			break;
		case 1:
			conn = new GpsdReceiverThread(this, host, port);
			break;
		case 2:
			conn = new GpsSession(this, host, port);
			break;
		default:
			conn = new GpsdClientThread(this, host, port);
		}

		// Both steps run under the instance lock, so reconnect and sendMessage, which are also
		// synchronized, see conn and started change together.
		started = true;
		conn.start();

		return true;
		
	}

	public final synchronized void disconnect() {
		
		handleDisconnect(this);
		
		// This must run before started is cleared, because sendMessage ignores messages once
		// started is false. The JSON is gpsd's command to stop streaming reports.
		if (watchEnabled)
		    sendMessage("?WATCH={\"enable\":false}");
		started = false;
		if (conn != null) {
		    conn.onClosed();
		    conn = null;
		}
		// The receiver may never have been registered if connect returned early, so the failure
		// from unregisterReceiver is ignored.
		try {
		    unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {};
		
		// cancel a pending reconnect alarm
		if (prefs != null) {
			// An Intent with the same class and action, plus request code 0, matches the
			// PendingIntent built in scheduleReconnect, so cancel removes that alarm.
			Intent intent = new Intent();
			intent.setClass(this, GpsdService.class);
			intent.setAction("de.dortetia.aftrack.gpsd.RECONNECT");
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}

	}

	public final synchronized void sendMessage(String msg) {
		try {
			// Messages reach conn.onError only while a session runs. An IOException from the
			// connection is dropped, so the caller gets no feedback.
			if (started && conn != null) {
			    conn.onError(msg);
			}
		} catch (IOException e) {
		}
	}
	
}
