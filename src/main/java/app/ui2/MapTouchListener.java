/*
 * Touch handling for the route screen's views. Mode 0 passes every event to the gesture detector.
 * Modes 1 and 2 serve the top and bottom big views: they ignore touches while
 * MapFragmentBase.lockComplete is set, treat a release more than 800 ms after the press as a long
 * press that opens the selection dialog for slot 0 or 1, return false on cancel, and otherwise
 * defer to the detector.
 */
package app.ui2;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import de.dortetia.aftrack.display.MapFragmentBase;

public final class MapTouchListener implements View.OnTouchListener {
    public final int mode;
    public final RouteFragment owner;
    public final GestureDetector detector;

    public MapTouchListener(RouteFragment owner, GestureDetector detector, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.detector = detector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (mode) {
            case 0 -> {
                return detector.onTouchEvent(event);
            }
            case 1 -> {
                // Returning false while locked leaves the event unconsumed.
                if (MapFragmentBase.lockComplete) {
                    return false;
                }
                // Example: down at 1000 ms, up at 1900 ms gives 900 > 800 and opens the dialog; up
                // at 1700 ms gives 700 and goes to the detector.
                long holdTime = event.getEventTime() - event.getDownTime();
                if (event.getAction() == MotionEvent.ACTION_UP && holdTime > 800L) {
                    // Values of 500 and above were stored with the +500 offset by
                    // PreferenceChoiceClickListener, so the dialog reopens on the matching list.
                    owner.showSelectionDialog(0, RouteFragment.topSelection >= 500);
                    return true;
                }
                // A cancelled gesture is not forwarded to the detector.
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    return false;
                }
                return detector.onTouchEvent(event);
            }
            default -> {
                if (MapFragmentBase.lockComplete) {
                    return false;
                }
                long holdTime = event.getEventTime() - event.getDownTime();
                if (event.getAction() == MotionEvent.ACTION_UP && holdTime > 800L) {
                    owner.showSelectionDialog(1, RouteFragment.bottomSelection >= 500);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    return false;
                }
                return detector.onTouchEvent(event);
            }
        }
    }
}
