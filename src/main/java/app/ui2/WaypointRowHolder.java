/*
 * Holds one list row's views, all public and set from outside: a checkable title, two row layouts
 * and six image buttons.
 */
package app.ui2;

import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class WaypointRowHolder {

    public CheckedTextView titleView;

    public LinearLayout entryRow;

    public LinearLayout editRow;

    public ImageView favoriteButton;

    public ImageView showInfoButton;

    public ImageView showMapButton;

    public ImageView showEditButton;

    public ImageView showCalibrateButton;

    public ImageView showDeleteButton;
}
