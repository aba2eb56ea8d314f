/*
 * Two-coordinate point built only through the CGPointMake factories; the int overload widens both
 * values to float, so every point stores and returns float coordinates.
 */
package com.brinotor.android.nms.model;

public class CGPoint {
    private float x;
    private float y;

    private CGPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static CGPoint CGPointMake(float x, float y) {
        return new CGPoint(x, y);
    }
    
    private CGPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static CGPoint CGPointMake(int x, int y) {
        return new CGPoint(x, y);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
