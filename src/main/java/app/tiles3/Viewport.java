/*
 * Plain holder of a view's pixel size, scale factor and center position; scale starts at 1.
 */
package app.tiles3;

public final class Viewport {
  public int width;
  public int height;
  public double scale = 1;
  public double centerX;
  public double centerY;
}
