/*
 * Labels a seek bar with a speed of (progress+1)/10 m/s: progress 0 reads 0.1 m/s and progress 9
 * reads 1.0 m/s. Mode 0 shows the value as positive; every other mode negates it, giving for
 * example -1.0 m/s.
 */
package app.settings;

import android.widget.SeekBar;
import android.widget.TextView;

public final class ReverseSpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final TextView text;

    public ReverseSpeedSeekListener(TextView text, int mode) {
        this.mode = mode;
        this.text = text;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (mode) {
            case 0:
                text.setText((progress * 1.0f + 1.0f) / 10.0f + " m/s");
                break;
            default:
                text.setText(-(progress * 1.0f + 1.0f) / 10.0f + " m/s");
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
