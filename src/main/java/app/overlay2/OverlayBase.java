package app.overlay2;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

import app.ui2.BrinotorMapFragment;

/**
 * Overlays are Views. The map draws them through draw(c, mapView). Their own onDraw paints them
 * only when the map fragment is a BrinotorMapFragment.
 */
public abstract class OverlayBase extends View {
    public final Context context;

    public OverlayBase(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * draw the overlay to given canvas.
     * @param c canvas
     * @param mapView view the overlay is drawn for
     */
    public abstract void draw(Canvas c, View mapView);

    public abstract void release();

    public void reset() {}

    /**
     * @param event motion event object
     * @return true if event is consumed by this overlay
     */
    public boolean onTapEvent(MotionEvent event, MapFragmentBase mapFragment) {
        return false;
    }

    /**
     * @param event motion event object
     * @return true if event is consumed by this overlay
     */
    public boolean onTouchDown(MotionEvent event) {
        return false;
    }

    /**
     * Passes the base zoom level to the overlay.
     */
    public abstract void setStartIndex(int index);

    /**
     * Reloads this overlay's settings from the shared preferences.
     */
    public abstract void getPrefs();

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (AFTrack.mapFragment instanceof BrinotorMapFragment)
            draw(canvas, this);
    }

    @Override
    public void setRotation(float degrees) {
        super.setRotation(degrees);
    }
    
}
