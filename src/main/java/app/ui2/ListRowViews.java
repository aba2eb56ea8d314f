/*
 * Plain view holder for one list row, with public fields for a checked text, five image buttons
 * and two layouts; it has no behavior, and callers fill and read the fields.
 */
package app.ui2;

import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Holds references to the views of one list row.
 */
public final class ListRowViews {
    public CheckedTextView textView;
    public ImageView firstButton;
    public ImageView secondButton;
    public ImageView thirdButton;
    public ImageView fourthButton;
    public ImageView fifthButton;
    public LinearLayout firstLayout;
    public LinearLayout secondLayout;
}
