package de.dortetia.aftrack;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.media.a_2;
import android.support.v4.media.k_2;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import de.dortetia.aftrack.display.DockFragment;
import de.dortetia.aftrack.display.GoToFragment;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.MapPrefs;
import de.dortetia.aftrack.util.online.ais.AisService;
import app.ui.DrawerToggle;
import app.handlers.TaskHandler;
import app.log.Log2;
import app.normevo.AppUtils;
import overlay.OverlayCallback;
import app.ui2.GotoSailingFragment;
import app.ui2.MessageToast;
import app.settings.EditorApplyHelper;
import app.track.AreaManager;
import app.track.GpsTracker;
import track.LocationManager2;
import app.track.MapManager;
import app.track.NavDataManager;
import app.track.RouteCalculator;
import app.track.RouteManager;
import app.track.TrackManager;
import app.track.WorkerThread;
import app.ui.GpsServiceConnection;
import app.ui.OverlayServiceConnection;
import app.ui.PrefsLoader;
import utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Main activity. It reacts to preference changes and overlay callbacks. Much of its state lives in
 * static fields read by fragments and services, and these fields outlive any one instance of the
 * activity.
 */
public class AFTrack extends MainTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener, OverlayCallback {

    public ImageView mapButton;

    /** variable to reference to app preferences */
	public SharedPreferences prefs;

	public static boolean		runTrack;
	
	/** Flag if we start with running route */
	public static boolean 		followPosition;

	public static String 		lastPreferenceFolder;
	public static int 			lastDirection 			= -1;
	public static boolean 		isSoundEnabled 			= false;
	public static boolean 		appForeground 			= false;
	public static boolean      resumed					= false;
	
	/** flag if we are in fullscreen mode */
	public static boolean 		fullscreen;
	
	/** Set to true for special use with sms requests */
	public static boolean		isCompassReversed;

	public ImageView alarmImage;
	public ImageView compassButton;
	public ImageView modeButton;
	
	public static int 			defaultViewMode;

	public static int 			tabSelected;
	public static int subTabSelected = 1;
	public IntentFilter 		intentFilter;
	public ArrayList 			packageFilter;
	public NavDataManager dataStore;

	public static RouteManager activeRoute;
	public static TrackManager alarmSettings;

	public static AreaManager gpxWriter;

	public static MapManager mapLoader;
	public DrawerToggle dialogHelper;
	public OverlayServiceConnection overlayConnection;
	
	public final String appName;

    /** The default application sms package, must be stored to return to */
    public static String defaultSmsPackage;

	/** The layer with the hint message overlays */
	public MessageToast mapLayerController;

	public static MapFragmentBase mapFragment;
	public static Fragment currentFragment; 
	/** second fragment, used for two-fragments layout */
	public static Fragment secondaryFragment;

    /** the gps service */
	public static GPSService gpsService;

    /** Keeps reference to the connection object for binding to GPS Server */
    public final GpsServiceConnection gpsConnection;

    public static LocationManager2 anchorTracker;

    public static a_2 aisCallback;

	/** The UI Elements */
	public ImageView anchorView;
	public ImageView fragmentContainerView;
	public static ImageView crosshairView;

    /** the icon for the route target */
    public static ImageView routeImage;

    public static boolean gpsConnected;
    public static boolean anchorWatching;

    // sensor variables
    public float[] 			gravity 				= null;
    public float[] 			geomagnetic 			= null;
    /**
     * getRotationMatrix and getInclination require these to hold 9 or 16 values.
     */
    public final float[] rotationMatrix;
    public final float[] inclinationMatrix;
    public final float[] orientationAngles;

	public int lastPanelState = 0;

    /**
     * Set from the smslogmode preference whenever that preference changes.
     */
    public static int 			autoRecordMode 			= 0;

	public boolean fragmentsDetached;
	public boolean serviceBound;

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
							mapLayerController.dismissAll();
							if(anchorTracker!=null) anchorTracker.initialize();
							if(mapLoader!=null) mapLoader.initialize();
							if(alarmSettings!=null) alarmSettings.initialize();
							if(activeRoute!=null) RouteManager.initState();
							if(gpxWriter!=null) gpxWriter.startDatabase();
							// NavData Manager startet seine arbeit
							if(dataStore!=null){
								// The flag is cleared before the worker thread starts loading.
								NavDataManager.loaded = false;
								WorkerThread c = new WorkerThread(dataStore, "NVDataMan-Thread", new TaskHandler(2, dataStore), 1);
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
							// Reads the configured mode before starting the source, so the source
							// starts in that mode.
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
                            // gpsConnected follows the READ_SMS grant: true when granted, false
                            // when denied.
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
                            // anchorWatching follows the READ_CONTACTS grant.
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
				// Only a single granted result counts. An empty result, as from a cancelled
				// request, shows the toast.
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					AppUtils.createNvDialog(this).show();
				}
				else
				{
					Toast.makeText(this, de.dortetia.aftrack.lite.R.string.permission_id,
							Toast.LENGTH_LONG).show();
				}
				// Returns instead of breaking, so the hint overlays are not dismissed for this
				// request.
				return;
			default:
				break;
		}
		if(mapLayerController!=null)mapLayerController.dismissAll();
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
    	// A missing LAT or LON restores as 0.0.
    	tmpLoc.setLatitude(savedInstanceState.getDouble("LAT"));
        tmpLoc.setLongitude(savedInstanceState.getDouble("LON"));
        
        if(AFTrack.tracker!=null)
        {
	        AFTrack.tracker.onLocationChanged(tmpLoc);
        }
        // Net effect: runTrack ends at the restored value after toggleRecording, and recording is
        // started or stopped to match it.
        AFTrack.runTrack = !AFTrack.runTrack; // wird durch toggle gleich wieder gedreht
        this.toggleRecording();

		if(followPosition) AFTrack.routeImage.setVisibility(View.VISIBLE);
		else AFTrack.routeImage.setVisibility(View.INVISIBLE);
		
		// we have an anchor set
		if(FileUtils.isAnchorEnabled(this)==true)
		{
			Location tmpAnchor = new Location("Anchor");
	    	// The anchor is stored as float preferences with default 0, so it keeps float
	    	// precision.
	    	tmpAnchor.setLatitude(androidx.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext()).getFloat("lastanchorlat", 0f));
	        tmpAnchor.setLongitude(androidx.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext()).getFloat("lastanchorlon", 0f));
			AFTrack.setAnchor(true, FileUtils.isAnchorAlarm(this), tmpAnchor);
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

        // Detaches all fragments, installs a fresh main layout, then reattaches them.
        // commitAllowingStateLoss lets both commits go through even after state was saved.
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
            // Runs the queued attach at once, so the fragments are in place before switchPanel and
            // refreshLayout use them.
            getSupportFragmentManager().executePendingTransactions();
            this.switchPanel(AFTrack.tabSelected);
            this.refreshLayout();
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
    		    // The key is written before the dialog, so a failure in showManualDialog does not
    		    // bring the dialog back on the next resume.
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

		// While the map is being touched, every sensor event is dropped, pressure readings
		// included.
		if (MapFragmentBase.mapView != null && MapFragmentBase.mapView.touchActive != 0)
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
				// Display rotation codes 1, 2 and 3 add 90, 180 and 270 degrees. Any other code
				// adds nothing.
				float rotationOffset = rotation == 1 ? 90f : rotation == 2 ? 180f : rotation == 3 ? 270f : 0f;
		    	double h = smoothHeading(event.values[0] + rotationOffset);
		    	heading = h;
		    	// Listeners and views are refreshed only when the whole-degree heading changes,
		    	// which keeps redraws to one per degree.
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
		    	// The buffers are allocated once, sized by the first event, and reused. Later
		    	// events copy only that many values.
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

			// No heading is computed until both the accelerometer and the magnetometer have
			// reported at least once.
			if (this.gravity != null 
		    	&& this.geomagnetic != null
		    	)
		    {
		        if(MainTabActivity.headingReady == false) MainTabActivity.headingReady = true;

		    	// Throttles the orientation update. lastPanelState counts readings taken once both
		    	// vectors exist, and only a reading with the counter above 10 recomputes the
		    	// heading. From a fresh start that is the 12th reading, then every 11th (counter 0
		    	// to 11 after a reset). If getRotationMatrix fails, for example in free fall, the
		    	// counter keeps rising and the next successful reading recomputes at once.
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
						    	
			    	// Brings the value into 0..360 (below 360). getOrientation yields -180..180
			    	// degrees and the offset adds up to 270, so -90 becomes 270 and 400 becomes
			    	// 40.
			    	azimuth = (azimuth + 360) % 360;
			        MainTabActivity.heading = azimuth;
			        double pitch = Math.toDegrees(orientationAngles[1]);
			        double roll = Math.toDegrees(orientationAngles[2]);

			    	// This return also skips the counter increment below, so the next recompute
			    	// comes one reading later than usual.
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
		// A null key, sent when preferences are cleared on newer Android versions, is ignored.
		if (key == null) return;
		
	        // Writes to these keys trigger no reload. Any key not handled in this method falls
	        // through to the full reload at the end.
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
			||	key.equalsIgnoreCase("st_mappkg"))
	            return;
    	
	        if ("use_gpsgate".equals(key))
	        	return;
		
	        if ("use_aisserver".equals(key))
	        {
	                // Acts on the current value. The handler is assigned before the start intent
	                // so the service can use it.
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
		
	        // The activity is recreated so the new language is loaded into all views.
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
			// Reset to -1, its start value, before the orientation is applied again.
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
	        // When switched on, the current default SMS package is remembered and the system is
	        // asked to make this app the default. When switched off, the remembered package is
	        // requested back, but only if this app made the change. The user may decline either
	        // request in the system dialog.
	        if (androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("workassmsprovider",false))
	        {
	            // remember original owner
	            AFTrack.isCompassReversed = true;
	            defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
	            final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
	            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, this.getPackageName());
	            startActivity(intent);
	            return;
	        }
	        if (AFTrack.isCompassReversed)
            {
	            final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
	            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, AFTrack.defaultSmsPackage);
	            startActivity(intent);	            	
	        }
	        AFTrack.isCompassReversed = false;
	        return;
		}
		if ("windrouting".equals(key) || "windvisible".equals(key) )
		{
	      RouteManager.keepScreenOn = FileUtils.isWindRouting(AFTrack.getAppContext());
	      RouteManager.showOverlay = MapPrefs.isWindVisible(AFTrack.getAppContext());
	      AFTrack.getGpsTracker().defaultSpeed = FileUtils.getDefaultSpeed(AFTrack.getAppContext());
		  // Routing settings are reloaded only for the windrouting key, not for windvisible.
		  if("windrouting".equals(key))    
		    RouteCalculator.loadSettings();
	       return;
		}
		// runOnUiThread runs the loader immediately when already on the UI thread, so it finishes
		// before the dock and map reload below. Off the UI thread it is queued and may run after
		// them.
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

	    // A per-path storage state needs API 21. Otherwise, or with no file name, the state of the
	    // primary external storage is read.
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
            // On the UI thread the task runs immediately and its exceptions are caught here. From
            // another thread it is queued, and its exceptions are not caught here.
            runOnUiThread(new k_2(3, this, intent));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resizes the anchor view depending on rotation, selected tab and view mode.
	 */
	public final void updateButtonLayout()
	{
		// Nothing is sized until both views exist.
		if ((this.anchorView == null)
			|| (this.fragmentContainerView == null))
			return;

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		float den = getResources().getDisplayMetrics().density;
		// 48 dp in pixels. At density 2.0 that is 96 px, and the wide form (three times) is 288
		// px.
		int buttonHeight = (int) (48 * den);
		
		// With lastDirection 0 on tab 0, the anchor view is always sized. In every other case it
		// is sized only when the current layout holds info_fragment_container.
		if (lastDirection == 0)
		{
			if (tabSelected == 0)
			{
			if(defaultViewMode==0)
            {
				int w = buttonHeight;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, buttonHeight);
				this.anchorView.setLayoutParams(lp);
            }
            else
            {
            	int w = buttonHeight*3;
            	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, buttonHeight);
				this.anchorView.setLayoutParams(lp);	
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
    					this.anchorView.setLayoutParams(lp);
                    }
                    else
                    {
    					w = buttonHeight*3;
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, buttonHeight);
    					this.anchorView.setLayoutParams(lp);	
                    }
                }
				else
                {
					// Collapsed to width 0. The height of 48 here is raw pixels, not scaled by
					// density.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 48);
					this.anchorView.setLayoutParams(lp);                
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
    					this.anchorView.setLayoutParams(lp);
                    }
                    else
                    {
    					w = buttonHeight*3;
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, buttonHeight);
    					this.anchorView.setLayoutParams(lp);	
                    }
                }
				else
                {
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 48);
					this.anchorView.setLayoutParams(lp);                
                }
		}
	}
	

}
