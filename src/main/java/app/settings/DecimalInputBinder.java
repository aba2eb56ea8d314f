/*
 * Sets the edit field of a preference to accept whole numbers with an optional sign each time the
 * field is bound.
 */
package app.settings;

import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

public final class DecimalInputBinder implements EditTextPreference.OnBindEditTextListener {

    @Override
    public void onBindEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }
}
