/*
 * Decodes position, navigation and traffic data from several text and binary feeds into a
 * GpsTracker and the AIS ship store, and turns a Location back into NMEA text. parseNmea splits a
 * sentence, strips its checksum and branches on the three-letter type; AIS payloads go on to
 * parseVdm, which reads six-bit fields and hands a ShipInfo to AisShipStore.handleAisMessage.
 * parseJsonLine, parseSignalK and decodeHexPayload/decodeBinary cover JSON reports, Signal K
 * deltas and byte packets. State lives in public static fields (fields, lastType, accuracy,
 * satellite counters, pending fragments), so results depend on lines being passed in stream order,
 * one call at a time: multi-sentence AIS, GSA/GSV grouping and two-line text messages all read
 * what the previous call left behind.
 */
package app.gps;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;

import app.files.FileUtils;
import app.log.GeoFormat;
import app.log.Log2;
import app.track.Aircraft;
import app.track.AisShipStore;
import app.track.GpsTracker;
import app.track.ShipInfo;
import app.track.SmsReceiver;
import app.track.TileRange;
import app.track.WaypointManager;
import app.ui.NmeaServiceConnection;

import util.AisMessages;
import util.StringUtils;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.gps.GPSService;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static decoding of NMEA sentences, AIS payloads, binary traffic reports and JSON messages.
 */
public abstract class NmeaParser {

    /**
     * Number of satellites counted as used; GSA adds one per non-zero PRN slot and a SKY report
     * rebuilds it from the "used" flags, resetting it to zero first.
     */
    public static int satelliteCount = 0;
    /**
     * Estimated accuracy in metres, taken as HDOP times 6 from the last GNS, GGA or GSA sentence
     * (HDOP 1.2 gives 7.2); an RMC with a fix copies this value into the tracker, so it reflects
     * whichever of those sentences came before it.
     */
    public static double accuracy = 50.0;
    public static float fallbackAccuracy = 50.0F;
    /**
     * Running count of satellites read from GSV messages since the first message of the current
     * group; on the last GLONASS message it is compared with the in-view total.
     */
    public static int gsvCount = 0;
    /**
     * Fields of the most recent sentence, overwritten by each parseNmea call and passed as-is to
     * parseVdm, with the checksum already cut from the field that carried it.
     */
    public static String[] fields;
    /**
     * Becomes true once a $GL or $GN talker is seen and is not reset anywhere in this class; from
     * then on GSV groups are counted per constellation.
     */
    public static boolean multiConstellation;
    /**
     * Type of the previous NMEA sentence; GSA reads it to decide whether to keep adding to the
     * satellite set, and the JSON position and Signal K paths clear it.
     */
    public static String lastType = "";
    /**
     * Header line of a +CTSDSR message, held until the next line supplies its text.
     */
    public static String pendingFragment;
    /**
     * True between a +CTSDSR header and the line that follows it; while set, parseNmea accepts a
     * line that starts with neither '$' nor '!'.
     */
    public static boolean fragmentPending = false;
    /**
     * AIS six-bit payload being built up from the fragments of a multi-sentence message, in
     * arrival order.
     */
    public static String pendingPayload;
    /**
     * When set, receives $PMTK and $PSRF sentences instead of the normal decoding path.
     */
    public static NmeaServiceConnection vendorHandler;

    /**
     * Builds a big-endian 24-bit two's-complement number from three bytes (each 0..255, since
     * callers mask with 0xff) and scales it. Bytes 0x40,0x00,0x00 give raw 4194304 and 4194304 *
     * 2.1457672e-05 = 90.0; bytes 0xC0,0x00,0x00 give -4194304 after sign extension and so -90.0.
     */
    public static float unpackSigned24(int b0, int b1, int b2) {
        int raw = (b0 << 8 | b1) << 8 | b2;
        // When bit 23 is set, OR-ing with 0xff000000 copies the sign into the top byte of the int,
        // making the value negative; otherwise only the low 23 bits are kept.
        double value = (float) ((raw & 0x800000) != 0 ? raw | 0xff000000 : raw & 0x7fffff);
        return (float) (value * 2.1457672e-05);
    }

    /**
     * Builds one NMEA sentence from a Location: code 1 gives GLL, 3 gives GGA and 0 gives RMC,
     * each with its checksum; other codes fall through to the final return. Coordinates are
     * written as degrees followed by minutes to four decimal places, and the hemisphere letter
     * comes from the sign.
     */
    public static String formatSentence(Location data, int sentence) {
        if (sentence == 1) {
            double lat = data.getLatitude();
            double lon = data.getLongitude();
            // Degrees are the integer part; whole minutes are the fraction times 60; the four
            // digits after the point are the remaining minute fraction times 10000. Tracing lat
            // -33.75: (int) gives -33, abs 33; the fraction -0.75*60 = -45 gives "45."; the rest
            // is 0 giving "0000"; so the output is "3345.0000,S". Latitude takes two degree digits
            // and longitude three.
            String gga = "$GPGLL," + String.format("%02d", (int) Math.abs(lat)) + String.format("%02d.", (int) Math.abs((lat - (int) lat) * 60))
                    + String.format("%04d", (int) Math.abs((((lat - (int) lat) * 60 - (int) ((lat - (int) lat) * 60)) * 10000))) + "," + String.format("%c", lat > 0 ? 'N' : 'S') + ","
                    + String.format("%03d", (int) Math.abs(lon)) + String.format("%02d.", (int) Math.abs((lon - (int) lon) * 60))
                    + String.format(Locale.US, "%04d", (int) Math.abs((((lon - (int) lon) * 60 - (int) ((lon - (int) lon) * 60)) * 10000))) + "," + String.format("%c,", lon > 0 ? 'E' : 'W');
            // The pattern puts the literal ",A*" after the UTC time, so the status and the
            // asterisk are already in place and the checksum can simply be appended.
            SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss',A*'");
            sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
            gga += sdf2.format(new Date(data.getTime()));
            // nmeaChecksum skips the '$' and '*' characters, so hashing the whole string, asterisk
            // included, still yields the sentence checksum.
            gga += nmeaChecksum(gga);
            return gga;
        } else if (sentence == 3) {
            // GGA time, position, fix quality, satellite count, HDOP and altitude, followed by
            // empty geoid and differential fields.
            StringBuilder gga = new StringBuilder("$GPGGA,");
            DateFormat sdf2 = new SimpleDateFormat("HHmmss.SS");
            Calendar eL = Calendar.getInstance();
            // The current local zone and DST offsets are subtracted before formatting in the
            // default zone, so the formatted clock digits come out as UTC.
            long iL = eL.get(Calendar.ZONE_OFFSET) + eL.get(Calendar.DST_OFFSET);
            eL.setTimeInMillis(data.getTime() - iL);
            gga.append(sdf2.format(eL.getTime()));
            gga.append(",");
            double lat = data.getLatitude();
            double lon = data.getLongitude();
            gga.append(String.format("%02d", (int) Math.abs(lat)) + String.format("%02d.", (int) Math.abs((lat - (int) lat) * 60))
                    + String.format("%04d", (int) Math.abs((((lat - (int) lat) * 60 - (int) ((lat - (int) lat) * 60)) * 10000))) + "," + String.format("%c,", lat > 0 ? 'N' : 'S')
                    + String.format("%03d", (int) Math.abs(lon)) + String.format("%02d.", (int) Math.abs((lon - (int) lon) * 60))
                    + String.format("%04d", (int) Math.abs((((lon - (int) lon) * 60 - (int) ((lon - (int) lon) * 60)) * 10000))) + "," + String.format("%c", lon > 0 ? 'E' : 'W'));
            // Fix quality is written as 1, and the satellite count comes from the Location's
            // "satellites" extra.
            gga.append(",1,").append(data.getExtras().getInt("satellites")).append(",");
            // HDOP is written as accuracy divided by 6, the inverse of the HDOP * 6 estimate used
            // while parsing; 12 m of accuracy gives 2.
            gga.append(GeoFormat.formatPlainDecimal(data.getAccuracy() / 6)).append(",");
            gga.append(GeoFormat.formatPlainOneDecimal(data.getAltitude())).append(",M,,M,,");
            // The checksum covers everything before '*' apart from '$', and the sentence ends in
            // CR LF, unlike the GLL and RMC outputs.
            gga.append("*").append(nmeaChecksum(gga.toString())).append("\r\n");
            return gga.toString();
        } else if (sentence == 0) {
            double lat = data.getLatitude();
            double lon = data.getLongitude();
            // The pattern itself carries the "$GPRMC," prefix, the ".000" milliseconds and the
            // ",A," status, so only coordinates, speed, course and date need to be added
            // afterwards.
            SimpleDateFormat sdf2 = new SimpleDateFormat("'$GPRMC,'HHmmss'.000,A,'");
            sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
            String rmc = sdf2.format(new Date(data.getTime()));
            rmc += String.format("%02d", (int) Math.abs((lat)))
                    + String.format("%02d.", (int) Math.abs((lat - (int) lat) * 60))
                    + String.format("%04d", (int) Math.abs((((lat - (int) lat) * 60 - (int) ((lat - (int) lat) * 60)) * 10000))) + "," + String.format("%c,", lat > 0 ? 'N' : 'S')
                    + String.format("%03d", (int) Math.abs((lon)))
                    + String.format("%02d.", (int) Math.abs((lon - (int) lon) * 60))
                    + String.format("%04d", (int) Math.abs((((lon - (int) lon) * 60 - (int) ((lon - (int) lon) * 60)) * 10000))) + "," + String.format("%c,", lon > 0 ? 'E' : 'W');
            // Speed is converted from m/s to knots; Locale.US makes the decimal separator a point
            // whatever the device locale is.
            rmc += String.format(Locale.US, "%3.1f,%3.1f,", GeoFormat.msToKnots(data.getSpeed()), data.getBearing());
            // The date as ddMMyy, then two empty magnetic-variation fields and the '*' before the
            // checksum.
            SimpleDateFormat sdf3 = new SimpleDateFormat("ddMMyy',,*'");
            sdf3.setTimeZone(TimeZone.getTimeZone("UTC"));
            rmc = StringUtils.builderOf(rmc).append(sdf3.format(new Date(data.getTime()))).toString();
            rmc = String.format("%s%s", rmc, nmeaChecksum(rmc).length() == 1 ? "0" + nmeaChecksum(rmc) : nmeaChecksum(rmc));
            return rmc;
        }
        return "Hallo Welt";
    }

    /**
     * Decodes an AIS VDM/VDO sentence whose fields are count, fragment number, sequence id,
     * channel, payload and fill bits. It returns true only when a complete message of a handled
     * type has been passed to the ship store. It returns false for earlier fragments, own-ship
     * messages, out-of-range positions and unhandled types. A missing fill-bit field is caught and
     * gives false, while the six-bit reader can throw OutOfBitsException on a payload that is too
     * short.
     */
    public static boolean parseVdm(String[] vals) throws OutOfBitsException {
        if (vals.length < 6) {
            return false;
        }
        int totalFragments = 1;
        int fragmentNumber = 1;
        int messageId = -1;
        try {
            // If any of these fields fails to parse, the remaining defaults of 1 and 1 make the
            // sentence count as a single-fragment message.
            totalFragments = Integer.valueOf(vals[1]);
            fragmentNumber = Integer.valueOf(vals[2]);
            messageId = Integer.valueOf(vals[3]);
        } catch (NumberFormatException ignored) {
        }
        if (!vals[4].isEmpty()) {
            char channel = vals[4].charAt(0);
        }
        if (totalFragments > 1 && fragmentNumber == 1) {
            // first sentence of a multi-sentence message: wait for the rest
            pendingPayload = vals[5];
            return false;
        }
        // Middle fragments are appended in arrival order; the sequence id is not used to match
        // them.
        if (totalFragments > 1 && fragmentNumber < totalFragments) {
            pendingPayload = pendingPayload + vals[5];
            return false;
        }
        // The last fragment completes the payload, while a single-fragment message uses its own
        // payload directly.
        pendingPayload = (totalFragments > 1 && fragmentNumber == totalFragments)
                ? pendingPayload + vals[5]
                : vals[5];
        if (pendingPayload.length() == 0) {
            return false;
        }
        // A fresh reader is created for each message, with position, bit buffer and fill bits
        // reset before the payload text is loaded.
        SixBitReader r = new SixBitReader();
        r.text = "";
        r.pos = 0;
        r.bitCount = 0;
        r.bits = 0;
        r.fillBits = 0;
        r.text = StringUtils.concat(new StringBuilder(), r.text, pendingPayload);
        try {
            // Field 6 is the number of padding bits at the end of the payload; it lowers the
            // usable bit count in the length check below.
            r.fillBits = Integer.valueOf(vals[6]);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        // Every AIS message starts with 6 bits of type, 2 bits of repeat indicator and a 30-bit
        // MMSI.
        int type = (int) r.readBits(6);
        r.readBits(2);
        long mmsi = r.readBits(30);
        ShipInfo si = new ShipInfo();
        si.msgType = type;
        // Zero-padded to nine digits so store keys match across messages; raw 1234567 becomes
        // "001234567".
        si.mmsi = String.format("%09d", mmsi);
        si.timestamp = System.currentTimeMillis();
        // Reports about the own vessel are dropped so it does not appear as a target.
        if (si.mmsi.equals(GPSService.ownMmsi)) return false;
        // Position reports of types 1 to 3 need 168 bits; usable bits are payload characters times
        // 6 minus fill bits, so 28 characters with fill 0 give exactly 168.
        if (r.text.length() * 6 - r.fillBits >= 168 && type < 4 && type > 0) {
            long status = r.readBits(4);
            long rotover = r.readBits(8);
            // rate of turn is a signed 8-bit value
            if (rotover == 128) {
                rotover = -128;
            } else if ((rotover & 0x80) == 128) {
                rotover -= 256;
            }
            long sog = r.readBits(10);
            r.readBits(1);
            // Coordinates are signed counts of 1/10000 minute, so one degree is 600000 units;
            // 18000000 units is 30 degrees. Longitude comes before latitude in the bit layout.
            long lon = r.readSignedBits(28);
            long lat = r.readSignedBits(27);
            long cog = r.readBits(12);
            long heading = r.readBits(9);
            r.readBits(6);
            long maneuver = r.readBits(2);
            si.navStatus = (int) status;
            si.rateOfTurn = (int) rotover;
            if (si.rateOfTurn != 0 && si.rateOfTurn != -128) {
                double rate = si.rateOfTurn / 4.733;
                rate = Math.pow(rate, 2);
            }
            // Speed is in 0.1 knot steps; the all-ones value 1023 is stored as speed 0.
            si.speed = sog == 1023 ? 0.0 : StringUtils.scaleValue(sog, sog, sog, 10.0);
            double latitude = StringUtils.scaleValue(lat, lat, lat, 600000d);
            si.latitude = latitude;
            double longitude = StringUtils.scaleValue(lon, lon, lon, 600000d);
            si.longitude = longitude;
            // Course is in 0.1 degree steps; the value 3600 is stored as course 0.
            si.course = cog == 3600 ? 0.0 : StringUtils.scaleValue(cog, cog, cog, 10.0);
            si.heading = heading;
            si.specialManeuver = (int) maneuver;
            // Positions outside the valid ranges end the call without storing anything, which also
            // drops reports carrying out-of-range placeholder coordinates.
            if (latitude < -90 || latitude > 90) return false;
            if (longitude < -180 || longitude > 180) return false;
        } else if (type == 4) {
            // Skips the 40 bits that come before the accuracy flag in this layout, then the 1-bit
            // flag, to reach the position.
            r.readBits(40);
            r.readBits(1);
            long lon = r.readSignedBits(28);
            double lat = r.readSignedBits(27);
            si.latitude = StringUtils.scaleValue(lat, lat, lat, 600000d);
            si.longitude = StringUtils.scaleValue(lon, lon, lon, 600000d);
        } else if (type == 5) {
            // Static and voyage data: 2-bit version, IMO number, 7-character callsign,
            // 20-character name, type, dimensions, fix type, ETA, draught and destination.
            r.readBits(2);
            long imo = r.readBits(30);
            String callsign = r.readString(7);
            // '@' pads six-bit text fields, so everything from the first '@' on is cut away.
            if (callsign.contains("@")) callsign = callsign.substring(0, callsign.indexOf('@'));
            String shipname = r.readString(20);
            if (shipname.contains("@")) shipname = shipname.substring(0, shipname.indexOf('@'));
            long shiptype = r.readBits(8);
            long bow = r.readBits(9);
            long stern = r.readBits(9);
            long port = r.readBits(6);
            long starboard = r.readBits(6);
            long EPFDFix = r.readBits(4);
            long etaMonth = r.readBits(4);
            long etaDay = r.readBits(5);
            long etaHour = r.readBits(5);
            long etaMinute = r.readBits(6);
            long draught = r.readBits(8);
            String message = r.readString(20);
            if (message.contains("@")) message = message.substring(0, message.indexOf('@'));
            // Angle brackets in the destination are turned into HTML entities before the text is
            // stored.
            message = message.replaceAll("<", "&lt;");
            message = message.replaceAll(">", "&gt;");
            // The ETA is built on the current year; the month is reduced by one because Calendar
            // months start at 0, so 7 becomes JULY.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MONTH, (int) etaMonth - 1);
            cal.set(Calendar.DAY_OF_MONTH, (int) etaDay);
            cal.set(Calendar.HOUR_OF_DAY, (int) etaHour);
            cal.set(Calendar.MINUTE, (int) etaMinute);
            cal.set(Calendar.SECOND, 0);
            si.imo = Long.toString(imo);
            si.shipName = shipname.trim();
            si.callsign = callsign.trim();
            si.destination = message.trim();
            si.toBow = (int) bow;
            si.toStern = (int) stern;
            si.toPort = (int) port;
            si.toStarboard = (int) starboard;
            // Length and width are the sums of the distances from the reference point to opposite
            // ends, for example bow 80 + stern 20 = 100 m.
            si.length = (int) (bow + stern);
            si.width = (int) (starboard + port);
            si.draught = (int) draught;
            si.shipType = (int) shiptype;
            // The ETA is kept unless all four fields hold their default values 0, 0, 24 and 60;
            // any single non-default field keeps it.
            if ((etaMonth != 0 || etaDay != 0 || etaHour != 24 || etaMinute != 60)) {
                si.eta = cal.getTimeInMillis();
            }
        } else if (type == 9) {
            // Search-and-rescue aircraft report: 12-bit altitude and a speed in whole knots, not
            // tenths, followed by the same position and course fields as class A.
            long altitude = r.readBits(12);
            long speed = r.readBits(10);
            r.readBits(1);
            long lon = r.readSignedBits(28);
            long lat = r.readSignedBits(27);
            long cog = r.readBits(12);
            si.shipName = "SAR Aircraft";
            si.speed = speed == 1023 ? 0 : speed;
            si.latitude = StringUtils.scaleValue(lat, lat, lat, 600000d);
            si.longitude = StringUtils.scaleValue(lon, lon, lon, 600000d);
            si.course = StringUtils.scaleValue(cog, cog, cog, 10);
            si.altitude = altitude;
        } else if (type == 14) {
            // Text message: after 2 spare bits the text runs to the end of the payload and is cut
            // at the first '@'.
            r.readBits(2);
            String message = r.readString(968);
            message = message.trim();
            if (message.contains("@")) message = message.substring(0, message.indexOf('@'));
            si.text = message;
        } else if (type == 18) {
            // Class B position report: 8 reserved bits precede speed, and the 10 bits after
            // heading are skipped.
            r.readBits(8);
            long speed = r.readBits(10);
            r.readBits(1);
            long lon = r.readSignedBits(28);
            long lat = r.readSignedBits(27);
            long cog = r.readBits(12);
            long heading = r.readBits(9);
            r.readBits(10);
            si.speed = speed == 1023 ? 0.0 : StringUtils.scaleValue(speed, speed, speed, 10);
            si.latitude = StringUtils.scaleValue(lat, lat, lat, 600000d);
            si.longitude = StringUtils.scaleValue(lon, lon, lon, 600000d);
            si.course = StringUtils.scaleValue(cog, cog, cog, 10);
            si.heading = heading;
        } else if (type == 19) {
            // Extended class B report: the same position block as type 18, then name, ship type
            // and dimensions.
            r.readBits(8);
            long sog = r.readBits(10);
            r.readBits(1);
            long lon = r.readSignedBits(28);
            long lat = r.readSignedBits(27);
            long cog = r.readBits(12);
            long heading = r.readBits(9);
            r.readBits(10);
            String name = r.readString(20);
            if (name.contains("@")) name = name.substring(0, name.indexOf('@'));
            long shiptype = r.readBits(8);
            long bow = r.readBits(9);
            long stern = r.readBits(9);
            long port = r.readBits(6);
            long starboard = r.readBits(6);
            si.shipName = name.trim();
            si.speed = sog == 1023 ? 0.0 : StringUtils.scaleValue(sog, sog, sog, 10);
            si.latitude = StringUtils.scaleValue(lat, lat, lat, 600000d);
            si.longitude = StringUtils.scaleValue(lon, lon, lon, 600000d);
            si.course = StringUtils.scaleValue(cog, cog, cog, 10);
            si.heading = heading;
            si.shipType = (int) shiptype;
            si.toBow = (int) bow;
            si.toStern = (int) stern;
            si.toPort = (int) port;
            si.toStarboard = (int) starboard;
            si.length = (int) (bow + stern);
            si.width = (int) (starboard + port);
        } else if (type == 21) {
            // Aid to navigation: 5-bit aid type and 20-character name, then position, dimensions,
            // fix type and timestamp, followed by the off-position and virtual flags.
            long aid = r.readBits(5);
            String aidName = r.readString(20);
            if (aidName.contains("@")) aidName = aidName.substring(0, aidName.indexOf('@'));
            r.readBits(1);
            long lon = r.readSignedBits(28);
            long lat = r.readSignedBits(27);
            r.readBits(9);
            r.readBits(9);
            r.readBits(6);
            r.readBits(6);
            r.readBits(4);
            long seconds = r.readBits(6);
            long offPosition = r.readBits(1);
            r.readBits(8);
            r.readBits(1);
            long virtual = r.readBits(1);
            si.shipName = aidName.trim();
            si.latitude = StringUtils.scaleValue(lat, lat, lat, 600000d);
            si.longitude = StringUtils.scaleValue(lon, lon, lon, 600000d);
            si.shipType = (int) aid;
            // The off-position flag only counts when the seconds field is below 59.
            si.offPosition = offPosition == 1 && seconds < 59;
            si.virtualAid = virtual == 1;
        } else if (type == 24) {
            // Static data report in two parts: part 0 carries only the name, and any other part
            // number is read as ship type, vendor id, callsign and dimensions.
            long part = r.readBits(2);
            if (part == 0) {
                String shipname = r.readString(20);
                if (shipname.contains("@")) shipname = shipname.substring(0, shipname.indexOf('@'));
                si.shipName = shipname.trim();
            } else {
                long shiptype = r.readBits(8);
                long vendorId = r.readBits(42);
                String callsign = r.readString(7);
                if (callsign.contains("@")) callsign = callsign.substring(0, callsign.indexOf('@'));
                long bow = r.readBits(9);
                long stern = r.readBits(9);
                long port = r.readBits(6);
                long starboard = r.readBits(6);
                si.callsign = callsign.trim();
                si.shipType = (int) shiptype;
                si.toBow = (int) bow;
                si.toStern = (int) stern;
                si.toPort = (int) port;
                si.toStarboard = (int) starboard;
                si.length = (int) (bow + stern);
                si.width = (int) (port + starboard);
            }
        } else if (type == 27) {
            // Long-range report: after two 1-bit flags come status and a coarse position in 1/10
            // minute (600 units per degree), speed in whole knots and course in whole degrees.
            r.readBits(1);
            r.readBits(1);
            long status = r.readBits(4);
            long lon = r.readSignedBits(18);
            long lat = r.readSignedBits(17);
            long sog = r.readBits(6);
            long cog = r.readBits(9);
            si.navStatus = (int) status;
            // The 6-bit speed value 63 is stored as 0.
            si.speed = sog == 63 ? 0 : sog;
            si.latitude = StringUtils.scaleValue(lat, lat, lat, 600d);
            si.longitude = StringUtils.scaleValue(lon, lon, lon, 600d);
            si.course = cog;
        } else if (type == 20 || type == 10 || type == 11 || type == 15 ||
                type == 16 || type == 17 || type == 25 || type == 26 || type == 6) {
            // These message types are recognised but give false without reaching the store.
            return false;
        } else if (type == 8) {
            // Binary broadcast: 2 spare bits, then the 10-bit area code and 6-bit function id,
            // which choose one of three layouts; any other pair returns false.
            r.readBits(2);
            long dac = r.readBits(10);
            long fid = r.readBits(6);
            si.dataType = (int) fid;
            if (dac == 200 && fid == 10) {
                // inland ship static data
                String eni = r.readString(8);
                if (eni.contains("@")) eni.substring(0, eni.indexOf('@'));
                long length = r.readBits(13);
                long beam = r.readBits(10);
                long eriType = r.readBits(14);
                r.readBits(3);
                long draught = r.readBits(11);
                // Length, beam and draught are passed through StringUtils.multiplyAdd with factor
                // 0.1 and 0.5, then truncated to int.
                si.length = (int) StringUtils.multiplyAdd(length, length, length, 0.1d, 0.5d);
                si.width = (int) StringUtils.multiplyAdd(beam, beam, beam, 0.1d, 0.5d);
                si.draught = (int) StringUtils.multiplyAdd(draught, draught, draught, 0.1d, 0.5d);
                int weatherCode = (int) eriType;
                Handler handler = AisShipStore.handler;
                // map the ERI ship type to an AIS ship type, 99 keeps the current one
                int aisType;
                switch (weatherCode) {
                    case 8000:
                    case 8150:
                    case 8160:
                    case 8163:
                    case 8170:
                        aisType = 99;
                        break;
                    case 8010:
                    case 8030:
                    case 8050:
                    case 8070:
                    case 8090:
                    case 8110:
                    case 8210:
                    case 8220:
                    case 8230:
                    case 8240:
                    case 8250:
                    case 8260:
                    case 8270:
                    case 8280:
                    case 8290:
                        aisType = 79;
                        break;
                    case 8021:
                    case 8022:
                    case 8040:
                    case 8310:
                    case 8320:
                    case 8330:
                    case 8340:
                    case 8350:
                    case 8360:
                    case 8370:
                        aisType = 80;
                        break;
                    case 8020:
                    case 8023:
                    case 8060:
                    case 8080:
                    case 8100:
                    case 8120:
                        aisType = 89;
                        break;
                    case 8130:
                    case 8140:
                        aisType = 31;
                        break;
                    case 8161:
                    case 8162:
                    case 8180:
                        aisType = 90;
                        break;
                    // ERI codes not listed map to 0, which then replaces the stored ship type.
                    default:
                        aisType = 0;
                        break;
                }
                // 99 marks codes that leave the ship type unchanged.
                if (aisType != 99) {
                    si.shipType = aisType;
                }
            } else if (dac == 1 && fid == 11) {
                // Meteorological layout: latitude 24 bits and longitude 25 bits in 1/1000 minute,
                // so 60000 units per degree; 3150000 gives 52.5.
                long lati = r.readSignedBits(24);
                long loni = r.readSignedBits(25);
                si.latitude = StringUtils.scaleValue(lati, lati, lati, 60000d);
                si.longitude = StringUtils.scaleValue(loni, loni, loni, 60000d);
                int day = (int) r.readBits(5);
                int hour = (int) r.readBits(5);
                int min = (int) r.readBits(6);
                long windspeed = r.readBits(7);
                r.readBits(7);
                long winddir = r.readBits(9);
                r.readBits(9);
                long airtemp = r.readBits(11);
                r.readBits(7);
                r.readBits(10);
                long airpressure = r.readBits(9);
                long forecast = r.readBits(2);
                // Wind speed is stored in trueHeading and wind direction in rateOfTurn; the
                // all-ones values 127 and 511 become 0.
                si.trueHeading = windspeed == 127 ? 0.0 : windspeed;
                si.rateOfTurn = winddir == 511 ? 0.0 : winddir;
                // Report time as day, 'T', hour and minute, each zero-padded to two digits, for
                // example "at 05T14:30".
                si.weatherInfo = si.weatherInfo + String.format("at %02dT%02d:%02d", day, hour, min);
                si.weatherInfo = si.weatherInfo + "<br/>Wind speed  " + si.trueHeading + " kn";
                si.weatherInfo = si.weatherInfo + "<br/>Wind dir " + si.rateOfTurn;
                // Temperature is raw/10 - 60, so 850 gives 25.0 °C; the value 2047 prints 0.0.
                si.weatherInfo = si.weatherInfo + String.format("<br/>Temp %.1f °C", (airtemp != 2047 && airtemp != -1024) ? airtemp / 10.0 + -60.0 : 0.0);
                // Pressure is raw + 800, so 213 gives 1013; 511 prints "none".
                si.weatherInfo = si.weatherInfo + "<br/>Pressure " + (airpressure == 511 ? "none" : airpressure + 800);
                // Forecast values 0, 1 and 2 append "--", "\" or "/"; 3 appends nothing.
                if (forecast == 0) si.weatherInfo = si.weatherInfo + " --";
                else if (forecast == 1) si.weatherInfo = si.weatherInfo + " \\";
                else if (forecast == 2) si.weatherInfo = si.weatherInfo + " /";
            } else if (dac == 1 && fid == 31) {
                // This layout reads longitude before latitude, uses the same 1/1000 minute units,
                // and skips a 1-bit accuracy flag before the time.
                long loni = r.readSignedBits(25);
                double lati = r.readSignedBits(24);
                si.latitude = StringUtils.scaleValue(lati, lati, lati, 60000d);
                si.longitude = StringUtils.scaleValue(loni, loni, loni, 60000d);
                r.readBits(1);
                int day = (int) r.readBits(5);
                int hour = (int) r.readBits(5);
                int min = (int) r.readBits(6);
                long windspeed = r.readBits(7);
                r.readBits(7);
                long winddir = r.readBits(9);
                r.readBits(9);
                // Here the temperature is signed and scaled by 10 alone, with no -60 offset as in
                // the other layout.
                long airtemp = r.readSignedBits(11);
                r.readBits(7);
                r.readBits(10);
                long airpressure = r.readBits(9);
                long forecast = r.readBits(2);
                si.trueHeading = windspeed == 127 ? 0.0 : windspeed;
                si.rateOfTurn = winddir == 511 ? 0.0 : winddir;
                si.weatherInfo = si.weatherInfo + String.format("at %02dT%02d:%02d", day, hour, min);
                si.weatherInfo = si.weatherInfo + "<br/>Wind speed  " + si.trueHeading + " kn";
                si.weatherInfo = si.weatherInfo + "<br/>Wind dir " + si.rateOfTurn;
                si.weatherInfo = si.weatherInfo + String.format("<br/>Temp %.1f °C", airtemp != 2047 && airtemp != -1024 && airtemp != 1024 ? StringUtils.scaleValue(airtemp, airtemp, airtemp, 10) : 0.0);
                si.weatherInfo = si.weatherInfo + "<br/>Pressure " + (airpressure == 511 ? "none" : airpressure + 800);
                if (forecast == 0) si.weatherInfo = si.weatherInfo + " --";
                else if (forecast == 1) si.weatherInfo = si.weatherInfo + " \\";
                else if (forecast == 2) si.weatherInfo = si.weatherInfo + " /";
            } else {
                return false;
            }
        } else {
            return false;
        }
        // Each accepted message ends up here, and the ShipInfo is handed to the store.
        AisShipStore.handleAisMessage(si);
        return true;
    }

    /**
     * Computes the NMEA checksum as the XOR of every character except '$' and '*', formatted as
     * two uppercase hex digits. The first-character branch is the same as XOR with 0. For "$AB":
     * 0x41 ^ 0x42 = 0x03, giving "03". Any text after the '*' is hashed too, so callers pass the
     * sentence without its checksum.
     */
    public static String nmeaChecksum(String input) {
        int length = input.length();
        int checksum = 0;
        for (int index = 0; index < length; index++) {
            char ch = input.charAt(index);
            if (ch == '$' || ch == '*') continue;
            if (checksum == 0) {
                checksum = (byte) ch;
            } else {
                checksum ^= (byte) ch;
            }
        }
        return String.format("%02X", checksum);
    }

    /**
     * Turns hex text into bytes two digits at a time and hands them to decodeBinary; "0A1F"
     * becomes {0x0A, 0x1F}, and an odd last digit is ignored.
     */
    public static boolean decodeHexPayload(String hex, GpsTracker tracker) {
        int strLen = hex.length();
        byte[] buf = new byte[strLen / 2];
        for (int i = 0; i + 1 < strLen; i += 2) {
            buf[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return decodeBinary(buf, tracker);
    }

    /**
     * Decodes a binary packet whose second byte is the packet id; the first byte is not inspected.
     * Each id has its own minimum length, below which the call returns false. It returns true only
     * for the time/status packet and for a traffic report recorded without error; the position,
     * altitude and satellite packets update the tracker but still return false.
     */
    public static boolean decodeBinary(byte[] bin, GpsTracker tracker) {
        if (bin.length < 2) {
            return false;
        }
        // Masking with 0xFF makes the id 0..255, so ids such as 0xcc compare correctly.
        int packetId = bin[1] & 0xFF;
        if (packetId == 0x00) {
            if (bin.length < 6) {
                return false;
            }
            // Bit 7 of byte 2 is the fix flag.
            boolean hasFix = (bin[2] & 0xFF & 0x80L) != 0L;
            int status = bin[3] & 0xFF;
            int low = bin[4] & 0xFF;
            // seconds since midnight UTC, bit 16 is carried in the status byte
            double hours = ((bin[5] & 0xFF) << 8 | (0x80L & status) << 9 | low) / 3600.0F;
            // Splits seconds since midnight into h:m:s: 12345 s gives 3.4292 h, so hour 3, then
            // 25.75 min gives minute 25 and 45 s.
            int hour = (int) Math.floor(hours);
            double mins = (hours - hour) * 60.0;
            int minute = (int) Math.floor(mins);
            int second = (int) Math.round((mins - minute) * 60.0);
            // Rounding can produce 60 seconds, and that carry can produce 60 minutes; both are
            // moved to the next unit.
            if (second == 60) {
                minute++;
                second = 0;
            }
            if (minute == 60) {
                hour++;
                minute = 0;
            }
            // The date is today's UTC date, because the packet only carries time of day.
            Calendar entire = Calendar.getInstance();
            entire.setTimeZone(TimeZone.getTimeZone("UTC"));
            int currentYear = entire.get(Calendar.YEAR);
            int currentMonth = entire.get(Calendar.MONTH);
            int currentDay = entire.get(Calendar.DAY_OF_MONTH);

            entire.set(currentYear, currentMonth, currentDay, hour, minute, second);
            long currentTime = entire.getTimeInMillis();
            tracker.setTimestamp(currentTime);
            if (hasFix) {
                tracker.fixStatus = "fix";
                tracker.fixQuality = 1;
            } else {
                tracker.fixStatus = "no fix";
                tracker.fixQuality = 0;
            }
            return true;
        } else if (packetId == 0x0A) {
            if (bin.length < 19) {
                return false;
            }
            // Latitude and longitude are 24-bit signed values in bytes 6-8 and 9-11, scaled by
            // unpackSigned24.
            float lat = unpackSigned24(bin[6] & 0xff, bin[7] & 0xff, bin[8] & 0xff);
            float lon = unpackSigned24(bin[9] & 0xff, bin[10] & 0xff, bin[11] & 0xff);
            byte altitudeHigh = bin[12];
            byte altitudeLow = bin[13];
            byte misc = bin[14];
            // Speed is 12 bits: byte 15 and the high nibble of byte 16. 0x01,0x40 give 16 + 4 =
            // 20, and all ones (4095) is stored as 0.
            int speedHigh = (bin[15] & 0xff) << 4;
            int speedLow = (bin[16] & 0xf0) >> 4;
            int speed = speedHigh == 0xFF0 && speedLow == 0xF ? 0 : (int) ((float) speedHigh + speedLow);
            // Track is one byte scaled by 1.40625, so 64 gives 90 degrees.
            int track = (int) ((bin[18] & 0xff) * 1.40625F);
            tracker.setLatitude(lat);
            tracker.setLongitude(lon);
            tracker.setSpeed(speed);
            tracker.setBearing(track);
        } else if (packetId == 0x0B) {
            if (bin.length < 4) {
                return false;
            }
            // Altitude is a 16-bit count of 5-foot steps converted to whole metres: 100 gives 500
            // ft, 152.4 m, then 152. Values 0xFFE0 and above are set to -305.
            int altHi = (bin[2] & 0xff) << 8;
            int altLo = bin[3] & 0xff;
            float altitude;
            if (altHi == 0xFF00 && altLo >= 0xE0) {
                altitude = -305.0F;
            } else {
                altitude = (int) ((altHi + altLo) * 5.0 / 3.28084);
            }
            tracker.updateAltitude(altitude, true);
        } else if (packetId == 0x14) {
            if (bin.length < 28) {
                return false;
            }
            byte state = bin[2];
            // The 24-bit address comes from bytes 3-5, and position is decoded as for the
            // own-position packet.
            int icaoAddress = ((bin[3] & 0xFF) << 16) + ((bin[4] & 0xFF) << 8) + (bin[5] & 0xFF);
            float lat = unpackSigned24(bin[6] & 0xff, bin[7] & 0xff, bin[8] & 0xff);
            float lon = unpackSigned24(bin[9] & 0xff, bin[10] & 0xff, bin[11] & 0xff);
            // Altitude is 12 bits (byte 12 plus the high nibble of byte 13) in 25-foot steps with
            // a -1000 offset: raw 200 gives 4000.
            float alt = (((bin[12] & 0xff) << 4) + ((bin[13] & 0xf0) >> 4)) * 25.0F - 1000.0F;
            int speed = ((bin[15] & 0xff) << 4) | (bin[16] & 0xf0) >> 4;
            byte maybe = bin[17];
            int track = (int) ((bin[18] & 0xff) * 1.40625f);
            // Bytes 20-27 hold the callsign, decoded with the platform default charset and trimmed
            // of padding.
            byte bname[] = {bin[20], bin[21], bin[22], bin[23], bin[24], bin[25], bin[26], bin[27]};
            String callsign = new String(bname).trim();
            try {
                Aircraft a = new Aircraft();
                // Formatted as uppercase hex without zero padding, so 0x0ABCDE becomes "ABCDE".
                a.icao = String.format("%X", icaoAddress);
                a.flight = callsign;
                a.latitude = lat;
                a.longitude = lon;
                a.altitude = (int) alt;
                a.speed = speed;
                a.heading = track;
                a.lastSeen = System.currentTimeMillis();
                // Any exception while recording is printed and gives false.
                AisMessages.record(a);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } else if (packetId == 0x53) {
            // Only packets longer than 29 bytes with 0x58 in byte 2 are read: byte 17 gives
            // satellites used and byte 18 satellites in view.
            if (bin.length > 29 && bin[2] == 0x58) {
                byte fixquality = bin[14];
                int sats = (bin[17] & 0xff);
                int inview = (bin[18] & 0xff);
                tracker.setSatelliteCount(sats);
                tracker.satellitesInView = inview;
                byte accuracy = bin[29];
            }
        } else if (packetId == 0xcc) {
            if (bin.length < 3) {
                return false;
            }
            byte version = bin[2];
        }
        return false;
    }

    /**
     * Handles JSON report lines tagged TPV (position), SKY (satellites) and AIS by checking the
     * exact prefix, so "class" has to be the first key. TPV and SKY are ignored in mixed mode and
     * AIS is not. The three checks are independent and a line matches at most one; the result is
     * true when a TPV or SKY report was applied or an AIS report was stored. A missing required
     * key throws JSONException, which is logged.
     */
    public static boolean parseJsonLine(String line, GpsTracker tracker) {
        String start = "{\"class\":\"TPV\"";
        boolean success = false;
        if ((line.startsWith(start)) && !GPSService.mixedMode) {
            try {
                JSONObject packet = new JSONObject(line);
                int mode = packet.getInt("mode");
                double lat = packet.getDouble("lat");
                double lon = packet.getDouble("lon");
                double alt = packet.optDouble("alt", Double.NaN);
                double cog = packet.optDouble("track", 0);
                double speed = packet.getDouble("speed");
                String gmtTime = packet.getString("time");
                long sec;
                try {
                    // DateFormat.parse(String) need not use the whole text, so any fraction and
                    // zone suffix after the seconds are ignored; unparseable time sets the
                    // timestamp to 0.
                    sec = dateFormat.parse(gmtTime).getTime();
                } catch (ParseException pe) {
                    pe.printStackTrace();
                    sec = 0;
                }
                tracker.setTimestamp(sec);
                // Only mode 3 counts as a fix, and speed (m/s converted to knots) and track are
                // applied only then; the position is applied in both cases.
                if (mode == 3) {
                    tracker.fixStatus = "fix";
                    tracker.fixQuality = 1;
                    tracker.setFixState(1);
                    tracker.setSpeed(GeoFormat.msToKnots(speed));
                    tracker.setBearing(cog);
                } else {
                    tracker.fixStatus = "no fix";
                    tracker.fixQuality = 0;
                    tracker.setFixState(0);
                }
                tracker.setLatitude(lat);
                tracker.setLongitude(lon);
                if (!Double.isNaN(alt)) tracker.updateAltitude(alt, true);
                // When both error estimates are present, HDOP is taken as epx/6 (epx 12 gives 2);
                // otherwise a default of 50/6 is used.
                double s_epx = packet.optDouble("epx", 0);
                double s_epv = packet.optDouble("epv", 0);
                if (s_epx != 0 && s_epv != 0) {
                    tracker.setHdop(s_epx / 6);
                } else {
                    tracker.setHdop(50.0 / 6);
                }
                // Clearing lastType makes the next NMEA GSA start a fresh satellite set.
                lastType = "";
                success = true;
            } catch (JSONException ex) {
                Log2.info("AFTrack", StringUtils.builderOf("Json ", line, " ").append(ex.getLocalizedMessage()).toString());
                success = false;
            }
        }
        start = "{\"class\":\"SKY\"";
        if ((line.startsWith(start)) && !GPSService.mixedMode) {
            try {
                JSONObject packet = new JSONObject(line);
                JSONArray prns = packet.getJSONArray("satellites");
                // The satellite set and map are cleared first and rebuilt from this report; a
                // satellite with a missing key aborts the loop, leaving the map only partly
                // filled.
                satelliteCount = 0;
                tracker.seenSatellites.clear();
                tracker.satelliteMap.clear();
                for (int i = 0; i < prns.length(); i++) {
                    TileRange sat = new TileRange();
                    JSONObject prn = prns.getJSONObject(i);
                    // TileRange fields hold PRN (minX), elevation (minY), azimuth (maxX), signal
                    // strength (maxY) and the used flag (valid), the same layout the GSV branch
                    // fills.
                    sat.minX = prn.getInt("PRN");
                    sat.minY = prn.getInt("el");
                    sat.maxX = prn.getInt("az");
                    sat.maxY = prn.getInt("ss");
                    sat.valid = prn.getBoolean("used");
                    if (sat.valid) {
                        satelliteCount++;
                    }
                    tracker.satelliteMap.put(sat.minX, sat);
                }
                tracker.setSatelliteCount(satelliteCount);
                tracker.satellitesInView = prns.length();
                // A missing hdop or vdop is only logged and does not undo the satellite update.
                try {
                    tracker.setHdop(packet.getDouble("hdop"));
                } catch (JSONException ex) {
                    Log2.info("AFTrack", "Json " + line + " " + ex.getLocalizedMessage());
                }
                try {
                    packet.getDouble("vdop");
                } catch (JSONException ex) {
                    Log2.info("AFTrack", "Json " + line + " " + ex.getLocalizedMessage());
                }
                success = true;
            } catch (JSONException ex) {
                Log2.info("AFTrack", StringUtils.builderOf("Json ", line, " ").append(ex.getLocalizedMessage()).toString());
            }
        }
        start = "{\"class\":\"AIS\"";
        // Numeric fields arrive in the raw AIS units, so they are scaled the same way as in
        // parseVdm: speed and course in tenths, positions in 1/10000 minute.
        if ((line.startsWith(start))) {
            try {
                JSONObject packet = new JSONObject(line);
                ShipInfo si = new ShipInfo();
                si.msgType = packet.getInt("type");
                si.mmsi = packet.getString("mmsi");
                si.timestamp = System.currentTimeMillis();
                int type = si.msgType;
                // A missing required key in any branch throws JSONException, so nothing is stored
                // and the method returns the TPV/SKY result.
                if (type > 0 && type < 4) {
                    si.navStatus = packet.getInt("status");
                    si.rateOfTurn = (int) packet.getDouble("turn");
                    int speed = packet.getInt("speed");
                    si.speed = StringUtils.scaleValue(speed, speed, speed, 10.0d);
                    packet.getBoolean("accuracy");
                    int lat2 = packet.getInt("lat");
                    si.latitude = StringUtils.scaleValue(lat2, lat2, lat2, 600000.0d);
                    lat2 = packet.getInt("lon");
                    si.longitude = StringUtils.scaleValue(lat2, lat2, lat2, 600000.0d);
                    si.course = packet.getDouble("course") / 10.0;
                    si.heading = packet.getDouble("heading");
                } else if (type == 4) {
                    packet.getBoolean("accuracy");
                    int lat2 = packet.getInt("lat");
                    si.latitude = StringUtils.scaleValue(lat2, lat2, lat2, 600000.0d);
                    lat2 = packet.getInt("lon");
                    si.longitude = StringUtils.scaleValue(lat2, lat2, lat2, 600000.0d);
                } else if (type == 5) {
                    si.imo = packet.getString("imo");
                    si.shipName = packet.getString("shipname").trim();
                    si.callsign = packet.getString("callsign").trim();
                    String destinationString = packet.getString("destination");
                    destinationString = destinationString.trim();
                    destinationString = destinationString.replaceAll("<", "&lt;");
                    destinationString = destinationString.replaceAll(">", "&gt;");
                    si.destination = destinationString;
                    si.toBow = packet.optInt("to_bow");
                    si.toStern = packet.optInt("to_stern");
                    si.toPort = packet.optInt("to_port");
                    si.toStarboard = packet.optInt("to_starboard");
                    si.length = si.toBow + si.toStern;
                    si.width = si.toPort + si.toStarboard;
                    si.draught = packet.optInt("draught", 0);
                    try {
                        si.shipType = packet.getInt("shiptype");
                    } catch (JSONException jse) {
                        Log2.info("AFTrack", "VDM errer " + si.msgType + " " + si.mmsi + " " + line);
                    }
                } else if (type == 8) {
                    int dac = packet.getInt("dac");
                    int fid = packet.getInt("fid");
                    si.dataType = fid;
                    // Only the two meteorological layouts are accepted; their positions are in
                    // 1/1000 minute (60000 per degree).
                    if (dac != 1 || (fid != 11 && fid != 31)) {
                        return false;
                    }
                    int lat8 = packet.getInt("lat");
                    si.latitude = StringUtils.scaleValue(lat8, lat8, lat8, 60000.0d);
                    lat8 = packet.getInt("lon");
                    si.longitude = StringUtils.scaleValue(lat8, lat8, lat8, 60000.0d);
                    int windspeed = packet.getInt("wspeed");
                    int winddir = packet.getInt("wdir");
                    int airpressure = packet.getInt("pressure");
                    int airtemp = packet.getInt("airtemp");
                    si.trueHeading = windspeed == 127 ? 0.0 : windspeed;
                    si.rateOfTurn = winddir == 511 ? 0.0 : winddir;
                    si.weatherInfo = si.weatherInfo + "Wind speed  " + si.trueHeading + " kn";
                    si.weatherInfo = si.weatherInfo + "<br/>Wind dir " + si.rateOfTurn;
                    // Temperature is "none" for the placeholder values; pressure is shown as the
                    // raw integer, without the +800 used in parseVdm.
                    Object temperature = (airtemp == 2047 || airtemp == -1024)
                            ? "none" : (Object) StringUtils.scaleValue(airtemp, airtemp, airtemp, 10.0d);
                    si.weatherInfo = si.weatherInfo + "<br/>Temp " + temperature;
                    si.weatherInfo = si.weatherInfo + "<br/>Pressure " + (airpressure != 511 ? Integer.valueOf(airpressure) : "none");
                } else if (type == 9) {
                    // The aircraft report carries speed in whole knots, so it is not scaled.
                    int speed = packet.getInt("speed");
                    si.speed = speed;
                    packet.getBoolean("accuracy");
                    int lat2 = packet.getInt("lat");
                    si.latitude = StringUtils.scaleValue(lat2, lat2, lat2, 600000.0d);
                    lat2 = packet.getInt("lon");
                    si.longitude = StringUtils.scaleValue(lat2, lat2, lat2, 600000.0d);
                    lat2 = packet.getInt("course");
                    si.course = StringUtils.scaleValue(lat2, lat2, lat2, 10.0d);
                    si.altitude = packet.getDouble("alt");
                } else if (type == 14) {
                    si.text = packet.getString("name").trim();
                } else if (type == 18) {
                    int speed = packet.getInt("speed");
                    si.speed = StringUtils.scaleValue(speed, speed, speed, 10.0d);
                    packet.getBoolean("accuracy");
                    int lat2 = packet.getInt("lat");
                    si.latitude = StringUtils.scaleValue(lat2, lat2, lat2, 600000.0d);
                    lat2 = packet.getInt("lon");
                    si.longitude = StringUtils.scaleValue(lat2, lat2, lat2, 600000.0d);
                    lat2 = packet.getInt("course");
                    si.course = StringUtils.scaleValue(lat2, lat2, lat2, 10.0d);
                    si.heading = packet.getDouble("heading");
                    si.toBow = packet.optInt("to_bow");
                    si.toStern = packet.optInt("to_stern");
                    si.toPort = packet.optInt("to_port");
                    si.toStarboard = packet.optInt("to_starboard");
                    si.length = si.toBow + si.toStern;
                    si.width = si.toPort + si.toStarboard;
                } else if (type == 19) {
                    si.shipName = packet.getString("shipname").trim();
                    si.shipType = packet.getInt("shiptype");
                    int speed = packet.getInt("speed");
                    si.speed = StringUtils.scaleValue(speed, speed, speed, 10.0d);
                    packet.getBoolean("accuracy");
                    int lat2 = packet.getInt("lat");
                    si.latitude = StringUtils.scaleValue(lat2, lat2, lat2, 600000.0d);
                    lat2 = packet.getInt("lon");
                    si.longitude = StringUtils.scaleValue(lat2, lat2, lat2, 600000.0d);
                    lat2 = packet.getInt("course");
                    si.course = StringUtils.scaleValue(lat2, lat2, lat2, 10.0d);
                    si.heading = packet.getDouble("heading");
                    si.toBow = packet.optInt("to_bow", 0);
                    si.toStern = packet.optInt("to_stern", 0);
                    si.toPort = packet.optInt("to_port", 0);
                    si.toStarboard = packet.optInt("to_starboard", 0);
                    si.length = si.toBow + si.toStern;
                    si.width = si.toPort + si.toStarboard;
                } else if (type == 21) {
                    si.shipName = packet.getString("name").trim();
                    si.shipType = packet.getInt("aid_type");
                    packet.getBoolean("accuracy");
                    int lat2 = packet.getInt("lat");
                    si.latitude = StringUtils.scaleValue(lat2, lat2, lat2, 600000.0d);
                    lat2 = packet.getInt("lon");
                    si.longitude = StringUtils.scaleValue(lat2, lat2, lat2, 600000.0d);
                    si.toBow = packet.getInt("to_bow");
                    si.toStern = packet.getInt("to_stern");
                    si.toPort = packet.getInt("to_port");
                    si.toStarboard = packet.getInt("to_starboard");
                    si.length = si.toBow + si.toStern;
                    si.width = si.toPort + si.toStarboard;
                } else if (type == 24) {
                    String shipname = packet.getString("shipname");
                    si.shipName = shipname.trim();
                    si.shipType = packet.getInt("shiptype");
                    String callsign = packet.getString("callsign");
                    si.callsign = callsign.trim();
                    si.toBow = packet.optInt("to_bow", 0);
                    si.toStern = packet.optInt("to_stern", 0);
                    si.toPort = packet.optInt("to_port", 0);
                    si.toStarboard = packet.optInt("to_starboard", 0);
                    si.length = si.toBow + si.toStern;
                    si.width = si.toPort + si.toStarboard;
                } else {
                    return false;
                }
                // Each AIS type that is handled gets here and the method returns true.
                AisShipStore.handleAisMessage(si);
                return true;
            } catch (JSONException ex) {
                Log2.info("AFTrack", StringUtils.builderOf("Json ", line, " ").append(ex.getLocalizedMessage()).toString());
            }
        }
        return success;
    }

    /**
     * Decodes one NMEA line into the tracker or the ship store. The line is logged if NMEA logging
     * is on; a null tracker gives false. It returns true only when a branch applies its data and
     * reaches the end, or when TTM/TLL/VDM hand on a target. Many recognised types only parse or
     * mark lastType and return false. force lets RMC apply its data without a fix and lets
     * position sentences through in mixed mode.
     */
    public static boolean parseNmea(String line, GpsTracker tracker, boolean force) throws OutOfBitsException {
        String sentence = line;
        if (GPSService.nmeaLog) {
            AFTrack.writeNmeaLog(line);
        }
        boolean apparent = false;
        if (tracker == null) {
            return false;
        }
        // Noise before a '$' is cut off; lines starting with '!' are not trimmed this way.
        int start = line.indexOf("$");
        if (start != -1 && start != 0) {
            sentence = line.substring(start);
        }
        // Besides '$' and '!' sentences, a +CTSDSR header and the line after it are let through.
        if (!sentence.startsWith("$") && !sentence.startsWith("!") && !sentence.startsWith("+CTSDSR") && !fragmentPending) {
            return false;
        }
        // a short data message arrives as a header line followed by its text line
        if (sentence.startsWith("+CTSDSR")) {
            pendingFragment = sentence;
            fragmentPending = true;
            return true;
        }
        // The line after a header is joined to it with a comma and decoded as an SMS location; the
        // line is then also decoded as NMEA below.
        if (fragmentPending) {
            String[] result = new String[1];
            SmsReceiver.parseSmsLocation(pendingFragment = pendingFragment + "," + sentence, tracker, result);
            fragmentPending = false;
            pendingFragment = "";
        }
        // Vendor command sentences go to vendorHandler and its result is returned; with no handler
        // set they continue through normal decoding.
        if (sentence.startsWith("$PMTK") || sentence.startsWith("$PSRF")) {
            NmeaServiceConnection handler = vendorHandler;
            if (handler != null) {
                return handler.sendNmeaCommand(sentence);
            }
        }
        // The address field must have at least five characters, as in "$GPGGA", or the line is
        // rejected.
        if ((fields = sentence.split(","))[0].length() < 5) {
            return false;
        }
        // cut the checksum off the field that carries it
        if (fields[fields.length - 1].indexOf('*') == -1) {
            int index;
            for (index = fields.length - 1; index > 0; index--) {
                if (fields[index].indexOf('*') != -1) {
                    fields[index] = fields[index].substring(0, fields[index].indexOf('*'));
                    break;
                }
            }
            if (index == 0) {
                return false;
            }
        } else {
            fields[fields.length - 1] = fields[fields.length - 1].substring(0, fields[fields.length - 1].indexOf('*'));
        }
        String talker;
        String type;
        try {
            // The type is the last three characters of the address. The talker is the first three
            // for a six-character address ("$GPRMC" gives "$GP", "$PGLOR" gives "$PG") and the
            // first two otherwise. A short address throws and gives false.
            type = fields[0].substring(fields[0].length() - 3, fields[0].length());
            talker = fields[0].substring(0, fields[0].length() == 6 ? 3 : 2);
        } catch (Exception ex) {
            return false;
        }
        // A GLONASS or combined talker switches GSV handling to multi-constellation counting for
        // the rest of the session.
        if (talker.equals("$GL") || talker.equals("$GN")) {
            multiConstellation = true;
        }
        // In mixed mode, position and satellite sentences are left to another source unless force
        // is set.
        if (GPSService.mixedMode && !force && "RMC GGA GSA GSV GLL GNS".contains(type)) {
            return false;
        }
        if (talker.equals("$PG") && type.equals("LOR")) {
            return false;
        }
        // VTG: true track in field 1, speed in knots in field 5, and km/h from field 7 converted
        // when knots reads 0. Missing fields raise an index exception, which gives false.
        if (type.equals("VTG")) {
            try {
                double track = parseDouble(fields[1]);
                double knots = parseDouble(fields[5]);
                double speed = knots == 0.0 ? GeoFormat.kmhToKnots(parseDouble(fields[7])) : knots;
                tracker.setBearing(track);
                tracker.setSpeed(speed);
                return true;
            } catch (Exception ex) {
                lastType = type;
                return false;
            }
        }
        // GNS: a mode field longer than one character must start with 'A'; single-character modes
        // pass. Then time, position, satellites, HDOP, geoid offset (field 10) and altitude (field
        // 9).
        if (type.equals("GNS")) {
            if (fields.length < 12) {
                return false;
            }
            String mode = fields[6];
            if (mode.length() > 1 && mode.charAt(0) != 'A') {
                return false;
            }
            tracker.setTimestamp(parseTime(tracker.getTime(), fields[1]));
            tracker.setLatitude(parseCoordinate(fields[2], fields[3]));
            tracker.setLongitude(parseCoordinate(fields[4], fields[5]));
            tracker.setSatelliteCount(parseInt(fields[7]));
            // Accuracy is estimated as HDOP times 6 metres and kept for the next RMC.
            accuracy = parseDouble(fields[8]) * 6.0;
            tracker.setHdop(parseDouble(fields[8]));
            tracker.setOffset(parseDouble(fields[10]));
            tracker.updateAltitude(parseDouble(fields[9]), false);
        } else if (type.equals("RMC")) {
            if (fields.length < 12) {
                return false;
            }
            // The date is applied before the time of day, each replacing its own part of the
            // tracker time.
            if (!fields[9].equals("")) {
                tracker.setTimestamp(parseDate(tracker.getTime(), fields[9]));
            }
            if (!fields[1].equals("")) {
                tracker.setTimestamp(parseTime(tracker.getTime(), fields[1]));
            }
            if (fields[3].equals("")) {
                return false;
            }
            // Field 2 is the A/V status; with a fix, or with force, the RMC speed, course,
            // position and magnetic variation are applied.
            tracker.setFixState(parseFixStatus(tracker, fields[2], fields[0]));
            if (tracker.getFixState() > 0 || force) {
                tracker.setAccuracyMeters(accuracy);
                tracker.setSpeed(parseDouble(fields[7]));
                tracker.setBearing(parseDouble(fields[8]));
                tracker.setLatitude(parseCoordinate(fields[3], fields[4]));
                tracker.setLongitude(parseCoordinate(fields[5], fields[6]));
                double variation = parseDouble(fields[10]);
                // West variation is negative, so "3.1,W" gives -3.1; a zero variation is not
                // applied.
                if (fields[11].equals("W")) {
                    variation = -variation;
                }
                if (variation != 0.0) {
                    tracker.setMagneticVariation(variation);
                }
            }
        } else if (type.equals("GGA")) {
            if (fields.length < 12) {
                return false;
            }
            tracker.setTimestamp(parseTime(tracker.getTime(), fields[1]));
            if (fields[2].equals("")) {
                return false;
            }
            // Field 6 is the numeric fix quality, and under the GGA rule any value of 1 or more
            // counts as a fix.
            tracker.setFixState(parseFixStatus(tracker, fields[6], fields[0]));
            tracker.setLatitude(parseCoordinate(fields[2], fields[3]));
            tracker.setLongitude(parseCoordinate(fields[4], fields[5]));
            tracker.setSatelliteCount(parseInt(fields[7]));
            accuracy = parseDouble(fields[8]) * 6.0;
            tracker.setHdop(parseDouble(fields[8]));
            tracker.setOffset(parseDouble(fields[11]));
            tracker.updateAltitude(parseDouble(fields[9]), false);
        } else if (type.equals("GSA")) {
            if (fields.length < 18) {
                return false;
            }
            // GSA from this talker is skipped.
            if (talker.equals("$QZ")) {
                return false;
            }
            // The satellite set restarts on a GPS talker or when the previous sentence was not
            // GSA, so a run of GSA sentences from other talkers adds up into one set.
            if (talker.equals("$GP") || !lastType.equals("GSA")) {
                satelliteCount = 0;
                tracker.seenSatellites.clear();
            }
            // Fields 3 to 14 are the twelve PRN slots; empty slots parse as 0 and are skipped.
            for (int index = 3; index < 15; index++) {
                int prn = parseInt(fields[index]);
                if (prn > 0) {
                    satelliteCount++;
                    tracker.seenSatellites.add(prn);
                }
            }
            // The set size, not the running counter, is reported, so a PRN repeated across
            // sentences counts once.
            tracker.setSatelliteCount(tracker.seenSatellites.size());
            parseDouble(fields[15]);
            accuracy = parseDouble(fields[16]) * 6.0;
            tracker.setHdop(parseDouble(fields[16]));
            parseDouble(fields[17]);
            lastType = type;
            return false;
        } else if (type.equals("GSV")) {
            if (fields.length < 4) {
                return false;
            }
            int total = parseInt(fields[1]);
            int number = parseInt(fields[2]);
            int inView = parseInt(fields[3]);
            // On message 1 of a GPS group the in-view count is set and the satellite map cleared;
            // message 1 of a GLONASS group only resets gsvCount.
            if (talker.equals("$GP")) {
                if (number == 1) {
                    tracker.setSatellitesInView(inView);
                    tracker.satelliteMap.clear();
                    gsvCount = 0;
                }
            } else if (talker.equals("$GL") && number == 1) {
                gsvCount = 0;
            }
            // Satellites per message follow the field count: 17 or more gives 4, 13-16 gives 3,
            // 9-12 gives 2, fewer gives 1.
            int perMessage = fields.length < 17 ? 3 : 4;
            if (fields.length < 13) {
                perMessage = 2;
            }
            if (fields.length < 9) {
                perMessage = 1;
            }
            // Each satellite takes four fields from index 4 on, and the loop stops at the in-view
            // total: in message 3 with 9 in view, (3-1)*4 = 8 allows only one more.
            for (int index = 0; index < perMessage && (number - 1) * 4 + index < inView && index * 4 + 7 < fields.length; index++) {
                TileRange sat = new TileRange();
                int base = index * 4 + 4;
                sat.minX = parseInt(fields[base]);
                sat.minY = parseInt(fields[base + 1]);
                sat.maxX = parseInt(fields[base + 2]);
                sat.maxY = parseInt(fields[base + 3]);
                // A satellite is marked used when its PRN is in the set from the last GSA.
                sat.valid = tracker.seenSatellites.contains(sat.minX);
                tracker.satelliteMap.put(sat.minX, sat);
                gsvCount++;
            }
            // On the last GLONASS message, in multi-constellation mode, its in-view count is added
            // to the total only when every announced satellite was read.
            if (number == total && multiConstellation && talker.equals("$GL")) {
                if (inView == gsvCount) {
                    tracker.setSatellitesInView(tracker.getSatellitesInView() + inView);
                }
            } else if (number == total && multiConstellation && talker.equals("$GP") || number != total || multiConstellation) {
                lastType = type;
                return false;
            }
        } else if (type.equals("GLL")) {
            if (fields.length < 5) {
                return false;
            }
            if (fields[1].equals("")) {
                return false;
            }
            // Time (field 5) and status (field 6) are optional and read only when the sentence has
            // enough fields.
            if (fields.length > 6) {
                tracker.setTimestamp(parseTime(tracker.getTime(), fields[5]));
            }
            if (fields.length > 7) {
                tracker.setFixState(parseFixStatus(tracker, fields[6], fields[0]));
            }
            tracker.setLatitude(parseCoordinate(fields[1], fields[2]));
            tracker.setLongitude(parseCoordinate(fields[3], fields[4]));
        } else if (type.equals("DBK")) {
            if (fields.length < 4) {
                return false;
            }
            // Field 3 holds the depth in metres in DBK, DBS and DBT.
            tracker.setDepth(parseDouble(fields[3]));
        } else if (type.equals("DBS")) {
            if (fields.length < 4) {
                return false;
            }
            tracker.setDepth(parseDouble(fields[3]));
        } else if (type.equals("DBT")) {
            if (fields.length < 4) {
                return false;
            }
            tracker.setDepth(parseDouble(fields[3]));
        } else if (type.equals("DPT")) {
            if (fields.length < 3) {
                return false;
            }
            // Depth is the transducer depth plus the offset: 5.0 and -0.3 give 4.7.
            double offset = parseDouble(fields[2]);
            tracker.setDepth(parseDouble(fields[1]) + offset);
        } else if (type.equals("MWS")) {
            if (fields.length < 2) {
                return false;
            }
            parseInt(fields[1]);
            SimpleDateFormat format = GeoFormat.dateFormat;
        } else if (type.equals("MWV")) {
            if (fields.length < 6) {
                return false;
            }
            // The angle goes through correctHeading; speed units K (km/h) and M (m/s) are
            // converted to knots, and N is used as is.
            double direction = tracker.correctHeading(parseDouble(fields[1]));
            double speed = parseDouble(fields[3]);
            if (fields[4].equals("K")) {
                speed = GeoFormat.kmhToKnots(speed);
            }
            if (fields[4].equals("M")) {
                speed = GeoFormat.msToKnots(speed);
            }
            // Only valid ('A') data is applied: reference T adds the own heading to give true
            // wind, and R is stored as apparent. Any other status sets no wind but still returns
            // true.
            if (fields[5].equals("A") && fields[2].equals("T")) {
                GpsTracker.hasTrueWind = true;
                direction += tracker.getHeading();
                tracker.setWind(speed, direction, apparent);
            } else if (fields[5].equals("A") && fields[2].equals("R")) {
                GpsTracker.hasApparentWind = true;
                apparent = true;
                tracker.setWind(speed, direction, apparent);
            }
            tracker.hasBearing = true;
        } else if (type.equals("MWD")) {
            if (fields.length < 4) {
                return false;
            }
            double speed = -1.0;
            double magnetic = -1.0;
            double direction;
            try {
                // True direction is field 1 and magnetic field 3; speed is knots from field 5, or
                // m/s from field 7 when knots reads 0. Missing fields leave the speed at -1.
                direction = parseDouble(fields[1]);
                try {
                    magnetic = parseDouble(fields[3]);
                    speed = parseDouble(fields[5]);
                    if (speed == 0.0) {
                        speed = parseDouble(fields[7]);
                        speed = GeoFormat.msToKnots(speed);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                direction = 0.0;
                ex.printStackTrace();
            }
            // A sentence with neither direction field is rejected.
            if (fields[1].length() == 0 && fields[3].length() == 0) {
                return false;
            }
            // When the true direction is 0 or missing, the corrected magnetic direction is used.
            if (direction == 0.0) {
                direction = tracker.correctHeading(magnetic);
            }
            // Reference T marks true wind; any other value is treated as apparent.
            if (fields[2].equals("T")) {
                GpsTracker.hasTrueWind = true;
            } else {
                GpsTracker.hasApparentWind = true;
                apparent = true;
            }
            tracker.setWind(speed, direction, apparent);
            tracker.hasBearing = true;
        } else if (type.equals("VWR")) {
            double speed = -1.0;
            double angle;
            try {
                // There is no length check here; missing fields are caught, which leaves angle 0
                // or speed -1.
                angle = parseDouble(fields[1]);
                try {
                    speed = parseDouble(fields[3]);
                    apparent = fields[2].equals("L");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                angle = 0.0;
                ex.printStackTrace();
            }
            // wind from the left side is given as a negative angle
            double direction = tracker.correctHeading(GeoFormat.wrapDegrees(apparent ? angle * -1.0 : angle));
            GpsTracker.hasApparentWind = true;
            tracker.hasBearing = true;
            tracker.setWind(speed, direction, true);
        } else if (type.equals("VWT")) {
            if (fields.length < 4) {
                return false;
            }
            double angle = parseDouble(fields[1]);
            // A left-side angle is turned into 360 - angle before wrapping; the own heading is
            // then added to give the true wind direction.
            double direction = tracker.correctHeading(GeoFormat.wrapDegrees(fields[2].equals("L") ? 360.0 - angle : angle));
            double speed = parseDouble(fields[3]);
            GpsTracker.hasTrueWind = true;
            direction += tracker.getHeading();
            tracker.setWind(speed, direction, apparent);
            tracker.hasBearing = true;
        } else if (type.equals("STW")) {
            if (fields.length < 6) {
                return false;
            }
            parseDouble(fields[1]);
            // The direction from field 3 and the speed from field 5 are stored as true wind.
            double direction = tracker.correctHeading(parseDouble(fields[3]));
            double speed = parseDouble(fields[5]);
            GpsTracker.hasTrueWind = true;
            tracker.setWind(speed, direction, apparent);
            tracker.hasBearing = true;
        } else if (type.equals("TXT")) {
            lastType = type;
            return false;
        } else if (sentence.startsWith("$FRPOS")) {
            if (fields.length < 10) {
                return false;
            }
            // Altitude, speed and bearing come from fields 5-7, then the time (field 9) and date
            // (field 8), then the position.
            tracker.updateAltitude(parseDouble(fields[5]), false);
            tracker.setSpeed(parseDouble(fields[6]));
            tracker.setBearing(parseDouble(fields[7]));
            tracker.setTimestamp(parseTime(tracker.getTime(), fields[9]));
            tracker.setTimestamp(parseDate(tracker.getTime(), fields[8]));
            tracker.setLatitude(parseCoordinate(fields[1], fields[2]));
            tracker.setLongitude(parseCoordinate(fields[3], fields[4]));
        } else if (type.equals("VDM") || type.equals("VDO")) {
            // The fields already have the checksum cut off, so field 6 holds only the fill bits.
            boolean result = parseVdm(fields);
            lastType = type;
            return result;
        } else if (type.equals("WPL")) {
            if (fields.length < 6) {
                return false;
            }
            double lat = parseCoordinate(fields[1], fields[2]);
            double lon = parseCoordinate(fields[3], fields[4]);
            String name = fields[5];
            // Waypoints without a name are not saved; a saved one gets the current time.
            if (name != null && name.length() > 0) {
                Context context = AFTrack.getContext();
                long time = System.currentTimeMillis();
                WaypointManager.saveWaypoint(context, name, lat, lon, time);
            }
        } else if (type.equals("HDG")) {
            if (fields.length < 6) {
                return false;
            }
            double heading = parseDouble(fields[1]);
            parseDouble(fields[2]);
            fields[3].equals("W");
            // West variation is negative; the variation is stored before correctHeading is applied
            // to the heading.
            double variation = parseDouble(fields[4]);
            if (fields[5].equals("W")) {
                variation *= -1.0;
            }
            if (variation != 0.0) {
                tracker.setMagneticVariation(variation);
            }
            tracker.setHeading(tracker.correctHeading(heading));
        } else if (type.equals("HDT")) {
            if (fields.length < 2) {
                return false;
            }
            // The true heading is stored unchanged, while HDM and SHR go through correctHeading.
            tracker.setHeading(parseDouble(fields[1]));
            lastType = type;
            return false;
        } else if (type.equals("HDM")) {
            if (fields.length < 2) {
                return false;
            }
            tracker.setHeading(tracker.correctHeading(parseDouble(fields[1])));
            lastType = type;
            return false;
        } else if (type.equals("ZDA")) {
            if (fields.length < 2) {
                return false;
            }
            // ZDA sets the time first, then the day, month and year from fields 2-4 in UTC. If
            // those fields are missing, the time is kept and false is returned.
            tracker.setTimestamp(parseTime(tracker.getTime(), fields[1]));
            try {
                Calendar cal = Calendar.getInstance();
                int day = parseInt(fields[2]);
                int month = parseInt(fields[3]);
                int year = parseInt(fields[4]);
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(tracker.getTime());
                // The month is reduced by one for Calendar, so 3 becomes MARCH.
                cal.set(Calendar.DAY_OF_MONTH, day);
                cal.set(Calendar.MONTH, month - 1);
                cal.set(Calendar.YEAR, year);
                tracker.setTimestamp(cal.getTimeInMillis());
            } catch (Exception ex) {
                lastType = type;
                return false;
            }
        } else if (type.equals("MTW")) {
            if (fields.length < 3) {
                return false;
            }
            parseDouble(fields[1]);
            if (fields[2].equals("F")) {
                SimpleDateFormat format = GeoFormat.dateFormat;
            }
            lastType = type;
            return false;
        } else if (type.equals("VLW")) {
            if (fields.length < 4) {
                return false;
            }
            parseDouble(fields[1]);
            parseDouble(fields[3]);
            lastType = type;
            return false;
        } else if (type.equals("RMB")) {
            if (fields.length < 10) {
                return false;
            }
            parseDouble(fields[2]);
            fields[3].equals("L");
            String waypoint = fields[4];
            String destination = fields[5];
            // The destination waypoint (field 5) is saved at the position from fields 6-9.
            double lat = parseCoordinate(fields[6], fields[7]);
            double lon = parseCoordinate(fields[8], fields[9]);
            if (destination != null && destination.length() > 0) {
                WaypointManager.saveWaypoint(AFTrack.getContext(), destination, lat, lon, System.currentTimeMillis());
            }
        } else if (type.equals("BWC")) {
            if (fields.length < 13) {
                return false;
            }
            // The waypoint time is the time of day from field 1 applied to today's date.
            long time = parseTime(System.currentTimeMillis(), fields[1]);
            double lat = parseCoordinate(fields[2], fields[3]);
            double lon = parseCoordinate(fields[4], fields[5]);
            String name = fields[12];
            if (name != null && name.length() > 0) {
                Context context = AFTrack.getContext();
                WaypointManager.saveWaypoint(context, name, lat, lon, time);
            }
        } else if (type.equals("RTM")) {
            if (fields.length < 10) {
                return false;
            }
            String timeText = fields[1];
            try {
                dateFormat.parse(timeText).getTime();
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
            parseInt(fields[2]);
            parseCoordinate(fields[3], fields[4]);
            parseCoordinate(fields[5], fields[6]);
            parseDouble(fields[7]);
            parseDouble(fields[8]);
            parseDouble(fields[9]);
            lastType = type;
            return false;
        } else if (type.equals("RPM")) {
            if (fields.length < 5) {
                return false;
            }
            // The value in field 3 is stored as RPM.
            double rpm = parseDouble(fields[3]);
            parseDouble(fields[4]);
            tracker.setRpm(rpm);
            lastType = type;
            return false;
        } else if (type.equals("VHW")) {
            if (fields.length < 8) {
                return false;
            }
            double heading = parseDouble(fields[1]);
            // True heading (field 1), or corrected magnetic heading (field 3) when it reads 0;
            // speed in knots (field 5), or km/h from field 7 when field 5 is empty.
            tracker.setWaterSpeed(heading == 0.0 ? tracker.correctHeading(parseDouble(fields[3])) : heading,
                    fields[5].length() > 0 ? parseDouble(fields[5]) : GeoFormat.kmhToKnots(parseDouble(fields[7])));
        } else if (type.equals("VDR")) {
            if (fields.length < 6) {
                return false;
            }
            double set = parseDouble(fields[1]);
            // Set direction is true (field 1), or magnetic (field 3) when it reads 0; drift comes
            // from field 5.
            double direction = set == 0.0 ? parseDouble(fields[3]) : set;
            double drift = parseDouble(fields[5]);
            tracker.active = true;
            tracker.setClimb(direction, drift);
        } else if (type.equals("XDR")) {
            if (fields.length < 5) {
                return false;
            }
            String transducer = fields[1];
            parseDouble(fields[2]);
            String unit = fields[3];
            String name = fields[4];
            if (!name.equals("PITCH") && !name.equals("ROLL") && !name.equals("HEEL")) {
                name.equals("TRIM");
            }
        } else if (sentence.startsWith("$PFEC")) {
            lastType = type;
            return false;
        } else if (type.equals("SHR")) {
            if (fields.length < 6) {
                return false;
            }
            // Field 2 is the heading; it goes through correctHeading before being stored.
            double heading = parseDouble(fields[2]);
            parseDouble(fields[4]);
            parseDouble(fields[5]);
            tracker.setHeading(tracker.correctHeading(heading));
            lastType = type;
            return false;
        } else if (type.equals("ROT")) {
            if (fields.length < 2) {
                return false;
            }
            parseDouble(fields[1]);
            lastType = type;
            return false;
        } else if (sentence.startsWith("$PNKEP")) {
            if (fields.length < 2) {
                return false;
            }
            // Only subtype 01 updates the tracker, setting the speed from field 2.
            if (fields[1].equals("01") && fields.length > 2) {
                tracker.setSpeed(parseDouble(fields[2]));
            }
            if (fields[1].equals("02") && fields.length > 2) {
                parseDouble(fields[2]);
            }
            if (fields[1].equals("03") && fields.length > 4) {
                parseDouble(fields[2]);
                parseDouble(fields[3]);
                parseDouble(fields[4]);
            }
            if (fields[1].equals("04") && fields.length > 5) {
                parseDouble(fields[2]);
                parseDouble(fields[3]);
                parseDouble(fields[4]);
                parseDouble(fields[5]);
            }
            if (fields[1].equals("05") && fields.length > 3) {
                parseDouble(fields[2]);
                parseDouble(fields[3]);
            }
            lastType = type;
            return false;
        } else if (type.equals("LWY") || type.equals("MOB")) {
            lastType = type;
            return false;
        } else if (type.equals("DSE")) {
            if (fields.length < 7 || fields[6].length() < 4) {
                return false;
            }
            parseInt(fields[1]);
            long mmsi = (long) parseDouble(fields[4]);
            parseInt(fields[6].substring(0, 4));
            parseInt(fields[6].substring(4));
            new Location("AIS");
            new Point();
            new Path();
            new ArrayList<>();
            String mmsiText = String.format("%010d", mmsi);
            mmsiText.substring(0, 9);
            System.currentTimeMillis();
            lastType = type;
            return false;
        } else if (type.equals("DSC")) {
            if (fields.length < 12 || fields[6].length() < 8) {
                return false;
            }
            parseInt(fields[1]);
            parseInt(fields[3]);
            parseInt(fields[4]);
            fields[11].equals("E");
            long mmsi = (long) parseDouble(fields[2]);
            parseInt(fields[6].substring(0, 1));
            parseInt(fields[6].substring(1, 3));
            parseInt(fields[6].substring(3, 5));
            parseInt(fields[6].substring(6, 8));
            parseInt(fields[6].substring(8));
            new Location("AIS");
            new Point();
            new Path();
            new ArrayList<>();
            String mmsiText = String.format("%010d", mmsi);
            mmsiText.substring(0, 9);
            System.currentTimeMillis();
            lastType = type;
            return false;
        } else if (type.equals("TTM")) {
            if (fields.length < 13) {
                return false;
            }
            int number = parseInt(fields[1]);
            double distance = parseDouble(fields[2]);
            double bearing = parseDouble(fields[3]);
            // A relative bearing ('R') is added to the own bearing and wrapped: own 350 plus 20
            // gives (350+20+360)%360 = 10.
            double trueBearing = fields[4].equals("R") ? (tracker.getBearing2() + bearing + 360.0) % 360.0 : bearing;
            double speed = parseDouble(fields[5]);
            double course = parseDouble(fields[6]);
            if (fields[7].equals("R")) {
                course = (tracker.getBearing2() + course + 360.0) % 360.0;
            }
            parseDouble(fields[8]);
            String name = fields[11];
            if (name.length() == 0) {
                name = String.format("TTM %02d", number);
            }
            fields[12].equals("L");
            if (fields.length > 14) {
                parseTime(System.currentTimeMillis(), fields[14]);
            } else {
                System.currentTimeMillis();
            }
            long now = System.currentTimeMillis();
            // radar targets are shown as AIS targets with a made-up MMSI
            ShipInfo si = new ShipInfo();
            si.msgType = 1;
            si.shipType = 99;
            si.navStatus = 15;
            // Radar targets get an MMSI of 199200000 plus the target number, so target 5 becomes
            // "199200005"; TLL uses the same rule, so both update one entry.
            si.mmsi = String.format("%09d", Long.valueOf(number + 199200000));
            si.timestamp = now;
            si.shipName = name;
            // Distance and speed in km/h ('K') or statute miles ('S') are converted to knots and
            // nautical miles; 'N' is used as is.
            if (fields[10].equals("K")) {
                distance = GeoFormat.kmhToKnots(distance);
                speed = GeoFormat.kmhToKnots(speed);
            } else if (fields[10].equals("S")) {
                distance = GeoFormat.mphToKnots(distance);
                speed = GeoFormat.mphToKnots(speed);
            }
            si.course = course;
            si.speed = speed;
            PointF point = new PointF(0.0F, 0.0F);
            // The target position is projected from the own position along the true bearing, with
            // distance in nautical miles turned into metres (x 1852).
            point.set(FileUtils.projectPoint(tracker.getLatitude(), tracker.getLongitude(), trueBearing, distance * 1852.0, point));
            si.latitude = point.y;
            si.longitude = point.x;
            AisShipStore.handleAisMessage(si);
            lastType = type;
            return true;
        } else if (type.equals("TLL")) {
            if (fields.length < 9) {
                return false;
            }
            int number = parseInt(fields[1]);
            double lat = parseCoordinate(fields[2], fields[3]);
            double lon = parseCoordinate(fields[4], fields[5]);
            String label = fields[6];
            String name = label.length() == 0 ? String.format("TTM %02d", number) : label;
            parseTime(System.currentTimeMillis(), fields[7]);
            long now = System.currentTimeMillis();
            fields[8].equals("L");
            ShipInfo si = new ShipInfo();
            si.msgType = 1;
            si.shipType = 99;
            si.navStatus = 15;
            // Same MMSI rule as TTM, so a TLL position and a TTM track for one target number
            // update one entry.
            si.mmsi = String.format("%09d", Long.valueOf(number + 199200000));
            si.timestamp = now;
            si.shipName = name;
            si.latitude = lat;
            si.longitude = lon;
            AisShipStore.handleAisMessage(si);
            lastType = type;
            return true;
        } else {
            // Unknown types are recorded in lastType and give false.
            lastType = type;
            return false;
        }
        // Branches that do not return early end here, recording the type and returning true.
        lastType = type;
        return true;
    }

    /**
     * Handles Signal K JSON lines. Hello and self messages record the own-vessel id and return
     * false. Delta messages (updates/context) update either the own vessel or a ShipInfo for
     * another context and return true. Other objects, apart from vessel listings, are read only
     * for a self id. JSON errors are logged and give false.
     */
    public static boolean parseSignalK(String line, GpsTracker tracker) {
        boolean isServer = line.startsWith("{\"name\":\"signalk-server\"");
        if (isServer || line.startsWith("{\"self\":")) {
            try {
                // Overwrites selfId, with null when the object has no "self" key.
                SignalKParser.selfId = (SignalKParser.lastMessage = new JSONObject(line)).optString("self", null);
                return false;
            } catch (JSONException ex) {
                Log2.info("SignalK", line + " " + ex.getLocalizedMessage());
            }
        } else if (line.startsWith("{\"updates\":") || line.startsWith("{\"context\":")) {
            try {
                String context = (SignalKParser.lastMessage = new JSONObject(line)).optString("context");
                // With no id known yet, the first context containing "uuid" provides one: the text
                // after its last ':'.
                if (SignalKParser.selfId == null && context.contains("uuid")) {
                    SignalKParser.selfId = context.substring(context.lastIndexOf(":") + 1);
                }
                String self = SignalKParser.selfId;
                // In mixed mode the own context is not applied to the tracker and goes down the
                // other-vessel branch instead.
                if (self != null && context.contains(self) && !GPSService.mixedMode) {
                    lastType = "";
                    SignalKParser.updateOwnVessel(tracker, SignalKParser.lastMessage);
                } else {
                    if (context.indexOf('.') == -1) {
                        return false;
                    }
                    // The id is the text after the last ':' or, without one, after the last '.';
                    // the kind is the text before the first '.'.
                    // "vessels.urn:mrn:imo:mmsi:123456789" gives id "123456789" and kind
                    // "vessels".
                    int colon = context.lastIndexOf(':') + 1;
                    String id = context.substring(colon == 0 ? context.lastIndexOf('.') + 1 : colon);
                    String kind = context.substring(0, context.indexOf('.'));
                    if (id.equals(GPSService.ownMmsi)) {
                        return false;
                    }
                    ShipInfo si = new ShipInfo();
                    si.msgType = 1;
                    si.mmsi = id;
                    si.timestamp = System.currentTimeMillis();
                    // Aids to navigation map to AIS type 21, aircraft to 9, and ids starting with
                    // "00" to 4; everything else stays type 1.
                    if (kind.equals("aton") || kind.equals("atons")) {
                        si.msgType = 21;
                    } else if (kind.equals("aircraft")) {
                        si.msgType = 9;
                    } else if (id.startsWith("00")) {
                        si.msgType = 4;
                    }
                    SignalKParser.updateVessel(si, context, SignalKParser.lastMessage.getJSONArray("updates"));
                }
                return true;
            } catch (JSONException ex) {
                Log2.info("SignalK", line + " " + ex.getLocalizedMessage());
            }
        } else {
            if (line.startsWith("{\"vessels\":") || !line.startsWith("{")) {
                return false;
            }
            try {
                SignalKParser.selfId = (SignalKParser.lastMessage = new JSONObject(line)).optString("self", null);
                return false;
            } catch (JSONException ex) {
                Log2.info("SignalK", line + " " + ex.getLocalizedMessage());
            }
        }
        return false;
    }

    /** Applies a ddmmyy date to the given time. */
    public static long parseDate(long time, String text) {
        // Unparseable text returns the current clock time rather than the time passed in.
        Calendar cal = Calendar.getInstance();
        int value;
        try {
            value = Integer.valueOf(text);
        } catch (Exception ex) {
            return cal.getTimeInMillis();
        }
        // The digits split as ddmmyy: value % 100 is the year, value / 10000 the day, (value /
        // 100) % 100 the month.
        int year = value % 100;
        int rest = value / 100;
        int day = rest / 100;
        int month = rest % 100;
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(time);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.MONTH, month - 1);
        // A two-digit year that would fall after the current year is placed in the 1900s; others
        // go to the 2000s.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int fullYear = year + 2000;
        if (currentYear < fullYear) {
            year += 1900;
            cal.set(Calendar.YEAR, year);
        } else {
            cal.set(Calendar.YEAR, fullYear);
        }
        return cal.getTimeInMillis();
    }

    public static double parseDouble(String text) {
        // Unparseable or empty text gives 0.0, so missing optional fields read as zero.
        double value = 0.0;
        try {
            value = Double.valueOf(text);
        } catch (NumberFormatException ignored) {
        }
        return value;
    }

    public static int parseInt(String text) {
        // Unparseable or empty text gives 0, which callers treat as an absent PRN or count.
        int value = 0;
        try {
            value = Integer.valueOf(text);
        } catch (NumberFormatException ignored) {
        }
        return value;
    }

    /** Converts a dddmm.mmmm coordinate with its hemisphere letter to decimal degrees. */
    public static double parseCoordinate(String text, String hemisphere) {
        // Unparseable text gives 0.0; the hemisphere letter is matched without regard to case.
        double value;
        try {
            value = Double.valueOf(text);
        } catch (Exception ex) {
            return 0.0;
        }
        // The integer hundreds are degrees and the remainder is minutes: "4807.038" gives 48 +
        // 7.038/60 = 48.1173, and with "S" it becomes -48.1173.
        double degrees = (int) Math.floor(value / 100.0);
        double result = (value - 100.0 * degrees) / 60.0 + degrees;
        return hemisphere.equalsIgnoreCase("W") || hemisphere.equalsIgnoreCase("S") ? result * -1.0 : result;
    }

    /**
     * Maps a status field to 1 (fix) or 0. 'V' and low numeric values also set the tracker's fix
     * text and quality; 'A' returns 1 without setting them, and non-numeric text returns 0.
     */
    public static int parseFixStatus(GpsTracker tracker, String status, String sentenceId) {
        if (status.equalsIgnoreCase("V")) {
            tracker.fixStatus = "no fix";
            tracker.fixQuality = 0;
            return 0;
        }
        // Numeric statuses follow two rules: GGA quality counts as a fix from 1 up, other
        // sentences need 3 or more.
        if (status.equalsIgnoreCase("A")) {
            return 1;
        }
        int value;
        try {
            value = Integer.valueOf(status);
        } catch (Exception ex) {
            return 0;
        }
        if (sentenceId.toUpperCase().endsWith("GGA")) {
            if (value < 1) {
                tracker.fixStatus = "no fix";
                tracker.fixQuality = 0;
                return 0;
            }
            tracker.fixStatus = "fix";
            tracker.fixQuality = 1;
            return 1;
        }
        if (value < 3) {
            tracker.fixStatus = "no fix";
            tracker.fixQuality = 0;
            return 0;
        }
        tracker.fixStatus = "fix";
        tracker.fixQuality = 1;
        return 1;
    }

    /** Applies an hhmmss UTC time of day to the given time. */
    public static long parseTime(long time, String text) {
        double value;
        try {
            value = Double.valueOf(text);
        } catch (Exception ex) {
            return time;
        }
        // The fraction of a second is dropped: "123519.00" gives 123519, so second 19, minute 35,
        // hour 12.
        int whole = (int) (value - (value - Math.floor(value)));
        int second = whole % 100;
        int rest = whole / 100;
        int minute = rest % 100;
        int hour = rest / 100;
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(time);
        // The date is kept from the given time in UTC, and the milliseconds of the given time are
        // kept as well, because this set call does not touch them.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), hour, minute, second);
        return cal.getTimeInMillis();
    }

    /**
     * Shared by the JSON position path and the RTM branch; SimpleDateFormat keeps parse state
     * inside itself, so its uses must not overlap.
     */
    public static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    static {
        // Set to UTC so the time text is read as UTC, not in the device zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
