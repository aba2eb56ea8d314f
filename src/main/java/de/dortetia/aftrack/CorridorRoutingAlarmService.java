/*
 * Service that raises the corridor alarm notification, id 7, with Stop and Reset buttons, and
 * tracks in the static routeActive flag whether that alarm is running. Callers start it through
 * startRouteAlarm with the START action. A STOP action or a null intent stops it, and onDestroy
 * clears the flag and cancels the notification. routeReceiver handles the off and reset broadcasts
 * and is registered in onCreate and unregistered in onDestroy.
 */
package de.dortetia.aftrack;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Action;
import androidx.core.app.NotificationManagerCompat;

import de.dortetia.aftrack.lite.R;

import app.handlers.ServiceEventReceiver;
import app.log.NotificationHelper;
import app.receivers.ReceiverRegistry;

/**
 *  the alarm service shows the notification after firing the alarm and stops the ring tone playing after pressing the control button 
 */
public class CorridorRoutingAlarmService extends Service {
	/*
	 * true while the corridor alarm is active
	 */
	public static boolean routeActive = false;
	
	public final ServiceEventReceiver routeReceiver = new ServiceEventReceiver ( 3, this );

	@Override
	public final boolean onUnbind ( final Intent intent ) {
			return ( super.onUnbind ( intent ) );
	}

	/**
	 * start the alarm service
	 */
	public static void startRouteAlarm(  final Context appContext ) {
			// The extra keys, including the spelling "vibrationPatern", must match what
			// onStartCommand reads.
			final Intent corridorIntent = new Intent ( appContext, CorridorRoutingAlarmService.class );
			corridorIntent.setAction ( "de.sampledev.aftrack.route.START" );
			corridorIntent.putExtra("Ringtone", RingtoneManager.getDefaultUri ( RingtoneManager.TYPE_ALARM ) );
			// Seven durations in milliseconds, four of 1000 and three of 500, spanning 5.5 seconds
			// in total.
			corridorIntent.putExtra("vibrationPatern", new long[]{1000, 500, 1000, 500, 1000, 500, 1000} );
			appContext.startService ( corridorIntent );
	}

	@Override
	public final void onCreate ( ) {
			//  register the one and only needed receiver
			final IntentFilter filter = new IntentFilter ( );
			filter.addAction ( "CorridorRoutingAlarmService.Alarm.off" );
			// Both button actions go to the single routeReceiver.
			filter.addAction ( "CorridorRoutingAlarmService.Alarm.reset" );

			if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU ) {
				ReceiverRegistry.registerReceiver ( this, this.routeReceiver, filter );
			} 
			else {
				registerReceiver ( this.routeReceiver , filter );
			} 
	}

	@Override
	public final void onDestroy ( ) {
			super.onDestroy ( );

			unregisterReceiver ( this.routeReceiver );

			final NotificationManagerCompat notificationManager = NotificationManagerCompat.from ( getApplicationContext ( ) );
			// Id 7 is the notification posted for the START action.
			notificationManager.cancel ( 7 );

			// Cleared here too, since the service can be destroyed without a STOP intent.
			CorridorRoutingAlarmService.routeActive = false;
	}

	@Override
	public final int onStartCommand ( final Intent intent, final int flags, final int startId) {
			super.onStart ( intent, startId );
					
			// A null intent, as after a sticky restart, or the STOP action stops the service. A
			// non-null intent must carry an action, since getAction() is dereferenced.
			if ((intent == null)	
			|| intent.getAction ( ) .equals ( "de.sampledev.aftrack.route.STOP" ) ) {	
				// After stop msg
				this.stopSelf ( );
				CorridorRoutingAlarmService.routeActive = false;
			}
			else { 
				// Any other action is ignored and leaves routeActive unchanged.
				if ( intent .getAction ( ) .equals ( "de.sampledev.aftrack.route.START" ) )  {
					CorridorRoutingAlarmService.routeActive = true;

					final Bundle bundle = new Bundle ( );
					bundle.putString  ( "action" , "XTE Alarm" );

					final Intent startIntent = new Intent ( getApplicationContext(), AFTrack.class );
					startIntent.putExtras ( bundle );
					// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing
					// PendingIntent for the activity; FLAG_IMMUTABLE is required from API 31.
					final PendingIntent xteIntent = PendingIntent.getActivity ( this.getApplicationContext ( ), 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );
					
					final long timeStamp = System.currentTimeMillis ();
					final Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
					
					final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
					//		BroadcastReceiver sender receives it
					final Intent offIntent = new Intent ( );
					offIntent.setAction ( "CorridorRoutingAlarmService.Alarm.off" );
					// Off and reset share request code 7, but their different actions keep them as
					// separate PendingIntents.
					final PendingIntent offPendingIntent  = PendingIntent.getBroadcast ( this, 7, offIntent,  PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
					
					final Intent resetIntent = new Intent ( );
					resetIntent.setAction ( "CorridorRoutingAlarmService.Alarm.reset" );
					final PendingIntent resetPendingIntent  = PendingIntent.getBroadcast ( this, 7, resetIntent,  PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
					
					final Action stopAction = new NotificationCompat.Action.Builder( R.drawable.btn_off,
							getResources().getText ( R.string.stop ), offPendingIntent ).build () ;

					final Action resetAction = new NotificationCompat.Action.Builder( R.drawable.btn_restart,
							getResources().getText ( R.string.reset ), resetPendingIntent ).build () ;

					// A repeated START re-posts under the same id 7, replacing the earlier
					// notification rather than adding a second one.
					notificationManager.notify( 7, NotificationHelper.buildAlarmNotification(this,
							getResources ( ).getString(R.string.corridoralarm), R.drawable.notify_corridor, xteIntent,
							(Uri) intent.getParcelableExtra("Ringtone") ,(long[]) intent.getExtras().get("vibrationPatern"),
						  stopAction, resetAction ) );	
				} 
			}
			// START_STICKY; a restart delivers a null intent, which stops the service above.
			return ( START_STICKY );
	}

	@Override
	/*
	 * service not bindable
	 */
	public final IBinder onBind ( final Intent arg0 ) {
			// Returning null refuses binding.
			return null;
	}
}
