/*
 * Runs an offline-map import off the UI thread. The fragment's extractZip helper turns the name
 * and file into a root path. When that path exists, the source file is deleted, registered map
 * entries at that path are removed, and the path is added again through MapManager. onPreExecute
 * shows a blocking, indeterminate progress dialog, but only while the owning activity is alive and
 * not finishing. onPostExecute closes the dialog and reports 1 for success or 0 for failure to the
 * handler.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import android.support.v4.media.UiHandler;
import androidx.fragment.app.FragmentActivity;

import app.track.MapInfo;
import app.track.MapManager;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class DeleteFileTask extends AsyncTask<Context, Void, Integer> {
    /**
     * Held weakly so onPreExecute can see whether the activity is gone or finishing without the
     * task keeping it alive.
     */
    public final WeakReference activityRef;

    public final OfflineMapListFragment manager;
    public final String name;
    public final String filePath;
    public final Handler handler;
    /**
     * Stays null when onPreExecute found no live activity, which is why onPostExecute checks it
     * before dismissing.
     */
    public OrientationLockProgressDialog progressDialog;

    public DeleteFileTask(OfflineMapListFragment picker, FragmentActivity activity, String name, String filePath, UiHandler handler) {
        manager = picker;
        activityRef = new WeakReference<>(activity);
        this.handler = handler;
        this.name = name;
        this.filePath = filePath;
    }

    /**
     * Returns 0 without touching any file when extractZip yields null; otherwise returns 1 only if
     * addMap accepts the root path. The Context arguments are not read.
     */
    public final Integer doInBackground(Context[] contexts) {
        OfflineMapListFragment fragment = manager;
        String rootPath = OfflineMapListFragment.extractZip(fragment, name, filePath);
        if (rootPath != null) {
            new File(filePath).delete();
            try {
                // Paths match ignoring case. Any exception thrown while walking the entries ends
                // the removals silently, and the add below still runs.
                for (MapInfo mapInfo : (ArrayList<MapInfo>) fragment.mapEntries) {
                    if (mapInfo.path.equalsIgnoreCase(rootPath)) {
                        MapManager.removeMap(mapInfo.id);
                    }
                }
            } catch (Exception exception) {
            }

        }

        return rootPath != null && MapManager.addMap(rootPath, null, 0L) ? 1 : 0;
    }

    public final void onCancelled() {
        super.onCancelled();
    }

    public final void onPostExecute(Integer num) {
        super.onPostExecute(num);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The result becomes the message's what value, so the handler receives exactly 1 or 0.
        handler.sendEmptyMessage(num);
    }

    public final void onPreExecute() {
        super.onPreExecute();
        if (activityRef.get() != null && !((Activity) activityRef.get()).isFinishing()) {
            progressDialog = new OrientationLockProgressDialog(manager.getActivity());
            String msg = manager.getResources().getString(R.string.waiting_while_loading);
            progressDialog.setMessage(msg);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }
}
