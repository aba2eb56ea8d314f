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

    public ExportClickListener(RouteOverlay2 exportFragment, int i) {
        this.action = i;
        this.owner = exportFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        RouteOverlay2 exportFragment = this.owner;
        switch (i) {
            case 0:
                // In follow mode this button does nothing.
                if (!exportFragment.followMode) {
                    RouteManager.selectRoute(RouteManager.lastRouteSelection);
                    exportFragment.drawIndex = 0;
                    RouteBuffer routeBuffer = exportFragment.buffer;
                    // Both lists are cleared so no cached screen positions outlive the points.
                    routeBuffer.points.clear();
                    routeBuffer.screenPoints.clear();
                    return;
                }
                return;
            default:
                String str = "None";
                if (RouteManager.routes.size() > 0 && RouteManager.lastRouteSelection != -1) {
                    // The name stays "None" when no route is selected.
                    str = ((TrackStatistics) RouteManager.routes.get((int) RouteManager.lastRouteSelection)).trackName;
                }
                // Offer every export format except the fourth and fifth entries
                ArrayList arrayList = new ArrayList(Arrays.asList(exportFragment.getResources().getStringArray(R.array.format_to)));
                // Index 4 is removed first, because removing 3 first would shift the fifth entry
                // down and drop the sixth instead. The array needs at least five entries.
                arrayList.remove(4);
                arrayList.remove(3);
                TileMath.createExportDialog(exportFragment.mapFragment.getActivity(), (String) exportFragment.getResources().getText(R.string.save_file), false, true, str, arrayList, new android.support.v4.media.session.AppDatabase(6, exportFragment), 0).show();
                return;
        }
    }
}
