/*
 * Focus listener for AddWaypointOverlay fields with three behaviours chosen by kind. Kinds 0 and 1
 * apply the distance and direction texts through setPositionFromInput on focus loss and show the
 * cursor on focus gain. Kind 1 also hides the soft keyboard on focus loss. Any other kind only
 * hides the keyboard.
 */
package app.map5;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.dortetia.aftrack.display.MapFragmentBase;

public final class SearchFieldFocusListener implements View.OnFocusChangeListener {
   public final AddWaypointOverlay form;
   public final MapFragmentBase mapFragment;
   public final int kind;

   public SearchFieldFocusListener(AddWaypointOverlay form, MapFragmentBase fragment, int kind) {
      this.kind = kind;
      this.form = form;
      this.mapFragment = fragment;
   }

   @Override
   public final void onFocusChange(View view, boolean hasFocus) {
      switch(this.kind) {
      case 0:
         // Both form fields are read whichever field lost focus. Unlike the TargetInfoOverlay
         // listener, the cursor is not moved to the end here.
         if(!hasFocus) {
            this.mapFragment.setPositionFromInput(this.form.distEditText.getText().toString(), this.form.dirEditText.getText().toString(), this.form.googleKeyboard);
            return;
         }

         ((TextView)view).setCursorVisible(true);
         this.form.getClass();
         return;
      case 1:
         if(!hasFocus) {
            // Kind 1 closes the keyboard after applying, using the window token of buttonsView.
            this.mapFragment.setPositionFromInput(this.form.distEditText.getText().toString(), this.form.dirEditText.getText().toString(), this.form.googleKeyboard);
            ((InputMethodManager)this.mapFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.form.buttonsView.getWindowToken(), 0);
            return;
         }

         ((TextView)view).setCursorVisible(true);
         this.form.getClass();
         return;
      // This branch runs on every focus change, gaining as well as losing, and never applies the
      // input.
      default:
         ((InputMethodManager)this.mapFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.form.buttonsView.getWindowToken(), 0);
      }
   }
}
