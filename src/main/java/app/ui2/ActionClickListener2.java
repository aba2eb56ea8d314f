/*
 * Routes a click on a row button of the route list to the RouteListFragment that owns the adapter,
 * passing along the row index. The action code fixed at construction picks which fragment method
 * runs.
 */
package app.ui2;

import android.view.View;

/**
 * ActionClickListener2
 *
 * Click listener for a row button of RouteListFragment.
 * The action selects which operation of the fragment runs for the row index.
 */
public final class ActionClickListener2 implements View.OnClickListener {

    public final int action;
    public final MultiTypeListAdapter holder;
    public final int index;

    public ActionClickListener2(MultiTypeListAdapter holder, int index, int action) {
        this.action = action;
        this.holder = holder;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        final int action = this.action;
        final int index = this.index;
        final MultiTypeListAdapter ad = this.holder;
        // Action 0 runs the route, 1 shows it, 2 edits it, 3 finishes with a profile, and 4
        // exports it with a second argument of 0. Any other code, such as 5, falls to the default
        // case and asks to confirm deletion.
        switch (action) {

        default:
            // Every branch casts ad.owner to RouteListFragment, so the adapter's owner must be one
            // or the click throws ClassCastException.
            RouteListFragment owner5 = (RouteListFragment) ad.owner;
            owner5.confirmDelete(index);
            break;
        case 3:
            RouteListFragment owner3 = (RouteListFragment) ad.owner;
            owner3.finishWithProfile(index);
            break;
        case 0:
            RouteListFragment owner0 = (RouteListFragment) ad.owner;
            owner0.finishWithRun(index);
            break;
        case 1:
            RouteListFragment owner1 = (RouteListFragment) ad.owner;
            owner1.finishWithShow(index);
            break;
        case 4:
            ((RouteListFragment) ad.owner).exportRoute(index, 0);
            break;
        case 2:
            ((RouteListFragment) ad.owner).editRoute(index);
            break;
        }
    }
}
