/*
 * Applies a new choice from the mode spinner to the route overlay: position 1 switches to area
 * measuring, positions 2 to 6 are routing modes, and the rest measure plain distance. It updates
 * the unit label, icon and time field, saves the choice under routing_spinner_type, hides the
 * spinner layout, releases the panel and redraws the map.
 */
package app.map5;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;

import app.files.FileUtils;

public final class RoutingSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final RouteOverlay panel;
    public final ImageView icon;
    public final LinearLayout layout;
    
    public RoutingSpinnerListener(RouteOverlay panel, ImageView icon, LinearLayout layout, MapFragmentBase mapFragment) {
        this.panel = panel;
        this.icon = icon;
        this.layout = layout;
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
        String squared = "\u00b2";
        if (pos == 1) {
            panel.areaMode = true;
            // The label indexes the string array by the configured unit, so that unit index must
            // lie within the array.
            panel.add_wpt_dist_label.setText(AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_areaformat)[MapFragmentBase.areaUnit] + squared);
        }
        else {
            panel.areaMode = false;
            panel.add_wpt_dist_label.setText(AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat)[MapFragmentBase.distanceUnit]);
        }
        if (pos == 2 || pos == 3 || pos == 4 || pos == 5 || pos == 6) {
            icon.setImageResource(R.drawable.btn_search);
            // With directDraw set, routing starts at once for the chosen mode; otherwise only the
            // icon changes.
            if (panel.directDraw) {
                panel.startRouting(pos);
            }
        }
        else {
            icon.setImageResource(R.drawable.btn_ok);
        }
        // pos = 1 area, pos = 2-6 routing
        FileUtils.saveInt(AFTrack.getAppContext(), "routing_spinner_type", pos);
        layout.setVisibility(View.INVISIBLE);
        if (panel.areaMode) {
            panel.add_wpt_time.setVisibility(View.GONE);
        }
        else {
            panel.add_wpt_time.setVisibility(View.VISIBLE);
        }
        // release is called after the fields change, and the map view is redrawn, if it exists, so
        // the new mode shows.
        panel.release();
        if (MapFragmentBase.mapView != null) {
            MapFragmentBase.mapView.invalidate();
        }
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        // Clearing the selection only hides the spinner layout; the mode and the saved value stay
        // as they were.
        layout.setVisibility(View.INVISIBLE);
    }
}
