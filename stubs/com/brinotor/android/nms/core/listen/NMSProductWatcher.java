// Stand-in for the chart SDK's NMSProductWatcher (com.brinotor.android.nms.core.listen), outside code that is
// not available: holds the product list listeners. Product lists come from the native engine, which is not
// part of this build, so none is delivered.
package com.brinotor.android.nms.core.listen;

import com.brinotor.android.nms.BrinotorMobileServices.OnRefreshProductsListListener;

public class NMSProductWatcher {
    private static final NMSWatcher<OnRefreshProductsListListener, Executor> productWatcher = new NMSWatcher<OnRefreshProductsListListener, Executor>();

    public static void addListener(OnRefreshProductsListListener l) {
        productWatcher.addListener(l);
    }

    public static void removeListener(OnRefreshProductsListListener l) {
        productWatcher.removeListener(l);
    }
}
