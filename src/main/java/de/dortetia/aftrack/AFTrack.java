/*
 * Drives the app's main screen. It hosts the dock, map and info-panel fragments and wires the
 * button bar, drawer and menus. It starts and binds the GPS service, binds the map, overlay and
 * chart plugin services, and turns intents, list and settings results and menu picks into route,
 * goto, track, anchor, wind-alarm and map changes. Much of the state sits in static fields that
 * fragments, services and listener classes read and write directly, so values survive a recreated
 * activity and onCreate reuses or rebuilds managers rather than assuming a fresh process.
 * setActive is the pivot of the lifecycle: onStart/onStop call it above API 23 and
 * onResume/onPause at or below, and it registers or drops sensors and switches the GPS sample
 * rate. The icon views are static and stay null until setupButtons has run on the current layout,
 * which onCreate, onConfigurationChanged and onResumeFragments redo through initViews.
 */
package de.dortetia.aftrack;

import util.AisMessages;
import util.StringUtils;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.media.UiHandler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import de.dortetia.aftrack.display.GoToFragment;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.plugin.gps.ISensorOp;
import de.dortetia.aftrack.prefs.SMSPrefs;

import app.gps.service.OchartsConnection;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import app.ui.AFTrackEventReceiver;
import app.ui.ScreenStateReceiver;
import app.ui.GpsServiceConnection;
import app.ui.MapPluginConnection;
import app.ui.MultiDialogListener;
import app.ui.OverlayServiceConnection;
import app.ui.DialogActionListener;
import app.ui.PluginOverlayConnection;
import app.ui.IntentWebViewClient;
import app.ui.SensorServiceConnection;
import app.ui.NmeaServiceConnection;
import app.ui.DisplayUpdateTask;
import app.ui.MessageCallback;
import app.ui.DialogClickListener;
import app.ui.DrawerToggle;
import app.ui.MapLanguageClickListener;
import app.ui.BackgroundThread;
import app.ui.ClickListener;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.NavDataManager;
import app.track.Waypoint;
import app.track.AisShipStore;
import app.track.WaypointManager;
import app.track.AreaManager;
import app.track.RouteManager;
import app.track.WindDataManager;
import app.track.TrackBuilder;
import app.track.SmsReceiver;
import app.track.MapManager;
import app.track.GpsTracker;
import app.track.ExtendedLocation;
import app.ui2.SatelliteFragment;
import app.ui2.MessageToast;
import app.ui2.RouteFragment;
import app.ui2.GotoSailingFragment;
import app.gps.TrackingHost;
import app.gps.NmeaParser;

import app.settings.EditorApplyHelper;

import app.log.Log2;
import app.log.GeoPoint;
import app.log.GeoFormat;

import app.overlay2.AnchorOverlay;
import app.elevation.MapAttributeParser;
import app.files.FileUtils;
import android.app.ActivityManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.RelativeLayout.LayoutParams;
import de.dortetia.aftrack.display.DockFragment;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import app.ui.AlertClickListener;
import app.ui.ContextMenuListener;
import app.ui.DrawerClickListener;
import app.ui.SendPositionDialogListener;
import util.TileMath;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Date;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;
import de.dortetia.aftrack.display.DirDialog;
import de.dortetia.aftrack.display.SettingsTabFragmentActivity;
import app.ui2.BrinotorMapFragment;
import app.ui2.NormalMapFragment;
import app.gps.GpsSnapshot;
import app.gps.ToneGenerator;
import app.ui.AFTrackCallbacks;
import app.ui.ActionWebViewClient;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import android.os.Message;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import de.dortetia.aftrack.display.views.MapOverlay;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.display.views.DockView;
import app.track.MapInfo;
import app.ui.PrefsLoader;
import app.ui.TrackHandler;
import android.app.Activity;
import android.content.ContextWrapper;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.Switch;
import androidx.fragment.app.FragmentManager;
import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSMapSettings;
import app.ui.MapLanguageClickListener;
import app.ui.MultiChoiceClickListener;
import app.ui.TrackLayoutListener;
import app.track.LabelItem;
import app.ui2.BaseDialog;
import app.ui2.DepthSeekBarListener;
import app.ui2.DepthUnitDialogListener;
import app.ui2.EasyViewToggleListener;
import app.ui2.MapLayoutDialog;
import app.ui2.SonarModeListener;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Telephony;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.brinotor.android.nms.ui.NMSMapFragment;
import de.dortetia.aftrack.display.AboutActivity;
import de.dortetia.aftrack.util.online.ais.AisService;
import de.dortetia.aftrack.util.online.gpsgate.GpsGateService;
import de.dortetia.aftrack.util.online.gpsgate.TraccarService;
import app.receivers.ReceiverRegistry;
import app.paths.AppPaths;
import app.tile.PlatformCompat;
import app.ui.CrashExitHandler;
import app.ui.WorkerThread;
import app.track.MapTask;
import app.log.NotificationHelper;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.Menu;
import android.view.MenuInflater;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import java.io.IOException;
import javax.xml.parsers.ParserConfigurationException;
import app.engine.GeoUtils;
import app.handlers.RoutingServiceConnection;
import app.track.DbTaskThread;
import app.track.RouteCalculator;
import app.track.TaskRef;
import app.track.TrackDatabase;
import android.Manifest;
import android.hardware.SensorEvent;
import android.support.v4.media.JobRunnable;
import de.dortetia.aftrack.prefs.MapPrefs;
import app.handlers.TaskHandler;
import app.normevo.AppUtils;
import overlay.OverlayCallback;
import app.track.WaypointManager;
import android.annotation.SuppressLint;
import android.app.assist.AssistContent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import app.ui.FileImportThread;
import app.ui.HandlerDismissListener;
import app.ui.MessageCallback2;
import app.ui2.DownloadProgressRunnable;
import app.ui2.OrientationLockProgressDialog;
import java.util.List;

/**
 * Main activity. Much of the app's shared state lives in the static fields below and is read and
 * written from other classes, so it outlives any single instance.
 *
 * Main activity. It switches between the map and an info panel, starts and stops track recording
 * and route following, and keeps its shared state in static fields that other classes read and
 * write directly.
 *
 * Much state is static, so it is shared by every instance and stays set after this activity is
 * destroyed.
 *
 * Activity hosting the map, dock and tab fragments. Most state is static, so it is shared by every
 * instance and outlives a recreated activity.
 *
 * Main activity. Most state sits in static fields, so managers, the GPS service reference and mode
 * flags outlive a single activity instance. Every onCreate checks or resets them instead of
 * assuming a clean process.
 *
 * Main map activity. Its static fields are shared app-wide and outlive any single instance within
 * the process, so onDestroy clears or resets the ones the next launch depends on.
 *
 * Main activity. It reacts to preference changes and overlay callbacks. Much of its state lives in
 * static fields read by fragments and services, and these fields outlive any one instance of the
 * activity.
 */
public class AFTrack extends MainTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener, TrackingHost, OverlayCallback {
    public static WaypointManager waypointManager;
    /**
     * Latitude in x and longitude in y, written by onActivityResult for the "show" result and for
     * the map download action. Storing them as floats keeps about seven significant digits.
     */
    public static PointF anchorPoint;
    public static WindDataManager windDataManager;
    public static String rememberedMapName;
    /**
     * Connections to overlay2 plugin services bound in onCreate. fireAlarmListeners restarts the
     * ones whose mode matches, and onDestroy unbinds each one and clears the list. The list is
     * raw; the code casts its entries to PluginOverlayConnection.
     */
    public static ArrayList alarmListeners;
    /**
     * Route following on or off. toggleTracking flips it and onSaveInstanceState stores it as
     * RUN_ROUTE. setAnchor and setWindAlarm clear it directly, and onDestroy keeps the GPS service
     * running while it is set.
     */
    public static boolean followPosition;
    /**
     * Last info tab other than the map tab (0). Code that jumps to the map copies tabSelected here
     * first, and onDestroy stores this value under "tabselected" when the map tab is showing.
     */
    public static int subTabSelected = 1;
    public static int waypointDrawMode;
    /**
     * 0 when no route is followed, 2 after setRoutingMode(2) or setRoutingMode(5); persisted with
     * FileUtils.saveRoutingMode.
     */
    public static int routingMode;
    public static double anchorRadius;
    public static PointF touchDownPoint;
    public static PointF lastTouchPoint;
    public static String waypointLegend;
    public static TrackPoint mapStyle;
    /**
     * Bound GPS service. It is null before the connection delivers it and again after
     * restartGpsService or onDestroy unbinds. While it is set, getGpsTracker reads the service's
     * shared model instead of the activity's own tracker.
     */
    public static GPSService gpsService;
    public static boolean isDebugMode;
    /**
     * Application context, assigned at the start of onCreate. Helpers such as toggleRecording read
     * preferences through it.
     */
    public static Context appContext;
    public static boolean isSoundEnabled;
    public static boolean isNightLayout;
    public static int viewMode = 1;
    /**
     * Mirrors onMultiWindowModeChanged. While it is set, refreshMapView keeps drawing with the
     * screen off.
     */
    public static boolean inMultiWindowMode;
    /**
     * Smoothed heading in degrees that smoothHeading keeps between calls. The orientation-sensor
     * path and the accelerometer/magnetometer path both feed this same value.
     */
    public static float currentHeading;
    public static int trackLogMode;
    /**
     * When set, refreshMapView returns at once without touching anything.
     */
    public static boolean finishing;
    /**
     * Set by enableRecenter. refreshMapView clears it after it has placed a waypoint at the first
     * fix of quality 1.
     */
    public static boolean recenterRequested;
    /**
     * True from onResume or onResumeFragments until onPause or onSaveInstanceState.
     * onConfigurationChanged detaches and re-attaches fragments only while it is set; otherwise it
     * marks fragmentsDetached.
     */
    public static boolean resumed;
    /**
     * Anchor watch state, written through setAnchor together with the "anchoralarm" preference.
     * onDestroy keeps the GPS service alive while it is on.
     */
    public static boolean anchorAlarmOn;
    public static boolean isImportRunning;
    /**
     * Whether the active anchor position came from a waypoint; cleared when the anchor is switched
     * off.
     */
    public static boolean anchorFromWaypoint;
    public static boolean brinotorAvailable;
    /**
     * Waypoint whose position is the anchor. setAnchorWaypoint also stores its row id as
     * "anchorwptid", so onCreate can load it again.
     */
    public static Waypoint anchorWaypoint;
    public static boolean appForeground;
    public static Bundle savedState;
    public static MapPluginConnection mapDownloadConnection;
    public static MapPluginConnection infoDialog;
    public static OchartsConnection ochartsConnection;
    /**
     * Current map fragment, either a BrinotorMapFragment or a NormalMapFragment. onCreate reuses
     * the one the fragment manager restored for R.id.map_fragment, and resetMapFragment swaps it.
     * Many methods dereference it without a null check, so it has to exist before they run.
     */
    public static MapFragmentBase mapFragment;
    /**
     * Dock fragment held in R.id.dock_fragment. On small screens switchPanel hides it while an
     * info panel covers the main container.
     */
    public static Fragment currentFragment;
    /**
     * Info-panel fragment for tabs 1 to 3, created afresh by each switchPanel call with a non-zero
     * panel. On small screens it is removed and nulled when the map tab returns; on large screens
     * it stays and is only shown or hidden.
     */
    public static Fragment secondaryFragment;
    public static int mapZoom;
    public static int navigationMode;
    public static String currentTrackName;
    /**
     * Package names of the action plugins found by loadPlugins, without the header entry.
     * prepareTodoMenu keeps the plugin entry only while this list is non-empty.
     */
    public static ArrayList pluginPackages;
    public static UiHandler mediaCallback;
    public static RouteManager routeManager;
    public static boolean isRouteDialogOpen;
    public static TrackManager trackManager;
    /**
     * Rows for the plugin picker, each a map with label, pkg, servicename, activityname, actions
     * and categories. loadPlugins puts a header row at index 0, so a size of 1 means no plugin was
     * found.
     */
    public static ArrayList<HashMap<String, String>> pluginList;
    public static AreaManager areaManager;
    /**
     * Same row layout as pluginList, for overlay2 plugins. loadOverlayPlugins builds it with the
     * same header row at index 0.
     */
    public static ArrayList<HashMap<String, String>> overlayPluginList;
    public static MapManager mapManager;
    public static ArrayList excludedPackages;
    /**
     * AIS ship cache opened on aiscache.db in the data directory. onDestroy closes its database.
     */
    public static AisShipStore aisCache;
    /**
     * Map plugin connections bound by bindMapPlugins. unbindMapPlugins unbinds and empties the
     * list, and the map delete action returns early while it is null.
     */
    public static ArrayList<MapPluginConnection> listenerList;
    /**
     * Anchor position that setAnchor copies in. While the anchor is off it holds a fresh Location
     * named "Anchor" with zero coordinates. onCreate replaces the object itself.
     */
    public static Location anchorLocation = new Location("Anchor");
    /**
     * Wind alarm state, set by setWindAlarm and persisted as "windalarm".
     */
    public static boolean windAlarmOn = false;
    /**
     * Orientation choice. It is -1 until chosen; otherwise it holds an ActivityInfo orientation
     * constant from applyScreenOrientation, or 1 (portrait) or 0 (landscape) from
     * onConfigurationChanged. updateButtonLayout treats 0 as landscape.
     */
    public static int lastDirection = -1;
    /**
     * Rotation setting from the "rotation" preference via applyScreenOrientation: 0 portrait, 1
     * landscape, 2 locked to the orientation at start, 3 following the user. A value of 3 also
     * makes onCreate reset lastDirection to -1.
     */
    public static int rotationSetting = 3;
    /**
     * Default display captured by applyScreenOrientation. Until it is set, getDisplayRotation
     * answers ROTATION_0.
     */
    public static Display defaultDisplay = null;
    /**
     * True while a recording started in auto-record mode 1 or 2. On stop, toggleRecording uses it
     * to decide which tracks to re-open.
     */
    public static boolean autoRecordStarted = false;
    public static boolean isLicenseChecked = false;
    public static boolean fromService = false;
    public static boolean backToBackground = false;
    public static boolean packageUninstalled = false;
    public static boolean isAutoZoom = true;
    /**
     * Written by the "uvshow" and "useOnlyFree" result flags in onActivityResult.
     */
    public static boolean isTrackingEnabled = true;
    public static int satelliteCount = 0;
    /**
     * refreshMapView clears it when it skips drawing because the screen is off.
     */
    public static boolean displayRefreshPending = false;
    /**
     * Set when onConfigurationChanged rebuilt the layout while not resumed. onResumeFragments then
     * redoes the detach, layout and attach cycle and clears the flag.
     */
    public static boolean fragmentsDetached = false;
    public static boolean isNavigating = false;
    public static boolean isRouteActive = false;
    public static final boolean isProductionBuild;
    /**
     * Fullscreen state, loaded from the "fullscreen" preference in onCreate and restored by
     * onRestoreInstanceState. toggleFullscreen applies the current value and saves it back rather
     * than flipping it.
     */
    public static boolean fullscreen;
    /**
     * Name of the daily NMEA log. The quoted prefix and suffix stay literal, so only the
     * year-month-day part varies and writeNmeaLog appends to one file per calendar day. Locale.US
     * keeps the digits ASCII whatever the device locale.
     */
    public static final SimpleDateFormat nmeaFileNameFormat;
    public static boolean isWindAlarmRinging;
    public static boolean isAlarmMuted;
    /**
     * Set when the app asked to become the default SMS app. When "workassmsprovider" is turned
     * off, the preference handler hands the role back only if this is set.
     */
    public static boolean defaultSmsChanged;
    public static boolean calledUp;
    /**
     * Chooses the Brinotor map fragment. onCreate sets it from the stored offline map and
     * resetMapFragment from its argument, in both cases only while brinotorAvailable is set.
     */
    public static boolean useBrinotorMap;
    public static boolean anchorAlarmJustOn;
    /**
     * Time of the last full pass through refreshMapView, used for its 800 ms throttle.
     */
    public static long lastRedrawTime;
    public static double lastWindDirection;
    public static boolean alarmSound;
    public static boolean instantZoomRequested;
    /**
     * Info-panel buttons, together with mapButton, satelliteButton and gotoButton.
     * updatePanelVisibility shows them when a non-zero tab is selected and hides them on the map
     * tab.
     */
    public ImageView bigButton;
    public ImageView gotoButton;
    public ImageView compassButtonLandscape;
    public ImageView fullscreenButton;
    public ImageView gpsButton;
    public NavDataManager navDataManager;
    public AisMessages aisMessages;
    public SharedPreferences preferences;
    public IntentFilter intentFilter;
    public IntentFilter packageFilter;
    public ScreenStateReceiver screenReceiver;
    public AFTrackEventReceiver eventReceiver;
    public AFTrackEventReceiver packageReceiver;
    public RelativeLayout mainLayout;
    public AFTrackEventReceiver storageReceiver;
    public IntentFilter alarmFilter;
    public ArrayList pendingItems;
    /**
     * Drawer layout from R.id.drawer_layout. onCreateOptionsMenu adds no items while its drawer is
     * open.
     */
    public DrawerLayout drawerLayout;
    /**
     * The drawer's content view (R.id.left_drawer). It is the handle passed to closeDrawer and
     * isDrawerOpen.
     */
    public ScrollView scrollView;
    public DrawerToggle drawerToggle;
    public ImageView satelliteButton;
    public ImageView sensorStatus;
    public ImageView tabEventsIcon;
    public ImageView tabPanelIcon;
    /**
     * Stays hidden unless a route is selected and being followed.
     */
    public ImageView routeRestartButton;
    public float[] accelValues;
    public float[] magnetValues;
    /**
     * Read in onCreate from "firsttimenavionics", default true. While it is set, setupBrinotor
     * shows the Brinotor page of the manual and writes the preference to false; the field itself
     * keeps its value until the next onCreate.
     */
    public boolean firstBrinotorStart;
    /**
     * Guard used by restartGpsService; the constructor sets it to false.
     */
    public boolean gpsServiceStarting;
    public ArrayList toolbarItems;
    public MessageToast messageToast;
    public NmeaServiceConnection nmeaConnection;
    public OverlayServiceConnection overlayConnection;
    public ImageView menuButton;
    public ImageView mapButton;
    public final int customAction;
    public int menuResId;
    /**
     * The 3×3 rotation and inclination matrices and the three azimuth, pitch and roll angles that
     * SensorManager.getRotationMatrix and getOrientation fill. The constructor sets their sizes to
     * 9, 9 and 3.
     */
    public final float[] rotationMatrix;
    public final float[] inclinationMatrix;
    public final float[] orientationAngles;
    public boolean isPaused;
    public boolean isStarted;
    /**
     * Plugin service connection that unbindMainServices unbinds and nulls when it is set.
     */
    public static MapPluginConnection gpsConnection;

    static {
        // Static defaults. pluginsEnabled and isProductionBuild are final and get their only value
        // here.
        isProductionBuild = true;
        pluginsEnabled = true;
        fullscreen = false;
        Locale locale = Locale.US;
        nmeaFileNameFormat = new SimpleDateFormat("'nmea_'yyyy-MM-dd'.log'", locale);
        new SimpleDateFormat("'gpx_'yyyy-MM-dd'.gpx'", locale);
        isWindAlarmRinging = false;
        isAlarmMuted = false;
        defaultSmsChanged = false;
        calledUp = true;
        useBrinotorMap = false;
        anchorAlarmJustOn = false;
        lastRedrawTime = 0L;
        lastWindDirection = 0.0;
        alarmSound = false;
        instantZoomRequested = false;
    }

    /**
     * Returns the location held by the active tracker (see getGpsTracker). It returns null when
     * neither the service model nor the activity tracker exists. Callers such as
     * onSaveInstanceState and the anchor menu use the result directly.
     */
    public static ExtendedLocation getMapSettings() {
        return getGpsTracker() == null ? null : getGpsTracker().location;
    }

    /**
     * Surface rotation of the captured display, 0 to 3 quarter turns. onSensorChanged turns it
     * into a 0, 90, 180 or 270 degree heading offset.
     */
    public static int getDisplayRotation() {
        if (defaultDisplay == null) {
            return Surface.ROTATION_0;
        }
        return defaultDisplay.getRotation();
    }

    /**
     * Maps the display's rotation plus its current width and height to an ActivityInfo
     * orientation. The first test finds devices whose natural orientation is portrait: unrotated
     * they are taller than wide, and turned a quarter they are wider than tall. Example: a phone
     * at ROTATION_90 showing 1920×1080 matches the second half and yields LANDSCAPE. A tablet at
     * ROTATION_0 showing 1280×800 matches neither half and, through the else branch, also yields
     * LANDSCAPE. A square display always takes the else branch.
     */
    public static int getScreenOrientation(final Display display) {
        int result;

        // getOrientation is the older name of Display.getRotation and returns the same Surface
        // constant.
        final int rotation = display.getOrientation();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;

        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log2.info("AFTrack", "Unknown screen orientation. Defaulting to "
                            + "portrait.");
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log2.info("AFTrack", "Unknown screen orientation. Defaulting to "
                            + "landscape.");
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return result;
    }

    /**
     * Checks only the size bits of screenLayout: LARGE and XLARGE count as large, while SMALL,
     * NORMAL and UNDEFINED do not. switchPanel and refreshMapView use the answer to decide whether
     * the info panel sits beside the map or replaces the dock.
     */
    public static boolean isLargeScreen(final Context c) {
        if ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return true;
        }
        if ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        }
        return false;
    }

    /**
     * Central redraw entry, called from many places including static helpers. It first picks the
     * tracker: the service model when a service is bound, otherwise the activity's tracker seeded
     * from the stored start position. It bails out while the map fragment is not initialised,
     * while the screen is off outside multi-window mode, before the icons exist, or within 800 ms
     * of the last pass. Otherwise it updates the log and GPS icons and either refreshes the
     * visible info panel or posts a DisplayUpdateTask.
     */
    public static void refreshMapView() {
        if (finishing) {
            return;
        }
        if (gpsService != null) {
            MainTabActivity.gpsTracker = GPSService.model;
        } else {
            // A tracker is created only when none exists; later calls without a service just
            // re-seed its position.
            if (MainTabActivity.gpsTracker == null) {
                MainTabActivity.gpsTracker = new GpsTracker();
            }
            // without a running service start from the last stored position
            double latitude = FileUtils.getStartLatitude(getContext());
            double longitude = FileUtils.getStartLongitude(getContext());
            Location location = new Location("start");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            // An accuracy of 999 m together with fixQuality 0 marks this seeded position as no
            // fix, so the GPS icons show the no-fix state.
            location.setAccuracy(999.0F);
            MainTabActivity.gpsTracker.setFromLocation(location);
            MainTabActivity.gpsTracker.fixQuality = 0;
        }
        MapFragmentBase fragment = mapFragment;
        // A fragment that exists but is not yet initialised suppresses the redraw; a null fragment
        // does not stop it at this point.
        if (fragment != null && !fragment.initialized) {
            return;
        }
        // With the screen off and no multi-window, nothing is drawn and a pending refresh request
        // is dropped rather than kept.
        if (!ScreenStateReceiver.screenOn && !inMultiWindowMode) {
            if (displayRefreshPending) {
                displayRefreshPending = false;
            }
            return;
        }
        // A recenter request waits for a fix of quality 1. It then adds a waypoint at the current
        // location and switches the map view mode, and only after that is the flag cleared.
        if (recenterRequested && getGpsTracker().fixQuality == 1) {
            WaypointManager.addCurrentLocationWaypoint();
            mapFragment.applyViewMode(15);
            recenterRequested = false;
        }
        // logIcon is set by setupButtons, so before the layout is wired this returns without
        // touching the throttle clock.
        if (logIcon == null) {
            return;
        }
        // Throttle example: a pass at 1000 ms sets lastRedrawTime. A call at 1500 ms is dropped
        // (500 < 800), and the next one at 1800 ms or later runs.
        if (System.currentTimeMillis() - lastRedrawTime < 800L) {
            return;
        }
        lastRedrawTime = System.currentTimeMillis();

        logIcon.setVisibility(runTrack ? View.VISIBLE : View.GONE);

        // Fix qualities other than 0 and 1 leave both GPS icons as they were.
        int fix = MainTabActivity.gpsTracker.fixQuality;
        if (fix == 0) {
            gpsOkIcon.setVisibility(View.INVISIBLE);
            gpsNotIcon.setVisibility(View.VISIBLE);
        } else if (fix == 1) {
            gpsOkIcon.setVisibility(View.VISIBLE);
            gpsNotIcon.setVisibility(View.INVISIBLE);
        }

        // On a small screen with an info tab open, only that panel's static refresh runs here.
        // Otherwise a DisplayUpdateTask is posted to the main looper, so it runs on the UI thread
        // after the current message whichever thread called.
        if (tabSelected != 0 && !isLargeScreen(getContext())) {
            Fragment secondary = secondaryFragment;
            if (secondary != null) {
                if (secondary instanceof SatelliteFragment) {
                    SatelliteFragment.refreshUi();
                } else if (secondary instanceof RouteFragment) {
                    RouteFragment.refreshViews();
                } else if (secondary instanceof GoToFragment) {
                    GoToFragment.refresh();
                } else if (secondary instanceof GotoSailingFragment) {
                    GotoSailingFragment.refreshViews();
                }
            }
        } else {
            new Handler(Looper.getMainLooper()).post(new DisplayUpdateTask(0));
        }
    }

    /**
     * Restarts the overlay plugin connections in alarmListeners whose mode equals the given one. A
     * null list does nothing and null entries are skipped. An IllegalArgumentException from one
     * connection is swallowed, so the rest are still restarted. onActivityResult calls this with
     * the "overlayType" of a result bundle.
     */
    public static void fireAlarmListeners(final int mode) {
        ArrayList list = alarmListeners;
        if (list != null) {
            for (PluginOverlayConnection item : (ArrayList<PluginOverlayConnection>) list) {
                if (item != null) {
                    try {
                        if (item.mode == mode) {
                            item.restartService();
                        }
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
    }

    /**
     * Asks each sensor plugin of the bound service whose sensorType matches to restart its sensor
     * through the remote interface. Without a service or a connection list nothing happens.
     * Failures are logged per connection and do not stop the loop.
     */
    public static void restartSensors(final int sensorType) {
        GPSService service = gpsService;
        if (service != null) {
            ArrayList list = service.pluginConnections;
            if (list != null) {
                for (SensorServiceConnection connection : (ArrayList<SensorServiceConnection>) list) {
                    if (connection != null && connection.sensorType == sensorType) {
                        try {
                            ISensorOp sensor = connection.sensor;
                            if (sensor != null) {
                                try {
                                    sensor.restartSensor();
                                } catch (RemoteException e) {
                                    Log2.info("PlugSensServiceConn.", "Sensor restartService RemoteException");
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    Log2.info("PlugSensServiceConn.", "Sensor restartService ");
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            Log2.error("GPSService", "Exception.", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the position text sent by SMS from the "smstype" preference, compared without case.
     * "rmc" and unknown values give type 0 and "gll" gives type 1; NmeaParser formats both as an
     * NMEA sentence. "tmp" gives type 2: a readable two-line position from GeoFormat followed by a
     * signature line. Example: "GLL" selects type 1, and "xyz" falls back to the RMC form.
     */
    public static String buildSmsText(final Context ctx, final Location location) {
        final String smstype = PreferenceManager.getDefaultSharedPreferences(ctx).getString("smstype", "rmc");
        int type;
        if (!smstype.equalsIgnoreCase("rmc")) {
            if (smstype.equalsIgnoreCase("gll")) {
                type = 1;
            } else if (smstype.equalsIgnoreCase("tmp")) {
                type = 2;
            } else {
                type = 0;
            }
        } else {
            type = 0;
        }
        String returnVal;
        if (type != 0 && type != 1) {
            if (type != 2) {
                returnVal = "";
            } else {
                // position[0] and position[1] go on separate lines, so formatLocation has to
                // return at least two entries here.
                String[] position = GeoFormat.formatLocation(location, 8);
                returnVal = StringUtils.concat(new StringBuilder("Position is \n").append(position[0]).append("\n"),
                        position[1], "\nSend by AFTrack lite");
            }
        } else {
            returnVal = NmeaParser.formatSentence(location, type);
        }
        return returnVal;
    }

    /**
     * When sendDirectly is set, the text goes out at once by SMS to the number from SMSPrefs.
     * Otherwise a non-cancelable dialog shows the target number ("No Number" when none is stored),
     * the text and an editable comment. OK hands the text and the comment field to
     * MultiDialogListener, and Cancel only closes the dialog.
     */
    public static void sendPositionText(final Context ctx, final String text, final boolean sendDirectly) {
        if (sendDirectly) {
            SmsReceiver.sendSms(ctx, SMSPrefs.getSendToNumber(ctx), text);
        } else {
            final View shortMsgView = LayoutInflater.from(ctx).inflate(de.dortetia.aftrack.lite.R.layout.dialog_editbox, null);
            final AlertDialog dlg = new AlertDialog.Builder(ctx).create();
            dlg.setTitle(de.dortetia.aftrack.lite.R.string.http_sendtext_title);
            dlg.setIcon(de.dortetia.aftrack.lite.R.drawable.icon);
            dlg.setCancelable(false);
            final TextView sendToTV = (TextView) shortMsgView.findViewById(de.dortetia.aftrack.lite.R.id.tvsend);
            sendToTV.setText("Sent to: " + (SMSPrefs.getSendToNumber(ctx).length() > 0 ? SMSPrefs.getSendToNumber(ctx) : "No Number") + "\nPosition: " + text);
            final EditText commentET = (EditText) shortMsgView.findViewById(de.dortetia.aftrack.lite.R.id.etComments);
            dlg.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new MultiDialogListener(dlg, ctx, text, commentET));
            dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogActionListener(0, dlg));
            dlg.setView(shortMsgView);
            dlg.show();
        }
    }

    /**
     * Preconditions: a non-null location when enableAnchor is true (it is copied into
     * anchorLocation and the overlay), and routeIcon, anchorIcon and mapFragment must
     * already exist.
     */
    public static void setAnchor(final boolean enableAnchor, final boolean fromWaypoint, final Location location) {
        // The flag and the from-waypoint choice are written to preferences first, each with its
        // own editor, so onCreate and onRestoreInstanceState can restore them.
        anchorAlarmOn = enableAnchor;

        SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putBoolean("anchoralarm", anchorAlarmOn);
        EditorApplyHelper.applyOrCommit(editor);
        SharedPreferences.Editor fromWptEditor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        fromWptEditor.putBoolean("anchoralarmfromwpt", fromWaypoint);
        EditorApplyHelper.applyOrCommit(fromWptEditor);
        // A null location leaves the last stored anchor coordinates in place. The enable branch
        // below still needs a real location.
        if (location != null) {
            SharedPreferences.Editor latEditor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            latEditor.putFloat("lastanchorlat", (float) location.getLatitude());
            EditorApplyHelper.applyOrCommit(latEditor);
            SharedPreferences.Editor lonEditor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            lonEditor.putFloat("lastanchorlon", (float) location.getLongitude());
            EditorApplyHelper.applyOrCommit(lonEditor);
        }
        // Turning the anchor on stops route following by clearing followPosition directly, without
        // the cleanup in toggleTracking. It then points the map's anchor layer and anchorLocation
        // at the new position.
        if (anchorAlarmOn) {
            routeIcon.setVisibility(View.INVISIBLE);
            AFTrack.followPosition = false;
            anchorFromWaypoint = fromWaypoint;
            mapFragment.setAnchorLocation(fromWaypoint);
            AnchorOverlay overlay = mapFragment.anchorLayer;
            if (overlay != null) {
                overlay.setLocation(new GeoPoint(location));
            }
            // set copies the values, so later changes to the caller's Location do not move the
            // anchor.
            anchorLocation.set(location);
            anchorIcon.setVisibility(View.VISIBLE);
        }
        else {
            // Switching off resets the position to an empty Location and forgets the anchor
            // waypoint; the stored coordinates stay in preferences.
            anchorLocation.set(new Location("Anchor"));
            anchorFromWaypoint = false;
            AFTrack.anchorWaypoint = null;
            anchorIcon.setVisibility(View.INVISIBLE);
        }
        // A bound service receives the same three arguments, so its own alarm follows the
        // activity's state.
        if (gpsService != null) {
            gpsService.setAnchor(enableAnchor, fromWaypoint, location);
        }
        refreshMapView();
    }

    /**
     * Remembers the waypoint used as anchor and persists its row id as "anchorwptid". Passing null
     * clears the field but leaves the stored id untouched.
     */
    public static void setAnchorWaypoint(final Waypoint point) {
        anchorWaypoint = point;
        if (point != null) {
            SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putLong("anchorwptid", point.rowId);
            EditorApplyHelper.applyOrCommit(editor);
        }
    }

    /**
     * Passes the value to the map fragment's switchContainer. With no map fragment the call does
     * nothing.
     */
    public static void setMapZoom(final int zoom) {
        MapFragmentBase fragment = mapFragment;
        if (fragment != null) {
            fragment.switchContainer(zoom);
        }
    }

    /**
     * Mode 2 and mode 5 both switch on route following with routingMode 2. Only mode 2 also saves
     * routing option 1. Both require WaypointManager.currentWaypoint and mapFragment to be non-null.
     */
    public static void setRoutingMode(final int mode) {
        GPSService service;
        // Mode 2 path: the current waypoint becomes a one-point route in
        // RouteManager.currentWaypoint, the mode is saved and the map shows it. A bound service is
        // told to start routing at the end of the method.
        if (mode == 2) {
            routingMode = 2;
            FileUtils.saveRoutingOption(getContext(), 1);
            WaypointManager.setNavigationMode(2);
            TrackBuilder builder = new TrackBuilder();
            builder.addPoint(WaypointManager.currentWaypoint.toRoutePoint());
            RouteManager.currentWaypoint = builder;
            FileUtils.saveRoutingMode(getContext(), routingMode);
            mapFragment.showRoute();
            service = gpsService;
            if (service == null) {
                return;
            }
        } else {
            // Any mode other than 0, 2 and 5 returns here without changing anything.
            if (mode != 5) {
                // Mode 0 resets the routing mode and restores container 0. It stops both alarm
                // services, drops the one-point route and tells a bound service to stop routing.
                if (mode == 0) {
                    routingMode = 0;
                    WaypointManager.setNavigationMode(0);
                    MapFragmentBase fragment = mapFragment;
                    if (fragment != null) {
                        fragment.switchContainer(0);
                    }
                    getContext().stopService(new Intent(getContext(), WaypointAlarmService.class));
                    getContext().stopService(new Intent(getContext(), CorridorRoutingAlarmService.class));
                    RouteManager.currentWaypoint = null;
                    FileUtils.saveRoutingMode(getContext(), routingMode);
                    GPSService runningService = gpsService;
                    if (runningService != null) {
                        runningService.setRouting(false);
                        return;
                    }
                }
                return;
            }
            // Mode 5 does the same as mode 2, without saving routing option 1.
            routingMode = 2;
            WaypointManager.setNavigationMode(2);
            TrackBuilder builder = new TrackBuilder();
            builder.addPoint(WaypointManager.currentWaypoint.toRoutePoint());
            RouteManager.currentWaypoint = builder;
            FileUtils.saveRoutingMode(getContext(), routingMode);
            mapFragment.showRoute();
            service = gpsService;
            if (service == null) {
                return;
            }
        }
        // Reached only for modes 2 and 5 with a bound service.
        service.setRouting(true);
    }

    /**
     * Does nothing unless the current tracker has a bearing; in that case the preference is not
     * written either. When accepted, the flag is saved as "windalarm" and enabling clears route
     * following. A bound service gets the new state: enabling sets notification type 14; disabling
     * stops WindAlarmService, leaves the foreground and cancels notifications 13 and 14.
     */
    public static void setWindAlarm(final boolean setin) {
        if (getGpsTracker().hasBearing) {
            windAlarmOn = setin;
            MapAttributeParser.saveBooleanPreference(getContext(), "windalarm", windAlarmOn);
            if (windAlarmOn) {
                AFTrack.routeIcon.setVisibility(View.INVISIBLE);
                AFTrack.followPosition = false;
            }
            GPSService service = gpsService;
            if (service != null) {
                GPSService.windAlarmOn = setin;
                GPSService.windAlarmRinging = false;
                if (GPSService.model.hasBearing) {
                    if (setin) {
                        service.setNotificationType(14);
                    } else {
                        service.stopService(new Intent(service.getApplicationContext(), WindAlarmService.class));
                        service.stopForeground(true);
                        final NotificationManagerCompat nm = NotificationManagerCompat.from(service);
                        nm.cancel(13);
                        nm.cancel(14);
                    }
                } else {
                    // When the service's own model lacks a bearing, the service flag is forced off
                    // even though windAlarmOn keeps the requested value.
                    GPSService.windAlarmOn = false;
                }
            }
            refreshMapView();
        }
    }

    /**
     * Shows the plugin help page from the app's assets, German when the locale language is "de".
     * The WebView runs with JavaScript and its database off and no cache, and IntentWebViewClient
     * handles link clicks. The OK button goes to MapLanguageClickListener kind 0.
     */
    public static void showPluginDialog(final Context c) {
        LayoutInflater.from(c);
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        WebView wview = new WebView(c);
        WebSettings wset = wview.getSettings();
        wset.setJavaScriptEnabled(false);
        wset.setDatabaseEnabled(false);
        wset.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wview.setWebViewClient(new IntentWebViewClient(c, 0));
        wview.loadUrl(getContext().getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("de")
                ? "file:///android_asset/manual_de/plugins_de.html" : "file:///android_asset/manual/plugins.html");
        builder.setView(wview)
                .setTitle(de.dortetia.aftrack.lite.R.string.menu_selectplugin)
                .setPositiveButton(de.dortetia.aftrack.lite.R.string.ok, new MapLanguageClickListener(0));
        builder.create().show();
    }

    /**
     * Static entry points for listener classes: resetView shows the map-tab button set, and
     * applyMapMode switches the info panel.
     */
    public static void resetView(final AFTrack aftrack) {
        aftrack.updatePanelVisibility(0);
    }

    public static void applyMapMode(final AFTrack aftrack, final int panel) {
        aftrack.switchPanel(panel);
    }

    public static void enableRecenter() {
        recenterRequested = true;
    }

    /**
     * Runs the import of the chosen file on a BackgroundThread. The Handler is built on the
     * calling thread's looper, so this must be called from a looper thread such as the UI thread,
     * and MessageCallback receives the result there.
     */
    public static void importFromUri(final AFTrack ctx, final Uri selectedfile) {
        Handler hp = new Handler(new MessageCallback(0, ctx));
        new BackgroundThread(ctx, selectedfile, hp).start();
    }

    /**
     * The value named delay is passed to runLoadTask as its task number and statusMsg as the file
     * name, so only values 1 to 5 start an import.
     */
    public static void showStatusMessage(final AFTrack ctx, final String statusMsg, final int delay) {
        ctx.runLoadTask(delay, statusMsg);
    }

    // Damps heading changes: small deltas are ignored, large ones taken directly, the rest eased in
    public static float smoothHeading(final float newHeading) {
        // Wraps the difference into -180..180. Going from 350° to 10°, the raw delta is -340; it
        // becomes 360 - 340 = 20 and stays positive because the new heading is numerically
        // smaller.
        float delta = newHeading - currentHeading;
        if (Math.abs(delta) > 180.0F) {
            delta = 360.0F - Math.abs(delta);
            if (newHeading > currentHeading) {
                delta *= -1.0F;
            }
        }
        // Changes under 1° are ignored and the old heading is returned.
        if (Math.abs(delta) < 1.0F) {
            return currentHeading;
        }
        // Turns of 90° or more are taken whole and are not wrapped, so the returned value can
        // exceed 360 (for example 440). onSensorChanged's accelerometer path corrects that with
        // its modulo.
        if (Math.abs(delta) >= 90.0F) {
            currentHeading = newHeading;
            return newHeading;
        }
        // Between 1° and 90° the step is sign × delta² / 90. For delta 20 it moves 20² / 90 ≈
        // 4.44°, so 350° becomes 354.44°. A second call with 10° moves a further 15.56² / 90 ≈
        // 2.69°. Small changes therefore creep in, while changes near 90° are almost taken whole.
        double previous = currentHeading;
        double step = Math.signum(delta) * 90.0F;
        double factor = Math.pow(Math.abs(delta) / 90.0F, 2.0);
        currentHeading = (float) (factor * step + previous);
        // Brings the eased heading back into 0..360, for example 361.5 to 1.5 or -2 to 358.
        while (currentHeading > 360.0F) {
            currentHeading -= 360.0F;
        }
        while (currentHeading < 0.0F) {
            currentHeading += 360.0F;
        }
        return currentHeading;
    }

    /**
     * Offers to import the file as a route, area or waypoints. Each import image gets a
     * DialogClickListener with the path and kind 0, 1 or 2, and the cancel image gets a
     * ClickListener. The displayed name is the last path segment of pathOrUri as java.io.File sees
     * it, so for a URI it is the part after the final slash.
     */
    public static void showImportDialog(final AFTrack ctx, final String pathOrUri) {
        final File displayStorage = new File(pathOrUri);

        final Dialog dlg = new Dialog(ctx);
        dlg.setTitle(ctx.getString(de.dortetia.aftrack.lite.R.string.import_dialog_title));
        final LinearLayout l = (LinearLayout) ((LayoutInflater) ctx.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(de.dortetia.aftrack.lite.R.layout.dialog_show_import, null);

        // The minimum width is in raw pixels and is not scaled by density.
        l.setMinimumWidth(220);

        final TextView txtView = (TextView) l.findViewById(de.dortetia.aftrack.lite.R.id.textView1);
        txtView.setText(displayStorage.getName() + "\n" + ctx.getString(de.dortetia.aftrack.lite.R.string.import_dialog_text));
        txtView.setTextColor(Color.WHITE);

        dlg.setContentView(l);

        ((ImageView) l.findViewById(de.dortetia.aftrack.lite.R.id.import_rte))
                .setOnClickListener(new DialogClickListener(ctx, dlg, pathOrUri, 0));
        ((ImageView) l.findViewById(de.dortetia.aftrack.lite.R.id.cancel))
                .setOnClickListener(new ClickListener(0, ctx, dlg));
        ((ImageView) l.findViewById(de.dortetia.aftrack.lite.R.id.import_area))
                .setOnClickListener(new DialogClickListener(ctx, dlg, pathOrUri, 1));
        ((ImageView) l.findViewById(de.dortetia.aftrack.lite.R.id.import_wpt))
                .setOnClickListener(new DialogClickListener(ctx, dlg, pathOrUri, 2));

        dlg.show();
    }

	/**
	 * When set, the next setActive(true) resets MapManager once and clears the flag.
	 */
	public static boolean mapResetPending;
	public ImageView todoButton; // todo
	public ImageView infoButton; // info
	public ImageView trackButton; // track
	public ImageView routeButton; // route start
	public ImageView newTrackButton; // new
	public ImageView dockButton; // dock
	public ImageView drawerButton; // drawer
	public RelativeLayout mapContainer;

	public DrawerToggle menuDrawerToggle;
	/**
	 * Map fragment captured by setupMap. After resuming, setActive uses it for the orientation
	 * mode and the redraw.
	 */
	public static MapFragmentBase activeMapFragment;

	public static boolean debugMode = false;
	public ArrayList serviceList;
	public static ArrayList pluginPackageNames;
	public static ArrayList pluginInfos;
	public static ArrayList pluginEntries;
	public boolean serviceBound;
	public NmeaServiceConnection listener;
	public OverlayServiceConnection alarmController;
	/**
	 * Overlay plugin connections. unbindOverlays holds the list's monitor while it unbinds and
	 * clears them, and unbindOverlay removes single entries.
	 */
	public static ArrayList overlayConnections;

	public IntentFilter screenIntentFilter;
	public AFTrackEventReceiver packageChangeReceiver;
	// button shortcuts:
	public static ImageView logIcon; // log recording on/off
	/**
	 * logIcon, routeIcon and anchorIcon are static so that static helpers such as setAnchor and
	 * refreshMapView can reach them. setupButtons rebinds them to each new layout, and they stay
	 * null until it has run.
	 */
	public static ImageView routeIcon; // routing on/off
	public static ImageView anchorIcon; // anchor watch on/off

	public static boolean firstLaunch = true;
	public static boolean showHelp = false;
	public SharedPreferences prefs;


	/**
	 * Final; its single value, true, comes from the static initializer.
	 */
	public static final boolean pluginsEnabled;
	/**
	 * While this is false, prepareTodoMenu removes the SMS command entry.
	 */
	public static boolean smsPluginInstalled = false;

	// state

	// session settings
	public static boolean keepFastRate;

	/**
	 * With trackMode, decides whether the new-track button and menu entry are offered. trackMode
	 * 2, or any non-zero trackMode with a non-zero trackCount, hides them.
	 */
	public static int trackCount;
	public static int trackMode;

	public static boolean brinotorEnabled;
	/**
	 * Sentence types accepted by writeNmeaLog. They are loaded once from "nmealogfilter" and not
	 * re-read while the list is non-null.
	 */
	public static ArrayList nmeaFilter;
	public static ArrayList excludedList;
	public NavDataManager navData;
	public AisMessages gpxExporter;
	public MessageToast messageView;
	public static MapPluginConnection routeConnection;
	public static OchartsConnection navConnection;

	/**
	 * GPS fix icons; refreshMapView shows one and hides the other according to the fix quality.
	 */
	public static ImageView gpsOkIcon, gpsNotIcon;

	/**
	 * Highest tab index, set to 3 in the constructor. stepTab wraps around within 0..maxTab.
	 */
	public final int maxTab;

	/**
	 * Appends one NMEA line to today's log in AppPaths.dataDir when the line passes the filter.
	 * The filter comes from "nmealogfilter", split on single spaces. An empty preference gives the
	 * one-element list [""], which the test below treats as "log everything".
	 */
	public static void writeNmeaLog(String data) {
		String dateOut = nmeaFileNameFormat.format(new Date(System.currentTimeMillis()));
		if (nmeaFilter==null) {
			try {
				Context ca = getAppContext();
				SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(ca);
				nmeaFilter = new ArrayList(Arrays.asList(sh.getString("nmealogfilter", "").trim().split(" ")));
			} catch (Exception e) {
				nmeaFilter = new ArrayList();
				nmeaFilter.add("");
			}
		}
		// The first comma-separated field has to equal a filter entry exactly. Example: with the
		// filter "GPRMC GPGGA", a line whose first field is "GPRMC" is logged and one starting
		// "GPGSV" is not. Double spaces add empty entries, and then the list no longer counts as
		// the log-everything case.
		String[] dataSplit = data.split(",");
		if (nmeaFilter.size()==1 && ((String)nmeaFilter.get(0)).length()==0
				|| nmeaFilter.contains(dataSplit[0])) {
			// The folder is created only while external storage is mounted; a failed mkdirs ends
			// the call without writing.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File folder = new File(AppPaths.dataDir);
				if (!folder.exists() && !folder.mkdirs())
					return;
			}
			try {
				// The file is opened in append mode and closed again for every line. Write errors
				// are logged and otherwise ignored.
				File file = new File(AppPaths.dataDir, dateOut);
				FileOutputStream fos = new FileOutputStream(file, true);
				PrintWriter pw = new PrintWriter(fos, true);
				// Data that already carries a CR or LF is written as is; otherwise println adds
				// the line separator.
				if (data.contains("\r") || data.contains("\n"))
					pw.print(data); // already has new lines!
				else pw.println(data);
				pw.close();
			} catch (Exception e2) {
				Log.e("AFTrack", "Exception ", e2);
			}
		}
	}

	/**
	 * True when the bytes available on f's file system, minus a 1,000,000-byte reserve, exceed
	 * desiredSize. Example: 5,000,000 free and 3,000,000 wanted gives 4,000,000 > 3,000,000, so
	 * true. With 4,000,000 wanted the result is false, because equality does not pass.
	 */
	public static boolean hasFreeSpace(File f, long desiredSize) {
		StatFs stat = new StatFs(f.getAbsolutePath());
		long free = stat.getAvailableBytes();
		return (free - 1000000 > desiredSize);
	}

	/**
	 * Replaces the file with data plus a line separator. The parent folder is created while
	 * storage is mounted, and an existing file is deleted first, so the append-mode stream starts
	 * an empty file. Write errors are only logged.
	 */
	public static void writeTextFile(String file, String data) {
		File f = new File(file);
		String fname = f.getParent();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File folder = new File(fname);
			if (!folder.exists() && !folder.mkdirs())
				return;
		}
		if (f.exists())
			f.delete();
		try {
			FileOutputStream fos = new FileOutputStream(f, true);
			PrintWriter pw = new PrintWriter(fos, true);
			pw.println(data);
			pw.close();
		} catch (Exception e) {
			Log2.error("AFTrack", "Exception ", e);
		}
	}


	/**
	 * Tracker read by the status and position helpers in this class: the bound service's shared
	 * model while gpsService is set, otherwise MainTabActivity.tracker.
	 */
	public static GpsTracker getGpsTracker() {
		if (gpsService != null)
			return GPSService.model;
		return MainTabActivity.tracker;
	}

	/**
	 * Binds the button bar, drawer and status icons of the current layout and sets their starting
	 * visibility from the recording and routing state. It has to run after setContentView;
	 * initViews calls it after each layout rebuild. Click handling lives in DrawerClickListener,
	 * which receives a distinct index per view, from 0 to 19.
	 */
	public final void setupButtons() {

		// LOG/GPS BAR
		dockButton = (ImageView) findViewById(R.id.imageDock);
		// Starts hidden; refreshMapView and setActive show it later while recording.
		logIcon = (ImageView) findViewById(R.id.imageLog);
		LayoutParams params = new LayoutParams(32, 32);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins(0, 0, 96, 64);
		logIcon.setVisibility(View.INVISIBLE);

		routeIcon = (ImageView) findViewById(R.id.imageRoute);
		LayoutParams params2 = new LayoutParams(32, 32);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params2.setMargins(0, 0, 128, 64);
		if (!followPosition)
			routeIcon.setVisibility(View.INVISIBLE);

		anchorIcon = (ImageView) findViewById(R.id.imageAnchor);
		anchorIcon.setVisibility(View.INVISIBLE);
		gpsOkIcon = (ImageView) findViewById(R.id.imageGPSok);
		LayoutParams params3 = new LayoutParams(32, 32);
		params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params3.setMargins(0, 0, 64, 64);
		gpsNotIcon = (ImageView) findViewById(R.id.imageGPSnot);
		gpsOkIcon.setVisibility(View.INVISIBLE);
		gpsNotIcon.setVisibility(View.VISIBLE);

		// todolist:
		todoButton = (ImageView) findViewById(R.id.imageToDo);
		LayoutParams paramsTodo = new LayoutParams(64, 64);
		paramsTodo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		paramsTodo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// A long press on the to-do button opens the tool menu, built in onCreateContextMenu and
		// trimmed by prepareTodoMenu. ContextMenuListener receives the creation callback.
		registerForContextMenu(todoButton);
		todoButton.setOnCreateContextMenuListener(new ContextMenuListener(this));

		todoButton.setOnClickListener(new DrawerClickListener(this, 0));

		infoButton = (ImageView) findViewById(R.id.imageInfo);
		infoButton.setOnClickListener(new DrawerClickListener(this, 1));

		mapButton = (ImageView) findViewById(R.id.imageMap);
		// The panel buttons start hidden; updatePanelVisibility shows them for tabs other than 0.
		mapButton.setVisibility(View.GONE);
		mapButton.setOnClickListener(new DrawerClickListener(this, 2));

		bigButton = (ImageView) findViewById(R.id.imageBig);
		bigButton.setVisibility(View.GONE);
		bigButton.setOnClickListener(new DrawerClickListener(this, 3));

		satelliteButton = (ImageView) findViewById(R.id.imageSat);
		satelliteButton.setVisibility(View.GONE);
		satelliteButton.setOnClickListener(new DrawerClickListener(this, 4));

		gotoButton = (ImageView) findViewById(R.id.imageGoTo);
		gotoButton.setVisibility(View.GONE);
		gotoButton.setOnClickListener(new DrawerClickListener(this, 5));

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		scrollView = (ScrollView) findViewById(R.id.left_drawer);
		// The toggle links the action bar's home button to the drawer. onPostCreate syncs its
		// state, and onOptionsItemSelected gives it the first look at each item.
		menuDrawerToggle = new DrawerToggle(this, this, drawerLayout);

		// MENU LIST
		TextView.OnClickListener onClick = new DrawerClickListener(this, 6);
		TextView trackBtn = (TextView) findViewById(R.id.track);
		trackBtn.setOnClickListener(onClick);
		onClick = new DrawerClickListener(this, 7);
		TextView routeBtn = (TextView) findViewById(R.id.route);
		routeBtn.setOnClickListener(onClick);
		onClick = new DrawerClickListener(this, 8);
		TextView waypointBtn = (TextView) findViewById(R.id.waypoint);
		waypointBtn.setOnClickListener(onClick);
		onClick = new DrawerClickListener(this, 9);
		TextView noteBtn = (TextView) findViewById(R.id.area);
		noteBtn.setOnClickListener(onClick);
		onClick = new DrawerClickListener(this, 10);
		TextView mapBtn = (TextView) findViewById(R.id.map);
		mapBtn.setOnClickListener(onClick);
		onClick = new DrawerClickListener(this, 11);
		TextView settingBtn = (TextView) findViewById(R.id.setting);
		settingBtn.setOnClickListener(onClick);
		onClick = new DrawerClickListener(this, 12);
		TextView sendBtn = (TextView) findViewById(R.id.send);
		sendBtn.setOnClickListener(onClick);
		onClick = new DrawerClickListener(this, 13);
		TextView infoBtn = (TextView) findViewById(androidx.media.R.id.info);
		infoBtn.setOnClickListener(onClick);
		onClick = new DrawerClickListener(this, 14);
		TextView nvBtn = (TextView) findViewById(R.id.brinotor);
		nvBtn.setOnClickListener(onClick);
		// The Brinotor drawer row is hidden unless brinotorEnabled is set.
		View navRow = (View) findViewById(R.id.menu_brinotor);
		if (!brinotorEnabled)
			navRow.setVisibility(View.GONE);

		// RECORDING CONTROL BAR
		trackButton = (ImageView) findViewById(R.id.startTrack);
		trackButton.setOnClickListener(new DrawerClickListener(this, 15));
		newTrackButton = (ImageView) findViewById(R.id.startNew);
		newTrackButton.setOnClickListener(new DrawerClickListener(this, 16));
		routeButton = (ImageView) findViewById(R.id.startRoute);
		routeButton.setOnClickListener(new DrawerClickListener(this, 17));
		routeRestartButton = (ImageView) findViewById(R.id.restartRoute);
		routeRestartButton.setOnClickListener(new DrawerClickListener(this, 18));

		// While recording, the track button shows the stop image and the new-track button is
		// hidden. When not recording, trackMode 2 hides it, and so does trackMode 1 with
		// trackCount 3; trackMode 0 leaves it visible at this point.
		if (runTrack) {
			trackButton.setImageResource(R.drawable.btn_stop);
			newTrackButton.setVisibility(View.GONE);
		} else if (trackMode == 2 || trackMode != 0 && trackCount != 0) {
			newTrackButton.setVisibility(View.GONE);
		}

		// route actions enabled?
		if (RouteManager.lastRouteSelection != -1) {
			// A lastRouteSelection of -1 means no route is selected, and both route buttons go.
			// With a route, following shows stop; otherwise play is shown and restart hidden.
			if (followPosition) {
				routeButton.setImageResource(R.drawable.btn_stop);
			} else {
				routeButton.setImageResource(R.drawable.btn_play);
				routeRestartButton.setVisibility(View.GONE);
			}
		} else {
			routeButton.setVisibility(View.GONE);
			routeRestartButton.setVisibility(View.GONE);
		}

		// An existing current track without points, recording, or trackMode 2 hides the new-track
		// button regardless of the checks above.
		if (TrackManager.currentTrack() != null && TrackManager.currentTrack().pointCount == 0
				|| runTrack || trackMode == 2)
			newTrackButton.setVisibility(View.GONE);
		drawerButton = (ImageView) findViewById(R.id.imageDrawer);
		drawerButton.setOnClickListener(new DrawerClickListener(this, 19));
		// The drawer listener is set last and the drawer closed, so a rebuilt layout starts with
		// it shut.
		drawerLayout.setDrawerListener(menuDrawerToggle);
		drawerLayout.closeDrawer(scrollView);
	}

	/**
	 * Reports whether the bound service's class appears among the running services. A null
	 * gpsService gives false even if the service runs unbound. The check compares class names
	 * only.
	 */
	public final boolean isServiceRunning() {
		if (gpsService == null) return false;
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
			if (gpsService.getClass().getName().equals(service.service.getClassName()))
				return true; // Service is alive
		return false;
	}

	/**
	 * Rebinds every installed map plugin. Existing bindings are dropped first, so repeated calls
	 * do not stack connections. Each plugin is bound through the PICK_PLUGIN action plus its own
	 * first filter category and package, and recorded in listenerList. With none installed a help
	 * dialog appears, and the chart plugin is bound last through bindPluginService.
	 */
	public final void bindMapPlugins() {
		unbindMapPlugins();
		if (listenerList == null) listenerList = new ArrayList<>();
		ArrayList plugins = TileMath.queryPlugins(getApplicationContext(), "aftrack.intent.category.MAP_PLUGIN");
		TrackHandler plug = new TrackHandler(0);
		// The plugin's first filter category is used as the bind category, so a plugin must
		// declare its own category first. All connections share one TrackHandler.
		for (ResolveInfo info : (ArrayList<ResolveInfo>) plugins) {
			String name = info.activityInfo.packageName;
			String cname = info.filter.getCategory(0);
			MapPluginConnection sc = new MapPluginConnection(name, null, plug);
			Intent intent = new Intent();
			intent.setClassName(name, cname);
			String action = "aftrack.intent.action.PICK_PLUGIN";
			intent = new Intent(action);
			intent.addCategory(cname);
			intent.setPackage(name);
			bindService(intent, sc, Context.BIND_AUTO_CREATE);
			listenerList.add(sc);
		}
		if (plugins.size() == 0) // no map plugin installed
			FileUtils.showHelpDialog(this, null);
		bindPluginService();
	}

	/**
	 * Lists the settings pages from list_menu_settings; AlertClickListener kind 10 acts on the
	 * pick.
	 */
	public final void showSettingsMenu() {
		AlertDialog.Builder alt_bld2 = new AlertDialog.Builder(this);
		alt_bld2.setTitle(R.string.menu_settings);
		CharSequence[] menuList = getResources().getTextArray(R.array.list_menu_settings);
		alt_bld2.setItems(menuList, new AlertClickListener(this, 10));
		alt_bld2.create().show();
	}

	/**
	 * Trims the inflated tool menu to the entries that fit the current state, then retitles the
	 * first entry. Each removal tests the tab, mapState, recording, routing, plugin or SMS plugin
	 * state on its own.
	 */
	public final void prepareTodoMenu(ContextMenu menu) {
		menu.setHeaderTitle(R.string.menu_title_todo);
		// Choosing the dock needs the map tab or a large layout with its own info container.
		if (tabSelected != 0 && findViewById(R.id.info_fragment_container) == null)
			menu.removeItem(R.id.todo_selectdock);
		// In mapState 2 only the cancel entry remains; otherwise only the route start entry
		// remains.
		if (mapState != 2)
			menu.removeItem(R.id.goto_cancel);
		else
			menu.removeItem(R.id.todo_routestart);
		// Goto-waypoint stays only on a small layout showing tab 3 while no goto is running.
		if (tabSelected != 3 || findViewById(R.id.info_fragment_container) != null || mapState == 2)
			menu.removeItem(R.id.todo_gotowpt);

		// Item 0 is retitled as the track entry, so that entry has to come first in tool_menu and
		// survive the removals above.
		if (runTrack) {
			menu.getItem(0).setTitle(R.string.menu_trackstop);
		} else if (trackMode == 2 || trackMode != 0 && trackCount != 0) {
			menu.getItem(0).setTitle(R.string.menu_trackstartmulti);
		}

		// Same route rules as setupButtons. No route removes both route entries. While following,
		// start becomes stop and goto-waypoint is dropped; otherwise restart is dropped.
		if (RouteManager.lastRouteSelection != -1) {
			if (followPosition) {
				MenuItem routeItem = menu.findItem(R.id.todo_routestart);
				if (routeItem != null)
					routeItem.setTitle(R.string.menu_stoprouting);
				menu.removeItem(R.id.todo_gotowpt);
			} else {
				menu.removeItem(R.id.todo_routerestart);
			}
		} else {
			menu.removeItem(R.id.todo_routestart);
			menu.removeItem(R.id.todo_routerestart);
		}

		if (TrackManager.currentTrack() != null && TrackManager.currentTrack().pointCount == 0
				|| runTrack || trackMode == 2)
			menu.removeItem(R.id.todo_newtrackstart);
		// alarmSettings.colors is read only while recording, because of the short-circuit.
		if (!runTrack || alarmSettings.colors.size() == 0)
			menu.removeItem(R.id.todo_setOsmColor);
		if (!smsPluginInstalled)
			menu.removeItem(R.id.todo_sendsmscommand);
		// The plugin entry stays only when plugins are enabled and loadPlugins found at least one
		// plugin; otherwise it is removed.
		if (pluginsEnabled && pluginPackages != null && pluginPackages.size() != 0)
			return;
		menu.removeItem(R.id.todo_startPlugin);
	}

	// moves to the next/previous tab, wrapping around at both ends
	public final void stepTab(int delta) {
		// Example with maxTab 3: from 3 with +1 the index becomes 4 and wraps to 0, and from 0
		// with -1 it becomes -1 and wraps to 3. A step of +2 from 3 gives 5 and also lands on 0,
		// not 1.
		tabSelected = tabSelected + delta;
		if (tabSelected >= 0) {
			if (tabSelected > maxTab)
				tabSelected = 0;
		} else {
			tabSelected = maxTab;
		}
		// subTabSelected never records tab 0, so it keeps the last non-zero tab that was shown.
		if (tabSelected != 0)
			subTabSelected = tabSelected;
		switchPanel(tabSelected);
		updatePanelVisibility(tabSelected);
	}

	/**
	 * Unbinds every map plugin connection and then the chart plugin connection.
	 * IllegalArgumentException, thrown for a connection that is no longer bound, is ignored, so
	 * one stale entry does not stop the rest.
	 */
	public final void unbindMapPlugins() {
		if (listenerList != null) {
			Iterator<MapPluginConnection> aIt = listenerList.iterator();
			while (aIt.hasNext()) {
				MapPluginConnection sc = aIt.next();
				if (sc != null) {
					try {
						unbindService(sc);
					} catch (IllegalArgumentException e) {
					}
				}
			}
			listenerList.clear();
		}
		// navConnection is nulled after unbinding, so a second call skips it.
		if (navConnection != null) {
			try {
				unbindService(navConnection);
			} catch (IllegalArgumentException e) {
			}
			navConnection = null;
		}

	}

	/**
	 * Unbinds and forgets the overlay plugin connections while holding the list's monitor.
	 * Unexpected errors are logged per connection and the loop continues.
	 */
	public final void unbindOverlays() {
		if (overlayConnections != null) {
			synchronized (overlayConnections) {
				for (PluginOverlayConnection sc : (ArrayList<PluginOverlayConnection>) overlayConnections) {
					if (sc != null) {
						try {
							unbindService(sc);
						} catch (IllegalArgumentException e) {
						} catch (Exception e) {
							Log2.error("AFTrack", "Error unbinding", e);
						}
					}
				}
				overlayConnections.clear();
			}
		}
	}

	/**
	 * Unbinds the NMEA, alarm, GPS plugin and route connections that are set, then nulls them and
	 * NmeaParser.vendorHandler.
	 */
	public final void unbindMainServices() {
		if (listener != null)
			unbindService(listener);
		if (alarmController != null) {
			unbindService(alarmController);
		}
		if (gpsConnection != null) {
			unbindService(gpsConnection);
		}
		if (routeConnection != null) {
			unbindService(routeConnection);
		}
		NmeaParser.vendorHandler = null;
		gpsConnection = null;
		listener = null;
		alarmController = null;
		routeConnection = null;
	}

	/**
	 * Drops one overlay connection. If the plugin's package appears in pluginInfos under "pkg",
	 * its name is added to excludedList. Each call can add the name again, so excludedList may
	 * hold duplicates.
	 */
	public final void unbindOverlay(PluginOverlayConnection conn) {
		if (overlayConnections != null) {
			if (overlayConnections.contains(conn))
				overlayConnections.remove(conn);
			try {
				unbindService(conn);
			} catch (IllegalArgumentException e) {
				Log2.error("AFTrack", "Error unbinding", e);
			}
		}
		if (excludedList == null)
			excludedList = new ArrayList();
		for (int q=0; q<pluginInfos.size(); q++) {
			HashMap feat = (HashMap) pluginInfos.get(q);
			String pname = (String) feat.get("pkg");
			if (pname.equals(conn.pluginName)) {
				excludedList.add(conn.pluginName);
				break;
			}
		}
	}

	/**
	 * Lists the ways to send the position; SendPositionDialogListener receives this activity, the
	 * context and the location.
	 */
	public final void showSendPositionDialog(Context context, ExtendedLocation location) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_sendposition);
		CharSequence[] menuList = getResources().getTextArray(R.array.list_menu_send);
		builder.setItems(menuList, new SendPositionDialogListener(this, context, location, 0));
		builder.setNegativeButton(R.string.cancel, new AlertClickListener(this, 12));
		builder.create().show();
	}

	/**
	 * Switches the activity between foreground and background work. true resets the map once if
	 * asked and registers the sensors: the heading sensors the service is not already handling
	 * (accelerometer plus magnetometer when compassUse, the orientation sensor when not), pressure
	 * when enabled, and temperature and humidity when present. It then restores the foreground GPS
	 * rate or starts the service, and refreshes panels and icons. false stops the activity's
	 * sensors, clears heading data, releases the service's heading sensors unless it keeps them,
	 * and drops to the background rate when nothing needs the fast one.
	 */
	public final void setActive(boolean active) {
		if (active) {
			System.currentTimeMillis();
			if (mapResetPending) {
				MapManager.reset();
				mapResetPending = false;
			}
			// The flag records that this activity holds sensor listeners; the false branch
			// unregisters only while it is set.
			MainTabActivity.sensorsRegistered = false;
			if (sensorManager == null)
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// the activity only listens to the heading sensors when the service does not
			boolean serviceSensors = GPSService.debugSensors;
			if (!serviceSensors && MainTabActivity.compassUse) {
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
						SensorManager.SENSOR_DELAY_NORMAL);
			}
			if (!serviceSensors && MainTabActivity.useOrientation && !MainTabActivity.compassUse) {
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
						SensorManager.SENSOR_DELAY_NORMAL);
			}
			if (MainTabActivity.usePressure)
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL);
			Sensor temperature = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
			if (temperature != null)
				sensorManager.registerListener(this, temperature, SensorManager.SENSOR_DELAY_NORMAL);
			Sensor humidity = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
			if (humidity != null)
				sensorManager.registerListener(this, humidity, SensorManager.SENSOR_DELAY_NORMAL);
			MainTabActivity.sensorsRegistered = true;
			GPSService service = gpsService;
			// With a bound service, the foreground rate gpsMinTime / gpsMinDistance is restored
			// and an update requested. Without one, restartGpsService starts and binds it.
			if (service != null) {
				service.setSampleRate(MainTabActivity.gpsMinTime, MainTabActivity.gpsMinDistance);
				gpsService.requestUpdate();
			} else {
				restartGpsService();
			}
			// Panels, dock mode and the map orientation are re-applied so the screen matches
			// tabSelected and defaultViewMode after returning. activeMapFragment has to exist
			// here.
			switchPanel(tabSelected);
			updatePanelVisibility(tabSelected);
			setOrientationMode(defaultViewMode);
			DockFragment.runOnDock(defaultViewMode);
			activeMapFragment.setOrientationMode(defaultViewMode);
			activeMapFragment.redraw();
			ScreenStateReceiver.screenOn = true;
			TrackManager.uiVisible = true;
			refreshMapView();
			// The icons follow followPosition and runTrack, which may have changed while the
			// activity was in the background.
			if (!followPosition)
				routeIcon.setVisibility(View.INVISIBLE);
			else
				routeIcon.setVisibility(View.VISIBLE);
			if (!runTrack)
				logIcon.setVisibility(View.INVISIBLE);
			else
				logIcon.setVisibility(View.VISIBLE);
		} else {
			// screenOn false makes refreshMapView skip drawing until setActive(true) sets it
			// again.
			ScreenStateReceiver.screenOn = false;
			if (MainTabActivity.sensorsRegistered) {
				sensorManager.unregisterListener(this);
				Sensor trigger = motionSensor;
				if (trigger != null)
					sensorManager.cancelTriggerSensor(null, trigger);
				MainTabActivity.sensorsRegistered = false;
				// Heading state and the tracker's magnetic bearing are reset to 0.
				MainTabActivity.compassHeading = 0.0;
				MainTabActivity.headingSamples = 0;
				MainTabActivity.tracker.setMagneticBearing(0.0);
			}
			GPSService service = gpsService;
			// Unless GPSService.keepSensors is set, the service's accelerometer, magnetometer and
			// orientation listeners are unregistered and their fields nulled.
			if (service != null && !GPSService.keepSensors) {
				Sensor accel = service.accelSensor;
				if (accel != null) {
					service.sensorManager.unregisterListener(service, accel);
					service.accelSensor = null;
				}
				Sensor magnetic = service.magnetSensor;
				if (magnetic != null) {
					service.sensorManager.unregisterListener(service, magnetic);
					service.magnetSensor = null;
				}
				Sensor orientation = service.orientationSensor;
				if (orientation != null) {
					service.sensorManager.unregisterListener(service, orientation);
					service.orientationSensor = null;
				}
			}
			// The background rate gpsBgMinTime / gpsBgMinDistance applies only when no fast rate
			// is forced, the service is not in internal continuous mode and no track is recording.
			if (gpsService != null && !keepFastRate && !GPSService.internalContinuous && !runTrack)
				gpsService.setSampleRate(MainTabActivity.gpsBgMinTime, MainTabActivity.gpsBgMinDistance);
		}
	}


	/**
	 * Recording on or off. toggleRecording flips it and onCreate restores it from
	 * FileUtils.isTrackRunning; buttons, menus and the service's logging follow it.
	 */
	public static boolean runTrack;	// flag, if logging is active
	/**
	 * Dock mode, 0 to 6 from the dock menu, written by setOrientationMode. updateButtonLayout uses
	 * it to size the dock button.
	 */
	public static int defaultViewMode;
	public static double declination;
	/**
	 * Package that held the default SMS role before the app took it. It is handed back in
	 * onDestroy and when "workassmsprovider" is turned off.
	 */
	public static String defaultSmsPackage;

	// --- app states ---
	public static int tabSelected;
	public static boolean isAnchorDragged;
	public static int autoRecordMode;
	public static boolean isStartedFromIntent = false;
	/**
	 * While set, toggleTracking skips the route view mode and the route display preferences.
	 */
	public static boolean skipRouteView;
	public ImageView gpsIcon;
	public boolean receiverRegistered;
	public boolean permissionAsked;
	public MessageToast permissionDialog;
	/**
	 * Custom action set in the constructor. Like ACTION_VIEW, it is passed to handleIntent from
	 * onCreate and onNewIntent.
	 */
	public final String showPointsAction;
	public int lastRequest;
	public boolean sensorsStarted;

	/**
	 * Shows or hides the info panel area. Small layouts (no info_fragment_container) share one
	 * container: tab 0 shows dock and map, other tabs hide both so the panel fills the screen, and
	 * show only sets the map buttons' hidden state. Large layouts ignore show and decide by
	 * tabSelected, toggling the container and the secondary fragment.
	 */
	public final void showInfoPanel(boolean show) {
		if (findViewById(R.id.info_fragment_container) == null) { // small screen
			if (tabSelected == 0) {
				mapFragment.setButtonsHidden(show);
				try {
					// commit throws IllegalStateException once the state has been saved. The retry
					// with commitAllowingStateLoss accepts that the change may be lost on restore.
					getSupportFragmentManager().beginTransaction().show(currentFragment).show(mapFragment).commit();
				}
				catch (IllegalStateException e) { // commit is refused after onSaveInstanceState
					getSupportFragmentManager().beginTransaction().show(currentFragment).show(mapFragment)
							.commitAllowingStateLoss();
				}
			}
			else {
				mapFragment.setButtonsHidden(show);
				RelativeLayout.LayoutParams arglp = ((RelativeLayout.LayoutParams) todoButton
						.getLayoutParams());
				// The to-do button's margins are zeroed whenever an info tab is shown on a small
				// layout.
				arglp.setMargins(0, 0, 0, 0);
				todoButton.setLayoutParams(arglp);
				try {
					getSupportFragmentManager().beginTransaction().hide(currentFragment).hide(mapFragment).commit();
				}
				catch (IllegalStateException e) { // commit is refused after onSaveInstanceState
					getSupportFragmentManager().beginTransaction().hide(currentFragment).hide(mapFragment)
							.commitAllowingStateLoss();
				}
			}
		}
		else if (tabSelected != 0) { // large screen
			RelativeLayout.LayoutParams arglp = ((RelativeLayout.LayoutParams) todoButton
					.getLayoutParams());
			arglp.setMargins(0, 0, 0, 0);
			todoButton.setLayoutParams(arglp);
			mapFragment.setButtonsHidden(false);
			findViewById(R.id.info_fragment_container).setVisibility(View.VISIBLE);
			if (secondaryFragment == null) return;
			try {
				getSupportFragmentManager().beginTransaction().show(secondaryFragment).commit();
			}
			catch (IllegalStateException e) { // commit is refused after onSaveInstanceState
				getSupportFragmentManager().beginTransaction().show(secondaryFragment).commitAllowingStateLoss();
			}
		}
		else {
			findViewById(R.id.info_fragment_container).setVisibility(View.GONE);
			mapFragment.setButtonsHidden(false);
			if (secondaryFragment == null) return;
			try {
				getSupportFragmentManager().beginTransaction().hide(secondaryFragment).commit();
			}
			catch (IllegalStateException e) { // commit is refused after onSaveInstanceState
				getSupportFragmentManager().beginTransaction().hide(secondaryFragment).commitAllowingStateLoss();
			}
		}
	}

	/**
	 * For panel 1 to 3, replaces the info panel with a new fragment; for 0, closes it. The
	 * fragment goes into info_fragment_container when the layout has one, otherwise into the main
	 * fragment_container, and on small screens the dock is hidden. A switch that reaches the end
	 * adds a back-stack entry and commits allowing state loss.
	 */
	public final void switchPanel(int panel) {
		float density = getResources().getDisplayMetrics().density;
		int infoContainer = R.id.info_fragment_container;
		FragmentTransaction fragmentTransaction;
		if (panel > 0) {
			if (panel == 1) {
				secondaryFragment = new RouteFragment();
			}
			else if (panel == 2) {
				secondaryFragment = new SatelliteFragment();
				// The satellite view samples every 1000 ms with no minimum distance. Closing the
				// panel on a small screen restores the configured gpsMinTime and gpsMinDistance.
				if (gpsService != null) gpsService.setSampleRate(1000L, 0.0F);
			}
			else if (panel == 3) {
				if (FileUtils.useSailingGoto(getAppContext())) secondaryFragment = new GotoSailingFragment();
				else secondaryFragment = new GoToFragment();
			}
			// setRetainInstance keeps the fragment object across configuration changes.
			secondaryFragment.setRetainInstance(true);
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(findViewById(R.id.info_fragment_container) == null
					? R.id.fragment_container : infoContainer, secondaryFragment);
			if (!isLargeScreen(this)) fragmentTransaction.hide(currentFragment);
		}
		else { // info panel closed, back to base view
			// Closing with no panel open does nothing and pushes nothing onto the back stack.
			if (secondaryFragment == null) return;
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			// Small screens drop the panel and restore the normal GPS rate; large screens keep it
			// visible beside the map.
			if (!isLargeScreen(this)) {
				findViewById(R.id.info_fragment_container);
				fragmentTransaction.remove(secondaryFragment);
				secondaryFragment = null;
				if (gpsService != null) {
					gpsService.setSampleRate(MainTabActivity.gpsMinTime, MainTabActivity.gpsMinDistance);
				}
			}
			else {
				fragmentTransaction.show(secondaryFragment);
			}
			fragmentTransaction.show(currentFragment);
		}
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Stores the dock mode in defaultViewMode and resizes the dock button to match. The screen
	 * orientation is not touched.
	 */
	public final void setOrientationMode(int mode)
	{
		defaultViewMode = mode;
		updateButtonLayout();
	}

	@Override
	public final boolean isRecording() {
		// Returns true when the snapshot's age in whole seconds reaches fixState. For example,
		// lastUpdate 65000 ms and fixTime 5000 ms give 60 s, which is true for any fixState up to
		// 60.
		GpsSnapshot log = getGpsTracker().altitudeTracker;
		return log != null && (log.lastUpdate - log.fixTime) / 1000L >= log.fixState;
	}

	/**
	 * Applies the saved fullscreen flag instead of flipping it. true clears the translucent status
	 * bar and hides the map buttons and the action bar; false forces a non-fullscreen window and
	 * shows both. In either case the dock is shown, the map container made visible and the drawer
	 * button hidden, and the flag is written back to "fullscreen" before a redraw.
	 */
	public final void toggleFullscreen() {
		if (fullscreen) {
			WindowManager.LayoutParams attrib = getWindow().getAttributes();
			attrib.flags &= (~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().setAttributes(attrib);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.show(currentFragment).commitAllowingStateLoss();

			mapContainer.setVisibility(View.VISIBLE);
			mapFragment.setMapButtonsVisible(false);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

			FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
			ft2.show(currentFragment).commitAllowingStateLoss();

			mapContainer.setVisibility(View.VISIBLE);
			mapFragment.setMapButtonsVisible(true);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.show();
			}
		}

		drawerButton.setVisibility(View.GONE);

		Context mContext = AFTrack.getAppContext();
		SharedPreferences sharedPref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("fullscreen", fullscreen);
		EditorApplyHelper.applyOrCommit(editor);

		refreshMapView();
	}

	/**
	 * Wraps the base context in resources for the app language chosen by AFTrack_App; an empty
	 * language keeps the system locale.
	 */
	@Override
	public final void attachBaseContext(Context newBase)
	{
		String newLanguage = AFTrack_App.getAppLanguage();
		super.attachBaseContext(!newLanguage.isEmpty()
				? MapAttributeParser.getLocaleResources(newLanguage, newBase) : newBase);
	}

	/**
	 * TrackingHost hooks that read the active tracker's fix quality and location.
	 */
	@Override
	public final int getProviderType()
	{
		return getGpsTracker().fixQuality;
	}

	@Override
	public final ExtendedLocation getSession()
	{
		return getGpsTracker().location;
	}

	/**
	 * commitNow removes the old map synchronously, before the new one is added. The Brinotor map is
	 * used only while brinotorAvailable is set.
	 */
	public final void resetMapFragment(boolean brinotorRequested) {

		// The Brinotor fragment needs both the request and brinotorAvailable; otherwise a
		// NormalMapFragment is used.
		useBrinotorMap = brinotorAvailable && brinotorRequested;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.remove(mapFragment);
		transaction.commitNow();
		mapFragment = null;

		mapFragment = useBrinotorMap ? new BrinotorMapFragment() : new NormalMapFragment();

		FragmentTransaction transactionNew = getSupportFragmentManager().beginTransaction();
		transactionNew.replace(R.id.map_fragment, mapFragment);
		transactionNew.addToBackStack(null);
		transactionNew.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transactionNew.commitAllowingStateLoss();

		// In fullscreen the map button container is hidden and the map buttons turned off.
		mapContainer.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
		mapFragment.setMapButtonsVisible(!fullscreen);
	}

	/**
	 * Locks or frees the screen orientation from the "rotation" preference. lastDirection first
	 * records the current shape: wider than tall gives LANDSCAPE, otherwise PORTRAIT. "portrait",
	 * "landscape", "atstart" and "auto" map to settings 0 to 3, and any other value picks
	 * landscape on large screens and portrait elsewhere. Example: "atstart" on a display 1920 wide
	 * and 1080 high locks landscape.
	 */
	public final void applyScreenOrientation() {

		defaultDisplay = getWindowManager().getDefaultDisplay();
		int width = defaultDisplay.getWidth();
		int height = defaultDisplay.getHeight();
		int displayConfig = getResources().getConfiguration().orientation;
		int displayOrientation =  defaultDisplay.getOrientation();
		lastDirection = width > height ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		String value = MapAttributeParser.getStringPreference("rotation", "atstart");
		int rotatemap = 0;

		if (value.equalsIgnoreCase("portrait")) {
			rotatemap = 0;
		}
		else if (value.equalsIgnoreCase("landscape")) {
			rotatemap = 1;
		}
		else if (value.equalsIgnoreCase("atstart")) {
			rotatemap = 2;
		}
		else if (value.equalsIgnoreCase("auto")) {
			rotatemap = 3;
		}
		else {
			rotatemap = isLargeScreen(getAppContext()) ? 1 : 0;
		}

		rotationSetting = rotatemap;
		if (rotationSetting == 2) { // default: at start
			setRequestedOrientation(lastDirection);
		}
		else if (rotationSetting == 0) { // portrait
			lastDirection = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (rotationSetting == 1) { // landscape
			lastDirection = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if (rotationSetting == 3) { // auto
			lastDirection = ActivityInfo.SCREEN_ORIENTATION_USER;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}

	/**
	 * Flips route following and brings the rest of the app in line. Starting jumps to the map tab
	 * and applies the route view preferences unless skipRouteView is set. It then finds the
	 * nearest route point, asks whether to start there when that point lies strictly inside the
	 * route, enables the corridor alarm and saves the state. Stopping forgets the last waypoint,
	 * stops and drops the corridor tone and clears the route display flags. The service
	 * notification follows either way.
	 */
	public final void toggleTracking() {
		if (followPosition = !followPosition) {
			routeIcon.setVisibility(View.VISIBLE);
			int tab = tabSelected;
			if (tab != 0) subTabSelected = tab;
			tabSelected = 0;
			if (!isLargeScreen(this)) updatePanelVisibility(tabSelected);
			switchPanel(tabSelected);
			if (!skipRouteView) {
				setOrientationMode(3);
				if (tabSelected == 0) mapFragment.setViewMode(defaultViewMode);
				MapFragmentBase.targetOnTop = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean("onroute_maptargettop", false);
				MapFragmentBase.keepLight = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean("onroute_keeplight", false);
				MapFragmentBase.asymmetricPosition = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean("onroute_asymmetricposition", false);
				mapFragment.applyRouteSettings();
			}
			RouteManager.resetState();
			RouteManager.updateNearestPoint(0);
			int currentPoint = RouteManager.currentPointIndex;
			// the route does not start at its first point: ask the user
			if (currentPoint > 0 && currentPoint < RouteManager.getCurrentRoute().pointCount - 1) {
				// Example: on a route of 10 points, nearest index 4 triggers the question, while
				// index 0 or 9 does not. "No" is handled by AlertClickListener kind 6; "Yes" just
				// closes.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.rte_atstart);
				builder.setPositiveButton(R.string.yes, null);
				builder.setNegativeButton(R.string.no, new AlertClickListener(this, 6));
				builder.show();
			}
			RouteManager.setCorridorAlarm(true);
			FileUtils.setFollowing(getAppContext(), true);
		}
		else {
			WaypointManager.lastWaypoint = null;
			routeIcon.setVisibility(View.INVISIBLE);
			RouteManager.setCorridorAlarm(false);
			ToneGenerator alarm = RouteManager.corridorAlarm;
			if (alarm != null) {
				alarm.setRunning(false);
				RouteManager.corridorAlarm = null;
			}
			MapFragmentBase.targetOnTop = false;
			MapFragmentBase.keepLight = false;
			MapFragmentBase.asymmetricPosition = false;
		}
		GPSService service = gpsService;
		if (service != null) {
			if (followPosition) {
				service.setNotificationType(12);
			}
			else {
				NotificationManager notificationManager = (NotificationManager) service
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// Without recording, the service leaves the foreground and every notification is
				// cancelled. While recording, only notification 12 is removed and the service
				// switches to type 1.
				if (!runTrack) {
					service.stopForeground(true);
					notificationManager.cancelAll();
				}
				else {
					notificationManager.cancel(12);
					service.setNotificationType(1);
				}
			}
		}
	}

	/**
	 * Index 0 shows the map-tab button set and closes the panel area; any other index shows the
	 * panel buttons. The dock button is resized afterwards.
	 */
	public final void updatePanelVisibility(int index) {
		if (index == 0) {
			mapButton.setVisibility(View.GONE);
			bigButton.setVisibility(View.GONE);
			satelliteButton.setVisibility(View.GONE);
			gotoButton.setVisibility(View.GONE);
			infoButton.setVisibility(View.VISIBLE);
			showInfoPanel(false);
		}
		else {
			mapButton.setVisibility(View.VISIBLE);
			bigButton.setVisibility(View.VISIBLE);
			satelliteButton.setVisibility(View.VISIBLE);
			gotoButton.setVisibility(View.VISIBLE);
			infoButton.setVisibility(View.GONE);
			showInfoPanel(true);
		}
		updateButtonLayout();
	}

	/**
	 * Acts only with a bound service and a Bluetooth adapter. An adapter that is off triggers the
	 * system enable request; its result, code 109, makes onActivityResult re-read the GPS device
	 * and restart the mode. An enabled adapter opens settings page 8 under request code 114.
	 */
	@Override
	public final void openBluetoothSettings() {
		if (gpsService != null) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) return;
			if (!adapter.isEnabled()) {
				startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 109);
			}
			else {
				Bundle bundle = new Bundle();
				bundle.putInt("set", 8);
				Intent intent = new Intent(this, SettingsTabFragmentActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 114);
			}
		}
	}

	/**
	 * Flips recording and persists it in one step, then re-reads the stored flag so runTrack
	 * matches what FileUtils reports. Starting applies the track reset rule and the auto-record
	 * modes, creating tracks as needed. Stopping re-opens tracks for the auto-record modes and
	 * ends route following. The service's logging flags follow runTrack.
	 */
	public final void toggleRecording() {
		FileUtils.setRecording(this, runTrack = !runTrack);
		if (runTrack) {
			runTrack = FileUtils.isRecording(appContext);

			trackLogMode = GPSPrefs.getLogMode(AFTrack.appContext);
			autoRecordMode = GPSPrefs.getSmsLogMode(AFTrack.appContext);
			autoRecordStarted = false;
			SharedPreferences sharedPref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// trackreset is in minutes, default 60. A non-number keeps 60, and 0 turns the rule
			// off.
			String minutes = sharedPref.getString("trackreset", "60");
			long trackReset = 60;
			try { trackReset = Integer.parseInt(minutes); }
			catch (NumberFormatException nfe) {}

			// start a new track when the last point is older than the reset time
			if (trackReset != 0) {
				long trackEndTime = 0;
				if (TrackManager.currentTrack() != null) {
					CopyOnWriteArrayList points = TrackManager.currentTrack().points;
					if (points.size() > 0) trackEndTime = ((TrackPoint) points.get(points.size() - 1)).time;
				}
				// Example: a last point 90 minutes old with trackReset 60 gives 90 > 60 and a new
				// track, while exactly 60 minutes keeps the old one. The division truncates, so 60
				// minutes 59 seconds still counts as 60.
				if (trackEndTime > 0 && (System.currentTimeMillis() - trackEndTime) / 1000 / 60 > trackReset) {
					TrackManager.createTrack();
					FileUtils.setTrackIndex(getAppContext(), TrackManager.currentIndex);
					FileUtils.setTrackId(getAppContext(), TrackManager.currentTrack().startMillis);
				}
			}
			// Auto-record mode 1 clears the tracks and the shown track id; mode 2 clears them and
			// refreshes the map layers.
			if (autoRecordMode == 1) {
				autoRecordStarted = true;
				TrackManager.clearTracks();
				FileUtils.setShownTrackId(getAppContext(), -1L);
			}
			else if (autoRecordMode == 2) {
				autoRecordStarted = true;
				TrackManager.clearTracks();
				mapFragment.refreshLayers();
			}

			// With auto-recording and a log mode, a fresh track is created and mapped under key -1
			// in visibleTracks, then saved as the current index and id.
			if (autoRecordMode != 0 && trackLogMode != 0) {
				TrackManager.createTrack();
				long trackID = TrackManager.currentTrack().startMillis;
				TrackManager.visibleTracks.put(-1L, trackID);
				FileUtils.setTrackIndex(getAppContext(), TrackManager.currentIndex);
				FileUtils.setTrackId(getAppContext(), TrackManager.currentTrack().startMillis);
			}

			logIcon.setVisibility(View.VISIBLE);
		}
		else // exit recording
		{
			// On stop, mode 1 passes the current track's start time to TrackManager.startTrack;
			// mode 2 does the same for each visible track id except -1.
			if (autoRecordStarted && autoRecordMode == 1) {
				TrackManager.startTrack(getApplicationContext(), TrackManager.currentTrack().startMillis, null);
			}
			else if (autoRecordStarted && autoRecordMode == 2 && TrackManager.visibleTrackValues().size() > 0) {
				for (Long trackID : (Collection<Long>) TrackManager.visibleTrackValues()) {
					if (trackID.longValue() == -1) continue;
					TrackManager.startTrack(getApplicationContext(), trackID, null);
				}
			}
			autoRecordStarted = false;

			FileUtils.setShownTrackId(getAppContext(), -1L);
			FileUtils.setTrackIndex(getAppContext(), TrackManager.currentIndex);

			logIcon.setVisibility(View.INVISIBLE);
			// Stopping a recording also stops route following.
			if (followPosition) toggleTracking();
		}

		if (gpsService != null) {
			// loggingWasOn and loggingEnabled both take runTrack. The service then starts logging
			// or drops its notification.
			gpsService.loggingWasOn = gpsService.loggingEnabled = runTrack;
			if (runTrack) gpsService.startLogging();
			else gpsService.stopNotification();
		}

	}

	/**
	 * Picks a file to replay. With scoped storage on API 29 or later, the system document picker
	 * opens with text and octet-stream types and a persistable grant. Otherwise DirDialog lists
	 * .log, .nmea and .gpx files from the log path. Both return under request code 104, which
	 * onActivityResult handles.
	 */
	@Override
	public final void openFileBrowser()
	{
		Intent intent;
		if (AppPaths.scopedStorage && Build.VERSION.SDK_INT >= 29) {
			String[] mimetypes = {"text/*", "application/octet-stream"};
			Uri outputUri =  Uri.fromFile(new File( FileUtils.getDocumentsPath(getAppContext())));
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			intent.setType("*/*");

			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, outputUri);
		}
		else {
			intent = new Intent(this, DirDialog.class);
			intent.putExtra("FORMAT_FILTER", "log nmea gpx".split(" "));
			intent.putExtra("START_PATH", FileUtils.getLogPath(getAppContext()));
			intent.putExtra("CAN_SELECT_DIR", false);
			intent.putExtra("CAN_SELECT_FILE", true);
		}

		startActivityForResult(intent, 104);
	}

	/**
	 * TrackingHost hooks, forwarded to the service when it is bound: pausing calls
	 * onGpsModeChanged and resuming calls startUsbReader.
	 */
	@Override
	public final void onPauseTracking() {
		if (gpsService != null) gpsService.onGpsModeChanged();
	}

	@Override
	public final void onResumeTracking() {
		if (gpsService != null) gpsService.startUsbReader();
	}

	/**
	 * Shows the reason for a denied permission, keyed by the action names used in onNewIntent; an
	 * unknown key shows an empty text. The dialog is created once and reused, with a fresh
	 * AFTrackCallbacks each time.
	 */
	public final void showPermissionRationale(final String permission) {

		if (permissionDialog == null) permissionDialog = new MessageToast(this);

		permissionDialog.callback = new AFTrackCallbacks(this);
		CharSequence title = getResources().getText(R.string.permission_get);
		CharSequence text = "";
		if (permission.equals("writeStorageProblem")) {
			text = getResources().getText(R.string.permission_write);
		}
		else if (permission.equals("readSmsProblem")) {
			text = getResources().getText(R.string.permission_sms);
		}
		else if (permission.equals("readIdProblem")) {
			text = getResources().getText(R.string.permission_id);
		}
		permissionDialog.show(text.toString(), title.toString());

	}

	/**
	 * Shows a bundled HTML page in a dialog. The WebView has JavaScript and its database off, no
	 * cache, and file and content access on. Overview mode and wide viewport are each set twice;
	 * the later calls decide, so both end up true. Link clicks go to ActionWebViewClient kind 0.
	 */
	public final void showManualDialog(final int show_content)	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		int noTitle;
		LayoutInflater inflator = LayoutInflater.from(this);
		View layout  = inflator.inflate(R.layout.webview_fragment, null);
		final WebView wv = (WebView) layout.findViewById(R.id.web_view);

		WebSettings wvs = wv.getSettings();
		wvs.setJavaScriptEnabled(false);
		wvs.setDatabaseEnabled(false);
		wvs.setLoadWithOverviewMode(true);
		wvs.setUseWideViewPort(false);
		wvs.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wvs.setLoadWithOverviewMode(true);
		wvs.setUseWideViewPort(true);
		wvs.setAllowFileAccess(true);
		wvs.setAllowContentAccess(true);
		wvs.setDomStorageEnabled(true);

		wv.setVerticalScrollBarEnabled(true);
		wv.setHorizontalScrollBarEnabled(true);

		boolean isGerman = (AFTrack.getAppContext().getResources().getConfiguration().locale).getLanguage().equalsIgnoreCase("de");
		String START_HTML = "file:///android_asset/manual_de/start_de.html";

		// Content 0 is the manual, 1 release notes with a title, 2 the Brinotor page, and
		// anything else release notes without a title.
		if (show_content == 0) {
			if (isGerman) START_HTML = "file:///android_asset/manual_de/start_de.html";
			else START_HTML = "file:///android_asset/manual/start.html";
			noTitle = 1;
		}
		else if (show_content == 1) {
			noTitle = 0;
			if (isGerman) START_HTML = "file:///android_asset/manual_de/releasenotes_start_de.html";
			else START_HTML = "file:///android_asset/manual/releasenotes_start.html";
		}
		else if (show_content == 2) {
			if (isGerman) START_HTML = "file:///android_asset/manual_de/brinotor_start_de.html";
			else START_HTML = "file:///android_asset/manual/brinotor_start.html";
			noTitle = 1;
		}
		else {
			if (isGerman) START_HTML = "file:///android_asset/manual_de/releasenotes_start_de.html";
			else START_HTML = "file:///android_asset/manual/releasenotes_start.html";
			noTitle = 1;
		}
		wv.loadUrl(START_HTML);
		wv.setWebViewClient(new ActionWebViewClient(0, this));

		dialog.setView(layout)
				.setPositiveButton(R.string.ok, new AlertClickListener(this, 14));

		Dialog d = dialog.create();
		d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Only content 1 gets the what's-new title. The others drop the title bar, which is
		// requested before show.
		if (noTitle == 0) d.setTitle(R.string.whatsnew_dialog_title);
		else {
			d.setTitle("");
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		d.show();
	}


    public static int gpsFix;
    /**
     * gpsConnected holds whether READ_SMS is granted and anchorWatching whether READ_CONTACTS is.
     * Both are set in onCreate, updated from permission results and cleared by the "askRightsSms"
     * result.
     */
    public static boolean anchorWatching, gpsConnected;
    public static boolean noAutoCenter;
    public static boolean isSettingsOpen;
    public static boolean isGpsEnabled = true;
    /**
     * Map plugin package taken from the last map download or delete result.
     */
    public static String mapPackage;
    /**
     * Main UI handler, created in onCreate and handed to the AIS and tracking upload services.
     * notifyLoaded and the result handling post messages such as 110 and 111 to it.
     */
    public static UiHandler aisCallback;
    /**
     * Connection to the map plugin, bound by the map download result.
     */
    public static MapPluginConnection mapPluginConnection;
    public ImageView settingsIcon;

    // listeners
    public ScreenStateReceiver screenStateReceiver;
    public ArrayList overlayItems;
    /**
     * Counts accelerometer and magnetometer events so that onSensorChanged recomputes the heading
     * only occasionally; see the throttle there.
     */
    public int lastPanelState;

    /**
     * Runs at most once until gpsServiceStarting is cleared again. Only a failed start below clears it, so
     * a later call can retry; after a successful start every further call does nothing.
     */
    public final void restartGpsService() {
        // Callers include setActive(true) without a bound service and onCreate.
        if(!this.gpsServiceStarting) {
            this.gpsServiceStarting = true;
            // A service left running is stopped and its binding dropped, so the start below
            // creates a fresh one.
            if(this.isServiceRunning()) {
                try {
                    this.stopService(new Intent(this.getApplicationContext(), GPSService.class));
                    if(this.serviceBound) {
                        try {
                            this.unbindService(this.serviceConnection);
                        } catch (IllegalArgumentException e) {
                            Log2.error("AFTrack", "Error unbinding", e);
                        }

                        this.serviceBound = false;
                        gpsService = null;
                    }
                } catch (SecurityException e) {
                    Log2.error("AFTrack", "Error stop service", e);
                }
            }

            Intent intent = new Intent(this.getApplicationContext(), GPSService.class);
            intent.setFlags(intent.getFlags());

            // From API 26 a service start from the background throws IllegalStateException. The
            // code therefore polls the process importance up to 10 times at 50 ms, about half a
            // second, and then tries anyway.
            if(Build.VERSION.SDK_INT >= 26) {
                ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(processInfo);
                // importance 100 is the foreground; wait a moment before starting the service from the background
                boolean inBackground = processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                if(inBackground) {
                    int attempts = 0;

                    while(inBackground && attempts < 10) {
                        ++attempts;

                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                            Log2.error("AFTrack", "Exception.", e);
                        }

                        ActivityManager.getMyMemoryState(processInfo);
                        inBackground = processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    }

                    try {
                        this.startService(intent);
                    } catch (IllegalStateException e) {
                        // Clearing gpsServiceStarting lets the next call try the whole stop and start
                        // again.
                        this.gpsServiceStarting = false;
                    } catch (Exception e) {
                        Log2.error("AFTrack", "Exception.", e);
                        this.gpsServiceStarting = false;
                    }
                } else {
                    this.startService(intent);
                }
            } else {
                this.startService(intent);
            }

            // Flags 0 attach without creating the service, so the binding completes once the
            // started service is up, and serviceConnection then receives it.
            this.bindService(new Intent(this.getApplicationContext(), GPSService.class), this.serviceConnection, 0);
        }
    }

    /**
     * In firstBrinotorStart mode, manual dialog 2 is shown and the "firsttimenavionics" preference is
     * cleared. From API 21, a map entry ending in "brinotor" is added when none exists, then the
     * map fragment is rebuilt.
     */
    public final void setupBrinotor() {
        boolean isFirstStart = true;

        if(firstBrinotorStart) {
            showManualDialog(2);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("firsttimenavionics", false);
            EditorApplyHelper.applyOrCommit(editor);
        }

        // Add the Brinotor map source if it is missing
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // isFirstStart ends false when a map path ending in "brinotor" already exists, so the
            // source is added only once.
            Iterator itMaps = MapManager.maps.iterator();
            while (itMaps.hasNext()) {
                MapInfo mapInfo = (MapInfo) itMaps.next();
                if (mapInfo.path.endsWith("brinotor")) {
                    isFirstStart = false;
                    break;
                }
            }

            if(isFirstStart) {
                MapManager.addMap("Brinotor.brinotor", null, 0L);
            }
        } else {
            MapInfo mapInfo = MapManager.currentMap;
        }

        // reset map fragment
        resetMapFragment(true);

        // The preference load runs 200 ms later and only when the rebuilt fragment is a
        // BrinotorMapFragment.
        if (mapFragment instanceof BrinotorMapFragment) {
            (new Handler()).postDelayed(new PrefsLoader(1), 200L);
        }
    }

    /**
     * Requests fine location, and write storage below API 33, under request code 100, which
     * onRequestPermissionsResult handles. Returns true when nothing is missing or the device is
     * below API 23, and false when a request was issued; the answer arrives later. Example: on API
     * 34 with location denied, only ACCESS_FINE_LOCATION is requested.
     */
    public final boolean requestMissingPermissions() {
        int sdkVersion = Build.VERSION.SDK_INT;
        if(sdkVersion >= 23) {
            int storagePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            // the storage permission is not requested from Android 13 on
            int storageState = sdkVersion >= 33 ? PackageManager.PERMISSION_GRANTED : storagePermission;
            int locationPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
            ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION");
            ArrayList<String> missing = new ArrayList<>();
            if(storageState != PackageManager.PERMISSION_GRANTED) {
                missing.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }

            if(locationPermission != PackageManager.PERMISSION_GRANTED) {
                missing.add("android.permission.ACCESS_FINE_LOCATION");
            }

            if(missing.size() == 0) {
                return true;
            }

            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), 100);
            return false;
        }

        return true;
    }

	/**
	 * Handles the results of settings (114), the file picker (104), Bluetooth enable (109), code
	 * 113, and the list screens (any other code with data, such as 13, 16 and 18 from
	 * onOptionsItemSelected). Non-OK results are ignored. List results are read as independent
	 * keys: route, track, waypoint, area, map and askRightsSms are each checked, so one bundle can
	 * trigger several actions.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		if(resultCode == RESULT_OK) {
			if(requestCode == 114) {
                // Each of the three settings flags refreshes the map view from preferences. A
                // "mapreload" for a .map or .multimap file also clears the overlay, unloads the
                // maps and reloads the current file in mode 1 with its id.
                if(resultData != null && resultData.hasExtra("layoutchange") && resultData.getBooleanExtra("layoutchange", false)) {
                    MapView view = MapFragmentBase.mapView;
                    if(view != null) {
                        view.updateFromPrefs();
                    }
                }

                if(resultData != null && resultData.hasExtra("stylechange") && resultData.getBooleanExtra("stylechange", false)) {
                    MapView view = MapFragmentBase.mapView;
                    if(view != null) {
                        view.updateFromPrefs();
                    }
                }

                if(resultData != null && resultData.hasExtra("mapreload") && resultData.getBooleanExtra("mapreload", false)) {
                    MapView view = MapFragmentBase.mapView;
                    if(view != null) {
                        view.updateFromPrefs();
                        MapInfo currentMap = MapManager.currentMap;
                        if(currentMap != null && (currentMap.path.toLowerCase().endsWith(".map")
                                || MapManager.currentMap.path.toLowerCase().endsWith(".multimap"))) {
                            long mapId = MapManager.currentMap.id;
                            MapOverlay overlay = MapFragmentBase.mapView.overlay;
                            if(overlay != null) {
                                overlay.clear();
                            }

                            MapManager.unloadMaps();
                            MapView reloadView = MapFragmentBase.mapView;
                            reloadView.overlay = null;
                            reloadView.loadMap(MapManager.currentMap.path, 1, mapId);
                        }
                    }
                }
            } else if(requestCode == 104) {
                // Acts only with a bound service. A RESULT_PATH extra comes from DirDialog: its
                // parent folder becomes the track directory and the path the service's file.
                // Otherwise the picker's URI is stored as the file path string. Both restart the
                // GPS mode.
                if(this.gpsService != null) {
                    if(resultData.hasExtra("RESULT_PATH")) {
                        File resultFile = new File(resultData.getExtras().getString("RESULT_PATH"));
                        FileUtils.setTrackDirectory(getAppContext(), resultFile.getParentFile().getPath());
                        GPSService service = this.gpsService;
                        service.filePath = resultData.getExtras().getString("RESULT_PATH");
                        service.onGpsModeChanged();
                    } else {
                        Uri resultUri = resultData.getData();
                        GPSService service = this.gpsService;
                        DocumentFile.fromSingleUri(getAppContext(), resultUri);
                        service.filePath = resultUri.toString();

                        if (service.filePath != null) {
                            service.onGpsModeChanged();
                        }
                    }
                }
            } else if(requestCode == 19) {
                ;
            } else if(requestCode == 109) {
                // Bluetooth enable result: re-read the chosen device and restart the GPS mode.
                GPSService service = this.gpsService;
                if(service != null) {
                    service.btDeviceAddress = GPSPrefs.getGpsBtDevice(this);
                    service.onGpsModeChanged();
                }
            } else if(requestCode == 122) {
                ;
            } else if(requestCode == 113) {
                // Code 113: a missing intent or bundle ends the handling.
                if(resultData == null) {
                    return;
                }

                Bundle bundle = resultData.getExtras();
                if(bundle == null) {
                    return;
                }

                // route: imports the returned file as task 1 and reloads the selected route, then
                // posts 111 to the UI handler and redraws.
                if(bundle.containsKey("route") && bundle.getBoolean("route")) {
                    Uri routeUri = Uri.parse(resultData.getDataString());
                    this.runLoadTask(1, routeUri.getPath());
                    RouteManager.loadRoute(RouteManager.lastRouteSelection);
                    if(this.aisCallback != null) {
                        Message msg = Message.obtain(this.aisCallback, 111);
                        msg.sendToTarget();
                    }

                    refreshMapView();
                }

                // useOverlay: restarts the overlay plugins whose mode equals overlayType.
                if(bundle.containsKey("useOverlay")) {
                    bundle.getBoolean("useOverlay");
                    int overlayType = bundle.getInt("overlayType");
                    fireAlarmListeners(overlayType);
                }

                if(bundle.containsKey("useGribOverlay") && bundle.getBoolean("useGribOverlay")) {
					WindDataManager.windDataMap.clear();
					WindDataManager.timeLabels.clear();
				}

                boolean enabled;
                // Of showgrib, gribrouting, useSensor, fcmshow and uvshow, only the first key
                // present is handled, because they form one else-if chain. showgrib switches to
                // the map tab, dock mode 0, zoom level 9 and setMapZoom(17).
                if(bundle.containsKey("showgrib")) {
                    enabled = bundle.getBoolean("showgrib");
                    if(enabled) {
                        this.subTabSelected = this.tabSelected;
                        this.tabSelected = 0;
                        this.setOrientationMode(0);
                        mapFragment.setZoomLevel(9);
                        WindDataManager.cloudActive = true;
                        this.setMapZoom(17);
                    }
                } else if(bundle.containsKey("gribrouting")) {
                    enabled = bundle.getBoolean("gribrouting");
                } else if(bundle.containsKey("useSensor")) {
                    enabled = bundle.getBoolean("useSensor");
                    int sensorType = bundle.getInt("sensorType");
                    restartSensors(sensorType);
                } else if(bundle.containsKey("fcmshow")) {
                    enabled = bundle.getBoolean("fcmshow");
                } else if(bundle.containsKey("uvshow")) {
                    enabled = bundle.getBoolean("uvshow");
                    // uvshow true marks the settings open and enables tracking; false clears the
                    // UV overlay and its waypoint list.
                    if(enabled) {
                        this.isSettingsOpen = true;
                        this.isTrackingEnabled = true;
                    } else {
                        this.isSettingsOpen = false;
                        TileMath.uvOverlay = null;
                        TileMath.setWaypoints("{\"wpt\":[]}");
                    }
                }

                if(bundle.containsKey("useOnlyFree")) {
                    enabled = bundle.getBoolean("useOnlyFree");
                    if(enabled) {
                        this.isTrackingEnabled = true;
                    } else {
                        this.isTrackingEnabled = false;
                    }
                }

                // show: stores lat/lon (default 0, 0) in anchorPoint, turns on map and waypoint
                // display and switches view modes; false resets to view mode 0.
                if(bundle.containsKey("show")) {
                    enabled = bundle.getBoolean("show");
                    if(enabled) {
                        double lat = bundle.getDouble("lat", 0.0D);
                        double lon = bundle.getDouble("lon", 0.0D);
                        this.anchorPoint = new PointF((float)lat, (float)lon);
                        FileUtils.setShowMaps(getAppContext(), true);
                        FileUtils.setShowWaypoints(getAppContext(), true);
                        mapFragment.setViewMode(0);
                        mapFragment.applyViewMode(13);
                        refreshMapView();
                    } else {
                        mapFragment.applyViewMode(0);
                    }
                }
            } else if(resultData != null) {
                // List screen results: a missing bundle ends the handling.
                Bundle bundle = resultData.getExtras();
                if(bundle == null) {
                    return;
                }

				if(bundle.containsKey("route")) {
					this.setMapZoom(0);
					String routeAction = bundle.getString("route");
					// run toggles route following; show, profile and new switch to the map tab
					// first. These branches change the field tabSelected only and do not call
					// switchPanel.
					if(routeAction != null && routeAction.equalsIgnoreCase("run")) {
						this.toggleTracking();
					} else if(routeAction != null && routeAction.equalsIgnoreCase("show")) {
						if(this.tabSelected != 0) {
							this.subTabSelected = this.tabSelected;
							this.tabSelected = 0;
						}

						FileUtils.setShowRoutes(getAppContext(), true);
						this.setMapZoom(10);
						this.setOrientationMode(0);
						mapFragment.applyViewMode(7);
					} else if(routeAction != null && routeAction.equalsIgnoreCase("profile")) {
                        if(this.tabSelected != 0) {
                            this.subTabSelected = this.tabSelected;
                            this.tabSelected = 0;
                        }

                        FileUtils.putString(this, "profileview_list", String.valueOf(1));
                        this.setOrientationMode(2);
                        mapFragment.setViewMode(this.defaultViewMode);
                        if(DockFragment.dockView != null) {
                            DockFragment.dockView.setDockViewMode(10);
                        }

                        mapFragment.applyViewMode(10);
                    } else if(routeAction.equalsIgnoreCase("new")) {
						if(this.tabSelected != 0) {
							this.subTabSelected = this.tabSelected;
							this.tabSelected = 0;
						}

						// An id that fails to load is ignored, and the branch still redraws.
						try {
							long routeId = bundle.getLong("id");
							RouteManager.loadRoute(routeId);
							FileUtils.setRouteId(getAppContext(), (int) routeId);
							FileUtils.setShowRoutes(getAppContext(), true);
						} catch (Exception e) {
							// ignore a missing or invalid id
						}
					}

					this.refreshMapView();
				}

				// Track actions mirror the route ones: run toggles recording, show and profile
				// switch view modes, and new makes the returned row the current track.
				if(bundle.containsKey("track")) {
					String trackAction = bundle.getString("track");
					if(trackAction.equalsIgnoreCase("run")) {
						this.toggleRecording();
					} else if(trackAction.equalsIgnoreCase("show")) {
						if(this.tabSelected != 0) {
							this.subTabSelected = this.tabSelected;
							this.tabSelected = 0;
						}

						FileUtils.setShowTracks(getAppContext(), true);
                        if(this.isGpsEnabled) {
                            this.setOrientationMode(1);
                            mapFragment.setViewMode(this.defaultViewMode);
                        }

						mapFragment.applyViewMode(6);
                    } else if(trackAction.equalsIgnoreCase("profile")) {
                        if(this.tabSelected != 0) {
                            this.subTabSelected = this.tabSelected;
                            this.tabSelected = 0;
                        }

                        FileUtils.putString(this, "profileview_list", String.valueOf(0));
                        this.setOrientationMode(2);
                        mapFragment.setViewMode(this.defaultViewMode);
                        if(DockFragment.dockView != null) {
                            DockFragment.dockView.setDockViewMode(9);
                        }

                        mapFragment.applyViewMode(9);
                    } else if(trackAction.equalsIgnoreCase("new")) {
						if(this.tabSelected != 0) {
							this.subTabSelected = this.tabSelected;
							this.tabSelected = 0;
						}

						try {
							long trackId = bundle.getLong("id");
                            TrackManager.setCurrentTrackIndex(trackId);
							// the list hands back its row: the logger records into the track of that row
							FileUtils.setTrackId(getAppContext(), TrackManager.trackAt((int) trackId).startMillis);
							FileUtils.setShowTracks(getAppContext(), true);
						} catch (Exception e) {
							// ignore a missing or invalid id
						}
					}

					this.refreshMapView();
				}

				if(bundle.containsKey("waypoint")) {
					String waypointAction = bundle.getString("waypoint");
					if(waypointAction.contentEquals("show")) {
						if(this.tabSelected != 0) {
							this.subTabSelected = this.tabSelected;
							this.tabSelected = 0;
						}

						FileUtils.setShowWaypoints(getAppContext(), true);
                        if(this.isGpsEnabled) {
                            this.setOrientationMode(4);
                        }

						mapFragment.applyViewMode(3);
					} else if(waypointAction.contentEquals("getfromwptbearing")) {
						if(this.tabSelected != 0) {
							this.subTabSelected = this.tabSelected;
							this.tabSelected = 0;
						}

						FileUtils.setShowWaypoints(getAppContext(), true);
                        this.setOrientationMode(0);
						mapFragment.applyViewMode(4);
					} else if(waypointAction.contentEquals("goto")) {
						// goto saves the dock mode in gpsFix so goto_cancel can restore it, then
						// starts the goto through setTrackingMode(2).
						if(this.tabSelected != 0) {
							this.subTabSelected = this.tabSelected;
							this.tabSelected = 0;
						}

                        this.gpsFix = this.defaultViewMode;
						this.setTrackingMode(2);
						mapFragment.applyViewMode(3);
					} else if(waypointAction.contentEquals("anchoralarm")) {
						// anchoralarm anchors at the current waypoint. It is stored as the anchor
						// waypoint, and its point converted into an ExtendedLocation for setAnchor
						// with fromWaypoint true.
						if(this.tabSelected != 0) {
							this.subTabSelected = this.tabSelected;
							this.tabSelected = 0;
						}

                        FileUtils.setShowWaypoints(getAppContext(), true);
                        this.setAnchorWaypoint(WaypointManager.currentWaypoint);
                        TrackPoint anchorPosition = WaypointManager.currentWaypoint.toRoutePoint();
						ExtendedLocation anchorLocation = new ExtendedLocation("n");
						anchorLocation.setFromRecord(anchorPosition);
                        this.setAnchor(true, true, anchorLocation);
                    } else if(waypointAction.contentEquals("windalarm")) {
						// windalarm only switches to the map tab.
						if(this.tabSelected != 0) {
							this.subTabSelected = this.tabSelected;
							this.tabSelected = 0;
						}
					}

					this.refreshMapView();
				}

                if(bundle.containsKey("area")) {
                    String areaAction = bundle.getString("area");
                    if(areaAction.equalsIgnoreCase("show")) {
                        if(this.tabSelected != 0) {
                            this.subTabSelected = this.tabSelected;
                            this.tabSelected = 0;
                        }

                        FileUtils.setShowAreas(getAppContext(), true);
                        this.setMapZoom(12);
                        mapFragment.applyViewMode(8);
                    }
                }

                // Map results branch on "maptype": offline, online, or anything else including
                // none.
                if(bundle.containsKey("map")) {
					String mapType = bundle.getString("maptype");
					String mapAction;
					if(mapType != null && mapType.equalsIgnoreCase("offline")) {
						mapAction = bundle.getString("map");
						if(mapAction != null && mapAction.equalsIgnoreCase("show")) {
							// The map branches copy tabSelected without testing it, so
							// subTabSelected becomes 0 when the map tab was already showing.
							this.subTabSelected = this.tabSelected;
							this.tabSelected = 0;

							try {
								long mapId = bundle.getLong("id");
                                MapManager.reloadPending = true;
								mapFragment.selectOnlineMap(mapId);
								mapFragment.applyViewMode(11);
							} catch (Exception e) {
								// ignore a missing or invalid id
							}
						} else if(mapAction != null && mapAction.equalsIgnoreCase("new")) {
							this.subTabSelected = this.tabSelected;
							this.tabSelected = 0;

							try {
								long mapId = bundle.getLong("id");
                                MapManager.reloadPending = true;
								mapFragment.selectOnlineMap(mapId);
							} catch (Exception e) {
								// ignore a missing or invalid id
							}
						} else if(mapAction != null && mapAction.equalsIgnoreCase("brinotor")) {
                            // brinotor: dock mode 0, then setupBrinotor, which adds the source if
                            // it is missing and rebuilds the map fragment.
                            this.subTabSelected = this.tabSelected;
                            this.tabSelected = 0;
                            this.setOrientationMode(0);
                            this.setupBrinotor();
                        }

                        FileUtils.setShowMaps(getAppContext(), true);
                        this.refreshMapView();
                    } else {
                        if(mapType != null && mapType.equalsIgnoreCase("online")) {
                            mapAction = bundle.getString("map");
                            if(mapAction != null && mapAction.equalsIgnoreCase("download")) {
                                this.subTabSelected = this.tabSelected;
                                this.tabSelected = 0;
                                this.setOrientationMode(0);
                                // Online download selects map source -1 at zoom level 12 with
                                // setMapZoom(15).
                                mapFragment.selectMapSource(-1);
                                mapFragment.setZoomLevel(12);
                                setMapZoom(15);
                            } else if(mapAction != null && mapAction.equalsIgnoreCase("new")) {
                                this.subTabSelected = this.tabSelected;
                                this.tabSelected = 0;

                                try {
                                    long mapId = bundle.getLong("id");
                                    MapManager.reloadPending = true;
                                    mapFragment.selectMapSource((int) mapId);
                                } catch (Exception e) {
                                    // ignore a missing or invalid id
                                }
                            }
                        } else {
                            mapAction = bundle.getString("map");
                            if(mapAction != null && mapAction.equalsIgnoreCase("new")) {
                                this.subTabSelected = this.tabSelected;
                                this.tabSelected = 0;
                                try {
                                    long mapId = bundle.getLong("id");
                                    mapFragment.selectMapSource((int) mapId);
                                } catch (Exception e) {
                                    // ignore a missing or invalid id
                                }
                            } else if(mapAction != null && mapAction.equalsIgnoreCase("calibrate")) {
                                // calibrate: the id defaults to -1, and a missing file name ends
                                // the handling before anything changes.
                                long mapId = bundle.getLong("id", -1L);
                                String fileName = bundle.getString("filename");
                                if(fileName == null) {
                                    return;
                                }

                                // The map id is kept as an int in pendingMapId, and the file name
                                // in pendingMapName.
                                MapFragmentBase.pendingMapId = (int) mapId;
                                MapFragmentBase.pendingMapName = fileName;
                                this.subTabSelected = this.tabSelected;
                                this.tabSelected = 0;
                                this.setMapZoom(13);
                            } else if(mapAction != null && mapAction.equalsIgnoreCase("download")) {
                                this.subTabSelected = this.tabSelected;
                                this.tabSelected = 0;
                                this.setOrientationMode(0);

                                // Download through a map plugin: package and map id come from the
                                // bundle, the centre goes into anchorPoint and the zoom defaults
                                // to 7. Without a stored "st_mappkg", the first installed map
                                // plugin is taken and saved.
                                this.mapPackage = bundle.getString("map_pkg");
                                String mapId = bundle.getString("map_id");
                                double lat = bundle.getDouble("map_lat", 0.0D);
                                double lon = bundle.getDouble("map_lon", 0.0D);
                                int zoom = bundle.getInt("map_zoom", 7);
                                this.anchorPoint = new PointF((float) lat, (float) lon);
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                                String pluginPackage = prefs.getString("st_mappkg", null);
                                if(pluginPackage == null) {
                                    ResolveInfo pluginInfo = (ResolveInfo) TileMath.queryPlugins(this, "aftrack.intent.category.MAP_PLUGIN").get(0);
                                    pluginPackage = pluginInfo.activityInfo.packageName;
                                    FileUtils.setMapPackage(this, pluginPackage);
                                }

                                if(pluginPackage != null) {
                                    // The new connection is bound through PICK_PLUGIN with the map
                                    // plugin category and package. Message 110 passes the plugin
                                    // package and category to the UI handler.
                                    this.mapPluginConnection = new MapPluginConnection(pluginPackage, mapId, new TrackHandler(0));
                                    (new Intent()).setClassName(pluginPackage, "aftrack.intent.category.MAP_PLUGIN");
                                    Intent pluginIntent = new Intent("aftrack.intent.action.PICK_PLUGIN");
                                    pluginIntent.addCategory("aftrack.intent.category.MAP_PLUGIN");
                                    pluginIntent.setPackage(pluginPackage);
                                    this.bindService(pluginIntent, this.mapPluginConnection, Context.BIND_AUTO_CREATE);
                                }

                                String packageName = this.mapPackage;
                                Message message = Message.obtain(this.aisCallback, 110);
                                Bundle data = new Bundle();
                                data.putString("pkg", packageName);
                                data.putString("servicename", "aftrack.intent.category.MAP_PLUGIN");
                                data.putString("categories", "aftrack.intent.category.MAP_PLUGIN");
                                message.setData(data);
                                message.sendToTarget();
                                mapFragment.selectMapSource(-1);
                                mapFragment.setZoomLevel(zoom);
                                mapFragment.applyViewMode(13);
                                setMapZoom(14);
                            } else if(mapAction != null && mapAction.equalsIgnoreCase("delete")) {
                                this.subTabSelected = this.tabSelected;
                                this.tabSelected = 0;
                                this.setOrientationMode(0);
                                this.mapPackage = bundle.getString("map_pkg");
                                String mapId = bundle.getString("map_id");
                                // delete asks for confirmation with the map id as message, and
                                // AlertClickListener kind 1 handles Yes. Nothing happens without
                                // bound map plugins or with a missing package or id.
                                if(this.listenerList == null) {
                                    return;
                                }

                                if(mapPackage == null || mapId == null) {
                                    return;
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setIcon(android.R.drawable.ic_menu_delete);
                                builder.setTitle(de.dortetia.aftrack.lite.R.string.delete_dialog);
                                builder.setMessage(mapId);
                                builder.setPositiveButton(de.dortetia.aftrack.lite.R.string.yes, new AlertClickListener(this, 1));
                                builder.setNegativeButton(de.dortetia.aftrack.lite.R.string.no, null);
                                builder.show();
                                mapFragment.applyViewMode(0);
                                setMapZoom(0);
                            }
                        }
                    }
                }

                // askRightsSms clears both permission flags.
                if(bundle.containsKey("askRightsSms") && bundle.getBoolean("askRightsSms")) {
                    this.gpsConnected = false;
                    this.anchorWatching = false;
                }
            }
        }
    }

   /**
    * Goto state, written by setTrackingMode and the waypoint-cancel menu: 0 none, 2 going to a
    * waypoint. While it is 2, prepareTodoMenu swaps the route-start entry for goto-cancel.
    */
   public static int mapState = 0;
   /**
    * Cleared by the restart menu entries before the route is toggled.
    */
   public static boolean routeAutoRestart;
   /**
    * While set, onDestroy keeps the service binding in the case where the service stays running.
    * onDestroy resets it to false at its end.
    */
   public static boolean isFinishing = false;
   /**
    * TrackManager instance. Its colors list feeds the colour picker in the tool menu, and a
    * storage grant re-initialises it.
    */
   public static TrackManager alarmSettings;
   /**
    * MapManager instance created in onCreate; a storage grant re-initialises it.
    */
   public static MapManager mapLoader;
   
   @Override
   public final void onConfigurationChanged(Configuration config) {
      // Rebuilds the layout for the new configuration instead of letting the activity restart:
      // fragments are detached, the main layout re-inflated and the fragments re-attached. Views,
      // panels, drawer toggle and fullscreen state are then re-applied. While not resumed, the
      // detach and attach steps are skipped and fragmentsDetached asks onResumeFragments to redo
      // the rebuild.
      super.onConfigurationChanged(config);
      // in state 5 the layout is only rebuilt while in multi-window mode
      if (lastDirection == 5) {
         boolean isInMultiWindow = false;
         if (Build.VERSION.SDK_INT >= 24) {
            Context context = this;
            // this is already an Activity, so the loop body is skipped and act is this activity.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
               context = ((ContextWrapper) context).getBaseContext();
            }
            Activity act = context instanceof Activity ? (Activity) context : null;
            isInMultiWindow = act.isInMultiWindowMode();
         }
         
         // Outside multi-window mode, state 5 returns here; any other lastDirection continues with
         // the rebuild.
         if (!isInMultiWindow) return;
      }
      
      this.invalidateOptionsMenu();
      
      Display display = this.getWindowManager().getDefaultDisplay();
      boolean isPortrait = display.getWidth() <= display.getHeight();
      // 1 and 0 equal ActivityInfo's PORTRAIT and LANDSCAPE values, which updateButtonLayout
      // reads.
      lastDirection = isPortrait ? 1 : 0;
     
      FragmentManager manager = this.getSupportFragmentManager();
      
      if (resumed) {
         FragmentTransaction transaction = manager.beginTransaction();
         transaction.detach(AFTrack.currentFragment);
         transaction.detach(AFTrack.mapFragment);
         if (AFTrack.secondaryFragment != null) {
            transaction.detach(AFTrack.secondaryFragment);
         }
         // Detaching before setContentView and attaching afterwards lets the fragments build their
         // views into the new layout's containers.
         transaction.commitAllowingStateLoss();
      }
      
      setContentView(de.dortetia.aftrack.lite.R.layout.main);
      
      if (resumed) {
         FragmentTransaction transaction = manager.beginTransaction();
         transaction.attach(AFTrack.currentFragment);
         transaction.attach(AFTrack.mapFragment);
         if (AFTrack.secondaryFragment != null) {
            transaction.attach(AFTrack.secondaryFragment);
         }
         transaction.commitAllowingStateLoss();
      }
      
      // Running the pending attach now makes the fragment views exist before initViews looks them
      // up.
      this.getSupportFragmentManager().executePendingTransactions();
      
      this.initViews();
      this.switchPanel(tabSelected);
      this.menuDrawerToggle.onConfigurationChanged(config);
      refreshMapView();
      this.updatePanelVisibility(tabSelected);
      
      // Fullscreen is re-applied only while resumed; otherwise onResumeFragments takes over.
      if (AFTrack.resumed) {
         this.toggleFullscreen();
      } else {
         this.fragmentsDetached = true;
      }
      
      Display display1 = this.getWindowManager().getDefaultDisplay();
      
      RelativeLayout container = (RelativeLayout)this.findViewById(de.dortetia.aftrack.lite.R.id.map_fragment);
      int containerWidth = container.getWidth();
      int containerHeight = container.getHeight();
      int fragmentWidth = mapContainer.getWidth();
      int rotation = getScreenOrientation(display1);
      
      ViewTreeObserver observer = container.getViewTreeObserver();
      // A global layout listener and a posted runnable finish the layout work once the container
      // has been measured. The sizes read just before may still be from the old layout.
      observer.addOnGlobalLayoutListener(new TrackLayoutListener(this, container));
      
      container.post(new android.support.v4.media.CallbackRunnable(this, container, display1, 1));
   }
   
   @Override
   public final boolean onContextItemSelected(MenuItem item) {
      // Items from the overlay button's menu (numeric ids added in onCreateContextMenu) are
      // handled first. isChecked reports the state shown when the menu opened, so each toggle
      // writes the opposite.
      switch(item.getItemId()) {
         case 102:
            // Course-up and target-up (115) exclude each other: turning one on turns the other
            // off.
            if(item.isChecked())
            {
               FileUtils.setCourseUp(getContext(), false);
            }
            else
            {
               FileUtils.setCourseUp(getContext(), true);
               FileUtils.setTargetUp(getContext(), false);
            }
            return true;
         case 103:
            if(item.isChecked())
            {
               FileUtils.setShowCompass(getContext(), false);
            }
            else
            {
               FileUtils.setShowCompass(getContext(), true);
            }
            return true;
         case 104:
            if(item.isChecked())
            {
               FileUtils.setShowScale(getContext(), false);
            }
            else
            {
               FileUtils.setShowScale(getContext(), true);
            }
            return true;
         case 105:
            if(item.isChecked())
            {
               FileUtils.setShowGrid(getContext(), false);
            }
            else
            {
               FileUtils.setShowGrid(getContext(), true);
            }
            return true;
         case 106: {
            // Toggles the extra visibility of the waypoint overlay on the map fragment.
            if (item.isChecked()) {
               mapFragment.waypointOverlay.setVisibility(false);
            } else {
               mapFragment.waypointOverlay.setVisibility(true);
            }
            
            refreshMapView();
            return true;
         }
         case 107:
            if(item.isChecked())
            {
               FileUtils.setShowCrosshair(getContext(), false);
            }
            else
            {
               FileUtils.setShowCrosshair(getContext(), true);
            }
            return true;
         case 108: {
            AlertDialog.Builder maptitle = new AlertDialog.Builder(this);
            maptitle.setTitle(de.dortetia.aftrack.lite.R.string.menu_overlay);
            
            // base maps first, then the titles of the overlay maps
            ArrayList mylist = new ArrayList(MapManager.restrictedMaps);
            ArrayList all_maps = MapManager.overlayMaps;
            
            MapInfo m;
            for (int i = 0; i < all_maps.size(); i++) {
               m = (MapInfo) all_maps.get(i);
               mylist.add(m.title);
            }
            CharSequence[] csa = new String[mylist.size()];
            boolean[] checkedItems = new boolean[mylist.size()];
            
            // Example: 2 restricted maps and 3 overlays give 5 entries, and MapManager.selection 3
            // checks the second overlay.
            for (int i = 0; i < mylist.size(); i++) {
               csa[i] = (CharSequence) mylist.get(i);
               checkedItems[i] = (MapManager.selection == i);
            }
            
            maptitle.setMultiChoiceItems(csa, checkedItems, new MultiChoiceClickListener(0));
            AlertDialog maptitleAlert = maptitle.create();
            maptitleAlert.show();
            
            return true;
         }
         case 109:
         {
            SharedPreferences.Editor prefs;
            // Only the "nightmode" preference is written. onSharedPreferenceChanged then falls
            // through to its reload of display, dock and map settings.
            if (item.isChecked()) {
               prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
               prefs.putBoolean("nightmode", false);
            } else {
               prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
               prefs.putBoolean("nightmode", true);
            }
            EditorApplyHelper.applyOrCommit(prefs);
            return true;
         }
         case 110: {
            // Off clears the anchor layer; on anchors at the current tracker location.
            if (item.isChecked()) {
               setAnchor(false, false, null);
               mapFragment.anchorLayer.setLocation(null);
            } else {
               setAnchor(true, false, getMapSettings());
               mapFragment.anchorLayer.setLocation(new GeoPoint(AFTrack.anchorLocation));
            }
            
            refreshMapView();
            return true;
         }
         case 111:
            refreshMapView();
            return true;
         case 112:
            setMapZoom(7);
            return true;
         case 113: {
            // 113 is added for .map, .multimap, .031 and .000 files and opens the common layout
            // dialog.
            MapLayoutDialog.createLayoutDialog(this, new AFTrackCallbacks(this)).show();
            return true;
         }
         case 114: {
            // 114 is added only for a .brinotor map, so the cast to BrinotorMapFragment relies on
            // that map being loaded. The switches and seek bar start from the chart settings: map
            // mode, depth unit, easy view and the depth areas.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            AlertDialog.Builder layoutBuilder = new AlertDialog.Builder(this);
            PreferenceManager.getDefaultSharedPreferences(this);
            getSharedPreferences("map_layout", Context.MODE_PRIVATE);
            View layoutView = inflater.inflate(de.dortetia.aftrack.lite.R.layout.dialog_brinotor_map_styles, null);
            MapLayoutDialog.activity = this;
            layoutBuilder.setTitle(de.dortetia.aftrack.lite.R.string.menu_layout);
            NMSMapSettings settings = ((BrinotorMapFragment) mapFragment).getMapView().getSettings();
            settings.getType();
            Switch typeSwitch = (Switch) layoutView.findViewById(de.dortetia.aftrack.lite.R.id.switchType);
            typeSwitch.setChecked(settings.getMapMode() != NMSEnum.NMSMapMode.NMSMapModeDefault);
            typeSwitch.setOnCheckedChangeListener(new SonarModeListener());
            NMSEnum.NMSDepthUnit depthUnit = settings.getDepthUnit();
            TextView depthLabel = (TextView) layoutView.findViewById(de.dortetia.aftrack.lite.R.id.tv_depth);
            depthLabel.setText(getResources().getText(de.dortetia.aftrack.lite.R.string.dock_gps_depth_label));
            depthLabel.setOnClickListener(new DepthUnitDialogListener(this, depthUnit));
            Switch easySwitch = (Switch) layoutView.findViewById(de.dortetia.aftrack.lite.R.id.switchEasy);
            easySwitch.setChecked(((BrinotorMapFragment) mapFragment).getMapView().getSettings().isEasyViewEnabled());
            easySwitch.setOnCheckedChangeListener(new EasyViewToggleListener());
            TextView safetyText = (TextView) layoutView.findViewById(de.dortetia.aftrack.lite.R.id.textsafety);
            SeekBar safetyBar = (SeekBar) layoutView.findViewById(de.dortetia.aftrack.lite.R.id.seekBarSafety);
            int depthAreasMax = settings.getDepthAreasMax();
            settings.getDepthAreasMin();
            int depthAreas = settings.getDepthAreas();
            safetyBar.setMax(depthAreasMax);
            safetyBar.setProgress(depthAreas);
            // Example: depth areas 10 with the depth unit at ordinal 0 shows "10" followed by the
            // first entry of entryvalues_list_depthmeasure.
            safetyText.setText(depthAreas + MapLayoutDialog.activity.getResources()
                  .getStringArray(de.dortetia.aftrack.lite.R.array.entryvalues_list_depthmeasure)[depthUnit.ordinal()]);
            safetyBar.setOnSeekBarChangeListener(new DepthSeekBarListener(safetyText));
            layoutBuilder.setView(layoutView);
            layoutBuilder.setPositiveButton(de.dortetia.aftrack.lite.R.string.ok, new MapLanguageClickListener(4));
            layoutBuilder.create().show();
            return true;
         }
         case 115:
            if(item.isChecked())
            {
               FileUtils.setTargetUp(getContext(), false);
            }
            else
            {
               FileUtils.setTargetUp(getContext(), true);
               FileUtils.setCourseUp(getContext(), false);
            }
            return true;
         case 116: {
            // The list is rebuilt before it is shown, so it reflects plugins installed since
            // start. AlertClickListener kind 11 handles the pick.
            overlayPluginList.clear();
            loadOverlayPlugins();
            AlertDialog.Builder pPickerBuilder = new AlertDialog.Builder(this);
            pPickerBuilder.setTitle(de.dortetia.aftrack.lite.R.string.menu_overlay_plugin);
            
            CharSequence[] pPickerChoice = new CharSequence[overlayPluginList.size()];
            for (int i = 0; i < overlayPluginList.size(); i++) {
               pPickerChoice[i] = (CharSequence) ((HashMap) overlayPluginList.get(i)).get("label");
            }
            
            pPickerBuilder.setItems(pPickerChoice, new AlertClickListener(this, 11));
            AlertDialog overlayPluginPicker = pPickerBuilder.create();
            overlayPluginPicker.show();
            return true;
         }
         case 117:
            
            // setWindAlarm ignores the request when the tracker has no bearing.
            if (item.isChecked()) {
               setWindAlarm(false);
               
            } else setWindAlarm(true);
            
            refreshMapView();
            return true;
      }
      
      // Resource-id items from the tool and dock menus. Cases that break reach the end, where the
      // dock and map view mode are re-applied on the map tab; cases that return skip that step.
      switch (item.getItemId()) {
         // Dock modes 0 to 6: set the mode, run it on the dock and pass it to the map.
         case de.dortetia.aftrack.lite.R.id.dock_none: {
            setOrientationMode(0);
            DockFragment.runOnDock(defaultViewMode);
            mapFragment.setViewMode(defaultViewMode);
            break;
         }
         case de.dortetia.aftrack.lite.R.id.dock_track: {
            setOrientationMode(1);
            DockFragment.runOnDock(defaultViewMode);
            mapFragment.setViewMode(defaultViewMode);
            break;
         }
         case de.dortetia.aftrack.lite.R.id.dock_profile: {
            setOrientationMode(2);
            DockFragment.runOnDock(defaultViewMode);
            mapFragment.setViewMode(defaultViewMode);
            break;
         }
         case de.dortetia.aftrack.lite.R.id.dock_route: {
            setOrientationMode(3);
            DockFragment.runOnDock(defaultViewMode);
            mapFragment.setViewMode(defaultViewMode);
            break;
         }
         case de.dortetia.aftrack.lite.R.id.dock_wpt: {
            setOrientationMode(4);
            DockFragment.runOnDock(defaultViewMode);
            mapFragment.setViewMode(defaultViewMode);
            break;
         }
         case de.dortetia.aftrack.lite.R.id.dock_big: {
            setOrientationMode(5);
            DockFragment.runOnDock(defaultViewMode);
            mapFragment.setViewMode(defaultViewMode);
            break;
         }
         case de.dortetia.aftrack.lite.R.id.dock_sat: {
            setOrientationMode(6);
            DockFragment.runOnDock(defaultViewMode);
            mapFragment.setViewMode(defaultViewMode);
            break;
         }
         // Ends waypoint picking: container 0, mapState 0, and the corridor alarm service stopped.
         case de.dortetia.aftrack.lite.R.id.getwpt_cancel: {
            if (mapFragment != null) mapFragment.switchContainer(0);
            mapState = 0;
            Context context = getApplicationContext();
            Intent ir = new Intent(context, CorridorRoutingAlarmService.class);
            stopService(ir);
            refreshMapView();
            break;
         }
         case de.dortetia.aftrack.lite.R.id.getwptfrommap: {
            // Sets the current waypoint to the map centre. It switches to the map tab, adds a
            // waypoint from the position in map modes 1 and 2, stamps it with the time of the
            // current location, then selects and saves its index. WaypointManager.currentWaypoint
            // has to exist.
            if (tabSelected != 0) {
               subTabSelected = tabSelected;
            }
            tabSelected = 0;
            switchPanel(tabSelected);
            
            if (MapFragmentBase.getMapMode() == 1 || MapFragmentBase.getMapMode() == 2) {
               WaypointManager.addCurrentLocationWaypoint();
            }
            
            if (mapFragment != null) mapFragment.switchContainer(0);
            WaypointManager.currentWaypoint.recordedAt = getMapSettings().getTime();
            WaypointManager.currentWaypoint.setLatitude(MapFragmentBase.getCenterLocation().getLatitude());
            WaypointManager.currentWaypoint.setLongitude(MapFragmentBase.getCenterLocation().getLongitude());
            WaypointManager.selectWaypointByIndex((int) WaypointManager.currentIndex);
            FileUtils.saveWaypointIndex(getContext(), WaypointManager.currentIndex);
            
            refreshMapView();
            break;
         }
         case de.dortetia.aftrack.lite.R.id.goto_cancel: {
            // Restores the dock mode saved in gpsFix and ends the goto.
            setOrientationMode(gpsFix);
            DockFragment.runOnDock(defaultViewMode);
            mapFragment.setViewMode(defaultViewMode);
            
            setTrackingMode(0);
            refreshMapView();
            break;
         }
         case de.dortetia.aftrack.lite.R.id.todo_routerestart:
         case de.dortetia.aftrack.lite.R.id.route_restart:
            routeAutoRestart = false;
            // fall through: a restart toggles the route like a cancel
         case de.dortetia.aftrack.lite.R.id.route_cancel: {
            toggleTracking();
            refreshMapView();
            break;
         }
         case de.dortetia.aftrack.lite.R.id.todo_gotowpt: {
            // Without a current waypoint, the item is not consumed.
            if (WaypointManager.currentWaypoint == null) return false;
            
            setTrackingMode(2);
            gpsFix = defaultViewMode;
            if (isGpsEnabled) {
               setOrientationMode(4);
               DockFragment.runOnDock(defaultViewMode);
               mapFragment.setViewMode(defaultViewMode);
            }
            
            return true;
         }
         case de.dortetia.aftrack.lite.R.id.todo_newtrackstart: {
            // A fresh track is created and saved before recording starts. If no track results, the
            // item returns false without starting.
            TrackManager.createTrack();
            FileUtils.saveTrackIndex(getContext(), TrackManager.currentIndex);
            if (TrackManager.currentTrack() == null) {
               return false;
            }
            FileUtils.saveTrackId(getContext(), TrackManager.currentTrack().startMillis);
            toggleRecording();
            refreshMapView();
            return true;
         }
         case de.dortetia.aftrack.lite.R.id.todo_routestart:
            
            toggleTracking();
            refreshMapView();
            
            return true;
         case de.dortetia.aftrack.lite.R.id.todo_selectdock: {
            AlertDialog.Builder todoDockTitle = new AlertDialog.Builder(this);
            todoDockTitle.setTitle(de.dortetia.aftrack.lite.R.string.menu_selectdock);
            todoDockTitle.setItems(getResources().getTextArray(de.dortetia.aftrack.lite.R.array.list_menu_dock), new AlertClickListener(this, 7));
            AlertDialog todoDock = todoDockTitle.create();
            todoDock.show();
            return true;
         }
         case de.dortetia.aftrack.lite.R.id.todo_sendposition:
            showSendPositionDialog(getContext(), getMapSettings());
            return true;
         case de.dortetia.aftrack.lite.R.id.todo_sendsmscommand:
            // Consumed without any action.
            return true;
         case de.dortetia.aftrack.lite.R.id.todo_setOsmColor: {
            // Lists the label texts of alarmSettings.colors; AlertClickListener kind 8 handles the
            // pick. prepareTodoMenu offers this entry only while recording with a non-empty list.
            if (alarmSettings.colors.size() > 0) {
               AlertDialog.Builder b2 = new AlertDialog.Builder(this);
               b2.setTitle(de.dortetia.aftrack.lite.R.string.menu_osmcolor);
               
               ArrayList mainlist = alarmSettings.colors;
               CharSequence[] auswahl = new CharSequence[mainlist.size()];
               for (int i = 0; i < alarmSettings.colors.size(); i++) {
                  LabelItem colorlabel = ((LabelItem) alarmSettings.colors.get(i));
                  auswahl[i] = colorlabel.text;
               }
               
               b2.setItems(auswahl, new AlertClickListener(this, 8));
               AlertDialog colorPicker = b2.create();
               colorPicker.show();
            }
            break;
         }
         case de.dortetia.aftrack.lite.R.id.todo_startPlugin:
            
            // pluginList keeps its header at index 0. More than one entry therefore means at least
            // one real plugin and shows a picker (kind 9); exactly one shows the plugin help page
            // instead.
            pluginList.clear();
            loadPlugins();
            if (pluginList.size() > 1) {
               AlertDialog.Builder pluginPickerBuilder = new AlertDialog.Builder(this);
               pluginPickerBuilder.setTitle(de.dortetia.aftrack.lite.R.string.menu_selectplugin);
               
               CharSequence[] pluginChoice = new CharSequence[pluginList.size()];
               for (int i = 0; i < pluginList.size(); i++) {
                  pluginChoice[i] = (CharSequence) ((HashMap) pluginList.get(i)).get("label");
               }
               
               pluginPickerBuilder.setItems(pluginChoice, new AlertClickListener(this, 9));
               AlertDialog pluginPicker = pluginPickerBuilder.create();
               pluginPicker.show();
            } else if (pluginList.size() == 1) {
               showPluginDialog(this);
            }
            return true;
         case de.dortetia.aftrack.lite.R.id.todo_trackstart:
            toggleRecording();
            refreshMapView();
            return true;
         default:
            // Unknown ids go on to onOptionsItemSelected. That is where the settings entries (8 to
            // 13 and 20) and the visibility entry (101) from onCreateContextMenu are handled.
            return onOptionsItemSelected(item);
      }
      
      if (tabSelected == 0) {
         DockFragment.runOnDock(defaultViewMode);
         mapFragment.setViewMode(defaultViewMode);
      }
      return true;
   }


	/**
	 * Managers held statically. onCreate creates them on a fresh launch and re-creates them only
	 * while they are null, so a recreated activity reuses them.
	 */
	public static WaypointManager anchorTracker;
	public static WindDataManager routeController;
	public static double referenceValue;
	public static boolean appVisible;
	/**
	 * Set in onCreate from GoogleApiAvailability.
	 */
	public static boolean playServicesAvailable;
	public static ImageView statusIcon;
	public static RouteManager activeRoute;
	public static AreaManager gpxWriter;
	public static boolean firstRun = true;
	/**
	 * From "fallbackmap"; 0 when the value is not a number.
	 */
	public static int fallbackMapId = 0;
	public static boolean anchorSet;

	public ImageView centerIcon;
	public ImageView leftIcon;
	public ImageView rightIcon;
	/**
	 * dataStore and messageCache are instance fields, so unlike the static managers they are
	 * rebuilt by every onCreate.
	 */
	public NavDataManager dataStore;
	public AisMessages messageCache;
	public ScreenStateReceiver screenOnOffReceiver;
	public AFTrackEventReceiver localReceiver;
	public ImageView topIcon;
	public ImageView bottomIcon;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Publishes this instance for getInstance. onDestroy clears it only if no newer instance
		// has replaced it.
		instance = this;

		appVisible = false;
		isRouteActive = false;
		recenterRequested = false;
		AFTrack.appContext = getAppContext();

		// Only records whether Play Services are present.
		if (GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS)
		{
			Log2.i("InternalGPSGooglePlay",
					"No Play Services available");

			playServicesAvailable = false;
		}
		else
		{
			playServicesAvailable = true;
		}

		Intent tIntent = getIntent();
		String intentAction = tIntent.getAction();
		String intentString = tIntent.getDataString();
		tIntent.getExtras();

		// The data string "genlogs" writes diagnostics, archives them and sends the archive.
		// Failures are swallowed, and logging stays disabled afterwards.
		if (intentString != null
				&& intentString.equalsIgnoreCase("genlogs"))
		{
			Log2.enabled = false;
			try
			{
				if (!AboutActivity.writeDiagnostics(this))
				{
					Toast.makeText(getAppContext(),
							"Error log write problem",
							Toast.LENGTH_LONG).show();
				}
				else
				{
					String fileName = AboutActivity.createLogArchive();
					Toast.makeText(getAppContext(),
							"Write Log",
							Toast.LENGTH_LONG).show();

					AboutActivity.sendErrorReport(this, fileName);
				}
			}
			catch (Exception e)
			{
			}

			Log2.enabled = false;
		}
		else if (intentString != null
				&& intentString.equalsIgnoreCase("clearsettings"))
		{
			// clearsettings empties every preferences file in the app's shared_prefs folder, each
			// opened by its file name without ".xml".
			Log2.enabled = false;

			File sharedPrefsDir = new File(getAppContext().getFilesDir()
					.getParentFile(), "shared_prefs");
			String[] list = sharedPrefsDir.list();
			for (String str : list)
			{
				getAppContext()
						.getSharedPreferences(
								str.replace(".xml", ""),
								Context.MODE_PRIVATE)
						.edit().clear().apply();
			}
		}

		requestMissingPermissions();

		// The service is started on a fresh launch, or on a restore when the static service
		// reference did not survive.
		if (savedInstanceState == null || gpsService == null)
			restartGpsService();
		currentTrackName = getApplicationContext().getPackageName();
		System.currentTimeMillis();

		int sdkInt = Build.VERSION.SDK_INT;
		SharedPreferences smsPrefs = androidx.preference.PreferenceManager
				.getDefaultSharedPreferences(this);
		// When acting as SMS provider, the current default SMS package is remembered and the
		// system dialog to change the default is opened. onDestroy hands the role back.
		boolean workAsSmsProvider = smsPrefs.getBoolean("workassmsprovider", false);
		if (workAsSmsProvider)
		{
			defaultSmsChanged = true;
			defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);

			// start an Activity to change the default SMS app
			Intent intent = new Intent(
					Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
			startActivity(intent);
		}

		// A new UI handler per onCreate; the services started below receive it.
		aisCallback = new UiHandler(this, this);

		// Anchor, recording and following start cleared. Later steps restore them from preferences
		// and stored flags.
		anchorAlarmOn = false;
		anchorFromWaypoint = false;
		anchorWaypoint = null;
		anchorLocation = new Location("Anchor");
		runTrack = false;
		followPosition = false;
		anchorSet = false;
		screenIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);

		intentFilter = new IntentFilter();

		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		screenOnOffReceiver = new ScreenStateReceiver();
		// API 33 added the exported/not-exported flags for runtime receivers, so registration
		// there goes through ReceiverRegistry. Older releases use plain registerReceiver.
		if (sdkInt >= 33)
			ReceiverRegistry.registerReceiver(this, screenOnOffReceiver, screenIntentFilter);
		else
			registerReceiver(screenOnOffReceiver, screenIntentFilter);

		// Network callback registration. onDestroy unregisters PlatformCompat.networkCallback and
		// PlatformCompat.receiver.
		PlatformCompat.registerNetworkCallback2(this);

		// Local "routing" broadcasts go to AFTrackEventReceiver kind 1, storage events to kind 0
		// and package changes to kind 2.
		localReceiver = new AFTrackEventReceiver(this, 1);
		IntentFilter localIntentFilter = new IntentFilter(
				"routing");
		LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, localIntentFilter);

		/*****************************************************************
		 * Storage events
		 ****************************************************************/
		storageReceiver = new AFTrackEventReceiver(this, 0);
		IntentFilter storageIntentFilter = new IntentFilter();
		storageIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		storageIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		storageIntentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		storageIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: data URI, so the filter needs the file scheme to match
		// them.
		storageIntentFilter.addDataScheme("file");
		if (sdkInt >= 33)
			ReceiverRegistry.registerReceiver(this, storageReceiver, storageIntentFilter);
		else
			registerReceiver(storageReceiver, storageIntentFilter);

		firstRun = true;
		int logMode;

		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		logMode = GPSPrefs.getLogMode(appContext);
		// Log modes above 4 are folded into separate preferences. 5 gives 5 - 4 = 1, which becomes
		// "sms". 6 or more becomes "multi". In both cases "logmode" becomes "none". This rewrite
		// runs before trackLogMode and autoRecordMode are read below.
		if (logMode > 4)
		{
			FileUtils.putString(this, "logmode", "none");
			FileUtils.putString(this, "smslogmode", (logMode - 4 == 1) ? "sms"
					: "multi");
		}

		// The recording state comes from the stored flag; a recording running in auto mode 1 or 2
		// counts as auto-started.
		runTrack = FileUtils.isTrackRunning(appContext);

		trackLogMode = GPSPrefs.getLogMode(appContext);
		autoRecordMode = GPSPrefs.getSmsLogMode(appContext);
		autoRecordStarted = false;
		if (runTrack)
			if (autoRecordMode == 1 || autoRecordMode == 2)
				autoRecordStarted = true;

		// From here on, preference writes, including those made by this activity, reach
		// onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);

		/****************************************************************
		 * Load last instance state
		 ****************************************************************/
		if (savedInstanceState == null
				|| rotationSetting == 3)
		{
			// A fresh launch, or rotation setting 3, clears the remembered orientation.
			lastDirection = -1;
		}

		isLargeScreen(this);

		/*****************************************************************
		 * Set up GUI
		 ****************************************************************/
		getWindow().setFeatureInt(Window.FEATURE_ACTION_BAR, 1);

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		if (sdkInt < 21)
			System.gc();

		/****************************************************************
		 * Apply color theme
		 ***************************************************************/

		applyScreenOrientation();
		/****************************************************************
		 * Set up main layout
		 ***************************************************************/

		setContentView(R.layout.main);

		findViewById(R.id.fragment_container);

		getResources().getStringArray(
				R.array.list_menu_main);

		this.setTitle(R.string.app_lite_name);

		// Without any tracker, one is seeded at the last saved position with 999 m accuracy and
		// fix 0, so the map has a start point before the first fix.
		if (gpsTracker == null)
		{
			gpsTracker = new GpsTracker();
			double lat = FileUtils.getLastLatitude(getAppContext());
			double lon = FileUtils.getLastLongitude(getAppContext());

			{
				Location l = new Location("start");
				l.setLatitude(lat);
				l.setLongitude(lon);
				l.setAccuracy(999);
				gpsTracker.setFromLocation(l);
				gpsTracker.fixQuality = 0;
			}
		}
		/****************************************************************
		 * Restore last instance state
		 ****************************************************************/
		if (savedInstanceState == null)
		{
			// A fresh launch builds every manager; a restore re-creates only the missing ones
			// below.
			mapLoader = new MapManager(this, new UiHandler(
					this, this));
			alarmSettings = new TrackManager(this, new UiHandler(
					this, this));
			anchorTracker = new WaypointManager(this, new UiHandler(
					this, this));

			new UiHandler(this, this);
			activeRoute = new RouteManager(this);

			gpxWriter = new AreaManager(this, new UiHandler(
					this, this));
			dataStore = new NavDataManager(this, new UiHandler(
					this, this));
			aisCache = new AisShipStore(this,
					StringUtils.concat(new StringBuilder(), AppPaths.dataDir, "aiscache.db"),
					new UiHandler(this, this));
			messageCache = new AisMessages(this, new UiHandler(
					this, this));
			routeController = new WindDataManager(this);
		}
		if (mapLoader == null)
			mapLoader = new MapManager(this, new UiHandler(
					this, this));
		if (alarmSettings == null)
			alarmSettings = new TrackManager(this, new UiHandler(
					this, this));
		if (anchorTracker == null)
			anchorTracker = new WaypointManager(this, new UiHandler(
					this, this));
		if (activeRoute == null)
		{
			new UiHandler(this, this);
			activeRoute = new RouteManager(this);
		}
		if (gpxWriter == null)
			gpxWriter = new AreaManager(this,
					new UiHandler(this, this));
		if (dataStore == null)
			dataStore = new NavDataManager(this,
					new UiHandler(this, this));
		if (aisCache == null)
			aisCache = new AisShipStore(this,
					StringUtils.concat(new StringBuilder(), AppPaths.dataDir, "aiscache.db"),
					new UiHandler(this, this));
		if (messageCache == null)
			messageCache = new AisMessages(this,
					new UiHandler(this, this));
		if (routeController == null)
			routeController = new WindDataManager(this);

		mapContainer = (RelativeLayout) findViewById(R.id.butView);

		int mapid = 0;
		String maid = MapAttributeParser.getStringPreference("fallbackmap", "0");
		try
		{
			mapid = Integer.parseInt(maid);
		}
		catch (NumberFormatException e)
		{
		}
		fallbackMapId = mapid;

		mapState = 0;
		// The Brinotor map is only usable when its classes are present
		try
		{
			// The throw never executes. It only lets the checked ClassNotFoundException be caught.
			// brinotorAvailable ends up true only on API 21+ after NMSMapFragment.a has been read.
			if (false)
			{
				throw (ClassNotFoundException) null;
			}
			int brinotorFlag = NMSMapFragment.VISIBLE_FLAG;

			brinotorAvailable = (sdkInt >= 21);
		}
		catch (ClassNotFoundException e)
		{
			brinotorAvailable = false;
		}
		fullscreen = MapAttributeParser.getBooleanPreference("fullscreen", false);

		MapInfo offlineMap =
				MapManager.findMap(androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getLong("offlinemapid", -1));
		boolean isNav = false;
		if (offlineMap != null)
		{
			isNav = offlineMap.title.contains("Brinotor");
		}

		// The Brinotor fragment is chosen only when brinotorAvailable is set and the stored offline
		// map's title contains "Brinotor". An unknown map id (default -1) leaves findMap's result
		// null and isNav false.
		if (brinotorAvailable && isNav)
			useBrinotorMap = true;
		else useBrinotorMap = (false);

		FragmentManager fm = this.getSupportFragmentManager();
		currentFragment = fm.findFragmentById(R.id.dock_fragment);
		if (currentFragment == null)
		{
			currentFragment = new DockFragment();
		}

		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.dock_fragment, currentFragment);
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commitAllowingStateLoss();

		mapFragment = (MapFragmentBase) fm.findFragmentById(R.id.map_fragment);
		if (mapFragment == null)
		{
			mapFragment = useBrinotorMap ? new BrinotorMapFragment() : new NormalMapFragment();
		}

		ft = fm.beginTransaction();
		ft.replace(R.id.map_fragment, mapFragment);
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commitAllowingStateLoss();

		fm.executePendingTransactions();

		setupMap();

		setOrientationMode(FileUtils.getOrientationMode(getAppContext()));
		updateButtonLayout();
		runOnUiThread(new PrefsLoader(0));
		SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
		firstBrinotorStart = pref.getBoolean("firsttimenavionics", true);
		// the anchor restored below shows on the icons of this screen
		this.initViews();

		if (tIntent.hasExtra("Rerun"))
		{
			Location l;
			if (FileUtils.isTrackRunning(this))
			{
				runTrack = false;
				toggleRecording();
			}
			if (FileUtils.isAnchorSet(getAppContext()))
			{
				l = new Location("Anchor");
				l.setLatitude(androidx.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext())
						.getFloat("lastanchorlat", 0));
				l.setLongitude(androidx.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext())
						.getFloat("lastanchorlon", 0));
				setAnchor(true, FileUtils.isAnchorFromWaypoint(getAppContext()), l);
			}
		}

		prefs.getInt("last_intent", -1);
		String actualAction = prefs.getString("last_intent_str", "");

		boolean newIntent = ((getIntent().getScheme() != null) && getIntent().getScheme().equals("geo")) ||
				!actualAction.equals(getIntent().getAction() + " " + getIntent().getDataString());

		if (newIntent && (Intent.ACTION_VIEW.equalsIgnoreCase(intentAction) || showPointsAction.equalsIgnoreCase(intentAction)))
		{
			handleIntent(tIntent);
		}

		FileUtils.putString(this, "last_intent_str", getIntent().getAction() + " " + getIntent().getDataString());
		setIntent(new Intent());

		String asset = StringUtils.concat(new StringBuilder(), AppPaths.dataDir, "sms.txt");
		SmsReceiver.copyAsset(new File(asset), "sms.txt");
		prefs.getInt("versionkey", 0);
		int versionNumber = 0;
		try
		{
			versionNumber = this
					.getPackageManager()
					.getPackageInfo(this.getPackageName(),
							0).versionCode;
		}
		catch (Exception e)
		{
		}
		pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
		int sailtimerAdd = pref.getInt("sailtimeradd", 0);

		Context sailPhone = null;
		Context sailTablet = null;
		Context versuet = null;

		try
		{
			sailPhone = createPackageContext("com.windinstrument.api", 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// No phone plugin
		}
		try
		{
			sailTablet = createPackageContext("com.sailtimer.api", 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// No tablet plugin
		}

		try
		{
			versuet = createPackageContext("de.dortetia.aftrack.plugin.sailtimer", 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		if (sailPhone != null || sailTablet != null)
		{
			if (versuet == null)
			{
				boolean ask = prefs.getBoolean("ask_for_plugin", true);
				if (ask)
				{
					new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.ic_menu_info_details)
							.setTitle(
									R.string.dialog_sailtimerplugin_title)
							.setMessage(
									R.string.dialog_sailtimerplugin_text)
							.setPositiveButton(R.string.yes,
									new AlertClickListener(
											this, 16))
							.setNegativeButton(R.string.no,
									new AlertClickListener(
											this, 15))
							.show();
				}
			}
		}
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		PlatformCompat.networkAvailable = false;

		try
		{
			PlatformCompat.networkAvailable = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		catch (Exception e)
		{
		}
		if (PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("scanatstart", false))
		{
			new MapTask(mapLoader).execute();
		}

		if (FileUtils.isAnchorSet(getAppContext()))
		{
			Location l = new Location("Anchor");
			l.setLatitude(androidx.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext())
					.getFloat("lastanchorlat", 0));
			l.setLongitude(androidx.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext())
					.getFloat("lastanchorlon", 0));
			if (FileUtils.isAnchorFromWaypoint(getAppContext()))
			{
				Context waypointContext = getAppContext();
				long waypointId = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext())
						.getLong("anchorwptid", 0);
				if (WaypointManager.database == null)
				{
					WaypointManager.database = new android.support.v4.media.session.AppDatabase(waypointContext);
				}
				setAnchorWaypoint(WaypointManager.database.getWaypoint(waypointId));
			}
			setAnchor(true, FileUtils.isAnchorFromWaypoint(getAppContext()), l);
		}
		if (PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("use_gpsgate", false))
		{
			GpsGateService.statusHandler = aisCallback;
			Intent intent = new Intent(this,
					GpsGateService.class);
			intent.setAction("de.example.aftrack.START");
			startService(intent);
		}
		if (PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("use_traccar", false))
		{
			TraccarService.statusHandler = aisCallback;
			Intent intent = new Intent(this,
					TraccarService.class);
			intent.setAction("de.example.aftrack.START");
			startService(intent);
		}

		if (!runTrack
				&& androidx.preference.PreferenceManager.getDefaultSharedPreferences(
						appContext).getBoolean("runtrackonstart",
								false))
		{
			if (autoRecordMode == 1
					|| autoRecordMode == 2)
				autoRecordStarted = true;
			TrackManager
					.createTrack();
			FileUtils.setCurrentTrackIndex(
					getAppContext(),
					TrackManager.currentIndex);
			if (TrackManager
					.currentTrack() != null)
				FileUtils
						.setCurrentTrackId(
								getAppContext(),
								TrackManager
										.currentTrack().startMillis);

			toggleRecording();
		}

		packageChangeReceiver = new AFTrackEventReceiver(this,
				2);
		packageFilter = new IntentFilter();
		packageFilter
				.addAction("android.intent.action.PACKAGE_ADDED");
		packageFilter
				.addAction("android.intent.action.PACKAGE_REPLACED");
		packageFilter
				.addAction("android.intent.action.PACKAGE_REMOVED");
		packageFilter
				.addAction("android.intent.action.PACKAGE_FULLY_REMOVED");
		packageFilter
				.addCategory(Intent.CATEGORY_DEFAULT);
		packageFilter.addDataScheme("package");

		if (Build.VERSION.SDK_INT >= 33)
			ReceiverRegistry.registerReceiver(this, packageChangeReceiver, packageFilter);
		else
			registerReceiver(packageChangeReceiver, packageFilter);

		loadPlugins();

		loadOverlayPlugins();

		if (alarmListeners == null) alarmListeners = new ArrayList();

		ArrayList<ResolveInfo> list = TileMath.queryPlugins(getApplicationContext(), "aftrack.intent.category.OVERLAY2_PLUGIN");
		TrackHandler callback = new TrackHandler(0);

		for (ResolveInfo info : list)
		{
			String packageName = info.activityInfo.packageName;
			String category = "aftrack.intent.category.OVERLAY2_PLUGIN";
			if (info.filter.countCategories() == 1)
			{
				category = info.filter.getCategory(0);
			}

			PluginOverlayConnection con = new PluginOverlayConnection(this, packageName, callback);
			Intent dataIntent = new Intent();
			dataIntent.setClassName(packageName, category);

			Intent serviceIntent = new Intent("aftrack.intent.action.PICK_PLUGIN");
			serviceIntent.addCategory(category);
			serviceIntent.setPackage(packageName);
			int flags = Context.BIND_AUTO_CREATE;

			bindService(serviceIntent, con, flags);
			alarmListeners.add(con);
		}

		this.finishPluginSetup();

		if (PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("use_aisserver", false))
		{
			GPSPrefs.isNmeaLog(getAppContext());
			AisService.messageHandler = aisCallback;
			Intent intent = new Intent(this,
					AisService.class);
			intent.setAction("de.dortetia.aftrack.START");
			startService(intent);
		}

		gpsConnected = checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
		anchorWatching = checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
		Thread.setDefaultUncaughtExceptionHandler(new CrashExitHandler(0));
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationHelper.createChannels();
		}

		new WorkerThread(0, this).start();
		System.currentTimeMillis();
	}

	public static Bundle savedInstanceState;
	public static boolean routeDebug = false;
	public static boolean followPositionChanged = false;

	// image views for GPS button bar
	public ImageView downloadImage;
	public ArrayList extraList;

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		// The bar views are only touched when trackButton exists. newTrackButton, routeButton and
		// routeRestartButton are then assumed to exist as well.
		if (trackButton != null) {
			// gps on button
			if (runTrack) {
				trackButton.setImageResource(R.drawable.btn_stop);
				newTrackButton.setVisibility(View.GONE);
			} else {
				trackButton.setImageResource(R.drawable.btn_play);
				newTrackButton.setVisibility(View.VISIBLE);
				// Even when not recording, newTrackButton stays hidden in auto-record mode 2, or
				// in any non-zero auto-record mode while an overlay mode is set.
				if (autoRecordMode == 2 ||
						autoRecordMode != 0 && trackLogMode != 0) {
					newTrackButton.setVisibility(View.GONE);
				}
			}

			// routing button
			if (RouteManager.lastRouteSelection != -1L) {
				if (followPosition) {
					routeButton.setImageResource(R.drawable.btn_stop);
				} else {
					routeButton.setImageResource(R.drawable.btn_play);
					routeRestartButton.setVisibility(View.GONE);
				}
			} else {
				routeButton.setVisibility(View.GONE);
				routeRestartButton.setVisibility(View.GONE);
			}


			// && binds tighter than ||. newTrackButton is hidden for a current track with zero
			// points, while recording, or in auto-record mode 2, overriding the choice above.
			if (TrackManager.currentTrack() != null && TrackManager.currentTrack().pointCount == 0 || runTrack ||
					autoRecordMode == 2) {
				newTrackButton.setVisibility(View.GONE);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public final void onCreateContextMenu(android.view.ContextMenu menu, View v,
										  android.view.ContextMenu.ContextMenuInfo menuInfo) {
		int id = v.getId();
		if (id == R.id.imageOverlay) {
			menu.setHeaderTitle("");
			menu.add(0, 101, 0, R.string.menu_visibility);
			menu.add(0, 108, 0, R.string.menu_overlay);
			menu.add(0, 112, 0, R.string.menu_trans);
			if (overlayPluginList != null && overlayPluginList.size() > 0) {
				menu.add(0, 116, 0, R.string.menu_overlay_plugin);
			}

			if (mapFragment.waypointOverlay.getWaypoint() != null) {
				MenuItem item = menu.add(0, 106, 0, R.string.extravisible_title);
				item.setCheckable(true);
				item.setChecked(mapFragment.waypointOverlay.getExtraVisibility());
			}
			MapInfo map = MapManager.currentMap;

			// Extensions are compared in lower case, so ".MAP" also matches. Layout for these
			// formats uses id 113, and .brinotor uses 114 with the same label, so the two cases
			// can be told apart.
			if (map != null &&
					(map.path.
							toLowerCase().endsWith(".map") ||
							MapManager.currentMap.path.toLowerCase().endsWith(".multimap") ||
							MapManager.currentMap.path.toLowerCase().endsWith(".031") ||
							MapManager.currentMap.path.toLowerCase().endsWith(".000"))) {
				menu.add(0, 113, 0, R.string.menu_layout);
			}

			map = MapManager.currentMap;
			if (map != null &&
					map.path.toLowerCase().endsWith(".brinotor")) {
				menu.add(0, 114, 0, R.string.menu_layout);
			}

			MenuItem item = menu.add(0,109, 0, R.string.menu_nightmode);
			item.setCheckable(true);
			item.setChecked(androidx.preference.PreferenceManager.
					getDefaultSharedPreferences(getAppContext()).
					getBoolean("nightmode", false));

			item = menu.add(0, 110, 0, R.string.anchoralarm);
			item.setCheckable(true);
			item.setChecked(anchorAlarmOn);
			if (getGpsTracker().hasBearing && !GPSPrefs.isWindUse(getApplicationContext())) {
				item = menu.add(0, 117, 0, R.string.windalarm);
				item.setCheckable(true);
				item.setChecked(windAlarmOn);
			}

		} else if (id == R.id.imageSettings) {
			menu.add(0, 20, 0, R.string.menu_simple_settings);

			menu.add(0, 8, 0, R.string.menu_gps_settings);
			menu.add(0, 9, 0, R.string.menu_display_settings);
			menu.add(0, 12, 0, R.string.menu_map_settings);
			menu.add(0, 11, 0, R.string.menu_http_settings);
			menu.add(0, 10, 0, R.string.menu_sms_settings);
			menu.add(0, 13, 0, R.string.menu_igc_settings);

		} else if (id == R.id.imageToDo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.tool_menu, menu);

			prepareTodoMenu(menu);
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.dock_menu, menu);
			menu.setHeaderTitle(R.string.menu_title_dock);
		}
	}


	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (instance == this) instance = null;

		ConnectivityManager connectivityManager =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (PlatformCompat.networkCallback != null && Build.VERSION.SDK_INT >= 21)
			connectivityManager.unregisterNetworkCallback(PlatformCompat.networkCallback);

		if (PlatformCompat.receiver != null)
			this.unregisterReceiver(PlatformCompat.receiver);
		this.unregisterReceiver(screenOnOffReceiver);
		screenOnOffReceiver = null;

		if (localReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
		localReceiver = null;

		if (storageReceiver != null) unregisterReceiver(storageReceiver);

		if (FileUtils.cache != null) FileUtils.cache.clear();
		FileUtils.cache = null;

		// hand the default SMS app role back to the previous package
		SharedPreferences prefs =
				androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
		boolean resetSMS = prefs.getBoolean("workassmsprovider", false);
		if (resetSMS) {
			Intent intent =
					new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
			intent.putExtra("package", defaultSmsPackage);
			startActivity(intent);

			defaultSmsChanged = false;
		}

		// release resources and close network and database
		releaseResources();

		MapManager.unloadMaps();

		if (routeController != null) {
			if (routeController.refreshTimer != null) {
				routeController.refreshTimer.cancel();
				routeController.refreshTimer = null;
			}
			if (routeController.gribReceiver != null) {
				routeController.context.unregisterReceiver(routeController.gribReceiver);
				routeController.gribReceiver = null;
			}
			if (routeController.cloudReceiver != null) {
				routeController.context.unregisterReceiver(routeController.cloudReceiver);
				routeController.cloudReceiver = null;
			}
			WindDataManager.cloudCache.clear();
			routeController = null;
		}

		// release detail data cache
		if (aisCache != null) {
			AisShipStore.closeDatabase();
		}

		if (messageCache != null && AisMessages.timer != null)
			AisMessages.timer.cancel();

		closeConnections();
		if (alarmListeners != null) {
			for (Object con : alarmListeners) {
				try {
					unbindService((PluginOverlayConnection) con);
				} catch (IllegalArgumentException e) {
				}
			}
			alarmListeners.clear();
		}
		Context context = getApplicationContext();
		int none = GPSPrefs.NONE;
		boolean disableBT =
				PreferenceManager.getDefaultSharedPreferences(context).
						getBoolean("bt_close", false);
		if (disableBT) {
			// close GPS BT connection
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter != null)
				new Handler().postDelayed(new android.support.v4.media.JobRunnable(2, this, mBluetoothAdapter),
						1000L);
		}

		TaskRef session = TrackManager.currentSession;
		DbTaskThread aSync = new DbTaskThread(3);
		aSync.start();

		if (PreferenceManager.getDefaultSharedPreferences(getAppContext()).
				getBoolean("use_gpsgate", false)) {
			String host = GpsGateService.serverHost;
			Intent gpsgate = new Intent(this, GpsGateService.class);
			gpsgate.setAction("org.example.tracker.STOP");
			try {
				stopService(gpsgate);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (PreferenceManager.getDefaultSharedPreferences(getAppContext()).
				getBoolean("use_traccar", false)) {
			String host1 = TraccarService.traccarHost;
			Intent traccar = new Intent(this, TraccarService.class);
			traccar.setAction("org.example.tracker.STOP");
			try {
				stopService(traccar);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String host2 = AisService.host;
		Intent traffic = new Intent(this, AisService.class);
		traffic.setAction("org.example.tracker.STOP");
		try {
			stopService(traffic);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Context applicationContext = getApplicationContext();
		if (SmsReceiver.database == null)
			SmsReceiver.database = new android.support.v4.media.session.AppDatabase(applicationContext);
		DbTaskThread smsTask = new DbTaskThread(1);
		smsTask.start();

		if (!runTrack && !followPosition && !anchorAlarmOn) {
			try {
				Intent serviceIntent = new Intent(getApplicationContext(), GPSService.class);
				stopService(serviceIntent);
				if (serviceBound) {
					try {
						unbindService(serviceConnection);
					} catch (IllegalArgumentException ill) {
						Log2.error("AFTrack", "Error unbinding", ill);
					}
					serviceBound = false;
					gpsService = null;
				}
			} catch (SecurityException s) {
				Log2.error("AFTrack", "Error stop service", s);
			}
			if (serviceBound) {
				try {
					unbindService(serviceConnection);
				} catch (IllegalArgumentException ill) {
					Log2.error("AFTrack", "Error unbinding", ill);
				}
				serviceBound = false;
				gpsService = null;
			}
		} else if (!isFinishing && isServiceRunning()) {
			// the service keeps running in the background, only the binding is released
			if (serviceBound) {
				try {
					unbindService(serviceConnection);
				} catch (IllegalArgumentException ill) {
					Log2.error("AFTrack", "Error unbinding", ill);
				}
				serviceBound = false;
				gpsService = null;
			}
		}

		appForeground = false;

		if (RouteManager.routeIndex != null
				&& RouteCalculator.polarTable != null) {
			String l_third_pol_file;
			if (!RouteCalculator.polarEnabled)
				l_third_pol_file = "tmp.xml";
			else
				l_third_pol_file = FileUtils.getPolarFileName(getAppContext());
			if (l_third_pol_file != null && l_third_pol_file.length() >= 1) {
				try {
					// save the polar table
					RouteCalculator.polarTable.save(
							AppPaths.dataDir +
									l_third_pol_file);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				RouteCalculator.polarTable = null;
			}
		}

		// The track database helper is closed only when RouteManager.routeDb is set.
		android.support.v4.media.session.AppDatabase routeDatabase = RouteManager.routeDb;
		if (routeDatabase != null) {
			SQLiteOpenHelper helper = TrackDatabase.instance;
			if (helper != null) {
				helper.close();
				TrackDatabase.instance = null;
			}
		}

		RoutingServiceConnection routingServiceConnection = RouteManager.routingConnection;
		if (routingServiceConnection != null) {
			try {
				getAppContext().unbindService(routingServiceConnection);
				routingServiceConnection.service = null;
			} catch (IllegalArgumentException err) {
				Log2.warn("RteManager",
						"close error: " + err.getLocalizedMessage());
			} catch (Exception err) {
				err.printStackTrace();
			}
		}


		this.unregisterReceiver(packageChangeReceiver);

		// Locks the tracker so latitude and longitude are read as one pair: the GPS service's while
		// it exists (its binding may be released above), else the activity's.
		GpsTracker location = GPSService.model != null ? GPSService.model : MainTabActivity.lastLocation;
		synchronized (location) {
			FileUtils.saveLastPosition(getAppContext(),
					location.latitude,
					location.longitude);
		}
		FileUtils.writeRunState(getAppContext(), 0);

		SharedPreferences sharedPrefs = androidx.preference.PreferenceManager.
				getDefaultSharedPreferences(
						(tabSelected != 0 ? getAppContext() :
								getAppContext()));
		int tabToStore = (tabSelected != 0) ? tabSelected : subTabSelected;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("tabselected", tabToStore);
		EditorApplyHelper.applyOrCommit(editor);

		if (TrackManager.currentTrack() != null) {
			FileUtils.saveCurrentTrackName(getAppContext(),
					TrackManager.currentTrack().trackName);
		}
		if (Build.VERSION.SDK_INT < 21)
			System.gc();

		NotificationManager clearService =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		clearService.cancel(1);

		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager)
					getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				manager.deleteNotificationChannel(AppPaths.silentChannelId);
				manager.deleteNotificationChannel(AppPaths.alarmChannelId);
			} catch (SecurityException ignored) {
			}
		}

		if (GeoUtils.cache != null) GeoUtils.cache.clear();

		stopService(new Intent(this.getApplicationContext(),
				AnchorAlarmService.class));
		stopService(new Intent(this.getApplicationContext(),
				WaypointAlarmService.class));
		stopService(new Intent(this.getApplicationContext(),
				CorridorRoutingAlarmService.class));

		setResult(RESULT_OK, null);
		FileUtils.writeRunState(getAppContext(), 0);
		isFinishing = false;
	}

	@Override
	public final void onPause() {
		super.onPause();
		resumed = false;
		if (Build.VERSION.SDK_INT <= 23) {
			setActive(false);
			synchronized (MainTabActivity.lastLocation) {
				GpsTracker location = MainTabActivity.lastLocation;
				FileUtils.saveLastPosition(getAppContext(),
						location.latitude,
						location.longitude);
			}
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (menuDrawerToggle.onOptionsItemSelected(item)) return true;

		switch (item.getItemId()) {
			case 1:
			case 2:
			case 3:
			case R.id.menu_track_id:
			case R.id.menu_route_id:
			case R.id.menu_wpt_id: {
				Bundle set = new Bundle();
				set.putInt("set", item.getItemId());
				Intent j = new Intent(this,
						ListsTabActivityFragment.class);
				j.putExtras(set);
				startActivityForResult(j, 16);
				return true;
			}
			case 5:
			case R.id.menu_map_id: {
				Bundle bundle = new Bundle();
				bundle.putInt("set", item.getItemId());
				Intent i = new Intent(this,
						ListsTabActivityFragment.class);
				i.putExtras(bundle);
				startActivityForResult(i, 13);
				return true;
			}
			case 6: {
				Bundle bundle = new Bundle();
				bundle.putInt("set", item.getItemId());
				Intent i = new Intent(this,
						ListsTabActivityFragment.class);
				i.putExtras(bundle);
				startActivityForResult(i, 18);
				return true;
			}
			case 7:
				this.showSettingsMenu();
				return true;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 20:
			case R.id.menu_displaysettings_id:
			case R.id.menu_mapsettings_id:
			case R.id.menu_smssettings_id:
			case R.id.menu_gpssettings_id:
			case R.id.menu_igcsettings_id: {
				Bundle bundle = new Bundle();
				bundle.putInt("set", item.getItemId());
				Intent i = new Intent(this, SettingsTabFragmentActivity.class);
				i.putExtras(bundle);
				startActivityForResult(i, 114);
				return true;
			}
			case 14:
			case R.id.menu_help_id:
				startActivity(getApplicationContext().getResources().getConfiguration().locale
						.getLanguage().equalsIgnoreCase("de")
						? new Intent("android.intent.action.VIEW",
						Uri.parse("https://docs.example/help/index_de.html"))
						: new Intent("android.intent.action.VIEW",
						Uri.parse("https://docs.example/help/index.html")));
				return true;
			case 15:
			case R.id.menu_info_id:
				startActivity(new Intent(this, AboutActivity.class));
				return true;
			case 16:
			case R.id.menu_brinotor_id:
				setupBrinotor();
				return true;
			case 101: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_visibility);
				CharSequence[] textArray = getResources()
						.getTextArray(R.array.list_menu_visibility);
				// Indices 0 to 7 are written, so list_menu_visibility needs at least eight
				// entries, in this order (the rows MultiChoiceClickListener sets), or an
				// ArrayIndexOutOfBoundsException follows.
				boolean[] checked = new boolean[textArray.length];
				checked[0] = FileUtils.isRouteVisible(getAppContext());
				checked[1] = MapAttributeParser.getBooleanPreference("routesinglevisible", false);
				checked[2] = MapAttributeParser.getBooleanPreference("trackvisible", true);
				checked[3] = FileUtils.isWaypointVisible(getAppContext());
				checked[4] = MapAttributeParser.getBooleanPreference("areavisible", true);
				checked[5] = MapAttributeParser.getBooleanPreference("areasinglevisible", false);
				checked[6] = MapAttributeParser.getBooleanPreference("markervisible", false);
				checked[7] = MapAttributeParser.getBooleanPreference("aisvisible", true);
				builder.setMultiChoiceItems(textArray, checked,
						new MultiChoiceClickListener(1));
				builder.create().show();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	public static String 		lastPreferenceFolder;
	public ImageView modeButton;

    /** the icon for the route target */

    // sensor variables
    public float[] 			gravity 				= null;
    public float[] 			geomagnetic 			= null;

	/** Permission handler, called when user allowed or denied new dangerous permissions */
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode)
		{
			case 100:
				// You can verify the permission with following if condition :
				for (int i = 0; i < grantResults.length; i++)
				{
					String p = permissions[i];
					int r = grantResults[i];

					if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
						{
							if (permissionDialog != null) permissionDialog.dismissAll();
							if(anchorTracker!=null) anchorTracker.initialize();
							if(mapLoader!=null) mapLoader.initialize();
							if(alarmSettings!=null) alarmSettings.initialize();
							if(activeRoute!=null) RouteManager.initState();
							if(gpxWriter!=null) gpxWriter.startDatabase();
							// NavData Manager startet seine arbeit
							if(dataStore!=null){
								NavDataManager.loaded = false;
								app.track.WorkerThread c = new app.track.WorkerThread(dataStore, "NVDataMan-Thread", new TaskHandler(2, dataStore), 1);
								c.start();
							}
						}
						else
						{					
							Toast.makeText(this, de.dortetia.aftrack.lite.R.string.permission_write,
									Toast.LENGTH_LONG).show();
						}
					}

					if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION))
					{
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
						{
							gpsService.gpsMode = GPSPrefs.getGpsMode(gpsService.getApplicationContext());
							gpsService.startLocationSource();
						}
						else
						{					
							Toast.makeText(this, de.dortetia.aftrack.lite.R.string.permission_position,
									Toast.LENGTH_LONG).show();
						}
					}
					
					if(permissions[i].equals(Manifest.permission.READ_SMS))
					{
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
						{
                            gpsConnected = true;
						}
						else
						{
							gpsConnected = false;
							Toast.makeText(this, de.dortetia.aftrack.lite.R.string.permission_sms,
									Toast.LENGTH_LONG).show();
						}
					}
					
					if(permissions[i].equals(Manifest.permission.READ_CONTACTS))
					{
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
						{
                            anchorWatching = true;
                        }
						else
						{
							Toast.makeText(this, de.dortetia.aftrack.lite.R.string.permission_contact,
									Toast.LENGTH_LONG).show();
							anchorWatching = false;
						}
					}
					
					if(permissions[i].equals(Manifest.permission.READ_PHONE_STATE))
					{
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
						{
						}
						else
						{
							Toast.makeText(this, de.dortetia.aftrack.lite.R.string.permission_id,
									Toast.LENGTH_LONG).show();
						}
					}

				}
				break;
			case 102:
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					AppUtils.createNvDialog(this).show();
				}
				else
				{
					Toast.makeText(this, de.dortetia.aftrack.lite.R.string.permission_id,
							Toast.LENGTH_LONG).show();
				}
				return;
			default:
				break;
		}
		if(permissionDialog!=null)permissionDialog.dismissAll();
	}
	
	/** Restores the state, called if app was destroyed from android system */
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Restore state members from saved instance

		AFTrack.runTrack		= savedInstanceState.getBoolean("RUN_TRACK");
		AFTrack.followPosition	= savedInstanceState.getBoolean("RUN_ROUTE");
		AFTrack.tabSelected 	= savedInstanceState.getInt("TAB_SEL");
		AFTrack.subTabSelected = savedInstanceState.getInt("SUBTAB_SEL");
		AFTrack.fullscreen 		= savedInstanceState.getBoolean("FULLSCREEN");
		
		Location tmpLoc = new Location("");
    	tmpLoc.setLatitude(savedInstanceState.getDouble("LAT"));
        tmpLoc.setLongitude(savedInstanceState.getDouble("LON"));
        
        if(AFTrack.tracker!=null)
        {
	        AFTrack.tracker.setFromLocation(tmpLoc);
        }
        AFTrack.runTrack = !AFTrack.runTrack; // wird durch toggle gleich wieder gedreht
        this.toggleRecording();

		if(followPosition) AFTrack.routeIcon.setVisibility(View.VISIBLE);
		else AFTrack.routeIcon.setVisibility(View.INVISIBLE);
		
		// we have an anchor set
		if(FileUtils.isAnchorEnabled(this)==true)
		{
			Location tmpAnchor = new Location("Anchor");
	    	tmpAnchor.setLatitude(androidx.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext()).getFloat("lastanchorlat", 0f));
	        tmpAnchor.setLongitude(androidx.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext()).getFloat("lastanchorlon", 0f));
			AFTrack.setAnchor(true, FileUtils.isAnchorFromWaypoint(getAppContext()), tmpAnchor);
		}
		updatePanelVisibility(tabSelected);
	}

	/** Rebuilds the layout if the fragments were detached and stores the current version key */
	@Override	
	public final void onResumeFragments() 
	{
		super.onResumeFragments();
        long st = System.currentTimeMillis();
		AFTrack.resumed = true;

        if(this.fragmentsDetached == true)
        {
            FragmentManager fm = this.getSupportFragmentManager();
            // we must redefine the layout and rebind the fragments
            if ( fragmentsDetached==true)
            {
                FragmentTransaction ftd = fm.beginTransaction();
                ftd.detach(currentFragment);
                ftd.detach(mapFragment);
                if(secondaryFragment!=null) ftd.detach(secondaryFragment);
                ftd.commitAllowingStateLoss();
            }
            setContentView(de.dortetia.aftrack.lite.R.layout.main);
            if ( fragmentsDetached==true)
            {
                FragmentTransaction ftd = fm.beginTransaction();
                ftd.attach(currentFragment);
                ftd.attach(mapFragment);
                if(secondaryFragment!=null) ftd.attach(secondaryFragment);
                ftd.commitAllowingStateLoss();
            }
            getSupportFragmentManager().executePendingTransactions();
            this.switchPanel(AFTrack.tabSelected);
            this.initViews();
            if(mapFragment!=null)
            {
                mapFragment.refreshAll();
                mapFragment.updateButtonVisibility();
            }
        }
        fragmentsDetached = false;
        refreshMapView();
		// we check here if it was the first app start ever, then we have a fresh installation
        int lastAFTversionkey = prefs.getInt("versionkey", 0);
        if(lastAFTversionkey == 0)
        { 
        	SharedPreferences.Editor editPord = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
            editPord.putInt("versionkey", 11219);
            EditorApplyHelper.applyOrCommit(editPord);
        }
        else
        	if(11219 > lastAFTversionkey)
	        { 
    		    SharedPreferences.Editor editPord = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
	            editPord.putInt("versionkey", 11219);
	            EditorApplyHelper.applyOrCommit(editPord);
        		try
                {
        		    this.showManualDialog(1);
            	} catch (Exception e) {
            		Log2.error("AFTrack", "Exception.", e);
            	}
	        }

    }

	/** Inherited function - called on sensor changed events */
	@Override
	public final void onSensorChanged(SensorEvent event) {

		if (MapFragmentBase.mapView != null && MapFragmentBase.mapView.touchState != 0)
		    return;
		
	    if (event.sensor.getType() == Sensor.TYPE_PRESSURE)
		{
	    	if (event.values != null)
	    	{
	    		float h = event.values[0];
	    		AFTrack.tracker.pressure = h;
	    	}
		}
		else  
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
		{
			if (event.values != null)
			{
				MainTabActivity.headingReady = true;
				// correction for the display rotation
				int rotation = AFTrack.getDisplayRotation();
				float rotationOffset = rotation == 1 ? 90f : rotation == 2 ? 180f : rotation == 3 ? 270f : 0f;
		    	double h = smoothHeading(event.values[0] + rotationOffset);
		    	heading = h;
		    	if(lastHeading!=(int) h)
				{
		    		lastHeading = (int) h;
		    		tracker.setMagneticBearing(heading);
			        if(tabSelected == 0)
			        {
			            DockFragment.refreshDock();
			            MapFragmentBase.refreshIfLocked();
			        }
			        else
			        {
			        	if(tabSelected==3)
			        	{
					        GoToFragment.refresh();
					        GotoSailingFragment.updateMagNorth();		        		
			        	}
			        }
			        this.updateButtonLayout();
				}
			}
		}
		else
		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
		{
			return;
		}
		else
		if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE)
		{
			if (event.values != null)
			{
				float h = event.values[0];
			}
		}
		else
		if (event.sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY)
		{
			if (event.values != null)
			{
				float h = event.values[0];
			}
		}
		else
		if(event.sensor.getType() == Sensor.TYPE_STEP_COUNTER)
		{
	    	if(event.values!=null)
			{
	    		float h = event.values[0];
			}
		}
		else
		if(event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR)
		{
	    	if(event.values!=null)
			{
	    		float h = event.values[0];
			}
		}
		else
		{
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		    {
		    	if(gravity==null)
		    		gravity = new float[event.values.length];
		    	System.arraycopy(event.values, 0, gravity, 0, gravity.length);
		    }
			else  
		    if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		    {
		    	if(geomagnetic==null)
		    		geomagnetic = new float[event.values.length];
		    	System.arraycopy(event.values, 0, geomagnetic, 0, geomagnetic.length);
		    }
		    else
		    	return;

			if (this.gravity != null 
		    	&& this.geomagnetic != null
		    	)
		    {
		        if(MainTabActivity.headingReady == false) MainTabActivity.headingReady = true;

		    	if((SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic)==true)&&(this.lastPanelState > 10))
		    	{
					this.lastPanelState = 0;

			    	// Express the updated rotation matrix as three orientation angles.
			    	SensorManager.getOrientation(rotationMatrix, orientationAngles);
			 		float incl=SensorManager.getInclination(inclinationMatrix);

			 		// correction for the display rotation
			 		int rotation = AFTrack.getDisplayRotation();
			 		float rotationOffset = rotation == 1 ? 90f : rotation == 2 ? 180f : rotation == 3 ? 270f : 0f;
			   		
			 		//azimuth is the angle of rotation around the -z axis, i.e. the opposite direction of z axis
					double azimuth = (smoothHeading((float) (Math.toDegrees(orientationAngles[0]) + rotationOffset)));		
						    	
			    	azimuth = (azimuth + 360) % 360;
			        MainTabActivity.heading = azimuth;
			        double pitch = Math.toDegrees(orientationAngles[1]);
			        double roll = Math.toDegrees(orientationAngles[2]);

			    	if((int)azimuth == AFTrack.lastHeading) return;
			        MainTabActivity.lastHeading = (int) azimuth;
			        tracker.setMagneticBearing(MainTabActivity.heading);
			        if(tabSelected == 0)
			        {
			            DockFragment.refreshDock();
			            MapFragmentBase.refreshIfLocked();
			        }
					else
		        	if(tabSelected==3)
		        	{
				        GoToFragment.refresh();
				        GotoSailingFragment.updateMagNorth();		        		
		        	}
			        this.updateButtonLayout();
		    	}
	    		this.lastPanelState++;		

		    }
		}
	}
	
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key == null) return;
		
	        if (key.equalsIgnoreCase("overlaymapselection")
	        ||	key.equalsIgnoreCase("versionkey")
	        ||	key.equalsIgnoreCase("wptmode")
	        ||	key.equalsIgnoreCase("lastwpt")
	        ||	key.equalsIgnoreCase("lastwptid")
	        ||	key.equalsIgnoreCase("lastrouteid")
	        ||	key.equalsIgnoreCase("lastareaid")
	        ||	key.equalsIgnoreCase("lastwptgrpid")
	        ||	key.equalsIgnoreCase("importdir")
	        ||	key.equalsIgnoreCase("tabselected")
			||	key.equalsIgnoreCase("maptabselection")
			||	key.equalsIgnoreCase("offlinemapselection")
			||	key.equalsIgnoreCase("offlinemapid")
			||	key.equalsIgnoreCase("onlinemapselection")
			||	key.equalsIgnoreCase("lasttrackid")
			||	key.equalsIgnoreCase("lastwptgrpid")
			||	key.equalsIgnoreCase("wpttabselection")
	        ||	key.equalsIgnoreCase("ignoredate")
	        ||	key.equalsIgnoreCase("zoomlevel")
	        ||	key.equalsIgnoreCase("nvc_name1")
	        ||	key.equalsIgnoreCase("nvc_name2")
	        ||	key.equalsIgnoreCase("nvc_mail")
	        ||	key.equalsIgnoreCase("nvc_cd")
				||	key.equalsIgnoreCase("ovltrans")
				||	key.equalsIgnoreCase("areatrans")
	        ||	key.equalsIgnoreCase("runtrackonstart")
	        ||	key.equalsIgnoreCase("savetrackonstop")
	        ||	key.equalsIgnoreCase("gps_isavailable")
	        ||	key.equalsIgnoreCase("altpressurecorrection")
	        ||	key.equalsIgnoreCase("pressureuse")
	        ||	key.equalsIgnoreCase("altpressurecorrstation")
	        ||	key.equalsIgnoreCase("usemockprovider")
	        ||	key.equalsIgnoreCase("usegpsdirection")
	        ||	key.equalsIgnoreCase("usegpshistory")
	        ||	key.equalsIgnoreCase("usevarioaudio")
	        ||	key.equalsIgnoreCase("variolift")
	        ||	key.equalsIgnoreCase("variosink")
	        ||	key.equalsIgnoreCase("last_intent")
			||	key.equalsIgnoreCase("r4menu")
			||	key.equalsIgnoreCase("st_mappkg")
			||	key.equalsIgnoreCase("routing_send_nogo"))
	            return;
    	
	        if ("use_gpsgate".equals(key))
	        	return;
		
	        if ("use_aisserver".equals(key))
	        {
	                if(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("use_aisserver",false)==true)
                    {
                        GPSPrefs.isNmeaLog(getAppContext());
                        AisService.messageHandler = aisCallback;
                        Intent aisIntent = new Intent(this, AisService.class);
                        aisIntent.setAction("de.dortetia.aftrack.START");
                        this.startService(aisIntent);
                    }
	                else
                    {
                        String ip = AisService.host;
                        Intent aisIntent = new Intent(this, AisService.class);
                        aisIntent.setAction("de.dortetia.aftrack.STOP");
                        try
                        {
                            this.stopService(aisIntent);
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
	            return;
	        }
	        
	        if ("httplistenport".equals(key))
	        {
        		return;
	        }
		
	        if("thelanguage".equals(key))
	        {
	                // reopen
	                this.recreate();
	                return;
	        }

		if ("runtrack".equals(key))
		        return;

		if ("anchoralarm".equals(key))
		        return;

		if ("anchoralarmfromwpt".equals(key))
		        return;
	
	        if ("lastanchorlat".equals(key))
	        	return;
	
	        if ("lastanchorlon".equals(key))
	        	return;
	
	        if ("runroute".equals(key))
	        {
	        	return;
	        }
		
		if ("routeproximity".equals(key))
		{
			RouteManager.offRouteMeters = FileUtils.getRouteProximity(this);
			return;
		}
		if ("viewmode".equals(key))
		{
			androidx.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext()).getInt("viewmode", 0);
			return;
		}
		if ("logsecond".equals(key))
		{
			return;
		}
		if ("gpsmode".equals(key))
	        {
            refreshMapView();
	        	return;
	        }
		
		if ("logmode".equals(key))
		{	
			return;
		}
		
		if ("smslogmode".equals(key))
		{
			// we set new mode
			autoRecordMode = GPSPrefs.getSmsLogMode(getAppContext());
			return;
		}
		
		if ("nmeaonlyuse".equals(key))
		{
            final boolean b = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("nmeaonlyuse", false);
			return;
		}
		
		if ("nmealog".equals(key))
		{
			boolean boolLogging  = GPSPrefs.isNmeaLog(this);
			return;
		}
		if ("rotation".equals(key))
		{
			lastDirection = -1;
			applyScreenOrientation();			
			return;
		}
		if ("dockmode".equals(key))
		{
			setOrientationMode(FileUtils.getDockMode(AFTrack.getAppContext()));
			DockFragment.runOnDock(AFTrack.defaultViewMode);
			return;
		}
		if ("minspeed".equals(key))
		{
	        GpsTracker.speedThreshold = GPSPrefs.getMinSpeed(AFTrack.getAppContext());
	        return;
		}
		if ("zoomlevel".equals(key))
		{
			refreshMapView();
	        return;
		}
		if ("workassmsprovider".equals(key))
		{
	        if (androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("workassmsprovider",false))
	        {
	            // remember original owner
	            AFTrack.defaultSmsChanged = true;
	            defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
	            final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
	            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, this.getPackageName());
	            startActivity(intent);
	            return;
	        }
	        if (AFTrack.defaultSmsChanged)
            {
	            final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
	            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, AFTrack.defaultSmsPackage);
	            startActivity(intent);	            	
	        }
	        AFTrack.defaultSmsChanged = false;
	        return;
		}
		if ("windrouting".equals(key) || "windvisible".equals(key) )
		{
	      RouteManager.keepScreenOn = FileUtils.isWindRouting(AFTrack.getAppContext());
	      RouteManager.showOverlay = MapPrefs.isWindVisible(AFTrack.getAppContext());
	      AFTrack.getGpsTracker().defaultSpeed = FileUtils.getDefaultSpeed(AFTrack.getAppContext());
		  if("windrouting".equals(key))    
		    RouteCalculator.loadSettings();
	       return;
		}
		runOnUiThread(new PrefsLoader(0));

		// we have now some dock settings changed as well
		DockFragment.reloadPrefs();
		mapFragment.updateFromPrefs();
		refreshMapView();
	}

	@SuppressWarnings("deprecation")
	public final void checkExternalStorage(String fileName)
	{
	    String state = null;

	    if(fileName != null && android.os.Build.VERSION.SDK_INT >= /* SDK 21 */ android.os.Build.VERSION_CODES.LOLLIPOP) {
	        state = Environment.getExternalStorageState(new File(fileName));
	    } else {
	        state = Environment.getExternalStorageState();
	    }

	    Environment.isExternalStorageRemovable();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	      // We can read and write the media
	    	}
	    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	      // We can only read the media
	    }
	}

	/** Handles the given intent on the UI thread */
	public final void handleIntent(Intent intent)
	{
	    try
	    {
            runOnUiThread(new JobRunnable(3, this, intent));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resizes the anchor view depending on rotation, selected tab and view mode.
	 */
	public final void updateButtonLayout()
	{
		if ((this.dockButton == null)
			|| (this.todoButton == null))
			return;

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		float den = getResources().getDisplayMetrics().density;
		int buttonHeight = (int) (48 * den);
		
		if (lastDirection == 0)
		{
			if (tabSelected == 0)
			{
			if(defaultViewMode==0)
            {
				int w = buttonHeight;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, buttonHeight);
				this.dockButton.setLayoutParams(lp);
            }
            else
            {
            	int w = buttonHeight*3;
            	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, buttonHeight);
				this.dockButton.setLayoutParams(lp);	
            }
            }
			else
			{
				int vis = View.GONE;
				if (findViewById(de.dortetia.aftrack.lite.R.id.info_fragment_container) != null)
	            {
	                    vis = View.VISIBLE;
	            }
				int w = buttonHeight;
				if(vis == View.VISIBLE)
                {
                    if(defaultViewMode==0)
                    {
    					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, buttonHeight);
    					this.dockButton.setLayoutParams(lp);
                    }
                    else
                    {
    					w = buttonHeight*3;
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, buttonHeight);
    					this.dockButton.setLayoutParams(lp);	
                    }
                }
				else
                {
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 48);
					this.dockButton.setLayoutParams(lp);                
                }
			}
		}
		else
		{
				int vis = View.GONE;
				if (findViewById(de.dortetia.aftrack.lite.R.id.info_fragment_container) != null)
	            {
	                    vis = View.VISIBLE;
	            }
				int w = buttonHeight;
				if(vis == View.VISIBLE)
                {
                    if(defaultViewMode==0)
                    {
    					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, buttonHeight);
    					this.dockButton.setLayoutParams(lp);
                    }
                    else
                    {
    					w = buttonHeight*3;
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, buttonHeight);
    					this.dockButton.setLayoutParams(lp);	
                    }
                }
				else
                {
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 48);
					this.dockButton.setLayoutParams(lp);                
                }
		}
	}

    public static ArrayList<String> connectedPlugins;
    public ArrayList<String> categories; // categories of the listed plugins
    public int dockMenuRes;
    public boolean firstStart;
    public final GpsServiceConnection serviceConnection;

	public AFTrack()
	{
		customAction = 3;
		maxTab = 3;
		showPointsAction = "de.example.aftrack.action.SHOW_POINTS";
		dockMenuRes = R.menu.dock_menu;
		rotationMatrix = new float[9];
		inclinationMatrix = new float[9];
		orientationAngles = new float[3];
		lastPanelState = 0;
		gpsServiceStarting = false;
		firstStart = true;
		serviceConnection = new GpsServiceConnection(this);
	}

	public final void loadPlugins()
	{
	    pluginList = new ArrayList<>();
	    HashMap<String,String> item = new HashMap<>();
	    item.put("label", getResources().getString(R.string.menu_plugin));
	    item.put("pkg", "AFTrack plugins");
	    pluginList.add(item);

	    pluginPackages = new ArrayList<>();
	    categories = new ArrayList<>();
	    
	    PackageManager pm = getPackageManager();
	    PackageInfo routerInfo = null;
	    try
        {
	      routerInfo = pm.getPackageInfo( "btools.routingapp", 0 );
	    }
        catch ( PackageManager.NameNotFoundException nnfe )
        {
	      // routing app not installed
	    }
	    if ( routerInfo != null )
        {
	      RouteManager.savedIndex = routerInfo.versionCode;
	    }
	    
	    Intent intent = new Intent("aftrack.intent.action.PICK_PLUGIN");
	    intent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);

	    List<ResolveInfo> lri = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);

	    for (int i = 0; i < lri.size(); i++)
	    {
	        ResolveInfo ri = lri.get(i);

	        ActivityInfo activityInfo = ri.activityInfo;
	        IntentFilter filter = ri.filter;

	        if (activityInfo != null)
	        {
	            item = new HashMap<>();
	            item.put("label", activityInfo.loadLabel(pm).toString());
	            item.put("pkg", activityInfo.packageName);
	            item.put("servicename", activityInfo.packageName + ".PluginService");
	            item.put("activityname", activityInfo.name);
	            
	            String actions = "<null>";
	            String categories = "<null>";
	            String category = null;
	            if (filter != null)
	            {
	                StringBuilder sb = new StringBuilder();
	                for (Iterator<String> it = filter.actionsIterator(); it.hasNext();)
	                {
	                    String s = it.next();
	                    if (sb.length() > 0)
	                        sb.append(",");
	                    sb.append(s);
	                }
	                actions = new String(sb);
	                
	                StringBuilder sb2 = new StringBuilder();
	                for (Iterator<String> it = filter.categoriesIterator(); it.hasNext();)
	                {
	                    String s = it.next();
	                    if (category == null)
                            category = s;
	                    if (sb2.length() > 0)
	                        sb2.append(",");
	                    sb2.append(s);
	                }
	                categories = new String(sb2);
	            }
	            item.put("actions", actions);
	            item.put("categories", categories);

	            if (category == null)
	                category = "";
	            
                if (!category.startsWith("aftrack.intent.category.OVERLAY2_PLUGIN")
                        && !category.startsWith("aftrack.intent.category.MAP_PLUGIN"))
                {
                    this.categories.add(category);
                    pluginList.add(item);
                    pluginPackages.add(activityInfo.packageName);
	            }
	        }
	    }
	}

	public final void loadOverlayPlugins()
	{
	    overlayPluginList = new ArrayList<>();
	    HashMap<String,String> item = new HashMap<>();
	    item.put("label", getResources().getString(R.string.menu_plugin));
	    item.put("pkg", "AFTrack plugins");
	    overlayPluginList.add(item);

	    String category;
	    PackageManager pm = getPackageManager();
	    Intent intent = new Intent("aftrack.intent.action.PICK_PLUGIN");
	    intent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);

	    List<ResolveInfo> lri = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);

	    for (int i = 0; i < lri.size(); i++)
	    {
	        ResolveInfo ri = lri.get(i);

	        ActivityInfo activityInfo = ri.activityInfo;
	        IntentFilter filter = ri.filter;

	        if (activityInfo != null)
	        {
	            item = new HashMap<>();
	            item.put("label", activityInfo.loadLabel(pm).toString());
	            item.put("pkg", activityInfo.packageName);
	            item.put("servicename", activityInfo.packageName + ".PluginOverlayService");
	            item.put("activityname", activityInfo.name);
	            
	            String actions = "<null>";
	            String categories = "<null>";
	            category = null;
	            if (filter != null)
	            {
	                StringBuilder sb = new StringBuilder();
	                for (Iterator<String> it = filter.actionsIterator(); it.hasNext();)
	                {
	                    String s = it.next();
	                    if (sb.length() > 0)
	                        sb.append(",");
	                    sb.append(s);
	                }
	                actions = new String(sb);
	                
	                StringBuilder sb2 = new StringBuilder();
                    for (Iterator<String> it = filter.categoriesIterator(); it.hasNext();)
                    {
                        String s = it.next();
                        if (category == null)
                            category = s;
                        
                        if (sb2.length() > 0)
                            sb2.append(",");
                        sb2.append(s);
                    }
                    categories = new String(sb2);
	                
	                category = new String(sb2);
	            }
	            item.put("actions", actions);
	            item.put("categories", categories);

                if (category.contains("aftrack.intent.category.OVERLAY2_PLUGIN"))
                {
                    this.categories.add("aftrack.intent.category.OVERLAY2_PLUGIN");
                    if (connectedPlugins == null || !connectedPlugins.contains(activityInfo.packageName))
                        overlayPluginList.add(item);
	            }                
	        }
	    }
	}

	@Override
    public final void onProvideAssistContent(AssistContent outContent)
    {
        super.onProvideAssistContent(outContent);

        if (Build.VERSION.SDK_INT >= 23)
        {
            String url = "https://aftrack.example/and/aftrack/";

            outContent.setWebUri(Uri.parse(url));
        }
    }

	@Override
	public final void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

        menuDrawerToggle.syncState();

        isLicenseChecked = false;
	}

    public final void runLoadTask(int task, String fileName)
    {
        Thread thread;
        
        if (task == 1)
        {
            OrientationLockProgressDialog progress = new OrientationLockProgressDialog(AFTrack.this);
            progress.setMessage(getResources().getText(R.string.waiting_while_loading));
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
            
            Handler handler = new Handler(new MessageCallback2( this, progress, 0 ) );
            thread = new FileImportThread( fileName, handler, 0 );
        }
        else if (task == 2)
        {
            OrientationLockProgressDialog progress = new OrientationLockProgressDialog(AFTrack.this);
            progress.setMessage(getResources().getText(R.string.waiting_while_loading));
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
            
            Handler handler = new Handler(new MessageCallback2( this, progress, 1 ) );
            thread = new FileImportThread( fileName, handler, 1 );
        }
        else if (task == 3)
        {
            OrientationLockProgressDialog progress = new OrientationLockProgressDialog(AFTrack.this);
            progress.setMessage(getResources().getText(R.string.waiting_while_loading));
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
            
            Handler handler = new Handler( new MessageCallback2( this, progress, 2 ) );
            thread = new FileImportThread( fileName, handler, 2 );
        }
        else if (task == 4)
        {
            OrientationLockProgressDialog progress = new OrientationLockProgressDialog(AFTrack.this);
            progress.setMessage(getResources().getText(R.string.waiting_while_loading));
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
            
            Handler handler = new Handler( new MessageCallback2( this, progress, 3 ) );
            thread = new FileImportThread( fileName, handler, 3 );
        }
        else if (task == 5)
        {
            OrientationLockProgressDialog progress = new OrientationLockProgressDialog(AFTrack.this);
            progress.setMessage(getResources().getText(R.string.waiting_while_loading));
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
            
            Handler handler = new Handler( new MessageCallback2( this, progress, 4 ) );
            thread = new FileImportThread( fileName, handler, 4 );
        }
        else
        {
            return;
        }

        thread.start();
    }

	@Override
	public final void onPostResume()
	{
	    @SuppressWarnings("unused")
      long start = System.currentTimeMillis();
		super.onPostResume();

		try {
			toggleFullscreen();
		} catch ( Exception e ) {
		  Log2.error( "AFTrack", "Exception.", e );			
		}
	}

	@Override
	public final void onRestart()
	{
	    @SuppressWarnings("unused")
      long start = System.currentTimeMillis();
		super.onRestart();
	}

	@Override
	public final void onResume()
    {
	    @SuppressWarnings("unused")
      long start = System.currentTimeMillis();
		resumed = true;
		super.onResume();
		if (Build.VERSION.SDK_INT <= 23) {
			setActive(true);
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState)
    {
		outState.putBoolean("RUN_TRACK", runTrack);
		outState.putBoolean("RUN_ROUTE", followPosition);
		outState.putInt("TAB_SEL", tabSelected);
		outState.putInt("SUBTAB_SEL", subTabSelected);
		outState.putBoolean("FULLSCREEN", fullscreen);
        outState.putDouble("LAT", getMapSettings().getLatitude());
        outState.putDouble("LON", getMapSettings().getLongitude() );
		resumed = false;
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		if (Build.VERSION.SDK_INT > 23) {
			setActive(true);
		}
	}

	@Override
	public final void onStop()
	{
		super.onStop();
        @SuppressWarnings("unused")
        long start = System.currentTimeMillis();
        
		ScreenStateReceiver.screenOn = false;
		if (Build.VERSION.SDK_INT > 23) {
			setActive(false);
		}

		releaseResources();
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		if(drawerLayout.isDrawerOpen(scrollView)	) return true;
        
		menu.add(Menu.NONE, 1, 0, R.string.menu_track).setIcon(android.R.drawable.ic_menu_share);
		menu.add(Menu.NONE, 2, 0, R.string.menu_route).setIcon(android.R.drawable.ic_menu_directions);
		menu.add(Menu.NONE, 3, 0, R.string.menu_wpt).setIcon(android.R.drawable.ic_menu_myplaces);
		menu.add(Menu.NONE, 6, 0, R.string.menu_area).setIcon(android.R.drawable.ic_menu_myplaces);
		menu.add(Menu.NONE, 5, 0, R.string.menu_map).setIcon(android.R.drawable.ic_menu_mapmode);
		menu.add(Menu.NONE, 7, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, 14, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
        menu.add(Menu.NONE, 15, 0, "Info").setIcon(android.R.drawable.ic_menu_info_details);
        // Item 16 is only offered while brinotorAvailable is set.
        if (brinotorAvailable) {
            menu.add(Menu.NONE, 16, 0, "Brinotor Charts").setIcon(android.R.drawable.ic_menu_mapmode);
        }
		return true;
	}

	@Override
	public final void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public final void onMultiWindowModeChanged(boolean arg0, Configuration arg1)
	{
		if (Build.VERSION.SDK_INT >= 26)
			super.onMultiWindowModeChanged(arg0, arg1);
		inMultiWindowMode = arg0;
		if (arg0)
			refreshMapView();
	} 

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (sensor.getType() == Sensor.TYPE_ORIENTATION) {
			if (accuracy != MainTabActivity.sensorAccuracy) {
				MainTabActivity.sensorAccuracy = accuracy;
			}
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (appVisible)
				return false;
			Dialog alert = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.exit_dialog_title)
			.setMessage(R.string.exit_dialog)
			.setPositiveButton(R.string.yes, new AlertClickListener(this, 0))
			.setNegativeButton(R.string.no, null)
			.create();
			alert.show();
			// dismiss the exit dialog automatically after 10 seconds
			Handler alertDismisser = new Handler();
			android.support.v4.media.JobRunnable dismisser = new android.support.v4.media.JobRunnable(1, this, alert );
			alert.setOnDismissListener(new HandlerDismissListener(this, alertDismisser, dismisser, 0));
			alertDismisser.postDelayed(dismisser, 10000);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public final void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		setResult(RESULT_CANCELED, null);

		FileUtils.saveString(this, "last_intent_str", intent.getAction() + " " + intent.getDataString() );

		Bundle extras = intent.getExtras();
			
		// Intents without extras only reach the ACTION_VIEW / showPointsAction branch at the end.
		if (extras != null && ( extras.getString( "action" ) != null || intent.getAction() != null) )
		{
			String action = extras.getString( "action" );

            // fall back to the intent's own action if no "action" extra is given
            if ( action == null )
                action = intent.getAction();
            if ( action == null )
                return;

			if (handleRoutingIntent(intent))
				return;
			else if (action.equalsIgnoreCase("routing")) {
				if (intent.hasExtra("route")) {
					setMapZoom(0);
					String route = intent.getExtras().getString("route");
						if (route != null && (route.equalsIgnoreCase("run") || route.equalsIgnoreCase("stop"))) {
							toggleTracking();
							if (!followPosition) {
							    RouteManager.routeChanged = true;
							}
						}
				}
			}
			else if (action.equalsIgnoreCase("AnchorAlarm"))
			{
				new AlertDialog.Builder(this)
				.setTitle(R.string.exit_anchoralarm_title)
				.setMessage(R.string.exit_anchoralarm)
				.setPositiveButton(R.string.yes, new AlertClickListener(this, 3))
				.setNegativeButton(R.string.no, new AlertClickListener(this, 2))
				.show();
			}
			else if (action.equalsIgnoreCase("WindAlarm"))
			{
				new AlertDialog.Builder(this)
				.setTitle(R.string.exit_anchoralarm_title)
				.setMessage(R.string.exit_anchoralarm)
				.setPositiveButton(R.string.yes, new AlertClickListener(this, 5))
				.setNegativeButton(R.string.no, new AlertClickListener(this, 4))
				.show();
			}
			else if (action.equalsIgnoreCase("AnchorAlarmService.Alarm.off")) {

				setAnchor(false, false, null);
				Toast.makeText(getAppContext(), "Anchor Alarm off", Toast.LENGTH_LONG).show();

			}
			else if (action.equalsIgnoreCase("WaypointAlarm"))
			{
				// nothing to do here
			}
            else if (action.equalsIgnoreCase("writeStorageProblem"))
            {
                showPermissionRationale( action );
            }
            else if (action.equalsIgnoreCase("readSmsProblem"))
            {
                showPermissionRationale( action );
            }
            else if (action.equalsIgnoreCase("readIdProblem"))
            {
                showPermissionRationale( action );
            }
            else if (action.equalsIgnoreCase("getIdProblem"))
            {
                // do a "just in time" request for READ_PHONE_STATE
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    androidx.print.a_2.x( this, new String[] { "android.permission.READ_PHONE_STATE" } );
                    return;
                }
                showPermissionRationale( "readIdProblem" );
            }
            else if (Intent.ACTION_VIEW.equalsIgnoreCase(action) || showPointsAction.equalsIgnoreCase(action))
			{
				handleIntent(intent);
				intent.putExtra("used", true);
			}
		}
        else if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction()) || showPointsAction.equalsIgnoreCase(intent.getAction()))
        {
            handleIntent(intent);
            
        }
	}

	@Override
    public final void setContentView(int layoutResID) {
        View contentView = this.getLayoutInflater().inflate(
                layoutResID, null);
        super.setContentView(contentView);
    }

    public void showContextMenu(View arg0)
	{
		try
		{
			this.registerForContextMenu(arg0);
			arg0.showContextMenu();
			this.unregisterForContextMenu(arg0);
		}
		catch (Exception e)
		{
		  Log2.error( "AFTrack", "Exception.", e );
		}
	}

	public final boolean handleRoutingIntent(Intent intent)
	{
		String action = intent.getExtras().getString("action");
		if (action == null) {
			action = intent.getAction();
		}

		if (action.equalsIgnoreCase("routing"))
		{
			if (intent.hasExtra("route"))
			{
				setMapZoom(0);
				String route = intent.getExtras().getString("route");
				if (route != null) {
					if (route.equalsIgnoreCase("run") || route.equalsIgnoreCase("stop")) {
                        if ( followPosition ) {
                            new Handler( Looper.getMainLooper() ).post(
                                    new DownloadProgressRunnable( this, R.string.rte_reached, 1 ) );
                        }
                        toggleTracking();
                        if ( !followPosition ) {
                            RouteManager.routeChanged = true;
                        }
					}
				}
				refreshMapView();
			}
			return true;
		} else
			return false;
	}

	public final void bindPluginService() {
        TrackHandler mLocationListener = new TrackHandler(0);
        if (!OchartsConnection.bound) {
            OchartsConnection.instance = new OchartsConnection( mLocationListener );
            Intent intent = new Intent();
            intent.setClassName("org.ocharts.mapplugin", "org.ocharts.mapplugin.PluginService");
            OchartsConnection.bound = bindService(intent, OchartsConnection.instance, Context.BIND_AUTO_CREATE);
                    if (!OchartsConnection.bound) {
                        unbindService(OchartsConnection.instance);
                        OchartsConnection.instance = null;
                    }
        	}
        // ochartsConnection always mirrors the static instance, which is null after a failed bind.
        ochartsConnection = OchartsConnection.instance;
    }

	/** The running main activity, null while none exists. */
	public static AFTrack instance;
	public SensorManager sensorManager;
	/** Significant-motion trigger sensor; cancelled when the activity stops listening. */
	public Sensor motionSensor;

	public static AFTrack getInstance() {
		return instance;
	}

	/** Altitude of the current position in metres (ProfileView). */
	public final double getCurrentAltitude() {
		return getGpsTracker().getGpsAltitude();
	}

	/**
	 * Altitude the pressure altitude was calibrated to ("altpressurestart", see GPSService), 0 while
	 * no calibration is in force (ProfileView).
	 */
	public final double getReferenceAltitude() {
		GPSService service = gpsService;
		if (service != null && service.pressureAltitude != null && service.pressureAltitude.minValue2 != -9999)
			return service.pressureAltitude.minValue2;
		return 0.0;
	}

	/**
	 * Looks up the views of the main layout after setContentView: the button bar, the drawer and
	 * the status icons, and the map button area.
	 */
	public final void initViews() {
		setupButtons();
		mapContainer = (RelativeLayout) findViewById(R.id.butView);
	}

	/**
	 * Selects the stored map (preference "offlinemapid") and makes the map fragment the active
	 * one; the fragment opens the map once its view exists.
	 */
	public final void setupMap() {
		activeMapFragment = mapFragment;
		long mapId = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getLong("offlinemapid", -1L);
		MapManager.setCurrentMapId(mapId);
		if (MapFragmentBase.mapView != null)
			mapFragment.selectOnlineMap(mapId);
	}

	/**
	 * Mode 2 starts going to the current waypoint: it becomes the goto target, the goto starts at
	 * the current position and the service shows the goto notification. Mode 0 ends the goto. Any
	 * other mode is kept as the goto state.
	 */
	public static void setTrackingMode(final int mode) {
		int previous = mapState;
		mapState = mode;
		if (mode == 2) {
			ExtendedLocation position = getMapSettings();
			if (position != null) {
				TrackPoint start = new TrackPoint();
				start.latitude = position.getLatitude();
				start.longitude = position.getLongitude();
				gotoStart = start;
			}
			TrackBuilder builder = new TrackBuilder();
			builder.addPoint(WaypointManager.currentWaypoint.toRoutePoint());
			RouteManager.currentWaypoint = builder;
			corridorActive = true;
			if (gpsService != null)
				gpsService.setCorridorAlarm(true);
		} else if (mode == 0) {
			gotoStart = null;
			corridorActive = false;
			if (gpsService != null && previous != 0)
				gpsService.setCorridorAlarm(false);
		}
		refreshMapView();
	}

	/** Binds the chart plugin service when the chart plugin is installed. */
	public final void finishPluginSetup() {
		if (AppUtils.isAppInstalled(this, "org.ocharts.mapplugin"))
			bindPluginService();
	}

	/** Frees the tile memory of the map; the tiles are loaded again when the map is drawn. */
	public final void releaseResources() {
		MapView view = MapFragmentBase.mapView;
		if (view != null && view.tileSource != null)
			view.tileSource.clearTiles();
	}

	/** Releases the bindings to the map, overlay and main plugin services. */
	public final void closeConnections() {
		unbindMapPlugins();
		unbindOverlays();
		unbindMainServices();
	}

	@Override
	public final void selectTab(int tab) {
		if (tab != 0)
			subTabSelected = tab;
		tabSelected = tab;
		switchPanel(tab);
		updatePanelVisibility(tab);
	}

	/** Rebuilds the options menu after the installed plugins changed. */
	public final void refreshMenus() {
		invalidateOptionsMenu();
	}

	/** Shows the changed AIS and aircraft targets in the dock. */
	public static void sensorFilter() {
		DockView dock = DockFragment.dockView;
		if (dock != null)
			dock.updateViews();
	}

	/** Tells the main UI handler that a load finished (6 route list, 7 route). */
	public final void notifyLoaded(int what) {
		if (aisCallback != null)
			Message.obtain(aisCallback, what).sendToTarget();
	}
}
