/*
 * A SAX handler that streams KML Placemarks into an AppDatabase sink as tracks. startElement
 * inserts a track row for each Placemark and takes its id from the returned URI. endElement stores
 * the name and description, turns coordinate text into TrackPoints, and feeds each point to a
 * TrackRecorder, to the placemark statistics and to a 512-slot buffer that is flushed to the sink.
 * At the end of a Placemark the track is either finalized or deleted. The callbacks share the
 * state kept in the fields. parseFile runs the parse, returns the ids of saved tracks, and removes
 * any track left unfinished.
 */
package app.track;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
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

import android.support.v4.media.session.AppDatabase;

import app.elevation.MapAttributeParser;
import app.log.Log2;
import util.TileMath;
import app.files.FileUtils;
import util.StringUtils;

public final class KmlParser extends DefaultHandler
{
	/**
	 * bufferCount is the next free slot. The buffer is flushed as soon as it reaches 512, so the
	 * index never passes 511.
	 */
	public final TrackPoint[] pointBuffer = new TrackPoint[512];
	
	public final AppDatabase sink;
	public Locator locator;
	public boolean inPlacemark;
	/**
	 * Counts nesting below the current Placemark. A direct child such as name is at depth 1 when
	 * its end tag arrives.
	 */
	public int depth;
	public int coordinateCount;
	public String textBuffer;
	public TrackRecorder segment;
	public TrackStatistics placemark;
	/**
	 * True while a track row exists in the sink but has not been finalized. flushPlacemark deletes
	 * such a row.
	 */
	public boolean pending;
	public int bufferCount;
	public int pointCount;
	public TrackPoint lastPoint;
	public final ArrayList placemarkIds;
	/**
	 * Static, so parseFile's source value is shared by every instance and stamped into each
	 * placemark's hashStage.
	 */
	public static int sourceId = 2;

	static
	{
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").setTimeZone(new SimpleTimeZone(0, "UTC"));
		Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");
	}

	public KmlParser(AppDatabase sink)
	{
		bufferCount = 0;
		this.sink = sink;
		placemarkIds = new ArrayList();
	}

	/**
	 * Uses locator, which must have been set by setDocumentLocator before this is called.
	 */
	public final String parseError(String s)
	{
		return new StringBuffer("Parsing error at line: ").append(locator.getLineNumber()).append(" column: ").append(locator.getColumnNumber()).append(". ").append(s).toString();
	}

	public final void flushPoints()
	{
		// Writes the buffered points under the current placemark's id and source, then resets the
		// count. An empty buffer is a no-op.
		if (bufferCount <= 0)
		{
			return;
		} else
		{
			sink.insertPoints(pointBuffer, bufferCount, placemark.startMillis, placemark.hashStage);
			bufferCount = 0;
			return;
		}
	}

	@Override
	public final void characters(char ch[], int start, int length)
	{
		// SAX may deliver one text node in several pieces, so the pieces are joined until
		// endElement clears textBuffer.
		String text = new String(ch, start, length);
		if (textBuffer == null)
		{
			textBuffer = text;
			return;
		} else
		{
			textBuffer = StringUtils.concat(new StringBuilder(), textBuffer, text);
			return;
		}
	}

	public final void flushPlacemark()
	{
		// Clears pending and lastPoint after deleting, so calling this again, as parseFile's
		// finally does, has no further effect.
		if (!pending)
		{
			return;
		} else
		{
			sink.deleteTrack(placemark.startMillis);
			pending = false;
			lastPoint = null;
			return;
		}
	}

	// external entities are never loaded
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
	{
		return new InputSource(new StringReader(""));
	}

	@Override
	public final void endElement(String s, String localName, String qName)
	  throws SAXException
	{
	      // Elements outside a Placemark are ignored.
	      if (!inPlacemark) {
	        return;
	      }
	      String value;
	      if (qName.equals("name")) {
	        if (this.depth == 1) {
	          if (textBuffer != null) {
	            this.placemark.trackName = textBuffer.toString().trim();
	          }
	        }
	      } else if (qName.equals("description")) {
	        if (this.depth == 1) {
	        	value = this.textBuffer;
	        	if (value != null) {
	            this.placemark.trackId = value.trim();
	          }
	        }
	      } else if (qName.equals("coordinates")) {
	        this.textBuffer = this.textBuffer == null ? "" : this.textBuffer.toString();
	        // Whitespace, newlines included, is first collapsed to single spaces, so the split on
	        // newline yields one element. The space split then separates the tuples. For example,
	        // "1,2,0\n3,4,0" becomes "1,2,0 3,4,0" and then ["1,2,0","3,4,0"].
	        String[] coords = this.textBuffer.replaceAll("\\s+", " ").trim().split("\n");
	        if (coords.length < 2) {
	          coords = this.textBuffer.replaceAll("\\s+", " ").trim().split(" ");
	        }
	        for (int i = 0; i < coords.length; i++) {
	          value = coords[i];
	          TrackPoint point = new TrackPoint();
	          
	          value = value.trim();
	          // Each tuple is lon,lat with an optional alt. A tuple with fewer than two fields is
	          // skipped.
	          String[] coordinates = value.split(",");
	          if (coordinates.length < 2) {
	            continue;
	          }
	          try
	          {
	        	  String lon = coordinates[0];
	        	  if(lon != null){
	        		  point.longitude = Double.parseDouble(lon);
	        	  }
	        	  String lat = coordinates[1];
	        	  if(lat != null){
	        		  point.latitude = Double.parseDouble(lat);
	        	  }
	        	  // altitude is optional in KML coordinates
	        	  String alt = coordinates.length > 2 ? coordinates[2] : null;
		          if(alt != null){
		        	  point.altitude = Double.parseDouble(alt);
		        	  point.hasAltitude = true;
		          }
	          }catch (NumberFormatException ex) {
	            // A malformed number aborts the whole parse with its line and column. parseFile's
	            // finally then deletes the pending track.
	            String error = parseError("Unable to parse lat/long: ");
	            Log2.i("AFTrack-Lite", "Caught an unexpected exception." + error);
	            throw new SAXException(error, ex);
	          }
	          
	          if(!FileUtils.isValidPoint(point)){
	        	  
	        	  // An out-of-range longitude above 180 is shifted down by 360, so 190 becomes
	        	  // -170, and the point is checked again. A point that is still invalid is
	        	  // dropped.
	        	  if (point.longitude > 180.0) {
	        		  point.longitude -= 360.0;
	        	  }
	        	  
	        	  if(!FileUtils.isValidPoint(point)){
	        		  continue;
	        	  }
          	  }

	          if (this.segment == null) {
	            this.segment = new TrackRecorder(point.time);
	          }
	          this.segment.addLocation(point.time, point);
	          this.placemark.addPoint(point);
	          int bufcount = this.bufferCount;
            this.pointBuffer[bufcount] = point;
            this.bufferCount = (bufcount + 1);
            this.pointCount += 1;
            if (this.bufferCount >= 512) {
              flushPoints();
            }
            // Fires once, on the first kept point of the first coordinates element. The buffer is
            // flushed immediately so that the sink can report lastPointId for it.
            if ((this.lastPoint == null) && (this.coordinateCount == 1)) {
	            TrackStatistics placemark = this.placemark;
	            flushPoints();
	            placemark.lastPointTime = this.sink.lastPointId(this.placemark.startMillis);
            }
	          this.lastPoint = point;
	        }
      } else {
	          if (qName.equals("Placemark")) {
	            // Finalizes a placemark that kept at least one point: the remaining points are
	            // flushed and the counts and timer stats are stored.
	            if (this.lastPoint != null) {
	              this.segment.pause(this.lastPoint.time);
                TrackStatistics placemark = this.placemark;
                flushPoints();
                placemark.endTime = this.sink.lastPointId(this.placemark.startMillis);
	              this.placemark.pointCount = this.pointCount;
	              this.placemark.timer = this.segment.getStats();
                this.placemark.segmentCount = MapAttributeParser.computeOffset(this.segment, this.segment.getStats().getElapsedSeconds(), 2, this.segment.getStats().getElapsedSeconds());
                // center longitude of the bounds, in micro-degrees
                int index = this.segment.getStats().crossesDateline ? this.segment.getStats().getTimerValue() + 360000000
                        : this.segment.getStats().getTimerValue();
                // Takes the halfway value between getTimerValue() (raised by 360000000 when
                // crossesDateline is set) and reset2(), then wraps results above 180000000. For
                // example, 195000000 and 175000000 give 10000000 + 175000000 = 185000000, which
                // wraps to -175000000.
                index = (index - this.segment.getStats().reset2()) / 2;
                index += this.segment.getStats().reset2();
                if (index > 180000000) {
                  index -= 360000000;
                }

                this.placemark.lastIndex = index;
	              this.placemark.averageSpeed = TileMath.computeArea(this.placemark.points) / 1000000.0;
	              // A placemark whose computed value is below 0.001 is deleted through
	              // flushPlacemark. Otherwise its points are flushed, the track row is updated,
	              // and its id is recorded for parseFile's result.
	              if (this.placemark.averageSpeed < 0.001) {

	                flushPlacemark();
	              } else {
                  flushPoints();
                  this.sink.updateTrack(this.placemark);
	                this.placemarkIds.add(Long.valueOf(this.placemark.startMillis));
	              }
	              this.pending = false;

	              this.lastPoint = null;
	              this.segment = null;
	            } else {
	              // A placemark that kept no valid points is deleted.
	              flushPlacemark();
	            }
	            this.inPlacemark = false;
	            this.depth = 0;
	          }
	      }
	      // For a Placemark end this turns the 0 set above into -1; the next Placemark start
	      // resets it.
	      this.depth -= 1;
	      // Cleared after every end tag so that text does not carry into the next element.
	      this.textBuffer = null;
	      return;
	    }

	public static long[] parseFile(FileInputStream inputstream, AppDatabase sink, int source)
			throws IOException, ParserConfigurationException, SAXException
	{
		SAXParserFactory saxparserfactory = SAXParserFactory.newInstance();
		// With namespaces off, qName is the raw tag name with any prefix, and the handlers compare
		// it against plain names such as "Placemark".
		saxparserfactory.setFeature("http://xml.org/sax/features/namespaces", false);
		saxparserfactory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);

		KmlParser kmlparser = new KmlParser(sink);
		SAXParser saxparser = saxparserfactory.newSAXParser();
		// Stored in the static sourceId before parsing starts, so each new placemark picks it up.
		sourceId = source;

		// The reader decodes the stream with the platform's default charset.
		InputStreamReader inputStreamReader = new InputStreamReader(inputstream);
		InputSource inputsource = new InputSource();
		inputsource.setCharacterStream(inputStreamReader);

		try
		{
			System.currentTimeMillis();
			saxparser.parse(inputsource, kmlparser);
			System.currentTimeMillis();
			long[] ids = new long[kmlparser.placemarkIds.size()];
			for (int i = 0; i < ids.length; i++)
			{
				ids[i] = (Long) kmlparser.placemarkIds.get(i);
			}
			return ids;
		} finally
		{
			// Runs even when parsing throws. It deletes a track still pending from an interrupted
			// Placemark. After a complete parse, pending is already false.
			kmlparser.flushPlacemark();
		}

	}

	@Override
	public final void setDocumentLocator(Locator locator)
	{
		this.locator = locator;
	}

	@Override
	public final void startElement(String s, String localName, String qName, Attributes attributes)
	  throws SAXException
	{
	    if (this.inPlacemark) {
	      // Every start tag inside a Placemark adds one level, and the matching end tag removes
	      // it.
	      this.depth += 1;
	      if (qName.equals("coordinates")) {
	        this.coordinateCount += 1;
	        return;
	      } else if ((qName.equals("name")) || (qName.equals("description"))) {
	        this.textBuffer = null;
	        return;
	      } else if ((qName.equals("LineString")) || (qName.equals("Point"))) {
	        // A LineString or Point drops the whole placemark. Its track row is deleted, the
	        // buffer is emptied, and every tag up to the next Placemark is ignored because
	        // inPlacemark is false.
	        this.textBuffer = null;
	        flushPlacemark();
	        this.segment = null;
	        this.bufferCount = 0;
	        this.inPlacemark = false;
	        return;
	      } else if (qName.equals("LinearRing")) {
	        this.textBuffer = null;
	        return;
	      } else if (qName.equals("Placemark")) {
	        // A Placemark nested inside another Placemark aborts the parse.
	        s = parseError("Invalid KML detected");
	        throw new SAXException(s);
	      }
	    } else if (qName.equals("Placemark")) {
	      this.inPlacemark = true;
	      this.depth = 0;
	      this.placemark = new TrackStatistics();
	      this.placemark.hashStage = sourceId;
	      this.pointCount = 0;
	      this.coordinateCount = 0;
	      // The track row is inserted first so its id is known before any points arrive. A
	      // non-numeric last path segment throws NumberFormatException.
	      this.placemark.startMillis = Long.parseLong(sink.insertTrack(this.placemark).getLastPathSegment());
	      this.pending = true;
	      return;
	    }
	  }
}
