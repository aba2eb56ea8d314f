/*
 * Streams a GPX document through SAX and builds one Waypoint per wpt element. startElement opens
 * the Waypoint and restarts the text buffer at every tag. endElement copies the buffered text of
 * ele, time, name, desc and cmt into the open Waypoint, and at the closing wpt appends it to the
 * shared import list. One handler instance carries this state for a single parse.
 */
package app.track;

import android.support.v4.media.session.AppDatabase;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Reads the waypoints (wpt elements) of a GPX file into WaypointManager.importedWaypoints, in the
 * current waypoint group; the caller stores them. Tracks and routes of the file are skipped.
 */
public final class GpxParser2 extends DefaultHandler {
    /**
     * Waypoint being filled; it is null outside wpt, so endElement ignores the tags of tracks and
     * routes.
     */
    public Waypoint current;
    public StringBuilder text;
    public long count;

    /**
     * @return the number of waypoints read
     */
    public static long parse(AppDatabase database, FileInputStream stream)
            throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With namespaces off and prefixes on, the qualified name argument carries the raw tag
        // name that the callbacks compare.
        factory.setFeature("http://xml.org/sax/features/namespaces", false);
        factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        GpxParser2 handler = new GpxParser2();
        // The reader decodes the stream as UTF-8 whatever encoding the file declares.
        factory.newSAXParser().parse(new InputSource(new InputStreamReader(stream, "UTF-8")), handler);
        return handler.count;
    }

    @Override
    public final void startElement(String uri, String localName, String name, Attributes attributes) {
        if (name.equals("wpt")) {
            current = new Waypoint();
            WayGroup group = WaypointManager.currentGroup;
            if (group != null) {
                current.timestamp = group.groupId;
                current.radius = group.size;
                current.label = group.iconPath;
            }
            // lat and lon must be present and numeric, or parseDouble throws and the whole parse
            // stops.
            current.setLatitude(Double.parseDouble(attributes.getValue("lat")));
            current.setLongitude(Double.parseDouble(attributes.getValue("lon")));
        }
        // At a closing tag this buffer holds only the text since the last opening tag, which is
        // the element's own content for leaf elements.
        text = new StringBuilder();
    }

    @Override
    public final void characters(char[] buffer, int start, int length) {
        if (text != null) {
            text.append(buffer, start, length);
        }
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        if (current == null) {
            return;
        }
        String value = text == null ? "" : text.toString().trim();
        if (name.equals("ele")) {
            current.altitude = Double.parseDouble(value);
        } else if (name.equals("time")) {
            current.recordedAt = GpxParser.parseDateTime(value);
        } else if (name.equals("name")) {
            current.name = value;
        } else if (name.equals("desc") || (name.equals("cmt") && current.description.equals("---"))) {
            current.description = value;
        } else if (name.equals("wpt")) {
            // Counted only here, so a waypoint cut off by a parse error is neither added nor
            // counted.
            WaypointManager.importedWaypoints.add(current);
            count++;
            current = null;
        }
    }
}
