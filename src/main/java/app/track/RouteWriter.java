/*
 * Callbacks a route exporter receives, from begin with statistics and an output stream, through
 * header, point, waypoint and summary writes, to close.
 */
package app.track;

import java.io.OutputStream;

public interface RouteWriter {	
	void begin(TrackStatistics r, int smoothingFactor, OutputStream o);
	
	void writeSummary(TrackPoint p);
	
	void writeRoutePoint(TrackPoint trackPoint);
	
	void writeTrackPoint(TrackPoint trackPoint);

	void endSection();
	
	void close();
	
	void writeHeader();
	
	void writeWaypoint(Waypoint wp);

	void beginTrack();
	
	void endTrack();
}
