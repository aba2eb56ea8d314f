/*
 * Draws route points onto a RouteOverlay, using the one style given at construction. Mode 0 draws
 * the points of RouteManager.currentRoute. Every other mode redraws each route whose hashStage is
 * 7, first loading its points from routeDb when the in-memory list is empty. An exception is
 * printed and stops the rest of the drawing.
 */
package app.track;

import overlay.RouteOverlay;
import app.style.RouteStyle;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RouteDrawThread extends Thread{
	public final int mode;
	public final RouteOverlay map;
	public final RouteStyle style;
	
	public RouteDrawThread(String name, RouteOverlay map, RouteStyle style, int mode){
		super(name);
		this.mode = mode;
		this.map = map;
		this.style = style;		
	}
	
	@Override
	public  final void run(){
		TrackStatistics track;
		switch (mode) {
			case 0 : {
				try {
					// In this branch the date-line flag is set before the points are added, and
					// each point is keyed by currentRoute.getValue().
					map.setDateLineCrossing(RouteManager.currentRoute.task.finished);
					for (TrackPoint point : RouteManager.currentRoute.task.points) {
						map.addPoint(RouteManager.currentRoute.getValue(), point, style);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			default : {
				try {
					for(Iterator<TrackStatistics> i = RouteManager.routes.iterator(); i.hasNext();) {
						track = i.next();
						// The empty if-branch skips every route whose hashStage is not 7.
						if (track.hashStage != 7);
						else {
				    		CopyOnWriteArrayList<TrackPoint> pts = track.points;
							if (pts.size() == 0) {
								// Points are loaded only when the list is empty. The pts list is
								// iterated just after this call.
								RouteManager.routeDb.loadTrackPoints(track, track.pointCount, false);
							}

				    		for (TrackPoint point : pts) {		    			
								map.addPoint(track.startMillis, point, style);
							}
				    		// In this branch the date-line flag is set after the points are added.
				    		map.setDateLineCrossing(track.finished);
			      		}	      		
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
	}
}
