package android.support.v4.media;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public final class MediaServiceConnection implements ServiceConnection {
    public final MediaBrowserState a;

    public MediaServiceConnection(MediaBrowserState browser) {
        this.a = browser;
    }

    // True while this is the browser's live connection; logs stale callbacks.
    public final boolean a(String str) {
        // True only when this object is a.h and the state is neither 0 nor 1.
        if (a.h == this
                && (a.g != 0 && a.g != 1)) {
            return true;
        }

        int i = a.g;
        if (i != 0 && i != 1) {
            // Stale callbacks are logged only outside states 0 and 1.
            Log.i("MediaBrowserCompat", str + " for " + a.b
                    + " with mServiceConnection=" + a.h
                    + " this=" + this);
        }
        return false;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // Both callbacks run on the handler's thread: directly when already on it, otherwise
        // posted. This keeps the field updates in CallbackRunnable on one thread.
        if (Thread.currentThread() == a.e.getLooper().getThread()) {
            new CallbackRunnable(this, name, binder, 0).run();
        } else {
            a.e.post(new CallbackRunnable(this, name, binder, 0));
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        if (Thread.currentThread() == a.e.getLooper().getThread()) {
            new JobRunnable(0, this, name).run();
        } else {
            a.e.post(new JobRunnable(0, this, name));
        }
    }
}
