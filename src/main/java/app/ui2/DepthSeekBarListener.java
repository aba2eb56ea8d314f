/*
 * Shows each seek bar value together with the map's current depth unit and writes the value into
 * the map's depth-areas setting.
 */
package app.ui2;

import android.content.res.Resources;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSMapSettings;
import com.brinotor.android.nms.NMSMapSettingsEdit;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

public final class DepthSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final TextView depthLabel;

    public DepthSeekBarListener(TextView textView) {
        this.depthLabel = textView;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
        // AFTrack.mapFragment must be a BrinotorMapFragment, or this cast throws
        // ClassCastException on every progress change.
        BrinotorMapFragment mapFragment = (BrinotorMapFragment) AFTrack.mapFragment;
        NMSMapSettings settings = mapFragment.getMapView().getSettings();
        NMSEnum.NMSDepthUnit unit = settings.getDepthUnit();

        // Resources come from BaseDialog.currentActivity, which must be set while the seek bar is
        // in use.
        Resources resources = BaseDialog.currentActivity.getResources();
        String[] units = resources.getStringArray(R.array.entryvalues_list_depthmeasure);
        
        StringBuilder label = new StringBuilder();
        label.append(i).append(" ");
        // The unit's enum ordinal indexes the string array, so the array order must match
        // NMSDepthUnit. For example, progress 10 with ordinal 1 shows "10 " followed by the second
        // entry.
        label.append(units[unit.ordinal()]);
        depthLabel.setText(label.toString());

        // The whole current settings are copied into the editor, so only depthAreas changes when
        // they are written back.
        NMSMapSettingsEdit edit = new NMSMapSettingsEdit(settings);
        edit.setDepthAreas(i);
        ((BrinotorMapFragment) AFTrack.mapFragment).getMapView().setSettings(edit);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
