package de.dortetia.aftrack.util.online.ais;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import ais.AisFeed;
import ais.TcpReader;
import ais.UdpReader;

import app.log.NotificationHelper;
import app.settings.EditorApplyHelper;
import app.ui2.PermissionHelper;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

/**
 * Receives AIS (and ADS-B) data from an AIS server: a TcpReader connects to aishost:aisport, or a
 * UdpReader listens on aisport when useudp is set (settings "gpsgate_prefs", edited in
 * AISServerPrefs). Started with action de.dortetia.aftrack.START, stopped with stopService or
 * action de.dortetia.aftrack.STOP; a dropped connection is retried through action
 * de.dortetia.aftrack.RECONNECT. The readers report to messageHandler: 1000 data, 1008 no network.
 */
public class AisService extends Service {
    public static Handler messageHandler = null;

    public static String host = "";
    public static int port = 2947;

    public AisFeed connection;
    public ConnectivityManager connectivityManager;
    public NotificationManager notificationManager;
    public SharedPreferences prefs;
    public boolean running;
    public String lastMessage;

    /**
     * Notification 8, the one AisAlarmService removes before it posts its alarm.
     */
    public static void showConnectedNotification(AisService service) {
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, new Intent(service, AFTrack.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = NotificationHelper.buildNotification(service, "AIS connected",
                "Connected to " + host + ":" + port, R.drawable.notify_connected, contentIntent, null);
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        service.notificationManager.notify(8, notification);
    }

    public void cancelNotification() {
        notificationManager.cancel(8);
    }

    public synchronized boolean startConnection() {
        if (running) {
            return true;
        }
        SharedPreferences settings = getApplicationContext().getSharedPreferences("gpsgate_prefs", 0);
        boolean useUdp = settings.getBoolean("useudp", false);
        host = settings.getString("aishost", "");
        port = settings.getInt("aisport", 2947);
        // UDP only listens on the port, TCP needs a server
        if (!useUdp && host.length() == 0) {
            return false;
        }
        connection = useUdp ? new UdpReader(this, port) : new TcpReader(this, host, port);
        connection.start();
        prefs.edit().putBoolean("aisIsStarted", true).commit();
        running = true;
        return true;
    }

    public synchronized void stopConnection() {
        if (!running) {
            return;
        }
        prefs.edit().putBoolean("aisIsStarted", false).commit();
        running = false;
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(reconnectIntent());
        if (connection != null) {
            connection.shutdown();
            connection = null;
        }
        cancelNotification();
    }

    /**
     * Restarts the connection when it is marked running but its reader has ended.
     */
    public synchronized void reconnect() {
        if (!running || connection != null) {
            return;
        }
        running = false;
        startConnection();
    }

    /**
     * Retries after 10 s, or after four times the last delay (at most 2 min) when the connection
     * started at startTime did not last that long.
     */
    public void scheduleReconnect(long startTime) {
        long delay = prefs.getLong("retryInterval", 10 * 1000);
        long now = System.currentTimeMillis();
        if (now - startTime < delay) {
            delay = Math.min(delay * 4, 2 * 60 * 1000);
        } else {
            delay = 10 * 1000;
        }
        prefs.edit().putLong("retryInterval", delay).commit();
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= 23) {
            PermissionHelper.setIdleAlarm(alarmManager, now + delay, reconnectIntent());
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, now + delay, reconnectIntent());
        }
    }

    private PendingIntent reconnectIntent() {
        Intent intent = new Intent(this, AisService.class);
        intent.setAction("de.dortetia.aftrack.RECONNECT");
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("AisService", 0);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // restarted by the system while it was connected
        if (prefs.getBoolean("aisIsStarted", false)) {
            cancelNotification();
            startConnection();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (running) {
            stopConnection();
        }
    }

    public void handleIntent(Intent intent) {
        if (intent == null) {
            // sticky restart: onCreate has already resumed a started connection
            if (!running) {
                stopSelf();
            }
        } else if ("de.dortetia.aftrack.STOP".equals(intent.getAction())) {
            stopConnection();
            stopSelf();
        } else if ("de.dortetia.aftrack.START".equals(intent.getAction())) {
            if (!startConnection()) {
                // no server set: switch the AIS server off again and tell the app
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putBoolean("use_aisserver", false);
                EditorApplyHelper.applyOrCommit(editor);
                if (messageHandler != null) {
                    Message.obtain(messageHandler, 1008).sendToTarget();
                }
            }
        } else if ("de.dortetia.aftrack.RECONNECT".equals(intent.getAction())) {
            reconnect();
        }
    }
}
