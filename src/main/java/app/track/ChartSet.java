/*
 * Mutable record of a chart set's name, description, count, flags and timestamp, with the content
 * URI for chart sets.
 */
package app.track;

import android.net.Uri;

public final class ChartSet {

    public static final Uri chartSetsUri = Uri.parse("content://org.example.trackapp.lite/nvchartsets");
    public int count, flags;
    public long timestamp, rowId;
    public String name, description;

    public ChartSet(final String name, final int count, final long timestamp,
                    final String description, final int flags) {
        // Both constructors start rowId at -1 rather than 0 until a row id is assigned.
        this.rowId= -1l;
        this.name= name;
        this.count= count;
        this.timestamp= timestamp;
        this.description= description;
        this.flags= flags;
    }

    public ChartSet() {
        this.rowId= -1l;
    }

}
