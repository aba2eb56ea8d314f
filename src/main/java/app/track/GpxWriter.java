/*
 * Writes a track or route as GPX 1.0 XML to an output stream, one group of elements per call. The
 * XML is only well-formed when calls come in this order: begin, writeHeader (opens <gpx>),
 * writeSummary (opens <trk> or <rte>), beginTrack, the point writes, endTrack, writeTrackPoint
 * (closes the container), endSection (closes </gpx>) and close. outputType decides throughout
 * whether track or route elements are emitted. The shared route statistics supply the name, id,
 * travel mode and turn instructions, and writeSummary may set the route's segmentIndex from a
 * point comment.
 */
package app.track;

import de.dortetia.aftrack.AFTrack;

import app.log.GeoFormat;
import app.overlay.RouteOverlay;
import app.files.FileUtils;

import android.text.TextUtils;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class GpxWriter implements RouteWriter {
	/**
	 * Null before begin and after close; the methods that test it then write nothing.
	 */
	public PrintWriter writer = null;
    public TrackStatistics route;
	/**
	 * Counts waypoints and route points together since begin, so both write methods share one cap;
	 * 102 waypoints leave no room for route points.
	 */
	public int pointCount;
    /**
     * 0 or 9 selects <trk>/<trkseg>/<trkpt> and any other value selects <rte>/<rtept>; 9 also
     * enables the turn-instruction block, and 0, 9 and 1 get per-point course, speed, name and
     * extensions. Kept from the previous output when begin gets a null route.
     */
    public int outputType;

	public static final SimpleDateFormat isoTimeFormat;

    static {
		// The zone must be UTC because the pattern prints a literal Z suffix rather than the real
		// offset.
		isoTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		isoTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

    @Override
    public void endSection() {
        // Writes only the closing </gpx>; the stream stays open until close.
        if (this.writer != null) {
            this.writer.println("</gpx>");
        }
    }
	
	@Override
	public void begin(TrackStatistics route, int outputType, OutputStream stream) {
        this.route = route;
        if (route != null) {
            this.outputType = outputType;
        }
		// A PrintWriter on a raw stream encodes with the platform default charset, the same one
		// writeHeader declares, and buffers until flushed or closed.
		this.writer = new PrintWriter(stream);
		// Resetting here gives each output its own 102-point cap.
		this.pointCount = 0;
	}
	
	@Override
	public void writeHeader() {
		if (this.writer == null) {
			return;
		}
		// The declared encoding is read from the same default charset the PrintWriter uses, so the
		// declaration matches the bytes.
		this.writer.format("<?xml version=\"1.0\" encoding=\"%s\" standalone=\"yes\"?>\n", Charset.defaultCharset().name());
		this.writer.println("<gpx");
		this.writer.println(" version=\"1.0\"");
		this.writer.println(" creator=\"AFTrack 1.12.19\"");
		
		this.writer.println(" xmlns=\"http://www.topografix.com/GPX/1/0\"");
		this.writer.println(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		this.writer.println(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\"");

		this.writer.println(">");
	}

	@Override
	public void writeSummary(TrackPoint summaryPoint) {
		if (this.writer == null) {
			return;
		}

        String str;
        // The turn instructions go inside an XML comment, so GPX readers skip them. Entries whose
        // first pathPoints value is 17 are left out. Any exception is logged, the comment is
        // closed, and the <trk> or <rte> header below is still written.
        if (this.outputType == 9 && this.route.paused && this.route.pendingPoints != null) {
            try {
                this.writer.println("<!--       cmd  idx lon       lat      d2next  geometry -->");
                this.writer.println("<!-- $turn-instruction-start$");
                // Iterating a CopyOnWriteArrayList walks a snapshot, so instructions added during
                // the write do not throw; a list of another type fails the cast and lands in the
                // catch below.
                for (RouteOverlay instruction : (CopyOnWriteArrayList<RouteOverlay>) this.route.pendingPoints) {
                    if (instruction.pathPoints[0] != 17) {
                        // A kept entry becomes one line "     $turn$ <command>; <flags>;
                        // <startLat>; <startLon>; <endLat as int>; 0(<scale as int>) <tag>$", with
                        // a null tag written as empty text.
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("     $turn$ ");
                        stringBuilder.append(FileUtils.formatTurnCommand(instruction.pathPoints[0], instruction.pathPoints[1]));
                        stringBuilder.append("; ");
                        stringBuilder.append(instruction.flags);
                        stringBuilder.append("; ");
                        stringBuilder.append(instruction.startLat);
                        stringBuilder.append("; ");
                        stringBuilder.append(instruction.startLon);
                        stringBuilder.append("; ");
                        stringBuilder.append((int) instruction.endLat);
                        stringBuilder.append("; 0(");
                        stringBuilder.append((int) instruction.scale);
                        stringBuilder.append(") ");
                        str = instruction.tag;
                        if (str == null) {
                            str = "";
                        }
                        stringBuilder.append(str);
                        stringBuilder.append("$");
                        this.writer.println(stringBuilder.toString());
                    }
                }
                this.writer.println("     $turn-instruction-end$ -->");
            } catch (Exception e) {
                e.printStackTrace();
                this.writer.println("     $turn-instruction-end$ -->");
            }
        }
        // Types 0 and 9 get a track container; every other type, including 1, gets a route
        // container.
        if (this.outputType == 0 || this.outputType == 9) {
            str = "<trk>";
        } else {
            str = "<rte>";
        }
        this.writer.println(str);
        this.writer.println("<name>" + this.route.trackName + "</name>");
        if (summaryPoint.comment != null) {
            // CDATA lets the comment hold <, & and similar characters without escaping.
            this.writer.println("<cmt><![CDATA[" + summaryPoint.comment + "]]></cmt>");

            // a "routecfg:" comment may carry the route travel mode as "route_mode="
            if (this.route.hashStage == 1 && summaryPoint.comment.startsWith("routecfg:")) {

                // substring(9) drops the nine-character "routecfg:" prefix and substring(11) the
                // eleven-character "route_mode="; e.g. "routecfg:x=1&route_mode=3" sets
                // segmentIndex to 3. Only the first route_mode entry counts, and a non-number sets
                // 0, which suppresses <src> below.
                for (String arg : summaryPoint.comment.substring(9).split("&")) {
                    if (arg.startsWith("route_mode=")) {
                        try {
                            this.route.segmentIndex = Integer.parseInt(arg.substring(11));
                            break;
                        } catch (NumberFormatException e2) {
                            this.route.segmentIndex = 0;
                            break;
                        }
                    }
                }
            }
        }
        this.writer.println("<desc><![CDATA[" + this.route.trackId + "]]></desc>");
        // <src> is written only for a non-zero segmentIndex; travelMode starts as Canoe and keeps
        // it when no branch overrides it.
        if (this.route.segmentIndex != 0) {
            StringBuilder srcElement = new StringBuilder();
            srcElement.append("<src>");
            String travelMode = "Canoe";
            // With hashStage 0 the mode comes from classifyTrack: 0 to 8 map to names, 9 keeps
            // Canoe, and any other result gives none.
            if (this.route.hashStage == 0) {
                switch (TrackManager.classifyTrack(this.route)) {
                    case 0:
                        travelMode = "no move";
                        break;
                    case 1:
                        travelMode = "Walk";
                        break;
                    case 2:
                        travelMode = "Hike";
                        break;
                    case 3:
                        travelMode = "Run";
                        break;
                    case 4:
                        travelMode = "Bike";
                        break;
                    case 5:
                        travelMode = "Car";
                        break;
                    case 6:
                        travelMode = "Flight";
                        break;
                    case 7:
                        travelMode = "Sail";
                        break;
                    case 8:
                        travelMode = "Motorboat";
                        break;
                    case 9:
                        break;
                    default:
                        travelMode = "none";
                        break;
                }
            } else {
                // Otherwise segmentIndex decides: 2 to 5 map to names, 6 keeps Canoe, and any
                // other value, such as 1, gives no type.
                if (this.route.segmentIndex == 2) {
                    travelMode = "Walk";
                } else if (this.route.segmentIndex == 3) {
                    travelMode = "Bike";
                } else if (this.route.segmentIndex == 4) {
                    travelMode = "Car";
                } else if (this.route.segmentIndex == 5) {
                    travelMode = "Boat";
                } else if (this.route.segmentIndex != 6) {
                    travelMode = "no type";
                }
            }
            srcElement.append(travelMode);
            srcElement.append("</src>");
            this.writer.println(srcElement.toString());
        }
	}

	@Override
	public void beginTrack() {
        if (this.outputType == 0 || this.outputType == 9) {
            writer.println("<trkseg>");
        }
	}
	
	@Override
	public void endTrack() {
        if (this.outputType == 0 || this.outputType == 9) {
            writer.println("</trkseg>");
        }
	}

	@Override
	public void writeWaypoint(Waypoint point) {
		// at most 102 points are written
		if (this.pointCount > 101) {
			return;
		}
		// The counter rises before the null-writer check, so points passed while there is no
		// writer still use up the cap.
		this.pointCount++;
		if (this.writer == null) {
			return;
		}
		// Locale.US keeps a decimal point in any device locale; %7.6f gives six decimals, e.g.
		// 48.1 becomes "48.100000".
		this.writer.println(String.format(Locale.US, "<wpt lat=\"%7.6f\" lon=\"%7.6f\">", point.latitude, point.longitude));

		this.writer.println("<name>" + TextUtils.htmlEncode(point.name) + "</name>");
		// String.valueOf turns a null description into the text "null".
		this.writer.println("<desc>" + TextUtils.htmlEncode(String.valueOf(point.description)) + "</desc>");
		this.writer.println("<time>" + isoTimeFormat.format(point.recordedAt) + "</time>");
		this.writer.println("<ele>" + GeoFormat.formatPlainOneDecimal(point.altitude) + "</ele>");
		
        // The lower-cased name is tested, so names ending in .JPG also get a <link>.
        if ((new String(point.name)).toLowerCase().endsWith(".jpg")) {
        	this.writer.println("<link>" + TextUtils.htmlEncode(point.name) + "</link>");
        }
        this.writer.println("</wpt>");

	}

	@Override
	public void writeRoutePoint(TrackPoint routePoint) {
		// at most 102 points are written
		if (this.pointCount > 101) {
			return;
		}
		this.pointCount++;
		if (this.writer == null) {
			return;
		}
        if (this.outputType == 0 || this.outputType == 9) {
            // print rather than println keeps every child of the point on one line, ended by the
            // println of the closing tag.
            this.writer.print(String.format(Locale.US, "<trkpt lat=\"%7.6f\" lon=\"%7.6f\">", new Object[]{Double.valueOf(routePoint.latitude), Double.valueOf(routePoint.longitude)}));
        } else {
            this.writer.print(String.format(Locale.US, "<rtept lat=\"%7.6f\" lon=\"%7.6f\">", new Object[]{Double.valueOf(routePoint.latitude), Double.valueOf(routePoint.longitude)}));
        }
        Date date = new Date(routePoint.time);
        if (routePoint.hasAltitude) {
            this.writer.print("<ele>" + GeoFormat.formatPlainOneDecimal(routePoint.altitude) + "</ele>");
        }
        // DateFormat.format accepts a Number as milliseconds, so the Long formats the same instant
        // as the Date.
        this.writer.print("<time>" + isoTimeFormat.format(Long.valueOf(date.getTime())) + "</time>");
        if (this.outputType == 0 || this.outputType == 9 || this.outputType == 1) {
        	// -1 is the no-speed marker from TrackPoint; speed is converted from m/s to knots,
        	// made positive and written with one decimal, while bearing is truncated, e.g. 12.7
        	// becomes 12.
        	if (routePoint.speed != -1.0F) {
                this.writer.print("<course>" + (int)routePoint.bearing + "</course>");
        		writer.print("<speed>" + GeoFormat.plainOneDecimalFormat.format(Math.abs(GeoFormat.msToKnots(routePoint.speed))) + "</speed>");
        	}
        	// org.json accepts = as a key separator, so a description such as "{name=...,
        	// label=..., text=...}" parses. All three keys are required: getString throws on a
        	// missing key after earlier elements are printed, so a missing "text" leaves <name>
        	// written without <cmt> or <sym>.
        	if (routePoint.description != null && routePoint.description.startsWith("{name=")) {
                String label;
                String symbol;
                String comment;
                try {
                    JSONObject points = new JSONObject(routePoint.description);
                    label = points.getString("label");
                    this.writer.print("<name>" + label + "</name>");
                    symbol = points.getString("name");
                    comment = points.getString("text");
                    this.writer.print("<cmt><![CDATA[" + comment + "]]></cmt>");
                    this.writer.print("<sym>" + symbol + "</sym>");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
	   		} else if (routePoint.description != null) {
                // Any other description is written as plain <desc> text.
                this.writer.print("<desc>" + routePoint.description + "</desc>");
		    }
			// 99 is the default meaning no accuracy; other values are truncated to an int for
			// <hdop>.
			if (routePoint.accuracy != 99F) {
                this.writer.print("<hdop>" + (int)routePoint.accuracy + "</hdop>");
			}

            // depth and wind are written as extensions
            if (routePoint.depth != 99999.9F || routePoint.windSpeed != -1) {
                this.writer.print("<extensions>");
            }
            if (routePoint.depth != 99999.9F) {
                this.writer.print("<depth>" + GeoFormat.plainOneDecimalFormat.format(routePoint.depth)  + "</depth>");
            }
            if (routePoint.windSpeed != -1) {
                AFTrack.getInstance().getResources();
                // Wind direction is truncated to whole degrees; wind speed goes from m/s to knots
                // to km/h and is written with one decimal.
                this.writer.print("<twd>" + (int)routePoint.windDirection  + "</twd><tws>" + GeoFormat.plainOneDecimalFormat.format(GeoFormat.knotsToKmh(GeoFormat.msToKnots(routePoint.windSpeed))) + "</tws>");
            }
            if (routePoint.depth != 99999.9F || routePoint.windSpeed != -1) {
                this.writer.print("</extensions>");
            }
        }

        String str;
        // The closing tag uses the same outputType test as the opening tag, so the two always
        // match.
        if (this.outputType == 0 || this.outputType == 9) {
            str = "</trkpt>";
        } else {
            str = "</rtept>";
        }
        this.writer.println(str);        // Point must end with </trkpt> or </rtept>
	}

    @Override
    public void writeTrackPoint(TrackPoint trackPoint) {
        if (this.writer == null) {
            return;
        }
        String str;
        // Closes the <trk> or <rte> container that writeSummary opened.
        if (this.outputType == 0 || this.outputType == 9) {
            str = "</trk>";
        } else {
            str = "</rte>";
        }
        this.writer.println(str);
    }

	@Override
	public void close() {
		if (this.writer != null) {
			// Closing the PrintWriter also closes the wrapped stream; clearing the field makes a
			// second close do nothing.
			this.writer.close();
			this.writer = null;
		}
	}
		
}
