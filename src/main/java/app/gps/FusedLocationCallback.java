/*
 * Receives fused-provider callbacks from Google Play services and hands each reported location to
 * the hosting GPSService through the provider held in controller. Each location is first stored as
 * the provider's lastLocation, and its provider name is copied onto the GpsTracker state. If
 * location becomes unavailable while a track is being recorded, it asks the controller for the
 * last known location instead.
 */
package app.gps;

import android.content.Context;
import android.location.Location;
import android.os.PowerManager;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import app.track.GpsTracker;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.gps.GPSService;

public final class FusedLocationCallback extends LocationCallback {

  /**
   * Provider whose service, host, fixState, singleShot and lastLocation fields this callback reads
   * and writes.
   */
  public final GpsLocationProvider controller;
  
  /**
   * Standard Constructor
   * 
   * @param controller controller 
   */
  public FusedLocationCallback( GpsLocationProvider controller ) {
    this.controller = controller;
  }
  
  @Override
  public final void onLocationAvailability( LocationAvailability loc ) {
    PowerManager powerManager = (PowerManager) controller.service.getSystemService( Context.POWER_SERVICE );
    if( ! loc.isLocationAvailable() && AFTrack.runTrack ) {
      // no location while recording: ask for the last known one
      controller.requestLastLocation();
    }
  }
  
  @Override
  public final void onLocationResult( LocationResult loc ) {
    if( loc == null ) {
      return;
    }
    for( Location location : loc.getLocations() ) {
      // In single-shot mode every location in the batch is skipped, so neither lastLocation nor
      // the service is updated.
      if( controller.singleShot ) {
        continue;
      }
      controller.lastLocation = location;
      
      System.currentTimeMillis();
      ((GpsTracker) controller.fixState).provider = controller.lastLocation.getProvider();
      ((GPSService) controller.host).onLocationUpdate( controller.lastLocation );
      
    }
  }
  
}
