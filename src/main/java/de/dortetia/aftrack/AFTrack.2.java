package de.dortetia.aftrack;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import de.dortetia.aftrack.display.DockFragment;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

import app.gps.service.OchartsConnection;
import files.FileUtils;
import app.log.Log2;
import app.gps.NmeaParser;
import app.gps.TrackingHost;
import storage.AppPaths;
import app.track.ExtendedLocation;
import app.track.MapManager;
import app.track.NavDataManager;
import app.track.RouteManager;
import app.track.TrackManager;
import app.track.GpsTracker;
import app.ui.AFTrackEventReceiver;
import app.ui.AlertClickListener;
import app.ui.ContextMenuListener;
import app.ui.DrawerClickListener;
import app.ui.DrawerToggle;
import app.ui.MapPluginConnection;
import app.ui.NmeaServiceConnection;
import app.ui.OverlayServiceConnection;
import ui.PluginBinder;
import app.ui.PluginOverlayConnection;
import app.ui.ScreenStateReceiver;
import app.ui.SendPositionDialogListener;
import util.AisMessages;
import util.TileMath;
import app.ui2.MessageToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class AFTrack extends MainTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener, TrackingHost {
	public static int currentTab;
	public static int lastTab = 1;
	public static boolean mapResetPending;
	public ImageView fragmentContainerView; // todo
	public ImageView menuImageLeft; // info
	public ImageView gpsIconX; // track
	public ImageView compassIcon; // route start
	public ImageView logoImage; // route restart
	public ImageView mapButton; // map
	public ImageView compassButton; // goto
	public ImageView compassButton2; // new
	public ImageView centerButton; // big
	public ImageView alarmImage; // sat
	public ImageView anchorView; // dock
	public ImageView fullscreenIcon; // drawer
	public RelativeLayout mapContainer;
	public ScrollView scrollView;
	public DrawerLayout drawerLayout;
	public static final SimpleDateFormat timeFormat;

	public DrawerToggle dialogHelper;
	public static MapFragmentBase activeMapFragment;

	public static boolean debugMode = false;
	public ArrayList listenerList; // map plugin connections
	public ArrayList serviceList;
	public static ArrayList pluginPackageNames;
	public static ArrayList pluginInfos;
	public static ArrayList pluginEntries;
	public boolean serviceBound;
	public IntentFilter packageFilter;
	public NmeaServiceConnection listener;
	public OverlayServiceConnection alarmController;
	public static ArrayList overlayConnections;

	public IntentFilter intentFilter, gpsIntentFilter;
	public AFTrackEventReceiver dataStore2;
	public AFTrackEventReceiver alarmReceiver;
	// button shortcuts:
	public static ImageView logIcon; // log recording on/off
	public static ImageView routeIcon; // routing on/off
	public static ImageView anchorIcon; // anchor watch on/off

	public static boolean firstLaunch = true;
	public static boolean showHelp = false;
	public SharedPreferences prefs;

	public static Context overrideContext;

	public static final boolean pluginsEnabled;
	public static boolean smsEnabled = false;

	// state
	public static GPSService activeService;

	// session settings
	public static boolean recordingTrack;
	public static boolean routingActive;
	public static boolean keepFastRate;
	public static int orientationMode;
	public static int gotoState;

	public static int trackCount;
	public static int trackMode;

	public static boolean brinotorEnabled;

	// shared managers
	public static TrackManager trackManager;
	public static MapManager mapManager;
	public static ArrayList nmeaFilter;
	public static ArrayList excludedList;
	public NavDataManager navData;
	public AisMessages gpxExporter;
	public MessageToast messageView;

	// plugin connections
	public static MapPluginConnection gpsConnection;
	public static MapPluginConnection routeConnection;
	public static OchartsConnection navConnection;

	public static ImageView gpsOkIcon, gpsNotIcon;

	public final int maxTab;
	public final String appTitle;

	public static void writeNmeaLog(String data) {
		String dateOut = timeFormat.format(new Date(System.currentTimeMillis()));
		if (nmeaFilter==null) {
			try {
				Context ca = getAppContext();
				SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(ca);
				// The filter is read once and cached for the process; later changes to the
				// "nmealogfilter" preference are not seen here. An empty preference becomes [""],
				// which means no filtering.
				nmeaFilter = new ArrayList(Arrays.asList(sh.getString("nmealogfilter", "").trim().split(" ")));
			} catch (Exception e) {
				// A failure to read the preference falls back to the same [""] "log everything"
				// filter.
				nmeaFilter = new ArrayList();
				nmeaFilter.add("");
			}
		}
		String[] dataSplit = data.split(",");
		// && binds tighter than ||, so a line is logged when the filter is the single empty entry
		// (log everything) or its first comma field, e.g. "$GPRMC", is listed.
		if (nmeaFilter.size()==1 && ((String)nmeaFilter.get(0)).length()==0
				|| nmeaFilter.contains(dataSplit[0])) {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File folder = new File(AppPaths.baseDir);
				if (!folder.exists() && !folder.mkdirs())
					return;
			}
			try {
				File file = new File(AppPaths.nmeaDir, dateOut);
				FileOutputStream fos = new FileOutputStream(file, true);
				PrintWriter pw = new PrintWriter(fos, true);
				// Lines that already carry CR or LF are written as they are, so they don't get a
				// second line break.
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
	 * Keeps a reserve of 1,000,000 bytes and compares strictly: with 5,000,000 bytes free, a
	 * desired size of 4,000,000 gives false and 3,999,999 gives true.
	 */
	public static boolean hasFreeSpace(File f, long desiredSize) {
		StatFs stat = new StatFs(f.getAbsolutePath());
		long free = stat.getAvailableBytes();
		return (free - 1000000 > desiredSize);
	}

	public static void writeTextFile(String file, String data) {
		File f = new File(file);
		String fname = f.getParent();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File folder = new File(fname);
			if (!folder.exists() && !folder.mkdirs())
				return;
		}
		// Deleting first makes the append-mode stream below overwrite the file; the data always
		// ends with one added line break.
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

	public static Context getAppContext() {
		// A set overrideContext always wins over the application context.
		return overrideContext != null ? overrideContext : AFTrack_App.appContext;
	}

	public static GpsTracker getGpsTracker() {
		// The service's tracker is used whenever a service instance exists, otherwise the
		// activity's.
		if (activeService != null)
			return GPSService.tracker;
		return MainTabActivity.tracker;
	}

	public final void setupButtons() {

		// LOG/GPS BAR
		anchorView = (ImageView) findViewById(R.id.imageDock);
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
		if (!routingActive)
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
		fragmentContainerView = (ImageView) findViewById(R.id.imageToDo);
		LayoutParams paramsTodo = new LayoutParams(64, 64);
		paramsTodo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		paramsTodo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		registerForContextMenu(fragmentContainerView);
		fragmentContainerView.setOnCreateContextMenuListener(new ContextMenuListener(this));

		fragmentContainerView.setOnClickListener(new DrawerClickListener(this, 0));

		menuImageLeft = (ImageView) findViewById(R.id.imageInfo);
		menuImageLeft.setOnClickListener(new DrawerClickListener(this, 1));

		mapButton = (ImageView) findViewById(R.id.imageMap);
		mapButton.setVisibility(View.GONE);
		mapButton.setOnClickListener(new DrawerClickListener(this, 2));

		centerButton = (ImageView) findViewById(R.id.imageBig);
		centerButton.setVisibility(View.GONE);
		centerButton.setOnClickListener(new DrawerClickListener(this, 3));

		alarmImage = (ImageView) findViewById(R.id.imageSat);
		alarmImage.setVisibility(View.GONE);
		alarmImage.setOnClickListener(new DrawerClickListener(this, 4));

		compassButton = (ImageView) findViewById(R.id.imageGoTo);
		compassButton.setVisibility(View.GONE);
		compassButton.setOnClickListener(new DrawerClickListener(this, 5));

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		scrollView = (ScrollView) findViewById(R.id.left_drawer);
		dialogHelper = new DrawerToggle(this, this, drawerLayout);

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
		View navRow = (View) findViewById(R.id.menu_brinotor);
		if (!brinotorEnabled)
			navRow.setVisibility(View.GONE);

		// RECORDING CONTROL BAR
		gpsIconX = (ImageView) findViewById(R.id.startTrack);
		gpsIconX.setOnClickListener(new DrawerClickListener(this, 15));
		compassButton2 = (ImageView) findViewById(R.id.startNew);
		compassButton2.setOnClickListener(new DrawerClickListener(this, 16));
		compassIcon = (ImageView) findViewById(R.id.startRoute);
		compassIcon.setOnClickListener(new DrawerClickListener(this, 17));
		logoImage = (ImageView) findViewById(R.id.restartRoute);
		logoImage.setOnClickListener(new DrawerClickListener(this, 18));

		if (recordingTrack) {
			gpsIconX.setImageResource(R.drawable.btn_stop);
			compassButton2.setVisibility(View.GONE);
		} else if (trackMode == 2 || trackMode != 0 && trackCount != 0) {
			compassButton2.setVisibility(View.GONE);
		}

		// route actions enabled?
		if (RouteManager.lastRouteSelection != -1) {
			if (routingActive) {
				compassIcon.setImageResource(R.drawable.btn_stop);
			} else {
				compassIcon.setImageResource(R.drawable.btn_play);
				logoImage.setVisibility(View.GONE);
			}
		} else {
			compassIcon.setVisibility(View.GONE);
			logoImage.setVisibility(View.GONE);
		}

		// An existing but empty current track, active recording or trackMode 2 all make a new
		// track pointless, so the button stays hidden.
		if (TrackManager.currentTrack() != null && TrackManager.currentTrack().pointCount == 0
				|| recordingTrack || trackMode == 2)
			compassButton2.setVisibility(View.GONE);
		fullscreenIcon = (ImageView) findViewById(R.id.imageDrawer);
		fullscreenIcon.setOnClickListener(new DrawerClickListener(this, 19));
		drawerLayout.setDrawerListener(dialogHelper);
		drawerLayout.closeDrawer(scrollView);
	}

	/**
	 * With no service instance this returns false without querying the system. Otherwise it
	 * matches the instance's class name against the running services.
	 */
	public final boolean isServiceRunning() {
		if (activeService == null) return false;
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
			if (activeService.getClass().getName().equals(service.service.getClassName()))
				return true; // Service is alive
		return false;
	}

	public final void bindMapPlugins() {
		// Unbinds any earlier connections first, so repeated calls don't pile up bindings in
		// listenerList.
		unbindMapPlugins();
		if (listenerList == null) listenerList = new ArrayList();
		ArrayList plugins = TileMath.queryPlugins(getApplicationContext(), "aftrack.intent.category.MAP_PLUGIN");
		PluginBinder plug = new PluginBinder(0);
		// The plugin's first filter category is used as the bind category, so a plugin must
		// declare its own category first. All connections share one PluginBinder.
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
		// An empty query result shows the help dialog, but the plugin service is still bound
		// below.
		if (plugins.size() == 0) // no map plugin installed
			FileUtils.showHelpDialog(this, null);
		bindPluginService();
	}

	public final void showSettingsMenu() {
		AlertDialog.Builder alt_bld2 = new AlertDialog.Builder(this);
		alt_bld2.setTitle(R.string.menu_settings);
		CharSequence[] menuList = getResources().getTextArray(R.array.list_menu_settings);
		alt_bld2.setItems(menuList, new AlertClickListener(this, 10));
		alt_bld2.create().show();
	}

	public final void prepareTodoMenu(ContextMenu menu) {
		menu.setHeaderTitle(R.string.menu_title_todo);
		// The dock item stays only on tab 0 or when the info fragment container exists in the
		// layout.
		if (currentTab != 0 && findViewById(R.id.info_fragment_container) == null)
			menu.removeItem(R.id.todo_selectdock);
		// In gotoState 2 only the cancel entry remains; otherwise only the route start entry
		// remains.
		if (gotoState != 2)
			menu.removeItem(R.id.goto_cancel);
		else
			menu.removeItem(R.id.todo_routestart);
		if (currentTab != 3 || findViewById(R.id.info_fragment_container) != null || gotoState == 2)
			menu.removeItem(R.id.todo_gotowpt);

		if (recordingTrack) {
			// Item 0 is expected to be the track start/stop entry; its title follows the same
			// rules as the recording buttons.
			menu.getItem(0).setTitle(R.string.menu_trackstop);
		} else if (trackMode == 2 || trackMode != 0 && trackCount != 0) {
			menu.getItem(0).setTitle(R.string.menu_trackstartmulti);
		}

		if (RouteManager.lastRouteSelection != -1) {
			if (routingActive) {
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
				|| recordingTrack || trackMode == 2)
			menu.removeItem(R.id.todo_newtrackstart);
		// trackManager.points is read only while recording, because of the short-circuit.
		if (!recordingTrack || trackManager.points.size() == 0)
			menu.removeItem(R.id.todo_setOsmColor);
		if (!smsEnabled)
			menu.removeItem(R.id.todo_sendsmscommand);
		// The start-plugin entry survives only when plugins are enabled and at least one package
		// name is known.
		if (pluginsEnabled && pluginPackageNames != null && pluginPackageNames.size() != 0)
			return;
		menu.removeItem(R.id.todo_startPlugin);
	}

	// moves to the next/previous tab, wrapping around at both ends
	public final void stepTab(int delta) {
		// Wraps by one step at either end. With maxTab 4, tab 4 plus 1 gives 0 and tab 0 minus 1
		// gives 4. Any overshoot past maxTab lands on 0, not on the matching tab.
		currentTab = currentTab + delta;
		if (currentTab >= 0) {
			if (currentTab > maxTab)
				currentTab = 0;
		} else {
			currentTab = maxTab;
		}
		// lastTab never records tab 0, so it keeps the last non-zero tab that was shown.
		if (currentTab != 0)
			lastTab = currentTab;
		switchPanel(currentTab);
		updatePanelVisibility(currentTab);
	}

	public final void unbindMapPlugins() {
		if (listenerList != null) {
			Iterator<MapPluginConnection> aIt = listenerList.iterator();
			while (aIt.hasNext()) {
				MapPluginConnection sc = aIt.next();
				if (sc != null) {
					try {
						// unbindService throws IllegalArgumentException for a connection that is
						// not bound. That case is ignored, so this method can run more than once.
						unbindService(sc);
					} catch (IllegalArgumentException e) {
					}
				}
			}
			listenerList.clear();
		}
		if (navConnection != null) {
			try {
				unbindService(navConnection);
			} catch (IllegalArgumentException e) {
			}
			navConnection = null;
		}

	}

	public final void unbindOverlays() {
		if (overlayConnections != null) {
			// The list itself is the lock. Any code that changes overlayConnections has to
			// synchronize on the same object, or this loop can fail mid-iteration.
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

	public final void unbindMainServices() {
		// Every non-null connection here is expected to be bound. Unlike the other unbind methods,
		// no IllegalArgumentException is caught. All fields are nulled afterwards.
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
		// pluginInfos must be non-null here. A plugin is put on the excluded list only if its
		// package appears under "pkg". Each call adds it at most once, but repeated calls can add
		// duplicates.
		for (int q=0; q<pluginInfos.size(); q++) {
			HashMap feat = (HashMap) pluginInfos.get(q);
			String pname = (String) feat.get("pkg");
			if (pname.equals(conn.pluginName)) {
				excludedList.add(conn.pluginName);
				break;
			}
		}
	}

	public final void showSendPositionDialog(Context context, ExtendedLocation location) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_sendposition);
		CharSequence[] menuList = getResources().getTextArray(R.array.list_menu_send);
		builder.setItems(menuList, new SendPositionDialogListener(this, context, location, 0));
		builder.setNegativeButton(R.string.cancel, new AlertClickListener(this, 12));
		builder.create().show();
	}

	public final void setActive(boolean active) {
		if (active) {
			System.currentTimeMillis();
			if (mapResetPending) {
				MapManager.reset();
				mapResetPending = false;
			}
			// The flag stays false while the listeners are registered and becomes true only once
			// all of them are in place.
			MainTabActivity.sensorsRegistered = false;
			if (sensorManager == null)
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// the activity only listens to the heading sensors when the service does not
			boolean serviceSensors = GPSService.serviceSensors;
			// The accelerometer plus magnetometer pair takes precedence. The orientation sensor is
			// used only when the compass option is off.
			if (!serviceSensors && MainTabActivity.useCompass) {
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
						SensorManager.SENSOR_DELAY_NORMAL);
			}
			if (!serviceSensors && MainTabActivity.useOrientation && !MainTabActivity.useCompass) {
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
						SensorManager.SENSOR_DELAY_NORMAL);
			}
			if (MainTabActivity.usePressure)
				GPSPrefs.initPressure(getApplicationContext());
			// Temperature and humidity are optional and are registered whenever the device has
			// them, even if the service owns the heading sensors.
			Sensor temperature = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
			if (temperature != null)
				sensorManager.registerListener(this, temperature, SensorManager.SENSOR_DELAY_NORMAL);
			Sensor humidity = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
			if (humidity != null)
				sensorManager.registerListener(this, humidity, SensorManager.SENSOR_DELAY_NORMAL);
			MainTabActivity.sensorsRegistered = true;
			GPSService service = activeService;
			// With a running service, only the foreground rate is set and a fix is requested.
			// Without one, the service is restarted.
			if (service != null) {
				service.setUpdateRate(MainTabActivity.fgMinTime, MainTabActivity.fgMinDistance);
				activeService.requestUpdate();
			} else {
				restartGpsService();
			}
			switchPanel(currentTab);
			updatePanelVisibility(currentTab);
			setOrientationMode(orientationMode);
			DockFragment.setOrientationMode(orientationMode);
			// activeMapFragment must be set before the activity becomes active.
			activeMapFragment.setOrientationMode(orientationMode);
			activeMapFragment.redraw();
			ScreenStateReceiver.active = true;
			TrackManager.uiVisible = true;
			refreshMapView();
			if (!routingActive)
				routeIcon.setVisibility(View.INVISIBLE);
			else
				routeIcon.setVisibility(View.VISIBLE);
			if (!recordingTrack)
				logIcon.setVisibility(View.INVISIBLE);
			else
				logIcon.setVisibility(View.VISIBLE);
		} else {
			ScreenStateReceiver.active = false;
			if (MainTabActivity.sensorsRegistered) {
				// Removes every listener this activity registered and resets the heading to 0, so
				// a stale compass value isn't shown on return.
				sensorManager.unregisterListener(this);
				Sensor trigger = motionSensor;
				if (trigger != null)
					sensorManager.cancelTriggerSensor(null, trigger);
				MainTabActivity.sensorsRegistered = false;
				MainTabActivity.compassHeading = 0.0;
				MainTabActivity.headingSamples = 0;
				MainTabActivity.tracker.setCompassHeading(0.0);
			}
			GPSService service = activeService;
			// The service's heading sensors are released unless keepSensors is set. Their fields
			// are nulled so each is unregistered only once.
			if (service != null && !GPSService.keepSensors) {
				Sensor accel = service.accelerometer;
				if (accel != null) {
					service.sensorManager.unregisterListener(service, accel);
					service.accelerometer = null;
				}
				Sensor magnetic = service.magnetometer;
				if (magnetic != null) {
					service.sensorManager.unregisterListener(service, magnetic);
					service.magnetometer = null;
				}
				Sensor orientation = service.orientationSensor;
				if (orientation != null) {
					service.sensorManager.unregisterListener(service, orientation);
					service.orientationSensor = null;
				}
			}
			// The service drops to the background rate only when no fast rate is forced and no
			// track is recording.
			if (activeService != null && !keepFastRate && !GPSService.alwaysFast && !recordingTrack)
				activeService.setUpdateRate(MainTabActivity.bgMinTime, MainTabActivity.bgMinDistance);
		}
	}
}
