/*
 * Opens and closes a session on a Traccar server over HTTP, running as an Android service.
 * startConnection reads host, port and credentials from "traccar_prefs" and posts an
 * email/password form to /api/session through a TraccarRequestTask with method 0. stopConnection
 * sends method 1 to the same URL. handleIntent dispatches START, STOP, SEND and RECONNECT; SEND
 * forwards nothing, and RECONNECT only clears running. The flag "traccarIsStarted" is persisted so
 * that onCreate can reopen the session when the service is recreated.
 */
package de.dortetia.aftrack.util.online.gpsgate;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import app.receivers.TraccarRequestTask;
import app.handlers.ServiceEventReceiver;
import app.settings.EditorApplyHelper;
import app.log.Log2;
import util.TileMath;

import java.util.Objects;

public class TraccarService extends Service {
    public NotificationManager notificationManager;
    public boolean running;
    public SharedPreferences prefs;

    public TraccarService() {
        new ServiceEventReceiver(13, this);
    }

    /** A service object for one request sent outside the running service (the form's "Connect"). */
    public TraccarService(Context context) {
        // Attaching the given context lets getApplicationContext and getSharedPreferences work on
        // an instance the framework did not create.
        this();
        attachBaseContext(context);
    }

    public String pendingMessage = null;

    /**
     * Receives message 1008 when a START request fails.
     */
    public static Handler statusHandler = null;

    /**
     * Replaced by the stored host on each start; stopConnection builds its URL from the values of
     * the last start.
     */
    public static String traccarHost = "192.168.0.31";

    public static int traccarPort = 8082;

    public void handleIntent(Intent intent) {
        Objects.toString(intent);
        // A null intent, as after a sticky restart, stops the session and ends the service.
        if(intent == null || intent.getAction().equals("de.example.aftrack.STOP")) {
            stopConnection();
            stopSelf();
            return;
        }
        if(intent.getAction().equals("de.example.aftrack.START")) {
            // startConnection fails only when the stored host is explicitly empty, because its
            // default host is non-empty.
            if(!startConnection()) {
                // switch Traccar off in the settings
                Context applicationContext = getApplicationContext();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                        .edit();
                editor.putBoolean("use_traccar", false);
                EditorApplyHelper.applyOrCommit(editor);
                if(statusHandler != null) {
                    Message.obtain(statusHandler, 1008).sendToTarget();
                }
            }
            return;
        }
        if(intent.getAction().equals("de.example.aftrack.SEND")) {
            // messages are not forwarded to Traccar
            intent.getExtras().getString("msg");
            synchronized (this) {
            }
            return;
        }
        if(intent.getAction().equals("de.example.aftrack.RECONNECT")) {
            // Clearing running lets the next START open a new session instead of returning early;
            // no close request is sent here.
            markStopped();
        }
    }

    /**
     * Changes only the in-memory flag; "traccarIsStarted" stays set and no request goes out.
     */
    public synchronized void markStopped() {
        if(running) {
            running = false;
        }
    }

    /**
     * Each call creates a new TraccarRequestTask with this service as its context; no result comes
     * back to the caller.
     */
    public void sendRequest(int requestMethod, String urlString, String postParams) {
        new TraccarRequestTask(
                this, urlString, requestMethod,
                postParams)
                .execute();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Service-state preferences holding "traccarIsStarted", kept apart from the
        // "traccar_prefs" connection settings.
        prefs = getSharedPreferences("TraccarService", 0);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // restart traccar if it was running
        if(prefs.getBoolean("traccarIsStarted", false)) {
            notificationManager.cancel(0);
            // Alarm cancellation matches by component and action, so this intent must have the
            // same shape as a SEND PendingIntent to cancel it.
            Intent intent = new Intent();
            intent.setClass(this, TraccarService.class);
            intent.setAction("de.example.aftrack.SEND");
            PendingIntent pintent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pintent);
            startConnection();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_STICKY can bring the service back with a null intent, which handleIntent treats as
        // STOP.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if(running) {
            stopConnection();
        }
    }

    /**
     * Unlike the GpsGate service, empty credentials are not rejected. For example, the user name
     * "a b" is sent as "email=a%20b" because Uri.encode percent-encodes the space.
     */
    public synchronized boolean startConnection() {
        if(running) {
            return true;
        }
        SharedPreferences sPrefs = getApplicationContext().getSharedPreferences("traccar_prefs", Context.MODE_PRIVATE);
        traccarHost = sPrefs.getString("host", "192.168.0.31");
        if(traccarHost.equals("")) {
            return false;
        }
        traccarPort = sPrefs.getInt("port", 8082);
        String userName = TileMath.decode(sPrefs.getString("user_name", ""));
        String userPwd = TileMath.decode(sPrefs.getString("user_pwd", ""));
        String postString = "email=" + Uri.encode(userName) + "&password=" + Uri.encode(userPwd);
        int intervall = sPrefs.getInt("interval", 15);
        String urlString = "http://" + traccarHost + ":" + traccarPort + "/api/session";
        // request method 0 opens the session
        sendRequest(0, urlString, postString);
        // The flag and running are set once the request is handed off, not after the server
        // answers, so a rejected login still counts as started.
        prefs.edit().putBoolean("traccarIsStarted", true).commit();
        running = true;
        return true;
    }

    /**
     * Stopping while not running only logs. Otherwise the flag is cleared before the close
     * request, so a recreated service will not reopen the session.
     */
    public synchronized void stopConnection() {
        if( !running ) {
            Log2.log("TraccarService", "Attempt to stop connection not active.");
            return;
        }
        prefs.edit().putBoolean("traccarIsStarted", false).commit();
        running = false;
        String urlString = "http://" + traccarHost + ":" + traccarPort + "/api/session";
        // request method 1 closes the session
        sendRequest(1, urlString, null);
        Intent intent = new Intent();
        intent.setClass(this, TraccarService.class);
        intent.setAction("de.example.aftrack.RECONNECT");
        PendingIntent pintent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Cancels any pending RECONNECT alarm with the same component and action, so it cannot
        // fire after the session was closed.
        alarmManager.cancel(pintent);
    }
}
