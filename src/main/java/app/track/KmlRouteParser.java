/*
 * Imports KML placemarks as stored tracks by streaming the XML through a SAX handler.
 * parseRouteIds drives the parse. Each Placemark inserts a track row first and keeps its id in
 * startMillis. Parsed coordinates are batched into pointBuffer and written out by flushPoints, and
 * the row is finalized with statistics when the placemark closes. A placemark that ends without
 * points, or holds a Point or LinearRing, has its row deleted through commitPlacemark. The
 * returned array lists the ids of finished tracks in document order.
 */
package app.track;

import android.support.v4.media.session.AppDatabase;

import app.elevation.MapAttributeParser;
import app.files.FileUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.SimpleTimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class KmlRouteParser
  extends DefaultHandler
{
  public final AppDatabase database;
  public Locator locator;
  public String text;
  /**
   * Nesting level of elements opened inside the current placemark: 0 right after Placemark opens,
   * so its direct children (such as name) are at 1.
   */
  public int elementDepth;
  public boolean inPlacemark;
  public TrackStatistics currentRoute;
  public TrackPoint currentPoint;
  public TrackRecorder pointIndex;
  /**
   * True while a track row has been inserted for the open placemark but not yet finalized;
   * commitPlacemark deletes the row only in that state.
   */
  public boolean routePending;
  public int routeStyle = 1;
  /**
   * Counts coordinates elements opened in the current placemark; only the first one triggers the
   * first-point bookkeeping in endElement.
   */
  public int coordinatesDepth;
  /**
   * Holds at most 512 points; endElement flushes as soon as it fills, so the next write index
   * stays in range.
   */
  public final TrackPoint[] pointBuffer = new TrackPoint[512];
  public int pointBufferSize = 0;
  public int pointCount;
  /**
   * Long ids of finished tracks, added when a placemark with at least one valid point closes.
   */
  public final ArrayList routeIds;
  
  static
  {
    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").setTimeZone(new SimpleTimeZone(0, "UTC"));
    Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");
  }
  
  public KmlRouteParser(AppDatabase database)
  {
    this.database = database;
    routeIds = new ArrayList();
  }
  
  /**
   * Parses the whole stream and returns the ids of the tracks it stored; any SAX, I/O or
   * number-format error propagates to the caller.
   */
  public static long[] parseRouteIds(AppDatabase database, FileInputStream stream)
    throws IOException, ParserConfigurationException, SAXException
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // With namespace processing off, qName carries the raw tag name, which is what every handler
    // method compares against.
    factory.setFeature("http://xml.org/sax/features/namespaces", false);
    factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
    KmlRouteParser handler = new KmlRouteParser(database);
    SAXParser parser = factory.newSAXParser();
    InputStreamReader reader = new InputStreamReader(stream);
    InputSource source = new InputSource();
    source.setCharacterStream(reader);
    long[] ids;
    try
    {
      System.currentTimeMillis();
      parser.parse(source, handler);
      System.currentTimeMillis();
      ArrayList parsedIds = handler.routeIds;
      int size = parsedIds.size();
      ids = new long[size];
      for (int i = 0; i < size; i++) {
        ids[i] = ((Long)parsedIds.get(i)).longValue();
      }
    }
    finally
    {
      // Runs even when parsing throws, so a track inserted for a half-read placemark is deleted
      // rather than left incomplete.
      handler.commitPlacemark();
    }
    return ids;
  }
  
  /** Writes the buffered points of the current route to the database. */
  public final void flushPoints()
  {
    int size = pointBufferSize;
    if (size <= 0) {
      return;
    }
    TrackStatistics route = currentRoute;
    // Stores the current style on the route before writing, so points and route agree; the
    // buffered points go under the track id kept in startMillis.
    int style = route.hashStage = routeStyle;
    database.insertPoints(pointBuffer, size, route.startMillis, style);
    pointBufferSize = 0;
  }
  
  /**
   * Despite the name, this removes the pending track row from the database and clears the pending
   * flag; it does nothing once the placemark was finalized.
   */
  public final void commitPlacemark()
  {
    if (routePending)
    {
      long id = currentRoute.startMillis;
      database.deleteTrack(id);
      routePending = false;
    }
  }
  
  @Override
  public final void setDocumentLocator(Locator locator)
  {
    this.locator = locator;
  }
  
  @Override
  public final void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException
  {
    if (inPlacemark)
    {
      // Every element opened inside a placemark raises the depth, and endElement lowers it,
      // keeping name and description checks limited to direct children.
      elementDepth += 1;
      if (qName.equals("coordinates")) {
        coordinatesDepth += 1;
      } else if ((qName.equals("name")) || (qName.equals("description"))) {
        text = null;
      } else {
        if (!qName.equals("Point"))
        {
          if (qName.equals("LineString"))
          {
            text = null;
            routeStyle = 1;
            return;
          }
          if ((!qName.equals("LinearRing")) && (!qName.equals("Point")))
          {
            // a placemark must not contain another placemark
            if (qName.equals("Placemark")) {
              // Nested placemarks abort the whole parse, reporting the locator's line and column.
              throw new SAXException(new StringBuffer("Parsing error at line: ").append(locator.getLineNumber()).append(" column: ").append(locator.getColumnNumber()).append(". Invalid KML detected").toString());
            }
            return;
          }
        }
        // Point and LinearRing geometries end processing of this placemark
        text = null;
        // The placemark is dropped: its row is deleted and inPlacemark goes false, so the rest of
        // its elements, including its closing tag, are ignored.
        commitPlacemark();
        currentPoint = null;
        pointIndex = null;
        pointBufferSize = 0;
        inPlacemark = false;
      }
    }
    else if (qName.equals("Placemark"))
    {
      inPlacemark = true;
      elementDepth = 0;
      TrackStatistics route = new TrackStatistics();
      currentRoute = route;
      route.hashStage = routeStyle;
      pointCount = 0;
      coordinatesDepth = 0;
      // The track is inserted immediately to obtain an id, taken from the last path segment of the
      // returned URI, which later point inserts and updates use.
      currentRoute.startMillis = Long.parseLong(database.insertTrack(route).getLastPathSegment());
      routePending = true;
    }
  }
  
  @Override
  public final void characters(char[] chars, int start, int length)
  {
    // SAX may deliver one text node in several chunks, so pieces are appended until the next
    // element boundary resets text to null.
    String str = new String(chars, start, length);
    if (text == null)
    {
      text = str;
      return;
    }
    text += str;
  }
  
  @Override
  public final void endElement(String uri, String localName, String qName)
  {
    if (!inPlacemark) {
      return;
    }
    if (qName.equals("name"))
    {
      // Only a name that is a direct child of the placemark becomes the track name.
      if ((elementDepth == 1) && (text != null)) {
        currentRoute.trackName = text.toString().trim();
      }
    }
    else if (qName.equals("description"))
    {
      if (elementDepth == 1)
      {
        String description = text;
        if (description != null) {
          currentRoute.trackId = description.trim();
        }
      }
    }
    else if (qName.equals("coordinates"))
    {
      if (text == null) {
        text = "";
      }
      // Coordinate tuples are separated by whitespace, and each tuple is "lon,lat" or
      // "lon,lat,alt".
      String[] lines = text.toString().trim().split("\\s+");
      if (lines.length < 2) {
        lines = text.toString().trim().split(" ");
      }
      for (int i = 0; i < lines.length; i++)
      {
        String line = lines[i];
        TrackPoint point = new TrackPoint();
        String[] parts = line.trim().split(",");
        // Tokens with fewer than two comma-separated parts are skipped; a non-numeric part throws
        // NumberFormatException out of the parse.
        if (parts.length < 2) {
          continue;
        }
        String longitude = parts[0];
        if (longitude != null) {
          point.longitude = Double.parseDouble(longitude);
        }
        String latitude = parts[1];
        if (latitude != null) {
          point.latitude = Double.parseDouble(latitude);
        }
        if (parts.length > 2)
        {
          String altitude = parts[2];
          if (altitude != null)
          {
            point.altitude = Double.parseDouble(altitude);
            point.hasAltitude = true;
          }
        }
        if (!FileUtils.isValidPoint(point))
        {
          // retry with longitudes given in the 0..360 range
          double lon = point.longitude;
          if (lon > 180.0D) {
            // For example, a longitude of 350 becomes -10 before the second check.
            point.longitude = lon - 360.0D;
          }
          if (!FileUtils.isValidPoint(point)) {
            continue;
          }
        }
        if (pointIndex == null) {
          pointIndex = new TrackRecorder(point.time);
        }
        pointIndex.addLocation(point.time, point);
        // The point is fed to the recorder and buffered; reaching 512 buffered points writes them
        // out and empties the buffer.
        int size = pointBufferSize;
        pointBuffer[size] = point;
        int newSize = pointBufferSize = size + 1;
        pointCount += 1;
        if (newSize >= 512) {
          flushPoints();
        }
        // On the first accepted point of the first coordinates element, the buffer is flushed and
        // the database's last point id is stored on the route.
        if ((currentPoint == null) && (coordinatesDepth == 1))
        {
          TrackStatistics route = currentRoute;
          flushPoints();
          route.lastPointTime = database.lastPointId(currentRoute.startMillis);
        }
        currentPoint = point;
      }
    }
    else if (qName.equals("Placemark"))
    {
      // A placemark with at least one accepted point is finalized; one with none has its track row
      // deleted instead.
      if (currentPoint != null)
      {
        flushPoints();
        pointIndex.pause(currentPoint.time);
        TrackStatistics route = currentRoute;
        route.hashStage = routeStyle;
        flushPoints();
        route.endTime = database.lastPointId(currentRoute.startMillis);
        currentRoute.pointCount = pointCount;
        currentRoute.timer = pointIndex.getStats();
        currentRoute.segmentCount = MapAttributeParser.computeOffset(pointIndex, pointIndex.getStats().getElapsedSeconds(), 2, pointIndex.getStats().getElapsedSeconds());
        // center longitude in microdegrees, taking a crossed date line into account
        int halfWidth = ((pointIndex.getStats().crossesDateline ? pointIndex.getStats().getTimerValue() + 360000000 : pointIndex.getStats().getTimerValue()) - pointIndex.getStats().reset2()) / 2;
        // With reset2() 175000000, getTimerValue() -165000000 and a date-line crossing, halfWidth
        // is (195000000 - 175000000) / 2 = 10000000 and center is 185000000, which wraps to
        // -175000000.
        int center = pointIndex.getStats().reset2() + halfWidth;
        int centerLongitude = center > 180000000 ? center - 360000000 : center;
        currentRoute.lastIndex = centerLongitude;
        database.updateTrack(currentRoute);
        routeIds.add(Long.valueOf(currentRoute.startMillis));
        routePending = false;
        currentPoint = null;
        pointIndex = null;
      }
      else
      {
        commitPlacemark();
      }
      inPlacemark = false;
      elementDepth = 0;
    }
    // After a Placemark closes, this leaves the depth at -1, which is harmless because the next
    // Placemark resets it to 0.
    elementDepth -= 1;
    text = null;
  }
}
