package app.ui2;

import android.content.Context;
import android.widget.Toast;

/**
 * Posted to the UI thread. Mode 0: owner is a FileDownloadTask and value the percentage done, shown
 * in its progress dialog. Mode 1: owner is a Context and value a string resource, shown as a toast.
 */
public final class DownloadProgressRunnable implements Runnable {
    public final Object owner;
    public final int value;
    public final int mode;

    public DownloadProgressRunnable(Object owner, int value, int mode) {
        this.owner = owner;
        this.value = value;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            FileDownloadTask task = (FileDownloadTask) owner;
            task.progressDialog.setMessage(task.loadingText + " " + value + "%");
        } else {
            Toast.makeText((Context) owner, value, Toast.LENGTH_SHORT).show();
        }
    }
}
