/*
 * Handles the editor action key on an AddWaypointOverlay field. On search, done or an Enter
 * key-down, it applies the form's distance and direction texts through setPositionFromInput. It
 * then moves focus from the edited field to focusEditText.
 */
package app.map5;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import de.dortetia.aftrack.display.MapFragmentBase;

public final class SearchEditorActionListener2 implements TextView.OnEditorActionListener {
   public final AddWaypointOverlay form;
   public final MapFragmentBase mapFragment;
   public final int kind;

   public SearchEditorActionListener2(AddWaypointOverlay form, MapFragmentBase fragment, int kind) {
      this.kind = kind;
      this.form = form;
      this.mapFragment = fragment;
   }

   @Override
   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      // Both branches run identical code, so kind does not change the outcome.
      switch(this.kind) {
      // The Enter test checks for a null event, which can come with IME actions. Only ACTION_DOWN
      // counts, so the matching key-up is ignored.
      case 0:
         // Returning false leaves the default editor handling in place.
         if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            this.mapFragment.setPositionFromInput(this.form.distEditText.getText().toString(), this.form.dirEditText.getText().toString(), this.form.googleKeyboard);
            // Focus leaves the edited field and goes to focusEditText, so the field no longer
            // holds the cursor.
            view.clearFocus();
            this.form.focusEditText.requestFocus();
         }

         return false;
      default:
         if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            this.mapFragment.setPositionFromInput(this.form.distEditText.getText().toString(), this.form.dirEditText.getText().toString(), this.form.googleKeyboard);
            view.clearFocus();
            this.form.focusEditText.requestFocus();
         }

         return false;
      }
   }
}
