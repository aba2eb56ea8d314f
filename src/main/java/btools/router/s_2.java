package btools.router;

import android.os.Handler;
import android.os.Looper;

import app.gps.NmeaParser;
import app.track.GpsTracker;
import app.ui.TaskRunnable;
import de.dortetia.aftrack.gps.GPSService;

/**
 * A colour choice (see RouteChoice), or the listener of the USB serial GPS reader. As a listener
 * it cuts the received bytes into NMEA lines and feeds them to the GPS model of the service in owner;
 * a reader error resets the fix on the main thread.
 */
public final class s_2 extends RouteChoice {
    private final StringBuilder line = new StringBuilder();

    public s_2(int kind) {
        super(kind);
    }

    public s_2(GPSService service) {
        super(0);
        this.owner = service;
    }

    /** Called by the reader with the bytes it received. */
    public void onNewData(byte[] data) {
        for (byte x : data) {
            char ch = (char) (x & 0xFF);
            if (ch != '\n' && ch != '\r') {
                line.append(ch);
            } else if (line.length() > 0) {
                String sentence = line.toString();
                line.setLength(0);
                GpsTracker tracker = GPSService.model;
                try {
                    if (tracker != null && NmeaParser.parseNmea(sentence, tracker, false)) {
                        ((GPSService) owner).onLocationUpdate(null);
                    }
                } catch (Exception e) {
                    // one bad sentence is dropped
                }
            }
        }
    }

    /** Called by the reader when it stops on an error: the fix is reset to "no fix". */
    public void onRunError(Exception e) {
        line.setLength(0);
        new Handler(Looper.getMainLooper()).post(new TaskRunnable(5, this));
    }
}
