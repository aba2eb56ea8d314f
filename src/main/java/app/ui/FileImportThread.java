/*
 * Runs one file import on a background thread, picked by taskType: 0 routes, 1 waypoints, 2 areas,
 * 3 a map file, and anything else a zip extracted into the map scan directory. Each branch stores
 * its outcome in result and then posts result to the handler as the message what. Exceptions are
 * swallowed, so a failure, or an extension a branch does not handle, posts 0.
 */
package app.ui;

import android.os.Build;
import android.os.Handler;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.MapPrefs;

import java.io.File;

import app.ui2.AreaListFragment;
import app.aftrack.AftrackClient;
import app.track.AreaManager;
import app.track.WaypointManager;
import app.track.MapManager;
import app.track.RouteManager;
import app.files.FileUtils;

public final class FileImportThread extends Thread {
    public final int taskType;
    public final String path;
    public final Handler handler;
    /**
     * Stays 0 unless an import call returns or sets something else. It is a field, so it can also
     * be read after the thread ends.
     */
    public int result = 0;

    public FileImportThread(final String path, final Handler handler, final int taskType) {
        this.taskType = taskType;
        this.path = path;
        this.handler = handler;
    }

    @Override
    public final void run() {
        final int taskType = this.taskType;
        final Handler handler = this.handler;
        final String path = this.path;
        switch (taskType) {
            case 0: {
                // route import, format chosen by file extension
                try {
                    File resolvedFile;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        resolvedFile = RouteManager.resolveGpxFile(path);
                    }
                    else {
                        resolvedFile = null;
                    }
                    String importPath;
                    if (resolvedFile != null) {
                        importPath = resolvedFile.getAbsolutePath();
                    }
                    else {
                        importPath = path;
                    }
                    if (path.toLowerCase().endsWith(".gpx")) {
                        this.result = RouteManager.importGpx(importPath);
                    }
                    else if (path.toLowerCase().endsWith(".kml") || path.toLowerCase().endsWith(".kml.txt")) {
                        this.result = RouteManager.importKml(importPath);
                    }
                    else if (path.toLowerCase().endsWith(".tcx")) {
                        this.result = RouteManager.importTcx(importPath);
                    }
                    else if (path.toLowerCase().endsWith(".igc")) {
                        this.result = RouteManager.importIgc(importPath);
                    }
                    else if (path.toLowerCase().endsWith(".geojson") || path.toLowerCase().endsWith(".json")) {
                        this.result = RouteManager.importGeoJson(importPath);
                    }
                }
                catch (Exception ex) {
                }
                handler.sendEmptyMessage(this.result);
                return;
            }
            case 1: {
                try {
                    // 46 is the character code of '.', so the text after the last dot is passed as
                    // the type, for example "gpx" for "trip.gpx". With no dot, lastIndexOf gives
                    // -1 and the whole path is passed.
                    this.result = WaypointManager.importTrackFile(path, path.substring(path.lastIndexOf(46) + 1, path.length()));
                }
                catch (Exception ex) {
                }
                handler.sendEmptyMessage(this.result);
                return;
            }
            case 2: {
                try {
                    // Areas accept only .gpx and .kml, not the .kml.txt form allowed for routes.
                    // Both use the format mode currently set in AreaListFragment.
                    if (path.toLowerCase().endsWith(".gpx")) {
                        this.result = AreaManager.importGpx(AreaListFragment.formatMode, path);
                    }
                    else if (path.toLowerCase().endsWith(".kml")) {
                        this.result = AreaManager.importKml(AreaListFragment.formatMode, path);
                    }
                }
                catch (Exception ex) {
                }
                handler.sendEmptyMessage(this.result);
                return;
            }
            case 3: {
                try {
                    // The default map id is saved only after addFile succeeds, and result becomes
                    // 1 only then.
                    if (MapManager.addFile(path)) {
                        FileUtils.saveDefaultMapId(AFTrack.getAppContext(), MapManager.defaultMapId);
                        this.result = 1;
                    }
                }
                catch (Exception ex) {
                }
                handler.sendEmptyMessage(this.result);
                return;
            }
            default: {
                try {
                    // result is set to 1 only if the extraction returns without throwing.
                    AftrackClient.extractZip(MapPrefs.getScanDir(AFTrack.getAppContext()), path);
                    this.result = 1;
                }
                catch (Exception ex) {
                }
                handler.sendEmptyMessage(this.result);
                return;
            }
        }
    }
}
