/*
 * Runs when a snack's hide animation ends. It clears the container, removes the finished snack
 * from the head of the shared pending queue, and then shows the next queued snack or hides the
 * container. The head of the queue is thus always the snack on screen; SnackBuilder.show checks
 * this before showing directly.
 */
package de.dortetia.aftrack.display.views;

import android.view.View;
import android.view.animation.Animation;

import java.util.LinkedList;

public final class SnackAnimationListener implements Animation.AnimationListener {

	public final SnackContainer container;

	public SnackAnimationListener (SnackContainer container ) {
		this.container=container;
		
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		container.removeAllViews();
		LinkedList<SnackViewHolder> queue = container.pendingQueue;
		if (! queue.isEmpty()) {
			// The head is the snack that just finished, so it is dropped before the next one is
			// peeked.
			queue.poll();
		}
		if (! queue.isEmpty()) {
			container.showSnack(queue.peek());  
		}
		else
			container.setVisibility(View.GONE); 	
		         
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	@Override
	public void onAnimationStart(Animation animation) {
	}



}
