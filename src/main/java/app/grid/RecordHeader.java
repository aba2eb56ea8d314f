/*
 * Immutable snapshot built from a RecordDraft: it takes the draft's extent and tag arrays and the
 * header's bounds flag, description, projection and scale.
 */
package app.grid;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;

public final class RecordHeader
{
  public RecordHeader(RecordDraft draft)
  {
    HeaderFlags header = draft.header;
    String name = header.name;
    this.hasBounds = header.hasBounds;
    this.description = header.description;
    this.extent = draft.extent;
    // The arrays are shared by reference with the draft, so later changes to their elements show
    // through here.
    this.records = draft.records;
    this.projection = header.projection;
    this.scale = header.scale;
    this.extras = draft.extras;
  }

  public final String description;
  public final BoundingBox extent;
  public final boolean hasBounds;
  public final LatLong projection;
  public final Byte scale;
  public final Tag[] records;
  public final Tag[] extras;
}
