/*
 * Handles LocationManager callbacks for the internal GPS. It copies fix and provider status into
 * the GpsTracker held by the container and sends message 1000 to a handler. The first non-null fix
 * starts a one-second repeating PeriodicTask that is given this listener, and every fix refreshes
 * lastFixMillis. Location fixes are ignored in NMEA mode, but status callbacks still run and then
 * report "NMEA" as the provider.
 */
package app.gps;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.track.GpsTracker;
import app.ui.PeriodicTask;

import de.dortetia.aftrack.gps.GPSService;

import java.util.Timer;

public final class GpsLocationListener implements LocationListener {
  
  public final InternalGpsContainer controller;
  public final Handler handler;
  /**
   * Created on the first fix; the container's stop() cancels it.
   */
  public Timer fixTimer;
  /**
   * Stays zero until the first fix, and that zero is what triggers creating the timer. Because it
   * is set right after, the timer is created only once per listener.
   */
  public long lastFixMillis;

  public GpsLocationListener( InternalGpsContainer controller, Handler handler ) {
    this.controller = controller;
    fixTimer = null;
    lastFixMillis = 0L;
    this.handler = handler;
  }

  @Override
  public void onLocationChanged( Location loc ) {
    if( controller.useNmea ) {
      return;
    }

    GpsTracker state = (GpsTracker) controller.fixState;
    if( state == null ){
      return;
    }
    
    GPSService service = (GPSService) controller.host;
    if( loc != null ) {
      if( this.lastFixMillis == 0 ) {
        // start the periodic task with the first fix
        this.fixTimer = new Timer();
        // The first run comes after 1000 ms, then one every 1000 ms.
        this.fixTimer.schedule( new PeriodicTask( 5, this ), 1000, 1000 );
      }
      // update fix time
      this.lastFixMillis = System.currentTimeMillis();
      // Inform the state model and the GPS Fix provider
      state.provider = loc.getProvider();
      service.onLocationUpdate( loc );
      return;
    }
    // loc is null, update model data
    GpsTracker serviceState = GPSService.model;
    serviceState.fixStatus = "Loc lost";
    serviceState.fixQuality = 0;
    Handler serviceHandler = GPSService.uiHandler;
    if( serviceHandler != null ) {
      // Uses the service's static UI handler, whereas the other callbacks use the handler given to
      // the constructor.
      Message.obtain( serviceHandler, 1000 ).sendToTarget();
    }
  }

  @Override
  public void onProviderDisabled( String provider ) {
    GpsTracker state = (GpsTracker) controller.fixState;
    state.provider = provider;
    // The container's fixQuality is reset to 0 and then copied into the tracker's.
    controller.fixQuality = 0;
    state.fixStatus = "no fix";
    state.satellitesInView = 0;
    state.setSatelliteCount( 0 );
    ((GpsTracker) controller.fixState).fixQuality = controller.fixQuality;
    handler.sendEmptyMessage( 1000 );
  }

  @Override
  public void onProviderEnabled( String provider ) {
    ((GpsTracker) controller.fixState).provider = provider;
    handler.sendEmptyMessage( 1000 );
  }

  @Override
  public void onStatusChanged( String provider, int status, Bundle extras ) {
    try {
      if( extras != null ) {
        // Reads the satellite count from the "satellites" extra, defaulting to 0. Any exception
        // while reading is swallowed, so the status update below still runs.
        controller.satellites = extras.getInt( "satellites", 0 );
      }
    } catch( Exception e ) {
    }
    GpsTracker state = (GpsTracker) controller.fixState;
    // Only OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE reset quality and in-view count. Any other
    // status keeps the previous values.
    switch( status ) {
      case LocationProvider.OUT_OF_SERVICE:
        state.fixStatus = "No Service";
        controller.fixQuality = 0;
        controller.satellitesInView = 0;
        break;
      case LocationProvider.TEMPORARILY_UNAVAILABLE:
        state.fixStatus = "no fix";
        controller.fixQuality = 0;
        controller.satellitesInView = 0;
        break;
    }
    // satellitesInView takes controller.satellitesInView, which cases 0 and 1 set to 0.
    state.satellitesInView = controller.satellitesInView;
    state.setSatelliteCount( controller.satellites );

    // In NMEA mode the label stays "NMEA" whichever platform provider reported.
    state.provider = controller.useNmea ? "NMEA" : provider;
    handler.sendEmptyMessage( 1000 );
  }
  
}
