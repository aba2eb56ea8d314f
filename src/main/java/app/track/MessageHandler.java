/*
 * Handler whose reaction is fixed by mode at construction. In mode 0 each message refreshes the
 * map view and starts a RouteWorkerThread with this handler and 1. In any other mode it logs the
 * message's what value before the localized lines-imported text.
 */
package app.track;

import android.os.Handler;
import android.os.Message;

import app.log.Log2;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

public final class MessageHandler extends Handler {
    public final int mode;

    public MessageHandler(int mode) {
        this.mode=mode;
    }

    @Override  // android.os.Handler
    public final void handleMessage(Message message) {
        switch(mode) {
            case 0:
                AFTrack.refreshMapView();
                new RouteWorkerThread(this,
                        "TrackManager Ext--Thread",
                        1).start();
                return;
            default:
                // what carries a count here, such as the number of pictures PhotoGeotagger
                // matched.
                Log2.log(AFTrack.getAppContext(),
                    message.what+" "+AFTrack.getAppContext().getResources().
                        getText(R.string.lines_imported).toString());
                return;
        }
    }
}
