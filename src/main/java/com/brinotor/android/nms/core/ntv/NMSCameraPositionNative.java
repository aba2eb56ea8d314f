/*
 * Bridges a camera position to its native counterpart: the base constructor triggers native
 * creation, finalization triggers native destruction, and zoomAtCoordinate hands a location,
 * bearing and zoom to a static native routine along with the wrapped reference.
 */
package com.brinotor.android.nms.core.ntv;

import com.brinotor.android.nms.NMSCameraPosition;
import com.brinotor.android.nms.core.protocol.NMSCameraPositionInterface;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public class NMSCameraPositionNative extends NMSDelegateObject<NMSCameraPosition> implements NMSCameraPositionInterface {

    private native long create(NMSCameraPosition ref);

    private native void destroy(NMSCameraPosition ref);

    private static native float zoomAtCoordinate(NMSCameraPosition ref, NMSLocationCoordinate2D location, double bearing, float zoom);

    public NMSCameraPositionNative(NMSCameraPosition ref) {
        super(ref);
    }

    @Override
    public <T> long create(T ref) {
        return create(this.ref);
    }

    @Override
    public <T> void destroy(T ref) {
        destroy(this.ref);
    }

    @Override
    public float zoomAtCoordinate(NMSLocationCoordinate2D location, double bearing, float zoom) {
        return zoomAtCoordinate(this.ref, location, bearing, zoom);
    }
}
