package app.overlay2;

import android.graphics.Point;

/**
 * One wind sample of a wind grid as the wind overlays draw it: position, speed, direction and the
 * screen point it was last projected to.
 */
public final class BoatMarker {
    public double latitude;
    public double longitude;
    public double speed;
    public float direction;
    public Point screenPoint;
}
