/*
 * Timer task whose job depends on the kind passed in. Kind 1 checks how long ago the service last
 * received a location and, past a limit derived from GPSService.sampleIntervalMs, marks the shared
 * GpsTracker model as having no fix and posts message 1000 to the UI handler. Other kinds except 0
 * run only while no USB reader exists: they list the attached USB devices and broadcast an attach
 * intent for each one. The task reads and writes static GPSService fields shared with the rest of
 * the service.
 */
package app.gps;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import app.track.GpsTracker;
import de.dortetia.aftrack.gps.GPSService;

import java.util.Objects;
import java.util.TimerTask;

/**
 * Timer task of the GPS service: kind 1 clears a stale fix, other kinds
 * besides 0 announce attached USB devices.
 */
public final class GpsServiceTask extends TimerTask {
    public final GPSService service;
    public final int kind;

    public GpsServiceTask(GPSService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (service.loggingWasOn) {
                    throw null;
                }
                break;
            case 1:
                // Wall-clock age of the last update. The limit is whole seconds of the sample
                // interval times 5000 ms, for example 2500 ms gives 2 × 5000 = 10000 ms. An
                // interval under 2000 ms gives 5000 ms.
                long elapsed = System.currentTimeMillis() - service.lastUpdateTime;
                // With no model there is nothing to mark, so the age check is skipped.
                if (GPSService.model != null) {
                    long sampleIntervalMs = GPSService.sampleIntervalMs;
                    if (elapsed
                            > Math.max(sampleIntervalMs / 1000, 1) * 1000 * 5) {
                        // no fix because no update from provider
                        GpsTracker model = GPSService.model;
                        model.fixStatus = "no fix";
                        // The fix text, fix state and fix quality are all cleared together so that
                        // readers of any of the three see the same no-fix condition.
                        model.setFixState(0);
                        GPSService.model.fixQuality = 0;
                        Handler uiHandler = GPSService.uiHandler;
                        // Without a UI handler the model still changes; only the UI notification
                        // is skipped.
                        if (uiHandler != null) {
                            // change ui state/icon
                            uiHandler.sendEmptyMessage(1000);
                        }
                    }
                }
            break;
            default:
                UsbManager usbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    // While GPSService.usbReader is set, the listing is skipped; otherwise every
                    // run broadcasts again for every device attached.
                    if (GPSService.usbReader == null) {
                        for (UsbDevice device: usbManager.getDeviceList().values()) {
                            if (device != null) {
                                device.getDeviceId();
                                device.getDeviceClass();
                                device.getDeviceName();
                                device.getDeviceProtocol();
                                device.getProductId();
                                device.describeContents();
                                device.getVendorId();
                                int ifaceCount = device.getInterfaceCount();
                                for (int i = 0; i < ifaceCount; i++) {
                                    UsbInterface iface = device.getInterface(i);
                                    iface.getInterfaceClass();
                                    iface.getInterfaceSubclass();
                                    iface.getInterfaceProtocol();
                                    iface.getId();
                                    iface.getEndpointCount();
                                    for (int endpointIndex = 0; endpointIndex < iface.getEndpointCount(); endpointIndex++) {
                                        UsbEndpoint endpoint = iface.getEndpoint(endpointIndex);
                                        Objects.toString(endpoint);
                                        endpoint.getType();
                                        endpoint.getDirection();
                                    }
                                }
                                // Each non-null device gets its own intent, carrying the UsbDevice
                                // under UsbManager.EXTRA_DEVICE for the receiver.
                                Intent intent = new Intent();
                                intent.setAction("com.example.aftrack.USBReader.ACTION_USB_DEVICE_ATTACHED");
                                intent.putExtra(UsbManager.EXTRA_DEVICE, device);
                                this.service.sendBroadcast(intent);
                            }
                        }
                    }
                }
            break;
        }
    }
}
