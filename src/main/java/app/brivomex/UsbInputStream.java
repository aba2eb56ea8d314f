package app.brivomex;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads from the bulk IN endpoint of a USB serial device. Each read queues one request of at most
 * one packet and waits for it; it returns the bytes that arrived (0 when the packet was empty).
 */
public final class UsbInputStream extends InputStream {
    public final UsbDeviceConnection connection;
    public final UsbEndpoint endpoint;
    public final UsbRequest request = new UsbRequest();
    public final ByteBuffer buffer;

    public UsbInputStream(UsbDeviceConnection connection, UsbEndpoint endpoint) throws IOException {
        this.connection = connection;
        this.endpoint = endpoint;
        this.buffer = ByteBuffer.allocate(Math.max(1, endpoint.getMaxPacketSize()));
        if (!request.initialize(connection, endpoint)) {
            throw new IOException("USB request not initialized");
        }
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n;
        while ((n = read(one, 0, 1)) == 0) {
        }
        return n < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        buffer.clear();
        int size = Math.min(len, buffer.capacity());
        if (!request.queue(buffer, size)) {
            throw new IOException("USB read request failed");
        }
        if (connection.requestWait() != request) {
            throw new IOException("USB read interrupted");
        }
        int count = buffer.position();
        buffer.flip();
        buffer.get(b, off, count);
        return count;
    }

    @Override
    public void close() {
        request.close();
    }
}
