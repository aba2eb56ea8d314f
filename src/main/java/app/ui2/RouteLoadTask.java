/*
 * Runs a route computation off the UI thread and then signals the handler with message 0.
 */
package app.ui2;

import android.os.Handler;

import app.track.RouteManager;

public final class RouteLoadTask extends Thread {
    public final Handler handler;
    public final long timestamp;
    public final boolean flag;
    public final int mode;

    public RouteLoadTask(long l1, int i, boolean z, ListRefreshHandler q) {
        this.timestamp = l1;
        this.mode = i;
        this.flag = z;
        this.handler = q;
    }

    @Override
    public final void run() {
        try {
            // Exceptions are printed and swallowed, so the handler is notified even when the
            // computation fails.
            RouteManager.computeRoute(this.mode, this.flag, timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(0);
    }
}
