/*
 * Abstract base for location sources that stores a host and a fix-state object and declares start,
 * stop and updateInterval for subclasses to implement. Its serial-port methods all throw
 * UnsupportedOperationException, so a call to any of them fails unless a subclass overrides it.
 */
package app.gps;

import app.brivomex.SerialConfig;
import app.brivomex.UnsupportedDeviceException;
import app.brivomex.UsbInputStream;
import app.brivomex.UsbOutputStream;

/**
 * Common base for raw GPS sources.
 */
public abstract class AbstractLocationProvider {
    public final Object host;
    public final Object fixState;

    public AbstractLocationProvider(Object host, Object fixState) {
        this.host = host;
        this.fixState = fixState;
    }

    public abstract void stop();

    /**
     * The flag asks for a single reading instead of continuous updates, and the return value
     * reports whether starting succeeded.
     */
    public abstract boolean start(boolean singleValue);

    public abstract void updateInterval(long interval, float minDistance);

    // Serial port operations: no location provider supports them.
    public void setListener(SerialConfig config) { throw new UnsupportedOperationException(); }

    public void release() throws UnsupportedDeviceException { throw new UnsupportedOperationException(); }

    public void reset() { throw new UnsupportedOperationException(); }

    public UsbInputStream getStatus() { throw new UnsupportedOperationException(); }

    public UsbOutputStream getConfig() { throw new UnsupportedOperationException(); }
}
