// Stand-in for the chart SDK's protocol interface of the same name (com.brinotor.android.nms.core.protocol),
// outside code that is not available; written from the core/ntv class that implements it.
package com.brinotor.android.nms.core.protocol;

import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public interface NMSCameraPositionInterface {
    float zoomAtCoordinate(NMSLocationCoordinate2D location, double bearing, float zoom);
}
