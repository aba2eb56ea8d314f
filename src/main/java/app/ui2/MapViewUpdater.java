/*
 * Runs on its own thread to zoom the shared map view in for variant 0, or out for any other
 * variant, and then sends an empty message with what 0 to the given handler.
 */
package app.ui2;

import android.os.Handler;

import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;

public final class MapViewUpdater extends Thread {
   public final int variant;
   public final Handler handler;

   public MapViewUpdater(MapRefreshHandler handler, int variant) {
      this.variant = variant;
      this.handler = handler;
   }

   @Override
   public final void run() {
      switch(this.variant) {
      case 0:
         MapView mapView = MapFragmentBase.mapView;
         // When no map view exists, the zoom is skipped but the message is still sent.
         if (mapView != null) {
            mapView.postZoomIn();
         }

         this.handler.sendEmptyMessage(0);
         return;
      default:
         MapView view = MapFragmentBase.mapView;
         if (view != null) {
            view.postZoomOut();
         }

         this.handler.sendEmptyMessage(0);
      }
   }
}
