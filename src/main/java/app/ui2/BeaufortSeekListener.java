/*
 * Seek bar listener that shows the bar's progress as a Beaufort level in one label and, in a
 * second label, the value GeoFormat.beaufortSpeed derives from that level, formatted by
 * GeoFormat.formatBeaufortWithUnit with the given mode.
 */
package app.ui2;

import android.widget.SeekBar;
import android.widget.TextView;

import app.log.GeoFormat;

public final class BeaufortSeekListener implements SeekBar.OnSeekBarChangeListener {
  public final TextView bftLabel;

  /**
   * Chooses the branch taken in onProgressChanged; owner is kept but never read in this class.
   */
  public final int variant;

  public final int mode;

  public final TextView descriptionLabel;

  public final Object owner;

  public BeaufortSeekListener(Object owner, TextView bftLabel, int mode, TextView descriptionLabel, int variant) {
    this.variant = variant;
    this.owner = owner;
    this.bftLabel = bftLabel;
    this.mode = mode;
    this.descriptionLabel = descriptionLabel;
  }

  public final void onProgressChanged(SeekBar seekBar, int seekProgress, boolean fromUser) {
    if (this.variant != 0) {
      // Multiplying by 1.0F and truncating returns seekProgress unchanged, e.g. progress 5 gives "5
      // Bft".
      int progress = (int)(1.0F * seekProgress);
      bftLabel.setText(progress + " Bft");
      // The level goes through beaufortSpeed first, and the result is then formatted using mode.
      descriptionLabel.setText(GeoFormat.formatBeaufortWithUnit(GeoFormat.beaufortSpeed(progress), mode));
    } else {
      int progress = (int)(1.0F * seekProgress);
      bftLabel.setText(progress + " Bft");
      descriptionLabel.setText(GeoFormat.formatBeaufortWithUnit(GeoFormat.beaufortSpeed(progress), mode));
    }

  }

  /**
   * Starting and stopping a touch need no handling, since every progress change already updates
   * both labels.
   */
  public final void onStartTrackingTouch(SeekBar seekBar) {}

  public final void onStopTrackingTouch(SeekBar seekBar) {}
}
