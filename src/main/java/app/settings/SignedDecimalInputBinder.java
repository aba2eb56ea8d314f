/*
 * Sets the bound edit field to accept whole numbers with an optional minus sign, each time the
 * preference binds its dialog field.
 */
package app.settings;

import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

public final class SignedDecimalInputBinder implements EditTextPreference.OnBindEditTextListener {
    @Override
    public void onBindEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }
}
