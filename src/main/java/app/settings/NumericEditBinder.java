/*
 * Sets up an EditTextPreference field for signed whole numbers, with a number keyboard that allows
 * a minus sign and a length limit of four characters.
 */
package app.settings;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

/**
 * Numeric edit listener
 */
public final class NumericEditBinder implements EditTextPreference.OnBindEditTextListener {
    @Override
    public void onBindEditText(EditText editText) {
        int flags = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
        editText.setInputType(flags);
        // The minus sign counts toward the limit, so values from -999 to 9999 fit.
        InputFilter[] values = new InputFilter[]{new InputFilter.LengthFilter(4)};
        editText.setFilters(values);
    }
}
