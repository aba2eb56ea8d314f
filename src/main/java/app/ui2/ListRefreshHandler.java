/*
 * Runs on the given looper after a background route job and brings the route list up to date. Each
 * kind dismisses its progress dialog, copies RouteManager.lastRouteSelection into the static
 * selection of RouteListFragment, scrolls to and checks that row and refreshes the adapter. Kind 0
 * follows a KML import: a single route is selected and a toast gives the line count from msg.what,
 * while several imported routes instead open a dialog asking whether to merge them. The default
 * kind also resets the map selections to just the new route.
 */
package app.ui2;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import app.track.RouteManager;
import app.ui.DialogClickListener2;
import de.dortetia.aftrack.lite.R;

public final class ListRefreshHandler extends Handler {

    public final int kind;

    public final RouteListFragment fragment;
    public final OrientationLockProgressDialog dialog;


    public ListRefreshHandler(RouteListFragment routeListFragment, Looper looper, OrientationLockProgressDialog pDialog, int kind) {
        super(looper);
        this.kind = kind;
        this.fragment = routeListFragment;
        this.dialog = pDialog;
    }

    @Override
    public final void handleMessage(Message msg) {

        switch (kind) {
            case 0:
                // Only kind 0 checks for null and visibility; the other kinds call dismiss
                // directly and need a dialog.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                // this is a handler for importing KML, either single line or files with more than one line
                // ask if a multi line kml should be merged into a single line
                if (RouteManager.importedIds == null || RouteManager.importedIds.length <= 1) {
                    // a single line was imported (the default)
                    // select this route
                    RouteListFragment.selectedId = RouteManager.lastRouteSelection;
                    // -1 means nothing was selected, so the list row is left alone; the toast
                    // still shows.
                    if (RouteListFragment.selectedId != -1) {
                        RouteListFragment.listView.setSelection((int) RouteListFragment.selectedId);
                        RouteListFragment.listView.setItemChecked((int) RouteListFragment.selectedId, true);
                    }
                    RouteListFragment.adapter.notifyDataSetChanged();
                    String msgStr = fragment.getString(R.string.lines_imported);
                    // msg.what carries the number of imported lines, e.g. 3 gives "3 " followed by
                    // the localized text.
                    Toast.makeText(fragment.getActivity(), msg.what + " " + msgStr, Toast.LENGTH_LONG).show();
                } else {
                    // Reached when importedIds holds two or more ids; the line count goes to the
                    // listener of the "no" button.
                    int nLines = msg.what;
                    // the method below removes any other callbacks from this handler
                    removeCallbacksAndMessages(null);
                    // An AlertDialog cannot be shown for a finishing activity, so the merge
                    // question is dropped then.
                    if (!fragment.getActivity().isFinishing()) {
                        new AlertDialog.Builder(fragment.getActivity())
                                .setIcon(android.R.drawable.ic_menu_info_details)
                                .setTitle(R.string.merge_dialog)
                                .setPositiveButton(R.string.yes, new DialogClickListener3(7, this))
                                .setNegativeButton(R.string.no, new DialogClickListener2(this, nLines, 4))
                                .create().show();
                    }
                }
                break;
            case 1:
                dialog.dismiss();
                RouteListFragment.selectedId = RouteManager.lastRouteSelection;
                // The selection id is a long and is cast to int to serve as a list position.
                RouteListFragment.listView.setSelection((int) RouteListFragment.selectedId);
                RouteListFragment.listView.setItemChecked((int) RouteListFragment.selectedId, true);
                RouteListFragment.adapter.notifyDataSetChanged();
                break;
            case 2:
                dialog.dismiss();
                RouteListFragment.selectedId = RouteManager.lastRouteSelection;
                RouteListFragment.listView.setSelection((int) RouteListFragment.selectedId);
                RouteListFragment.listView.setItemChecked((int) RouteListFragment.selectedId, true);
                RouteListFragment.adapter.notifyDataSetChanged();
                break;
            default:
                dialog.dismiss();
                RouteListFragment.selectedId = RouteManager.lastRouteSelection;
                // The map selections end up holding exactly one entry, the route just selected.
                RouteListFragment.selectedIds.clear(); // delete map selections
                RouteListFragment.selectedIds.add((int) RouteListFragment.selectedId);
                RouteListFragment.listView.setSelection((int) RouteListFragment.selectedId);
                RouteListFragment.listView.setItemChecked((int) RouteListFragment.selectedId, true);
                RouteListFragment.adapter.notifyDataSetChanged();
                break;
        }
    }
}
