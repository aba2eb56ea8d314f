/*
 * Updates a label with the distance chosen on a seek bar. Progress p maps to p*50+50, followed by
 * ft when the unit is non-zero and m otherwise; for example, progress 9 reads 500 m.
 */
package app.settings;

import android.widget.SeekBar;
import android.widget.TextView;

import app.route.RouteStyle;
import util.StringUtils;

public final class DistanceSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final Object owner;
    public final TextView label;
    public final RouteStyle unit;

    public DistanceSeekListener(Object owner, TextView text, RouteStyle unit, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.label = text;
        this.unit = unit;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        int d = i * 50 + 50;
        switch(mode) {
            case 0:
                label.setText(StringUtils.builderOf( "" , d , " " ).append( unit.unit != 0 ? "ft" : "m" ).toString());
                break;
            default:
                // Outside mode 0 the label may be null, and then the change is ignored.
                if (label != null) {
                    label.setText(StringUtils.builderOf( "" , d , " " ).append( unit.unit != 0 ? "ft" : "m" ).toString());
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
