/*
 * Creates the two notification channels and builds ongoing and alarm notifications for them. From
 * Android O each builder names a channel id from AppPaths, so createChannels must have run before
 * those notifications are posted, and the channel's sound, vibration and importance then govern
 * how they alert; older versions use the channel-less builder, which is deprecated, hence the
 * suppressed warnings.
 */
package app.log;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.paths.AppPaths;
import de.dortetia.aftrack.AFTrack;

public abstract class NotificationHelper {

    // creates the alarm channel and the silent channel
    public static void createChannels() {
        // Channels exist only from Android O, so on older versions nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationManager notificationManager =
                    (NotificationManager) AFTrack.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // The alarm channel plays the default alarm sound with alarm usage, so it follows the
            // alarm volume, vibrates with the pattern below and has high importance.
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            NotificationChannel notificationChannel =
                    new NotificationChannel(AppPaths.alarmChannelId,
                            "AFTrack Alarm",
                            NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription("AFTrack Channel Sound");
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100 , 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setSound(alarmSound,audioAttributes);

            // Public visibility shows the full content on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Creating a channel whose id already exists does not change its sound or vibration,
            // so later edits here do not reach existing installs.
            notificationManager.createNotificationChannel(notificationChannel);

            notificationChannel =
                    new NotificationChannel(AppPaths.silentChannelId,
                            "AFTrack no Sound",
                            NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setDescription("AFTrack Channel NoSound");
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_UNKNOWN)
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .build();
            // Passing null as the sound makes this channel silent, and with low importance it does
            // not pop up.
            notificationChannel.setSound(null,null);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @SuppressWarnings("deprecation")
    public static Notification buildNotification(Context context, String contentTitle, String contentText, int smallIcon,
                                          PendingIntent pendingIntent,  NotificationCompat.Action action) {
        NotificationCompat.Builder builder;
        // On O and later the notification goes to the silent channel and is ongoing, so the user
        // cannot swipe it away; it alerts only the first time it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, AppPaths.silentChannelId);
            builder.setSmallIcon(smallIcon)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setTicker(contentText)
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setContentIntent(pendingIntent);
        } else {
            // Before O there is no channel, and the notification is not ongoing and is categorised
            // as a service.
            builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(smallIcon)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setOnlyAlertOnce(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContentIntent(pendingIntent);
        }

        // The action is optional; null adds no button.
        if (action != null) builder.addAction(action);
        return builder.build();
    }

    // alarm notification with sound, vibration and full-screen intent
    @SuppressWarnings("deprecation")
    public static Notification buildAlarmNotification(Context context, String contentText, int conSmallIcon,
                                               PendingIntent pendingIntent,
                                               Uri alarmSound, long[] vibrate,
                                  NotificationCompat.Action action_send, NotificationCompat.Action action_later  ){
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Posts to the alarm channel with high priority and a full-screen intent, so the same
            // PendingIntent opens on tap and may also be launched at once without one.
            builder = new NotificationCompat.Builder(context, AppPaths.alarmChannelId);
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
            builder.setSmallIcon(conSmallIcon)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle("AFTrack")
                    .setContentText(contentText)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setVibrate(vibrate)
                    .setSound(alarmSound)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setFullScreenIntent(pendingIntent, true)
                    .setContentIntent(pendingIntent);
        } else {
            // Before O the alarm has no full-screen intent and no explicit priority, and its sound
            // and vibration come only from the arguments.
            builder = new NotificationCompat.Builder(context) ;
            builder.setSmallIcon(conSmallIcon)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle("AFTrack")
                    .setContentText(contentText)
                    .setVibrate(vibrate).setSound(alarmSound)
                    .setOnlyAlertOnce(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContentIntent(pendingIntent);
        }

        // Optional actions are added send first, then later, which fixes their button order.
        if(action_send != null) builder.addAction(action_send);
        if(action_later != null) builder.addAction(action_later);
        return builder.build();
    }
}
