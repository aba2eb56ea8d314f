// Stand-in for the chart SDK's NMSGeoObjectStandard (com.brinotor.android.nms), outside code that is not available.
package com.brinotor.android.nms;

public class NMSGeoObjectStandard extends NMSGeoObject {
}
