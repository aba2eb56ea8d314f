// Stand-in for the chart SDK's NMSMapView (com.brinotor.android.nms), outside code that is not available.
// The real view hands everything to the native chart renderer (core/ntv/NMSMapViewNative), which is not part
// of this build; this one draws no chart. It keeps the camera (target and zoom), the settings and the overlays
// it is given, and places screen points with a Web Mercator projection (256-pixel tiles) around the camera.
// Camera events come from the renderer, so none is sent.
package com.brinotor.android.nms;

import android.content.Context;
import android.graphics.Point;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.brinotor.android.nms.core.NMSMap;
import com.brinotor.android.nms.core.listen.NMSCameraWatcher;
import com.brinotor.android.nms.core.listen.NMSWatcher;
import com.brinotor.android.nms.model.CGRect;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;
import com.brinotor.android.nms.ui.NMSMapFragment;

import java.util.ArrayList;
import java.util.List;

public class NMSMapView extends SurfaceView implements SurfaceHolder.Callback2 {

    public interface OnCameraMoveListener extends NMSWatcher.NMSAbstractListener {
        void onCameraChange(NMSCameraPosition position);
    }

    private static final double TILE_SIZE = 256.0;

    private final NMSMapFragment fragment;
    private final List<NMSOverlay> overlays = new ArrayList<NMSOverlay>();
    private NMSLocationCoordinate2D target = new NMSLocationCoordinate2D(0.0, 0.0);
    private float zoom;
    private NMSMapSettings settings;
    private OnCameraMoveListener cameraListener;

    public NMSMapView(Context context, NMSMapFragment fragment) {
        super(context);
        this.fragment = fragment;
        NMSMap.start(context);
    }

    public void addOverlay(NMSOverlay overlay) {
        overlays.add(overlay);
    }

    public void removeOverlay(NMSOverlay overlay) {
        overlays.remove(overlay);
    }

    public NMSCameraPosition getCamera() {
        return NMSCameraPosition.cameraWithTarget(new NMSLocationCoordinate2D(target.getLatitude(), target.getLongitude()), zoom);
    }

    /**
     * The settings last set; the engine's defaults are not known without it, so null until then.
     */
    public NMSMapSettings getSettings() {
        return settings;
    }

    public void setSettings(NMSMapSettingsEdit settings) {
        this.settings = settings;
    }

    public CGRect getSelectedRect() {
        return fragment.getDownloadMapView().getSelectedRect();
    }

    public boolean moveToLocation(NMSLocationCoordinate2D location, float zoom, boolean animated) {
        this.target = new NMSLocationCoordinate2D(location.getLatitude(), location.getLongitude());
        this.zoom = zoom;
        return true;
    }

    public boolean moveToZoom(float zoom, boolean animated) {
        this.zoom = zoom;
        return true;
    }

    public boolean zoomInAnimated(boolean animated) {
        zoom++;
        onChangeView();
        return true;
    }

    public boolean zoomOutAnimated(boolean animated) {
        zoom--;
        onChangeView();
        return true;
    }

    /**
     * The download area view is told about zoom changes while it is visible.
     */
    private void onChangeView() {
        if (fragment.getDownloadMapView() != null && fragment.getDownloadMapView().getVisibility() == View.VISIBLE) {
            fragment.getDownloadMapView().onZoomChanged();
        }
    }

    public NMSLocationCoordinate2D coordinateForPoint(Point point) {
        double world = TILE_SIZE * Math.pow(2.0, zoom);
        double sin = Math.sin(Math.toRadians(target.getLatitude()));
        double centerX = (target.getLongitude() + 180.0) / 360.0 * world;
        double centerY = (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * world;
        double x = centerX + point.x - getWidth() / 2.0;
        double y = centerY + point.y - getHeight() / 2.0;
        double longitude = x / world * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / world))));
        return new NMSLocationCoordinate2D(latitude, longitude);
    }

    public void setOnCameraMove(OnCameraMoveListener listener) {
        if (cameraListener != null) {
            NMSCameraWatcher.removeListener(cameraListener);
        }
        cameraListener = listener;
        if (cameraListener != null) {
            NMSCameraWatcher.addListener(cameraListener);
        }
    }

    // No renderer draws into the surface, so its life cycle needs no work.

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
    }
}
