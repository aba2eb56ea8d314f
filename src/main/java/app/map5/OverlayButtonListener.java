/*
 * Handles the two panel buttons of an AreaOverlay. Both hide its panel and refresh the fragment's
 * buttons; action 0 also resets map state and zoom to 0, while any other action sets zoom 11 and
 * keeps the state.
 */
package app.map5;

import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

public final class OverlayButtonListener implements View.OnClickListener {
    public final int action;
    public final AreaOverlay owner;
    public final MapFragmentBase mapFragment;

    public OverlayButtonListener(AreaOverlay owner, MapFragmentBase mapFragment, int action) {
        this.action = action;
        this.owner = owner;
        this.mapFragment = mapFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                // State is reset before updateButtonVisibility so that the refresh sees the new
                // state.
                AFTrack.mapState = 0;
                AFTrack.setMapZoom(0);
                this.owner.panel.setVisibility(View.INVISIBLE);
                this.mapFragment.updateButtonVisibility();
                return;
            default:
                this.owner.panel.setVisibility(View.INVISIBLE);
                this.mapFragment.updateButtonVisibility();
                AFTrack.setMapZoom(11);
                return;
        }
    }
}
