/*
 * Sets up an EditTextPreference field for whole numbers: a number keyboard and an IntRangeFilter
 * from its int constructor, which accepts 1 to 65535.
 */
package app.settings;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

/**
 * Integer edit binder with range filter
 */
public final class IntegerEditBinder implements EditTextPreference.OnBindEditTextListener {
    @Override
    public void onBindEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        InputFilter[] values = new InputFilter[]{new IntRangeFilter(0)};
        // setFilters replaces any filters the field already had with this single range filter.
        editText.setFilters(values);
    }
}
