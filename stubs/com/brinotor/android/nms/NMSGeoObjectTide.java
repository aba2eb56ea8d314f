// Stand-in for the chart SDK's NMSGeoObjectTide (com.brinotor.android.nms), outside code that is not available.
package com.brinotor.android.nms;

public class NMSGeoObjectTide extends NMSGeoObject {
}
