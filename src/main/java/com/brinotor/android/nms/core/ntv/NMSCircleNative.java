/*
 * Exposes a map circle's properties through an interface whose getters and setters each pass the
 * wrapped NMSCircle to a matching native method, so the state lives on the native side and nothing
 * is cached in Java. The base class calls create during construction and destroy on finalization,
 * and every other call passes that same reference.
 */
package com.brinotor.android.nms.core.ntv;

import com.brinotor.android.nms.NMSCircle;
import com.brinotor.android.nms.core.protocol.NMSCircleInterface;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public class NMSCircleNative extends NMSDelegateObject<NMSCircle> implements NMSCircleInterface {

    @Override
    public void setPosition(NMSLocationCoordinate2D position) {
        // The coordinate is flattened into latitude, longitude and zoom, so position must be
        // non-null; getPosition reads the value back from the native layer rather than returning
        // this argument.
        setPosition(this.ref, position.getLatitude(), position.getLongitude(), position.getZoom());
    }

    @Override
    public float getRadius() {
        return getRadius(this.ref);
    }

    @Override
    public void setRadius(float radius) {
        setRadius(this.ref, radius);
    }

    @Override
    public int getStrokeColor() {
        return getStrokeColor(this.ref);
    }

    @Override
    public void setStrokeColor(int strokeColor) {
        setStrokeColor(this.ref, strokeColor);
    }

    @Override
    public int getFillColor() {
        return getFillColor(this.ref);
    }

    @Override
    public void setFillColor(int fillColor) {
        setFillColor(this.ref, fillColor);
    }

    @Override
    public float getStrokeWidth() {
        return getStrokeWidth(this.ref);
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        setStrokeWidth(this.ref, strokeWidth);
    }

    @Override
    public int getZIndex() {
        return getZIndex(this.ref);
    }

    @Override
    public void setZIndex(int zIndex) {
        setZIndex(this.ref, zIndex);
    }

    @Override
    public String getTitle() {
        return getTitle(this.ref);
    }

    @Override
    public void setTitle(String title) {
        setTitle(this.ref, title);
    }

    @Override
    public NMSLocationCoordinate2D getPosition() {
        return getPosition(this.ref);
    }

    /**
     * These private overloads are what the public methods reach, each receiving the wrapped circle
     * as its first argument.
     */
    private native long create(NMSCircle ref);

    private native void destroy(NMSCircle ref);

    private native void setRadius(NMSCircle ref, float radius);

    private native float getRadius(NMSCircle ref);

    private native int getStrokeColor(NMSCircle ref);

    private native void setFillColor(NMSCircle ref, int color);

    private native int getFillColor(NMSCircle ref);

    private native void setStrokeWidth(NMSCircle ref, float strokeWidth);

    private native float getStrokeWidth(NMSCircle ref);

    private native void setZIndex(NMSCircle ref, int zIndex);

    private native int getZIndex(NMSCircle ref);

    private native void setTitle(NMSCircle ref, String title);

    private native String getTitle(NMSCircle ref);

    private native NMSLocationCoordinate2D getPosition(NMSCircle ref);

    private native void setStrokeColor(NMSCircle ref, int color);

    private native void setPosition(NMSCircle ref, double lat, double lng, float zoom);

    public NMSCircleNative(NMSCircle ref) {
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
}
