package android.support.v4.media;

import android.util.Log;

/**
 * Debug switch of the media browser connection (MediaBrowserState, MediaServiceConnection): on when the "MediaBrowserCompat" log
 * tag is enabled at debug level.
 */
public final class MediaBrowserDebug {
    public static final boolean DEBUG = Log.isLoggable("MediaBrowserCompat", Log.DEBUG);

    private MediaBrowserDebug() {
    }
}
