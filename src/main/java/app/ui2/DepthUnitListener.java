/*
 * Applies the depth unit picked in a single-choice dialog to the map. The item index becomes a
 * depth-unit enum, a copy of the map view's settings is edited and set back, the fragment is told
 * the raw index, and the dialog closes.
 */
package app.ui2;

import android.content.DialogInterface;

import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSMapSettings;
import com.brinotor.android.nms.NMSMapSettingsEdit;

import de.dortetia.aftrack.AFTrack;

public final class DepthUnitListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int unit) {
        NMSEnum.NMSDepthUnit depth;
        // Index 0 and any index outside 0..2 both give meters, e.g. 5 gives meters.
        switch (unit) {
            case 0: // Meter
            default:
                depth = NMSEnum.NMSDepthUnit.NMSDepthUnitMeters;
                break;
            case 1: // Feet
                depth = NMSEnum.NMSDepthUnit.NMSDepthUnitFeet;
                break;
            case 2: // Fathom
                depth = NMSEnum.NMSDepthUnit.NMSDepthUnitFathoms;
                break;
        }
        // AFTrack.mapFragment must be a BrinotorMapFragment here, or the cast throws.
        NMSMapSettings settings = ((BrinotorMapFragment) AFTrack.mapFragment).getMapView().getSettings();

        NMSMapSettingsEdit edit = new NMSMapSettingsEdit(settings);
        edit.setDepthUnit(depth);
        ((BrinotorMapFragment)AFTrack.mapFragment).getMapView().setSettings(edit);
        ((BrinotorMapFragment)AFTrack.mapFragment).updateDepthUnit(unit);

        dialog.dismiss();
    }
}
