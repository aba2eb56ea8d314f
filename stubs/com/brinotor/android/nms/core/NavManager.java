// Stand-in for the chart SDK's NavManager (com.brinotor.android.nms.core), outside code that is not available:
// turns spherical Mercator metres (x east, y north) back into latitude and longitude.
package com.brinotor.android.nms.core;

import android.graphics.Point;

import com.brinotor.android.nms.model.MercatorPoint;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public final class NavManager {
    private NavManager() {
    }

    public static NMSLocationCoordinate2D mMtoLatLong(Point mm) {
        double longitude = Math.toDegrees(mm.x / MercatorPoint.EARTH_RADIUS);
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp(mm.y / MercatorPoint.EARTH_RADIUS)) - Math.PI / 2);
        return new NMSLocationCoordinate2D(latitude, longitude);
    }
}
