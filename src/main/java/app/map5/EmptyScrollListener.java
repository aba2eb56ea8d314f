/*
 * Provides an AbsListView.OnScrollListener whose callbacks do nothing, for lists that need a
 * listener attached.
 */
package app.map5;

import android.widget.AbsListView;

/* Scroll listener that ignores all events */
public final class EmptyScrollListener implements AbsListView.OnScrollListener
{
	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount)
	{
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}
}
