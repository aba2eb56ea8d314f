// Stand-in for the chart SDK's NMSInitializationListener (com.brinotor.android.nms), outside code that is not
// available.
package com.brinotor.android.nms;

import com.brinotor.android.nms.core.NMSError;

public interface NMSInitializationListener {
    void onSuccess();

    void onError(NMSError error);
}
