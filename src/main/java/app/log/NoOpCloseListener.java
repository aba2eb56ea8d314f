/*
 * Close listener that ignores both the close and any IOException passed to it.
 */
package app.log;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

public final class NoOpCloseListener implements ParcelFileDescriptor.OnCloseListener
{
    @Override
    public final void onClose(IOException exception)
    {
        return;
    }
}
