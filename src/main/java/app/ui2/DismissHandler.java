/*
 * Rebuilds the offline map list once a background job signals completion through this handler.
 * Each message dismisses the progress dialog, clears MapManager.strictFlag, reloads the maps in
 * the fragment's current sort order, refills the adapter and checks the first row. Mode 0 also
 * hands screen orientation back to the system.
 */
package app.ui2;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;

import app.track.MapInfo;
import app.track.MapManager;


public final class DismissHandler extends Handler {
    public final OrientationLockProgressDialog dialog;
    public final OfflineMapListFragment owner;
    /**
     * 0 releases orientation after refreshing; any other value leaves the requested orientation as
     * it is.
     */
    public final int mode;

    public DismissHandler(OfflineMapListFragment fragment, OrientationLockProgressDialog progressDialog, int mode) {
        this.mode = mode;
        owner = fragment;
        dialog = progressDialog;
    }

    @Override
    public final void handleMessage(Message message) {
        // The message contents are ignored; only the mode decides the work.
        switch (this.mode) {
            case 0:
                dialog.dismiss();
                MapManager.strictFlag = false;
                owner.mapEntries.clear();
                // sortMode is read when the message is delivered, so the list reflects the sort
                // chosen by then.
                owner.mapEntries = MapManager.getSortedMaps(owner.sortMode);
                owner.adapter.clear();
                java.util.Iterator iterator = owner.mapEntries.iterator();
                while (iterator.hasNext()) {
                    owner.addEntry((MapInfo) iterator.next());
                }
                // Selection always returns to row 0 after a reload, whatever was selected before.
                owner.selectedIndex = 0;
                owner.getListView().setSelection(owner.selectedIndex);
                owner.getListView().setItemChecked(owner.selectedIndex, true);
                owner.adapter.notifyDataSetChanged();
                owner.getListView().invalidate();
                // Releases any fixed orientation so the device may rotate freely again.
                owner.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            default:
                dialog.dismiss();
                MapManager.strictFlag = false;
                owner.mapEntries.clear();
                owner.mapEntries = MapManager.getSortedMaps(owner.sortMode);
                owner.adapter.clear();
                java.util.Iterator iterator2 = owner.mapEntries.iterator();
                while (iterator2.hasNext()) {
                    owner.addEntry((MapInfo) iterator2.next());
                }
                owner.selectedIndex = 0;
                owner.getListView().setSelection(owner.selectedIndex);
                owner.getListView().setItemChecked(owner.selectedIndex, true);
                owner.adapter.notifyDataSetChanged();
                owner.getListView().invalidate();
        }
    }
}
