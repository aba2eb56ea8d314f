/*
 * Timer task that passes periodic work to the UI side. The RouteOverlay2 constructor creates kind
 * 0, which posts a TaskRunnable with code 2 to the UI thread of the overlay fragment's activity.
 * The TrackLogger constructor creates kind 1, which sends an empty message through the given
 * Handler.
 */
package app.map5;

import android.os.Handler;
import android.widget.ImageView;

import app.gps.TrackLogger;
import app.ui.TaskRunnable;

import java.util.TimerTask;

	 public final class UpdateTask extends TimerTask {
	        
	    public final int kind;
	    public final Object owner, payload;

		public UpdateTask(RouteOverlay2 x, ImageView v) {
			kind = 0;
			this.owner = x;
			this.payload = v;
			
		}

		@Override
		public final void run() {  
			switch (kind) {
			case 0 :
				// A NullPointerException, such as one from a fragment with no activity, is printed
				// instead of escaping and stopping the timer thread.
				try {
					if ( ((RouteOverlay2)owner).mapFragment != null ) {                
						((RouteOverlay2)owner).mapFragment.getActivity().runOnUiThread(new TaskRunnable(2, this));
					}
				} 
				catch ( NullPointerException e ) 
				{ e.printStackTrace(); }
			    break;
			    
			    
			default :
				final Handler uiHandler = (Handler)payload;
				uiHandler.sendMessage(uiHandler.obtainMessage());
				break;
		
			}
			
		}

		public UpdateTask(TrackLogger owner, Handler uiHandler) {
			kind = 1;
			this.owner = owner;
			this.payload = uiHandler;
		}

	 }
