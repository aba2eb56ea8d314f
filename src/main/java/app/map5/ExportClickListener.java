/*
 * Handles one of two map-overlay buttons, picked by the action code fixed at construction. Action
 * 0 reselects the last chosen route and resets the overlay's drawing state, but does nothing while
 * follow mode is on. Any other code opens a save dialog. That dialog is prefilled with the
 * selected route's name and offers the export formats list minus two entries.
 */
package app.map5;

import android.view.View;

import de.dortetia.aftrack.lite.R;

import app.track.RouteManager;
import app.track.TrackStatistics;
import util.TileMath;

import java.util.ArrayList;
import java.util.Arrays;

public final class ExportClickListener implements View.OnClickListener {
    public final int action;
    public final RouteOverlay2 owner;

    public ExportClickListener(RouteOverlay2 owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                if (!owner.followMode) {
                    RouteManager.selectRoute(RouteManager.lastRouteSelection);
                    // The draw index and both point lists of the shared buffer are reset together,
                    // so drawing starts over from an empty buffer.
                    owner.drawIndex = 0;
                    RouteBuffer routeBuffer = owner.buffer;
                    routeBuffer.points.clear();
                    routeBuffer.screenPoints.clear();
                    return;
                }
                return;
            default:
                String routeName = "None";
                // With no routes, or a selection of -1, the dialog shows "None" as the name.
                if (RouteManager.routes.size() > 0 && RouteManager.lastRouteSelection != -1) {
                    routeName = ((TrackStatistics) RouteManager.routes.get((int) RouteManager.lastRouteSelection)).trackName;
                }
                // Offer every export format except the fourth and fifth entries
                ArrayList arrayList = new ArrayList(Arrays.asList(owner.getResources().getStringArray(R.array.format_to)));
                // Index 4 is removed before index 3 so the first removal cannot shift the second
                // target; the reverse order would drop the fourth and sixth entries instead.
                arrayList.remove(4);
                arrayList.remove(3);
                TileMath.createExportDialog(owner.mapFragment.getActivity(), (String) owner.getResources().getText(R.string.save_file), false, true, routeName, arrayList, new android.support.v4.media.session.AppDatabase(6, owner), 0).show();
                return;
        }
    }
}
