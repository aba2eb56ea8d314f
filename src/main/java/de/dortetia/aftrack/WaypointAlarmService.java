/*
 * Posts the waypoint alarm notification when the service is started, and removes it when the
 * service is destroyed. onStartCommand reads the ringtone URI and vibration pattern from the start
 * intent's extras. It builds a notification that opens AFTrack with action WaypointAlarm when
 * tapped, and posts it under id 2. onDestroy cancels that same id, so the two ids must stay equal.
 */
package de.dortetia.aftrack;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;

import app.log.NotificationHelper;

import de.dortetia.aftrack.lite.R;

public class WaypointAlarmService extends Service
{
    /**
     * Returns null, so clients cannot bind; the service runs only through start commands.
     */
    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        NotificationManagerCompat nm = NotificationManagerCompat.from(this.getApplicationContext());
        // Id 2 must match the id posted in onStartCommand, or the notification outlives the
        // service.
        nm.cancel(2);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStart(intent, startId);
        // When AFTrack.getAppContext() is null, nothing is posted and the system is not asked to restart
        // the service.
        if (AFTrack.getAppContext() == null) return START_NOT_STICKY;
        // A sticky service that the system recreates is restarted with a null intent; with no
        // extras to read, nothing is posted.
        if (intent == null) return START_NOT_STICKY;
        String        title;
        int           smallIcon, bigIcon;
        Bitmap        bigPicture = null;
        long          starttime  = System.currentTimeMillis();

        // Senders must store the pattern under exactly this key string.
        long[] pattern = (long[]) intent.getExtras().get ("vibrationPatern");

        Bundle bundle  = new Bundle();
        bundle.putString ("action", "WaypointAlarm");
        
        Intent myIntent = new Intent (this.getApplicationContext(), AFTrack.class);
        myIntent.putExtras (bundle);
        
        // Request code 0 with FLAG_UPDATE_CURRENT makes each start replace the extras of the
        // existing pending intent instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity (this.getApplicationContext(), 
                                                                 0, 
                                                                 myIntent, 
                                                                 PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        smallIcon    = R.drawable.notify_goto;
        bigIcon      = R.drawable.icon;
        bigPicture   = BitmapFactory.decodeResource(getResources(), bigIcon);
        title        = getResources().getString(R.string.wptalarm);

        Uri  alarmSound = intent.getParcelableExtra ("Ringtone");

        NotificationManagerCompat nm = NotificationManagerCompat.from(this.getApplicationContext());
        Notification n = NotificationHelper.buildAlarmNotification (this, title, smallIcon, pendingIntent, alarmSound, pattern, null, null);
        nm.notify (2, n);
        
        // START_STICKY asks the system to recreate the service after it is killed; that restart
        // comes with a null intent and stops at the early return above.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind (Intent intent)
    {
        return super.onUnbind (intent);
    }
}
