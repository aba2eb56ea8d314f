package app.brivomex;

import java.io.IOException;

/**
 * Thrown when a USB device offers no serial data interface (no bulk endpoint to read from).
 */
public final class UnsupportedDeviceException extends IOException {
    public UnsupportedDeviceException(String message) {
        super(message);
    }
}
