package de.dortetia.aftrack;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.a_2;
import android.widget.ImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import de.dortetia.aftrack.display.DockFragment;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapOverlay;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.prefs.GPSPrefs;

import app.gps.TrackingHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import app.log.Log2;

import app.ui2.MessageToast;
import app.ui2.BrinotorMapFragment;

import app.settings.EditorApplyHelper;

import storage.FileUtils;

import app.track.ExtendedLocation;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.RouteManager;
import app.track.TrackManager;
import track.TrackPoint;
import app.track.WaypointManager;
import app.track.WindDataManager;

import app.ui.AFTrackEventReceiver;
import app.ui.AlertClickListener;
import app.ui.DrawerToggle;
import app.ui.GpsServiceConnection;
import app.ui.MapPluginConnection;
import app.ui.NmeaServiceConnection;
import app.ui.OverlayServiceConnection;
import app.ui.PrefsLoader;
import app.ui.ScreenStateReceiver;
import app.ui.TrackHandler;

import util.TileMath;

/**
 * Much state is static, so it is shared by every instance and stays set after this activity is
 * destroyed.
 */
public class AFTrack extends MainTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener, TrackingHost {

    public static int gpsFix, defaultViewMode;
    public static boolean anchorWatching, gpsConnected;
    public static boolean isRouteActive, isRecording;
    public static boolean noAutoCenter;
    public static boolean isDialogShown, autoRecordStarted = false, isSettingsOpen;
    public static boolean isStartedFromIntent;
    public static boolean isTrackingEnabled;
    public static boolean appForeground = false, isGpsEnabled = true, isLicenseChecked = false;
	public static PointF anchorPoint;
    public static long lastRedrawTime;

    // app
    public static Context appContext;
    public static ImageView crosshairView;
    public static MapFragmentBase mapFragment;
    public static Fragment currentFragment;
    /**
     * subTabSelected holds the tab that was active before a switch to tab 0; it starts at 1.
     */
    public static int tabSelected, subTabSelected = 1;
    public static GPSService gpsService;
    public static String mapPackage;
    public static a_2 aisCallback;
    public static MapPluginConnection mapPluginConnection;
    public static MapManager mapManager;
    public static ArrayList pendingItems;

    // view elements
    public ImageView menuImageLeft, compassButton, compassIcon, logoImage;
    public ImageView fullscreenIcon, settingsIcon;

    public SharedPreferences preferences;
	public IntentFilter intentFilter;
	public IntentFilter gpsIntentFilter;

    // listeners
    public ScreenStateReceiver screenStateReceiver;
    public AFTrackEventReceiver eventReceiver;
    public DrawerToggle drawerToggle;
    public MessageToast messageToast;
    public NmeaServiceConnection nmeaConnection;
    public OverlayServiceConnection overlayConnection;
    public ArrayList overlayItems;
    public ArrayList listenerList;

    public boolean serviceBound, fragmentsDetached;
    public boolean isRotated;
    public boolean autoLocate;
    public int lastPanelState;
	public float[] magnetValues;
	public final float[] rotationMatrix;
    public final float[] inclinationMatrix;
	public final int customAction;
    public final String appName;
    public final GpsServiceConnection gpsConnection;

    /**
     * Runs at most once until isRotated is cleared again. Only a failed start below clears it, so
     * a later call can retry; after a successful start every further call does nothing.
     */
    public final void restartGpsService() {
        if(!this.isRotated) {
            this.isRotated = true;
            if(this.isServiceRunning()) {
                try {
                    this.stopService(new Intent(this.getApplicationContext(), GPSService.class));
                    if(this.serviceBound) {
                        try {
                            this.unbindService(this.gpsConnection);
                        } catch (IllegalArgumentException e) {
                            Log2.error("AFTrack", "Error unbinding", e);
                        }

                        this.serviceBound = false;
                        // The static reference is dropped together with the binding, so other code
                        // sees null and not a stopped service.
                        gpsService = null;
                    }
                } catch (SecurityException e) {
                    Log2.error("AFTrack", "Error stop service", e);
                }
            }

            Intent intent = new Intent(this.getApplicationContext(), GPSService.class);
            intent.setFlags(intent.getFlags());

            if(Build.VERSION.SDK_INT >= 26) {
                ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(processInfo);
                // importance 100 is the foreground; wait a moment before starting the service from the background
                boolean inBackground = processInfo.importance != 100;
                if(inBackground) {
                    int attempts = 0;

                    // From API 26, starting a service while the app is in the background throws
                    // IllegalStateException. This polls up to 10 times at 50 ms, about 500 ms in
                    // all, and blocks the calling thread meanwhile. An interrupt is only logged
                    // and the polling goes on.
                    while(inBackground && attempts < 10) {
                        ++attempts;

                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                            Log2.error("AFTrack", "Exception.", e);
                        }

                        ActivityManager.getMyMemoryState(processInfo);
                        inBackground = processInfo.importance != 100;
                    }

                    try {
                        // The start is attempted even when the process is still not in the
                        // foreground after the last poll.
                        this.startService(intent);
                    } catch (IllegalStateException e) {
                        // Clearing isRotated lets the next call try the whole stop and start
                        // again.
                        this.isRotated = false;
                    } catch (Exception e) {
                        Log2.error("AFTrack", "Exception.", e);
                        this.isRotated = false;
                    }
                } else {
                    this.startService(intent);
                }
            } else {
                this.startService(intent);
            }

            // Flag 0 does not create the service, so this binding connects only once the service
            // is running. It is made even when the start above failed.
            this.bindService(new Intent(this.getApplicationContext(), GPSService.class), this.gpsConnection, 0);
        }
    }

    /**
     * In autoLocate mode, manual dialog 2 is shown and the "firsttimenavionics" preference is
     * cleared. From API 21, a map entry ending in "brinotor" is added when none exists, then the
     * map fragment is rebuilt.
     */
    public final void setupBrinotor() {
        boolean isFirstStart = true;

        if(autoLocate) {
            showManualDialog(2);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("firsttimenavionics", false);
            EditorApplyHelper.applyOrCommit(editor);
        }

        // Add the Brinotor map source if it is missing
        if (android.os.Build.VERSION.SDK_INT >= 21) {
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
     * Returns true when nothing is missing or the API level is below 23. Returns false once a
     * request was issued; its answer arrives through the permission callback with request code
     * 100.
     */
    public final boolean requestMissingPermissions() {
        int sdkVersion = Build.VERSION.SDK_INT;
        if(sdkVersion >= 23) {
            int storagePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            // the storage permission is not requested from Android 13 on
            int storageState = sdkVersion >= 33 ? 0 : storagePermission;
            int locationPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
            ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION");
            ArrayList<String> missing = new ArrayList<>();
            if(storageState != 0) {
                missing.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }

            if(locationPermission != 0) {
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

	@Override
	public final void onActivityResult(int requestCode, int i, Intent extras) {
		super.onActivityResult(requestCode, i, extras);
		// Only RESULT_OK (-1) is handled; canceled or failed results change nothing.
		if(i == -1) {
			if(requestCode == 114) {
                // Each of the three flags triggers its own refresh, so a result carrying several
                // of them refreshes the map more than once.
                if(extras != null && extras.hasExtra("layoutchange") && extras.getBooleanExtra("layoutchange", false)) {
                    MapView view = MapFragmentBase.mapView;
                    if(view != null) {
                        view.refreshMapView();
                    }
                }

                if(extras != null && extras.hasExtra("stylechange") && extras.getBooleanExtra("stylechange", false)) {
                    MapView view = MapFragmentBase.mapView;
                    if(view != null) {
                        view.refreshMapView();
                    }
                }

                if(extras != null && extras.hasExtra("mapreload") && extras.getBooleanExtra("mapreload", false)) {
                    MapView view = MapFragmentBase.mapView;
                    if(view != null) {
                        view.refreshMapView();
                        MapInfo currentMap = MapManager.currentMap;
                        if(currentMap != null && (currentMap.path.toLowerCase().endsWith(".map")
                                || MapManager.currentMap.path.toLowerCase().endsWith(".multimap"))) {
                            // The id is taken before the maps are unloaded and passed to loadMap,
                            // so the same map is opened again. Only .map and .multimap files,
                            // matched case-insensitively, are reloaded this way.
                            long mapId = MapManager.currentMap.id;
                            MapOverlay overlay = MapFragmentBase.mapView.overlay;
                            if(overlay != null) {
                                overlay.release();
                            }

                            MapManager.unloadMaps();
                            MapView reloadView = MapFragmentBase.mapView;
                            // The released overlay is dropped so loadMap does not start from it.
                            reloadView.overlay = null;
                            reloadView.loadMap(MapManager.currentMapSource, 1, mapId);
                        }
                    }
                }
            } else if(requestCode == 104) {
                if(this.gpsService != null) {
                    // A RESULT_PATH extra is a plain file path: its parent folder becomes the
                    // track directory. Without it the data Uri is used as the path in string form.
                    if(extras.hasExtra("RESULT_PATH")) {
                        File resultFile = new File(extras.getExtras().getString("RESULT_PATH"));
                        FileUtils.setTrackDirectory(getAppContext(), resultFile.getParentFile().getPath());
                        GPSService service = this.gpsService;
                        service.filePath = extras.getExtras().getString("RESULT_PATH");
                        // The service reads filePath when the GPS mode is reapplied, so it is set
                        // first.
                        service.onGpsModeChanged();
                    } else {
                        Uri resultUri = extras.getData();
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
                GPSService service = this.gpsService;
                if(service != null) {
                    // The Bluetooth device is read again from the preferences and then applied by
                    // reapplying the GPS mode.
                    service.btDeviceAddress = GPSPrefs.getGpsBtDevice(this);
                    service.onGpsModeChanged();
                }
            } else if(requestCode == 122) {
                ;
            } else if(requestCode == 113) {
                // With no extras or no bundle this request code returns before any of the handling
                // below.
                if(extras == null) {
                    return;
                }

                Bundle bundle = extras.getExtras();
                if(bundle == null) {
                    return;
                }

                if(bundle.containsKey("route") && bundle.getBoolean("route")) {
                    Uri routeUri = Uri.parse(extras.getDataString());
                    // The route file is loaded first, then lastRouteSelection is loaded. Message
                    // 111 is sent only when aisCallback is set.
                    this.runLoadTask(1, routeUri.getPath());
                    RouteManager.loadRoute(RouteManager.lastRouteSelection);
                    if(this.aisCallback != null) {
                        Message msg = Message.obtain(this.aisCallback, 111);
                        msg.sendToTarget();
                    }

                    refreshMapView();
                }

                if(bundle.containsKey("useOverlay")) {
                    bundle.getBoolean("useOverlay");
                    int overlayType = bundle.getInt("overlayType");
                    fireAlarmListeners(overlayType);
                }

                // The cached wind data and its time labels are cleared so the next GRIB overlay is
                // built afresh.
                if(bundle.containsKey("useGribOverlay") && bundle.getBoolean("useGribOverlay")) {
					WindDataManager.windDataMap.clear();
					WindDataManager.timeLabels.clear();
				}

                // Only the first present key among showgrib, gribrouting, useSensor, fcmshow and
                // uvshow is handled. useOnlyFree and show below are checked regardless.
                boolean enabled;
                if(bundle.containsKey("showgrib")) {
                    enabled = bundle.getBoolean("showgrib");
                    if(enabled) {
                        this.subTabSelected = this.tabSelected;
                        this.tabSelected = 0;
                        this.setOrientationMode(0);
                        mapFragment.setZoomLevel(9);
                        WindDataManager.isGribRender = true;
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
                    if(enabled) {
                        this.isSettingsOpen = true;
                        this.isTrackingEnabled = true;
                    } else {
                        this.isSettingsOpen = false;
                        // Turning this off drops the overlay and loads an empty waypoint list.
                        TileMath.uvOverlay = null;
                        TileMath.loadWaypointJson("{\"wpt\":[]}");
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

                if(bundle.containsKey("show")) {
                    enabled = bundle.getBoolean("show");
                    if(enabled) {
                        double lat = bundle.getDouble("lat", 0.0D);
                        double lon = bundle.getDouble("lon", 0.0D);
                        // Lat goes in x and lon in y, both narrowed to float. Near 52 degrees a
                        // float step is 2^-18, about 3.8e-6 degrees, or roughly 0.4 m of latitude.
                        // Missing keys give 0.0.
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
            } else if(extras != null) {
                Bundle bundle = extras.getExtras();
                if(bundle == null) {
                    return;
                }

				if(bundle.containsKey("route")) {
					// The zoom is reset to 0 first; the show action then sets it to 10.
					this.setMapZoom(0);
					String routeAction = bundle.getString("route");
					if(routeAction != null && routeAction.equalsIgnoreCase("run")) {
						this.toggleRouteNavigation();
					} else if(routeAction != null && routeAction.equalsIgnoreCase("show")) {
						// Before switching to tab 0, the current tab is saved in subTabSelected.
						// The guard keeps a repeat request on tab 0 from overwriting the saved tab
						// with 0. The showgrib and map branches save it without this guard.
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

                        // The profile list is stored as a string: "1" for routes and "0" for
                        // tracks.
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

						try {
							// A missing id reads as 0. The int cast keeps only the low 32 bits, so
							// 4294967297L is stored as 1.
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

				if(bundle.containsKey("track")) {
					String trackAction = bundle.getString("track");
					if(trackAction.equalsIgnoreCase("run")) {
						this.toggleTrackRecording();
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
							FileUtils.setTrackId(getAppContext(), (int) trackId);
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
						if(this.tabSelected != 0) {
							this.subTabSelected = this.tabSelected;
							this.tabSelected = 0;
						}

                        // gpsFix takes the default view mode before tracking mode 2 is set.
                        this.gpsFix = this.defaultViewMode;
						this.setTrackingMode(2);
						mapFragment.applyViewMode(3);
					} else if(waypointAction.contentEquals("anchoralarm")) {
						if(this.tabSelected != 0) {
							this.subTabSelected = this.tabSelected;
							this.tabSelected = 0;
						}

                        FileUtils.setShowWaypoints(getAppContext(), true);
                        // This expects WaypointManager.currentWaypoint to be set. Its position
                        // becomes the anchor through an ExtendedLocation with provider "n".
                        this.setAnchorWaypoint(WaypointManager.currentWaypoint);
                        TrackPoint anchorPosition = WaypointManager.currentWaypoint.getPosition();
						ExtendedLocation anchorLocation = new ExtendedLocation("n");
						anchorLocation.setFromRecord(anchorPosition);
                        this.setAnchor(true, true, anchorLocation);
                    } else if(waypointAction.contentEquals("windalarm")) {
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

                if(bundle.containsKey("map")) {
					String mapType = bundle.getString("maptype");
					String mapAction;
					// maptype selects the branch: "offline", "online", or anything else including
					// a missing value. Only "offline" always shows maps and refreshes afterwards,
					// whatever the action.
					if(mapType != null && mapType.equalsIgnoreCase("offline")) {
						mapAction = bundle.getString("map");
						if(mapAction != null && mapAction.equalsIgnoreCase("show")) {
							this.subTabSelected = this.tabSelected;
							this.tabSelected = 0;

							try {
								long mapId = bundle.getLong("id");
                                // reloadPending is set before the new map is selected, so the
                                // selection sees it.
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
                                // The id defaults to -1. Without a filename nothing is changed,
                                // not even the tab.
                                long mapId = bundle.getLong("id", -1L);
                                String fileName = bundle.getString("filename");
                                if(fileName == null) {
                                    return;
                                }

                                // The map id is kept as an int in mapCenterLat, and the file name
                                // in pendingMapName.
                                MapFragmentBase.mapCenterLat = (int) mapId;
                                MapFragmentBase.pendingMapName = fileName;
                                this.subTabSelected = this.tabSelected;
                                this.tabSelected = 0;
                                this.setMapZoom(13);
                            } else if(mapAction != null && mapAction.equalsIgnoreCase("download")) {
                                this.subTabSelected = this.tabSelected;
                                this.tabSelected = 0;
                                this.setOrientationMode(0);

                                this.mapPackage = bundle.getString("map_pkg");
                                String mapId = bundle.getString("map_id");
                                double lat = bundle.getDouble("map_lat", 0.0D);
                                double lon = bundle.getDouble("map_lon", 0.0D);
                                int zoom = bundle.getInt("map_zoom", 7);
                                this.anchorPoint = new PointF((float) lat, (float) lon);
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                                String pluginPackage = prefs.getString("st_mappkg", null);
                                if(pluginPackage == null) {
                                    // With no saved plugin package, the first plugin found for the
                                    // category is taken and saved, so later downloads reuse it.
                                    ResolveInfo pluginInfo = (ResolveInfo) TileMath.queryPlugins(this, "aftrack.intent.category.MAP_PLUGIN").get(0);
                                    pluginPackage = pluginInfo.activityInfo.packageName;
                                    FileUtils.setMapPackage(this, pluginPackage);
                                }

                                if(pluginPackage != null) {
                                    this.mapPluginConnection = new MapPluginConnection(pluginPackage, mapId, new TrackHandler(0));
                                    (new Intent()).setClassName(pluginPackage, "aftrack.intent.category.MAP_PLUGIN");
                                    Intent pluginIntent = new Intent("aftrack.intent.action.PICK_PLUGIN");
                                    pluginIntent.addCategory("aftrack.intent.category.MAP_PLUGIN");
                                    pluginIntent.setPackage(pluginPackage);
                                    // Flag 1 asks the system to create the plugin service if it is
                                    // not running.
                                    this.bindService(pluginIntent, this.mapPluginConnection, 1);
                                }

                                // The message carries map_pkg from the bundle, which can differ
                                // from the plugin package bound above.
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
                                // These early returns come after the tab was already switched to 0
                                // and the orientation reset. No dialog is shown then.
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
                                // Only the positive button acts. The negative button just closes
                                // the dialog, and the raw map id is the dialog text.
                                builder.setPositiveButton(de.dortetia.aftrack.lite.R.string.yes, new AlertClickListener(this, 1));
                                builder.setNegativeButton(de.dortetia.aftrack.lite.R.string.no, null);
                                builder.show();
                                mapFragment.applyViewMode(0);
                                setMapZoom(0);
                            }
                        }
                    }
                }

                // A true askRightsSms clears gpsConnected and anchorWatching; false or missing
                // leaves them as they are.
                if(bundle.containsKey("askRightsSms") && bundle.getBoolean("askRightsSms")) {
                    this.gpsConnected = false;
                    this.anchorWatching = false;
                }
            }
        }
    }

}
