/*
 * Static wrappers around runtime permission checks and requests for several activity types, plus
 * alarm scheduling helpers. Each check returns the platform result of checkSelfPermission,
 * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. Each request passes a fixed request code
 * that the activity later receives in onRequestPermissionsResult. The class is abstract so it is
 * not instantiated directly.
 */
package app.ui2;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import de.dortetia.aftrack.display.SettingsTabActivity;
import de.dortetia.aftrack.display.SettingsTabFragmentActivity;
import de.dortetia.aftrack.prefs.MapPrefs;
import de.dortetia.aftrack.sailtimer.AFTrack_sailtimer;
import de.dortetia.aftrack.test.AFTrack_test;

public abstract class PermissionHelper {
	public static int checkLocationPermission (AFTrack_test act) {
		return act.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);		
	}	
	public static int checkStoragePermission (AFTrack_test act) {
		return act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);		
	}
	public static void requestPermissions(AFTrack_test act, String [] permissions) {
		// Code 100 is shared by the test and sailtimer activities.
		act.requestPermissions(permissions, 100);		
	}
	public static int checkLocationPermission (AFTrack_sailtimer act) {
		return act.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);		
	}	
	public static int checkStoragePermission (AFTrack_sailtimer act) {
		return act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);		
	}
	public static void requestPermissions(AFTrack_sailtimer act, String [] permissions) {
		act.requestPermissions(permissions, 100);		
	}	
	public static int checkPhoneStatePermission (MapPrefs act) {
		return act.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);		
	}	
	/**
	 * RTC_WAKEUP treats wuplz as wall-clock milliseconds since the epoch and wakes the device;
	 * this variant fires at that exact time even in idle mode.
	 */
	public static void setExactAlarm(AlarmManager likl, long wuplz, PendingIntent wupfl) {
        likl.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wuplz, wupfl);
	}
	/**
	 * Same wall-clock trigger, but setAndAllowWhileIdle lets the system defer it, so it may fire
	 * later than wuplz.
	 */
	public static void setIdleAlarm(AlarmManager likl, long wuplz, PendingIntent wupfl) {
        likl.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wuplz, wupfl);
	}
	public static void setIdleWakeupAlarm(AlarmManager likl, long wuplz, PendingIntent wupfl) {
        // ELAPSED_REALTIME counts wuplz from boot, as SystemClock.elapsedRealtime does, not wall
        // clock. This type wakes the device when it fires.
        likl.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, wuplz, wupfl);
	}	
	public static int checkSmsPermission(SettingsTabActivity act) {
		return act.checkSelfPermission(Manifest.permission.SEND_SMS);
	}

	public static int checkPhoneStatePermission(SettingsTabActivity act) {
		return act.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
	}
	public static int checkContactsPermission(SettingsTabActivity act) {
		return act.checkSelfPermission(Manifest.permission.READ_CONTACTS);
	}
	public static void requestPermissions(SettingsTabActivity act, String [] permissions) {
		// Settings activities use request code 102, distinct from the 100 used above, so their
		// permission results can be told apart.
		act.requestPermissions(permissions, 102);
	}

	public static void requestPermissions(SettingsTabFragmentActivity act, String [] permissions) {
		act.requestPermissions(permissions, 102);
	}
	public static int checkSmsPermission(SettingsTabFragmentActivity act) {
		return act.checkSelfPermission(Manifest.permission.SEND_SMS);
	}

	public static int checkPhoneStatePermission(SettingsTabFragmentActivity act) {
		return act.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
	}
	public static int checkContactsPermission(SettingsTabFragmentActivity act) {
		return act.checkSelfPermission(Manifest.permission.READ_CONTACTS);
	}

	/**
	 * Context overload for callers outside the listed activity types; a listed activity picks its
	 * own more specific overload, with the same result.
	 */
	public static int checkPhoneStatePermission(Context al) {
		return al.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
	}
}
