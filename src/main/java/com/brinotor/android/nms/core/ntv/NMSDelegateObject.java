/*
 * Base for wrappers that pair a Java object with a native one: construction runs JNIHelper.check
 * and then create, and finalization calls destroy with the same reference.
 */
package com.brinotor.android.nms.core.ntv;

import com.brinotor.android.nms.core.JNIHelper;

public abstract class NMSDelegateObject<T> {
    protected long mHandle;
    protected final T ref;

    public NMSDelegateObject(T ref) {
        super();
        this.ref = ref;

        JNIHelper.check();
        // Runs before subclass field initializers, so overrides can rely only on ref.
        create(ref);
    }

    public abstract <T> long create(T ref);

    public abstract <T> void destroy(T ref);

    @Override
    public void finalize() {
        // Ensure the associated native layer object is deleted
        destroy(this.ref);
    }

    public long getHandle() {
        return this.mHandle;
    }

    public void setHandle(long value) {
        this.mHandle = value;
    }
}
