/*
 * Opens an MBTiles SQLite file and reads from it: tiles, UTFGrid grids and grid data, zoom levels,
 * tile ranges and metadata. open must succeed before the query methods are used, because they read
 * the shared database field directly. open may also reopen the file read-write, add a tiles index
 * and set user_version to 1. scaleTile builds a missing tile by cropping and enlarging an ancestor
 * tile fetched through getTileData. An optional Messenger is told when an open succeeds.
 */
package app.mbtiles;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.gps.NoopCallback;
import app.log.Log2;
import app.normevo.AppUtils;

public final class MbTilesDatabase {
    /**
     * Null until open succeeds, and null again if the file is missing or opening fails. getGrid,
     * getGridData, getTileData and getTileRange dereference it without a check.
     */
    public SQLiteDatabase database;
    /**
     * Holds the last metadata parsed by readMetadata, and keeps that value when a later parse
     * throws.
     */
    public TileMetadata metadata;
    /**
     * Cached index of the tile_data column, looked up on the first hit in getTileData and reused
     * afterwards, since every query there selects the same single column.
     */
    public int tileDataIndex = -1;
    public final File file;
    /**
     * Set only when the file existed at construction and a handler was given; open posts its
     * status message through it.
     */
    public Messenger messenger;

    /**
     * Does not open the database; call open afterwards. If the path does not exist, the
     * constructor returns before creating the messenger, so no open message is ever sent for this
     * instance.
     */
    public MbTilesDatabase(final Handler handler, final String s) {
        this.file = new File(s);
        if (!this.file.exists()) {
            return;
        }
        if (handler != null) {
            this.messenger = new Messenger(handler);
        }
    }

    public final void close() {
        // Without an earlier successful open there is nothing to release or close, so the call
        // does nothing. The field is not cleared afterwards.
        if (this.database != null) {
            SQLiteDatabase.releaseMemory();
            this.database.close();
        }
    }

    /**
     * Picks the metadata parser from the MBTiles spec version string. Returns null when the
     * database is not open or the version is not 1.0, 1.1 or 1.2. Otherwise it returns the
     * metadata field.
     */
    public final TileMetadata readMetadata(final String version) {
        final SQLiteDatabase database = this.database;
        if (database == null) {
            return null;
        }
        final Cursor query = database.query("metadata", new String[] { "name", "value" }, null, null, null, null, null);
        NoopCallback callback;
        if (version.equals("1.0")) {
            callback = AppUtils.mbTilesSpec10;
        }
        else if (version.equals("1.1")) {
            callback = AppUtils.mbTilesSpec11;
        }
        else if (version.equals("1.2")) {
            callback = AppUtils.mbTilesSpec12;
        }
        else {
            callback = null;
        }
        // An unknown version still closes the cursor opened above before returning null.
        if (callback == null) {
            query.close();
            return null;
        }
        try {
            metadata = TileMetadata.fromCursor(query, query.getColumnIndex("name"), query.getColumnIndex("value"), callback);
        }
        catch (MbTilesException ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                query.close();
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        return metadata;
    }

    /**
     * Returns a 256x256 tile for x, y at zoom, built from the ancestor tile depth levels up. It
     * searches depth 0 (the tile itself) through 3 and returns null at depth 4. Example: zoom 10,
     * x 5, y 6, depth 1 gives parentZoom 9, abs 1, size 128, parent tile 2, 3, scale 2, left 128
     * and top (2-1-0)*128 = 128. That 128-pixel quarter is stretched to 256.
     */
    public final Bitmap scaleTile(final int x, final int y, final int zoom, final int depth) {
        if (depth >= 4) {
            return null;
        }
        final int parentZoom = zoom - depth;
        // zoom minus parentZoom is just depth, so abs equals depth for the non-negative depths
        // used here.
        final int abs = Math.abs(zoom - parentZoom);
        final int size = 256 >> abs;
        final int parentX = x >> abs;
        final int parentY = y >> abs;
        try {
            final byte[] tileData = this.getTileData(parentX, parentY, parentZoom);
            if (tileData != null) {
                final BitmapDrawable bitmapDrawable = new BitmapDrawable(BitmapFactory.decodeByteArray(tileData, 0, tileData.length));
                final Rect src = new Rect();
                final Rect dst = new Rect();
                final int scale = 1 << abs;
                // The tile's position inside its ancestor, in pixels: x modulo 2^depth selects the
                // column of the sub-square.
                final int left = x % scale * size;
                // tile rows count from the bottom, so the row offset is flipped
                final int top = (scale - 1 - y % scale) * size;
                src.set(left, top, left + size, size + top);
                dst.set(0, 0, 256, 256);
                final Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                new Canvas(bitmap).drawBitmap(bitmapDrawable.getBitmap(), src, dst, null);
                return bitmap;
            }
        }
        catch (Throwable t) {
            Log2.error("MbTilesHolder", "Error scaling tile", t);
        }
        // A missing tile and a caught error both land here and retry one zoom level coarser. Depth
        // 3 recurses once more and gets null from the guard at the top.
        if (depth < 4) {
            return this.scaleTile(x, y, zoom, depth + 1);
        }
        return null;
    }

    /**
     * Returns the raw grid blob for the tile, or null when there is no row or SQLite throws, for
     * example when the file has no grids table. The SQL is built from int values only.
     */
    public final byte[] getGrid(final int zoom, final int column, final int row) {
        byte[] blob = null;
        try {
            final Cursor rawQuery = this.database.rawQuery("SELECT grid FROM grids WHERE zoom_level = " + Integer.toString(zoom) + " AND tile_column = " + Integer.toString(column) + " AND tile_row = " + Integer.toString(row), null);
            if (rawQuery.moveToFirst()) {
                blob = rawQuery.getBlob(0);
            }
            rawQuery.close();
        }
        catch (SQLiteException ex) {
        }
        return blob;
    }

    /**
     * Maps each key_name to its key_json for one tile. If a key_name repeats, the later row wins.
     * The map is empty when there are no rows. A missing grid_data table is not caught here.
     */
    public final HashMap getGridData(final int zoom, final int column, final int row) {
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        final Cursor rawQuery = this.database.rawQuery("SELECT key_name, key_json FROM grid_data WHERE zoom_level = " + Integer.toString(zoom) + " AND tile_column = " + Integer.toString(column) + " AND tile_row = " + Integer.toString(row), null);
        while (rawQuery.moveToNext()) {
            hashMap.put(rawQuery.getString(0), rawQuery.getString(1));
        }
        rawQuery.close();
        return hashMap;
    }

    /**
     * Note the argument order column, row, zoom, which differs from getGrid. Returns null when the
     * tile is absent, otherwise the first matching blob, as undecoded image bytes.
     */
    public final byte[] getTileData(final int column, final int row, final int zoom) {
        final Cursor rawQuery = this.database.rawQuery("select tile_data from tiles where tile_column=? and tile_row=? and zoom_level=? LIMIT 1", new String[] { Integer.toString(column), Integer.toString(row), Integer.toString(zoom) });
        if (!rawQuery.moveToFirst()) {
            rawQuery.close();
            return null;
        }
        if (this.tileDataIndex == -1) {
            this.tileDataIndex = rawQuery.getColumnIndex("tile_data");
        }
        final byte[] blob = rawQuery.getBlob(this.tileDataIndex);
        rawQuery.close();
        return blob;
    }

    /**
     * Lists each distinct zoom_level as an Integer, in the order SQLite returns them. The list is
     * empty when the database is not open or has no tiles.
     */
    public final ArrayList getZoomLevels() {
        final ArrayList<Object> list = new ArrayList<Object>();
        if (this.database != null) {
            final Cursor rawQuery = this.database.rawQuery("select distinct zoom_level from tiles", null);
            if (rawQuery.moveToFirst()) {
                for (int columnIndex = rawQuery.getColumnIndex("zoom_level"); !rawQuery.isAfterLast(); rawQuery.moveToNext()) {
                    list.add(rawQuery.getInt(columnIndex));
                }
            }
            rawQuery.close();
        }
        return list;
    }

    /**
     * The tiles present at a zoom level: left and right are the lowest and highest tile_row, top
     * and bottom the lowest and highest tile_column (rows counted from the south as MBTiles does).
     * All 0 when the level has no tiles.
     */
    public final Rect getTileRange(final int zoom) {
        // Example: tiles only at row 3..5 and column 10..12 give the Rect (3, 10, 5, 12).
        final Rect range = new Rect();
        final Cursor rawQuery = this.database.rawQuery("select min(tile_row), min(tile_column), max(tile_row), max(tile_column) from tiles where zoom_level=?", new String[] { Integer.toString(zoom) });
        if (rawQuery.moveToFirst()) {
            range.set(rawQuery.getInt(0), rawQuery.getInt(1), rawQuery.getInt(2), rawQuery.getInt(3));
        }
        rawQuery.close();
        return range;
    }

    /**
     * Opens the file read-only and, when upgrade is true and user_version is not 1, migrates it. A
     * missing file or a failed open leaves database null and sends no message. The migration skips
     * files that already have an index on tiles. Otherwise it reopens read-write and, only for
     * version 0, adds a unique index on zoom_level, tile_column and tile_row. It then sets
     * user_version to 1.
     */
    public final void open(final boolean upgrade) {
        final File file = this.file;
        try {
            if (!file.exists()) {
                this.database = null;
                return;
            }
            this.database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        catch (Exception ex) {
            this.database = null;
            return;
        }
        final Messenger messenger = this.messenger;
        if (messenger != null) {
            final Message obtain = Message.obtain();
            // Code 3 is sent after every successful open, even when upgrade is false. A send failure is
            // only logged.
            obtain.what = 3;
            try {
                messenger.send(obtain);
            }
            catch (RemoteException ex) {
                Log2.info("AFTrack-Lite", ex.toString());
            }
        }
        // upgrade enables the index check and the user_version upgrade.
        if (!upgrade) {
            return;
        }
        // Version 1 marks a file that is already migrated, so nothing below runs for it.
        final int version = this.database.getVersion();
        if (version != 1) {
            // an existing index on the tiles table means no upgrade is needed
            try {
                final Cursor rawQuery = this.database.rawQuery("SELECT * FROM sqlite_master where type='index' and tbl_name='tiles'", null);
                if (rawQuery.moveToFirst()) {
                    rawQuery.close();
                    return;
                }
                rawQuery.close();
            }
            catch (Exception ex3) {
                ex3.printStackTrace();
            }
            // Reopened read-write because the read-only connection cannot write.
            final SQLiteDatabase writable;
            try {
                writable = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
            catch (SQLiteException ex4) {
                ex4.printStackTrace();
                return;
            }
            // The read-only handle is closed only after the writable one opened, so database never
            // points at a closed connection here.
            this.database.close();
            this.database = writable;
            this.database.beginTransaction();
            try {
                // Any other version that is not 1 (for example 2) gets only the version bump, with
                // no index. A failed CREATE INDEX is printed and the version is still set to 1 in
                // the same transaction.
                if (version == 0) {
                    try {
                        this.database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS tiles_idx ON tiles (zoom_level, tile_column, tile_row)");
                    }
                    catch (SQLException ex2) {
                        ex2.printStackTrace();
                    }
                }
                this.database.setVersion(1);
                this.database.setTransactionSuccessful();
            }
            finally {
                this.database.endTransaction();
            }
        }
    }
}
