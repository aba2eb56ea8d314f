/*
 * Drives the device's built-in GPS through LocationManager on behalf of GPSService and writes fix
 * status into the shared GpsTracker. start() creates the location listener, status receiver and
 * NMEA listener when they are missing, registers them for GPS-provider updates and GPS broadcast
 * intents, and labels the provider "GPS" or "NMEA". stop() removes each registration, cancels the
 * listener's fix timer and drops every reference, so the next start() builds them again. The
 * listener callbacks read and write the public status fields here.
 */
package app.gps;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.log.Log2;
import app.track.GpsTracker;
import app.ui.TrackHandler;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.prefs.GPSPrefs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class InternalGpsContainer extends AbstractLocationProvider {
  
  /**
   * Written by the listener's status callbacks and then copied into the tracker; start() resets
   * fixQuality to 0.
   */
  public int satellitesInView, fixQuality;
  /**
   * Set by each start(). While it is true, the listener ignores location fixes.
   */
  public boolean useNmea;
  /**
   * Reloaded from GPSPrefs on every start(). When true and useNmea is false, start() skips the
   * second update request and the reflective NMEA attach.
   */
  public boolean preferNmea;
  public int satellites;
  public GpsLocationListener locationListener;
  public BoatMarker gpsStatusReceiver;
  public GeoJsonWriter nmeaSentenceListener;
  public LocationManager locationManager;

  /**
   * 
   * 
   * @param host source module
   * @param state model object
   */
  public InternalGpsContainer(GPSService host, GpsTracker state) {
    super( host, state );
  }

  /**
   * Stops the location provider
   */
  @Override public final void stop() {
    // The timer is cancelled before the listener is unregistered, so the periodic task stops along
    // with the listener.
    if( this.locationListener != null && this.locationListener.fixTimer != null ) {
      this.locationListener.fixTimer.cancel();
    }
    if( this.locationListener != null ) {
      getLocationManager().removeUpdates( this.locationListener );
    }
    if( this.nmeaSentenceListener != null ) {
      removeNmeaListener();
    }
    if( this.gpsStatusReceiver != null ) {
      getLocationManager().removeGpsStatusListener( this.gpsStatusReceiver );
    }
    // The same receiver object was added both as GPS status listener and as broadcast receiver, so
    // both registrations are removed.
    if( this.gpsStatusReceiver != null ) {
      ((GPSService) host).unregisterReceiver( this.gpsStatusReceiver );
    }
    // With these cleared, the next start() creates fresh listeners and fetches the LocationManager
    // again.
    this.locationManager = null;
    this.gpsStatusReceiver = null;
    this.nmeaSentenceListener = null;
    this.locationListener = null;
    MainTabActivity.gpsStarted = false;
  }

  /**
   * Starts or restarts the internal gps.
   */
  @Override public final boolean start(boolean useNmea) {
    this.useNmea = useNmea;
    GPSService service = (GPSService) host;
    this.preferNmea = GPSPrefs.isNmeaOnBoard( service.getApplicationContext() );

    // Ortungsdaten
    if( this.locationListener == null ) {
      // The TrackHandler becomes the listener's target for message 1000 notifications.
      this.locationListener = new GpsLocationListener( this, new TrackHandler( 9 ) );
    }

    // Outside NMEA mode the status receiver and NMEA listener are created here, before they are
    // registered below.
    if( this.useNmea == false ) {
      if( this.gpsStatusReceiver == null ) {
        this.gpsStatusReceiver = new BoatMarker( this );
      }
      if( this.nmeaSentenceListener == null ) {
        this.nmeaSentenceListener = new GeoJsonWriter( this );
      }
    }

    GpsTracker state = (GpsTracker) this.fixState;
    if( useNmea == false ) {
      // A minimum time of 0 and a minimum distance of 0 request every fix the provider produces.
      getLocationManager().requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0F, this.locationListener );
      try {
        getLocationManager().addGpsStatusListener( this.gpsStatusReceiver );
      } catch( Exception e ) {
        Log2.i( "InternalGPSContainer", "gps: " + e.getMessage() );
        // Returning false here happens after updates were requested and before the broadcast
        // receiver is registered.
        return false;
      }
      IntentFilter intentFilter = new IntentFilter( "android.location.GPS_ENABLED_CHANGE" );
      intentFilter.addAction( "android.location.GPS_FIX_CHANGE" );
      // From Android 13 (TIRAMISU) onward, registration goes through ReceiverUtil. Earlier
      // versions call the service's registerReceiver directly.
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
        ReceiverUtil.registerReceiver( service, gpsStatusReceiver, intentFilter );
      else
        service.registerReceiver( gpsStatusReceiver, intentFilter );
      state.provider = "GPS";
    } else {
      state.provider = "NMEA";
    }
    state.fixStatus = "no fix";
    fixQuality = 0;

    // Request updates and attach the NMEA listener, unless on-board NMEA is preferred outside NMEA mode
    if( ! this.preferNmea || useNmea ) {
      if( this.nmeaSentenceListener == null ) {
        this.nmeaSentenceListener = new GeoJsonWriter( this );
      }
      try {
        // In NMEA mode this is the only update request. Otherwise the same listener is requested
        // again with the same parameters.
        getLocationManager().requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0F, this.locationListener );
        // Below Android 7.0 (N), the NMEA listener is attached by reflection through
        // addNmeaListener(GpsStatus.NmeaListener). Reflection errors are only logged, and start()
        // still returns true.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N ) {
          try {
            Method mAddNmeaListener = LocationManager.class.getMethod( "addNmeaListener", GpsStatus.NmeaListener.class );
            mAddNmeaListener.invoke( getLocationManager(), this.nmeaSentenceListener );
          } catch( Exception e ) {
            Log2.i( "InternalGPSContainer", "Error " + e.getLocalizedMessage() );
          }
        }
      } catch( Exception e ) {
        e.printStackTrace();
      }
    }
    return true;
  }

  @Override
  public final void updateInterval(long time, float distance) {
    // Re-requests GPS updates with the new minimum time in ms and distance in metres, but only
    // when fine location permission is granted; otherwise nothing changes.
    if( ContextCompat.checkSelfPermission( AFTrack.getAppContext(),
                                           Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
      getLocationManager().requestLocationUpdates( LocationManager.GPS_PROVIDER, time, distance, this.locationListener );
    }
    
  }

  @SuppressWarnings("deprecation")
  public final void removeNmeaListener() {
    try {
      // Looks up removeNmeaListener by reflection. Reflection failures print a stack trace and any
      // other exception is logged, so stop() continues either way.
      Method mRemoveNmeaListener = LocationManager.class.getMethod( "removeNmeaListener", GpsStatus.NmeaListener.class );
      mRemoveNmeaListener.invoke( getLocationManager(), this.nmeaSentenceListener );
    } catch( NoSuchMethodException | IllegalAccessException | InvocationTargetException e ) {
      e.printStackTrace();
    } catch( Exception e ) {
      Log2.i( "InternalGPSContainer", "Error " + e.getLocalizedMessage() );
    }
  }
  
  /**
   * Fetches the service's LocationManager on first use and caches it until stop() clears the
   * field.
   */
  public final LocationManager getLocationManager() {
    if( this.locationManager == null ) {
      this.locationManager = (LocationManager) ((GPSService) this.host).getSystemService( Context.LOCATION_SERVICE );
    }
    return this.locationManager;
  }


}
