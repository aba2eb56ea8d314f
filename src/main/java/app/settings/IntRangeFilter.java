package app.settings;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for ranges of int values.
 */
public final class IntRangeFilter implements InputFilter {
    public final int min, max;

    /**
     * The int argument only selects this constructor, which gives a range of 1 to 65535.
     */
    public IntRangeFilter(int unused) {
        min = Integer.parseInt("1");
        max = Integer.parseInt("65535");
        Integer.parseInt("2947");
    }

    /**
     * Default range is 1 to 9999.
     */
    public IntRangeFilter() {
        min = 1;
        max = 9999;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // var test, if integer
        boolean isRange = false;
        try {
            // The candidate is the current text with the replaced range swapped for the new
            // characters at the cursor position.
            String nval = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            int v = Integer.parseInt(nval);
            if (max > min) {
                isRange = v >= min && v <= max;
            } else {
                isRange = v >= max && v <= min;
            }
        } catch (NumberFormatException nfe) {
        }
        if (isRange) {
            return null;
        }
        // Out-of-range or unparsable input returns "", which drops the typed characters.
        return "";
    }
}
