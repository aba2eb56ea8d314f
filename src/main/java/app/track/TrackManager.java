/*
 * Keeps the app's recorded tracks and the track being recorded in static fields, and feeds each
 * incoming GPS fix into the database, the live statistics and the map overlay. The constructor
 * reads the logging preferences and calls initialize, which opens the database, starts a
 * background loader and fills colors from an osm.txt file that is copied from the assets when it
 * is absent. addPoint filters each fix, either by a routing service or by a speed check, stores
 * it, updates the track's recorder, name, position and timer, then posts message 0 to handler.
 * setMapView redraws the overlay, exportTrack writes a track through a writer chosen by file type,
 * and classifyTrack buckets a track by speed, distance and climb. initialize must have set
 * database and tracks before createTrack, setCurrentTrackIndex or deleteTrack run.
 */
package app.track;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.media.UiHandler;
import android.support.v4.media.session.AppDatabase;

import btools.routingapp.IBRouterService;

import app.elevation.MapAttributeParser;
import app.gps.NmeaParser;
import app.log.FlagHolder;
import app.log.Log2;
import app.overlay.RouteConfig;
import overlay.RouteOverlay;
import app.style.RouteStyle;
import app.engine.BRouterHelper;
import app.paths.AppPaths;
import app.ui.TrackHandler;
import util.StringUtils;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Has a constructor, but nearly all state and operations are static, so every caller works on the
 * same track list, session, database and overlay.
 */
public final class TrackManager
{
    /**
     * Filled by initialize with LabelItem entries: first a "none" entry with kind 0, then one
     * entry for each valid "text;number" line of osm.txt.
     */
    public final ArrayList colors = new ArrayList();

    /**
     * Values are track ids (the startMillis of a TrackStatistics). setMapView and the count and
     * time helpers test containsValue, and addPoint searches for the key whose value equals the
     * track id.
     */
    public static final HashMap visibleTracks = new HashMap();
    /**
     * Set when a point is stored while no session is active; setMapView then reloads the current
     * index once, after the map is loaded.
     */
    public static boolean needsReload = false;


    /**
     * Id parsed from the URI of the last inserted track row; stays -1 until createTrack succeeds.
     */
    public static long lastTrackId = -1;

    /**
     * Last point processed while recording. addPoint drops a new point whose time equals this one
     * while a session exists, and startTrack sets it to null so the first point of a new session
     * is not dropped.
     */
    public static TrackPoint lastPoint;

    /**
     * Index into tracks of the selected track, -1 when none. setCurrentTrackIndex skips the reload
     * when asked for this same index while a session exists.
     */
    public static long currentIndex = -1;

    /**
     * Null until initialize passes the polygonEnabled check; every index and id lookup below walks
     * this list.
     */
    public static ArrayList<TrackStatistics> tracks;

    /**
     * Recorder for the current session's statistics. createTrack sets it to null so that the next
     * addPoint builds a new one from the task's pointCount and timer.
     */
    public static TrackRecorder currentStats;

    /**
     * Points accepted during the current addPoint call only; cleared at the start of each call and
     * replayed into the statistics afterwards.
     */
    public static ArrayList pendingPoints;

    /**
     * Last accepted point, the base of the speed check and the start of each routed segment.
     * isPlausibleMove creates it on the first fix in the non-routed path.
     */
    public static TrackPoint lastFiltered;

    /**
     * When true, addPoint routes each pair of points through the routing service and stores the
     * returned points instead of the raw fix.
     */
    public static boolean routingEnabled;

    public static AppDatabase database;

    public static Context context;

    /**
     * Holds the track being recorded in its task field; while it is null, addPoint stores points
     * directly without statistics.
     */
    public static TaskRef currentSession;

    public static RouteOverlay mapView;

    /**
     * Preference "gps_logging_check"; when false, isPlausibleMove accepts every point after the
     * first.
     */
    public static boolean gpsLogging;

    /**
     * Receives a message with what 0 after each point that addPoint records into a session.
     */
    public static Handler handler;

    /**
     * Speed limit used by isPlausibleMove for log modes without a fixed limit; 0 disables the
     * check.
     */
    public static double maxSpeed;


    /**
     * When non-empty, setMapView starts a RouteLoadThread to fill the overlay instead of adding
     * points itself.
     */
    public static ArrayList pendingFill = null;

    /**
     * Ensures the fill thread in setMapView is started at most once.
     */
    public static boolean firstFill = true;

    /**
     * Two-point list holding the previous accepted point and the new fix; whatever routeAndUpdate
     * leaves in it is what gets stored.
     */
    public static ArrayList filterBuffer;

    /**
     * Forces setMapView to redraw the current session even when the overlay's point count already
     * matches.
     */
    public static boolean needsRefresh = false;

    /** Set once the main activity has been shown (AFTrack.setActive). */
    public static boolean uiVisible = false;


    /**
     * Routing profile copied into request.routeMode in addPoint; set by the constructor from the
     * log mode.
     */
    public static int profileId;


    /**
     * Stores ctx and the handler in static fields, so the most recent instance's context and
     * handler are used by all static methods.
     */
    public TrackManager(Context ctx, UiHandler hdl)
    {
        context = ctx;
        handler = hdl;

        int pMode = GPSPrefs.getLogMode(ctx);

        routingEnabled = false;

        // Only log modes 1, 2 and 3 choose a profile: 1 gives 4, 2 gives 5 and 3 gives 2. Other
        // modes leave profileId unchanged.
        if ((pMode != 3) && (pMode != 1) && (pMode != 2))
        {
            routingEnabled = false;
        }
        else
        {
            switch (pMode)
            {
                case 1:
                    profileId = 4;
                    break;
                case 2:
                    profileId = 5;
                    break;
                case 3:
                    profileId = 2;
                    break;

                case 8:
                    profileId = 3;
                    break;

                default:
                    profileId = 1;
                    break;
            }
        }

        // createTrack reads these two preferences again, so a change takes effect with the next
        // new track.
        gpsLogging = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("gps_logging_check", false);
        maxSpeed = GPSPrefs.getGpsCheckSpeed(ctx);
        // Runs last because it needs the context stored above.
        initialize();
    }


    /**
     * Makes sure a track exists, creating one and forcing index 0 when the list is empty, then
     * starts a background load of the requested track. Nothing happens when tracks is null, when
     * index is at or beyond the list size, or when index is already current while a session
     * exists.
     */
    public static void setCurrentTrackIndex(long index)
    {
        if(tracks != null)
        {
            if(tracks.size() == 0)
            {
                index   = 0;
                createTrack();
            }
        }


        if ((tracks != null) &&
                (tracks.size() != 0))
        {
            if ((currentIndex == index) &&
                    (currentSession != null))
            {
                return;
            }

            if (index >= tracks.size())
            {
                return;
            }

            currentIndex = index;

            // The loaded track reaches the UI through a TrackHandler constructed with 3.
            TrackHandler hdlr = new TrackHandler(3);

            TrackLoadThread loader = new TrackLoadThread(index, hdlr);
            loader.start();

        }
    }


    /**
     * timestamp serves as the track id: the point is added to that track and findTrack(timestamp)
     * becomes the new session, so a track with that startMillis must already be in tracks.
     */
    public static void startTrack(Context ctx, long timestamp, TrackPoint point)
    {

        // A point without a time gets the current clock, which is also used below as pauseTime and
        // lastTimestamp.
        if ((point != null) &&
                (point.time == 0))
        {
            point.time = System.currentTimeMillis();
        }

        if(point != null)
        {
            // Added before the session is replaced, so it is recorded against the previously
            // active session if there is one.
            addPoint(ctx, timestamp, point);
        }

        currentSession = new TaskRef(findTrack(timestamp), 1);
        // endTime holds the id of the last stored point of this track, as it does in addPoint.
        currentSession.task.endTime = database.lastPointId(currentSession.getValue());
        currentSession.task.pauseTime = point == null ? System.currentTimeMillis(): point.time;

        // Without a recorder the stored timer and position fields are left as they are.
        if(currentStats != null)
        {
            currentSession.task.timer           = currentStats.getStats();
            currentSession.task.timer.lastTimestamp  = point == null ? System.currentTimeMillis():point.time;
            currentSession.task.segmentCount    = MapAttributeParser.computeOffset(currentStats,currentStats.getStats().getElapsedSeconds(),2,currentStats.getStats().getElapsedSeconds());
            // Midpoint, in the same 1E6-scaled form as the first-point longitude in addPoint, of
            // getTimerValue() and reset2(), with 360000000 added when crossesDateline. Example:
            // -170000000 and 178000000 with crossing give 190000000, then (190000000 - 178000000)
            // / 2 + 178000000 = 184000000, wrapped to -176000000.
            int offset  = (currentStats.getStats().crossesDateline ? currentStats.getStats().getTimerValue() + 360000000 : currentStats.getStats().getTimerValue());
            int lastLon = ((offset - currentStats.getStats().reset2())/2) + currentStats.getStats().reset2();
            currentSession.task.lastIndex       = lastLon > 180000000 ? lastLon -360000000 : lastLon;
            currentSession.task.finished        = currentStats.getStats().crossesDateline;
        }


        // The updated task is persisted first, then a DbTaskThread is started.
        database.updateTrack(currentSession.task);

        new DbTaskThread("track-update", 2).start();
        lastPoint = null;
    }



    /**
     * Renames a track from place names, only while navigating and only if its id is still the
     * placeholder "---". ts.pointCount must not exceed the size of ts.points, because it is used
     * for the last index.
     */
    public static void updateTrackName(TrackStatistics ts)
    {

        if(AFTrack.isNavigating && ts.trackId.equals("---"))
        {
            String nameEnd = null;
            String nameDist = null;
            String nameStart = null;
            CopyOnWriteArrayList lst = ts.points;

            if(lst.size() > 0)
            {
                nameStart = DatabaseAccess.getPlaceName(((TrackPoint) lst.get(0)).latitude,((TrackPoint) lst.get(0)).longitude);

                // Start and end within 2000 of each other mark a round trip; the point farthest
                // from the start is then looked up as well.
                if(distanceBetweenPoints((TrackPoint) lst.get(0),(TrackPoint) lst.get(ts.pointCount-1)) < 2000)
                {

                    int idx = 0;

                    double m = 0.0;
                    double n;

                    // Linear scan keeping the largest distance from the first point; ties keep the
                    // earlier index.
                    for(int i=1;i<lst.size();i++)
                    {
                        if((n=distanceBetweenPoints((TrackPoint) lst.get(0),(TrackPoint) lst.get(i))) > m)
                        {
                            idx = i;
                            m = n;
                        }
                    }
                    TrackPoint t = (TrackPoint)lst.get(idx);
                    nameDist = DatabaseAccess.getPlaceName(t.latitude,t.longitude);
                }

                nameEnd = DatabaseAccess.getPlaceName(((TrackPoint) lst.get(ts.pointCount-1)).latitude, ((TrackPoint) lst.get(ts.pointCount-1)).longitude);

                // A start lookup that yields "---" leaves the name unchanged and nothing is
                // written.
                if(nameStart.equals("---"))
                {
                    return;
                }
                else
                {
                    // Example: start "A", end "A", farthest "B" gives "A - B" followed by the
                    // round string. If the farthest point also resolves to "A", the name is just
                    // "A". Different ends give "start - end".
                    if((nameStart.equals(nameEnd)) &&  nameDist != null  && !nameStart.equals(nameDist))
                    {
                        ts.trackId = nameStart + " - " + nameDist + " " + context.getResources().getString(R.string.round);
                    }else
                    {
                        if(nameStart.equals(nameEnd))
                        {
                            ts.trackId = nameStart;
                        }
                        else
                        {
                            ts.trackId = StringUtils.concat(nameStart," - " , nameEnd);
                        }
                    }
                    database.updateTrack(ts);
                }
            }
        }
    }



    /**
     * Stores a point directly with 6L as the third argument, bypassing filtering, statistics and
     * the overlay. Points at exactly 0,0 are skipped, and database errors are only logged.
     */
    public static void insertPoint(long trackId, TrackPoint point)
    {
        if ((point.latitude == 0) &&
                (point.longitude == 0))
        {
            return;
        }

        if (point.time == 0)
        {
            point.time = System.currentTimeMillis();
        }

        try
        {
            database.insertPoint(point, trackId, 6L);
        }
        catch (Exception e)
        {
            Log2.info("AFTrack-Lite", "insert point " + e);
        }
    }


    /**
     * Creates an empty track row named "Track", makes it the current session and appends it to
     * tracks. Returns its id, or -1 without changing the list when the insert returns no URI.
     * tracks must already exist.
     */
    public static long createTrack()
    {
        int logFlag = GPSPrefs.NONE;
        gpsLogging = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gps_logging_check", false);
        maxSpeed   = GPSPrefs.getGpsCheckSpeed(context);

        TrackStatistics ts  =  new TrackStatistics();
        // The name "Track" is the marker that makes addPoint replace it with a date-based name on
        // the first point.
        ts.hashStage        = 0;
        ts.trackName        = "Track";
        ts.trackId          = context.getResources().getString(R.string.none);


        // The database is opened lazily only when a context is set.
        if (database == null)
        {
            if (context != null)
            {
                database = new AppDatabase(context);
            }
        }

        Uri uri = database.insertTrack(ts);

        if (uri == null)
        {
            return -1;
        }

        // The row id also becomes startMillis, which is the id that findTrack, visibleTracks and
        // addPoint use for this track.
        lastTrackId     = Long.parseLong(uri.getLastPathSegment());
        ts.startMillis  = lastTrackId;
        currentSession  = new TaskRef(ts, 1);
        tracks.add(currentSession.task);

        currentIndex = tracks.indexOf(ts);
        // Clearing the recorder and maxSeenHeading starts the statistics of the new track from
        // scratch.
        currentStats = null;
        maxSeenHeading = -1;
        return lastTrackId;
    }


    /**
     * trackId must be the startMillis of a track. Points are dropped when null, at exactly 0,0, or
     * when their time equals lastPoint's during a session. With a session, the point is filtered,
     * stored and fed into the statistics, and handler gets message 0. Without a session it is
     * stored as is and needsReload is set.
     */
    public static void addPoint(Context ctx, long trackId, TrackPoint point)
    {
        if (point == null)
        {
            return;
        }

        if ((point.latitude == 0) &&
                (point.longitude == 0))
        {
            return;
        }

        if ((currentSession != null) &&
                (lastPoint != null &&
                    point.time == lastPoint.time))
        {
            return;
        }


        if (currentSession != null)
        {
            if (point.time == 0)
            {
                point.time = System.currentTimeMillis();
            }

            if (database == null)
            {
                database = new AppDatabase(ctx);
            }

            if (pendingPoints == null)
            {
                pendingPoints = new ArrayList();
            }

            // Only this call's accepted points are replayed into the statistics below.
            pendingPoints.clear();


            try
            {
                if (routingEnabled)
                {
                    IBRouterService service = RouteManager.getRoutingService();

                    // Without a routing service the fix is dropped entirely: nothing is stored and
                    // no message is sent.
                    if (service == null)
                    {
                        return;
                    }

                    // The first routed fix only seeds lastFiltered and the buffer; the copy after
                    // the try block puts the fix into lastFiltered, so the next call can route
                    // from it.
                    if (lastFiltered == null)
                    {
                        lastFiltered = new TrackPoint();
                        filterBuffer = new ArrayList();
                    }
                    else
                    {
                        filterBuffer.clear();

                        filterBuffer.add(lastFiltered);
                        filterBuffer.add(point);

                        if(RouteManager.routingRequest == null)
                        {
                            RouteManager.routingRequest = new RouteConfig();
                        }

                        // The shared RouteManager request is reused and every field is reset on
                        // each call, so settings from another caller do not leak into this
                        // request.
                        RouteConfig request    = RouteManager.routingRequest;
                        request.profile      = null;
                        request.customProfile     = null;
                        request.routeName    = null;
                        request.routeFlags     = 0;
                        request.routeMode      = profileId;
                        request.routeGroup        = -1;
                        request.routeIndex    = 0;
                        request.format         = "json";
                        request.origin    = null;
                        request.destination           = null;
                        request.waypoints  = null;
                        request.useRemote      = true;

                        BRouterHelper.routeAndUpdate(null, filterBuffer, request, service);

                        // An empty result drops the fix without updating lastFiltered.
                        if (filterBuffer.size() == 0)
                        {
                            return;
                        }

                        for (Object obj : filterBuffer)
                        {
                            TrackPoint tp = (TrackPoint) obj;
                            database.insertPoint(tp, trackId, 0L);
                            pendingPoints.add(tp);
                        }
                    }
                }
                else
                {
                    // isPlausibleMove also creates lastFiltered on the very first fix, so the copy
                    // below always has a target.
                    if (!isPlausibleMove(lastFiltered, point))
                    {
                        Log2.info("TrkMng","not valid " + point);
                        return;
                    }

                    database.insertPoint(point, trackId, 0L);
                    pendingPoints.add(point);
                }

                // Reached only for accepted points, so the speed check always measures from the
                // last accepted fix.
                lastFiltered.copyFrom(point);

            }
            catch (Exception e)
            {
                Log2.info("AFTrack-Lite", "insert point " + e);
                return;
            }

            // In this SMS log mode the track found by trackId is updated, not the session task,
            // using the raw fix rather than pendingPoints. The recorder is rebuilt from the stored
            // count and timer on every call. findTrack must find the track.
            if (GPSPrefs.getSmsLogMode(ctx) == 2)
            {
                TrackStatistics ts = findTrack(trackId);

                if (MapManager.loaded)
                {
                    if (mapView != null)
                    {
                        mapView.addPoint(trackId, point, new RouteStyle(ts.currentSegment));
                    }
                }

                if (ts.pointCount > 0)
                {
                    currentStats = new TrackRecorder(ts.pointCount, ts.timer);
                }
                else
                {
                    currentStats = new TrackRecorder(point.time);
                }
                currentStats.resume(point.time);

                ts.addVerifiedPoint(point, true);
                currentStats.addLocation(point.time,point);

                // On the first point the track gets its name and its position fields.
                if (ts.pointCount == 1)
                {
                    ts.lastPointTime = database.lastPointId(ts.startMillis);

                    if (ts.trackName.equalsIgnoreCase("Track"))
                    {
                        long trackNameRef;
                        // Looks for a visibleTracks entry whose value is this track id; if there
                        // is one, the name uses the current waypoint's name as a prefix.
                        Iterator it2    = visibleTracks.entrySet().iterator();
                        trackNameRef    = -1;

                        while (it2.hasNext())
                        {
                            Map.Entry mp = (Map.Entry)it2.next();

                            if (((Long) mp.getValue()) == trackId)
                            {
                                trackNameRef = (Long)mp.getKey();
                                break;
                            }
                        }

                        DateFormat format;

                        if (trackNameRef == -1)
                        {
                            // Gives the letter T followed by ten digits for year, month, day, hour
                            // and minute.
                            format = new SimpleDateFormat("'T'yyMMddHHmm");
                        }
                        else
                        {
                            // Single quotes in the waypoint name are doubled because
                            // SimpleDateFormat reads a doubled quote as one literal quote; the
                            // whole name is quoted so its letters are not read as pattern letters.
                            format = new SimpleDateFormat(StringUtils.concat(new StringBuilder("'"), WaypointManager.currentWaypoint.name.replace("'", "''"), "'yyMMddHHmm"));
                        }

                        ts.trackName = format.format(new Date(System.currentTimeMillis()));
                    }

                    // Coordinates are stored as ints scaled by 1E6. For example, latitude
                    // 48.137154 becomes 48137154.
                    ts.segmentCount = (int)(point.latitude * 1E6);
                    ts.lastIndex    = (int)(point.longitude * 1E6);
                }
                else
                {
                    // Later points replace the position fields with computeOffset and the
                    // longitude midpoint, the same arithmetic as startTrack.
                    ts.segmentCount = MapAttributeParser.computeOffset(currentStats,currentStats.getStats().getElapsedSeconds(),2,currentStats.getStats().getElapsedSeconds());

                    int offset  = (currentStats.getStats().crossesDateline ? currentStats.getStats().getTimerValue() + 360000000 : currentStats.getStats().getTimerValue());
                    int lastLon = ((offset - currentStats.getStats().reset2())/2) + currentStats.getStats().reset2();

                    ts.lastIndex = lastLon > 180000000 ? lastLon -360000000 : lastLon;
                }

                if (AFTrack.runTrack)
                {
                    ts.hashSource = ts.trackHash;
                }

                // endTime, finished and timer are refreshed on each point and then persisted.
                ts.endTime      = database.lastPointId(ts.startMillis);
                ts.finished     = currentStats.getStats().crossesDateline;
                ts.timer        = currentStats.getStats();
                database.updateTrack(ts);


                if (lastPoint == null)
                {
                    lastPoint = new TrackPoint(point);
                }
                lastPoint.copyFrom(point);
            }
            else
            {
                // Every point accepted in this call is applied to the session task. The recorder
                // is created only when null, continuing from the task's count and timer, and then
                // kept across calls.
                for (Object obj : pendingPoints)
                {
                    TrackPoint p = (TrackPoint) obj;

                    if (currentStats == null)
                    {
                        if (currentSession.task.pointCount > 0)
                        {
                            currentStats = new TrackRecorder(currentSession.task.pointCount, currentSession.task.timer);
                        }
                        else
                        {

                            currentStats = new TrackRecorder(p.time);
                        }
                    }

                    currentStats.resume(p.time);
                    currentStats.addLocation(p.time,p);

                    if (MapManager.loaded)
                    {
                        if (mapView != null)
                        {
                            mapView.addPoint(trackId, p, new RouteStyle(currentSession.task.currentSegment));
                        }
                    }

                    // Points are passed as verified only when routing is off.
                    currentSession.task.addVerifiedPoint(p, !routingEnabled);

                    if (currentSession.task.pointCount == 1)
                    {
                        currentSession.task.lastPointTime = database.lastPointId(currentSession.getValue());

                        if (currentSession.task.trackName.equalsIgnoreCase("Track"))
                        {
                            DateFormat format;

                            // SMS log mode 1 names the track after the current waypoint; other
                            // modes use the T prefix.
                            if (GPSPrefs.getSmsLogMode(ctx) == 1)
                            {
                                format = new SimpleDateFormat(StringUtils.concat(new StringBuilder("'"), WaypointManager.currentWaypoint.name.replace("'", "''"), "'yyMMddHHmm"));
                            }
                            else
                            {
                                format = new SimpleDateFormat("'T'yyMMddHHmm");
                            }
                            currentSession.task.trackName = format.format(new Date(System.currentTimeMillis()));
                        }

                        currentSession.task.segmentCount = (int)(p.latitude * 1E6);
                        currentSession.task.lastIndex    = (int)(p.longitude * 1E6);
                    }
                    else
                    {
                        currentSession.task.segmentCount = MapAttributeParser.computeOffset(currentStats,currentStats.getStats().getElapsedSeconds(),2,currentStats.getStats().getElapsedSeconds());
                        int offset  = (currentStats.getStats().crossesDateline ? currentStats.getStats().getTimerValue() + 360000000 : currentStats.getStats().getTimerValue());
                        int lastLon = ((offset - currentStats.getStats().reset2())/2) + currentStats.getStats().reset2();
                        currentSession.task.lastIndex    = lastLon > 180000000 ? lastLon -360000000 : lastLon;
                    }

                    if (AFTrack.runTrack)
                    {
                        currentSession.task.hashSource = currentSession.task.trackHash;
                    }

                    currentSession.task.endTime  = database.lastPointId(currentSession.getValue());
                    currentSession.task.finished = currentStats.getStats().crossesDateline;
                    currentSession.task.timer    = currentStats.getStats();

                    database.updateTrack(currentSession.task);

                    if (lastPoint == null)
                    {
                        lastPoint = new TrackPoint(p);
                    }

                    lastPoint.copyFrom(p);
                }
            }

            // Sent once per call, after all of that call's points are recorded.
            Message msg = Message.obtain(handler, 0);
            msg.sendToTarget();
        }
        else
        {

            // With no session the point is only stored; needsReload makes setMapView reload the
            // current track later.
            if (database == null)
            {
                database = new AppDatabase(ctx);
            }

            if (point.time == 0)
            {
                point.time = System.currentTimeMillis();
            }

            try
            {
                database.insertPoint(point,trackId,0L);
                needsReload = true;
            }
            catch (Exception e)
            {
                Log2.info("AFTrack-Lite", "insert point " + e);
            }
        }
    }


    /**
     * Shared scratch locations for the six helpers below. Those helpers are synchronized on the
     * class, so concurrent callers do not overwrite each other's endpoints.
     */
    public static final ExtendedLocation fromPoint   = new ExtendedLocation("f");

    public static final ExtendedLocation toPoint     = new ExtendedLocation("t");


    /**
     * Loads both ends into the scratch locations, then returns fromPoint.bearingTo(toPoint); the
     * other helpers follow the same pattern with distanceTo or a plain Location.
     */
    public static synchronized double bearingBetween(ExtendedLocation f, TrackPoint t)
    {
        fromPoint.copyFrom(f);
        toPoint.setFromRecord(t);
        return fromPoint.bearingTo(toPoint);
    }


    public static synchronized double bearingToLocation(TrackPoint from, Location to)
    {
        fromPoint.setFromRecord(from);
        toPoint.set(to);
        return fromPoint.bearingTo(toPoint);
    }


    public static synchronized double bearingBetweenPoints(TrackPoint a, TrackPoint b)
    {
        fromPoint.setFromRecord(a);
        toPoint.setFromRecord(b);
        return fromPoint.bearingTo(toPoint);
    }


    public static synchronized double distanceBetween(ExtendedLocation from, TrackPoint t)
    {
        fromPoint.copyFrom(from);
        toPoint.setFromRecord(t);
        return fromPoint.distanceTo(toPoint);
    }


    public static synchronized double distanceToLocation(TrackPoint from, Location to)
    {
        fromPoint.setFromRecord(from);
        toPoint.set(to);
        return fromPoint.distanceTo(toPoint);
    }


    public static synchronized double distanceBetweenPoints(TrackPoint a, TrackPoint b)
    {
        fromPoint.setFromRecord(a);
        toPoint.setFromRecord(b);
        return fromPoint.distanceTo(toPoint);
    }


    /**
     * Largest point speed seen by isPlausibleMove; createTrack resets it to -1.
     */
    public static float maxSeenHeading = -1;


    /**
     * The first fix (null bufferPoint) becomes lastFiltered and is accepted only if its accuracy
     * is within NmeaParser.fallbackAccuracy. Later fixes are checked by speed when gpsLogging is
     * on. Distance is measured from lastFiltered and time from bufferPoint; addPoint passes
     * lastFiltered as both.
     */
    public static boolean isPlausibleMove(TrackPoint bufferPoint, TrackPoint currentPoint)
    {
        if (bufferPoint == null)
        {
            lastFiltered = new TrackPoint(currentPoint);
            return (currentPoint.accuracy <= NmeaParser.fallbackAccuracy);
        }

        if (!gpsLogging)
        {
            return true;
        }

        // speed in m/s since the last accepted point
        double dist = distanceBetweenPoints(lastFiltered,currentPoint);
        double buf  = dist / ((currentPoint.time - bufferPoint.time)/1000.0);
        // Equal timestamps make the divisor zero: a positive distance gives an infinite speed that
        // every limit rejects, while zero distance gives NaN, which no comparison rejects.
        maxSeenHeading = Math.max(currentPoint.speed, maxSeenHeading);


        // Limits in m/s by AFTrack.trackLogMode are 60 for 1, 15 for 2 and 8, and 3 for 3. Any
        // other value uses maxSpeed from the preferences, where 0 means no limit. Example: 100 m
        // in 5 s is 20 m/s, rejected for 2 but accepted for 1.
        switch (AFTrack.trackLogMode)
        {
            case 1:
                return !(buf > 60);
            case 2:
            case 8:
                return !(buf > 15);
            case 3:
                return !(buf > 3);
            default:
                if ((maxSpeed != 0) && (buf > maxSpeed))
                {
                    return false;
                }
        }
        return true;
    }

    /**
     * Hides every track, empties the overlay and asks for the current index again. That reload is
     * skipped while a session exists on the same index.
     */
    public static void clearTracks()
    {
        visibleTracks.clear();

        if (mapView != null)
        {
            mapView.reset6();
        }

        setCurrentTrackIndex(currentIndex);
    }


    /**
     * Deletes the track at index, together with every track listed in its speedHistory, from the
     * database and from the list. The list is never left empty: another track is selected, or a
     * new one is created.
     */
    public static void deleteTrack(int index)
    {
        if (tracks == null)
        {
            return;
        }

        long id = ((TrackStatistics) tracks.get(index)).startMillis;

        for(Object trackObject: ((TrackStatistics) tracks.get(index)).speedHistory)
        {
            TrackStatistics track = (TrackStatistics) trackObject;
            database.deleteTrack(track.startMillis);
        }

        database.deleteTrack(id);
        tracks.remove(index);

        // Resetting to -1 keeps setCurrentTrackIndex(0) from skipping the reload when the deleted
        // track was the current one.
        if (currentIndex == index)
        {
            currentIndex = -1;
        }

        if (tracks.size() > 0)
        {
            setCurrentTrackIndex(0);
            // After setCurrentTrackIndex(0), currentIndex is 0, so lastTrackId becomes the first
            // track's id.
            lastTrackId = ((TrackStatistics) tracks.get((int) currentIndex)).startMillis;
        }
        else
        {
            createTrack();
        }
    }


    /**
     * Stores the overlay and brings it in line with the data once tracks exist and the map is
     * loaded. The order of checks decides what is drawn: a pending fill, then the visible tracks,
     * then the current session, and otherwise an empty overlay.
     */
    public static void setMapView(RouteOverlay rm)
    {
        mapView = rm;

        if (tracks == null)
        {
            return;
        }

        if (!MapManager.loaded)
        {
            return;
        }

        if(needsReload && currentIndex != -1)
        {
            needsReload = false;
            setCurrentTrackIndex(currentIndex);
        }

        if ((pendingFill != null) && (pendingFill.size() > 0))
        {
            if (firstFill)
            {
                firstFill = false;
                rm.reset6();

                RouteLoadThread ft = new RouteLoadThread("TrackM.fill-Thread",rm,1);
                ft.start();
            }
        }
        else
        {
            // Redraws only when the overlay's count differs from the summed pointCount. Example:
            // visible tracks with 120 and 80 points while the overlay holds 150 lead to a reset
            // and 200 points added.
            if ((visibleTracks != null) &&
                    (visibleTracks.size() > 0))
            {
                int currentPointCount = 0;

                for(Object trackObject: tracks)
                {
                    TrackStatistics track = (TrackStatistics) trackObject;
                    if (visibleTracks.containsValue(track.startMillis))
                    {
                        currentPointCount += track.pointCount;
                    }
                }

                if (rm.getNumberOfPoints() != currentPointCount)
                {
                    rm.reset6();

                    for(Object trackObject: tracks)
                    {
                        TrackStatistics track = (TrackStatistics) trackObject;

                        if (visibleTracks.containsValue(track.startMillis))
                        {
                            for (Object pointObject : track.points)
                            {
                                TrackPoint p = (TrackPoint) pointObject;
                                RouteStyle style = new RouteStyle(track.currentSegment);
                                rm.addPoint(track.startMillis, p, style);
                            }
                            // Called once per visible track, so the last visible track's flag is
                            // the one left set.
                            rm.setDateLineCrossing(track.finished);
                        }
                    }
                }
            }
            else
            {
                if (currentSession != null)
                {
                    if (needsRefresh ||
                            rm.getNumberOfPoints() != currentSession.task.points.size())
                    {
                        rm.reset6();

                        rm.setDateLineCrossing(currentSession.task.finished);
                        try
                        {
                            RouteStyle style = new RouteStyle(currentSession.task.currentSegment);

                            for (Object pointObject : currentSession.task.points)
                            {
                                TrackPoint point = (TrackPoint) pointObject;
                                rm.addPoint(currentSession.getValue(), point, style);
                            }
                        }
                        catch (Exception e)
                        {
                            // A failure while adding leaves the overlay empty rather than partly
                            // drawn; needsRefresh is still cleared.
                            rm.reset6();
                        }
                        needsRefresh = false;
                    }
                }
                else
                {
                    rm.reset6();
                }
            }
        }
    }


    /**
     * Sums pointCount over the tracks whose id is a value in visibleTracks, the same total
     * setMapView compares against; tracks must not be null.
     */
    public static int countVisiblePoints()
    {
        int points = 0;

        for(Object trackObject: tracks)
        {
            TrackStatistics track = (TrackStatistics) trackObject;
            if(visibleTracks.containsValue(track.startMillis))
            {
                points+= track.pointCount;
            }
        }
        return points;
    }


    /**
     * Returns -1 when nothing is visible. Otherwise returns the largest timer.lastTimestamp among
     * visible tracks, never below 0.
     */
    public static long maxVisibleTime()
    {
        if(visibleTracks==null || visibleTracks.size() == 0)
        {
            return -1;
        }

        long maxDate = 0;
        for(Object trackObject: tracks)
        {
            TrackStatistics track = (TrackStatistics) trackObject;
            if(visibleTracks.containsValue(track.startMillis))
            {
                long trackMaxDate = track.timer.lastTimestamp;
                if(trackMaxDate > maxDate)
                {
                    maxDate = trackMaxDate;
                }
            }
        }
        return maxDate;
    }


    /**
     * Returns 0 when nothing is visible. Otherwise returns the smallest timer.firstTimestamp,
     * starting from the current time, so the result never exceeds now.
     */
    public static long minVisibleTime()
    {
        if(visibleTracks==null || visibleTracks.size() == 0)
        {
            return 0;
        }


        long minDate = System.currentTimeMillis();
        for(Object trackObject: tracks)
        {
            TrackStatistics track = (TrackStatistics) trackObject;
            if(visibleTracks.containsValue(track.startMillis))
            {
                long trackMinDate = track.timer.firstTimestamp;
                if(trackMinDate < minDate)
                {
                    minDate = trackMinDate;
                }
            }
        }
        return minDate;
    }


    /**
     * Largest pausedMillis among visible tracks minus minVisibleTime(). Example: 9000 and a
     * minimum of 4000 give 5000; returns 0 when nothing is visible.
     */
    public static long visibleDuration()
    {
        if(visibleTracks==null || visibleTracks.size() == 0)
        {
            return 0;
        }

        long maxTime    = 0;

        for(Object trackObject: tracks)
        {
            TrackStatistics track = (TrackStatistics) trackObject;
            if(visibleTracks.containsValue(track.startMillis))
            {
                long duration = track.timer.pausedMillis;
                if(duration > maxTime)
                {
                    maxTime = duration;
                }
            }
        }

        return maxTime-minVisibleTime();
    }


    /**
     * File types: 0 GpxWriter, 1 and 2 KmlExporter, 3 RouteFileWriter, 4 IgcWriter, 5 TcxWriter, 6
     * GeoJsonWriter. Any other value writes nothing. withWaypoints 1 adds the current group's
     * waypoints and 2 adds all waypoints.
     */
    public static void exportTrack(final TrackStatistics ww, int fileType, int withWaypoints, final String uriName)
    {
        RouteWriter pw = null;

        switch (fileType)
        {
            case 0:
                pw = new GpxWriter();
                break;

            case 1:
                pw = new KmlExporter();
                break;

            case 2:
                pw = new KmlExporter();
                break;

            case 4:
                pw = new IgcWriter();
                break;

            case 3:
                pw = new RouteFileWriter();
                break;

            case 5:
                pw = new TcxWriter();
                break;

            case 6:
                pw = new GeoJsonWriter();
                break;
        }

        if(pw == null)
        {
            return;
        }

        boolean adoptWaypoints = (withWaypoints == 1);
        boolean adoptRoutes    = (withWaypoints == 2);

        OutputStream fos = null;

        try
        {
            // content: URIs are opened through the ContentResolver; anything else is treated as a
            // file path whose parent folders are created first.
            if(uriName.startsWith("content:"))
            {
                ContentResolver resolver = AFTrack.getAppContext().getContentResolver();
                fos = resolver.openOutputStream(Uri.parse(uriName));
            }
            else
            {

                String fname    = uriName;
                File file       = new File(fname);
                // A bare file name has no parent, so new File(null) throws and the catch below
                // ends the export.
                File newDir     = new File(file.getParent());

                if(!newDir.exists() && !newDir.mkdirs())
                {
                    return;
                }

                fos = new FileOutputStream(new File(fname));
            }
        }
        catch(Exception e)
        {
            Log2.error("AFTrack-Lite", "track export", e);
            return;
        }


        // The in-memory points are replaced by a fresh load from the database before writing, then
        // point extensions are applied with a new FlagHolder.
        ww.points.clear();
        CopyOnWriteArrayList<TrackPoint> points = null;
        database.loadTrackPoints(ww, 0, false);

        FlagHolder fh = new FlagHolder();
        database.applyPointExtensions(ww, fh);

        pw.begin(ww, ww.hashStage, fos);
        pw.writeHeader();

        // For GPX the waypoints are written before the track; the other formats get them after the
        // track, further down.
        if ((fileType == 0) && adoptWaypoints)
        {
            ArrayList bufferList = WaypointManager.getWaypointsByGroup(WaypointManager.getCurrentGroupId());
            for(Object wobject : bufferList)
            {
                Waypoint w = (Waypoint) wobject;
                pw.writeWaypoint(w);
            }
        }

        if ((adoptRoutes) && (fileType == 0))
        {
            ArrayList bufferList = WaypointManager.getWaypoints();
            for(Object wobject : bufferList)
            {
                Waypoint w = (Waypoint) wobject;
                pw.writeWaypoint(w);
            }
        }

        int pSize = (ww.points == null? 0 : ww.points.size());

        if (pSize > 0)
        {
            points = ww.points;

            TrackPoint p = (TrackPoint) ww.points.get(0);
            TrackPoint p2 = null;

            // The first point is written as a summary before any segment starts.
            pw.writeSummary(p);

            pw.beginTrack();

            for (int i = 0; i < pSize; i++)
            {
                p2 = (TrackPoint) ww.points.get(i);

                // a gap of more than 15 minutes starts a new segment
                if ((p != null) && (p2.time - p.time > 900000))
                {
                    pw.endTrack();
                    pw.beginTrack();
                }

                pw.writeRoutePoint(p2);
                p = p2;
            }
            pw.endTrack();

            // The last point is written once more after the final segment is closed.
            pw.writeTrackPoint(points.get(pSize-1));
        }

        CopyOnWriteArrayList<TrackPoint> tagBuffer = null;

        if(points != null)
        {
            if ((points != null) &&
                    (points.size() > 0))
            {
                // Points carrying tags are collected first, then each tag becomes its own waypoint
                // at that point's position and time.
                for (Object pt : points)
                {
                    TrackPoint p = (TrackPoint) pt;
                    if(p.tags != null)
                    {
                        if(tagBuffer == null)
                        {
                            tagBuffer = new CopyOnWriteArrayList<>();
                        }
                        tagBuffer.add(p);
                    }
                }
            }

            if(tagBuffer != null)
            {
                for (Object t : tagBuffer)
                {
                    TrackPoint p = (TrackPoint) t;
                    if(p.tags != null)
                    {
                        for (String btm: (Set<String>) p.tags)
                        {
                            Waypoint tagWaypoint = new Waypoint();
                            // The name is the text after the last slash, so "a/b/c" gives "c"; a
                            // tag without a slash keeps its whole text.
                            tagWaypoint.name = btm.substring(btm.lastIndexOf("/")+1);
                            tagWaypoint.description = "---";
                            tagWaypoint.latitude    = p.latitude;
                            tagWaypoint.longitude   = p.longitude;
                            tagWaypoint.altitude = p.altitude;
                            tagWaypoint.recordedAt = p.time;

                            pw.writeWaypoint(tagWaypoint);
                        }
                    }
                }
            }
        }

        if((fileType != 0) && adoptWaypoints)
        {
            ArrayList bufferList = WaypointManager.getWaypointsByGroup(WaypointManager.getCurrentGroupId());
            for(Object wobject : bufferList)
            {
                Waypoint w = (Waypoint) wobject;
                pw.writeWaypoint(w);
            }
        }

        if((adoptRoutes) && (fileType != 0))
        {
            ArrayList bufferList = WaypointManager.getWaypoints();
            for(Object wobject : bufferList)
            {
                Waypoint w = (Waypoint) wobject;
                pw.writeWaypoint(w);
            }
        }


        // The writer is finished and closed, then the stream is closed separately; a failure there
        // is only printed.
        pw.endSection();
        pw.close();

        try
        {
            fos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Returns the map's live values view, so later changes to visibleTracks show through it.
     */
    public static Collection visibleTrackValues()
    {
        return visibleTracks.values();
    }


    /**
     * Linear search by startMillis; returns null when tracks is null or no track matches.
     */
    public static TrackStatistics findTrack(long id)
    {
        if(tracks != null)
        {
            for (Object trackObject : tracks)
            {
                TrackStatistics t = (TrackStatistics) trackObject;
                if (t.startMillis == id)
                {
                    return t;
                }
            }
        }
        return null;
    }


    public static TrackStatistics currentTrack()
    {
        return currentSession == null ? null: currentSession.task;
    }


    /**
     * Returns null for an empty or missing list; an index outside the list throws from
     * ArrayList.get.
     */
    public static TrackStatistics trackAt(int index)
    {
        if((tracks == null) || (tracks.size() == 0))
        {
            return null;
        }
        return (TrackStatistics) tracks.get(index);
    }


    /**
     * Returns "None" for an empty list or index -1; other out-of-range indexes throw.
     */
    public static String trackNameAt(int index)
    {
        if((tracks == null) || (tracks.size() <= 0) || (index == -1))
        {
            return "None";
        }
        return ((TrackStatistics) tracks.get(index)).trackName;
    }


    /**
     * Returns -100000 for a null or empty track or sentinel values, otherwise a category from 0 to
     * 6. Short or slow tracks are 0. Below a maxSpeed of 3 a climb check picks 1 or 2. Example:
     * distance 2000, minSpeed 1 and maxSpeed 12 average 6.5, which is not above 6.5 but is above
     * 3.3, giving 3.
     */
    public static int classifyTrack(TrackStatistics t)
    {
        if((t == null) ||
                (t.pointCount == 0) ||
                (t.distance == -100000) ||
                (t.minSpeed == -100000))
        {
            return -100000;
        }

        int result = 0;


        if((t.distance < 15) || (t.minSpeed < 0.5))
        {
            result = 0;

        }
        else
        {
            if(t.maxSpeed < 3)
            {
                // Climb check: ascent plus descent above 15 percent of the distance, or an
                // altitude range above 150. Example: distance 1000 with 200 of climbing gives 2,
                // because the distance is above 500.
                if((t.ascent + t.descent > t.distance * 0.15) || (t.maxAltitude - t.minAltitude > 150))
                {

                    if(t.distance > 500)
                    {
                        result = 2;
                    }
                    else
                    {
                        result = 1;
                    }
                }
                else
                {
                    result = 1;
                }
            }
            else
            {
                if(t.maxSpeed < 10)
                {
                    // A maxSpeed of exactly 3 falls through to the climb check; anything between 3
                    // and 10 gives 3.
                    if(t.maxSpeed > 3)
                    {
                        result = 3;
                    }
                    else
                    {
                        if((t.ascent + t.descent > t.distance * 0.15) || (t.maxAltitude - t.minAltitude > 150))
                        {
                            if(t.distance > 500)
                            {
                                result = 2;
                            }
                            else
                            {
                                result = 1;
                            }
                        }
                        else
                        {
                            result = 1;
                        }
                    }
                }
                else
                {
                    if(t.minSpeed  < 13)
                    {
                        if((t.maxSpeed + t.minSpeed) / 2.0 > 10)
                        {
                            result = 5;
                        }
                        else
                        {
                            if(((t.maxSpeed + t.minSpeed) / 2.0) > 6.5)
                            {
                                result = 4;
                            }
                            else
                            {
                                if(((t.maxSpeed + t.minSpeed) / 2.0) > 3.3)
                                {
                                    result = 3;
                                }
                                else
                                {
                                    if((t.ascent + t.descent > t.distance * 0.15) || (t.maxAltitude - t.minAltitude > 150))
                                    {
                                        if(t.distance > 500)
                                        {
                                            result = 2;
                                        }
                                        else
                                        {
                                            result = 1;
                                        }
                                    }
                                    else
                                    {
                                        result = 1;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Only tracks with a minSpeed of 13 or more reach here; both conditions
                        // must hold for 6, otherwise 5.
                        if(((t.ascent + t.descent > 5000) && (t.minSpeed > 83.33333587646484)))
                        {
                            result = 6;
                        }
                        else
                        {
                            result = 5;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Opens a new database and stops early, leaving tracks null, when the delegate's
     * polygonEnabled is false. Otherwise it creates the list, starts the background loader and
     * then fills colors from osm.txt.
     */
    public final void initialize()
    {
        database = new AppDatabase(context);

        if(!((DatabaseAccess) database.delegate).polygonEnabled)
        {
            return;
        }

        tracks = new ArrayList();

        MessageHandler callback = new MessageHandler(0);
        BackgroundTask loader = new BackgroundTask(this,callback);
        loader.start();

        ArrayList bfr = colors;
        String fname = AppPaths.dataDir +"osm.txt";

        File file = new File(fname);

        // On the first run the file is copied from the assets in 1 KiB chunks. If the folder
        // cannot be created the method returns, leaving colors empty.
        if(!file.exists())
        {

            String s = file.getAbsolutePath();

            InputStream input = null;
            OutputStream output = null;
            int c;

            byte[] buffer = new byte[1024];

            try
            {
                input = AFTrack.getAppContext().getAssets().open("osm.txt");
                File p = new File(AppPaths.dataDir);

                if(!p.exists())
                {
                    if(!p.mkdirs())
                    {
                        return;
                    }
                }
                output = new FileOutputStream(s);
                while((c = input.read(buffer)) > 0)
                {
                    output.write(buffer, 0, c);
                }
                output.flush();
                output.close();
                input.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        // When the file is missing, the FileNotFoundException is ignored before the "none" entry
        // is added, so colors stays empty.
        try
        {
            InputStream inputStream = new FileInputStream(file);
            InputStreamReader inputreader = new InputStreamReader(inputStream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line = buffreader.readLine();

            LabelItem item = new LabelItem();
            item.kind = 0;
            item.text = context.getResources().getString(R.string.none);
            bfr.add(item);

            while(line != null)
            {
                try
                {
                    String[] strs;
                    int c;

                    item = new LabelItem();
                    strs = ((String) line).split(";");

                    // Lines without exactly one ';' are skipped, and values that Integer.decode
                    // rejects are skipped by the catch. decode accepts hex prefixes such as 0x or
                    // #.
                    if(strs.length == 2)
                    {
                        int val = Integer.decode(strs[1]);
                        // Values above -16777216 have 16777216 subtracted; for example, 255
                        // becomes -16776961, while -16777216 and anything lower stay as they are.
                        c = -16777216 < val ? val - 16777216 : val;

                        item.kind = c;
                        item.text = strs[0];
                        bfr.add(item);
                    }
                }
                catch(NumberFormatException e)
                {

                }
                line = buffreader.readLine();
            }
            buffreader.close();
            inputStream.close();
        }
        catch(FileNotFoundException e)
        {

        }
        catch(IOException e)
        {
            e.printStackTrace();
            e.printStackTrace();
        }
    }
}
