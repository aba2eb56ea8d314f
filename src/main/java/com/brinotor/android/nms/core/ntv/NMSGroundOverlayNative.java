/*
 * Wraps an overlay carrying an image, opacity, bounds, anchor, bearing, title and z-index, each
 * stored on the native side: getters read back from native, and setters forward the value and then
 * hand the caller's argument back. Construction and finalization create and destroy the native
 * object through the base class.
 */
package com.brinotor.android.nms.core.ntv;

import android.graphics.Bitmap;

import com.brinotor.android.nms.NMSCoordinateBounds;
import com.brinotor.android.nms.NMSGroundOverlay;
import com.brinotor.android.nms.core.protocol.NMSGroundOverlayInterface;
import com.brinotor.android.nms.model.CGPoint;

public class NMSGroundOverlayNative extends NMSDelegateObject<NMSGroundOverlay> implements NMSGroundOverlayInterface {

    private native long create(NMSGroundOverlay ref);

    private native void destroy(NMSGroundOverlay ref);

    private native float getOpacity(NMSGroundOverlay ref);

    private native void setOpacity(NMSGroundOverlay ref, float value);

    private native Bitmap getImage(NMSGroundOverlay ref);

    private native void setImage(NMSGroundOverlay ref, Bitmap value);

    private native int getZIndex(NMSGroundOverlay ref);


    private native void setZIndex(NMSGroundOverlay ref, int value);

    private native String getTitle(NMSGroundOverlay ref);

    private native void setTitle(NMSGroundOverlay ref, String value);

    private native double getBearing(NMSGroundOverlay ref);

    private native void setBearing(NMSGroundOverlay ref, double value);

    private native CGPoint getAnchor(NMSGroundOverlay ref);

    private native void setAnchor(NMSGroundOverlay ref, CGPoint value);

    private native NMSCoordinateBounds getBounds(NMSGroundOverlay ref);

    /**
     * Bounds arrive as five primitives in this order: north-east latitude, north-east longitude,
     * south-west latitude, south-west longitude, then the validity flag.
     */
    private native void setBounds(NMSGroundOverlay ref, double nel, double nen, double swl, double swe, boolean isValid);
    
    public NMSGroundOverlayNative(NMSGroundOverlay ref) {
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
    public Bitmap getImage() {
        return getImage(this.ref);
    }

    @Override
    public Bitmap setImage(Bitmap image) {
        // The returned bitmap is the caller's own argument, not one read back from native, so it
        // reflects what was requested rather than what the native layer kept.
        setImage(this.ref, image);
        return image;
    }

    @Override
    public float getOpacity() {
        return getOpacity(this.ref);
    }

    @Override
    public float setOpacity(float alpha) {
        // Same echo pattern as setImage: calling with 0.5 returns 0.5 without consulting
        // getOpacity.
        setOpacity(this.ref, alpha);
        return alpha;
    }

    @Override
    public String getTitle() {
        return getTitle(this.ref);
    }

    @Override
    public void setTitle(String value) {
        setTitle(this.ref, value);
    }

    @Override
    public int getZIndex() {
        return getZIndex(this.ref);
    }

    @Override
    public void setZIndex(int value) {
        setZIndex(this.ref, value);
    }

    @Override
    public NMSCoordinateBounds setBounds(NMSCoordinateBounds bounds) {
        // bounds and both its corners must be non-null, since all are dereferenced; isValid
        // travels alongside the four coordinates.
        setBounds(this.ref, bounds.getNorthEast().getLatitude(), bounds.getNorthEast().getLongitude(), bounds.getSouthWest().getLatitude(), bounds.getSouthWest().getLongitude(), bounds.isValid());
        return bounds;
    }

    @Override
    public NMSCoordinateBounds getBounds() {
        return getBounds(this.ref);
    }

    @Override
    public CGPoint setAnchor(CGPoint anchor) {
        // The anchor is passed as an object, unlike bounds, which are flattened.
        setAnchor(this.ref, anchor);
        return anchor;
    }

    @Override
    public CGPoint getAnchor() {
        return getAnchor(this.ref);
    }

    @Override
    public double getBearing() {
        return getBearing(this.ref);
    }

    @Override
    public double setBearing(double bearing) {
        setBearing(this.ref, bearing);
        return bearing;
    }
}
