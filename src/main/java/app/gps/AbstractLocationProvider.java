package app.gps;

import app.brivomex.SerialConfig;
import app.brivomex.UnsupportedDeviceException;
import app.brivomex.UsbInputStream;
import app.brivomex.UsbOutputStream;

/**
 * Common base for raw GPS sources.
 */
public abstract class AbstractLocationProvider {
    /**
     * Typed Object, so subclasses cast them. GpsLocationProvider casts host to GPSService and
     * fixState to GpsTracker.
     */
    public final Object host;
    public final Object fixState;

    public AbstractLocationProvider(Object host, Object fixState) {
        this.host = host;
        this.fixState = fixState;
    }

    public abstract void stop();

    public abstract boolean start(boolean singleValue);

    public abstract void updateInterval(long interval, float minDistance);

    public abstract void setListener(SerialConfig config);

    public abstract void release() throws UnsupportedDeviceException;

    public abstract void reset();

    public abstract UsbInputStream getStatus();

    public abstract UsbOutputStream getConfig();
}
