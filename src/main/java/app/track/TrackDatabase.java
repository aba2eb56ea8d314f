/*
 * Keeps one writable SQLite handle for the tracking data and brings its schema to version 15.
 * getWritableDatabase reuses an open writable handle or else opens the file. A new file at version
 * 0 goes through onCreate and an older one through onUpgrade, inside one transaction, so a failing
 * statement rolls the whole step back. onUpgrade applies numbered steps in ascending order and
 * uses hasColumn to skip adding columns that already exist. Every failure in getWritableDatabase
 * returns null, except errors other than StackOverflowError, which are rethrown after the new
 * handle is closed.
 */
package app.track;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.paths.AppPaths;
import app.log.Log2;

/**
 * Opens the file under AppPaths.dataDir directly and runs onCreate and onUpgrade itself. The
 * schema version is 15.
 */
public final class TrackDatabase extends SQLiteOpenHelper {
    /**
     * Cached handle, returned while it stays open and writable; a successful reopen closes it and
     * takes its place.
     */
    public SQLiteDatabase db;

    public static TrackDatabase instance;

    /**
     * The name and version given to SQLiteOpenHelper match the file name and version 15 that
     * getWritableDatabase uses.
     */
    public TrackDatabase(Context context) {
        super(context, "aftrack.db", null, 15);
        this.db = null;
    }

    /**
     * Synchronized so that concurrent callers share one open and upgrade instead of each opening
     * the file and replacing the cached handle.
     */
    @Override
    public final synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase database = null;
        try
        {
            // A closed or read-only cached handle falls through and is replaced below.
            if(this.db!=null)
            {
                if(this.db.isOpen() && !this.db.isReadOnly())
                {
                    return this.db;
                }
            }

            try {
                // The path is joined by plain concatenation, so AppPaths.dataDir must end with a
                // separator for the file to land inside that directory; an open failure returns
                // null and leaves the cached handle as it was.
                database = SQLiteDatabase.openOrCreateDatabase(AppPaths.dataDir+"aftrack.db", null);
            }
            catch(SQLiteCantOpenDatabaseException e){
                Log2.info("==AFTrack==", e.getMessage());
                return null;
            }
            catch(Exception e) {
                Log2.info("==AFTrack==", e.getMessage());
                return null;
            }

            // Version 15 needs no work. A file reporting a version above 15 takes neither branch,
            // commits an empty transaction and is returned unchanged.
            if(database.getVersion()!=15) {
                database.beginTransaction();
                try
                {
                    // Version 0 means a new, empty file, so the full schema and the default rows
                    // are created.
                    if(database.getVersion()==0)
                    {
                        onCreate(database);
                        // The version is set inside the transaction and so is committed only
                        // together with the schema; if onCreate or onUpgrade throws,
                        // endTransaction rolls both back and the next call tries again.
                        database.setVersion(15);
                    }
                    else
                    {
                        if(database.getVersion()<15)
                        {
                            // Example: a file at version 12 runs the steps for 13, 14, 15 and 16
                            // in onUpgrade and is then marked 15.
                            onUpgrade(database, database.getVersion(), 15);
                            database.setVersion(15);
                        }
                    }
                    database.setTransactionSuccessful();
                }
                finally {
                    database.endTransaction();
                }
            }
        }
        catch(SQLiteException sqLiteException)
        {
            // A SQLite error during setup closes the new handle and returns null; the previously
            // cached handle is kept.
            Log2.info("--AFTrack---", sqLiteException.getMessage());
            if(database!=null)
                database.close();
            return null;
        }
        catch (StackOverflowError e)
        {
            Log2.info("AFTrack", e.getLocalizedMessage());
            if(database!=null)
                database.close();
            return null;
        }
        catch (Exception e)
        {
            Log2.info("AFTrack", e.getLocalizedMessage());
            if(database!=null)
                database.close();
            return null;
        }
        catch (Throwable t)
        {
            // Any other error still closes the new handle before it propagates to the caller.
            if(database!=null)
                database.close();
            throw t;
        }
        // Setup succeeded. A non-null cached handle at this point must be closed or read-only,
        // since an open writable one returned early, so it is closed before being replaced and a
        // failure while closing is ignored.
        if(this.db!=null)
        {
            try {
                this.db.close();
            } catch (Exception e) {

            }
        }
        this.db=database;
        return database;
    }

    /**
     * Creates each table with IF NOT EXISTS, so it also runs after the drops in onUpgrade or on a
     * file where some tables already exist. It then inserts one default track and one default
     * waypoint group. Those inserts have no existence check, so every run adds another pair. When
     * called from getWritableDatabase it runs inside that method's transaction.
     */
    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS trackpoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER, type_id INTEGER, lon INTEGER, lat INTEGER, time INTEGER, alt FLOAT DEFAULT 0, depth FLOAT DEFAULT 99999.9, accuracy FLOAT, speed FLOAT, bearing FLOAT); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, parentid INTEGER DEFAULT 0, name TEXT, desc TEXT, type_id INTEGER, start_id INTEGER, stop_id INTEGER, totalstarttime INTEGER, starttime INTEGER, stoptime INTEGER, points INTEGER, total FLOAT, area FLOAT DEFAULT 0, totaltime INTEGER, movingtime INTEGER, minlat INTEGER, maxlat INTEGER, minlon INTEGER, maxlon INTEGER, cenlat INTEGER, cenlon INTEGER, avgspeed FLOAT, avgmovingspeed FLOAT, maxspeed FLOAT, minalt FLOAT, maxalt FLOAT, rise FLOAT, fall FLOAT, color INTEGER DEFAULT -1, v TEXT ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, desc TEXT, wptgrp_id INTEGER, icon TEXT, active INTEGER, proximity FLOAT, lon INTEGER, lat INTEGER, time INTEGER, type INTEGER DEFAULT 0, alt FLOAT); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS waygrps (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, icon TEXT, active INTEGER, proximity FLOAT, track_id INTEGER DEFAULT -1 ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS maps (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER DEFAULT 0, name TEXT, fname TEXT, ftime INTEGER DEFAULT 0, minlat INTEGER, maxlat INTEGER, minlon INTEGER, maxlon INTEGER, w INTEGER, h INTEGER, points INTEGER, scale FLOAT, minzoom INTEGER, maxzoom INTEGER, iscalibrated INTEGER, credits TEXT DEFAULT '', overlay INTEGER DEFAULT 0 ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS mappoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, x INTEGER, y INTEGER, lat FLOAT, lon FLOAT, map_id INTEGER, point_type INTEGER DEFAULT 0 ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, number TEXT, message TEXT, time INTEGER); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, message TEXT ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, message TEXT ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS nvcharts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, cdkey TEXT, activekey TEXT, key TEXT ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS nvdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, file TEXT, icon TEXT, lon INTEGER, lat INTEGER ); ");
        // ON CONFLICT REPLACE makes an insert with an existing prodid delete the old row and store
        // the new one; nvchartfiles does the same for each (prodid, name) pair.
        db.execSQL("CREATE TABLE IF NOT EXISTS nvchartsets (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, prodid INTEGER not null, cmode INTEGER, date INTEGER, cs TEXT,  UNIQUE(prodid) ON CONFLICT REPLACE ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS nvchartfiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, prodid INTEGER,  UNIQUE(prodid, name) ON CONFLICT REPLACE ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS trackpointextention (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER, type_id INTEGER, trkpt_id INTEGER, trkext_id INTEGER, trkext_value TEXT ); ");
        // default
        db.execSQL("insert into tracks( name, desc, type_id, start_id, stop_id, starttime, stoptime, points, total, totaltime, movingtime, minlat, maxlat, minlon, maxlon, cenlat, cenlon, avgspeed, avgmovingspeed, maxspeed, minalt, maxalt, rise, fall) VALUES ( 'Track', 'Track 1', 0, 0, 0, 0, 0, 0, 0.0,  0, 0, 0, 0, 0, 0, 0, 0,     0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0); ");
        db.execSQL("insert into waygrps(name, icon, active, proximity)  VALUES ( 'Wpt Group', 'pointer1.png', 1, 50 ); ");
    }

    /**
     * Steps are cumulative: each if compares oldVersion with its own threshold, so an old file
     * passes through every later step in ascending order. Below 1 the whole schema is dropped and
     * rebuilt, which discards all data.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if(oldVersion == newVersion) return;
        if(oldVersion<1)
        {
            db.execSQL("DROP TABLE IF EXISTS trackpoints");
            db.execSQL("DROP TABLE IF EXISTS tracks");
            db.execSQL("DROP TABLE IF EXISTS waypoints");
            db.execSQL("DROP TABLE IF EXISTS waygrps");
            db.execSQL("DROP TABLE IF EXISTS maps");
            db.execSQL("DROP TABLE IF EXISTS mappoints");
            db.execSQL("DROP TABLE IF EXISTS reports");
            db.execSQL("DROP TABLE IF EXISTS storage");
            db.execSQL("DROP TABLE IF EXISTS nvcharts");
            db.execSQL("DROP TABLE IF EXISTS nvdata");
            db.execSQL("DROP TABLE IF EXISTS nvchartsets");
            db.execSQL("DROP TABLE IF EXISTS nvchartfiles");
            db.execSQL("DROP TABLE IF EXISTS trackpointextention");
            onCreate(db);
        }
        else
        {
            if(oldVersion<2)
                db.execSQL("CREATE TABLE IF NOT EXISTS mappoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, x INTEGER, y INTEGER, lat FLOAT, lon FLOAT, map_id INTEGER, point_type INTEGER DEFAULT 0 ); ");
            if(oldVersion<3)
                db.execSQL("ALTER TABLE tracks ADD v TEXT");
            if(oldVersion<4)
                db.execSQL("CREATE TABLE IF NOT EXISTS reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, number TEXT, message TEXT, time INTEGER); ");
            // Upgrading from below 5 drops reports, losing its rows, and adds the storage table.
            if(oldVersion<5)
            {
                db.execSQL("DROP TABLE IF EXISTS reports");
                db.execSQL("CREATE TABLE IF NOT EXISTS reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, number TEXT, message TEXT, time INTEGER); ");
                db.execSQL("CREATE TABLE IF NOT EXISTS storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, message TEXT ); ");
            }
            // hasColumn guards every ALTER TABLE ADD from here on, because adding a column that
            // already exists is an SQLite error that would roll back the whole upgrade.
            if(oldVersion<6) {
                if (!TrackDatabase.hasColumn(db, "maps", "credits"))
                    db.execSQL("ALTER TABLE maps ADD credits TEXT DEFAULT '' ");
            }
            if(oldVersion<7) {
                if(!TrackDatabase.hasColumn(db, "trackpoints", "depth"))
                    db.execSQL("ALTER TABLE trackpoints ADD depth FLOAT DEFAULT 99999.9 ");
            }
            if(oldVersion<8) {
                if(!TrackDatabase.hasColumn(db, "maps", "ftime"))
                    db.execSQL("ALTER TABLE maps ADD ftime INTEGER DEFAULT 0 ");
                // nvcharts is created first so the following hasColumn check has a table to
                // inspect; a table created by this statement already has key, so the ALTER is
                // skipped.
                db.execSQL("CREATE TABLE IF NOT EXISTS nvcharts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, cdkey TEXT, activekey TEXT, key TEXT ); ");
                if(!TrackDatabase.hasColumn(db, "nvcharts", "key"))
                    db.execSQL("ALTER TABLE nvcharts ADD key TEXT ");
                if(!TrackDatabase.hasColumn(db, "mappoints", "point_type"))
                    db.execSQL("ALTER TABLE mappoints ADD point_type INTEGER DEFAULT 0 ");
            }
            if(oldVersion<9) {
                db.execSQL("CREATE TABLE IF NOT EXISTS nvdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, file TEXT, icon TEXT, lon INTEGER, lat INTEGER ); ");
            }
            if(oldVersion<10) {
                if(!TrackDatabase.hasColumn(db, "maps", "overlay"))
                    db.execSQL("ALTER TABLE maps ADD overlay INTEGER DEFAULT 0 ");
            }
            if(oldVersion<11) {
                if(!TrackDatabase.hasColumn(db, "tracks", "area"))
                    db.execSQL("ALTER TABLE tracks ADD area FLOAT DEFAULT 0 ");
            }
            // Upgrading from below 12 rebuilds both chart-set tables empty, discarding their rows.
            if(oldVersion<12) {
                db.execSQL("DROP TABLE IF EXISTS nvchartsets");
                db.execSQL("DROP TABLE IF EXISTS nvchartfiles");
                db.execSQL("CREATE TABLE IF NOT EXISTS nvchartsets (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, prodid INTEGER not null, cmode INTEGER, date INTEGER, cs TEXT,  UNIQUE(prodid) ON CONFLICT REPLACE ); ");
                db.execSQL("CREATE TABLE IF NOT EXISTS nvchartfiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, prodid INTEGER,  UNIQUE(prodid, name) ON CONFLICT REPLACE ); ");
            }
            if(oldVersion<13) {
                if(!TrackDatabase.hasColumn(db, "tracks", "color"))
                    db.execSQL("ALTER TABLE tracks ADD color INTEGER DEFAULT -1 ");
                if(!TrackDatabase.hasColumn(db, "waygrps", "track_id"))
                    db.execSQL("ALTER TABLE waygrps ADD track_id INTEGER DEFAULT -1 ");
                if(!TrackDatabase.hasColumn(db, "waypoints", "type"))
                    db.execSQL("ALTER TABLE waypoints ADD type INTEGER DEFAULT 0 ");
            }
            if(oldVersion<14) {
                if(!TrackDatabase.hasColumn(db, "tracks", "parentid"))
                    db.execSQL("ALTER TABLE tracks ADD parentid INTEGER DEFAULT 0 ");
            }
            if(oldVersion<15) {
                db.execSQL("CREATE TABLE IF NOT EXISTS trackpointextention (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER, type_id INTEGER, trkpt_id INTEGER, trkext_id INTEGER, trkext_value TEXT ); ");
            }
            // When called from getWritableDatabase, oldVersion is below 15 here, so this step runs
            // on every upgrade and relies on hasColumn not to add parent_id twice.
            if(oldVersion<16) {
                if(!TrackDatabase.hasColumn(db, "maps", "parent_id"))
                    db.execSQL("ALTER TABLE maps ADD parent_id INTEGER DEFAULT 0 ");
            }
        }
    }

    /**
     * Reads column names from a one-row query; the names are available even when the table has no
     * rows. getColumnIndexOrThrow throws for a missing column, so that case, a missing table or
     * any other query error is logged and yields false.
     */
    public static boolean hasColumn(SQLiteDatabase db, String tableName, String columnToCheck){
        Cursor cursor = null;
        try{
            cursor = db.rawQuery("select * from "+tableName+" limit 1", null);
            if (cursor != null && cursor.getColumnIndexOrThrow(columnToCheck) != -1)
                return true;
        }
        catch(Exception e) {
            //Something went wrong. Missing column or different error. Logging will help to find out what and where.
            Log2.info(tableName, tableName + " " + e.getMessage());
        }
        finally{
            // The cursor is closed on every path, including the early return of true.
            if (cursor != null)
                cursor.close();
        }

        return false;
    }

}
