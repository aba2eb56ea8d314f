package app.ui2;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import app.track.MapInfo;
import app.track.MapManager;

import java.util.ArrayList;

/**
 * Runs on the thread whose Looper was current when it was created. Once the background map work
 * reports back, it closes the progress dialog and rebuilds the map list.
 */
public final class DismissHandler extends Handler {
    public final OrientationLockProgressDialog dialog;
    public final OfflineMapListFragment owner;
    public final int mode;

    public DismissHandler(OfflineMapListFragment fragment, OrientationLockProgressDialog progressDialog, int i) {
        mode = i;
        owner = fragment;
        dialog = progressDialog;
    }

    @Override
    public final void handleMessage(Message message) {
        int mode = this.mode;
        OfflineMapListFragment owner = this.owner;
        OrientationLockProgressDialog dialog = this.dialog;
        // Mode 0 also releases the orientation lock. Every other mode leaves the requested
        // orientation as it is.
        switch (mode) {
            case 0:
                dialog.dismiss();
                MapManager.strictFlag = false;
                owner.mapEntries.clear();
                owner.mapEntries = MapManager.getSortedMaps(owner.sortMode);
                // The adapter is emptied before entries are re-added; otherwise each refresh would
                // append a second copy of every map.
                owner.adapter.clear();
                ArrayList mapEntries = owner.mapEntries;
                java.util.Iterator iterator = mapEntries.iterator();
                while (iterator.hasNext()) {
                    owner.addEntry((MapInfo) iterator.next());
                }
                // Selection always returns to the first row after a reload, whatever was selected
                // before.
                owner.selectedIndex = 0;
                ListView listView = owner.getListView();
                int n = owner.selectedIndex;
                listView.setSelection(n);
                ListView listView2 = owner.getListView();
                int n2 = owner.selectedIndex;
                listView2.setItemChecked(n2, true);
                owner.adapter.notifyDataSetChanged();
                ListView listView3 = owner.getListView();
                listView3.invalidate();
                Activity activity = owner.getActivity();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            default:
                dialog.dismiss();
                MapManager.strictFlag = false;
                owner.mapEntries.clear();
                owner.mapEntries = MapManager.getSortedMaps(owner.sortMode);
                owner.adapter.clear();
                ArrayList mapEntries2 = owner.mapEntries;
                java.util.Iterator iterator2 = mapEntries2.iterator();
                while (iterator2.hasNext()) {
                    owner.addEntry((MapInfo) iterator2.next());
                }
                owner.selectedIndex = 0;
                ListView listView4 = owner.getListView();
                int n3 = owner.selectedIndex;
                listView4.setSelection(n3);
                ListView listView5 = owner.getListView();
                int n4 = owner.selectedIndex;
                listView5.setItemChecked(n4, true);
                owner.adapter.notifyDataSetChanged();
                ListView listView6 = owner.getListView();
                listView6.invalidate();
        }
    }
}
