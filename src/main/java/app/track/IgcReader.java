package app.track;

import android.support.v4.media.session.AppDatabase;
import android.text.format.DateFormat;

import app.elevation.MapAttributeParser;
import app.log.Log2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Parser for IGC (International Gliding Commission) flight logs.
 * Reads the IGC header records and B-records and stores them as a new track.
 */
public final class IgcReader {

    /**
     * Mode flag passed with every batch written to the store.
     */
    private static final int OP_ADD = 1;

    public final BufferedReader reader;
    public final TrackStatistics header;
    /**
     * The pattern expects the six-digit flight date followed by the six-digit time from a
     * B-record. It parses in UTC, the time base of IGC records. Each reader has its own instance,
     * because SimpleDateFormat is not thread-safe.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyHHmmss");
    public boolean open;
    public TrackRecorder segment;
    public int state;
    public final AppDatabase store;
    public String flightDate;
    /**
     * Size must equal the flush threshold in readTrack, or the array index overflows.
     */
    public final TrackPoint[] fixBuffer = new TrackPoint[512];
    public int bufferCount = 0;
    public TrackPoint previousFix;
    public int fixCount = 0;

    public IgcReader(AppDatabase store, FileInputStream fis) {
        this.store = store;
        this.reader = new BufferedReader(new InputStreamReader(fis));
        this.header = new TrackStatistics();
        this.header.hashStage = 1;
        this.fixCount = 0;
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Throws NumberFormatException if the segment is not numeric. This happens outside the try
        // blocks in readTrack, so the exception reaches the caller. The value becomes the key for
        // every later store call.
        this.header.startMillis = Long.parseLong(store.insertTrack(header).getLastPathSegment());
        // Allows closeTrack to call store.v at most once.
        this.open = true;
        // Default flight date to today; will be updated by HFDT record if present
        this.flightDate = (String) DateFormat.format("ddMMyy", System.currentTimeMillis()); 
    }

    /**
     * Imports an IGC file as a new track and returns the id of that track, or an empty array
     * if the import fails.
     */
    public static long[] readTrack(FileInputStream fis, AppDatabase store, String path) {
        IgcReader igc = new IgcReader(store, fis);
        
        String fileName = new File(path).getName();
        // 46 is '.'. Only the last extension is removed, so "a.b.igc" becomes "a.b". The "> 0"
        // test keeps a leading-dot name such as ".igc" whole.
        String cleanName = fileName.lastIndexOf(46) > 0 ? fileName.substring(0, fileName.lastIndexOf(46)) : fileName;
        igc.header.trackName = cleanName;
        
        ArrayList<Object> tempFixes = new ArrayList<>();
        igc.state = 1;
        long startTime = -1;

        while (true) {
            TrackPoint currentFix = null;
            try {
                currentFix = igc.readFix();
            } catch (Exception e) {
                Log2.log("IgcReader", "Malformed IGC file - ignoring error");
                igc.closeTrack();
                break;
            }

            AppDatabase db = igc.store;

            // Null means end of file. With no fix read, the track is closed, not saved.
            if (currentFix == null) {
                if (igc.previousFix == null) {
                    igc.closeTrack();
                    break;
                }
                
                // Buffered fixes are written before the pause is recorded. The second flush does
                // nothing when the buffer is already empty.
                igc.flushBuffer();
                igc.segment.pause(igc.previousFix.time);
                igc.flushBuffer();
                
                igc.header.endTime = db.lastPointId(igc.header.startMillis);
                igc.header.pointCount = igc.fixCount;
                igc.header.timer = igc.segment.getStats();
                
                int totalSegmentPoints = igc.segment.getStats().getElapsedSeconds();
                int segmentCount = igc.segment.getStats().getElapsedSeconds();
                igc.header.segmentCount = MapAttributeParser.computeOffset(igc.segment, segmentCount, 2, totalSegmentPoints);
                
                int minimum = igc.segment.getStats().reset2();
                // Midpoint between minimum and maximum, using integer division. Min 100 and max
                // 300 give 200; min 0 and max 5 give 2.
                igc.header.lastIndex = minimum + (igc.segment.getStats().getTimerValue() - igc.segment.getStats().reset2()) / 2;
                
                db.updateTrack(igc.header);
                // Clearing open after saving stops a later closeTrack from calling store.v on the
                // saved track.
                igc.open = false;
                igc.previousFix = null;
                igc.segment = null;
                return new long[]{igc.header.startMillis};
            }

            try {
                long fixTime = currentFix.time;
                if (startTime == -1) startTime = fixTime;
                
                if (igc.segment == null) {
                    igc.segment = new TrackRecorder(fixTime);
                }
                
                igc.segment.addLocation(currentFix.time, currentFix);
                igc.fixBuffer[igc.bufferCount] = currentFix;
                igc.bufferCount++;
                igc.fixCount++;

                // Flushing at 512 keeps bufferCount a valid index into fixBuffer.
                if (igc.bufferCount >= 512) {
                    igc.flushBuffer();
                }
                // The first fix is written immediately, and lastPointTime is recorded once.
                if (igc.previousFix == null && igc.state == 1) {
                    igc.flushBuffer();
                    igc.header.lastPointTime = db.lastPointId(igc.header.startMillis);
                }
                
                igc.previousFix = currentFix;
                tempFixes.add(null); 
            } catch (Exception e) {
                Log2.log("IgcReader", "Malformed IGC file - ignoring error");
                igc.closeTrack();
                break;
            }
        }
        return new long[0];
    }

    // Writes the buffered fixes to the store and empties the buffer
    public final void flushBuffer() {
        // An empty buffer makes no store call.
        if (bufferCount <= 0) return;
        // Only the first bufferCount slots are current. Later slots still hold fixes from earlier
        // batches.
        store.insertPoints(fixBuffer, bufferCount, header.startMillis, OP_ADD);
        bufferCount = 0;
    }

    /**
     * Core IGC line parser.
     * Handles the date, pilot and glider type headers and B-records.
     */
    public final TrackPoint readFix() throws IOException {
        TrackPoint fix = null;
        
        while (true) {
            String line = reader.readLine();
            // End of input. Header lines read so far stay applied.
            if (line == null) return null;

            if (line.startsWith("HFDT")) {
                // Flight Date Record: "HFDTEddmmyy", or "HFDTEDATE:ddmmyy,nn" in newer files
                int dateStart = line.startsWith("HFDTEDATE:") ? 10 : 5;
                flightDate = line.substring(dateStart, Math.min(line.length(), dateStart + 6));
            } else if (line.startsWith("HOPLTPILOT:")) {
                // split drops trailing empty strings. An empty value or a value containing ':' is
                // skipped.
                String[] parts = line.split(":"); 
                if (parts.length != 2) continue;
                header.trackId = parts[1].trim();
            } else if (line.startsWith("HOGTYGLIDERTYPE:")) {
                String[] parts = line.split(":"); 
                if (parts.length != 2) continue;
                // Assumes the pilot line came first. Otherwise whatever trackId already holds
                // becomes the prefix.
                header.trackId = header.trackId + " - " + parts[1].trim();
            } else if (line.startsWith("B")) {
                // B-Record: Time, Lat, Lon, Alt
                String timeStr = flightDate + line.substring(1, 7);
                
                // Latitude parsing (DDMMmmmN)
                int latDeg = Integer.parseInt(line.substring(7, 9));
                // Fixed columns: 1-6 time, 7-13 latitude, 14 N/S, 15-22 longitude, 23 E/W, 25-29
                // altitude. Column 24 is not read. A line shorter than 30 characters throws.
                int latMin = Integer.parseInt(line.substring(9, 11));
                // Holds thousandths of a minute, not seconds.
                double latSec = Integer.parseInt(line.substring(11, 14));
                char ns = line.charAt(14);

                // Longitude parsing (DDDMMmmmE)
                int lonDeg = Integer.parseInt(line.substring(15, 18));
                int lonMin = Integer.parseInt(line.substring(18, 20));
                double lonSec = Integer.parseInt(line.substring(20, 23));
                char ew = line.charAt(23);

                int altitude = Integer.parseInt(line.substring(25, 30));

                // Convert degrees, minutes and thousandths of a minute to decimal degrees
                double latStep1 = (((double) latSec) / 1000.0d) + ((double) latMin);
                // Any letter other than 'N' gives south. 4807038N becomes 48 + 7.038/60 = 48.1173.
                double latRaw = (((double) latDeg) + (latStep1 / 60.0d)) * (ns == 'N' ? 1.0d : -1.0d);
                
                double lonStep1 = (((double) lonSec) / 1000.0d) + ((double) lonMin);
                // Any letter other than 'E' gives west. 01131000E becomes 11 + 31.000/60 =
                // 11.516667.
                double lonRaw = (((double) lonDeg) + (lonStep1 / 60.0d)) * (ew == 'E' ? 1.0d : -1.0d);
                
                Date flightTime = new Date();
                // A date or time that cannot be parsed makes the record malformed, as a bad number
                // does.
                try {
                    flightTime = this.dateFormat.parse(timeStr);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IOException(e);
                }

                fix = new TrackPoint();
                fix.altitude = altitude;
                fix.hasAltitude = true;
                fix.time = flightTime.getTime();
                fix.latitude = latRaw;
                fix.longitude = lonRaw;
            }
            
            // Header lines and unknown records leave fix null, so reading continues to the next
            // B-record.
            if (fix != null) return fix;
        }
    }

    public final void closeTrack() {
        if (this.open) {
            // Called on failure or on empty input. It runs only while the track is still open.
            this.store.deleteTrack(this.header.startMillis);
            this.open = false;
        }
    }
}
