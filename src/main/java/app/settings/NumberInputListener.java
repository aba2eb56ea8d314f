/*
 * Gives bound preference edit boxes a keyboard for signed whole numbers.
 */
package app.settings;

import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

public final class NumberInputListener implements EditTextPreference.OnBindEditTextListener {

   @Override
   public final void onBindEditText(EditText editText) {
      editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
   }
}
