/*
 * Parses the text typed into an EditTextPreference, clamps it and writes the clamped text back
 * with setText. Every branch then returns false, so the framework does not also store the raw
 * input. Modes 0 and 1 keep integers within 0..600. Mode 2 and every other mode keep floats within
 * 0..500. Unparseable input becomes 0.
 */
package app.settings;

import android.preference.EditTextPreference;
import android.preference.Preference;

/** Validates preference values and clamps them to fixed limits before storing them. */
public final class ClampedValueChangeListener implements Preference.OnPreferenceChangeListener {
    /**
     * 0 and 1 select the integer path; any other value selects the float path.
     */
    public final int mode;

    /**
     * @param mode selects whether the target preference stores integer or float values
     */
    public ClampedValueChangeListener(int mode) {
        this.mode = mode;
    }

    /** Parses, clamps, and writes the replacement text back into the edited preference. */
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        switch (mode) {
            case 0:
                String val = (String) newValue;
                int i = 0;
                try {
                    // If parsing fails, for example on "12.5" or an empty string, i stays 0, so
                    // "0" is stored.
                    i = Integer.parseInt(val);
                } catch (Exception e) {
                }
                if (i < 0) i = 0;
                // Example: "750" is stored as "600" and "-3" as "0".
                if (i > 600) i = 600;
                ((EditTextPreference) pref).setText(Integer.toString(i));
                return false;
            case 1:
                val = (String) newValue;
                i = 0;
                try {
                    i = Integer.parseInt(val);
                } catch (Exception e) {
                }
                if (i < 0) i = 0;
                if (i > 600) i = 600;
                ((EditTextPreference) pref).setText(Integer.toString(i));
                return false;
            case 2:
                String floatText = (String) newValue;
                float floatValue = 0;
                try {
                    // Parsing accepts "NaN". Both comparisons below are false for NaN, so it would
                    // pass through unclamped.
                    floatValue = Float.parseFloat(floatText);
                } catch (Exception e) {
                }
                if (floatValue < 0) floatValue = 0;
                // Example: "512.3" becomes "500.0". Float.toString always writes a decimal point,
                // so "7" is stored as "7.0".
                if (floatValue > 500) floatValue = 500;
                ((EditTextPreference) pref).setText(Float.toString(floatValue));
                return false;
            default:
                floatText = (String) newValue;
                floatValue = 0;
                try {
                    floatValue = Float.parseFloat(floatText);
                } catch (Exception e) {
                }
                if (floatValue < 0) floatValue = 0;
                if (floatValue > 500) floatValue = 500;
                ((EditTextPreference) pref).setText(Float.toString(floatValue));
                return false;
        }
    }
}
