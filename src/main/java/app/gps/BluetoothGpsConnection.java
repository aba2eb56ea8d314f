package app.gps;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import app.log.Log2;
import app.track.GpsTracker;
import app.ui.BackgroundThread;
import de.dortetia.aftrack.gps.GPSService;

import java.util.UUID;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread for connecting with
 * a device, and a thread for performing data transmissions when connected.
 */
public final class BluetoothGpsConnection {

    // Member fields
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Static, so all instances share it. ConnectedThread reads it without holding the lock. The
     * constructor resets it and both thread fields for every instance.
     */
    public static int state;
    public static Handler handler = null;
    public final String deviceAddress;
    public final GpsTracker fixState;
    public boolean started;
    public final GPSService service;

    public static BackgroundThread connectThread;
    public static ConnectedThread connectedThread;
    public final int maxRetries;
    public int retriesLeft;

    // Unique UUID for this application
    private static final UUID MY_UUID_SECURE = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3; // now connected to a remote
      // device
    public static final int STATE_STOPPED = 4; // stopped

    /**
     * Distinct from STATE_CONNECTING. ConnectedThread reconnects when it ends in this state or in
     * STATE_CONNECTED.
     */
    public static final int INTERNAL_STATE_CONNECTING = 1; // reconnecting after a lost connection

    public boolean secure;

    /**
     * Constructor. Prepares a new BluetoothBT session.
     *
     * @param uiHandler
     *            A Handler to send messages back to the UI
     */
    public BluetoothGpsConnection(GPSService service, String deviceAdr, GpsTracker fixState, boolean secure,
                                   Handler uiHandler) {
        state = STATE_NONE;
        this.handler = uiHandler;
        deviceAddress = deviceAdr;
        maxRetries = 60;
        // One above maxRetries. ConnectedThread decrements before each reconnect, so 61 allows 60
        // reconnects.
        retriesLeft = maxRetries + 1;
        this.secure = secure;
        this.fixState = fixState;
        this.service = service;
        connectThread = null;
        connectedThread = null;
    }

    public static void decrementRetries(BluetoothGpsConnection conn) {
        conn.retriesLeft--;
    }

    /**
     * After this, setState() ignores every change. Only the direct assignments in start2(),
     * reconnect() and the constructor leave STATE_STOPPED.
     */
    public final void stop() {
        setState(STATE_STOPPED);
        // Any reconnect that is already pending will find no retries and stop.
        retriesLeft = 0;
        // With no thread running, this returns before the UI message and the fixState reset.
        if (connectedThread == null && connectThread == null) {
            return;
        }
        synchronized (this) {
            setState(STATE_STOPPED);
            if (connectThread != null) {
                connectThread.closeSocket();
                try {
                    // Waits at most 100 ms for the connect thread to end.
                    connectThread.join(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                connectThread = null;
            }
            if (connectedThread != null) {
                connectedThread.closeAll();
                setState(STATE_STOPPED);
                connectedThread = null;
            }
        }
        if (handler != null) {
            Message.obtain(handler, 1000).sendToTarget();
        }
        if (fixState != null) {
            fixState.reset();
        }
    }

    public final synchronized void connectTo(BluetoothDevice device) {
        // Cancel any thread attempting to make a connection
        if (state == STATE_CONNECTING && connectThread != null) {
            connectThread.closeSocket();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.closeAll();
            connectedThread = null;
        }
        // Start the thread to connect with the given device
        connectThread = new BackgroundThread(this, device);
        connectThread.setPriority(Thread.MAX_PRIORITY);
        connectThread.start();
        // Ignored if stop() ran in the meantime.
        setState(STATE_CONNECTING);
    }

    /**
     * Replaces any previous connection. ConnectedThread.run() also sets STATE_CONNECTED when it
     * starts.
     */
    public final synchronized void connected(BluetoothSocket socket) {
        // Cancel the thread that completed the connection
        if (connectThread != null) {
            connectThread.closeSocket();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.closeAll();
            connectedThread = null;
        }
        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(this, socket, fixState, secure, handler);
        connectedThread.start();
        setState(STATE_CONNECTED);
    }

    /**
     * Connects to the configured device unless already started.
     */
    public final boolean start2() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log2.i("BT-GPS-Service", "Device does not support Bluetooth");
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }
        if (started) {
            return true;
        }
        synchronized (this) {
            // Cancel any thread attempting to make a connection
            state = STATE_NONE;
            started = true;
            if (connectThread != null) {
                connectThread.closeSocket();
                connectThread = null;
            }
            if (connectedThread != null) {
                connectedThread.closeAll();
                connectedThread = null;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = null;
            if (adapter != null) {
                try {
                    device = adapter.getRemoteDevice(deviceAddress);
                    connectTo(device);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    started = false;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reconnects to the device while retries are left, else stops.
     */
    public final synchronized void reconnect() {
        // check state stop and decrement retry-count
        if (state == STATE_NONE || state == STATE_STOPPED){
            return;
        }
        state = INTERNAL_STATE_CONNECTING;
        if (retriesLeft > 0) {
            // Start the thread to connect with the last device
            if (connectThread != null) {
                connectThread.closeSocket();
                connectThread = null;
            }
            if (connectedThread != null) {
                connectedThread.closeAll();
                connectedThread = null;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
                connectTo(device);
            }
        } else {
            stop();
        }
    }

    /**
     * STATE_STOPPED is final for this method. Every later call returns without a change.
     */
    public final synchronized void setState(int newState) {
        if (state == STATE_STOPPED) {
            return;
        }
        state = newState;
    }
}
