/*
 * Backs a grid of colour swatches drawn from a RouteChoice, with one cell per entry of its colors
 * array and a border drawable marking the cell at selectedIndex. Each cell gets a
 * DescriptionEditListener for its position, which handles the tap.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import btools.router.RouteChoice;
import de.dortetia.aftrack.lite.R;

public final class ColorGridAdapter extends BaseAdapter {
    public final RouteChoice model;
    public final Context context;
    public final Drawable borderDrawable;

    public ColorGridAdapter(RouteChoice routeChoice, Activity activity) {
        this.model = routeChoice;
        this.context = activity;
        borderDrawable = activity.getResources().getDrawable(R.drawable.my_border_trans);
    }

    @Override
    public final int getCount() {
        // colors must hold an Integer[]; any other array type throws ClassCastException here and
        // in getView.
        return ((Integer[]) model.colors).length;
    }

    @Override
    public final Object getItem(int position) {
        // Cells carry no item objects and no stable ids, so callers work by position.
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    /**
     * Getting grid view
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(this.context);

            // The size is in raw pixels, not dp, so swatches look smaller on denser screens.
            int width = 80;
            int height = 80;

            imageView.setLayoutParams(new AbsListView.LayoutParams(width, height));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(4, 4, 4, 4);
            imageView.setClickable(true);
        } else {
            imageView = (ImageView) convertView;
        }
        // grid click action
        imageView.setOnClickListener(new DescriptionEditListener(this, position));
        imageView.setImageDrawable(position == model.selectedIndex ? borderDrawable : null);
        imageView.setBackgroundColor(((Integer[]) model.colors)[position]);

        return imageView;
    }
}
