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
    public final int a;
    public final Fragment b;
    public final OrientationLockProgressDialog c;

    public CallbackHandler(Fragment owner, OrientationLockProgressDialog progress, int kind) {
        super(Looper.getMainLooper());
        this.a = kind;
        this.b = owner;
        this.c = progress;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (c.isShowing()) {
            c.dismiss();
        }
        if (b.getActivity() == null) {
            return;
        }
        MultiTypeListAdapter adapter = a == 2 ? ((AreaListFragment) b).adapter : ((WaypointGroupFragment) b).adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
