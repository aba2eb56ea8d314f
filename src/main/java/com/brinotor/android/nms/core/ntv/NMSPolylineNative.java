/*
 * Wraps a polyline the same way the polygon wrapper does, minus fill color and holes. Each getter
 * and setter forwards to a native method with the inherited ref, and nothing is stored on the Java
 * side. Setters return nothing, so reading a value back always goes through native code.
 */
package com.brinotor.android.nms.core.ntv;

import com.brinotor.android.nms.NMSPath;
import com.brinotor.android.nms.NMSPolyline;
import com.brinotor.android.nms.core.protocol.NMSPolylineInterface;

public class NMSPolylineNative extends NMSDelegateObject<NMSPolyline> implements NMSPolylineInterface{
    public NMSPolylineNative(NMSPolyline delegate) {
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

    /**
     * Color and stroke width values go to native code unchanged, with no range check here.
     */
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
     * The params argument is ignored; the native create receives only ref and its long result is
     * returned.
     */
    @Override
    public <T> long create(T params) {
        return create(ref);
    }

    /**
     * The params argument is ignored; destroy forwards ref alone.
     */
    @Override
    public <T> void destroy(T params) {
        destroy(ref);
    }

    private native String getTitle(NMSPolyline polyline);

    private native void setTitle(NMSPolyline polyline, String title);

    private native int getZIndex(NMSPolyline polyline);

    private native void setZIndex(NMSPolyline polyline, int index);

    private native  NMSPath getPath(NMSPolyline polyline);

    private native void setPath(NMSPolyline polyline, NMSPath path);

    private native int getStrokeColor(NMSPolyline polyline);

    public native void setStrokeColor(NMSPolyline polyline,int color);

    private native float getStrokeWidth(NMSPolyline polyline);

    private native void setStrokeWidth(NMSPolyline polyline,float width);

    private native long create(NMSPolyline polyline);

    private native void destroy(NMSPolyline polyline);
}
