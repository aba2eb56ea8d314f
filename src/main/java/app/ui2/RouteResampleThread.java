package app.ui2;

import android.os.Handler;

import app.track.RouteManager;

/**
 * Routes the points of one route of the list again through the routing service with the chosen
 * profile, into a new route or in place, then tells the handler.
 */
public final class RouteResampleThread extends Thread {
    public final long position;
    public final int profile;
    public final boolean makeNew;
    public final Handler handler;

    public RouteResampleThread(long position, int profile, boolean makeNew, Handler handler) {
        super("RouteResample-Thread");
        this.position = position;
        this.profile = profile;
        this.makeNew = makeNew;
        this.handler = handler;
    }

    @Override
    public final void run() {
        try {
            RouteManager.computeRoute(this.profile, this.makeNew, this.position);
        } finally {
            this.handler.sendEmptyMessage(0);
        }
    }
}
