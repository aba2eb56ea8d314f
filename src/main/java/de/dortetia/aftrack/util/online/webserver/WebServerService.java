/*
 * Keeps a WebServer running on port 8080, serving content from the app's assets, for as long as
 * the service exists. onCreate builds the server, posts ongoing notification 100 and then starts
 * the server. onDestroy cancels that notification and closes the server's socket. Binding is
 * refused, and START_NOT_STICKY means the system does not recreate the service after killing it.
 */
package de.dortetia.aftrack.util.online.webserver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import app.server.WebServer;

import java.io.IOException;
import java.net.ServerSocket;

import app.log.NotificationHelper;

public class WebServerService extends Service {

    public final int port = 8080;
    public WebServer server;
    public NotificationManager notificationManager;

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported, so any bind attempt fails with this exception.
        throw new UnsupportedOperationException("Go away");
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        server = new WebServer(port, this.getAssets());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent startIntent = new Intent(this, AFTrack.class);

        PendingIntent intent = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification();
        notification = NotificationHelper.buildNotification(this, "WebServer running", "Connected to :" + port,
                R.drawable.notify_connected, intent, null);
        // These flags replace the ones from the helper, so the user cannot swipe the notification
        // away while the server runs.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(100, notification);

        server.start();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        notificationManager.cancel(100);
        // Close the server's socket
        synchronized (server) {
            ServerSocket socket = server.socket;
            // The socket is null if the server never opened one, and then there is nothing to
            // close.
            if (socket != null) {
                try {
                    // Closing the socket makes a blocked accept on it throw, which lets the
                    // server's accept loop stop.
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        super.onDestroy();
    }
}
