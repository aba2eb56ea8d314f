package de.dortetia.aftrack;

import util.AisMessages;
import util.StringUtils;
import util.TileMath;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.media.a_2;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.brinotor.android.nms.ui.NMSMapFragment;

import de.dortetia.aftrack.display.AboutActivity;
import de.dortetia.aftrack.display.DockFragment;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.util.online.ais.AisService;
import de.dortetia.aftrack.util.online.gpsgate.GpsGateService;
import de.dortetia.aftrack.util.online.gpsgate.TraccarService;

import java.io.File;
import java.util.ArrayList;

import app.compat.ReceiverCompat;
import app.elevation.MapAttributeParser;
import app.paths.AppPaths;
import app.tile.PlatformCompat;
import app.settings.FileUtils;

import app.ui.AlertClickListener;
import app.ui.CrashExitHandler;
import app.ui.AFTrackEventReceiver;
import app.ui.WorkerThread;
import app.ui.ScreenStateReceiver;
import app.ui.TrackHandler;
import app.ui.OverlayServiceConnection;
import app.ui.PluginOverlayConnection;
import app.ui.PrefsLoader;
import app.ui.DrawerToggle;
import app.track.TrackManager;
import app.track.NavDataManager;
import app.track.Waypoint;
import app.track.AisShipStore;
import app.track.WaypointManager;
import app.track.AreaManager;
import app.track.RouteManager;
import app.track.WindDataManager;
import app.track.MapInfo;
import app.track.MapScanTask;
import app.track.SmsReceiver;
import app.track.MapManager;
import app.track.GpsTracker;

import app.ui2.BrinotorMapFragment;
import app.ui2.NormalMapFragment;
import app.ui2.MessageToast;

import app.gps.TrackingHost;

import app.log.Log2;
import app.log.NotificationHelper;

/**
 * Main activity. Most state sits in static fields, so managers, the GPS service reference and mode
 * flags outlive a single activity instance. Every onCreate checks or resets them instead of
 * assuming a clean process.
 */
public class AFTrack extends MainTabActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, TrackingHost {

	public static WaypointManager anchorTracker;
	public static WindDataManager routeController;
	public static boolean runTrack;
	public static ArrayList alarmListeners;
	public static boolean followPosition;
	public static int mapState;
	public static double referenceValue;
	public static String defaultSmsPackage;
	public static GPSService gpsService;
	public static boolean gpsConnected;
	public static Context appContext;
	public static boolean anchorWatching;
	public static boolean appVisible;
	public static boolean recenterRequested;
	public static boolean isRouteActive;
	public static boolean anchorAlarmOn;
	public static boolean playServicesAvailable;
	public static boolean anchorFromWaypoint;
	public static boolean isMapRotated;
	public static Waypoint anchorWaypoint;
	public static boolean isDialogShown;
	public static MapFragmentBase mapFragment;
	public static Fragment currentFragment;
	public static int overlayMode;
	public static int autoRecordMode;
	public static String currentTrackName;
	public static ImageView recordingIcon;
	public static ImageView statusIcon;
	public static a_2 aisCallback;
	public static RouteManager activeRoute;
	public static TrackManager alarmSettings;
	public static AreaManager gpxWriter;
	public static MapManager mapLoader;
	public static AisShipStore aisCache;

	/** Anchor. */
	public static Location anchorLocation = new Location("Anchor");
	public static int lastDirection = -1;
	public static int minSatellites = 3;
	public static boolean autoRecordStarted = false;
	public static boolean firstRun = true;
	public static int alarmRingCount = 0;
	public static boolean fullscreen;
	public static boolean isCompassReversed;
	public static boolean anchorSet;

	public ImageView centerIcon;
	public ImageView leftIcon;
	public ImageView rightIcon;
	public NavDataManager dataStore;
	public AisMessages messageCache;

	/** Shared preferences. */
	public SharedPreferences prefs;
	public IntentFilter gpsIntentFilter;
	public IntentFilter intentFilter;
	public ScreenStateReceiver gpsReceiver;
	public AFTrackEventReceiver localReceiver;
	public AFTrackEventReceiver alarmReceiver;
	public RelativeLayout mapContainer;
	public AFTrackEventReceiver dataStore2;
	public IntentFilter packageFilter;
	public ArrayList pluginList;
	public DrawerToggle drawerToggle;
	public ImageView topIcon;
	public ImageView bottomIcon;
	public boolean resumed;
	public MessageToast messageToast;
	public OverlayServiceConnection overlayConnection;
	public final int customAction;
	public final String appName;

	/** Menu states. */
	public int menuResId;
	public final float[] sensorValues;
	public boolean autoLocate;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		appVisible = false;
		isRouteActive = false;
		recenterRequested = false;
		// appContext must be set before the default preferences and GPSPrefs reads further down,
		// which all use it.
		AFTrack.appContext = getAppContext();

		// Zero is ConnectionResult.SUCCESS. Any other result counts as no Play Services.
		if (GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(this) != 0)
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

		// A "genlogs" data string writes diagnostics and sends a log archive. Any exception is
		// swallowed so startup continues.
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
			// Every file in the shared_prefs directory is cleared. The file name without ".xml" is
			// the preference name, and mode 0 is private.
			Log2.enabled = false;

			File cacheDir = new File(getAppContext().getFilesDir()
					.getParentFile(), "shared_prefs");
			String[] list = cacheDir.list();
			for (String str : list)
			{
				getAppContext()
						.getSharedPreferences(
								str.replace(".xml", ""),
								0)
						.edit().clear().apply();
			}
		}

		checkAndRequestPermissions();

		// The GPS service restarts on a fresh start, and also when saved state exists but the
		// static reference is gone.
		if (savedInstanceState == null || gpsService == null)
			restartGpsService();
		currentTrackName = getApplicationContext().getPackageName();
		System.currentTimeMillis();

		int sdkInt = Build.VERSION.SDK_INT;
		SharedPreferences smsPrefs = androidx.preference.PreferenceManager
				.getDefaultSharedPreferences(this);
		// With "workassmsprovider" set, the current default SMS package is kept in
		// defaultSmsPackage and the system prompt to make this app the default is launched.
		boolean ismodern = smsPrefs.getBoolean("workassmsprovider", false);
		if (ismodern)
		{
			isCompassReversed = true;
			defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);

			// start an Activity to change the default SMS app
			Intent intent = new Intent(
					Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
			startActivity(intent);
		}

		aisCallback = new a_2(this, this);

		anchorAlarmOn = false;
		anchorFromWaypoint = false;
		anchorWaypoint = null;
		anchorLocation = new Location("Anchor");
		runTrack = false;
		followPosition = false;
		anchorSet = false;
		gpsIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		gpsIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);

		intentFilter = new IntentFilter();

		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		gpsReceiver = new ScreenStateReceiver();
		// API 33 added the exported/not-exported flags for runtime receivers, so registration
		// there goes through ReceiverCompat. Older releases use plain registerReceiver.
		if (sdkInt >= 33)
			ReceiverCompat.registerScreenReceiver(this, gpsReceiver, gpsIntentFilter);
		else
			registerReceiver(gpsReceiver, gpsIntentFilter);

		PlatformCompat.registerNetworkCallback2(this);

		localReceiver = new AFTrackEventReceiver(this, 1);
		IntentFilter localIntentFilter = new IntentFilter(
				"routing");
		LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, localIntentFilter);

		/*****************************************************************
		 * Storage events
		 ****************************************************************/
		alarmReceiver = new AFTrackEventReceiver(this, 0);
		IntentFilter storageIntentFilter = new IntentFilter();
		storageIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		storageIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		storageIntentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		storageIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: data URI. A filter with no data scheme matches only
		// intents without data, so these actions would never arrive without this line.
		storageIntentFilter.addDataScheme("file");
		if (sdkInt >= 33)
			ReceiverCompat.registerMediaReceiver(this, alarmReceiver, storageIntentFilter);
		else
			registerReceiver(alarmReceiver, storageIntentFilter);

		firstRun = true;
		int logMode;

		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		logMode = GPSPrefs.getLogMode(appContext);
		// Log modes above 4 are folded into separate preferences. 5 gives 5 - 4 = 1, which becomes
		// "sms". 6 or more becomes "multi". In both cases "logmode" becomes "none". This rewrite
		// runs before overlayMode and autoRecordMode are read below.
		if (logMode > 4)
		{
			FileUtils.putString(this, "logmode", "none");
			FileUtils.putString(this, "smslogmode", (logMode - 4 == 1) ? "sms"
					: "multi");
		}

		runTrack = FileUtils.isTrackRunning(appContext);

		overlayMode = GPSPrefs.getLogMode(appContext);
		autoRecordMode = GPSPrefs.getSmsLogMode(appContext);
		autoRecordStarted = false;
		// autoRecordStarted is true only when a track is already running and the SMS log mode is 1
		// or 2.
		if (runTrack)
			if (autoRecordMode == 1 || autoRecordMode == 2)
				autoRecordStarted = true;

		prefs.registerOnSharedPreferenceChangeListener(this);

		/****************************************************************
		 * Load last instance state
		 ****************************************************************/
		if (savedInstanceState == null
				|| minSatellites == 3)
		{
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

		// The tracker is seeded from the last saved coordinates. Accuracy 999 m and fixQuality 0
		// keep this seed apart from a real fix.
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
				gpsTracker.onLocationChanged(l);
				gpsTracker.fixQuality = 0;
			}
		}
		/****************************************************************
		 * Restore last instance state
		 ****************************************************************/
		if (savedInstanceState == null)
		{
			mapLoader = new MapManager(this, new a_2(
					this, this));
			alarmSettings = new TrackManager(this, new a_2(
					this, this));
			anchorTracker = new WaypointManager(this, new a_2(
					this, this));

			new a_2(this, this);
			activeRoute = new RouteManager(this);

			gpxWriter = new AreaManager(this, new a_2(
					this, this));
			dataStore = new NavDataManager(this, new a_2(
					this, this));
			aisCache = new AisShipStore(this,
					StringUtils.concat(new StringBuilder(), AppPaths.cachePath, "aiscache.db"),
					new a_2(this, this));
			messageCache = new AisMessages(this, new a_2(
					this, this));
			routeController = new WindDataManager(this);
		}
		if (mapLoader == null)
			mapLoader = new MapManager(this, new a_2(
					this, this));
		if (alarmSettings == null)
			alarmSettings = new TrackManager(this, new a_2(
					this, this));
		if (anchorTracker == null)
			anchorTracker = new WaypointManager(this, new a_2(
					this, this));
		if (activeRoute == null)
		{
			new a_2(this, this);
			activeRoute = new RouteManager(this);
		}
		if (gpxWriter == null)
			gpxWriter = new AreaManager(this,
					new a_2(this, this));
		if (dataStore == null)
			dataStore = new NavDataManager(this,
					new a_2(this, this));
		if (aisCache == null)
			aisCache = new AisShipStore(this,
					StringUtils.concat(new StringBuilder(), AppPaths.cachePath, "aiscache.db"),
					new a_2(this, this));
		if (messageCache == null)
			messageCache = new AisMessages(this,
					new a_2(this, this));
		if (routeController == null)
			routeController = new WindDataManager(this);

		mapContainer = (RelativeLayout) findViewById(R.id.butView);

		int mapid = 0;
		// "fallbackmap" is read as an int. A non-numeric value leaves 0.
		String maid = MapAttributeParser.getStringPreference("fallbackmap", "0");
		try
		{
			mapid = Integer.parseInt(maid);
		}
		catch (NumberFormatException e)
		{
		}
		alarmRingCount = mapid;

		mapState = 0;
		// The Brinotor map is only usable when its classes are present
		try
		{
			// The throw never executes. It only lets the checked ClassNotFoundException be caught.
			// isDialogShown ends up true only on API 21+ after NMSMapFragment.a has been read.
			if (false)
			{
				throw (ClassNotFoundException) null;
			}
			int brinotorFlag = NMSMapFragment.a;

			isDialogShown = (sdkInt >= 21);
		}
		catch (ClassNotFoundException e)
		{
			isDialogShown = false;
		}
		fullscreen = MapAttributeParser.getBooleanPreference("fullscreen", false);

		MapInfo infx =
				MapManager.findMap(androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getLong("offlinemapid", -1));
		boolean isNav = false;
		if (infx != null)
		{
			isNav = infx.title.contains("Brinotor");
		}

		// The Brinotor fragment is chosen only when isDialogShown is set and the stored offline
		// map's title contains "Brinotor". An unknown map id (default -1) leaves findMap's result
		// null and isNav false.
		if (isDialogShown && isNav)
			isMapRotated = true;
		else isMapRotated = (false);

		// Fragments the FragmentManager restored are reused; new ones are created only if none
		// exist under the id.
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
			mapFragment = isMapRotated ? new BrinotorMapFragment() : new NormalMapFragment();
		}

		ft = fm.beginTransaction();
		ft.replace(R.id.map_fragment, mapFragment);
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commitAllowingStateLoss();

		// Pending transactions are forced through so both fragments are attached before setupMap.
		fm.executePendingTransactions();

		setupMap();

		setOrientationMode(FileUtils.getOrientationMode(getAppContext()));
		updateButtonLayout();
		runOnUiThread(new PrefsLoader(0));
		SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
		autoLocate = pref.getBoolean("firsttimenavionics", true);

		// After a "Rerun" restart, runTrack is forced false so that toggleRecording switches
		// recording on again. The anchor comes from the stored float coordinates, which default to
		// 0 if missing.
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

		// A geo: URI is always handled. Any other intent is handled only when its "action data"
		// string differs from the one stored last time, so a recreated activity does not act on
		// the same intent twice. With no data the string ends in "null", e.g.
		// "android.intent.action.VIEW null".
		boolean newIntent = ((getIntent().getScheme() != null) && getIntent().getScheme().equals("geo")) ||
				!actualAction.equals(getIntent().getAction() + " " + getIntent().getDataString());

		if (newIntent && (Intent.ACTION_VIEW.equalsIgnoreCase(intentAction) || appName.equalsIgnoreCase(intentAction)))
		{
			handleIntent(tIntent);
		}

		// The stored string is updated and the activity's intent is replaced with an empty one.
		// Later reads of getIntent() then see neither the action nor the data.
		FileUtils.putString(this, "last_intent_str", getIntent().getAction() + " " + getIntent().getDataString());
		setIntent(new Intent());

		String asset = StringUtils.concat(new StringBuilder(), AppPaths.configPath, "sms.txt");
		SmsReceiver.copyAsset(new File(asset), "sms.txt");
		prefs.getInt("versionkey", 0);
		int versionNumber = 0;
		// versionNumber stays 0 if the package lookup fails.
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

		// createPackageContext throws NameNotFoundException when a package is not installed, so a
		// null context means absent.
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

		// The plugin dialog appears only if either sailtimer API package is present, the plugin
		// package is not, and "ask_for_plugin" is still true.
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

		// getActiveNetworkInfo returns null with no default network. The exception is caught and
		// networkAvailable stays false.
		try
		{
			PlatformCompat.networkAvailable = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		catch (Exception e)
		{
		}
		if (PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("scanatstart", false))
		{
			new MapScanTask(mapLoader).execute();
		}

		if (FileUtils.isAnchorSet(getAppContext()))
		{
			Location l = new Location("Anchor");
			l.setLatitude(androidx.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext())
					.getFloat("lastanchorlat", 0));
			l.setLongitude(androidx.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext())
					.getFloat("lastanchorlon", 0));
			// For an anchor taken from a waypoint, the waypoint database is opened on first use
			// and the waypoint is looked up by the stored "anchorwptid" (default 0).
			if (FileUtils.isAnchorFromWaypoint(getAppContext()))
			{
				Context waypointContext = getAppContext();
				long waypointId = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext())
						.getLong("anchorwptid", 0);
				if (WaypointManager.waypointDb == null)
				{
					WaypointManager.waypointDb = new android.support.v4.media.session.j_2(waypointContext);
				}
				setAnchorWaypoint(WaypointManager.waypointDb.N(waypointId));
			}
			setAnchor(true, FileUtils.isAnchorFromWaypoint(getAppContext()), l);
		}
		if (PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("use_gpsgate", false))
		{
			GpsGateService.statusHandler = aisCallback;
			Intent intent = new Intent(this,
					GpsGateService.class);
			intent.setAction("de.dortetia.aftrack.START");
			startService(intent);
		}
		if (PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("use_traccar", false))
		{
			TraccarService.statusHandler = aisCallback;
			Intent intent = new Intent(this,
					TraccarService.class);
			intent.setAction("de.dortetia.aftrack.START");
			startService(intent);
		}

		// "runtrackonstart" starts recording only if no track is already running. The new track's
		// index, and its id when one exists, are persisted before recording is toggled.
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
										.currentTrack().id);

			toggleRecording();
		}

		dataStore2 = new AFTrackEventReceiver(this,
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
		// Package broadcasts carry a package: URI, so the scheme is needed for the filter to
		// match.
		packageFilter.addDataScheme("package");

		if (Build.VERSION.SDK_INT >= 33)
			ReceiverCompat.registerPackageReceiver(this, dataStore2, packageFilter);
		else
			registerReceiver(dataStore2, packageFilter);

		loadPlugins();

		loadOverlayPlugins();
		this.setupViews();

		if (alarmListeners == null) alarmListeners = new ArrayList();

		ArrayList<ResolveInfo> list = TileMath.findPlugins(getApplicationContext(), "aftrack.intent.category.OVERLAY2_PLUGIN");
		TrackHandler callback = new TrackHandler(0);

		// A plugin whose filter has exactly one category binds with that category. Otherwise the
		// OVERLAY2_PLUGIN category is used. Each connection is kept in alarmListeners, which is
		// created only once per process.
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
			GPSPrefs.initAisServer(getAppContext());
			AisService.messageHandler = aisCallback;
			Intent intent = new Intent(this,
					AisService.class);
			intent.setAction("de.dortetia.aftrack.START");
			startService(intent);
		}

		gpsConnected = false;
		anchorWatching = false;
		// The default uncaught exception handler is replaced for every thread in the process.
		Thread.setDefaultUncaughtExceptionHandler(new CrashExitHandler(0));
		// Notification channels exist only from API 26.
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationHelper.createChannels();
		}

		new WorkerThread(0, this).start();
		System.currentTimeMillis();
	}
}
