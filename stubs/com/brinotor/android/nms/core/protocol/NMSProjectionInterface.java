// Stand-in for the chart SDK's protocol interface of the same name (com.brinotor.android.nms.core.protocol),
// outside code that is not available; written from the core/ntv class that implements it.
package com.brinotor.android.nms.core.protocol;

import android.graphics.Point;

import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public interface NMSProjectionInterface {
    Point toScreenLocation(NMSLocationCoordinate2D location);

    NMSLocationCoordinate2D fromScreenLocation(Point point);
}
