/*
 * Click handler that resets four text preferences to fixed defaults and reports the click as
 * handled.
 */
package app.settings;

import android.preference.EditTextPreference;
import android.preference.Preference;

public final class TextDefaultsClickListener implements Preference.OnPreferenceClickListener
{
    /**
     * The four edit-text preferences whose texts a click overwrites with setText.
     */
    public final EditTextPreference retryPref;
    public final EditTextPreference attemptsPref;
    public final EditTextPreference thresholdPref;
    public final EditTextPreference maxSpeedPref;

    public TextDefaultsClickListener(EditTextPreference retryPref,
                                     EditTextPreference attemptsPref,
                                     EditTextPreference thresholdPref,
                                     EditTextPreference maxSpeedPref)
    {
        this.retryPref = retryPref;
        this.attemptsPref = attemptsPref;
        this.thresholdPref = thresholdPref;
        this.maxSpeedPref = maxSpeedPref;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // The integers give "1", while the float values are written as "0.0" and "5.0", since
        // Float.toString prints a decimal part.
        retryPref.setText(Integer.toString(1));
        attemptsPref.setText(Integer.toString(1));
        thresholdPref.setText(Float.toString(0));
        maxSpeedPref.setText(Float.toString(5));
        return true;
    }
}
