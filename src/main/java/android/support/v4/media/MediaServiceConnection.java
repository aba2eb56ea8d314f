package android.support.v4.media;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public final class MediaServiceConnection implements ServiceConnection {
    public final MediaBrowserState browser;

    public MediaServiceConnection(MediaBrowserState browser) {
        this.browser = browser;
    }

    // True while this is the browser's live connection; logs stale callbacks.
    public final boolean isCurrent(String str) {
        // True only when this object is browser.serviceConnection and the state is neither 0 nor 1.
        if (browser.serviceConnection == this
                && (browser.state != 0 && browser.state != 1)) {
            return true;
        }

        if (browser.state != 0 && browser.state != 1) {
            // Stale callbacks are logged only outside states 0 and 1.
            Log.i("MediaBrowserCompat", str + " for " + browser.serviceComponent
                    + " with mServiceConnection=" + browser.serviceConnection
                    + " this=" + this);
        }
        return false;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // Both callbacks run on the handler's thread: directly when already on it, otherwise
        // posted. This keeps the field updates in CallbackRunnable on one thread.
        if (Thread.currentThread() == browser.handler.getLooper().getThread()) {
            new CallbackRunnable(this, name, binder, 0).run();
        } else {
            browser.handler.post(new CallbackRunnable(this, name, binder, 0));
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        if (Thread.currentThread() == browser.handler.getLooper().getThread()) {
            new JobRunnable(0, this, name).run();
        } else {
            browser.handler.post(new JobRunnable(0, this, name));
        }
    }
}
