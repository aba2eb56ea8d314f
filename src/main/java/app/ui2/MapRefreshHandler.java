/*
 * Calls the fragment's refreshAll for every message it receives, whatever its type code or the
 * message's content, on the thread of the Looper bound at construction.
 */
package app.ui2;

import android.os.Handler;
import android.os.Message;

/** Provides a handle to perform a refresh of a map fragment */
public final class MapRefreshHandler extends Handler {
	public final NormalMapFragment fragment;
	public final int type;

    public MapRefreshHandler( NormalMapFragment fragment, int type) {
        super();
        this.type = type;
        this.fragment = fragment;
    }

    @Override
   	public final void handleMessage(final Message message) {
       	switch (this.type) {
       		case 0:
       			this.fragment.refreshAll();
               	break;
            default:
            	this.fragment.refreshAll();
            	break;	
        }
    } 
}
