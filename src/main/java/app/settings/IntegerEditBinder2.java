/*
 * Sets up an EditTextPreference's field for unsigned whole numbers, with an IntRangeFilter as its
 * only filter. Unlike DecimalEditBinder, it sets no sign flag.
 */
package app.settings;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

public final class IntegerEditBinder2 implements EditTextPreference.OnBindEditTextListener {
    @Override
    public void onBindEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new IntRangeFilter()});
    }
}
