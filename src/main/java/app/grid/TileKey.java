/*
 * Immutable key built from a RawTileRecord that precomputes its hash and the tile range its extent
 * covers at its zoom; equality and hash use only seedX, seedY and zoom.
 */
package app.grid;

import util.TileMath;

public final class TileKey
{
  public TileKey(RawTileRecord raw)
  {
    this.seedX = raw.indexY;
    this.index = raw.indexX;
    this.seedY = raw.seed;
    this.zoom = raw.zoom;
    this.tag = raw.tagByte;
    this.kind = raw.kindByte;
    int initial = 217;
    // The hash folds each long's high and low halves, e.g. seedX 0, seedY 0, zoom 5 gives
    // 217*31=6727, then 6727*31=208537, plus 5 = 208542.
    int seedXHash = (int)(this.seedX ^ this.seedX >>> 32);
    int partial = (seedXHash + initial) * 31;
    int seedYHash = (int)(this.seedY ^ this.seedY >>> 32);
    int combined = (partial + seedYHash) * 31;
    int result = combined + this.zoom;
    this.hash = result;
    // maxTileY is taken from minLatitude and minY from maxLatitude, so each span counts whole
    // tiles inclusively, e.g. minX 3 and maxTileX 5 give spanX 3.
    long maxTileY = TileMath.toTileY(raw.extent.minLatitude, this.zoom);
    long maxTileX = TileMath.toTileX(raw.extent.maxLongitude, this.zoom);
    this.minX = TileMath.toTileX(raw.extent.minLongitude, this.zoom);
    this.minY = TileMath.toTileY(raw.extent.maxLatitude, this.zoom);
    this.spanX = (maxTileX - this.minX + 1L);
    this.spanY = (maxTileY - this.minY + 1L);
    this.area = (this.spanX * this.spanY);
    // For example, area 6 and index 2 give a cellId of 6*5+2 = 32.
    this.cellId = (this.area * 5L + this.index);
  }

  @Override
  public final boolean equals(Object other)
  {
    if (this == other)
      return true;
    if (!(other instanceof TileKey))
      return false;
    TileKey key = (TileKey)other;
    // Only the fields mixed into hash are compared, so equal keys always have equal hash codes.
    if (this.seedX != key.seedX)
      return false;
    if (this.seedY != key.seedY)
      return false;
    if (this.zoom != key.zoom)
      return false;
    return true;
  }

  @Override
  public final int hashCode()
  {
    return this.hash;
  }

  public final long area;
  public final byte kind;
  public final long cellId;
  public final int hash;
  public final long index;
  public final long minX;
  public final long minY;
  public final long seedX;
  public final long seedY;
  public final long spanX;
  public final long spanY;
  public final byte tag;
  public final byte zoom;
}
