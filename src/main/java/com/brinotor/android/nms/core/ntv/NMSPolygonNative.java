/*
 * Exposes a polygon's drawing properties by forwarding every getter and setter straight to a
 * native method with the inherited ref. No state is kept in Java, so each read returns whatever
 * native code currently holds. Paths, hole lists and colors cross the boundary as the objects and
 * ints given, with no conversion or validation here.
 */
package com.brinotor.android.nms.core.ntv;

import com.brinotor.android.nms.NMSPath;
import com.brinotor.android.nms.NMSPolygon;
import com.brinotor.android.nms.core.protocol.NMSPolygonInterface;

import java.util.ArrayList;
import java.util.List;

public class NMSPolygonNative extends NMSDelegateObject<NMSPolygon> implements NMSPolygonInterface{
    public NMSPolygonNative(NMSPolygon delegate) {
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
    public int getZIndex() {
        return getZIndex(ref);
    }

    @Override
    public void setZIndex(int index) {
        setZIndex(ref, index);
    }

    @Override
    public NMSPath getPath() {
        return getPath(ref);
    }

    @Override
    public void setPath(NMSPath path) {
        setPath(ref,path);
    }

    @Override
    public int getFillColor() {
        return getFillColor(ref);
    }

    /**
     * The color int is passed unchanged; how its bits are read is decided natively.
     */
    @Override
    public void setFillColor(int color) {
        setFillColor(ref,color);
    }

    @Override
    public int getStrokeColor() {
        return getStrokeColor(ref);
    }

    @Override
    public void setStrokeColor(int color) {
        setStrokeColor(ref,color);
    }

    @Override
    public float getStrokeWidth() {
        return getStrokeWidth(ref);
    }

    @Override
    public void setStrokeWidth(float width) {
        setStrokeWidth(ref,width);
    }

    /**
     * Returns the ArrayList built by the native getHoles, so its contents come entirely from the
     * native side.
     */
    @Override
    public ArrayList<NMSPath> getHoles() {
        return getHoles(ref);
    }

    /**
     * The list itself is handed to native code; an empty list or null is passed as is, with no
     * Java-side check.
     */
    @Override
    public void setHoles(List<NMSPath> holes) {
        setHoles(ref,holes);
    }

    /**
     * The params argument is ignored; the native create gets ref and its long result is returned
     * unchanged.
     */
    @Override
    public <T> long create(T params) {
        return create(ref);
    }

    /**
     * The params argument is ignored; only ref reaches the native destroy.
     */
    @Override
    public <T> void destroy(T params) {
        destroy(ref);
    }

    private native String getTitle(NMSPolygon polygon);

    private native void setTitle(NMSPolygon polygon, String title);

    private native int getZIndex(NMSPolygon polygon);

    private native void setZIndex(NMSPolygon polygon, int index);

    private native  NMSPath getPath(NMSPolygon polygon);

    private native void setPath(NMSPolygon polygon, NMSPath path);

    private native int getFillColor(NMSPolygon polygon);

    private native void setFillColor(NMSPolygon polygon,int color);

    private native int getStrokeColor(NMSPolygon polygon);

    private native void setStrokeColor(NMSPolygon polygon,int color);

    private native float getStrokeWidth(NMSPolygon polygon);

    private native void setStrokeWidth(NMSPolygon polygon,float width);

    private native ArrayList<NMSPath> getHoles(NMSPolygon polygon);

    private native void setHoles(NMSPolygon polygon,List<NMSPath> holes);

    private native long create(NMSPolygon polygon);

    private native void destroy(NMSPolygon polygon);
}
