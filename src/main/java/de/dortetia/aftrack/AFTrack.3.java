package de.dortetia.aftrack;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import de.dortetia.aftrack.display.DirDialog;
import de.dortetia.aftrack.display.GoToFragment;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.SettingsTabFragmentActivity;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

import app.ui2.BigViewFragment;
import app.ui2.GotoSailingFragment;
import app.ui2.MessageToast;
import app.ui2.BrinotorMapFragment;
import app.ui2.NormalMapFragment;
import app.ui2.SatelliteFragment;
import app.gps.GpsSnapshot;
import app.gps.ToneGenerator;
import app.gps.TrackingHost;
import app.elevation.MapAttributeParser;
import app.settings.EditorApplyHelper;
import storage.AppPaths;
import app.track.ExtendedLocation;
import app.track.RouteManager;
import app.track.TrackManager;
import track.TrackPoint;
import app.track.WaypointManager;
import app.ui.AFTrackCallbacks;
import app.ui.ActionWebViewClient;
import ui.ActivityHelper;
import app.ui.AlertClickListener;
import util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Main activity. It switches between the map and an info panel, starts and stops track recording
 * and route following, and keeps its shared state in static fields that other classes read and
 * write directly.
 */
public class AFTrack extends MainTabActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener, TrackingHost
{

	public static boolean runTrack;	// flag, if logging is active
	public static boolean followPosition;
	public static int defaultViewMode;
	public static double declination;
	public static String defaultSmsPackage;
	public static GPSService gpsService;
	public static Context appContext;

	// --- app states ---
	public static int tabSelected;
	public static int subTabSelected = 1;
	public static boolean isAnchorDragged;
	public static boolean isMapRotated;
	public static boolean isDialogShown;

	public static MapFragmentBase mapFragment;
	public static Fragment currentFragment;
	public static Fragment secondaryFragment;
	public static int overlayMode;
	public static int autoRecordMode;
	public static ImageView crosshairView;
	public static ImageView recordingIcon;
	public static ArrayList excludedPackages;
	public static int lastDirection = -1;
	public static int minSatellites = 3;
	public static Display defaultDisplay = null;
	public static boolean autoRecordStarted = false;
	public static boolean appForeground = false;
	public static boolean isStartedFromIntent = false;
	public static boolean fullscreen;
	public static boolean skipRouteView;

	public ImageView menuImageLeft;
	public ImageView mapButton;
	public ImageView centerButton;
	public ImageView alarmImage;
	public ImageView compassButton;
	public IntentFilter intentFilter;
	public RelativeLayout mapContainer;
	public ImageView anchorView;
	public ImageView gpsIcon;
	public ImageView fullscreenIcon;
	public float[] accelValues;
	public boolean receiverRegistered;
	public boolean permissionAsked;
	public MessageToast mapLayerController;
	public ImageView compassButton2;
	public ImageView fragmentContainerView;
	public final int customAction;
	public final String appName;
	public int lastRequest;
	public final float[] magneticValues;
	public final float[] orientationValues;
	public int sensorAccuracy;
	public boolean sensorsStarted;
	public final ActivityHelper activityHelper;

	/**
	 * On small screens (no info_fragment_container) the panel and the map share one container, so
	 * the current and map fragments are shown for tab 0 and hidden otherwise. On large screens
	 * only the separate info container is shown or hidden.
	 */
	public final void showInfoPanel(boolean show) {
		if (findViewById(R.id.info_fragment_container) == null) { // small screen
			if (tabSelected == 0) {
				mapFragment.setButtonsHidden(show);
				try {
					// A plain commit throws IllegalStateException once state is saved, so each
					// transaction is retried with commitAllowingStateLoss and the change may be
					// lost on restore.
					getSupportFragmentManager().beginTransaction().show(currentFragment).show(mapFragment).commit();
				}
				catch (IllegalStateException e) { // commit is refused after onSaveInstanceState
					getSupportFragmentManager().beginTransaction().show(currentFragment).show(mapFragment)
							.commitAllowingStateLoss();
				}
			}
			else {
				mapFragment.setButtonsHidden(show);
				RelativeLayout.LayoutParams arglp = ((RelativeLayout.LayoutParams) fragmentContainerView
						.getLayoutParams());
				arglp.setMargins(0, 0, 0, 0);
				fragmentContainerView.setLayoutParams(arglp);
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
			RelativeLayout.LayoutParams arglp = ((RelativeLayout.LayoutParams) fragmentContainerView
					.getLayoutParams());
			arglp.setMargins(0, 0, 0, 0);
			fragmentContainerView.setLayoutParams(arglp);
			mapFragment.setButtonsHidden(false);
			findViewById(R.id.info_fragment_container).setVisibility(View.VISIBLE);
			// The container is made visible first, so a missing panel fragment leaves an empty,
			// visible container.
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
	 * Panel 1 is the big view, 2 satellites, 3 goto; 0 or less closes the panel. The transaction
	 * goes on the back stack, so Back undoes it.
	 */
	public final void switchPanel(int panel) {
		float density = getResources().getDisplayMetrics().density;
		int infoContainer = R.id.info_fragment_container;
		FragmentTransaction fragmentTransaction;
		if (panel > 0) {
			if (panel == 1) {
				secondaryFragment = new BigViewFragment();
			}
			else if (panel == 2) {
				secondaryFragment = new SatelliteFragment();
				// The satellite view samples every 1000 ms with no minimum distance. Closing the
				// panel on a small screen restores the configured refreshInterval and minDistance.
				if (gpsService != null) gpsService.setSampleRate(1000L, 0.0F);
			}
			else if (panel == 3) {
				if (FileUtils.useSailingGoto(getAppContext())) secondaryFragment = new GotoSailingFragment();
				else secondaryFragment = new GoToFragment();
			}
			secondaryFragment.setRetainInstance(true);
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			// Without a separate info container the panel replaces the main fragment_container,
			// and currentFragment is hidden below.
			fragmentTransaction.replace(findViewById(R.id.info_fragment_container) == null
					? R.id.fragment_container : infoContainer, secondaryFragment);
			if (!isLargeScreen(this)) fragmentTransaction.hide(currentFragment);
		}
		else { // info panel closed, back to base view
			if (secondaryFragment == null) return;
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			// On large screens the panel fragment stays attached and shown beside the main view;
			// only small screens drop it.
			if (!isLargeScreen(this)) {
				findViewById(R.id.info_fragment_container);
				fragmentTransaction.remove(secondaryFragment);
				secondaryFragment = null;
				if (gpsService != null) {
					gpsService.setSampleRate(MainTabActivity.refreshInterval, MainTabActivity.minDistance);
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

	public final void setOrientationMode(int mode)
	{
		defaultViewMode = mode;
		updateButtonLayout();
	}

	@Override
	public final boolean isRecording() {
		// Returns true when the snapshot's age in whole seconds reaches maxAge. For example,
		// lastUpdate 65000 ms and fixTime 5000 ms give 60 s, which is true for any maxAge up to
		// 60.
		GpsSnapshot log = MainTabActivity.mCommonService.lastSnapshot;
		return log != null && (log.lastUpdate - log.fixTime) / 1000L >= log.maxAge;
	}

	/**
	 * fullscreen is not changed here. The branch follows its current value, and that same value is
	 * written to the "fullscreen" preference.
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

		fullscreenIcon.setVisibility(View.GONE);

		Context mContext = AFTrack.getAppContext();
		SharedPreferences sharedPref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("fullscreen", fullscreen);
		EditorApplyHelper.applyOrCommit(editor);

		refreshMapView();
	}

	@Override
	public final void attachBaseContext(Context newBase)
	{
		String newLanguage = AFTrack_App.getAppLanguage();
		super.attachBaseContext(!newLanguage.equals(AFTrack_App.getAppLanguage())
				? MapAttributeParser.getLocaleResources(newLanguage, newBase) : newBase);
	}

	@Override
	public final int getProviderType()
	{
		return MainTabActivity.mCommonService.providerType;
	}

	@Override
	public final ExtendedLocation getSession()
	{
		return getBoatMarker().location;
	}

	/**
	 * commitNow removes the old map synchronously, before the new one is added. A rotated map is
	 * used only while isDialogShown is set.
	 */
	public final void resetMapFragment(boolean isRotated) {

		isMapRotated = isDialogShown && isRotated;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.remove(mapFragment);
		transaction.commitNow();
		mapFragment = null;

		mapFragment = isMapRotated ? new BrinotorMapFragment() : new NormalMapFragment();

		FragmentTransaction transactionNew = getSupportFragmentManager().beginTransaction();
		transactionNew.replace(R.id.map_fragment, mapFragment);
		transactionNew.addToBackStack(null);
		transactionNew.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transactionNew.commitAllowingStateLoss();

		// The new fragment gets the same container visibility and button state as the current
		// fullscreen setting.
		mapContainer.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
		mapFragment.setMapButtonsVisible(!fullscreen);
	}

	public final void applyScreenOrientation() {

		defaultDisplay = getWindowManager().getDefaultDisplay();
		int width = defaultDisplay.getWidth();
		int height = defaultDisplay.getHeight();
		int displayConfig = getResources().getConfiguration().orientation;
		int displayOrientation =  defaultDisplay.getOrientation();
		// Taken from the current display size before the preference is read. The "atstart" mode
		// locks the screen to this orientation.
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
			// An unknown preference value falls back to mode 1 on large screens and 0 otherwise.
			rotatemap = isLargeScreen(getAppContext()) ? 1 : 0;
		}

		minSatellites = rotatemap;
		if (minSatellites == 2) { // default: at start
			setRequestedOrientation(lastDirection);
		}
		else if (minSatellites == 0) { // portrait
			lastDirection = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (minSatellites == 1) { // landscape
			lastDirection = ActivityInfo.SCREEN_ORIENTATION_USER;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		else if (minSatellites == 3) { // auto
			lastDirection = ActivityInfo.SCREEN_ORIENTATION_USER;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}

	public final void toggleTracking() {
		// The assignment flips followPosition and then tests the new value.
		if (followPosition = !followPosition) {
			recordingIcon.setVisibility(View.VISIBLE);
			// The last non-zero tab is kept in subTabSelected while following forces tab 0, so
			// switchPanel(0) below closes any open panel.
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
			RouteManager.prepare();
			RouteManager.setCurrentPoint(0);
			int currentPoint = RouteManager.currentPoint;
			// the route does not start at its first point: ask the user
			if (currentPoint > 0 && currentPoint < RouteManager.getRoute().pointCount - 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.rte_atstart);
				builder.setPositiveButton(R.string.yes, null);
				builder.setNegativeButton(R.string.no, new AlertClickListener(this, 6));
				builder.show();
			}
			RouteManager.startNavigation();
			FileUtils.setFollowing(getAppContext(), true);
		}
		else {
			WaypointManager.activeWaypoint = null;
			recordingIcon.setVisibility(View.INVISIBLE);
			RouteManager.setNavigating(false);
			ToneGenerator alarm = RouteManager.alarm;
			if (alarm != null) {
				alarm.setActive(false);
				RouteManager.alarm = null;
			}
			MapFragmentBase.targetOnTop = false;
			MapFragmentBase.keepLight = false;
			MapFragmentBase.asymmetricPosition = false;
		}
		GPSService service = gpsService;
		if (service != null) {
			// Notification 12 marks route following and 1 marks recording. When neither is active,
			// the service leaves the foreground and all notifications are cancelled.
			if (followPosition) {
				service.showNotification(12);
			}
			else {
				NotificationManager notificationManager = (NotificationManager) service
						.getSystemService(Context.NOTIFICATION_SERVICE);
				if (!runTrack) {
					service.stopForeground(true);
					notificationManager.cancelAll();
				}
				else {
					notificationManager.cancel(12);
					service.showNotification(1);
				}
			}
		}
	}

	public final void updatePanelVisibility(int index) {
		if (index == 0) {
			mapButton.setVisibility(View.GONE);
			centerButton.setVisibility(View.GONE);
			alarmImage.setVisibility(View.GONE);
			compassButton.setVisibility(View.GONE);
			menuImageLeft.setVisibility(View.VISIBLE);
			showInfoPanel(false);
		}
		else {
			mapButton.setVisibility(View.VISIBLE);
			centerButton.setVisibility(View.VISIBLE);
			alarmImage.setVisibility(View.VISIBLE);
			compassButton.setVisibility(View.VISIBLE);
			menuImageLeft.setVisibility(View.GONE);
			showInfoPanel(true);
		}
		updateButtonLayout();
	}

	@Override
	public final void openBluetoothSettings() {
		// Does nothing without a running service or a Bluetooth adapter. An adapter that is off
		// asks to be enabled (109); otherwise the settings screen opens on page 8 (114).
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

	public final void toggleRecording() {
		// The new state is stored first and then read back, so runTrack ends up as whatever
		// FileUtils reports.
		FileUtils.setRecording(this, runTrack = !runTrack);
		if (runTrack) {
			runTrack = FileUtils.isRecording(appContext);

			overlayMode = GPSPrefs.getLogMode(AFTrack.appContext);
			autoRecordMode = GPSPrefs.getSmsLogMode(AFTrack.appContext);
			autoRecordStarted = false;
			SharedPreferences sharedPref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The reset time is in minutes. An unparsable value keeps 60, and 0 turns the check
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
				// Whole minutes are compared with a strict greater-than. A last point 61 min 59 s
				// old with a reset of 60 starts a new track; one exactly 60 min old does not.
				if (trackEndTime > 0 && (System.currentTimeMillis() - trackEndTime) / 1000 / 60 > trackReset) {
					TrackManager.createTrack();
					FileUtils.setTrackIndex(getAppContext(), TrackManager.currentIndex);
					FileUtils.setTrackId(getAppContext(), TrackManager.currentTrack().id);
				}
			}
			// Modes 1 and 2 both drop the loaded tracks before recording. Mode 1 also clears the
			// shown track id, and mode 2 redraws the map layers.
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

			// A fresh track is created only when both an auto-record mode and the log mode are
			// non-zero. It is entered in visibleTracks under key -1.
			if (autoRecordMode != 0 && overlayMode != 0) {
				TrackManager.createTrack();
				long trackID = TrackManager.currentTrack().id;
				TrackManager.visibleTracks.put(-1L, trackID);
				FileUtils.setTrackIndex(getAppContext(), TrackManager.currentIndex);
				FileUtils.setTrackId(getAppContext(), TrackManager.currentTrack().id);
			}

			crosshairView.setVisibility(View.VISIBLE);
		}
		else // exit recording
		{
			// The tracks recorded in auto mode are started again once recording stops. Values of
			// -1 are skipped.
			if (autoRecordStarted && autoRecordMode == 1) {
				TrackManager.startTrack(getApplicationContext(), TrackManager.currentTrack().id, null);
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

			crosshairView.setVisibility(View.INVISIBLE);
			// runTrack is already false here, so toggleTracking takes its branch that ends the
			// foreground service and cancels all notifications.
			if (followPosition) toggleTracking();
		}

		if (gpsService != null) {
			// Both service flags follow runTrack, so the service sees logging as on only while
			// recording.
			gpsService.loggingWasOn = gpsService.loggingEnabled = runTrack;
			if (runTrack) gpsService.startLogging();
			else gpsService.stopNotification();
		}

	}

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

	@Override
	public final void onPauseTracking() {
		if (gpsService != null) gpsService.onGpsModeChanged();
	}

	@Override
	public final void onResumeTracking() {
		if (gpsService != null) gpsService.startUsbReader();
	}

	public final void showPermissionRationale(final String permission) {

		// One MessageToast is reused, but its callback is replaced on every call. An unknown
		// permission key still shows the dialog with empty text.
		if (mapLayerController == null) mapLayerController = new MessageToast(this);

		mapLayerController.callback = new AFTrackCallbacks(this);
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
		mapLayerController.show(text.toString(), title.toString());

	}

	public final void showManualDialog(final int show_content)	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		int noTitle;
		LayoutInflater inflator = LayoutInflater.from(this);
		View layout  = inflator.inflate(R.layout.webview_fragment, null);
		final WebView wv = (WebView) layout.findViewById(R.id.web_view);

		WebSettings wvs = wv.getSettings();
		wvs.setJavaScriptEnabled(false);
		wvs.setDatabaseEnabled(false);
		// setUseWideViewPort is called twice; the later call with true is the one in effect.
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

		// The manual language follows the app context's locale. Any language other than "de" gets
		// the English pages.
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
		if (noTitle == 0) d.setTitle(R.string.whatsnew_dialog_title);
		else {
			d.setTitle("");
			// This must come before show(), because a window feature can only be requested before
			// the dialog's content is installed.
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		d.show();
	}

}
