/*
 * Writes one track as a TCX document with a single activity holding a single lap. begin stores the
 * track and wraps the stream, and writeHeader opens the root, activity and lap and adds lap totals
 * from the track. writeSummary opens Track and resets the distance, and writeRoutePoint adds
 * trackpoints with a running distance. writeTrackPoint closes Track, endSection closes the rest
 * after adding the author block, and close releases the stream. Each writing method returns
 * quietly when no writer is open.
 */
package app.track;

import android.text.TextUtils;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.log.GeoFormat;

public final class TcxWriter implements RouteWriter {
  public PrintWriter writer = null;
  /**
   * Counts trackpoints and waypoints together. Once 100 have been counted, any further ones are
   * skipped.
   */
  public int pointCount;
  public final TrackPoint previousPoint = new TrackPoint();
  /**
   * Running distance in meters since the last writeSummary, written with every trackpoint.
   */
  public double distance;
  public TrackStatistics track;
  /**
   * Formats in UTC with a literal Z suffix.
   */
  public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

  static {
    DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  @Override
  public void begin(TrackStatistics track, int selBody, OutputStream stream) {
    this.track = track;
    this.writer = new PrintWriter(stream);
    this.pointCount = 0;
  }

  @Override
  public void writeHeader() {
    if (this.writer == null) {
      return;
    }

    // The declared encoding is the platform default, matching the PrintWriter that begin creates
    // without a charset.
    this.writer.format("<?xml version=\"1.0\" encoding=\"%s\" standalone=\"yes\"?>\n", Charset.defaultCharset().name());
    this.writer.print("<TrainingCenterDatabase");
    this.writer.print(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
    this.writer.print(" xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"");
    this.writer.print(" xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\"");
    this.writer.println(">");
    this.writer.println("<Activities>");
    this.writer.println("<Activity Sport=\"Other\">");
    Date date = new Date(this.track.startTimeMs);

    this.writer.println("<Id>" + DATE_FORMAT.format(date) + "</Id>");
    this.writer.println("<Lap StartTime=\"" + DATE_FORMAT.format(date) + "\">");
    // Whole seconds from start to pause time: 90,500 ms gives 90, cut off by the long division
    // before the int cast. Locale.US keeps a point as the decimal separator.
    this.writer.println(String.format(Locale.US, "<TotalTimeSeconds>%d</TotalTimeSeconds>", new Object[] { Integer.valueOf((int) ((this.track.pauseTime - this.track.startTimeMs) / 1000L)) }));
    this.writer.println(String.format(Locale.US, "<DistanceMeters>%3.1f</DistanceMeters>", new Object[] { Double.valueOf(this.track.timer.distance) }));
    this.writer.println(String.format(Locale.US, "<MaximumSpeed>%3.1f</MaximumSpeed>", new Object[] { Double.valueOf(this.track.minSpeed) }));
  }

  @Override
  public void close() {
    if (this.writer != null) {
      this.writer.close();
      this.writer = null;
    }
  }

  @Override
  public void beginTrack() {}

  @Override
  public void writeRoutePoint(TrackPoint point) {
    // The limit is checked before the writer, so the counter advances even when no writer is open.
    if (this.pointCount > 99) {
      return;
    }
    this.pointCount += 1;
    if (this.writer == null) {
      return;
    }
    this.writer.println("<Trackpoint>");
    Date date = new Date(point.time);
    this.writer.println("<Time>" + DATE_FORMAT.format(date) + "</Time>");
    this.writer.println(String.format(Locale.US,
        "<Position><LatitudeDegrees>%7.6f</LatitudeDegrees><LongitudeDegrees>%7.6f</LongitudeDegrees></Position>", new Object[] { Double.valueOf(point.latitude), Double.valueOf(point.longitude) }));
    this.writer.println("<AltitudeMeters>" + GeoFormat.formatPlainOneDecimal(point.altitude) + "</AltitudeMeters>");
    // The first counted point adds no distance. Every later one adds its distance from
    // previousPoint, so the written value is cumulative.
    if (this.pointCount != 1) {
      this.distance += TrackManager.distanceBetweenPoints(this.previousPoint, point);
    }
    // previousPoint is updated from this point, so the next call measures from it.
    this.previousPoint.copyFrom(point);
    this.writer.println(String.format(Locale.US, "<DistanceMeters>%3.1f</DistanceMeters>", new Object[] { Double.valueOf(this.distance) }));
    this.writer.println("</Trackpoint>");
  }

  @Override
  public void writeWaypoint(Waypoint waypoint) {
    if (this.pointCount > 99) {
      return;
    }
    this.pointCount += 1;
    if (this.writer == null) {
      return;
    }
    this.writer.println(String.format(Locale.US, "<wpt lat=\"%7.6f\" lon=\"%7.6f\">", new Object[] { Double.valueOf(waypoint.latitude), Double.valueOf(waypoint.longitude) }));
    // Names and descriptions are escaped for XML. String.valueOf writes a null description as the
    // text "null".
    this.writer.println("<name>" + TextUtils.htmlEncode(waypoint.name) + "</name>");
    this.writer.println("<desc>" + TextUtils.htmlEncode(String.valueOf(waypoint.description)) + "</desc>");
    // Format.format takes the boxed Long as milliseconds.
    this.writer.println("<time>" + DATE_FORMAT.format(Long.valueOf(waypoint.recordedAt)) + "</time>");
    this.writer.println("<ele>" + GeoFormat.formatPlainOneDecimal(waypoint.altitude) + "</ele>");

    // Names ending in .jpg, with case ignored, are also written as a link.
    if (waypoint.name.toLowerCase().endsWith(".jpg")) {
      this.writer.println("<link>" + TextUtils.htmlEncode(waypoint.name) + "</link>");
    }
    this.writer.println("</wpt>");
  }

  @Override
  public void endTrack() {}

  @Override
  public void writeSummary(TrackPoint point) {
    if (this.writer == null) {
      return;
    }
    // Restarts the running distance, so each Track element begins at zero meters.
    this.distance = 0.0;
    this.writer.println("<Track>");
  }

  @Override
  public void endSection() {
    if (this.writer == null) {
      return;
    }

    this.writer.println("</Lap>");
    this.writer.println("</Activity>");
    this.writer.println("</Activities>");
    this.writer.println("<Author xsi:type=\"Application_t\">");
    this.writer.println("<Name>AFTrack</Name>");
    this.writer.println("<LangID>EN</LangID>");
    this.writer.println("<PartNumber>none</PartNumber>");
    this.writer.println("</Author>");
    this.writer.println("</TrainingCenterDatabase>");
  }

  @Override
  public void writeTrackPoint(TrackPoint point) {
    if (this.writer != null) {
      // Closes the Track element that writeSummary opened; the point argument is not written.
      this.writer.println("</Track>");
    }
  }
}
