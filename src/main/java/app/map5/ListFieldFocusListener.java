/*
 * Reacts to focus changes on the distance and direction fields of a TargetInfoOverlay. On focus
 * loss, both field texts and the owner's googleKeyboard value go to setPositionFromInput. On focus
 * gain, the cursor is shown and moved to the end of the text.
 */
package app.map5;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import de.dortetia.aftrack.display.MapFragmentBase;

public final class ListFieldFocusListener implements View.OnFocusChangeListener {
   public final TargetInfoOverlay owner;
   public final MapFragmentBase mapFragment;
   public final int kind;

   public ListFieldFocusListener(TargetInfoOverlay owner, MapFragmentBase fragment, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.mapFragment = fragment;
   }

   @Override
   public final void onFocusChange(View view, boolean hasFocus) {
      // Kind 0 and the other kinds differ only in hiding the soft keyboard when focus is lost.
      switch(this.kind) {
      case 0:
         // Both fields are read on each focus loss, whichever field lost focus, so either one
         // triggers a full update.
         if(!hasFocus) {
            this.mapFragment.setPositionFromInput(this.owner.distEditText.getText().toString(), this.owner.dirEditText.getText().toString(), this.owner.googleKeyboard);
            return;
         }

         ((TextView)view).setCursorVisible(true);
         ((EditText)view).setSelection(((EditText)view).getText().length());
         this.owner.getClass();
         return;
      default:
         if(!hasFocus) {
            // The keyboard is closed with the window token of the owner's buttonsView.
            this.mapFragment.setPositionFromInput(this.owner.distEditText.getText().toString(), this.owner.dirEditText.getText().toString(), this.owner.googleKeyboard);
            ((InputMethodManager)this.mapFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.owner.buttonsView.getWindowToken(), 0);
            return;
         }

         ((TextView)view).setCursorVisible(true);
         ((EditText)view).setSelection(((EditText)view).getText().length());
         this.owner.getClass();
      }
   }
}
