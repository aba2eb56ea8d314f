// Stand-in for the chart SDK's JNIHelper (com.brinotor.android.nms.core), outside code that is not available.
// The SDK's native chart engine (a renderer with a vendor sign-in) is not part of this build: no native
// library is loaded, isInitialized() is false and check() refuses every object that would need native code.
package com.brinotor.android.nms.core;

import android.content.Context;
import android.util.Log;

public final class JNIHelper {
    static final String NO_NATIVE_LIBRARY = "The chart SDK's native library is not part of this build";

    private static Context context;

    private JNIHelper() {
    }

    /**
     * The native library would be loaded here; there is none, so this only says so.
     */
    public static void init() {
        Log.w("JNIHelper", NO_NATIVE_LIBRARY);
    }

    public static boolean isInitialized() {
        // No native library is ever loaded in this build.
        return false;
    }

    /**
     * Guards every object backed by native code (NMSDelegateObject, NMSObject, NMSMapSettings).
     */
    public static void check() {
        if (!isInitialized()) {
            throw new UnsatisfiedLinkError(NO_NATIVE_LIBRARY);
        }
    }

    /**
     * The context handed to NMSMap.start by the map view.
     */
    public static Context getContext() {
        return context;
    }

    static void setContext(Context value) {
        context = value;
    }
}
