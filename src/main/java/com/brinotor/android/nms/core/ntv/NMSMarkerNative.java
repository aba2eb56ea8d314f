/*
 * Wraps a map marker by forwarding each property read and write to a native method, passing the
 * inherited ref. Nothing is cached in Java, so every getter asks native code. Setters that return
 * a value hand back the argument they were given, not a value read back from native code. Any
 * change the native side makes to a stored value is therefore seen only through the matching
 * getter.
 */
package com.brinotor.android.nms.core.ntv;

import android.graphics.Bitmap;

import com.brinotor.android.nms.NMSMarker;
import com.brinotor.android.nms.core.protocol.NMSMarkerInterface;
import com.brinotor.android.nms.model.CGPoint;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public class NMSMarkerNative extends NMSDelegateObject<NMSMarker> implements NMSMarkerInterface {
    public NMSMarkerNative(NMSMarker delegate) {
        super(delegate);
    }

    @Override
    public String getTitle() {
        return getTitle(ref);
    }

    @Override
    public void setTitle(String title) {
        setTitle(ref, title);
    }

    @Override
    public String getSnippet() {
        return getSnippet(ref);
    }

    /**
     * Returns the snippet exactly as passed in; use getSnippet to see what native code actually
     * stored.
     */
    @Override
    public String setSnippet(String snippet) {
        setSnippet(ref, snippet);
        return snippet;
    }

    @Override
    public int getZIndex() {
        return getZIndex(ref);
    }

    @Override
    public void setZIndex(int index) {
        setZIndex(ref, index);
    }

    @Override
    public float getOpacity() {
        return getOpacity(ref);
    }

    /**
     * Hands alpha straight to native code with no range check on the Java side, and returns the
     * same value.
     */
    @Override
    public float setOpacity(float alpha) {
        setOpacity(ref, alpha);
        return alpha;
    }

    @Override
    public CGPoint getAnchor() {
        return getAnchor(ref);
    }

    @Override
    public CGPoint setAnchor(CGPoint anchor) {
        setAnchor(ref, anchor);
        return anchor;
    }

    @Override
    public Bitmap getImage() {
        return getImage(ref);
    }

    /**
     * Returns the same Bitmap reference it received, not a copy.
     */
    @Override
    public Bitmap setImage(Bitmap image) {
        setImage(ref, image);
        return image;
    }

    /**
     * The Java name setImagewithSize differs in letter case from the native setImageWithSize it
     * calls. Width and height are forwarded unchanged together with the image.
     */
    @Override
    public Bitmap setImagewithSize(Bitmap image, float width, float height) {
        setImageWithSize(ref, image, width, height);
        return image;
    }

    @Override
    public NMSLocationCoordinate2D setPosition(NMSLocationCoordinate2D position) {
        setPosition(ref, position);
        return position;
    }

    /**
     * The params argument is ignored. The native create gets only ref, and its long result is
     * returned unchanged.
     */
    @Override
    public <T> long create(T params) {
        return create(ref);
    }

    @Override
    public <T> void destroy(T params) {
        destroy(ref);
    }

    private native String getTitle(NMSMarker marker);

    private native void setTitle(NMSMarker marker, String title);

    private native String getSnippet(NMSMarker marker);

    private native void setSnippet(NMSMarker marker, String snippet);

    private native int getZIndex(NMSMarker marker);

    private native void setZIndex(NMSMarker marker, int index);

    private native float getOpacity(NMSMarker marker);

    private native void setOpacity(NMSMarker marker, float alpha);

    private native CGPoint getAnchor(NMSMarker marker);

    private native void setAnchor(NMSMarker marker, CGPoint anchor);

    private native Bitmap getImage(NMSMarker marker);

    private native void setImage(NMSMarker marker, Bitmap image);

    private native void setImageWithSize(NMSMarker marker, Bitmap image, float width, float height);

    private native void setPosition(NMSMarker marker, NMSLocationCoordinate2D position);

    private native long create(NMSMarker params);

    private native void destroy(NMSMarker params);

}
