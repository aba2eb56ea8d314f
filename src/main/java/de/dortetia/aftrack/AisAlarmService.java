/*
 * Service that posts the AIS alarm notification with id 9 when started and removes it when
 * destroyed. onCreate registers alarmReceiver for the off action that the notification's Stop
 * button broadcasts, and onDestroy unregisters it, so the two calls must stay paired. Building the
 * notification reads the ringtone and vibration extras; if that throws, a fallback without the
 * Stop button is posted.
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
public class AisAlarmService extends Service {

	public final ServiceEventReceiver alarmReceiver = new ServiceEventReceiver ( 1, this );

	
	@Override
	public final boolean onUnbind ( final Intent intent ) {
		return ( super.onUnbind ( intent ) );
	}

	@Override
	public final void onCreate ( ) {
		//  register the one and only needed receiver
		final IntentFilter filter = new IntentFilter ( );
		filter.addAction ( "AisAlarmService.Alarm.off" );
		
		// From API 33 registration goes through ReceiverRegistry; earlier releases call
		// registerReceiver directly.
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
		// Id 9 is the notification posted in onStartCommand.
		notificationManager.cancel ( 9 );
	}

	@Override
	public final int onStartCommand ( final Intent intent, final int flags, final int startId) {
		super.onStart ( intent, startId );

		AFTrack.getInstance ( );

		final NotificationManager notificationManager  = ( NotificationManager ) getSystemService ( Service.NOTIFICATION_SERVICE );	
		// Notification id 8 is cleared before the alarm notification goes up.
		notificationManager.cancel ( 8 );

		Notification notification;
		final Bundle bundle = new Bundle ( );
		bundle.putString ( "action" , "AIS Alarm" );

		final Intent startIntent = new Intent ( getApplicationContext ( ), AFTrack.class );
		startIntent.putExtras ( bundle );
		// Request code 9 with FLAG_UPDATE_CURRENT makes a repeated alarm replace the extras of the
		// existing PendingIntent; FLAG_IMMUTABLE states the mutability that API 31 and later
		// require.
		final PendingIntent alarmIntent = PendingIntent.getActivity ( getApplicationContext ( ) , 9, startIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );

		final Bitmap icon = BitmapFactory.decodeResource ( getResources ( ), R.drawable.icon );

		try {
		final NotificationCompat.BigTextStyle style  = new NotificationCompat.BigTextStyle ( );
		//		BroadcastReceiver sender receives it
		final Intent offIntent  = new  Intent ( );
		offIntent.setAction ( "AisAlarmService.Alarm.off" );
		// Its action equals the filter registered in onCreate, so tapping Stop reaches
		// alarmReceiver.
		final PendingIntent offPendingIntent  = PendingIntent.getBroadcast ( this, 4, offIntent,
					 PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );
		final Action  stopAction = new NotificationCompat.Action.Builder(R.drawable.btn_off, 
					"Stop",offPendingIntent).build();

		// A null intent or missing extras throws here and diverts to the fallback in the catch
		// block.
		notification = NotificationHelper.buildAlarmNotification(this,
				getResources ( ).getString(R.string.aisalarm), R.drawable.notify_goto, alarmIntent,
				(Uri) intent.getParcelableExtra("Ringtone") ,(long[]) intent.getExtras().get("vibrationPatern"), stopAction, null);

		} catch (Exception e) {
			e.printStackTrace();

			// A null intent, as after a sticky restart, returns without posting anything.
			if ( intent == null) return ( START_STICKY );
			/*
			 * fall back to the default tone if no ringtone was passed
			 */
			Uri alarmToneUri = intent.getParcelableExtra ( "Ringtone" );
			// The fallback uses the default notification sound and passes no Stop action, so this
			// notification offers no Stop button.
			if ( alarmToneUri == null) alarmToneUri  = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION );
			
			notification = NotificationHelper.buildAlarmNotification(this,
					getResources ( ).getString(R.string.aisalarm), R.drawable.notify_goto, alarmIntent,
					alarmToneUri, intent.getLongArrayExtra ( "vibrationPatern" ), null, null);
		  }
		final NotificationManagerCompat notificationManager1 = NotificationManagerCompat.from ( getApplicationContext ( ) );	

		notificationManager1.notify( 9, notification );
		// START_STICKY: the system may recreate the service and then deliver a null intent.
		return ( START_STICKY );
	}

	@Override
	/*
	 * service not bindable
	 */
	public final IBinder onBind ( final Intent arg0 ) {
		// Returning null refuses every bind request.
		return ( null );
	}
}
