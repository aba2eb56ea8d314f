/*
 * Service that relaunches the main activity with a "Rerun" extra set to true: once when created,
 * and again on unbind if rerunPending is set. A start intent without extras sets rerunPending; one
 * with extras clears it and stops the service for that start id. Clients bind through LocalBinder.
 */
package de.dortetia.aftrack;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Objects;
import java.util.Timer;

import app.ui.LocalBinder;
import app.ui.PeriodicTask;

public class RerunService extends Service {
	
	public boolean rerunPending = false;

	public final LocalBinder binder = new LocalBinder ( );
	
	@Override
	public final void onStart ( final Intent intent, final int startId) {
		intent.toString ( );
		// stopSelfResult stops the service only if startId is the most recent start request.
		if ( intent.getExtras ( ) != null ) {
			this.rerunPending  = false;
			this.stopSelfResult ( startId ); 
		}
		else this.rerunPending  = true;
	}
		
	@Override
	public final int onStartCommand ( final Intent intent,  final int flags, final int startId) {
		super.onStart ( intent, startId );		
		// Without an AFTrack instance, returns START_NOT_STICKY with nothing changed, so the
		// system does not restart the service.
		if ( AFTrack.getInstance ( ) == null ) return ( START_NOT_STICKY );
				
		intent.toString ( );
		if ( intent.getExtras ( ) != null ) {
			this.rerunPending = false;
			this.stopSelfResult ( startId ); 
		}
		else this.rerunPending = true;

		return ( START_STICKY );
	}

	public RerunService ( ) {
		new PeriodicTask ( 0, this );
		new Timer ( ).cancel ( );
	}

	@Override
	public final IBinder onBind ( final Intent intent ) {
			// Binding returns the same LocalBinder for every client.
			return ( this.binder );
	}

	/*------------------------------------------------------------------------------------------
	 * (re)start AFTrack with the rerun flag
	 */
	@Override
	public final void onCreate ( ) {
		super.onCreate ( );      	
		
		final Intent i = new Intent ( getApplicationContext ( ) , AFTrack.class );
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context,
		// which has no task of its own.
		i.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
		i.addFlags ( Intent.FLAG_ACTIVITY_NO_ANIMATION );	
		
		final Bundle rerunParameter = new Bundle ( );
		rerunParameter.putBoolean  ( "Rerun" ,  true );
		i.putExtras ( rerunParameter );
		startActivity ( i ); 
	}
	
	@Override
	public final boolean onUnbind( final Intent intent ) {
		Objects.toString ( intent );
		// Only a start without extras since the last one with extras triggers this second launch.
		if ( this.rerunPending ) {         			
			final Intent i = new Intent ( RerunService.this.getApplicationContext ( ) , AFTrack.class );
			i.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
			i.addFlags ( Intent.FLAG_ACTIVITY_NO_ANIMATION );	
			
			final Bundle rerunParameter = new Bundle ( );
			rerunParameter.putBoolean  ( "Rerun" ,  true );
			i.putExtras ( rerunParameter );
			startActivity ( i );  
		}
		return ( super.onUnbind ( intent ) );
	}
	
	@Override
	public final void onDestroy ( ) {
		super.onDestroy ( );
	}
}
