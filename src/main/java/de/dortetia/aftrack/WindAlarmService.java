/*
 * Raises the wind alarm. Each start cancels any earlier notification with id 13, starts sound and
 * vibration playback on a new single-thread executor, and posts a notification. Tapping the
 * notification opens AFTrack with action WindAlarm, and its Stop button broadcasts
 * WindAlarmService.Alarm.off. A receiver for that action is registered in onCreate and
 * unregistered in onDestroy, which also cancels id 13. If building the alarm throws, a fallback
 * notification with the default alarm ringtone is posted instead.
 */
package de.dortetia.aftrack;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.JobRunnable;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.handlers.ServiceEventReceiver;
import app.log.NotificationHelper;
import app.receivers.ReceiverRegistry;
import app.ui.AlarmPlayer;

import de.dortetia.aftrack.lite.R;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class WindAlarmService extends Service
{
    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction ("WindAlarmService.Alarm.off");
        
        // From Android 13 (TIRAMISU) the receiver is registered through ReceiverRegistry; older
        // versions register it directly on the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
           ReceiverRegistry.registerReceiver (this, this.alarmReceiver, filter);
        }
        else
        {
           this.registerReceiver (this.alarmReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // This matches the single registration in onCreate, so the receiver is removed once per
        // service instance.
        unregisterReceiver (this.alarmReceiver);
        NotificationManagerCompat nm = NotificationManagerCompat.from(this.getApplicationContext());
        nm.cancel (13);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String        title;
        int           smallIcon, bigIcon;
        Bitmap        bigPicture = null;
        long          starttime  = System.currentTimeMillis();
        // The notification id is 13. The Stop broadcast uses 14 (notifyId+1) as its request code,
        // which keeps its pending intent apart from the tap intent that uses 13.
        int           notifyId   = 13;
        Notification  n = null;

        super.onStart(intent, startId);
        AFTrack.getAppContext();

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears the previous alarm before posting, so repeated starts leave a single
        // notification.
        nm.cancel (notifyId);

        Bundle bundle  = new Bundle();
        bundle.putString ("action", "WindAlarm");
        
        Intent myIntent = new Intent (this.getApplicationContext(), AFTrack.class);
        myIntent.putExtras (bundle);
        
        PendingIntent pendingIntent = PendingIntent.getActivity (this.getApplicationContext(), 
                                                                 notifyId, 
                                                                 myIntent, 
                                                                 PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        smallIcon    = R.drawable.notify_goto;
        bigIcon      = R.drawable.icon;
        bigPicture   = BitmapFactory.decodeResource(getResources(), bigIcon);
        title        = getResources().getString(R.string.windalarm);

        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();

        // lets the user stop the alarm
        try
        {
            // Uses the same action string as the filter registered in onCreate, so this service's
            // own receiver gets the broadcast.
            Intent offIntent = new Intent("WindAlarmService.Alarm.off");
            PendingIntent offPendingIntent  = PendingIntent.getBroadcast (this,
                                                                          notifyId+1,
                                                                          offIntent,
                                                                          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Action offAction = new NotificationCompat.Action.Builder(R.drawable.btn_off, "Stop", offPendingIntent).build();

            // play the alarm sound

            Uri    alarmSound = intent.getParcelableExtra ("Ringtone");
            long[] pattern = (long[]) intent.getExtras().get ("vibrationPatern");

            AlarmPlayer alarmPlayer = new AlarmPlayer (new MediaPlayer(),
                                                       alarmSound,
                                                       this.getApplicationContext(),
                                                       pattern,
                                                       1);
            Executor executor = Executors.newSingleThreadExecutor();
            // The executor is stored on the player before the job is submitted, so the field is
            // already set when the job starts running.
            alarmPlayer.executor = executor;
            executor.execute (new JobRunnable(12, alarmPlayer, null));

            // Reuses the same ringtone and pattern as the player and attaches the Stop action.
            n = NotificationHelper.buildAlarmNotification (this, title, smallIcon, pendingIntent, alarmSound, (long[]) intent.getExtras().get ("vibrationPatern"), offAction, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // A null intent, as on a sticky restart, makes the extras lookup above throw and lands
            // here; the method then returns without posting anything.
            if (intent == null) return START_STICKY;

            Uri  alarmSound = intent.getParcelableExtra ("Ringtone");

            // fallback if there is no uri
            if (alarmSound == null)
            {
                // With no ringtone extra, the fallback plays the system default alarm sound.
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }

            // The fallback notification uses the anchor alarm title and icon and has no Stop
            // action.
            title        = getResources().getString(R.string.anchoralarm);
            smallIcon    = R.drawable.anchor_alarm;

            // getLongArrayExtra returns null instead of throwing when the extra is missing or is
            // not a long array.
            n = NotificationHelper.buildAlarmNotification (this, title, smallIcon, pendingIntent, alarmSound, intent.getLongArrayExtra ("vibrationPatern"), null, null);
        }
        
        NotificationManagerCompat notific = NotificationManagerCompat.from(this.getApplicationContext());
        notific.notify (notifyId, n);
        
        return START_STICKY;
    }

   /**
    * Field initializers run before onCreate, so the receiver already exists when onCreate
    * registers it.
    */
   private final ServiceEventReceiver alarmReceiver = new ServiceEventReceiver (4, this);

   @Override
    public boolean onUnbind (Intent intent)
    {
        return super.onUnbind (intent);
    }
}
