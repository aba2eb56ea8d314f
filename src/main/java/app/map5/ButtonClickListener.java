package app.map5;

import android.view.View;
import android.widget.RadioButton;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

import app.files.FileUtils;

/**
 * Buttons of the route drawing panel: action 0 (route settings) shows or hides the fast/short
 * choice, set to the stored routing mode; any other action closes the panel.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final RouteOverlay owner;
    public final MapFragmentBase mapFragment;
    public final int action;

    public ButtonClickListener(RouteOverlay owner, MapFragmentBase mapFragment, int action) {
        this.owner = owner;
        this.mapFragment = mapFragment;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                View types = this.owner.panel.findViewById(R.id.routingtype);
                if (types.getVisibility() == View.VISIBLE) {
                    types.setVisibility(View.INVISIBLE);
                    return;
                }
                // routing_mode 1 is the fastest way, 0 the shortest.
                boolean fast = FileUtils.getInt(AFTrack.getAppContext(), "routing_mode", 0) == 1;
                ((RadioButton) this.owner.panel.findViewById(R.id.routingfast)).setChecked(fast);
                ((RadioButton) this.owner.panel.findViewById(R.id.routingshort)).setChecked(!fast);
                types.setVisibility(View.VISIBLE);
                return;
            }
            default:
                AFTrack.mapState = 0;
                AFTrack.setMapZoom(0);
                this.owner.panel.setVisibility(View.INVISIBLE);
                this.mapFragment.updateButtonVisibility();
        }
    }
}
