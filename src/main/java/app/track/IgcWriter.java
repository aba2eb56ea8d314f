/*
 * Writes a flight as an IGC text file: an A record, H header records, up to 102 B fixes, an L
 * record and a G record that carries an MD5 hash. The constructor reads the pilot and glider
 * fields from default shared preferences and seeds the digest with a fixed string. Callers then
 * need begin to create the writer, followed by writeHeader, writeSummary, writeRoutePoint for each
 * fix, endSection and close. Only the A line, the date and pilot H lines and the B lines go
 * through digestUpdate, so the hash covers those lines alone.
 */
package app.track;

import android.content.Context;
import android.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.IGCPrefs;

import util.StringUtils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class IgcWriter implements RouteWriter {
    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyy");

    static {
        // IGC times and dates are in UTC, so both formats are pinned to UTC instead of the
        // device's time zone.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The quoted B is a literal, so each formatted time already starts the B record, for example
     * "B123045".
     */
    public final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("'B'HHmmss");

    static {
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public MessageDigest digest = null;
    public PrintWriter writer;
    public int recordCount;
    public final String pilotName;
    public final String gliderType;
    public final String gliderId;
    public final String competitionId;
    public final String competitionClass;

    public IgcWriter() {
        Context context = AFTrack.getAppContext();
        int mode = IGCPrefs.defaultValue;
        pilotName =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("igcname", "me");
        gliderType =
                PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext())
                        .getString("igcglidertype", "aGlider");
        gliderId =
                PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext())
                        .getString("igcgliderid", "gId");
        competitionId =
                PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext())
                        .getString("igccompetitionid", "none");
        competitionClass =
                PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext())
                        .getString("igccompetitionclass", "none");
        try {
            // If MD5 is not available, digest stays null, hashing is skipped and endSection writes
            // "hasherror" in the G record.
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digestUpdate("AF1B2x");
        } catch (NoSuchAlgorithmException e) {
            digest = null;
        }
    }

    @Override
    public final void begin(TrackStatistics track, int comment, OutputStream out) {
        // Creates the writer that every later write method prints to; calling them before begin
        // fails because writer is still null.
        writer = new PrintWriter(out);
        this.recordCount = 0;
    }

    @Override
    public final void writeHeader() {
        digestUpdate("AXFT AFTrack 1.12.19\r\n");
        writer.print("AXFT AFTrack 1.12.19\r\n");
    }

    @Override
    public final void writeWaypoint(Waypoint arg0) {

    }

    @Override
    public final void beginTrack() {

    }

    @Override
    public final void writeSummary(TrackPoint tp) {
        // The flight date comes from the time of the point passed in, formatted as ddMMyy in UTC.
        String line = "HFDTE" + DATE_FORMAT.format(new Date(tp.time)) + "\r\n";
        digestUpdate(line);
        writer.print(line);
        line = "HOPLTPILOT: " + pilotName + "\r\n";
        digestUpdate(line);
        writer.print(line);
        // These header lines are printed but not passed to digestUpdate, so the G hash does not
        // cover them.
        writer.print(StringUtils.concat(new StringBuilder("HOGTYGLIDERTYPE: "), gliderType, "\r\n"));
        writer.print(StringUtils.concat(new StringBuilder("HOGIDGLIDERID: "), gliderId, "\r\n"));
        writer.print(StringUtils.concat(new StringBuilder("HOCIDCOMPETITIONID: "), competitionId, "\r\n"));
        writer.print(StringUtils.concat(new StringBuilder("HOCCLCOMPETITION CLASS: "), competitionClass, "\r\n"));
        writer.print("HODTM100GPSDATUM: WGS-84\r\n");
    }


    @Override
    public final void writeTrackPoint(TrackPoint result) {

    }

    @Override
    public final void writeRoutePoint(TrackPoint tp) {
        // The check happens before the increment, so counts 0 through 101 each write a line and at
        // most 102 B records come out.
        if (recordCount > 101) { // limit the number of B records
            return;
        }
        recordCount++;
        StringBuilder builder = new StringBuilder(TIME_FORMAT.format(new Date(tp.time)));
        // Latitude becomes two-digit degrees plus minutes times 1000 in five digits; for example
        // 48.5 gives "48", 0.5*60000 = 30000 and "4830000N". Taking the absolute value of the
        // fraction handles negatives: -11.25 longitude gives "01115000W".
        builder.append(String.format("%02d%05d%s", (int) Math.abs(tp.latitude),
                (int) Math.abs((tp.latitude - (int) tp.latitude) * 60000), tp.latitude < 0 ? "S" : "N"));
        builder.append(String.format("%03d%05d%s", (int) Math.abs(tp.longitude),
                (int) Math.abs((tp.longitude - (int) tp.longitude) * 60000), tp.longitude < 0 ? "W" : "E"));
        // Altitude is cut to a whole number and zero-padded to ten digits after "A", for example
        // 523.7 gives "A0000000523".
        builder.append(String.format("A%010d", (int) tp.altitude)).append("\r\n");
        String line = builder.toString();
        digestUpdate(line);
        writer.print(line);
    }

    @Override
    public final void endTrack() {
    }

    @Override
    public final void endSection() {
        // The L line is written before the hash is finished and is not added to the digest.
        writer.print("LXFT AFTrack 1.12.19\r\n");
        String hexdigest = "hasherror";
        if (digest != null) {
            byte[] bytes = digest.digest();
            StringBuffer md5String = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Bytes from 0 to 15 get a leading zero so every byte becomes two hex digits;
                // negative bytes are masked to 0 to 255 first and already need two.
                if ((bytes[i] <= 0xF) && (bytes[i] >= 0)) md5String.append("0");
                md5String.append(Integer.toHexString(0xFF & bytes[i]));
            }
            hexdigest = md5String.toString().toUpperCase();
        }
        writer.print(StringUtils.concat(new StringBuilder("G"), hexdigest, "\r\n"));
    }

    @Override
    public final void close() {
        writer.close();
    }


    public final void digestUpdate(String text) {
        if (digest != null) {
            // Uses the platform default charset to turn the text into bytes.
            digest.update(text.getBytes());
        }
    }

}
