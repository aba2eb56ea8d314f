/*
 * Switches an angle picker between two forms, labelled TW and AW on the clicked button, by adding
 * or subtracting the current GPS heading. Each click flips visible, hides or shows the indicator
 * image, rewrites the picker angle and relabels the button. The clicked view must be a Button, or
 * the cast throws. Action code 0 and every other code run the same steps.
 */
package app.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.AnglePicker;

public final class AngleToggleClickListener implements View.OnClickListener {
   public final int action;
   public final Object owner;
   public final ImageView indicator;
   /**
    * Starts true, so the first click takes the AW branch: the indicator appears and the heading is
    * subtracted.
    */
   public boolean visible;
   public final AnglePicker picker;

   public AngleToggleClickListener(Object owner, ImageView indicator, AnglePicker picker, int action) {
      this.action = action;
      this.owner = owner;
      this.indicator = indicator;
      this.picker = picker;
      this.visible = true;
   }

   public final void onClick(View view) {
      switch(this.action) {
      case 0:
         // The flip comes before the branch, so each branch sets up the new state, not the old
         // one.
         this.visible ^= true;
         if(this.visible) {
            this.indicator.setVisibility(View.INVISIBLE);
            String myText = "TW";
            double heading = this.picker.getAngle();
            double boatHeading = AFTrack.getGpsTracker().getHeading();
            Double.isNaN(heading);
            Double.isNaN(heading);
            Double.isNaN(heading);
            // The heading is read at click time. With picker 30 and heading 100 the picker becomes
            // 130, and a later AW click with the same heading restores 30. The sum is not wrapped
            // into 0 to 360.
            this.picker.setAngle((float)(heading + boatHeading));
            ((Button)view).setText(myText);
         } else {
            this.indicator.setVisibility(View.VISIBLE);
            String label = "AW";
            double angle = this.picker.getAngle();
            double boatHeading = AFTrack.getGpsTracker().getHeading();
            Double.isNaN(angle);
            Double.isNaN(angle);
            Double.isNaN(angle);
            this.picker.setAngle((float)(angle - boatHeading));
            ((Button)view).setText(label);
         }
         break;
      default:
         this.visible ^= true;
         if(this.visible) {
            this.indicator.setVisibility(View.INVISIBLE);
            String label = "TW";
            double angle = this.picker.getAngle();
            double boatHeading = AFTrack.getGpsTracker().getHeading();
            Double.isNaN(angle);
            Double.isNaN(angle);
            Double.isNaN(angle);
            this.picker.setAngle((float)(angle + boatHeading));
            ((Button)view).setText(label);
         } else {
            this.indicator.setVisibility(View.VISIBLE);
            String label = "AW";
            double angle = this.picker.getAngle();
            double boatHeading = AFTrack.getGpsTracker().getHeading();
            Double.isNaN(angle);
            Double.isNaN(angle);
            Double.isNaN(angle);
            this.picker.setAngle((float)(angle - boatHeading));
            ((Button)view).setText(label);
         }
      }

   }
}
