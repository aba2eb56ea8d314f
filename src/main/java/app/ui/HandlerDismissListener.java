package app.ui;

import android.content.DialogInterface;
import android.os.Handler;

/**
 * Removes the pending task from its handler when the dialog is dismissed, so the task cannot run
 * afterwards. Both kinds do the same.
 */
public final class HandlerDismissListener implements android.content.DialogInterface.OnDismissListener {

    public final int kind;
    public final Object target;
    public final Handler handler;
    public final Runnable task;

    public HandlerDismissListener(Object target, Handler handler, Runnable task, int kind) {
        this.kind = kind;
        this.target = target;
        this.handler = handler;
        this.task = task;
    }

    @Override
    public final void onDismiss(android.content.DialogInterface dialog) {
        switch (kind) {
            case 0:
                handler.removeCallbacks(task);
                break;
            default:
                handler.removeCallbacks(task);
                break;
        }
    }
}
