/*
 * Holds a geographic position with heading, altitude and screen pixel.
 */
package app.overlay2;

import android.graphics.Point;

public final class ScreenPosition {
  public double latitude;
  public double longitude;
  public float heading;
  public double altitude;

  public Point pixel;
}
