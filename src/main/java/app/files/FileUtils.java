/*
 * Gathers the app's static helpers around a few pieces of shared state. Settings go through the
 * default SharedPreferences: many alias methods delegate to one reader or writer per key, put
 * chooses the typed setter by the value's runtime type, and number parses settings kept as text.
 * File and document copies funnel into copyStream, which closes both streams, and getDocumentFile
 * caches resolved documents in a static map. Geodesy works on a sphere of radius 6371000 m.
 * createWaypointDialog fills static fields with its host, waypoint and views, so each new dialog
 * replaces the state of the previous one.
 */
package app.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import android.support.v4.media.session.AppDatabase;
import app.coroutines.context.CoroutineContext;
import app.coroutines.context.Element;
import app.coroutines.context.EmptyCoroutineContext;
import app.coroutines.context.Key;
import app.engine.BRouterHelper;
import app.functions.Operation;
import app.handlers.TaskHandler;
import app.log.BitmapCache;
import app.log.BoundingBox;
import app.log.ElevationPoint;
import app.overlay.RouteConfig;
import app.paths.AppPaths;
import app.track.RouteCalculator;
import app.track.TrackPoint;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.ui2.DescriptionEditListener;
import app.ui2.GalleryAdapter;
import app.ui2.PositionDialogClickListener;
import app.ui2.SaveDialogClickListener;
import app.ui2.SearchClickListener;
import app.util.ResultHolder;
import common.MapEngine;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.overlay.plugin.grib.PluginWindData;
import de.dortetia.aftrack.prefs.GPSPrefs;

/**
 * Static helpers of the app: stored settings (default SharedPreferences), files and documents of
 * the storage access framework, geodesy and tile maths, route instruction labels, the waypoint
 * edit dialog and Kotlin-style null checks. Angles are in degrees unless a name says otherwise;
 * distances in metres; a returned PointF holds longitude in x and latitude in y.
 */
public class FileUtils {

    /** Marks a grid value that the grib data does not have. */
    public static final float NO_VALUE = 9.9999E24f;

    /** Wind colours by Beaufort force 0 to 13. */
    public static final int[] windColors = {-6291256, -6487861, -14795521, -16736001, -16725816, -16723316,
            -16720896, -6232526, -1645006, -1659091, -1015256, -377796, -65536, -65536};

    // --- state of the waypoint edit dialog built by createWaypointDialog ---
    /** Activity hosting the open waypoint dialog; it must be able to show dialogs. */
    public static Context context;
    /**
     * Set together with context, hostActivity, editWaypoint and selectedWaypoint by each
     * createWaypointDialog call, all to the same host and waypoint; a later dialog overwrites
     * them.
     */
    public static Activity activity;
    public static Object hostActivity;
    public static Waypoint editWaypoint;
    public static Waypoint selectedWaypoint;
    /**
     * Filled by createWaypointDialog. addressView is the same object as positionView,
     * descriptionField the same as descriptionView, and resultText the same as addressInput, so
     * either name reaches the one view.
     */
    public static EditText nameView;
    public static TextView positionView;
    public static TextView addressView;
    public static TextView descriptionView;
    public static TextView descriptionField;
    public static EditText addressInput;
    public static TextView resultText;
    public static TaskHandler geoHandler;

    // --- drawing state shared by the route hint rows ---
    public static Canvas canvas;
    public static Paint outlinePaint;
    public static Paint strokePaint;
    public static Paint circlePaint;
    public static Paint arrowPaint;
    public static Path arrowPath;

    // --- OSRM routing state ---
    public static boolean routing;
    public static boolean routeFailed;
    public static AppDatabase osrmDb;

    /** Documents already resolved by getDocumentFile, keyed by their uri. */
    public static HashMap<String, DocumentFile> cache;

    /** Symbol of the route hint last tapped on the map. */
    public static int selectedSymbol;

    // ---------------------------------------------------------------- settings

    private static SharedPreferences prefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    /**
     * Chooses the editor setter by the runtime type of value. Boolean, Integer, Long and Float get
     * their typed setters, null is stored through putString, and anything else as its toString
     * text. The getter used later must match that type, since SharedPreferences throws
     * ClassCastException when, for example, a key written as a Long is read with getInt.
     */
    private static void put(Context c, String key, Object value) {
        SharedPreferences.Editor e = prefs(c).edit();
        if (value == null) e.putString(key, null);
        else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else if (value instanceof Float) e.putFloat(key, (Float) value);
        else e.putString(key, value.toString());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after put already sees the new value.
        e.apply();
    }

    /** Reads a number stored as text (list and text preferences). */
    private static double number(Context c, String key, double def) {
        try {
            String s = prefs(c).getString(key, null);
            // For settings kept as text, a missing or blank value gives def. Surrounding spaces
            // are trimmed and a decimal comma becomes a point, so " 1,5" gives 1.5. Unparsable
            // text, or a key stored with a non-string type, also gives def.
            return s == null || s.trim().length() == 0 ? def : Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException | ClassCastException e) {
            return def;
        }
    }

    public static String getString(Context c, String key, String def) {
        return prefs(c).getString(key, def);
    }

    public static int getInt(Context c, String key, int def) {
        // Reads an int-typed entry. A key that holds text, as the list settings parsed by number
        // do, makes getInt throw ClassCastException instead of returning def.
        return prefs(c).getInt(key, def);
    }

    public static int getIntPreference(Context c, String key, int def) {
        return getInt(c, key, def);
    }

    public static boolean getBoolean(Context c, String key, boolean def) {
        return prefs(c).getBoolean(key, def);
    }

    public static void putString(Context c, String key, String value) {
        put(c, key, value);
    }

    /**
     * All these string setters end in put, where a String value goes through putString and null is
     * stored as a null string.
     */
    public static void putPreference(Context c, String key, String value) { put(c, key, value); }
    public static void putStringPref(Context c, String key, String value) { put(c, key, value); }
    public static void savePreference(Context c, String key, String value) { put(c, key, value); }
    public static void saveStringPreference(Context c, String key, String value) { put(c, key, value); }
    public static void saveString(Context c, String key, String value) { put(c, key, value); }
    public static void setPreference(Context c, String key, String value) { put(c, key, value); }
    public static void setPref(Context c, String key, String value) { put(c, key, value); }
    /**
     * The primitive is boxed on the way into put, so putBoolean stores a Boolean, and saveInt and
     * setIntPref store an Integer.
     */
    public static void putBoolean(Context c, String key, boolean value) { put(c, key, value); }
    public static void saveInt(Context c, String key, int value) { put(c, key, value); }
    public static void setIntPref(Context c, String key, int value) { put(c, key, value); }

    // boat
    public static float getBoatLength(Context c) { return prefs(c).getFloat("boat_length", 10f); }
    /**
     * Boat dimensions are read with getFloat, so their keys must hold Float values; a default
     * applies only while a key is absent.
     */
    public static float getBoatWidth(Context c) { return prefs(c).getFloat("boat_width", 3f); }
    public static float getBoatHeight(Context c) { return prefs(c).getFloat("boat_height", 2.5f); }
    public static float getBoatDraft(Context c) { return prefs(c).getFloat("boat_draft", 1.5f); }
    public static float getBoatLiters(Context c) { return prefs(c).getFloat("boat_engineliter", 5f); }
    /**
     * getLiterPerHour returns the stored engine litres value unchanged; no rate is computed.
     */
    public static float getLiterPerHour(Context c) { return getBoatLiters(c); }
    /** Best boat speed in knots. */
    public static float getSpeed(Context c) { return prefs(c).getFloat("boatbestspeed", 6f); }
    public static float getBoatSpeed(Context c) { return getSpeed(c); }
    public static float getDefaultSpeed(Context c) { return getSpeed(c); }
    public static float getCustomSpeed(Context c) { return getSpeed(c); }
    /**
     * convertSpeed and getDirectRouteSpeed widen the stored best speed to double without any unit
     * conversion.
     */
    public static double convertSpeed(Context c) { return getSpeed(c); }
    public static double getDirectRouteSpeed(Context c) { return getSpeed(c); }
    /** Detour factor of a direct route, e.g. 1.2 for 20 % more than the straight line. */
    public static float getDirectRouteFactor(Context c) { return (float) number(c, "directroutefactor", 1.2); }
    public static String getPolarFileName(Context c) { return prefs(c).getString("polarfile", ""); }
    public static String findPolarFile(Context c) { return getPolarFileName(c); }
    public static CharSequence getPolarPath(Context c) { return getPolarFileName(c); }
    public static CharSequence getPolarData(Context c) { return getPolarFileName(c); }
    /**
     * Text settings such as polarprecision and directroutefactor go through number, so "1,3" reads
     * as 1.3, and the cast here truncates "5.9" to 5.
     */
    public static int getPolarPrecision(Context c) { return (int) number(c, "polarprecision", 5); }
    public static boolean isRouteCalcEnabled(Context c) { return prefs(c).getBoolean("usepolardata", false); }
    public static boolean useSailingGoto(Context c) { return isRouteCalcEnabled(c); }
    public static boolean isWindAdjustEnabled(Context c) { return prefs(c).getBoolean("genpolardata", false); }
    public static boolean isWindRouting(Context c) { return prefs(c).getBoolean("windrouting", false); }
    public static boolean readBoolSetting(Context c) { return isWindRouting(c); }
    public static boolean hasWindData(Context c) { return prefs(c).getBoolean("windvisible", false); }
    /**
     * setWindMode and saveMapType both write the same windtype key as an Integer.
     */
    public static void setWindMode(Context c, int type) { put(c, "windtype", type); }
    public static void saveMapType(Context c, int type) { put(c, "windtype", type); }

    /** Loads the polar table named in the settings, when there is one. */
    public static void loadPolarSettings(Context c) {
        String name = findPolarFile(c);
        // Returns without work when no file name is stored or RouteCalculator has no polar table
        // object.
        if (name == null || name.length() == 0 || RouteCalculator.polarTable == null) return;
        try {
            // The path is AppPaths.polarDir followed directly by the name, with no separator
            // inserted. computeOptimums runs only after load returned normally, and an exception
            // from either is printed and dropped.
            RouteCalculator.polarTable.load(AppPaths.polarDir + name);
            RouteCalculator.polarTable.computeOptimums();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Routing speed in km/h for the chosen routing type (2 foot, 3 bike, 4 car, 5 boat). */
    public static float getCalculateSpeed(Context c) {
        // The type is read as an int; 3, 4 and 5 pick the bike, car and boat speeds. Every other
        // value, unknown ones included, takes the foot speed with default 3.0. Type 5 returns the
        // stored boat speed as it is, without conversion.
        switch (getInt(c, "routing_spinner_type", 2)) {
            case 3: return (float) number(c, "calculatespeed_bike", 9.0);
            case 4: return (float) number(c, "calculatespeed_car", 53.0);
            case 5: return getCustomSpeed(c);
            default: return (float) number(c, "calculatespeed_foot", 3.0);
        }
    }

    /**
     * readMapScale and getAverageSpeed return the same value as getCalculateSpeed.
     */
    public static float readMapScale(Context c) { return getCalculateSpeed(c); }
    public static float getAverageSpeed(Context c) { return getCalculateSpeed(c); }
    /**
     * routeproximity is a text setting truncated to int with default 50; readOffRouteMeters
     * returns the same value.
     */
    public static int getRouteProximity(Context c) { return (int) number(c, "routeproximity", 50); }
    public static int readOffRouteMeters(Context c) { return getRouteProximity(c); }
    public static String readStringSetting(Context c, String key, String def) { return getString(c, key, def); }
    /**
     * The AIS limits are text settings parsed as double and narrowed to float, both defaulting to
     * 0.5.
     */
    public static float getCpaLimit(Context c) { return (float) number(c, "aiscpalimit", 0.5); }
    public static float getLowThresholdSetting(Context c) { return (float) number(c, "aislowspeed", 0.5); }

    // depths of the chart display, metres
    public static double readShallowDepth(Context c) { return number(c, "shallowdepth", 2.0); }
    /**
     * Depth thresholds are text settings; blank or unparsable text falls back to 2, 5 or 10
     * metres.
     */
    public static double readSafetyDepth(Context c) { return number(c, "safetydepth", 5.0); }
    public static double readDeepDepth(Context c) { return number(c, "deepdepth", 10.0); }

    // speed units: 0 kn, 1 mph, 2 km/h, 3 m/s, 4 min/km, 5 min/mi
    private static int speedUnit(Context c, String key) {
        // A missing key reads as "km/h". The stored text is compared with the table ignoring case,
        // so "MPH" gives 1, and text matching none of the units also gives 2.
        String s = prefs(c).getString(key, "km/h");
        String[] units = {"kn", "mph", "km/h", "m/s", "minkm", "minmi"};
        for (int i = 0; i < units.length; i++) if (units[i].equalsIgnoreCase(s)) return i;
        return 2;
    }

    /**
     * Two keys share the same unit table: speedlimitformat here, and calculatespeedformat for
     * getSpeedFormat.
     */
    public static int getSpeedUnit(Context c) { return speedUnit(c, "speedlimitformat"); }
    public static int getSpeedFormatIndex(Context c) { return getSpeedUnit(c); }
    public static int getSpeedFormat(Context c) { return speedUnit(c, "calculatespeedformat"); }

    /** Loads the unit settings the map panels label their fields with. */
    public static void loadPreferences(Context c) {
        // Copies the current distance and area formats into static fields of MapFragmentBase; a
        // later change of those settings shows there only after this runs again.
        MapFragmentBase.distanceUnit = GPSPrefs.getDistFormat(c);
        MapFragmentBase.areaUnit = GPSPrefs.getAreaFormat(c);
    }

    public static void loadPrefs(Context c) { loadPreferences(c); }
    public static void readPreferences(Context c) { loadPreferences(c); }
    public static void loadSettings(Context c) { loadPreferences(c); }
    public static void initPreferences(Context c) { loadPreferences(c); }
    public static void initUnitPrefs(Context c) { loadPreferences(c); }
    public static void ensurePrefs(Context c) { loadPreferences(c); }
    /**
     * The overload with a context loads the unit settings, while initialize() without arguments
     * prepares the directories; the two do different work.
     */
    public static void initialize(Context c) { loadPreferences(c); }

    /** Makes sure the app's directories exist. */
    public static void initialize() { AppPaths.prepareDirectories(); }
    public static void initDirectories(Context c) { AppPaths.prepareDirectories(); }

    // zoom
    /** Zoom level the map was last shown at. */
    public static int getZoom(Context c) { return prefs(c).getInt("zoomlevel", 10); }
    /**
     * getZoomSetting and the aliases below return zoomlevel, an int defaulting to 10;
     * getStartZoom, getMinZoom and getHideZoom read other keys.
     */
    public static int getZoomSetting(Context c) { return getZoom(c); }
    public static int getPrefInt(Context c) { return getZoom(c); }
    public static int getIntPref(Context c) { return getZoom(c); }
    public static int getMapZoom(Context c) { return getZoom(c); }
    public static int getZoomLevel(Context c) { return getZoom(c); }
    public static int applyZoomLevel(Context c) { return getZoom(c); }
    public static int getStartZoom(Context c) { return prefs(c).getInt("onlinemapselection", 0); } // the online map set chosen (MapManager.mapZoom)
    public static int defaultZoom(Context c) { return getZoom(c); }
    public static int getTrackZoom(Context c) { return getZoom(c); }
    public static int getMinZoom(Context c) { return prefs(c).getInt("minzoom", 10); }
    public static int getHideZoom(Context c) { return prefs(c).getInt("wpthidezoom", 10); }

    // display
    public static int getTextSize(Context c) { return prefs(c).getInt("textsize", 18); }
    public static int getTextSizePref(Context c) { return getTextSize(c); }
    /**
     * icon_scale is a text setting truncated to int, so "1.5" gives 1; wptlinesize and
     * tracklinesize are handled the same way.
     */
    public static int getIconSize(Context c) { return (int) number(c, "icon_scale", 1); }
    public static int getLineSize(Context c) { return (int) number(c, "wptlinesize", 3); }
    public static int getTrackLineWidth(Context c) { return (int) number(c, "tracklinesize", 5); }
    /**
     * Colours are stored as int ARGB values; track lines default to Color.RED and waypoints to
     * Color.BLACK.
     */
    public static int getTrackColor(Context c) { return prefs(c).getInt("trackcolor2", Color.RED); }
    public static int getWaypointColor(Context c) { return prefs(c).getInt("wptcolor", Color.BLACK); }
    public static boolean isSmallScreen(Context c) {
        // Masks the size bits of screenLayout: undefined, small and normal count as small screens,
        // while large and xlarge do not.
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }
    public static boolean isKeepScreenOn(Context c) { return prefs(c).getBoolean("onroute_keeplight", false); }
    public static boolean isKeepScreenOnEnabled(Context c) { return isKeepScreenOn(c); }
    public static boolean isArrowEnabled(Context c) { return prefs(c).getBoolean("showlineasarrows", false); }
    public static boolean getPrefBool(Context c) { return isArrowEnabled(c); }
    public static boolean getBoolPref(Context c) { return prefs(c).getBoolean("plugindatavisible", true); }
    public static boolean isTargetLineEnabled(Context c) { return prefs(c).getBoolean("showlaylineonwpt", false); }
    public static boolean isLaylineEnabled(Context c) { return isTargetLineEnabled(c); }
    public static boolean isHeadingLineEnabled(Context c) { return prefs(c).getBoolean("showviewdirection", false); }
    public static boolean isShowBearing(Context c) { return prefs(c).getBoolean("showstartbearing_toggle", true); }
    public static boolean isShowTrackPoints(Context c) { return prefs(c).getBoolean("showlineaspoints", false); }
    public static boolean isPointsShown(Context c) { return isShowTrackPoints(c); }
    public static boolean getShowWaypoints(Context c) { return prefs(c).getBoolean("showwptpoints", true); }
    public static boolean getFilterByTrack(Context c) { return prefs(c).getBoolean("wptfilterbytrack", false); }
    /**
     * The crosshair setting is a boolean, turned into mode 1 when set and 0 otherwise.
     */
    public static int getCrosshairMode(Context c) { return prefs(c).getBoolean("showcrosshair", false) ? 1 : 0; }
    /**
     * These setters box the flag and store it through put as a Boolean.
     */
    public static void setShowCrosshair(Context c, boolean on) { put(c, "showcrosshair", on); }
    public static void setShowCompass(Context c, boolean on) { put(c, "bShowCompass", on); }
    public static void setShowScale(Context c, boolean on) { put(c, "showscale", on); }
    public static void setShowGrid(Context c, boolean on) { put(c, "showgrid", on); }
    public static boolean isGridVisible(Context c) { return prefs(c).getBoolean("showgrid", false); }
    public static void setCourseUp(Context c, boolean on) { put(c, "courseup", on); }
    public static void setTargetUp(Context c, boolean on) { put(c, "targetup", on); }
    public static void setFollowing(Context c, boolean on) { put(c, "routecenter", on); }

    // visibility of the map layers
    public static boolean isWaypointVisible(Context c) { return prefs(c).getBoolean("wptvisible", true); }
    public static void setWaypointVisible(Context c, boolean on) { put(c, "wptvisible", on); }
    public static void setWaypointsVisible(Context c, boolean on) { setWaypointVisible(c, on); }
    public static void setShowWaypoints(Context c, boolean on) { setWaypointVisible(c, on); }
    /**
     * Layer visibility defaults to true for waypoints, routes and maps, and to false for points of
     * interest.
     */
    public static boolean isRouteVisible(Context c) { return prefs(c).getBoolean("routevisible", true); }
    public static void setRouteVisible(Context c, boolean on) { put(c, "routevisible", on); }
    public static void setRoutesVisible(Context c, boolean on) { setRouteVisible(c, on); }
    public static void setShowRoutes(Context c, boolean on) { setRouteVisible(c, on); }
    public static void setRouteSingleVisible(Context c, boolean on) { put(c, "routesinglevisible", on); }
    public static void setTrackVisible(Context c, boolean on) { put(c, "trackvisible", on); }
    public static void setTracksVisible(Context c, boolean on) { setTrackVisible(c, on); }
    public static void setShowTracks(Context c, boolean on) { setTrackVisible(c, on); }
    public static void setAreaVisible(Context c, boolean on) { put(c, "areavisible", on); }
    public static void setAreasVisible(Context c, boolean on) { setAreaVisible(c, on); }
    public static void setShowAreas(Context c, boolean on) { setAreaVisible(c, on); }
    public static boolean isMapVisible(Context c) { return prefs(c).getBoolean("mapvisible", true); }
    public static void setMapVisible(Context c, boolean on) { put(c, "mapvisible", on); }
    public static void setShowMaps(Context c, boolean on) { setMapVisible(c, on); }
    public static void setMarkersVisible(Context c, boolean on) { put(c, "markervisible", on); }
    public static boolean isPoiVisible(Context c) { return prefs(c).getBoolean("poivisible", false); }
    public static void setOverlaySelection(Context c, int index) { put(c, "overlaymapselection", index); }
    public static void setOverlayIndex(Context c, int index) { setOverlaySelection(c, index); }

    // dock, view and orientation modes
    public static int getDefaultViewMode(Context c) { return prefs(c).getInt("viewmode", 0); }
    /**
     * setDockMode stores under viewmode, the key getDefaultViewMode reads; getDockMode and
     * getOrientationMode read dockmode instead.
     */
    public static void setDockMode(Context c, int mode) { put(c, "viewmode", mode); }
    public static int getDockMode(Context c) { return prefs(c).getInt("dockmode", 0); }
    public static int getOrientationMode(Context c) { return getDockMode(c); }
    public static int getDockPosition(Context c) { return prefs(c).getInt("dockposition", 0); }
    /**
     * profileview_list is a text setting. getProfileMode parses it to int, while showProfileHints
     * returns the raw text with default "0"; nonedockmode is read both ways just below.
     */
    public static int getProfileMode(Context c) { return (int) number(c, "profileview_list", 0); }
    public static int getProfileChartMode(Context c) { return getProfileMode(c); }
    public static int getProfileIndex(Context c) { return getProfileMode(c); }
    public static String showProfileHints(Context c) { return prefs(c).getString("profileview_list", "0"); }
    public static int getPositionMode(Context c) { return (int) number(c, "nonedockmode", 0); }
    public static String showNoneHints(Context c) { return prefs(c).getString("nonedockmode", "0"); }
    /** Remembers the map panel mode for when the map is shown again. */
    public static void showMessage(Context c, int viewMode) { put(c, "lastviewmode", viewMode); }
    /**
     * -1 means showMessage has not remembered a mode yet.
     */
    public static int getLastViewMode(Context c) { return prefs(c).getInt("lastviewmode", -1); }
    public static void setResultMode(Context c, int mode) { put(c, "trackmode", mode); }
    public static void setRouteMode(Context c, int mode) { put(c, "route_mode", mode); }
    public static void setAreaMode(Context c, int mode) { put(c, "areamode", mode); }
    public static void saveWaypointMode(Context c, int mode) { put(c, "wptmode", mode); }
    public static int getDefaultTab(Context c) { return prefs(c).getInt("wpttabselection", 0); }
    public static int getWptSubTab(Context c) { return getDefaultTab(c); }
    public static int getMapSubTab(Context c) { return prefs(c).getInt("maptabselection", 0); }

    // recording, routing and anchor state
    public static void setRecording(Context c, boolean on) { put(c, "runtrack", on); }
    public static void saveRecordingState(Context c, boolean on) { setRecording(c, on); }
    public static boolean isRecording(Context c) { return prefs(c).getBoolean("runtrack", false); }
    public static boolean isTrackRunning(Context c) { return isRecording(c); }
    public static boolean isTrackingEnabled(Context c) { return isRecording(c); }
    /**
     * The long time is boxed to Long, so the key holds a long value.
     */
    public static void saveRecordingTime(Context c, long time) { put(c, "recordingtime", time); }
    public static boolean isLoggingEnabled(Context c) { return prefs(c).getBoolean("sms_with_log", false); }
    public static void saveRoutingMode(Context c, int mode) { put(c, "runroute", mode); }
    public static void writeRunState(Context c, int mode) { saveRoutingMode(c, mode); }
    /**
     * Any nonzero mode saved by saveRoutingMode counts as a running route; 0 and a missing key do
     * not.
     */
    public static boolean runRouteExists(Context c) { return prefs(c).getInt("runroute", 0) != 0; }
    public static void saveRoutingOption(Context c, int option) { put(c, "routingoption", option); }
    public static boolean isAnchorSet(Context c) { return prefs(c).getBoolean("anchoralarm", false); }
    public static boolean isAnchorEnabled(Context c) { return isAnchorSet(c); }
    public static boolean isMonitoringEnabled(Context c) { return isAnchorSet(c); }
    public static boolean isAnchorFromWaypoint(Context c) { return prefs(c).getBoolean("anchoralarmfromwpt", false); }
    public static boolean isAnchorAlarm(Context c) { return isAnchorFromWaypoint(c); }
    public static boolean isAvailable(Context c) { return isAnchorFromWaypoint(c); }
    public static void setMapPackage(Context c, String pkg) { put(c, "st_mappkg", pkg); }

    /** Data migration step reached: 10 when finished. */
    public static int getDataVersion(Context c) { return (int) number(c, "migration_state", 0); }
    /**
     * freeSpace returns the migration step read just above, a text setting that is 0 when missing
     * or unparsable.
     */
    public static int freeSpace(Context c) { return getDataVersion(c); }

    // last position
    public static void saveLastPosition(Context c, double lat, double lon) {
        // Coordinates are kept as decimal text, so Double.toString keeps every digit of the
        // double, which a float setting would lose; getLastLatitude and getLastLongitude parse
        // them back with number.
        prefs(c).edit().putString("lastlatd", "" + lat).putString("lastlond", "" + lon).apply();
    }
    /**
     * Both read 0 until a position has been saved.
     */
    public static double getLastLatitude(Context c) { return number(c, "lastlatd", 0); }
    public static double getLastLongitude(Context c) { return number(c, "lastlond", 0); }
    public static double getStartLatitude(Context c) { return getLastLatitude(c); }
    public static double getStartLongitude(Context c) { return getLastLongitude(c); }

    // current and last selected items
    public static void setTrackId(Context c, long id) { put(c, "lasttrackid", id); }
    /**
     * Ids and indexes are boxed to Long in put, so these keys must be read with getLong.
     */
    public static void saveTrackId(Context c, long id) { setTrackId(c, id); }
    public static void saveCurrentTrackId(Context c, long id) { setTrackId(c, id); }
    public static void setCurrentTrackId(Context c, long id) { setTrackId(c, id); }
    public static void saveLastTrackId(Context c, long id) { setTrackId(c, id); }
    public static void setTrackIndex(Context c, long index) { put(c, "lasttrackselection", index); }
    public static void saveTrackIndex(Context c, long index) { setTrackIndex(c, index); }
    public static void saveCurrentTrackIndex(Context c, long index) { setTrackIndex(c, index); }
    public static void setCurrentTrackIndex(Context c, long index) { setTrackIndex(c, index); }
    /**
     * The int index widens to long, so lasttrackselection holds a Long here, as with the other
     * setters of that key.
     */
    public static void setCurrentTrack(Context c, int index) { setTrackIndex(c, index); }
    public static void saveSelectedTrack(Context c, long index) { setTrackIndex(c, index); }
    public static void setShownTrackId(Context c, long id) { put(c, "showntrackid", id); }
    public static void saveCurrentTrackName(Context c, String name) { put(c, "lasttrackname", name); }
    public static void setTrackDirectory(Context c, String dir) { put(c, "trackdir", dir); }
    public static void saveLastRouteId(Context c, long id) { put(c, "lastrouteid", id); }
    public static void setRouteId(Context c, long id) { saveLastRouteId(c, id); }
    public static void saveRouteSelection(Context c, long index) { put(c, "lastrouteselection", index); }
    public static void saveLastRouteIndex(Context c, long index) { saveRouteSelection(c, index); }
    public static void setLastRouteId(Context c, long index) { saveRouteSelection(c, index); }
    public static void setAreaId(Context c, long id) { put(c, "lastareaid", id); }
    public static void storeLastAreaId(Context c, long id) { setAreaId(c, id); }
    public static void setAreaIndex(Context c, long index) { put(c, "lastareaselection", index); }
    public static void saveLastArea(Context c, long index) { setAreaIndex(c, index); }
    public static void saveLastWaypointId(Context c, long id) { put(c, "lastwptid", id); }
    public static void storeCurrentWaypoint(Context c, long id) { saveLastWaypointId(c, id); }
    public static void saveWaypointIndex(Context c, long index) { put(c, "lastwpt", index); }
    public static void storeWaypointIndex(Context c, long index) { saveWaypointIndex(c, index); }
    public static void refreshWaypoints(Context c, long index) { saveWaypointIndex(c, index); }
    public static void saveLastGroup(Context c, long index) { put(c, "lastwptgrp", index); }
    public static void saveRunTrack(Context c, long waypointId) { put(c, "runtrackforwpt", waypointId); }
    public static void saveDefaultMapId(Context c, long id) { put(c, "offlinemapid", id); }
    /**
     * A text setting truncated to long; -1 when no world map was chosen.
     */
    public static long getWorldMapId(Context c) { return (long) number(c, "worldmapid", -1); }
    public static void saveSortMode(Context c, int mode) { put(c, "wptsortid", mode); }
    public static boolean loadCurrentGroupOnly(Context c) { return prefs(c).getBoolean("wptcurrentgrouponly", false); }
    public static void saveCurrentGroupOnly(Context c, boolean on) { put(c, "wptcurrentgrouponly", on); }
    public static void saveAllWaypoints(Context c, boolean on) { put(c, "wptshowall", on); }

    /** Ids of the favourite waypoints, stored as a JSON array. */
    public static Collection<Long> loadWaypointIds(Context c) {
        ArrayList<Long> ids = new ArrayList<>();
        try {
            // The favourites are a JSON array of numbers kept as text, empty by default.
            JSONArray array = new JSONArray(prefs(c).getString("wptfavorites", "[]"));
            for (int i = 0; i < array.length(); i++) ids.add(array.getLong(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ids;
    }

    // render theme: "default", "osmarender", a file path, or "<zip>,<index>"
    public static String getLayoutTheme(Context c) { return prefs(c).getString("layouttheme", "default"); }
    /**
     * Every theme alias here reads or writes the one layouttheme key, whose default is "default".
     */
    public static void setLayoutTheme(Context c, String theme) { put(c, "layouttheme", theme); }
    public static String getLayoutPath(Context c) { return getLayoutTheme(c); }
    public static void setLayoutPath(Context c, String theme) { setLayoutTheme(c, theme); }
    public static String getThemeName(Context c) { return getLayoutTheme(c); }
    public static void storeTheme(Context c, String theme) { setLayoutTheme(c, theme); }
    public static void saveLayoutStyle(Context c, String theme) { setLayoutTheme(c, theme); }
    public static String getSavedSelection(Context c) { return getLayoutTheme(c); }
    public static void storeSelection(Context c, String theme) { setLayoutTheme(c, theme); }

    // directories
    public static String getDataDir(Context c) { return AppPaths.dataDir; }
    /**
     * The context is not consulted; these return static paths of AppPaths.
     */
    public static String getDataPath(Context c) { return AppPaths.dataDir; }
    public static String getDefaultDir(Context c) { return AppPaths.dataDir; }
    public static String getStartDirectory(Context c) { return AppPaths.dataDir; }
    public static String getProfileDir(Context c) { return AppPaths.profilesDir; }
    public static String getDocumentsPath(Context c) { return AppPaths.exportDir; }
    public static String getLogPath(Context c) { return AppPaths.useExternalStorage ? AppPaths.externalLogDir : AppPaths.internalLogDir; }
    /**
     * importdir falls back to AppPaths.dataDir until a directory has been saved.
     */
    public static String getImportDirectory(Context c) { return prefs(c).getString("importdir", AppPaths.dataDir); }
    public static void saveImportDirectory(Context c, String dir) { put(c, "importdir", dir); }
    public static String getStoragePath(Context c) { return getImportDirectory(c); }
    public static String resolvePath(Context c) { return getImportDirectory(c); }
    public static String getStartPath(Context c) { return prefs(c).getString("mapimportdir", AppPaths.mapDir); }
    public static void setStartPath(Context c, String dir) { put(c, "mapimportdir", dir); }
    public static void saveMapDirectory(Context c, String dir) { setStartPath(c, dir); }

    /** Creates the directory and its parents. */
    public static void prepareDirectory(Context c, String path) {
        // The result of mkdirs is ignored, so an existing directory and a failed creation look the
        // same to the caller.
        new File(path).mkdirs();
    }

    /** External files directory number index (0 is the primary storage), or null. */
    public static File getStorageDir(Context c, int index) {
        File[] dirs = ContextCompat.getExternalFilesDirs(c, null);
        // An index at or beyond the number of volumes gives null; entries of the array may also be
        // null for a volume that is not available.
        return index < dirs.length ? dirs[index] : null;
    }

    // ---------------------------------------------------------------- files and documents

    public static void closeQuietly(Closeable closeable) {
        // Null is skipped and a failing close is silently ignored.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private static long copyStream(InputStream in, OutputStream out) throws IOException {
        // copyStream owns both streams: they are closed in finally whether the copy succeeds or
        // throws, so callers pass freshly opened streams and must not use them afterwards.
        try {
            byte[] buffer = new byte[8192];
            long total = 0;
            // Copies in 8 KiB blocks until read reports the end of the stream; total counts the
            // bytes written.
            for (int n; (n = in.read(buffer)) > 0; total += n) out.write(buffer, 0, n);
            // Flushes before the finally block closes the streams.
            out.flush();
            return total;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        // FileOutputStream truncates an existing target, so the copy replaces it.
        copyStream(new FileInputStream(source), new FileOutputStream(target));
    }

    /** Copies a directory tree into target. */
    public static void copyFolder(File source, File target) throws IOException {
        // Recurses through the tree, creating each target directory before its children. A
        // directory whose list fails yields an empty copy, and files already in target are
        // overwritten.
        if (source.isDirectory()) {
            target.mkdirs();
            String[] names = source.list();
            if (names != null) for (String name : names) copyFolder(new File(source, name), new File(target, name));
        } else {
            copyFile(source, target);
        }
    }

    /** Copies a file into the document or file that target names. */
    public static void copy(Context c, File source, Uri target) {
        try {
            // Errors are printed, not thrown, so the caller cannot tell whether the copy happened.
            copyStream(new FileInputStream(source), c.getContentResolver().openOutputStream(target));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Copies a bundled asset file (its name) to target, e.g. a default routing profile. */
    public static void copyDefaultFile(Context c, File target) {
        // The asset is looked up by the target's file name; on failure the partly written target
        // is deleted.
        target.getParentFile().mkdirs();
        try {
            copyStream(c.getAssets().open(target.getName()), new FileOutputStream(target));
        } catch (IOException e) {
            e.printStackTrace();
            target.delete();
        }
    }

    public static boolean copyDocument(Context c, DocumentFile source, File target) {
        // A missing or unreadable source returns false before anything is opened.
        if (source == null || !source.canRead()) return false;
        try {
            copyStream(c.getContentResolver().openInputStream(source.getUri()), new FileOutputStream(target));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyDocumentFile(Context c, DocumentFile source, File target) {
        return copyDocument(c, source, target);
    }

    /** Copies the document into a directory, given as a path, a file uri or a document tree. */
    public static boolean copyDocument(DocumentFile source, Context c, Uri directory) {
        if (source == null || source.getName() == null) return false;
        // For a content uri the directory is resolved through getDocumentFile, and a document of
        // the same name is deleted first, so the new file, created with the generic binary MIME
        // type, takes its place.
        if ("content".equals(directory.getScheme())) {
            DocumentFile dir = getDocumentFile(c, directory);
            if (dir == null) return false;
            DocumentFile old = dir.findFile(source.getName());
            if (old != null) old.delete();
            DocumentFile target = dir.createFile("application/octet-stream", source.getName());
            if (target == null) return false;
            try {
                copyStream(c.getContentResolver().openInputStream(source.getUri()),
                        c.getContentResolver().openOutputStream(target.getUri()));
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        // Any other uri is taken as a file system directory, created if needed, and the copy goes
        // to a file of the source's name inside it.
        File dir = new File(directory.getPath());
        dir.mkdirs();
        return copyDocument(c, source, new File(dir, source.getName()));
    }

    public static boolean copyFileFromTree(DocumentFile source, Context c, Uri directory) {
        return copyDocument(source, c, directory);
    }

    public static boolean moveDocument(DocumentFile source, Context c, Uri directory) {
        // Because of the &&, the source is deleted only after the copy reported success.
        return copyDocument(source, c, directory) && source.delete();
    }

    /** Copies the document to the temporary directory; the holder's value is the copy's path. */
    public static ResultHolder copyToTempFile(Uri uri, String extension) {
        // Null when the copy failed; otherwise the holder carries the absolute path of the
        // temporary copy.
        File temp = tempCopy(uri, extension);
        if (temp == null) return null;
        ResultHolder holder = new ResultHolder();
        holder.value = temp.getAbsolutePath();
        return holder;
    }

    /** Like copyToTempFile, giving the copy's path and extension. */
    public static MapEngine resolveImportFile(Uri uri, String extension) {
        File temp = tempCopy(uri, extension);
        if (temp == null) return null;
        MapEngine result = new MapEngine();
        result.path = temp.getAbsolutePath();
        result.extension = extension;
        return result;
    }

    private static File tempCopy(Uri uri, String extension) {
        File dir = new File(AppPaths.tempDir);
        dir.mkdirs();
        try {
            // createTempFile picks a fresh name starting with "import" and ending in the extension
            // with a dot, e.g. ".gpx" for "gpx"; these copies are not deleted here.
            File temp = File.createTempFile("import", "." + extension, dir);
            copyStream(AFTrack.getAppContext().getContentResolver().openInputStream(uri), new FileOutputStream(temp));
            return temp;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void writeText(File file, String text) throws IOException {
        // The file is truncated and the text written as UTF-8; the writer is closed even when
        // write fails.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    /**
     * writeFile only prints an IOException, so the caller gets no failure signal.
     */
    public static void writeFile(File file, String text) {
        try {
            writeText(file, text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeText(Context c, Uri uri, String text) throws IOException {
        // Mode "wt" truncates the document, so a shorter text leaves no tail of the previous
        // content.
        Writer writer = new OutputStreamWriter(c.getContentResolver().openOutputStream(uri, "wt"), "UTF-8");
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    public static String readString(Context c, Uri uri) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(c.getContentResolver().openInputStream(uri), "UTF-8"));
        try {
            StringBuilder sb = new StringBuilder();
            // readLine strips each line ending and '\n' is appended, so "\r\n" endings become
            // '\n', and the result ends with a newline unless the document is empty.
            for (String line; (line = reader.readLine()) != null; ) sb.append(line).append('\n');
            return sb.toString();
        } finally {
            reader.close();
        }
    }

    /** Copies a routing profile document to the profile working copy and gives its path. */
    public static String toFilePath(Context c, Uri uri) throws IOException {
        // Every call overwrites the single file at AppPaths.profileCopy; the document's own name
        // is not kept.
        File target = new File(AppPaths.profileCopy);
        target.getParentFile().mkdirs();
        copyStream(c.getContentResolver().openInputStream(uri), new FileOutputStream(target));
        return target.getAbsolutePath();
    }

    /** Resolves a file, a single document or a document tree. */
    public static DocumentFile getDocumentFile(Context c, Uri uri) {
        if (uri == null) return null;
        String key = uri.toString();
        // The cache is created on first use and keyed by the uri's string form. Nothing here
        // removes entries, so a document stays cached for the life of the process.
        if (cache == null) cache = new HashMap<>();
        DocumentFile file = cache.get(key);
        if (file != null) return file;
        if ("content".equals(uri.getScheme())) {
            // Tree uris become tree documents, other content uris single documents, and any other
            // scheme with a path a plain file; a null result is not cached.
            file = DocumentsContract.isTreeUri(uri) ? DocumentFile.fromTreeUri(c, uri) : DocumentFile.fromSingleUri(c, uri);
        } else if (uri.getPath() != null) {
            file = DocumentFile.fromFile(new File(uri.getPath()));
        }
        if (file != null) cache.put(key, file);
        return file;
    }

    public static DocumentFile getDocumentDir(Context c, Uri uri) { return getDocumentFile(c, uri); }
    public static DocumentFile getDocumentDirectory(Context c, Uri uri) { return getDocumentFile(c, uri); }
    public static DocumentFile fromUri(Context c, Uri uri) { return getDocumentFile(c, uri); }
    public static DocumentFile resolveDocument(Context c, Uri uri) { return getDocumentFile(c, uri); }
    public static DocumentFile toDocumentFile(Context c, Uri uri) { return getDocumentFile(c, uri); }

    public static boolean isThemeDirectoryValid(DocumentFile dir) {
        // Null, missing, non-directory and unreadable documents all fail.
        return dir != null && dir.exists() && dir.isDirectory() && dir.canRead();
    }

    /** Names of the documents in a tree, mapped to their uris. */
    public static Map<String, Uri> listDocumentUris(Context c, String treeUri) {
        Map<String, Uri> map = new HashMap<>();
        DocumentFile dir = DocumentFile.fromTreeUri(c, Uri.parse(treeUri));
        // Documents without a name are skipped; when two share a name, the one listed later wins.
        if (dir != null) for (DocumentFile f : dir.listFiles()) if (f.getName() != null) map.put(f.getName(), f.getUri());
        return map;
    }

    public static void persistUriPermission(Context c, Uri uri) {
        // Only content uris carry grants, so other uris are ignored; a SecurityException when the
        // grant cannot be persisted is printed.
        if (!"content".equals(uri.getScheme())) return;
        try {
            c.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public static boolean isDocumentUri(Uri uri) {
        String path = uri.getPath();
        // Checks only the scheme and the path prefix, not the authority.
        return "content".equals(uri.getScheme()) && path != null && (path.startsWith("/document/") || path.startsWith("/tree/"));
    }

    /** The file system path of a file uri or of a document on a storage volume, or null. */
    public static String getPath(Context c, Uri uri) {
        if (uri == null) return null;
        // Non-content uris give their path as is; content uris from any provider other than
        // external storage give null.
        if (!"content".equals(uri.getScheme())) return uri.getPath();
        if (!"com.android.externalstorage.documents".equals(uri.getAuthority())) return null;
        // The document id has the form volume:relative path. "primary:Maps" maps to the external
        // storage root plus "/Maps", any other volume such as "1234-ABCD:Maps" to
        // "/storage/1234-ABCD/Maps", and an empty relative part to the root itself.
        String id = DocumentsContract.isDocumentUri(c, uri) ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
        int colon = id.indexOf(':');
        if (colon < 0) return null;
        String volume = id.substring(0, colon);
        String rest = id.substring(colon + 1);
        String root = "primary".equalsIgnoreCase(volume) ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + volume;
        return rest.length() == 0 ? root : root + "/" + rest;
    }

    public static String getRealPath(Context c, Uri uri) {
        String path = getPath(c, uri);
        // Falls back to the uri's text when no file path can be derived.
        return path != null ? path : uri.toString();
    }

    public static String getFilePath(Context c, Uri uri) { return getPath(c, uri); }
    public static String getPathFromUri(Context c, Uri uri) { return getPath(c, uri); }
    public static String getInternalPath(Context c, Uri uri) { return getPath(c, uri); }
    /**
     * Uses the application context, so callers need not pass one.
     */
    public static boolean hasFilePath(Uri uri) { return getPath(AFTrack.getAppContext(), uri) != null; }

    /** True when the uri names a file inside the app's data directory. */
    public static boolean isInternalUri(Uri uri) {
        String path = getPath(AFTrack.getAppContext(), uri);
        // A plain string prefix test against AppPaths.dataDir.
        return path != null && path.startsWith(AppPaths.dataDir);
    }

    /** Binds the map plugin services again, then runs done when given. */
    public static void reloadPlugins(Context c, Runnable done) {
        // Acts only when c is an instance of the activity class it is cast to, and only posts the
        // binding to the UI thread; called from another thread, done may run before bindMapPlugins
        // has happened.
        if (c instanceof AFTrack) ((AFTrack) c).runOnUiThread(((AFTrack) c)::bindMapPlugins);
        if (done != null) done.run();
    }

    // ---------------------------------------------------------------- geodesy

    private static final double EARTH_RADIUS = 6371000.0;

    /**
     * sin, cos, sinDeg and cosDeg take degrees; sine and cosine take radians; all return float.
     */
    public static float sin(double degrees) { return (float) Math.sin(Math.toRadians(degrees)); }
    public static float cos(double degrees) { return (float) Math.cos(Math.toRadians(degrees)); }
    public static float sinDeg(double degrees) { return sin(degrees); }
    public static float cosDeg(double degrees) { return cos(degrees); }
    public static float sine(double radians) { return (float) Math.sin(radians); }
    public static float cosine(double radians) { return (float) Math.cos(radians); }

    /** Point at the given distance (metres) and bearing from lat/lon; x longitude, y latitude. */
    public static PointF destinationPoint(double lat, double lon, double bearing, double distance, PointF out) {
        // A given out is filled and returned, so callers can reuse one PointF.
        if (out == null) out = new PointF();
        double d = distance / EARTH_RADIUS, b = Math.toRadians(bearing);
        double p1 = Math.toRadians(lat), l1 = Math.toRadians(lon);
        double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(b));
        double l2 = l1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(p1), Math.cos(d) - Math.sin(p1) * Math.sin(p2));
        // Computes the great-circle destination on the sphere; the longitude is brought into
        // -180..180 by (x + 540) % 360 - 180, so 190 becomes -170.
        out.set((float) (((Math.toDegrees(l2) + 540) % 360) - 180), (float) Math.toDegrees(p2));
        return out;
    }

    public static PointF projectPoint(double lat, double lon, double bearing, double distance, PointF out) {
        return destinationPoint(lat, lon, bearing, distance, out);
    }

    public static PointF destination(double lat, double lon, double bearing, double distance, PointF out) {
        return destinationPoint(lat, lon, bearing, distance, out);
    }

    /** Distance in metres (x) and initial bearing in degrees (y) from point 1 to point 2. */
    public static PointF rangeBearing(double lat1, double lon1, double lat2, double lon2, PointF out) {
        if (out == null) out = new PointF();
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        // Haversine distance on the sphere of EARTH_RADIUS: from (0, 0) to (0, 1) this gives about
        // 111195 m.
        double range = 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
        // atan2 yields -180..180, so (b + 360) % 360 maps it to 0..360: a bearing of -90 becomes
        // 270, and the example above has bearing 90.
        out.set((float) range, (float) ((bearing + 360) % 360));
        return out;
    }

    /** East-west (x) and north-south (y) extent in metres of the box between the two corners. */
    public static PointF lonLatDelta(double lat1, double lon1, double lat2, double lon2, PointF out) {
        if (out == null) out = new PointF();
        double midLat = Math.toRadians((lat1 + lat2) / 2);
        // An equirectangular estimate at the mean latitude, using absolute differences so neither
        // part is ever negative; one degree of longitude at 60 degrees latitude gives about 55597
        // m.
        out.set((float) (Math.toRadians(Math.abs(lon2 - lon1)) * Math.cos(midLat) * EARTH_RADIUS),
                (float) (Math.toRadians(Math.abs(lat2 - lat1)) * EARTH_RADIUS));
        return out;
    }

    public static boolean isValidLocation(TrackPoint p) {
        // Checks ranges only; NaN fails because every comparison with it is false.
        return p != null && Math.abs(p.latitude) <= 90.0 && Math.abs(p.longitude) <= 180.0;
    }

    public static boolean isValidPoint(TrackPoint p) { return isValidLocation(p); }

    /** Douglas-Peucker: adds the points of from..to-1 that keep the line within tolerance. */
    private static void simplify(List points, int from, int to, double tolerance, List out, boolean byPosition) {
        // An empty range adds nothing. keep holds flags relative to from, with the first and last
        // points always kept, and out is appended to, not cleared.
        if (to - from < 1) return;
        boolean[] keep = new boolean[to - from];
        keep[0] = true;
        keep[keep.length - 1] = true;
        simplifyRange(points, from, from, to - 1, tolerance, keep, byPosition);
        // Kept points are added in their original order.
        for (int i = 0; i < keep.length; i++) if (keep[i]) out.add(points.get(from + i));
    }

    private static void simplifyRange(List points, int base, int first, int last, double tolerance, boolean[] keep, boolean byPosition) {
        // A span with no interior point needs no test.
        if (last - first < 2) return;
        double[] a = xy(points.get(first), byPosition), b = xy(points.get(last), byPosition);
        double dx = b[0] - a[0], dy = b[1] - a[1], len = Math.hypot(dx, dy), max = -1;
        int index = -1;
        for (int i = first + 1; i < last; i++) {
            double[] p = xy(points.get(i), byPosition);
            // Gives the perpendicular distance of p from the line through a and b, from the cross
            // product divided by the chord length; for a chord of zero length the plain distance
            // to a is used. With a = (0,0), b = (2,0) and p = (1,1) the distance is |0 - 2 + 0 -
            // 0| / 2 = 1.
            double dist = len == 0 ? Math.hypot(p[0] - a[0], p[1] - a[1]) : Math.abs(dy * p[0] - dx * p[1] + b[0] * a[1] - b[1] * a[0]) / len;
            if (dist > max) { max = dist; index = i; }
        }
        // Only when the farthest point lies beyond tolerance is it kept and both halves refined,
        // sharing that point as an end; with tolerance 0.5 the point (1,1) above is kept.
        if (max > tolerance) {
            keep[index - base] = true;
            simplifyRange(points, base, first, index, tolerance, keep, byPosition);
            simplifyRange(points, base, index, last, tolerance, keep, byPosition);
        }
    }

    private static double[] xy(Object o, boolean byPosition) {
        ElevationPoint p = (ElevationPoint) o;
        // Each item must be an ElevationPoint. By position the tolerance is in degrees of
        // longitude and latitude; otherwise it is in the units of distance and altitude, taken on
        // one scale.
        return byPosition ? new double[]{p.longitude, p.latitude} : new double[]{p.distance, p.altitude};
    }

    /** Simplifies a path of ElevationPoints by longitude/latitude. */
    public static void simplifyPath(ArrayList points, int from, int to, double tolerance, ArrayList out) {
        simplify(points, from, to, tolerance, out, true);
    }

    /** Simplifies an elevation profile of ElevationPoints by distance/altitude. */
    public static void simplifyPolyline(ArrayList points, int from, int to, double tolerance, ArrayList out) {
        simplify(points, from, to, tolerance, out, false);
    }

    // ---------------------------------------------------------------- tiles (web mercator)

    public static int lonToTileX(double lon, int zoom) {
        // Tile columns count eastward from -180: at zoom 1, longitude 0 falls into column 1 of 2.
        return (int) Math.floor((lon + 180.0) / 360.0 * (1 << zoom));
    }

    public static int latToTileY(double lat, int zoom) {
        // Rows count southward from the top of the Mercator square; latitude 0 at zoom 1 gives row
        // 1, as mercatorY(0) is 0.
        return (int) Math.floor((1.0 - mercatorY(lat) / Math.PI) / 2.0 * (1 << zoom));
    }

    public static int longitudeToTileX(double lon, int zoom) { return lonToTileX(lon, zoom); }
    public static int latitudeToTileY(double lat, int zoom) { return latToTileY(lat, zoom); }

    public static double tileXToLon(int x, int zoom) {
        // Gives the west edge of column x; column x + 1 gives its east edge.
        return x / (double) (1 << zoom) * 360.0 - 180.0;
    }

    public static double tileYToLat(int y, int zoom) {
        // Gives the north edge of row y; row 0 gives about 85.0511 degrees, the top of the
        // Mercator square.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2.0 * Math.PI * y / (1 << zoom))));
    }

    public static double tileXToLongitude(int x, int zoom) { return tileXToLon(x, zoom); }
    public static double tileYToLatitude(int y, int zoom) { return tileYToLat(y, zoom); }
    public static double tileToLongitude(int x, int zoom) { return tileXToLon(x, zoom); }
    public static double tileToLatitude(int y, int zoom) { return tileYToLat(y, zoom); }

    /** Mercator ordinate (radians) of a latitude in degrees. */
    public static double mercatorY(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    public static double inverseGudermann(double lat) { return mercatorY(lat); }

    /** Tile {x, y} holding the point given in microdegrees. */
    public static int[] toTile(int latE6, int lonE6, int zoom) {
        // Microdegrees become degrees by division, e.g. 47500000 becomes 47.5; the result is
        // {column, row}.
        return new int[]{lonToTileX(lonE6 / 1E6, zoom), latToTileY(latE6 / 1E6, zoom)};
    }

    public static int[] latLonToTile(int latE6, int lonE6, int zoom) { return toTile(latE6, lonE6, zoom); }

    /** Bounds in microdegrees of tile {x, y}. */
    public static BoundingBox tileBounds(int zoom, int[] tile) {
        // Passes the north edge (row y), east edge (column x + 1), south edge (row y + 1) and west
        // edge (column x), in that order.
        return new BoundingBox(tileYToLat(tile[1], zoom), tileXToLon(tile[0] + 1, zoom),
                tileYToLat(tile[1] + 1, zoom), tileXToLon(tile[0], zoom));
    }

    public static BoundingBox getTileArea(int zoom, int[] tile) { return tileBounds(zoom, tile); }

    // ---------------------------------------------------------------- grib grids

    /**
     * Bilinear value of a sizeX by sizeY grid (row 0 north) at lat/lon, or NO_VALUE. part 1 and 2
     * interpolate the sine and cosine of grid values that are directions.
     */
    private static float gridValue(PluginWindData data, float[] grid, double lat, double lon, int part) {
        // A missing grid, fewer than two points along either axis, or no bounds all give NO_VALUE.
        if (grid == null || data.sizeX < 2 || data.sizeY < 2 || data.bounds == null) return NO_VALUE;
        // Computes the fractional grid position: columns run from minLon at 0 to maxLon at sizeX -
        // 1, rows from maxLat at 0 to minLat at sizeY - 1.
        double fx = (lon - data.bounds.minLon) / (data.bounds.maxLon - data.bounds.minLon) * (data.sizeX - 1);
        double fy = (data.bounds.maxLat - lat) / (data.bounds.maxLat - data.bounds.minLat) * (data.sizeY - 1);
        // Points outside the grid's bounds give NO_VALUE.
        if (fx < 0 || fy < 0 || fx > data.sizeX - 1 || fy > data.sizeY - 1) return NO_VALUE;
        // Clamping to size - 2 keeps a full cell: a point on the east or south edge uses the last
        // cell with a weight tx or ty of 1.
        int x = Math.min((int) fx, data.sizeX - 2), y = Math.min((int) fy, data.sizeY - 2);
        double tx = fx - x, ty = fy - y, sum = 0, weights = 0;
        for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
            int idx = (y + j) * data.sizeX + x + i;
            // Corners missing from the grid or beyond its end are skipped, and the sum is divided
            // by the weights used, so at a cell centre with one corner missing the result is the
            // mean of the other three.
            if (idx >= grid.length || grid[idx] == NO_VALUE) continue;
            double w = (i == 0 ? 1 - tx : tx) * (j == 0 ? 1 - ty : ty);
            // Parts 1 and 2 interpolate the sine and cosine of a direction in degrees instead of
            // the raw value.
            sum += (part == 1 ? sin(grid[idx]) : part == 2 ? cos(grid[idx]) : grid[idx]) * w;
            weights += w;
        }
        // When no corner has a value, the weights stay zero and NO_VALUE comes back.
        return weights == 0 ? NO_VALUE : (float) (sum / weights);
    }

    /** Direction (out[0], degrees) and speed (out[1]) at lat/lon, NO_VALUE where missing. */
    public static float[] interpolateVector(PluginWindData data, long time, double lat, double lon, float[] out) {
        if (out == null) out = new float[2];
        float speed = gridValue(data, data.speeds, lat, lon, 0);
        float u = gridValue(data, data.directions, lat, lon, 1);
        float v = gridValue(data, data.directions, lat, lon, 2);
        // Averaging sine and cosine avoids the wrap at north: directions 350 and 10 average to 0
        // this way, where a plain mean would give 180. atan2 of sine over cosine gives degrees,
        // which are mapped to 0..360.
        out[0] = u == NO_VALUE || v == NO_VALUE ? NO_VALUE : (float) ((Math.toDegrees(Math.atan2(u, v)) + 360) % 360);
        out[1] = speed;
        return out;
    }

    /** The one value of a scalar grid (wave height, period, gusts ...) at lat/lon. */
    public static float interpolateScalar(PluginWindData data, long time, double lat, double lon) {
        // Reads the directions grid when the data has one and the gusts grid otherwise, as a plain
        // value.
        return gridValue(data, data.directions != null ? data.directions : data.gusts, lat, lon, 0);
    }

    public static float[] interpolateWind(PluginWindData data, long time, double lat, double lon, float[] out) {
        return interpolateVector(data, time, lat, lon, out);
    }

    public static float[] interpolateWindLive(PluginWindData data, long time, double lat, double lon, float[] out) {
        return interpolateVector(data, time, lat, lon, out);
    }

    public static float interpolateValue(PluginWindData data, long time, double lat, double lon) {
        return interpolateScalar(data, time, lat, lon);
    }

    public static float interpolateValueLive(PluginWindData data, long time, double lat, double lon) {
        return interpolateScalar(data, time, lat, lon);
    }

    // ---------------------------------------------------------------- route instructions

    /** Turn commands by code: 1 C, 2 TL, 3 TSLL, 4 TSHL, 5 TR ... 13 RNDB, 14 RNLB, 15 BL, 17 END. */
    private static final String[] COMMANDS = {"", "C", "TL", "TSLL", "TSHL", "TR", "TSLR", "TSHR", "KL", "KR",
            "TU", "TRU", "OFFR", "RNDB", "RNLB", "BL", "EL", "END"};

    /** Command text of a turn; a roundabout carries its exit number, e.g. "RNDB3". */
    public static String formatTurnCommand(int code, int exit) {
        // Codes outside 1..17 fall back to "C". Only roundabouts (13, 14) append the exit number,
        // taken as positive, so code 14 with exit -2 gives "RNLB2".
        String cmd = code > 0 && code < COMMANDS.length ? COMMANDS[code] : "C";
        return code == 13 || code == 14 ? cmd + Math.abs(exit) : cmd;
    }

    public static String directionLabel(int code, int exit) { return formatTurnCommand(code, exit); }
    public static String voiceHintText(int code, int exit) { return formatTurnCommand(code, exit); }
    /**
     * hint holds the code first and the exit second, so it needs at least two elements.
     */
    public static String encodeLabel(int[] hint) { return formatTurnCommand(hint[0], hint[1]); }
    public static String encodeIntArray(int[] hint) { return formatTurnCommand(hint[0], hint[1]); }

    /** Code of a command text such as "TSLR" or "RNDB3"; 0 when unknown. */
    public static int parseSymbol(String command) {
        if (command == null) return 0;
        // Matching ignores surrounding spaces and case, upper-casing in the US locale. Roundabout
        // prefixes are tested first, so "rndb3" gives 13 whatever the exit.
        String cmd = command.trim().toUpperCase(Locale.US);
        if (cmd.startsWith("RNDB")) return 13;
        if (cmd.startsWith("RNLB")) return 14;
        // The search starts at 1, so an empty string, which only index 0 holds, gives 0, as
        // unknown text does.
        for (int i = 1; i < COMMANDS.length; i++) if (COMMANDS[i].equals(cmd)) return i;
        return 0;
    }

    public static void setSelectedSymbol(int symbol) { selectedSymbol = symbol; }

    /** Arrow icon of a turn code. */
    public static int getIconResource(int code, boolean endFlag) {
        // Slight-left and keep-left share one icon, as do slight-right and keep-right, and both
        // U-turns. Code 17 shows endflag or r_finish depending on endFlag, and every other code,
        // straight ahead included, shows the north arrow.
        switch (code) {
            case 2: return R.drawable.r_w;
            case 3: case 8: return R.drawable.r_nw;
            case 4: return R.drawable.r_sw;
            case 5: return R.drawable.r_e;
            case 6: case 9: return R.drawable.r_ne;
            case 7: return R.drawable.r_se;
            case 10: case 11: return R.drawable.r_s;
            case 17: return endFlag ? R.drawable.endflag : R.drawable.r_finish;
            default: return R.drawable.r_n;
        }
    }

    public static int getSymbolResource(int code, boolean endFlag) { return getIconResource(code, endFlag); }

    /**
     * Each row holds a statistics key, then its German and English heading.
     */
    private static final String[][] LABELS = {
            {"node", "Knoten", "Node"}, {"way", "Weg", "Way"}, {"surface", "Oberfläche", "Surface"},
            {"smoothness", "Zustand", "Smoothness"}};

    /** Heading of a route statistics block in the given language (German or English). */
    public static String translate(String language, String key) {
        // Only the exact language "de" gets German; any other language gets English, and a key
        // without a row is shown through displayName.
        for (String[] row : LABELS) if (row[0].equals(key)) return "de".equals(language) ? row[1] : row[2];
        return displayName(key);
    }

    public static String localizedLabel(String language, String key) { return translate(language, key); }

    /** Readable form of a tag such as "surface=fine_gravel": "surface: fine gravel". */
    public static String displayName(String tag) {
        // Every underscore becomes a space and every "=" becomes ": ".
        return tag.replace('_', ' ').replace("=", ": ");
    }

    /** Bits of a hexadecimal string, four per digit. */
    public static String toBinaryString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (char ch : hex.trim().toCharArray()) {
            int v = Character.digit(ch, 16);
            // Characters that are not hexadecimal digits are skipped.
            if (v < 0) continue;
            String bits = Integer.toBinaryString(v);
            // Pads each digit to four bits: "A3" gives "1010" and "0011", i.e. "10100011".
            sb.append("0000".substring(bits.length())).append(bits);
        }
        return sb.toString();
    }

    /**
     * Stores an OSRM answer (JSON) as a route in store and gives its id, or -1. The route follows
     * the step geometries (encoded polylines, 5 decimals) of the first route.
     */
    public static long parseRoute(String json, int profile, AppDatabase store) throws JSONException {
        org.json.JSONObject answer = new org.json.JSONObject(json);
        JSONArray routes = answer.optJSONArray("routes");
        // Returns -1 unless the answer's code is "Ok" and it has at least one route.
        if (!"Ok".equals(answer.optString("code")) || routes == null || routes.length() == 0) return -1L;
        org.json.JSONObject route = routes.getJSONObject(0);
        ArrayList<TrackPoint> points = new ArrayList<>();
        JSONArray legs = route.getJSONArray("legs");
        for (int l = 0; l < legs.length(); l++) {
            JSONArray steps = legs.getJSONObject(l).getJSONArray("steps");
            for (int s = 0; s < steps.length(); s++) {
                String line = steps.getJSONObject(s).getString("geometry");
                // Each step's geometry is decoded on its own, so the running coordinates restart
                // at zero for each step.
                int lat = 0, lon = 0;
                for (int i = 0; i < line.length(); ) {
                    int[] delta = new int[2];
                    for (int k = 0; k < 2; k++) {
                        int shift = 0, result = 0, b;
                        do {
                            // Each character minus 63 carries five bits, least significant group
                            // first; a value of 0x20 or more means another group follows.
                            b = line.charAt(i++) - 63;
                            result |= (b & 0x1f) << shift;
                            shift += 5;
                        } while (b >= 0x20);
                        // The lowest bit marks a negative number: result 4 gives 2, result 3 gives
                        // ~1 = -2.
                        delta[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
                    }
                    lat += delta[0];
                    lon += delta[1];
                    TrackPoint p = new TrackPoint();
                    // Coordinates are in units of 1e-5 degrees, so 3850000 becomes 38.5.
                    p.latitude = lat / 1E5;
                    p.longitude = lon / 1E5;
                    // A point equal to the one just added is skipped, so consecutive duplicates
                    // appear once.
                    if (points.isEmpty() || points.get(points.size() - 1).latitude != p.latitude
                            || points.get(points.size() - 1).longitude != p.longitude) points.add(p);
                }
            }
        }
        RouteConfig config = new RouteConfig();
        config.routeMode = profile;
        // The route's duration in seconds becomes milliseconds; a missing duration gives 0.
        long millis = (long) (route.optDouble("duration", 0) * 1000);
        // The given store becomes BRouterHelper's route store only when none is set yet.
        if (BRouterHelper.routeStore == null) BRouterHelper.routeStore = store;
        // The route is stored under the name "OSRM" with a zero distance argument and the routing
        // profile as routeMode.
        return BRouterHelper.routeTrack(points, config, "OSRM", millis, 0d, null, store, null);
    }

    // ---------------------------------------------------------------- dialogs

    /** Shows that no map plugin is installed. */
    public static void showHelpDialog(Activity activity, DialogInterface.OnClickListener listener) {
        // The listener receives the OK click; the dialog is shown at once.
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_menu_info_details)
                .setTitle(R.string.menu_plugin)
                .setMessage(R.string.menu_selectplugin)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Dialog editing a waypoint: name, position (with address search), description, radius,
     * visibility, type, group and icon. OK saves through SaveDialogClickListener, which reads the
     * dialog state kept in the static fields.
     */
    public static Dialog createWaypointDialog(Activity host, int position, Waypoint wpt) {
        // The host and waypoint go into the static fields first, replacing those of any earlier
        // dialog.
        context = host;
        activity = host;
        hostActivity = host;
        editWaypoint = wpt;
        selectedWaypoint = wpt;
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 8, 16, 8);

        EditText name = new EditText(host);
        name.setText(wpt.name);
        nameView = name;
        layout.addView(name);

        positionView = new TextView(host);
        addressView = positionView;
        // The position is shown as latitude and longitude on two lines.
        positionView.setText(wpt.latitude + "\n" + wpt.longitude);
        // Tapping the position opens the position dialog only when the host is a FragmentActivity.
        if (host instanceof FragmentActivity)
            positionView.setOnClickListener(new PositionDialogClickListener((FragmentActivity) host, position, wpt));
        layout.addView(positionView);

        addressInput = new EditText(host);
        resultText = addressInput;
        layout.addView(addressInput);
        LinearLayout searchRow = new LinearLayout(host);
        // Adds two buttons, kind 0 labelled menu_setpos and kind 1 with the search label, each
        // with its own SearchClickListener for the waypoint.
        for (int kind = 0; kind < 2; kind++) {
            Button button = new Button(host);
            button.setText(kind == 0 ? R.string.menu_setpos : android.R.string.search_go);
            button.setOnClickListener(new SearchClickListener(kind, wpt));
            searchRow.addView(button);
        }
        layout.addView(searchRow);

        descriptionView = new TextView(host);
        descriptionField = descriptionView;
        descriptionView.setText(wpt.description);
        descriptionView.setOnClickListener(new DescriptionEditListener(position, wpt));
        layout.addView(descriptionView);

        EditText radius = new EditText(host);
        radius.setText(String.valueOf(wpt.radius));
        layout.addView(radius);

        // The visibility spinner starts at index wpt.group and the type spinner at wpt.height;
        // values out of range leave the first entry selected.
        Spinner visibility = spinner(host, ArrayAdapter.createFromResource(host, R.array.entry_visibility,
                android.R.layout.simple_spinner_item), wpt.group);
        Spinner type = spinner(host, ArrayAdapter.createFromResource(host, R.array.list_waypoint_type,
                android.R.layout.simple_spinner_item), wpt.height);
        ArrayList<String> groupNames = new ArrayList<>();
        int groupIndex = 0;
        // No group list means an empty group spinner.
        int groupCount = WaypointManager.groups == null ? 0 : WaypointManager.groups.size();
        for (int i = 0; i < groupCount; i++) {
            groupNames.add(WaypointManager.getGroupNameAt(i));
            // The group whose id equals wpt.timestamp is preselected; with no match the first
            // group is, and with several matches the last one wins.
            if (WaypointManager.getGroupIdAt(i) == wpt.timestamp) groupIndex = i;
        }
        Spinner group = spinner(host, new ArrayAdapter<>(host, android.R.layout.simple_spinner_item, groupNames), groupIndex);
        layout.addView(visibility);
        layout.addView(type);
        layout.addView(group);

        // The shared icon cache is created on first use.
        if (WaypointManager.worker == null) WaypointManager.worker = new BitmapCache();
        GalleryAdapter icons = new GalleryAdapter(WaypointManager.worker);
        Gallery gallery = new Gallery(host);
        gallery.setAdapter(icons);
        icons.selectedPosition = WaypointManager.worker.indexOfKey(AppPaths.iconDir + wpt.label);
        gallery.setSelection(icons.selectedPosition);
        // Keeps the adapter's selected position in step with the gallery and redraws it, so the
        // highlighted icon follows the selection.
        gallery.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                icons.selectedPosition = pos;
                icons.notifyDataSetChanged();
            }

            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        layout.addView(gallery);

        android.widget.ScrollView scroll = new android.widget.ScrollView(host);
        scroll.addView(layout);
        // The dialog is created but not shown. The OK listener gets the views and the icon adapter
        // directly, while Cancel just dismisses.
        return new AlertDialog.Builder(host)
                .setTitle(R.string.edit)
                .setView(scroll)
                .setPositiveButton(R.string.ok, new SaveDialogClickListener(name, radius, visibility, type, group, gallery, icons))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private static Spinner spinner(Context c, ArrayAdapter<? extends CharSequence> adapter, int selection) {
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = new Spinner(c);
        spinner.setAdapter(adapter);
        // Only a selection inside the adapter's range is applied; otherwise the spinner keeps its
        // first entry.
        if (selection >= 0 && selection < adapter.getCount()) spinner.setSelection(selection);
        return spinner;
    }

    // ---------------------------------------------------------------- Kotlin null checks

    private static void requireNonNull(Object value, String message) {
        // Throws NullPointerException carrying the message, and only for null values.
        if (value == null) throw new NullPointerException(message);
    }

    public static void checkNotNullParameter(Object value, String name) {
        // For name "uri" the message reads "Parameter specified as non-null is null: parameter
        // uri".
        requireNonNull(value, "Parameter specified as non-null is null: parameter " + name);
    }

    public static void checkParameterNotNull(Object value, String name) { checkNotNullParameter(value, name); }
    /**
     * The message reads "<expression> must not be null".
     */
    public static void checkNotNull(Object value, String expression) { requireNonNull(value, expression + " must not be null"); }
    public static void checkValueNotNull(Object value, String expression) { checkNotNull(value, expression); }

    /** Initial capacity of a hash map for the given number of entries. */
    public static int hashCapacity(int size) {
        // Sizes below 3 get size + 1, and larger ones size / 0.75 + 1 rounded down, so 12 gives
        // 17; from 2^30 on, the result is Integer.MAX_VALUE.
        if (size < 3) return size + 1;
        return size < (1 << 30) ? (int) (size / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }

    // ---------------------------------------------------------------- coroutine contexts

    public static Element getElement(Element element, Key key) {
        // Keys are compared by identity.
        return element.getKey() == key ? element : null;
    }

    public static CoroutineContext minusElementKey(Element element, Key key) {
        // Removing the element's own key leaves the empty context; any other key leaves the
        // element as it is.
        return element.getKey() == key ? EmptyCoroutineContext.INSTANCE : element;
    }

    /** The context holding the elements of both, those of added replacing equal keys. */
    public static CoroutineContext plusContext(CoroutineContext context, CoroutineContext added) {
        // Adding the empty context changes nothing. A Combined is added element by element, left
        // part first, so the added elements keep their order.
        if (added == EmptyCoroutineContext.INSTANCE) return context;
        if (added instanceof Combined) return plusContext(plusContext(context, ((Combined) added).left), ((Combined) added).element);
        Element element = (Element) added;
        // The element's key is removed from context before the element is appended on the right,
        // so it replaces an element with the same key: context [A, B] plus B2 with B's key gives
        // Combined(A, B2).
        CoroutineContext rest = context.minusKey(element.getKey());
        // A single remaining element is returned without a Combined wrapper, so every Combined
        // built here holds at least two elements.
        return rest == EmptyCoroutineContext.INSTANCE ? element : new Combined(rest, element);
    }

    /** Two or more elements: the ones in left, then element. */
    private static final class Combined implements CoroutineContext {
        final CoroutineContext left;
        final Element element;

        Combined(CoroutineContext left, Element element) {
            this.left = left;
            this.element = element;
        }

        public CoroutineContext minusKey(Key key) {
            // Removing the rightmost element's key leaves left.
            if (element.getKey() == key) return left;
            CoroutineContext rest = left.minusKey(key);
            // An unchanged left, by identity, means the key was absent, and this is returned as
            // is; an emptied left leaves element alone.
            return rest == left ? this : rest == EmptyCoroutineContext.INSTANCE ? element : new Combined(rest, element);
        }

        public Element get(Key key) {
            // Searches from the rightmost, most recently added element leftwards.
            return element.getKey() == key ? element : left.get(key);
        }

        public CoroutineContext plus(CoroutineContext context) {
            // Delegates to plusContext, so adding to a Combined follows the same replacement
            // rules.
            return plusContext(this, context);
        }

        public Object fold(Object initial, Operation operation) {
            // Folds left first, so operation sees the elements from left to right, with this
            // node's element last.
            return operation.invoke(left.fold(initial, operation), element);
        }
    }
}
