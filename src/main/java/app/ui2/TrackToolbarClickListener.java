/*
 * Handles four toolbar buttons for a GotoSailingFragment, reading and writing static state on
 * GotoSailingFragment, RouteCalculator, WaypointManager and AFTrack. Action 0 opens a list screen
 * for a result, 1 toggles polar generation, 2 sets the wind from the heading, and any other code
 * starts or stops goto tracking.
 */
package app.ui2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.log.GeoFormat;
import app.track.RouteCalculator;
import app.track.WaypointManager;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

public final class TrackToolbarClickListener implements View.OnClickListener {
   public final int action;
   public final GotoSailingFragment fragment;

   public TrackToolbarClickListener(GotoSailingFragment fragment, int action) {
      this.action = action;
      this.fragment = fragment;
   }

   public final void onClick(View view) {
      switch(this.action) {
      case 0:
         Bundle extras = new Bundle();
         // The fragment starts the activity, so the result reaches the fragment with request code
         // 16.
         extras.putInt("set", 3);
         extras.putInt("waypoint", 1);
         Intent intent = new Intent();
         intent.putExtras(extras);
         intent.setClass(GotoSailingFragment.hostActivity, ListsTabActivityFragment.class);
         this.fragment.startActivityForResult(intent, 16);
         break;
      case 1:
         if(RouteCalculator.polarGenerating) {
            RouteCalculator.polarGenerating = false;
            GotoSailingFragment.genStartButton.setImageResource(R.drawable.btn_play);
         } else {
            RouteCalculator.polarGenerating = true;
            GotoSailingFragment.genStartButton.setImageResource(R.drawable.btn_stop);
         }
         break;
      case 2:
         // The sign of the difference between target bearing and heading decides whether
         // magVariation is added or subtracted.
         double diff = GeoFormat.angleDifference(AFTrack.getGpsTracker().targetBearing, AFTrack.getGpsTracker().getHeading());
         double heading;
         if(diff < 0.0D) {
            heading = AFTrack.getGpsTracker().getHeading();
            double variation = (double)GotoSailingFragment.magVariation;
            Double.isNaN(variation);
            Double.isNaN(variation);
            Double.isNaN(variation);
            heading += variation;
         } else {
            heading = AFTrack.getGpsTracker().getHeading();
            double variation = (double)GotoSailingFragment.magVariation;
            Double.isNaN(variation);
            Double.isNaN(variation);
            Double.isNaN(variation);
            heading -= variation;
         }

         // Wraps values from -360 up into 0 to 360. Heading 350, variation 20 and a negative
         // difference give 370, then 10. Heading 5 and a non-negative difference give -15, then
         // 345.
         heading = (heading + 360.0D) % 360.0D;
         // The projected speed goes through GeoFormat.msToKnots and is passed with the heading,
         // which is also stored as a float through GPSPrefs.
         AFTrack.getGpsTracker().setWind(GeoFormat.msToKnots(AFTrack.getGpsTracker().projectedSpeed), heading, false);
         GPSPrefs.setTrueWindDir(this.fragment.getActivity(), (float)heading);
         break;
      default:
         // With mapState 2 the tracking mode drops to 0. Otherwise mode 2 starts only when a
         // current waypoint exists; with none, the click does nothing.
         if(AFTrack.mapState == 2) {
            AFTrack.setTrackingMode(0);
            GotoSailingFragment.startGotoButton.setImageResource(R.drawable.btn_startgoto);
         } else if(WaypointManager.currentWaypoint != null) {
            AFTrack.setTrackingMode(2);
            GotoSailingFragment.startGotoButton.setImageResource(R.drawable.btn_off);
            GotoSailingFragment.startGotoButton.setBackgroundResource(R.drawable.btn_startgoto);
         }
      }

   }
}
