/*
 * Keeps static state for GRIB wind data and cloud station points that arrive by broadcast, so all
 * instances and callers share one set of values. The constructor resets that state, reads the
 * cloud preferences and registers two WindDataReceivers, one for each kind of data. onGribData
 * files each incoming array into a PluginWindData entry of windDataMap and sets currentData to it.
 * setTimeIndex uses currentData to ask stepListener for another time step, clearing the wind flags
 * that onGribData sets again. updateCloud caches cloud points by their notes and can mirror them
 * as AIS ships, which setCloudUseAsAis removes when the option is turned off.
 */
package app.track;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.gps.LocationRegistry;
import app.nav.NoneMarker;
import app.receivers.ReceiverRegistry;
import app.ui.PluginOverlayConnection;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.overlay.plugin.grib.PluginWindData;
import de.dortetia.aftrack.prefs.MapPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.NavigableSet;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.concurrent.ConcurrentSkipListMap;

public final class WindDataManager
{
	/**
	 * Keys are the Integer entry ids 10 to 18 used by onGribData; entries are created there only
	 * for 10, 11, 12 and 15, so data for the other ids is dropped unless the map already holds
	 * that entry.
	 */
	static public final ConcurrentSkipListMap windDataMap	= new ConcurrentSkipListMap();
	static public ConcurrentSkipListMap<String, TrackPoint2> cloudCache;
	static public final SimpleDateFormat timeFormat	= new SimpleDateFormat("yy-MM-dd HH:mm");	
	static public PluginWindData currentData;
	static public final ArrayList listeners	= new ArrayList();
	static public boolean windVisible;
	static public boolean cloudVisible;
	static public ArrayList timeLabels; 
	static public ArrayList timeStamps; 
	static public boolean timesLoaded;
	static public int timeIndex;
	static public long lastTime;
	static public boolean updating;
	static public boolean ready;
	static public boolean hasWindSpeed;
	static public boolean hasWindDir;
	static public boolean hasUpdates;
	static public boolean gribLoaded;
	static public boolean cloudActive;
	static public boolean cloudEnabled;
	static public int cloudMode;
	static public boolean cloudUseColor;
	static public boolean cloudUseAsAis;
	static public boolean cloudDirty;
	
	static public PluginOverlayConnection stepListener;
	static public PluginOverlayConnection frameListener; 
	
	public WindDataReceiver gribReceiver; 
	public WindDataReceiver cloudReceiver; 
	public final Context context; 
	
	public Timer refreshTimer;
	
	
	public WindDataManager(Context c)
	{
		listeners.add(new NoneMarker());
		cloudReceiver = new WindDataReceiver(this, 0); 
		context	= c;
		frameListener	= null;
		ready 			= false;
		timeLabels		= new ArrayList();
		timeStamps		= new ArrayList();
		timeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
		timeIndex		= -1;
		hasUpdates		= false;
		lastTime 		= System.currentTimeMillis();
		currentData		= null;
		windDataMap.clear();
		timeLabels.clear();
		
		gribReceiver 		= new WindDataReceiver(this, 1);
		IntentFilter statusFilter = new IntentFilter();
		statusFilter.addAction("de.sampledev.aftrack.overlay.grib.data");
		statusFilter.addAction("de.sampledev.aftrack.overlay.grib.data.update"); 
		// From Android 13 on, registration goes through ReceiverRegistry; older versions call
		// Context.registerReceiver directly. The cloud receiver below uses the same split.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
			ReceiverRegistry.registerReceiver(context, gribReceiver, statusFilter);
		else 
			context.registerReceiver(gribReceiver, statusFilter);
		
		IntentFilter cloudFilter = new IntentFilter();
		cloudFilter.addAction("de.sampledev.st.cloud");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
			ReceiverRegistry.registerReceiver(context, cloudReceiver, cloudFilter);
		else 
			context.registerReceiver(cloudReceiver, cloudFilter);
		cloudCache = new ConcurrentSkipListMap();
		cloudCache.clear();
		String dir = MapPrefs.scanDir;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		cloudUseColor = sp.getBoolean("clouduseColor", false);
		cloudUseAsAis = sp.getBoolean("clouduseasais", false);
		cloudEnabled = true;
		sp = PreferenceManager.getDefaultSharedPreferences(c);
		sp.getBoolean("cloudsavedata", false);
		cloudMode 	= 0;
		cloudActive = false;
	}
	
	public static void updateCloud(TrackPoint2 point) {
		// An unknown key stores the passed point itself; a known key has its cached object updated
		// field by field, so holders of that object see the new values.
		TrackPoint2 pt = (TrackPoint2)cloudCache.get(point.notes);
		if (pt == null)
			cloudCache.put(point.notes, point);
		else {
			pt.longitude = point.longitude;
			pt.latitude = point.latitude;
			pt.name = point.name;
			pt.timestamp = point.timestamp;
			pt.distance = point.distance;
			pt.speed = point.speed;
			pt.accuracy = point.accuracy;
			pt.heading = point.heading;
			pt.pointIndex = point.pointIndex;
		}
		/*
		 * distance = wind dir
		 * speed = wind speed
		 */
		if (cloudUseAsAis) {
			ShipInfo info = new ShipInfo();
			info.msgType = 1;
			String id = "99900000";
			// The id is the prefix 99900000 cut short to leave room for notes, e.g. notes 123
			// gives 99900 plus 123, which is 99900123; notes longer than eight characters make
			// substring throw.
			info.mmsi = id.substring(0, 8 - point.notes.length()) + point.notes;
			info.shipName = point.name;
			info.latitude = point.longitude;
			info.longitude = point.latitude;
			info.timestamp = System.currentTimeMillis();
			info.rateOfTurn = point.distance; //Wind direction!
			info.trueHeading = point.speed;
			info.weatherInfo += "Wind speed  " + info.trueHeading + " kn";
			info.weatherInfo += "<br/>Wind dir " + info.rateOfTurn; 
			info.course = point.accuracy;
			info.speed = point.heading;
			info.trailColor = point.pointIndex;
			AisShipStore.handleAisMessage(info);
		}
		
	}
	
	public static void onGribData(int dataType, long basetime, float[] data)
	{
		// The first switch picks the target entry by data type and the second stores the array in
		// a field; e.g. type 105 selects entry 11 and stores data as speeds, with basetime as
		// baseTime.
		switch(dataType) {
		case 100:
		case 101:
		case 102:
		case 103:
			currentData	= (PluginWindData)windDataMap.get(10);
			if (currentData == null) {
				currentData = new PluginWindData(10);
				windDataMap.put(10, currentData);
			}
			break;
		case 104:
		case 105:
		case 106:
		case 107:
			currentData = (PluginWindData)windDataMap.get(11);
			if (currentData == null) {
				currentData = new PluginWindData(11);
				windDataMap.put(11, currentData);
			}
			break;
		case 108: 
		case 109:
			currentData = (PluginWindData)windDataMap.get(12);
			if (currentData == null) {
				currentData = new PluginWindData(12);
				windDataMap.put(12, currentData);
			}
			break;
		case 110:
		case 111:
			currentData = (PluginWindData)windDataMap.get(13);
			break;
		case 112:
		case 113:
			currentData = (PluginWindData)windDataMap.get(14);
			break;
		case 114:
		case 115:
			currentData = (PluginWindData)windDataMap.get(15);
			if (currentData == null) {
				currentData = new PluginWindData(15);
				windDataMap.put(15, currentData);
			}
			break;
		case 116:
		case 117:
			currentData = (PluginWindData)windDataMap.get(16);
			break;
		case 118:
		case 119:
			currentData = (PluginWindData)windDataMap.get(17);
			break;
		case 120:
		case 121:
			currentData = (PluginWindData)windDataMap.get(18);
			break;
		}
		// A type whose entry is missing, such as 110 with no entry 13, leaves currentData null and
		// stores nothing.
		if (currentData == null) return;
		switch(dataType) {
		case 100: 
		case 104:
		case 108: 
		case 110:
		case 112:
		case 114:
		case 116:
		case 118:
		case 120:
			currentData.baseTime = basetime;
			currentData.directions	= data;
			break;
		case 101:
		case 105:
			currentData.baseTime = basetime;
			currentData.speeds	= data;
			break;
		case 102:
		case 106:
		case 111:
		case 113:
		case 117:
		case 119:
		case 121:
			currentData.lastUpdate = basetime;
			currentData.gusts	= data;
			break;
		case 103:
			currentData.lastUpdate = basetime;
			currentData.heights		= data;
			// Only types 103, 107, 109 and 115 set a wind flag and refresh the map view.
			hasWindSpeed = true;
			AFTrack.refreshMapView();
			break;
		case 107:
			currentData.lastUpdate = basetime;
			currentData.heights		= data;
			hasWindDir = true;
			AFTrack.refreshMapView();
			break;
		case 109: 
		case 115:
			currentData.lastUpdate = basetime;
			currentData.gusts	= data;
			hasWindDir = true;
			AFTrack.refreshMapView();
			break;
		}
		if (hasWindSpeed || hasWindDir) {
			long ts = currentData.baseTime;
			hasUpdates = true;
		}
	}
	
	public static String[] getTimes() {
		// Callers always get at least one entry; with no labels, it is the single placeholder No
		// Times.
		if (timeLabels == null || timeLabels.size() == 0) {
			String s[] = {"No Times"};
			return s;
		} else {
			return (String[])timeLabels.toArray(new String[0]);
		}
	}
	
	public static PluginWindData getWindData(int mode) {
		return (PluginWindData)windDataMap.get(mode);
	}

	public static void setTimeIndex(int idx) {
		if (!ready) return;
		if (idx != timeIndex) {
			// The index is stored before the checks, so an out-of-range idx is still recorded and
			// repeating it does nothing. Only the upper bound is checked, so idx must not be
			// negative.
			timeIndex = idx;
			if (timeStamps == null || idx >= timeStamps.size()) return;
			if (currentData == null) return;
			long stamp = ((Long)timeStamps.get(idx)).longValue();
			lastTime = stamp;
			// A stamp equal to the data's creation time is moved back by its duration, e.g.
			// creation time 1000 and duration 300 send 700; lastTime keeps the unshifted value.
			if (stamp == currentData.creationTime)
				stamp = stamp - currentData.duration;
			Date d = new Date(stamp);
			d.toString();
			if (stepListener != null) {
				// Both wind flags are cleared before the step request so that onGribData sets them
				// again for the new step's data.
				hasWindSpeed = false;
				hasWindDir = false;
				stepListener.sendSensorValue(stamp, "de.sampledev.aftrack.overlay.grib.data.update.step");
			}
		}
	}
	
	public static void setCloudUseAsAis(boolean val) {
		cloudUseAsAis = val;
		// Turning the option off removes every cached cloud point from the AIS store, building
		// each id the same way as updateCloud; turning it on adds ships only with the next
		// updates.
		if (cloudCache != null && ! val) {
			NavigableSet<String> set = (NavigableSet<String>)cloudCache.keySet();
			for(String name : set) {
				String mmsi = "99900000";
				mmsi = mmsi.substring(0, 8 - name.length()) + name;
				AisShipStore.pendingShips.remove(mmsi);
				LocationRegistry.unregister(AisShipStore.context, mmsi);

			}
		}
			
	}

}
