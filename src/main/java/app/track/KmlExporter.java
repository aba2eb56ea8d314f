/*
 * Builds one KML document through a fixed call order shared by the writer interface. begin resets
 * the state and writeHeader opens Document. writeSummary opens a Placemark and MultiGeometry, and
 * each segment is framed by beginTrack and endTrack around writeRoutePoint calls. writeTrackPoint
 * closes that Placemark, writeWaypoint adds Point Placemarks, endSection closes Document and close
 * releases the stream. Route points and waypoints share pointCount, and every method does nothing
 * once writer is null.
 */
package app.track;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes tracks, routes, areas and waypoints as KML. A track or route becomes one Placemark whose
 * segments are LineStrings in a MultiGeometry; an area (outputType 2 to 8) gets LinearRings, so
 * the area import reads it back. Waypoints become Point Placemarks. Like the other writers, at
 * most 102 points and waypoints together are written.
 */
public final class KmlExporter implements RouteWriter {
	public static final SimpleDateFormat isoTimeFormat;

	static {
		// The 'Z' in the pattern is a quoted literal, so the UTC zone set next is what makes that
		// suffix true.
		isoTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		isoTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public PrintWriter writer = null;
	public TrackStatistics route;
	public int pointCount;
	public int outputType;

	@Override
	public void begin(TrackStatistics route, int outputType, OutputStream stream) {
		this.route = route;
		this.outputType = outputType;
		this.writer = new PrintWriter(stream);
		// Reset on every begin, so the point limit applies to each file separately.
		this.pointCount = 0;
	}

	public boolean isArea() {
		// Area types are 2 through 8 and any value above 9; for example 9 gives false and 5 gives
		// true.
		return this.outputType >= 2 && this.outputType != 9;
	}

	@Override
	public void writeHeader() {
		if (this.writer == null) {
			return;
		}
		this.writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		this.writer.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\">");
		this.writer.println("<Document>");
		if (this.route != null) {
			this.writer.println("<name><![CDATA[" + this.route.trackName + "]]></name>");
		}
	}

	@Override
	public void writeSummary(TrackPoint first) {
		if (this.writer == null) {
			return;
		}
		// The MultiGeometry opened here stays open across all segments until writeTrackPoint
		// closes it.
		this.writer.println("<Placemark>");
		this.writer.println("<name><![CDATA[" + this.route.trackName + "]]></name>");
		this.writer.println("<description><![CDATA[" + this.route.trackId + "]]></description>");
		this.writer.println("<MultiGeometry>");
	}

	@Override
	public void beginTrack() {
		if (this.writer == null) {
			return;
		}
		if (isArea()) {
			this.writer.println("<Polygon><outerBoundaryIs><LinearRing><coordinates>");
		} else {
			this.writer.println("<LineString><tessellate>1</tessellate><coordinates>");
		}
	}

	@Override
	public void writeRoutePoint(TrackPoint point) {
		// The check comes before the increment, so counts 0 to 101 pass: 102 items are written and
		// the 103rd is dropped. The count rises even when writer is null.
		if (this.pointCount > 101) {
			return;
		}
		this.pointCount++;
		if (this.writer == null) {
			return;
		}
		// KML wants longitude before latitude; Locale.US keeps a dot as the decimal mark, e.g.
		// 13.4 prints as 13.400000.
		this.writer.println(String.format(Locale.US, "%7.6f,%7.6f,%.1f", point.longitude, point.latitude, point.altitude));
	}

	@Override
	public void endTrack() {
		if (this.writer == null) {
			return;
		}
		if (isArea()) {
			this.writer.println("</coordinates></LinearRing></outerBoundaryIs></Polygon>");
		} else {
			this.writer.println("</coordinates></LineString>");
		}
	}

	@Override
	public void writeTrackPoint(TrackPoint last) {
		if (this.writer == null) {
			return;
		}
		// This closes the Placemark opened in writeSummary.
		this.writer.println("</MultiGeometry>");
		this.writer.println("</Placemark>");
	}

	@Override
	public void writeWaypoint(Waypoint wp) {
		if (this.pointCount > 101) {
			return;
		}
		this.pointCount++;
		if (this.writer == null) {
			return;
		}
		this.writer.println("<Placemark>");
		this.writer.println("<name><![CDATA[" + wp.name + "]]></name>");
		this.writer.println("<description><![CDATA[" + wp.description + "]]></description>");
		this.writer.println("<TimeStamp><when>" + isoTimeFormat.format(wp.recordedAt) + "</when></TimeStamp>");
		this.writer.println(String.format(Locale.US, "<Point><coordinates>%7.6f,%7.6f,%.1f</coordinates></Point>", wp.longitude, wp.latitude, wp.altitude));
		this.writer.println("</Placemark>");
	}

	@Override
	public void endSection() {
		if (this.writer != null) {
			this.writer.println("</Document>");
			this.writer.println("</kml>");
		}
	}

	@Override
	public void close() {
		if (this.writer != null) {
			this.writer.close();
			// Nulling the writer turns every later call into a no-op.
			this.writer = null;
		}
	}
}
