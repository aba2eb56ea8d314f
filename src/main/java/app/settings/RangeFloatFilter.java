package app.settings;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.Locale;

/**
 * Input filter class for float ranges.
 */
public final class RangeFloatFilter implements InputFilter {
    public final float min, max, defaultValue;

    public RangeFloatFilter(float min, float max, float defaultValue) {
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
    }

    /**
     * Rebuilds the text the edit would produce: dest with dstart..dend replaced by source
     * start..end. Min and max may be given in either order. An accepted edit returns null and
     * stays as typed. A rejected edit that leaves other text of dest in place is dropped and the
     * old text stays. Anything else, including an empty field or a lone "-", becomes defaultValue
     * with one decimal, e.g. 5 gives "5.0".
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
        // unparsable input falls back to the default value
        boolean isRange = false;
        try {
            StringBuilder nval = new StringBuilder();
            nval.append(dest.subSequence(0, dstart));
            nval.append(source.subSequence(start, end));
            nval.append(dest.subSequence(dend, dest.length()));
            float v = Float.parseFloat(nval.toString());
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
        if (dstart > 0 || dend < dest.length()) {
            return dest.subSequence(dstart, dend);
        }
        return String.format(Locale.US, "%.1f", defaultValue);
    }
}
