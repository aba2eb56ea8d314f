/*
 * Runs a background connection to a Traccar server over a web socket, started and stopped through
 * intent actions. When started, it reads the host, port, user name and password from the
 * "traccar_prefs" preferences and builds a Basic Authorization header. It then hands the socket
 * URI and header to a MessageHandler, which a BackgroundTask drives. connect and disconnect are
 * synchronized and guarded by the running flag. disconnect cancels notification 0 and clears
 * "traccarIsStarted", the flag onCreate checks to reconnect.
 */
package de.dortetia.aftrack.util.online.traccar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import app.track.BackgroundTask;

import app.ui2.MessageHandler;
import util.TileMath;

public class TraccarService extends Service {

    public SharedPreferences prefs;
    public NotificationManager notificationManager;

    public boolean running;
    public boolean reconnecting;

    public static String host = "192.168.0.39";
    public static int port = 8082;

    @Override
    public final void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("TraccarService", MODE_PRIVATE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The stored flag decides whether a newly created service reconnects at once; any leftover
        // notification 0 is cleared first so connect can post a fresh one.
        boolean enabled = prefs.getBoolean("traccarIsStarted", false);
        if (enabled) {
            notificationManager.cancel(0);
            connect();
        }
    }

    @Override
    public final IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_STICKY lets the system recreate the service after it is killed; a recreated
        // service may get a null intent, which handleIntent treats as a stop request.
        return START_STICKY;
    }

    @Override
    public final void onStart(Intent intent, int startId) {
        handleIntent(intent);
    }

    @Override
    public final void onDestroy() {
        if (running) {
            disconnect();
        }
    }

    public final void handleIntent(Intent intent) {
        // A null intent and the STOP action take the same path: disconnect, then stop the service.
        if (intent == null || intent.getAction().equals("de.example.aftrack.STOP")) {
            disconnect();
            stopSelf();
        } else if (intent.getAction().equals("de.example.aftrack.START")) {
            if (!connect()) {
                // connect returns false when the host, user name or password is empty, or when
                // building the credentials or the URI throws.
                GPSPrefs.disableGpsGate(getApplicationContext());
            }
        } else if (intent.getAction().equals("de.example.aftrack.SEND")) {
            Bundle extras = intent.getExtras();
            String msg = extras.getString("msg");
        } else if (intent.getAction().equals("de.example.aftrack.RECONNECT")) {
        }
    }

    public final void showNotification() {

        Intent cancelIntent = new Intent(this, AFTrack.class);

        PendingIntent intent = PendingIntent.getActivity(this, 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification();
        notification = new NotificationCompat.Builder(this)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.notify_connected)
                .setTicker("Traccar connected")
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle("GpsGate connected")
                .setContentText("Traccar to " + host + ":" + port)
                .build();
        // Assigning the flags replaces those the builder set, including auto-cancel, so the
        // notification stays until cancel(0) is called.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(0, notification);
    }

    public final synchronized boolean connect() {
        // An active connection is reported as success without re-reading the preferences.
        if (running) {
            return true;
        }

        String user_name;
        String user_pwd;

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("traccar_prefs", MODE_PRIVATE);
        // host is assigned before the empty check, so a failed attempt still overwrites the static
        // field shown in the notification.
        host = sharedPref.getString("host", "");
        if (host.equals("")) {
            return false;
        }
        // With no stored port the default 8082 is used.
        port = sharedPref.getInt("port", 8082 );
        user_name = sharedPref.getString("user_name", "");
        if (user_name.length() == 0) {
            return false;
        }
        user_pwd = sharedPref.getString("user_pwd", "");
        if (user_pwd.length() == 0) {
            return false;
        }
        Map<String, String> httpHeaders = new HashMap<>();
        try {
            // Both stored values pass through TileMath.decode before being joined as
            // "name:password"; any exception here makes connect return false.
            String user_pass = TileMath.decode(user_name) + ":" + TileMath.decode(user_pwd);

            // java.util.Base64 is only available from API 26 on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                byte[] valueEncoded= Base64.getEncoder().encode(user_pass.getBytes());
                String valueEncodedString = new String(valueEncoded);
                byte[] valueDecoded = Base64.getDecoder().decode(valueEncodedString);
                String valueDecodedString = new String(valueDecoded);

                // For example, "name:pw" encodes to "bmFtZTpwdw==", giving the header "Basic
                // bmFtZTpwdw==". Below API 26 no header is added and the connection goes ahead
                // without it.
                httpHeaders.put("Authorization", "Basic " + valueEncodedString);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        try {
            URI uri = new URI("ws://" + host + ":" + port + "/api/socket");
            // The cast holds because httpHeaders was created as a HashMap.
            MessageHandler ff = new MessageHandler(this, uri, (HashMap<String, String>) httpHeaders, 1);
            BackgroundTask bt = new BackgroundTask(this, ff, 6);
            bt.start();
            // the handler opens the web socket
            ff.sendEmptyMessage(0);

        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        }

        // The notification is posted only once the handler and task are set up; every failure path
        // returns before this point.
        showNotification();
        return true;
    }

    public final synchronized void disconnect() {
        if (!running) {
            return;
        }

        // Cancelling notification 0 and clearing the flag keep onCreate from reconnecting the next
        // time the service is created.
        notificationManager.cancel(0);
        prefs.edit().putBoolean("traccarIsStarted", false).apply();


        running = false;
    }

}
