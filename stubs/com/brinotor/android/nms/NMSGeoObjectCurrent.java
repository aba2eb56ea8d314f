// Stand-in for the chart SDK's NMSGeoObjectCurrent (com.brinotor.android.nms), outside code that is not available.
package com.brinotor.android.nms;

public class NMSGeoObjectCurrent extends NMSGeoObject {
}
