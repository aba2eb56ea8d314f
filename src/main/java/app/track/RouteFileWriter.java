/*
 * Writes a route as a plain text overlay. begin binds a PrintWriter to the given stream and resets
 * the counter. writeHeader emits fixed sections, writeRoutePoint emits numbered longitude and
 * latitude keys, writeWaypoint emits wpt blocks and writeSummary emits the point total. Route
 * points and waypoints share one counter, and both stop writing after the 102nd entry.
 */
package app.track;

import app.log.GeoFormat;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * RouteWriter that writes an overlay file with numbered XKoord/YKoord
 * route points and wpt entries for waypoints; at most 102 points are written.
 */
public final class RouteFileWriter implements RouteWriter {
	/**
	 * Formats waypoint times in UTC because the static block sets the zone once; a recordedAt of 0
	 * is read as epoch milliseconds and prints as 1970-01-01T00:00:00Z.
	 */
	public static
	final SimpleDateFormat dateFormat
	= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static { dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); }
	/**
	 * Counts entries across route points and waypoints, so indices 0 to 101 are shared between
	 * both kinds.
	 */
	public int pointCount;
	public PrintWriter writer = null;
	public TrackStatistics route;

	@Override
	public final void writeRoutePoint(TrackPoint point) {
		// At a count of 101 the point is still written as XKoord101 and YKoord101; at 102 the
		// method returns before incrementing, so the count stays at 102.
		if (pointCount > 101) {
			return;
		}
		if (writer != null) {
			writer.format("XKoord%d=", new Object[] { Integer.valueOf(pointCount)});
			writer.print(point.longitude + "\n");
			writer.format("YKoord%d=", new Object[] { Integer.valueOf(pointCount)});
			writer.print(point.latitude + "\n");
		}
		// The count advances even when the writer is null.
		pointCount += 1;
	}

	@Override
	public final void endSection() {
		if (writer != null) {
			writer.println("\n");
		}
	}

	@Override
	public final void writeHeader() {
		if (writer != null) {
			writer.print("[Overlay]\nSymbols=1\n[MapLage]\nMapName=Top. Karte 1:50.000\nDimmFc=140\nZoomFc=100\n");
			writer.print("[Symbol 1]\nTyp=3\nGroup=1\nCol=3\nZoom=2\nSize=103\nArt=1\n");
		}
	}

	@Override
	public final void close() {
		if (writer != null) {
			// Closing the PrintWriter flushes its buffer and closes the stream passed to begin;
			// clearing the field makes a repeated close do nothing.
			writer.close();
			writer = null;
		}
	}

	@Override
	public final void writeWaypoint(Waypoint wp) {
		if (pointCount > 101) {
			return;
		}
		// Unlike route points, the count is raised before writing, but the same cap holds: a
		// waypoint arriving at count 101 is written and leaves the count at 102.
		pointCount += 1;
		if (writer != null) {
			writer.println("<wpt lat=\"" + wp.latitude + "\" lon=\"" + wp.longitude + "\">");
			writer.println("<name>" + wp.name + "</name>");
			writer.println("<desc>" + wp.description + "</desc>");
			writer.println("<time>" + dateFormat.format(Long.valueOf(wp.recordedAt)) + "</time>");
			writer.println("<ele>" + GeoFormat.formatPlainOneDecimal(wp.altitude) + "</ele>");
			writer.println("</wpt>");
		}
	}

	@Override
	public final void beginTrack() {
		writer.print("");
	}

	@Override
	public final void endTrack() {
		writer.print("");
	}

	@Override
	public final void writeSummary(TrackPoint endpoint) {
		if (writer != null) {
			// Reports the track's own point count, capped at the 102 entries that can be written.
			writer.format("Punkte=%d\n", Integer.valueOf(Math.min(route.pointCount, 102)));
		}
	}

	@Override
	public final void begin(TrackStatistics r, int smoothingFactor, OutputStream o) {
		// writeSummary later reads the point total from the statistics kept here.
		route = r;
		writer = new PrintWriter(o);
		pointCount = 0;
	}

	@Override
	public final void writeTrackPoint(TrackPoint trackPoint) {
		if (writer != null) {
			writer.print("");
		}
	}
}
