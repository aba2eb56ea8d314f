/*
 * Keeps the app's waypoints and waypoint groups in static fields shared by every caller, mirroring
 * rows of a database reached through `database`. The constructor loads the saved waypoint ids and
 * the special-group preference, then initialize() opens the database, may strip an icon directory
 * prefix from stored icon paths, and starts background work whose results come back through
 * handlers. The other methods insert, update, delete and select waypoints: they write the database
 * first, then patch the in-memory `waypoints` list, reset `sortedCache` to null so
 * getSortedWaypoints rebuilds it, and post messages to uiHandler. Waypoints also arrive from
 * imported GPX or KML files and from SMS texts carrying a position, and each SMS or saved position
 * can add points to a track. Exports go through a RouteWriter, and routing requests for a waypoint
 * run on a separate thread that reports to a handler.
 */
package app.track;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.media.UiHandler;
import android.support.v4.media.session.AppDatabase;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.engine.BRouterHelper;
import app.gps.NmeaParser;
import app.log.BitmapCache;
import app.log.GeoFormat;
import app.log.Log2;
import app.log.RollingAverage;
import app.settings.EditorApplyHelper;
import app.ui.MessageCallback;
import btools.routingapp.IBRouterService;
import coding.NodeComparator;
import common.MapEngine;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.MapPrefs;
import app.files.FileUtils;
import app.paths.AppPaths;
import util.StringUtils;
import util.TileMath;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WaypointManager {
    /**
     * The in-memory waypoint list shared by all callers. As a CopyOnWriteArrayList, each for-each
     * loop walks a snapshot, so the loop in importWaypointFromSms cannot throw
     * ConcurrentModificationException when entries are added meanwhile. getSortedWaypoints and
     * importTrackFile replace the whole list with a fresh copy read from the database.
     */
    public static CopyOnWriteArrayList<Waypoint> waypoints;
    /**
     * Application context set by the constructor; routeToWaypoint passes it to the routing version
     * check.
     */
    public static Context context;
    /**
     * Position of the selected waypoint in waypoints, or -1 when none is selected; set by the
     * select, add and delete methods.
     */
    public static int currentIndex = -1;
    /**
     * Sorted list built by getSortedWaypoints for sortMode. Methods that change waypoints set it
     * to null so the next call rebuilds it instead of returning old entries.
     */
    public static ArrayList sortedCache;
    /**
     * Waypoints of one group, refilled in place by loadGroupWaypoints.
     */
    public static ArrayList groupWaypoints;
    /**
     * Created empty just before a file is parsed and read afterwards for the bulk insert; set back
     * to null once an import has stored something.
     */
    public static ArrayList importedWaypoints;
    /**
     * Refilled by updateRouteWaypoints; it stays null until initialize creates it.
     */
    public static ArrayList routeWaypoints;
    public static WayGroup currentGroup;
    /**
     * Waypoint groups; selectGroup and the getGroup...At methods index this list by position,
     * while findGroupById searches it by group id.
     */
    public static ArrayList<WayGroup> groups;
    public static Waypoint currentWaypoint;
    public static Waypoint lastWaypoint;
    /**
     * Final, so getWaypoints hands every caller the same instance and clears it on each call; a
     * caller keeping it sees the next call's contents.
     */
    public static final ArrayList waypointCache = new ArrayList();
    /**
     * Row ids, boxed as Long, read through FileUtils.loadWaypointIds; getWaypoints builds its
     * result in this order.
     */
    public static ArrayList waypointIds;
    /**
     * Row id of the selected waypoint, kept beside the copy written by
     * FileUtils.saveLastWaypointId; -1 when none.
     */
    public static long currentWaypointId = -1;
    /**
     * Position of currentGroup in groups, not its database id.
     */
    public static long currentGroupIndex = -1;
    /**
     * Directory prefix that initialize strips from stored icon paths; nothing is rewritten while
     * it is null.
     */
    public static String iconPrefix;
    public static AppDatabase database;
    /**
     * Object whose latitude and longitude getTemporaryWaypoint copies into tempWaypoint on every
     * call; set together with tempWaypoint by createTemporaryWaypoint.
     */
    public static ShipInfo tempTarget;
    public static Waypoint tempWaypoint;
    /**
     * Temporary waypoints collected by createTemporaryWaypoint; nothing here writes them to the
     * database.
     */
    public static ArrayList pendingWaypoints;
    public static Handler uiHandler;
    /**
     * initialize starts a WorkerThread only while this is null.
     */
    public static BitmapCache worker;
    /**
     * Mode that sortedCache was built for; a request with another mode rebuilds the cache.
     */
    public static int sortMode = 0;
    /**
     * Group id read from the "wptgrpspecial" preference; loadGroupWaypoints replaces it with the
     * group it loads.
     */
    public static long specialGroupId = -1L;
    /**
     * Averager built with 20; getAverageSpeed feeds it one value per call and returns its average.
     */
    public static final RollingAverage speedAverager = new RollingAverage(20);
    public static final ArrayList emptyList = new ArrayList();

    /**
     * Every field is static, so assigning through this changes them for all callers, and a second
     * instance replaces the context and handler. waypointIds is created only on the first
     * construction; later constructions append the loaded ids to the existing list.
     */
    public WaypointManager(Context context, UiHandler handler) {
        this.context = context;
        this.uiHandler = handler;
        this.sortedCache = null;
        this.tempWaypoint = null;
        this.groupWaypoints = null;
        if (this.waypointIds == null) {
            this.waypointIds = new ArrayList();
        }
        this.waypointIds.addAll(FileUtils.loadWaypointIds(AFTrack.getAppContext()));
        String value = MapPrefs.scanDir;
        String wptgrpspecial = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("wptgrpspecial", "-1");
        // The preference is stored as a string. A value that is not numeric falls back to -1, the
        // same default as a missing key.
        try {
            this.specialGroupId = Long.parseLong(wptgrpspecial);
        } catch (NumberFormatException e) {
            this.specialGroupId = -1L;
        }
        // Runs last, after specialGroupId is known; it opens the database that the static methods
        // use.
        this.initialize();
    }

    /**
     * Returns null when the group query yields no cursor, otherwise a list, possibly empty, of the
     * group's waypoints in cursor order.
     */
    public static ArrayList getWaypointsByGroup(long groupId) {
        Cursor cursor = database.queryGroupWaypoints(groupId);
        ArrayList list = null;
        if (cursor != null) {
            list = new ArrayList();
            try {
                while (cursor.moveToNext()) {
                    Waypoint wp = AppDatabase.waypointFromCursor(cursor);
                    list.add(wp);
                }
            } catch (Throwable e) {
                // A failing row ends the read; the rows read so far are returned.
            }
            // Reached even after a failing row, because the catch stops the exception, so the
            // cursor is always closed once it exists.
            cursor.close();
        }
        return list;
    }

    /**
     * Returns a signed sideways offset in km, not the straight distance: with great-circle
     * distance d and the bearing less declination b, it computes asin(sin(d/R)·sin b)·R on a
     * sphere of R = 6378.14 km. For d = 10 km, b = 90° the result is 10 km, b = 30° gives about 5
     * km, b = 0° gives 0, and bearings between 180° and 360° give negative values. Returns 0 when
     * no waypoint is selected.
     */
    public static double distanceToCurrentWaypoint() {
        if (currentWaypoint == null) {
            return 0.0D;
        }
        double bearing = TrackManager.bearingBetween(AFTrack.getMapSettings(), currentWaypoint.toRoutePoint());
        // Divided by 1000 so the distance matches the radius in km used below.
        double distanceKm = TrackManager.distanceBetween(AFTrack.getMapSettings(), currentWaypoint.toRoutePoint()) / 1000D;
        // Converts degrees to radians after removing the declination.
        double bearingRad = ((bearing - AFTrack.declination) * Math.PI) / 180.0D;
        double latRad = Math.asin(Math.sin(distanceKm / 6378.14D) * Math.sin(bearingRad));
        double v2 = latRad * 6378.14D;
        return v2;
    }

    public static int importTrackFromUri(Uri uri) {
        DocumentFile documentFile = DocumentFile.fromSingleUri(AFTrack.getAppContext(), uri);
        documentFile.isFile();
        Objects.toString(documentFile.getParentFile());
        documentFile.getName();
        Objects.toString(documentFile.getUri());
        documentFile.getName();
        documentFile.canRead();
        documentFile.getType();
        documentFile.getType();
        String name = documentFile.getName();
        // The extension is everything after the last dot: "trip.gpx" gives "gpx". A name without a
        // dot gives lastIndexOf -1, so the whole name is kept.
        String ext = name.substring(name.lastIndexOf(".") + 1);
        // resolveImportFile yields a local copy path plus the extension the import uses; a null
        // result leaves the count at 0.
        MapEngine result = FileUtils.resolveImportFile(uri, ext);
        int insertCount = 0;
        if (result != null) {
            String tempPath = (String) result.path;
            insertCount = importTrackFile(tempPath, (String) result.extension);
            // deleteOnExit removes the copy only when the virtual machine exits, so it stays on
            // disk until then.
            new File(tempPath).deleteOnExit();
        }
        return insertCount;
    }

    /**
     * Returns the count reported by the parser, or 0 when the type is unknown, the parser reports
     * nothing positive, or any exception is thrown; exceptions are logged, not rethrown, and the
     * stream is closed in finally.
     */
    public static int importTrackFile(String filePath, String fileType) {
        int count = 0;
        FileInputStream inputStream = null;
        try {
            File file = new File(filePath);
            FileUtils.prepareDirectory(AFTrack.getAppContext(), file.getParentFile().getPath());
            importedWaypoints = new ArrayList();
            inputStream = new FileInputStream(filePath);
            long startTime = System.currentTimeMillis();
            long trackPoints;
            // The type is matched against fileType ignoring case; a path ending in "kml.txt" is
            // also parsed as KML whatever fileType says. Any other type yields 0 and nothing is
            // stored.
            if (fileType.equalsIgnoreCase("gpx")) {
                trackPoints = GpxParser2.parse(database, inputStream);
            } else if (fileType.equalsIgnoreCase("kml") || filePath.endsWith("kml.txt")) {
                trackPoints = KmlTrackParser.parseKml(database, inputStream);
            } else {
                trackPoints = 0;
            }
            if (trackPoints > 0) {
                int insertCount = (int) trackPoints;
                // -1 stands for all imported waypoints
                if (insertCount == -1) {
                    insertCount = importedWaypoints.size();
                }
                // One ContentValues per imported waypoint, taken from the front of
                // importedWaypoints, all written in a single bulkInsert call.
                ContentValues[] values = new ContentValues[insertCount];
                for (int i = 0; i < insertCount; i++) {
                    values[i] = AppDatabase.waypointValues((Waypoint) importedWaypoints.get(i));
                }
                ((DatabaseAccess) database.delegate).bulkInsert(Waypoint.WAYPOINTS_URI, values, null);
                // The last imported waypoint becomes current.
                currentWaypoint = (Waypoint) importedWaypoints.get(importedWaypoints.size() - 1);
            }
            long endTime = System.currentTimeMillis();
            if (trackPoints > 0) {
                count = (int) trackPoints;
                // The list is reread from the database so its entries carry the row ids just
                // assigned; sortedCache is dropped because it holds the old objects.
                waypoints = new CopyOnWriteArrayList(database.getWaypoints());
                sortedCache = null;
                importedWaypoints = null;
            }
        } catch (Exception e) {
            Log2.error("AFTrack-Lite", "Exception gpx import", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log2.warn("AFTrack-Lite", e.toString());
                }
            }
        }
        return count;
    }

    /**
     * Compares row ids by Long equality against the boxed ids in waypointIds; false while that
     * list is null.
     */
    public static boolean isInWaypointIds(Waypoint waypoint) {
        if (waypointIds == null) {
            return false;
        } else {
            boolean contained = waypointIds.contains(Long.valueOf(waypoint.rowId));
            return contained;
        }
    }

    /**
     * Returns false when the text is neither NMEA nor a location SMS, or when parsing throws.
     * Otherwise stores the position under a waypoint named after the sender and returns true,
     * whether or not a UI handler is set.
     */
    public static boolean importWaypointFromSms(Context context, String sender, String smsBody) {
        GpsTracker gpsTracker = new GpsTracker();
        String[] parsedText = {null};
        boolean updated = false;
        try {
            // NMEA is tried first; the SMS location format is tried only when that fails.
            if (!NmeaParser.parseNmea(smsBody, gpsTracker, true)
                    && !SmsReceiver.parseSmsLocation(smsBody, gpsTracker, parsedText)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        // Without a current group, the group whose id is saved under "lastwptgrpid" (default 0) is
        // loaded; selectGroup writes that key.
        if (currentGroup == null) {
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
            long lastGroupId = prefs.getLong("lastwptgrpid", 0);
            if (database == null) {
                database = new AppDatabase(context);
            }
            WayGroup foundGroup = database.getGroup(lastGroupId);
            currentGroup = foundGroup;
        }
        if (database == null) {
            database = new AppDatabase(context);
        }
        Waypoint existingWp = null;
        // The current waypoint is checked by exact name before the database lookup.
        if (currentWaypoint != null && currentWaypoint.name.equals(sender)) {
            existingWp = currentWaypoint;
        } else {
            existingWp = database.findWaypoint(sender);
        }
        if (existingWp == null) {
            Waypoint newWp = new Waypoint();
            // The group's id goes into timestamp, its size into radius, sortOrder into group and
            // iconPath into label, the same mapping saveWaypoint and the addWaypoint methods use;
            // loadGroupWaypoints relies on timestamp holding the group id.
            newWp.timestamp = currentGroup.groupId;
            newWp.radius = currentGroup.size;
            newWp.group = currentGroup.sortOrder;
            newWp.name = sender;
            newWp.label = currentGroup.iconPath;
            newWp.setLatitude(gpsTracker.latitude);
            newWp.setLongitude(gpsTracker.longitude);
            double gpsAlt = gpsTracker.getGpsAltitude();
            newWp.altitude = gpsAlt;
            double rawSpeed = gpsTracker.speed;
            newWp.speed = rawSpeed;
            // range keeps the highest speed seen for this waypoint: with range 4 and a new speed 6
            // it becomes 6, with a new speed 3 it stays 4.
            if (rawSpeed > newWp.range) {
                newWp.range = rawSpeed;
            }
            newWp.heading = gpsTracker.pressure;
            newWp.status = gpsTracker.pressureSamples;
            newWp.recordedAt = gpsTracker.timestamp;
            Uri insertUri = database.insertWaypoint(newWp);
            // The row id is the last path segment of the insert URI, so a URI ending in "/17"
            // gives 17; a non-numeric segment throws NumberFormatException.
            String numericId = insertUri.getLastPathSegment();
            long parsedId = Long.parseLong(numericId);
            newWp.rowId = parsedId;
            currentWaypoint = newWp;
        } else {
            currentWaypoint = existingWp;
            currentWaypoint.setLatitude(gpsTracker.latitude);
            currentWaypoint.setLongitude(gpsTracker.longitude);
            double gpsAlt = gpsTracker.getGpsAltitude();
            currentWaypoint.altitude = gpsAlt;
            double speed = gpsTracker.speed;
            currentWaypoint.speed = speed;
            if (speed > currentWaypoint.range) {
                currentWaypoint.range = speed;
            }
            currentWaypoint.heading = gpsTracker.pressure;
            currentWaypoint.status = gpsTracker.pressureSamples;
            currentWaypoint.recordedAt = gpsTracker.timestamp;
            updateWaypoint(currentWaypoint);
        }
        // currentWaypoint must be set before recordWaypointTrack, which reads its rowId and may
        // raise its width.
        FileUtils.saveLastWaypointId(context.getApplicationContext(), currentWaypoint.rowId);
        recordWaypointTrack(context, gpsTracker);
        if (uiHandler != null) {
            // The list entry can be a different object from currentWaypoint when the waypoint came
            // from the database, so position, altitude, time and width are copied across. Names
            // match here ignoring case, unlike the exact match used to find the waypoint above.
            for (Waypoint wp : (CopyOnWriteArrayList<Waypoint>) waypoints) {
                if (!wp.name.equalsIgnoreCase(sender)) {
                } else {
                    currentIndex = waypoints.indexOf(wp);
                    wp.setLatitude(currentWaypoint.latitude);
                    wp.setLongitude(currentWaypoint.longitude);
                    wp.altitude = currentWaypoint.altitude;
                    wp.recordedAt = currentWaypoint.recordedAt;
                    wp.width = currentWaypoint.width;
                    updated = true;
                    break;
                }
            }
            // currentWaypoint is appended only when no entry matched, so each sender keeps a
            // single entry.
            if (!updated) {
                waypoints.add(currentWaypoint);
            }
            // Switches the map to view mode 3 only in fullscreen, with no visible track values,
            // and when the view mode is not 12.
            if (AFTrack.isFullscreen && TrackManager.visibleTrackValues().size() == 0 && MapFragmentBase.viewMode != 12) {
                AFTrack.mapFragment.applyViewMode(3);
            }
            if (AFTrack.isDebugMode) {
                try {
                    TileMath.playSound(AFTrack.getAppContext());
                } catch (IllegalArgumentException e) {
                } catch (SecurityException e2) {
                } catch (IllegalStateException e3) {
                } catch (IOException e4) {}
            }
            if (AFTrack.isNightLayout) {
                // In night layout the waypoint position is handed to the GPS service as a location
                // with accuracy 35, zero speed, bearing and altitude, and a "satellites" extra of
                // 5, so it is processed like a received fix.
                Location fakeLocation = new Location("wpt");
                fakeLocation.setLatitude(currentWaypoint.latitude);
                fakeLocation.setLongitude(currentWaypoint.longitude);
                fakeLocation.setAltitude(0.0D);
                fakeLocation.setBearing(0.0F);
                fakeLocation.setSpeed(0.0F);
                fakeLocation.setTime(currentWaypoint.recordedAt);
                fakeLocation.setAccuracy(35.0F);
                Bundle extras = fakeLocation.getExtras();
                Bundle bundle = extras;
                if (extras == null) {
                    bundle = new Bundle();
                }
                bundle.putInt("satellites", 5);
                fakeLocation.setExtras(bundle);
                GPSService service = AFTrack.gpsService;
                if (service != null) {
                    service.onLocationUpdate(fakeLocation);
                }
            }
            // Message 104 goes out after the list is updated, so a handler reading waypoints sees
            // the new position.
            Message.obtain(uiHandler, 104).sendToTarget();
            // The toast appears only while isSoundEnabled is set; any failure building it is
            // ignored.
            if (AFTrack.isSoundEnabled) {
                try {
                    Toast.makeText(context.getApplicationContext(), sender + AFTrack.getAppContext().getResources().getText(R.string.receive_sms), Toast.LENGTH_LONG).show();
                } catch (Exception e5) {
                }
            }
        }
        return true;
    }

    /**
     * The list object is cleared and reused, so holders of groupWaypoints see the new content.
     * Group id -1 leaves it empty and keeps specialGroupId as it was.
     */
    public static void loadGroupWaypoints(long groupId) {
        if (groupWaypoints == null) {
            groupWaypoints = new ArrayList();
        } else {
            groupWaypoints.clear();
        }
        if (groupId == -1) {
            return;
        } else {
            specialGroupId = groupId;
            Iterator iterator = waypoints.iterator();
            while (iterator.hasNext()) {
                Waypoint wp = (Waypoint) iterator.next();
                // course is set to the distance from the current GPS location for every waypoint,
                // not only the group's, before filtering on timestamp, which holds the group id.
                double distance = TrackManager.distanceBetween(AFTrack.getGpsTracker().location, wp.toRoutePoint());
                wp.course = distance;
                long wpGroupId = wp.timestamp;
                if (wpGroupId == specialGroupId) {
                    groupWaypoints.add(wp);
                }
            }
            // Same comparator as mode 2 of getSortedWaypoints.
            Collections.sort(groupWaypoints, new NodeComparator(4, null));
            return;
        }
    }

    /**
     * Writes nothing when the file already exists, so an existing icon is never replaced. Failures
     * are logged; an out-of-memory error triggers an explicit collection only below API 21.
     */
    public static void saveIconPng(int resourceId, String filename) {
        File file = new File(filename);
        if (!file.exists()) {
            OutputStream out = null;
            try {
                Resources resources = AFTrack.getAppContext().getResources();
                Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
                out = new FileOutputStream(file);
                out = new BufferedOutputStream(out);
                // PNG is lossless, so Android ignores the quality value 75 here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 75, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                Log2.warn("AFTrack-Lite", file.getAbsoluteFile() + ": " + e.toString());
            } catch (OutOfMemoryError e) {
                Log2.warn("AFTrack-Lite", "OutOfMemory " + e.getMessage());
                if (Build.VERSION.SDK_INT < 21) {
                    System.gc();
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log2.warn("AFTrack-Lite", e.toString());
                    }
                }
            }
        }
    }

    /**
     * Writes the chosen entry back to the database and posts message 103; unlike
     * setCurrentWaypointByIndex it leaves currentIndex and the saved last-waypoint id as they
     * were.
     */
    public static void selectWaypointByIndex(int waypointIndex) {
        if (waypoints.size() > 0 && waypointIndex != -1) {
            Waypoint selected = (Waypoint) waypoints.get(waypointIndex);
            database.updateWaypoint(selected);
            currentWaypoint = selected;
            Message.obtain(uiHandler, 103).sendToTarget();
        }
    }

    /**
     * Null is ignored. The list entry with the same row id is removed and the updated object
     * appended, so it ends up last; currentIndex and other positions taken before the call refer
     * to the old order.
     */
    public static void updateWaypoint(Waypoint updatedWaypoint) {
        if (updatedWaypoint != null) {
            database.updateWaypoint(updatedWaypoint);
            currentWaypoint = updatedWaypoint;
            int idx = indexOfWaypoint(updatedWaypoint.rowId);
            if (idx != -1) {
                waypoints.remove(idx);
            }
            waypoints.add(updatedWaypoint);
            sortedCache = null;
            // Only while mapState is 2 is RouteManager.currentWaypoint replaced by a builder
            // holding just this waypoint's point.
            if (AFTrack.mapState == 2) {
                TrackBuilder builder = new TrackBuilder();
                builder.addPoint(currentWaypoint.toRoutePoint());
                RouteManager.currentWaypoint = builder;
            }
            if (uiHandler != null) {
                Message.obtain(uiHandler, 103).sendToTarget();
            }
        }
    }

    /**
     * The row id is persisted through FileUtils.saveLastWaypointId as well as kept in
     * currentWaypointId; -1 or an empty list changes nothing.
     */
    public static void setCurrentWaypointByIndex(int index) {
        if (waypoints.size() > 0 && index != -1) {
            currentWaypoint = (Waypoint) waypoints.get(index);
            currentIndex = index;
            Context ctx = AFTrack.getAppContext();
            long rowId = currentWaypoint.rowId;
            FileUtils.saveLastWaypointId(ctx, rowId);
            currentWaypointId = rowId;
        }
    }

    /**
     * Stores the mode in the shared map state and posts message 103; uiHandler must already be
     * set.
     */
    public static void setNavigationMode(int mode) {
        AFTrack.mapState = mode;
        Message.obtain(uiHandler, 103).sendToTarget();
    }

    /**
     * currentIndex takes the lookup result even when it is -1, while currentWaypoint and the saved
     * id keep their old values in that case.
     */
    public static void selectWaypointById(long waypointId) {
        if (waypoints.size() > 0 && waypointId != -1) {
            int index = indexOfWaypoint(waypointId);
            currentIndex = index;
            if (index != -1) {
                currentWaypoint = (Waypoint) waypoints.get(index);
                Context ctx = AFTrack.getAppContext();
                long rowId = currentWaypoint.rowId;
                FileUtils.saveLastWaypointId(ctx, rowId);
                currentWaypointId = rowId;
            }
        }
    }

    /**
     * groupIndex is a position in groups. Both the position ("lastwptgrp") and the group's id
     * ("lastwptgrpid") are saved, each through EditorApplyHelper; the id key is the one
     * importWaypointFromSms and saveWaypoint read when no group is current.
     */
    public static void selectGroup(long groupIndex) {
        if (groups.size() > 0 && groupIndex != -1) {
            currentGroup = (WayGroup) groups.get((int) groupIndex);
            currentGroupIndex = groupIndex;
            Context ctx = AFTrack.getAppContext();
            long idx = currentGroupIndex;
            SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            editor.putLong("lastwptgrp", idx);
            EditorApplyHelper.applyOrCommit(editor);
            Context ctx2 = AFTrack.getAppContext();
            long gid = currentGroup.groupId;
            SharedPreferences.Editor editor2 = androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx2).edit();
            editor2.putLong("lastwptgrpid", gid);
            EditorApplyHelper.applyOrCommit(editor2);
        }
    }

    /**
     * Returns how many waypoints were handed to the writer. Group id -2 exports getWaypoints(),
     * the list built from the saved ids, instead of querying a group; a null cursor gives 0.
     */
    public static int exportWaypoints(long groupId, RouteWriter writer) {
        int count = 0;
        if (groupId != -2) {
            Cursor cursor = database.queryGroupWaypoints(groupId);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        Waypoint wp = AppDatabase.waypointFromCursor(cursor);
                        writer.writeWaypoint(wp);
                        count++;
                    }
                } finally {
                    // Closes the cursor even when the writer throws; the exception still reaches
                    // the caller.
                    cursor.close();
                }
            }
        } else {
            ArrayList allWps = getWaypoints();
            Iterator it = allWps.iterator();
            while (it.hasNext()) {
                Waypoint wp = (Waypoint) it.next();
                writer.writeWaypoint(wp);
                count++;
            }
        }
        return count;
    }

    /**
     * Reads the file line by line and takes the first <ele> value on a line that also holds
     * "<trkpt" or "<wpt ". A line such as <trkpt lat="1" lon="2"><ele>123.4</ele></trkpt> sets
     * altitude to 123.4 and returns 1. An elevation on a line of its own is not seen, an
     * unreadable number is logged and the scan goes on, and a missing file returns 0.
     */
    public static int readElevationFromFile(String filePath, Waypoint waypoint) {
        BufferedReader reader = null;
        boolean found = false;
        try {
            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.contains("<trkpt") && !line.contains("<wpt ")) {
                    continue;
                }
                int start = line.indexOf("lat=\"") + 5;
                line.substring(start, line.indexOf("\"", start));
                start = line.indexOf("lon=\"") + 5;
                line.substring(start, line.indexOf("\"", start));
                if (!line.contains("<ele>")) {
                    continue;
                }
                start = line.indexOf("<ele>") + 5;
                String eleStr = line.substring(start, line.indexOf("<", start));
                try {
                    double ele = Double.parseDouble(eleStr);
                    waypoint.altitude = ele;
                    found = true;
                    break;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the FileInputStream it wraps.
                    reader.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
        }
        return found ? 1 : 0;
    }

    /**
     * Builds a waypoint kept only in memory: row id 0, radius 25, group 0, time from the map
     * settings. A null name does nothing.
     */
    public static void createTemporaryWaypoint(String name, double latitude, double longitude, ShipInfo target) {
        if (name == null) {
            return;
        }
        Waypoint wp = new Waypoint();
        wp.timestamp = 0;
        wp.radius = 25;
        wp.group = 0;
        // Truncate to 20 chars and append "..." marker.
        String truncated = name.length() > 20 ? (name.substring(0, 20) + "...") : name;
        wp.name = truncated;
        wp.description = name;
        wp.setLatitude(latitude);
        wp.setLongitude(longitude);
        wp.altitude = 0;
        wp.recordedAt = AFTrack.getMapSettings().getTime();
        wp.rowId = 0;
        // tempTarget and tempWaypoint are set together, which getTemporaryWaypoint relies on.
        tempTarget = target;
        if (pendingWaypoints == null) {
            pendingWaypoints = new ArrayList();
        }
        pendingWaypoints.add(wp);
        tempWaypoint = wp;
        // The overlay is told only when the map fragment and its waypoint overlay both exist.
        if (AFTrack.mapFragment != null && AFTrack.mapFragment.waypointOverlay != null)
            AFTrack.mapFragment.waypointOverlay.setWaypointLocation(wp);
    }

    /**
     * Creates or moves the waypoint called name, writes it, selects it and records a track point
     * at its position. A new waypoint takes its settings from currentGroup, loaded from the
     * "lastwptgrpid" preference when none is current.
     */
    public static void saveWaypoint(Context ctx, String name, double latitude, double longitude, long recordedAt) {
        Waypoint existingWaypoint = null;
        if (database == null) {
            database = new AppDatabase(ctx);
        }
        if (currentWaypoint != null && currentWaypoint.name.equals(name)) {
            existingWaypoint = currentWaypoint;
        } else {
            existingWaypoint = database.findWaypoint(name);
        }
        Waypoint wp;
        if (existingWaypoint == null) {
            if (currentGroup == null) {
                SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
                long lastGroupId = prefs.getLong("lastwptgrpid", 0L);
                if (database == null) {
                    database = new AppDatabase(ctx);
                }
                WayGroup foundGroup = database.getGroup(lastGroupId);
                currentGroup = foundGroup;
            }
            if (database == null) {
                database = new AppDatabase(ctx);
            }
            wp = new Waypoint();
            wp.timestamp = currentGroup.groupId;
            wp.radius = currentGroup.size;
            wp.group = currentGroup.sortOrder;
            wp.name = name;
            wp.label = currentGroup.iconPath;
            wp.setLatitude(latitude);
            wp.setLongitude(longitude);
            wp.altitude = 0.0D;
            wp.speed = 0.0D;
            double zeroSpeed = wp.speed;
            if (zeroSpeed > wp.range) {
                wp.range = zeroSpeed;
            }
            wp.heading = 0.0F;
            wp.status = 0;
            wp.recordedAt = recordedAt;
            // After the insert the waypoint is appended; updateWaypoint below removes that entry
            // by row id and appends it again, leaving a single entry.
            Uri insertUri = database.insertWaypoint(wp);
            long rowId = Long.parseLong(insertUri.getLastPathSegment());
            wp.rowId = rowId;
            waypoints.add(wp);
        } else {
            wp = existingWaypoint;
            wp.setLatitude(latitude);
            wp.setLongitude(longitude);
            wp.recordedAt = recordedAt;
            // The copies into the list entry matter when it is a different object from wp;
            // updateWaypoint below then replaces that entry with wp itself.
            int idx = indexOfWaypoint(wp.rowId);
            if (waypoints.size() > 0 && idx != -1) {
                ((Waypoint) waypoints.get(idx)).setLatitude(latitude);
            }
            if (waypoints.size() > 0 && idx != -1) {
                ((Waypoint) waypoints.get(idx)).setLongitude(longitude);
            }
            if (waypoints.size() > 0 && idx != -1) {
                ((Waypoint) waypoints.get(idx)).recordedAt = recordedAt;
            }
        }
        currentWaypoint = wp;
        updateWaypoint(wp);
        Context ctx2 = ctx.getApplicationContext();
        long rowId2 = currentWaypoint.rowId;
        FileUtils.saveLastWaypointId(ctx2, rowId2);
        // A fresh tracker holding only this position and time carries the point into
        // recordWaypointTrack.
        GpsTracker tracker = new GpsTracker();
        tracker.setLatitude(latitude);
        tracker.setLongitude(longitude);
        tracker.setTimestamp(recordedAt);
        recordWaypointTrack(ctx, tracker);
    }

    /**
     * Adds an unnamed waypoint at the map settings' position, altitude and time. Nothing happens
     * without a current group or when the insert yields no URI.
     */
    public static void addCurrentLocationWaypoint() {
        if (currentGroup == null) {
            return;
        } else {
            Waypoint wp = new Waypoint();
            wp.timestamp = currentGroup.groupId;
            wp.radius = currentGroup.size;
            wp.group = currentGroup.sortOrder;
            wp.label = currentGroup.iconPath;
            wp.setLatitude(AFTrack.getMapSettings().getLatitude());
            wp.setLongitude(AFTrack.getMapSettings().getLongitude());
            wp.altitude = AFTrack.getMapSettings().getAltitude();
            wp.recordedAt = AFTrack.getMapSettings().getTime();
            Uri insertUri = database.insertWaypoint(wp);
            if (insertUri == null) {
                return;
            } else {
                long rowId = Long.parseLong(insertUri.getLastPathSegment());
                wp.rowId = rowId;
                waypoints.add(wp);
                currentWaypoint = wp;
                Context ctx = AFTrack.getAppContext();
                long wpId = currentWaypoint.rowId;
                FileUtils.saveLastWaypointId(ctx, wpId);
                currentWaypointId = wpId;
                int idx = waypoints.indexOf(wp);
                currentIndex = idx;
                // The sorted cache is dropped so the next sorted request includes the new
                // waypoint.
                sortedCache = null;
                return;
            }
        }
    }

    /**
     * A null icon falls back to the group's icon. After the insert and selection, routeToWaypoint
     * runs with a handler whose MessageCallback holds 1 and this waypoint.
     */
    public static void addWaypoint(String name, double latitude, double longitude, String icon) {
        if (currentGroup == null) {
            return;
        } else {
            Waypoint wp = new Waypoint();
            wp.timestamp = currentGroup.groupId;
            wp.radius = currentGroup.size;
            wp.group = currentGroup.sortOrder;
            wp.label = (icon == null) ? currentGroup.iconPath : icon;
            wp.name = name;
            wp.setLatitude(latitude);
            wp.setLongitude(longitude);
            wp.altitude = 0.0D;
            wp.recordedAt = AFTrack.getMapSettings().getTime();
            Uri insertUri = database.insertWaypoint(wp);
            long rowId = Long.parseLong(insertUri.getLastPathSegment());
            wp.rowId = rowId;
            waypoints.add(wp);
            currentWaypoint = wp;
            int idx = waypoints.indexOf(wp);
            currentIndex = idx;
            Context ctx = AFTrack.getAppContext();
            long wpId = currentWaypoint.rowId;
            FileUtils.saveLastWaypointId(ctx, wpId);
            currentWaypointId = wpId;
            sortedCache = null;
            Handler handler = new Handler(new MessageCallback(1, wp));
            routeToWaypoint(wp, handler);
            return;
        }
    }

    /**
     * Stores the waypoint: one without a row is inserted and becomes the current waypoint, a
     * stored one is updated. Its elevation is then asked from the router; the handler is told
     * when that is done.
     */
    public static void addWaypoint(Waypoint wp, Handler handler) {
        // rowId -1 marks a waypoint not yet stored.
        if (wp.rowId == -1L) {
            insertWaypoint(wp);
            // insertWaypoint neither saves the last waypoint id nor clears sortedCache, so both
            // are done here.
            FileUtils.saveLastWaypointId(AFTrack.getAppContext(), wp.rowId);
            sortedCache = null;
        } else {
            updateWaypoint(wp);
        }
        routeToWaypoint(wp, handler);
    }

    /**
     * Sets rowId from the insert URI, so one ending in "/42" gives 42, then appends and selects
     * the waypoint. It does not persist the id, clear sortedCache or notify the UI; callers handle
     * that.
     */
    public static void insertWaypoint(Waypoint wp) {
        Uri insertUri = database.insertWaypoint(wp);
        long rowId = Long.parseLong(insertUri.getLastPathSegment());
        wp.rowId = rowId;
        waypoints.add(wp);
        currentWaypoint = wp;
        int idx = waypoints.indexOf(wp);
        currentIndex = idx;
        long wpId = currentWaypoint.rowId;
        currentWaypointId = wpId;
    }

    /**
     * Sets map state 4 and posts message 103 carrying 4 in arg1, so the receiver gets the new
     * state with the message; the sorted cache is dropped too.
     */
    public static void resetNavigationMode() {
        AFTrack.mapState = 4;
        Message msg = Message.obtain(uiHandler, 103);
        msg.arg1 = 4;
        msg.sendToTarget();
        sortedCache = null;
    }

    /**
     * Inserts an empty group; groupId stays -1 until the insert URI supplies the row id. The new
     * group becomes current at its list position but, unlike selectGroup, is not saved to
     * preferences. A null URI leaves the list unchanged.
     */
    public static void addGroup() {
        WayGroup wayGroup = new WayGroup();
        wayGroup.groupId = -1;
        Uri insertUri = ((DatabaseAccess) database.delegate).insert2(WayGroup.CONTENT_URI, AppDatabase.groupValues(wayGroup));
        if (insertUri == null) {
            return;
        } else {
            long rowId = Long.parseLong(insertUri.getLastPathSegment());
            wayGroup.groupId = rowId;
            groups.add(wayGroup);
            currentGroup = wayGroup;
            int idx = groups.indexOf(wayGroup);
            currentGroupIndex = idx;
            sortedCache = null;
            return;
        }
    }

    /**
     * The database row goes first; the list entry is removed only when found. The first remaining
     * waypoint then becomes current, not a neighbour of the deleted one; with none left, -1 is
     * saved and stored as the current id.
     */
    public static void deleteWaypoint(long waypointId) {
        database.deleteWaypoint(waypointId);
        int idx = indexOfWaypoint(waypointId);
        if (idx != -1 && idx < waypoints.size()) {
            waypoints.remove(indexOfWaypoint(waypointId));
        }
        if (waypoints.size() > 0) {
            int newIdx = 0;
            currentIndex = newIdx;
            currentWaypoint = (Waypoint) waypoints.get(0);
            Context ctx = AFTrack.getAppContext();
            long rowId = currentWaypoint.rowId;
            FileUtils.saveLastWaypointId(ctx, rowId);
            currentWaypointId = rowId;
        } else {
            currentWaypoint = null;
            currentIndex = -1;
            Context ctx = AFTrack.getAppContext();
            FileUtils.saveLastWaypointId(ctx, -1);
            currentWaypointId = -1L;
        }
        sortedCache = null;
    }

    /**
     * Stores the tracker's position as track points for currentWaypoint, which must be set. Each
     * branch records one point from tracker.location when listeners is null, otherwise one point
     * per queued location.
     */
    public static void recordWaypointTrack(Context ctx, GpsTracker tracker) {
        Context appCtx = ctx.getApplicationContext();
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(appCtx);
        // When no run track is stored under "runtrackforwpt", FileUtils.saveRunTrack is given the
        // current waypoint's row id.
        long runTrackId = prefs.getLong("runtrackforwpt", -1L);
        if (runTrackId == -1L) {
            FileUtils.saveRunTrack(ctx.getApplicationContext(), currentWaypoint.rowId);
        }
        int smsLogMode = GPSPrefs.getSmsLogMode(ctx.getApplicationContext());
        ExtendedLocation location = tracker.location;
        // Log mode 1 with logging enabled and a run track equal to this waypoint's row id: points
        // go to the track saved under "lasttrackid", default 1. Mode 1 with a different run track
        // falls through to the next branch.
        if (smsLogMode == 1 && FileUtils.isLoggingEnabled(ctx.getApplicationContext())
                && androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getLong("runtrackforwpt", -1L) == currentWaypoint.rowId) {
            long lastTrackId = androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getLong("lasttrackid", 1L);
            if (tracker.listeners == null) {
                TrackPoint pt = new TrackPoint();
                pt.setFromLocation(location);
                TrackManager.addPoint(ctx.getApplicationContext(), lastTrackId, pt);
                return;
            }
            for (ExtendedLocation queuedLocation : (CopyOnWriteArrayList<ExtendedLocation>) tracker.listeners) {
                TrackPoint pt = new TrackPoint();
                pt.setFromLocation(queuedLocation);
                TrackManager.addPoint(ctx.getApplicationContext(), lastTrackId, pt);
            }
        } else if (GPSPrefs.getSmsLogMode(ctx.getApplicationContext()) != 2 || !FileUtils.isLoggingEnabled(ctx.getApplicationContext())) {
            currentWaypoint.width++;
            if (tracker.listeners == null) {
                TrackPoint pt = new TrackPoint();
                pt.setFromLocation(location);
                ctx.getApplicationContext();
                TrackManager.insertPoint(currentWaypoint.rowId, pt);
                return;
            }
            for (ExtendedLocation queuedLocation : (CopyOnWriteArrayList<ExtendedLocation>) tracker.listeners) {
                TrackPoint pt = new TrackPoint();
                pt.setFromLocation(queuedLocation);
                ctx.getApplicationContext();
                TrackManager.insertPoint(currentWaypoint.rowId, pt);
            }
        } else {
            // Mode 2 with logging on: each waypoint gets its own track in
            // TrackManager.visibleTracks, keyed by row id and created on first use; a created id
            // of -1 stores nothing.
            long wpRowId = currentWaypoint.rowId;
            HashMap visibleTracks = TrackManager.visibleTracks;
            Long trackId = (Long) visibleTracks.get(wpRowId);
            if (trackId == null) {
                trackId = TrackManager.createTrack();
                visibleTracks.put(wpRowId, trackId);
            }
            long trackIdValue = trackId;
            if (trackIdValue == -1L) {
                return;
            }
            if (tracker.listeners == null) {
                TrackPoint pt = new TrackPoint();
                pt.setFromLocation(location);
                TrackManager.addPoint(ctx.getApplicationContext(), trackIdValue, pt);
                return;
            }
            for (ExtendedLocation queuedLocation : (CopyOnWriteArrayList<ExtendedLocation>) tracker.listeners) {
                TrackPoint pt = new TrackPoint();
                pt.setFromLocation(queuedLocation);
                TrackManager.addPoint(ctx.getApplicationContext(), trackIdValue, pt);
            }
        }
        // Reached only after the queued-location loops, since the single-location paths return
        // earlier, so the queue is cleared only when it was used.
        tracker.listeners = null;
    }

    /**
     * Format 0 writes GPX, 1 and 2 write KML; any other value returns before a file is opened.
     * Exports the waypoints of currentGroup, which must be set.
     */
    public static void exportWaypointsToFile(int formatType, String outputPath) {
        RouteWriter writer = null;
        switch (formatType) {
            case 0:
                writer = new GpxWriter();
                break;
            case 1:
                writer = new KmlExporter();
                break;
            case 2:
                writer = new KmlExporter();
                break;
        }
        if (writer == null) {
            return;
        } else {
            OutputStream stream = null;
            try {
                // A "content:" path is opened through the ContentResolver; anything else is a file
                // path whose parent directories are created, and a failed mkdirs returns without
                // writing.
                boolean isContentUri = outputPath.startsWith("content:");
                if (isContentUri) {
                    Context ctx = AFTrack.getAppContext();
                    ContentResolver resolver = ctx.getContentResolver();
                    Uri uri = Uri.parse(outputPath);
                    stream = resolver.openOutputStream(uri);
                } else {
                    String parentPath = new File(outputPath).getParent();
                    File exportDir = new File(parentPath);
                    if (!exportDir.exists()) {
                        boolean mkdirs = exportDir.mkdirs();
                        if (!mkdirs) {
                            return;
                        }
                    }
                    File outFile = new File(outputPath);
                    stream = new FileOutputStream(outFile);
                }
            } catch (FileNotFoundException fnf) {
                Log2.error("AFTrack-Lite", "Exception gpx export", fnf);
                return;
            }
            // The writer needs this order: begin, header, waypoints, endSection, close.
            writer.begin(null, 0, stream);
            writer.writeHeader();
            long groupId = currentGroup.groupId;
            exportWaypoints(groupId, writer);
            writer.endSection();
            writer.close();
        }
    }

    /**
     * Asks the routing service for a route between the waypoint and a point 1e-9 degrees north and
     * east of it, to be written to brouterwpt.gpx in the temp directory; GpsdClientThread runs the
     * request and reports to handler.
     */
    public static void routeToWaypoint(Waypoint waypoint, Handler handler) {
        double[] lats = {waypoint.latitude, waypoint.latitude + 1.0E-9D};
        double[] lons = {waypoint.longitude, waypoint.longitude + 1.0E-9D};
        // A failed version check returns without telling handler, whereas a missing service below
        // sends it empty message 0.
        if (!BRouterHelper.checkRoutingAppVersion(context)) {
            return;
        }
        int favCount = RouteManager.savedIndex;
        Bundle params = new Bundle();
        // Above 47 saved entries the request uses engineMode 2 with a single "lon,lat" string, so
        // lat 50.5, lon 8.25 gives "8.25,50.5"; otherwise both points are sent with profile
        // "foot", a GPX track and the turn-instruction format.
        if (favCount > 47) {
            params.putInt("engineMode", 2);
            StringBuilder sb = new StringBuilder();
            sb.append(waypoint.longitude).append(",").append(waypoint.latitude);
            params.putString("lonlats", sb.toString());
        } else {
            params.putDoubleArray("lats", lats);
            params.putDoubleArray("lons", lons);
            params.putString("fast", "0");
            params.putString("v", "foot");
            params.putString("trackFormat", "gpx");
            params.putString("turnInstructionFormat", "osmand");
        }
        ArrayList result = new ArrayList();
        String tmp = AppPaths.tempDir;
        String tmpPath = StringUtils.concat(new StringBuilder(), tmp, "brouterwpt.gpx");
        File file = new File(tmpPath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdir();
        }
        // The old file is deleted before the request starts; a missing parent gets a single-level
        // mkdir.
        file.delete();
        IBRouterService service = RouteManager.getRoutingService();
        if (service == null) {
            handler.sendEmptyMessage(0);
            return;
        } else {
            GpsdClientThread thread = new GpsdClientThread(service, params, file, waypoint, handler);
            thread.start();
        }
    }

    public static void selectWaypointByName(String name) {
        for (int i = 0; i < waypoints.size(); i++) {
            if (((Waypoint) waypoints.get(i)).name.contains(name)) {
                return;
            }
        }
    }

    /**
     * Linear scan returning the first position whose rowId matches, or -1 when there is none or
     * the list is null.
     */
    public static int indexOfWaypoint(long waypointId) {
        if (waypoints == null) {
            return -1;
        }
        for (int i = 0; i < waypoints.size(); i++) {
            if (((Waypoint) waypoints.get(i)).rowId == waypointId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With a target set, the temporary waypoint follows it: its position is refreshed on every
     * call, and Waypoint.sharedRoutePoint is added to the current route builder each time.
     */
    public static Waypoint getTemporaryWaypoint() {
        if (tempTarget != null) {
            tempWaypoint.setLatitude(tempTarget.latitude);
            tempWaypoint.setLongitude(tempTarget.longitude);
            TrackBuilder route = RouteManager.currentWaypoint;
            if (route != null) {
                route.addPoint(Waypoint.sharedRoutePoint);
            }
        }
        return tempWaypoint;
    }

    /**
     * Rebuilds the shared cache from the saved ids on every call, in saved order; ids without a
     * loaded waypoint are skipped. waypointIds is refreshed from the saved ids as well.
     */
    public static ArrayList getWaypoints() {
        ArrayList list = waypointCache;
        if (list != null) {
            waypointIds.clear();
            list.clear();
            waypointIds.addAll(FileUtils.loadWaypointIds(AFTrack.getAppContext()));
            Iterator it = waypointIds.iterator();
            while (it.hasNext()) {
                Long id = (Long) it.next();
                Waypoint waypoint = findWaypointById(id.longValue());
                if (waypoint != null) {
                    list.add(waypoint);
                }
            }
        }
        return list;
    }

    /**
     * Returns null when groups is empty, the id is -1, or no group has that id.
     */
    public static WayGroup findGroupById(long groupId) {
        if (groups.size() > 0 && groupId != -1) {
            for (WayGroup group : (ArrayList<WayGroup>) groups) {
                if (group.groupId == groupId) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * -1 when no group is current.
     */
    public static long getCurrentGroupId() {
        WayGroup group = currentGroup;
        if (group == null) {
            return -1L;
        }
        return group.groupId;
    }

    /**
     * groupIndex is a list position; an empty list or -1 gives -1.
     */
    public static long getGroupIdAt(int groupIndex) {
        if (groups.size() > 0 && groupIndex != -1) {
            WayGroup group = (WayGroup) groups.get(groupIndex);
            return group.groupId;
        } else {
            return -1L;
        }
    }

    /**
     * "None" for an empty list or index -1.
     */
    public static String getGroupNameAt(int groupIndex) {
        if (groups.size() > 0 && groupIndex != -1) {
            return ((WayGroup) groups.get(groupIndex)).name;
        }
        return "None";
    }

    /**
     * Keeps only waypoints of type (height) 1 or 2, the no-go points. The list is left untouched
     * while routeWaypoints or waypoints is null.
     */
    public static void updateRouteWaypoints() {
        ArrayList list1 = routeWaypoints;
        if (list1 != null) {
            boolean hasWaypoints = waypoints == null ? false : true;
            if (true == hasWaypoints) {
                // Cleared and refilled rather than replaced, so holders of routeWaypoints see the
                // new content.
                list1.clear();
                for (Waypoint waypoint : (CopyOnWriteArrayList<Waypoint>) waypoints) {
                    int state = waypoint.height;
                    if (state != 1 && state != 2) {
                        continue;
                    }
                    routeWaypoints.add(waypoint);
                }
            }
        }
    }

    /**
     * Averages velocity made good: speed times the absolute cosine of the angle between route
     * bearing and vessel bearing. With speed 5, route 90° and heading 30°, 5·cos 60° = 2.5 is fed
     * in; the absolute value makes heading away count as positive. Without a waypoint it returns 0
     * and feeds nothing.
     */
    public static double getAverageSpeed() {
        if (currentWaypoint == null) {
            return 0.0D;
        }
        double vessel_bearing = AFTrack.getMapSettings().getBearing();
        double route_bearing = TrackManager.bearingBetween(AFTrack.getMapSettings(), currentWaypoint.toRoutePoint());
        if (route_bearing < 0.0D) {
            route_bearing += 360.0D;
        }
        double speed = GeoFormat.knotsToMs(AFTrack.getGpsTracker().getBestSpeed());
        double vmg = Math.abs(Math.cos(((route_bearing - vessel_bearing) * 3.141592653589793D) / 180.0D) * speed);
        speedAverager.add(vmg);
        return speedAverager.getAverage();
    }

    /**
     * index is a list position; an empty list or -1 gives null.
     */
    public static Waypoint getWaypointAt(int index) {
        if (waypoints.size() > 0 && index != -1) {
            return (Waypoint) waypoints.get(index);
        }
        return null;
    }

    /**
     * Same scan as indexOfWaypoint but returns the object; waypoints must not be null here.
     */
    public static Waypoint findWaypointById(long waypointId) {
        for (int i = 0; i < waypoints.size(); i++) {
            if (((Waypoint) waypoints.get(i)).rowId == waypointId) {
                return (Waypoint) waypoints.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the cached list when the mode is unchanged and the cache was not cleared. Otherwise
     * it replaces waypoints with a fresh database copy, so objects held earlier are no longer in
     * it, sets course to the distance from the GPS location and sorts a separate list: comparator
     * 6 for mode 1, 4 for mode 2, 5 otherwise. waypoints itself stays in database order.
     */
    public static ArrayList getSortedWaypoints(int mode) {
        ArrayList cache = sortedCache;
        if (cache == null || sortMode != mode) {
            ArrayList sorted = new ArrayList();
            waypoints = new CopyOnWriteArrayList(database.getWaypoints());
            for (Waypoint waypoint : (CopyOnWriteArrayList<Waypoint>) waypoints) {
                double distance = TrackManager.distanceBetween(AFTrack.getGpsTracker().location, waypoint.toRoutePoint());
                waypoint.course = distance;
                sorted.add(waypoint);
            }
            if (mode == 1) {
                Collections.sort(sorted, new NodeComparator(6, null));
                if (currentWaypoint != null) {
                    String str = currentWaypoint.name;
                    selectWaypointByName(str);
                }
            } else if (mode == 2) {
                Collections.sort(sorted, new NodeComparator(4, null));
                if (currentWaypoint != null) {
                    String str2 = currentWaypoint.name;
                    selectWaypointByName(str2);
                }
            } else {
                Collections.sort(sorted, new NodeComparator(5, null));
                if (currentWaypoint != null) {
                    long rowId = currentWaypoint.rowId;
                    indexOfWaypoint(rowId);
                }
            }
            sortedCache = sorted;
            sortMode = mode;
            cache = sorted;
        }
        return cache;
    }

    /**
     * The int index is widened to long.
     */
    public static long getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Opens the database. When polygonEnabled is off it returns right away, so neither the lists
     * nor the threads below are created.
     */
    public final void initialize() {
        database = new AppDatabase(context);
        DatabaseAccess access = (DatabaseAccess) database.delegate;
        if (!access.polygonEnabled) {
            return;
        }
        String iconDir = iconPrefix;
        if (iconDir != null) {
            SQLiteDatabase sdb = (SQLiteDatabase) access.database;
            Cursor cursor = sdb.rawQuery("SELECT icon, _id FROM waygrps ;", null);
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                String path = cursor.getString(0);
                // With prefix "/data/icons", "/data/icons/boat.png" becomes "boat.png"; replace
                // removes every occurrence, not only a leading one, and each row is updated by its
                // _id.
                String prefixWithSlash = iconDir + "/";
                String iconName = path.replace(prefixWithSlash, "");
                values.put("icon", iconName);
                DatabaseAccess dbAccess = (DatabaseAccess) database.delegate;
                Uri groupsUri = WayGroup.CONTENT_URI;
                String where = "_id=" + cursor.getInt(1);
                dbAccess.update2(groupsUri, values, where);
            }
            cursor.close();
            SQLiteDatabase sdb2 = (SQLiteDatabase) ((DatabaseAccess) database.delegate).database;
            Cursor wpCursor = sdb2.rawQuery("SELECT icon, _id FROM waypoints ;", null);
            while (wpCursor.moveToNext()) {
                ContentValues values = new ContentValues();
                String path = wpCursor.getString(0);
                String prefixWithSlash = iconDir + "/";
                String iconName = path.replace(prefixWithSlash, "");
                values.put("icon", iconName);
                DatabaseAccess dbAccess = (DatabaseAccess) database.delegate;
                Uri waypointsUri = Waypoint.WAYPOINTS_URI;
                String where = "_id=" + wpCursor.getInt(1);
                dbAccess.update2(waypointsUri, values, where);
            }
            wpCursor.close();
        }
        // The lists are created and BackgroundTask started only while waypoints is null or empty,
        // so a later construction keeps waypoints already loaded.
        if (waypoints == null || waypoints.size() <= 0) {
            groups = new ArrayList();
            waypoints = new CopyOnWriteArrayList();
            pendingWaypoints = new ArrayList();
            routeWaypoints = new ArrayList();
            Handler handler = new Handler(new MessageHandler2(1));
            BackgroundTask task = new BackgroundTask(this, handler, 2);
            task.start();
        }
        // A WorkerThread is started only while worker is null.
        if (worker == null) {
            Handler workerHandler = new Handler(new MessageHandler2(0));
            WorkerThread thread = new WorkerThread(3, this, workerHandler);
            thread.start();
        }
    }
}
