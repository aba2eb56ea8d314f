package app.grid;

import geo.ChartRecord;
import geo.GeoExtent;
import geo.Point2;

/**
 * Immutable view of a RecordDraft. The array fields share the draft's arrays.
 */
public final class RecordHeader
{
  /**
   * draft.header must be non-null, since it is read before anything else.
   */
  public RecordHeader(RecordDraft draft)
  {
    HeaderFlags header = draft.header;
    String name = header.name;
    this.hasBounds = header.hasBounds;
    this.description = header.description;
    this.extent = draft.extent;
    this.records = draft.records;
    this.projection = header.projection;
    this.scale = header.scale;
    this.extras = draft.extras;
  }

  public final String description;
  public final GeoExtent extent;
  public final boolean hasBounds;
  public final Point2 projection;
  public final Byte scale;
  public final ChartRecord[] records;
  public final ChartRecord[] extras;
}
