/*
 * Turns horizontal flings into tab steps on the host activity, cast to AFTrack, and otherwise
 * reports fixed results. The no-argument constructor gives mode 0, and the Object constructor
 * gives mode 1, ignoring its argument. onDown returns true, so a caller forwarding that result
 * keeps receiving the rest of the gesture. onSingleTapUp reports a tap as consumed only in mode 0.
 */
package app.ui2;

import android.view.GestureDetector;
import android.view.MotionEvent;

import de.dortetia.aftrack.AFTrack;

/** Wischgesten-Listener: Modus 0 blättert über {@link RouteFragment}, sonst über {@link SatelliteFragment}. */
public final class GestureHandler implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Chooses which fragment's static activity receives the tab steps; it is set only by the
     * constructors here.
     */
    public int mode;

    public GestureHandler() {
        this(0);
    }

    public GestureHandler(Object owner) {
        this(1);
    }

    public GestureHandler(int m) {
        mode = m;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return true;
    }

    @Override public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }
    @Override public final boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        // FLING Eintraege
        float delta = 100;
        switch (mode) {
            case 0: {
                // A fling that drifts more than 100 px vertically is never a tab swipe. Otherwise
                // it needs over 60 px of horizontal travel and more horizontal than vertical
                // speed: from x=50 to x=120 at velocities 900 and 200, it steps one tab forward.
                if (Math.abs(event1.getY() - event2.getY()) > delta)
                    return false;
                // left to right swipe
                if (event2.getX() - event1.getX() > 60 && (Math.abs(velocityX) > Math.abs(velocityY))) {
                    ((AFTrack) RouteFragment.activity).stepTab(+1);
                    return true;
                }
                // right to left swipe
                else if (event1.getX() - event2.getX() > 60 && (Math.abs(velocityX) > Math.abs(velocityY))) {
                    ((AFTrack) RouteFragment.activity).stepTab(-1);
                    return true;
                }
                // A fling that is too short or too slow sideways breaks out and returns false.
                break;
            }
            // Runs the same test as mode 0, but steps through SatelliteFragment's host activity.
            default: {
                if (Math.abs(event1.getY() - event2.getY()) > delta)
                    return false;
                // left to right swipe
                if (event2.getX() - event1.getX() > 60 && (Math.abs(velocityX) > Math.abs(velocityY))) {
                    ((AFTrack) SatelliteFragment.hostActivity).stepTab(+1);
                    return true;
                }
                // right to left swipe
                else if (event1.getX() - event2.getX() > 60 && (Math.abs(velocityX) > Math.abs(velocityY))) {
                    ((AFTrack) SatelliteFragment.hostActivity).stepTab(-1);
                    return true;
                }
                break;
            }
        }
        return false;
    }
    @Override public final boolean onDoubleTap(MotionEvent e) {
        return false;
    }
    @Override public final boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }
    @Override public final void onLongPress(MotionEvent e)
    {
    }
    @Override public final void onShowPress(MotionEvent e)
    {
    }
    @Override public final boolean onSingleTapUp(MotionEvent e) {
        switch (mode) {
            case 0:
                return true;
            default:
                return false;
        }
    }
    @Override public final boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }
}
