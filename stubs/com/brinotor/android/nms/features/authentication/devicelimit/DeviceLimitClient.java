// Stand-in for the chart SDK's DeviceLimitClient (com.brinotor.android.nms.features.authentication.devicelimit),
// outside code that is not available: the web client of the device limit page, with the default behaviour.
package com.brinotor.android.nms.features.authentication.devicelimit;

import android.webkit.WebViewClient;

public class DeviceLimitClient extends WebViewClient {
}
