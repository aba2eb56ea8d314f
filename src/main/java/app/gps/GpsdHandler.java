/*
 * Handles each message posted to it: when arg1 is -1 it posts message 1008 to the gpsd service's
 * static handler, if one exists, and in every case it sets the session's flushed flag.
 */
package app.gps;

import android.os.Handler;
import android.os.Message;

import de.dortetia.aftrack.gps.GpsdService;

import app.tiles.GpsSession;

public final class GpsdHandler extends Handler {

    public final GpsSession connListener;

    public GpsdHandler(GpsSession connListener) {
        this.connListener = connListener;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.arg1 == -1) {
            Handler handler = GpsdService.handler;
            if (handler != null) {
                Message.obtain(handler, 1008).sendToTarget();
            }
        }
        this.connListener.flushed = true;
    }
}
