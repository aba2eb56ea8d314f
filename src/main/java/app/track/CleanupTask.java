/*
 * Timer task that prunes stale entries from one of two shared maps and then signals that map's
 * handler. Mode 0 removes aircraft unseen for over 60 seconds from AisMessages.aircraft. Any other
 * mode removes ships from AisShipStore.pendingShips that are older than 10 minutes. Each removal
 * also unregisters the key from LocationRegistry, and then message 1000 is sent if a handler
 * exists.
 */
package app.track;

import android.os.Handler;
import android.os.Message;

import util.AisMessages;
import app.gps.LocationRegistry;

public final class CleanupTask extends java.util.TimerTask {
    public final int mode;

    public CleanupTask(int n)  {
        mode=n;
    }

    @Override public final void run() {
        switch(mode) {
            case 0: {
                // cancel() only stops later runs, so this pass still prunes but sends no message
                // because the handler is null.
                if (AisMessages.handler == null) {
                    cancel();
                }
                for (Aircraft aircraft : AisMessages.aircraft.values()) {
                    if (System.currentTimeMillis() - aircraft.lastSeen > 60000L) {
                        AisMessages.aircraft.remove(aircraft.icao);
                        LocationRegistry.unregister(AisMessages.context, aircraft.icao);
                    }
                }
                Handler handler = AisMessages.handler;
                if (handler != null) {
                    Message.obtain(handler, 1000).sendToTarget();
                }
                return;
            }
            default: {
                if (AisShipStore.handler == null) {
                    cancel();
                }
                for (ShipInfo shipInfo : AisShipStore.pendingShips.values()) {
                    // 600000 ms is 10 minutes, and ships of message type 4 or 21 are never removed
                    // here, however old.
                    if (System.currentTimeMillis() - shipInfo.timestamp > 600000L && ((shipInfo.msgType != 4) && (shipInfo.msgType != 21))) {
                        String mmsi = shipInfo.mmsi;
                        AisShipStore.pendingShips.remove(mmsi);
                        LocationRegistry.unregister(AisShipStore.context, mmsi);
                    }
                }
                Handler handler = AisShipStore.handler;
                if (handler != null) {
                    Message.obtain(handler, 1000).sendToTarget();
                }
            }
        }
    }
}
