package android.support.v4.media;

import android.content.ComponentName;
import android.content.Context;
import android.media.browse.MediaBrowser;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

/**
 * State of a connection to a media browser service: the service component b, the app's
 * callback c, the root hints d, the handler e for the replies, the state g (0 disconnecting,
 * 1 disconnected, 2 connecting/connected, 4 suspended), the service connection h, the service
 * proxy i and the reply messenger j.
 */
public final class MediaBrowserState {
    public final Context a;
    public final ComponentName b;
    public final MediaBrowser.ConnectionCallback c;
    public final Bundle d;
    public final UiHandler e;
    public int g = 1;
    public MediaServiceConnection h;
    public p_2 i;
    public Messenger j;

    public MediaBrowserState(Context context, ComponentName service, MediaBrowser.ConnectionCallback callback, Bundle rootHints, UiHandler handler) {
        this.a = context;
        this.b = service;
        this.c = callback;
        this.d = rootHints == null ? null : new Bundle(rootHints);
        this.e = handler;
    }

    /** Logs the connection state. */
    public final void f() {
        Log.d("MediaBrowserCompat", "MediaBrowserCompat...");
        Log.d("MediaBrowserCompat", "  mServiceComponent=" + b);
        Log.d("MediaBrowserCompat", "  mCallback=" + c);
        Log.d("MediaBrowserCompat", "  mRootHints=" + d);
        Log.d("MediaBrowserCompat", "  mState=" + g);
        Log.d("MediaBrowserCompat", "  mServiceConnection=" + h);
        Log.d("MediaBrowserCompat", "  mServiceBinderWrapper=" + i);
        Log.d("MediaBrowserCompat", "  mCallbacksMessenger=" + j);
    }
}
