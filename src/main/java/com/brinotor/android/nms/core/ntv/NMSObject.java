/*
 * Base for objects tied to a native handle: construction checks the JNI helper and then calls
 * create, and finalization calls destroy.
 */
package com.brinotor.android.nms.core.ntv;

import com.brinotor.android.nms.core.JNIHelper;

public abstract class NMSObject {
    protected long mHandle;

    public NMSObject() {
        JNIHelper.check();
        // create runs inside this constructor, before subclass field initializers, so
        // implementations must not depend on subclass fields.
        create();
    }

    public long getHandle() {
        return mHandle;
    }

    public void setHandle(long handle) {
        this.mHandle = handle;
    }

    @Override
    public void finalize() {
        this.destroy();
    }

    public abstract long create();

    public abstract void destroy();
}
