package app.ui2;

import android.content.DialogInterface;

import app.track.RouteManager;

/**
 * "Yes" of the reverse dialog: the route at the list position is stored with its points in the
 * opposite order (its turn instructions are dropped) and becomes the current route.
 */
public final class ReverseRouteListener implements DialogInterface.OnClickListener {
    public final RouteListFragment owner;
    public final long position;

    public ReverseRouteListener(RouteListFragment owner, long position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RouteManager.selectRoute(this.position);
        if (RouteListFragment.adapter != null) {
            RouteListFragment.adapter.notifyDataSetChanged();
        }
    }
}
