/*
 * Immutable pair of a chart file label and its order number, with the content URI for chart files.
 */
package app.track;

import android.net.Uri;

public final class ChartFileRef {

    public static final Uri chartFilesUri = Uri.parse("content://org.example.trackapp.lite/nvchartfiles");
    public final String label;
    public final int order;

    public ChartFileRef(String path, int sequence) {
        this.label = path;
        this.order = sequence;
    }
}
