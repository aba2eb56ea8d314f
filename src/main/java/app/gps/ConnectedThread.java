/*
 * Runs one connected Bluetooth session. The constructor opens the socket's streams, and run()
 * reads ASCII lines, passes each to NmeaParser and, for each line it parses, notifies the service
 * and posts message 1000 to the UI handler. Reading stops when the static
 * BluetoothGpsConnection.state leaves STATE_CONNECTED, when reading throws, or when no line
 * arrives for 5 seconds. On exit it closes everything and, if the state is still connected or
 * reconnecting, uses one retry and calls reconnect(). write() and run() coordinate through the
 * running flag and that shared state.
 */
package app.gps;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import app.log.Log2;
import app.track.GpsTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * This thread runs during a connection with a remote device.
 * It handles all incoming and outgoing transmissions.
 */
public final class ConnectedThread extends Thread {
    public final BluetoothSocket socket;
    public final GpsTracker fixState;
    public final InputStream input;
    public final OutputStream output;
    public final PrintStream printer;
    /**
     * Set to true by run() just before the first write; write() waits on it so nothing is sent
     * before reading starts.
     */
    public boolean running = false;
    public Handler handler = null;

    public final BluetoothGpsConnection connection;

    public ConnectedThread(
            BluetoothGpsConnection connection,
            BluetoothSocket socket,
            GpsTracker fixState,
            boolean mode,
            Handler uiHandler) {
        this.connection = connection;
        setName("ConnectedBTThread");
        this.socket = socket;
        handler = uiHandler;
        this.fixState = fixState;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        PrintStream tmpPrinter = null;
        try {
            // If either getter throws, the error is only logged and every stream field not yet
            // assigned stays null.
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
            // auto flush off
            tmpPrinter = tmpOut != null ? new PrintStream(tmpOut, false, "US-ASCII"): null;
        } catch (IOException e) {
            Log2.error("BT-ConnectedThread", "streams not created", e);
        }
        input = tmpIn;
        output = tmpOut;
        printer = tmpPrinter;
    }

    /**
     * An IOException from any close skips the remaining steps, so the fix state may not be reset
     * and the handler may not be notified.
     */
    public final void closeAll() {
        try {
            if (socket != null) {
                socket.close();
            }
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (fixState != null) {
                fixState.reset();
            }
            if (handler != null) {
                Message.obtain(handler, 1000).sendToTarget();
            }
        } catch (IOException e) {
            Log2.error("BT-ConnectedThread", "clear streams/socket failed", e);
        }
    }

    /**
     * Write a string to the output stream.
     */
    public final void write(String str) {
        // while connected, wait until the reading loop is running
        try {
            // The loop always sleeps at least 100 ms, then keeps waiting while connected but not
            // yet running; in any other state the string is dropped unsent.
            int state;
            do {
                Thread.sleep(100);
                state = BluetoothGpsConnection.state;
            } while (state == BluetoothGpsConnection.STATE_CONNECTED && !running);
            if (state == BluetoothGpsConnection.STATE_CONNECTED &&
                    running) {
                printer.print(str);
                printer.flush();
            }
        } catch (InterruptedException e) {
            Log2.error("BT-ConnectedThread", "write str failed ", e);
        }
    }

    /**
     * Read NMEA lines until the socket closes.
     */
    @Override
    public final void run() {
        BufferedReader br;
        try {
            InputStreamReader isr = new InputStreamReader(input, "US-ASCII");
            // The 16384-char buffer lets ready() report lines that have already arrived without
            // blocking the loop.
            br = new BufferedReader(isr, 16384);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        // Both times start equal, so the 5-second window begins now; for example, if the last line
        // arrived at uptime 10000 ms, the loop ends at the first check after 15000 ms.
        long lastReadTime = SystemClock.uptimeMillis();
        long now = lastReadTime;
        connection.setState(BluetoothGpsConnection.STATE_CONNECTED);
        // A successful connection refills the retry budget, for example to 61 when maxRetries is
        // 60.
        connection.retriesLeft = connection.maxRetries + 1;
        running = true;
        // A fixed command string is sent once, after running is set so that write() does not wait.
        write("$PMTK314,-1*04\r\n");
        try {
            // continue until inactive 5 sec
            while (BluetoothGpsConnection.state == BluetoothGpsConnection.STATE_CONNECTED &&
                    now < lastReadTime + 5000) {
                // Polling ready() with a 500 ms sleep keeps the loop from blocking in readLine, so
                // the state and the timeout are checked again about twice a second.
                if (!br.ready()) {
                    Thread.sleep(500);
                } else {
                    String line = br.readLine();
                    try {
                        // A parse exception is logged and the line is skipped; the read still
                        // counts as activity below, so bad lines do not trigger the timeout.
                        if (NmeaParser.parseNmea(line, fixState, false)) {
                            connection.service.onLocationUpdate(null);
                            if (handler != null) {
                                Message.obtain(handler, 1000).sendToTarget();
                            }
                        }
                    } catch (Exception e) {
                        Log2.i("AFTrack", "line error " + line);
                        Log2.i("AFTrack", "line error " + e);
                        e.printStackTrace();
                    }
                    running = true;
                    lastReadTime = SystemClock.uptimeMillis();
                }
                now = SystemClock.uptimeMillis();
            }
        } catch (IOException e) {
            Log2.error("BT-ConnectedThread", "reading io failed", e);
            // Moving to the reconnecting state, unless stopped, makes the finally block try again;
            // setState ignores the change anyway once the state is STATE_STOPPED.
            if (BluetoothGpsConnection.state != BluetoothGpsConnection.STATE_STOPPED) {
                connection.setState(BluetoothGpsConnection.INTERNAL_STATE_CONNECTING);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log2.error("BT-ConnectedThread", "reading failed", e);
            if (BluetoothGpsConnection.state != BluetoothGpsConnection.STATE_STOPPED) {
                connection.setState(BluetoothGpsConnection.INTERNAL_STATE_CONNECTING);
            }
        } finally {
            // close all streams and socket
            closeAll();
            // The state is still STATE_CONNECTED after a timeout exit. The retry count is
            // decremented before reconnect(), which calls stop() when none are left.
            if( (BluetoothGpsConnection.state == BluetoothGpsConnection.STATE_CONNECTED) ||
                    (BluetoothGpsConnection.state == BluetoothGpsConnection.INTERNAL_STATE_CONNECTING) ) {
                // try to reconnect to the existing device
                BluetoothGpsConnection.decrementRetries(connection);
                connection.reconnect();
            }
        }
    }
}
