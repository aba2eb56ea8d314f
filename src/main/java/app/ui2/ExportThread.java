/*
 * Runs one export on its own thread and then posts an empty message with what 0 to the handler.
 * Mode 0 exports a route by id; any other mode exports the track found at the selected index of
 * item. Failures are only logged, and the message is sent either way, so the receiver cannot tell
 * success from failure.
 */
package app.ui2;

import android.os.Handler;

import app.log.Log2;
import app.track.RouteManager;
import app.track.TrackManager;

public final class ExportThread extends Thread
{
    public final int mode;
    public final int selectedId;
    public final Handler handler;
    public final int exportType;
    public final String exportPath;
    public final ConfigListener item;

    public ExportThread(final ConfigListener item, final int selectedId, final int exportType, final String exportPath, final ExportResultHandler handler, final int mode) {
        this.mode = mode;
        this.item = item;
        this.selectedId = selectedId;
        this.exportType = exportType;
        this.exportPath = exportPath;
        this.handler = handler;
    }
    
    @Override
    public final void run() {
        switch (mode) {
            default: {
                try {
                    // The cast to ExportAction sits inside the try, so a ClassCastException for
                    // another item type is logged like any export error.
                    TrackManager.exportTrack(TrackManager.trackAt(((ExportAction)this.item).selectedIndex), selectedId, exportType, exportPath);
                }
                catch (Exception ex) {
                    Log2.info("export", ex.getLocalizedMessage());
                }
                handler.sendEmptyMessage(0);
                return;
            }
            case 0: {
                try {
                    RouteManager.exportRoute(selectedId, exportType, exportPath);
                }
                catch (Exception ex2) {
                    Log2.info("export", ex2.getLocalizedMessage());
                }
                handler.sendEmptyMessage(0);
            }
        }
    }
}
