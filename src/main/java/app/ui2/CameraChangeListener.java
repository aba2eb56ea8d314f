/*
 * Keeps the fragment's zoom and the shared map center in step with camera moves reported by the
 * map view. A target of exactly 0,0 is treated as invalid: the camera is sent back to the stored
 * center, and that target is never stored.
 */
package app.ui2;

import com.brinotor.android.nms.NMSCameraPosition;
import com.brinotor.android.nms.NMSMapView;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

import de.dortetia.aftrack.display.MapFragmentBase;

public final class CameraChangeListener implements NMSMapView.OnCameraMoveListener {

    public final BrinotorMapFragment mapFragment;
    public final NMSMapView mapView;

    public CameraChangeListener(BrinotorMapFragment mapFragment, NMSMapView mapView) {
        this.mapFragment = mapFragment;
        this.mapView = mapView;
    }

    @Override
    public final void onCameraChange(NMSCameraPosition cameraPosition) {
        NMSLocationCoordinate2D loc = cameraPosition.getTarget();
        if (loc.getLatitude() == 0 && loc.getLongitude() == 0 && mapView != null) {
            /* Bei unkorrekten Zielangaben Ziel korrigieren */
            mapFragment.setCenterE6(MapFragmentBase.centerLatE6, MapFragmentBase.centerLonE6);
        }

        if (cameraPosition.getZoom() > 0.0f && cameraPosition.getZoom() != mapFragment.cameraController.tileSizeF) {
            mapFragment.cameraController.tileSizeF = cameraPosition.getZoom();
            mapFragment.zoomLevel = cameraPosition.getZoom();
            // Rounds half up before applyZoom adjusts the value: a camera zoom of 13.6 gives 14,
            // and 13.4 gives 13.
            mapFragment.intZoom = (int) (mapFragment.zoomLevel + 0.5f);
            mapFragment.intZoom = mapFragment.applyZoom(mapFragment.intZoom);
        }

        if ((loc.getLatitude() != 0 || loc.getLongitude() != 0)
                && ((int) (loc.getLatitude() * 1e6) != MapFragmentBase.centerLatE6
                || (int) (loc.getLongitude() * 1e6) != MapFragmentBase.centerLonE6)) {
            // Stored in microdegrees, truncated toward zero: a latitude of 48.1371234 becomes
            // 48137123. Nothing is written when the converted values already match.
            MapFragmentBase.centerLatE6 = (int) (loc.getLatitude() * 1e6);
            MapFragmentBase.centerLonE6 = (int) (loc.getLongitude() * 1e6);
        }
    }
}
