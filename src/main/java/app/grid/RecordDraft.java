package app.grid;

import geo.ChartRecord;
import geo.GeoExtent;

/**
 * Mutable holder that is filled field by field and then handed to RecordHeader.
 */
public final class RecordDraft
{
  public RecordDraft()
  {
  }

  public HeaderFlags header;
  public GeoExtent extent;
  public ChartRecord[] records;
  public ChartRecord[] extras;
}
