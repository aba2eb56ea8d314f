/*
 * Opens a SQLite file for one of two schemas chosen by mode. Mode 0 is a ships table at schema
 * version 2; any other mode is a tiles table at version 1. getWritableDatabase sends each call to
 * openShipDatabase or openTileDatabase. Each of these opens or creates the file at path directly,
 * creates or upgrades the schema inside a transaction, and keeps the connection in cachedDb. Later
 * calls reuse that handle while it stays open and writable. onCreate and onUpgrade switch on the
 * same mode, so the schema always matches the open method that calls them.
 */
package app.track;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.Log2;

public final class ChartDbHelper extends SQLiteOpenHelper
{
	/**
	 * Shared by both open methods and replaced only while holding the object's lock.
	 */
	public SQLiteDatabase	cachedDb;
	public final String	path;
	public final int   	mode;

	/**
	 * name is kept as path and passed straight to openOrCreateDatabase as a file path.
	 */
	public ChartDbHelper(Context context, String name, int version, int mode)
	{
		super(context, name, null, version);
		cachedDb = null;
		this.mode = mode;
		path = name;
	}

	private synchronized SQLiteDatabase openShipDatabase() {
		// A new handle is opened when none is cached, when the cached one has been closed, or when
		// it is read-only.
		if (cachedDb == null || !cachedDb.isOpen() || cachedDb.isReadOnly()) {
			SQLiteDatabase sqlitedatabase = null;
			try
			{
				try
				{
					sqlitedatabase = SQLiteDatabase.openOrCreateDatabase(path, null);
				}
				catch (Exception openException)
				{
					// An open failure is logged and returns null, so callers of
					// getWritableDatabase must handle a null database.
					Log2.i("==AFTrack==", openException.getMessage());
					return null;
				}
				int version = sqlitedatabase.getVersion();
				// A new file reports version 0; it gets the ships table and is stamped version 2.
				// Version 1 is upgraded to add the grp column. A version above 2 runs neither
				// branch and commits an empty transaction.
				if (version != 2)
				{
                    // Schema changes and setVersion commit together. If onCreate throws,
                    // endTransaction rolls back, the version stays 0, and the next open tries the
                    // creation again.
                    sqlitedatabase.beginTransaction();
					try{
						if (version == 0)
						{
							onCreate(sqlitedatabase);
							sqlitedatabase.setVersion(2);
						}
						else if (version < 2)
						{
							onUpgrade(sqlitedatabase, version, 2);
							sqlitedatabase.setVersion(2);
						}
						sqlitedatabase.setTransactionSuccessful();
					} finally{
						sqlitedatabase.endTransaction();
					}
				}

				// The previous handle is closed only after the new one is ready, and errors while
				// closing it are ignored.
				if (cachedDb != null) {
					try {
						cachedDb.close();
					} catch (Exception ex){}
				}
				cachedDb = sqlitedatabase;
				return cachedDb;
			}
			catch (SQLiteException sqliteexception)
			{
				Log2.i("--AFTrack---", sqliteexception.getMessage());
				if(sqlitedatabase != null)
				{
					sqlitedatabase.close();
				}
				return null;
			}catch(StackOverflowError se){
				Log2.i("AFTrack", se.getLocalizedMessage());
				if(sqlitedatabase != null)
				{
					sqlitedatabase.close();
				}
				return null;
			}catch(Exception ex){
				Log2.i("AFTrack", ex.getLocalizedMessage());
				if(sqlitedatabase != null)
				{
					sqlitedatabase.close();
				}
				return null;
			}catch(Throwable t){
				if(sqlitedatabase != null)
				{
					sqlitedatabase.close();
				}
				throw t;
			}
		} else {
			return cachedDb;
		}
	}

	private synchronized SQLiteDatabase openTileDatabase() 
	{
		if (cachedDb == null || !cachedDb.isOpen() || cachedDb.isReadOnly()) {
			SQLiteDatabase sqlitedatabase = null;
			try
			{
				try
				{
					sqlitedatabase = SQLiteDatabase.openOrCreateDatabase(path, null);
				}
				catch (Exception openException)
				{
					Log2.i("==AFTrack==", openException.getMessage());
					return null;
				}
				int version = sqlitedatabase.getVersion();
				// A fresh file (version 0) gets the tiles table and is stamped version 1.
				if (version != 1)
				{
                    sqlitedatabase.beginTransaction();
					try{
						if (version == 0)
						{
							onCreate(sqlitedatabase);
							sqlitedatabase.setVersion(1);
						}
						else if (version < 1)
						{
							onUpgrade(sqlitedatabase, version, 1);
							sqlitedatabase.setVersion(1);
						}
						sqlitedatabase.setTransactionSuccessful();
					} finally{
						sqlitedatabase.endTransaction();
					}
				}

				if (cachedDb != null) {
					try {
						cachedDb.close();
					} catch (Exception ex){}
				}
				cachedDb = sqlitedatabase;
				return cachedDb;
			}
			catch (SQLiteException sqliteexception)
			{
				Log2.i("--AFTrack---", sqliteexception.getMessage());
				if(sqlitedatabase != null)
				{
					sqlitedatabase.close();
				}
				return null;
			}catch(StackOverflowError se){
				Log2.i("AFTrack", se.getLocalizedMessage());
				if(sqlitedatabase != null)
				{
					sqlitedatabase.close();
				}
				return null;
			}catch(Exception ex){
				Log2.i("AFTrack", ex.getLocalizedMessage());
				if(sqlitedatabase != null)
				{
					sqlitedatabase.close();
				}
				return null;
			}catch(Throwable t){
				if(sqlitedatabase != null)
				{
					sqlitedatabase.close();
				}
				throw t;
			}
		} else {
			return cachedDb;
		}
	}
	
	
	@Override
	public final synchronized SQLiteDatabase getWritableDatabase()
	{
		// Mode 0 selects the ship schema. Every other value, 1 included, falls into the tile
		// schema.
		switch (mode)
		{
		case 0:
			SQLiteDatabase db = openShipDatabase();
			return db;
		default:
		case 1:
			db = openTileDatabase();
			return db;
		}
	}

	@Override
	public final void onCreate(SQLiteDatabase sqlitedatabase)
	{
		switch (mode)
		{
		case 0:
			// mmsi is both the primary key and the target of a unique index, so inserting a second
			// row with the same mmsi fails.
			sqlitedatabase.execSQL("CREATE TABLE ships ( mmsi TEXT PRIMARY KEY, "
					+ "name TEXT default '', "
					+ "callsign TEXT default '', "
					+ "type INTEGER default 0, "
					+ "length INTEGER default 0, "
					+ "width INTEGER default 0, "
					+ "grp INTEGER default 0, "
					+ "time INTEGER default 0 )");
			sqlitedatabase.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ships_idx ON ships ( mmsi )");
			break;

		default:
		case 1:
			// Only key is unique. A second row with the same key violates tiles_idx.
			sqlitedatabase.execSQL("CREATE TABLE tiles ( name TEXT, key TEXT, data BLOB )");
			sqlitedatabase.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS tiles_idx ON tiles (key)");
			break;
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion)
	{
		switch (mode)
		{
		case 0:
			// Reading one row is enough to learn the column names, even from an empty table. If
			// grp is missing, getColumnIndexOrThrow throws, the empty catch leaves found false,
			// and the column is then added.
			if(oldVersion < 2){
				Cursor cursor = null;
				boolean found = false;
				try{
					cursor = sqlitedatabase.rawQuery("select * from ships limit 1", null);
					if (cursor != null)
					{
						if (cursor.getColumnIndexOrThrow("grp")!=-1)
						{
							found = true;
						}
					}
				} catch (Exception ex){
				} finally{
					if(cursor != null)
						cursor.close();
				}
				if(!found){
					sqlitedatabase.execSQL("ALTER TABLE ships ADD grp INTEGER default 0; ");
				}
			}
			break;
		case 1:
			// The tiles schema has no upgrade steps.
			break;
		}
	}
}
