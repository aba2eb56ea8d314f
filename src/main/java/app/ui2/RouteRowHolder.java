package app.ui2;

import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Keeps the views of one route row (list_row_2_route), looked up once per row view.
 */
public final class RouteRowHolder {
    public CheckedTextView checkedText;
    public LinearLayout entryRow;
    public LinearLayout editRow;
    public ImageView runButton;
    public ImageView mapButton;
    public ImageView editButton;
    public ImageView profileButton;
    public ImageView exportButton;
    public ImageView deleteButton;
    public ImageView moreButton;
}
