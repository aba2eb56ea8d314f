// Stand-in for the chart SDK's NavGeoPoint (com.brinotor.android.nms.model), outside code that is not available:
// an integer point (screen pixels or Mercator metres, as the caller gives it).
package com.brinotor.android.nms.model;

public class NavGeoPoint {
    private final int x;
    private final int y;

    public NavGeoPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
