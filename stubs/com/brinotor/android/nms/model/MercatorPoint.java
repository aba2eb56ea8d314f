// Stand-in for the chart SDK's MercatorPoint (com.brinotor.android.nms.model), outside code that is not
// available: a point in spherical Mercator metres (x east, y north).
package com.brinotor.android.nms.model;

import android.graphics.Point;

import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.NMSMapView;

public class MercatorPoint {
    public static final double EARTH_RADIUS = 6378137.0;

    public int x;
    public int y;

    public MercatorPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Converts a screen pixel of the current map view to Mercator metres; returns null when no map view is
     * current, because only the view knows where a pixel lies.
     */
    public static MercatorPoint fromPXToMM(int px, int py) {
        NMSMapView view = BrinotorMobileServices.getCurrentView();
        if (view == null) {
            return null;
        }
        NMSLocationCoordinate2D c = view.coordinateForPoint(new Point(px, py));
        double lat = Math.toRadians(c.getLatitude());
        return new MercatorPoint((int) Math.round(EARTH_RADIUS * Math.toRadians(c.getLongitude())),
                (int) Math.round(EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + lat / 2))));
    }
}
