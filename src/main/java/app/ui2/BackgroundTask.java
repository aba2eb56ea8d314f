/*
 * Runs one of four background jobs chosen by `mode`, passing data through four untyped slots whose
 * meaning depends on that mode. Mode 0 copies a folder and then sends message 0. Mode 1 migrates
 * the map database entries into the app's map directory, advancing a progress bar, and then sends
 * message 1. Mode 2 decodes a tile image file for a `TileLoader` and reports the outcome through a
 * `Messenger`. Any other mode decodes a tile from a `PluginTileMap` and reports the outcome
 * through a `Messenger`. Callers must pass objects of exactly the types the chosen mode casts to,
 * or `run` throws `ClassCastException`.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.media.JobRunnable;
import android.support.v4.media.session.AppDatabase;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import app.display.PluginPoolMapTileServer;
import app.display.PluginTileMap;
import app.files.FileUtils;
import app.log.Log2;
import app.paths.AppPaths;
import app.settings.MapPreferencesFragment;
import app.tilecache.Tile;
import app.tilecache.TileLoader;
import app.track.MapInfo;
import app.track.MapManager;
import util.StringUtils;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MigrationActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public final class BackgroundTask implements Runnable {

    /**
     * Mode 0 and 1: the `MigrationActivity`; mode 2: the `TileLoader`; other modes: the
     * `PluginPoolMapTileServer`.
     */
    public final Object target;
    /**
     * Mode 0 and 2: the source `File`; mode 1: the `ProgressBar`; other modes: the reply
     * `Messenger`.
     */
    public final Object argument;
    /**
     * Mode 0: the destination folder; modes 2 and above: the `Tile` being loaded.
     */
    public final Object tile;
    /**
     * Modes 0 and 1: a `Handler` for completion messages; mode 2: the reply `Messenger`; other
     * modes: the `PluginTileMap` that decodes the tile.
     */
    public final Object handler;
    public final int mode;

    /**
     * Fixes mode 1, the full map migration, whose progress bar gets the map count as its maximum.
     */
    public BackgroundTask( MigrationActivity activity, ProgressBar bar, MigrationHandler handler, TextView view) {
        this.mode = 1;
        this.target = activity;
        this.argument = bar;
        this.handler = handler;
        this.tile = view;
    }

	public BackgroundTask( Object target, Object argument, Object tile, Object handler, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
        this.tile = tile;
        this.handler = handler;
    }

	@Override
    public final void run() {
        switch( mode) {
            case 0:
                MigrationActivity m0 = ((MigrationActivity) target);
                String mapRootDir = m0.sourceDir;
                File tile_image = (File) argument;
                tile_image.exists();
                File cachedir = (File) tile;
                if( cachedir.exists());
                // Copies only when the destination folder is absent, the source exists and the
                // folder is created; message 0 is sent in every outcome, including a failed copy.
                if( !cachedir.exists()) {
                    if( tile_image.exists()) {
                        if( cachedir.mkdirs()) {
                            try {
                                FileUtils.copyFolder( (File) argument, (File) tile);
                            } catch( IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                ((Handler) handler).sendEmptyMessage( 0);
                break;
            case 1: // migrate all maps
                Uri pathUri = MapPreferencesFragment.getMapDirectory(AFTrack.getAppContext());
                File appRootMapDir = new File(pathUri.toString());
                // The preference URI string is used as a plain file path, with `AppPaths.mapDir`
                // as the fallback when that path is not writable.
                if( !appRootMapDir.canWrite()) {
                    appRootMapDir = new File( AppPaths.mapDir);
                }
                appRootMapDir.mkdirs();
                MigrationActivity m = ((MigrationActivity) target);
                String sourcedir = m.sourceDir;
                String destdir = appRootMapDir.getAbsolutePath();
                Context context = AFTrack.getAppContext();
                AppDatabase db = new AppDatabase( context);
                MapManager mapManager = new MapManager();
                Cursor cursor = db.queryMaps(null, "_id");
                ArrayList<MapInfo> mapInfos = null;
                // All rows are read into a list and the cursor is closed before the loop below
                // deletes or updates rows.
                boolean has_first = cursor != null && cursor.moveToFirst();
                if( has_first) {
                    mapInfos = new ArrayList<MapInfo>( cursor.getCount());
                    do {
                        MapInfo mapInfo = AppDatabase.mapFromCursor(cursor);
                        mapInfos.add( mapInfo);
                    } while (cursor.moveToNext());
                    cursor.close();
                } else {
                    if( cursor != null) cursor.close();
                    mapInfos = new ArrayList<MapInfo>();
                }
                ((MigrationActivity) target).migratedCount = 0;
                ((MigrationActivity) target).mapCount = mapInfos.size();
                ((ProgressBar) argument).setMax( ((MigrationActivity) target).mapCount);
                // folder of the last mapset entry, cleared by entries with timestamp 0
                String folder_base_name = null;
                for( MapInfo mapInfo : mapInfos) {
                    ((MigrationActivity) target).migratedCount++;
                    String path = mapInfo.path;
                    File f = new File( mapInfo.path);
                    f.getAbsolutePath().contains( "de.dortetia.aftrack");
                    String filepath = mapInfo.path;
                    String filename = null;
                    String basename = null;
                    String extension = null;
                    int pos = filepath.lastIndexOf(".");
                    basename = filepath.substring(0, pos);
                    extension = filepath.substring(pos + 1);
                    if (filepath.startsWith("content:")) {
                        filename = DocumentFile.fromSingleUri(AFTrack.getAppContext(), Uri.parse(filepath)).getName();
                    } else {
                        filename = new File(filepath).getName();
                    }
                    String filepath2 = mapInfo.path;
                    String filename2 = null;
                    String basename2 = null;
                    String extension2 = null;
                    int pos2 = filepath2.lastIndexOf(".");
                    basename2 = filepath2.substring(0, pos2);
                    extension2 = filepath2.substring(pos2 + 1);

                    if (filepath2.startsWith("content:")) {
                        filename2 = DocumentFile.fromSingleUri(AFTrack.getAppContext(), Uri.parse(filepath2)).getName();
                    } else {
                        filename2 = new File(filepath2).getName();
                    }

                    // An entry with timestamp 0 ends the current mapset folder, so it and later
                    // files go straight into `destdir`.
                    if( mapInfo.timestamp == 0) {
                        folder_base_name = null;
                    }
                    // A mapset entry is not moved itself but names the subfolder for the entries
                    // after it; x57db and navipack rows are deleted, and multimap rows are kept as
                    // they are.
                    switch (extension2) {
                        case "mapset":
                            String folderpath = mapInfo.path;
                            String foldername = null;
                            String base = null;
                            String ext = null;
                            foldername = new File(folderpath).getName();
                            int pos_dir1 = foldername.lastIndexOf(".");
                            // For example, "/maps/alps.mapset" gives base "alps", so a following
                            // "/old/a.map" is moved to `destdir`/alps/a.map.
                            base = foldername.substring(0, pos_dir1);
                            ext = foldername.substring(pos_dir1 + 1);
                            if (foldername.startsWith("content:")) {
                                foldername = DocumentFile.fromSingleUri(AFTrack.getAppContext(), Uri.parse(foldername)).getName();
                            } else {
                                foldername = new File(foldername).getName();
                            }
                            folder_base_name = base;
                            continue;
                        case "x57db":
                            db.deleteMap(mapInfo.id);
                            continue;
                        case "multimap":
                            continue;
                        case "navipack":
                            db.deleteMap(mapInfo.id);
                            continue;
                    }
                    ((Handler) handler).post(new JobRunnable(5, this, mapInfo));
                    // Only paths that do not contain the app's own package string are moved.
                    if( !new File( mapInfo.path).getAbsolutePath().contains( "de.dortetia.aftrack")) {
                        // the data folder step has already moved what lay in the old data folder
                        File source = new File(mapInfo.path.startsWith(sourcedir) ? AppPaths.dataDir + mapInfo.path.substring(sourcedir.length()) : mapInfo.path);
                        String folder = folder_base_name != null ? folder_base_name + "/" : "";
                        File target = new File( destdir, folder + source.getName());
                        boolean ok = MigrationActivity.migrateFile(m, source, target);
                        if( ok) {
                            // Companion files listed as comma-separated extensions are moved when
                            // they exist; the base keeps its trailing dot, so "x.map" with "poi"
                            // gives "x.poi".
                            String extensions = MapManager.getExtensionTarget(source.getName());
                            if( extensions != null) {
                                String[] exts = extensions.split(",");
                                for (String ext : exts) {
                                    String s = source.getName();
                                    String base = s.substring(0, s.lastIndexOf(".")+1);
                                    source = new File(source.getParent(), StringUtils.concat(base, ext));
                                    if (source.exists()) {
                                        folder = folder_base_name != null ? folder_base_name + "/" : "";
                                        File extensionTarget = new File(destdir, folder + source.getName());
                                        boolean ok_2 = MigrationActivity.migrateFile(m, source, extensionTarget);
                                    }
                                }
                            }
                            // The database row gets the new absolute path only after the main file
                            // has been moved.
                            MapInfo changed = mapInfo;
                            changed.path = target.getAbsolutePath();
                            db.updateMap( changed);
                        }
                    }
                }
                ArrayList<MapInfo> maps = (ArrayList<MapInfo>) db.getMaps( 0);
                for( MapInfo map : maps) {
                     String p = map.path;
                }
                ((Handler)handler).sendEmptyMessage( 1);
                break;
            case 2:
                InputStream input = null;
                Bitmap bitmap = null;
                try {
                        input = new FileInputStream( (File) argument);
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inDither = false;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        // RGB_565 stores 2 bytes per pixel instead of 4, halving tile memory at
                        // the cost of alpha.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        bitmap = BitmapFactory.decodeStream( new BufferedInputStream( input, 8192), null, options);
                        // On success the tile is cached and reported with code 1; an undecodable
                        // file is deleted and reported with code 2.
                        if( bitmap != null) {
                            ((Tile) tile).bitmap = bitmap;
                            ((TileLoader) target).memCache.put((Tile) tile);
                            Message message = ((TileLoader) target).createMessage( (Tile) tile, 1);
                            ((Messenger) handler).send( message);
                        } else {
                            boolean bVal = ((File) argument).delete();
                            Message message = ((TileLoader) target).createMessage( (Tile) tile, 2);
                            ((Messenger) handler).send( message);
                        }
                } catch( RejectedExecutionException e) {
                    Log2.i( "AFTrack-Lite", e.getMessage());
                } catch( FileNotFoundException e) {
                    // A permission failure sets `skipDisk` on the loader.
                    if( e.getMessage().contains( "EACCES") || e.getMessage().contains( "denied")) {
                        ((TileLoader) target).skipDisk = true;
                    }
                    Log2.i( "AFTrack-Lite", "Error loading tile from file system: "+e.getMessage());
                } catch( java.lang.OutOfMemoryError e) {
                    ((TileLoader) target).errorCount++;
                    // Below API 21 an out-of-memory error also triggers a garbage collection after
                    // the error count is raised.
                    if (Build.VERSION.SDK_INT < 21) System.gc();
                } catch( RemoteException e) {
                    Log2.i( "AFTrack-Lite", e.getMessage());
                } finally {
                    if( input != null) {
                        try {
                            input.close();
                        } catch( IOException e) {
                            Log2.i( "AFTrack-Lite", e.getMessage());
                        }
                    }
                }
                break;
            // Result codes match mode 2: 1 for a decoded bitmap, 2 for any failure.
            default: // loads the tile bitmap from the plugin pool
                Messenger messenger = (Messenger) argument;
                new Point( ((Tile) tile).x, ((Tile) tile).y);
                int ret = 2;
                Message message = null;
                try {
                    // An empty pool leaves the try through `break`, but the finally block still
                    // runs, so the caller gets a code 2 message.
                    if( ((PluginPoolMapTileServer) target).entries.size() == 0) {
                        break;
                    }
                    if( ((PluginPoolMapTileServer) target).busy) {

                        ((PluginPoolMapTileServer) target).busy = true;
                    }
                    bitmap = ( (PluginTileMap)handler).decodeTileBitmap(((Tile) tile).sourceId);
                    if( bitmap != null) {
                        if( ((PluginPoolMapTileServer) target).busy) {

                            ((PluginPoolMapTileServer) target).busy = true;
                        }
                        ((Tile) tile).bitmap = bitmap;

                        ret = 1;
                    } else {
                        ret = 2;
                    }
                } catch( java.lang.OutOfMemoryError e) {
                    Log2.i( "PluginPoolMapTileServer", "OutOfMemory  "+e.getMessage());
                    ((PluginPoolMapTileServer) target).errorCount++;
                    if (Build.VERSION.SDK_INT < 21) System.gc();
                    ret = 2;
                } catch( Exception e) {
                    Log2.i("PluginPoolMapTileServer", "Pool "+e+" "+((Tile) tile).sourceName);
                    e.printStackTrace();
                    ret = 2;
                } finally {
                    // a loaded bitmap stays on the tile, otherwise it is dropped
                    if( ret != 1) {
                        ((Tile) tile).bitmap = null;
                    }
                    try {
                        message = Message.obtain();
                        message.what = ret;
                        message.obj = tile;
                        messenger.send( message);
                    } catch ( RemoteException e)  {
                        Log2.i( "PluginPoolMapTileServer", e.toString());
                    }
                }
        }
    }
}
