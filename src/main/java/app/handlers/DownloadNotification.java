package app.handlers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The progress notification (id 111) of a routing-data download. It is posted on the channel
 * "brouter_channel_01", which TaskHandler deletes together with the notification when the download
 * ends.
 */
public final class DownloadNotification {
    public final Context context;
    public final NotificationManager notificationManager;

    public DownloadNotification(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("brouter_channel_01", "Download", NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** Posts or replaces the notification with the given progress text. */
    public void update(String text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "brouter_channel_01") : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("Download").setContentText(text).setOngoing(true);
        notificationManager.notify(111, builder.build());
    }
}
