/*
 * Stores the result of a last-known-location request on the provider. The first result is copied
 * into a new Location, and later results overwrite that object in place with set(). A null result
 * leaves lastLocation as it was, and both task completion and the variant argument are ignored.
 */
package app.gps;

import android.location.Location;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public final class LastLocationListener implements OnCompleteListener<Void>,
                                        OnSuccessListener<Location>
{

  public final GpsLocationProvider controller;

  public LastLocationListener( GpsLocationProvider controller , int variant ) {
    this.controller = controller;
  }
  
  @Override
  public final void onComplete( Task<Void> task ) {
    
  }
  
  @Override
  public final void onSuccess( Location loc ) {
    if( loc != null ) {
      if( controller.lastLocation == null ) {
        controller.lastLocation = new Location( loc );
      } else {
        controller.lastLocation.set( loc );
      }
      System.currentTimeMillis();
    }
    
  }
  
}
