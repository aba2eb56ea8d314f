package android.support.v4.media.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.collection.ArrayMap;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.gps.NmeaParser;
import app.log.FlagHolder;
import app.log.Log2;
import app.map5.AreaOverlay;
import app.map5.RouteOverlay2;
import app.paths.AppPaths;
import app.settings.MapPreferencesFragment;
import app.track.ChartFileRef;
import app.track.ChartSet;
import app.track.DatabaseAccess;
import app.track.FlightRecord;
import app.track.MapInfo;
import app.track.MapPoint;
import app.track.Record;
import app.track.SmsReceiver;
import app.track.TrackPoint;
import app.track.TrackPointContract;
import app.track.TrackStatistics;
import app.track.WayGroup;
import app.track.Waypoint;
import app.ui2.ConfigListener;
import app.ui2.ExportResultHandler;
import app.ui2.MessageHandler;
import app.ui2.OrientationLockProgressDialog;
import app.ui2.OsrmRouteThread;
import app.ui2.ResultCallback;
import app.ui2.SelectionCallback;
import app.ui2.SettingsLauncher;
import coding.NetworkRequest2;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.gps.GpsdService;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.util.online.traccar.TraccarService;
import util.StringUtils;

/**
 * Three kinds of object share this class, chosen by the constructor:
 * <ul>
 * <li>{@code new AppDatabase(Context)}: the database facade over {@link DatabaseAccess} (held in delegate) for
 * tracks, track points and their extensions, waypoints and groups, maps and map points, SMS
 * reports and nav-data charts;</li>
 * <li>{@code new AppDatabase(8)}: the S-57 symbol registry (delegate is an ArrayMap from feature type to an
 * ArrayMap from attribute key to symbol name);</li>
 * <li>{@code new AppDatabase(kind, owner)}: a callback whose owner is held in delegate. Kind 5 exports the area of an
 * {@link AreaOverlay}, 6 the route of a {@link RouteOverlay2}, 7 receives a Signal K stream for
 * the gpsd service, 10 and 12 store the track colour, 11, 13 and 16 the route colour, 14 and 15
 * apply a new map layout and 18 follows a Traccar stream.</li>
 * </ul>
 */
public class AppDatabase implements ConfigListener, ResultCallback, SelectionCallback, NetworkRequest2.Listener {
    /** Extension kinds of trackpointextention.trkext_id. */
    public static final int EXT_LABEL = 1;
    public static final int EXT_DESCRIPTION = 2;
    public static final int EXT_COMMENT = 3;
    public static final int EXT_TAG = 4;

    public final int kind;
    public Object delegate;

    public AppDatabase(Context context) {
        this.kind = 0;
        this.delegate = new DatabaseAccess(context);
    }

    public AppDatabase(int kind) {
        this.kind = kind;
        if (kind == 8) {
            this.delegate = new ArrayMap();
        }
    }

    public AppDatabase(int kind, Object owner) {
        this.kind = kind;
        this.delegate = owner;
    }

    // ------------------------------------------------------------------------------ database

    private DatabaseAccess access() {
        return (DatabaseAccess) delegate;
    }

    /** The open database, or null when the facade could not open one. */
    private SQLiteDatabase db() {
        Object database = access().database;
        return database instanceof SQLiteDatabase ? (SQLiteDatabase) database : null;
    }

    private static String[] args(long... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    private static boolean has(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index);
    }

    private static long getLong(Cursor cursor, String column, long fallback) {
        return has(cursor, column) ? cursor.getLong(cursor.getColumnIndex(column)) : fallback;
    }

    private static int getInt(Cursor cursor, String column, int fallback) {
        return has(cursor, column) ? cursor.getInt(cursor.getColumnIndex(column)) : fallback;
    }

    private static double getDouble(Cursor cursor, String column, double fallback) {
        return has(cursor, column) ? cursor.getDouble(cursor.getColumnIndex(column)) : fallback;
    }

    private static String getString(Cursor cursor, String column, String fallback) {
        return has(cursor, column) ? cursor.getString(cursor.getColumnIndex(column)) : fallback;
    }

    private static long idOf(Uri uri) {
        return uri == null ? -1L : Long.parseLong(uri.getLastPathSegment());
    }

    // ------------------------------------------------------------------------------ tracks

    /** Column values of a track row; bounds and totals come from the track's timer. */
    private static ContentValues trackValues(TrackStatistics track) {
        ContentValues values = new ContentValues();
        values.put("name", track.trackName);
        values.put("desc", track.trackId);
        values.put("type_id", track.hashStage);
        values.put("start_id", track.lastPointTime);
        values.put("stop_id", track.endTime);
        values.put("points", track.pointCount);
        values.put("cenlat", track.segmentCount);
        values.put("cenlon", track.lastIndex);
        values.put("area", track.averageSpeed);
        values.put("minalt", track.minAltitude);
        values.put("maxalt", track.maxAltitude);
        values.put("v", track.hashSource);
        if (track.timer != null) {
            values.put("totalstarttime", track.timer.startTime);
            values.put("starttime", track.timer.firstTimestamp);
            values.put("stoptime", track.timer.lastTimestamp);
            values.put("total", track.timer.distance);
            values.put("totaltime", track.timer.pausedMillis);
            values.put("movingtime", track.timer.elapsedMillis);
            values.put("minlat", track.timer.minLatitudeE6());
            values.put("maxlat", track.timer.getElapsedSeconds());
            values.put("minlon", track.timer.reset2());
            values.put("maxlon", track.timer.getTimerValue());
            values.put("avgmovingspeed", track.timer.averageSpeed());
            values.put("avgspeed", track.timer.pausedMillis == 0 ? 0.0
                    : track.timer.distance / (track.timer.pausedMillis / 1000.0));
            values.put("maxspeed", track.timer.maxSpeed);
            values.put("rise", track.timer.ascent);
            values.put("fall", track.timer.descent);
        } else {
            values.put("starttime", track.startTimeMs);
            values.put("total", track.distance);
            values.put("rise", track.ascent);
            values.put("fall", track.descent);
        }
        return values;
    }

    /** Builds a track from a row of the tracks table (without its points). */
    public static TrackStatistics trackFromCursor(Cursor cursor) {
        TrackStatistics track = new TrackStatistics();
        track.startMillis = getLong(cursor, "_id", -1L);
        track.trackName = getString(cursor, "name", track.trackName);
        track.trackId = getString(cursor, "desc", track.trackId);
        track.hashStage = getInt(cursor, "type_id", 0);
        track.lastPointTime = getLong(cursor, "start_id", -1L);
        track.endTime = getLong(cursor, "stop_id", -1L);
        track.pointCount = getInt(cursor, "points", 0);
        track.segmentCount = getInt(cursor, "cenlat", 0);
        track.lastIndex = getInt(cursor, "cenlon", 0);
        track.averageSpeed = getDouble(cursor, "area", 0.0);
        track.minAltitude = getDouble(cursor, "minalt", track.minAltitude);
        track.maxAltitude = getDouble(cursor, "maxalt", track.maxAltitude);
        track.hashSource = getString(cursor, "v", "");
        track.timer.startTime = getLong(cursor, "totalstarttime", 0L);
        track.timer.firstTimestamp = getLong(cursor, "starttime", -1L);
        track.timer.lastTimestamp = getLong(cursor, "stoptime", -1L);
        track.timer.distance = getDouble(cursor, "total", 0.0);
        track.timer.pausedMillis = getLong(cursor, "totaltime", 0L);
        track.timer.elapsedMillis = getLong(cursor, "movingtime", 0L);
        track.timer.maxSpeed = getDouble(cursor, "maxspeed", 0.0);
        track.timer.ascent = getDouble(cursor, "rise", 0.0);
        track.timer.descent = getDouble(cursor, "fall", 0.0);
        track.timer.extendBounds(getInt(cursor, "maxlat", 0), getInt(cursor, "minlon", 0),
                getInt(cursor, "maxlon", 0), getInt(cursor, "minlat", 0));
        track.finished = track.timer.crossesDateline;
        track.ascent = track.timer.ascent;
        track.descent = track.timer.descent;
        track.distance = track.timer.distance;
        track.startTimeMs = track.timer.firstTimestamp;
        track.durationMs = track.timer.pausedMillis;
        return track;
    }

    /** Inserts a track row and answers its URI (the last segment is the new id). */
    public final Uri insertTrack(TrackStatistics track) {
        return access().insert2(TrackStatistics.TRACKS_URI, trackValues(track));
    }

    /** Writes the track's name, type, statistics and bounds to its row. */
    public final void updateTrack(TrackStatistics track) {
        SQLiteDatabase db = db();
        if (db != null) {
            db.update("tracks", trackValues(track), "_id=?", args(track.startMillis));
        }
    }

    /**
     * Replaces the stored points of the track by the points it holds, stored with the track's
     * type, and records the ids of the first and the last point.
     */
    public final void replaceTrackPoints(TrackStatistics track) {
        deleteTrackPoints(track.startMillis);
        ArrayList<TrackPoint> points = new ArrayList<TrackPoint>(track.points);
        if (points.isEmpty()) {
            return;
        }
        insertPoints(points.toArray(new TrackPoint[0]), points.size(), track.startMillis, track.hashStage);
        track.lastPointTime = points.get(0).pointId;
        track.endTime = points.get(points.size() - 1).pointId;
        updateTrack(track);
    }

    /** The track with this id, or null. */
    public final TrackStatistics getTrack(long id) {
        SQLiteDatabase db = db();
        if (db == null) {
            return null;
        }
        Cursor cursor = db.query("tracks", null, "_id=?", args(id), null, null, null);
        try {
            return cursor.moveToFirst() ? trackFromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Loads the stored points of the track (waypoint history points excluded) in storage order,
     * at most count of them when count is positive. With verify the track hash is computed again
     * while the points are added.
     */
    public final void loadTrackPoints(TrackStatistics track, int count, boolean verify) {
        SQLiteDatabase db = db();
        if (db == null) {
            return;
        }
        track.clearPoints();
        track.pointCount = 0;
        track.distance = 0;
        Cursor cursor = db.query("trackpoints", null, "track_id=? AND type_id<>?",
                args(track.startMillis, 6), null, null, "_id");
        try {
            int loaded = 0;
            while (cursor.moveToNext() && (count <= 0 || loaded < count)) {
                TrackPoint point = pointFromCursor(cursor);
                if (verify) {
                    track.addVerifiedPoint(point, true);
                } else {
                    track.addPoint(point);
                }
                loaded++;
            }
        } finally {
            cursor.close();
        }
    }

    /** The id of the newest point stored for the track, or -1. */
    public final long lastPointId(long trackId) {
        SQLiteDatabase db = db();
        if (db == null) {
            return -1L;
        }
        Cursor cursor = db.query("trackpoints", new String[] {"MAX(_id)"}, "track_id=?", args(trackId),
                null, null, null);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : -1L;
        } finally {
            cursor.close();
        }
    }

    /** Deletes the track with its points and point extensions. */
    public final void deleteTrack(long id) {
        SQLiteDatabase db = db();
        if (db != null) {
            deletePointExtensions(id);
            deleteTrackPoints(id);
            db.delete("tracks", "_id=?", args(id));
        }
    }

    /** Deletes the point extensions (instructions, descriptions, tags) of the track. */
    public final void deletePointExtensions(long trackId) {
        SQLiteDatabase db = db();
        if (db != null) {
            db.delete("trackpointextention", "track_id=?", args(trackId));
        }
    }

    /** Deletes the points of the track (waypoint history points keep theirs). */
    public final void deleteTrackPoints(long trackId) {
        SQLiteDatabase db = db();
        if (db != null) {
            db.delete("trackpoints", "track_id=? AND type_id<>?", args(trackId, 6));
        }
    }

    /** Cursor over the tracks matching the caller's selection, oldest first. */
    public final Cursor queryTracks(String selection) {
        return access().query(TrackStatistics.TRACKS_URI, null, selection, "_id");
    }

    /**
     * Tracks of one type, oldest first, without their points. Type 8 asks for every route, the
     * computed ones (type 1) and the kept ones (type 7).
     */
    public final ArrayList getTracks(int type) {
        ArrayList<TrackStatistics> list = new ArrayList<TrackStatistics>();
        SQLiteDatabase db = db();
        if (db == null) {
            return list;
        }
        Cursor cursor = type == 8
                ? db.query("tracks", null, "type_id=? OR type_id=?", args(1, 7), null, null, "_id")
                : db.query("tracks", null, "type_id=?", args(type), null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                list.add(trackFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    // ------------------------------------------------------------------------------ track points

    private static ContentValues pointValues(TrackPoint point, long trackId, long type) {
        ContentValues values = new ContentValues();
        values.put("track_id", trackId);
        values.put("type_id", type);
        values.put("lat", (int) (point.latitude * 1E6));
        values.put("lon", (int) (point.longitude * 1E6));
        values.put("time", point.time);
        if (point.hasAltitude) {
            values.put("alt", point.altitude);
        }
        values.put("depth", point.depth);
        values.put("accuracy", point.accuracy);
        values.put("speed", point.speed);
        values.put("bearing", point.bearing);
        return values;
    }

    /** Builds a point from a row of the trackpoints table. */
    public static TrackPoint pointFromCursor(Cursor cursor) {
        TrackPoint point = new TrackPoint();
        point.pointId = getLong(cursor, "_id", 0L);
        point.pointType = getInt(cursor, "type_id", 0);
        point.latitude = getInt(cursor, "lat", 0) / 1E6;
        point.longitude = getInt(cursor, "lon", 0) / 1E6;
        point.time = getLong(cursor, "time", 0L);
        point.hasAltitude = has(cursor, "alt");
        point.altitude = getDouble(cursor, "alt", 0.0);
        point.depth = (float) getDouble(cursor, "depth", 99999.9);
        point.accuracy = (float) getDouble(cursor, "accuracy", 99.0);
        point.speed = (float) getDouble(cursor, "speed", -1.0);
        point.bearing = (float) getDouble(cursor, "bearing", 0.0);
        return point;
    }

    /** Applies one row of the trackpointextention table to the point. */
    public static void applyPointExtension(Cursor cursor, TrackPoint point) {
        String value = getString(cursor, "trkext_value", null);
        switch (getInt(cursor, "trkext_id", 0)) {
            case EXT_LABEL:
                point.label = value;
                break;
            case EXT_DESCRIPTION:
                point.description = value;
                break;
            case EXT_COMMENT:
                point.comment = value;
                break;
            case EXT_TAG:
                if (value != null) {
                    if (point.tags == null) {
                        point.tags = new HashSet<String>();
                    }
                    point.tags.add(value);
                }
                break;
            default:
                break;
        }
    }

    /** Stores one point of the track and gives it its new id. */
    public final void insertPoint(TrackPoint point, long trackId, long type) {
        Uri uri = access().insert2(TrackPointContract.trackPointsUri, pointValues(point, trackId, type));
        if (uri != null) {
            point.pointId = idOf(uri);
        }
    }

    /** Stores the first count points of the buffer in one transaction and gives them their ids. */
    public final void insertPoints(TrackPoint[] buffer, int count, long trackId, long type) {
        if (count <= 0 || db() == null) {
            return;
        }
        ContentValues[] values = new ContentValues[count];
        for (int i = 0; i < count; i++) {
            values[i] = pointValues(buffer[i], trackId, type);
        }
        access().bulkInsert(TrackPointContract.trackPointsUri, values, buffer);
    }

    /**
     * Stores the extensions of one point (instruction label, description, comment, tags),
     * replacing those stored for it before.
     */
    public final void storePointExtensions(TrackPoint point, long trackId, long type, long pointId) {
        SQLiteDatabase db = db();
        if (db == null) {
            return;
        }
        db.delete("trackpointextention", "track_id=? AND trkpt_id=?", args(trackId, pointId));
        putExtension(db, trackId, type, pointId, EXT_LABEL, point.label);
        putExtension(db, trackId, type, pointId, EXT_DESCRIPTION, point.description);
        putExtension(db, trackId, type, pointId, EXT_COMMENT, point.comment);
        if (point.tags != null) {
            for (Object tag : point.tags) {
                putExtension(db, trackId, type, pointId, EXT_TAG, String.valueOf(tag));
            }
        }
    }

    private static void putExtension(SQLiteDatabase db, long trackId, long type, long pointId, int kind, String value) {
        if (value == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("track_id", trackId);
        values.put("type_id", type);
        values.put("trkpt_id", pointId);
        values.put("trkext_id", kind);
        values.put("trkext_value", value);
        db.insert("trackpointextention", null, values);
    }

    /**
     * Puts the stored extensions on the points the track holds. flags.enabled tells whether
     * turn instructions were among them. Answers whether anything was applied.
     */
    public final boolean applyPointExtensions(TrackStatistics track, FlagHolder flags) {
        SQLiteDatabase db = db();
        if (db == null || track == null) {
            return false;
        }
        ArrayMap<Long, TrackPoint> byId = new ArrayMap<Long, TrackPoint>();
        for (Object point : track.points) {
            byId.put(((TrackPoint) point).pointId, (TrackPoint) point);
        }
        boolean applied = false;
        Cursor cursor = db.query("trackpointextention", null, "track_id=?", args(track.startMillis),
                null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                TrackPoint point = byId.get(getLong(cursor, "trkpt_id", -1L));
                if (point == null) {
                    continue;
                }
                applyPointExtension(cursor, point);
                applied = true;
                if (getInt(cursor, "trkext_id", 0) == EXT_LABEL) {
                    flags.enabled = true;
                }
            }
        } finally {
            cursor.close();
        }
        return applied;
    }

    /**
     * Reads a GeoJSON file (as written by GeoJsonWriter or the routing service) and stores every
     * line feature as a route. Answers the ids of the stored routes.
     */
    public static long[] importGeoJsonRoutes(AppDatabase store, FileInputStream stream) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = stream.read(chunk)) != -1) {
            bytes.write(chunk, 0, read);
        }
        JSONObject root = new JSONObject(bytes.toString("UTF-8"));
        JSONArray features = root.optJSONArray("features");
        if (features == null) {
            features = new JSONArray().put(root);
        }
        ArrayList<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            JSONObject geometry = feature.optJSONObject("geometry");
            if (geometry == null) {
                continue;
            }
            JSONArray lines;
            if ("LineString".equals(geometry.optString("type"))) {
                lines = new JSONArray().put(geometry.getJSONArray("coordinates"));
            } else if ("MultiLineString".equals(geometry.optString("type"))) {
                lines = geometry.getJSONArray("coordinates");
            } else {
                continue;
            }
            JSONObject properties = feature.optJSONObject("properties");
            TrackStatistics route = new TrackStatistics();
            route.hashStage = 1;
            route.trackName = properties == null ? "GeoJSON" : properties.optString("name", "GeoJSON");
            route.startMillis = idOf(store.insertTrack(route));
            for (int l = 0; l < lines.length(); l++) {
                JSONArray line = lines.getJSONArray(l);
                for (int p = 0; p < line.length(); p++) {
                    JSONArray coordinates = line.getJSONArray(p);
                    TrackPoint point = new TrackPoint();
                    point.longitude = coordinates.getDouble(0);
                    point.latitude = coordinates.getDouble(1);
                    if (coordinates.length() > 2) {
                        point.altitude = coordinates.getDouble(2);
                        point.hasAltitude = true;
                    }
                    route.addPoint(point);
                }
            }
            store.replaceTrackPoints(route);
            ids.add(route.startMillis);
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    // ------------------------------------------------------------------------------ waypoints

    /** Column values of a waypoint row. */
    public static ContentValues waypointValues(Waypoint waypoint) {
        ContentValues values = new ContentValues();
        values.put("name", waypoint.name);
        values.put("desc", waypoint.description);
        values.put("wptgrp_id", waypoint.timestamp);
        values.put("icon", waypoint.label);
        values.put("active", waypoint.group);
        values.put("proximity", waypoint.radius);
        values.put("lat", (int) (waypoint.latitude * 1E6));
        values.put("lon", (int) (waypoint.longitude * 1E6));
        values.put("time", waypoint.recordedAt);
        values.put("type", waypoint.height);
        values.put("alt", waypoint.altitude);
        return values;
    }

    /** Builds a waypoint from a row of the waypoints table. */
    public static Waypoint waypointFromCursor(Cursor cursor) {
        Waypoint waypoint = new Waypoint();
        waypoint.rowId = getLong(cursor, "_id", -1L);
        waypoint.name = getString(cursor, "name", waypoint.name);
        waypoint.description = getString(cursor, "desc", waypoint.description);
        waypoint.timestamp = getLong(cursor, "wptgrp_id", 0L);
        waypoint.label = getString(cursor, "icon", waypoint.label);
        waypoint.visible = getInt(cursor, "active", 1) != 0;
        waypoint.radius = getDouble(cursor, "proximity", waypoint.radius);
        waypoint.setLatitude(getInt(cursor, "lat", 0) / 1E6);
        waypoint.setLongitude(getInt(cursor, "lon", 0) / 1E6);
        waypoint.recordedAt = getLong(cursor, "time", 0L);
        waypoint.group = getInt(cursor, "active", waypoint.group);
        waypoint.height = getInt(cursor, "type", 0);
        waypoint.altitude = getDouble(cursor, "alt", 0.0);
        return waypoint;
    }

    /** Column values of a waypoint group row. */
    public static ContentValues groupValues(WayGroup group) {
        ContentValues values = new ContentValues();
        values.put("name", group.name);
        values.put("icon", group.iconPath);
        values.put("active", group.sortOrder);
        values.put("proximity", group.size);
        return values;
    }

    private static WayGroup group(Cursor cursor) {
        WayGroup group = new WayGroup();
        group.groupId = getLong(cursor, "_id", -1L);
        group.name = getString(cursor, "name", group.name);
        group.iconPath = getString(cursor, "icon", group.iconPath);
        group.sortOrder = getInt(cursor, "active", group.sortOrder);
        group.size = getDouble(cursor, "proximity", group.size);
        return group;
    }

    private ArrayList<Waypoint> waypoints(String selection, String[] selectionArgs) {
        ArrayList<Waypoint> list = new ArrayList<Waypoint>();
        SQLiteDatabase db = db();
        if (db == null) {
            return list;
        }
        Cursor cursor = db.query("waypoints", null, selection, selectionArgs, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                list.add(waypointFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Every stored waypoint. */
    public final ArrayList<Waypoint> getWaypoints() {
        return waypoints(null, null);
    }

    /** Every waypoint group. */
    public final ArrayList getGroups() {
        ArrayList<WayGroup> list = new ArrayList<WayGroup>();
        SQLiteDatabase db = db();
        if (db == null) {
            return list;
        }
        Cursor cursor = db.query("waygrps", null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                list.add(group(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** The waypoint with this id, or null. */
    public final Waypoint getWaypoint(long id) {
        ArrayList<Waypoint> list = waypoints("_id=?", args(id));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The first waypoint with this name, or null. */
    public final Waypoint findWaypoint(String name) {
        ArrayList<Waypoint> list = waypoints("name=?", new String[] {String.valueOf(name)});
        return list.isEmpty() ? null : list.get(0);
    }

    /** Cursor over the waypoints of a group; the caller closes it. */
    public final Cursor queryGroupWaypoints(long groupId) {
        SQLiteDatabase db = db();
        return db == null ? null : db.query("waypoints", null, "wptgrp_id=?", args(groupId), null, null, "_id");
    }

    /** The group with this id, or null. */
    public final WayGroup getGroup(long id) {
        SQLiteDatabase db = db();
        if (db == null) {
            return null;
        }
        Cursor cursor = db.query("waygrps", null, "_id=?", args(id), null, null, null);
        try {
            return cursor.moveToFirst() ? group(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /** Inserts the waypoint, gives it its new id and answers its URI. */
    public final Uri insertWaypoint(Waypoint waypoint) {
        Uri uri = access().insert2(Waypoint.WAYPOINTS_URI, waypointValues(waypoint));
        if (uri != null) {
            waypoint.rowId = idOf(uri);
        }
        return uri;
    }

    /** Writes the waypoint to its row. */
    public final void updateWaypoint(Waypoint waypoint) {
        SQLiteDatabase db = db();
        if (db != null) {
            db.update("waypoints", waypointValues(waypoint), "_id=?", args(waypoint.rowId));
        }
    }

    /** Deletes the waypoint and the history points recorded for it. */
    public final void deleteWaypoint(long id) {
        SQLiteDatabase db = db();
        if (db != null) {
            db.delete("waypoints", "_id=?", args(id));
            db.delete("trackpoints", "track_id=? AND type_id=?", args(id, 6));
        }
    }

    /** Writes the group to its row. */
    public final void updateGroup(WayGroup group) {
        SQLiteDatabase db = db();
        if (db != null) {
            db.update("waygrps", groupValues(group), "_id=?", args(group.groupId));
        }
    }

    // ------------------------------------------------------------------------------ maps

    /** Column values of a map row. */
    public static ContentValues mapValues(MapInfo map) {
        ContentValues values = new ContentValues();
        values.put("parent_id", map.timestamp);
        values.put("name", map.title);
        values.put("fname", map.path);
        values.put("ftime", map.updated);
        values.put("minlat", map.south);
        values.put("maxlat", map.north);
        values.put("minlon", map.west);
        values.put("maxlon", map.east);
        values.put("w", map.tileWidth);
        values.put("h", map.tileHeight);
        values.put("points", map.dataLevel);
        values.put("scale", map.scale);
        values.put("minzoom", map.minZoom);
        values.put("maxzoom", map.maxZoom);
        values.put("iscalibrated", map.active ? 1 : 0);
        values.put("credits", map.description);
        values.put("overlay", map.tileOffset);
        return values;
    }

    /** Builds a map entry from a row of the maps table (calibration points not loaded). */
    public static MapInfo mapFromCursor(Cursor cursor) {
        MapInfo map = new MapInfo();
        map.id = getLong(cursor, "_id", -1L);
        map.timestamp = getLong(cursor, "parent_id", 0L);
        map.title = getString(cursor, "name", map.title);
        map.path = getString(cursor, "fname", map.path);
        map.updated = getLong(cursor, "ftime", 0L);
        map.south = getInt(cursor, "minlat", 0);
        map.north = getInt(cursor, "maxlat", 0);
        map.west = getInt(cursor, "minlon", 0);
        map.east = getInt(cursor, "maxlon", 0);
        map.tileWidth = getInt(cursor, "w", 0);
        map.tileHeight = getInt(cursor, "h", 0);
        map.dataLevel = getInt(cursor, "points", 0);
        map.scale = getDouble(cursor, "scale", 0.0);
        map.minZoom = getInt(cursor, "minzoom", map.minZoom);
        map.maxZoom = getInt(cursor, "maxzoom", map.maxZoom);
        map.description = getString(cursor, "credits", "");
        map.tileOffset = getInt(cursor, "overlay", 0);
        map.setActive(getInt(cursor, "iscalibrated", 0) != 0);
        return map;
    }

    /** Cursor over the maps matching the caller's selection; the caller closes it. */
    public final Cursor queryMaps(String selection, String order) {
        return access().query(MapInfo.MAPS_URI, null, selection, order);
    }

    /** The maps whose overlay kind equals type, oldest first; a negative type gives every map. */
    public final ArrayList<MapInfo> getMaps(int type) {
        ArrayList<MapInfo> list = new ArrayList<MapInfo>();
        SQLiteDatabase db = db();
        if (db == null) {
            return list;
        }
        Cursor cursor = type < 0
                ? db.query("maps", null, null, null, null, null, "_id")
                : db.query("maps", null, "overlay=?", args(type), null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                list.add(mapFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Writes the map entry to its row. */
    public final void updateMap(MapInfo map) {
        SQLiteDatabase db = db();
        if (db != null) {
            db.update("maps", mapValues(map), "_id=?", args(map.id));
        }
    }

    /** Deletes the map entry and its calibration points. */
    public final void deleteMap(long id) {
        SQLiteDatabase db = db();
        if (db != null) {
            db.delete("mappoints", "map_id=?", args(id));
            db.delete("maps", "_id=?", args(id));
        }
    }

    /** Stores a calibration point of a map (its timestamp holds the map id). */
    public final void insertMapPoint(MapPoint point) {
        ContentValues values = new ContentValues();
        values.put("x", point.point.x);
        values.put("y", point.point.y);
        values.put("lat", point.position.latitude);
        values.put("lon", point.position.longitude);
        values.put("map_id", point.timestamp);
        values.put("point_type", point.kind);
        Uri uri = access().insert2(MapPoint.CONTENT_URI, values);
        if (uri != null) {
            point.rowId = idOf(uri);
        }
    }

    // ------------------------------------------------------------------------------ other tables

    /** Stores a chart file of a chart set. */
    public final void insertChartFile(ChartFileRef ref) {
        ContentValues values = new ContentValues();
        values.put("name", ref.label);
        values.put("prodid", ref.order);
        access().insert2(ChartFileRef.chartFilesUri, values);
    }

    /** Stores a chart set (a set with the same product id is replaced). */
    public final void insertChartSet(ChartSet set) {
        ContentValues values = new ContentValues();
        values.put("name", set.name);
        values.put("prodid", set.count);
        values.put("cmode", set.flags);
        values.put("date", set.timestamp);
        values.put("cs", set.description);
        Uri uri = access().insert2(ChartSet.chartSetsUri, values);
        if (uri != null) {
            set.rowId = idOf(uri);
        }
    }

    /** Stores a nav-data chart file record. */
    public final void insertNavRecord(FlightRecord record) {
        ContentValues values = new ContentValues();
        values.put("name", record.icao);
        values.put("type", record.flight);
        values.put("file", record.callsign);
        values.put("icon", record.note);
        values.put("lat", record.altitude);
        values.put("lon", record.heading);
        Uri uri = access().insert2(FlightRecord.dataUri, values);
        if (uri != null) {
            record.rowId = idOf(uri);
        }
    }

    /** Stores a message that could not be sent in the reports table, so it is sent again later. */
    public final void insertReport(Record record) {
        ContentValues values = new ContentValues();
        values.put("type", record.type);
        values.put("number", record.name);
        values.put("message", record.description);
        values.put("time", record.time);
        Uri uri = access().insert2(SmsReceiver.reportsUri, values);
        if (uri != null) {
            record.rowId = idOf(uri);
        }
    }

    /** The newest row of the received-message table, or null. */
    public final Record lastReport() {
        SQLiteDatabase db = db();
        if (db == null) {
            return null;
        }
        Cursor cursor = db.query("reports", null, null, null, null, null, "_id DESC", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Record record = new Record();
            record.rowId = getLong(cursor, "_id", -1L);
            record.type = getInt(cursor, "type", 0);
            record.name = getString(cursor, "number", null);
            record.description = getString(cursor, "message", null);
            record.time = getLong(cursor, "time", 0L);
            return record;
        } finally {
            cursor.close();
        }
    }

    // ------------------------------------------------------------------------------ symbols

    /** Registers the symbol of a feature type for an attribute key ("" is the type's default). */
    public final void g0(Object type, String key, String symbol) {
        ArrayMap<Object, ArrayMap<String, String>> table = (ArrayMap<Object, ArrayMap<String, String>>) delegate;
        ArrayMap<String, String> symbols = table.get(type);
        if (symbols == null) {
            symbols = new ArrayMap<String, String>();
            table.put(type, symbols);
        }
        symbols.put(key, symbol);
    }

    /** The symbol registered for exactly this attribute key, or null. */
    public final String getSymbol(Object type, String key) {
        ArrayMap<String, String> symbols = ((ArrayMap<Object, ArrayMap<String, String>>) delegate).get(type);
        return symbols == null ? null : symbols.get(key);
    }

    // ------------------------------------------------------------------------------ callbacks

    /** Kinds 5 and 6: the export dialog was confirmed. */
    @Override
    public final void applySettings(String fileName, boolean all, boolean area, boolean filtered,
                                    boolean share, int shareMode, int format) {
        final Activity activity = exportActivity();
        activity.removeDialog(R.layout.file_dialog);
        String path = exportPath(activity, fileName, format);
        if (path == null) {
            new AlertDialog.Builder(activity)
                    .setIcon(R.drawable.icon).setTitle(R.string.app_name)
                    .setMessage(activity.getString(R.string.no_export_directory))
                    .setPositiveButton(R.string.ok, kind == 5 ? new SettingsLauncher(6, this) : new SettingsLauncher(7, activity))
                    .setNegativeButton(R.string.cancel, null).create().show();
            return;
        }
        OrientationLockProgressDialog progress = new OrientationLockProgressDialog(activity);
        progress.setMessage(activity.getResources().getText(R.string.waiting_while_loading));
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
        // Result actions 4 (area) and 5 (route) of ExportResultHandler share or upload the file.
        ExportResultHandler handler = new ExportResultHandler(this, progress, share, shareMode, path, kind == 5 ? 4 : 5);
        new OsrmRouteThread(this, format, path, handler, kind == 5 ? 2 : 3).start();
    }

    /** Kinds 5 and 6: the export dialog was dropped. */
    @Override
    public final void onReset() {
        exportActivity().removeDialog(R.layout.file_dialog);
    }

    private Activity exportActivity() {
        MapFragmentBase fragment = kind == 5 ? ((AreaOverlay) delegate).mapFragment : ((RouteOverlay2) delegate).mapFragment;
        return fragment.getActivity();
    }

    /**
     * The file to export to: the export directory with the format's extension added, or a new
     * document in the chosen export tree. Null when that tree cannot be written.
     */
    private static String exportPath(Activity activity, String fileName, int format) {
        String[] extensions = {".gpx", ".kml", ".kml.txt", ".tcx", ".json"};
        fileName = StringUtils.ensureExtension(fileName, format >= 0 && format < extensions.length ? extensions[format] : "");
        if (!AppPaths.scopedStorage || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return StringUtils.concat(new StringBuilder(), AppPaths.exportDir, fileName);
        }
        Uri treeUri = MapPreferencesFragment.getExportDirectory(activity);
        File directory = new File(treeUri.toString());
        if (directory.canWrite()) {
            return StringUtils.concat(directory.getAbsolutePath(), "/", fileName);
        }
        DocumentFile tree = DocumentFile.fromTreeUri(activity, treeUri);
        if (tree == null || !tree.canWrite()) {
            return null;
        }
        DocumentFile old = tree.findFile(fileName);
        if (old != null) {
            old.delete();
        }
        DocumentFile created = tree.createFile("", fileName);
        return created == null ? null : created.getUri().toString();
    }

    /** Kinds 10 to 13 and 16: a colour was picked. */
    @Override
    public final void onValue(int color) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext()).edit();
        editor.putInt(kind == 10 || kind == 12 ? "trackcolor2" : "routecolor2", color);
        editor.apply();
    }

    /** Kinds 10 to 13 and 16: the colour dialog was cancelled, and the stored colour stays. */
    @Override
    public final void onDismissed() {
        Log2.i("AFTrack", "colour unchanged");
    }

    private static Context appContext() {
        return de.dortetia.aftrack.AFTrack.getAppContext();
    }

    /** Kinds 14 and 15: the map layout dialog was closed; 1 means the layout changed. */
    @Override
    public final void onSelected(int value) {
        if (value == 1 && MapFragmentBase.mapView != null) {
            MapFragmentBase.mapView.updateFromPrefs();
        }
    }

    /** Kinds 7 and 18: the web socket is open. */
    @Override
    public final void onConnect() {
        if (kind == 18) {
            ((TraccarService) ((MessageHandler) delegate).callbacks).running = true;
        }
        Log2.i("AFTrack", "web socket connected");
    }

    /** Kinds 7 and 18: one text message arrived. */
    @Override
    public final void onMessage(String message) {
        if (kind == 7) {
            if (NmeaParser.parseSignalK(message, GpsdService.gpsListener)) {
                if (GpsdService.gpsService != null) {
                    GpsdService.gpsService.onLocationUpdate(null);
                }
                Handler handler = GpsdService.handler;
                if (handler != null) {
                    Message.obtain(handler, 1000).sendToTarget();
                }
            }
        } else {
            Log2.i("TraccarService", message);
        }
    }

    /** Kinds 7 and 18: the web socket was closed. */
    @Override
    public final void onDisconnect(int code, String reason) {
        Log2.i("AFTrack", "web socket closed " + code + " " + reason);
        closed();
    }

    /** Kinds 7 and 18: the web socket failed. */
    @Override
    public final void e0(IOException error) {
        Log2.error("AFTrack", "web socket", error);
        closed();
    }

    private void closed() {
        if (kind == 18) {
            ((TraccarService) ((MessageHandler) delegate).callbacks).running = false;
        } else {
            Handler handler = GpsdService.handler;
            if (handler != null) {
                Message.obtain(handler, 1008).sendToTarget();
            }
        }
    }
}
