/*
 * Converts between geographic coordinates and screen points by delegating both directions to
 * native code with the inherited ref.
 */
package com.brinotor.android.nms.core.ntv;

import android.graphics.Point;

import com.brinotor.android.nms.NMSProjection;
import com.brinotor.android.nms.core.protocol.NMSProjectionInterface;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public class NMSProjectionNative extends NMSDelegateObject<NMSProjection> implements NMSProjectionInterface{
    public NMSProjectionNative(NMSProjection delegate) {
        super(delegate);
    }


    @Override
    public Point toScreenLocation(NMSLocationCoordinate2D location) {
        return toScreenLocation(ref,location);
    }

    @Override
    public NMSLocationCoordinate2D fromScreenLocation(Point point) {
        return fromScreenLocation(ref,point);
    }

    /**
     * Returns 0 and calls no native create. The destroy below is empty too, so this wrapper
     * allocates and frees nothing natively.
     */
    @Override
    public <T> long create(T params) {
        return 0l;
    }

    @Override
    public <T> void destroy(T params) {

    }

    private native Point toScreenLocation(NMSProjection projection, NMSLocationCoordinate2D location);
    /**
     * Static, unlike toScreenLocation above, so the projection arrives only through the explicit
     * argument.
     */
    private static native NMSLocationCoordinate2D fromScreenLocation(NMSProjection projection, Point point);
}
