package de.dortetia.aftrack;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dortetia.aftrack.display.AboutActivity;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.SettingsTabFragmentActivity;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.util.online.ais.AisService;
import de.dortetia.aftrack.util.online.gpsgate.GpsGateService;
import de.dortetia.aftrack.util.online.gpsgate.TraccarService;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import app.tile.PlatformCompat;
import config.PrefStore;
import app.engine.GeoUtils;
import app.gps.TrackingHost;
import io.FileUtils;
import app.log.Log2;
import paths.AppPaths;
import app.handlers.RoutingServiceConnection;
import app.settings.EditorApplyHelper;
import app.track.AisShipStore;
import app.track.DbTaskThread;
import app.track.GpsTracker;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.RouteCalculator;
import app.track.RouteManager;
import app.track.SmsReceiver;
import app.track.TaskRef;
import app.track.TrackDatabase;
import app.track.TrackManager;
import app.track.WindDataManager;
import app.ui.AFTrackEventReceiver;
import app.ui.DrawerToggle;
import app.ui.GpsServiceConnection;
import app.ui.MapPluginConnection;
import app.ui.MultiChoiceClickListener;
import app.ui.NmeaServiceConnection;
import app.ui.ScreenStateReceiver;
import util.AisMessages;

/**
 * Main map activity. Its static fields are shared app-wide and outlive any single instance within
 * the process, so onDestroy clears or resets the ones the next launch depends on.
 */
public class AFTrack extends MainTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener, TrackingHost {

	public static WindDataManager routeController;
	public static boolean runTrack;
	public static boolean followPosition;
	public static int gpsFix;
	public static String defaultSmsPackage;
	public static GPSService gpsService;
	public static int tabSelected;
	public static int subTabSelected = 1;
	public static boolean isFinishing;
	public static boolean anchorAlarmOn;
	public static Bundle savedInstanceState;
	public static MapPluginConnection infoDialog; // dialog for map status and plug-ins
	public static MapFragmentBase mapFragment;
	public static Fragment currentFragment;
	public static int overlayMode;
	public static int autoRecordMode;
	public static RouteManager activeRoute;
	public static ArrayList overlayPluginList;
	public static MapManager mapLoader;
	public static AisShipStore aisCache; // data hit cache
	public static boolean isWindAlarmOn = false;
	public static boolean routeDebug = false;
	public static boolean followPositionChanged = false;
	public static boolean appForeground = false;
	public static boolean autoRecordStarted = false;
	public static boolean resumed = false;
	public static boolean appVisible;
	public static boolean isCompassReversed;

	// image views for GPS button bar
	public ImageView downloadImage;
	public ImageView alarmImage;
	public ImageView centerButton;
	public AisMessages gpxExporter;
	public SharedPreferences prefs;
	// receiver on GPS service instance
	public ScreenStateReceiver gpsReceiver;
	// receiver for locale broadcasting
	public AFTrackEventReceiver localReceiver;
	public AFTrackEventReceiver alarmReceiver; // receiver for dialog of anchor watch
	public RelativeLayout mapContainer;
	public AFTrackEventReceiver dataStore2; // for table & monitor data update
	public ArrayList extraList;
	public DrawerToggle dialogHelper;
	public ImageView compassIcon;
	public ImageView logoImage;
	public ImageView gpsIconX;
	public ImageView compassButton2;
	public boolean serviceBound;
	public NmeaServiceConnection listener;
	public ImageView anchorView;
	public final String appName;
	public final GpsServiceConnection gpsConnection;

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		// The bar views are only touched when gpsIconX exists. compassButton2, compassIcon and
		// logoImage are then assumed to exist as well.
		if (gpsIconX != null) {
			// gps on button
			if (runTrack) {
				gpsIconX.setImageResource(R.drawable.btn_stop);
				compassButton2.setVisibility(View.GONE);
			} else {
				gpsIconX.setImageResource(R.drawable.btn_play);
				compassButton2.setVisibility(View.VISIBLE);
				// Even when not recording, compassButton2 stays hidden in auto-record mode 2, or
				// in any non-zero auto-record mode while an overlay mode is set.
				if (autoRecordMode == 2 ||
						autoRecordMode != 0 && overlayMode != 0) {
					compassButton2.setVisibility(View.GONE);
				}
			}

			// routing button
			if (RouteManager.lastRouteSelection != -1L) {
				if (followPosition) {
					compassIcon.setImageResource(R.drawable.btn_stop);
				} else {
					compassIcon.setImageResource(R.drawable.btn_play);
					logoImage.setVisibility(View.GONE);
				}
			} else {
				compassIcon.setVisibility(View.GONE);
				logoImage.setVisibility(View.GONE);
			}


			// && binds tighter than ||. compassButton2 is hidden for a current track with zero
			// points, while recording, or in auto-record mode 2, overriding the choice above.
			if (TrackManager.currentTrack() != null && TrackManager.currentTrack().pointCount == 0 || runTrack ||
					autoRecordMode == 2) {
				compassButton2.setVisibility(View.GONE);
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

			// Assumes mapFragment and its waypointOverlay are set whenever the overlay button is
			// pressed.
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
			// The wind alarm toggle is only offered when the tracker was paused and
			// GPSPrefs.isWindUse is false.
			if (getTracker().wasPaused && !GPSPrefs.isWindUse(getApplicationContext())) {
				item = menu.add(0, 117, 0, R.string.windalarm);
				item.setCheckable(true);
				item.setChecked(isWindAlarmOn);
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

			addToolMenuItems(menu);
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

		ConnectivityManager connectivityManager =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// unregisterNetworkCallback only exists from API 21.
		if (PlatformCompat.networkCallback != null && Build.VERSION.SDK_INT >= 21)
			connectivityManager.unregisterNetworkCallback(PlatformCompat.networkCallback);

		if (PlatformCompat.receiver != null)
			this.unregisterReceiver(PlatformCompat.receiver);
		this.unregisterReceiver(gpsReceiver);
		gpsReceiver = null;

		if (localReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
		localReceiver = null;

		if (alarmReceiver != null) unregisterReceiver(alarmReceiver);

		if (FileUtils.cache != null) FileUtils.cache.clear();
		FileUtils.cache = null;

		// hand the default SMS app role back to the previous package
		SharedPreferences prefs =
				androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
		// Only when the app acted as SMS provider is the previous package in defaultSmsPackage
		// asked to become the default again.
		boolean resetSMS = prefs.getBoolean("workassmsprovider", false);
		if (resetSMS) {
			Intent intent =
					new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
			intent.putExtra("package", defaultSmsPackage);
			startActivity(intent);

			isCompassReversed = false;
		}

		// release resources and close network and database
		releaseResources();

		MapManager.release();

		// Timer and receivers are nulled after release, so a repeated pass skips them.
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
		}

		// release detail data cache
		if (aisCache != null) {
			AisShipStore.closeDatabase();
		}

		if (gpxExporter != null && AisMessages.timer != null)
			AisMessages.timer.cancel();

		closeConnections();
		Context context = getApplicationContext();
		int none = GPSPrefs.NONE;
		boolean disableBT =
				PreferenceManager.getDefaultSharedPreferences(context).
						getBoolean("bt_close", false);
		if (disableBT) {
			// close GPS BT connection
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// Devices without Bluetooth return a null adapter. Closing the Bluetooth connection is
			// delayed by one second on a Handler created on this thread.
			if (mBluetoothAdapter != null)
				new Handler().postDelayed(new android.support.v4.media.k_2(2, this, mBluetoothAdapter),
						1000L);
		}

		TaskRef session = TrackManager.currentSession;
		DbTaskThread aSync = new DbTaskThread(3);
		aSync.start();

		// The GpsGate and Traccar services are stopped only when their preference is on. The
		// traffic service is always stopped. Exceptions are printed so the remaining teardown
		// still runs.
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
			SmsReceiver.database = new android.support.v4.media.session.j_2(applicationContext);
		DbTaskThread smsTask = new DbTaskThread(1);
		smsTask.start();

		// The GPS service is stopped only when nothing needs fixes: no recording, no position
		// following and no anchor alarm.
		if (!runTrack && !followPosition && !anchorAlarmOn) {
			try {
				Intent serviceIntent = new Intent(getApplicationContext(), GPSService.class);
				stopService(serviceIntent);
				if (serviceBound) {
					try {
						unbindService(gpsConnection);
					} catch (IllegalArgumentException ill) {
						Log2.error("AFTrack", "Error unbinding", ill);
					}
					// serviceBound and the static gpsService are cleared together so no stale
					// service reference survives.
					serviceBound = false;
					gpsService = null;
				}
			} catch (SecurityException s) {
				Log2.error("AFTrack", "Error stop service", s);
			}
			// Repeated after the try block so the binding is still released when stopService threw
			// SecurityException before the inner unbind ran.
			if (serviceBound) {
				try {
					unbindService(gpsConnection);
				} catch (IllegalArgumentException ill) {
					Log2.error("AFTrack", "Error unbinding", ill);
				}
				serviceBound = false;
				gpsService = null;
			}
		} else if (!isFinishing && isBusy()) {
			// the service keeps running in the background, only the binding is released
			if (serviceBound) {
				try {
					unbindService(gpsConnection);
				} catch (IllegalArgumentException ill) {
					Log2.error("AFTrack", "Error unbinding", ill);
				}
				serviceBound = false;
				gpsService = null;
			}
		}

		appForeground = false;

		// The polar table is saved only when a route index and a table exist. "tmp.xml" is used
		// while polars are disabled. A null or empty name skips the save and keeps the table in
		// memory.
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

		// The track database helper is closed only when RouteManager.routeDatabase is set.
		android.support.v4.media.session.j_2 routeDatabase = RouteManager.routeDatabase;
		if (routeDatabase != null) {
			SQLiteOpenHelper helper = TrackDatabase.helper;
			if (helper != null) {
				helper.close();
				TrackDatabase.helper = null;
			}
		}

		RoutingServiceConnection routingServiceConnection = RouteManager.routingConnection;
		if (routingServiceConnection != null) {
			try {
				// Unbinds through the application context. When the connection is not bound, the
				// IllegalArgumentException is logged as a warning.
				getAppContext().unbindService(routingServiceConnection);
				routingServiceConnection.service = null;
			} catch (IllegalArgumentException err) {
				Log2.warn("RteManager",
						"close error: " + err.getLocalizedMessage());
			} catch (Exception err) {
				err.printStackTrace();
			}
		}


		this.unregisterReceiver(dataStore2);

		// Locks lastLocation so latitude and longitude are read as one pair. Assumes lastLocation
		// is never null.
		synchronized (MainTabActivity.lastLocation) {
			GpsTracker location = MainTabActivity.lastLocation;
			FileUtils.saveLastPosition(getAppContext(),
					location.latitude,
					location.longitude);
		}
		FileUtils.writeRunState(getAppContext(), 0);

		SharedPreferences sharedPrefs = androidx.preference.PreferenceManager.
				getDefaultSharedPreferences(
						(tabSelected != 0 ? getAppContext() :
								getAppContext()));
		// A tabSelected of 0 stores the sub tab instead. For example, tabSelected 0 with
		// subTabSelected 1 stores 1.
		int tabToStore = (tabSelected != 0) ? tabSelected : subTabSelected;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("tabselected", tabToStore);
		EditorApplyHelper.applyOrCommit(editor);

		if (TrackManager.currentTrack() != null) {
			FileUtils.saveCurrentTrackName(getAppContext(),
					TrackManager.currentTrack().name);
		}
		// An explicit collection is requested only below API 21.
		if (Build.VERSION.SDK_INT < 21)
			System.gc();

		NotificationManager clearService =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		clearService.cancel(1);

		// Notification channels exist from API 26. A SecurityException from deleting them is
		// ignored so teardown continues.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager)
					getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				manager.deleteNotificationChannel(AppPaths.gpsChannelId);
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
		// Reset because static fields survive into the next activity instance in the same process.
		isFinishing = false;
	}

	@Override
	public final void onPause() {
		super.onPause();
		resumed = false;
		// On API 23 and below, sensors stop and the last position is saved at pause. Newer
		// versions leave both running here; onDestroy saves the position in every case.
		if (Build.VERSION.SDK_INT <= 23) {
			setSensorsActive(false);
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
		// The drawer toggle gets the first chance at the item.
		if (dialogHelper.onOptionsItemSelected(item)) return true;

		// Numeric ids from the context menus and resource ids from the inflated menus lead to the
		// same actions. The request code passed with each list or settings screen tells their
		// results apart.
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
				this.showOptions();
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
				// The German help page is chosen when the locale language is "de"; any other
				// language gets the default page.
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
				showBrinotor();
				return true;
			case 101: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_visibility);
				CharSequence[] textArray = getResources()
						.getTextArray(R.array.list_menu_visibility);
				// Indices 0 to 7 are written, so list_menu_visibility needs at least eight
				// entries, in this order, or an ArrayIndexOutOfBoundsException follows.
				boolean[] checked = new boolean[textArray.length];
				checked[0] = FileUtils.isWaypointVisible(getAppContext());
				checked[1] = FileUtils.isRouteVisible(getAppContext());
				checked[2] = PrefStore.getBoolean("trackvisible", true);
				checked[3] = FileUtils.isPoiVisible(getAppContext());
				checked[4] = PrefStore.getBoolean("areavisible", true);
				checked[5] = PrefStore.getBoolean("areasinglevisible", false);
				checked[6] = FileUtils.isGridVisible(getAppContext());
				checked[7] = PrefStore.getBoolean("aisvisible", true);
				builder.setMultiChoiceItems(textArray, checked,
						new MultiChoiceClickListener(1));
				builder.create().show();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
