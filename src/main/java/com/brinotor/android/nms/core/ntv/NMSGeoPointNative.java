/*
 * Wraps a navigation geo point whose coordinates are held natively: each interface method passes
 * the wrapped point to a public native overload of the same name, and construction and
 * finalization create and destroy the native object.
 */
package com.brinotor.android.nms.core.ntv;

import com.brinotor.android.nms.core.protocol.NMSGeoPointInterface;
import com.brinotor.android.nms.model.NavGeoPoint;

public class NMSGeoPointNative extends NMSDelegateObject<NavGeoPoint> implements NMSGeoPointInterface {

    private native long create(NavGeoPoint ref);

    private native void destroy(NavGeoPoint ref);

    public native float getX(NavGeoPoint ref);

    public native float getY(NavGeoPoint ref);

    /**
     * The public native overloads can also be called directly with any NavGeoPoint, not only the
     * wrapped one.
     */
    public native boolean setCoords(NavGeoPoint ref, float x, float y);

    public native float distanceMultiFactor(NavGeoPoint ref);

    public native void initNavGeoPoint(NavGeoPoint ref, float x, float y);

    public NMSGeoPointNative(NavGeoPoint ref) {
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
    public float getX() {
        return getX(this.ref);
    }

    @Override
    public float getY() {
        return getY(this.ref);
    }

    @Override
    public boolean setCoords(float fx, float fy) {
        return setCoords(this.ref, fx, fy);
    }

    @Override
    public float distanceMultiFactor() {
        return distanceMultiFactor(this.ref);
    }

    @Override
    public void initNavGeoPoint(float fx, float fy) {
        initNavGeoPoint(this.ref, fx, fy);
    }
}
