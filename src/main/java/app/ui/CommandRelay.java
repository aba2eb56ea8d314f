/*
 * Forwards plugin commands in one of two ways: as a message to a UI handler, or as a checksummed
 * sentence over the Bluetooth GPS link held by the GPS service.
 */
package app.ui;

import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Message;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MainTabActivity;

import app.gps.BluetoothGpsConnection;
import app.gps.ConnectedThread;
import app.gps.ipc.PluginCommandHandlerStub;

/**
 * Binder stub that receives plugin commands. Mode 0 expects a SensorServiceConnection; any other
 * mode expects an NmeaServiceConnection.
 */
public final class CommandRelay extends PluginCommandHandlerStub {
    public final ServiceConnection connection;
    public final int mode;

    public CommandRelay(ServiceConnection connection, int mode) {
        this.mode = mode;
        this.connection = connection;
    }

    @Override
    public final void handleCommand(final int cmd, final int subcmd, String data) {
        switch (mode) {
            case 0:
                // Mode 0 posts message code 13 carrying cmd, subcmd and data; with no handler the
                // command is dropped.
                Handler handler = ((SensorServiceConnection) connection).handler;
                if (handler != null) {
                    Message message = Message.obtain(handler, 13);
                    message.arg1 = cmd;
                    message.arg2 = subcmd;
                    message.obj = data;
                    message.sendToTarget();
                }
                return;
            default:
                // Commands are dropped unless the connection has a context and the GPS service
                // exists.
                if ((( NmeaServiceConnection) connection).context != null
                        && AFTrack.gpsService != null) {

                    // A single-character checksum is zero-padded, so data ABC with checksum 7 is
                    // sent as ABC*07 followed by CR LF.
                    String chk = MainTabActivity.calcChecksum(data);
                    String checksum = String.format("%s*%s\r\n", data, chk.length() == 1 ? "0" + chk : chk);
                    BluetoothGpsConnection con = AFTrack.gpsService.btReader;
                    if (con != null) {
                        ConnectedThread thread;
                        // Only write while the connection is in the connected state
                        synchronized (con) {
                            // The thread reference is read under the lock but written to outside
                            // it, so the write itself does not hold the connection monitor.
                            if (BluetoothGpsConnection.state != 3) {
                                return;
                            }
                            thread = BluetoothGpsConnection.connectedThread;
                        }
                        thread.write(checksum);
                    }
                }
                return;
        }
    }
}
