/*
 * Shows a panel for overlay transparency, added to the parent view group at construction. The
 * panel holds a seek bar restored from the "ovltrans" preference, a spinner with two entries and a
 * close button. It draws nothing on the map and ignores release and mode changes; all work happens
 * in the listeners attached to the panel's widgets.
 */
package app.map5;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

import app.ui.ClickListener;

public final class MapTransparencyOverlay extends OverlayBase {
    public final View buttonsView;
    public final int[] modeIcons;
    public final MapFragmentBase mapFragment;
    public int selectedMode = 0;

    public MapTransparencyOverlay(Activity activity, MapFragmentBase mapFragment, ViewGroup viewGroup) {
        super(activity);
        this.modeIcons = new int[]{R.drawable.btn_center_map_trans, R.drawable.btn_area_trans};
        this.mapFragment = mapFragment;
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.buttonsView = layoutInflater.inflate(R.layout.add_maptrans_buttons, null);
        this.buttonsView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        TextView textView = (TextView) this.buttonsView.findViewById(R.id.seekValue);
        SeekBar seekBar = (SeekBar) this.buttonsView.findViewById(R.id.seekTrans);
        // The listener is attached before the stored value is applied, so a change from the
        // layout's starting progress reaches it; with no stored value the progress becomes 100.
        seekBar.setOnSeekBarChangeListener(new SettingsSeekBarListener(this, textView, 0));
        seekBar.setProgress(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getInt("ovltrans", 100));
        Spinner spinner = (Spinner) this.buttonsView.findViewById(R.id.spinnerTrans);
        // The spinner offers the entries "1" and "2"; its selection listener receives the seek bar
        // as well as this overlay.
        spinner.setAdapter(new SpinnerRowAdapter(this, mapFragment.getActivity(), new String[]{"1", "2"}));
        spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this, seekBar, 0));
        ((ImageView) this.buttonsView.findViewById(R.id.closewptfrommap)).setOnClickListener(new ClickListener(16, this, mapFragment));
        viewGroup.addView(this.buttonsView, layoutParams);
        // The panel is added hidden and shown only after every widget has been wired.
        this.buttonsView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Only the base drawing runs; this overlay draws no marker of its own.
        super.onDraw(canvas);
    }

    @Override
    public final void release() {
    }

    @Override
    public final void drawOverlay(Canvas canvas, View view) {
    }

    @Override
    public void setMode(int mode) {
    }

    @Override
    public void setVisibility(int visibility) {
        // Whatever value is passed, only the button panel is hidden; the overlay view keeps its
        // own visibility because the superclass method is not called.
        this.buttonsView.setVisibility(View.INVISIBLE);
    }
}
