/*
 * Runs one of several deferred callbacks, chosen by an integer kind, so that a single Runnable
 * type can be posted to a handler or run inline. Kind 0 completes a media browser service
 * connection: it stores a binder wrapper and a callbacks messenger on the shared browser state,
 * sets state 2 and sends a connect message to the service. Kind 1 reads layout sizes and the
 * screen orientation. Kind 2 handles a finished or cancelled map download by re-registering the
 * map and rebuilding the offline map list. Any other kind reads a cached tile file into an upload
 * job and sends it on through the upload queue's messenger.
 */
package android.support.v4.media;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.widget.RelativeLayout;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.aftrack.AFTrack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import app.files.FileUtils;
import app.log.Log2;
import app.settings.MapPreferencesFragment;
import app.tile.UploadJob;
import app.tile.UploadQueue;
import app.track.MapInfo;
import app.track.MapManager;
import app.ui2.FileDownloadTask;
import app.ui2.OfflineMapListFragment;

/**
 * Holds its values unchanged after construction. What target, data and extra mean depends on kind,
 * and run casts them to match, so a mismatched combination fails with ClassCastException when run
 * executes.
 */
public final class CallbackRunnable implements Runnable {
    /**
     * Selects the branch in run: 0, 1 and 2 have their own cases, and every other value takes the
     * tile-loading default.
     */
    public final int kind;
    /**
     * For kind 0 these are the connection, the component name and the IBinder. For kind 2 they are
     * the download task, the list fragment and the URL string. For the default they are the
     * UploadQueue, the File and the UploadJob.
     */
    public final Object target;
    public final Object data;
    public final Object extra;

    /**
     * Kind comes last in the argument list, unlike the field order, as in the
     * MediaServiceConnection calls that pass (this, name, binder, 0).
     */
    public CallbackRunnable(Object target, Object data, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: { // MediaBrowser service connections.
                boolean debug = MediaBrowserDebug.DEBUG;
                if (debug) {
                    Log.d("MediaBrowserCompat", "MediaServiceConnection.onServiceConnected "
                            + "name=" + data + " binder=" + extra);
                    ((MediaServiceConnection) target).browser.dump();
                }
                // Skips everything below when this connection has been replaced or the browser
                // state is 0 or 1, so a stale binding cannot overwrite the browser's fields.
                if (((MediaServiceConnection) target).isCurrent("onServiceConnected")) {
                    ((MediaServiceConnection) target).browser.serviceBinderWrapper = new p_2((IBinder) extra, ((MediaServiceConnection) target).browser.rootHints);
                    ((MediaServiceConnection) target).browser.callbacksMessenger = new Messenger(((MediaServiceConnection) target).browser.handler);
                    ((MediaServiceConnection) target).browser.handler.owner = new WeakReference<>(((MediaServiceConnection) target).browser.callbacksMessenger);
                    ((MediaServiceConnection) target).browser.state = 2;

                    if (debug) {
                        Log.d("MediaBrowserCompat", "ServiceCallbacks.onConnect...");
                        ((MediaServiceConnection) target).browser.dump();
                    }
                    // The messenger is created above before this send because it is passed as the
                    // reply target. The bundle carries the package name and the wrapper's second
                    // value under the root hints key.
                    try {
                        MediaBrowserState browser = ((MediaServiceConnection) target).browser;
                        p_2 serviceProxy = browser.serviceBinderWrapper;
                        Context context = browser.context;
                        Messenger messenger = browser.callbacksMessenger;
                        Bundle data = new Bundle();
                        data.putString("data_package_name", context.getPackageName());
                        data.putBundle("data_root_hints", (Bundle) serviceProxy.second);
                        // Sends message code 1. If a RemoteException occurs, the state stays at 2
                        // and the failure is only logged.
                        serviceProxy.send(1, data, messenger);
                    } catch (RemoteException e) {
                        Log.w("MediaBrowserCompat", "RemoteException during connect for "
                                + ((MediaServiceConnection) target).browser.serviceComponent);
                        if (MediaBrowserDebug.DEBUG) {
                            Log.d("MediaBrowserCompat", "ServiceCallbacks.onConnect...");
                            ((MediaServiceConnection) target).browser.dump();
                        }
                    }
                }
                break;
            }
            case 1: { // Layout and display measurements.
                ((RelativeLayout) data).getWidth();
                ((RelativeLayout) data).getHeight();

                ((AFTrack) target).mapContainer.getWidth();

                // The orientation comes from the Display passed in extra, while data must be a
                // RelativeLayout.
                AFTrack.getScreenOrientation((Display) extra);
                break;
            }
            case 2: { // Map download finish callback in the map list.
                OfflineMapListFragment list = (OfflineMapListFragment) data;
                String downloadedUrl = (String) extra;
                FileDownloadTask task = (FileDownloadTask) target;
                // Both flags are read from the task once, before any file work begins.
                boolean finished = task.finished;
                boolean cancelled = task.cancelled;

                // When the task did not finish, only the cancelled cleanup and the keep-screen-on
                // reset below run.
                if (finished) {
                    int index = -1;
                    File file;
                    // URLs take one of three forms: a file: URI goes through its decoded path, a
                    // content: URI is looked up in the configured map directory tree, and any
                    // other string is treated as a plain file path.
                    if (downloadedUrl.startsWith("file:")) {
                        String path = Uri.parse(downloadedUrl).getPath();
                        file = new File(path);
                    } else if (downloadedUrl.startsWith("content:")) {
                        DocumentFile tree = FileUtils.getDocumentFile(AFTrack.getAppContext(),
                                MapPreferencesFragment.getMapDirectory(
                                        AFTrack.getAppContext()));
                        // The name is the text after the last encoded slash, or after the last
                        // plain slash if there is none. For a URL ending in
                        // primary%3Amaps%2Fcity.map, idx moves past the final %2F and the decoded
                        // name is city.map.
                        int idx = downloadedUrl.lastIndexOf("%2F");
                        if (idx > 0) {
                            idx = idx + 3;
                        } else {
                            idx = downloadedUrl.lastIndexOf("/") + 1;
                        }
                        String tempName = Uri.decode(downloadedUrl.substring(idx));
                        DocumentFile temp = tree.findFile(tempName);

                        boolean exists = temp.exists();
                        boolean canread = temp.canRead();
                        boolean canwrite = temp.canWrite();

                        if (!cancelled) {
                            try {
                                // Entries whose title matches the new document are removed first,
                                // so the add replaces them. Any exception in this loop is ignored
                                // and the add still runs.
                                for (MapInfo info : (ArrayList<MapInfo>) list.mapEntries) {
                                    if (info.title.equalsIgnoreCase(temp.getName())) {
                                        MapManager.removeMap(info.id);
                                    }
                                }
                            } catch (Exception e) {
                            }

                            // The list is rebuilt and reselected only when registration succeeds.
                            if (MapManager.addDocumentFile(temp)) {
                                list.mapEntries.clear();
                                list.mapEntries = MapManager.getSortedMaps(list.sortMode);
                                // index starts at -1 and is incremented before the comparison, so
                                // it matches the zero-based adapter position. If the default map
                                // is the third entry, selectedIndex becomes 2.
                                long currentId = MapManager.defaultMapId;
                                list.adapter.clear();
                                for (MapInfo info : (ArrayList<MapInfo>) list.mapEntries) {
                                    list.addEntry(info);
                                    index++;
                                    if (currentId == info.id) {
                                        list.selectedIndex = index;
                                    }
                                }
                                list.adapter.notifyDataSetChanged();
                                try {
                                    // ListFragment.getListView throws IllegalStateException before
                                    // its content view exists. In that case only the selection is
                                    // skipped, and the rebuilt adapter stays.
                                    list.getListView().setSelection(list.selectedIndex);
                                    list.getListView().setItemChecked(list.selectedIndex, true);
                                } catch (IllegalStateException e) {
                                }
                            }
                        } else {
                            // A cancelled document download deletes the found document instead of
                            // registering it.
                            temp.delete();
                        }
                        // Document downloads end here, after resetting the keep-screen-on flag.
                        list.getListView().setKeepScreenOn(false);
                        // A finished content download returns here, so the Android 10 cleanup
                        // below never runs for it.
                        return;
                    } else {
                        file = new File(downloadedUrl);
                    }

                    boolean exists = file.exists();
                    boolean canread = file.canRead();
                    boolean canwrite = file.canWrite();
                    long length = file.length();
                    // The absolute path is the key compared, ignoring case, against each listed
                    // entry's path.
                    String path = file.getAbsolutePath();

                    try {
                        for (MapInfo info : (ArrayList<MapInfo>) list.mapEntries) {
                            if (info.path.equalsIgnoreCase(path)) {
                                MapManager.removeMap(info.id);
                            }
                        }
                    } catch (Exception e) {
                    }

                    // The removal loop above runs even when the download was cancelled. A
                    // cancelled download then adds nothing back.
                    if (!cancelled && MapManager.addMap(path, null, 0L)) {
                        list.mapEntries.clear();
                        list.mapEntries = MapManager.getSortedMaps(list.sortMode);
                        long currentId = MapManager.defaultMapId;
                        list.adapter.clear();
                        for (MapInfo info : (ArrayList<MapInfo>) list.mapEntries) {
                            list.addEntry(info);
                            index++;
                            if (currentId == info.id) {
                                list.selectedIndex = index;
                            }
                        }
                        list.adapter.notifyDataSetChanged();
                        try {
                            list.getListView().setSelection(list.selectedIndex);
                            list.getListView().setItemChecked(list.selectedIndex, true);
                        } catch (IllegalStateException e) {
                        }
                    }
                }

                // On Android 10 and later, a cancelled download's file is deleted through
                // DocumentFile. This step is skipped when FileUtils returns null.
                if (cancelled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    DocumentFile tmp = FileUtils.getDocumentFile(list.getActivity(),
                            Uri.parse(downloadedUrl));
                    if (tmp != null) {
                        tmp.getName();
                        tmp.delete();
                    }
                }

                // Every path reaches this line except the finished content branch, which resets
                // the flag itself before returning.
                list.getListView().setKeepScreenOn(false);
                break;
            }
            default: { // Loads a cached tile file and hands it on.
                BufferedInputStream in = null;
                try {
                    // The buffer is sized from the file length cast to int, so the whole tile is
                    // requested in one read.
                    int filesize = (int) ((File) data).length();
                    byte[] buffer = new byte[filesize];
                    in = new BufferedInputStream(new FileInputStream(((File) data)));
                    // A read count that differs from the file length counts as a bad file: the
                    // file is deleted and the job resubmitted. For an empty file, read returns 0,
                    // which equals the length of 0, so the job is sent with an empty array.
                    int size = in.read(buffer, 0, filesize);
                    // Closed early so the file can be deleted below. The second close in finally
                    // does nothing on an already closed BufferedInputStream.
                    in.close();

                    if (size != ((File) data).length()) {
                        ((File) data).delete();
                        ((UploadQueue) target).submitIfAllowed(((UploadJob) extra));
                    } else {
                        ((UploadJob) extra).fileData = buffer;
                        // A message with code 1 carries the job and its bytes. The file is deleted
                        // only after send returns, so a RemoteException leaves it on disk.
                        Message message =
                                ((UploadQueue) target).obtainMessage(((UploadJob) extra), 1);
                        ((UploadQueue) target).messenger.send(message);
                        ((File) data).delete();
                    }
                } catch (RejectedExecutionException e) {
                    // This is only logged, and the job is not resubmitted.
                    Log2.log("AFTrack-Lite", e.getMessage());
                } catch (FileNotFoundException e) {
                    // The exception text decides whether the queue is paused. Permission failures
                    // set paused, and every FileNotFoundException then resubmits the job.
                    boolean accessDenied =
                            e.getMessage().contains("EACCES") || e.getMessage().contains("denied");

                    if (accessDenied) {
                        ((UploadQueue) target).paused = true;
                    }

                    Log2.log("AFTrack-Lite", "Error loading tile from file system: " + e.getMessage());
                    ((UploadQueue) target).submitIfAllowed(((UploadJob) extra));
                } catch (IOException e) {
                    // Other I/O errors are logged, and the job is neither resubmitted nor its file
                    // deleted.
                    Log2.logException("AFTrack-Lite", "Error loading tile from file system: " +
                            e.getClass().getSimpleName(), e);
                } catch (OutOfMemoryError e) {
                    Log2.log("AFTrack-Lite", "OutOfMemoryError get file cache ");
                    // Below Lollipop, a collection is also requested explicitly after the failed
                    // allocation.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        System.gc();
                    }
                } catch (RemoteException e) {
                    Log2.log("AFTrack-Lite", e.getMessage());
                } finally {
                    // Closes the stream when an exception left it open after creation.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            Log2.log("AFTrack-Lite", e.getMessage());
                        }
                    }
                }
                break;
            }
        }
    }
}
