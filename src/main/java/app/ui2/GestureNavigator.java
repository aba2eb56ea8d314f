/*
 * Turns fling gestures into navigation for one of two display fragments, chosen by mode.
 * Horizontal flings step the host activity's tab, and vertical flings swap which of two views is
 * shown. Every other gesture callback does nothing and returns false, except onDown. The state it
 * changes lives in static fields of GoToFragment and GotoSailingFragment, so those must be set up
 * before a fling arrives.
 */
package app.ui2;

import android.view.MotionEvent;
import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.GoToFragment;

public final class GestureNavigator implements android.view.GestureDetector.OnGestureListener, android.view.GestureDetector.OnDoubleTapListener {

    // 0: swipes on GoToFragment, 1: swipes on GotoSailingFragment
    public int mode;

    public GestureNavigator() {
        this(0);
    }

    public GestureNavigator(int mode) {
    	this.mode = mode;
	}

    /**
     * The owner argument is not kept; this constructor only selects mode 1.
     */
    public GestureNavigator(Object owner) {
        this(1);
    }

	@Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    /**
     * Returning true marks the down event as handled, which lets the caller keep feeding in the
     * rest of the gesture, including the fling.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
        switch (mode) {
            case 0:
                // A fling whose vertical travel exceeds 160 pixels is ignored, so a vertical swipe
                // counts only between 60 and 160 pixels of travel. Example: start (100,300) and
                // end (220,330) with the faster velocity horizontal is 30 down and 120 right, so
                // the tab steps forward by one.
                if (!(Math.abs(motionEvent.getY() - motionEvent2.getY()) > 160.0f)) {
                    // Horizontal branches need more than 60 pixels of travel and a horizontal
                    // velocity larger than the vertical one; f and f2 are the x and y velocities.
                    if (motionEvent2.getX() - motionEvent.getX() > 60.0f && Math.abs(f) > Math.abs(f2)) {
                        ((AFTrack) GoToFragment.hostActivity).stepTab(1);
                    } else if (motionEvent.getX() - motionEvent2.getX() > 60.0f && Math.abs(f) > Math.abs(f2)) {
                        ((AFTrack) GoToFragment.hostActivity).stepTab(-1);
                    } else if (motionEvent.getY() - motionEvent2.getY() > 60.0f && Math.abs(f2) > Math.abs(f)) {
                        // Swipes up and down do the same thing: they toggle between the primary
                        // and secondary panel and record the primary's visibility in
                        // primaryVisible.
                        if (GoToFragment.primaryPanel.getVisibility() == View.GONE) {
                            GoToFragment.primaryPanel.setVisibility(View.VISIBLE);
                            GoToFragment.primaryVisible = true;
                            GoToFragment.secondaryPanel.setVisibility(View.GONE);
                        } else {
                            GoToFragment.primaryPanel.setVisibility(View.GONE);
                            GoToFragment.primaryVisible = false;
                            GoToFragment.secondaryPanel.setVisibility(View.VISIBLE);
                        }
                    } else if (motionEvent2.getY() - motionEvent.getY() > 60.0f && Math.abs(f2) > Math.abs(f)) {
                        if (GoToFragment.primaryPanel.getVisibility() == View.GONE) {
                            GoToFragment.primaryPanel.setVisibility(View.VISIBLE);
                            GoToFragment.primaryVisible = true;
                            GoToFragment.secondaryPanel.setVisibility(View.GONE);
                        } else {
                            GoToFragment.primaryPanel.setVisibility(View.GONE);
                            GoToFragment.primaryVisible = false;
                            GoToFragment.secondaryPanel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Returning false tells the detector the fling was not consumed; any
                        // recognised swipe instead reaches the return true below.
                        return false;
                    }
                    return true;
                }
                return false;
            default:
                // Mode 1 uses the same thresholds but toggles compassView against cdiView.
                if (!(Math.abs(motionEvent.getY() - motionEvent2.getY()) > 160.0f)) {
                    if (motionEvent2.getX() - motionEvent.getX() > 60.0f && Math.abs(f) > Math.abs(f2)) {
                        ((AFTrack) GotoSailingFragment.hostActivity).stepTab(1);
                    } else if (motionEvent.getX() - motionEvent2.getX() > 60.0f && Math.abs(f) > Math.abs(f2)) {
                        ((AFTrack) GotoSailingFragment.hostActivity).stepTab(-1);
                    } else if (motionEvent.getY() - motionEvent2.getY() > 60.0f && Math.abs(f2) > Math.abs(f)) {
                        if (GotoSailingFragment.compassView.getVisibility() == View.GONE) {
                            GotoSailingFragment.compassView.setVisibility(View.VISIBLE);
                            GotoSailingFragment.cdiView.setVisibility(View.GONE);
                        } else {
                            GotoSailingFragment.compassView.setVisibility(View.GONE);
                            GotoSailingFragment.cdiView.setVisibility(View.VISIBLE);
                        }
                        // showCompass mirrors whether the compass view ends up visible.
                        GotoSailingFragment.showCompass = GotoSailingFragment.compassView.getVisibility() == View.VISIBLE;
                    } else if (motionEvent2.getY() - motionEvent.getY() > 60.0f && Math.abs(f2) > Math.abs(f)) {
                        if (GotoSailingFragment.compassView.getVisibility() == View.GONE) {
                            GotoSailingFragment.compassView.setVisibility(View.VISIBLE);
                            GotoSailingFragment.cdiView.setVisibility(View.GONE);
                        } else {
                            GotoSailingFragment.compassView.setVisibility(View.GONE);
                            GotoSailingFragment.cdiView.setVisibility(View.VISIBLE);
                        }
                        GotoSailingFragment.showCompass = GotoSailingFragment.compassView.getVisibility() == View.VISIBLE;
                    } else {
                        return false;
                    }
                    return true;
                }
                return false;
        }
	}

}
