/*
 * Identifies a cached raster tile by column, row and zoom; equals and hashCode compare all three,
 * so it can key a Hashtable.
 */
package app.tiles3;

/** Key of a cached raster tile: column, row and zoom. */
public final class TileKey {
  public int x;
  public int y;
  public int zoom;

  public TileKey() {
  }

  public TileKey(int x, int y, int zoom) {
    this.x = x;
    this.y = y;
    this.zoom = zoom;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof TileKey)) {
      return false;
    }
    TileKey key = (TileKey) other;
    return key.x == x && key.y == y && key.zoom == zoom;
  }

  @Override
  public int hashCode() {
    // Example: x 2, y 3, zoom 0 gives (62 + 3) * 31 + 0 = 2015.
    return (x * 31 + y) * 31 + zoom;
  }
}
