/*
 * Sends bytes to the bulk OUT endpoint of a USB serial device through blocking bulk transfers,
 * each waiting at most timeout milliseconds.
 */
package app.brivomex;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to the bulk OUT endpoint of a USB serial device.
 */
public final class UsbOutputStream extends OutputStream {
    public final UsbDeviceConnection connection;
    public final UsbEndpoint endpoint;
    public int timeout = 1000;

    public UsbOutputStream(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            // A transfer may send fewer bytes than asked; off and len advance by the count sent
            // until all are out, and a negative count raises IOException.
            int n = connection.bulkTransfer(endpoint, b, off, len, timeout);
            if (n < 0) {
                throw new IOException("USB write failed");
            }
            off += n;
            len -= n;
        }
    }
}
