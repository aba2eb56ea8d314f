/*
 * Loads pending tracks or routes onto a RouteOverlay and makes the first one loaded the current
 * selection. Mode 0 walks RouteManager.routes, taking entries listed in pendingRoutes whose
 * hashStage is 1. Any other mode walks TrackManager.tracks, taking entries listed in pendingFill.
 * Each match has its points loaded from the database when empty and drawn, then gets its date-line
 * flag. The first match also records its id, becomes the current TaskRef and triggers
 * AFTrack.notifyLoaded.
 */
package app.track;

import android.os.Looper;

import overlay.RouteOverlay;
import app.style.RouteStyle;

import de.dortetia.aftrack.AFTrack;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public  final class RouteLoadThread extends Thread{
	public final int mode;
	public final RouteOverlay map;
	
	public RouteLoadThread(String name, RouteOverlay map, int mode){
		super(name);
		this.mode = mode;
		this.map = map;		
	}
	
	@Override
	public  final void run(){
		TrackStatistics track;
		// Counts the matched entries. Only its zero value is used, to pick the first match.
		int loaded = 0;
		switch (mode) {
			case 0 : {
				try {
					for(Iterator<TrackStatistics> i = RouteManager.routes.iterator(); i.hasNext();) {
						track = i.next();
						// Skips a route unless it is pending and its hashStage is 1.
						if ((!RouteManager.pendingRoutes.contains(track.startMillis)) || track.hashStage != 1);
						else {
				    		CopyOnWriteArrayList<TrackPoint> pts = track.points;
							if (pts.size() == 0) {
								RouteManager.routeDb.loadTrackPoints(track, track.pointCount, false);
							}

				    		for (TrackPoint point : pts) {
				    			// A fresh RouteStyle is built from track.currentSegment for each
				    			// point.
				    			RouteStyle style = new RouteStyle(track.currentSegment);
								map.addPoint(track.startMillis, point, style);
							}
				    		map.setDateLineCrossing(track.finished);
			    			
			      			// Only the first matching route becomes current. Later matches are
			      			// drawn only.
			      			if (loaded == 0) {
			    				RouteManager.lastRouteId = track.startMillis; 
			    				RouteManager.currentRoute = new TaskRef(track, 0);
				        		AFTrack.instance.notifyLoaded(7);
							} 
							loaded++;
			      		}	      		
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
			default : {
				// Prepares a Looper for this thread if it has none. The message loop itself is
				// never started here.
				if (Looper.myLooper() == null) {
			           Looper.prepare();
			    }
				// Unlike mode 0, this loop has no try/catch, so an exception ends the thread
				// uncaught.
				for(Iterator<TrackStatistics> i = TrackManager.tracks.iterator(); i.hasNext();) {
					track = i.next();
					// Tracks are selected by pendingFill alone, with no hashStage check.
					if ((!TrackManager.pendingFill.contains(track.startMillis)));
					else {
			    		CopyOnWriteArrayList<TrackPoint> pts = track.points;
						if (pts.size() == 0) {
							TrackManager.database.loadTrackPoints(track, track.pointCount, false);
						}
						for (TrackPoint point : pts) {
							RouteStyle style = new RouteStyle(track.currentSegment);
							map.addPoint(track.startMillis, point, style);
		    			}
			    		map.setDateLineCrossing(track.finished);
		    			// Only the first matching track becomes the current session, with
		    			// notifyLoaded(6) instead of 7.
		    			if (loaded == 0) {
		    				TrackManager.lastTrackId = track.startMillis;
		    				TrackManager.currentSession = new TaskRef(track, 1);
			        		AFTrack.instance.notifyLoaded(6);
						} 
		      			loaded++;
		      			
		      		}	      		
			}
				break;
			}
		}
	}
}
