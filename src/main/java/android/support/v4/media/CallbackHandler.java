package android.support.v4.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.Fragment;

import app.ui2.AreaListFragment;
import app.ui2.MultiTypeListAdapter;
import app.ui2.OrientationLockProgressDialog;
import app.ui2.WaypointGroupFragment;

/**
 * Ends a file import of a list fragment: closes the progress dialog and redraws the list with
 * the imported entries. Kind 2 serves the area list, kind 5 the waypoint group list.
 */
public final class CallbackHandler extends Handler {
    public final int kind;
    public final Fragment owner;
    public final OrientationLockProgressDialog progress;

    public CallbackHandler(Fragment owner, OrientationLockProgressDialog progress, int kind) {
        super(Looper.getMainLooper());
        this.kind = kind;
        this.owner = owner;
        this.progress = progress;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (progress.isShowing()) {
            progress.dismiss();
        }
        if (owner.getActivity() == null) {
            return;
        }
        MultiTypeListAdapter adapter = kind == 2 ? ((AreaListFragment) owner).adapter : ((WaypointGroupFragment) owner).adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
