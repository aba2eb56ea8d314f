/*
 * Relays tile download callbacks (errors, byte progress, status changes and update sizes) to
 * registered OnTilesDownloadListeners. The four private static entry points carry @Keep, so code
 * shrinking keeps them and their names. Each one wraps its loop over the listeners in a Runnable
 * and hands it to execute. execute runs the Runnable at once on the main thread, or posts it there
 * from any other thread, so listeners are always called on the main thread.
 */
package com.brinotor.android.nms.core.listen;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.core.NMSError;

import java.util.concurrent.CopyOnWriteArrayList;

public class NMSTilesDownloadWatcher{
    /**
     * Copy-on-write, so a dispatch loop iterates over a snapshot and a listener may add or remove
     * listeners during its callback.
     */
    private static final CopyOnWriteArrayList<BrinotorMobileServices.OnTilesDownloadListener> tilesDownloadListeners = new CopyOnWriteArrayList<>();

    /**
     * Bound to the main looper when the class loads; every off-main-thread callback is queued
     * through it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void addListener(BrinotorMobileServices.OnTilesDownloadListener l) {
        NMSListenerListOwner.addListenerToList(
                tilesDownloadListeners, l);
    }

    private static void execute(Runnable r) {
        // When posted, the callback runs later, so the call returns before listeners are reached;
        // on the main thread it runs in place.
        if (Looper.myLooper() != Looper.getMainLooper()){
            mainHandler.post(r);
        }
        else {
            r.run();
        }
    }

    @Keep
    private static void onTilesDownloadError(final NMSError error) {
        // Fields captured by the Runnables are final, so the values sent are the ones this method
        // received.
        execute(new Runnable() {
            @Override
            public void run() {
                for(BrinotorMobileServices.OnTilesDownloadListener listener : tilesDownloadListeners) {
                    listener.onTilesDownloadError(error);
                }
            }
        });
    }

    @Keep
    private static void onTilesDownloadProgress(final long loadedBytes, final long totalBytes) {
        execute(new Runnable() {
            @Override
            public void run() {
                for(BrinotorMobileServices.OnTilesDownloadListener listener : tilesDownloadListeners) {
                    // Both byte counts are passed unchanged; any percentage is left to the
                    // listener.
                    listener.onTilesDownloadProgress(loadedBytes, totalBytes);
                }
            }
        });
    }

    @Keep
    private static void onTilesDownloadStatus(final NMSEnum.NMSTilesDownloadStatus s) {
        execute(new Runnable() {
            @Override
            public void run() {
                for(BrinotorMobileServices.OnTilesDownloadListener listener : tilesDownloadListeners) {
                    listener.onTilesDownloadStatusChanged(s);
                }
            }
        });
    }

    @Keep
    private static void onTilesUpdateInfo(final long bytes) {
        execute(new Runnable() {
            @Override
            public void run() {
                for(BrinotorMobileServices.OnTilesDownloadListener listener : tilesDownloadListeners) {
                    listener.onTilesUpdateInfo(bytes);
                }
            }
        });
    }

    public static void removeListener(BrinotorMobileServices.OnTilesDownloadListener listener) {
        NMSListenerListOwner.removeListenerFromList(
                tilesDownloadListeners, listener);
    }
}
