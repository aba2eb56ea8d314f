/*
 * Opens an SQLite tile file through ChartDbHelper and keeps the handle in a static field shared by
 * all instances. status records whether the last open succeeded (1) or failed (-1). The no-arg
 * constructor leaves the file unset, so open returns at once for it.
 */
package app.tiles2;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.track.ChartDbHelper;

import java.io.File;

public final class TileDatabase {

	public TileDatabase(final Context context, final String mbtitilePath) {
		this.status = -1;
		this.deleteSql = "delete from tiles where name=? ";
		this.context = context;
		this.mbtiles = new File(mbtitilePath);
	}

	public TileDatabase() {
		this.deleteSql = "delete from tiles where name=? ";
		this.context = null;
	}

	/** open SQLite database */
	public final void open() {
		try {
			if (this.context == null || this.mbtiles == null) {
				return;
			}
			ChartDbHelper dbHelper = new ChartDbHelper((Context) this.context, ((File) this.mbtiles).getAbsolutePath(), 1,1);
			// The handle is static, so a new open closes and replaces any database opened before.
			if (database != null) {
				database.close();
				database = null;
			}
			database = dbHelper.getWritableDatabase();
			if (TileDatabase.database == null) {
				return;
			}
            // The counts act as a probe: a missing or unreadable tiles table throws, and the catch
            // sets status -1 and closes the database.
            DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM tiles", null);
            DatabaseUtils.longForQuery(database, "SELECT COUNT(DISTINCT name) FROM tiles", null);
		} catch (Exception exception) {
			status = -1;
			if (database != null) {
				database.close();
			}
			database = null;
			return;
		}
		status = 1;
	}

	public int status;
	public final Object context;
	public Object mbtiles;
	public final Object deleteSql;

	public static SQLiteDatabase database;
}
