/*
 * A SAX handler that reads KML and turns each Placemark into a Waypoint, seeded from the current
 * waypoint group and added to WaypointManager.importedWaypoints. parseKml drives the parse and
 * returns the number of completed Placemarks. startElement opens a placemark and counts nesting
 * depth, characters gathers element text, and endElement copies coordinates, time, name and
 * description into the shared static aTrackingPoint. pendingSave marks a placemark that was
 * started but not completed, so the finally block in parseKml can delete that waypoint's row.
 * parseTime turns an XML dateTime into UTC epoch milliseconds.
 */
package app.track;

import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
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

public final class KmlTrackParser extends DefaultHandler{
    
    /**
     * The waypoint being filled. It is static, so it is shared by all parser instances and
     * replaced at each Placemark start.
     */
    public static Waypoint aTrackingPoint;
    
    /**
     * Parses only the date and the whole seconds, read as UTC. Any fraction or zone suffix is left
     * for offsetPattern.
     */
    public final static SimpleDateFormat dateFormat;
    
	static { 
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
    }

      
    /**
     * Matches the rest after the seconds: an optional fraction, then Z, a signed hh:mm offset, or
     * nothing. For ".5+02:00", group 1 is ".5", group 2 is "+", group 3 is "02" and group 4 is
     * "00".
     */
    public static final Pattern offsetPattern = Pattern.compile(
            "^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");

    
	public Locator locator;
    public String text;
    public final android.support.v4.media.session.AppDatabase database;
    /**
     * Counts elements opened inside the current Placemark. A Placemark's direct children reach
     * depth 1, and deeper ones such as coordinates under Point reach depth 2.
     */
    public int depth;
    /**
     * While this is false, endElement ignores every element, including a Placemark's closing tag.
     */
    public boolean inPlacemark;
    public long placemarkCount;
    public boolean pendingSave;

    public KmlTrackParser(android.support.v4.media.session.AppDatabase database){
    	long time = System.currentTimeMillis();
        this.database = database;
        placemarkCount = 0;
    }

    public static long parseKml(android.support.v4.media.session.AppDatabase database, FileInputStream inputStream)
throws IOException, ParserConfigurationException, SAXException{
        // Disable XML namespace processing.
    	SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // With namespace processing off, the handlers get element names exactly as written, and
        // the code compares that qualified name rather than localName.
        saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        KmlTrackParser ktp = new KmlTrackParser(database);
        android.support.v4.media.session.AppDatabase dbHelper = ktp.database;
        SAXParser parser = saxParserFactory.newSAXParser();            	
        // No charset is given, so the reader decodes with the platform default charset.
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        InputSource input = new InputSource();
        input.setCharacterStream(inputStreamReader);
        // Starts from a fresh waypoint, so the finally block has an object to read even when no
        // Placemark was opened.
        aTrackingPoint = new Waypoint();
        
    	try {
    		long time = System.currentTimeMillis();
            // Any SAXException from the handlers ends the parse here, and the finally block still
            // runs.
            parser.parse(input, ktp);
            time = System.currentTimeMillis();
            return ktp.placemarkCount;           
    	} finally {
            // A Placemark was started but never completed.
            if (ktp.pendingSave) {
                // Removes the stored row of the placemark that never reached its end tag, using
                // that waypoint's rowId.
                dbHelper.deleteWaypoint(aTrackingPoint.rowId);
                ktp.pendingSave = false;
            }           
        }              
    }

    /**
     * Worked example: a value ending in ".25+02:00" gets 250 ms added for the fraction and
     * 7,200,000 ms subtracted for the offset. A value ending in "Z", or with no suffix, keeps its
     * UTC reading.
     */
    public static long parseTime(String time) {
        ParsePosition pos = new ParsePosition(0);
        // Parsing with a ParsePosition stops after the seconds instead of failing on the suffix.
        // It returns null on failure, and the error index is put in the message.
        Date d = dateFormat.parse(time, pos);
        if (d == null) {
            throw new IllegalArgumentException("Invalid XML dateTime value: '" + time +
                    "' (at position " + pos.getErrorIndex() + ")");
        }

        String timezone = time.substring(pos.getIndex());

        Matcher offset = offsetPattern.matcher(timezone);
        if (!offset.matches()) {
            throw new IllegalArgumentException("Invalid XML dateTime value: " + time);
        }

        long value = d.getTime();

        String frac = offset.group(1);
        if (frac != null) {
            // The float-to-long cast drops digits below a millisecond, so ".1239" gives about 123
            // ms.
            value += (long) (Float.parseFloat(frac) * 1000f);
        }

        String negate = offset.group(2);
        String hours = offset.group(3);
        String minutes = offset.group(4);

        // With "Z" or no suffix, groups 2 to 4 are null and no offset is applied.
        if (negate != null && hours != null && minutes != null) {
            boolean plus = negate.equals("+");
            int offsetHours = Integer.parseInt(hours);
            int offsetMinutes = Integer.parseInt(minutes);

            // The pattern already limits both parts to two digits. This check also caps hours at
            // 14 and minutes at 59.
            if (offsetHours > 14 || offsetMinutes > 59) {
                throw new IllegalArgumentException("Bad timezone in " + time);
            }

            // Converts the offset to milliseconds. For example, 05:30 gives 60 * 330 * 1000 =
            // 19,800,000.
            long totalOffset = 60 * (offsetHours * 60L + offsetMinutes) * 1000L;

            if (plus) {
                // if we have "+ 08:00" then this is 08:00 in our zone, so we need to run it
                // back to UTC by subtracting 8 hours.
                value -= totalOffset;
            } else {
                // A negative offset means local time is behind UTC, so the offset is added
                // instead.
                value += totalOffset;
            }
        }

        return value;
    }

    /**
     * Relies on the locator stored by setDocumentLocator to report the current line and column.
     */
    public final String parseError(String message) {
        return new StringBuffer()
                .append("Parsing error at line: ")
                .append(locator.getLineNumber())
                .append(" column: ")
                .append(locator.getColumnNumber())
                .append(". ")
                .append(message).toString();
    }

    @Override
	public final void characters(final char buffer[], final int start, final int length) {
    	// A parser may deliver one element's text in several chunks, so each chunk is appended.
    	// text is cleared when a tracked element starts and after each end tag inside a placemark.
    	final String s = new String(buffer, start, length);
    	if (text == null) {
    		text = s;
    	} else { 
    		text = text + s;
    	}
    }
    

    @Override
	public final void endElement(final String uri, final String localName, final String name) throws SAXException {
    	if (!inPlacemark) return;
    	if (name.equals("coordinates")){
    		// Expects "lon,lat[,alt]". For example, "13.4,52.5,34" gives longitude 13.4, latitude
    		// 52.5 and altitude 34, while "13.4,52.5" gives altitude 0.
    		text = text.trim();
	        String[] coordinates = text.split(",");
			if (coordinates[0] != null) {
				aTrackingPoint.setLongitude(Double.parseDouble(coordinates[0]));
			}
			if (coordinates[1] != null) {
				aTrackingPoint.setLatitude(Double.parseDouble(coordinates[1]));
			}
			if (coordinates.length > 2 && coordinates[2] != null) {
				aTrackingPoint.altitude = Double.parseDouble(coordinates[2]);
            } else {
                aTrackingPoint.altitude = 0;
            }
         } else if (name.equals("time")) {
            long time;
            try {
                time = parseTime(text.trim());
            } catch (IllegalArgumentException e) {
                // The wrapped SAXException carries the line and column and aborts the whole parse.
                throw new SAXException(parseError("Unable to parse time: " + text), e);
            }
            aTrackingPoint.recordedAt = time;
                
         } else if (name.equals("name")) {
                // Only a name directly under Placemark, at depth 1, is taken, so names of nested
                // elements are ignored.
                if (depth == 1 && text != null) {
                    aTrackingPoint.name = text.toString().trim();
                }
        } else if (name.equals("description")) {
            if (depth == 1) {
            	if (text != null) {
            		aTrackingPoint.description = text.trim();
            	}
            }
         } else if (name.equals("Placemark")) {
            // Only a Placemark that reaches its end tag is counted and added. Clearing pendingSave
            // keeps parseKml's finally block from deleting it.
            placemarkCount++;
            
         	WaypointManager.importedWaypoints.add(aTrackingPoint);
         	pendingSave = false;         
             // On every 40th placemark, devices older than Lollipop request a garbage collection.
             if(placemarkCount % 40 == 0) {
           	 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
           		 System.gc();
         	}        	        		          	        		
     	}				             
            inPlacemark = false;
            // depth is reset to 0 here and then brought to -1 just below. The next Placemark start
            // sets it back to 0.
            depth = 0;
        }
        depth -=1;
        // Clears the text after each end tag so it does not become the prefix of the next
        // element's text.
        text = null;
    }


    @Override
	public final void setDocumentLocator(Locator in) {
        locator = in;
    }

    @Override
	public final void startElement(final String uri, final String localName,
			final String name, final Attributes attributes) throws SAXException {
       if (inPlacemark) {
            // depth grows only inside a placemark. The opening Placemark tag itself leaves it at
            // 0.
            depth++;

            if (name.equals("name") ||
                    name.equals("coordinates") ||
                    name.equals("time") ||
                    name.equals("description")) {
                // Clearing at the start drops the whitespace gathered between earlier tags.
                text = null;
            } else if (name.equals("Placemark")) {
                // A Placemark nested inside another is rejected and the parse aborts.
                throw new SAXException(parseError("Invalid KML detected"));
            } else if (name.equals("LineString")) {
            	// This abandons a placemark that holds a LineString. Its later end tags are
            	// ignored, so it is never counted or added, and pendingSave stays true.
            	inPlacemark = false;
			}
        } else {
        	
        	if (name.equals("Placemark")) {
        		
            long time2 = System.currentTimeMillis();
            inPlacemark = true;
            depth = 0;
            aTrackingPoint = new Waypoint();           
            // currentGroup must be set before parsing, or reading its fields here throws.
            WayGroup group = WaypointManager.currentGroup;
            aTrackingPoint.timestamp = group.groupId; 
        	aTrackingPoint.radius = group.size;
        	aTrackingPoint.group = group.sortOrder;
        	aTrackingPoint.label = group.iconPath;
         	aTrackingPoint.altitude = 0.0;
        	aTrackingPoint.recordedAt = 0;
            // Stays true until this Placemark's end tag is handled.
            pendingSave = true;

            }
        }
    }

}
