/*
 * Imports TCX laps into the session store through a namespace-aware SAX parse. Each Lap element
 * gets a track row as soon as it opens, and its valid trackpoints are buffered and inserted in
 * batches keyed by that row. When the lap closes, its statistics are taken from a TrackRecorder
 * and written back. Elements outside a Lap are ignored, and a Lap inside another Lap aborts the
 * parse. parseLapIds builds a fresh handler for each stream, returns the keys of completed laps,
 * and deletes the row of a lap left pending.
 */
package app.track;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

import app.elevation.MapAttributeParser;
import app.files.FileUtils;

public final class TcxLapParser extends DefaultHandler {
  /**
   * Keys of completed laps, boxed as Long, in document order.
   */
  public final ArrayList lapIds;
  public final android.support.v4.media.session.AppDatabase session;
  public TrackPoint currentPoint;
  public Locator locator;
  public TrackStatistics currentLap;
  public TrackPoint lastPoint;
  public final StringBuilder text = new StringBuilder(256);
  public TrackRecorder currentSegment;
  /**
   * Nesting depth below the current Lap. It is 0 at the Lap itself, so direct children of the Lap
   * are at 1 when their end tag is handled.
   */
  public int depth;
  public int pointCount;
  public boolean collectText;
  /**
   * Parses only up to whole seconds. parseTime reads the fraction and zone suffix with
   * zonePattern.
   */
  public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  /**
   * Matches whatever follows the seconds: an optional fraction, then nothing, Z, or a signed hh:mm
   * offset.
   */
  public static final Pattern zonePattern = Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");

  /**
   * Trackpoints wait here until 512 have collected or the lap ends, then go to the store in one
   * call.
   */
  public final TrackPoint[] pointBuffer = new TrackPoint[512];
  public int bufferedCount = 0;
  /**
   * True while the current lap's row exists but the lap has not completed. finishLap deletes the
   * row only in this state.
   */
  public boolean lapPending;
  public boolean inLap;
  
  static {
    // Fixed to UTC, so the date and time fields are read as UTC before parseTime applies any
    // offset.
    dateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
  }

  public TcxLapParser(android.support.v4.media.session.AppDatabase session) {
    this.collectText = true;
    this.session = session;
    this.lapIds = new ArrayList();
  }

  public static long[] parseLapIds(android.support.v4.media.session.AppDatabase session, FileInputStream stream) throws IOException, ParserConfigurationException, SAXException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Namespace awareness fills the local-name argument that startElement and endElement compare
    // against.
    factory.setNamespaceAware(true);
    // imported files must not pull in external entities
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    TcxLapParser handler = new TcxLapParser(session);
    SAXParser parser = factory.newSAXParser();
    // A reader built without a charset decodes with the platform default.
    InputStreamReader reader = new InputStreamReader(stream);
    InputSource source = new InputSource();
    source.setCharacterStream(reader);

    long[] lapIdArray = null;
		try {
			System.currentTimeMillis();

			parser.parse(source, handler);
			System.currentTimeMillis();
 
			ArrayList lapIds = handler.lapIds;

			int size = lapIds.size();
      lapIdArray = new long[size];

			// Unboxes each stored Long into the returned array, keeping document order.
			for (int i = 0; i < size; i++) {
        lapIdArray[i] = ((Long) lapIds.get(i)).longValue();
      }
    } finally {
      // Runs after success and failure alike and deletes the row of any lap still pending. When
      // the parse throws, the exception propagates and no array is returned.
      handler.finishLap();
    }

    return lapIdArray;
  }

  /**
   * Parses the seconds part with dateFormat, then checks the rest against zonePattern and adjusts
   * the result. For a remainder of ".5+02:00", 500 ms are added and then 7,200,000 ms are
   * subtracted. Anything unparsable throws IllegalArgumentException.
   */
  public static long parseTime(String dateStr) {
    ParsePosition pos = new ParsePosition(0);
    Date datetime = dateFormat.parse(dateStr, pos);
    if (datetime == null) {
      throw new IllegalArgumentException(
          "Invalid XML dateTime value: '" + dateStr + "' (at position "
              + pos.getErrorIndex() + ")");
    }
    String remainder = dateStr.substring(pos.getIndex());
    Matcher m = zonePattern.matcher(remainder);
    if (!m.matches()) {
      throw new IllegalArgumentException(
          "Invalid XML dateTime value: " + dateStr);
    }
    long time = datetime.getTime();

    String fs = m.group(1);
    if (fs != null) {
			// The fraction is read as a float: ".5" times 1000 gives 500 ms.
			time += (long)((float)(Float.parseFloat(fs) * (float)1000));
    }
    String tzd = m.group(2);
    String tzhs = m.group(3);
    String tzms = m.group(4);

    if (tzd != null && tzhs != null && tzms != null) {
      boolean positive = tzd.equals("+");
      int hs = Integer.parseInt(tzhs);
      int ms = Integer.parseInt(tzms);
      // Offsets of more than 14 hours or 59 minutes are rejected.
      if (hs > 14 || ms > 59) {
        throw new IllegalArgumentException("Bad timezone in " + dateStr);
      }
      // For "+02:00" this gives (2*60+0)*60000 = 7,200,000 ms. It is subtracted for a plus sign,
      // because that local time is ahead of UTC, and added for a minus sign.
      long tzoff = (hs * 60L + ms) * 60000L;
      if (positive) {
        time = time - tzoff;
      } else {
        time = time + tzoff;
      }
    }

    return time;
  }

  /**
   * Depends on the locator that the parser supplies through setDocumentLocator before it sends any
   * element.
   */
  public String errorMessage(String msg) {
    StringBuffer error = new StringBuffer("Parsing error at line: ");
    error.append(this.locator.getLineNumber());
    error.append(" column: ");
    error.append(this.locator.getColumnNumber());
    error.append(". ");
    error.append(msg);
    return error.toString();
  }

  /**
   * Deletes the pending lap's row by its key and clears the flag, so a second call does nothing.
   */
  public void finishLap() {
    if (this.lapPending) {
      long startTime = this.currentLap.startMillis;
      this.session.deleteTrack(startTime);
      this.lapPending = false;
    }
  }
  
  /**
   * Does nothing on an empty buffer. Otherwise it inserts the buffered points under the lap's key
   * and resets the count, so the array slots are reused.
   */
  public void flushPoints() {
    if (this.bufferedCount <= 0) return;
    long startTime = this.currentLap.startMillis;
    this.session.insertPoints(this.pointBuffer, this.bufferedCount, startTime, 1L);
    this.bufferedCount = 0;
  }

  @Override
  public void characters(char[] buf, int start, int len) {
    // Only the leaf elements enabled in startElement gather text. The parser may deliver one value
    // in several pieces, which are appended together.
    if (!this.collectText) return;
    String str = new String(buf, start, len);
    this.text.append(str);
  }
  
  /**
   * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void endElement(String uri, String eltName, String elt) throws SAXException {
    // Only events inside a Lap are handled.
    if (!this.inLap) return;

    StringBuilder text = this.text;

    if (eltName.equals("Trackpoint")) {
      if (!FileUtils.isValidLocation(this.currentPoint)) {
        // Longitudes above 180 are taken as offsets from 360.
        if (this.currentPoint.longitude > 180.0) {
          this.currentPoint.longitude -= 360.0;
        }
       
        if (!FileUtils.isValidLocation(this.currentPoint)) {
          // A dropped point must still undo its depth increment and clear the text, because this
          // early return skips the shared steps at the end of the method.
          this.depth -= 1;
          text.setLength(0);
          return;
        }
      }
      // The recorder starts at the first kept point's time, so a lap with no valid points never
      // gets one.
      if (this.currentSegment == null) {
        this.currentSegment = new TrackRecorder(this.currentPoint.time);
      }
      this.currentSegment.addLocation(this.currentPoint.time, this.currentPoint);
      this.pointBuffer[this.bufferedCount++] = this.currentPoint;
      this.pointCount++;
      // Flushing at 512 keeps the next index inside the array.
      if (this.bufferedCount >= 512) {
        flushPoints();
      }
      this.lastPoint = this.currentPoint;
      this.currentPoint = null;
    } else if (eltName.equals("AltitudeMeters")) {
      if (text.length() != 0) {
        // Values that arrive outside a Trackpoint are ignored.
        if (this.currentPoint == null) {
        } else {
          try {
            this.currentPoint.altitude = Double.parseDouble(text.toString());
            this.currentPoint.hasAltitude = true;
          } catch (NumberFormatException e) {
            throw new SAXException(errorMessage("Unable to parse altitude: " + text), e);
          }
        }
      } 
    } else if (eltName.equals("LatitudeDegrees")) {
      if (text.length() != 0) {
        if (this.currentPoint == null) {
        } else {
          try {
            this.currentPoint.latitude = Double.parseDouble(text.toString());
          } catch (NumberFormatException e) {
            throw new SAXException(errorMessage("Unable to parse latitude: " + text), e);
          }
        }
      }
    } else if (eltName.equals("LongitudeDegrees")) {
      if (text.length() != 0) {
        if (this.currentPoint == null) {
        } else {
          try {
            this.currentPoint.longitude = Double.parseDouble(text.toString());
          } catch (NumberFormatException e) {
            throw new SAXException(errorMessage("Unable to parse longitude: " + text), e);
          }
        }
      }
    } else if (eltName.equals("Time")) {
      if (this.currentPoint == null) {
      } else {
        if (text.length() != 0) {
          long time;
          try {
            // Surrounding whitespace is trimmed before parsing, and a failure is rethrown with the
            // line and column.
            time = parseTime(text.toString().trim());
          } catch (IllegalArgumentException e) {
            throw new SAXException(errorMessage("Unable to parse time: " + text), e);
          }
          this.currentPoint.time = time;
        }
      }
    } else if (eltName.equals("name")) {
      // Only a name that is a direct child of the Lap replaces the StartTime name; an empty one
      // gives "None".
      if (this.depth == 1) {
        String name;
        if (text.length() == 0) {
          name = "None";
        } else {
          name = text.toString().trim();
        }
        this.currentLap.trackName = name;
      }
    } else if (eltName.equals("desc")) {
      if (this.depth == 1) {
        // The desc text of a direct child is stored in trackId.
        this.currentLap.trackId = text.toString().trim();
      }
    } else if (!eltName.equals("Track")) {
      if (eltName.equals("Lap")) {
        // lastPoint is non-null only when the lap kept at least one point.
        if (this.lastPoint != null) {
          flushPoints();
          this.currentSegment.pause(lastPoint.time);
          // Read after the final flush, so the store's last point id includes the points that were
          // still buffered.
          this.currentLap.endTime = this.session.lastPointId(this.currentLap.startMillis);
          this.currentLap.pointCount = this.pointCount;
          this.currentLap.timer = this.currentSegment.getStats();
          this.currentLap.segmentCount = MapAttributeParser.computeOffset(this.currentSegment, this.currentSegment.getStats().getElapsedSeconds(), 2, this.currentSegment.getStats().getElapsedSeconds());
          // Sets lastIndex halfway between reset2() and getTimerValue() of the segment's
          // statistics.
          this.currentLap.lastIndex = this.currentSegment.getStats().reset2() + ((this.currentSegment.getStats().getTimerValue() - this.currentSegment.getStats().reset2()) / 2);
          this.session.updateTrack(this.currentLap);
          
          this.lapIds.add(Long.valueOf(this.currentLap.startMillis));
          this.lapPending = false;
          this.lastPoint = null;
          this.currentSegment = null;
        } else {
          // A lap with no kept points has its row deleted.
          finishLap();
        }
        this.inLap = false;
        // depth is then decremented below to -1, and the next Lap start resets it to 0.
        this.depth = 0;
      }
    }
    // Closes the element's depth level and discards its text, so the next value starts empty.
    this.depth -= 1;
    text.setLength(0);
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }

  @Override
  public void startElement(String uri, String eltName, String elt, Attributes attrs) throws SAXException {
    // Every start tag clears the text and stops collection, so only the six leaf elements listed
    // below gather characters.
    this.text.setLength(0);
    this.collectText = false;
    if (!this.inLap) {
      if (eltName.equals("Lap")) {
        this.inLap = true;
        this.depth = 0;
        String startTimeStr;
        this.currentLap = new TrackStatistics();
        this.currentLap.hashStage = 1;
        this.pointCount = 0;
        // The store assigns the key on insert. The last path segment of the returned URI is parsed
        // as a long and kept in startMillis, which every later insert, update and delete for this
        // lap uses.
        startTimeStr = this.session.insertTrack(this.currentLap).getLastPathSegment();
        currentLap.startMillis = Long.parseLong(startTimeStr);
        this.lapPending = true;
        
        // The StartTime attribute names the lap until a direct name child replaces it; a missing
        // or empty attribute gives "None".
        String startTime = attrs.getValue("StartTime");
        if (startTime == null || startTime.length() == 0) {
          this.currentLap.trackName = "None";
        } else {
          this.currentLap.trackName = startTime;
        } 
      }
    } else {
      // Counts nesting so that name and desc are taken only as direct children of the Lap.
      this.depth++;
      if (eltName.equals("Trackpoint")) {
        // Start with invalid coordinates so that points without a position fail validation.
        this.currentPoint = new TrackPoint();
        this.currentPoint.latitude = 100.0;
        this.currentPoint.longitude = 190.0;
        this.currentPoint.altitude = 0.0;
      } else if (!eltName.equals("Track")) {
        if (eltName.equals("name") || eltName.equals("desc") || eltName.equals("Time") || eltName.equals("AltitudeMeters") || eltName.equals("LatitudeDegrees") || eltName.equals("LongitudeDegrees")) {
          this.collectText = true;
        } else if (eltName.equals("Lap")) {
          // A Lap start while inLap is set means laps are nested, which aborts the parse.
          throw new SAXException(errorMessage("Invalid TCX-XML detected"));
        }
      }
    }
  }
}
