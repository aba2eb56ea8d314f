/*
 * Deletes the segment at this row's position from the owning RouteOverlay on a long press, clears
 * the selection and refreshes the list; returning true consumes the press.
 */
package app.map5;

import android.view.View;

public final class LongClickHandler implements View.OnLongClickListener {
	public final RowAdapter adapter;
	public final int position;
	public LongClickHandler(final RowAdapter adapter, final int position) {
		super();
		this.adapter = adapter;
		this.position = position;
	}
	@Override
	public final boolean onLongClick(final View view) {
		((RouteOverlay) this.adapter.owner).segments.remove(this.position);
		this.adapter.setSelected(-1);
		this.adapter.notifyDataSetChanged();
		return true;
	}
}
