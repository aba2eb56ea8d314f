/*
 * Streams GPX through SAX and turns trk and rte elements into tracks and wpt elements into
 * waypoints. It either writes them to an AppDatabase store or, without a store, appends the points
 * to a caller's list. startElement and endElement drive the state: in store mode a track row is
 * inserted when a trk or rte opens. Each trkpt or rtept is built by parsePoint, filled from its
 * children's text and committed by finishPoint, and finishSegment or finishTrack then finalize the
 * statistics and update the row. Points reach the store in batches of up to 512 through
 * flushBuffer. Several settings and the current track and waypoint are static, so all instances
 * share them and they persist between parses.
 */
package app.track;

import android.net.Uri;
import android.text.TextUtils;
import android.support.v4.media.session.AppDatabase;

import app.elevation.MapAttributeParser;
import de.dortetia.aftrack.AFTrack;
import app.files.FileUtils;
import app.log.ElevationPoint;
import app.log.GeoFormat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** 
 *  SAX handler that imports tracks, routes and waypoints from GPX data.
 */
public final class GpxParser extends DefaultHandler {

    /**
     * Accumulates the character data of the element being read; startElement and endElement both
     * clear it, and characters appends only while collectingText is set, since SAX may deliver one
     * text node in several calls.
     */
    public final StringBuilder textBuffer = new StringBuilder(256);

    /**
     * Points waiting to be written to the store; finishPoint and finishSegment flush as soon as
     * bufferCount reaches 512, so the index never passes the array's end.
     */
    public final TrackPoint[] pointBuffer = new TrackPoint[512];
    public int bufferCount = 0;

    /**
     * Parses only the date and whole seconds, read as UTC; parseDateTime handles any fraction and
     * zone suffix itself with timeZonePattern.
     */
    public static final SimpleDateFormat dateFormat;

    static {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
    }

    /**
     * Matches the text left after the seconds: an optional fraction such as ".25", then nothing,
     * "Z" or a sign with two-digit hours and minutes; groups 1 to 4 are fraction, sign, hours and
     * minutes.
     */
    public static final Pattern timeZonePattern =
            Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");

    /**
     * Static, so the track being built is shared by all parser instances; finishSegment sets it to
     * null once a segment is stored, and startSegment or startTrack create the next one.
     */
    public static TrackStatistics currentTrack;
    public TrackPoint currentPoint;

    public static Waypoint currentWaypoint;

    public TrackPoint previousPoint;
    /**
     * Timing and bounds statistics of the current segment; created lazily from the first committed
     * point's time and dropped when a segment or track is finished.
     */
    public TrackRecorder routeStats;

    public final AppDatabase store;

    /**
     * startElement turns it off for every element and back on only for wpt, name, desc, time, ele,
     * speed, course and text, so other elements' text never reaches textBuffer.
     */
    public boolean collectingText = true;
    /**
     * True while a track row inserted into the store has not yet been finalized; discardTrack
     * deletes that row only in this state.
     */
    public boolean trackActive;
    /**
     * True inside a trk, rte or wpt element; endElement ignores every closing tag outside them.
     */
    public boolean inRoute;
    public boolean inTrackPoint;
    public boolean inWaypoint;

    // Annotations written onto the points of the stored track
    public static ArrayList annotations;

    /**
     * Number of trkseg or rteseg elements started by this parser; it only grows, so it is 1
     * exactly during the first segment of the parse.
     */
    public int depth;
    /**
     * Element depth below the open trk, rte or wpt; a direct child is at 1 while its end tag is
     * handled, which is how name, desc and link are tied to the track or waypoint rather than to a
     * point.
     */
    public int nestingLevel;

    /**
     * Supplied by the SAX parser before parsing; parseError reads its position.
     */
    public Locator locator;

    /**
     * When set, replaces the track's trackId field as each track is finished.
     */
    public static String forcedDescription;

    public int pointCount;

    /**
     * linkHref comes from a link element's href attribute and linkText from its text child; both
     * are cleared after the link's end tag at level 1.
     */
    public String linkHref;
    public String linkText;

    /**
     * Whether waypoints are inserted when their wpt element ends; parseSessionFile reads it from
     * the importinclude preference.
     */
    public static boolean importInclude = true;

    /**
     * Boxed ids of the tracks stored during this parse, in the order they were finished.
     */
    public final ArrayList trackIds;

    /**
     * Receives every accepted point when the parser was built without a store; null otherwise.
     */
    public List points;

    public static final CommentParser lexicalHandler = new CommentParser();

    /**
     * When set, time elements of track and route points are not parsed and those points get time 0
     * unless finishPoint derives one; waypoint times are still parsed.
     */
    public static boolean ignoreDate;

    public static boolean useSpeedTime;

    /**
     * With relativeTime, finishPoint replaces each point's time with timeOffset, which grows by
     * the time needed to cover each step at speedFactor.
     */
    public static boolean relativeTime;
    public static long timeOffset;
    public static double speedFactor;

    /**
     * List mode: points go to targetList and nothing is stored.
     */
    public GpxParser(ArrayList targetList) {
        this.store = null;
        this.trackIds = new ArrayList();
        this.points = targetList;
    }

    /**
     * Store mode: tracks and points are written to targetStore.
     */
    public GpxParser(AppDatabase targetStore) {
        this.store = targetStore;
        this.trackIds = new ArrayList();
    }

    /**
     *  Parses GPX from the stream and collects the track and route points
     *  into the given list. The stream is closed afterwards.
     */
    public static void parseFileInto(FileInputStream stream,
                                     ArrayList targetList)
            throws IOException, ParserConfigurationException, SAXException {
        // Namespace processing is off so qualifiedName carries the raw tag name the handler
        // compares against, and external entities are not loaded.
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setFeature(
                "http://xml.org/sax/features/namespaces", false);

        parserFactory.setFeature(
                "http://xml.org/sax/features/namespace-prefixes",
                true);

        parserFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities",
                false);

        parserFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities",
                false);

        GpxParser gpxParser = new GpxParser(targetList);

        SAXParser saxParser = parserFactory.newSAXParser();

        InputStreamReader reader = new InputStreamReader(stream);

        InputSource inputSource = new InputSource();

        inputSource.setCharacterStream(reader);

        try {
            relativeTime = false;

            long parseStart = System.currentTimeMillis();

            saxParser.parse(inputSource, gpxParser);

            long duration = (System.currentTimeMillis() - parseStart);

            ArrayList ids = gpxParser.trackIds;
            long[] idArray = new long[ids.size()];

            int sz = ids.size();

            for (int i = 0; i < sz; i++) {
                idArray[i] = ((Long) ids.get(i)).longValue();
            }

        } finally {
            stream.close();
        }
    }

    /**
     *  Parses GPX from the stream into the given store.
     *
     *  @return the ids of the stored tracks
     */
    public static long[] parseSessionFile(AppDatabase store,
                                          FileInputStream stream)
            throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setFeature(
                "http://xml.org/sax/features/namespaces", false);

        parserFactory.setFeature(
                "http://xml.org/sax/features/namespace-prefixes",
                true);

        parserFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities",
                false);

        parserFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities",
                false);

        GpxParser gpxParser = new GpxParser(store);

        SAXParser saxParser = parserFactory.newSAXParser();
        // Comments in the document go to the shared CommentParser through the lexical-handler
        // property.
        saxParser.setProperty(
                "http://xml.org/sax/properties/lexical-handler",
                lexicalHandler);

        InputStreamReader reader = new InputStreamReader(stream);

        InputSource inputSource = new InputSource();

        inputSource.setCharacterStream(reader);

        // The ignoredate preference, on by default, swaps recorded times for times computed from
        // distance at speedFactor, the configured speed passed through knotsToKmh, starting from
        // 0.
        ignoreDate = MapAttributeParser.getBooleanPreference("ignoredate", true);
        relativeTime = false;
        useSpeedTime = false;

        if (ignoreDate) {
            relativeTime = true;

            double rateKmh = FileUtils.convertSpeed(
                    AFTrack.getAppContext());

            speedFactor = GeoFormat.knotsToKmh(rateKmh);

            timeOffset = 0L;
        }

        // Waypoints are imported only when the importinclude preference is set; it defaults to
        // off.
        importInclude = MapAttributeParser.getBooleanPreference("importinclude",
                false);

        try {
            long parseStart = System.currentTimeMillis();

            saxParser.parse(inputSource, gpxParser);

            long duration = (System.currentTimeMillis() - parseStart);

            ArrayList ids = gpxParser.trackIds;
            long[] idArray = new long[ids.size()];

            int sz = ids.size();

            for (int i = 0; i < sz; i++) {
                idArray[i] = ((Long) ids.get(i)).longValue();
            }

            return idArray;

        } finally {
            // Runs after success or failure; if parsing stopped with a track unfinished its row is
            // deleted, otherwise trackActive is false and nothing happens.
            gpxParser.discardTrack();
        }
    }

    /**
     *  Parses an XML dateTime value into milliseconds since the epoch.
     *
     *  @exception IllegalArgumentException if the value is malformed
     */
    public static long parseDateTime(String dateTime) {
        ParsePosition pos = new ParsePosition(0);

        Date d = dateFormat.parse(dateTime, pos);

        if (d == null) {
            StringBuilder tmp =
                    (new StringBuilder("Invalid XML dateTime value: '")).
                            append(dateTime).append("' (at position ");
            tmp.append(pos.getErrorIndex());
            tmp.append(")");
            throw new IllegalArgumentException(tmp.toString());
        }

        long time = d.getTime();

        // The tail after the seconds is checked by timeZonePattern; for a tail of ".5+02:30" the
        // time gains 500 ms, then loses (2 × 60 + 30) × 60000 = 9,000,000 ms to reach UTC.
        String tail = dateTime.substring(pos.getIndex());

        Matcher m = timeZonePattern.matcher(tail);

        // An empty tail also matches, so a value without zone is taken as UTC.
        if (!m.matches()) {
            throw new IllegalArgumentException(
                    "Invalid XML dateTime value: " + dateTime);
        }

        String secondFraction = m.group(1);

        if (secondFraction != null) {
            float seconds = Float.parseFloat(secondFraction);

            time += (long) (seconds * 1000);
        }

        String sign = m.group(2);
        String hours = m.group(3);
        String minutes = m.group(4);

        if (sign != null && hours != null && minutes != null) {
            boolean plus = sign.equals("+");

            int tzHours = Integer.parseInt(hours);
            int tzMinutes = Integer.parseInt(minutes);

            if (tzHours <= 14 && tzMinutes <= 59) {
                long tzOffset = (tzHours * 60 + tzMinutes) * 60000;
                // A positive offset means local time is ahead of UTC, so it is subtracted.
                if (plus) {
                    time -= tzOffset;
                } else {
                    time += tzOffset;
                }
            } else {

                throw new IllegalArgumentException("Bad timezone in " + dateTime);
            }

        }

        return time;
    }

    /**
     * Builds a message prefixed with the locator's current line and column; it only returns the
     * text and reports nothing itself.
     */
    public final String parseError(final String message) {
        StringBuffer sb = new StringBuffer();
        sb.append("Parsing error at line: ");
        sb.append(locator.getLineNumber());
        sb.append(" column: ");
        sb.append(locator.getColumnNumber());
        sb.append(". ");
        sb.append(message);
        return sb.toString();
    }

    /**
     * Reads the required lat and lon attributes into a new TrackPoint; a missing or non-numeric
     * value stops the parse with a SAXException carrying the position.
     */
    public final TrackPoint parsePoint(Attributes attributes) throws SAXException {
        String lat = attributes.getValue("lat");
        String lon = attributes.getValue("lon");

        if (lat == null || lon == null) {
            throw new SAXException(parseError(
                    "Point with no longitude or latitude"));
        }

        TrackPoint pt = new TrackPoint();

        try {
            pt.latitude = Double.parseDouble(lat);
            pt.longitude = Double.parseDouble(lon);

        } catch (NumberFormatException ex) {
            String message =
                    parseError("Unable to parse lat/long: " + lat + "/" + lon);
            throw new SAXException(message, ex);
        }
        return pt;
    }

    /**
     * Writes the buffered points under the current track's id (startMillis) and empties the
     * buffer; a no-op when nothing is buffered, so callers may flush repeatedly. Points are
     * buffered only in store mode, so store is set whenever this writes.
     */
    public final void flushBuffer() {
        if (bufferCount <= 0) {
            return;
        }

        store.insertPoints(pointBuffer,
                bufferCount,
                currentTrack.startMillis,
                1L);

        bufferCount = 0;
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        if (!collectingText) {
            return;
        }
        String contentStr = new String(ch, start, length);
        textBuffer.append(contentStr);
    }

    /**
     * Applies the closing element's collected text to the current point, track or waypoint, then
     * lowers nestingLevel and clears the text; closing tags outside trk, rte and wpt are ignored.
     */
    @Override
    public final void endElement(String namespaceURI,
                                 String localName,
                                 String qualifiedName) {
        if (!inRoute) {

            return;
        }

        // A closing trkpt or rtept commits the point; only trkpt clears inTrackPoint, which only
        // trkpt sets.
        if (qualifiedName.equals("trkpt")) {
            finishPoint();
            inTrackPoint = false;

        } else if (qualifiedName.equals("rtept")) {
            finishPoint();

        } else if (qualifiedName.equals("ele")) {

            // A bad altitude keeps the point but marks it as having none.
            if (textBuffer.length() != 0 && currentPoint != null) {
                try {
                    currentPoint.altitude = Double.parseDouble(
                            textBuffer.toString());
                    currentPoint.hasAltitude = true;
                } catch (NumberFormatException ex) {
                    parseError("Unable to parse altitude: " + textBuffer);
                    currentPoint.altitude = 0;
                    currentPoint.hasAltitude = false;
                }
            }

        } else if (qualifiedName.equals("time")) {

            if (currentPoint != null && textBuffer.length() != 0) {
                long time = 0L;

                // Track and route times are skipped under ignoreDate and stay 0, and an unparsable
                // time also gives 0; waypoint times are always parsed.
                if (!ignoreDate || inWaypoint) {
                    try {
                        String stripped = textBuffer.toString().trim();
                        time = parseDateTime(stripped);

                    } catch (IllegalArgumentException ex) {
                        time = 0L;
                        parseError("Unable to parse time: " + textBuffer);
                    }

                }

                currentPoint.time = time;
            }

        } else if (qualifiedName.equals("speed")) {

            // Unparsable speed becomes -1 and unparsable course 0; empty text leaves the values as
            // they were.
            if (textBuffer.length() != 0 && currentPoint != null) {
                try {
                    currentPoint.speed = Float.parseFloat(textBuffer.toString());
                } catch (NumberFormatException ex) {
                    parseError("Unable to parse speed: " + textBuffer);
                    currentPoint.speed = -1;
                }
            }

        } else if (qualifiedName.equals("course")) {

            if (textBuffer.length() != 0 && currentPoint != null) {
                try {
                    currentPoint.bearing = Float.parseFloat(textBuffer.toString());
                } catch (NumberFormatException ex) {
                    parseError("Unable to parse course: " + textBuffer);
                    currentPoint.bearing = 0;
                }
            }

        } else if (qualifiedName.equals("name")) {

            // Only names that are direct children of the trk, rte or wpt count; an empty track
            // name becomes "None", while an empty waypoint name leaves the waypoint unchanged.
            if (nestingLevel == 1) {
                if (textBuffer.length() == 0) {
                    if (!inWaypoint) {
                        currentTrack.trackName = "None";
                    }

                } else {

                    if (inWaypoint) {
                        currentWaypoint.name = textBuffer.toString().trim();

                    } else if (!inTrackPoint) {
                        currentTrack.trackName = textBuffer.toString().trim();
                    }

                }
            }

        } else if (qualifiedName.equals("desc")) {

            // A direct desc child fills the waypoint's description or, for a track or route, its
            // trackId field.
            if (nestingLevel == 1) {
                if (inWaypoint) {
                    currentWaypoint.description = textBuffer.toString().trim();
                } else {

                    currentTrack.trackId = textBuffer.toString().trim();
                }

            }

        } else if (qualifiedName.equals("trkseg")
                || qualifiedName.equals("rteseg")) {
            // Each segment is stored as a track of its own, since finishSegment clears
            // currentTrack.
            finishSegment();

        } else if (qualifiedName.equals("trk")
                || qualifiedName.equals("rte")) {
            // finishTrack acts only when currentTrack still exists, as for a rte of bare rtept
            // elements; a finished segment has already set it to null.
            finishTrack();
            inRoute = false;
            // nestingLevel is reset to 0 and then decremented below to -1; the next trk, rte or
            // wpt start sets it back to 0.
            nestingLevel = 0;

        } else if (qualifiedName.equals("wpt")) {

            // The waypoint takes coordinates, altitude and time from the point parsed from the wpt
            // attributes and children.
            if (importInclude) {
                currentWaypoint.setLatitude(currentPoint.latitude);

                currentWaypoint.setLongitude(currentPoint.longitude);

                currentWaypoint.altitude = currentPoint.altitude;
                currentWaypoint.recordedAt = currentPoint.time;

                WaypointManager.insertWaypoint(currentWaypoint);

                trackActive = false;

            }

            // The waypoint's point is dropped either way, so it never reaches a track or the point
            // list.
            currentPoint = null;
            inRoute = false;
            inWaypoint = false;
            nestingLevel = 0;

        } else if (qualifiedName.equals("link")) {

            // Only a link directly under the trk, rte or wpt is used: its anchor, with href and
            // text HTML-encoded and "Link" when no text came, replaces the placeholder ("---" for
            // a waypoint, "None" for a track) or is appended after a <br/>. For href "a&b" and
            // text " Map " the anchor is <a href='a&amp;b'>Map</a><br/>.
            if (nestingLevel == 1) {
                if (inWaypoint) {

                    if (linkHref != null) {
                        StringBuilder tmpbuf2;

                        if (currentWaypoint.description.equals("---")) {
                            tmpbuf2 =
                                    (new StringBuilder("<a href='")).
                                            append(TextUtils.htmlEncode(linkHref)).append("'>");
                            tmpbuf2.append(linkText != null
                                    ? TextUtils.htmlEncode(linkText.trim())
                                    : "Link");
                            tmpbuf2.append("</a><br/>");
                            currentWaypoint.description =  tmpbuf2.toString();

                        } else {
                            tmpbuf2 = new StringBuilder();
                            tmpbuf2.append(currentWaypoint.description);
                            tmpbuf2.append("<br/><a href='");
                            tmpbuf2.append(TextUtils.htmlEncode(linkHref)).append("'>");
                            String linkname;

                            if (linkText != null) {
                                linkname = TextUtils.htmlEncode(linkText.trim());
                            } else {
                                linkname = "Link";
                            }

                            tmpbuf2.append(linkname);
                            tmpbuf2.append("</a><br/>");
                            currentWaypoint.description = tmpbuf2.toString();
                        }

                    }
                } else {

                    if (linkHref != null) {

                        StringBuilder tmpbuf;

                        if (currentTrack.trackId.equals("None")) {
                            tmpbuf =
                                    (new StringBuilder("<a href='")).
                                            append(TextUtils.htmlEncode(linkHref)).append("'>");
                            tmpbuf.append(linkText != null
                                    ? TextUtils.htmlEncode(linkText.trim())
                                    : "Link");
                            tmpbuf.append("</a><br/>");
                            currentTrack.trackId = tmpbuf.toString();

                        } else {
                            tmpbuf = new StringBuilder();
                            tmpbuf.append(currentTrack.trackId);
                            tmpbuf.append("<br/><a href='");
                            tmpbuf.append(TextUtils.htmlEncode(linkHref)).append("'>");
                            String linkname;

                            if (linkText != null) {
                                linkname = TextUtils.htmlEncode(linkText.trim());
                            } else {
                                linkname = "Link";
                            }

                            tmpbuf.append(linkname);
                            tmpbuf.append("</a><br/>");
                            currentTrack.trackId = tmpbuf.toString();
                        }

                    }

                }

                linkHref = null;
                linkText = null;
            }

        } else if (qualifiedName.equals("text")) {
            // Kept for the enclosing link, whose end tag comes next.
            linkText = textBuffer.toString();
        }

        nestingLevel--;

        textBuffer.setLength(0);
    }

    /**
     * Finalizes a track that no segment end has finished: with no points its stored row is
     * deleted, in list mode only the point chain is reset, and otherwise the buffer is flushed and
     * statistics, center longitude and the updated row are written.
     */
    public final void finishTrack() {
        if (currentTrack == null) {

            return;
        }

        if (previousPoint == null) {
            discardTrack();
            return;
        }

        AppDatabase targetStore = store;

        if (targetStore == null) {
            previousPoint = null;
            return;
        }

        if (targetStore != null) {
            flushBuffer();
        }

        // Stops the statistics timer at the last committed point's time before the totals are
        // read.
        routeStats.pause(previousPoint.time);

        long time;

        TrackStatistics localTrackStatistics;

        localTrackStatistics = currentTrack;

        flushBuffer();

        // endTime receives the id of the last stored point, which needs the buffer flushed first.
        time = targetStore.lastPointId(currentTrack.startMillis);

        localTrackStatistics.endTime = time;
        localTrackStatistics.pointCount = pointCount;

        localTrackStatistics.timer = routeStats.getStats();

        int attrCount = routeStats.getStats().getElapsedSeconds();

        localTrackStatistics.segmentCount = MapAttributeParser.computeOffset(
                routeStats,
                routeStats.getStats().getElapsedSeconds(), 2, attrCount);

        // Center longitude of the bounds, wrapped back into range
        long maxLon;

        // With crossesDateline the getTimerValue result is shifted by 360000000 before averaging
        // with reset2, and a center above 180000000 wraps back by 360000000: for -170000000 and
        // 170000000 the shifted value is 190000000 and the center 180000000, while 200000000 and
        // 170000000 give 185000000, wrapped to -175000000.
        if ((routeStats.getStats()).crossesDateline) {
            maxLon =
                    ((routeStats.getStats()).getTimerValue() + 360000000);

        } else {

            maxLon =
                    ((routeStats.getStats()).getTimerValue());

        }

        int minLon =
                (routeStats.getStats()).reset2();

        int centerLon = (int) (((maxLon - minLon) / 2) +
                routeStats.getStats().reset2());

        if (centerLon > 180000000) {
            centerLon -= 360000000;
        }

        currentTrack.lastIndex = centerLon;

        // Ascent and descent are computed only for tracks of more than 2500 points.
        if (pointCount > 2500) {
            RouteManager.computeAscentDescent(currentTrack,
                    0.0D);

        }

        if (forcedDescription != null) {
            currentTrack.trackId = forcedDescription;
        }

        if (targetStore != null) {
            targetStore.updateTrack(currentTrack);

            // The id kept is startMillis, the number taken from the URI of the inserted track.
            trackIds.add(currentTrack.startMillis);

            trackActive = false;

        }

        if (annotations != null) {

            for (TurnInstruction instr : (ArrayList<TurnInstruction>) annotations) {
                double lat = ((TrackPoint) currentTrack.points.get(instr.lap)).latitude;
                double lon = ((TrackPoint) currentTrack.points.get(instr.lap)).longitude;

            }

        }

        // Clearing the point chain and statistics lets the next track start afresh.
        previousPoint = null;
        routeStats = null;
    }

    /**
     * Creates the track for a trk or rte and, in store mode, inserts its row at once so points can
     * be stored under its id, parsed from the last path segment of the returned URI; trackActive
     * then marks the row for deletion if the parse fails.
     */
    public final void startTrack() {
        currentTrack = new TrackStatistics();
        currentTrack.hashStage = 1;

        pointCount = 0;

        if (store != null) {
            Uri uri = store.insertTrack(currentTrack);

            String pathSegment = uri.getLastPathSegment();

            long trackId = Long.parseLong(pathSegment);
            currentTrack.startMillis = trackId;

            trackActive = true;

        }

    }

    /**
     * Commits currentPoint: validates it, assigns a derived time when configured, then buffers it
     * for the store or adds it to the list, and makes it the previous point.
     */
    public final void finishPoint() {

        // An invalid location gets one retry with its longitude wrapped, so 190 becomes -170; a
        // point still invalid is dropped and previousPoint stays as it was.
        if (!FileUtils.isValidLocation(currentPoint)) {

            if (currentPoint.longitude > 180.0D) {
                currentPoint.longitude -= 360.0D;
            }

            if (!FileUtils.isValidLocation(currentPoint)) {
                parseError("Invalid location detected: " + currentPoint);

                currentPoint = null;
                return;
            }

        }

        // Each step adds distance/1000/speedFactor hours: 500 from distanceBetweenPoints at
        // speedFactor 10 adds 0.05 h, i.e. 180000 ms. A first point gets timeOffset unchanged, and
        // since timeOffset is static it keeps growing across all tracks of one parse.
        if (relativeTime) {

            // Derive the time from the distance travelled at the configured speed
            if (previousPoint != null) {
                double distance =
                        TrackManager.distanceBetweenPoints(currentPoint,
                                previousPoint);
                double kms = distance / 1000.0D;
                double hr = kms / speedFactor;

                timeOffset += (long) (hr * 60.0D * 60.0D * 1000.0D);
            }

            currentPoint.time = timeOffset;

        } else {
            // Without relative timing, useSpeedTime still sets every point after the first to
            // timeOffset.
            if (useSpeedTime && previousPoint != null) {
                currentPoint.time = timeOffset;
            }

        }

        AppDatabase targetStore = store;

        if (targetStore != null) {
            // The segment's statistics start at the time of its first committed point.
            if (routeStats == null) {
                routeStats = new TrackRecorder(currentPoint.time);
            }

            routeStats.addLocation(currentPoint.time, currentPoint);

            pointBuffer[bufferCount] = currentPoint;

            if (currentTrack != null) {
                currentTrack.addPoint(currentPoint);
            }

            bufferCount++;
            pointCount++;

            // Flushing at 512 keeps the next write inside pointBuffer.
            if (bufferCount >= 512) {
                flushBuffer();
            }

            // For the first point of the first segment the buffer is flushed at once so
            // lastPointTime can receive that point's stored id.
            if (previousPoint == null
                    && depth == 1) {

                TrackStatistics localTrackStatistics =
                        currentTrack;

                flushBuffer();
                long value =
                        targetStore.lastPointId(currentTrack.startMillis);

                localTrackStatistics.lastPointTime = value;
            }

        } else if (points != null) {
            points.add(currentPoint);
        }

        previousPoint = currentPoint;
        currentPoint = null;
    }

    /**
     * Stores one segment as a finished track; a segment without points, or with no track, deletes
     * any inserted row instead. Large segments are rewritten from a simplified path, then
     * statistics, center longitude and end id are saved, annotations attached, and currentTrack
     * cleared so the next segment gets a new track.
     */
    public final void finishSegment() {
        if (currentTrack == null
                || previousPoint == null) {
            discardTrack();
            currentTrack = null;
            return;
        }

        AppDatabase targetStore = store;

        if (targetStore != null) {
            flushBuffer();
        }

        // Large tracks are stored again from a simplified copy of their points
        if (pointCount > 2500) {

            // Over 2500 points, the stored points are deleted and the counters reset before the
            // simplified points are stored again.
            long trackId = currentTrack.startMillis;

            targetStore.deleteTrackPoints(trackId);

            bufferCount = 0;
            pointCount = 0;

            TrackStatistics localTrackStatistics =
                    currentTrack;

            boolean wantsJson =
                    RouteManager.jsonRequested;

            int velocity =
                    localTrackStatistics.hashStage;

            // ElevationPoint takes longitude before latitude.
            ArrayList pathStatePoints = new ArrayList();

            CopyOnWriteArrayList trackPoints = localTrackStatistics.points;
            int sz = trackPoints.size();

            for (int i = 0; i < sz; i++) {

                pathStatePoints.add(new ElevationPoint((((TrackPoint) trackPoints.get(
                        i)).longitude),
                        (((TrackPoint) trackPoints.get(i)).latitude)));
            }

            ArrayList pathStateResults = new ArrayList();

            FileUtils.simplifyPath(pathStatePoints, 0,
                    pathStatePoints.size(), 5.399e-05, pathStateResults);

            sz = pathStateResults.size();

            // Only a result of more than 2 points replaces the track's points, and the new points
            // carry latitude and longitude only, so times, altitudes and speeds are gone;
            // otherwise the original points are stored again.
            if (pathStateResults.size() > 2) {

                trackPoints.clear();

                Iterator iter = pathStateResults.iterator();
                while (iter.hasNext()) {

                    ElevationPoint pathState =
                            (ElevationPoint) iter.next();

                    TrackPoint pt = new TrackPoint();
                    pt.latitude = pathState.latitude;
                    pt.longitude = pathState.longitude;

                    localTrackStatistics.addPoint(pt);
                }

            }

            // The statistics restart from the first point's time, and each point is re-added with
            // time 0 and rebuffered.
            if (routeStats != null) {
                routeStats = null;
                routeStats = new TrackRecorder(((TrackPoint) currentTrack.points.get(0)).time);
            }

            trackPoints = localTrackStatistics.points;

            Iterator iter = trackPoints.iterator();
            while (iter.hasNext()) {
                TrackPoint pt = (TrackPoint) iter.next();
                routeStats.addLocation(0L, pt);

                int i = bufferCount;
                pointBuffer[i] = pt;

                i++;
                bufferCount = i;

                pointCount++;

                if (i >= 512) {
                    flushBuffer();
                }

            }

            flushBuffer();

        }

        // routeStats is null here only when no point was committed to a store, as in list mode.
        if (routeStats != null) {
            routeStats.pause(previousPoint.time);

            TrackStatistics localTrackStatistics =
                    currentTrack;

            localTrackStatistics.pointCount = pointCount;

            localTrackStatistics.timer = (routeStats.getStats());

            int attrCount = routeStats.getStats().getElapsedSeconds();

            localTrackStatistics.segmentCount = MapAttributeParser.computeOffset(
                    routeStats,
                    routeStats.getStats().getElapsedSeconds(), 2,
                    attrCount);

            // Center longitude of the bounds, wrapped back into range
            long maxLon;

            // Same wrapped center longitude as in finishTrack.
            if ((routeStats.getStats()).crossesDateline) {
                maxLon = ((routeStats.getStats()).getTimerValue()
                        + 360000000);

            } else {

                maxLon =
                        ((routeStats.getStats()).getTimerValue());

            }

            int minLon =
                    (routeStats.getStats()).reset2();

            int centerLon = (int) (((maxLon - minLon) / 2) +
                    routeStats.getStats().reset2());

            if (centerLon > 180000000) {
                centerLon -= 360000000;
            }

            routeStats.getStats().getElapsedSeconds();

            int total = routeStats.getStats().getElapsedSeconds();

            int bounds = routeStats.getStats().reset2();

            int center = (int) ((total - bounds) / 2);

            currentTrack.lastIndex = centerLon;

        }

        if (forcedDescription != null) {
            currentTrack.trackId = forcedDescription;
        }

        // pointCount now counts the re-stored points, so a segment simplified to 2500 points or
        // fewer gets no ascent and descent.
        if (pointCount > 2500) {
            RouteManager.computeAscentDescent(currentTrack,
                    0.0D);

        }

        if (targetStore != null) {

            long time;

            TrackStatistics localTrackStatistics =
                    currentTrack;

            flushBuffer();

            // endTime is the id of the last stored point, read after a final flush.
            time = targetStore.lastPointId(currentTrack.startMillis);

            localTrackStatistics.endTime = time;

            targetStore.updateTrack(currentTrack);

            trackIds.add(currentTrack.startMillis);

            trackActive = false;
        }

        // The stored track and its points are loaded back, and the point at each annotation's lap
        // index gets duration = distance and label "text;distance;0" with distance truncated, so
        // "Turn left" at 120.7 gives "Turn left;120;0", then is saved with storePointExtensions.
        if (annotations != null) {

            TrackStatistics storedTrack = targetStore.getTrack(
                    currentTrack.startMillis);

            targetStore.loadTrackPoints(storedTrack,
                    storedTrack.pointCount, false);

            for (TurnInstruction instr : (ArrayList<TurnInstruction>) annotations) {

                CopyOnWriteArrayList storedPoints = storedTrack.points;

                double lat = ((TrackPoint) storedPoints.get(instr.lap)).latitude;
                double lon = ((TrackPoint) currentTrack.points.get(instr.lap)).longitude;

                String text = instr.text;
                double distance = instr.distance;

                lat = ((TrackPoint) currentTrack.points.get(instr.lap)).latitude;

                lon = ((TrackPoint) currentTrack.points.get(instr.lap)).longitude;

                TrackPoint pt = (TrackPoint) storedPoints.get(instr.lap);

                pt.label = text;
                pt.duration = distance;

                pt.label = pt.label + ";" + (int) distance;

                StringBuilder sb = new StringBuilder();
                sb.append(pt.label);
                sb.append(";0");
                pt.label = sb.toString();
                sb = new StringBuilder();
                sb.append(pt.label);
                pt.label = sb.toString();

                this.store.storePointExtensions(pt, storedTrack.startMillis,
                        storedTrack.hashStage, pt.pointId);

            }
        }

        // Clearing currentTrack makes startSegment create a new track for the next segment.
        previousPoint = null;
        routeStats = null;
        currentTrack = null;
    }

    /**
     * The first segment of a parse uses the track from startTrack as is; each later one resets the
     * point chain and statistics and creates and inserts a new track if the previous segment
     * cleared it.
     */
    public final void startSegment() {

        if (depth > 0) {
            previousPoint = null;
            currentPoint = null;

            routeStats = null;

            if (currentTrack == null) {
                currentTrack = new TrackStatistics();
                currentTrack.hashStage = 1;

                pointCount = 0;

                if (store != null) {
                    Uri uri = store.insertTrack(currentTrack);

                    String pathSegment = uri.getLastPathSegment();

                    long trackId = Long.parseLong(pathSegment);
                    currentTrack.startMillis = trackId;

                    trackActive = true;

                }

            }

        }

        depth++;

    }

    /**
     * Clears the text and stops collecting it, then either opens a trk, rte or wpt or, inside one,
     * raises nestingLevel and reacts to its children.
     */
    @Override
    public final void startElement(String namespaceURI,
                                   String localName,
                                   String qualifiedName,
                                   Attributes attrs)
            throws SAXException {

        textBuffer.setLength(0);
        collectingText = false;

        if (!inRoute) {
            if (qualifiedName.equals("trk") || qualifiedName.equals("rte")) {
                inRoute = true;
                inWaypoint = false;
                nestingLevel = 0;

                startTrack();

            } else if (qualifiedName.equals("wpt")) {
                collectingText = true;
                inRoute = true;
                inWaypoint = true;
                nestingLevel = 0;

                // A waypoint takes several values from WaypointManager.currentGroup; its position
                // is read from the wpt attributes into currentPoint and applied when the wpt ends.
                currentWaypoint = new Waypoint();

                WayGroup group = WaypointManager.currentGroup;

                currentWaypoint.timestamp = group.groupId;

                currentWaypoint.radius = group.size;
                currentWaypoint.group = group.sortOrder;
                currentWaypoint.label = group.iconPath;
                currentWaypoint.altitude = 0.0D;
                currentWaypoint.recordedAt = 0L;

                currentPoint = parsePoint(attrs);

            }

        } else {
            nestingLevel++;

            // A point opening while another is still open is rejected, as is a trk or rte nested
            // in an open one.
            if (qualifiedName.equals("trkpt")) {
                if (currentPoint == null) {
                    currentPoint = parsePoint(attrs);

                    inTrackPoint = true;

                } else {
                    String message =
                            parseError("Found a track point inside another one.");

                    throw new SAXException(message);
                }
            } else if (qualifiedName.equals("rtept")) {
                if (currentPoint == null) {
                    currentPoint = parsePoint(attrs);

                } else {
                    String message =
                            parseError("Found a track point inside another one.");

                    throw new SAXException(message);
                }
            } else if (qualifiedName.equals("trkseg")
                    || qualifiedName.equals("rteseg")) {
                startSegment();

            } else if (qualifiedName.equals("name")
                    || qualifiedName.equals("desc")
                    || qualifiedName.equals("time")
                    || qualifiedName.equals("ele")
                    || qualifiedName.equals("speed")
                    || qualifiedName.equals("course")) {
                collectingText = true;
            } else if ((qualifiedName.equals("trk"))) {
                String message = parseError("Invalid GPX-XML detected");
                throw new SAXException(message);
            } else if ((qualifiedName.equals("rte"))) {
                String message = parseError("Invalid GPX-XML detected");
                throw new SAXException(message);
            } else if (   qualifiedName.equals("link")) {
                linkHref =
                        attrs.getValue("href");

            } else if (qualifiedName.equals("text")) {
                collectingText = true;
            }

        }

    }

    /**
     * Deletes the stored row of an unfinished track and clears trackActive, so repeated calls
     * delete at most once.
     */
    public final void discardTrack() {
        if (trackActive) {
            long startMillis = currentTrack.startMillis;
            store.deleteTrack(startMillis);

            trackActive = false;

        }

    }

    @Override
    public final void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }
}
