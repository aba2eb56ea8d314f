/*
 * Builds the GPS settings screen entirely in code and keeps two of its summaries current as
 * settings change. onCreatePreferences fills the screen: it trims the GPS mode list to the
 * hardware found, fills the Bluetooth list from paired devices once permission allows, and adds
 * logging, AIS server, altitude, depth, location, filter, NMEA and alarm settings in order.
 * onResume and onPause register and unregister the fragment as a shared-preferences listener, so
 * onSharedPreferenceChanged runs only while the screen is in the foreground. onActivityResult
 * handles request code 113, restarting sensors or opening a route in the AFTrack activity.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.EditTextPreference.OnBindEditTextListener;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSConnectionPrefs;
import de.dortetia.aftrack.prefs.GPSPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the preference fragment and as its own change listener, so the two ListPreference fields
 * below link screen building with later summary updates.
 */
public class GpsSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Kept as a field so onSharedPreferenceChanged can rewrite its summary. It stays null until
     * onCreatePreferences assigns it, which is why the listener checks for null.
     */
    public ListPreference gpsModePreference;
    /**
     * Kept for the same reason as gpsModePreference. Its entries are device addresses (values) and
     * device names (labels), filled once per screen build.
     */
    public ListPreference btDevicePreference;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass runs first. Then any result other than RESULT_OK is dropped, so a
        // cancelled child activity changes nothing here.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Only request code 113 with a data intent is handled. A result without extras returns
        // early, so neither the sensor branch nor the route branch runs.
        if (requestCode == 113 && data != null) {
            Bundle extras = data.getExtras();
            if (extras == null) {
                return;
            }
            // Presence of the "useSensor" key, not its boolean value, decides whether sensors
            // restart. sensorType defaults to 0 if the extras lack it.
            if (extras.containsKey("useSensor")) {
                boolean useSensor = extras.getBoolean("useSensor");
                int sensorType = extras.getInt("sensorType");
                if (extras.containsKey("useSensor")) {
                    AFTrack.restartSensors(sensorType);
                }
            }
            // The route branch needs both the "route" key and a true value. A missing key or false
            // skips it.
            if (extras.containsKey("route") && extras.getBoolean("route")) {
                // The result's data string is parsed as the route's Uri and sent to the AFTrack
                // activity with ACTION_VIEW and "route" set to true.
                String filename = data.getDataString();
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(filename), getActivity(), AFTrack.class);
                mapIntent.putExtra("route", true);
                startActivity(mapIntent);
                // The host activity is finished after the launch, so the settings screen does not
                // stay behind the route view.
                getActivity().finish();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // The screen is created with the application context, not the fragment's, and filled step
        // by step below. It is shown only at the end of this method.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(AFTrack.getAppContext());
        Resources res = null;

        // getResources throws IllegalStateException when the fragment is not attached. In that
        // case an empty (null) screen is set and nothing else is built.
        try {
            res = getResources();
        } catch (Exception e) {
            e.printStackTrace();
            setPreferenceScreen(null);
            return;
        }

        FragmentActivity act = getActivity();

        // GPS category
        PreferenceCategory catGPS = new PreferenceCategory(AFTrack.getAppContext());
        catGPS.setTitle(R.string.gps_title);
        screen.addPreference(catGPS);

        // ListPreference for gps mode
        gpsModePreference = new ListPreference(getActivity());
        // The key and label arrays are parallel, so entry i of one belongs to entry i of the
        // other. They are copied into ArrayLists because arrays from Arrays.asList cannot have
        // elements removed.
        String[] tempGPSModeKeys = res.getStringArray(R.array.preferences_gpsmode_keys);
        String[] tempGPSModeValues = res.getStringArray(R.array.preferences_gpsmode_values);
        ArrayList<String> gpsModeKeys = new ArrayList<String>(Arrays.asList(tempGPSModeKeys));
        ArrayList<String> gpsModeValues = new ArrayList<String>(Arrays.asList(tempGPSModeValues));
        // Options are removed from the highest index down: 4, then 3, 2, 1. This keeps each later
        // index pointing at the original option. For example, with no Bluetooth adapter and no GPS
        // provider, removing index 3 and then index 1 drops the intended two entries. Removing
        // index 1 first would shift the list and make the later index 3 remove the wrong one.
        // Index 0 is never removed.
        if (act.getPackageManager().hasSystemFeature("android.hardware.usb.host")) {
            UsbManager usbMan = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
            if (usbMan == null) {
                gpsModeKeys.remove(4);
                gpsModeValues.remove(4);
            }
        }
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if (bta == null) {
            gpsModeKeys.remove(3);
            gpsModeValues.remove(3);
        }
        if (!GPSPrefs.isNmeaOnBoard(AFTrack.getAppContext())) {
            gpsModeKeys.remove(2);
            gpsModeValues.remove(2);
        }
        if (!GPSPrefs.hasGpsProvider(AFTrack.getAppContext())) {
            gpsModeKeys.remove(1);
            gpsModeValues.remove(1);
        }
        // Both target arrays are sized from the values list. This is valid because every removal
        // above takes one element from each list at the same index.
        String[] toGPSModeKeys = new String[gpsModeValues.size()];
        String[] toGPSModeValues = new String[gpsModeValues.size()];
        for (int j = 0; j < gpsModeValues.size(); j++) {
            toGPSModeValues[j] = gpsModeValues.get(j);
            toGPSModeKeys[j] = gpsModeKeys.get(j);
        }
        gpsModePreference.setEntries(toGPSModeValues);
        gpsModePreference.setEntryValues(toGPSModeKeys);
        gpsModePreference.setDialogTitle(R.string.gps_mode_title);
        gpsModePreference.setKey("gpsmode");
        // The stored "gpsmode" string is used when present. Otherwise the default is "1" when the
        // device has a GPS provider and "0" when it does not.
        gpsModePreference.setValue(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("gpsmode", GPSPrefs.hasGpsProvider(AFTrack.getAppContext()) ? "1" : "0"));
        gpsModePreference.setTitle(R.string.gps_mode);
        // The summary indexes the full, untrimmed label array with the integer mode from GPSPrefs.
        // The label therefore follows the mode number's original position, not its position in the
        // trimmed list shown in the dialog.
        gpsModePreference.setSummary(getString(R.string.gps_mode_summary) + ": " + res.getStringArray(R.array.preferences_gpsmode_values)[GPSPrefs.getGpsMode(AFTrack.getAppContext())]);
        catGPS.addPreference(gpsModePreference);

        Preference gpsComposePref = new CheckBoxPreference(getActivity());
        gpsComposePref.setKey("gpsmixedmode");
        gpsComposePref.setTitle(R.string.gps_mixedmode);
        gpsComposePref.setSummary(R.string.gps_mixedmode_summary);
        gpsComposePref.setDefaultValue(false);
        catGPS.addPreference(gpsComposePref);

        // list of GPS connections (Bluetooth, USB, online)
        Preference gpsConnectionsPref = new Preference(getActivity());
        gpsConnectionsPref.setTitle(R.string.gps_connections);
        gpsConnectionsPref.setIntent(new Intent(getActivity(), GPSConnectionPrefs.class));
        catGPS.addPreference(gpsConnectionsPref);

        // Preference for bluetooth device
        btDevicePreference = new ListPreference(getActivity());
        btDevicePreference.setDialogTitle(R.string.gps_bt);
        btDevicePreference.setKey("gpsbtdevice");
        // Starts as an empty set, so with no adapter or no permission the device list ends up with
        // zero entries and no lookup of bonded devices is made.
        Set<BluetoothDevice> pairedDevices = new HashSet<>();
        if (bta != null) {
            boolean btOk = true;
            // Android 12 and later need runtime bluetooth permissions
            if (Build.VERSION.SDK_INT >= 31) {
                int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT);
                List<String> listPermissionsNeeded = new ArrayList<>();
                boolean cbtc = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.BLUETOOTH_SCAN);
                boolean cbt = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.BLUETOOTH_CONNECT);
                // When BLUETOOTH_CONNECT is missing, both CONNECT and SCAN are requested together
                // with request code 103. btOk becomes false, so this build shows an empty device
                // list even if the user grants access later.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
                    listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
                }
                if (!listPermissionsNeeded.isEmpty()) {
                    String[] par = new String[listPermissionsNeeded.size()];
                    par = listPermissionsNeeded.toArray(par);
                    ActivityCompat.requestPermissions(getActivity(), par, 103);
                    btOk = false;
                }
            }
            if(btOk)
                pairedDevices = bta.getBondedDevices();
        }
        // Values and names are parallel arrays filled in the Set's iteration order, so the order
        // of entries can differ between builds.
        String values[] = new String[pairedDevices.size()];
        String names[] = new String[pairedDevices.size()];
        int i = 0;
        int selected = 0;
        // The saved value is compared against device addresses, not names.
        String savedBTName = GPSPrefs.getGpsBtDevice(AFTrack.getAppContext());

        // selected ends up as the index of the last device whose address equals the saved value.
        // If none matches it stays 0. For example, with three paired devices and the saved address
        // equal to the second one seen, selected becomes 1. With no match, the first device is
        // chosen.
        for (BluetoothDevice device : pairedDevices) {
            values[i] = device.getAddress();
            names[i] = device.getName();
            if (values[i].equals(savedBTName)) {
                selected = i;
            }
            i++;
        }
        btDevicePreference.setEntryValues(values);
        btDevicePreference.setEntries(names);
        // This guard skips setValueIndex when the list is empty (length 0 is not greater than
        // selected 0), which avoids an out-of-range index.
        if (btDevicePreference.getEntries().length > selected) {
            btDevicePreference.setValueIndex(selected);
        }
        btDevicePreference.setTitle(R.string.gps_bt);
        // With no adapter the summary shows the literal text "null". With an adapter but no
        // selected entry, string concatenation of a null entry also yields "null".
        btDevicePreference.setSummary(getString(R.string.gps_bt_summary) + ": " + (bta == null? "null":btDevicePreference.getEntry()));
        catGPS.addPreference(btDevicePreference);

        Preference closeBTPref = new CheckBoxPreference(getActivity());
        closeBTPref.setKey("bt_close");
        closeBTPref.setTitle(R.string.gps_bt_close);
        closeBTPref.setSummary(R.string.gps_bt_close_summary);
        closeBTPref.setDefaultValue(false);
        catGPS.addPreference(closeBTPref);

        // gpsd service
        Preference gpsdPref = new Preference(getActivity());
        gpsdPref.setTitle(R.string.gps_gpsd);
        gpsdPref.setSummary(R.string.gps_gpsd_summary);
        // This entry stores nothing itself. Clicking it is handled by AisServerClickListener,
        // which receives this fragment.
        gpsdPref.setOnPreferenceClickListener(new AisServerClickListener(this));
        catGPS.addPreference(gpsdPref);

        Preference useasgpsdPref = new CheckBoxPreference(getActivity());
        useasgpsdPref.setKey("useasgpsd");
        useasgpsdPref.setTitle(R.string.gps_useasgpsd);
        useasgpsdPref.setSummary(R.string.gps_useasgpsd_summary);
        useasgpsdPref.setDefaultValue(false);
        catGPS.addPreference(useasgpsdPref);

        EditTextPreference useasgpsdPortPref = new EditTextPreference(getActivity());
        useasgpsdPortPref.setDialogTitle(R.string.gps_useasgpsd_port);
        useasgpsdPortPref.setKey("useasgpsd_port");
        useasgpsdPortPref.setTitle(R.string.gps_useasgpsd_port);
        useasgpsdPortPref.setSummary(R.string.gps_useasgpsd_port_summary);
        // The current stored port is read as a string with "2947" as the default. The
        // IntegerEditBinder below is attached to the edit field when the dialog opens.
        useasgpsdPortPref.setText(androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("useasgpsd_port", "2947"));
        OnBindEditTextListener bindEditTextListener = new IntegerEditBinder();
        useasgpsdPortPref.setOnBindEditTextListener(bindEditTextListener);
        catGPS.addPreference(useasgpsdPortPref);

        // plugin services
        if (AFTrack.pluginList != null && AFTrack.pluginList.size() > 0) {
            PreferenceCategory catPlugin = new PreferenceCategory(getActivity());
            catPlugin.setTitle(R.string.gps_plugin_title);
            screen.addPreference(catPlugin);
            Preference grplugin = new Preference(getActivity());
            HashMap<String, String> hm = AFTrack.pluginList.get(0);
            grplugin.setTitle(hm.get("label"));
            // The first plugin entry uses ActivityLaunchClickListener with only the fragment.
            // Entries from index 1 on use GpsPluginLaunchListener, which also gets the activity
            // and that plugin's map.
            grplugin.setOnPreferenceClickListener(new ActivityLaunchClickListener(this));
            catPlugin.addPreference(grplugin);
            for (int b = 1; b < AFTrack.pluginList.size(); ++b) {
                hm = AFTrack.pluginList.get(b);
                grplugin = new Preference(getActivity());
                grplugin.setTitle(hm.get("label"));
                grplugin.setOnPreferenceClickListener(new GpsPluginLaunchListener(this, act, hm));
                catPlugin.addPreference(grplugin);
            }
        }

        // Log category
        PreferenceCategory catLog = new PreferenceCategory(getActivity());
        catLog.setTitle(R.string.gps_log_title);
        screen.addPreference(catLog);

        // List preference for the log mode
        ListPreference listPrefLog = new ListPreference(getActivity());
        listPrefLog.setEntries(R.array.entries_list_logmode);
        listPrefLog.setEntryValues(R.array.entryvalues_list_logmode);
        listPrefLog.setDialogTitle(R.string.gps_log_mode);
        listPrefLog.setKey("logmode");
        // The integer from GPSPrefs is used directly as a position in the entry arrays, so it must
        // lie within the length of entryvalues_list_logmode. setValueIndex also writes that value
        // to the "logmode" key. The same index-based pattern is used for the other list settings
        // below.
        listPrefLog.setValueIndex(GPSPrefs.getLogMode(AFTrack.getAppContext()));
        listPrefLog.setTitle(R.string.gps_log_mode);
        listPrefLog.setSummary(R.string.gps_log_mode_summary);
        catLog.addPreference(listPrefLog);

        ListPreference listPrefSMSLog = new ListPreference(getActivity());
        listPrefSMSLog.setEntries(R.array.entries_list_smslogmode);
        listPrefSMSLog.setEntryValues(R.array.entryvalues_list_smslogmode);
        listPrefSMSLog.setDialogTitle(R.string.gps_sms_log_mode);
        listPrefSMSLog.setKey("smslogmode");
        listPrefSMSLog.setValueIndex(GPSPrefs.getSmsLogMode(AFTrack.getAppContext()));
        listPrefSMSLog.setTitle(R.string.gps_sms_log_mode);
        listPrefSMSLog.setSummary(R.string.gps_sms_log_mode_summary);
        catLog.addPreference(listPrefSMSLog);

        // save each seconds
        EditTextPreference logSecondPref = new EditTextPreference(getActivity());
        logSecondPref.setDialogTitle(R.string.gps_log_second);
        logSecondPref.setKey("logsecond");
        logSecondPref.setTitle(R.string.gps_log_second);
        logSecondPref.setSummary(R.string.gps_log_second_summary);
        // The stored log interval is shown as the text form of the integer from GPSPrefs.
        // DecimalEditBinder is attached to the field when the dialog opens.
        logSecondPref.setText(String.valueOf(GPSPrefs.getLogSecond(AFTrack.getAppContext())));
        bindEditTextListener = new DecimalEditBinder();
        logSecondPref.setOnBindEditTextListener(bindEditTextListener);
        catLog.addPreference(logSecondPref);

        // time settings
        Preference autoStopMinPref = new Preference(getActivity());
        autoStopMinPref.setTitle(R.string.gps_time_prefs);
        autoStopMinPref.setSummary(R.string.gps_time_prefs_summary);
        // Like the gpsd entry, this opens a separate view through GpsTimeOpenListener and has no
        // key of its own.
        autoStopMinPref.setOnPreferenceClickListener(new GpsTimeOpenListener(this));
        catLog.addPreference(autoStopMinPref);

        Preference logTrackPref = new CheckBoxPreference(getActivity());
        logTrackPref.setKey("runtrackonstart");
        logTrackPref.setTitle(R.string.log_at_start);
        logTrackPref.setSummary(R.string.log_at_start_summary);
        logTrackPref.setDefaultValue(false);
        catLog.addPreference(logTrackPref);

        Preference saveTrackPref = new CheckBoxPreference(getActivity());
        saveTrackPref.setKey("savetrackonstop");
        saveTrackPref.setTitle(R.string.save_log);
        saveTrackPref.setSummary(R.string.save_log_summary);
        saveTrackPref.setDefaultValue(false);
        catLog.addPreference(saveTrackPref);
        // ais server
        PreferenceCategory catAISServer = new PreferenceCategory(getActivity());
        catAISServer.setTitle(R.string.aisserver_prefs);
        screen.addPreference(catAISServer);
        Preference useAisServer = new CheckBoxPreference(getActivity());
        findPreference("http_aisserver");
        useAisServer.setKey("use_aisserver");
        useAisServer.setTitle(R.string.gps_use_aisserver);
        useAisServer.setSummary(R.string.gps_use_aisserver_summary);
        useAisServer.setDefaultValue(false);
        catAISServer.addPreference(useAisServer);

        Preference serverPref = new Preference(getActivity());
        serverPref.setTitle(R.string.gps_aisserver);
        serverPref.setSummary(R.string.gps_aisserver_summary);
        // The AIS server details are reached through AisServerOpenListener. Only the on/off flag
        // above is stored as a key here.
        serverPref.setOnPreferenceClickListener(new AisServerOpenListener(this));
        catAISServer.addPreference(serverPref);
        // Altitude category
        PreferenceCategory catAlt = new PreferenceCategory(getActivity());
        catAlt.setTitle(R.string.gps_alt_title);
        screen.addPreference(catAlt);

        ListPreference listPrefAlt = new ListPreference(getActivity());
        listPrefAlt.setEntries(R.array.entries_list_altmeasure);
        listPrefAlt.setEntryValues(R.array.entryvalues_list_altmeasure);
        listPrefAlt.setDialogTitle(R.string.gps_alt_view);
        listPrefAlt.setKey("altmeasure");
        listPrefAlt.setTitle(R.string.gps_alt_view);
        listPrefAlt.setSummary(R.string.gps_alt_view_summary);
        listPrefAlt.setValueIndex(GPSPrefs.getAltMeasure(AFTrack.getAppContext()));
        catAlt.addPreference(listPrefAlt);

        Preference altCorrectPref = new CheckBoxPreference(getActivity());
        altCorrectPref.setKey("altcorrect");
        altCorrectPref.setTitle(R.string.gps_alt_correct);
        altCorrectPref.setSummary(R.string.gps_alt_correct_summary);
        altCorrectPref.setDefaultValue(true);
        catAlt.addPreference(altCorrectPref);

        // Altitude correction
        EditTextPreference altCorrectionPref = new EditTextPreference(getActivity());
        altCorrectionPref.setDialogTitle(R.string.gps_alt_correct_value);
        altCorrectionPref.setKey("altcorrection");
        altCorrectionPref.setTitle(R.string.gps_alt_correct_value);
        altCorrectionPref.setSummary(R.string.gps_alt_correct_value_summary);
        // The stored correction is read as a string with "0" as the default.
        // SignedDecimalInputBinder is attached to the edit field, in contrast to the depth field
        // below, which uses DecimalInputBinder.
        altCorrectionPref.setText(androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("altcorrection", "0"));
        bindEditTextListener = new SignedDecimalInputBinder();
        altCorrectionPref.setOnBindEditTextListener(bindEditTextListener);
        catAlt.addPreference(altCorrectionPref);

        // The three pressure entries are added only when AFTrack.isAlarmMuted is true at build
        // time. Otherwise the altitude category ends with the vario entry.
        if (AFTrack.isAlarmMuted) {
            Preference pressureUse = new CheckBoxPreference(getActivity());
            // No default value is set here, unlike the online reference checkbox below, which
            // defaults to false.
            pressureUse.setKey("pressureuse");
            pressureUse.setTitle(R.string.gps_pressure);
            pressureUse.setSummary(R.string.gps_pressure_summary);
            catAlt.addPreference(pressureUse);

            Preference pressureStart = new Preference(getActivity());
            pressureStart.setTitle(R.string.gps_pressure_start);
            pressureStart.setSummary(R.string.gps_pressure_start_summary);
            // The start altitude is entered through AltitudeEntryDialogListener, not a stored key
            // on this entry.
            pressureStart.setOnPreferenceClickListener(new AltitudeEntryDialogListener(this));
            catAlt.addPreference(pressureStart);

            Preference pressureRef = new CheckBoxPreference(getActivity());
            pressureRef.setKey("onlinepressureref");
            pressureRef.setTitle(R.string.gps_pressure_station);
            pressureRef.setSummary(R.string.gps_pressure_station_summary);
            pressureRef.setDefaultValue(false);
            catAlt.addPreference(pressureRef);
        }

        // vario audio
        Preference varioAudioPref = new Preference(getActivity());
        varioAudioPref.setTitle(R.string.gps_varioaudio);
        varioAudioPref.setSummary(R.string.gps_varioaudio_summary);
        varioAudioPref.setOnPreferenceClickListener(new VarioDialogClickListener(this));
        catAlt.addPreference(varioAudioPref);

        // Depth category
        PreferenceCategory catDepth = new PreferenceCategory(getActivity());
        catDepth.setTitle(R.string.gps_depth_title);
        screen.addPreference(catDepth);

        ListPreference listPrefDepth = new ListPreference(getActivity());
        listPrefDepth.setEntries(R.array.entries_list_depthmeasure);
        listPrefDepth.setEntryValues(R.array.entryvalues_list_depthmeasure);
        listPrefDepth.setDialogTitle(R.string.gps_depth_view);
        listPrefDepth.setKey("depthmeasure");
        listPrefDepth.setTitle(R.string.gps_depth_view);
        listPrefDepth.setSummary(R.string.gps_depth_view_summary);
        listPrefDepth.setValueIndex(GPSPrefs.getDepthMeasure(AFTrack.getAppContext()));
        catDepth.addPreference(listPrefDepth);

        Preference depthCorrectPref = new CheckBoxPreference(getActivity());
        depthCorrectPref.setKey("depthcorrect");
        depthCorrectPref.setTitle(R.string.gps_depth_correct);
        depthCorrectPref.setSummary(R.string.gps_depth_correct_summary);
        depthCorrectPref.setDefaultValue(true);
        catDepth.addPreference(depthCorrectPref);

        // Depth correction
        EditTextPreference depthCorrectionPref = new EditTextPreference(getActivity());
        depthCorrectionPref.setDialogTitle(R.string.gps_depth_correct_value);
        // The key is spelled "depthcorrecttion". The same spelling is read at the setText call
        // below, so both must change together or the field will show the "0" default.
        depthCorrectionPref.setKey("depthcorrecttion");
        depthCorrectionPref.setTitle(R.string.gps_depth_correct_value);
        depthCorrectionPref.setSummary(R.string.gps_depth_correct_value_summary);
        depthCorrectionPref.setText(androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("depthcorrecttion", "0"));
        bindEditTextListener = new DecimalInputBinder();
        depthCorrectionPref.setOnBindEditTextListener(bindEditTextListener);
        catDepth.addPreference(depthCorrectionPref);

        // Location category
        PreferenceCategory catLocation = new PreferenceCategory(getActivity());
        catLocation.setTitle(R.string.gps_loc_title);
        screen.addPreference(catLocation);

        // Position format
        ListPreference listPrefLoc = new ListPreference(getActivity());
        // Entry values are set before entries here, the reverse of the other lists. ListPreference
        // holds them separately, so the order does not matter as long as both arrays have the same
        // length.
        listPrefLoc.setEntryValues(R.array.entryvalues_list_locformat);
        listPrefLoc.setEntries(R.array.entries_list_locformat);
        listPrefLoc.setDialogTitle(R.string.gps_loc_view);
        listPrefLoc.setKey("locformat");
        listPrefLoc.setTitle(R.string.gps_loc_view);
        listPrefLoc.setSummary(R.string.gps_loc_view_summary);
        listPrefLoc.setValueIndex(GPSPrefs.getLocFormat(AFTrack.getAppContext()));
        catLocation.addPreference(listPrefLoc);

        // Speed
        ListPreference listPrefSpeed = new ListPreference(getActivity());
        listPrefSpeed.setEntries(R.array.entries_list_speedformat);
        listPrefSpeed.setEntryValues(R.array.entryvalues_list_speedformat);
        listPrefSpeed.setDialogTitle(R.string.gps_loc_speed_view);
        listPrefSpeed.setKey("speedformat");
        listPrefSpeed.setTitle(R.string.gps_loc_speed_view);
        listPrefSpeed.setSummary(R.string.gps_loc_speed_view_summary);
        listPrefSpeed.setValueIndex(GPSPrefs.getSpeedFormat(AFTrack.getAppContext()));
        catLocation.addPreference(listPrefSpeed);

        // Distance
        ListPreference listPrefDist = new ListPreference(getActivity());
        listPrefDist.setEntries(R.array.entries_list_distformat);
        listPrefDist.setEntryValues(R.array.entryvalues_list_distformat);
        listPrefDist.setDialogTitle(R.string.gps_loc_dist_view);
        listPrefDist.setKey("distformat");
        listPrefDist.setTitle(R.string.gps_loc_dist_view);
        listPrefDist.setSummary(R.string.gps_loc_dist_view_summary);
        listPrefDist.setValueIndex(GPSPrefs.getDistFormat(AFTrack.getAppContext()));
        catLocation.addPreference(listPrefDist);

        // Area
        ListPreference listPrefArea = new ListPreference(getActivity());
        listPrefArea.setEntries(R.array.entries_list_areaformat);
        listPrefArea.setEntryValues(R.array.entryvalues_list_areaformat);
        listPrefArea.setDialogTitle(R.string.gps_loc_area_view);
        listPrefArea.setKey("areaformat");
        listPrefArea.setTitle(R.string.gps_loc_area_view);
        listPrefArea.setSummary(R.string.gps_loc_area_view_summary);
        listPrefArea.setValueIndex(GPSPrefs.getAreaFormat(AFTrack.getAppContext()));
        catLocation.addPreference(listPrefArea);

        // Filter category
        PreferenceCategory catFilter = new PreferenceCategory(getActivity());
        catFilter.setTitle(R.string.gps_filter_title);
        screen.addPreference(catFilter);

        // Angle filter
        EditTextPreference editTextPref = new EditTextPreference(getActivity());
        editTextPref.setDialogTitle(R.string.gps_filter_angle);
        editTextPref.setKey("smartangle");
        editTextPref.setTitle(R.string.gps_filter_angle);
        editTextPref.setSummary(R.string.gps_filter_angle_summary);
        // The angle is shown using Float.toString, so a whole number such as 30 appears as "30.0".
        editTextPref.setText(Float.toString(GPSPrefs.getSmartAngle(AFTrack.getAppContext())));
        OnBindEditTextListener onBindEditTextListener = new NumericEditBinder2();
        editTextPref.setOnBindEditTextListener(onBindEditTextListener);
        catFilter.addPreference(editTextPref);

        // filter use
        Preference filterUsePref = new CheckBoxPreference(getActivity());
        filterUsePref.setKey("filteruse");
        filterUsePref.setTitle(R.string.gps_filter_use);
        filterUsePref.setDefaultValue(true);
        filterUsePref.setSummary(R.string.gps_filter_use_summary);
        catFilter.addPreference(filterUsePref);

        // Pausing speed
        EditTextPreference minSpeedPref = new EditTextPreference(getActivity());
        minSpeedPref.setDialogTitle(R.string.gps_filter_pause);
        minSpeedPref.setKey("minspeed");
        minSpeedPref.setTitle(R.string.gps_filter_pause);
        minSpeedPref.setSummary(R.string.gps_filter_pause_summary);
        // The stored pausing speed is read as a string with "0.3" as the default.
        // NumberInputListener is attached to its edit field.
        minSpeedPref.setText(androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("minspeed", "0.3"));
        bindEditTextListener = new NumberInputListener();
        minSpeedPref.setOnBindEditTextListener(bindEditTextListener);
        catFilter.addPreference(minSpeedPref);

        // compass use
        Preference compassUse = new CheckBoxPreference(getActivity());
        compassUse.setKey("compassuse");
        compassUse.setTitle(R.string.gps_compass_use);
        compassUse.setSummary(R.string.gps_compass_use_summary);
        catFilter.addPreference(compassUse);

        // bearing
        Preference bearingUse = new CheckBoxPreference(getActivity());
        bearingUse.setKey("usegpsdirection");
        bearingUse.setTitle(R.string.gps_bearing_use);
        bearingUse.setSummary(R.string.gps_bearing_use_summary);
        bearingUse.setDefaultValue(true);
        catFilter.addPreference(bearingUse);

        Preference historyUse = new CheckBoxPreference(getActivity());
        historyUse.setKey("usegpshistory");
        historyUse.setTitle(R.string.gps_history_use);
        historyUse.setSummary(R.string.gps_history_use_summary);
        historyUse.setDefaultValue(false);
        catFilter.addPreference(historyUse);

        // NMEA category
        PreferenceCategory catFile = new PreferenceCategory(getActivity());
        catFile.setTitle(R.string.gps_nmea);
        screen.addPreference(catFile);

        // active log file for satellite informations
        Preference logNMEAPref = new CheckBoxPreference(getActivity());
        logNMEAPref.setKey("nmealog");
        logNMEAPref.setTitle(R.string.gps_nmealog_use);
        logNMEAPref.setSummary(R.string.gps_nmealog_use_summary);
        catFile.addPreference(logNMEAPref);

        // filter for the NMEA log
        EditTextPreference nmeaLogSatFilterPref = new EditTextPreference(getActivity());
        nmeaLogSatFilterPref.setDialogTitle(R.string.gps_nmealog_filter);
        nmeaLogSatFilterPref.setKey("nmealogfilter");
        nmeaLogSatFilterPref.setTitle(R.string.gps_nmealog_filter);
        nmeaLogSatFilterPref.setSummary(R.string.gps_nmealog_filter_summary);
        // An empty string is the default, so a fresh install shows an empty filter field.
        nmeaLogSatFilterPref.setText(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("nmealogfilter", ""));
        catFile.addPreference(nmeaLogSatFilterPref);

        // alarm category
        PreferenceCategory catAlarm = new PreferenceCategory(getActivity());
        catAlarm.setTitle(R.string.gps_alarm_title);
        screen.addPreference(catAlarm);
        // anchor alarm area
        EditTextPreference editWindAlarmSpeed;
        // The anchor area is created before the wind alarm but added to the category only at the
        // end, together with it. The add calls decide the on-screen order: anchor area first, then
        // wind speed.
        EditTextPreference editAnchorArea = new EditTextPreference(getActivity());
        editAnchorArea.setDialogTitle(R.string.gps_alarm_dist);
        editAnchorArea.setKey("anchorarea");
        editAnchorArea.setTitle(R.string.gps_alarm_dist);
        editAnchorArea.setSummary(R.string.gps_alarm_dist_summary);
        // The integer from GPSPrefs is shown as text. NumericEditBinder is attached to this field,
        // and NumericLengthBinder to the wind speed field.
        editAnchorArea.setText(Integer.toString(GPSPrefs.getAnchorArea(AFTrack.getAppContext())));
        bindEditTextListener = new NumericEditBinder();
        editAnchorArea.setOnBindEditTextListener(bindEditTextListener);

        // wind alarm speed
        editWindAlarmSpeed = new EditTextPreference(getActivity());
        editWindAlarmSpeed.setDialogTitle(R.string.wind_alarm_speed_summary);
        editWindAlarmSpeed.setKey("windalarmspeed");
        editWindAlarmSpeed.setTitle(R.string.wind_alarm_speed);
        editWindAlarmSpeed.setSummary(R.string.wind_alarm_speed_summary);
        editWindAlarmSpeed.setText(Integer.toString(GPSPrefs.getWindAlarmSpeed(AFTrack.getAppContext())));
        bindEditTextListener = new NumericLengthBinder();
        editWindAlarmSpeed.setOnBindEditTextListener(bindEditTextListener);
        catAlarm.addPreference(editAnchorArea);
        catAlarm.addPreference(editWindAlarmSpeed);

        // The screen is attached only after every category and entry is built, so it is shown
        // complete in one step.
        setPreferenceScreen(screen);
    }

    @Override
    public final void onPause() {
        // Unregistering before super.onPause pairs with the registration in onResume. This keeps
        // changes made while the screen is hidden from updating its summaries.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registration happens after super.onResume and after onCreatePreferences has set both
        // list fields. The listener callback still checks them for null.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Resources come from the application context, so summary text can be built without
        // relying on the fragment's own resources.
        Resources res = AFTrack.getAppContext().getResources();
        if ("gpsmode".equals(key) && gpsModePreference != null) {
            // The same full-array lookup as in onCreatePreferences is used, keyed by the integer
            // mode from GPSPrefs. Setting AFTrack.firstRun to true marks the change of GPS mode
            // for the rest of the app.
            gpsModePreference.setSummary(res.getString(R.string.gps_mode_summary) + ": " + res.getStringArray(R.array.preferences_gpsmode_values)[GPSPrefs.getGpsMode(AFTrack.getAppContext())]);
            AFTrack.firstRun = true;
        }
        if ("gpsbtdevice".equals(key) && btDevicePreference != null) {
            // getEntry returns the label matching the newly stored address. If no entry matches,
            // concatenation writes "null" into the summary.
            btDevicePreference.setSummary(res.getString(R.string.gps_bt_summary) + ": " + btDevicePreference.getEntry());
        }
    }
}
