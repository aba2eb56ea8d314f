/*
 * Service that, when started, plays the anchor alarm tone through an AlarmPlayer on a
 * single-thread executor and posts notification 5 with a Stop button. The Stop button broadcasts
 * the off action that alarmReceiver listens for; alarmReceiver is registered in onCreate and
 * unregistered in onDestroy. If reading the extras or building the notification throws, a fallback
 * with the default alarm sound and no Stop button is posted, and no AlarmPlayer is started.
 */
package de.dortetia.aftrack;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.JobRunnable;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Action;
import androidx.core.app.NotificationManagerCompat;

import de.dortetia.aftrack.lite.R;

import app.handlers.ServiceEventReceiver;
import app.log.NotificationHelper;
import app.receivers.ReceiverRegistry;
import app.ui.AlarmPlayer;

import app.tasks.AsyncTaskBase;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 *  the alarm service shows the notification after firing the alarm and stops the ring tone playing after pressing the control button 
 */
public class AnchorAlarmService extends Service {

    public final ServiceEventReceiver alarmReceiver = new ServiceEventReceiver ( 2, this );


    @Override
    public final boolean onUnbind ( final Intent intent ) {
            return ( super.onUnbind ( intent ) );
    }

    @Override
    public final void onCreate ( ) {
            //  register the one and only needed receiver
            final IntentFilter filter = new IntentFilter ( );
            filter.addAction ( "AnchorAlarmService.Alarm.off" );

            // From API 33 registration goes through ReceiverRegistry; earlier releases use
            // registerReceiver.
            if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU ) {
                    ReceiverRegistry.registerReceiver ( this, this.alarmReceiver, filter );
            } 
            else {
                    registerReceiver ( this.alarmReceiver , filter );
            } 
    }

    @Override
    public final void onDestroy ( ) {
            super.onDestroy ( );

            unregisterReceiver ( this.alarmReceiver );
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from ( getApplicationContext ( ) );
            // Id 5 matches the notification posted in onStartCommand.
            notificationManager.cancel ( 5 );
    }

    @Override
    public final int onStartCommand ( final Intent intent, final int flags, final int startId ) {
            super.onStart ( intent, startId );

            AFTrack.getInstance ( );

            final NotificationManager notificationManager  = ( NotificationManager ) getSystemService ( Service.NOTIFICATION_SERVICE );	
            // Notification id 4 is cleared before the alarm notification is posted.
            notificationManager.cancel ( 4 );

            final Bundle bundle = new Bundle ( );
            bundle.putString ( "action" , "AnchorAlarm" );

            final Intent startIntent = new Intent ( getApplicationContext ( ), AFTrack.class );
            startIntent.putExtras ( bundle );
            // Request code 5 with FLAG_UPDATE_CURRENT lets a repeat alarm replace the extras of
            // the existing PendingIntent; FLAG_IMMUTABLE is required from API 31.
            final PendingIntent alarmIntent = PendingIntent.getActivity ( getApplicationContext ( ) , 5, startIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );
            Notification notification;

            final Bitmap icon = BitmapFactory.decodeResource ( getResources ( ), R.drawable.icon );

            try {
                final NotificationCompat.BigTextStyle style  = new NotificationCompat.BigTextStyle ( );
                //		BroadcastReceiver sender receives it
                final Intent offIntent  = new  Intent ( );
                offIntent.setAction ( "AnchorAlarmService.Alarm.off" );
                // Request code 4 is also used by the AIS off intent, but the different action
                // keeps the two PendingIntents distinct.
                final PendingIntent offPendingIntent  = PendingIntent.getBroadcast (  this, 4, offIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );
                final Action  stopAction = new NotificationCompat.Action.Builder(R.drawable.btn_off, 
                                "Stop",offPendingIntent).build();

                // A null intent throws here before any tone starts, and the catch block then
                // returns without a notification.
                final Uri alarmToneUri =  intent.getParcelableExtra("Ringtone");
                // Missing extras throw on this line, so the fallback posts a notification but no
                // AlarmPlayer runs.
                final  long vibrationPattern[] =  (long[]) intent.getExtras().get("vibrationPatern");
                final Context c = getApplicationContext();
                // AlarmPlayer gets a fresh MediaPlayer, the tone URI, the application context, the
                // pattern and 0; the tone URI is null when no Ringtone extra was sent.
                final AsyncTaskBase alPlayTask = new AlarmPlayer(new MediaPlayer(),alarmToneUri, 
                                c , vibrationPattern,0);
                // play the alarm tone on its own thread
                final Executor executor = Executors.newSingleThreadExecutor();
                // The executor is stored on the task before the JobRunnable wrapping that task is
                // submitted to it.
                alPlayTask.executor = executor;
                executor.execute(new JobRunnable(12, alPlayTask, null));

                notification = NotificationHelper.buildAlarmNotification(this,
                                getResources ( ).getString(R.string.anchoralarm), R.drawable.anchor_alarm, alarmIntent,
                                alarmToneUri, (long[]) intent.getExtras().get("vibrationPatern"), stopAction, null);

            } catch (Exception e) {
                e.printStackTrace();

                if ( intent == null) return ( START_STICKY );
                /*
                 * fall back to the default alarm tone if no ringtone was passed
                 */
                Uri alarmToneUri = intent.getParcelableExtra ( "Ringtone" );
                // Falls back to the default alarm sound, unlike the AIS service, which uses the
                // notification sound.
                if ( alarmToneUri == null) alarmToneUri  = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

                notification = NotificationHelper.buildAlarmNotification(this,
                                getResources ( ).getString(R.string.anchoralarm), R.drawable.anchor_alarm, alarmIntent,
                                alarmToneUri, intent.getExtras() != null ? (long[]) intent.getExtras().get("vibrationPatern") : null, null, null);
            }

            final NotificationManagerCompat notificationManager1 = NotificationManagerCompat.from(getApplicationContext());
            // Posted under id 5, the id that onDestroy cancels.
            notificationManager1.notify( 5, notification );
            // START_STICKY: the system may recreate the service and then deliver a null
            // intent, which takes the fallback path.
            return ( START_STICKY );
    }

    @Override
    /*
     * service not bindable
     */
    public final IBinder onBind ( final Intent arg0 ) {
            return ( null );
    }
}
