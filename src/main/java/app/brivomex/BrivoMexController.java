package app.brivomex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;

import app.track.GpsTracker;
import btools.router.s_2;
import de.dortetia.aftrack.gps.GPSService;
import usb.ConfigHolder;

/**
 * Reads a GPS on the USB port as a serial (CDC ACM) device: opens the first attached device,
 * sets the line coding from the config and passes every block of received bytes to the listener
 * on its own thread. A read error stops the reader and is reported to the listener.
 */
public final class BrivoMexController implements Runnable {
    public static final String ACTION_USB_PERMISSION = "com.example.aftrack.USBReader.USB_PERMISSION";

    public final GPSService service;
    public final GpsTracker model;
    public final BrivoMexReader reader = new BrivoMexReader(0);
    public final ConfigHolder configHolder = new ConfigHolder();
    public s_2 listener;
    public UsbDeviceConnection connection;
    public UsbInterface dataInterface;
    public UsbInputStream input;
    public UsbOutputStream output;

    public BrivoMexController(GPSService service, GpsTracker model) {
        this.service = service;
        this.model = model;
        // the holder and the reader share one config
        configHolder.config = (SerialConfig) reader.config;
        reader.context = service;
        reader.usbManager = service.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Takes over the given settings; an open port gets them at once.
     */
    public final void dispatch(SerialConfig config) {
        synchronized (configHolder) {
            configHolder.config.copyFrom(config);
        }
        if (connection != null) {
            setLineCoding();
        }
    }

    public final void start() {
        Thread thread = new Thread(this, "UsbGpsReader");
        reader.readerThread = thread;
        thread.start();
    }

    public final void stop() {
        Thread thread = (Thread) reader.readerThread;
        reader.readerThread = null;
        close();
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public final void run() {
        try {
            open();
            reader.ready = Boolean.TRUE;
            byte[] buffer = new byte[4096];
            while (reader.readerThread == Thread.currentThread()) {
                int count = input.read(buffer, 0, buffer.length);
                if (count > 0 && listener != null) {
                    listener.onNewData(Arrays.copyOf(buffer, count));
                }
            }
        } catch (Exception e) {
            // an error after stop() is the closed connection, not a device fault
            if (reader.readerThread == Thread.currentThread() && listener != null) {
                listener.onRunError(e);
            }
        } finally {
            reader.ready = Boolean.FALSE;
            close();
        }
    }

    /**
     * Opens the first attached USB device, claims its data interface (the one with a bulk IN
     * endpoint) and applies the line coding.
     */
    public final void open() throws IOException {
        UsbManager manager = (UsbManager) reader.usbManager;
        if (manager == null || manager.getDeviceList().isEmpty()) {
            throw new IOException("No USB device attached");
        }
        UsbDevice device = manager.getDeviceList().values().iterator().next();
        if (!manager.hasPermission(device)) {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(service.getPackageName());
            manager.requestPermission(device, PendingIntent.getBroadcast(service, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            throw new IOException("No permission for USB device " + device.getDeviceName());
        }
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < device.getInterfaceCount() && in == null; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            out = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                    dataInterface = usbInterface;
                } else {
                    out = endpoint;
                }
            }
        }
        if (in == null) {
            throw new UnsupportedDeviceException("No serial data interface on " + device.getDeviceName());
        }
        connection = manager.openDevice(device);
        if (connection == null) {
            throw new IOException("Cannot open USB device " + device.getDeviceName());
        }
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("Cannot claim USB interface");
        }
        input = new UsbInputStream(connection, in);
        if (out != null) {
            output = new UsbOutputStream(connection, out);
        }
        setLineCoding();
    }

    /**
     * CDC SET_LINE_CODING (class request 0x20 to the interface) with the current config.
     */
    public final void setLineCoding() {
        byte[] coding;
        synchronized (configHolder) {
            coding = configHolder.config.toLineCoding();
        }
        UsbDeviceConnection conn = connection;
        if (conn != null) {
            conn.controlTransfer(0x21, 0x20, 0, 0, coding, coding.length, 1000);
        }
    }

    public final synchronized void close() {
        if (input != null) {
            input.close();
            input = null;
        }
        output = null;
        if (connection != null) {
            if (dataInterface != null) {
                connection.releaseInterface(dataInterface);
            }
            connection.close();
            connection = null;
        }
    }
}
