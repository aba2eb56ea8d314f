package usb;

import app.brivomex.SerialConfig;

/**
 * Holds the serial line settings of a USB reader; callers lock the holder while changing them.
 */
public final class ConfigHolder {
    public SerialConfig config;
}
