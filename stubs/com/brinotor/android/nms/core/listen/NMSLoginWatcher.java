// Stand-in for the chart SDK's NMSLoginWatcher (com.brinotor.android.nms.core.listen), outside code that is not
// available: holds the sign-in listeners. Sign-in events come from the native engine, which is not part of
// this build, so none is delivered.
package com.brinotor.android.nms.core.listen;

import com.brinotor.android.nms.BrinotorMobileServices.OnAuthenticationListener;

public class NMSLoginWatcher {
    private static final NMSWatcher<OnAuthenticationListener, Executor> loginWatcher = new NMSWatcher<OnAuthenticationListener, Executor>();

    public static void addListener(OnAuthenticationListener l) {
        loginWatcher.addListener(l);
    }

    public static void removeListener(OnAuthenticationListener l) {
        loginWatcher.removeListener(l);
    }
}
