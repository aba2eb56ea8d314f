/*
 * Runnables whose work is chosen by type and applied to target: updating a download progress
 * message, stepping route playback, removing a named fix from the location registry, clearing the
 * GPS fix state, drawing queued map tiles, and indexing tile files on disk into a TileCache. Types
 * 0, 4 and 7 do nothing when run.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DockFragment;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.map.direct.MPRImage;

import java.io.File;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.track.AbstractItem;
import app.track.GpsTracker;
import app.track.NamedValue;
import app.track.RouteManager;

import app.gps.LocationRegistry;

import app.map5.DownloadSelectionOverlay;
import app.map5.RouteOverlay2;
import app.map5.UpdateTask;

import app.tiles3.CachedTile;

import cache.TileCache;

import util.StringUtils;

public final class TaskRunnable implements Runnable {
    public final Object target;

    public int type;

    public TaskRunnable(final int type, final Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * Builds the disk-indexing job; type 8 has no case of its own and so runs the default branch.
     */
    public TaskRunnable(final TileCache tileCache) {
        this(8, tileCache);
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0: {
                break;
            }
            case 1: {
                final DownloadSelectionOverlay downloadSelectionOverlay = (DownloadSelectionOverlay)this.target;
                // With no downloads counted the message has no percentage, which also avoids
                // dividing by zero; otherwise it shows integer percent and raw counts, e.g. 37 of
                // 120 gives 100 × 37 / 120 = 30% and "37/120".
                if (downloadSelectionOverlay.downloadCount == 0) {
                    downloadSelectionOverlay.loadingDialog.setMessage(downloadSelectionOverlay.getResources().getText(R.string.waiting_while_loading));
                    return;
                }
                downloadSelectionOverlay.loadingDialog.setMessage(downloadSelectionOverlay.getResources().getText(R.string.waiting_while_loading) + " " + 100 * downloadSelectionOverlay.tileCount / downloadSelectionOverlay.downloadCount + "%\n" + downloadSelectionOverlay.tileCount + "/" + downloadSelectionOverlay.downloadCount);
                return;
            }
            case 2: {
                final RouteOverlay2 overlay = (RouteOverlay2)((UpdateTask)this.target).owner;
                // advance playback; at the end reset the index and stop the play timer
                if (++overlay.selectedIndex >= overlay.pointCount) {
                    overlay.selectedIndex = 0;
                    ((ImageView)((UpdateTask)this.target).payload).setImageDrawable(overlay.getContext().getResources().getDrawable(R.drawable.btn_play));
                    // Ending playback also turns follow mode off and sets the global
                    // playbackStopped flag; e.g. with pointCount 50, the step after index 49 lands
                    // on 0.
                    overlay.followMode = false;
                    RouteManager.playbackStopped = true;
                    if (overlay.timer != null) {
                        overlay.timer.cancel();
                        overlay.timer.purge();
                        overlay.timer = null;
                    }
                }
                // The target is updated on every step, including to 0 after wrap-around, then the
                // overlay is released; the dock is shown again only when AFTrack.currentTrackIndex
                // is 3.
                RouteManager.updateTarget(overlay.selectedIndex);
                overlay.release();
                if (AFTrack.currentTrackIndex == 3) {
                    DockFragment.showDock();
                }
                return;
            }
            case 3: {
                final AbstractItem primaryItem = LocationRegistry.currentFix;
                // Here target is a name: the current fix is cleared if its label matches, and the
                // first registry key with that name is removed. Breaking right after the removal
                // stops the loop from iterating further over the changed key set.
                if (primaryItem != null && ((String)this.target).equals(primaryItem.label)) {
                    LocationRegistry.currentFix = null;
                }
                for (final NamedValue namedValue : LocationRegistry.fixesByLocation.keySet()) {
                    if (namedValue.name.equals(this.target)) {
                        LocationRegistry.fixesByLocation.remove(namedValue);
                        break;
                    }
                }
                AFTrack.refreshMapView();
                return;
            }
            case 4: {
                return;
            }
            case 5: {
                ((GPSService)((btools.router.s_2)this.target).owner).getClass();
                // Marks the shared GPS model as having no fix by status text, reset and quality 0,
                // then posts message 1000 to the UI handler when one is registered.
                GPSService.model.fixStatus = "no fix";
                final GpsTracker model = GPSService.model;
                model.reset();
                final GpsTracker model2 = GPSService.model;
                ((GPSService)((btools.router.s_2)this.target).owner).getClass();
                model2.fixQuality = 0;
                final Handler uiHandler = GPSService.uiHandler;
                if (uiHandler != null) {
                    Message.obtain(uiHandler, 1000).sendToTarget();
                    return;
                }
                return;
            }
            case 6: {
                // Drains the tile queue, stopping early if a polled tile is null or the target
                // bitmap is gone. A decode result other than 65536 fills the whole bitmap with
                // light gray and moves on to the next tile.
                while (!((MPRImage)this.target).tileQueue.isEmpty()) {
                    final CachedTile cachedTile2 = ((MPRImage)this.target).tileQueue.poll();
                    if (cachedTile2 == null || ((MPRImage)this.target).bitmap == null) {
                        return;
                    }
                    if (MPRImage.decodeTile(cachedTile2.bitmap, cachedTile2.x, cachedTile2.y) != 65536) {
                        new Canvas(((MPRImage)this.target).bitmap).drawColor(Color.LTGRAY);
                        continue;
                    }
                    final Message message2 = new Message();
                    message2.what = 1000;
                    message2.obj = cachedTile2;
                    message2.arg1 = cachedTile2.x;
                    message2.arg2 = cachedTile2.y;
                    try {
                        // handleMessage is called directly, so the callback runs on this thread
                        // instead of through a message queue; its exceptions are printed and the
                        // loop continues.
                        if (((MPRImage)this.target).callbackHandler != null) {
                            ((MPRImage)this.target).callbackHandler.handleMessage(message2);
                        }
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                return;
            }
            default: {
                // index the readable "<dir>/<dir>/<name>.tile" files below the cache root
                final File root = ((TileCache)this.target).root;
                final ReentrantReadWriteLock lock = ((TileCache)this.target).lock;
                // listFiles returns null for a missing or unreadable directory, so a null root
                // ends the scan and null subdirectory listings are skipped.
                final File[] topDirs = root.listFiles();
                if (topDirs == null) {
                    return;
                }
                for (int length = topDirs.length, i = 0; i < length; ++i) {
                    final File[] midDirs = topDirs[i].listFiles();
                    if (midDirs != null) {
                        for (int length2 = midDirs.length, j = 0; j < length2; ++j) {
                            final File[] tileFiles = midDirs[j].listFiles();
                            if (tileFiles != null) {
                                for (int k = 0; k < tileFiles.length; ++k) {
                                    final File file = tileFiles[k];
                                    if (file != null && file.isFile() && file.canRead() && file.getName().endsWith(".tile")) {
                                        // The key joins both directory names and the base name
                                        // with the separator, e.g. root/12/345/678.tile gives
                                        // "12/345/678".
                                        final int lastIndex = file.getName().lastIndexOf(".tile");
                                        final File topDir = topDirs[i];
                                        final String midName = midDirs[j].getName();
                                        final String baseName = file.getName().substring(0, lastIndex);
                                        final String key = StringUtils.builderOf(topDir.getName()).append(File.separatorChar).append(midName).append(File.separatorChar).append(baseName).toString();
                                        try {
                                            ((TileCache)this.target).lock.writeLock().lock();
                                            if (((TileCache)this.target).cache.put(key, file) != null) {
                                                TileCache.logger.warning("overwriting cached entry: " + key);
                                            }
                                        }
                                        finally {
                                            lock.writeLock().unlock();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 7: {
                return;
            }
        }
    }
}
