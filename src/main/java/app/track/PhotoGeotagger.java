/*
 * Background thread that links each picture in a directory to a track point by the picture's
 * shifted modification time and can write GPS EXIF data into it. A picture is considered only when
 * its shifted time lies strictly between minTime and maxTime. The first point in the list recorded
 * after that time gains the picture's absolute path in its tags. That point is then saved through
 * TrackManager.database, and TrackManager.needsRefresh is set. When all files are done, the number
 * of matched pictures goes to the callback handler as the message what value.
 */
package app.track;

import android.os.Handler;
import android.text.format.DateFormat;

import androidx.exifinterface.media.ExifInterface;

import app.log.Log2;
import util.TileMath;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PhotoGeotagger extends Thread {

    public final long minTime, maxTime;
    public final File dir;
    public final Handler callback;
    /**
     * Hour offset added to each file's modification time, for example 2 turns a 10:00 picture into
     * 12:00.
     */
    public final int hours;
    public final TrackManager owner;
    /**
     * Scanned in list order; the first point whose time exceeds the picture time is taken.
     */
    public final CopyOnWriteArrayList points;
    public final boolean writeExif;
    public final long trackStart, trackEnd;

    public PhotoGeotagger(final TrackManager owner, final int hours, final File d, final long start, final long end,
	                final CopyOnWriteArrayList points, final long trackStart, final long trackEnd, 
						final boolean writeExif, final MessageHandler callback) {
		super("TrackManager Pic--Thread");
        this.owner = owner;
        this.hours =  hours;
        this.dir = d;
        this.minTime = start;
        this.maxTime = end;
        this.points = points;
        this.trackStart = trackStart;
        this.trackEnd = trackEnd;
        this.writeExif = writeExif;
        this.callback = callback;
	}

    @Override
    public final void run() {
        // The product is computed in int arithmetic and then widened, for example 2 hours gives
        // 7200000 ms.
        final long delta = hours * 60 * 60 * 1000;
        int matches = 0;
        TrackPoint nearest;
        // listFiles() returns null if dir is not a readable directory, and then no pictures are
        // matched.
        final File[] expanded = dir.listFiles();
        File[] pictures = expanded != null ? expanded : new File[0];
        for (final File pictureFile : pictures) {
            final long pictureTime = pictureFile.lastModified() + delta;
            // Both bounds are exclusive, so a picture whose shifted time equals minTime or maxTime
            // is skipped.
            if (pictureTime > minTime && pictureTime < maxTime) {
                pictureFile.getName();
                Objects.toString(DateFormat.format("yyyy.MM.dd HH:mm:ss", new Date(pictureTime)));
                Objects.toString(DateFormat.format("yyyy.MM.dd HH:mm:ss", new Date(maxTime)));
                // first track point recorded after the picture
                nearest = null;
                final Iterator iterator = points.iterator();
                while (iterator.hasNext()) {
                    final TrackPoint point = (TrackPoint) iterator.next();
                    if (point.time > pictureTime) {
                        nearest = point;
                        break;
                    }
                }
                if (nearest != null) {
                    // The tag set is created on first use, and because it is a set, the same path
                    // added again on a later run is kept once.
                    if (null == nearest.tags) {
                        nearest.tags = new HashSet<>();
                    }
                    nearest.tags.add(pictureFile.getAbsolutePath());
                    // The point is stored together with the track's start and end times and its
                    // own point id.
                    TrackManager.database.storePointExtensions(nearest, trackStart, trackEnd,
                            nearest.pointId);
                    if (writeExif) {
                        final String path = pictureFile.getAbsolutePath();
                        boolean exifDetails = false;
                        if (path != null) {
                            try {
                                final double latitude = nearest.latitude;
                                final double longitude = nearest.longitude;
                                final double altitude = nearest.altitude;
                                final long time = nearest.time;
                                final ExifInterface exif = new ExifInterface(path);
                                final float[] position = new float[2];
                                if (exif.getLatLong(position)) { // if the position exists, do not write it
                                } else {
                                    exif.setAttribute("GPSLatitudeRef", (latitude >= 0) ? "N" : "S");
                                    // Latitude and longitude are written as magnitudes, and the
                                    // sign is carried by the N/S and E/W reference tags.
                                    exif.setAttribute("GPSLatitude", TileMath.formatCoordinate(Math.abs(latitude)));
                                    exif.setAttribute("GPSLongitudeRef", (longitude >= 0) ? "E" : "W");
                                    exif.setAttribute("GPSLongitude", TileMath.formatCoordinate(Math.abs(longitude)));
                                    // The GPS date and time stamps come from the track point's
                                    // time, formatted in UTC, and not from the picture's time.
                                    exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, formatUtc("yyyy:MM:dd", time));
                                    exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, formatUtc("HH:mm:ss", time));
                                    exifDetails = true;
                                }
                                if (exif.getAltitude(-1) == -1) { // if property exists do not write it
                                    // Altitude is truncated to whole units as a rational over 1,
                                    // for example -12.7 becomes "12/1" with reference "1" for
                                    // below sea level.
                                    exif.setAttribute("GPSAltitude", String.format(Locale.US, "%d/1", Math.abs(((int)altitude))));
                                    exif.setAttribute("GPSAltitudeRef", (altitude < 0) ? "1" : "0");
                                    exifDetails = true;
                                }
                                // Attributes are saved only when at least one group was added, so
                                // a picture that already has position and altitude is not
                                // rewritten.
                                if (exifDetails) {
                                    exif.saveAttributes();
                                }
                            } catch (final IOException ex) {
                                ex.printStackTrace();
                                // A read or write failure counts as no EXIF change, so the file
                                // time is left alone, but the picture still counts as matched.
                                exifDetails = false;
                            }
                        }
                        if (exifDetails) {
                            // The file's modification time becomes the shifted time, for example
                            // 10:00 with hours 2 is stored as 12:00.
                            pictureFile.setLastModified(pictureTime);
                        }
                    }

                    // Set for every match, even when no EXIF data was written.
                    TrackManager.needsRefresh = true;
                    ++matches;
                }
            }
        }
        // Sent once after all files are checked, with 0 when nothing matched.
        callback.sendEmptyMessage(matches);
    }

    /**
     * Uses the US locale and UTC so digits and fields don't depend on device settings, and builds
     * a new formatter on each call.
     */
    private static String formatUtc(final String pattern, final long time) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
