// Stand-in for the chart SDK's DeviceLimitJsInterface
// (com.brinotor.android.nms.features.authentication.devicelimit), outside code that is not available.
package com.brinotor.android.nms.features.authentication.devicelimit;

public interface DeviceLimitJsInterface {
    void onLogout();

    void onError();

    void onDeviceListUpdated();
}
