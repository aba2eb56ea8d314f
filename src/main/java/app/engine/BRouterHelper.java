/*
 * Builds route requests from a list of track points and a route configuration. Each request runs
 * either through the in-process engine (computeRoute, then processRouting) or through a remote
 * routing service (requestRemoteRoute), and the reply becomes a SessionState holding points, turn
 * hints and a summary. GeoJSON replies go through parseGeoJson, which passes the per-row tag
 * messages to collectWayTags and buildWayDescription to fill a RouteStats; line-based GPX text is
 * scanned by parseTrackData. routeTrack writes a finished point list into the store as a new
 * track, batching the points through nodeBuffer with addNode and flushNodes. Static fields carry
 * state between calls: routing and starting are checked before new work starts, profileName,
 * viaList and nogoList feed processRouting and writeTimeoutData, and the buffer counters,
 * lastNode, routeIndex and currentTrack belong to a single routeTrack run.
 */
package app.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.session.AppDatabase;
import android.util.Base64;

import btools.router.k_2;
import btools.router.m_2;
import btools.router.n_2;
import btools.routingapp.IBRouterService;

import app.ui.MessageCallback;

import app.track.GpxParser;
import app.track.RouteManager;
import app.track.TrackPoint;
import app.track.TrackRecorder;
import app.track.TrackStatistics;

import app.log.Log2;

import app.overlay.RouteConfig;
import app.overlay.RouteOverlay;
import app.overlay.SessionState;

import app.elevation.MapAttributeParser;

import app.files.FileUtils;

import app.paths.AppPaths;

import de.dortetia.aftrack.AFTrack;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers share one set of buffers and flags; two routeTrack runs
 * at the same time would write into the same nodeBuffer and counters.
 */
public abstract class BRouterHelper {
    /**
     * Counts the points passed to addNode during the current routeTrack run; it is reset before
     * the loop and copied into the track's pointCount afterwards.
     */
    public static int addedCount;
    public static boolean routerAvailable;
    /**
     * Set while computeRoute or requestRemoteRoute is working and cleared when either returns;
     * requestRemoteRoute returns an empty session at once if it finds this set for a remote
     * request.
     */
    public static boolean routing;
    /**
     * Track record that routeTrack is filling; its startMillis holds the id parsed from the store
     * insert, and every later point insert and lookup uses it as the track key.
     */
    public static TrackStatistics currentTrack;
    /**
     * Entries that processRouting adds from a request bundle stay in this list for later calls,
     * and each call rewrites the radius of every entry in it, including older ones.
     */
    public static final ArrayList nogoList = new ArrayList();
    /**
     * Taken from config.origin or from the bundle's profile and remoteProfile keys; processRouting
     * hands it to the routing context, and writeTimeoutData writes it as the first line of its
     * file.
     */
    public static String profileName;
    /**
     * Once startRouting sets this, later startRouting calls return without creating a thread.
     */
    public static boolean starting;
    /**
     * Built in processRouting from the bundle's remoteProfile, v and fast values; for example
     * v=foot and fast=0 give modes/foot_0_rawtrack.dat under the router directory, and any
     * remoteProfile gives modes/remote_rawtrack.dat.
     */
    public static String rawTrackPath;
    /**
     * Number of filled slots at the front of nodeBuffer that have not yet been written; addNode
     * increments it and flushNodes sets it back to zero after writing.
     */
    public static int pendingCount;
    /**
     * Used by flushNodes, saveNodes and the first-point lookup in routeTrack, so it must be set
     * before routeTrack runs; those calls read this field and not routeTrack's own routeStore
     * parameter.
     */
    public static AppDatabase routeStore;
    /**
     * In routeTrack it stays null until the first point has been handled, which is how the loop
     * detects its first pass; parseGeoJson also leaves it on the last point it parsed.
     */
    public static TrackPoint lastNode;
    /**
     * The 512 slots match the flush threshold in addNode, so pendingCount never indexes past the
     * end of the array.
     */
    public static final TrackPoint[] nodeBuffer = new TrackPoint[512];
    /**
     * Created by addNode from the time of the first point and given every point after that;
     * routeTrack reads its statistics after the loop and then sets it back to null.
     */
    public static TrackRecorder routeIndex;
    /**
     * Waypoint list built by the latest processRouting call; it is passed to the engine and
     * written out by writeTimeoutData.
     */
    public static ArrayList viaList;

    /**
     * Reports whether the btools.routingapp package is installed. As a side effect,
     * RouteManager.jsonRequested becomes true only for version codes above 41, which switches
     * requestRemoteRoute to the lonlats request form, and RouteManager.savedIndex receives the
     * version code. A missing package turns jsonRequested off and leaves savedIndex unchanged.
     */
    public static boolean checkRoutingAppVersion(final Context context) {
        final PackageManager pm = context.getPackageManager();
        boolean appExists = false;
        try {
            final int versionCode = pm.getPackageInfo("btools.routingapp", 0).versionCode;
            RouteManager.jsonRequested = (versionCode > 41);
            RouteManager.savedIndex = versionCode;
            appExists = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.getMessage();
            RouteManager.jsonRequested = false;
        }
        return appExists;
    }

    /**
     * Classifies one route point by its tag text, increments the matching counter in stats, and
     * returns a brace-wrapped record with name, label and HTML text. The tests run in a fixed
     * order and the first match wins: for example, tags holding both toll=yes and barrier= count
     * only as a toll road. A trailing space is added to each joined string so that every key=value
     * ends in a space, which the value searches below depend on.
     */
    public static String buildWayDescription(final RouteStats stats, final String node, final String wayp) {
        String wayDescUTF8 = "";
        final String tags = node + " " + wayp + " ";
        final String way = wayp + " ";
        final String thisNode = node + " ";
        String trackName;
        String colorDesc;
        // The bridge test looks only at the way tags; way text containing "fixed" anywhere counts
        // as a fixed bridge, and any other bridge counts as opened.
        if (way.contains("seamark:type=bridge")) {
            if (way.contains("fixed")) {
                ++stats.fixedBridges;
            } else {
                ++stats.openedBridges;
            }
            trackName = "bridge " + (way.contains("fixed") ? "fixed" : "opened");
            colorDesc = "B" + (tags.contains("fixed") ? "f" : "o");
            // value offsets skip the tag name and the '='
            final String searchTag = "clearance_height_closed";
            // When a closed height exists, the plain clearance_height is not read. Example: way
            // "seamark:type=bridge clearance_height_closed=3.2 " with no "fixed" in the tags gives
            // the text "height closed 3.2<br/>\n" and the label "Bo H3.2".
            final int index1 = way.indexOf(searchTag);
            if (index1 != -1) {
                final int valueStart = index1 + searchTag.length() + 1;
                // The value runs up to the next space; the trailing space added to way makes sure
                // one exists even when this tag comes last.
                final String closedHeight = way.substring(valueStart, way.indexOf(" ", valueStart));
                wayDescUTF8 = "height closed " + closedHeight + "<br/>\n";
                colorDesc += " H" + closedHeight;
                final String searchTag2 = "clearance_height_open";
                final int index3 = way.indexOf(searchTag2);
                if (index3 != -1) {
                    final int openStart = index3 + searchTag2.length() + 1;
                    final String openHeight = way.substring(openStart, way.indexOf(" ", openStart));
                    wayDescUTF8 = wayDescUTF8 + "height open " + openHeight + "<br/>\n";
                    colorDesc += " Ho" + openHeight;
                }
            } else {
                final String searchTag3 = "clearance_height";
                final int index2 = way.indexOf(searchTag3);
                if (index2 != -1) {
                    final int valueStart = index2 + searchTag3.length() + 1;
                    final String tagClearanceHeight = way.substring(valueStart, way.indexOf(" ", valueStart));
                    // A value that is not a plain number, such as "4m", is shown but not counted
                    // toward the minimum height.
                    try {
                        // Only values that parse as numbers take part in the running minimum
                        // across all points; collectWayTags reports that minimum only when it
                        // differs from 9999.0.
                        final double tch = Double.parseDouble(tagClearanceHeight);
                        stats.minBridgeHeight = Math.min(stats.minBridgeHeight, tch);
                    } catch (NumberFormatException e) {
                    }
                    wayDescUTF8 = "height " + tagClearanceHeight + "<br/>\n";
                    colorDesc = colorDesc + " H" + tagClearanceHeight;
                }
            }
            // Width is read for every bridge, whichever height branch ran, and is appended after
            // the height text and label.
            final String searchTag4 = "clearance_width";
            final int index4 = way.indexOf(searchTag4);
            if (index4 != -1) {
                final int widthStart = index4 + searchTag4.length() + 1;
                final String width = way.substring(widthStart, way.indexOf(" ", widthStart));
                wayDescUTF8 = wayDescUTF8 + "width " + width + "<br/>\n";
                colorDesc = colorDesc + " W" + width;
            }
        } else if (thisNode.contains("seamark:type=lock_basin") || thisNode.contains("lock=yes")) {
            ++stats.locks;
            // For the kinds other than bridges, the text is the raw tag list with each space
            // turned into an HTML line break, so each key=value appears on its own line.
            wayDescUTF8 = tags.replace(" ", "<br/>\n");
            trackName = "lock";
            colorDesc = "Lock";
        } else if (way.contains("seamark:type=cable")) {
            ++stats.cables;
            wayDescUTF8 = (thisNode + " " + way).replace(" ", "<br/>\n");
            trackName = "cable";
            colorDesc = "Cable";
        } else if (tags.contains("put_in") || tags.contains("egress") || tags.contains("portage_way") || tags.contains("canoe=portage") || tags.contains("waterway=portage") || tags.contains("waterway=canoe_pass")) {
            ++stats.portages;
            wayDescUTF8 = (thisNode + " " + way).replace(" ", "<br/>\n");
            trackName = "portage";
            colorDesc = "Portage";
        } else if (tags.contains("ford=")) {
            ++stats.fords;
            wayDescUTF8 = tags.replace(" ", "<br/>\n");
            trackName = "ford";
            colorDesc = "Ford";
        } else if (tags.contains("toll=yes")) {
            ++stats.tollRoads;
            wayDescUTF8 = tags.replace(" ", "<br/>\n");
            trackName = "toll road";
            colorDesc = "Toll road";
        } else if (tags.contains("=weir")) {
            ++stats.weirs;
            wayDescUTF8 = tags.replace(" ", "<br/>\n");
            trackName = "weir";
            colorDesc = "Weir";
        } else if (tags.contains("=steps")) {
            ++stats.steps;
            wayDescUTF8 = tags.replace(" ", "<br/>\n");
            trackName = "steps";
            colorDesc = "Steps";
        } else if (tags.contains("=ferry")) {
            ++stats.ferries;
            wayDescUTF8 = tags.replace(" ", "<br/>\n");
            trackName = "ferry";
            colorDesc = "Ferry";
        } else if ((tags.contains("=gate") || tags.contains("gate=")) && !tags.contains("seamark:type=gate")) {
            ++stats.gates;
            wayDescUTF8 = tags.replace(" ", "<br/>\n");
            trackName = "gate";
            colorDesc = "Gate";
        } else if (tags.contains("barrier=")) {
            ++stats.barriers;
            wayDescUTF8 = tags.replace(" ", "<br/>\n");
            trackName = "barrier";
            colorDesc = "Barrier";
        } else if (tags.contains("railway=level_crossing") || tags.contains("railway=tram_level_crossing")) {
            ++stats.railwayCrossings;
            wayDescUTF8 = tags.replace(" ", "<br/>\n");
            trackName = "railwaycrossing";
            colorDesc = "Railway Crossing";
        } else {
            trackName = "";
            colorDesc = "";
        }
        // Example: a point with ford=yes yields
        // {name="ford",label="Ford",text="ford=yes<br/>\n..."}. A bridge with none of the
        // clearance tags is still counted but returns "{}", because its text stays empty;
        // collectWayTags tells the two apart by checking for a length over 2.
        String attrib = "{}";
        if (wayDescUTF8.length() > 0) {
            attrib = "{name=\"" + trackName + "\",label=\"" + colorDesc + "\",text=\"" + wayDescUTF8 + "\"}";
        }
        return attrib;
    }

    /**
     * Writes geopoints into the store as one new track and returns its store id. The result stays
     * -1 when there are fewer than two points or when routeStore is null, because the id is taken
     * only inside the non-null branch. Points are buffered through addNode and flushed in batches,
     * and the track record is updated with counts, recorder statistics and a midpoint once all
     * points are in.
     */
    public static long routeTrack(final ArrayList geopoints, final RouteConfig config, final String title, final long cum, final double liter, final String wayDesc, final AppDatabase routeStore, final RouteStats statsCollector) {
        long gpxId = -1L;
        final int routeMode = config.routeMode;
        if (statsCollector != null) {
            String lang = AFTrack.getAppContext().getResources().getConfiguration().locale.getLanguage().toLowerCase();
            String wayDescription = "";
            String wayJson = "";
            wayDescription = buildStatsHtml(statsCollector, lang, wayDescription);
            wayJson = buildStatsJson(statsCollector);
        }
        if (geopoints.size() > 1) {
            BRouterHelper.lastNode = null;
            BRouterHelper.currentTrack = new TrackStatistics();
            BRouterHelper.currentTrack.hashStage = 1;
            // The anonymous subclass sets UTC in its initializer, so cum, a duration in
            // milliseconds, formats as a clock time without a time zone shift; once cum exceeds
            // one day the whole day count comes first. Example: cum = 90000000 gives "1 01:00".
            BRouterHelper.currentTrack.trackId = ((cum > 86400000L) ? (((int) (cum / 86400000L) + " ")) : "") + new SimpleDateFormat("HH:mm", Locale.US) {
                {
                    this.setTimeZone(new SimpleTimeZone(0, "UTC"));
                }
            }.format(new Date(cum));
            // Mode 5 appends the liter value with one decimal; for example liter 12.34 adds " -
            // 12.3 ltr".
            if (routeMode == 5) {
                BRouterHelper.currentTrack.trackId += String.format(Locale.US, " - %3.1f ltr", liter);
            }
            BRouterHelper.currentTrack.durationMs = cum;
            BRouterHelper.currentTrack.segmentIndex = config.routeMode;
            if (wayDesc != null && wayDesc.length() > 0) {
                BRouterHelper.currentTrack.hashSource = wayDesc;
            }
            // Both counters are reset before the loop so that addNode fills nodeBuffer from slot 0
            // for this track.
            BRouterHelper.addedCount = 0;
            BRouterHelper.pendingCount = 0;
            BRouterHelper.lastNode = null;
            if (routeStore != null) {
                // The last path segment of the value returned by insertTrack is parsed as the new
                // track id and kept in startMillis; flushNodes and every point-id lookup then use
                // it as the key.
                BRouterHelper.currentTrack.startMillis = Long.parseLong(routeStore.insertTrack(BRouterHelper.currentTrack).getLastPathSegment());
                BRouterHelper.currentTrack.trackName = ((title == null) ? "BRouter" : title);
            }
            final long t0 = System.currentTimeMillis();
            // On the first pass lastNode is still null, so the one buffered point is written at
            // once and the store's last point id for the track is kept in lastPointTime; after
            // that, points are written only in batches of 512.
            for (final TrackPoint n : (ArrayList<TrackPoint>) geopoints) {
                addNode(n);
                if (BRouterHelper.lastNode == null) {
                    flushNodes();
                    BRouterHelper.currentTrack.lastPointTime = BRouterHelper.routeStore.lastPointId(BRouterHelper.currentTrack.startMillis);
                }
                BRouterHelper.lastNode = n;
            }
            final long t2p1 = System.currentTimeMillis();
            final long elapsed1 = t2p1 - t0;
            final long t2p2 = System.currentTimeMillis();
            if (BRouterHelper.currentTrack == null || BRouterHelper.lastNode == null) {
                return -1L;
            }
            // Writes the points left over after the last full batch of 512, then stores extension
            // data for the points that carry a label or description.
            if (routeStore != null) {
                flushNodes();
                saveNodes(geopoints, BRouterHelper.currentTrack);
            }
            if (BRouterHelper.lastNode == null) {
                BRouterHelper.currentTrack.lastPointTime = routeStore.lastPointId(BRouterHelper.currentTrack.startMillis);
            }
            // The recorder is paused at the last point's time before its statistics are copied
            // into the track.
            BRouterHelper.routeIndex.pause(BRouterHelper.lastNode.time);
            BRouterHelper.currentTrack.pointCount = BRouterHelper.addedCount;
            BRouterHelper.currentTrack.timer = BRouterHelper.routeIndex.getStats();
            BRouterHelper.currentTrack.segmentCount = MapAttributeParser.computeOffset(BRouterHelper.routeIndex, BRouterHelper.routeIndex.getStats().getElapsedSeconds(), 2, BRouterHelper.routeIndex.getStats().getElapsedSeconds());
            // Takes the midpoint of the values from getTimerValue and reset2. When crossesDateline
            // is set, 360000000 is added to the first value before averaging, and a result above
            // 180000000 is wrapped down by 360000000. Example: -160000000 and 170000000 give
            // (200000000 - 170000000) / 2 + 170000000 = 185000000, which wraps to -175000000.
            int middleLongitude = (BRouterHelper.routeIndex.getStats().crossesDateline ? (BRouterHelper.routeIndex.getStats().getTimerValue() + 360000000) : BRouterHelper.routeIndex.getStats().getTimerValue()) - BRouterHelper.routeIndex.getStats().reset2();
            middleLongitude /= 2;
            middleLongitude += BRouterHelper.routeIndex.getStats().reset2();
            if (middleLongitude > 180000000) {
                middleLongitude -= 360000000;
            }
            BRouterHelper.currentTrack.lastIndex = middleLongitude;
            if (routeStore != null) {
                // endTime gets the store's last point id for the track after every insert has run,
                // and the track record is then updated in the store.
                BRouterHelper.currentTrack.endTime = routeStore.lastPointId(BRouterHelper.currentTrack.startMillis);
                routeStore.updateTrack(BRouterHelper.currentTrack);
                gpxId = BRouterHelper.currentTrack.startMillis;
                // Only when the first-point lookup found a point is the config's text form stored
                // as extension data against that point id.
                if (BRouterHelper.currentTrack.lastPointTime != -1L) {
                    TrackPoint node = new TrackPoint();
                    node.description = config.toString();
                    routeStore.storePointExtensions(node, BRouterHelper.currentTrack.startMillis, 1L, BRouterHelper.currentTrack.lastPointTime);
                }
            }
            // Both fields are cleared so that the next routeTrack run starts a fresh recorder from
            // its own first point.
            BRouterHelper.lastNode = null;
            BRouterHelper.routeIndex = null;
        }
        return gpxId;
    }

    /**
     * Adds a bold, translated heading for each non-empty statistics map, then one "name - value"
     * line per entry, in the order nodes, ways, surfaces, smoothness. Node values are cut to whole
     * numbers (3.0 shows as "3"), while the other maps print the stored value as it is. Null stats
     * return the input text unchanged.
     */
    private static String buildStatsHtml(final RouteStats stats, final String lang, final String wayDescription) {
        String wayDescriptionLocal = wayDescription;
        if (null != stats) {
            if (!stats.nodeStats.entrySet().isEmpty()) {
                wayDescriptionLocal += "<b>" + FileUtils.translate(lang, "node") + "</b><br/>\n";
            }
            for (Map.Entry entry : (Set<Map.Entry>) stats.nodeStats.entrySet()) {
                final String name = FileUtils.displayName(entry.getKey().toString());
                wayDescriptionLocal = wayDescriptionLocal + name + " - " + (int) ((Double) entry.getValue()).doubleValue() + "<br/>\n";
            }
            if (!stats.wayStats.entrySet().isEmpty()) {
                wayDescriptionLocal = wayDescriptionLocal + "<b>" + FileUtils.translate(lang, "way") + "</b><br/>\n";
            }
            for (Map.Entry entry : (Set<Map.Entry>) stats.wayStats.entrySet()) {
                final String name = FileUtils.displayName(entry.getKey().toString());
                wayDescriptionLocal = wayDescriptionLocal + name + " - " + entry.getValue() + "<br/>\n";
            }
            if (!stats.surfaceStats.entrySet().isEmpty()) {
                wayDescriptionLocal = wayDescriptionLocal + "<b>" + FileUtils.translate(lang, "surface") + "</b><br/>\n";
            }
            for (Map.Entry entry : (Set<Map.Entry>) stats.surfaceStats.entrySet()) {
                final String name = FileUtils.displayName(entry.getKey().toString());
                wayDescriptionLocal = wayDescriptionLocal + name + " - " + entry.getValue() + "<br/>\n";
            }
            if (!stats.smoothnessStats.entrySet().isEmpty()) {
                wayDescriptionLocal = wayDescriptionLocal + "<b>" + FileUtils.translate(lang, "smoothness") + "</b><br/>\n";
            }
            for (Map.Entry entry : (Set<Map.Entry>) stats.smoothnessStats.entrySet()) {
                final String name = FileUtils.displayName(entry.getKey().toString());
                wayDescriptionLocal = wayDescriptionLocal + name + " - " + entry.getValue() + "<br/>\n";
            }
        }
        return wayDescriptionLocal;
    }

    /**
     * Builds a JSON-style text with one object per non-empty map, under the keys nodes, ways,
     * surfaces and smoothness, with each value written as a quoted string.
     */
    private static String buildStatsJson(final RouteStats stats) {
        String wayJson = "";
        if (null != stats) {
            if (!stats.nodeStats.entrySet().isEmpty()) {
                wayJson += "{ \"nodes\": {\n";
            } else {
                wayJson += "{ ";
            }
            // i counts the entries within the current section so that only entries after the first
            // get a leading comma; it is reset whenever a new section opens.
            int i = 0;
            for (Map.Entry entry : (Set<Map.Entry>) stats.nodeStats.entrySet()) {
                wayJson += ((i == 0) ? "" : ",\n");
                wayJson = wayJson + "\"" + entry.getKey().toString() + "\": \"" + entry.getValue() + "\"";
                ++i;
            }
            if (!stats.nodeStats.entrySet().isEmpty()) {
                wayJson = wayJson + "\n}\n";
            }
            if (!stats.wayStats.entrySet().isEmpty()) {
                // A length of exactly 2 means only the opening "{ " has been written, so no comma
                // is needed. Example: with only wayStats filled, the text goes straight from "{ "
                // to "\"ways\": {".
                wayJson += ((wayJson.length() == 2) ? "" : ",\n");
                wayJson += "\"ways\": {\n";
                i = 0;
            }
            for (Map.Entry entry : (Set<Map.Entry>) stats.wayStats.entrySet()) {
                wayJson += ((i == 0) ? "" : ",\n");
                wayJson = wayJson + "\"" + entry.getKey().toString() + "\": \"" + entry.getValue() + "\"";
                ++i;
            }
            if (!stats.wayStats.entrySet().isEmpty()) {
                wayJson = wayJson + "\n}\n";
            }
            if (!stats.surfaceStats.entrySet().isEmpty()) {
                wayJson += ((wayJson.length() == 2) ? "" : ",\n");
                wayJson += "\"surfaces\": {\n";
                i = 0;
            }
            for (Map.Entry entry : (Set<Map.Entry>) stats.surfaceStats.entrySet()) {
                wayJson += ((i == 0) ? "" : ",\n");
                wayJson = wayJson + "\"" + entry.getKey().toString() + "\": \"" + entry.getValue() + "\"";
                ++i;
            }
            if (!stats.surfaceStats.entrySet().isEmpty()) {
                wayJson = wayJson + "\n}\n";
            }
            if (!stats.smoothnessStats.entrySet().isEmpty()) {
                wayJson += ((wayJson.length() == 2) ? "" : ",\n");
                wayJson += "\"smoothness\": {\n";
                i = 0;
            }
            for (Map.Entry entry : (Set<Map.Entry>) stats.smoothnessStats.entrySet()) {
                wayJson += ((i == 0) ? "" : ",\n");
                wayJson = wayJson + "\"" + entry.getKey().toString() + "\": \"" + entry.getValue() + "\"";
                ++i;
            }
        }
        return wayJson;
    }

    /**
     * Base64-decodes the input, skips the first three bytes and inflates the rest as GZIP,
     * returning the UTF-8 text. Input that decodes to four or fewer bytes gives an empty string,
     * and a broken GZIP stream throws IOException. Bytes are read one at a time into memory, so
     * the whole result is held there before conversion.
     */
    public static String decodeGzipBase64(final String input) throws IOException {
        final byte[] decoded = Base64.decode(input, Base64.DEFAULT);
        if (decoded.length > 4) {
            final GZIPInputStream gzin = new GZIPInputStream(new ByteArrayInputStream(decoded, 3, decoded.length - 3));
            int b = 0;
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while (b != -1) {
                b = gzin.read();
                if (b != -1) {
                    baos.write(b);
                }
            }
            gzin.close();
            baos.close();
            return new String(baos.toByteArray(), "UTF-8");
        }
        return "";
    }

    /**
     * Starts at most one background routing thread; once starting is set, later calls return at
     * once. The thread receives the store, the points, the service, the config and a Handler whose
     * callback is a MessageCallback built with the value 3 and uiHandler.
     */
    public static void startRouting(final ArrayList geoPoints, final RouteConfig config, final Handler uiHandler, final AppDatabase routeStore, final IBRouterService brouter) {
        if (BRouterHelper.starting) {
            return;
        }
        BRouterHelper.starting = true;
        final Handler.Callback callback = new MessageCallback(3, uiHandler);
        // Handler(Callback) binds to the Looper of the calling thread, so startRouting must be
        // called on a thread that has one.
        final Handler background = new Handler(callback);
        new RouteManagerThread(routeStore, geoPoints, brouter, config, background).start();
    }

    /**
     * Runs the in-process engine for geopoints and returns a session holding the parsed result;
     * when geopoints is null and config.bundle exists, the saved bundle is run again instead. The
     * bundle that is used is stored back in config.bundle. Any old output file
     * brouter<routeIndex>.<format> is deleted first, so a file from an earlier run is not read
     * back when this run writes none.
     */
    public static SessionState computeRoute(final ArrayList geopoints, final RouteConfig config, final RouteStats routeStats) {
        BRouterHelper.routing = true;
        final long t0 = System.currentTimeMillis();
        final String segmentPath = AppPaths.brouterDir + "segments4";
        final String trackPath = AppPaths.routePath + "brouter" + config.routeIndex + "." + config.format;
        final File f = new File(trackPath);
        if (f.exists()) {
            f.delete();
        }
        Bundle params = new Bundle();
        boolean useCache = true;
        // A saved bundle keeps all its keys; only profileName is refreshed, from profile or, if
        // that is missing, from remoteProfile.
        if (geopoints == null && config.bundle != null) {
            params = config.bundle;
            final ArrayList geopts = new ArrayList();
            BRouterHelper.profileName = params.getString("profile");
            if (BRouterHelper.profileName == null) {
                BRouterHelper.profileName = params.getString("remoteProfile");
            }
        } else {
            BRouterHelper.profileName = config.origin;
            params.putInt("route_mode", config.routeMode);
            int i = 0;
            final StringBuilder url = new StringBuilder();
            String straightLinsStr = "";
            // Builds "lon,lat" pairs joined by "|". A point with pointType 0 gets ",d" and its
            // index added to the straight list, and pointType 2 gets ",stop". Example: types 1, 0,
            // 2 give "8.1,50.2|8.3,50.4,d|8.5,50.6,stop" with straight "1".
            for (final TrackPoint v : (ArrayList<TrackPoint>) geopoints) {
                if (i > 0) {
                    url.append("|");
                }
                url.append(v.longitude);
                url.append(",");
                url.append(v.latitude);
                if (v.pointType == 0) {
                    url.append(",d");
                    if (straightLinsStr.length() > 0) {
                        straightLinsStr += ",";
                    }
                    straightLinsStr += i;
                }
                if (v.pointType == 2) {
                    url.append(",stop");
                }
                ++i;
            }
            params.putString("lonlats", url.toString());
            if (straightLinsStr.length() > 0) {
                params.putString("straight", straightLinsStr);
            }
            final File dir = new File(AppPaths.routePath);
            if (!dir.exists()) {
                dir.mkdir();
                dir.setWritable(true);
                dir.setReadable(true);
            }
            // The profile defaults to foot; mode 3 gives bicycle, and modes 4, 5 and 6 give
            // motorcar.
            String profileName = "foot";
            if (config.routeMode == 3) {
                profileName = "bicycle";
            }
            if (config.routeMode == 4) {
                profileName = "motorcar";
            }
            if (config.routeMode == 5) {
                profileName = "motorcar";
            }
            if (config.routeMode == 6) {
                profileName = "motorcar";
            }
            // With pathToFileResult set, processRouting writes the track to that file and returns
            // null instead of returning the text; an empty format leaves the key out.
            if (config.format.length() > 0) {
                params.putString("pathToFileResult", f.getAbsolutePath());
            }
            params.putString("fast", (config.routeFlags == 1) ? "1" : "0");
            if (config.routeGroup != -1) {
                params.putString("direction", "" + config.routeGroup);
            }
            params.putString("v", profileName);
            params.putString("trackFormat", config.format);
            final StringBuffer extraParams;
            final String turnMode;
            // Modes 5 and 6 send the boat values obtained through FileUtils. Locale.US keeps a dot
            // as the decimal separator, so for example height 2.5 becomes "boat_height=2.5".
            // shortest_way is the reverse of routeFlags: flag 1 sends 0, and any other flag sends
            // 1.
            if (config.routeMode == 5) {
                extraParams = new StringBuffer();
                extraParams.append(String.format(Locale.US, "boat_height=%3.1f", FileUtils.getBoatHeight(AFTrack.getAppContext())));
                extraParams.append(String.format(Locale.US, "&boat_width=%3.1f", FileUtils.getBoatWidth(AFTrack.getAppContext())));
                extraParams.append(String.format(Locale.US, "&boat_draft=%3.1f", FileUtils.getBoatDraft(AFTrack.getAppContext())));
                extraParams.append(String.format(Locale.US, "&boat_length=%3.1f", FileUtils.getBoatLength(AFTrack.getAppContext())));
                extraParams.append(String.format(Locale.US, "&literHour=%3.1f", FileUtils.getLiterPerHour(AFTrack.getAppContext())));
                extraParams.append(String.format(Locale.US, "&shortest_way=%d", (config.routeFlags == 1) ? 0 : 1));
                turnMode = String.format(Locale.US, "&turnInstructionMode=%d", 4);
            } else if (config.routeMode == 6) {
                extraParams = new StringBuffer();
                extraParams.append(String.format(Locale.US, "boat_height=%3.1f", FileUtils.getBoatHeight(AFTrack.getAppContext())));
                extraParams.append(String.format(Locale.US, "&shortest_way=%d", (config.routeFlags == 1) ? 0 : 1));
                turnMode = String.format(Locale.US, "&turnInstructionMode=%d", 4);
            } else {
                final String globalExtraParams = RouteManager.routingRequest.extraParams;
                extraParams = new StringBuffer();
                turnMode = String.format(Locale.US, "turnInstructionMode=%d", 4);
            }
            params.putString("extraParams", extraParams.append(turnMode).toString());
            if (config.routeGroup != -1) {
                params.putInt("heading", config.routeGroup);
            }
            // With both origin and destination set, destination is sent as profile and origin is
            // cleared, so the remoteProfile check that follows is skipped.
            if (config.origin != null && config.destination != null) {
                params.putString("profile", config.destination);
                config.origin = null;
            }
            if (config.origin != null) {
                params.putString("remoteProfile", config.origin);
            }
        }
        final SessionState session = new SessionState();
        config.bundle = params;
        final String message = params.toString();
        try {
            // processRouting returns null when the track went to the file or nothing was produced,
            // the track text when no file path was set, and an error text otherwise.
            final String result = processRouting(params, segmentPath);
            // A null result means the output file is read back by its extension: KML goes to
            // RouteManager.importKml, GPX is parsed into the session history, and JSON is read as
            // UTF-8 and passed to parseGeoJson.
            if (result == null) {
                if (f.exists()) {
                    if (f.getAbsolutePath().endsWith(".kml")) {
                        RouteManager.importKml(f.getAbsolutePath());
                    } else if (f.getAbsolutePath().endsWith(".gpx")) {
                        final String absolutePath = f.getAbsolutePath();
                        try {
                            GpxParser.parseFileInto(new FileInputStream(absolutePath), session.history);
                            RouteManager.importedIds = null;
                        } catch (Exception e) {
                            Log2.error("AFTrack-Lite", "Exception gpx import", e);
                        }
                    } else if (f.getAbsolutePath().endsWith(".json") && f.exists()) {
                        final StringBuilder content = new StringBuilder();
                        FileInputStream stream = null;
                        try {
                            stream = new FileInputStream(f);
                            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            final byte[] buf = new byte[8192];
                            int len;
                            while ((len = stream.read(buf)) != -1) {
                                bytes.write(buf, 0, len);
                            }
                            content.append(new String(bytes.toByteArray(), "UTF-8"));
                        } catch (Exception e) {
                            e.toString();
                        } finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                        parseGeoJson(session, content.toString(), routeStats);
                    }
                }
            } else if (result.startsWith("{")) {
                parseGeoJson(session, result, routeStats);
                config.useCache = useCache;
            } else if (!result.startsWith("<")) {
                Log2.showToast(AFTrack.getAppContext(), result);
                useCache = false;
                config.useCache = useCache;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log2.showToast(AFTrack.getAppContext(), "Error in profile: " + e.getLocalizedMessage());
        }
        routing = false;
        return session;
    }

    /**
     * Builds a request bundle, asks the routing service for a track and parses the reply into a
     * new session; on success the points in lst are replaced by the routed points. A remote
     * request with a saved bundle reuses that bundle and rewrites only lonlats, a saved bundle
     * with lst null is sent again as it is, and any other case builds a fresh bundle from config.
     */
    public static SessionState requestRemoteRoute(final List lst, final RouteConfig config, final RouteStats routeStats, final IBRouterService brouterService) {
        final SessionState ses = new SessionState();
        // Only remote requests are refused while another routing call runs; other requests go
        // ahead even when routing is set.
        if (BRouterHelper.routing && config.useRemote) {
            return ses;
        }
        BRouterHelper.routing = true;
        Bundle params = new Bundle();
        final long t0 = System.currentTimeMillis();
        final StringBuilder url = new StringBuilder();
        List resultList;
        if (config.useRemote && config.bundle != null) {
            params = config.bundle;
            url.setLength(0);
            int i = 0;
            for (final TrackPoint v : (List<TrackPoint>) lst) {
                if (i > 0) {
                    url.append("|");
                }
                url.append(v.longitude);
                url.append(",");
                url.append(v.latitude);
                if (v.pointType == 0) {
                    url.append(",d");
                }
                if (v.pointType == 2) {
                    url.append(",stop");
                }
                ++i;
            }
            params.putString("lonlats", url.toString());
            resultList = lst;
        } else if (config.bundle != null && lst == null) {
            resultList = new ArrayList();
            params = config.bundle;
        } else {
            final File dir = new File(AppPaths.routePath);
            if (!dir.exists()) {
                dir.mkdir();
                dir.setWritable(true);
                dir.setReadable(true);
            }
            String profileName = "foot";
            if (config.routeMode == 3) {
                profileName = "bicycle";
            }
            if (config.routeMode == 4 || config.routeMode == 5 || config.routeMode == 6) {
                profileName = "motorcar";
            }
            params.putInt("route_mode", config.routeMode);
            // Newer routing app versions receive lonlats, straight indexes and the extra keys;
            // older ones receive separate lats and lons arrays and a 60-second limit.
            if (RouteManager.jsonRequested) {
                int i = 0;
                url.setLength(0);
                String straightLinsStr = "";
                for (final TrackPoint v2 : (List<TrackPoint>) lst) {
                    if (i > 0) {
                        url.append("|");
                    }
                    url.append(v2.longitude);
                    url.append(",");
                    url.append(v2.latitude);
                    if (v2.pointType == 0) {
                        url.append(",d");
                        if (straightLinsStr.length() > 0) {
                            straightLinsStr += ",";
                        }
                        straightLinsStr += i;
                    }
                    if (v2.pointType == 2) {
                        url.append(",stop");
                    }
                    ++i;
                }
                params.putString("lonlats", url.toString());
                if (straightLinsStr.length() > 0) {
                    params.putString("straight", straightLinsStr);
                }
                final StringBuilder sb = new StringBuilder();
                // config.profile, customProfile and routeName are sent under the keys nogos,
                // polylines and polygons respectively, and only when they are non-empty.
                if (null != config.profile && config.profile.length() > 0) {
                    sb.setLength(0);
                    sb.append(config.profile);
                    params.putString("nogos", sb.toString());
                }
                if (null != config.customProfile && config.customProfile.length() > 0) {
                    sb.setLength(0);
                    sb.append(config.customProfile);
                    params.putString("polylines", sb.toString());
                }
                if (null != config.routeName && config.routeName.length() > 0) {
                    sb.setLength(0);
                    sb.append(config.routeName);
                    params.putString("polygons", sb.toString());
                }
                params.putString("fast", (config.routeFlags == 1) ? "1" : "0");
                if (config.routeGroup != -1) {
                    params.putString("direction", "" + config.routeGroup);
                }
                // The value is in seconds as processRouting reads it, so "600" allows 600000 ms if
                // this bundle is later run locally.
                params.putString("maxRunningTime", "600");
                params.putInt("timode", 4);
                params.putString("v", profileName);
                params.putString("trackFormat", "json");
                if (config.origin != null && config.destination != null) {
                    params.putString("remoteProfile", config.origin);
                    config.origin = null;
                }
                params.putInt("exportWaypoints", 0);
                // Only alternatives 0 to 2 are sent; a routeIndex of 3 or more is reset to 0 in
                // the config as well as in the request.
                if (config.routeIndex < 3) {
                    params.putInt("alternativeidx", config.routeIndex);
                } else {
                    config.routeIndex = 0;
                    params.putInt("alternativeidx", 0);
                }
                if (config.routeGroup != -1) {
                    params.putInt("heading", config.routeGroup);
                }
            } else {
                final double[] lats = new double[lst.size()];
                final double[] lons = new double[lst.size()];
                int i = 0;
                for (final TrackPoint v : (List<TrackPoint>) lst) {
                    lats[i] = v.latitude;
                    lons[i] = v.longitude;
                    ++i;
                }
                params.putDoubleArray("lats", lats);
                params.putDoubleArray("lons", lons);
                params.putString("fast", (config.routeFlags == 1) ? "1" : "0");
                if (config.routeGroup != -1) {
                    params.putString("direction", "" + config.routeGroup);
                }
                params.putString("maxRunningTime", "60");
                params.putString("v", profileName);
                params.putString("trackFormat", "json");
            }
            StringBuffer extraParams = null;
            // Boat modes start from RouteManager.routingRequest.extraParams, and other modes start
            // from config.extraParams; an ampersand is added only when something came before. Mode
            // 5 remote requests also turn on map matching with a catching range of 40.
            if (config.routeMode == 5) {
                extraParams = new StringBuffer();
                final String globalExtrasParams = RouteManager.routingRequest.extraParams;
                if (null != globalExtrasParams) {
                    extraParams.append(globalExtrasParams);
                }
                if (extraParams.length() > 0) {
                    extraParams.append("&");
                }
                extraParams.append(String.format(Locale.US, "boat_height=%3.1f", FileUtils.getBoatHeight(AFTrack.getAppContext())));
                extraParams.append(String.format(Locale.US, "&boat_width=%3.1f", FileUtils.getBoatWidth(AFTrack.getAppContext())));
                extraParams.append(String.format(Locale.US, "&boat_draft=%3.1f", FileUtils.getBoatDraft(AFTrack.getAppContext())));
                extraParams.append(String.format(Locale.US, "&boat_length=%3.1f", FileUtils.getBoatLength(AFTrack.getAppContext())));
                extraParams.append(String.format(Locale.US, "&literHour=%3.1f", FileUtils.getLiterPerHour(AFTrack.getAppContext())));
                extraParams.append(String.format(Locale.US, "&shortest_way=%d", (config.routeFlags == 1) ? 0 : 1));
                extraParams.append(String.format(Locale.US, "&turnInstructionMode=%d", 4));
                extraParams.append(String.format(Locale.US, "&processUnusedTags=%d", 1));
                if (config.useRemote) {
                    extraParams.append(String.format(Locale.US, "&startMapMatching=%d", 1));
                    extraParams.append(String.format(Locale.US, "&waypointCatchingRange=%d", 40));
                }
            } else if (config.routeMode == 6) {
                extraParams = new StringBuffer();
                final String globalExtrasParams = RouteManager.routingRequest.extraParams;
                if (null != globalExtrasParams) {
                    extraParams.append(globalExtrasParams);
                }
                if (extraParams.length() > 0) {
                    extraParams.append("&");
                }
                extraParams.append(String.format(Locale.US, "boat_height=%3.1f", FileUtils.getBoatHeight(AFTrack.getAppContext())));
                extraParams.append(String.format(Locale.US, "&shortest_way=%d", (config.routeFlags == 1) ? 0 : 1));
                extraParams.append(String.format(Locale.US, "&turnInstructionMode=%d", 4));
                extraParams.append(String.format(Locale.US, "&processUnusedTags=%d", 1));
            } else {
                final String globalExtraParams = config.extraParams;
                extraParams = new StringBuffer();
                if (null != globalExtraParams) {
                    extraParams.append(globalExtraParams);
                }
                if (extraParams.length() > 0) {
                    extraParams.append("&");
                }
                extraParams.append(String.format(Locale.US, "turnInstructionMode=%d", 4));
                extraParams.append("&correctMisplacedViaPoints=1");
                extraParams.append("&correctMisplacedViaPointsDistance=0");
                extraParams.append(String.format(Locale.US, "&processUnusedTags=%d", 0));
                // Non-boat remote requests send waypointCatchingRange twice, 500 and then 40; the
                // processRouting parser keeps the last value for a repeated key.
                extraParams.append("&waypointCatchingRange=500");
                if (config.useRemote) {
                    extraParams.append(String.format(Locale.US, "&startMapMatching=%d", 1));
                    extraParams.append(String.format(Locale.US, "&waypointCatchingRange=%d", 40));
                }
            }
            params.putString("extraParams", extraParams.toString());
            if (config.origin != null) {
                params.putString("remoteProfile", config.origin);
            }
            if (config.useRemote) {
                config.bundle = params;
            }
            resultList = lst;
        }
        // A null service ends the call with an empty session before config.bundle is overwritten.
        if (brouterService == null) {
            BRouterHelper.routing = false;
            return ses;
        }
        config.bundle = params;
        try {
            final long t2 = System.currentTimeMillis();
            // acceptCompressedResult allows the service to reply in compressed form; a reply that
            // starts with the three-character prefix checked here goes through decodeGzipBase64.
            params.putString("acceptCompressedResult", "true");
            String remoteURLStr = null;
            try {
                remoteURLStr = brouterService.getTrackFromParams(params);
                if (remoteURLStr.startsWith("ejY")) {
                    remoteURLStr = decodeGzipBase64(remoteURLStr);
                }
            }
            catch (Exception ex) {
                try {
                    final long t3 = System.currentTimeMillis();
                    params.putString("trackFormat", "gpx");
                    params.putString("acceptCompressedResult", "true");
                    config.format = "gpx";
                    remoteURLStr = brouterService.getTrackFromParams(params);
                    final long t4 = System.currentTimeMillis();
                    if (remoteURLStr != null && remoteURLStr.startsWith("ejY")) {
                        remoteURLStr = decodeGzipBase64(remoteURLStr);
                    }
                }
                catch (RemoteException re) {
                    remoteURLStr = ex.getMessage();
                    ex.printStackTrace();
                }
            }
            final long t5 = System.currentTimeMillis();
            // useCache becomes true only when the reply was accepted as GeoJSON or as GPX text.
            config.useCache = parseTrackData(remoteURLStr, resultList, ses, routeStats, config.format);
            final long t6 = System.currentTimeMillis();
            BRouterHelper.routing = false;
        }
        catch (Exception ex2) {
            BRouterHelper.routing = false;
            ex2.printStackTrace();
        }
        BRouterHelper.routing = false;
        return ses;
    }

    /**
     * Writes the first pendingCount entries of nodeBuffer to the static routeStore under
     * currentTrack.startMillis and empties the buffer; with nothing pending it does nothing. Both
     * fields must be set before any point is pending.
     */
    public static void flushNodes() {
        if (BRouterHelper.pendingCount > 0) {
            BRouterHelper.routeStore.insertPoints(BRouterHelper.nodeBuffer, BRouterHelper.pendingCount, BRouterHelper.currentTrack.startMillis, 1L);
            BRouterHelper.pendingCount = 0;
        }
    }

    /**
     * Parses a reply string into ses and refills lst. It returns true for GeoJSON (text starting
     * with "{") or XML-style text (starting with "<"), and false after a toast for null or any
     * other text. Both accepted forms are also saved to brouter0.<trackFmt> in the route folder,
     * after any old copy is deleted.
     */
    public static boolean parseTrackData(final String result, final List lst, final SessionState ses, final RouteStats routeStats, final String trackFmt) {
        String url = AppPaths.routePath + "brouter0." + trackFmt;
        File f = new File(url);
        if (f.exists()) {
            f.delete();
        }
        if (result == null) {
            Log2.showToast(AFTrack.getAppContext(), "no data");
            return false;
        }
        if (result.startsWith("{")) {
            FileUtils.writeFile(f, result);
            parseGeoJson(ses, result, routeStats);
            lst.clear();
            lst.addAll(ses.history);
            return true;
        }
        if (result.startsWith("<")) {
            FileUtils.writeFile(f, result);
            // GPX text is scanned line by line rather than parsed as XML, so each trkpt, its lat
            // and an optional ele must sit on one line with lon before lat. Example: <trkpt
            // lon="8.5" lat="50.1"><ele>120</ele></trkpt> gives lon 8.5, lat 50.1 and altitude
            // 120.
            final String[] lines = result.split("\n");
            ses.timestamp = 0L;
            ses.distance = 0.0;
            for (int i = 0; i < lines.length; ++i) {
                final String line = lines[i];
                try {
                    if (line.contains("trkpt lon=\"")) {
                        final TrackPoint n = new TrackPoint();
                        final int lonEndIdx = line.indexOf("\" lat");
                        n.longitude = Double.parseDouble(line.substring(line.indexOf("trkpt lon=\"") + "trkpt lon=\"".length(), lonEndIdx));
                        if (line.indexOf("<ele>") > 0) {
                            final int latEndIdx = line.indexOf("\"><ele");
                            n.latitude = Double.parseDouble(line.substring(line.indexOf(" lat=\"") + " lat=\"".length(), latEndIdx));
                            n.altitude = Double.parseDouble(line.substring(line.indexOf("<ele>") + "<ele>".length(), line.indexOf("</ele>")));
                            n.hasAltitude = true;
                        }
                        else {
                            final int eleEndIdx = line.indexOf("\">");
                            n.latitude = Double.parseDouble(line.substring(line.indexOf(" lat=\"") + " lat=\"".length(), eleEndIdx));
                            n.hasAltitude = false;
                        }
                        ses.history.add(n);
                    }
                    else if (line.contains("track-length")) {
                        String energyText = line.substring(line.indexOf("energy=") + "energy=".length());
                        if (energyText.contains("kwh")) {
                            final int endIndex = energyText.indexOf("kwh");
                            energyText = energyText.substring(0, endIndex);
                        }
                        final String timeStr = line.substring(line.indexOf("time=") + "time=".length());
                        if (timeStr.contains("h ")) {
                            final String h = timeStr.substring(0, timeStr.indexOf("h "));
                            ses.timestamp = 1000 * 60 * 60 * Integer.decode(h);
                            final String m = timeStr.substring(timeStr.indexOf("h ") + 2);
                            if (m.indexOf("m ") != -1) {
                                final String min = m.substring(0, m.indexOf("m "));
                                ses.timestamp += 1000 * 60 * Integer.decode(min);
                            }
                        }
                        else if (timeStr.contains("m ")) {
                            final String min2 = timeStr.substring(0, timeStr.indexOf("m "));
                            ses.timestamp = 1000 * 60 * Integer.decode(min2);
                        }
                        else {
                            ses.timestamp = 0L;
                        }
                        try {
                            ses.distance = Integer.parseInt(energyText.trim());
                        }
                        catch (NumberFormatException energyEx) {
                            ses.distance = 0;
                        }
                    }
                    else if (line.contains("$turn$")) {
                        final String turn = line.trim();
                        String turnMessage = turn.substring(7).trim();
                        final String[] params = turnMessage.split(";");
                        turnMessage = params[0];
                        try {
                            turnMessage = turnMessage.trim();
                            final int turnIndex = Integer.decode(params[1].trim());
                            final int turnCode = Integer.decode(params[4].trim());
                            final double longitude = Double.parseDouble(params[2]);
                            final double latitude = Double.parseDouble(params[3]);
                            final RouteOverlay v = new RouteOverlay();
                            v.label = turnMessage;
                            v.flags = turnIndex;
                            v.endLat = turnCode;
                            v.startLat = latitude;
                            v.startLon = longitude;
                            v.scale = 0.0;
                            v.tag = "";
                            ses.attributes.put(turnIndex, v);
                        }
                        catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
            // lst is left unchanged when no track points were found.
            if (ses.history.size() > 0) {
                lst.clear();
                lst.addAll(ses.history);
            }
            return true;
        }
        Log2.showToast(AFTrack.getAppContext(), result);
        return false;
    }

    /**
     * Runs the in-process engine for a request bundle. It reads lats/lons or lonlats, an optional
     * direction, extraParams and the no-go arrays, builds viaList, writes the timeout data file,
     * and then runs the engine for at most maxRunningTime seconds (60 when the key is absent). It
     * returns null after writing to a file, the track text when no output path is given, or an
     * error text.
     */
    public static String processRouting(final Bundle params, final String segmentPath) {
        final String resultPath = params.getString("pathToFileResult");
        if (resultPath != null) {
            final File parentFile = new File(resultPath).getParentFile();
            // A missing or read-only output folder ends the call with a message, not an exception,
            // before any engine work starts.
            if (!parentFile.exists() || !parentFile.canWrite()) {
                return "file folder does not exists or can not be written!";
            }
        }
        final String maxRunningTime = params.getString("maxRunningTime");
        // "600" gives 600000 ms, and a missing value gives 60000.
        final long maxRunningMillis = (maxRunningTime != null) ? Long.parseLong(maxRunningTime) * 1000L : 60000L;
        BRouterHelper.rawTrackPath = AppPaths.brouterDir + "modes/" + ((params.getString("remoteProfile") != null) ? "remote" : params.getString("v") + "_" + params.getString("fast")) + "_rawtrack.dat";
        final m_2 routingContext = new m_2();
        routingContext.d = BRouterHelper.rawTrackPath;
        routingContext.a = BRouterHelper.profileName;
        // Only two format names change the context value, to 3 or 2; any other string leaves the
        // value as the object was created.
        final String turnInstructionFormat = params.getString("turnInstructionFormat");
        if (turnInstructionFormat != null) {
            if ("osmand".equalsIgnoreCase(turnInstructionFormat)) {
                routingContext.P = 3;
            } else if ("locus".equalsIgnoreCase(turnInstructionFormat)) {
                routingContext.P = 2;
            }
        }
        // direction may be stored as a string, as the builders in this class do, or as an int
        // under the same key; Bundle.getString returns null for a non-string value, which selects
        // getInt.
        if (params.containsKey("direction")) {
            final String direction = params.getString("direction");
            routingContext.A = (direction != null) ? Integer.parseInt(direction) : params.getInt("direction");
        }
        if (params.containsKey("extraParams")) {
            final String extraParams = params.getString("extraParams");
            if (routingContext.c == null) {
                routingContext.c = new HashMap<>();
            }
            // extraParams is split on "?" and "&", then each piece on "="; pieces without a value
            // are dropped, and a repeated key keeps its last value. Example:
            // "boat_height=2.5&shortest_way=1" stores boat_height as 2.5 and shortest_way as 1.
            final StringTokenizer tokenizer = new StringTokenizer(extraParams, "?&");
            while (tokenizer.hasMoreTokens()) {
                final String token = tokenizer.nextToken();
                final StringTokenizer pair = new StringTokenizer(token, "=");
                if (pair.hasMoreTokens()) {
                    final String key = pair.nextToken();
                    if (pair.hasMoreTokens()) {
                        final String value = pair.nextToken();
                        routingContext.c.put(key, value);
                    }
                }
            }
        }
        final double[] nogoLats = params.getDoubleArray("nogoLats");
        final double[] nogoLons = params.getDoubleArray("nogoLons");
        final double[] nogoRadi = params.getDoubleArray("nogoRadi");
        final ArrayList nogos = BRouterHelper.nogoList;
        // Each no-go point's coordinates are shifted by 180 for longitude and 90 for latitude,
        // then scaled by a million and rounded to a non-negative int; for example longitude 8.5
        // becomes 188500000. The radius is folded into a text such as "nogo50" for 50.0, which the
        // next loop reads back.
        if (nogoLats != null && nogoLons != null && nogoRadi != null) {
            for (int i = 0; i < nogoLats.length && i < nogoLons.length && i < nogoRadi.length; i++) {
                final btools.router.d_2 nogo = new btools.router.d_2();
                nogo.p = "nogo" + (int) nogoRadi[i];
                nogo.j = (int) ((nogoLons[i] + 180.0) * 1E06 + 0.5);
                nogo.i = (int) ((nogoLats[i] + 90.0) * 1E06 + 0.5);
                nogo.s = true;
                nogo.r = Double.NaN;
                nogo.toString();
                nogos.add(nogo);
            }
        }
        // the radius is encoded in the name after "nogo"
        for (final btools.router.d_2 nogo : (ArrayList<btools.router.d_2>) nogos) {
            String name = nogo.p;
            // Text after the first space is ignored. Text of four characters or fewer, or a
            // non-integer after the first four characters, gives radius 20: "nogo50 extra" gives
            // 50, and "nogo" gives 20.
            final int spaceIndex = name.indexOf(' ');
            if (spaceIndex > 0) {
                name = name.substring(0, spaceIndex);
            }
            int radius;
            if (name.length() > 4) {
                try {
                    radius = Integer.parseInt(name.substring(4));
                } catch (Exception e) {
                    radius = 20;
                }
            } else {
                radius = 20;
            }
            nogo.q = radius;
        }
        routingContext.w = nogos;
        final ArrayList waypoints = new ArrayList();
        final double[] lats = params.getDoubleArray("lats");
        final double[] lons = params.getDoubleArray("lons");
        final String lonlats = params.getString("lonlats");
        // At least two points must come from one of the two sources: two or more lats and lons, or
        // a lonlats string with at least two entries separated by ";" or "|".
        if ((lats == null || lats.length < 2 || lons == null || lons.length < 2)
                && (lonlats == null || lonlats.split(";|\\|").length < 2)) {
            throw new IllegalArgumentException("we need two lat/lon points at least!");
        }
        // When both sources are present, the points from lats/lons are added first and the lonlats
        // points after them, each group numbered from 0.
        if (lats != null && lons != null) {
            for (int i = 0; i < lats.length && i < lons.length; i++) {
                final btools.router.d_2 waypoint = new btools.router.d_2();
                waypoint.p = "via" + i;
                waypoint.j = (int) ((lons[i] + 180.0) * 1E06 + 0.5);
                waypoint.i = (int) ((lats[i] + 90.0) * 1E06 + 0.5);
                waypoints.add(waypoint);
            }
        }
        if (lonlats != null) {
            // Each entry is "lon,lat" with an optional third field; "d" is handled separately, and
            // any other value, such as "stop", replaces the "via" text assigned to that point.
            final String[] coords = lonlats.split(";|\\|");
            for (int i = 0; i < coords.length; i++) {
                final String[] lonLat = coords[i].split(",");
                if (lonLat.length < 1) {
                    throw new IllegalArgumentException("we need one lat/lon point at least!");
                }
                final String lonStr = lonLat[0];
                final String latStr = lonLat[1];
                final String name = "via" + i;
                if (lonStr == null) {
                    throw new IllegalArgumentException("lon " + name + " not found in input");
                }
                if (latStr == null) {
                    throw new IllegalArgumentException("lat " + name + " not found in input");
                }
                // A non-numeric coordinate throws NumberFormatException out of this method;
                // computeRoute catches it and shows it as a toast.
                final double lon = Double.parseDouble(lonStr);
                final double lat = Double.parseDouble(latStr);
                final btools.router.d_2 waypoint = new btools.router.d_2();
                waypoint.p = name;
                waypoint.j = (int) ((lon + 180.0) * 1E06 + 0.5);
                waypoint.i = (int) ((lat + 90.0) * 1E06 + 0.5);
                waypoints.add(waypoint);
                if (lonLat.length > 2) {
                    if (lonLat[2].equals("d")) {
                        ((btools.router.d_2) waypoints.get(waypoints.size() - 1)).t = true;
                    } else {
                        ((btools.router.d_2) waypoints.get(waypoints.size() - 1)).p = lonLat[2];
                    }
                }
            }
        }
        ((btools.router.d_2) waypoints.get(0)).p = "from";
        ((btools.router.d_2) waypoints.get(waypoints.size() - 1)).p = "to";
        // The list is stored in viaList before writeTimeoutData runs, because that method reads
        // the field; the first and last entries have just been relabelled "from" and "to",
        // replacing any via or stop text.
        BRouterHelper.viaList = waypoints;
        // A failure while writing the timeout file is ignored, so routing still goes ahead.
        try {
            writeTimeoutData(routingContext);
        } catch (Exception e) {
        }
        // The engine receives the waypoint list, the context and the segment folder and runs with
        // maxRunningMillis; when engine.n is non-null it is saved to rawTrackPath, and a failure
        // there is only logged.
        final n_2 engine = new n_2(new File(segmentPath), BRouterHelper.viaList, routingContext);
        engine.C = true;
        engine.d(maxRunningMillis);
        final k_2 rawTrack = engine.n;
        if (rawTrack != null) {
            try {
                rawTrack.z(BRouterHelper.rawTrackPath);
            } catch (Exception e) {
                Log2.info("RouterBRouterHelper", e.getLocalizedMessage());
            }
        }
        // A non-null engine.o is returned unchanged before any output is produced, and callers
        // show it as an error text.
        final String errorMessage = engine.o;
        if (errorMessage != null) {
            return errorMessage;
        }
        // Format codes: kml gives 1, json gives 2, and gpx, any other value or a missing value
        // gives 0.
        final String trackFormat = params.getString("trackFormat");
        int format;
        if (trackFormat != null) {
            format = "kml".equals(trackFormat) ? 1 : 0;
            if ("json".equals(trackFormat)) {
                format = 2;
            }
        } else {
            format = 0;
        }
        final k_2 track = engine.m;
        if (track != null) {
            if (resultPath == null) {
                if (format == 1) {
                    return track.i();
                }
                if (format == 2) {
                    return track.f();
                }
                return track.g();
            }
            // KML and JSON text is written here with a FileWriter, the other format is written by
            // engine.m's own A call with the path, and any write error is returned as a message.
            try {
                if (format == 1) {
                    final BufferedWriter writer = new BufferedWriter(new FileWriter(resultPath));
                    writer.write(track.i());
                    writer.close();
                    return null;
                }
                if (format == 2) {
                    final BufferedWriter writer = new BufferedWriter(new FileWriter(resultPath));
                    writer.write(track.f());
                    writer.close();
                    return null;
                }
                track.A(resultPath);
            } catch (Exception e) {
                return "error writing file: " + e;
            }
        }
        // null also comes back when engine.m is null and no error text was set.
        return null;
    }

    /**
     * Returns the value of the first tracktype or seamark:type tag in the array, or "unknown" when
     * neither key appears. Example: ["highway=track", "tracktype=grade2"] gives "grade2".
     */
    public static String findTrackType(final String[] wayTags) {
        String trackType = "unknown";
        int i = 0;
        while (i < wayTags.length) {
            final String[] tagPair = wayTags[i].split("=");
            if (tagPair[0].equals("tracktype")) {
                trackType = tagPair[1];
                break;
            }
            if (tagPair[0].equals("seamark:type")) {
                trackType = tagPair[1];
                break;
            }
            ++i;
        }
        return trackType;
    }

    /**
     * Adds n to nodeBuffer and flushes once 512 points are pending, which keeps the next index
     * inside the array. The first point after routeIndex was cleared creates the recorder from
     * that point's time, and every point, that first one included, is then passed to the recorder.
     */
    public static void addNode(final TrackPoint n) {
        BRouterHelper.nodeBuffer[BRouterHelper.pendingCount++] = n;
        BRouterHelper.addedCount++;
        if (BRouterHelper.pendingCount >= 512) {
            flushNodes();
        }
        if (BRouterHelper.routeIndex == null) {
            BRouterHelper.routeIndex = new TrackRecorder(n.time);
        }
        BRouterHelper.routeIndex.addLocation(n.time, n);
    }

    /**
     * Stores extension data only for points that already have a stored id (pointId not 0) and
     * carry a label or description; it writes through the static routeStore.
     */
    public static void saveNodes(final ArrayList geopoints, final TrackStatistics currentTrack) {
        for (final TrackPoint n : (ArrayList<TrackPoint>) geopoints) {
            if ((n.label != null && n.pointId != 0L) || (n.description != null && n.pointId != 0L)) {
                BRouterHelper.routeStore.storePointExtensions(n, currentTrack.startMillis, 1L, n.pointId);
            }
        }
    }

    /**
     * Reads a routing reply as JSON and adds its points to ses.history, together with the title,
     * times, summary, duration, energy and voice hints when present. Three layouts are accepted:
     * features wrapped in a "JSON" object, top-level features, or a bare top-level coordinates
     * array; only the first feature is read. A JSON error is logged and shown as a toast, and no
     * points are added in that case.
     */
    public static void parseGeoJson(final SessionState ses, final String result, final RouteStats routeStats) {
        lastNode = null;
        try {
            final JSONObject grandpa = new JSONObject(result);
            JSONArray features = null;
            JSONObject properties = null;
            JSONArray coordinates = null;
            if (grandpa.has("JSON")) {
                final JSONObject roads = grandpa.getJSONObject("JSON");
                features = roads.getJSONArray("features");
            }
            else if (grandpa.has("features")) {
                features = grandpa.getJSONArray("features");
            }
            else {
                coordinates = grandpa.getJSONArray("coordinates");
            }
            JSONArray messages = null;
            if (coordinates == null && features.getJSONObject(0).has("properties")) {
                properties = features.getJSONObject(0).getJSONObject("properties");
                if (properties.has("times")) {
                    messages = properties.getJSONArray("times");
                }
                if (properties.has("name")) {
                    ses.title = properties.getString("name");
                }
            }
            if (coordinates == null && features.getJSONObject(0).has("geometry")) {
                final JSONObject geometry = features.getJSONObject(0).getJSONObject("geometry");
                coordinates = geometry.getJSONArray("coordinates");
                final int cnt = coordinates.length();
            }
            final ArrayList geopoints = new ArrayList();
            if (coordinates != null) {
                for (int i = 0; i < coordinates.length(); ++i) {
                    final JSONArray coord = coordinates.getJSONArray(i);
                    // Each coordinate is [lon, lat, ele]; a missing entry becomes 0.0, and
                    // hasAltitude is set even when ele was missing.
                    final double lon = coord.optDouble(0, 0.0);
                    final double lat = coord.optDouble(1, 0.0);
                    final double ele = coord.optDouble(2, 0.0);
                    final TrackPoint n = new TrackPoint();
                    n.latitude = lat;
                    n.longitude = lon;
                    n.altitude = ele;
                    n.hasAltitude = true;
                    // times holds seconds per point, converted to milliseconds; the cast to long
                    // happens before the multiply, so 12.7 becomes 12000.
                    if (messages != null) {
                        n.time = (long) messages.getDouble(i) * 1000L;
                    }
                    geopoints.add(n);
                    BRouterHelper.lastNode = n;
                }
            }
            // Way statistics are gathered only when the caller passed a RouteStats and the first
            // feature had properties with messages; the text of the messages array becomes
            // ses.summary.
            if (null != routeStats && null != properties && properties.has("messages")) {
                messages = properties.getJSONArray("messages");
                collectWayTags(geopoints, messages, routeStats);
                ses.summary = String.valueOf(messages);
            }
            double duration = 0.0;
            double distance = 0.0;
            if (properties != null) {
                // total-time is taken in seconds and stored in milliseconds; total-energy is
                // divided by 3600000, so 7200000 gives 2.0 in ses.distance.
                duration = properties.optLong("total-time", 0L);
                distance = properties.optDouble("total-energy", 0.0);
            }
            ses.history.addAll(geopoints);
            ses.timestamp = (long) duration * 1000L;
            ses.distance = distance / 3600000.0;
            // Voice hints are parsed after history is filled, because parseVoiceHints looks up
            // each hint's point by its index in ses.history.
            if (properties != null && properties.has("voicehints")) {
                final JSONArray voiceHints = properties.getJSONArray("voicehints");
                if (voiceHints != null) {
                    parseVoiceHints(ses, voiceHints);
                }
            }
        }
        catch (JSONException e) {
            Log2.info("RouterBRouterHelper", "Geo Json Parser: " + e);
            Log2.showToast(AFTrack.getAppContext(), e.getLocalizedMessage());
        }
        catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Joins fields 9 and 10 of every message row after the first, with a space between the two
     * fields of a row and nothing between rows. A JSON error is printed, and the text gathered so
     * far is returned.
     */
    public static String extractMessages(final String result) {
        String voiceHintStr = "";
        try {
            final JSONObject grandpa = new JSONObject(result);
            final JSONArray features = grandpa.getJSONArray("features");
            JSONArray messages = null;
            if (features.getJSONObject(0).has("properties")) {
                final JSONObject properties = features.getJSONObject(0).getJSONObject("properties");
                if (properties.has("messages")) {
                    messages = properties.getJSONArray("messages");
                    for (int i = 1; i < messages.length(); ++i) {
                        final JSONArray msg = messages.getJSONArray(i);
                        voiceHintStr += msg.optString(9) + " " + msg.optString(10);
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return voiceHintStr;
    }

    /**
     * For each message row after the first, reads field 9 as wayTags, field 10 as node, and fields
     * 0 and 1 divided by 1000000 as longitude and latitude, and attaches a description to the
     * geopoint with those exact coordinates. It then adds the row's field 3 to totals keyed by tag
     * value in surfaceStats, smoothnessStats and wayStats. At the end it copies the nonzero
     * counters into nodeStats.
     */
    public static void collectWayTags(final ArrayList geopoints, final JSONArray messages, final RouteStats routeStats) {
        try {
            for (int i = 1; i < messages.length(); ++i) {
                final JSONArray msg = messages.getJSONArray(i);
                final String wayTags = msg.optString(9);
                final String node = msg.optString(10);
                final double lat = msg.getDouble(1) / 1000000.0;
                final double lon = msg.getDouble(0) / 1000000.0;
                String trackName = "";
                String trackType = "";
                if (geopoints != null) {
                    TrackPoint foundPoint = null;
                    for (final TrackPoint p : (ArrayList<TrackPoint>) geopoints) {
                        // Coordinates are compared with exact double equality, so a point gets a
                        // description only when the division reproduces its stored values exactly;
                        // the first match wins.
                        if (p.latitude == lat && p.longitude == lon) {
                            foundPoint = p;
                            break;
                        }
                    }
                    if (foundPoint != null) {
                        final String attrib = buildWayDescription(routeStats, wayTags, node);
                        // A length over 2 skips the "{}" result, so only a real record replaces
                        // the point's description.
                        if (attrib.length() > 2) {
                            foundPoint.description = attrib;
                        }
                    }
                }
                else {
                    // Without geopoints the counters in routeStats are still updated.
                    buildWayDescription(routeStats, wayTags, node);
                }
                // Each tag adds field 3 of the row (0.0 when absent) to a running total keyed by
                // the tag value. Example: two rows with surface=asphalt and field 3 values 120 and
                // 80 leave asphalt at 200.0 in surfaceStats.
                final String[] tags = wayTags.split(" ");
                for (int j = 0; j < tags.length; ++j) {
                    final String[] tag = tags[j].split("=");
                    switch (tag[0]) {
                        case "surface": {
                            final double aStat = (null == routeStats.surfaceStats.get(tag[1])) ? 0.0 : (Double) routeStats.surfaceStats.get(tag[1]);
                            routeStats.surfaceStats.put(tag[1], aStat + msg.optDouble(3, 0.0));
                            break;
                        }
                        case "smoothness": {
                            final double aStat = (null == routeStats.smoothnessStats.get(tag[1])) ? 0.0 : (Double) routeStats.smoothnessStats.get(tag[1]);
                            routeStats.smoothnessStats.put(tag[1], aStat + msg.optDouble(3, 0.0));
                            break;
                        }
                        // cycleway values are stored under a "cycle " prefix; for example
                        // cycleway=lane adds to "cycle lane".
                        case "cycleway": {
                            trackType = "cycle " + tag[1];
                            final double aStat = (null == routeStats.wayStats.get(trackType)) ? 0.0 : (Double) routeStats.wayStats.get(trackType);
                            routeStats.wayStats.put(trackType, aStat + msg.optDouble(3, 0.0));
                            break;
                        }
                        // Only route=ferry is counted, and other route values are ignored.
                        case "route": {
                            if (!tag[1].equals("ferry")) {
                                break;
                            }
                            final double aStat = (null == routeStats.wayStats.get(tag[1])) ? 0.0 : (Double) routeStats.wayStats.get(tag[1]);
                            routeStats.wayStats.put(tag[1], aStat + msg.optDouble(3, 0.0));
                            break;
                        }
                        case "whitewater": {
                            trackType = tag[1];
                            final double aStat = (null == routeStats.wayStats.get(trackType)) ? 0.0 : (Double) routeStats.wayStats.get(trackType);
                            routeStats.wayStats.put(trackType, aStat + msg.optDouble(3, 0.0));
                            break;
                        }
                        // A waterway is keyed by its value plus, when one is found, the tracktype
                        // or seamark:type value from findTrackType; waterway=river with
                        // seamark:type=fairway gives "river fairway".
                        case "waterway": {
                            trackType = tag[1];
                            trackName = findTrackType(tags);
                            if (!trackName.contains("unknown")) {
                                trackType = trackType + " " + trackName;
                            }
                            final double aStat = (null == routeStats.wayStats.get(trackType)) ? 0.0 : (Double) routeStats.wayStats.get(trackType);
                            routeStats.wayStats.put(trackType, aStat + msg.optDouble(3, 0.0));
                            break;
                        }
                        // highway=track is refined by findTrackType, giving keys such as "track
                        // grade2" or "track unknown". highway=cycleway is skipped when a cycleway=
                        // tag is also present, so that row is counted only under its "cycle" key.
                        case "highway": {
                            trackType = tag[1];
                            if (trackType.equals("track")) {
                                trackType = "track " + findTrackType(tags);
                            }
                            if (trackType.equals("cycleway") && wayTags.contains("cycleway=")) {
                                break;
                            }
                            final double aStat = (null == routeStats.wayStats.get(trackType)) ? 0.0 : (Double) routeStats.wayStats.get(trackType);
                            routeStats.wayStats.put(trackType, aStat + msg.optDouble(3, 0.0));
                            break;
                        }
                        // Keys that only contain surface or smoothness, such as
                        // cycleway:surface=asphalt, add to the same totals as the plain keys.
                        default: {
                            if (tag[0].contains("surface")) {
                                final double aStat = (null == routeStats.surfaceStats.get(tag[1])) ? 0.0 : (Double) routeStats.surfaceStats.get(tag[1]);
                                routeStats.surfaceStats.put(tag[1], aStat + msg.optDouble(3, 0.0));
                                break;
                            }
                            if (tag[0].contains("smoothness")) {
                                final double aStat = (null == routeStats.smoothnessStats.get(tag[1])) ? 0.0 : (Double) routeStats.smoothnessStats.get(tag[1]);
                                routeStats.smoothnessStats.put(tag[1], aStat + msg.optDouble(3, 0.0));
                            }
                            break;
                        }
                    }
                }
            }
            // Counters filled by buildWayDescription are copied into nodeStats only when nonzero;
            // they are put rather than added, so they replace any earlier values under the same
            // names.
            if (routeStats.fixedBridges > 0) {
                routeStats.nodeStats.put("bridge fixed", (double) routeStats.fixedBridges);
            }
            if (routeStats.openedBridges > 0) {
                routeStats.nodeStats.put("bridge opened", (double) routeStats.openedBridges);
            }
            if (routeStats.locks > 0) {
                routeStats.nodeStats.put("lock", (double) routeStats.locks);
            }
            if (routeStats.cables > 0) {
                routeStats.nodeStats.put("cable", (double) routeStats.cables);
            }
            if (routeStats.fords > 0) {
                routeStats.nodeStats.put("ford", (double) routeStats.fords);
            }
            if (routeStats.tollRoads > 0) {
                routeStats.nodeStats.put("toll road", (double) routeStats.tollRoads);
            }
            if (routeStats.portages > 0) {
                routeStats.nodeStats.put("portage", (double) routeStats.portages);
            }
            if (routeStats.weirs > 0) {
                routeStats.nodeStats.put("weir", (double) routeStats.weirs);
            }
            if (routeStats.steps > 0) {
                routeStats.nodeStats.put("steps", (double) routeStats.steps);
            }
            if (routeStats.ferries > 0) {
                routeStats.nodeStats.put("ferry", (double) routeStats.ferries);
            }
            if (routeStats.barriers > 0) {
                routeStats.nodeStats.put("barrier", (double) routeStats.barriers);
            }
            if (routeStats.gates > 0) {
                routeStats.nodeStats.put("gate", (double) routeStats.gates);
            }
            if (routeStats.railwayCrossings > 0) {
                routeStats.nodeStats.put("railwaycrossing", (double) routeStats.railwayCrossings);
            }
            // 9999.0 counts as no bridge height seen; any other minimum is reported under "bridge
            // min.".
            if (routeStats.minBridgeHeight != 9999.0) {
                routeStats.nodeStats.put("bridge min.", routeStats.minBridgeHeight);
            }
        }
        catch (Throwable throwable) {
            // Any Throwable, including a JSONException from a malformed row, is rethrown unchanged
            // through sneakyThrow even though the method declares no checked exception.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Turns each voice hint row into a RouteOverlay stored in ses.attributes under its point index
     * and placed at that point's coordinates in ses.history. Fields 1 and 2 go to
     * FileUtils.voiceHintText for the label, field 3 goes into endLat, field 4 into scale, and
     * field 5 is the description that is split into the tag text.
     */
    public static void parseVoiceHints(final SessionState ses, final JSONArray voiceHints) {
        try {
            for (int i = 0; i < voiceHints.length(); ++i) {
                final JSONArray hints = voiceHints.getJSONArray(i);
                final int nPoiIndex = hints.getInt(0);
                final int line_number_orig = hints.getInt(1);
                final int line_number_dest = hints.getInt(2);
                final int code = hints.getInt(3);
                final int descriptionLength = hints.getInt(4);
                String description = hints.getString(5);
                final RouteOverlay v = new RouteOverlay();
                v.label = FileUtils.voiceHintText(line_number_orig, line_number_dest);
                v.flags = nPoiIndex;
                v.endLat = code;
                v.scale = descriptionLength;
                // Text after the last ", " becomes a ";"-prefixed suffix; then everything up to
                // and including the first "(" is dropped, and each later parenthesised part
                // becomes a ";"-prefixed alias. Example: "x(A)(B), left" gives the tag ";B;left".
                int intIndex = description.lastIndexOf(", ");
                String aliases = "";
                String whereComma = "";
                if (intIndex > 0) {
                    whereComma = ";" + description.substring(intIndex + 2);
                    description = description.substring(0, intIndex);
                }
                intIndex = description.indexOf("(");
                if (intIndex > -1) {
                    description = description.substring(intIndex + 1);
                }
                intIndex = description.indexOf(")");
                while ((intIndex = description.indexOf("(")) > -1) {
                    final String alias = description.substring(intIndex + 1);
                    final int b = alias.indexOf(")");
                    aliases = aliases + ";" + alias.substring(0, b);
                    description = alias.substring(b + 1);
                }
                v.tag = aliases + whereComma;
                final ArrayList history = ses.history;
                // A hint index outside history makes history.get throw, and sneakyThrow passes
                // that exception on to the caller.
                v.startLat = ((TrackPoint) history.get(nPoiIndex)).latitude;
                v.startLon = ((TrackPoint) history.get(nPoiIndex)).longitude;
                ses.attributes.put(nPoiIndex, v);
            }
        }
        catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Routes trkpts through requestRemoteRoute and replaces them with the routed points, doing
     * nothing for fewer than two points. Each turn hint whose index lies within the routed history
     * is written into that point's label as label;code;scale followed by the tag text, and its
     * code also goes into duration. Example: label "left", code 2, scale 0 and an empty tag give
     * "left;2;0".
     */
    public static void routeAndUpdate(final TrackStatistics track, final List trkpts, final RouteConfig config, final IBRouterService brouter) {
        if (trkpts.size() < 2) {
            return;
        }
        final ArrayList normalEP = new ArrayList();
        final ArrayList floatEP = new ArrayList();
        final RouteStats routeStats = new RouteStats();
        final long t0 = System.currentTimeMillis();
        final SessionState ses = requestRemoteRoute(trkpts, config, routeStats, brouter);
        for (final Map.Entry e : (Set<Map.Entry>) ses.attributes.entrySet()) {
            final int idx = (Integer) e.getKey();
            if (idx < ses.history.size()) {
                final TrackPoint tp = (TrackPoint) ses.history.get(idx);
                if (tp == null) {
                    continue;
                }
                final RouteOverlay v = (RouteOverlay) e.getValue();
                tp.label = v.label;
                tp.duration = v.endLat;
                final StringBuilder n = new StringBuilder();
                n.append(tp.label);
                n.append(";");
                n.append((int) v.endLat);
                final StringBuilder n2 = new StringBuilder();
                n2.append(n.toString());
                n2.append(";");
                n2.append((int) v.scale);
                final StringBuilder n3 = new StringBuilder();
                n3.append(n2.toString());
                n3.append(v.tag);
                tp.label = n3.toString();
            }
        }
        // The session summary becomes track.hashSource when a track is given.
        String hashSource = "" + ses.summary;
        if (track != null && hashSource != null && hashSource.length() > 0) {
            track.hashSource = hashSource;
        }
        // The caller's list always ends up holding the session history, which is empty when no
        // route came back.
        trkpts.clear();
        trkpts.addAll(ses.history);
    }

    /**
     * Writes modes/timeoutdata.txt under the router directory: profileName, then bConfig.d when it
     * is non-null, then the via list and the no-go list, each as a count line followed by one line
     * per entry. Errors while writing are printed and the file is still closed; an error from
     * close is rethrown through sneakyThrow.
     */
    public static void writeTimeoutData(final m_2 bConfig) {
        try {
            final String fileDir = AppPaths.brouterDir + "modes/timeoutdata.txt";
            BufferedWriter writer = null;
            try {
                (writer = new BufferedWriter(new FileWriter(fileDir))).write(BRouterHelper.profileName);
                writer.write("\n");
                if (bConfig.d != null) {
                    writer.write(bConfig.d);
                    writer.write("\n");
                }
                // viaList must already hold the current waypoints; processRouting sets it before
                // calling this method.
                writeList(writer, BRouterHelper.viaList);
                writeList(writer, BRouterHelper.nogoList);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }
        catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Writes the list size on one line, then each entry's toString on its own line; every entry
     * must be a d_2, or the cast in the loop throws ClassCastException.
     */
    public static void writeList(final BufferedWriter writer, final List list) throws IOException {
        writer.write(list.size() + "\n");
        for (final btools.router.d_2 d : (List<btools.router.d_2>) list) {
            writer.write(d.toString());
            writer.write("\n");
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged; the
        // declared RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
