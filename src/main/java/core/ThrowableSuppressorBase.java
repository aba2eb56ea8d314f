package core;

import app.rand.RandomSource;
import app.rand.ThreadLocalRandomSource;

/**
 * Platform helpers with the plainest behaviour; app.error.ThrowableSuppressor and
 * app.plugin.adapter.MapPluginAdapter replace them where the platform offers more.
 */
public abstract class ThrowableSuppressorBase {

    /**
     * Records exception as suppressed by cause.
     */
    public void suppress(Throwable cause, Throwable exception) {
        cause.addSuppressed(exception);
    }

    /**
     * The random source: one java.util.Random per thread.
     */
    public RandomSource createDelegate() {
        return new ThreadLocalRandomSource();
    }
}
