/*
 * Touch listener with two modes. Mode 0 drags a snack down, moving its root by four times the
 * finger's downward travel on each move. Once the snack's top comes within 100 px of the screen
 * bottom, it cancels the timed dismiss, plays the hide animation and empties the pending queue.
 * Mode 0 consumes every event and saves its y in the container's touchStartY. Any other mode
 * forwards the event to the GestureDetector held in target.
 */
package de.dortetia.aftrack.display.views;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;

public final class SnackTouchListener implements View.OnTouchListener {

	public final View view;
	public final int mode;
	public final Object target;

	public SnackTouchListener(View view, int mode, Object target) {
		this.mode=mode;
		this.view = view;
		this.target=target;
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed= false;
		switch (mode) {
		//	target is the snack view holder, view is the container
		case 0:	
			float eventY = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				final int [] location = new int [2];
				((SnackViewHolder)target).root.getLocationInWindow(location);
				// touchStartY holds the previous event's y, so this is the step since the last
				// event; for example, 100 then 110 gives 10, and the root moves 40 px.
				float diffY = eventY - ((SnackContainer)view).touchStartY;
				if (diffY > 0) { //  only scroll down
					final int  newY= Math.round( diffY * 4 ); //exaggerate the move
					((SnackViewHolder)target).root.offsetTopAndBottom(newY);
					SnackContainer container =(SnackContainer)view;
					Resources r = container.getResources();
					DisplayMetrics metrics = r.getDisplayMetrics();
					final int screenHeight = metrics.heightPixels ;
					// location was read before this move's offset; with a 1920 px screen and a top
					// at 1850, 1920 − 1850 − 100 = −30, so the snack is dismissed.
					final int deltaPx = screenHeight - location[1] -100;
					if (  deltaPx  <= 0) {	//	dismiss threshold
						container.removeCallbacks(container.dismissRunnable);
						container.startAnimation(container.hideAnimation);
						// With the queue emptied, SnackAnimationListener finds nothing to show and
						// hides the container when the animation ends.
						LinkedList<SnackViewHolder> queue = container.pendingQueue;
						if (! queue.isEmpty())
							queue.clear();
					}
				}

				break;
			}
			((SnackContainer)view).touchStartY = eventY;
			consumed = true;
			break;
		case 1: 
		default:
			//	target is a gesture detector
			consumed = ((GestureDetector)target).onTouchEvent(event);
			break;
		}	
		return consumed;
	}
}
