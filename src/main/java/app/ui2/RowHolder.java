/*
 * Plain holder of one list row's views, with no logic. All fields are public and null until
 * assigned. The fields above the waypoint group are the ones with area-prefixed names, and the
 * fields below it are the unprefixed ones.
 */
package app.ui2;

import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class RowHolder {

    public CheckedTextView checkedText;
    public ImageView areaMapButton;
    public ImageView areaEditButton;
    public ImageView areaExportButton;
    public ImageView areaDeleteButton;
    public LinearLayout areaEntry;
    public LinearLayout areaEditField;
    // Views of a waypoint row (WptListAdapter).
    public CheckedTextView text;
    public ImageView typeIcon;
    public LinearLayout entry;
    public LinearLayout editField;
    public ImageView mapButton;
    public ImageView editButton;
    public ImageView descButton;
    public ImageView gotoButton;
    public ImageView moreButton;
    public ImageView deleteButton;
}
