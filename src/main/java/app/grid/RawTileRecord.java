/*
 * Mutable holder of one tile entry's raw fields, which TileKey's constructor copies into immutable
 * key fields.
 */
package app.grid;

import org.mapsforge.core.model.BoundingBox;

public final class RawTileRecord
{
  public RawTileRecord()
  {
  }

  public BoundingBox extent;
  public long indexX;
  public long indexY;
  public long seed;
  public byte zoom;
  public byte kindByte;
  public byte tagByte;
}
