/*
 * Keeps the app's route state in static fields and offers static operations on it. It imports
 * routes from GeoJSON, GPX, IGC, KML and TCX files into the route database, computes or reverses
 * routes through an external routing service bound by RoutingServiceConnection, follows the map
 * position along the active route and exports that route. The constructor stores the context and
 * calls initState, which opens AppDatabase, creates the route lists, reads saved settings and
 * binds the service; later calls read routes, routeDb and the waypoint builders it sets up.
 * checkPosition drives navigation through updateNearestPoint and updateTarget, which move
 * currentPointIndex and the previous, current and next TrackBuilder points and switch the corridor
 * alarm. Methods that change a route set needsRefill and routeChanged, and updateRouteOverlay
 * clears needsRefill before it starts a drawing thread.
 */
package app.track;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.session.AppDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import btools.routingapp.IBRouterService;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.CorridorRoutingAlarmService;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.MapPrefs;

import app.settings.MapPreferencesFragment;
import app.engine.BRouterHelper;
import app.engine.RouteStats;
import app.gps.ToneGenerator;
import app.handlers.RoutingServiceConnection;
import app.overlay.RouteConfig;
import app.overlay.SessionState;
import app.overlay.RouteOverlay;
import app.log.ElevationPoint;
import app.log.GeoFormat;
import app.log.Log2;
import app.ui.IntentWebViewClient;
import app.ui.MapLanguageClickListener;
import app.elevation.MapAttributeParser;
import polar.PolarData;
import app.files.FileUtils;
import util.StringUtils;
import app.style.RouteStyle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every field is static, so all instances share one state, and constructing a second instance runs
 * initState again: it replaces routeDb, the route lists and the service binding.
 */
public final class RouteManager {
    /**
     * Created lazily by checkPosition when the app was started from an intent. resetState and
     * arrival at the last point stop it and set it to null, and setCorridorAlarm leaves the tone
     * alone while it is null.
     */
    public static ToneGenerator corridorAlarm;
    /**
     * Binding to the external routing service. It is null when bindService returned false or
     * threw, and getRoutingService unbinds it and binds anew when the connection has no service
     * object.
     */
    public static RoutingServiceConnection routingConnection;
    /**
     * Created in the constructor. getRouteModel and getModelValue only check this field for null
     * and then read the static RouteCalculator.polarTable.
     */
    public static RouteCalculator routeIndex;
    /**
     * Route shown by previewRouteById, kept apart from currentRoute; it is null when the id was -1
     * or not found.
     */
    public static TaskRef previewRoute;
    public static float mapScale;
    /**
     * One request object reused across routing calls. requestRouting compares its stored points,
     * mode, group and flags with the next call to decide whether routeIndex restarts at 0 or
     * advances, and computeRoute overwrites most of its fields before each use.
     */
    public static RouteConfig routingRequest;
    /**
     * When true, requestRouting asks for "json" output; otherwise it asks for "gpx".
     */
    public static boolean jsonRequested;
    public static int savedIndex = -1;
    /**
     * The active route, a TaskRef whose task holds the TrackStatistics and its points. The
     * navigation and export methods read currentRoute.task; most of them return early while it is
     * null, while exportRoute and findSegmentByIndex need it set.
     */
    public static TaskRef currentRoute;
    /**
     * Database id of the last route (its startMillis), -1 for none. It is read back from the
     * "lastrouteid" preference in initState and saved through FileUtils after imports, loads and
     * creation.
     */
    public static long lastRouteId = -1L;
    public static AppDatabase routeDb;
    public static Context appContext;
    /**
     * In-memory list of loaded routes. lastRouteSelection and the id arguments of computeRoute,
     * selectRoute and loadRoute are indexes into it, while deleteRoute matches on startMillis.
     */
    public static ArrayList routes;
    public static ArrayList savedRoutes;
    /**
     * Index into routes stored as a long, -1 for none. It is cast to int when used as a list
     * index.
     */
    public static long lastRouteSelection = -1L;
    /**
     * Index in currentRoute.task.points of the point the user is being guided to.
     */
    public static int currentPointIndex;
    /**
     * Point index of the first turn instruction at or after the target, set by updateTarget when
     * the route has instructions.
     */
    public static int nearestIndex = -1;
    /**
     * previousWaypoint, currentWaypoint and nextWaypoint hold the point before the target, the
     * target and the point after it. updateTarget adds the points, and checkPosition copies them
     * into TrackPoints for the cross-track distances.
     */
    public static TrackBuilder previousWaypoint;
    public static TrackBuilder currentWaypoint;
    public static TrackBuilder nextWaypoint;
    /**
     * Distance in meters used both as the corridor width for the alarm and as the radius for
     * reaching a point. It starts at 25 and initState replaces it from the settings.
     */
    public static int offRouteMeters = 25;
    /**
     * Last map position in 1E-6 degrees. In intent mode checkPosition does nothing while both
     * values match the current position.
     */
    public static int lastLatE6;
    public static int lastLonE6;
    public static boolean routeChanged;
    /**
     * Set when the route's points change; updateRouteOverlay clears it before starting a new fill
     * thread so each change triggers one redraw.
     */
    public static boolean needsRefill;
    /**
     * updateTrackOverlay redraws only while this is true and clears it first.
     */
    public static boolean needsRedraw;
    /**
     * False while loadRoute or previewRouteById works and true once a route's points were loaded.
     */
    public static boolean routeLoaded;
    /**
     * Oldest distance dropped from recentDeviations on the last checkPosition pass; the other
     * entries are compared with it to tell whether the user moves away from the target.
     */
    public static int headingBaseline;
    /**
     * Window of the last five distances to the target as Integers. resetState refills it with five
     * zeros, and checkPosition relies on it holding exactly five entries.
     */
    public static final ArrayList recentDeviations = new ArrayList<>();
    /**
     * Distance along the route from the target point to the last point, summed by updateTarget.
     */
    public static double cumulativeDistance = 0.0;
    /**
     * Ids returned by the last import; each importer replaces it.
     */
    public static long[] importedIds = null;
    /**
     * When non-empty, updateRouteOverlay fills the overlay from RouteLoadThread instead of drawing
     * currentRoute.
     */
    public static ArrayList pendingRoutes = null;
    public static boolean keepScreenOn = false;
    public static boolean showOverlay = false;
    /** Set when the replay of the route on the route panel ran to its end. */
    public static boolean playbackStopped;

    /**
     * appContext is stored first because initState builds the AppDatabase from it. resetState runs
     * before initState so the deviation window holds its five entries from the start, and
     * previewRoute is cleared last.
     */
    public RouteManager(Context ctx) {
        appContext = ctx;
        // Both display flags are read through AFTrack's application context, not through the ctx
        // passed in.
        keepScreenOn = FileUtils.readBoolSetting(AFTrack.getAppContext());
        showOverlay = MapPrefs.isWindVisible(AFTrack.getAppContext());
        resetState();
        routeIndex = new RouteCalculator();
        initState();
        previewRoute = null;
    }

    // Distance of p from the line through s and e, flat approximation
    public static double crossTrackDistance(TrackPoint s, TrackPoint e, TrackPoint p) {
        double R = 6378140.0D;
        double d13 = TrackManager.distanceBetweenPoints(s, p);
        double bearingToEnd = TrackManager.bearingBetweenPoints(s, e);
        double bearingToPoint = TrackManager.bearingBetweenPoints(s, p);
        Math.asin(Math.sin(d13 / R) * Math.sin(bearingToPoint - bearingToEnd));
        // The result is |d(s,p) · sin(bearing(s,p) − bearing(s,e))| with the bearings in degrees.
        // Example: p lies 100 m from s at bearing 30° and e lies at bearing 0°, so the result is
        // 100 · sin 30° = 50 m.
        double alongTrackDistance = TrackManager.distanceBetweenPoints(s, p) *
                Math.sin(Math.toRadians(TrackManager.bearingBetweenPoints(s, p) - TrackManager.bearingBetweenPoints(s, e)));
        // Taking the absolute value makes the distance the same on either side of the line, which
        // is all the corridor check compares.
        alongTrackDistance = Math.abs(alongTrackDistance);
        return alongTrackDistance;
    }

    /**
     * Stores every route in the stream through AppDatabase.importGeoJsonRoutes and returns the
     * total point count of the stored routes. Only tracks whose hashStage is 1 get their points
     * loaded, are appended to routes and become currentRoute and the selection. Any exception, a
     * missing file included, is logged and the count reached so far is returned.
     */
    public static int importGeoJson(String filename) {
        int tracklen = 0;

        try {
            FileInputStream stream = new FileInputStream(filename);
            importedIds = AppDatabase.importGeoJsonRoutes(routeDb, stream);
            tracklen = 0;
            for (int index = 0; index < importedIds.length; ++index) {
                long trackId = importedIds[index];
                // lastRouteId follows every id, -1 included, so only the last id decides whether
                // anything is saved below. Example: ids {12, -1} leave lastRouteId at -1 and the
                // saved id unchanged.
                lastRouteId = trackId;
                if (trackId != -1L) {
                    TrackStatistics tt = routeDb.getTrack(trackId);
                    if (tt.hashStage == 1) {
                        routeDb.loadTrackPoints(tt, tt.pointCount, false);
                        currentRoute = new TaskRef(tt, 0);
                        routes.add(tt);
                        lastRouteSelection = routes.indexOf(tt);
                    }

                    // The point count is added for every stored track, including those that were
                    // not added to routes.
                    tracklen += tt.pointCount;
                }
            }

            if (lastRouteId != -1L) {
                FileUtils.saveLastRouteId(AFTrack.getAppContext(), lastRouteId);
            }
            return tracklen;
        } catch (Exception ex) {
            Log2.logError("AFTrack-Lite", "Exception goejson import", ex);
        }

        return tracklen;
    }

    /**
     * Same flow as importGeoJson, but every parsed track is loaded and added, and the selection
     * index is saved rather than the id. Returns the total point count, or 0 when nothing could be
     * read.
     */
    public static int importGpx(String filename) {
        int tracklen = 0;

        try {
            System.currentTimeMillis();
            FileInputStream stream;

            try {
                stream = new FileInputStream(filename);
            } catch (FileNotFoundException notFound) {
                // When the path cannot be opened, on API level 24 and above resolveGpxFile looks
                // for a file of the same name in the export directory and copies it to a temporary
                // file; on older levels, or when that fails, the import reads nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File tfs = resolveGpxFile(filename);
                    if (tfs != null) {
                        stream = new FileInputStream(tfs.getAbsolutePath());
                    } else {
                        stream = null;
                    }
                } else {
                    stream = null;
                }
            }

            // Cleared before parsing so that a file that could not be opened leaves null here
            // rather than the ids of the previous import.
            importedIds = null;
            if (stream != null) {
                importedIds = GpxParser.parseSessionFile(routeDb, stream);
            }

            System.currentTimeMillis();
            long[] ids = importedIds;
            if (ids != null) {
                tracklen = 0;
                for (int index = 0; index < ids.length; ++index) {
                    long trackId = ids[index];
                    lastRouteId = trackId;
                    TrackStatistics tt = routeDb.getTrack(trackId);
                    routeDb.loadTrackPoints(tt, tt.pointCount, false);
                    currentRoute = new TaskRef(tt, 0);
                    routes.add(tt);
                    lastRouteSelection = routes.indexOf(tt);
                    tracklen += tt.pointCount;
                }

                // Only the index in routes is saved here, not lastRouteId.
                FileUtils.saveLastRouteIndex(AFTrack.getAppContext(), lastRouteSelection);
            }
        } catch (Exception ex) {
            Log2.logError("AFTrack-Lite", "Exception gpx import", ex);
        }

        return tracklen;
    }

    /**
     * The file name is passed to IgcReader along with the stream. Each returned track is loaded,
     * appended to routes and made current, and the last id is saved only when the reader returned
     * ids.
     */
    public static int importIgc(String filename) {
        int tracklen = 0;

        try {
            System.currentTimeMillis();
            importedIds = IgcReader.readTrack(new FileInputStream(filename), routeDb, filename);
            System.currentTimeMillis();
            if (importedIds != null) {
                tracklen = 0;
                for (int index = 0; index < importedIds.length; ++index) {
                    long trackId = importedIds[index];
                    lastRouteId = trackId;
                    TrackStatistics tt = routeDb.getTrack(trackId);
                    routeDb.loadTrackPoints(tt, tt.pointCount, false);
                    currentRoute = new TaskRef(tt, 0);
                    routes.add(tt);
                    lastRouteSelection = routes.indexOf(tt);
                    tracklen += tt.pointCount;
                }

                FileUtils.saveLastRouteId(AFTrack.getAppContext(), lastRouteId);
                return tracklen;
            }
        } catch (Exception ex) {
            Log2.logError("AFTrack-Lite", "Exception igc import", ex);
        }

        return tracklen;
    }

    /**
     * Like importGeoJson, but with no check for -1 ids: every id is looked up, and only tracks
     * with hashStage 1 are loaded and added. Both the last id and the selection index are saved.
     */
    public static int importKml(String filename) {
        int tracklen = 0;

        try {
            FileInputStream stream = new FileInputStream(filename);
            importedIds = KmlRouteParser.parseRouteIds(routeDb, stream);
            tracklen = 0;
            for (int index = 0; index < importedIds.length; ++index) {
                long trackId = importedIds[index];
                lastRouteId = trackId;
                TrackStatistics tt = routeDb.getTrack(trackId);
                if (tt.hashStage == 1) {
                    routeDb.loadTrackPoints(tt, tt.pointCount, false);
                    currentRoute = new TaskRef(tt, 0);
                    routes.add(tt);
                    lastRouteSelection = routes.indexOf(tt);
                }

                // Counts points of every track, whether or not it was added to routes.
                tracklen += tt.pointCount;
            }

            FileUtils.saveLastRouteId(AFTrack.getAppContext(), lastRouteId);
            FileUtils.saveLastRouteIndex(AFTrack.getAppContext(), lastRouteSelection);
            return tracklen;
        } catch (Exception ex) {
            Log2.logError("AFTrack-Lite", "Exception kml import", ex);
        }

        return tracklen;
    }

    /**
     * Every lap track returned by TcxLapParser is loaded, appended to routes and made current; the
     * last id is saved only when ids came back.
     */
    public static int importTcx(String filename) {
        int tracklen = 0;

        try {
            System.currentTimeMillis();
            FileInputStream stream = new FileInputStream(filename);
            importedIds = TcxLapParser.parseLapIds(routeDb, stream);
            System.currentTimeMillis();
            if (importedIds != null) {
                tracklen = 0;
                for (int index = 0; index < importedIds.length; ++index) {
                    long trackId = importedIds[index];
                    lastRouteId = trackId;
                    TrackStatistics tt = routeDb.getTrack(trackId);
                    routeDb.loadTrackPoints(tt, tt.pointCount, false);
                    currentRoute = new TaskRef(tt, 0);
                    routes.add(tt);
                    lastRouteSelection = routes.indexOf(tt);
                    tracklen += tt.pointCount;
                }

                FileUtils.saveLastRouteId(AFTrack.getAppContext(), lastRouteId);
                return tracklen;
            }
        } catch (Exception ex) {
            Log2.logError("AFTrack-Lite", "Exception tcx import", ex);
        }

        return tracklen;
    }

    public static void initState() {
        // Each call replaces routeDb with a new AppDatabase on appContext. When the delegate
        // reports polygonEnabled false the method returns here, so routes, the waypoint builders
        // and the service binding keep their previous values, which are null after a first
        // construction.
        routeDb = new AppDatabase(appContext);
        if (!((DatabaseAccess) routeDb.delegate).polygonEnabled) {
            return;
        }
        routes = new ArrayList<>();
        savedRoutes = new ArrayList<>();
        // Messages from RouteWorkerThread are handled by UiMessageCallback(0) through a Handler on
        // the calling thread, so this needs a thread with a Looper.
        Handler h = new Handler(new UiMessageCallback(0));
        RouteWorkerThread t = new RouteWorkerThread(h);
        t.start();
        // Restores the last route id and selection index saved by FileUtils, -1 when none was
        // saved.
        lastRouteId = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext())
                .getLong("lastrouteid", -1L);
        lastRouteSelection = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext())
                .getLong("lastrouteselection", -1L);
        GPSPrefs.getMinSpeed(AFTrack.getAppContext());
        mapScale = FileUtils.readMapScale(AFTrack.getAppContext());
        offRouteMeters = FileUtils.readOffRouteMeters(AFTrack.getAppContext());
        // New builders drop any previous target, so callers must set a target again through
        // updateTarget or loadRoute.
        previousWaypoint = new TrackBuilder();
        currentWaypoint = new TrackBuilder();
        nextWaypoint = new TrackBuilder();

        // When a current route already exists, its first point becomes the target and its comment
        // may carry settings.
        if (currentRoute != null && currentRoute.task != null && currentRoute.task.points.size() > 0) {
            currentWaypoint.addPoint((TrackPoint) currentRoute.task.points.get(0));
            String comment = ((TrackPoint) currentRoute.task.points.get(0)).comment;
            if (comment != null && comment.startsWith("routecfg:")) {
                // substring(9) removes the "routecfg:" prefix and the rest is split on "&". The
                // first token starting with "route_mode=" (11 characters) sets segmentIndex.
                // Example: "routecfg:a=1&route_mode=3" gives 3, and "route_mode=x" gives 0.
                for (String token : comment.substring(9).split("&")) {
                    if (token.startsWith("route_mode=")) {
                        try {
                            currentRoute.task.segmentIndex = Integer.parseInt(token.substring(11));
                        } catch (NumberFormatException e) {
                            currentRoute.task.segmentIndex = 0;
                        }
                        break;
                    }
                }
            }
        }

        try {
            Context appCtx = AFTrack.getAppContext();
            RoutingServiceConnection conn = new RoutingServiceConnection();
            Intent serviceIntent = new Intent();
            serviceIntent.setClassName("btools.routingapp", "btools.routingapp.BRouterService");
            // The service is bound by its explicit package and class name; routingConnection stays
            // null when bindService returns false or throws, and getRoutingService retries later.
            routingConnection = !appCtx.bindService(serviceIntent, conn, 1) ? null : conn;
        } catch (Exception ex) {
            routingConnection = null;
            ex.printStackTrace();
        }
    }

    /**
     * id is an index into routes. The route's points are sent to the routing service and the
     * result either replaces that route or is stored as a new route named "BR_" plus the old name.
     * If the routing app check fails, a manual dialog is shown instead and nothing changes but the
     * selection.
     */
    public static void computeRoute(int profileIdx, boolean newRoute, long id) {
        lastRouteSelection = id;
        // With id -1 or an empty list nothing happens, but lastRouteSelection has already taken
        // the id.
        if ((id != -1L) && (routes.size() > 0)) {
            TrackStatistics t_track = null;
            // Cleared before routing, so it stays null when the service is missing or returns no
            // points.
            currentRoute = null;
            TrackStatistics rte = (TrackStatistics) routes.get((int) lastRouteSelection);
            if (rte.points.size() == 0) {
                // Points are loaded from the database only when the list is empty; -1 asks
                // loadTrackPoints for all of them.
                routeDb.loadTrackPoints(rte, -1, false);
            }

            CopyOnWriteArrayList points = rte.points;
            if (!BRouterHelper.checkRoutingAppVersion(appContext)) {
                showManualDialog(appContext);
            } else {
                // Routing works on this copy; the points left in wpt after routeAndUpdate are
                // taken as the routed result, and rte.points is only replaced further down.
                ArrayList wpt = new ArrayList<>(points);
                if (routingRequest == null) {
                    routingRequest = new RouteConfig();
                }

                // Every field of the shared request is reset, so profile, flags and files left by
                // an earlier requestRouting call do not affect this run; only routeMode takes the
                // caller's profileIdx.
                RouteConfig request = routingRequest;
                request.profile = null;
                request.customProfile = null;
                request.routeName = null;
                request.routeFlags = 0;
                request.routeMode = profileIdx;
                request.routeGroup = -1;
                request.routeIndex = 0;
                request.format = "json";
                request.origin = null;
                request.destination = null;
                request.waypoints = null;
                request.useRemote = true;
                IBRouterService service = getRoutingService();
                if (service != null) {
                    BRouterHelper.routeAndUpdate(rte, wpt, routingRequest, service);
                    if (wpt.size() != 0) {
                        ArrayList routed = new ArrayList<>(wpt);
                        if (newRoute) {
                            t_track = new TrackStatistics();
                            t_track.trackName = "BR_" + rte.trackName;
                            t_track.hashStage = 1;
                            t_track.trackId = rte.trackId;
                            // The new route keeps the old route's hashSource only when the old
                            // route has hashStage 1.
                            t_track.hashSource = rte.hashStage == 1 ? rte.hashSource : null;
                            Uri res = routeDb.insertTrack(t_track);
                            // The database id is the last path segment of the Uri returned by the
                            // insert, and it is kept in startMillis, which the other methods use
                            // as the route's id.
                            t_track.startMillis = Long.parseLong(res.getLastPathSegment());
                        } else {
                            t_track = rte;
                        }

                        // Existing points are cleared before the routed points are added, so only
                        // the routed points remain in memory before the header and the stored
                        // points are rewritten.
                        t_track.clearPoints();
                        Iterator it = routed.iterator();

                        while (it.hasNext()) {
                            TrackPoint p = (TrackPoint) it.next();
                            t_track.addPoint(p);
                        }

                        routeDb.updateTrack(t_track);
                        routeDb.replaceTrackPoints(t_track);
                        lastRouteId = t_track.startMillis;
                        // The route is read back from the database so that currentRoute and the
                        // list hold the stored values.
                        TrackStatistics tt = routeDb.getTrack(lastRouteId);
                        if (tt.hashStage == 1) {
                            routeDb.loadTrackPoints(tt, tt.pointCount, false);
                            currentRoute = new TaskRef(tt, 0);
                            if (newRoute) {
                                routes.add(tt);
                            } else {
                                // Without newRoute the stored result replaces the entry at the
                                // selected index, so the selection index stays valid.
                                routes.set((int) id, tt);
                            }
                            lastRouteSelection = routes.indexOf(tt);
                        }
                    }
                }
            }

            // The redraw flags are set only when a track was written, even if the track read back
            // was not added to routes.
            if (t_track == null) {
                return;
            }
            needsRefill = true;
            routeChanged = true;
        }
    }

    /**
     * Discards the route's stored and cached points and recomputes it from the request, locally
     * when service is null and through the bound service otherwise. Turn instructions go into the
     * point labels, the duration text into trackId and the points are written through
     * BRouterHelper's store. Request fields such as origin and routeMode must be set before the
     * call.
     */
    public static void rebuildRoute(TrackStatistics route, RouteConfig request, IBRouterService service) {
        route.clearPoints();
        route.hashSource = "";
        CopyOnWriteArrayList oldInstructions = route.pendingPoints;
        if (oldInstructions != null) {
            oldInstructions.clear();
        }
        route.pendingPoints = null;
        // The extension rows and the points are deleted from the database before the header is
        // updated, so a failed recomputation leaves an empty route rather than the old points.
        routeDb.deletePointExtensions(route.startMillis);
        routeDb.deleteTrackPoints(route.startMillis);
        routeDb.updateTrack(route);
        RouteStats stats = new RouteStats();
        ArrayList routePoints = new ArrayList<>();
        String originalName = route.trackName;
        BRouterHelper.profileName = request.origin;
        System.currentTimeMillis();
        SessionState result;
        if (service == null) {
            result = BRouterHelper.computeRoute(null, request, stats);
        } else {
            result = BRouterHelper.requestRemoteRoute(null, request, stats, service);
        }
        // attributes maps a point index in history to its instruction; keys beyond the list and
        // null points are skipped.
        HashMap instructions = result.attributes;
        ArrayList resultPoints = result.history;
        for (Object item : instructions.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            int pointIndex = (Integer) entry.getKey();
            if (pointIndex < resultPoints.size()) {
                TrackPoint point = (TrackPoint) resultPoints.get(pointIndex);
                if (point != null) {
                    RouteOverlay value = (RouteOverlay) entry.getValue();
                    // The label becomes label;endLat;scale with both numbers truncated, followed
                    // directly by the tag. Example: label "turn", endLat 120.7, scale 45.2 and tag
                    // "x" give "turn;120;45x", and duration becomes 120.7.
                    point.label = value.label;
                    point.duration = value.endLat;
                    point.label = point.label + ";" + (int) value.endLat;
                    point.label = point.label + ";" + (int) value.scale;
                    point.label = point.label + value.tag;
                }
            }
        }
        // The points are copied and the time and distance read before clearing, because clearing
        // empties the result's own collections.
        routePoints.addAll(resultPoints);
        long totalTime = result.timestamp + 0L;
        double consumption = result.distance + 0.0;
        instructions.clear();
        resultPoints.clear();
        String info = "" + result.summary;
        AppDatabase db = BRouterHelper.routeStore;
        int profile = request.routeMode;
        String language = AFTrack.getAppContext().getResources().getConfiguration().locale.getLanguage().toLowerCase();

        // Summary of the route statistics as HTML and JSON text
        TreeMap nodes = stats.nodeStats;
        String html;
        String json;
        // With no node entries the JSON text starts as "{ " (two characters), and each later
        // section tests json.length() == 2 to decide whether a comma goes before it. Example: no
        // nodes but ways present gives "{ \"ways\": {" with no leading comma.
        if (nodes.entrySet().size() > 0) {
            html = "<b>" + FileUtils.localizedLabel(language, "node") + "</b><br/>\n";
            json = "{ \"nodes\": {\n";
        } else {
            json = "{ ";
            html = "";
        }
        int count = 0;
        for (Object item : nodes.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            // Node values are truncated to whole numbers in the HTML, while the JSON keeps the raw
            // values.
            html = StringUtils.concat(StringUtils.builderOf(html).append(FileUtils.displayName(entry.getKey().toString())).append(" - "),
                    (int) ((Double) entry.getValue()).doubleValue(), "<br/>\n");
            json = StringUtils.builderOf(json).append(count == 0 ? "" : ",\n").append("\"").append(entry.getKey().toString())
                    .append("\": \"").append(entry.getValue()).append("\"").toString();
            count++;
        }
        if (nodes.entrySet().size() > 0) {
            json = StringUtils.concat(json, "\n}\n");
        }
        TreeMap ways = stats.wayStats;
        if (ways.entrySet().size() > 0) {
            html = StringUtils.builderOf(html, "<b>").append(FileUtils.localizedLabel(language, "way")).append("</b><br/>\n").toString();
            json = StringUtils.concat(StringUtils.builderOf(json), json.length() == 2 ? "" : ",\n", "\"ways\": {\n");
            count = 0;
        }
        for (Object item : ways.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            html = StringUtils.builderOf(html).append(FileUtils.displayName(entry.getKey().toString())).append(" - ").append(entry.getValue())
                    .append("<br/>\n").toString();
            json = StringUtils.builderOf(json).append(count == 0 ? "" : ",\n").append("\"").append(entry.getKey().toString())
                    .append("\": \"").append(entry.getValue()).append("\"").toString();
            count++;
        }
        if (ways.entrySet().size() > 0) {
            json = StringUtils.concat(json, "\n}\n");
        }
        HashMap surfaces = stats.surfaceStats;
        if (surfaces.entrySet().size() > 0) {
            html = StringUtils.builderOf(html, "<b>").append(FileUtils.localizedLabel(language, "surface")).append("</b><br/>\n").toString();
            json = StringUtils.concat(StringUtils.builderOf(json), json.length() == 2 ? "" : ",\n", "\"surfaces\": {\n");
            count = 0;
        }
        for (Object item : surfaces.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            html = StringUtils.builderOf(html).append(FileUtils.displayName(entry.getKey().toString())).append(" - ").append(entry.getValue())
                    .append("<br/>\n").toString();
            json = StringUtils.builderOf(json).append(count == 0 ? "" : ",\n").append("\"").append(entry.getKey().toString())
                    .append("\": \"").append(entry.getValue()).append("\"").toString();
            count++;
        }
        if (surfaces.entrySet().size() > 0) {
            json = StringUtils.concat(json, "\n}\n");
        }
        HashMap smoothness = stats.smoothnessStats;
        if (smoothness.entrySet().size() > 0) {
            html = StringUtils.builderOf(html, "<b>").append(FileUtils.localizedLabel(language, "smoothness")).append("</b><br/>\n").toString();
            json = StringUtils.concat(StringUtils.builderOf(json), json.length() == 2 ? "" : ",\n", "\"smoothness\": {\n");
            count = 0;
        }
        for (Object item : smoothness.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            html = StringUtils.builderOf(html).append(FileUtils.displayName(entry.getKey().toString())).append(" - ").append(entry.getValue())
                    .append("<br/>\n").toString();
            json = StringUtils.builderOf(json).append(count == 0 ? "" : ",\n").append("\"").append(entry.getKey().toString())
                    .append("\": \"").append(entry.getValue()).append("\"").toString();
            count++;
        }
        // Only a result with at least two points is stored; otherwise the route stays empty.
        if (routePoints.size() > 1) {
            BRouterHelper.lastNode = null;
            route.hashStage = 1;
            Locale locale = Locale.US;
            DateFormat format = new SimpleDateFormat("HH:mm", locale);
            format.setTimeZone(new SimpleTimeZone(0, "UTC"));
            // trackId becomes the total duration: HH:mm of totalTime in UTC, prefixed by whole
            // days when it exceeds one day. Example: 90,000,000 ms (25 hours) gives "1 01:00",
            // while exactly 86,400,000 ms gives "00:00".
            route.trackId = new StringBuilder()
                    .append(totalTime > 86400000L ? StringUtils.concat(new StringBuilder(), (int) (totalTime / 86400000L), " ") : "")
                    .append(format.format(new Date(totalTime))).toString();
            if (profile == 5) {
                // For routeMode 5 the consumption is appended with one decimal. Example: 12.34
                // gives " - 12.3 ltr".
                route.trackId = route.trackId + String.format(locale, " - %3.1f ltr", Double.valueOf(consumption));
            }
            route.durationMs = totalTime;
            route.segmentIndex = request.routeMode;
            if (info != null && info.length() > 0) {
                route.hashSource = info;
            }
            // Reset so that pointCount, set after the loop, counts only the points added in this
            // run.
            BRouterHelper.addedCount = 0;
            // db is BRouterHelper.routeStore, not routeDb. The name is restored, or set to
            // "BRouter" when there was none, only while that store exists.
            if (db != null) {
                db.updateTrack(route);
                route.trackName = originalName == null ? "BRouter" : originalName;
            }
            System.currentTimeMillis();
            // lastNode was set to null above, so only the first point flushes the helper and
            // records the route's lastPointTime; from then on lastNode holds the previous point.
            for (Object item : routePoints) {
                TrackPoint point = (TrackPoint) item;
                BRouterHelper.addNode(point);
                if (BRouterHelper.lastNode == null) {
                    BRouterHelper.flushNodes();
                    route.lastPointTime = BRouterHelper.routeStore.lastPointId(BRouterHelper.currentTrack.startMillis);
                }
                BRouterHelper.lastNode = point;
            }
            System.currentTimeMillis();
            System.currentTimeMillis();
            // Runs only when at least one point was handed to addNode.
            if (BRouterHelper.lastNode != null) {
                if (db != null) {
                    BRouterHelper.flushNodes();
                    BRouterHelper.saveNodes(routePoints, route);
                }
                if (BRouterHelper.lastNode == null) {
                    route.lastPointTime = db.lastPointId(route.startMillis);
                }
                // The helper's routeIndex is paused at the last point's time before its stats are
                // read into the route.
                BRouterHelper.routeIndex.pause(BRouterHelper.lastNode.time);
                route.pointCount = BRouterHelper.addedCount;
                route.timer = BRouterHelper.routeIndex.getStats();
                int firstNorth = BRouterHelper.routeIndex.getStats().getElapsedSeconds();
                int secondNorth = BRouterHelper.routeIndex.getStats().getElapsedSeconds();
                route.segmentCount = MapAttributeParser.computeOffset(BRouterHelper.routeIndex, secondNorth, 2, firstNorth);
                // Longitudes are in 1E-6 degrees; wrap across the date line
                int halfWidth = ((BRouterHelper.routeIndex.getStats().crossesDateline
                        ? BRouterHelper.routeIndex.getStats().getTimerValue() + 360000000
                        : BRouterHelper.routeIndex.getStats().getTimerValue()) - BRouterHelper.routeIndex.getStats().reset2()) / 2;
                // Worked example: reset2() 175,000,000 and a crossing value of -165,000,000 give
                // ((-165,000,000 + 360,000,000) - 175,000,000) / 2 = 10,000,000 and a center of
                // 185,000,000, which wraps to -175,000,000.
                int center = BRouterHelper.routeIndex.getStats().reset2() + halfWidth;
                route.lastIndex = center > 180000000 ? center - 360000000 : center;
                if (db != null) {
                    route.endTime = db.lastPointId(route.startMillis);
                    db.updateTrack(route);
                    request.toString();
                    // The request's text is stored as a comment extension on the last point, but
                    // only when a last point id was recorded.
                    if (route.lastPointTime != -1L) {
                        TrackPoint configPoint = new TrackPoint();
                        configPoint.comment = request.toString();
                        db.storePointExtensions(configPoint, route.startMillis, 1L, route.lastPointTime);
                    }
                }
                // Both helper fields are cleared so the next rebuild starts from the first point
                // again.
                BRouterHelper.lastNode = null;
                BRouterHelper.routeIndex = null;
            }
        }
    }

    /**
     * Reverses the route: id is an index into routes. Cached points and instructions are dropped
     * before the reload, so the reload starts empty; the distance restarts before the points are added back.
     */
    public static void selectRoute(long routeId) {
        lastRouteSelection = routeId;
        // With -1 or an empty list nothing happens, though lastRouteSelection already holds
        // routeId.
        if ((routeId != -1L) && (routes.size() > 0)) {
            currentRoute = null;
            TrackStatistics rte = (TrackStatistics) routes.get((int) lastRouteSelection);
            rte.clearPoints();
            rte.hashSource = "";
            if (rte.pendingPoints != null) {
                rte.pendingPoints.clear();
            }

            rte.pendingPoints = null;
            routeDb.deletePointExtensions(rte.startMillis);
            routeDb.updateTrack(rte);
            // The points come back in reverse order, so the stored route runs the other way.
            routeDb.loadTrackPoints(rte, rte.pointCount, false);
            ArrayList reversed = new ArrayList(rte.points);
            Collections.reverse(reversed);
            rte.clearPoints();
            rte.distance = 0;
            // Example: points A, B, C are added back as C, B, A, and the route's distance is
            // rebuilt from zero as they are added.
            for (Object point : reversed) {
                rte.addPoint((TrackPoint) point);
            }
            // A new TaskRef makes the reversed route current, and replaceTrackPoints then writes
            // the new order to the database.
            currentRoute = new TaskRef(rte, 0);
            routeDb.replaceTrackPoints(rte);
            needsRefill = true;
            routeChanged = true;
        }
    }

    /**
     * Makes targetIndex the target: fills the three waypoint builders, the heading and distance to
     * the next point, the distance to the next turn instruction, the shared lastWaypoint and the
     * remaining route length. targetIndex must lie within the route's points, since it is used
     * without a bounds check. Without a route or points only currentPointIndex changes.
     */
    public static void updateTarget(int targetIndex) {
        currentPointIndex = targetIndex;
        if (currentRoute == null) {
            return;
        }
        if (currentRoute.task == null) {
            return;
        }
        CopyOnWriteArrayList points = currentRoute.task.points;
        if (points.size() == 0) {
            return;
        }
        if (currentWaypoint == null) {
            currentWaypoint = new TrackBuilder();
        }
        TrackStatistics route = currentRoute.task;
        // Instructions exist only when the route is marked paused and has pendingPoints, as
        // computeSegments sets them; their flags field holds the point index of each instruction.
        if (route.paused && route.pendingPoints != null) {
            Iterator segmentStart = route.pendingPoints.iterator();

            while (segmentStart.hasNext()) {
                int segmentIndex = ((RouteOverlay) segmentStart.next()).flags;
                if (segmentIndex >= currentPointIndex) {
                    nearestIndex = segmentIndex;
                    // turnDistance here holds the distance along the route to the first turn instruction
                    // at or after the target. Example: with target 3 and an instruction at 5, legs
                    // 3→4 and 4→5 are added.
                    currentWaypoint.turnDistance = 0.0D;

                    // Distance to the next turn instruction
                    for (int i = currentPointIndex; i < nearestIndex; ++i) {
                        currentWaypoint.turnDistance = TrackManager.distanceBetweenPoints(
                                (TrackPoint) currentRoute.task.points.get(i),
                                (TrackPoint) currentRoute.task.points.get(i + 1)) + currentWaypoint.turnDistance;
                    }
                    break;
                }
            }
        }

        // The point before the target is the target itself when the target is the first point.
        currentWaypoint.addPoint((TrackPoint) points.get(currentPointIndex));
        previousWaypoint.addPoint((TrackPoint) points.get(currentPointIndex != 0 ? currentPointIndex - 1 : currentPointIndex));
        // At the last point there is no next point, so heading, nextPointDistance and count keep
        // their previous values.
        if (currentPointIndex + 1 < points.size()) {
            nextWaypoint.addPoint((TrackPoint) points.get(currentPointIndex + 1));
            // heading holds the bearing and nextPointDistance the distance to the next point. count restarts
            // at 0 for the new target.
            currentWaypoint.heading = TrackManager.bearingBetweenPoints(currentWaypoint.getTrack(),
                    nextWaypoint.getTrack());
            currentWaypoint.nextPointDistance = TrackManager.distanceBetweenPoints(currentWaypoint.getTrack(),
                    nextWaypoint.getTrack());
            currentWaypoint.count = 0;
        }

        // One shared Waypoint is created on first use and then renamed and moved for each target.
        if (WaypointManager.lastWaypoint == null) {
            Waypoint wp = new Waypoint();
            WaypointManager.lastWaypoint = wp;
            wp.timestamp = -1L;
            wp.radius = 0.0D;
            wp.group = 0;
        }

        // Example: target index 2 on a ten-point route gives "Route 3/10".
        WaypointManager.lastWaypoint.name = "Route " + (currentPointIndex + 1) + "/" +
                points.size();
        WaypointManager.lastWaypoint.setLatitude(currentWaypoint.getTrack().latitude);
        WaypointManager.lastWaypoint.setLongitude(currentWaypoint.getTrack().longitude);
        int index = currentPointIndex;
        cumulativeDistance = 0.0D;

        // Sums the legs from the target to the last point. Example: legs of 100 m and 50 m after
        // the target give 150.
        for (; index + 1 < points.size(); ++index) {
            TrackPoint currentPt = (TrackPoint) points.get(index);
            TrackPoint nextPt = (TrackPoint) points.get(index + 1);
            cumulativeDistance = TrackManager.distanceBetweenPoints(currentPt, nextPt) + cumulativeDistance;
        }
    }

    /**
     * id is an index into routes; the route is read back from the database by its startMillis. A
     * hashStage 1 route is loaded and gets its background update, a hashStage 7 route is loaded
     * without one, and any other or missing route clears the current route. resetState runs in
     * every case.
     */
    public static void loadRoute(long id) {
        if ((id != -1L) && (id < routes.size())) {
            lastRouteSelection = id;
            routeLoaded = false;
            TrackStatistics track = (TrackStatistics) routes.get((int) id);
            lastRouteId = track.startMillis;
            TrackStatistics activeRoute = routeDb.getTrack(lastRouteId);
            if (activeRoute != null && activeRoute.hashStage == 1) {
                routeDb.loadTrackPoints(activeRoute, activeRoute.pointCount, false);
                // Accuracy 0 takes the short path of computeAscentDescent, which only clears
                // rte.pending.
                computeAscentDescent(activeRoute, 0.0D);
                currentRoute = new TaskRef(activeRoute, 0);
                startRouteUpdate(currentRoute);
                routeLoaded = true;
            } else if (activeRoute == null || activeRoute.hashStage != 7) {
                currentRoute = null;
                lastRouteId = -1L;
            } else {
                routeDb.loadTrackPoints(activeRoute, activeRoute.pointCount, false);
                currentRoute = new TaskRef(activeRoute, 0);
                routeLoaded = true;
            }

            if (currentWaypoint == null) {
                currentWaypoint = new TrackBuilder();
            }

            if (currentRoute != null && currentRoute.task != null && currentRoute.task.points.size() > 0) {
                currentWaypoint.addPoint((TrackPoint) currentRoute.task.points.get(0));
            }
        } else {
            currentRoute = null;
            lastRouteId = -1L;
        }

        // The saved id is -1 whenever no route could be loaded.
        FileUtils.saveLastRouteId(AFTrack.getAppContext(), lastRouteId);
        resetState();
    }

    /**
     * state true means the position is outside the corridor. While the route dialog is open, true
     * only starts the alarm service once and leaves the tone alone; otherwise the tone is switched
     * to its low setting. false stops a running alarm service and switches the low tone off.
     */
    public static void setCorridorAlarm(boolean state) {
        boolean isOutOfRange;
        if (state) {
            if (AFTrack.isRouteDialogOpen) {
                if (!CorridorRoutingAlarmService.routeActive) {
                    CorridorRoutingAlarmService.startRouteAlarm(appContext.getApplicationContext());
                }

                return;
            }

            if (corridorAlarm == null) {
                return;
            }

            isOutOfRange = true;
        } else {
            Context context = appContext.getApplicationContext();
            if (CorridorRoutingAlarmService.routeActive) {
                Intent intent = new Intent(context, CorridorRoutingAlarmService.class);
                intent.setAction("de.example.aftrack.route.STOP");

                try {
                    context.stopService(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (corridorAlarm == null) {
                return;
            }

            isOutOfRange = false;
        }

        corridorAlarm.setLowTone(isOutOfRange);
    }

    /**
     * id is a database id here, not an index into routes. Any found track is shown, whatever its
     * hashStage; on -1 or an unknown id previewRoute is cleared.
     */
    public static void previewRouteById(long id) {
        if (id != -1L) {
            routeLoaded = false;
            TrackStatistics track = routeDb.getTrack(id);
            if (track != null) {
                routeDb.loadTrackPoints(track, track.pointCount, false);
                previewRoute = new TaskRef(track, 0);
                startRouteUpdate(previewRoute);
                routeLoaded = true;
                return;
            }
        }

        previewRoute = null;
    }

    /**
     * Shows the bundled manual page in a dialog: the German page when the device language is "de",
     * otherwise the default one. The web view has scripts, database storage and caching turned
     * off, and its links are handled by IntentWebViewClient.
     */
    public static void showManualDialog(Context mapContext) {
        LayoutInflater factory = LayoutInflater.from(mapContext);
        View myView = factory.inflate(R.layout.webview_fragment, null);
        WebView webview = (WebView) myView.findViewById(R.id.web_view);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setDatabaseEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        IntentWebViewClient client = new IntentWebViewClient(mapContext,
                1);
        webview.setWebViewClient(client);
        String url;
        String language = AFTrack.getAppContext().getResources().getConfiguration().locale.getLanguage();
        if (language.equalsIgnoreCase("de")) {
            url = "file:///android_asset/manual_de/brouter_de.html";
        } else {
            url = "file:///android_asset/manual/brouter.html";
        }

        webview.loadUrl(url);
        AlertDialog.Builder builder = new AlertDialog.Builder(mapContext);
        builder.setView(myView)
                .setTitle("BRouter")
                .setPositiveButton(R.string.ok, new MapLanguageClickListener(1));
        AlertDialog alert = builder.create();
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
        alert.show();
    }

    /**
     * Writes an extension row for each point that has a label, keyed by the route's startMillis
     * and the point's pointId; unlabeled points are skipped.
     */
    public static void persistRoutePoints(TrackStatistics route) {
        for (TrackPoint p : (CopyOnWriteArrayList<TrackPoint>) route.points) {
            if (p.label != null) {
                routeDb.storePointExtensions(p, route.startMillis, 1L, p.pointId);
            }
        }

    }

    /**
     * Returns true once the last point is reached. In intent mode it tracks the cross-track
     * distance to the current leg and switches the corridor alarm. Otherwise, while following the
     * position, it watches whether the distance to the target grows and moves the target on when
     * the target is reached or left behind.
     */
    public static boolean checkPosition() {
        if (currentRoute == null) {
            return false;
        }
        TrackStatistics route = currentRoute.task;
        if (route == null) {
            return false;
        }
        CopyOnWriteArrayList drp = route.points;
        if (AFTrack.isStartedFromIntent) {
            if (corridorAlarm == null) {
                corridorAlarm = new ToneGenerator(0);
                corridorAlarm.setRunning(true);
            }

            // Positions are compared as truncated 1E-6 degree integers. Example: latitude
            // 48.1234567 becomes 48123456, so moves smaller than that step count as no move.
            if (lastLatE6 == (int) (AFTrack.getMapSettings().getLatitude() * 1000000.0D) &&
                    lastLonE6 == (int) (AFTrack.getMapSettings().getLongitude() * 1000000.0D)) {
                return false;
            }

            lastLatE6 = (int) (AFTrack.getMapSettings().getLatitude() * 1000000.0D);
            lastLonE6 = (int) (AFTrack.getMapSettings().getLongitude() * 1000000.0D);
            updateNearestPoint(currentPointIndex);
            // At the first point only the distance from the first leg, target to next point, is
            // checked.
            if (currentPointIndex == 0) {
                TrackPoint start = new TrackPoint();
                start.copyFrom(currentWaypoint.getTrack());
                TrackPoint end = new TrackPoint();
                end.copyFrom(nextWaypoint.getTrack());
                TrackPoint point = new TrackPoint();
                point.setFromLocation(AFTrack.getMapSettings());
                if (!(crossTrackDistance(start, end, point) > offRouteMeters)) {
                    setCorridorAlarm(false);
                } else {
                    setCorridorAlarm(true);
                }
            } else {
                TrackPoint start = new TrackPoint();
                start.copyFrom(currentWaypoint.getTrack());
                TrackPoint end = new TrackPoint();
                end.copyFrom(nextWaypoint.getTrack());
                TrackPoint previous = new TrackPoint();
                previous.copyFrom(previousWaypoint.getTrack());
                // d1 is the previous point's distance from the line through the target and the
                // next point, and d2 the position's distance from the line through the target and
                // the previous point. The alarm sounds only when the smaller of the two exceeds
                // offRouteMeters, that is when both do.
                double d1 = crossTrackDistance(start, end, previous);
                TrackPoint point = new TrackPoint();
                point.setFromLocation(AFTrack.getMapSettings());
                double d2 = crossTrackDistance(start, previous, point);
                if (!((d1 > d2 ? d2 : d1) > offRouteMeters)) {
                    setCorridorAlarm(false);
                } else {
                    setCorridorAlarm(true);
                }
            }

            // Arrival: at the last point and within offRouteMeters of it, the tone is stopped and
            // dropped before returning true.
            if (currentPointIndex + 1 == drp.size()
                    && TrackManager.distanceBetween(AFTrack.getMapSettings(), currentWaypoint.getTrack()) < offRouteMeters) {
                if (corridorAlarm != null) {
                    corridorAlarm.setRunning(false);
                    corridorAlarm = null;
                }

                return true;
            }
        } else {
            if (!AFTrack.followPosition) {
                return false;
            }
            if (currentWaypoint == null) {
                return false;
            }
            lastLatE6 = (int) (AFTrack.getMapSettings().getLatitude() * 1000000.0D);
            lastLonE6 = (int) (AFTrack.getMapSettings().getLongitude() * 1000000.0D);
            int currentDistance = (int) TrackManager.distanceBetween(AFTrack.getMapSettings(), currentWaypoint.getTrack());
            // Rolling window of the last five distances to the target
            ArrayList diffArray = recentDeviations;
            // The oldest distance becomes the baseline and the newest is appended. Example: [80,
            // 85, 90, 95, 100] with a new 105 gives baseline 80 and window [85, 90, 95, 100, 105],
            // all five above 80, so count rises.
            headingBaseline = (Integer) diffArray.get(0);
            diffArray.remove(0);
            diffArray.add(Integer.valueOf(currentDistance));

            int increasing = 0;
            // Relies on the window holding exactly five entries, which resetState guarantees.
            for (int x = 0; x < 5; ++x) {
                if ((Integer) diffArray.get(x) > headingBaseline) {
                    ++increasing;
                }
            }

            if (increasing >= 4) {
                ++currentWaypoint.count;
            } else {
                // count drops unless all five distances are equal, so standing still keeps its
                // value; it never goes below 0.
                if (!diffArray.get(0).equals(diffArray.get(1)) || !diffArray.get(0).equals(diffArray.get(2)) ||
                        !diffArray.get(0).equals(diffArray.get(3)) || !diffArray.get(0).equals(diffArray.get(4))) {
                    --currentWaypoint.count;
                }

                if (currentWaypoint.count < 0) {
                    currentWaypoint.count = 0;
                }
            }

            // Altitude gain and loss from the target to the end are recomputed on each pass.
            // Example: altitudes 100, 120, 110 give altitudeTop 20 and altitudeBase 10.
            currentRoute.task.altitudeBase = 0.0D;
            currentRoute.task.altitudeTop = 0.0D;
            // At the last point the arrival test comes before the altitude sums.
            if (currentPointIndex + 1 >= drp.size() && currentDistance < offRouteMeters) {
                return true;
            }

            double lastAltitude = ((TrackPoint) drp.get(currentPointIndex)).altitude;

            for (int x = currentPointIndex; x < drp.size(); ++x) {
                double altitude = ((TrackPoint) drp.get(x)).altitude;
                if (lastAltitude < altitude) {
                    currentRoute.task.altitudeTop = altitude - lastAltitude + currentRoute.task.altitudeTop;
                } else if (lastAltitude > altitude) {
                    currentRoute.task.altitudeBase = lastAltitude - altitude + currentRoute.task.altitudeBase;
                }

                lastAltitude = altitude;
            }

            // The target counts as done when it is within offRouteMeters or the distance grew on
            // four or more passes. Before the last point the window is reset and the target
            // recomputed from the current index; at the last point the method returns true.
            if (currentDistance < offRouteMeters || currentWaypoint.count >= 4) {
                if (currentPointIndex + 1 < drp.size()) {
                    resetState();
                    updateNearestPoint(currentPointIndex);
                    return false;
                }

                return true;
            }

            // Otherwise the course is updated through RouteCalculator.
            RouteCalculator.updateCourse();
        }
        return false;
    }

    /**
     * Creates an empty route with hashStage 1 and the localized "none" text as trackId, stores it,
     * and makes it the current and selected route. Its database id comes from the insert Uri, and
     * both the id and the list index are saved.
     */
    public static void createRoute(String name) {
        TrackStatistics rte = new TrackStatistics();
        rte.hashStage = 1;
        rte.trackName = name;
        rte.trackId = appContext.getResources().getString(R.string.none);
        long dbId = rte.startMillis = Long.parseLong(routeDb.insertTrack(rte).getLastPathSegment());
        currentRoute = new TaskRef(rte, 0);
        lastRouteId = dbId;
        routes.add(rte);
        FileUtils.saveLastRouteId(AFTrack.getAppContext(), lastRouteId);
        lastRouteSelection = routes.indexOf(rte);
        FileUtils.saveLastRouteIndex(AFTrack.getAppContext(), lastRouteSelection);
    }

    /**
     * With accuracy at or below 0 only rte.pending is cleared and ascent and descent keep their
     * values. Otherwise the distance and altitude profile is simplified with the accuracy as
     * tolerance, and the rises and drops between successive kept points are summed. distances must
     * have at least as many entries as altitudes.
     */
    public static void computeAscentDescent(TrackStatistics rte, double accuracy) {
        ArrayList elevationPoints;
        if (!(accuracy <= 0.0D)) {
            ArrayList normalizedPoints = new ArrayList<>();

            for (int i = 0; i < rte.altitudes.size(); ++i) {
                normalizedPoints.add(new ElevationPoint(((Double) rte.distances.get(i)).doubleValue(),
                        ((Integer) rte.altitudes.get(i)).intValue()));
            }

            elevationPoints = new ArrayList<>();
            int lastAltitude = 0;
            FileUtils.simplifyPolyline(normalizedPoints, 0, normalizedPoints.size(),
                    accuracy, elevationPoints);
            int ascent = 0;
            int descent = 0;
            int index = 0;

            // The first kept point only sets the starting altitude. Example: kept altitudes 100,
            // 150, 120, 130 give ascent 60 and descent 30.
            for (Object item : elevationPoints) {
                ElevationPoint point = (ElevationPoint) item;
                if (index > 0) {
                    double altitude = point.altitude;
                    int currentAltitude = (int) altitude;
                    if (currentAltitude > lastAltitude) {
                        ascent = (int) (altitude - lastAltitude + ascent);
                    } else if (currentAltitude < lastAltitude) {
                        descent = (int) (lastAltitude - altitude + descent);
                    }
                }

                lastAltitude = (int) point.altitude;
                ++index;
            }

            elevationPoints.get(elevationPoints.size() - 1);
            rte.ascent = ascent;
            rte.descent = descent;
        } else {
            elevationPoints = null;
        }

        // The simplified profile, or null, is kept on the route in pending.
        rte.pending = elevationPoints;
    }

    /**
     * Lists of different sizes differ; otherwise the points are compared in order by exact
     * latitude and longitude, ignoring every other field. requestRouting uses this to tell whether
     * a request repeats the previous points.
     */
    public static boolean samePoints(List list1, ArrayList list2) {
        if (list1.size() != list2.size()) {
            return false;
        } else {
            int l1 = 0;
            Iterator it1 = list1.iterator();

            while (it1.hasNext()) {
                TrackPoint tp = (TrackPoint) it1.next();
                TrackPoint tp2 = (TrackPoint) list2.get(l1++);
                if (tp.latitude != tp2.latitude || tp.longitude != tp2.longitude) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Refills the deviation window with five zeros, clears the baseline and the remaining
     * distance, and stops and drops the corridor tone, so the next checkPosition pass starts from
     * zero.
     */
    public static void resetState() {
        ArrayList<Integer> diffArray = recentDeviations;
        diffArray.clear();
        Integer diff = 0;
        diffArray.add(diff);
        diffArray.add(diff);
        diffArray.add(diff);
        diffArray.add(diff);
        diffArray.add(diff);
        headingBaseline = 0;
        cumulativeDistance = 0.0D;
        if (corridorAlarm != null) {
            corridorAlarm.setRunning(false);
            corridorAlarm = null;
        }
    }

    /**
     * id is the database id (startMillis). Only the first matching list entry is removed, and the
     * database row is deleted even when none matched; currentRoute and lastRouteSelection keep
     * their values.
     */
    public static void deleteRoute(long id) {
        if (id == -1L) {
            return;
        }

        for (int i = 0; i < routes.size(); ++i) {
            TrackStatistics tt = (TrackStatistics) routes.get(i);
            if (tt.startMillis == id) {
                routes.remove(i);
                break;
            }
        }

        routeDb.deleteTrack(id);
    }

    /**
     * Writes currentRoute to a file path or a content Uri; currentRoute must be set. mode picks
     * the writer: 0 GPX, 1 and 2 KML, 3 TCX, 4 GeoJSON, and any other value returns at once.
     * exportWhat 1 adds the current group's waypoints, 2 adds all waypoints, and 3 passes 9
     * instead of 0 to begin.
     */
    public static void exportRoute(int mode, int exportWhat, String exportFile) {
        RouteWriter writter;
        if (mode == 0) {
            writter = new GpxWriter();
        } else if (mode == 1) {
            writter = new KmlExporter();
        } else if (mode == 2) {
            writter = new KmlExporter();
        } else if (mode == 3) {
            writter = new TcxWriter();
        } else if (mode == 4) {
            writter = new GeoJsonWriter();
        } else {
            writter = null;
        }

        if (writter == null) {
            return;
        }
        boolean saveWaypoints = exportWhat == 1;
        boolean saveRoute = exportWhat == 2;
        boolean saveRoutePoints = exportWhat == 3;
        OutputStream output;
        try {
            // A "content:" string is opened through the content resolver; a plain path gets its
            // parent directories created first, and the export is dropped when they cannot be
            // created.
            if (exportFile.startsWith("content:")) {
                Uri t_uri = Uri.parse(exportFile);
                output = AFTrack.getAppContext().getContentResolver().openOutputStream(t_uri);
            } else {
                File gpxFile = new File(exportFile);
                String dir = gpxFile.getParent();
                File exDir = new File(dir);
                if (exDir.exists() || exDir.mkdirs()) {
                    output = new FileOutputStream(new File(exportFile));
                } else {
                    return;
                }
            }
        } catch (FileNotFoundException ex) {
            Log2.logError("AFTrack-Lite", "Exception gpx export", ex);
            return;
        }

        TrackStatistics route = currentRoute.task;
        writter.begin(route, saveRoutePoints ? 9 : 0, output);
        writter.writeHeader();
        // GPX writes waypoints before the track, the other writers after it.
        if (mode == 0 && saveWaypoints) {
            for (Object wp : WaypointManager.getWaypointsByGroup(WaypointManager.getCurrentGroupId())) {
                writter.writeWaypoint((Waypoint) wp);
            }
        }

        if (saveRoute && mode == 0) {
            for (Object wp : WaypointManager.getWaypoints()) {
                writter.writeWaypoint((Waypoint) wp);
            }
        }

        CopyOnWriteArrayList routePoints = currentRoute.task.points;
        int size = routePoints.size();
        // The first point goes to writeSummary, every point to writeRoutePoint between beginTrack
        // and endTrack, and the last point again to writeTrackPoint; an empty route writes none of
        // these.
        if (size > 0) {
            writter.writeSummary((TrackPoint) routePoints.get(0));
            writter.beginTrack();

            for (int i1 = 0; i1 < size; ++i1) {
                writter.writeRoutePoint((TrackPoint) routePoints.get(i1));
            }

            writter.endTrack();
            writter.writeTrackPoint((TrackPoint) routePoints.get(size - 1));
        }

        if (mode != 0 && saveWaypoints) {
            for (Object wp : WaypointManager.getWaypointsByGroup(WaypointManager.getCurrentGroupId())) {
                writter.writeWaypoint((Waypoint) wp);
            }
        }

        if (saveRoute && mode != 0) {
            for (Object wp : WaypointManager.getWaypoints()) {
                writter.writeWaypoint((Waypoint) wp);
            }
        }

        writter.endSection();
        writter.close();
    }

    /**
     * Each element becomes a new TrackPoint built from the original, so requestRouting keeps its
     * own list to compare with the next call.
     */
    public static ArrayList copyPoints(ArrayList original) {
        ArrayList copy = new ArrayList<>();
        TrackPoint original_point;
        for (Iterator waypoint = original.iterator(); waypoint.hasNext(); copy.add(new TrackPoint(original_point))) {
            original_point = (TrackPoint) waypoint.next();
        }
        return copy;
    }

    /**
     * Runs only when routes exist and needsRedraw is set; the flag is cleared before the thread
     * starts so one request starts one drawing thread, which draws in red with mode 1.
     */
    public static void updateTrackOverlay(overlay.RouteOverlay routeOverlay) {
        if (routes != null && routes.size() > 0 && needsRedraw) {
            needsRedraw = false;
            routeOverlay.reset6();
            RouteStyle routeStyle = new RouteStyle(Color.RED);
            RouteDrawThread rgot = new RouteDrawThread("RouteM.fill-Thread3", routeOverlay, routeStyle, 1);
            rgot.start();
        }
    }

    /**
     * Pending routes take precedence and are loaded by RouteLoadThread when needsRefill is set.
     * Otherwise currentRoute is redrawn when needsRefill is set or the overlay's point count
     * differs from the route's, and without a route the overlay is only reset.
     */
    public static void updateRouteOverlay(overlay.RouteOverlay routeOverlay) {
        if (pendingRoutes != null && pendingRoutes.size() > 0 && routes != null) {
            if (needsRefill) {
                needsRefill = false;
                routeOverlay.reset6();
                RouteLoadThread fillThread = new RouteLoadThread("RouteM.fill-Thread1", routeOverlay, 0);
                fillThread.start();
            }
        } else if (currentRoute != null) {
            if (needsRefill || routeOverlay.getNumberOfPoints() != currentRoute.task.points.size()) {
                needsRefill = false;
                routeOverlay.reset6();
                TrackStatistics route = currentRoute.task;
                RouteStyle routeStyle = new RouteStyle(route.currentSegment);
                // The drawing thread starts only for routes with hashStage 1, though the overlay
                // was already reset.
                if (route.hashStage == 1) {
                    RouteDrawThread rgot = new RouteDrawThread("RouteM.fill-Thread2", routeOverlay, routeStyle, 0);
                    rgot.start();
                }
            }
        } else {
            routeOverlay.reset6();
        }
    }

    /**
     * Finds the point nearest the map position from startIndex on and makes it the target through
     * updateTarget. Ties keep the earlier point. Without a current route nothing changes.
     */
    public static void updateNearestPoint(int startIndex) {
        if (currentRoute == null) {
            return;
        }
        if (currentRoute.task == null) {
            return;
        }
        currentPointIndex = startIndex;
        ArrayList distList = new ArrayList<>();
        TrackStatistics route = currentRoute.task;
        int totalPoints = route.pointCount;
        // Starting at 0 also sets lastLatE6 to 0, so the next intent-mode check sees a change
        // unless the latitude truncates to 0.
        if (startIndex == 0) {
            lastLatE6 = 0;
        } else {
            // The number of points checked is pointCount minus startIndex, further capped by the
            // size of the points list.
            totalPoints -= startIndex;
        }

        CopyOnWriteArrayList drp = route.points;

        for (int point = 0; point < totalPoints; ++point) {
            if (point + startIndex >= drp.size()) {
                break;
            }
            distList.add(Integer.valueOf((int) TrackManager.distanceBetween(
                    AFTrack.getMapSettings(), (TrackPoint) drp.get(point + startIndex))));
        }

        int nearest = startIndex;
        if (distList.size() > 0) {
            // distList entry i belongs to point startIndex + i.
            int minDistance = (Integer) distList.get(0);

            for (int i = 1; i < totalPoints && i < drp.size() && i < distList.size(); ++i) {
                if (minDistance > (Integer) distList.get(i)) {
                    nearest = startIndex + i;
                    minDistance = (Integer) distList.get(i);
                }
            }
        }

        // Skip ahead when the next point lies in a clearly different direction
        if (nearest + 1 < drp.size()) {
            double angle_1 = GeoFormat.wrapDegrees(TrackManager.bearingBetween(AFTrack.getMapSettings(),
                    (TrackPoint) drp.get(nearest + 1)));
            double angle_2 = GeoFormat.wrapDegrees(TrackManager.bearingBetween(AFTrack.getMapSettings(),
                    (TrackPoint) drp.get(nearest)));
            // When the bearings to the nearest and the next point differ by more than 90°, the
            // position lies roughly between them, so the next point becomes the target. Example:
            // bearings of 10° and 190° differ by 180°.
            if (Math.abs(angle_1 - angle_2) > 90.0D) {
                ++nearest;
            }
        }

        currentPointIndex = nearest;
        updateTarget(nearest);
    }

    /**
     * Sends routePoints to the routing service with the profile chosen by mode. When the routing
     * app check fails or no service is bound, the handler gets an empty message 0 and nothing else
     * happens. Otherwise the shared request is filled and BRouterHelper.startRouting runs with the
     * original points, the request, the handler and routeDb.
     */
    public static void requestRouting(ArrayList routePoints, String fromName,
                                      String toName,
                                      String via, int mode,
                                      int cmdRouteMode, Handler handler) {

        if (!BRouterHelper.checkRoutingAppVersion(appContext)) {
            showManualDialog(appContext);
            handler.sendEmptyMessage(0);
            return;
        }
        IBRouterService service = getRoutingService();
        if (service == null) {
            handler.sendEmptyMessage(0);
            return;
        }
        if (routingRequest == null) {
            routingRequest = new RouteConfig();
        } else {
            ArrayList rp = routingRequest.routeParams;
            // routeIndex restarts at 0 when the points or the mode, group or flags differ from the
            // last call; an identical call with useCache set advances it by one.
            if (rp == null || !samePoints(rp, routePoints)) {
                routingRequest.routeIndex = 0;
            } else if (routingRequest.routeMode != mode || routingRequest.routeGroup != -1 || routingRequest.routeFlags != cmdRouteMode) {
                routingRequest.routeIndex = 0;
            } else if (routingRequest.useCache) {
                ++routingRequest.routeIndex;
            }
        }

        routingRequest.routeParams = copyPoints(routePoints);
        routingRequest.profile = fromName;
        routingRequest.customProfile = toName;
        routingRequest.routeName = via;
        routingRequest.routeFlags = cmdRouteMode;
        routingRequest.routeMode = mode;
        routingRequest.routeGroup = -1;
        routingRequest.format = jsonRequested ? "json" : "gpx";
        routingRequest.origin = null;
        routingRequest.destination = null;
        routingRequest.waypoints = null;
        String prefId;
        Context prefContext;
        // Modes 2 to 6 each read their own profile setting; any other mode uses the foot profile.
        switch (mode) {
            case 2:
                prefContext = appContext;
                prefId = "routing_profile_foot";
                break;
            case 3:
                prefContext = appContext;
                prefId = "routing_profile_bike";
                break;
            case 4:
                prefContext = appContext;
                prefId = "routing_profile_car";
                break;
            case 5:
                prefContext = appContext;
                prefId = "routing_profile_boat";
                break;
            case 6:
                prefContext = appContext;
                prefId = "routing_profile_canoe";
                break;
            default:
                prefContext = appContext;
                prefId = "routing_profile_foot";
        }

        routingRequest.origin = FileUtils.readStringSetting(prefContext, prefId, null);
        if (routingRequest.origin != null) {
            // For a content Uri, destination becomes the file name before ".brf" when the Uri
            // contains "btools.routingapp", and origin becomes a file path from
            // FileUtils.toFilePath; an IOException clears origin.
            if (routingRequest.origin.startsWith("content:")) {
                try {
                    DocumentFile df = DocumentFile.fromSingleUri(AFTrack.getAppContext(), Uri.parse(routingRequest.origin));
                    if (routingRequest.origin.contains("btools.routingapp") && df.getName() != null) {
                        routingRequest.destination = df.getName().substring(0, df.getName().indexOf(".brf"));
                    }

                    df.getUri().toString();
                    df.canRead();
                    routingRequest.origin = FileUtils.toFilePath(AFTrack.getAppContext(), df.getUri());
                } catch (IOException e) {
                    e.printStackTrace();
                    routingRequest.origin = null;
                }
            } else {
                // For an existing file, destination becomes the name before ".brf" when the path
                // contains "btools.routingapp", and origin is replaced by the file's content with
                // a newline after each line. Example: ".../btools.routingapp/trekking.brf" gives
                // "trekking". A read error clears origin.
                File nf = new File(routingRequest.origin);
                if (nf.exists()) {
                    try {
                        if (routingRequest.origin.contains("btools.routingapp")) {
                            routingRequest.destination = nf.getName().substring(0, nf.getName()
                                    .indexOf(".brf"));
                        }

                        FileInputStream is = new FileInputStream(nf);
                        RouteConfig request = routingRequest;
                        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                        StringBuilder content = new StringBuilder();

                        String line;
                        while ((line = rd.readLine()) != null) {
                            content.append(line);
                            content.append("\n");
                        }

                        rd.close();
                        request.origin = content.toString();
                        is.close();
                    } catch (Exception ex) {
                        routingRequest.origin = null;
                        ex.printStackTrace();
                    }
                }
            }
        }

        // For a named profile, waypoints takes the string saved under "brouter_profile_" plus the
        // name plus ".brf", which is null when nothing is saved.
        if (routingRequest.destination != null) {
            SharedPreferences profilePrefs = appContext.getSharedPreferences("prefs_profile_" + routingRequest.destination, Context.MODE_PRIVATE);

            String profileParams = FileUtils.readStringSetting(appContext, "brouter_profile_" + routingRequest.destination +
                    ".brf", null);

            if (profilePrefs != null || profileParams != null) {
                routingRequest.waypoints = profileParams;
            }
        }

        BRouterHelper.startRouting(routePoints, routingRequest, handler, routeDb, service);

    }

    /**
     * Marks turns on the route: each point stores the bearing to the next point in distance and
     * the truncated leg length in duration. Where the direction changes to a new sector it gets a
     * label and a RouteOverlay instruction in pendingPoints, and the route is marked paused. The
     * route needs at least two points, since the first pass reads index 1, and the last point is
     * never processed.
     */
    public static void computeSegments(TrackStatistics rte) {
        if (rte == null) {
            return;
        }
        CopyOnWriteArrayList points = rte.points;
        int n = points.size();
        double cumDistance = 0.0D;
        double previousTrackAngle = 0.0D;
        int lastJunction = 0;
        int currentIndex = 1;

        for (Iterator segmentStart = points.iterator(); segmentStart.hasNext(); ) {
            TrackPoint point = (TrackPoint) segmentStart.next();
            TrackPoint nextPoint = (TrackPoint) points.get(currentIndex);
            point.distance = TrackManager.bearingBetweenPoints(point, nextPoint);
            point.distance = GeoFormat.normalizeDegrees(point.distance);
            double segmentLen = (int) TrackManager.distanceBetweenPoints(point, nextPoint);
            point.duration = segmentLen;
            cumDistance += segmentLen;
            // The first point has no previous leg, so turn sectors start at the second point.
            if (currentIndex > 1) {
                // The turn is split into eight 45° sectors centered on multiples of 45° by adding
                // 22.5. Example: previous bearing 0 and this bearing 90 give 112.5, which is
                // sector 2. Sector 0 means straight on and gets no instruction.
                double turnAngle = GeoFormat.normalizeDegrees(point.distance - previousTrackAngle) + 22.5D;
                if (turnAngle > 360.0D) {
                    turnAngle -= 360.0D;
                }
                point.pointType = (int) (turnAngle / 45.0D);
                if (point.pointType > 7) {
                    point.pointType = 0;
                }
                // A sector equal to the previous point's yields no new instruction, so a bend
                // spread over several points is marked once; a straight point in between resets
                // this.
                if (point.pointType != 0 && lastJunction != point.pointType) {
                    StringBuilder labelBuilder = new StringBuilder();
                    switch (point.pointType) {
                        case 1:
                            labelBuilder.append(FileUtils.directionLabel(6, 0)).append(";").append((int) cumDistance);
                            break;
                        case 2:
                            labelBuilder.append(FileUtils.directionLabel(5, 0)).append(";").append((int) cumDistance);
                            break;
                        case 3:
                            labelBuilder.append(FileUtils.directionLabel(7, 0)).append(";").append((int) cumDistance);
                            break;
                        case 4:
                            labelBuilder.append(FileUtils.directionLabel(15, 0)).append(";").append((int) cumDistance);
                            break;
                        case 5:
                            labelBuilder.append(FileUtils.directionLabel(4, 0)).append(";").append((int) cumDistance);
                            break;
                        case 6:
                            labelBuilder.append(FileUtils.directionLabel(2, 0)).append(";").append((int) cumDistance);
                            break;
                        case 7:
                            labelBuilder.append(FileUtils.directionLabel(3, 0)).append(";").append((int) cumDistance);
                            break;
                        default:
                            labelBuilder.append(FileUtils.directionLabel(1, 0)).append(";").append((int) cumDistance);
                    }

                    // The label is the sector's direction text and the distance in meters since
                    // the previous instruction, joined by ";".
                    point.label = labelBuilder.toString();
                    rte.paused = true;
                    if (rte.pendingPoints == null) {
                        rte.pendingPoints = new CopyOnWriteArrayList<>();
                    } else if (rte.pendingPoints.size() > 0) {
                        ((RouteOverlay) rte.pendingPoints.get(rte.pendingPoints.size() - 1)).endLat = (int) cumDistance;
                    }

                    RouteOverlay waypoint = new RouteOverlay();
                    // flags holds the index of this point, the value updateTarget and
                    // findSegmentByIndex match against.
                    waypoint.flags = currentIndex - 1;
                    int[] typeArr = new int[2];
                    waypoint.pathPoints = typeArr;
                    int segmentType;
                    // The stored type uses the same code per sector as the label above.
                    switch (point.pointType) {
                        case 0:
                            segmentType = 1;
                            break;
                        case 1:
                            segmentType = 6;
                            break;
                        case 2:
                            segmentType = 5;
                            break;
                        case 3:
                            segmentType = 7;
                            break;
                        case 4:
                            segmentType = 15;
                            break;
                        case 5:
                            segmentType = 4;
                            break;
                        case 6:
                            segmentType = 2;
                            break;
                        case 7:
                            segmentType = 3;
                            break;
                        default:
                            segmentType = 0;
                    }

                    typeArr[0] = segmentType;
                    typeArr[1] = 0;
                    waypoint.label = FileUtils.encodeIntArray(typeArr);
                    waypoint.startLat = point.latitude;
                    waypoint.startLon = point.longitude;
                    waypoint.endLat = 0.0D;
                    waypoint.scale = turnAngle;
                    rte.pendingPoints.add(waypoint);
                    // The distance count restarts at each instruction.
                    cumDistance = 0.0D;
                }

                lastJunction = point.pointType;
            }

            previousTrackAngle = point.distance;
            ++currentIndex;
            if (currentIndex < n) {
                continue;
            }
            // After the last leg, the final instruction gets the distance from it to the end of
            // the route.
            if (rte.pendingPoints != null && rte.pendingPoints.size() > 0) {
                ((RouteOverlay) rte.pendingPoints.get(rte.pendingPoints.size() - 1)).endLat = cumDistance;
            }
            break;
        }
    }

    /**
     * Returns the connected service object, or null. When the connection exists without a service
     * it is unbound and dropped; whenever no connection is left, a new bind is started, the user
     * is asked to try again and null is returned, so callers see the service only on a later call.
     */
    public static IBRouterService getRoutingService() {
        IBRouterService localService;
        if (routingConnection != null) {
            localService = routingConnection.service;
            if (localService == null) {
                try {
                    AFTrack.getAppContext().unbindService(routingConnection);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                routingConnection = null;
            }
        } else {
            localService = null;
        }

        if (routingConnection == null) {
            try {
                Context appCtx = AFTrack.getAppContext();
                RoutingServiceConnection conn = new RoutingServiceConnection();
                Intent serviceIntent = new Intent();
                serviceIntent.setClassName("btools.routingapp", "btools.routingapp.BRouterService");
                routingConnection = !appCtx.bindService(serviceIntent, conn, 1) ? null : conn;
            } catch (Exception ex) {
                routingConnection = null;
                ex.printStackTrace();
            }

            Log2.showMessage(AFTrack.getAppContext(), "BRouter shutdown, please try again");
            return localService;
        }
        return localService;
    }

    /**
     * Without a current waypoint builder a new empty TrackPoint is returned, never null.
     */
    public static TrackPoint getCurrentTargetPoint() {
        return currentWaypoint == null ? new TrackPoint() : currentWaypoint.getTrack();
    }

    /**
     * The handler binds to the calling thread's Looper, so this must run on a thread that has one;
     * UiMessageCallback(1) handles the worker's messages.
     */
    public static void startRouteUpdate(TaskRef ref) {
        Handler handler = new Handler(new UiMessageCallback(1));
        WorkerThread thread = new WorkerThread(ref, handler);
        thread.start();
    }

    /**
     * Returns the path itself when it is readable. Otherwise the same name is looked up in the
     * export directory, copied into the app's external files directory and renamed to "temp" plus
     * the original extension, replacing an older temp file; null when the copy did not produce the
     * file.
     */
    public static File resolveGpxFile(String path) {
        File gpxFileDir = new File(path);
        // The extension is taken from the first dot in the name. Example: "ride.day1.gpx" gives
        // ".day1.gpx".
        String fileExtension = gpxFileDir.getName() != null
                ? gpxFileDir.getName().substring(gpxFileDir.getName().indexOf(".")) : ".gpx";

        Uri exportDir = MapPreferencesFragment.getExportDirectory(AFTrack.getAppContext());
        if (gpxFileDir.canRead()) {
            return gpxFileDir;
        }
        Uri fileUri = Uri.withAppendedPath(exportDir, gpxFileDir.getName());
        DocumentFile dest = DocumentFile.fromTreeUri(appContext, Uri.parse(fileUri.toString())).findFile(gpxFileDir.getName());
        dest.getName();
        dest.exists();
        Uri localDir = Uri.fromFile(new File(appContext.getExternalFilesDir(null).getAbsolutePath()));
        File out = new File(localDir.getPath(), gpxFileDir.getName());
        out.delete();
        FileUtils.copyDocument(dest, AFTrack.getAppContext(), localDir);
        File temp_exp_file = new File(localDir.getPath(), StringUtils.joinFileName(
                "temp", fileExtension));
        if (temp_exp_file.exists()) {
            temp_exp_file.delete();
        }

        if (out.exists()) {
            out.renameTo(temp_exp_file);
            return temp_exp_file;
        } else {
            return null;
        }
    }

    /**
     * Returns the current route's instruction whose flags equal index, the point index
     * computeSegments stored; null for -1 or a route without instructions. currentRoute must be
     * set.
     */
    public static RouteOverlay findSegmentByIndex(int index) {
        if (index != -1 && currentRoute.task.pendingPoints != null) {
            Iterator segmentStart = currentRoute.task.pendingPoints.iterator();

            while (segmentStart.hasNext()) {
                RouteOverlay segment = (RouteOverlay) segmentStart.next();
                if (segment.flags == index) {
                    return segment;
                }
            }
        }
        return null;
    }

    /**
     * Returns the polar table shared through RouteCalculator, or null until the constructor
     * created routeIndex.
     */
    public static PolarData getRouteModel() {
        if (routeIndex == null) {
            return null;
        }
        return RouteCalculator.polarTable;
    }

    public static double getModelValue(double windSpeed, double windDirection) {
        if (routeIndex == null) {
            return 0.0;
        }
        PolarData polar = RouteCalculator.polarTable;
        // The wind angle is truncated to whole degrees for the lookup. Without a model the result
        // is 0.
        return polar != null ? polar.speedAt(windSpeed, (int) windDirection) : 0.0;
    }

    public static TrackStatistics getCurrentRoute() {
        if (currentRoute == null) {
            return null;
        }
        return currentRoute.task;
    }

    /**
     * index must be below the size of routes; -1 or an empty list gives null.
     */
    public static TrackStatistics getRouteAt(int index) {
        if (routes.size() > 0 && index != -1) {
            TrackStatistics tt = (TrackStatistics) routes.get(index);
            return tt;
        }
        return null;
    }

    /**
     * ext_id is the point's row id. Extension rows matching both the track and the point are then
     * merged into the point. Without a matching point row the result is null.
     */
    public static TrackPoint loadRoutePoints(long id, long ext_id) {
        // Both cursors are closed in finally blocks. A RuntimeException in the point query is
        // logged and gives null, while one in the extension query is logged and the point is
        // returned with the extensions applied so far.
        Cursor pointCursor = null;
        Cursor extCursor = null;
        TrackPoint pt = null;
        String selection = "_id=" + ext_id;

        try {
            pointCursor = ((DatabaseAccess) routeDb.delegate).query(TrackPointContract.trackPointsUri, null, selection,
                    null);
            if (pointCursor != null && pointCursor.moveToNext()) {
                pt = AppDatabase.pointFromCursor(pointCursor);
            }
        } catch (RuntimeException re) {
            Log2.logError("AFTrack-Lite", "Caught an unexpeceted exception.", re);
            pt = null;
        } finally {
            if (pointCursor != null) {
                pointCursor.close();
            }
        }

        if (pt == null) {
            return null;
        }
        selection = "track_id=" + id + " AND trkpt_id=" + pt.pointId;

        try {
            extCursor = ((DatabaseAccess) routeDb.delegate).query(TrackPointContract.trackPointExtUri, null, selection,
                    null);
            if (extCursor == null || !extCursor.moveToFirst()) {
                return pt;
            }

            // Every matching extension row is applied to the point in cursor order.
            do {
                AppDatabase.applyPointExtension(extCursor, pt);
            } while (extCursor.moveToNext());
        } catch (RuntimeException re) {
            Log2.logError("AFTrack-Lite", "Caught unexpected exception.", re);
        } finally {
            if (extCursor != null) {
                extCursor.close();
            }

        }

        return pt;
    }

    public static int getOffRouteDistance() {
        return offRouteMeters;
    }

    public static TrackStatistics getPreviewRoute() {
        if (previewRoute == null) {
            return null;
        }
        TrackStatistics t = previewRoute.task;
        return t;
    }

    /**
     * Returns "None" for -1 or an empty list; any other index must be below the size of routes.
     */
    public static String getRouteName(int index) {
        if (routes.size() > 0 && index != -1) {
            TrackStatistics tt = (TrackStatistics) routes.get(index);
            return tt.trackName;
        }
        return "None";
    }
}
