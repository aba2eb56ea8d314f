/*
 * Holds one row's text label and icon views; both are null until assigned.
 */
package app.ui2;

import android.widget.ImageView;
import android.widget.TextView;

public final class TextIconHolder {

    public TextView label;
    public ImageView icon;
}
