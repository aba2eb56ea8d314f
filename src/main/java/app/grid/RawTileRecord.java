package app.grid;

import geo.GeoExtent;

/**
 * Plain holder read by the TileKey constructor. extent must be set before that constructor runs.
 */
public final class RawTileRecord
{
  public RawTileRecord()
  {
  }

  public GeoExtent extent;
  public long indexX;
  public long indexY;
  public long seed;
  public byte zoom;
  public byte kindByte;
  public byte tagByte;
}
