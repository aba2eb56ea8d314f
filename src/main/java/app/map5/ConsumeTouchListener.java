package app.map5;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that does not consume touch events.
 */
public final class ConsumeTouchListener implements View.OnTouchListener {
    @Override

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        }
        // Returning false lets the view and its parents still handle every event.
        return false;
    }

}
