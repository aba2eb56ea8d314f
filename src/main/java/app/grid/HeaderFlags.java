/*
 * Decodes a flags byte into six feature booleans, one for each bit from 0x80 down to 0x4; callers
 * fill in name, description, projection and scale afterwards.
 */
package app.grid;

import org.mapsforge.core.model.LatLong;

public final class HeaderFlags
{
  public HeaderFlags(byte flags)
  {
    // Example: flags 0xC4 sets hasBounds, hasDepth and hasRecords; the two lowest bits are not
    // read.
    this.hasBounds = ((flags & 0x80) != 0);
    this.hasDepth = ((flags & 0x40) != 0);
    this.hasSoundings = ((flags & 0x20) != 0);
    this.hasLights = ((flags & 0x10) != 0);
    this.hasText = ((flags & 0x8) != 0);
    this.hasRecords = ((flags & 0x4) != 0);
  }

  public final boolean hasBounds;
  public final boolean hasDepth;
  public final boolean hasLights;
  public final boolean hasRecords;
  public final boolean hasSoundings;
  public final boolean hasText;
  public String name;
  public String description;
  public LatLong projection;
  public Byte scale;
}
