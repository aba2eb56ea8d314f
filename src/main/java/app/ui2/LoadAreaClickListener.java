/*
 * Dialog button listener that writes its ID into the static RouteListFragment.selectedId, shows a
 * non-cancelable progress dialog, and starts a DelayedSendThread with that ID and a
 * ListRefreshHandler.
 */
package app.ui2;

import android.content.DialogInterface;
import android.os.Looper;

import de.dortetia.aftrack.lite.R;

public final class LoadAreaClickListener implements DialogInterface.OnClickListener {

    public final long areaId;
    public final RouteListFragment owner;

    public LoadAreaClickListener(RouteListFragment fragment, long id) {
        this.owner = fragment;
        this.areaId = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RouteListFragment fragment = owner;
        long id = RouteListFragment.selectedId = this.areaId;
        OrientationLockProgressDialog progress = new OrientationLockProgressDialog(fragment.getActivity());
        progress.setMessage(fragment.getResources().getText(R.string.waiting_while_loading));
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
        // Binding the handler to the main looper means messages sent from the background thread
        // are handled on the UI thread. Setting the progress dialog non-cancelable keeps the user
        // from closing it with back meanwhile.
        ListRefreshHandler handler = new ListRefreshHandler(fragment, Looper.getMainLooper(), progress, 2);
        new DelayedSendThread(id, handler).start();
    }
}
