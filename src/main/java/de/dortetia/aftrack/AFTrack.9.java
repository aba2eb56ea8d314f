package de.dortetia.aftrack;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.assist.AssistContent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.lite.R;

import app.gps.service.OchartsConnection;
import app.ui.AFTrackEventReceiver;
import app.ui.AlertClickListener;
import app.ui.DrawerToggle;
import app.ui.FileImportThread;
import app.ui.GpsServiceConnection;
import app.ui.HandlerDismissListener;
import app.ui.MessageCallback2;
import app.ui.ScreenStateReceiver;
import app.ui.TrackHandler;
import app.track.RouteManager;
import widgets.DownloadProgressRunnable;
import app.ui2.OrientationLockProgressDialog;
import storage.FileUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.gps.TrackingHost;

import app.log.Log2;

public class AFTrack extends MainTabActivity
implements SharedPreferences.OnSharedPreferenceChangeListener, TrackingHost
{
    public static int tabSelected = 0;
    public static int subTabSelected = 1;
    public static boolean runTrack = false;
    public static boolean followPosition = false;
	public static boolean inMultiWindowMode = false;
	public static boolean isDialogShown;
    public static boolean appForeground = false;
    public static boolean resumed = false;
    public static boolean isLicenseChecked = false;
    public static boolean fullscreen;
    @SuppressLint("StaticFieldLeak")
	public static OchartsConnection dataRecorder;
    
	@SuppressLint("StaticFieldLeak")
    public ImageView menuImageLeft;
    @SuppressLint("StaticFieldLeak")
    public ImageView logoImage;
    
    public static boolean appVisible = false;
    
    public static ArrayList<HashMap<String,String>> pluginList;
    public static ArrayList<HashMap<String,String>> overlayPluginList;
    public static ArrayList<String> pluginPackages;
    public static ArrayList<String> connectedPlugins;
    public ArrayList<String> categories; // categories of the listed plugins

    public IntentFilter intentFilter;
    public AFTrackEventReceiver eventReceiver;
    public DrawerLayout drawerLayout;
    public DrawerToggle dialogHelper;
    public int dockMenuRes;
    public boolean firstStart;
    public final GpsServiceConnection serviceConnection;

	public AFTrack()
	{
		customAction = 3;
		appName = "de.example.aftrack.action.SHOW_POINTS";
		dockMenuRes = R.menu.dock_menu;
		// Sized for 3x3 matrices (9 values) and three orientation angles.
		rotationMatrix = new float[9];
		inclinationMatrix = new float[9];
		orientationAngles = new float[3];
		lastPanelState = 0;
		isRotated = false;
		firstStart = true;
		serviceConnection = new GpsServiceConnection(this);
	}

	/**
	 * Rebuilds pluginList, pluginPackages and categories from scratch on every call. Index 0 of
	 * pluginList is a fixed header entry, so plugin i in categories matches pluginList index i +
	 * 1.
	 */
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
	      // Only the version code of the routing app is kept. If it is not installed,
	      // RouteManager.savedIndex keeps its previous value.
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
	            
	            // "<null>" is stored when the resolved filter is missing, so every item always has
	            // "actions" and "categories" keys.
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
	                    // Only the first category decides the plugin type. The joined string keeps
	                    // all of them for display.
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

	            // A filter without categories gives "", which passes both prefix checks, so such a
	            // plugin is listed as a normal plugin.
	            if (category == null)
	                category = "";
	            
                if (!category.startsWith("aftrack.intent.category.OVERLAY2_PLUGIN")
                        && !category.startsWith("aftrack.intent.category.MAP_PLUGIN"))
                {
                    // The local String "categories" shadows this field, hence the explicit
                    // "this.".
                    this.categories.add(category);
                    pluginList.add(item);
	            }
	        }
	    }
	}

	/**
	 * Appends to this.categories, which only loadPlugins creates, so loadPlugins must have run
	 * first.
	 */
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
	            // Same query as loadPlugins, but the service name points to the overlay service of
	            // the package.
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
	                
	                // The full comma list replaces the first category, so the OVERLAY2 check below
	                // matches that category in any position.
	                category = new String(sb2);
	            }
	            item.put("actions", actions);
	            item.put("categories", categories);

                if (category.contains("aftrack.intent.category.OVERLAY2_PLUGIN"))
                {
                    // The category is recorded even when the item is skipped as already connected.
                    this.categories.add("aftrack.intent.category.OVERLAY2_PLUGIN");
                    // Packages already in connectedPlugins are left out, so only unconnected
                    // overlay plugins can be picked.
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

        // AssistContent.setWebUri exists only from API 23.
        if (Build.VERSION.SDK_INT >= 23)
        {
            String url = "https://aftrack.example/and/aftrack/";

            outContent.setWebUri(Uri.parse(url));
        }
    }

	@Override
	public final void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

        // Called after state restore so the drawer toggle shows the drawer's restored open or
        // closed state.
        dialogHelper.syncState();

        isLicenseChecked = false;
	}

    /**
     * Task 1..5 maps to mode task - 1 (0..4) for both the callback and the import thread. Any
     * other value returns before a dialog is shown.
     */
    public final void runLoadTask(int task, String fileName)
    {
        Thread thread;
        
        if (task == 1)
        {
            OrientationLockProgressDialog progress = new OrientationLockProgressDialog(AFTrack.this);
            progress.setMessage(getResources().getText(R.string.waiting_while_loading));
            // The dialog cannot be cancelled, so it stays until the callback handles the import
            // thread's message.
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
            
            // new Handler(callback) binds to the calling thread's Looper, so this must run on a
            // thread that has one, normally the UI thread.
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
			// A failure here is only logged, so resuming still completes.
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
		// Up to API 23 sensors start in onResume. From API 24, multi-window lets a paused activity
		// stay visible, so onStart and onStop handle them instead.
		if (Build.VERSION.SDK_INT <= 23) {
			setSensorsActive(true);
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState)
    {
		outState.putBoolean("RUN_TRACK", runTrack);
		// The key "RUN_ROUTE" holds followPosition, not a route flag.
		outState.putBoolean("RUN_ROUTE", followPosition);
		outState.putInt("TAB_SEL", tabSelected);
		outState.putInt("SUBTAB_SEL", subTabSelected);
		outState.putBoolean("FULLSCREEN", fullscreen);
        outState.putDouble("LAT", getMapSettings().getLatitude());
        outState.putDouble("LON", getMapSettings().getLongitude() );
		// Saving state happens once the activity is leaving the foreground, so resumed is cleared
		// here.
		resumed = false;
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		if (Build.VERSION.SDK_INT > 23) {
			setSensorsActive(true);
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
			setSensorsActive(false);
		}

		releaseResources();
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// While the drawer is open no items are added, but true still lets the empty menu be
		// shown.
		if(drawerLayout.isDrawerOpen(scrollView)	) return true;
        
		// Item IDs are what selection handling keys on. 4 and 8 to 13 are unused here, and order 0
		// keeps insertion order.
		menu.add(Menu.NONE, 1, 0, R.string.menu_track).setIcon(android.R.drawable.ic_menu_share);
		menu.add(Menu.NONE, 2, 0, R.string.menu_route).setIcon(android.R.drawable.ic_menu_directions);
		menu.add(Menu.NONE, 3, 0, R.string.menu_wpt).setIcon(android.R.drawable.ic_menu_myplaces);
		menu.add(Menu.NONE, 6, 0, R.string.menu_area).setIcon(android.R.drawable.ic_menu_myplaces);
		menu.add(Menu.NONE, 5, 0, R.string.menu_map).setIcon(android.R.drawable.ic_menu_mapmode);
		menu.add(Menu.NONE, 7, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, 14, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
        menu.add(Menu.NONE, 15, 0, "Info").setIcon(android.R.drawable.ic_menu_info_details);
        // Item 16 is only offered while isDialogShown is set.
        if (isDialogShown) {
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
		// The two-argument super method exists only from API 26. Calling it on older versions
		// would fail at runtime.
		if (Build.VERSION.SDK_INT >= 26)
			super.onMultiWindowModeChanged(arg0, arg1);
		inMultiWindowMode = arg0;
		// The map is only refreshed when entering multi-window mode, not when leaving it.
		if (arg0)
			refreshMapView();
	} 

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Only the orientation sensor's accuracy is tracked. Other sensors are ignored.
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
			// Returning false leaves the back key unconsumed while appVisible is set.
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
			android.support.v4.media.k_2 dismisser = new android.support.v4.media.k_2(1, this, alert );
			// The dismiss listener gets the same handler and runnable that are posted below, so a
			// manual dismiss and the 10000 ms timeout share them.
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

		// Each new intent first resets the result to cancelled.
		setResult(RESULT_CANCELED, null);

		// Action and data are joined with a space. A missing part is written as "null".
		FileUtils.saveString(this, "last_intent_str", intent.getAction() + " " + intent.getDataString() );

		Bundle extras = intent.getExtras();
			
		// Intents without extras only reach the ACTION_VIEW / appName branch at the end.
		if (extras != null && ( extras.getString( "action" ) != null || intent.getAction() != null) )
		{
			String action = extras.getString( "action" );

            // fall back to the intent's own action if no "action" extra is given
            if ( action == null )
                action = intent.getAction();
            if ( action == null )
                return;

			// handleRoutingIntent resolves the action the same way and returns true for any
			// "routing" action, so routing intents end here.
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
                    // On API 23 and later this branch returns after this call. Below that, the
                    // rationale for "readIdProblem" is shown instead.
                    androidx.print.a_2.x( this, new String[] { "android.permission.READ_PHONE_STATE" } );
                    return;
                }
                showPermissionRationale( "readIdProblem" );
            }
            else if (Intent.ACTION_VIEW.equalsIgnoreCase(action) || appName.equalsIgnoreCase(action))
			{
				handleIntent(intent);
				// The intent is marked with "used" after handling.
				intent.putExtra("used", true);
			}
		}
        else if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction()) || appName.equalsIgnoreCase(intent.getAction()))
        {
            handleIntent(intent);
            
        }
	}

	@Override
    public final void setContentView(int layoutResID) {
        // Inflating with a null parent drops the root view's layout_* attributes.
        View contentView = this.getLayoutInflater().inflate(
                layoutResID, null);
        super.setContentView(contentView);
    }

    public void showContextMenu(View arg0)
	{
		try
		{
			// Registration lasts only for this call, so the view does not open the menu on a long
			// press by itself.
			this.registerForContextMenu(arg0);
			arg0.showContextMenu();
			this.unregisterForContextMenu(arg0);
		}
		catch (Exception e)
		{
		  Log2.error( "AFTrack", "Exception.", e );
		}
	}
	
	public final int customAction;
	public final String appName;

	public ImageView fragmentContainerView;
	public ScrollView scrollView;
	public final float[] rotationMatrix;
	public final float[] inclinationMatrix;
	public float[] accelValues;
	public float[] magnetValues;
	public final float[] orientationAngles;
    public int lastPanelState;
    public boolean isRotated;

	/**
	 * Requires non-null extras and a non-null resolved action. The "action" extra takes precedence
	 * over the intent action.
	 */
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
				// Zoom is set before toggling, whether or not the route value is recognised.
				setMapZoom(0);
				String route = intent.getExtras().getString("route");
				if (route != null) {
					if (route.equalsIgnoreCase("run") || route.equalsIgnoreCase("stop")) {
                        // The "reached" message is only posted when following was on before the
                        // toggle. It is posted to the main looper so it runs on the UI thread.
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
			// Any "routing" action counts as handled, even without a "route" extra.
			return true;
		} else
			return false;
	}

	public final void bindPluginService() {
        TrackHandler mLocationListener = new TrackHandler(0);
        // Binds only once while the static flag is set. Repeated calls reuse the existing
        // connection.
        if (!OchartsConnection.bound) {
            OchartsConnection.instance = new OchartsConnection( mLocationListener );
            Intent intent = new Intent();
            intent.setClassName("org.ocharts.mapplugin", "org.ocharts.mapplugin.PluginService");
            OchartsConnection.bound = bindService(intent, OchartsConnection.instance, Context.BIND_AUTO_CREATE);
                    // A failed bind is still unbound and the instance dropped, so the next call
                    // tries again.
                    if (!OchartsConnection.bound) {
                        unbindService(OchartsConnection.instance);
                        OchartsConnection.instance = null;
                    }
        	}
        // dataRecorder always mirrors the static instance, which is null after a failed bind.
        dataRecorder = OchartsConnection.instance;
    }
}
