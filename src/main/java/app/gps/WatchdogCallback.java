/*
 * Handler callback that keeps GPSService running while tracking or monitoring is enabled. Each
 * message checks whether the service is in the foreground and whether GPSService.model holds a fix
 * newer than ten seconds. It then re-arms the alarm to fire in thirty seconds and promotes the
 * service to the foreground when it is neither foreground nor freshly fixed. Finally it posts
 * message 3000 to GPSService.restartHandler after fifteen seconds.
 */
package app.gps;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import de.dortetia.aftrack.gps.GPSService;

import java.util.Iterator;

import app.ui2.PermissionHelper;
import app.files.FileUtils;

public final class WatchdogCallback implements Handler.Callback {
    public final GPSService gpsService;
    public final Intent intent;
    public final AlarmManager alarmManager;
    public final PendingIntent pendingIntent;

    public WatchdogCallback(GPSService gpsService, Intent intent, AlarmManager alarmManager, PendingIntent pendingIntent) {
        this.gpsService = gpsService;
        this.intent = intent;
        this.alarmManager = alarmManager;
        this.pendingIntent = pendingIntent;
    }

    @Override // android.os.Handler.Callback
    public final boolean handleMessage(Message message) {
        boolean hasRecentFix = false;
        if (FileUtils.isTrackingEnabled(gpsService.getApplicationContext()) || FileUtils.isMonitoringEnabled(gpsService.getApplicationContext())) {
            // Scans all running services for this service's class name. Foreground is reported
            // only when the matching entry has its foreground flag set.
            Iterator<ActivityManager.RunningServiceInfo> it = ((ActivityManager) gpsService.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE).iterator();
            boolean isForeground = false;
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ActivityManager.RunningServiceInfo next = it.next();
                if (gpsService.getClass().getName().equals(next.service.getClassName()) && next.foreground) {
                    isForeground = true;
                    break;
                }
            }
            // A fix counts as recent when the model timestamp is under 10,000 ms old, for example
            // 8 s. A null model counts as stale.
            if (GPSService.model != null && System.currentTimeMillis() - GPSService.model.timestamp < 10000) {
                hasRecentFix = true;
            }
            // re-arm the watchdog alarm in 30 seconds
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionHelper.setIdleWakeupAlarm(this.alarmManager, 30000 + SystemClock.elapsedRealtime(), this.pendingIntent);
            } else {
                // The elapsed-realtime wakeup type matches the SystemClock.elapsedRealtime() base
                // used for the trigger time.
                this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, this.pendingIntent);
            }
            if (!isForeground) {
                if (!hasRecentFix) {
                    Notification notification = gpsService.notification;
                    if (notification != null) {
                        // startForeground needs a non-zero notification id, so a zero type skips
                        // the promotion.
                        if (gpsService.notificationType != 0) {
                            gpsService.startForeground(gpsService.notificationType, notification);
                        }
                    }
                }
            }
            GPSService.restartHandler.sendEmptyMessageDelayed(3000, 15000);
        } else {
            this.intent.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false);
        }
        // Returning true tells the Handler the message is handled, including when tracking and
        // monitoring are both off.
        return true;
    }
}
