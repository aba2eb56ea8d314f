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
import android.support.v4.media.a_2;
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
import app.ui2.BigViewFragment;
import app.ui2.GotoSailingFragment;
import app.gps.TrackingHost;
import app.gps.NmeaParser;

import app.settings.EditorApplyHelper;

import app.log.Log2;
import app.log.GeoPoint;
import app.log.CoordinateFormatter;

import app.overlay2.AnchorOverlay;
import app.elevation.MapAttributeParser;
import app.files.FileUtils;

/**
 * Main activity. Much of the app's shared state lives in the static fields below and is read and
 * written from other classes, so it outlives any single instance.
 */
public class AFTrack extends MainTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener, TrackingHost {
    public static WaypointManager waypointManager;
    public static PointF anchorPoint;
    public static WindDataManager windDataManager;
    public static String rememberedMapName;
    public static boolean showCrosshair;
    public static ArrayList alarmListeners;
    public static boolean followPosition;
    public static int subTabSelected;
    public static int waypointDrawMode;
    public static int routingMode;
    public static double anchorRadius;
    public static PointF touchDownPoint;
    public static PointF lastTouchPoint;
    public static String waypointLegend;
    public static TrackPoint mapStyle;
    public static GPSService gpsService;
    public static boolean isDebugMode;
    public static Context appContext;
    public static boolean isSoundEnabled;
    public static int selectedTab;
    public static boolean isNightLayout;
    public static int viewMode = 1;
    public static boolean inMultiWindowMode;
    public static float currentHeading;
    public static int overlayMode;
    public static boolean finishing;
    public static boolean recenterRequested;
    public static boolean resumed;
    public static boolean anchorAlarmOn;
    public static boolean isImportRunning;
    public static boolean anchorFromWaypoint;
    public static boolean isDialogShown;
    public static Waypoint anchorWaypoint;
    public static boolean appForeground;
    public static boolean isRecording;
    public static Bundle savedState;
    public static MapPluginConnection menuDialog;
    public static MapPluginConnection infoDialog;
    public static OchartsConnection dataRecorder;
    public static MapFragmentBase mapFragment;
    public static Fragment currentFragment;
    public static Fragment secondaryFragment;
    public static int mapZoom;
    public static int navigationMode;
    public static String currentTrackName;
    public static ImageView crosshairView;
    public static ImageView recordingIcon;
    public static ImageView anchorIndicator;
    public static ArrayList pluginPackages;
    public static ImageView gpsFixIcon;
    public static ImageView gpsNoFixIcon;
    public static a_2 mediaCallback;
    public static RouteManager routeManager;
    public static boolean isRouteDialogOpen;
    public static TrackManager trackManager;
    public static ArrayList pluginList;
    public static AreaManager areaManager;
    public static ArrayList overlayPluginList;
    public static MapManager mapManager;
    public static ArrayList excludedPackages;
    public static AisShipStore aisCache;
    public static ArrayList listenerList;
    public static Location anchorLocation = new Location("Anchor");
    public static boolean windAlarmOn = false;
    public static int lastDirection = -1;
    public static int minSatellites = 3;
    public static Display defaultDisplay = null;
    public static boolean autoRecordStarted = false;
    public static boolean isLicenseChecked = false;
    public static boolean fromService = false;
    public static boolean backToBackground = false;
    public static boolean packageUninstalled = false;
    public static boolean isAutoZoom = true;
    public static boolean isTrackingEnabled = true;
    public static int satelliteCount = 0;
    public static boolean displayRefreshPending = false;
    public static boolean fragmentsDetached = false;
    public static boolean isNavigating = false;
    public static boolean isRouteActive = false;
    public static final boolean isProductionBuild;
    public static boolean fullscreen;
    public static final SimpleDateFormat nmeaFileNameFormat;
    public static boolean isWindAlarmRinging;
    public static boolean isAlarmMuted;
    public static boolean isCompassReversed;
    public static boolean calledUp;
    public static boolean isMapRotated;
    public static boolean anchorAlarmJustOn;
    public static long lastRedrawTime;
    public static double lastWindDirection;
    public static boolean alarmSound;
    public static boolean instantZoomRequested;
    public ImageView centerButton;
    public ImageView compassButton;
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
    public AFTrackEventReceiver alarmReceiver;
    public IntentFilter alarmFilter;
    public ArrayList pendingItems;
    public DrawerLayout drawerLayout;
    public ScrollView scrollView;
    public DrawerToggle drawerToggle;
    public ImageView alarmImage;
    public ImageView sensorStatus;
    public ImageView tabEventsIcon;
    public ImageView tabPanelIcon;
    public ImageView logoImage;
    public float[] accelValues;
    public float[] magnetValues;
    public boolean autoLocate;
    public boolean isRotated;
    public ArrayList toolbarItems;
    public MessageToast messageToast;
    public NmeaServiceConnection nmeaConnection;
    public OverlayServiceConnection overlayConnection;
    public ImageView menuButton;
    public ImageView mapButton;
    public final int customAction;
    public final String logTag;
    public int menuResId;
    public final float[] rotationMatrix;
    public final float[] inclinationMatrix;
    public final float[] orientationAngles;
    public int lastHeading;
    public boolean isPaused;
    public boolean isStarted;
    public final GpsServiceConnection gpsConnection;

    static {
        isProductionBuild = true;
        fullscreen = false;
        Locale locale = Locale.US;
        // Locale.US keeps the date digits ASCII regardless of device locale, giving names of the
        // form nmea_yyyy-MM-dd.log.
        nmeaFileNameFormat = new SimpleDateFormat("'nmea_'yyyy-MM-dd'.log'", locale);
        new SimpleDateFormat("'gpx_'yyyy-MM-dd'.gpx'", locale);
        isWindAlarmRinging = false;
        isAlarmMuted = false;
        isCompassReversed = false;
        calledUp = true;
        isMapRotated = false;
        anchorAlarmJustOn = false;
        lastRedrawTime = 0L;
        lastWindDirection = 0.0;
        alarmSound = false;
        instantZoomRequested = false;
    }

    public static ExtendedLocation getMapSettings() {
        // Null while no tracker exists.
        return getTracker() == null ? null : getTracker().location;
    }

    public static int getDisplayRotation() {
        // Before a display has been stored, the natural orientation (ROTATION_0) is reported.
        if (defaultDisplay == null) {
            return Surface.ROTATION_0;
        }
        return defaultDisplay.getRotation();
    }

    /**
     * Returns an ActivityInfo orientation constant, not a Surface rotation. The natural
     * orientation is inferred by comparing the rotation with the current width and height.
     */
    public static int getScreenOrientation(final Display display) {
        int result;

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

    public static boolean isLargeScreen(final Context c) {
        // Only the size bits of screenLayout are checked. Small, normal and undefined sizes count
        // as not large.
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

    public static void refreshMapView() {
        if (finishing) {
            return;
        }
        // The tracker is replaced before any of the early returns below, so it is current even
        // when the map is not ready or the screen is off.
        if (gpsService != null) {
            MainTabActivity.gpsTracker = GPSService.tracker;
        } else {
            if (MainTabActivity.gpsTracker == null) {
                MainTabActivity.gpsTracker = new GpsTracker();
            }
            // without a running service start from the last stored position
            double latitude = FileUtils.getStartLatitude(getContext());
            double longitude = FileUtils.getStartLongitude(getContext());
            Location location = new Location("start");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(999.0F);
            MainTabActivity.gpsTracker.updateLocation(location);
            MainTabActivity.gpsTracker.fixQuality = 0;
        }
        MapFragmentBase fragment = mapFragment;
        if (fragment != null && !fragment.initialized) {
            return;
        }
        // With the screen off and not in multi-window mode, nothing is drawn and any pending
        // refresh request is discarded rather than kept for later.
        if (!ScreenStateReceiver.screenOn && !inMultiWindowMode) {
            if (displayRefreshPending) {
                displayRefreshPending = false;
            }
            return;
        }
        // The one-shot recenter from enableRecenter waits here until the tracker reports
        // fixQuality 1, then clears itself.
        if (recenterRequested && getTracker().fixQuality == 1) {
            WaypointManager.addCurrentLocationWaypoint();
            mapFragment.applyViewMode(15);
            recenterRequested = false;
        }
        if (crosshairView == null) {
            return;
        }
        // Throttle: calls within 800 ms of the last redraw are dropped, not deferred. After a
        // redraw at t=1000, a call at 1500 does nothing and one at 1800 proceeds.
        if (System.currentTimeMillis() - lastRedrawTime < 800L) {
            return;
        }
        lastRedrawTime = System.currentTimeMillis();

        crosshairView.setVisibility(showCrosshair ? View.VISIBLE : View.GONE);

        // Fix values other than 0 and 1 leave both icons as they were.
        int fix = MainTabActivity.gpsTracker.fixQuality;
        if (fix == 0) {
            gpsFixIcon.setVisibility(View.INVISIBLE);
            gpsNoFixIcon.setVisibility(View.VISIBLE);
        } else if (fix == 1) {
            gpsFixIcon.setVisibility(View.VISIBLE);
            gpsNoFixIcon.setVisibility(View.INVISIBLE);
        }

        // On a small screen with a non-map tab selected, only the visible secondary fragment is
        // refreshed. Otherwise the update is posted to the main looper, so it is safe to call from
        // other threads.
        if (selectedTab != 0 && !isLargeScreen(getContext())) {
            Fragment secondary = secondaryFragment;
            if (secondary != null) {
                if (secondary instanceof SatelliteFragment) {
                    SatelliteFragment.refreshUi();
                } else if (secondary instanceof BigViewFragment) {
                    BigViewFragment.refreshViews();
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
     * Only listeners whose mode matches are restarted. Null entries are skipped, and an
     * IllegalArgumentException from one listener does not stop the others.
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
     * Restarts every plugin sensor of the given type. A failing sensor is logged and the loop
     * moves on, so one broken plugin cannot block the rest.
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

    public static String buildSmsText(final Context ctx, final Location location) {
        int smsDefaultType = SMSPrefs.defaultType;
        final String smstype = PreferenceManager.getDefaultSharedPreferences(ctx).getString("smstype", "rmc");
        int type;
        // The "smstype" preference is matched case-insensitively. rmc or any unknown value gives
        // 0, gll gives 1 and tmp gives 2.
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
        // Types 0 and 1 produce an NMEA sentence. Type 2 produces a readable two-line position
        // with a signature.
        if (type != 0 && type != 1) {
            if (type != 2) {
                returnVal = "";
            } else {
                String[] position = CoordinateFormatter.formatLocation(location, 8);
                returnVal = StringUtils.concat(new StringBuilder("Position is \n").append(position[0]).append("\n"),
                        position[1], "\nSend by AFTrack lite");
            }
        } else {
            returnVal = NmeaParser.formatSentence(location, type);
        }
        return returnVal;
    }

    public static void sendPositionText(final Context ctx, final String text, final boolean sendDirectly) {
        // Sends at once without confirmation. Otherwise a non-cancelable dialog forces an explicit
        // OK or Cancel and shows "No Number" when none is set.
        if (sendDirectly) {
            Uri smsUri = SmsReceiver.smsUri;
            SmsReceiver.sendSms(ctx, SMSPrefs.getPhoneNumber(ctx), text);
        } else {
            final View shortMsgView = LayoutInflater.from(ctx).inflate(de.dortetia.aftrack.lite.R.layout.dialog_editbox, null);
            final AlertDialog dlg = new AlertDialog.Builder(ctx).create();
            dlg.setTitle(de.dortetia.aftrack.lite.R.string.http_sendtext_title);
            dlg.setIcon(de.dortetia.aftrack.lite.R.drawable.icon);
            dlg.setCancelable(false);
            final TextView sendToTV = (TextView) shortMsgView.findViewById(de.dortetia.aftrack.lite.R.id.tvsend);
            sendToTV.setText("Sent to: " + (SMSPrefs.getPhoneNumber(ctx).length() > 0 ? SMSPrefs.getPhoneNumber(ctx) : "No Number") + "\nPosition: " + text);
            final EditText commentET = (EditText) shortMsgView.findViewById(de.dortetia.aftrack.lite.R.id.etComments);
            // The OK listener receives the position text and the comment field, so the comment is
            // read only when OK is pressed.
            dlg.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new MultiDialogListener(dlg, ctx, text, commentET));
            dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogActionListener(0, dlg));
            dlg.setView(shortMsgView);
            dlg.show();
        }
    }

    /**
     * Preconditions: a non-null location when enableAnchor is true (it is copied into
     * anchorLocation and the overlay), and recordingIcon, anchorIndicator and mapFragment must
     * already exist.
     */
    public static void setAnchor(final boolean enableAnchor, final boolean fromWaypoint, final Location location) {
        anchorAlarmOn = enableAnchor;

        // Each preference goes through its own editor and apply. The flags are written even when
        // location is null, in which case the last stored anchor position is kept.
        SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putBoolean("anchoralarm", anchorAlarmOn);
        EditorApplyHelper.apply(editor);
        SharedPreferences.Editor fromWptEditor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        fromWptEditor.putBoolean("anchoralarmfromwpt", fromWaypoint);
        EditorApplyHelper.apply(fromWptEditor);
        if (location != null) {
            SharedPreferences.Editor latEditor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            // The position is stored as a float. Near 100 degrees a float resolves only about 1e-5
            // degrees, so the restored anchor can differ slightly from the original.
            latEditor.putFloat("lastanchorlat", (float) location.getLatitude());
            EditorApplyHelper.apply(latEditor);
            SharedPreferences.Editor lonEditor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            lonEditor.putFloat("lastanchorlon", (float) location.getLongitude());
            EditorApplyHelper.apply(lonEditor);
        }
        if (anchorAlarmOn) {
            recordingIcon.setVisibility(View.INVISIBLE);
            AFTrack.followPosition = false;
            anchorFromWaypoint = fromWaypoint;
            mapFragment.setAnchorLocation(fromWaypoint);
            AnchorOverlay overlay = mapFragment.gpsLayer;
            if (overlay != null) {
                overlay.setLocation(new GeoPoint(location));
            }
            anchorLocation.set(location);
            anchorIndicator.setVisibility(View.VISIBLE);
        }
        else {
            // Disabling resets the anchor to an empty location and drops the in-memory anchor
            // waypoint. The stored lastanchor and anchorwptid preferences are not cleared here.
            anchorLocation.set(new Location("Anchor"));
            anchorFromWaypoint = false;
            AFTrack.anchorWaypoint = null;
            anchorIndicator.setVisibility(View.INVISIBLE);
        }
        // The service is updated after the activity state and the redraw comes last, so the map
        // reflects the new anchor state.
        if (gpsService != null) {
            gpsService.setAnchor(enableAnchor, fromWaypoint, location);
        }
        refreshMapView();
    }

    /**
     * A null waypoint clears only the in-memory value. The stored anchorwptid keeps its previous
     * id.
     */
    public static void setAnchorWaypoint(final Waypoint point) {
        anchorWaypoint = point;
        if (point != null) {
            SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putLong("anchorwptid", point.rowId);
            EditorApplyHelper.apply(editor);
        }
    }

    public static void setMapZoom(final int zoom) {
        MapFragmentBase fragment = mapFragment;
        if (fragment != null) {
            fragment.switchContainer(zoom);
        }
    }

    /**
     * Mode 2 and mode 5 both switch on route following with routingMode 2. Only mode 2 also saves
     * routing option 1. Both require WaypointManager.current and mapFragment to be non-null.
     */
    public static void setRoutingMode(final int mode) {
        GPSService service;
        if (mode == 2) {
            routingMode = 2;
            FileUtils.saveRoutingOption(getContext(), 1);
            WaypointManager.setMode(2);
            TrackBuilder builder = new TrackBuilder();
            builder.setRoute(WaypointManager.current.getRoute());
            RouteManager.activeRoute = builder;
            FileUtils.saveRoutingMode(getContext(), routingMode);
            mapFragment.showRoute();
            service = gpsService;
            if (service == null) {
                return;
            }
        } else {
            // Mode 0 switches routing off and stops both route alarm services. Any other value
            // changes nothing.
            if (mode != 5) {
                if (mode == 0) {
                    routingMode = 0;
                    WaypointManager.setMode(0);
                    MapFragmentBase fragment = mapFragment;
                    if (fragment != null) {
                        fragment.switchContainer(0);
                    }
                    getContext().stopService(new Intent(getContext(), WaypointAlarmService.class));
                    getContext().stopService(new Intent(getContext(), CorridorRoutingAlarmService.class));
                    RouteManager.activeRoute = null;
                    FileUtils.saveRoutingMode(getContext(), routingMode);
                    GPSService runningService = gpsService;
                    if (runningService != null) {
                        runningService.setRouting(false);
                        return;
                    }
                }
                return;
            }
            routingMode = 2;
            WaypointManager.setMode(2);
            TrackBuilder builder = new TrackBuilder();
            builder.setRoute(WaypointManager.current.getRoute());
            RouteManager.activeRoute = builder;
            FileUtils.saveRoutingMode(getContext(), routingMode);
            mapFragment.showRoute();
            service = gpsService;
            if (service == null) {
                return;
            }
        }
        // Reached only from modes 2 and 5 with a running service.
        service.setRouting(true);
    }

    public static void setWindAlarm(final boolean setin) {
        // Does nothing at all while the tracker reports no wind data.
        if (getTracker().windAvailable) {
            windAlarmOn = setin;
            MapAttributeParser.putBoolean(getContext(), "windalarm", windAlarmOn);
            if (windAlarmOn) {
                AFTrack.recordingIcon.setVisibility(View.INVISIBLE);
                AFTrack.followPosition = false;
            }
            GPSService service = gpsService;
            if (service != null) {
                GPSService.windAlarmOn = setin;
                GPSService.windAlarmRinging = false;
                // If the service's own tracker has no wind, its flag is forced off even though the
                // activity flag stays set.
                if (GPSService.tracker.windAvailable) {
                    if (setin) {
                        service.showNotification(14);
                    } else {
                        // Switching off stops the alarm service and foreground state, and cancels
                        // notifications 13 and 14.
                        service.stopService(new Intent(service.getApplicationContext(), WindAlarmService.class));
                        service.stopForeground(true);
                        final NotificationManagerCompat nm = NotificationManagerCompat.from(service);
                        nm.cancel(13);
                        nm.cancel(14);
                    }
                } else {
                    GPSService.windAlarmOn = false;
                }
            }
            refreshMapView();
        }
    }

    public static void showPluginDialog(final Context c) {
        LayoutInflater.from(c);
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        WebView wview = new WebView(c);
        WebSettings wset = wview.getSettings();
        // Script, database and cache are off for the bundled manual page. A German locale picks
        // the German page, and anything else the English one.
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

    public static void resetView(final AFTrack aftrack) {
        aftrack.updatePanelVisibility(0);
    }

    public static void applyMapMode(final AFTrack aftrack, final int panel) {
        aftrack.switchPanel(panel);
    }

    public static void enableRecenter() {
        // Consumed once by refreshMapView after a GPS fix.
        recenterRequested = true;
    }

    public static void importFromUri(final AFTrack ctx, final Uri selectedfile) {
        // Handler(Callback) binds to the calling thread's looper, so this must run on a thread
        // that has one, such as the UI thread.
        Handler hp = new Handler(new MessageCallback(0, ctx));
        new BackgroundThread(ctx, selectedfile, hp).start();
    }

    public static void showStatusMessage(final AFTrack ctx, final String statusMsg, final int delay) {
        ctx.runLoadTask(delay, statusMsg);
    }

    // Damps heading changes: small deltas are ignored, large ones taken directly, the rest eased in
    public static float smoothHeading(final float newHeading) {
        // Works out the shortest turn from the current to the new heading. From 350 to 10 the raw
        // delta is -340, which becomes +20 (clockwise). From 10 to 350 it is 340, which becomes
        // -20.
        float delta = newHeading - currentHeading;
        if (Math.abs(delta) > 180.0F) {
            delta = 360.0F - Math.abs(delta);
            if (newHeading > currentHeading) {
                delta *= -1.0F;
            }
        }
        // Changes under one degree are ignored and currentHeading is left as it is, so tiny jitter
        // never accumulates.
        if (Math.abs(delta) < 1.0F) {
            return currentHeading;
        }
        // Turns of 90 degrees or more jump straight to the new heading. That value is stored
        // without wrapping, so it stays whatever range the caller passed.
        if (Math.abs(delta) >= 90.0F) {
            currentHeading = newHeading;
            return newHeading;
        }
        // The eased step works out to sign(delta) * delta² / 90. A 30 degree delta moves 10
        // degrees and a 45 degree delta moves 22.5, so the heading creeps toward the target over
        // repeated calls.
        double previous = currentHeading;
        double step = Math.signum(delta) * 90.0F;
        double factor = Math.pow(Math.abs(delta) / 90.0F, 2.0);
        currentHeading = (float) (factor * step + previous);
        // Wraps the result back into 0..360. Exactly 360 is kept, because only values above it are
        // reduced.
        while (currentHeading > 360.0F) {
            currentHeading -= 360.0F;
        }
        while (currentHeading < 0.0F) {
            currentHeading += 360.0F;
        }
        return currentHeading;
    }

    public static void showImportDialog(final AFTrack ctx, final String pathOrUri) {
        // The File is used only for its name in the dialog text. The listeners receive the
        // original path or URI string unchanged.
        final File displayStorage = new File(pathOrUri);

        final Dialog dlg = new Dialog(ctx);
        dlg.setTitle(ctx.getString(de.dortetia.aftrack.lite.R.string.import_dialog_title));
        final LinearLayout l = (LinearLayout) ((LayoutInflater) ctx.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(de.dortetia.aftrack.lite.R.layout.dialog_show_import, null);

        // setMinimumWidth takes pixels.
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
}
