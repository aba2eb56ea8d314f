package android.support.v4.media;

import android.content.ComponentName;
import android.content.Context;
import android.media.browse.MediaBrowser;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

/**
 * State of a connection to a media browser service: the service component, the app's
 * callback, the root hints, the handler for the replies, the state (0 disconnecting,
 * 1 disconnected, 2 connecting/connected, 4 suspended), the service connection, the service
 * proxy and the reply messenger.
 */
public final class MediaBrowserState {
    public final Context context;
    public final ComponentName serviceComponent;
    public final MediaBrowser.ConnectionCallback callback;
    public final Bundle rootHints;
    public final UiHandler handler;
    public int state = 1;
    public MediaServiceConnection serviceConnection;
    public p_2 serviceBinderWrapper;
    public Messenger callbacksMessenger;

    public MediaBrowserState(Context context, ComponentName service, MediaBrowser.ConnectionCallback callback, Bundle rootHints, UiHandler handler) {
        this.context = context;
        this.serviceComponent = service;
        this.callback = callback;
        this.rootHints = rootHints == null ? null : new Bundle(rootHints);
        this.handler = handler;
    }

    /** Logs the connection state. */
    public final void dump() {
        Log.d("MediaBrowserCompat", "MediaBrowserCompat...");
        Log.d("MediaBrowserCompat", "  mServiceComponent=" + serviceComponent);
        Log.d("MediaBrowserCompat", "  mCallback=" + callback);
        Log.d("MediaBrowserCompat", "  mRootHints=" + rootHints);
        Log.d("MediaBrowserCompat", "  mState=" + state);
        Log.d("MediaBrowserCompat", "  mServiceConnection=" + serviceConnection);
        Log.d("MediaBrowserCompat", "  mServiceBinderWrapper=" + serviceBinderWrapper);
        Log.d("MediaBrowserCompat", "  mCallbacksMessenger=" + callbacksMessenger);
    }
}
