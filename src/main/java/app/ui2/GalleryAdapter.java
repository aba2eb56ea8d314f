/*
 * Shows a BitmapCache, used as a map from string keys to bitmaps, as gallery thumbnails. The key
 * set is copied once into an array that fixes which key each position shows. Each view puts that
 * key's bitmap into a 50 by 50 image inside a layout with 2-pixel padding, and only the selected
 * position gets a background color.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.log.BitmapCache;
import de.dortetia.aftrack.AFTrack;

import java.util.HashMap;

public final class GalleryAdapter extends BaseAdapter {
    /**
     * Copied at construction, so each index keeps its key even if the cache is changed later.
     */
    public final String[] keys;
    /**
     * Position drawn with the highlight background; starts at the first item.
     */
    public int selectedPosition = 0;
    public final HashMap bitmaps;

    public GalleryAdapter(BitmapCache cache) {
        this.bitmaps = cache;
        this.keys = (String[]) cache.keySet().toArray(new String[cache.size()]);
    }

    public final int getCount() {
        return this.bitmaps.size();
    }

    public final Object getItem(int i) {
        return this.keys[i];
    }

    public final long getItemId(int i) {
        return (long) i;
    }

    /**
     * A new view is built only when no old view is passed in. The highlight is decided only at
     * that moment, so a reused view keeps whatever look it had.
     */
    public final View getView(int i, View view, ViewGroup viewGroup) {
        if (view != null) {
            return (ImageView) view;
        }
        ImageView imageView = new ImageView(AFTrack.getAppContext());
        String[] strArr = this.keys;
        String str = strArr[i];
        imageView.setImageBitmap((Bitmap) this.bitmaps.get(str));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new Gallery.LayoutParams(50, 50));
        RelativeLayout relativeLayout = new RelativeLayout(AFTrack.getAppContext());
        relativeLayout.setPadding(2, 2, 2, 2);
        if (this.selectedPosition == i) {
            relativeLayout.setBackgroundColor(-7829368);
        }
        relativeLayout.addView(imageView);
        return relativeLayout;
    }
}
