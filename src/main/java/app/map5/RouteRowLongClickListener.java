/*
 * Long-press handler for a route row: it deletes the route by start time, removes that row
 * position from the RouteOverlay's segments, resets selection to row 0 and refreshes the list.
 */
package app.map5;

import android.view.View;

import app.track.RouteManager;

public final class RouteRowLongClickListener implements View.OnLongClickListener
{
	public final RouteTrack item;
	public final int pos;
	public final RowAdapter owner;

	public RouteRowLongClickListener(RowAdapter owner, RouteTrack item, int pos)
	{
		this.owner = owner;
		this.item = item;
		this.pos = pos;
	}

	@Override
    public final boolean onLongClick(View v) 
    {
		RouteManager.deleteRoute(item.startTime);
    	((RouteOverlay)owner.owner).segments.remove(pos);
		owner.setSelected(0);
		owner.notifyDataSetChanged();

    	// Returning true consumes the long press so no click follows.
    	return true;
   	 }
}
