/*
 * Map fragment that inflates the normal map layout and drives zoom steps. zoomIn and zoomOut each
 * pair a MapRefreshHandler with a MapViewUpdater that is started at once, both built with the same
 * direction code: 0 for in, 1 for out. onCreateView swaps the static map view, saving and
 * releasing any earlier one before binding the new layout's view and marking the map ready.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;

public class NormalMapFragment extends MapFragmentBase {

    @Override
    public void zoomIn() {
        final MapRefreshHandler mHandlerMapSwitch = new MapRefreshHandler(this, 0);

        final MapViewUpdater updater = new MapViewUpdater(mHandlerMapSwitch, 0);
        updater.start();
    }

    @Override
    public void zoomOut() {
        final MapRefreshHandler mHandlerMapSwitch = new MapRefreshHandler(this, 1);

        final MapViewUpdater updater = new MapViewUpdater(mHandlerMapSwitch, 1);
        updater.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        contentParent = (ViewGroup) inflater.inflate(R.layout.map_normal, container, false);
        // mapView is static, so a view left by an earlier fragment instance is saved and released
        // before it is replaced.
        if (mapView != null) {
            NormalMapFragment.mapView.saveAndRelease();
        }

        NormalMapFragment.mapView = (MapView) contentParent.findViewById(R.id.mapView);

        // initViews is called only after mapView points at the new layout's view.
        super.initViews(contentParent);

        mapReady = true;

        // The map buttons are shown only outside fullscreen.
        setMapButtonsVisible(!AFTrack.fullscreen);

        return contentParent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
