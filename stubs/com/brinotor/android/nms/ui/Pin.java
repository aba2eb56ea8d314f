// Stand-in for the chart SDK's Pin (com.brinotor.android.nms.ui), outside code that is not available: one corner
// handle of the download area, with the indices of the pins that share its x and its y.
package com.brinotor.android.nms.ui;

public class Pin {
    private int x;
    private int y;
    private final String name;
    private final int neighbourX;
    private final int neighbourY;
    private boolean enabled;

    public Pin(int x, int y, String name, int neighbourX, int neighbourY) {
        this.x = x;
        this.y = y;
        this.name = name;
        this.neighbourX = neighbourX;
        this.neighbourY = neighbourY;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setXY(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public String getName() {
        return name;
    }

    public int getNeighbourX() {
        return neighbourX;
    }

    public int getNeighbourY() {
        return neighbourY;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
