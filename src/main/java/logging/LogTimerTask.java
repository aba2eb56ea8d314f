package logging;

import android.os.Handler;
import android.os.Message;

import java.util.TimerTask;

import app.gps.TrackLogger;

/**
 * Fires once per log interval on the logger's timer and hands the work to the handler, which
 * records the current position on its own thread.
 */
public final class LogTimerTask extends TimerTask {
    public final TrackLogger logger;
    public final Handler handler;

    public LogTimerTask(TrackLogger logger, Handler handler) {
        this.logger = logger;
        this.handler = handler;
    }

    @Override
    public final void run() {
        Message.obtain(handler, 0, logger).sendToTarget();
    }
}
