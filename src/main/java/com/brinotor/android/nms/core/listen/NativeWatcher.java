/*
 * Holds a native handle for subclasses; construction calls create() and finalization calls
 * destroy(), both defined by subclasses.
 */
package com.brinotor.android.nms.core.listen;

public abstract class NativeWatcher<T> {

    protected long mHandle;

    public NativeWatcher() {
        create();
    }

    public abstract long create ();
    public abstract void destroy ();
    public long getHandle() {return mHandle;}
    public void setHandle(long h) {
        mHandle = h;
    }

    @Override
    public void finalize() {
         destroy();
    }

}
