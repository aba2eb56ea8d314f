package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DockFragment;
import de.dortetia.aftrack.display.SettingsTabFragmentActivity;
import de.dortetia.aftrack.gps.GPSService;

import java.util.HashMap;

import app.elevation.MapAttributeParser;
import app.log.Log2;
import app.settings.EditorApplyHelper;
import app.track.GpsTracker;
import app.track.LabelItem;
import app.track.MapManager;
import app.track.RouteManager;
import app.files.FileUtils;

/**
 * Serves many dialogs. The field which picks the dialog at construction; the which argument of
 * onClick is the clicked button or list position.
 */
public final class AlertClickListener implements android.content.DialogInterface.OnClickListener {

    public final int which;
    public final AFTrack track;

    public AlertClickListener(AFTrack track, int which) {
        this.which = which;
        this.track = track;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        switch (this.which) {
            // Quit path: clear recording, route and anchor alarm state, persist it, stop the GPS
            // service's sources and timers, then finish the activity.
            case 0: {
                AFTrack.gpsServiceStopped = true;
                // Unregistered before the preference writes below, so those writes do not call
                // back into the activity's own listener.
                track.prefs.unregisterOnSharedPreferenceChangeListener(track);
                AFTrack.autoRecordStarted = false;
                AFTrack.runTrack = false;
                AFTrack.followPosition = false;
                AFTrack.anchorAlarmOn = false;
                // Saved after the flags are cleared, so recording is stored as false and the
                // recording time as -1.
                FileUtils.saveRecordingState(AFTrack.getAppContext(), AFTrack.runTrack);
                FileUtils.saveRecordingTime(AFTrack.getAppContext(), -1L);
                Context context = AFTrack.getAppContext();
                // anchorAlarmOn was cleared above, so both anchor preferences are written as
                // false.
                boolean anchorAlarm = AFTrack.anchorAlarmOn;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("anchoralarm", anchorAlarm);
                EditorApplyHelper.applyOrCommit(editor);
                MapAttributeParser.saveBooleanPreference(AFTrack.getAppContext(), "anchoralarmfromwpt", AFTrack.anchorAlarmOn);
                GPSService service = AFTrack.gpsService;
                // Service teardown is skipped when no service is bound; the activity still
                // finishes.
                if (service != null) {
                    service.stopNotification();
                    service.stopAllSources();
                    service.loggingWasOn = false;
                    if (service.usbTimer != null) {
                        service.usbTimer.cancel();
                    }
                    GpsTracker gps = GPSService.model;
                    gps.satelliteInfo.clear();
                    gps.varioTone.setRunning(false);
                    if (gps.timer != null) {
                        gps.timer.cancel();
                    }
                }
                // Result code 0 is RESULT_CANCELED, with no data returned.
                track.setResult(Activity.RESULT_CANCELED, null);
                track.setIntent(null);
                track.finish();
                break;
            }
            case 1:
                // Client errors are only logged, so the missing-map cleanup below always runs.
                try {
                    // only the first client registered for the map package is handled
                    for (int i = 0; i < track.listenerList.size(); i++) {
                        if (track.listenerList.get(i).clientId.equals(AFTrack.mapPackage)) {
                            track.listenerList.get(i).getState();
                            if (track.listenerList.get(i).connected) {
                                track.listenerList.get(i).sendCommand(null);
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log2.error("AFTrack", "Exception.", e);
                }
                MapManager.removeMissingMaps(AFTrack.getAppContext());
                break;
            case 2:
                // Only clears the ringing flag, and only while the service exists.
                if (AFTrack.gpsService != null) {
                    GPSService.anchorAlarmRinging = false;
                }
                break;
            case 3:
                AFTrack.setAnchor(false, false, null);
                break;
            case 4:
                if (AFTrack.gpsService != null) {
                    GPSService.anchorAlarmRinging = false;
                }
                break;
            case 5:
                AFTrack.setAnchor(false, false, null);
                break;
            case 6:
                RouteManager.updateTarget(0);
                AFTrack.refreshMapView();
                break;
            case 7:
                // List positions 0 to 6 map one to one onto orientation modes. Any other position
                // returns before the dock and map view are refreshed.
                switch (which) {
                    case 0:
                        track.setOrientationMode(0);
                        break;
                    case 1:
                        track.setOrientationMode(1);
                        break;
                    case 2:
                        track.setOrientationMode(2);
                        break;
                    case 3:
                        track.setOrientationMode(3);
                        break;
                    case 4:
                        track.setOrientationMode(4);
                        break;
                    case 5:
                        track.setOrientationMode(5);
                        break;
                    case 6:
                        track.setOrientationMode(6);
                        break;
                    default:
                        return;
                }
                DockFragment.runOnDock(AFTrack.defaultViewMode);
                AFTrack.mapFragment.setViewMode(AFTrack.defaultViewMode);
                break;
            case 8:
                int colorkind = ((LabelItem) AFTrack.alarmSettings.colors.get(which)).kind;
                break;
            case 9:
                // Position 0 opens the plugin dialog. Other positions index pluginList directly,
                // so its order must match the dialog's items.
                if (which == 0) {
                    AFTrack.showPluginDialog(track);
                } else {
                    HashMap<String, String> plugin = AFTrack.pluginList.get(which);
                    Intent ii = new Intent();
                    ii.setClassName(plugin.get("pkg"), plugin.get("activityname"));
                    ii.putExtra("category", plugin.get("categories"));
                    ii.putExtra("from_aftrack", true);
                    track.startActivityForResult(ii, 113);
                }
                break;
            case 10: {
                int setTypeSetting;
                // Maps the clicked list position to the "set" extra for the settings screen.
                // Unknown positions send 0.
                switch (which) {
                    case 0:
                        setTypeSetting = 20;
                        break;
                    case 1:
                        setTypeSetting = 8;
                        break;
                    case 2:
                        setTypeSetting = 9;
                        break;
                    case 3:
                        setTypeSetting = 12;
                        break;
                    case 4:
                        setTypeSetting = 11;
                        break;
                    case 5:
                        setTypeSetting = 10;
                        break;
                    case 6:
                        setTypeSetting = 13;
                        break;
                    default:
                        setTypeSetting = 0;
                        break;
                }
                Bundle b = new Bundle();
                b.putInt("set", setTypeSetting);
                Intent intent = new Intent(AFTrack.getAppContext(),
                        SettingsTabFragmentActivity.class);
                intent.putExtras(b);
                track.startActivityForResult(intent, 114);
                break;
            }
            case 11: {
                HashMap<String, String> plugin;
                // The dialog is cancelled before any new dialog or activity is opened.
                dialog.cancel();
                if (which == 0) {
                    AFTrack.showPluginDialog(track);
                } else {
                    Intent intent = new Intent();
                    plugin = AFTrack.overlayPluginList.get(which);
                    // Flag 2 is FLAG_GRANT_WRITE_URI_PERMISSION.
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setClassName(plugin.get("pkg"), plugin.get("activityname"));
                    intent.putExtra("category", plugin.get("categories"));
                    // The current position is passed as two separate double extras.
                    intent.putExtra("lat", AFTrack.getGpsTracker().latitude);
                    intent.putExtra("lon", AFTrack.getGpsTracker().longitude);
                    intent.putExtra("from_aftrack", true);
                    track.startActivityForResult(intent, 113);
                }
                break;
            }
            case 12:
            case 13:
            case 14:
                dialog.dismiss();
                break;
            case 15: {
                // Only records ask_for_plugin as false; nothing else is done for this dialog.
                android.content.SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(track).edit();
                editor2.putBoolean("ask_for_plugin", false);
                EditorApplyHelper.applyOrCommit(editor2);
                break;
            }
            // Any dialog id not listed above opens the store page in a viewer.
            default:
                Intent intent = new Intent(
                        "android.intent.action.VIEW");
                intent.setData(Uri
                        .parse("https://play.google.com/store/apps/details?id=com.example.aftrack.plugin.sailtimer"));
                track.startActivity(intent);
                break;
        }
    }
}
