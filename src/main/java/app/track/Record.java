/*
 * Plain holder for a named, described, typed, timestamped row.
 */
package app.track;

public final class Record {
    public String description;
    public String name;
    public long rowId = -1;
    public int type;
    public long time;
}
