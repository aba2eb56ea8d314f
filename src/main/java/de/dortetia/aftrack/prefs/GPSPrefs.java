/*
 * Reads and writes the GPS, logging, unit, filter and alarm settings kept in the default
 * SharedPreferences, and shows them in a settings screen built entirely in code. The static
 * getters turn stored strings into numbers or small numeric codes, and fall back to a fixed
 * default when a key is missing, empty or unparsable; the static setters each write one key
 * through EditorApplyHelper. The activity builds its PreferenceScreen in buildPreferenceScreen
 * during onCreate and again on every onResume, refills the Bluetooth list through loadBtDevices,
 * and keeps the GPS-mode and Bluetooth summaries current in onSharedPreferenceChanged. importPrefs
 * and exportPrefs move all preferences to and from an XML map file with one element per key.
 */
package de.dortetia.aftrack.prefs;

import util.StringUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import app.ui2.SettingsLauncher;

import app.settings.ActivityLauncherListener;
import app.settings.MapPreferencesFragment;
import app.settings.PrefsXmlHandler;
import app.settings.IntRangeFilter;
import app.settings.EditorApplyHelper;
import app.settings.PreferenceClickHandler;

import app.log.Log2;
import app.paths.AppPaths;

/**
 * The activity keeps two list preferences as fields because their summaries and entries must be
 * updated after the screen is built; both fields are replaced each time buildPreferenceScreen
 * runs.
 */
public class GPSPrefs extends PreferenceActivity implements
			SharedPreferences.OnSharedPreferenceChangeListener
	{
	/**
	 * Base value for the codes handed to PreferenceClickHandler: the screen passes NONE through
	 * NONE + 5 so that the handler can tell which entry was clicked.
	 */
	public final static int NONE=0;
	/**
	 * Assigned only inside buildPreferenceScreen; onCreate, onResume and onSharedPreferenceChanged
	 * check it for null before they rewrite its summary.
	 */
	public ListPreference			gpsModePref;
	/**
	 * Must be assigned before loadBtDevices runs, because that method writes the device names and
	 * addresses straight into this preference.
	 */
	public ListPreference			gpsBtDevicePref;

	/**
	 * check pressure sensor available and active
	 * 
	 * @param aContext
	 * @return true if pressure is used for altitude-calculation
	 */
	public static boolean isPressureUse(final Context aContext)
		{
		boolean aVal = false;
		// Only the stored flag is read here, with false when the key was never written; no sensor
		// is queried by this method.
		aVal = PreferenceManager.getDefaultSharedPreferences (aContext).getBoolean ("pressureuse",false);
		return (aVal);
		}

	/**
	 * check if vario-sound should be played
	 * 
	 * @param aContext
	 * @return true if vario-sound should be played
	 */
	public static boolean isVarioAudio(final Context aContext)
		{
		boolean aVal = false;
		// The key is a boolean written by a checkbox elsewhere; it is false until one is stored.
		aVal = PreferenceManager.getDefaultSharedPreferences (aContext).getBoolean ("usevarioaudio",false);
		return (aVal);
		}

	/**
	 * check is wind should be used
	 * 
	 * @param aContext
	 * @return true if wind should be used
	 */
	public static boolean isWindUse(final Context aContext)
		{
		boolean aVal = false;
		// Returns false until the key "use_wind" has been stored as true.
		aVal = PreferenceManager.getDefaultSharedPreferences (aContext).getBoolean ("use_wind", false);
		return (aVal);
		}

	/**
	 * get lift-threshold used in vario-sound
	 * 
	 * @param aContext
	 * @return lift-threshold
	 */
	public static float getVarioLift(final Context aContext)
		{
		// Stored as a float, not a string, so this key must always be written with putFloat;
		// SharedPreferences throws ClassCastException when a key holds another type.
		return (PreferenceManager.getDefaultSharedPreferences (aContext).getFloat ("variolift", 1.0f));
		}

	/**
	 * get sink-threshold used in vario-sound
	 * 
	 * @param aContext
	 * @return sink-threshold
	 */
	public static float getVarioSink(final Context aContext)
		{
		// The sink threshold defaults to a negative value (-2.0), the lift threshold above to a
		// positive one (1.0).
		return (PreferenceManager.getDefaultSharedPreferences (aContext).getFloat ("variosink", -2.0f));
		}

	/**
	 * get the speed for the wind-alarm
	 * 
	 * @param aContext
	 * @return speed
	 */
	public static int getWindAlarmSpeed(final Context aContext)
		{
		// The value comes from a text field and is stored as a string, so it is parsed here; 20 is
		// kept whenever parsing fails.
		int aVal = 20;
		String aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("windalarmspeed", "20");
		// An empty string would make parseInt throw, so it is mapped to the default first; for
		// example "" and "abc" both give 20, and "35" gives 35.
		if (aString.equalsIgnoreCase ("")) aString = "20";
		try
			{
			aVal = Integer.parseInt (aString);
			}
		catch(final NumberFormatException e)
			{
			}
		return (aVal);
		}

	/**
	 * get stored wind-direction
	 * 
	 * @param aContext
	 * @return true wind direction
	 */
	public static float getTrueWindDir(final Context aContext)
		{
		// Written by setTrueWindDir; 0 is returned until a direction has been saved.
		return (PreferenceManager.getDefaultSharedPreferences (aContext).getFloat ("truewinddir", (float) 0));
		}

	/**
	 * get stored wind-speed
	 * 
	 * @param aContext
	 * @return true wind speed
	 */
	public static float getTrueWindSpeed(final Context aContext)
		{
		// Float key with a default of 0; nothing in this class writes it.
		return (PreferenceManager.getDefaultSharedPreferences (aContext).getFloat ("truewindspeed", (float) 0));
		}

	/**
	 * import preferences from an xml-file
	 */
	public static void importPrefs(Context c, String fname)
		{
		// The file name is used as a plain filesystem path; content Uris are not handled here.
		File f = new File (fname);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (c);
		SAXParserFactory spf = SAXParserFactory.newInstance ();
		SAXParser sp;
		try
			{
			// Any exception from creating the parser, opening the file or parsing, such as a
			// missing file or malformed XML, is caught below and only logged.
			sp = spf.newSAXParser ();
			if (sp != null)
				{
				// try-with-resources closes the stream even when parse throws part way through the
				// document.
				try (InputStream ins = new FileInputStream (f))
					{
					// PrefsXmlHandler receives the SAX events and is given the default
					// preferences, so the values it writes land in the same store that exportPrefs
					// reads.
					sp.parse (ins, new PrefsXmlHandler (prefs));
					}
				}
			}
		catch(Exception e)
			{
				Log2.i ("AFTrack-Lite","SAXParser: "+e);
			}
		}

	/**
	 * switch off usage of gpsgate
	 * 
	 * @param aContext
	 *            context
	 */
	public static void disableGpsGate(final Context aContext)
		{
		// Sets "use_gpsgate" to false; like every setter in this class it hands the editor to
		// EditorApplyHelper instead of calling apply or commit itself.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (aContext);
		final SharedPreferences.Editor editor = prefs.edit ();
		editor.putBoolean ("use_gpsgate", false);
		EditorApplyHelper.applyOrCommit (editor);
		}

	/**
	 * store whether gps is available
	 * 
	 * @param aContext
	 *            context
	 * @param aVal
	 *            value to store
	 */
	public static void setGpsAvailable(final Context aContext, final String aVal)
		{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (aContext);
		final SharedPreferences.Editor editor = prefs.edit ();
		// The availability flag is stored as a string, not a boolean, so readers of
		// "gps_isavailable" must use getString.
		editor.putString ("gps_isavailable", aVal);
		EditorApplyHelper.applyOrCommit (editor);
		}

	/**
	 * switch off useNmeaOnlyUse
	 * 
	 * @param aContext
	 *            context
	 */
	public static void disableNmeaOnlyUse(final Context aContext)
		{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (aContext);
		final SharedPreferences.Editor editor = prefs.edit ();
		// Clears the "nmeaonlyuse" flag; the reverse setting is not written anywhere in this
		// class.
		editor.putBoolean ("nmeaonlyuse", false);
		EditorApplyHelper.applyOrCommit (editor);
		}

	/**
	 * switch on NmeaOnBoard
	 * 
	 * @param aContext
	 *            context
	 */
	public static void enableNmeaOnBoard(final Context aContext)
		{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (aContext);
		final SharedPreferences.Editor editor = prefs.edit ();
		// Turns on the flag that isNmeaOnBoard reads; buildPreferenceScreen shows the NMEA-server
		// GPS mode only while this flag is true.
		editor.putBoolean ("nmeaonboard", true);
		EditorApplyHelper.applyOrCommit (editor);
		}

	/**
	 * save manually entered wind-direction
	 * 
	 * @param aActivity
	 * @param aDir
	 */
	public static void setTrueWindDir(Activity aActivity, float aDir)
		{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (aActivity);
		SharedPreferences.Editor editor = prefs.edit ();
		// Written with putFloat so that getTrueWindDir can read it back with getFloat.
		editor.putFloat ("truewinddir", aDir);
		EditorApplyHelper.applyOrCommit (editor);
		}

	/**
	 * check if provider for gps available
	 * 
	 * @return true means provider available
	 */
	public static boolean hasGpsProvider(Context aContext)
		{
		boolean aVal = false;
		LocationManager locationManager;
		// The method returns true only when a location service exists, the provider lookup below
		// throws no exception, and the list of all providers contains "gps".
		locationManager = (LocationManager) aContext.getSystemService (Context.LOCATION_SERVICE);
		if (locationManager == null)
			{
			return (aVal);
			}
		// Choose a provider for acquiring location data
		try
			{
			// Passing false lets disabled providers count too; the chosen name is not used
			// afterwards, so these two calls only serve to catch failures, each of which returns
			// false.
			String strAllowedProvider = locationManager.getBestProvider (GPSService.createCriteria (), false);
			locationManager.getProvider (strAllowedProvider);
			}
		catch(SecurityException e)
			{
			e.getMessage ();
			return (false);
			}
		catch(IllegalArgumentException e)
			{
			e.getMessage ();
			return (false);
			}
		catch(Exception e)
			{
			e.getMessage ();
			return (false);
			}
		// getAllProviders lists providers whether they are enabled or not, and the name is matched
		// ignoring case.
		List <String> strAllowedProviders = locationManager.getAllProviders ();
		boolean strAllowedProvider = false;
		for (String s : strAllowedProviders)
			{
			if (s.equalsIgnoreCase ("gps"))
				{
				strAllowedProvider = true;
				break;
				}
			}
		if (strAllowedProvider)
			{
			aVal = true;
			}
		return (aVal);
		}

	/**
	 * return if activity compass should be used
	 * 
	 * @param aContext
	 *            context of activity
	 * @return true if compass should be used
	 */
	public static boolean isCompassUse(final Context aContext)
		{
		return (PreferenceManager.getDefaultSharedPreferences (aContext).getBoolean ("compassuse", false));
		}

	/**
	 * get setting of altitude-correction
	 * 
	 * @return correction value for the altitude
	 */
	public static float getAltCorrection(final Context aContext)
		{
		// Text-field value stored as a string; "" becomes "0.0" before parsing and an unparsable
		// value leaves 0.0, so a correction of 0 is applied in both cases.
		float aVal = 0.0f;
		String aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("altcorrection", "0.0");
		if (aString.equalsIgnoreCase ("")) aString = "0.0";
		try
			{
			aVal = Float.parseFloat (aString);
			}
		catch(final NumberFormatException e)
			{
			}
		return (aVal);
		}

	/**
	 * get setting of altitude-format
	 * 
	 * @return 0 for meters, 1 for feet
	 */
	public static int getAltMeasure(final Context aContext)
		{
		// Codes: "m" gives 0 and "ft" gives 1, matched ignoring case; any other stored text gives
		// 0. The code also serves as the value index of the altitude list in
		// buildPreferenceScreen.
		String aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("altmeasure", "m");
		if (aString.equalsIgnoreCase ("m")) return (0);
		else if (aString.equalsIgnoreCase ("ft")) return (1); // feet
		else return (0);
		}

	/**
	 * The text is parsed as a float and widened to double on return, so the result carries only
	 * float precision; the default 1013.25 comes back unchanged.
	 */
	public static double getAltPressureCorrection(final Context aContext)
		{
		float aVal = 0.0f;
		String aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("altpressurecorrection", "1013.25");
		if (aString.equalsIgnoreCase ("")) aString = "1013.25";
		try
			{
			aVal = Float.parseFloat (aString);
			}
		catch(final NumberFormatException e)
			{
			}
		return (aVal);
		}

	/**
	 * get the radius of the anchor-area
	 * 
	 * @param aContext
	 * @return radius
	 */
	public static int getAnchorArea(final Context aContext)
		{
		// Radius stored as text; "" or non-numeric input gives 50. The screen limits input to four
		// digits with no sign, so values typed there lie between 0 and 9999.
		int aVal = 50;
		String aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("anchorarea", "50");
		if (aString.equalsIgnoreCase ("")) aString = "50";
		try
			{
			aVal = Integer.parseInt (aString);
			}
		catch(final NumberFormatException e)
			{
			}
		return (aVal);
		}

	/**
	 * get setting of area-view
	 * 
	 * @param aContext
	 * @return area-view
	 */
	public static int getAreaFormat(final Context aContext)
		{
		// Codes: nm gives 0, mi gives 1, km gives 2 and m gives 3; unknown text falls back to 2
		// (km). The code doubles as the list index in buildPreferenceScreen.
		String aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("areaformat", "km");
		if (aString.equalsIgnoreCase ("nm")) return (0); // nautical miles
		else if (aString.equalsIgnoreCase ("mi")) return (1); // miles
		else if (aString.equalsIgnoreCase ("km")) return (2); // kilometers
		else if (aString.equalsIgnoreCase ("m")) return (3); // meters
		else
			return (2);
		}

	/**
	 * get setting of depth-format
	 * 
	 * @return 0 for meters, 1 for feet, 2 for fathoms
	 */
	public static int getDepthMeasure(final Context aContext)
		{
		// Codes: m gives 0, ft gives 1 and ftm gives 2; anything else gives 0.
		String aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("depthmeasure", "m");
		if (aString.equalsIgnoreCase ("m")) return (0);
		if (aString.equalsIgnoreCase ("ft")) return (1); // feet
		else if (aString.equalsIgnoreCase ("ftm")) return (2); // fathom
		else
			return (0);
		}

	/**
	 * get setting of distance-format
	 * 
	 * @param aContext
	 * @return distance-format
	 */
	public static int getDistFormat(final Context aContext)
		{
		// A null context skips the lookup and returns 2 (km); an unknown stored value also ends at
		// the final return 2.
		if (aContext != null)
			{
			String aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("distformat", "km");
			if (aString.equalsIgnoreCase ("nm")) return (0); // nautical miles
			else if (aString.equalsIgnoreCase ("mi")) return (1); // miles
			else if (aString.equalsIgnoreCase ("km")) return (2); // kilometers
			}
		return (2);
		}

	/**
	 * get address of bluetooth-device for gps-connection
	 * 
	 * @param aContext
	 * @return stored device address, empty if none
	 */
	public static String getGpsBtDevice(Context aContext)
		{
		// Returns the stored device address; loadBtDevices compares it with the addresses of
		// paired devices to preselect one.
		String aString = "";
		aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("gpsbtdevice", "");
		return aString;
		}

	/**
	 * get GPS-check speed
	 * 
	 * @param aContext
	 * @return GPS-check speed
	 */
	public static double getGpsCheckSpeed(final Context aContext)
		{
		// Parsed as a double; an empty or unparsable value gives 0.
		double aVal = 0;
		String aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("gps_check_speed", "0");
		if (aString.equalsIgnoreCase ("")) aString = "0";
		try
			{
			aVal = Double.parseDouble (aString);
			}
		catch(final NumberFormatException e)
			{
			}
		return (aVal);
		}

	/**
	 * get over what kind of connection gps should be used
	 * 
	 * @param aContext
	 * @return value from preference
	 */
	public static int getGpsMode(final Context aContext)
		{
		// The default code depends on the device: "1" when a GPS provider exists and "0"
		// otherwise, and it is used only while "gpsmode" is unset. For example, with no provider
		// and no stored key the result is 0, while a stored "3" returns 3 regardless.
		String aString = "1";
		if (hasGpsProvider (aContext)) aString = "1"; // default is gps
		else
			aString = "0";
		// Stored codes "0" to "7" are returned unchanged; any other text returns 1, even on a
		// device without a GPS provider.
		aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("gpsmode", aString);
		if (aString.equalsIgnoreCase ("0")) return (0); // off
		else if (aString.equalsIgnoreCase ("1")) return (1); // gps
		else if (aString.equalsIgnoreCase ("2")) return (2); // via nmeaserver
		else if (aString.equalsIgnoreCase ("3")) return (3); // via bluetooth
		else if (aString.equalsIgnoreCase ("4")) return (4); // via usb
		else if (aString.equalsIgnoreCase ("5")) return (5);
		else if (aString.equalsIgnoreCase ("6")) return (6);
		else if (aString.equalsIgnoreCase ("7")) return (7);
		else //always return a value
			return (1); // return default
		}

	/**
	 * get the format in which loc should be shown
	 * 
	 * @param aContext
	 * @return value from preference
	 */
	public static int getLocFormat(final Context aContext)
		{
		// Codes run from 0 for "dd" to 5 for "ukos"; unknown text gives 0. buildPreferenceScreen
		// uses the code as the list's value index.
		String aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("locformat", "dd");
		if (aString.equalsIgnoreCase ("dd")) return (0); //decimal degree
		else if (aString.equalsIgnoreCase ("dm")) return (1); // degree minutes
		else if (aString.equalsIgnoreCase ("dms")) return (2); // degree minutes seconds
		else if (aString.equalsIgnoreCase ("utm")) return (3); // UTM
		else if (aString.equalsIgnoreCase ("mgrs")) return (4); // MGRS
		else if (aString.equalsIgnoreCase ("ukos")) return (5); // UK OS grid
		else
			return (0);
		}

	/**
	 * get modus in which should be logged
	 * 
	 * @param aContext
	 * @return numeric value of logmode
	 */
	public static int getLogMode(final Context aContext)
		{
		// The codes do not follow the order of the string checks: "smartbike" maps to 8, while
		// "smarthike" maps to 3. Unknown text and the default "seconds" both give 4.
		String aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("logmode", "seconds");
		if (aString.equalsIgnoreCase ("none")) return (0); // no logging
		else if (aString.equalsIgnoreCase ("smartcar")) return (1); // smart log for car-driving
		else if (aString.equalsIgnoreCase ("smartboot")) return (2); // smart log for boating
		else if (aString.equalsIgnoreCase ("smartbike")) return (8); // smart log for biking
		else if (aString.equalsIgnoreCase ("smarthike")) return (3); // smart log for hiking
		else if (aString.equalsIgnoreCase ("seconds")) return (4); // logging every n seconds
		else if (aString.equalsIgnoreCase ("sms")) return (5); // sms
		else if (aString.equalsIgnoreCase ("multi")) return (6); // multi-user
		else
			return (4);
		}

	/**
	 * get setting of log-seconds
	 * 
	 * @param aContext
	 * @return logging-second
	 */
	public static int getLogSecond(final Context aContext)
		{
		// Interval stored as text; "" or non-numeric input leaves 10.
		int aVal = 10;
		String aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("logsecond", "10");
		if (aString.equalsIgnoreCase ("")) aString = "10";
		try
			{
			aVal = Integer.parseInt (aString);
			}
		catch(final NumberFormatException e)
			{
			}
		return (aVal);
		}

	/**
	 * read the minimal distance from which on a line should exist
	 * 
	 */
	public static void loadMinDist(final Context aContext)
		{
		PreferenceManager.getDefaultSharedPreferences (aContext).getFloat ("mindist", 3f);
		}

	/**
	 * get the speed from which on movement should be calculated
	 * 
	 * @param aContext
	 * @return minimal speed
	 */
	public static float getMinSpeed(final Context aContext)
		{
		// Speed threshold parsed as a float; "" or bad input gives 0.3, the same default the
		// filter field shows.
		float aVal = 0.3f;
		String aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("minspeed", "0.3");
		if (aString.equalsIgnoreCase ("")) aString = "0.3";
		try
			{
			aVal = Float.parseFloat (aString);
			}
		catch(final NumberFormatException e)
			{
			}
		return (aVal);
		}

	/**
	 * return if nmea-data should also be logged
	 * 
	 * @param aContext
	 * @return true if nmea-data should be log
	 */
	public static boolean isNmeaLog(final Context aContext)
		{
		// Boolean key with a default of false; the NMEA checkbox on this screen writes it.
		return (PreferenceManager.getDefaultSharedPreferences (aContext).getBoolean ("nmealog", false));
		}

	/**
	 * return if reference gps-nmea-sentences should be received
	 * 
	 * @param aContext
	 * @return true if nmea on board is enabled
	 */
	public static boolean isNmeaOnBoard(final Context aContext)
		{
		// buildPreferenceScreen reads this flag to decide whether the NMEA-server entry stays in
		// the GPS-mode list.
		return (PreferenceManager.getDefaultSharedPreferences (aContext).getBoolean ("nmeaonboard", false));
		}

	/**
	 * get the smart-log angle, limited to 5..45
	 * 
	 * @param aContext
	 * @return the filtered value
	 */
	public static float getSmartAngle(final Context aContext)
		{
		// Parsed first, then clamped. For example, "2" becomes 5, "60" becomes 45, and "" or "x"
		// keep the default 10, which already lies inside the range.
		float aVal = 10.0f; // default
		String aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("smartangle", "10.0");
		if (aString.equalsIgnoreCase ("")) aString = "10.0";
		try
			{
			aVal = Float.parseFloat (aString);
			}
		catch(final NumberFormatException e)
			{
			}
		if (aVal < 5) aVal = 5;
		if (aVal > 45) aVal = 45;
		return (aVal);
		}

	/**
	 * get modus in which should be log-sms
	 * 
	 * @param aContext
	 * @return numeric value of logmode
	 */
	public static int getSmsLogMode(final Context aContext)
		{
		// Codes: none gives 0, sms gives 1 and multi gives 2; unknown text gives 0. The code also
		// serves as the value index of the SMS log list.
		String aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("smslogmode", "none");
		if (aString.equalsIgnoreCase ("none")) return (0); // no logging
		else if (aString.equalsIgnoreCase ("sms")) return (1); // sms
		else if (aString.equalsIgnoreCase ("multi")) return (2); // multi-user
		else
			return (0);
		}

	/**
	 * get the format in which speed should be shown
	 * 
	 * @param aContext
	 * @return value from preference
	 */
	public static int getSpeedFormat(final Context aContext)
		{
		// Codes: kn gives 0, mph 1, km/h 2, m/s 3, minkm 4 and minmi 5; the local default 2 covers
		// any other text.
		int aVal = 2; // km/h is default
		String aString = PreferenceManager.getDefaultSharedPreferences (aContext).getString ("speedformat", "km/h");
		if (aString.equalsIgnoreCase ("kn")) return (0); // knots
		if (aString.equalsIgnoreCase ("mph")) return (1);
		else if (aString.equalsIgnoreCase ("km/h")) return (2); // km/h
		else if (aString.equalsIgnoreCase ("m/s")) return (3); // m/s
		else if (aString.equalsIgnoreCase ("minkm")) return (4); // minkm
		else if (aString.equalsIgnoreCase ("minmi")) return (5); // minmi
		else
			// always returns something
			return (aVal);
		}

	/**
	 * get the format in which time should be shown
	 * 
	 * @param aContext
	 * @return value from preference
	 */
	public static int getTimeFormat(final Context aContext)
		{
		// The stored boolean becomes a code: true gives 1 and false gives 0.
		return (PreferenceManager.getDefaultSharedPreferences (aContext).getBoolean ("timeformat", false) ? 1
				: 0);
		}

	/**
	 * Builds the whole settings screen in code and, as a side effect, assigns gpsModePref and
	 * gpsBtDevicePref. Categories follow in a fixed order: connection, plugins (only when plugins
	 * exist), log and time, AIS server, altitude, depth, location formats, filter, NMEA and alarm.
	 * Returns null when resources cannot be read.
	 */
	@SuppressWarnings("deprecation")
	public final PreferenceScreen buildPreferenceScreen()
		{
		HashMap <String, String> aMap;
		// The screen is tied to this activity's PreferenceManager, so the preferences added to it
		// persist to the default SharedPreferences under their keys.
		PreferenceScreen aScreen = getPreferenceManager ().createPreferenceScreen (this);
		Resources aRes;
		try
			{
			// On failure the method returns null; onCreate and onResume pass the result straight
			// to setPreferenceScreen, and their listener registration is wrapped in try for that
			// case.
			aRes = getResources ();
			}
		catch(Exception e)
			{
			e.printStackTrace ();
			return null;
			}
		PreferenceCategory category = new PreferenceCategory (GPSPrefs.this);
		Preference preference;
		// ************** connection --> general ***********************//
		category.setTitle (R.string.gps_title);
		aScreen.addPreference (category);
		Boolean bVal;
		gpsModePref = new ListPreference (GPSPrefs.this);
		// The key and label lists run in parallel, so every removal must drop the same index from
		// both. Removals go from index 4 down to 1 so that an earlier removal never shifts a
		// position still due for removal; removing 1 first, for example, would move entry 2 to
		// index 1 and make the later remove(2) drop the wrong one.
		List <String> val_list = new ArrayList <String> (
				Arrays.asList (aRes.getStringArray (R.array.preferences_gpsmode_keys)));
		List <String> name_list = new ArrayList <String> (
				Arrays.asList (aRes.getStringArray (R.array.preferences_gpsmode_values)));
		// remove items which don't make sense
		// USB device
		if (getPackageManager ().hasSystemFeature (PackageManager.FEATURE_USB_HOST))
			{
			// feature is available
			UsbManager usbManager = (UsbManager) getSystemService (Context.USB_SERVICE);
			// Index 4 is removed only when the USB host feature is reported but no UsbManager is
			// returned; without the feature the entry stays.
			if (usbManager == null)
				{
				val_list.remove (4);
				name_list.remove (4);
				}
			}
		// A null default adapter means the device has no Bluetooth; the same adapter reference is
		// used again for the device list and the summary below.
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter ();
		if (btAdapter == null)
			{
			val_list.remove (3);
			name_list.remove (3);
			}
		// Nmea via Server
		if (!isNmeaOnBoard (this))
			{
			val_list.remove (2);
			name_list.remove (2);
			}
		if (!hasGpsProvider (this))
			{
			val_list.remove (1);
			name_list.remove (1);
			}
		// The remaining entries are copied into arrays because ListPreference takes entries and
		// entry values as arrays of equal length.
		String values[] = new String[name_list.size ()];
		String keys[] = new String[name_list.size ()];
		for (int n = 0; n < name_list.size (); n++)
			{
			values[n] = name_list.get (n);
			keys[n] = val_list.get (n);

			}
		gpsModePref.setEntries (values);
		gpsModePref.setEntryValues (keys);

		gpsModePref.setDialogTitle (R.string.gps_mode_title);
		gpsModePref.setKey ("gpsmode");
		// The default matches the one getGpsMode uses, so the dialog preselects the same code that
		// the rest of the app reads.
		gpsModePref
				.setValue (PreferenceManager.getDefaultSharedPreferences (this)
						.getString ("gpsmode", hasGpsProvider (this) ? "1" : "0"));
		gpsModePref.setTitle (R.string.gps_mode);
		// The label is looked up in the full, untrimmed values array by the stored code, not by
		// position in the trimmed dialog list; a stored "3" therefore shows entry 3 of the
		// resource array even if entries 1 and 2 were removed above.
		gpsModePref.setSummary (getString (R.string.gps_mode_summary) + ": "
				+ aRes.getStringArray (R.array.preferences_gpsmode_values)[getGpsMode (this)]);
		category.addPreference (gpsModePref);

		preference = new CheckBoxPreference (this);
		preference.setKey ("gpsmixedmode");
		preference.setTitle (R.string.gps_mixedmode);
		preference.setSummary (R.string.gps_mixedmode_summary);
		bVal = false;
		preference.setDefaultValue (bVal);
		category.addPreference (preference);

		// Select the GPS BT-device
		gpsBtDevicePref = new ListPreference (GPSPrefs.this);
		gpsBtDevicePref.setDialogTitle (R.string.gps_bt);
		gpsBtDevicePref.setKey ("gpsbtdevice");
		// loadBtDevices fills the entries and returns the stored device's position. With no paired
		// devices both arrays are empty, so the length check below fails and no value is set.
		int preferredIndex = loadBtDevices (btAdapter);
		if (gpsBtDevicePref.getEntries ().length > preferredIndex)
			{ // sets the index if old device might be available
			gpsBtDevicePref.setValueIndex (preferredIndex);
			}
		gpsBtDevicePref.setTitle (R.string.gps_bt);
		// Shows the literal text "null" when there is no adapter; otherwise the label of the
		// selected entry is shown.
		gpsBtDevicePref.setSummary (getString (R.string.gps_bt_summary) + ": "
				+ ((btAdapter == null) ? "null" : gpsBtDevicePref.getEntry ()));
		category.addPreference (gpsBtDevicePref);

		preference = new CheckBoxPreference (this);
		preference.setKey ("bt_close");
		preference.setTitle (R.string.gps_bt_close);
		preference.setSummary (R.string.gps_bt_close_summary);
		bVal = false;
		preference.setDefaultValue (bVal);
		category.addPreference (preference);

		preference = new Preference (GPSPrefs.this);
		preference.setTitle (R.string.gps_gpsd);
		preference.setSummary (R.string.gps_gpsd_summary);
		// This entry stores no value; the click is handled by PreferenceClickHandler under code
		// NONE.
		preference.setOnPreferenceClickListener (new PreferenceClickHandler (this, NONE));
		category.addPreference (preference);

		preference = new CheckBoxPreference (this);
		preference.setKey ("usemockprovider");
		preference.setTitle (R.string.gps_share);
		preference.setSummary (R.string.gps_share_summary);
		bVal = false;
		preference.setDefaultValue (bVal);
		/*
		 * enable only if mock locations are allowed for this app
		 */
		boolean aVal = false;
		// Below API 23 the global secure setting decides, and any value other than "0" counts as
		// allowed. From API 23 on, AppOpsManager is asked whether this uid and package may use
		// mock locations. Any exception, including a missing setting that leaves aString null,
		// keeps aVal false and so disables the checkbox.
		try
			{
			if (Build.VERSION.SDK_INT < 23)
				{
				String aString = Settings.Secure.getString (this.getContentResolver (),
						Settings.Secure.ALLOW_MOCK_LOCATION);
				aVal = !aString.equals ("0");
				}
			else
				{
				AppOpsManager opsManager = (AppOpsManager) this
						.getSystemService (Activity.APP_OPS_SERVICE);
				int mode;
				mode = opsManager.checkOp (AppOpsManager.OPSTR_MOCK_LOCATION,
						android.os.Process.myUid (), getPackageName ());
				if (mode == AppOpsManager.MODE_ALLOWED)
					{
					aVal = true;
					}
				}
			}
		catch(Exception e)
			{
			// do nothing here
			}
		if (aVal) preference.setEnabled (true);
		else
			preference.setEnabled (false);
		category.addPreference (preference);

		preference = new CheckBoxPreference (this);
		preference.setKey ("useasgpsd");
		preference.setTitle (R.string.gps_useasgpsd);
		preference.setSummary (R.string.gps_useasgpsd_summary);
		preference.setDefaultValue (false);
		category.addPreference (preference);

		// The plugin category appears only when AFTrack.pluginList holds at least one map; each
		// map's "label" becomes an entry's title.
		if (AFTrack.pluginList != null && AFTrack.pluginList.size () > 0)
			{
			category = new PreferenceCategory (GPSPrefs.this);
			category.setTitle (R.string.gps_plugin_title);
			aScreen.addPreference (category);
			preference = new Preference (GPSPrefs.this);
			aMap = AFTrack.pluginList.get (0);
			preference.setTitle (aMap.get ("label"));
			// The first plugin gets PreferenceClickHandler code NONE + 1 rather than a launcher
			// listener, which is why the loop below starts at index 1.
			preference.setOnPreferenceClickListener (
					new PreferenceClickHandler (this, NONE + 1));
			category.addPreference (preference);
			for (int n = 1; n < AFTrack.pluginList.size (); n++)
				{
				aMap = AFTrack.pluginList.get (n);
				preference = new Preference (GPSPrefs.this);
				preference.setTitle (aMap.get ("label"));
				preference.setOnPreferenceClickListener (
						new ActivityLauncherListener (this, this, aMap));
				category.addPreference (preference);
				}
			}
		// ************** Log and Time ***********************//
		category = new PreferenceCategory (GPSPrefs.this);
		category.setTitle (R.string.gps_log_title);
		aScreen.addPreference (category);
		// Log-Mode
		ListPreference logPref = new ListPreference (GPSPrefs.this);
		logPref.setEntries (R.array.entries_list_logmode);
		logPref.setEntryValues (R.array.entryvalues_list_logmode);
		logPref.setDialogTitle (R.string.gps_log_mode);
		logPref.setKey ("logmode");
		// setValueIndex needs the returned code to be a valid position in
		// entryvalues_list_logmode, because the getter's codes are used directly as list
		// positions.
		logPref.setValueIndex (getLogMode (this));
		logPref.setTitle (R.string.gps_log_mode);
		logPref.setSummary (R.string.gps_log_mode_summary);
		category.addPreference (logPref);

		ListPreference smsLogPref = new ListPreference (GPSPrefs.this);
		smsLogPref.setEntries (R.array.entries_list_smslogmode);
		smsLogPref.setEntryValues (R.array.entryvalues_list_smslogmode);
		smsLogPref.setDialogTitle (R.string.gps_sms_log_mode);
		smsLogPref.setKey ("smslogmode");
		smsLogPref.setValueIndex (getSmsLogMode (this));
		smsLogPref.setTitle (R.string.gps_sms_log_mode);
		smsLogPref.setSummary (R.string.gps_sms_log_mode_summary);
		category.addPreference (smsLogPref);

		EditTextPreference editTextPref = new EditTextPreference (this);
		editTextPref.setDialogTitle (R.string.gps_log_second);
		editTextPref.setKey ("logsecond");
		editTextPref.setTitle (R.string.gps_log_second);
		editTextPref.setSummary (R.string.gps_log_second_summary);
		// The field is shown as the parsed number, so an empty or invalid stored value appears as
		// 10.
		editTextPref.setText ("" + getLogSecond (this));
		EditText eText = (EditText) editTextPref.getEditText ();
		// getInstance(false, false) accepts digits only, with no sign and no decimal point;
		// IntRangeFilter then filters each edit further.
		eText.setKeyListener (DigitsKeyListener.getInstance (false, false));
		eText.setFilters (new InputFilter[] { new IntRangeFilter () });
		category.addPreference (editTextPref);

		preference = new Preference (GPSPrefs.this);
		preference.setTitle (R.string.gps_time_prefs);
		preference.setSummary (R.string.gps_time_prefs_summary);
		// Opens the time settings through PreferenceClickHandler code NONE + 2; the entry has no
		// key of its own.
		preference.setOnPreferenceClickListener (new PreferenceClickHandler (this, NONE + 2));
		category.addPreference (preference);

		preference = new CheckBoxPreference (this);
		preference.setKey ("runtrackonstart");
		preference.setTitle (R.string.log_at_start);
		preference.setSummary (R.string.log_at_start_summary);
		bVal = false;
		preference.setDefaultValue (bVal);
		category.addPreference (preference);

		preference = new CheckBoxPreference (this);
		preference.setKey ("savetrackonstop");
		preference.setTitle (R.string.save_log);
		preference.setSummary (R.string.save_log_summary);
		bVal = false;
		preference.setDefaultValue (bVal);
		category.addPreference (preference);

		// ************** AIS-Server ***********************//
		category = new PreferenceCategory (GPSPrefs.this);
		category.setTitle (R.string.aisserver_prefs);
		aScreen.addPreference (category);

		preference = new CheckBoxPreference (this);
		findPreference ("http_aisserver");
		preference.setKey ("use_aisserver");
		preference.setTitle (R.string.gps_use_aisserver);
		preference.setSummary (R.string.gps_use_aisserver_summary);
		bVal = false;
		preference.setDefaultValue (bVal);
		category.addPreference (preference);

		preference = new Preference (GPSPrefs.this);
		preference.setTitle (R.string.gps_aisserver);
		preference.setSummary (R.string.gps_aisserver_summary);
		// The AIS server details are reached through PreferenceClickHandler code NONE + 3 rather
		// than through fields on this screen.
		preference.setOnPreferenceClickListener (new PreferenceClickHandler (this, NONE + 3));
		category.addPreference (preference);
		// **************altitude ***********************//
		category = new PreferenceCategory (GPSPrefs.this);
		category.setTitle (R.string.gps_alt_title);
		aScreen.addPreference (category);

		ListPreference altPref = new ListPreference (GPSPrefs.this);
		altPref.setEntries (R.array.entries_list_altmeasure);
		altPref.setEntryValues (R.array.entryvalues_list_altmeasure);
		altPref.setDialogTitle (R.string.gps_alt_view);
		altPref.setKey ("altmeasure");
		altPref.setTitle (R.string.gps_alt_view);
		altPref.setSummary (R.string.gps_alt_view_summary);
		// Preselects the list entry at the position given by getAltMeasure, so 0 marks the first
		// entry and 1 the second.
		altPref.setValueIndex (getAltMeasure (this));
		category.addPreference (altPref);

		preference = new CheckBoxPreference (this);
		preference.setKey ("altcorrect");
		preference.setTitle (R.string.gps_alt_correct);
		preference.setSummary (R.string.gps_alt_correct_summary);
		bVal = true;
		preference.setDefaultValue (bVal);
		category.addPreference (preference);

		editTextPref = new EditTextPreference (this);
		editTextPref.setDialogTitle (R.string.gps_alt_correct_value);
		editTextPref.setKey ("altcorrection");
		editTextPref.setTitle (R.string.gps_alt_correct_value);
		editTextPref.setSummary (R.string.gps_alt_correct_value_summary);
		// Shows the raw stored text rather than the parsed float, so an invalid stored value
		// appears here as typed.
		editTextPref
				.setText (PreferenceManager.getDefaultSharedPreferences (this).getString (
						"altcorrection", "0"));
		eText = (EditText) editTextPref.getEditText ();
		// getInstance(false, true) allows a decimal point but no sign, so a negative correction
		// cannot be typed in this field.
		eText.setKeyListener (DigitsKeyListener.getInstance (false, true));
		category.addPreference (editTextPref);

		// The pressure entries are added only while the static flag AFTrack.isAlarmMuted is true;
		// otherwise the altitude category ends with the vario entry below.
		if (AFTrack.isAlarmMuted)
			{
			preference = new CheckBoxPreference (this);
			preference.setKey ("pressureuse");
			preference.setTitle (R.string.gps_pressure);
			preference.setSummary (R.string.gps_pressure_summary);
			category.addPreference (preference);

			preference = new Preference (GPSPrefs.this);
			preference.setTitle (R.string.gps_pressure_start);
			preference.setSummary (R.string.gps_pressure_start_summary);
			// Click code NONE + 4 is handled by PreferenceClickHandler; the entry stores no value
			// itself.
			preference.setOnPreferenceClickListener (new PreferenceClickHandler (this, NONE + 4));
			category.addPreference (preference);

			preference = new CheckBoxPreference (this);
			preference.setKey ("onlinepressureref");
			preference.setTitle (R.string.gps_pressure_station);
			preference.setSummary (R.string.gps_pressure_station_summary);
			bVal = false;
			preference.setDefaultValue (bVal);
			category.addPreference (preference);
			}
		preference = new Preference (GPSPrefs.this);
		preference.setTitle (R.string.gps_varioaudio);
		preference.setSummary (R.string.gps_varioaudio_summary);
		// Added whether or not the pressure block above was shown, and handled under click code
		// NONE + 5.
		preference.setOnPreferenceClickListener (new PreferenceClickHandler (this, NONE + 5));
		category.addPreference (preference);

		// **************depth ***********************//
		category = new PreferenceCategory (GPSPrefs.this);
		category.setTitle (R.string.gps_depth_title);
		aScreen.addPreference (category);
		ListPreference depPref = new ListPreference (GPSPrefs.this);
		depPref.setEntries (R.array.entries_list_depthmeasure);
		depPref.setEntryValues (R.array.entryvalues_list_depthmeasure);
		depPref.setDialogTitle (R.string.gps_depth_view);
		depPref.setKey ("depthmeasure");
		depPref.setTitle (R.string.gps_depth_view);
		depPref.setSummary (R.string.gps_depth_view_summary);
		// getDepthMeasure returns 0 to 2, used here as the list position.
		depPref.setValueIndex (getDepthMeasure (this));
		category.addPreference (depPref);

		preference = new CheckBoxPreference (this);
		preference.setKey ("depthcorrect");
		preference.setTitle (R.string.gps_depth_correct);
		preference.setSummary (R.string.gps_depth_correct_summary);
		bVal = true;
		preference.setDefaultValue (bVal);
		category.addPreference (preference);

		editTextPref = new EditTextPreference (this);
		editTextPref.setDialogTitle (R.string.gps_depth_correct_value);
		// The key string must match exactly wherever the depth correction is read; setText below
		// reads the same key.
		editTextPref.setKey ("depthcorrecttion");
		editTextPref.setTitle (R.string.gps_depth_correct_value);
		editTextPref.setSummary (R.string.gps_depth_correct_value_summary);
		editTextPref
				.setText (PreferenceManager.getDefaultSharedPreferences (this).getString (
						"depthcorrecttion", "0"));
		eText = (EditText) editTextPref.getEditText ();
		eText.setKeyListener (DigitsKeyListener.getInstance (false, true));
		category.addPreference (editTextPref);
		// **************loc ***********************//
		category = new PreferenceCategory (GPSPrefs.this);
		category.setTitle (R.string.gps_loc_title);
		aScreen.addPreference (category);

		ListPreference locPref = new ListPreference (GPSPrefs.this);
		locPref.setEntryValues (R.array.entryvalues_list_locformat);
		locPref.setEntries (R.array.entries_list_locformat);
		locPref.setDialogTitle (R.string.gps_loc_view);
		locPref.setKey ("locformat");
		locPref.setTitle (R.string.gps_loc_view);
		locPref.setSummary (R.string.gps_loc_view_summary);
		// Each format list below is preselected by position, using the code from the matching
		// static getter.
		locPref.setValueIndex (getLocFormat (this));
		category.addPreference (locPref);

		locPref = new ListPreference (GPSPrefs.this);
		locPref.setEntries (R.array.entries_list_speedformat);
		locPref.setEntryValues (R.array.entryvalues_list_speedformat);
		locPref.setDialogTitle (R.string.gps_loc_speed_view);
		locPref.setKey ("speedformat");
		locPref.setTitle (R.string.gps_loc_speed_view);
		locPref.setSummary (R.string.gps_loc_speed_view_summary);
		locPref.setValueIndex (getSpeedFormat (this));
		category.addPreference (locPref);

		locPref = new ListPreference (GPSPrefs.this);
		locPref.setEntries (R.array.entries_list_distformat);
		locPref.setEntryValues (R.array.entryvalues_list_distformat);
		locPref.setDialogTitle (R.string.gps_loc_dist_view);
		locPref.setKey ("distformat");
		locPref.setTitle (R.string.gps_loc_dist_view);
		locPref.setSummary (R.string.gps_loc_dist_view_summary);
		locPref.setValueIndex (getDistFormat (this));
		category.addPreference (locPref);

		locPref = new ListPreference (GPSPrefs.this);
		locPref.setEntries (R.array.entries_list_areaformat);
		locPref.setEntryValues (R.array.entryvalues_list_areaformat);
		locPref.setDialogTitle (R.string.gps_loc_area_view);
		locPref.setKey ("areaformat");
		locPref.setTitle (R.string.gps_loc_area_view);
		locPref.setSummary (R.string.gps_loc_area_view_summary);
		locPref.setValueIndex (getAreaFormat (this));
		category.addPreference (locPref);

		// **************filter ***********************//
		category = new PreferenceCategory (GPSPrefs.this);
		category.setTitle (R.string.gps_filter_title);
		aScreen.addPreference (category);

		editTextPref = new EditTextPreference (this);
		editTextPref.setDialogTitle (R.string.gps_filter_angle);
		editTextPref.setKey ("smartangle");
		editTextPref.setTitle (R.string.gps_filter_angle);
		editTextPref.setSummary (R.string.gps_filter_angle_summary);
		// Shows the clamped value, so a stored value outside 5 to 45 appears here as 5 or 45.
		editTextPref.setText (Float.toString (getSmartAngle (this)));
		eText = (EditText) editTextPref.getEditText ();
		// The decimal point is allowed because the angle is parsed with Float.parseFloat.
		eText.setKeyListener (DigitsKeyListener.getInstance (false, true));
		category.addPreference (editTextPref);

		preference = new CheckBoxPreference (this);
		preference.setKey ("filteruse");
		preference.setTitle (R.string.gps_filter_use);
		bVal = true;
		preference.setDefaultValue (bVal);
		preference.setSummary (R.string.gps_filter_use_summary);
		category.addPreference (preference);

		editTextPref = new EditTextPreference (this);
		editTextPref.setDialogTitle (R.string.gps_filter_pause);
		editTextPref.setKey ("minspeed");
		editTextPref.setTitle (R.string.gps_filter_pause);
		editTextPref.setSummary (R.string.gps_filter_pause_summary);
		// Like altcorrection, the raw stored string is shown, with the same default as
		// getMinSpeed.
		editTextPref
				.setText (PreferenceManager.getDefaultSharedPreferences (this).getString (
						"minspeed", "0.3"));
		eText = (EditText) editTextPref.getEditText ();
		eText.setKeyListener (DigitsKeyListener.getInstance (false, true));
		category.addPreference (editTextPref);

		preference = new CheckBoxPreference (this);
		preference.setKey ("compassuse");
		preference.setTitle (R.string.gps_compass_use);
		preference.setSummary (R.string.gps_compass_use_summary);
		category.addPreference (preference);

		preference = new CheckBoxPreference (this);
		preference.setKey ("usegpsdirection");
		preference.setTitle (R.string.gps_bearing_use);
		preference.setSummary (R.string.gps_bearing_use_summary);
		bVal = true;
		preference.setDefaultValue (bVal);
		category.addPreference (preference);

		preference = new CheckBoxPreference (this);
		preference.setKey ("usegpshistory");
		preference.setTitle (R.string.gps_history_use);
		preference.setSummary (R.string.gps_history_use_summary);
		bVal = false;
		preference.setDefaultValue (bVal);
		category.addPreference (preference);
		// *************** NMEA ***********************//
		category = new PreferenceCategory (GPSPrefs.this);
		category.setTitle (R.string.gps_nmea);
		aScreen.addPreference (category);

		preference = new CheckBoxPreference (this);
		preference.setKey ("nmealog");
		preference.setTitle (R.string.gps_nmealog_use);
		preference.setSummary (R.string.gps_nmealog_use_summary);
		category.addPreference (preference);

		editTextPref = new EditTextPreference (this);
		editTextPref.setDialogTitle (R.string.gps_nmealog_filter);
		editTextPref.setKey ("nmealogfilter");
		editTextPref.setTitle (R.string.gps_nmealog_filter);
		editTextPref.setSummary (R.string.gps_nmealog_filter_summary);
		// Free text without a key listener or filter; an empty string is shown when nothing is
		// stored.
		editTextPref.setText (PreferenceManager.getDefaultSharedPreferences (this).getString (
				"nmealogfilter", ""));
		category.addPreference (editTextPref);

		// *************** Alarm ***********************//
		category = new PreferenceCategory (GPSPrefs.this);
		category.setTitle (R.string.gps_alarm_title);
		aScreen.addPreference (category);

		editTextPref = new EditTextPreference (this);
		editTextPref.setDialogTitle (R.string.gps_alarm_dist);
		editTextPref.setKey ("anchorarea");
		editTextPref.setTitle (R.string.gps_alarm_dist);
		editTextPref.setSummary (R.string.gps_alarm_dist_summary);
		// Digits only, no sign, and at most four characters, so values typed here stay within 0 to
		// 9999.
		editTextPref.setText ("" + getAnchorArea (this));
		eText = (EditText) editTextPref.getEditText ();
		eText.setKeyListener (DigitsKeyListener.getInstance (false, false));
		eText.setFilters (
				new InputFilter[] { new InputFilter.LengthFilter (4) });
		category.addPreference (editTextPref);
		// The caller installs the screen with setPreferenceScreen; nothing in it is attached until
		// then.
		return (aScreen);
		}

	/**
	 * fill the bluetooth-device list with the paired devices
	 * 
	 * @return index of the stored device, 0 if not found
	 */
	@SuppressWarnings("deprecation")
	public final int loadBtDevices(BluetoothAdapter aAdapter)
		{
		// Fills gpsBtDevicePref with the paired devices: names as entries and addresses as values.
		// Returns the position of the stored address, or 0 when it is not found, when no device is
		// paired, or when the adapter is null.
		int n = 0;
		int preferredIndex = 0;
		String preferredValue;
		Set <BluetoothDevice> pairedDevices = new HashSet <BluetoothDevice> ();

		// A null adapter leaves the empty set in place, so both arrays have length 0.
		if (aAdapter != null) pairedDevices = aAdapter.getBondedDevices ();

		// Arrays are sized from the set before the loop, and n counts positions in iteration
		// order, so names, addresses and the returned index all line up.
		String[] btDeviceNames = new String[pairedDevices.size ()];
		String[] btDeviceValues = new String[pairedDevices.size ()];

		preferredValue = getGpsBtDevice (GPSPrefs.this);

		for (BluetoothDevice dev : pairedDevices)
			{
			btDeviceValues[n] = dev.getAddress ();
			btDeviceNames[n] = dev.getName ();
			// Addresses are compared exactly; an empty stored value matches no device and leaves
			// preferredIndex at 0.
			if (btDeviceValues[n].equals (preferredValue))
				{
				preferredIndex = n;
				}
			n++;
			}
		// Values are set before entries; the two arrays always have the same length.
		gpsBtDevicePref.setEntryValues (btDeviceValues);
		gpsBtDevicePref.setEntries (btDeviceNames);
		return preferredIndex;
		}

	/** Called when another activity that you launched exits.
	 * 
	 * @param requestCode	The integer request code originally supplied to startActivityForResult(),
	  					allowing you to identify who this result came from.
	 * @param resultCode	The integer result code returned by the child activity through its setResult().
	 * @param data			An Intent, which can return result data to the caller (various data can be 
	 * 						attached to Intent "extras").
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 * 
     */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// Only a successful result for request code 113 that carries an Intent is handled; any
		// other result only reaches the superclass.
		super.onActivityResult (requestCode, resultCode, data);

		if ((resultCode == RESULT_OK) && (requestCode == 113)
				&& (data != null))
			{
			Bundle b = data.getExtras ();
			// A result without extras carries nothing to act on.
			if (b == null)
				{
				return;
				}

			// restart the sensors with the returned sensor type
			if (b.containsKey ("useSensor"))
				{
				b.getBoolean ("useSensor");

				if (b.containsKey ("useSensor"))
					{
					// sensorType defaults to 0 when the extra is absent, since Bundle.getInt
					// returns 0 for a missing key.
					int sensorType = b.getInt ("sensorType");
					AFTrack.restartSensors (sensorType);
					}
				}
			// a route was returned: open it in the main activity
			if (b.containsKey ("route") && b.getBoolean ("route"))
				{
				// The route is forwarded as the Intent's data string, wrapped in an ACTION_VIEW
				// Intent to the AFTrack activity with the "route" extra set. The settings activity
				// then finishes, so returning does not land back here. Both this branch and the
				// sensor branch run when both extras are present.
				String routeName = data.getDataString ();
				Intent i = new Intent (Intent.ACTION_VIEW, Uri.parse (routeName), this,
						AFTrack.class);
				i.putExtra ("route", true);
				startActivity (i);
				finish ();
				}
			}
		}

	/** Called when the activity is first created. */
	@Override
	public final void onCreate(Bundle savedInstanceState)
		{
		// The screen is built here and rebuilt in onResume, which also runs right after onCreate.
		super.onCreate (savedInstanceState);
		setPreferenceScreen (buildPreferenceScreen ());
		try
			{
			// Wrapped in try because getPreferenceScreen returns null when buildPreferenceScreen
			// failed, and the call would then throw.
			getPreferenceScreen ().getSharedPreferences ().registerOnSharedPreferenceChangeListener (
					this);
			}
		catch(Exception e)
			{
			e.printStackTrace ();
			}
		Resources aRes = getResources ();
		// The summary is taken from the full resource array by mode code, as in
		// buildPreferenceScreen.
		if (gpsModePref != null) gpsModePref.setSummary (getString (R.string.gps_mode_summary) + ": "
				+ aRes.getStringArray (R.array.preferences_gpsmode_values)[getGpsMode (this)]);
		if (gpsBtDevicePref != null)
			{
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter ();
			// Reloads the paired devices and selects the stored one again, so the summary names
			// the current device.
			int preferredIndex = loadBtDevices (btAdapter);
			if (gpsBtDevicePref.getEntries ().length > preferredIndex)
				{
				gpsBtDevicePref.setValueIndex (preferredIndex);
				}
			gpsBtDevicePref.setSummary (getString (R.string.gps_bt_summary) + ": "
					+ gpsBtDevicePref.getEntry ());
			}
		}

	@Override
	public final void onPause()
		{
		super.onPause ();
		}

	@SuppressWarnings("deprecation")
	@Override
	public final void onResume()
		{
		super.onResume ();
		// Without the application context the rebuild is skipped and the screen built in onCreate
		// stays in place.
		if (AFTrack.getAppContext () == null) return;
		/*
		 * rebuild the settings screen
		 */
		setPreferenceScreen (null);
		// Clearing the screen first and then rebuilding it replaces every preference, so changes
		// made elsewhere while the activity was paused, such as a new NMEA flag or paired device,
		// show up in the lists.
		setPreferenceScreen (buildPreferenceScreen ()); // refresh 
		try
			{
			// The listener is registered again after each rebuild, within try for the case of a
			// null screen.
			getPreferenceScreen ().getSharedPreferences ().registerOnSharedPreferenceChangeListener (
					this);
			}
		catch(Exception e)
			{
			e.printStackTrace ();
			}
		// The resources come from AFTrack.getAppContext, which the early return above has already
		// checked for null.
		Resources aRes = AFTrack.getAppContext ().getResources ();
		if (gpsModePref != null) gpsModePref.setSummary (getString (R.string.gps_mode_summary) + ": "
				+ aRes.getStringArray (R.array.preferences_gpsmode_values)[getGpsMode (this)]);
		if (gpsBtDevicePref != null)
			{
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter ();
			// Same device reload and selection as in onCreate, this time for the rebuilt
			// preference.
			int preferredIndex = loadBtDevices (btAdapter);
			if (gpsBtDevicePref.getEntries ().length > preferredIndex)
				{
				gpsBtDevicePref.setValueIndex (preferredIndex);
				}
			gpsBtDevicePref.setSummary (getString (R.string.gps_bt_summary) + ": "
					+ gpsBtDevicePref.getEntry ());
			}
		}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
		// Only the keys "gpsmode" and "gpsbtdevice" are handled; changes to every other key are
		// ignored here.
		Resources aRes = AFTrack.getAppContext ().getResources ();
		if ("gpsmode".equals (key) && gpsModePref != null)
			{
			gpsModePref
					.setSummary (
							getString (R.string.gps_mode_summary)
									+ ": "
									+ aRes.getStringArray (R.array.preferences_gpsmode_values)[getGpsMode (this)]);
			// A mode change also sets the static flag AFTrack.firstRun to true, in addition to
			// refreshing the summary.
			AFTrack.firstRun = true;
			}
		else if ("gpsbtdevice".equals (key) && gpsBtDevicePref != null)
			{
			// getEntry returns the label of the newly selected address from the list loaded by
			// loadBtDevices.
			gpsBtDevicePref.setSummary (
					getString (R.string.gps_bt_summary) + ": " + gpsBtDevicePref.getEntry ());
			}
		}

	@Override
	public final void onStart()
		{
		super.onStart ();
		}

	@Override
	public final void onStop()
		{
		super.onStop ();
		}

	/**
	 * export all preferences to AFTrack_SharedPreferences.xml
	 */
	public static void exportPrefs(Context c)
		{
		// Writes every default preference to the fixed file name AFTrack_SharedPreferences.xml.
		// The target depends on storage mode: a writable export directory path, a document tree
		// Uri, or the app data directory. When the tree is not writable, a dialog is shown and
		// nothing is written.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (c);
		prefs.getAll ();
		/*
		 * determine the file to write to
		 */
		String fileName;
		// The export directory is used only when AppPaths.scopedStorage is set and the device runs
		// API 29 or newer; every other case writes into AppPaths.dataDir.
		if (AppPaths.scopedStorage && Build.VERSION.SDK_INT >= 29)
			{
			Uri aUri = MapPreferencesFragment.getExportDirectory (AFTrack.getAppContext ());
			File aFile = new File (aUri.toString ());
			// If the Uri text works as a writable filesystem path, a plain file path is built from
			// it and no document API is used.
			if (aFile.canWrite ())
				{
				fileName = StringUtils.concat (aFile.getAbsolutePath (),
						"/AFTrack_SharedPreferences.xml");
				}
			else
				{ // uri
				DocumentFile aExpDir = DocumentFile.fromTreeUri (c, aUri); // from path
				Objects.toString (aExpDir.getUri ());
				aExpDir.canRead ();
				aExpDir.canWrite ();
				boolean dirOK=aExpDir.canWrite();
				// Showing this dialog needs c to be an Activity context. The positive button hands
				// control to SettingsLauncher, and the method returns without exporting.
				if(!dirOK)
					{
						AlertDialog.Builder dia= new AlertDialog.Builder(c)
						.setIcon (R.drawable.icon)
						.setTitle(R.string.app_name)
						.setMessage (c.getString (R.string.no_export_directory))
						.setPositiveButton(R.string.ok,	new SettingsLauncher (7, c));
						dia.setNegativeButton (R.string.cancel, null);
						AlertDialog alert = dia.create ();
						alert.show ();
						return;
					}
				DocumentFile aPrefFile=aExpDir.findFile ("AFTrack_SharedPreferences.xml");
				// Any earlier export file is deleted, so the createFile call below starts a new
				// document instead of adding a renamed copy next to the old one.
				if(aPrefFile!=null)
					{
						Objects.toString (aPrefFile.getUri ());
						aPrefFile.canRead ();
						aPrefFile.canWrite ();
						aPrefFile.delete ();
					}
				/*
				 * now createFile 
				 */
				aExpDir = DocumentFile.fromTreeUri (AFTrack.getAppContext (), aUri);
				aPrefFile = aExpDir.createFile ("", "AFTrack_SharedPreferences.xml");
				Objects.toString (aPrefFile.getUri ());
				aPrefFile.canRead ();
				aPrefFile.canWrite ();
				// In the document case fileName holds a content Uri string, which the writer below
				// detects by its "content:" prefix.
				fileName = aPrefFile.getUri ().toString ();
				}
			}
		else
			fileName = StringUtils.concat (new StringBuilder (), AppPaths.dataDir, "AFTrack_SharedPreferences.xml");
		try
			{
			Writer aFile;
			// A content Uri is opened for writing through the ContentResolver's file descriptor,
			// while a plain path is opened with FileWriter directly.
			if(fileName.startsWith ("content:"))
				{
				ParcelFileDescriptor aDescriptor = AFTrack.getAppContext ().getContentResolver ().openFileDescriptor (Uri.parse (fileName), "w");
				aFile = new FileWriter (aDescriptor.getFileDescriptor ());
				}
			else
				aFile = new FileWriter (fileName);
			PrintWriter aWriter = new PrintWriter (aFile);
			// now write the values
			Map <String, ?> aMap;
			aMap = prefs.getAll ();
			String aTag;
			String aKey=null;
			// Output is a map element holding one child per key, named after the value's class;
			// for example, key "logsecond" holding "10" becomes <java.lang.String
			// name="logsecond">10</java.lang.String>, and a Boolean true becomes
			// <java.lang.Boolean name="x">true</java.lang.Boolean>.
			aWriter.println ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>");
			aWriter.println ("<map>");
			for (Map.Entry <String, ?> entry : aMap.entrySet ())
				{
				try
					{
					aKey = entry.getKey ();
					aTag = entry.getValue ().getClass ().getName ();
					// Only the value text is HTML-escaped; the key is written into the attribute
					// as it is.
					aTag = "<" + aTag + " name=\"" + aKey + "\">" + android.text.TextUtils.htmlEncode (entry.getValue ().toString ()) + "</" + aTag
							+ ">";
					aWriter.println (aTag);
					}
				catch(Exception e)
					{
					// A failing entry, such as one whose null value makes getClass throw, is
					// logged with its key and skipped, and the export carries on with the next
					// entry.
					Log2.i ("AFTrack","write prefs "+aKey+"  "+e);
					}
				}
			aWriter.println ("</map>");
			// The PrintWriter is closed before the underlying writer; any I/O failure in this
			// block is caught below and only logged.
			aWriter.close ();
			aFile.close ();
			}
		catch(Exception e)
			{
				Log2.i ("AFTrack","write prefs "+e);
			}
		}
	}
