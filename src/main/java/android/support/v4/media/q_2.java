package android.support.v4.media;

import android.util.Log;

/**
 * Debug switch of the media browser connection (m_2, MediaServiceConnection): on when the "MediaBrowserCompat" log
 * tag is enabled at debug level.
 */
public final class q_2 {
    public static final boolean b = Log.isLoggable("MediaBrowserCompat", Log.DEBUG);

    private q_2() {
    }
}
