// Stand-in for the chart SDK's protocol interface of the same name (com.brinotor.android.nms.core.protocol),
// outside code that is not available; written from the core/ntv class that implements it.
package com.brinotor.android.nms.core.protocol;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.brinotor.android.nms.NMSCameraPosition;
import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSMapSettings;
import com.brinotor.android.nms.NMSMapSettingsEdit;
import com.brinotor.android.nms.NMSMapView;
import com.brinotor.android.nms.NMSOverlay;
import com.brinotor.android.nms.model.CGRect;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;
import com.brinotor.android.nms.ui.NMSMapFragment;

public interface NMSMapViewInterface extends SurfaceHolder.Callback2 {
    void init(NMSMapView view, Context context, NMSMapFragment mapFragment);

    boolean onTouchEvent(MotionEvent event);

    void setOnCameraMove(NMSMapView.OnCameraMoveListener listener);

    void setSettings(NMSMapSettingsEdit settings);

    NMSMapSettings getSettings();

    NMSCameraPosition getCamera();

    NMSEnum.NMSGPSMode getGpsMode();

    void setGpsMode(NMSEnum.NMSGPSMode value);

    void addOverlay(NMSOverlay overlay);

    void removeOverlay(NMSOverlay overlay);

    void clearOverlays();

    boolean activate();

    boolean moveToZoom(float zoom, boolean animated);

    boolean moveToCameraPosition(NMSCameraPosition position, boolean animated);

    boolean moveToLocation(NMSLocationCoordinate2D location, float zoom, boolean animated);

    NMSLocationCoordinate2D coordinateForPoint(Point point);

    boolean zoomOutAnimated(boolean animated);

    boolean zoomInAnimated(boolean animated);

    CGRect getSelectedRect();
}
