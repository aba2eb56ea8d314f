/*
 * Static helpers that wrap a few Android framework calls: a one-shot vibration waveform, removal
 * of one notification channel, and many registerReceiver overloads. Each registerReceiver overload
 * passes its receiver and filter to the given host's own three-argument registerReceiver with the
 * RECEIVER_EXPORTED flag. The overloads differ only in the declared types of host and receiver,
 * and Java picks one at compile time from the static argument types. Each shown overload makes the
 * same call at run time, and no state is kept between calls.
 */
package app.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.os.VibrationEffect;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.AisAlarmService;
import de.dortetia.aftrack.AnchorAlarmService;
import de.dortetia.aftrack.CorridorRoutingAlarmService;
import de.dortetia.aftrack.WindAlarmService;
import de.dortetia.aftrack.display.WindCloudActivity;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.gps.GpsdReceiver;
import de.dortetia.aftrack.util.online.gpsgate.GpsGateService;

import app.handlers.ServiceEventReceiver;
import app.ui.AFTrackEventReceiver;
import app.ui.ScreenStateReceiver;

import app.track.WindDataReceiver;
import app.track.SmsResultReceiver;

import app.gps.UsbEventReceiver;

/**
 * Declared abstract so it cannot be instantiated directly; every member is static.
 */
public abstract
class ReceiverRegistry {
    /**
     * Builds a waveform vibration from alternating off/on durations in milliseconds, the first
     * entry being the delay before the first pulse; for example {0, 200, 100, 200} vibrates at
     * once for 200 ms, pauses 100 ms, then vibrates another 200 ms.
     */
    public static VibrationEffect
            createWaveformEffect(long[] pattern) {
        // A repeat index of -1 plays the pattern once instead of looping back to an index in the
        // array.
        return VibrationEffect.createWaveform(pattern, -1);
    }

    /**
     * Deletes the notification channel whose id is the literal below, so that id must match the
     * one used when the channel was created.
     */
    public static
    void removeBRouterChannel(NotificationManager notificationManager) {
        notificationManager.deleteNotificationChannel("brouter_channel_01");
    }

    /**
     * General form for any Context; the receiver stays registered until it is unregistered from
     * that same Context.
     */
    public static void
            registerReceiver(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        // The overload with a flags argument states export explicitly, and
        // Context.RECEIVER_EXPORTED lets broadcasts from other apps reach the receiver.
        context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Same call as the general Context overload, chosen at compile time when the receiver's static
     * type is SmsResultReceiver.
     */
    public static void
            registerReceiver(Context context, SmsResultReceiver smsResultReceiver, IntentFilter intentFilter) {
        context.registerReceiver(smsResultReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Same call as the general Context overload, chosen when the receiver's static type is
     * WindDataReceiver.
     */
    public static void
            registerReceiver(Context context, WindDataReceiver windDataReceiver, IntentFilter intentFilter) {
        context.registerReceiver(windDataReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    public static
    void readVerticalAccuracy(Location location) {
        float verticalAccuracy = location.getVerticalAccuracyMeters();
    }

    /**
     * Registers on the AFTrack object itself, so a later unregister has to go through that same
     * object.
     */
    public static void
            registerReceiver(AFTrack aFTrack, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        aFTrack.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    public static void
            registerReceiver(AFTrack aFTrack, AFTrackEventReceiver aFTrackEventReceiver, IntentFilter intentFilter) {
        aFTrack.registerReceiver(aFTrackEventReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    public static void
            registerReceiver(AFTrack aFTrack, ScreenStateReceiver screenStateReceiver, IntentFilter intentFilter) {
        aFTrack.registerReceiver(screenStateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }


    /**
     * The overloads from here on share one pattern: the host object passed first registers the
     * receiver with the given filter, so unregistration must use that same host.
     */
    public static void
            registerReceiver(AisAlarmService aisAlarmService, ServiceEventReceiver serviceEventReceiver, IntentFilter intentFilter) {
        aisAlarmService.registerReceiver(serviceEventReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    public static void
            registerReceiver(AnchorAlarmService anchorAlarmService, ServiceEventReceiver serviceEventReceiver, IntentFilter intentFilter) {
        anchorAlarmService.registerReceiver(serviceEventReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    public static void
            registerReceiver(CorridorRoutingAlarmService corridorRoutingAlarmService, ServiceEventReceiver serviceEventReceiver, IntentFilter intentFilter) {
        corridorRoutingAlarmService.registerReceiver(serviceEventReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    public static void
            registerReceiver(WindAlarmService windAlarmService, ServiceEventReceiver serviceEventReceiver, IntentFilter intentFilter) {
        windAlarmService.registerReceiver(serviceEventReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    public static void
            registerReceiver(WindCloudActivity windCloudActivity, ServiceEventReceiver serviceEventReceiver, IntentFilter intentFilter) {
        windCloudActivity.registerReceiver(serviceEventReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }


    /**
     * General GPSService form for any BroadcastReceiver; the next overload is picked instead when
     * the receiver is statically a UsbEventReceiver.
     */
    public static void
            registerReceiver(GPSService gPSService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        gPSService.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    public static void
            registerReceiver(GPSService gPSService, UsbEventReceiver usbEventReceiver, IntentFilter intentFilter) {
        gPSService.registerReceiver(usbEventReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Calls registerReceiver on the GpsdReceiver object passed in, not on a separate Context.
     */
    public static void
            registerReceiver(GpsdReceiver gpsdReceiver, ServiceEventReceiver serviceEventReceiver, IntentFilter intentFilter) {
        gpsdReceiver.registerReceiver(serviceEventReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * The host parameter is named keepAliveService but is typed GpsGateService; the registration
     * goes to that object.
     */
    public static void
            registerReceiver(GpsGateService keepAliveService, ServiceEventReceiver serviceEventReceiver, IntentFilter intentFilter) {
        keepAliveService.registerReceiver(serviceEventReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

}
