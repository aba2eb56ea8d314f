/*
 * Writes a track as GeoJSON text in UTF-8 through the RouteWriter calls. The braces and brackets
 * pair up when calls come in the order writeHeader, writeSummary, beginTrack, writeRoutePoint per
 * point, endTrack, writeTrackPoint, endSection, then close: the summary opens a Feature with
 * properties, beginTrack opens its LineString geometry and writeTrackPoint closes the Feature.
 * Route points and waypoints share one counter, which places commas and caps output.
 */
package app.track;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class GeoJsonWriter implements RouteWriter{
    static {new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").setTimeZone(TimeZone.getTimeZone("UTC"));}
    /**
     * Source of the name, distance and duration written by writeSummary.
     */
    public TrackStatistics track;
    public PrintWriter writer = null;
    /**
     * Entries written since begin; an entry is written while the count is at most 101 before
     * incrementing, so at most 102 appear.
     */
    public int pointCount;

    // escapes a value for use inside a JSON string
    private static String escape(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; String.valueOf turns null into "null".
        String v = String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"");
        StringBuilder sb = new StringBuilder(v.length());
        for (char c : v.toCharArray()) {
            if (c < 0x20)
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public final void begin(TrackStatistics t, int pointCount, OutputStream os) {
        this.track = t;
        // Encodes as UTF-8 and resets the entry counter.
        this.writer = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        this.pointCount = 0;
    }

    @Override
    public final void beginTrack() {
        writer.println("\"geometry\": {\n" +
                       "        \"type\": \"LineString\",\n" +
                       "        \"coordinates\": [");
    }

    @Override
    public final void endTrack() {
        // Closes the coordinates array and the geometry object.
        writer.println("\n        ]\n      }\n");
    }

    @Override
    public final void writeSummary(TrackPoint last) {
        // writer is null before begin and after close, and then nothing is written.
        if (this.writer != null) {
            this.writer.println("    {\n" +
                                "      \"type\": \"Feature\",\n" +
                                "      \"properties\": {\n" +
                                "      \"creator\": \"AFTrack-1.12.19\",\n");

            this.writer.print( "      \"name\": \"" + escape(track.trackName) + "\",\n" +
                               "      \"track-length\": \"" + (int) track.distance + "\",\n" +
                               "      \"total-time\": \"" + track.durationMs/1000 + "\"\n");
		    // Closes properties; the comma leads into the geometry written by beginTrack.
		    this.writer.println(" },");
		}
    }

    @Override
    public final void writeTrackPoint(TrackPoint p) {
             // Writes only the brace closing the track Feature; the point is not used.
             if (this.writer != null)
                 this.writer.println("    }\n");
    }

    @Override
    public final void writeRoutePoint(TrackPoint p) {
        if (pointCount > 101)
            return;
        pointCount += 1;
        if (writer != null) {

             // A comma before every entry after the first, so none trails the last one.
             if (pointCount > 1)
                 writer.println(",");
             // Longitude comes before latitude, the GeoJSON order; Locale.US keeps a dot as
             // decimal mark, e.g. 8.5, 49.25, 120 gives [8.500000, 49.250000, 120.00].
             writer.print(String.format(Locale.US, "        [%7.6f, %7.6f, %3.2f]", p.longitude, p.latitude, p.altitude));
        }
    }

    @Override
    public final void writeWaypoint(Waypoint w) {
        if (pointCount > 101)
            return;
        pointCount += 1;
        if (writer != null) {
            if (pointCount > 1)
                writer.println(",");
            writer.println("    {\n" +
                           "      \"type\": \"Feature\",\n" +
                           "      \"properties\": {\n" +
                           "        \"name\": \"" + escape(w.name) + "\",\n" +
                           "        \"type\": \"poi\"\n" +
                           "      },\n" +
                           "      \"geometry\": {\n" +
                           "        \"type\": \"Point\",\n" +
                           "        \"coordinates\": ");

            writer.println(String.format(Locale.US, "[%7.6f, %7.6f, %3.2f]", w.longitude, w.latitude, w.altitude));
            writer.println("      }\n    }");
        }
    }

    @Override
    public final void writeHeader() {
        if (this.writer != null) {
            // The text holds no % sign, so format prints it unchanged.
            this.writer.format("{\n" +
                               "  \"type\": \"FeatureCollection\",\n" +
                               "  \"features\": [\n");
        }
    }

    @Override
    public final void endSection() {
        if (this.writer != null) {
            this.writer.println("  ]\n}");
        }
    }

    @Override
    public final void close() {
        if (writer != null) {
            // Flushes and closes the wrapped stream; the null makes later calls write nothing.
            writer.close();
            writer = null;
        }
    }
}
