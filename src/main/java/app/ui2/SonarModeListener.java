/*
 * Switches the map between sonar-chart and default mode when a toggle changes: it copies the map
 * view's settings into an edit object, sets the mode and applies it back. AFTrack.mapFragment must
 * be a BrinotorMapFragment, or the cast throws.
 */
package app.ui2;

import android.widget.CompoundButton;

import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSMapSettings;
import com.brinotor.android.nms.NMSMapSettingsEdit;

import de.dortetia.aftrack.AFTrack;

public final class SonarModeListener implements CompoundButton.OnCheckedChangeListener {

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean checked) {
        NMSMapSettings settings = ((BrinotorMapFragment) AFTrack.mapFragment).getMapView().getSettings();
        NMSEnum.NMSMapMode mode = checked ? NMSEnum.NMSMapMode.NMSMapModeSonarCharts : NMSEnum.NMSMapMode.NMSMapModeDefault;

        NMSMapSettingsEdit edit = new NMSMapSettingsEdit(settings);
        edit.setMapMode(mode);
        ((BrinotorMapFragment)AFTrack.mapFragment).getMapView().setSettings(edit);
    }

}
