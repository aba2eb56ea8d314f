/*
 * Mutable draft of a record holding header flags, extent and tag arrays; a RecordHeader is built
 * from it.
 */
package app.grid;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Tag;

public final class RecordDraft
{
  public RecordDraft()
  {
  }

  public HeaderFlags header;
  public BoundingBox extent;
  public Tag[] records;
  public Tag[] extras;
}
