package app.map5;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base of the tool overlays (route, area, waypoint, download, calibration, search ...). The map
 * view holds one of them as its tool overlay: it paints it through draw(c, mapView), which hands
 * over to drawOverlay, and gives it the touches first through onTouchEvent, which hands over to
 * handleTouch.
 */
public abstract class OverlayBase extends app.overlay2.OverlayBase {

    public OverlayBase(Activity activity) {
        super(activity);
    }

    /**
     * Paints the overlay onto the canvas of the given view.
     */
    public abstract void drawOverlay(Canvas canvas, View view);

    /**
     * Switches the overlay's working mode (each overlay gives its own meaning to the value).
     */
    public abstract void setMode(int mode);

    @Override
    public void draw(Canvas c, View mapView) {
        drawOverlay(c, mapView);
    }

    /**
     * The tool overlays keep no zoom start index; a new index only asks for a repaint.
     */
    @Override
    public void setStartIndex(int index) {
        postInvalidate();
    }

    /**
     * Overlays with settings of their own reload them here; the base has none.
     */
    @Override
    public void getPrefs() {
    }

    /**
     * Ends the overlay's work when it is closed (timers, dialogs, flags); the base holds none.
     */
    public void reset5() {
    }

    /**
     * @return true if the overlay used the touch, then the map does not move
     */
    public boolean handleTouch(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }
}
