/*
 * Copies saved settings into static fields of the activity classes, the GPS tracker, and the
 * route, waypoint and AIS stores, so later code reads plain fields instead of preferences. Numeric
 * settings are stored as strings, and each is parsed with a local default that stays in place when
 * the text is not a number. The load runs at minimum thread priority, and it reloads special-group
 * waypoints only when the stored group id differs from the current one.
 */
package app.ui;

import android.preference.PreferenceManager;

import com.brinotor.android.nms.BrinotorMobileServices;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.HTTPPrefs;

import app.track.AisShipStore;
import app.track.GpsTracker;
import app.track.RouteManager;
import app.track.WaypointManager;
import app.elevation.MapAttributeParser;
import app.files.FileUtils;

/**
 * Type 0 loads preferences into static fields. Any other type only calls brinotorUser.
 */
public final class PrefsLoader implements Runnable
{
    public final int type;
    
    public PrefsLoader(final int type) {
        this.type = type;
    }
	
	@Override
	public final void run()
	{
		switch(this.type)
		{
        case 0: {
            // Minimum priority lets this long run of preference reads yield to other threads.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("gpssavetime", false);
            // Tracker settings are applied only when the tracker exists; if it is null they keep
            // their old values until a later load.
            if (MainTabActivity.gpsTracker != null) {
                MainTabActivity.gpsTracker.smoothingEnabled = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("filteruse", true);
                MainTabActivity.gpsTracker.useAltitudeOffset = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("altcorrect", true);
                MainTabActivity.gpsTracker.setOffset(GPSPrefs.getAltCorrection(AFTrack.getAppContext()));
                GPSPrefs.getAltPressureCorrection(AFTrack.getAppContext());
                GpsTracker.speedThreshold = GPSPrefs.getMinSpeed(AFTrack.getAppContext());
                GPSPrefs.loadMinDist(AFTrack.getAppContext());
            }
            AFTrack.trackLogMode = GPSPrefs.getLogMode(AFTrack.getAppContext());
            AFTrack.autoRecordMode = GPSPrefs.getSmsLogMode(AFTrack.getAppContext());
            AFTrack.isFinishing = MapAttributeParser.getBooleanPreference("neveronline", false);
            MainTabActivity.compassUse = GPSPrefs.isCompassUse(AFTrack.getAppContext());
            GPSPrefs.getAnchorArea(AFTrack.getAppContext());
            PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("sms_with_log", false);
            AFTrack.isFullscreen = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("center_sms_wpt", false);
            AFTrack.isImportRunning = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("sms_show_commands", false);
            AFTrack.isDebugMode = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("sound_sms_wpt", false);
            AFTrack.isSoundEnabled = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("label_sms_wpt", true);
            HTTPPrefs.getProfilePrefs(AFTrack.getAppContext()).getBoolean("http_with_log", false);
            // Read through the androidx PreferenceManager, while most keys here use the framework
            // one; both return the app's default shared preferences.
            final String fallbackMap = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("fallbackmap", "0");
            int fallbackMapId = 0;
            try {
                fallbackMapId = Integer.parseInt(fallbackMap);
            }
            catch (NumberFormatException ex) {}
            AFTrack.fallbackMapId = fallbackMapId;
            final String gpsSeconds = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("gps_time_seconds", "0");
            int seconds = 0;
            try {
                seconds = Integer.parseInt(gpsSeconds);
            }
            catch (NumberFormatException ex) {}
            // Seconds become milliseconds: "5" gives 5000. The long literal makes the product a
            // long, so it cannot overflow int.
            MainTabActivity.gpsMinTime = seconds * 1000L;
            final String gpsBgSeconds = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("gps_time_bgseconds", "1");
            // The background default is 1 second (1000 ms), unlike the foreground default of 0.
            int bgSeconds = 1;
            try {
                bgSeconds = Integer.parseInt(gpsBgSeconds);
            }
            catch (NumberFormatException ex) {}
            MainTabActivity.gpsBgMinTime = bgSeconds * 1000L;
            final String gpsDistance = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("gps_time_distance", "0");
            float distance = 0.0f;
            try {
                distance = Float.parseFloat(gpsDistance);
            }
            catch (NumberFormatException ex) {}
            // Distance stays a float: "2.5" gives 2.5, and unparsable text gives 0.
            MainTabActivity.gpsMinDistance = distance;
            final String gpsBgDistance = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("gps_time_bgdistance", "5.0");
            // The background distance falls back to 5.0 both when the key is missing and when it
            // does not parse.
            float bgDistance = 5.0f;
            try {
                bgDistance = Float.parseFloat(gpsBgDistance);
            }
            catch (NumberFormatException ex) {}
            MainTabActivity.gpsBgMinDistance = bgDistance;
            PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("nmeaonlyuse", false);
            GPSPrefs.isNmeaLog(AFTrack.getAppContext());
            AFTrack.defaultViewMode = FileUtils.getDefaultViewMode(AFTrack.getAppContext());
            AFTrack.isGpsEnabled = MapAttributeParser.getBooleanPreference("dockautoview", false);
            AFTrack.subTabSelected = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getInt("tabselected", 0);
            AFTrack.isStartedFromIntent = MapAttributeParser.getBooleanPreference("useroutecorridor", false);
            AFTrack.isRouteDialogOpen = MapAttributeParser.getBooleanPreference("usecorridoralarmsingle", false);
            AFTrack.fullscreen = MapAttributeParser.getBooleanPreference("fullscreen", false);
            AFTrack.satelliteCount = GPSPrefs.getLocFormat(AFTrack.getAppContext());
            final String trackFlatten = MapAttributeParser.getStringPreference("trackflatten", "0");
            // The trackflatten text is parsed as an int and stored in anchorRadius: "12" gives 12,
            // and bad text gives 0.
            int anchorRadius = 0;
            try {
                anchorRadius = Integer.parseInt(trackFlatten);
            }
            catch (NumberFormatException ex) {}
            AFTrack.anchorRadius = anchorRadius;
            AFTrack.isNavigating = MapAttributeParser.getBooleanPreference("trackdescupdate", false);
            // Starts from the general calculated speed, which is kept for any routing type outside
            // 2 to 5.
            float speed = FileUtils.getCalculateSpeed(AFTrack.getAppContext());
            // routing type: 2 foot, 3 bike, 4 car, 5 custom speed
            final int routingType = FileUtils.getIntPreference(AFTrack.getAppContext(), "routing_spinner_type", 2);
            if (routingType == 2) {
                final String footSpeed = MapAttributeParser.getStringPreference("calculatespeed_foot", "3.0");
                // Each type presets its own default before parsing, so bad text gives 3.0 for
                // foot, 9.0 for bike and 53.0 for car.
                speed = 3.0f;
                try {
                    speed = Float.parseFloat(footSpeed);
                }
                catch (NumberFormatException ex) {}
            }
            else if (routingType == 3) {
                final String bikeSpeed = MapAttributeParser.getStringPreference("calculatespeed_bike", "9.0");
                speed = 9.0f;
                try {
                    speed = Float.parseFloat(bikeSpeed);
                }
                catch (NumberFormatException ex) {}
            }
            else if (routingType == 4) {
                final String carSpeed = MapAttributeParser.getStringPreference("calculatespeed_car", "53.0");
                speed = 53.0f;
                try {
                    speed = Float.parseFloat(carSpeed);
                }
                catch (NumberFormatException ex) {}
            }
            else if (routingType == 5) {
                speed = FileUtils.getCustomSpeed(AFTrack.getAppContext());
            }
            // For example, type 3 with "12" stores 12.0 here.
            RouteManager.mapScale = speed;
            // An unparsable value falls back to -1, the same default as a missing key.
            final String specialGroup = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("wptgrpspecial", "-1");
            long specialGroupId = -1L;
            try {
                specialGroupId = Long.parseLong(specialGroup);
            }
            catch (NumberFormatException ex) {}
            // Waypoints are loaded only when the id changed, so repeated loads with the same
            // setting skip the reload; -1 is passed on like any other id.
            if (WaypointManager.specialGroupId != specialGroupId) {
                WaypointManager.loadGroupWaypoints(specialGroupId);
            }
            // The AIS limit and mooring flags are set on every type 0 run, whether or not the
            // tracker exists.
            AisShipStore.cpaLimit = FileUtils.getCpaLimit(AFTrack.getAppContext());
            AisShipStore.alarmMooring = MapAttributeParser.getBooleanPreference("aisdontalarmmooring", false);
            AisShipStore.showMooring = MapAttributeParser.getBooleanPreference("aisdontshowmooring", false);
            break;
        }
		default:
			BrinotorMobileServices.brinotorUser();
			break;
		}
	}
	
}
