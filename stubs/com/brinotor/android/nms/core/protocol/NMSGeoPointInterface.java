// Stand-in for the chart SDK's protocol interface of the same name (com.brinotor.android.nms.core.protocol),
// outside code that is not available; written from the core/ntv class that implements it.
package com.brinotor.android.nms.core.protocol;

public interface NMSGeoPointInterface {
    float getX();

    float getY();

    boolean setCoords(float fx, float fy);

    float distanceMultiFactor();

    void initNavGeoPoint(float fx, float fy);
}
