// Stand-in for BRouter's OsmTrack (obfuscated btools.router.k_2): a computed track and its
// output as GPX, KML and GeoJSON.
package btools.router;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class k_2 {
    public String name = "brouter";
    /** the track points in order; coordinates as in d_2 */
    public final List<d_2> nodes = new ArrayList<>();
    /** length in metres */
    public double distance;

    /** Writes the track to the raw track file. Nothing reads a binary form, so it is the GPX. */
    public void z(String path) throws IOException {
        A(path);
    }

    /** Writes the GPX to a file. */
    public void A(String path) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(path))) {
            writer.write(g());
        }
    }

    /** The track as KML. */
    public String i() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n <Document>\n  <name>").append(escape(name)).append("</name>\n");
        sb.append("  <Placemark>\n   <name>").append(escape(name)).append("</name>\n   <LineString>\n    <coordinates>\n");
        for (d_2 n : nodes) {
            sb.append("     ").append(degrees(n.j, 180)).append(',').append(degrees(n.i, 90)).append('\n');
        }
        sb.append("    </coordinates>\n   </LineString>\n  </Placemark>\n </Document>\n</kml>\n");
        return sb.toString();
    }

    /** The track as a GeoJSON FeatureCollection with one LineString feature. */
    public String f() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n  \"type\": \"FeatureCollection\",\n  \"features\": [\n    {\n      \"type\": \"Feature\",\n");
        sb.append("      \"properties\": {\n        \"creator\": \"BRouter\",\n        \"name\": \"").append(name.replace("\\", "\\\\").replace("\"", "\\\""));
        sb.append("\",\n        \"track-length\": \"").append(Math.round(distance)).append("\"\n      },\n");
        sb.append("      \"geometry\": {\n        \"type\": \"LineString\",\n        \"coordinates\": [\n");
        for (int k = 0; k < nodes.size(); k++) {
            d_2 n = nodes.get(k);
            sb.append("          [").append(degrees(n.j, 180)).append(", ").append(degrees(n.i, 90)).append(k < nodes.size() - 1 ? "],\n" : "]\n");
        }
        sb.append("        ]\n      }\n    }\n  ]\n}\n");
        return sb.toString();
    }

    /** The track as GPX 1.1. */
    public String g() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"BRouter\" version=\"1.1\">\n");
        sb.append(" <trk>\n  <name>").append(escape(name)).append("</name>\n  <trkseg>\n");
        for (d_2 n : nodes) {
            sb.append("   <trkpt lon=\"").append(degrees(n.j, 180)).append("\" lat=\"").append(degrees(n.i, 90)).append("\"></trkpt>\n");
        }
        sb.append("  </trkseg>\n </trk>\n</gpx>\n");
        return sb.toString();
    }

    /** Shifted millionths back to degrees with six decimals, e.g. (188500000, 180) gives "8.500000". */
    static String degrees(int value, int shift) {
        long e6 = value - shift * 1000000L;
        String fraction = String.valueOf(1000000L + Math.abs(e6) % 1000000L).substring(1);
        return (e6 < 0 ? "-" : "") + Math.abs(e6) / 1000000L + "." + fraction;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
