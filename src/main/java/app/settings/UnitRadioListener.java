/*
 * Updates a distance label and a unit holder when the meter or feet radio button is checked. The
 * label shows the seek bar position as progress times 50 plus 50, followed by the checked button's
 * text. RouteStyle.unit is set to 0 for meters or 1 for feet. Mode 0 expects a label to be
 * present, while any other mode accepts a null label and still updates the unit.
 */
package app.settings;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import de.dortetia.aftrack.lite.R;

import app.route.RouteStyle;

public final class UnitRadioListener implements RadioGroup.OnCheckedChangeListener {

    /**
     * Stored only; the listener never reads it.
     */
    public final Object target;
    public final int mode;

    public final SeekBar seekBar;

    public final TextView valueView;

    public final RouteStyle unitHolder;

    public UnitRadioListener(Object target, SeekBar seekBar, TextView textView, RouteStyle spinnerHolder, int mode) {
        this.mode = mode;
        this.target = target;

        this.seekBar = seekBar;
        this.valueView = textView;
        this.unitHolder = spinnerHolder;

    }


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {

        switch (mode) {
            case 0: {

                // Only the two unit buttons are handled; any other checked id changes nothing.
                switch (i) {

                    case R.id.radioButtonMeter: {
                        RadioButton button = radioGroup.findViewById(i);
                        // The cast expects the button text to be a plain String rather than styled
                        // text.
                        String unit = (String) button.getText();
                        // Progress 3 gives 3*50+50 = 200, shown as 200 and the button text; the
                        // number is not converted between units, only the suffix changes.
                        valueView.setText(seekBar.getProgress() * 50 + 50 + " " + unit);
                        unitHolder.unit = 0;
                        break;
                    }
                    case R.id.radioButtonFeet: {
                        RadioButton button = radioGroup.findViewById(i);
                        String unit = (String) button.getText();
                        valueView.setText(seekBar.getProgress() * 50 + 50 + " " + unit);
                        unitHolder.unit = 1;
                        break;
                    }
                }
                break;
            }
            default: {
                switch (i) {
                    case R.id.radioButtonMeter: {
                        RadioButton button = radioGroup.findViewById(i);
                        String unit = (String) button.getText();
                        int progress = seekBar.getProgress() * 50 + 50;
                        // Here the label may be null, in which case only the unit is updated.
                        if (valueView != null) {
                            valueView.setText(progress + " " + unit);
                        }
                        unitHolder.unit = 0;
                        break;
                    }
                    case R.id.radioButtonFeet: {
                        RadioButton button = radioGroup.findViewById(i);
                        String unit = (String) button.getText();
                        int progress = seekBar.getProgress() * 50 + 50;
                        if (valueView != null) {
                            valueView.setText(progress + " " + unit);
                        }
                        unitHolder.unit = 1;
                        break;
                    }
                }
            }
        }

    }
}
