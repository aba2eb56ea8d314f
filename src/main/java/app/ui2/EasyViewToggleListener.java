package app.ui2;

import android.widget.CompoundButton;

import com.brinotor.android.nms.NMSMapSettings;
import com.brinotor.android.nms.NMSMapSettingsEdit;

import de.dortetia.aftrack.AFTrack;

/**
 * Turns the map's Easy View option on or off. The current settings are copied into an editor and
 * written back whole, so other map settings keep their values. AFTrack.mapFragment must be a
 * BrinotorMapFragment.
 */
public final class EasyViewToggleListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        NMSMapSettings settings = ((BrinotorMapFragment) AFTrack.mapFragment).getMapView().getSettings();
        NMSMapSettingsEdit editor = new NMSMapSettingsEdit(settings);
        editor.setEasyViewEnabled(isChecked);
        ((BrinotorMapFragment) AFTrack.mapFragment).getMapView().setSettings(editor);
    }
}
