/*
 * Plain holder for one row's title TextView and icon ImageView.
 */
package app.map5;

import android.widget.ImageView;
import android.widget.TextView;

public final class RowViewHolder
{
    public TextView titleView;
    public ImageView iconView;

    public RowViewHolder()
    {
    }
}
