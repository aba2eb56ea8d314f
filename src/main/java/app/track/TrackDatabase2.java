/*
 * Manages the app's SQLite schema at version 13. getWritableDatabase returns the cached handle
 * while it is open and writable. Otherwise it opens the file, reads user_version, and in one
 * transaction runs onCreate for a new file or onUpgrade for an older one before stamping 13.
 * onUpgrade applies numbered steps in ascending order, many guarded by columnExists, so an older
 * file gains every later change. Failures are logged and become a null return.
 */
package app.track;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.paths.AppPaths;
import app.log.Log2;

/**
 * Opens the track database file under AppPaths.dataDir directly and keeps one writable handle
 * in database for reuse. The helper's own open path is not used.
 */
public final class TrackDatabase2 extends SQLiteOpenHelper {
    /**
     * Shared by all callers of getWritableDatabase; it is replaced only after a new open fully
     * succeeds, and the previous handle is closed at that point.
     */
    public SQLiteDatabase database = null;

    /**
     * getWritableDatabase repeats "aftrack.db" and 13 as literals, so a schema bump has to change
     * every occurrence together.
     */
    public TrackDatabase2(Context p_context) {
        super(p_context, "aftrack.db", null, 13);
    }

    /**
     * Reads the result columns of a one-row select, which carry names even when the table is
     * empty. A missing column or table throws inside the try, is logged with the table name as
     * tag, and yields false. The cursor is closed in every case. Example: maps without overlay
     * gives false, so step 10 adds it.
     */
    public static boolean columnExists(SQLiteDatabase p_database, String p_table, String p_column) {
        boolean v_result = false;
        Cursor v_c = null;
        try {
            v_c = p_database.rawQuery("select * from " + p_table + " limit 1", null);
            if (v_c != null&& v_c.getColumnIndexOrThrow(p_column) != -1) {
                v_result = true;
            }
        } catch (Exception e) {
            Log2.i(p_table, p_table + " " + e.getMessage());
        } finally {
            if (v_c != null) {
                v_c.close();
            }
        }
        return v_result;
    }

    @Override
	public final synchronized SQLiteDatabase getWritableDatabase() {
        if (this.database != null && this.database.isOpen() && !this.database.isReadOnly()) {
            return this.database;
        }
        SQLiteDatabase v_sqlitedatabase=null;
        try {
        	v_sqlitedatabase = SQLiteDatabase.openOrCreateDatabase( AppPaths.dataDir + "aftrack.db", null);
        	// The file's user_version; a newly created file reads 0.
        	int v_version = v_sqlitedatabase.getVersion();
        	// A file at 13 skips all schema work. A file above 13 passes both branches untouched
        	// and keeps its version.
        	if (v_version != 13) {
        		// Schema changes and the version stamp commit together. If onCreate or onUpgrade
        		// throws, endTransaction runs without success and everything rolls back; the
        		// exception then reaches the catch below, which returns null.
        		v_sqlitedatabase.beginTransaction();
        		try {
        			if (v_version == 0) {
        				onCreate(v_sqlitedatabase);
        				v_sqlitedatabase.setVersion(13);
        			} else if (v_version < 13) {
        				// Example: a file at version 10 runs the steps for below 11, 12, 13 and
        				// 14, then is stamped 13.
        				onUpgrade(v_sqlitedatabase, v_version, 13);
        				v_sqlitedatabase.setVersion(13);
        			}
        			v_sqlitedatabase.setTransactionSuccessful();
        		} finally {
        			v_sqlitedatabase.endTransaction();
        		}
        	}
        } catch (StackOverflowError v_stackoverflow) {
            try {
                Log2.i("AFTrack", v_stackoverflow.getLocalizedMessage());
            } finally {
                if (v_sqlitedatabase != null) {
                    v_sqlitedatabase.close();
                }
            }
            return null;
        } catch (Exception v_exception1) {
            try {
                Log2.i("AFTrack", v_exception1.getLocalizedMessage());
            } finally {
                if (v_sqlitedatabase != null) {
                    v_sqlitedatabase.close();
                }
            }
            return null;
        } catch (Throwable v_throwable) {
            if (v_sqlitedatabase != null) {
            	v_sqlitedatabase.close();
            }
            throw v_throwable;
        }

        // Reached only after success, so a failed open leaves the field unchanged. Errors while
        // closing the old handle are ignored.
        if (this.database != null) {
            try {
                this.database.close();
            } catch (Exception e) {}
        }
        this.database = v_sqlitedatabase;
        return this.database;
    }

    @Override
	public final void onCreate(SQLiteDatabase p_database) {
        p_database.execSQL("CREATE TABLE IF NOT EXISTS trackpoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER, type_id INTEGER, "
                + "lon INTEGER, lat INTEGER, time INTEGER, alt FLOAT, depth FLOAT DEFAULT 99999.9, accuracy FLOAT, speed FLOAT, bearing FLOAT); ");
        p_database.execSQL("CREATE TABLE IF NOT EXISTS tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, parentid INTEGER DEFAULT 0, name TEXT, desc TEXT, type_id INTEGER, start_id INTEGER, stop_id INTEGER, totalstarttime INTEGER, starttime INTEGER, stoptime INTEGER, points INTEGER, total FLOAT, area FLOAT DEFAULT 0, totaltime INTEGER, movingtime INTEGER, minlat INTEGER, maxlat INTEGER, minlon INTEGER, maxlon INTEGER, cenlat INTEGER, cenlon INTEGER, avgspeed FLOAT, avgmovingspeed FLOAT, maxspeed FLOAT, minalt FLOAT, maxalt FLOAT, rise FLOAT, fall FLOAT, color INTEGER DEFAULT -1, v TEXT ); ");
        p_database.execSQL("CREATE TABLE IF NOT EXISTS waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, desc TEXT, wptgrp_id INTEGER, icon TEXT, active INTEGER, proximity FLOAT, lon INTEGER, lat INTEGER, time INTEGER, type INTEGER DEFAULT 0, alt FLOAT); ");
        p_database.execSQL("CREATE TABLE IF NOT EXISTS waygrps (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, icon TEXT, active INTEGER, proximity FLOAT, track_id INTEGER DEFAULT -1 ); ");
        p_database.execSQL("CREATE TABLE IF NOT EXISTS maps (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, fname TEXT, ftime INTEGER DEFAULT 0, minlat INTEGER, maxlat INTEGER, minlon INTEGER, maxlon INTEGER, w INTEGER, h INTEGER, points INTEGER, scale FLOAT, minzoom INTEGER, maxzoom INTEGER, iscalibrated INTEGER, credits TEXT DEFAULT '', overlay INTEGER DEFAULT 0 ); ");
        p_database.execSQL("CREATE TABLE IF NOT EXISTS mappoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, x INTEGER, y INTEGER, lat FLOAT, lon FLOAT, map_id INTEGER, point_type INTEGER DEFAULT 0 ); ");
        p_database.execSQL("CREATE TABLE IF NOT EXISTS reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, number TEXT, message TEXT, time INTEGER); ");
        p_database.execSQL("CREATE TABLE IF NOT EXISTS storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, message TEXT ); ");
        p_database.execSQL("CREATE TABLE IF NOT EXISTS storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, message TEXT ); ");
        p_database.execSQL("CREATE TABLE IF NOT EXISTS nvcharts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, cdkey TEXT, activekey TEXT, key TEXT ); ");
        p_database.execSQL("CREATE TABLE IF NOT EXISTS nvdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, file TEXT, icon TEXT, lon INTEGER, lat INTEGER ); ");
        p_database.execSQL("CREATE TABLE IF NOT EXISTS nvchartsets (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, prodid INTEGER not null, cmode INTEGER, date INTEGER, cs TEXT,  UNIQUE(prodid) ON CONFLICT REPLACE ); ");
        p_database.execSQL("CREATE TABLE IF NOT EXISTS nvchartfiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, prodid INTEGER,  UNIQUE(prodid, name) ON CONFLICT REPLACE ); ");
        // Columns left out take their declared defaults, such as parentid 0, color -1 and area 0.
        p_database.execSQL("insert into tracks( name, desc, type_id, start_id, stop_id, starttime, stoptime, points, total, totaltime, movingtime, minlat, maxlat, minlon, maxlon, cenlat, cenlon, avgspeed, avgmovingspeed, maxspeed, minalt, maxalt, rise, fall) VALUES ( 'Track', 'Track 1', 0, 0, 0, 0, 0, 0, 0.0,  0, 0, 0, 0, 0, 0, 0, 0,     0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0); ");
        p_database.execSQL("insert into waygrps(name, icon, active, proximity)  VALUES ( 'Wpt Group', '" + AppPaths.iconDir + "pointer1.png', 1, 50 ); ");
    }

    @Override
	public final void onUpgrade(SQLiteDatabase p_database, int p_oldVersion, int p_newVersion) {
        if (p_oldVersion == p_newVersion) {
            return;
        }
        // getWritableDatabase sends version 0 to onCreate, so this reset runs only for negative
        // versions or direct calls. It wipes all data, and the return skips the later steps
        // because onCreate already wrote the final schema.
        if (p_oldVersion < 1) {
            p_database.execSQL("DROP TABLE IF EXISTS trackpoints");
            p_database.execSQL("DROP TABLE IF EXISTS tracks");
            p_database.execSQL("DROP TABLE IF EXISTS waypoints");
            p_database.execSQL("DROP TABLE IF EXISTS waygrps");
            p_database.execSQL("DROP TABLE IF EXISTS maps");
            p_database.execSQL("DROP TABLE IF EXISTS mappoints");
            p_database.execSQL("DROP TABLE IF EXISTS reports");
            p_database.execSQL("DROP TABLE IF EXISTS storage");
            p_database.execSQL("DROP TABLE IF EXISTS nvcharts");
            p_database.execSQL("DROP TABLE IF EXISTS nvdata");
            p_database.execSQL("DROP TABLE IF EXISTS nvchartsets");
            p_database.execSQL("DROP TABLE IF EXISTS nvchartfiles");
            onCreate(p_database);
            return;
        }
        if (p_oldVersion < 2) {
            p_database.execSQL(
                    "CREATE TABLE IF NOT EXISTS mappoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, x INTEGER, y INTEGER, lat FLOAT, lon FLOAT, map_id INTEGER, point_type INTEGER DEFAULT 0 ); ");
        }
        // This ALTER has no columnExists check; if tracks already has v, it throws and the
        // surrounding transaction rolls back the whole upgrade.
        if (p_oldVersion < 3) {
            p_database.execSQL(
                    "ALTER TABLE tracks ADD v TEXT");
        }
        if (p_oldVersion < 4) {
            p_database.execSQL(
                    "CREATE TABLE IF NOT EXISTS reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, number TEXT, message TEXT, time INTEGER); ");
        }
        if (p_oldVersion < 5) {
            // Any rows in reports are lost before it is recreated with the same columns.
            p_database.execSQL(
                    "DROP TABLE IF EXISTS reports");
            p_database.execSQL(
                    "CREATE TABLE IF NOT EXISTS reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, number TEXT, message TEXT, time INTEGER); ");
            p_database.execSQL(
                    "CREATE TABLE IF NOT EXISTS storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, message TEXT ); ");
        }
        if (p_oldVersion < 6 && !columnExists(p_database, "maps", "credits")) {
            p_database.execSQL("ALTER TABLE maps ADD credits TEXT DEFAULT '' ");
        }
        if (p_oldVersion < 7 && !columnExists(p_database, "trackpoints", "depth")) {
            p_database.execSQL("ALTER TABLE trackpoints ADD depth FLOAT DEFAULT 99999.9 ");
        }
        if (p_oldVersion < 8) {
            if (!columnExists(p_database, "maps", "ftime")) {
                p_database.execSQL("ALTER TABLE maps ADD ftime INTEGER DEFAULT 0 ");
            }
            // Creates nvcharts if absent; an older nvcharts that lacks key gets it just below.
            p_database.execSQL(
                    "CREATE TABLE IF NOT EXISTS nvcharts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, cdkey TEXT, activekey TEXT, key TEXT ); ");
            if (!columnExists(p_database, "nvcharts", "key")) {
                p_database.execSQL(
                        "ALTER TABLE nvcharts ADD key TEXT ");
            }
            if (!columnExists(p_database, "mappoints", "point_type")) {
                p_database.execSQL(
                        "ALTER TABLE mappoints ADD point_type INTEGER DEFAULT 0 ");
            }
        }
        if (p_oldVersion < 9) {
            p_database.execSQL(
                    "CREATE TABLE IF NOT EXISTS nvdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, file TEXT, icon TEXT, lon INTEGER, lat INTEGER ); ");
        }
        if (p_oldVersion < 10 && !columnExists(p_database, "maps", "overlay")) {
            p_database.execSQL("ALTER TABLE maps ADD overlay INTEGER DEFAULT 0 ");
        }
        if (p_oldVersion < 11 && !columnExists(p_database, "tracks", "area")) {
            p_database.execSQL("ALTER TABLE tracks ADD area FLOAT DEFAULT 0 ");
        }
        if (p_oldVersion < 12) {
            // Both chart tables lose their rows. They are recreated with ON CONFLICT REPLACE, so
            // inserting an existing prodid, or prodid and name pair, replaces that row.
            p_database.execSQL("DROP TABLE IF EXISTS nvchartsets");
            p_database.execSQL("DROP TABLE IF EXISTS nvchartfiles");
            p_database.execSQL(
                    "CREATE TABLE IF NOT EXISTS nvchartsets (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, prodid INTEGER not null, cmode INTEGER, date INTEGER, cs TEXT,  UNIQUE(prodid) ON CONFLICT REPLACE ); ");
            p_database.execSQL(
                    "CREATE TABLE IF NOT EXISTS nvchartfiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, prodid INTEGER,  UNIQUE(prodid, name) ON CONFLICT REPLACE ); ");
        }
        if (p_oldVersion < 13) {
            if (!columnExists(p_database, "tracks", "color")) {
                p_database.execSQL("ALTER TABLE tracks ADD color INTEGER DEFAULT -1 ");
            }
            if (!columnExists(p_database, "waygrps", "track_id")) {
                p_database.execSQL("ALTER TABLE waygrps ADD track_id INTEGER DEFAULT -1 ");
            }
            if (!columnExists(p_database, "waypoints", "type")) {
                p_database.execSQL("ALTER TABLE waypoints ADD type INTEGER DEFAULT 0 ");
            }
        }
        // Since getWritableDatabase only upgrades files below 13, this condition holds on each
        // such call; the columnExists guard skips it where parentid is present.
        if (p_oldVersion < 14 && !columnExists(p_database, "tracks", "parentid")) {
            p_database.execSQL("ALTER TABLE tracks ADD parentid INTEGER DEFAULT 0 ");
        }
    }
}
