/*
 * Runs RouteManager.selectRoute with the stored value off the calling thread, ignores any
 * exception, and always sends empty message 0 to the handler, so the list refresh happens even on
 * failure.
 */
package app.ui2;

import android.os.Handler;

import app.track.RouteManager;

public final class DelayedSendThread extends Thread {
    public final long delayMillis;
    public final Handler handler;

    public DelayedSendThread(long delayMillis, ListRefreshHandler handler) {
        this.delayMillis = delayMillis;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            RouteManager.selectRoute(delayMillis);
        } catch (Exception ignored) {
        }
        handler.sendEmptyMessage(0);
    }
}
