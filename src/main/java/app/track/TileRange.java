/*
 * Holds a tile X and Y range given by minimum and maximum values, with a validity flag.
 */
package app.track;

public final class TileRange {
  public boolean valid;
  public int minX;
  public int maxX;
  public int minY;
  public int maxY;
}
