/*
 * Exposes the app's SQLite track data through a ContentProvider with twelve tables, each reachable
 * by a list URI and a single-row URI ending in a numeric id. The constructor fills the UriMatcher,
 * and every operation switches on the int code it returns. onCreate opens the writable database
 * into the shared database field, which all later calls use, so it must have run first. insert and
 * bulkInsert both go through insertRow, which checks required columns for some tables, writes the
 * row, notifies observers and returns a row URI. query reads through SQLiteQueryBuilder, and
 * update and delete write directly, each notifying on the request URI.
 */
package de.dortetia.aftrack.data;

import util.StringUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;

import app.elevation.MapAttributeParser;

import app.track.ChartFileRef;
import app.track.ChartSet;
import app.track.FlightRecord;
import app.track.MapInfo;
import app.track.MapPoint;
import app.track.NormeVoRecord;
import app.track.SmsReceiver;
import app.track.TrackStatistics;
import app.track.TrackDatabase2;
import app.track.TrackPointContract;
import app.track.Waypoint;
import app.track.WayGroup;

import app.log.Log2;

import app.paths.AppPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DatabaseProvider extends ContentProvider {
	
	/**
	 * Codes come in pairs: the odd code addresses a whole table, and the even code addresses one
	 * row whose id is the second path segment.
	 */
	private static final int TRACKPOINTS = 1; //Wildcard Type to query all trackpoints
	private static final int TRACKPOINTS_ID = 2; //Wildcard Type to query a single trackpoint
	private static final int TRACKS = 3; //Wildcard Type to query all tracks
	private static final int TRACKS_ID = 4; //Wildcard Type to query a single track
	private static final int WAYPOINTS = 5; //Wildcard Type to query all waypoints
	private static final int WAYPOINTS_ID = 6; //Wildcard Type to query a single waypoint
	private static final int WAYGRPS = 7; //Wildcard Type to query all waygroups
	private static final int WAYGRPS_ID = 8; //Wildcard Type to query a single waygroup
	private static final int MAPS = 9; //Wildcard Type to query all maps
	private static final int MAPS_ID = 10; //Wildcard Type to query a single map
	private static final int MAPPOINTS = 11;//Wildcard Type to query all mappoints
	private static final int MAPPOINTS_ID = 12;//Wildcard Type to query a single mappoint
	/**
	 * These pairs follow the same odd/even scheme as the commented ones above.
	 */
	private static final int REPORTS = 13;
	private static final int REPORTS_ID = 14;
	private static final int STORAGE = 15;
	private static final int STORAGE_ID = 16;
	private static final int NVCHARTS = 17;
	private static final int NVCHARTS_ID = 18;
	private static final int NVDATA = 19;
	private static final int NVDATA_ID = 20;
	private static final int NVCHARTSETS = 21;
	private static final int NVCHARTSETS_ID = 22;
	private static final int CHARTFILES = 23;
	private static final int CHARTFILES_ID = 24;
	
	private static final String TAG = "AFTrack";
	
	/**
	 * Every URI is registered under this authority, so a URI with any other authority matches
	 * nothing and ends in an IllegalArgumentException from the default branches.
	 */
	private static final String AUTHORITY = "org.example.trackapp.lite";
	
	//database handler object
	public SQLiteDatabase database;
	//The Uri matcher handler for different types of data requests
	public final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * The permissions and the matcher are set up here, before onCreate runs, so the matcher is
	 * complete before any call reaches the switch statements.
	 */
	public DatabaseProvider() {
		setWritePermission("org.example.trackapp.WRITE_TRACK_DATA"); //Enforce the write permission for this provider
		setReadPermission("org.example.trackapp.READ_TRACK_DATA"); //Enforce the read permission for this provider
		// Building the URI Matcher: a list URI and a single-row URI for each table
		uriMatcher.addURI(AUTHORITY, "trackpoints", TRACKPOINTS);
		// The "#" wildcard matches only a numeric segment, so "trackpoints/12" gives
		// TRACKPOINTS_ID but "trackpoints/abc" gives NO_MATCH.
		uriMatcher.addURI(AUTHORITY, "trackpoints/#", TRACKPOINTS_ID);
		uriMatcher.addURI(AUTHORITY, "tracks", TRACKS);
		uriMatcher.addURI(AUTHORITY, "tracks/#", TRACKS_ID);
		uriMatcher.addURI(AUTHORITY, "waypoints", WAYPOINTS);
		uriMatcher.addURI(AUTHORITY, "waypoints/#", WAYPOINTS_ID);
		uriMatcher.addURI(AUTHORITY, "waygrps", WAYGRPS);
		uriMatcher.addURI(AUTHORITY, "waygrps/#", WAYGRPS_ID);
		uriMatcher.addURI(AUTHORITY, "maps", MAPS);
		uriMatcher.addURI(AUTHORITY, "maps/#", MAPS_ID);
		uriMatcher.addURI(AUTHORITY, "mappoints", MAPPOINTS);
		uriMatcher.addURI(AUTHORITY, "mappoints/#", MAPPOINTS_ID);
		uriMatcher.addURI(AUTHORITY, "reports", REPORTS);
		uriMatcher.addURI(AUTHORITY, "reports/#", REPORTS_ID);
		uriMatcher.addURI(AUTHORITY, "storage", STORAGE);
		uriMatcher.addURI(AUTHORITY, "storage/#", STORAGE_ID);
		uriMatcher.addURI(AUTHORITY, "nvcharts", NVCHARTS);
		uriMatcher.addURI(AUTHORITY, "nvcharts/#", NVCHARTS_ID);
		uriMatcher.addURI(AUTHORITY, "nvdata", NVDATA);
		uriMatcher.addURI(AUTHORITY, "nvdata/#", NVDATA_ID);
		uriMatcher.addURI(AUTHORITY, "nvchartsets", NVCHARTSETS);
		uriMatcher.addURI(AUTHORITY, "nvchartsets/#", NVCHARTSETS_ID);
		// The "nvchartfiles" path maps to the CHARTFILES code pair.
		uriMatcher.addURI(AUTHORITY, "nvchartfiles", CHARTFILES);
		uriMatcher.addURI(AUTHORITY, "nvchartfiles/#", CHARTFILES_ID);
	}

	/**
	 * Writes all rows in one transaction. If any insertRow call throws, setTransactionSuccessful
	 * is skipped and endTransaction in the finally block rolls back every row from this call
	 * before the exception propagates.
	 */
	@Override
	public final int bulkInsert(Uri uri, ContentValues[] values)
	{
		// Declared outside the loop so that, after a full pass, it holds values.length and can be
		// returned. An empty array commits an empty transaction and returns 0.
		int count;
		try {
			//Begin a transaction.
			database.beginTransaction();
			// The URI is matched once for the whole batch and passed on, rather than matched again
			// for each row.
			int matchCode = uriMatcher.match(uri);
			for(count = 0; count < values.length; ++count)
			{
				ContentValues tempValues = values[count];
				// null rows are inserted as empty values
				if(tempValues == null)
				{
					tempValues = new ContentValues();
				}
				// Each row notifies observers on its own, so a batch of n rows sends n change
				// notifications.
				insertRow( uri, matchCode, tempValues);
			}
			//Signal the successful completion of a transaction.
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return count; //return the count of bulk insert
	}

	/**
	 * Only the list codes are accepted, so a single-row URI such as "tracks/5" falls to the
	 * default branch and throws. To remove one row, callers pass an id condition in the selection.
	 */
	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		String tableName;
		switch (uriMatcher.match(uri)) {
		case TRACKPOINTS:
			tableName = "trackpoints";
			break;
		case TRACKS:
			tableName = "tracks";
			break;
		case WAYPOINTS:
			tableName = "waypoints";
			break;
		case WAYGRPS:
			tableName = "waygrps";
			break;			
		case MAPS:
			tableName = "maps";
			break;
		case MAPPOINTS:
			tableName = "mappoints";
			break;
		case REPORTS:
			tableName = "reports";
			break;
		case STORAGE:
			tableName = "storage";
			break;
		case NVCHARTS:
			tableName = "nvcharts";
			break;
		case NVDATA:
			tableName = "nvdata";
			break;
		case NVCHARTSETS:
			tableName = "nvchartsets";
			break;
		case CHARTFILES:
			tableName = "nvchartfiles";
			break;
		default:
			throw new IllegalArgumentException(StringUtils.concat("Unknown URL ", uri));
		}
		// The selection goes to SQLite unchanged. A null selection deletes every row in the table,
		// and the returned count is the number of rows removed.
		int count = database.delete(tableName, selection, selectionArgs);
		// The third argument asks for a network sync with the notification. Observers are notified
		// even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null, true);
		return count;
	}

	/**
	 * Returns a "dir" type for list codes and an "item" type for single-row codes. The five nv*
	 * table pairs return the same strings as MAPS and MAPS_ID.
	 */
	@Override
	public final String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case TRACKPOINTS:
			return "vnd.android.cursor.dir/vnd.google.trackpoint";
		case TRACKPOINTS_ID:
			return "vnd.android.cursor.item/vnd.google.trackpoint";
		case TRACKS:
			return "vnd.android.cursor.dir/vnd.google.track";
		case TRACKS_ID:
			return "vnd.android.cursor.item/vnd.google.track";
		case WAYPOINTS:
			return "vnd.android.cursor.dir/vnd.google.waypoint";
		case WAYPOINTS_ID:
			return "vnd.android.cursor.item/vnd.google.waypoint";
		case WAYGRPS:
			return "vnd.android.cursor.dir/vnd.google.waygrp";
		case WAYGRPS_ID:
			return "vnd.android.cursor.item/vnd.google.waygrp";
		case MAPS:
			return "vnd.android.cursor.dir/vnd.google.map";
		case MAPS_ID:
			return "vnd.android.cursor.item/vnd.google.map";
		case MAPPOINTS:
			return "vnd.android.cursor.dir/vnd.google.mappoint";
		case MAPPOINTS_ID:
			return "vnd.android.cursor.item/vnd.google.mappoint";
		case REPORTS:
			return "vnd.android.cursor.dir/vnd.google.report";
		case REPORTS_ID:
			return "vnd.android.cursor.item/vnd.google.report";
		case STORAGE:
			return "vnd.android.cursor.dir/vnd.google.storage";
		case STORAGE_ID:
			return "vnd.android.cursor.item/vnd.google.storage";
		case NVCHARTS:
			return "vnd.android.cursor.dir/vnd.google.map";
		case NVCHARTS_ID:
			return "vnd.android.cursor.item/vnd.google.map";
		case NVDATA:
			return "vnd.android.cursor.dir/vnd.google.map";
		case NVDATA_ID:
			return "vnd.android.cursor.item/vnd.google.map";
		case NVCHARTSETS:
			return "vnd.android.cursor.dir/vnd.google.map";
		case NVCHARTSETS_ID:
			return "vnd.android.cursor.item/vnd.google.map";
		case CHARTFILES:
			return "vnd.android.cursor.dir/vnd.google.map";
		case CHARTFILES_ID:
			return "vnd.android.cursor.item/vnd.google.map";
		default:
			throw new IllegalArgumentException(StringUtils.concat("Unknown URL ", uri));
		}
	}

	/**
	 * A null values argument is replaced by an empty ContentValues, so insertRow can call
	 * containsKey without a null check.
	 */
	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		ContentValues tempValues;
		if (values == null) 
		{
			tempValues = new ContentValues();
		} 
		else 
		{
			tempValues = values;
		}
		return (insertRow(uri, uriMatcher.match(uri), tempValues));
	}
	
	/**
	 * Takes a code that is already matched, so bulkInsert can reuse one match for many rows. The
	 * returned URI is built from a base URI held by another class plus the new row id, while the
	 * change notification goes to the request URI. A single-row code such as TRACKS_ID falls to
	 * the default branch and throws.
	 */
	public final Uri insertRow(Uri uri, int matchCode, ContentValues values) {
		long rowId;
		if (uri == null) {
			throw new IllegalArgumentException(StringUtils.concat("No values ", uri));
		}
		switch(matchCode) {
		case TRACKPOINTS:
			// A trackpoint row must carry lat, lon and time. If any key is missing, nothing is
			// written and an IllegalArgumentException is thrown.
			if(values.containsKey("lat") &&
					values.containsKey("lon") &&
					values.containsKey("time")) {
				
				rowId = database.insert("trackpoints", "_id", values);
				// SQLiteDatabase.insert returns -1 on failure, so this test accepts every real row
				// id. The other tables use > 0 instead.
				if(rowId >= 0) {
					Uri newTrackPointUri = MapAttributeParser.appendId(TrackPointContract.trackPointsUri, rowId);
					getContext().getContentResolver().notifyChange(uri, null, true);
					return (newTrackPointUri);
				}
				// SQLiteException is a subclass of SQLException, so a caller that catches
				// SQLException handles this case and the other tables' failures alike.
				throw new SQLiteException(StringUtils.concat("Failed to insert row into ", uri));
			}
			throw new IllegalArgumentException("Latitude, longitude, and time values are required.");
		case TRACKS:
			// A track row needs both starttime and start_id before it is inserted.
			if((values.containsKey("starttime")) &&
					(values.containsKey("start_id"))) {
				
				rowId = database.insert("tracks", "_id", values);
				if(rowId > 0) {
					Uri newTrackUri = MapAttributeParser.appendId(TrackStatistics.TRACKS_URI, rowId);
					getContext().getContentResolver().notifyChange(uri, null, true);
					return (newTrackUri);
				}
				throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
			}
			throw new IllegalArgumentException("Both start time and start id values are required.");
		case WAYPOINTS:
			// These tables check no columns. With "_id" as the null-column hack, an empty
			// ContentValues still inserts a row with a NULL _id, so SQLite assigns the id.
			rowId = database.insert("waypoints", "_id", values);
			if(rowId > 0) {
				Uri newWayPointUri = MapAttributeParser.appendId(Waypoint.WAYPOINTS_URI, rowId);
				getContext().getContentResolver().notifyChange(uri, null, true);
				return (newWayPointUri);
			}
			throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
		case WAYGRPS:
			rowId = database.insert("waygrps", "_id", values);
			if(rowId > 0) {
				Uri newWayGroupUri = MapAttributeParser.appendId(WayGroup.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(uri, null, true);
				return (newWayGroupUri);
			}
			throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));			
		case MAPS:
			// A map row must have a name, which is the only column check for this table.
			if (values.containsKey("name")) {
				rowId = database.insert("maps", "_id", values);
				if(rowId > 0) {
					Uri newMapUri = MapAttributeParser.appendId(MapInfo.MAPS_URI, rowId);
					getContext().getContentResolver().notifyChange(uri, null, true);
					return (newMapUri);	
				}
				throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
			}
			throw new IllegalArgumentException("Name value is required.");
		case MAPPOINTS:
			rowId = database.insert("mappoints", "_id", values);
			if(rowId > 0) {
				Uri newMapPointUri = MapAttributeParser.appendId(MapPoint.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(uri, null, true);
				return (newMapPointUri);
			}
			throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
		case REPORTS:
			rowId = database.insert("reports", "_id", values);
			if(rowId > 0) {
				// The reports and storage rows both get row URIs based on constants in
				// SmsReceiver.
				Uri newReportUri = MapAttributeParser.appendId(SmsReceiver.reportsUri, rowId);
				getContext().getContentResolver().notifyChange(uri, null, true);
				return (newReportUri);
			}
			throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
		case STORAGE:
			rowId = database.insert("storage", "_id", values);
			if(rowId > 0) {
				Uri newStorageUri = MapAttributeParser.appendId(SmsReceiver.storageUri, rowId);
				getContext().getContentResolver().notifyChange(uri, null, true);
				return (newStorageUri);
			}
			throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));			
		case NVCHARTS:
			rowId = database.insert("nvcharts", "_id", values);
			if(rowId > 0) {
				Uri newChartUri = MapAttributeParser.appendId(NormeVoRecord.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(uri, null, true);
				return (newChartUri);
			}
			throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
		case NVDATA:
			rowId = database.insert("nvdata", "_id", values);
			if(rowId > 0) {
				Uri newDataUri = MapAttributeParser.appendId(FlightRecord.dataUri, rowId);
				getContext().getContentResolver().notifyChange(uri, null, true);
				return (newDataUri);
			}
			throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
		case NVCHARTSETS:
			// replace runs INSERT OR REPLACE, so a row that conflicts on a unique key is
			// overwritten instead of failing. With null as the null-column hack, empty values give
			// no valid statement, replace returns -1, and the SQLException below is thrown.
			rowId = database.replace("nvchartsets", null, values);
			if(rowId > 0) {
				Uri newDataUri = MapAttributeParser.appendId(ChartSet.chartSetsUri, rowId);
				getContext().getContentResolver().notifyChange(uri, null, true);
				return (newDataUri);
			}
			throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
		case CHARTFILES:
			// Writes to nvchartfiles with the same replace behaviour as nvchartsets.
			rowId = database.replace("nvchartfiles", null, values);
			if(rowId > 0) {
				Uri newDataUri = MapAttributeParser.appendId(ChartFileRef.chartFilesUri, rowId);
				getContext().getContentResolver().notifyChange(uri, null, true);
				return (newDataUri);
			}
			throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
		default:
			throw new IllegalArgumentException(StringUtils.concat("Unknown URL ", uri));
		}
	}

	/**
	 * Opens the database only when external storage is mounted. If it is not mounted, the whole
	 * process is killed instead of running without data.
	 */
	@Override
	public final boolean onCreate() {
		// Set the location of the track data
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File filesPath = new File(AppPaths.dataDir);
			// The data directory and its .nomedia marker are created together, and only on the run
			// that first finds the directory missing.
			if(!filesPath.exists()) {
				filesPath.mkdirs();
				// Create a .nomedia file if it does not exist
				File nomedia = new File(AppPaths.dataDir, ".nomedia");
				// A single zero byte is written, since only the file's presence matters to the
				// media scanner. An IOException here, for example when mkdirs failed, is ignored
				// and start-up continues.
				try (FileOutputStream out = new FileOutputStream(nomedia)) {
					out.write(0);
				} catch (IOException e) {
					// do nothing
				}
			}
			TrackDatabase2 tdh = new TrackDatabase2(getContext());
			
			// getWritableDatabase creates or upgrades the schema through the helper as needed. The
			// result is kept in the shared field that every other method uses.
			database = tdh.getWritableDatabase();
			tdh.close();
			// Returning true tells the platform the provider is ready. A null database gives
			// false.
			if(database != null) {
				return (true);
			}
		} else {
			// The database is not available. Log the error
			// and exit the process
			Log2.i(TAG, "Database on SD card not available");
			// Log2 records the reason before the process ends itself.
			Process.killProcess(Process.myPid());
		}
		return false;
	}

	@Override
	public final Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// Each case picks a table. Single-row codes also add an id restriction, which
		// SQLiteQueryBuilder joins to the caller's selection with AND.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		case TRACKPOINTS:
			qb.setTables("trackpoints");
			// The first six list tables default to ascending _id order when the caller gives none.
			// The storage and nv* lists keep the caller's order, which may be null.
			if(sortOrder == null) {
				// Default sort order
				sortOrder = "_id";
			}
			break;
		case TRACKPOINTS_ID:
			qb.setTables("trackpoints");
			// For "tracks/7", getPathSegments() is ["tracks", "7"], so get(1) gives "7" and the
			// condition becomes _id=7.
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			// A single-row query ignores any sort order the caller passed.
			sortOrder = null;
			break;
		case TRACKS:
			qb.setTables("tracks");
			if(sortOrder == null) {
				// Default sort order
				sortOrder = "_id";
			}			
			break;
		case TRACKS_ID:
			qb.setTables("tracks");
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			sortOrder = null;
			break;
		case WAYPOINTS:
			qb.setTables("waypoints");
			if(sortOrder == null) {
				// Default sort order
				sortOrder = "_id";
			}
			break;
		case WAYPOINTS_ID:
			qb.setTables("waypoints");
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			sortOrder = null;
			break;
		case WAYGRPS:			
			qb.setTables("waygrps");
			if(sortOrder == null) {
				// Default sort order
				sortOrder = "_id";
			}			
			break;
		case WAYGRPS_ID:
			qb.setTables("waygrps");
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			sortOrder = null;
			break;
		case MAPS:
			qb.setTables("maps");
			if(sortOrder == null) {
				// Default sort order
				sortOrder = "_id";
			}			
			break;
		case MAPS_ID:
			qb.setTables("maps");
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			sortOrder = null;
			break;
		case MAPPOINTS:
			qb.setTables("mappoints");
			if(sortOrder == null) {
				// Default sort order
				sortOrder = "_id";
			}			
			break;
		case MAPPOINTS_ID:
			qb.setTables("mappoints");
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			sortOrder = null;
			break;
		case REPORTS:
			qb.setTables("reports");
			if(sortOrder == null) {
				// Default sort order
				sortOrder = "_id";
			}
			break;
		case REPORTS_ID:
			qb.setTables("reports");
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			sortOrder = null;
			break;
		case STORAGE:
			qb.setTables("storage");
			break;
		case STORAGE_ID:
			qb.setTables("storage");
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			sortOrder = null;
			break;			
		case NVCHARTS:
			qb.setTables("nvcharts");
			break;
		case NVCHARTS_ID:
			qb.setTables("nvcharts");
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			sortOrder = null;
			break;
		case NVDATA:
			qb.setTables("nvdata");
			break;
		case NVDATA_ID:
			qb.setTables("nvdata");
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			sortOrder = null;
			break;
		case NVCHARTSETS:
			qb.setTables("nvchartsets");
			break;
		case NVCHARTSETS_ID:
			qb.setTables("nvchartsets");
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			sortOrder = null;
			break;
		case CHARTFILES:
			qb.setTables("nvchartfiles");
			break;
		case CHARTFILES_ID:
			qb.setTables("nvchartfiles");
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			sortOrder = null;
			break;
		default:
			throw new IllegalArgumentException(StringUtils.concat("Unknown URL ", uri));
		}
		// Grouping and having are always null, so the cursor returns plain rows filtered by the id
		// condition and the caller's selection.
		Cursor c = qb.query(database, projection, selection, selectionArgs,
				null, null, sortOrder);
		// Registers the cursor on the request URI, so a later notifyChange from insert, update or
		// delete on that URI can prompt observers to reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Returns -1 instead of throwing when the database is missing or closed. Only trackpoints,
	 * tracks, waypoints, waygrps, maps, mappoints and storage are handled. Reports and the nv*
	 * codes reach the default branch and throw.
	 */
	@Override
	public final int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String keyId;       
		int count;
		if(database != null && database.isOpen()) {
			switch (uriMatcher.match(uri)) {
			case TRACKPOINTS:
				count = database.update("trackpoints", values,
						selection, selectionArgs);
				break;
			case TRACKPOINTS_ID:
				keyId = uri.getPathSegments().get(1);
				// The id is put in front of the caller's condition, with that condition in
				// parentheses. For "tracks/7" with selection "name=? OR x=1", the clause becomes
				// _id=7 AND (name=? OR x=1), so the OR stays limited to row 7.
				count = database.update("trackpoints",
						values, "_id=" + keyId
						+ (!TextUtils.isEmpty(selection) ? " AND ("
								+ selection + ')' : ""),
								selectionArgs);
				break;
			case TRACKS:
				count = database.update("tracks", values,
						selection, selectionArgs);
				break;
			case TRACKS_ID:
				keyId = uri.getPathSegments().get(1);
				count = database.update("tracks",
						values, "_id=" + keyId
						+ (!TextUtils.isEmpty(selection) ? " AND ("
								+ selection + ')' : ""),
								selectionArgs);
				break;
			case WAYPOINTS:
				count = database.update("waypoints", values,
						selection, selectionArgs);
				break;
			case WAYPOINTS_ID:
				keyId = uri.getPathSegments().get(1);
				count = database.update("waypoints",
						values, "_id=" + keyId
						+ (!TextUtils.isEmpty(selection) ? " AND ("
								+ selection + ')' : ""),
								selectionArgs);
				break;
			case WAYGRPS:
				count = database.update("waygrps", values,
						selection, selectionArgs);
				break;
			case WAYGRPS_ID:
				keyId = uri.getPathSegments().get(1);
				count = database.update("waygrps",
						values, "_id=" + keyId
						+ (!TextUtils.isEmpty(selection) ? " AND ("
								+ selection + ')' : ""),
								selectionArgs);
				break;
			case MAPS:
				count = database.update("maps", values,
						selection, selectionArgs);
				break;
			case MAPS_ID:
				keyId = uri.getPathSegments().get(1);
				count = database.update("maps",
						values, "_id=" + keyId
						+ (!TextUtils.isEmpty(selection) ? " AND ("
								+ selection + ')' : ""),
								selectionArgs);
				break;
			case MAPPOINTS:
				count = database.update("mappoints", values,
						selection, selectionArgs);
				break;
			case MAPPOINTS_ID:
				keyId = uri.getPathSegments().get(1);
				count = database.update("mappoints",
						values, "_id=" + keyId
						+ (!TextUtils.isEmpty(selection) ? " AND ("
								+ selection + ')' : ""),
								selectionArgs);
				break;
			case STORAGE:
				count = database.update("storage", values,
						selection, selectionArgs);
				break;
			case STORAGE_ID:
				keyId = uri.getPathSegments().get(1);
				count = database.update("storage",
						values, "_id=" + keyId
						+ (!TextUtils.isEmpty(selection) ? " AND ("
								+ selection + ')' : ""),
								selectionArgs);
				break;
			default:
				throw new IllegalArgumentException(StringUtils.concat("Unknown URL ", uri));
			}
			// Observers are notified even when no row matched and count is 0. The closed-database
			// branch sends no notification.
			getContext().getContentResolver().notifyChange(uri, null, true);
		} else {
			count = -1;
		}
		return count;
	}
}
