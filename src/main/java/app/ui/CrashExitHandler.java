package app.ui;

import app.log.Log2;

public final class CrashExitHandler implements Thread.UncaughtExceptionHandler {

    public final int kind;

    public CrashExitHandler(int kind) { this.kind = kind; }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        // Both kinds log the thread and throwable under a different tag, then end the process with
        // exit status 2.
        switch (kind) {
            case 0:
                Log2.error("AFTrack", "blocked " + t, e);
                System.exit(2);
                break;
            default:
                Log2.error("GPSService", "blocked " + t, e);
                System.exit(2);
                break;
        }
    }
}
