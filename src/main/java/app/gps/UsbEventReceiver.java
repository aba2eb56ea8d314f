/*
 * Broadcast receiver for GPSService whose mode picks its job. Mode 0 relays data broadcasts to the
 * service as sentence input, and any other mode (1 through the one-argument constructor) manages
 * the USB serial reader. A USB attach cancels the service's retry timer, stops any existing reader
 * and starts a fresh BrivoMexController, kept in the static GPSService.usbReader. A detach stops
 * and clears that reader and starts a timer that runs GpsServiceTask every ten seconds. Intents
 * whose device extra is null change nothing.
 */
package app.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.gps.GPSService;

import java.util.Timer;

import app.log.Log2;
import app.brivomex.SerialConfig;
import app.brivomex.BrivoMexController;
import app.brivomex.BrivoMexReader;
import btools.router.s_2;

public final class UsbEventReceiver extends BroadcastReceiver {
    public int mode;
    public final GPSService service;

    public UsbEventReceiver(GPSService gpsService) {
        this(gpsService, 1);
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (this.mode) {
            case 0:
                // new_data with a non-null data extra marks the route active and passes the text
                // on; a null extra does nothing. data_cancel clears the flag and sends -1 with an
                // empty string.
                if (!intent.getAction().equals("de.example.windis.new_data")) {
                    if (intent.getAction().equals("de.example.windis.data_cancel")) {
                        AFTrack.isRouteActive = false;
                        this.service.handleNmeaSentence(2, -1, "");
                        break;
                    }
                } else {
                    String data = intent.getStringExtra("data");
                    if (data != null) {
                        AFTrack.isRouteActive = true;
                        this.service.handleNmeaSentence(2, 4, data);
                        break;
                    }
                }
                break;
            default:
                String action = intent.getAction();
                // For the app's own attach action, the fresh SerialConfig is applied through
                // dispatch before the listener is set and the reader started.
                if (action.equals("com.example.aftrack.USBReader.ACTION_USB_DEVICE_ATTACHED")) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        if (this.service.usbTimer != null) {
                            this.service.usbTimer.cancel();
                        }
                        this.service.usbTimer = null;
                        device.getDeviceName();
                        if (GPSService.usbReader != null) {
                            GPSService.usbReader.stop();
                        }
                        GPSService.usbReader = new BrivoMexController(this.service, GPSService.model);
                        GPSService.usbReader.dispatch(new SerialConfig());
                        GPSService.usbReader.listener = new s_2(this.service);
                        GPSService.usbReader.start();
                        break;
                    }
                } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    // The system attach action does the same restart, but copies the fresh config
                    // into the reader's config while holding the reader's lock.
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        if (this.service.usbTimer != null) {
                            this.service.usbTimer.cancel();
                        }
                        this.service.usbTimer = null;
                        device.getDeviceName();
                        if (GPSService.usbReader != null) {
                            GPSService.usbReader.stop();
                        }
                        BrivoMexController controller = GPSService.usbReader = new BrivoMexController(this.service, GPSService.model);
                        SerialConfig serialConfig = new SerialConfig();
                        BrivoMexReader reader = controller.reader;
                        synchronized (reader) {
                            ((SerialConfig) reader.config).copyFrom(serialConfig);
                        }
                        GPSService.usbReader.listener = new s_2(this.service);
                        GPSService.usbReader.start();
                        break;
                    }
                } else if (!action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    if (action.equals("com.example.aftrack.USBReader.USB_PERMISSION")) {
                        UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    } else {
                        // Actions not handled above are only logged.
                        Log2.i("GPSService", "Unknown action ".concat(action));
                        break;
                    }
                } else {
                    // On detach the reader is stopped and cleared, so a later attach starts from
                    // nothing.
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        BrivoMexController brivoMexController = GPSService.usbReader;
                        if (brivoMexController != null) {
                            brivoMexController.stop();
                            GPSService.usbReader = null;
                        }
                        // Any timer already stored there is cancelled before the new timer
                        // replaces the field.
                        if (this.service.usbTimer != null) {
                            this.service.usbTimer.cancel();
                        }
                        this.service.usbTimer = new Timer();
                        // The first run comes after 10 s and then every 10 s, until a later attach
                        // or detach cancels the timer.
                        this.service.usbTimer.schedule(new GpsServiceTask(this.service, 2), 10000L, 10000L);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * A mode of 0 relays data broadcasts; any other value handles USB intents.
     */
    public UsbEventReceiver(GPSService gpsService, int mode) {
        this.mode = mode;
        this.service = gpsService;
    }
}
