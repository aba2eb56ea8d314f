/*
 * Keeps a line-based relay connection to a GpsGate server alive as an Android service.
 * handleIntent dispatches the START, STOP, SEND and RECONNECT actions. startConnection reads host,
 * port, credentials and buddy from the "gpsgate_prefs" settings, builds checksummed $FRLIN login
 * and $FRRDT request lines, and starts a GpsRelayThread. The running flag and gpsClient are shared
 * state guarded by the instance lock, and running stays true from a successful start until
 * stopConnection. The flag "gpsGateIsStarted" is persisted in the service's own preferences, so
 * onCreate can restart the connection when the system recreates the service. scheduleRetry arms an
 * alarm that later delivers RECONNECT.
 */
package de.dortetia.aftrack.util.online.gpsgate;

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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.ReceiverCompat;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

import app.gps.GpsRelayThread;
import app.gps.NmeaParser;
import app.handlers.ServiceEventReceiver;
import app.ui2.PermissionHelper;

import java.io.IOException;

public class GpsGateService extends Service {
    /**
     * Set by startConnection and set back to null by stopConnection; reconnect acts only when this
     * is null while running is still true.
     */
    public GpsRelayThread gpsClient;
    public ConnectivityManager connectivityManager;
    public NotificationManager notificationManager;
    public boolean running;
    public SharedPreferences prefs;
    /**
     * Last text received with a SEND intent, kept so a RECONNECT can hand it to the relay again.
     */
    public String pendingMessage;

    /**
     * Registered for connectivity broadcasts in startConnection and unregistered in
     * stopConnection, so it is registered exactly while running is true.
     */
    public final ServiceEventReceiver connectivityReceiver = new ServiceEventReceiver(11, this);

    /**
     * Receives message 1008 when a START request fails.
     */
    public static Handler statusHandler = null;

    /**
     * Overwritten from the "gpsgate_prefs" settings on every start; also shown in the connected
     * notification text.
     */
    public static String serverHost = "203.0.113.10";

    public static int serverPort = 30175;

    /**
     * Uses notification id 0, the same id that cancelNotification and onCreate remove. Assigning
     * flags after build() replaces the builder's flags, including the auto-cancel flag, so the
     * notification stays until it is cancelled explicitly.
     */
    public static void showConnectedNotification(GpsGateService service) {
        PendingIntent contentIntent = PendingIntent
                .getActivity(service, 0, new Intent(service, AFTrack.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notice = new Notification();
        NotificationCompat.Builder SymUp = new NotificationCompat.Builder(service);
        notice = SymUp
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.notify_connected)
                .setTicker("GpsGate connected")
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle("GpsGate connected")
                .setContentText("Connected to " + serverHost + ":" + serverPort)
                .build();
        notice.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        service.notificationManager.notify(0, notice);
    }


    public void cancelNotification() {
        notificationManager.cancel(0);
    }

    /**
     * Proceeds only when running is true but no client exists; running is cleared first because
     * startConnection returns early while it is true.
     */
    public synchronized void reconnect() {
        if(!running || gpsClient != null) {
            return;
        }
        running = false;
        startConnection();
    }

    /**
     * Worked trace with the 10 s default: an attempt 5 s after the previous start stores 40 s. The
     * next close attempt would compute 160 s, which is capped at 120 s. An attempt after the delay
     * has passed resets the value to 10 s.
     */
    public void scheduleRetry(long startTime) {
        // back off when the last attempt was started within the current retry interval
        long delay = prefs.getLong("retryInterval", 10 * 1000);
        long now = System.currentTimeMillis();
        if(now - startTime < delay) {
            delay *= 4;
            delay = Math.min(delay, 2 * 60 * 1000);
        } else {
            delay = 10 * 1000;
        }
        // commit writes synchronously, so the next call reads the grown interval even if the
        // process dies in between.
        prefs.edit().putLong("retryInterval", delay).commit();
        Intent intent = new Intent();
        intent.setClass(this, GpsGateService.class);
        intent.setAction("de.example.aftrack.RECONNECT");
        // Request code 0 and the RECONNECT action match the PendingIntent built in stopConnection;
        // only a matching intent lets that alarm be cancelled.
        PendingIntent pintent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        if(Build.VERSION.SDK_INT >= 23) {
            PermissionHelper.setIdleAlarm(alarmManager, now + delay, pintent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, now + delay, pintent);
        }
    }

    /**
     * Returns true at once when already running. It returns false, with nothing registered or
     * started, when host, user name, password or (unless get_all is set) buddy is empty.
     */
    public synchronized boolean startConnection() {
        if(running) {
            return true;
        }
        SharedPreferences sPrefs = getApplicationContext().getSharedPreferences("gpsgate_prefs", 0);
        serverHost = sPrefs.getString("host", "");
        if(serverHost.equals("")) {
            return false;
        }
        serverPort = sPrefs.getInt("port", 30175);
        String userName = sPrefs.getString("user_name", "");
        if(userName.length() <= 0) {
            return false;
        }
        userName = TileMath.decode(userName);
        String userPwd = sPrefs.getString("user_pwd", "");
        if(userPwd.length() <= 0) {
            return false;
        }
        String password = userPwd;
        userPwd = TileMath.decode(password);
        userPwd = TileMath.encodePassword(userPwd);
        // From here the "password" variable holds the source name, not a password. It is
        // "_buddies" when get_all is set, otherwise the configured buddy, and it becomes both the
        // relay's default source and the $FRRDT target.
        password = "_buddies";
        boolean getAll = sPrefs.getBoolean("get_all", false);
        if(!getAll) {
            password = sPrefs.getString("buddy", "");
            if(password.length() == 0) {
                return false;
            }
        }
        // Defaults to 15 and ends up as the last field of the $FRRDT line.
        int intervall = sPrefs.getInt("interval", 15);
        // From API 33 the runtime receiver is registered as not exported through ReceiverCompat;
        // older releases use the plain registration.
        if(Build.VERSION.SDK_INT >= 33) {
            ReceiverCompat.registerNotExported(
                    this,
                    connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            this.registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        }
        gpsClient = new GpsRelayThread(this, serverHost, serverPort);
        gpsClient.defaultSource = password;
        // The hello line has the form "$FRLIN,,user,pwd" followed by "*" and the upper-cased
        // checksum.
        String login = "$FRLIN,," + userName + "," + userPwd;
        String checkSum = NmeaParser.nmeaChecksum(login).toUpperCase();
        gpsClient.hello = login + "*" + checkSum;
        password = "$FRRDT," + password + "," + intervall;
        checkSum = NmeaParser.nmeaChecksum(password).toUpperCase();
        // The read request "$FRRDT,source,interval*checksum" is queued as the relay's pending
        // command before the thread starts.
        gpsClient.setPendingCommand(password + "*" + checkSum);
        gpsClient.start();
        // Persisting the flag lets onCreate restart the connection after the service is recreated.
        prefs.edit().putBoolean("gpsGateIsStarted", true).commit();
        running = true;
        return true;
    }

    public synchronized void stopConnection() {
        if(!running) {
            return;
        }
        // The flag and running are cleared before teardown, so a concurrent reconnect or SEND sees
        // the service as stopped.
        prefs.edit().putBoolean("gpsGateIsStarted", false).commit();
        running = false;
        unregisterReceiver(connectivityReceiver);
        Intent intent = new Intent();
        intent.setClass(this, GpsGateService.class);
        intent.setAction("de.example.aftrack.RECONNECT");
        PendingIntent pintent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Cancels any retry alarm from scheduleRetry, so a pending RECONNECT cannot revive a
        // stopped connection.
        alarmManager.cancel(pintent);
        if(gpsClient != null) {
            gpsClient.shutdown();
            gpsClient = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Service-state preferences (retryInterval, gpsGateIsStarted), kept apart from the
        // "gpsgate_prefs" connection settings.
        prefs = getSharedPreferences("GpsGateService", 0);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A set flag means the connection was active when the previous instance ended. The stale
        // notification and any pending SEND alarm are cleared before starting again.
        if(prefs.getBoolean("gpsGateIsStarted", false)) {
            cancelNotification();
            Intent intent = new Intent();
            intent.setClass(this, GpsGateService.class);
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
        // With START_STICKY the system may restart the service with a null intent, which
        // handleIntent treats like STOP.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if(running) {
            stopConnection();
        }
    }

    public void handleIntent(Intent intent) {
        // A null intent, as after a sticky restart, stops the connection and ends the service.
        if(intent == null || intent.getAction().equals("de.example.aftrack.STOP")) {
            stopConnection();
            stopSelf();
        } else if(intent.getAction().equals("de.example.aftrack.START")) {
            // On failure GpsGate is switched off in GPSPrefs so it is not retried with incomplete
            // settings.
            if(!startConnection()) {
                GPSPrefs.disableGpsGate(getApplicationContext());
                if(statusHandler != null) {
                    Message.obtain(statusHandler, 1008).sendToTarget();
                }
            }
        } else if(intent.getAction().equals("de.example.aftrack.SEND")) {
            // The message is stored before sending. If not running, or if sendLine throws an
            // IOException, it survives only in pendingMessage.
            String message = this.pendingMessage = intent.getExtras().getString("msg");
            try {
                synchronized (this) {
                    if(running && gpsClient != null) {
                        gpsClient.sendLine(message);
                    }
                }
            } catch(IOException ex) {
            }
        } else if(intent.getAction().equals("de.example.aftrack.RECONNECT")) {
            // After reconnecting, the last SEND message is set as the relay's pending command.
            reconnect();
            String command = this.pendingMessage;
            if(command != null && running && gpsClient != null) {
                gpsClient.setPendingCommand(command);
            }
        }
    }
}
