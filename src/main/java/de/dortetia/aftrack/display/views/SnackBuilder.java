/*
 * Turns message and duration into a LabelStyle, pairs it with the inflater's snack view in a
 * holder and appends it to the container's pending queue. Only a snack that lands in an empty
 * queue is shown at once. Later ones wait until SnackAnimationListener shows them one by one as
 * each hide animation ends. Set message and duration before calling show.
 */
package de.dortetia.aftrack.display.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;

import de.dortetia.aftrack.lite.R;

import java.util.LinkedList;

public final class SnackBuilder
{
	public final SnackInflater snackInflater;

	public String message;
	public int duration;
	public final Context context;

	/**
	 *  Queues a snack with the current message and duration and shows it
	 *  right away when it is the only one waiting.
	 */
	public final void show()
	{
		// The text color is fixed white, and the background comes from the sb__snack_bkgnd color
		// list.
		LabelStyle labelStyle = new LabelStyle(message, duration,
				ColorStateList.valueOf(0xFFFFFFFF),
				context
				.getResources()
				.getColorStateList(R.color.sb__snack_bkgnd)
		);

		SnackContainer container = snackInflater.container;
		View view = snackInflater.view;
		// A view may have only one parent, so it is detached from any other parent before the
		// container can add it.
		if (view.getParent() != null && view.getParent() != container) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		SnackViewHolder holder = new SnackViewHolder(labelStyle, view);
		LinkedList<SnackViewHolder> queue = container.pendingQueue;
		queue.offer(holder);
		if (queue.size() == 1) {
			container.showSnack(holder);
		}
	}

	public SnackBuilder(Activity activity)
	{
		// The application context is kept for resource lookups, so the builder does not hold the
		// activity for that.
		context = activity.getApplicationContext();
		snackInflater = new SnackInflater(activity);
	}
}
