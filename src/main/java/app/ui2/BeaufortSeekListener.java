package app.ui2;

import android.widget.SeekBar;
import android.widget.TextView;

import app.log.GeoFormat;

/**
 * Shows the seek bar progress as a Beaufort number plus its converted speed text in the given unit
 * mode.
 */
public final class BeaufortSeekListener implements SeekBar.OnSeekBarChangeListener {
  public final TextView bftLabel;

  public final int variant;

  public final int mode;

  public final TextView descriptionLabel;

  public final Object owner;

  public BeaufortSeekListener(Object paramObject, TextView paramTextView1, int paramInt, TextView paramTextView2, int paramInt2) {
    this.variant = paramInt2;
    this.owner = paramObject;
    this.bftLabel = paramTextView1;
    this.mode = paramInt;
    this.descriptionLabel = paramTextView2;
  }

  public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean) {
    TextView bft;
    bft = bftLabel;
    // Both branches set the same text, so variant does not change the output.
    if (this.variant != 0) {
      // Multiplying by 1.0F and truncating returns paramInt unchanged, e.g. progress 5 gives "5
      // Bft".
      int progress = (int)(1.0F * paramInt);
      bft.setText(progress + " Bft");
      descriptionLabel.setText(GeoFormat.formatBeaufortWithUnit(GeoFormat.beaufortSpeed(progress), mode));
    } else {
      int progress = (int)(1.0F * paramInt);
      bft.setText(progress + " Bft");
      descriptionLabel.setText(GeoFormat.formatBeaufortWithUnit(GeoFormat.beaufortSpeed(progress), mode));
    }

  }

  public final void onStartTrackingTouch(SeekBar paramSeekBar) {}

  public final void onStopTrackingTouch(SeekBar paramSeekBar) {}
}
