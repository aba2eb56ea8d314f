package platform;

import app.plugin.adapter.MapPluginAdapter;
import core.ThrowableSuppressorBase;

/**
 * The platform helpers in use: the fullest set (suppressed exceptions, ThreadLocalRandom).
 */
public final class PlatformSupport {
    public static final ThrowableSuppressorBase implementation = new MapPluginAdapter();
}
