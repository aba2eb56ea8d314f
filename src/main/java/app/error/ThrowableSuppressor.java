/*
 * Adds one throwable to another as a suppressed exception, after passing both arguments to
 * FileUtils.checkNotNull.
 */
package app.error;

import app.files.FileUtils;
import core.ThrowableSuppressorBase;

public class ThrowableSuppressor extends ThrowableSuppressorBase {
    @Override
    public final void suppress(Throwable cause, Throwable exception) {
        FileUtils.checkNotNull(cause, "cause");
        FileUtils.checkNotNull(exception, "exception");
        cause.addSuppressed(exception);
    }
}
