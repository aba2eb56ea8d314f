/*
 * Shows one photo out of a list inside the dialog_foto layout and centers the map on that photo's
 * position. The constructor inflates the layout and wires the buttons and gestures. The close and
 * delete buttons share PhotoActionListener, with codes 0 and 1. Touches on the gesture panel go to
 * PanelTouchListener, and gestureDetector wraps a PhotoGestureListener; both receive this view.
 * showPhoto stores the list and index in the fields and then loads the image file named by that
 * entry.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import app.overlay2.NamedLocation;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FotoView extends LinearLayout {
    public static final int DEFAULT_INDEX = 0;
    public int currentIndex;
    public final Context context;
    public GestureDetector gestureDetector;
    public ImageView photoView;
    /**
     * Raw list whose elements showPhoto casts to NamedLocation, using each name as a file path.
     */
    public List photos = new ArrayList();

    public FotoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        removeAllViews();
        // Inflated without a parent and then attached by addView, so this view is the only
        // container of the dialog content.
        View layoutInflater = inflate(context, R.layout.dialog_foto, null);
        photoView = (ImageView) layoutInflater.findViewById(R.id.foto);
        ((ImageView) layoutInflater.findViewById(R.id.close)).
                setOnClickListener(new PhotoActionListener(this, 0));
        ((ImageView) layoutInflater.findViewById(R.id.delete)).
                setOnClickListener(new PhotoActionListener(this, 1));
        addView(layoutInflater);
        gestureDetector = new GestureDetector(new PhotoGestureListener(this));
        ((LinearLayout)layoutInflater.findViewById(R.id.foto_gestures)).
                setOnTouchListener(new PanelTouchListener(this, 10));
        requestLayout();
        invalidate();
    }

    /**
     * The list and index are stored before anything can fail. An index out of range or a
     * non-NamedLocation element throws inside the try, and the exception is only printed. A file
     * that does not exist leaves the image and the map unchanged. If photoView is null, nothing
     * happens at all.
     */
    public final void showPhoto(List list, int index) {
        if (photoView != null) {
            photos = list;
            currentIndex = index;
            try {
                File file = new File(((NamedLocation)list.get(index)).name);
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    photoView.setImageBitmap(bitmap);
                    AFTrack.mapFragment.centerOn(((NamedLocation)list.get(index)).latitude, ((NamedLocation)list.get(index)).longitude);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
