/*
 * Limits an edit-text preference's field to signed whole numbers of at most four characters, minus
 * sign included, each time its dialog binds the field.
 */
package app.settings;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

public final class NumericLengthBinder implements EditTextPreference.OnBindEditTextListener {
    @Override
    public final void onBindEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

    }
}
