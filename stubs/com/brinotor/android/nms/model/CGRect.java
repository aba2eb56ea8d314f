// Stand-in for the chart SDK's CGRect (com.brinotor.android.nms.model), outside code that is not available:
// a rectangle given by its lower left and upper right corners.
package com.brinotor.android.nms.model;

public class CGRect {
    private final NavGeoPoint lowerLeft;
    private final NavGeoPoint upperRight;

    public CGRect(NavGeoPoint lowerLeft, NavGeoPoint upperRight) {
        this.lowerLeft = lowerLeft;
        this.upperRight = upperRight;
    }

    public int getLlx() {
        return lowerLeft.getX();
    }

    public int getLly() {
        return lowerLeft.getY();
    }

    public int getUrx() {
        return upperRight.getX();
    }

    public int getUry() {
        return upperRight.getY();
    }
}
