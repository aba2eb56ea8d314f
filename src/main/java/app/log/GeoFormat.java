/*
 * Converts and formats navigation values for display: speeds, distances, altitudes, areas,
 * bearings, clock times and positions in several grid systems, and parses grid references and
 * timestamps back into numbers. The format methods chain small static unit converters, and they
 * read unit labels from string-array resources indexed by the same unit code they switch on.
 * Positions flow from formatLocation into latLonToUtm for UTM and MGRS, or into inline datum and
 * Transverse Mercator code for the British, IG and Swiss grids. parseGridReference and
 * parseOsgbGridReference run the reverse way, the former handing off to utmToPoint. The date and
 * number formatters are shared static fields, and SimpleDateFormat and DecimalFormat are not
 * synchronized, so concurrent callers must take turns using them.
 */
package app.log;

import util.StringUtils;

import android.content.res.Resources;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import app.track.ExtendedLocation;

import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly, and every method
 * is called through the class name.
 */
public abstract class GeoFormat {
    /**
     * dateFormat and timeFormat keep the device's default time zone, so formatDate and formatTime
     * show local wall-clock values; the two utc variants and shortTimeFormat are switched to UTC
     * in the static block below.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat utcTimeFormat = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm");

    static {
        utcDateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        utcTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        // Formatting shortTimeFormat in UTC lets formatClock print a millisecond duration as hours
        // and minutes with no zone offset added, e.g. 5400000 ms prints as 01:30.
        shortTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Patterns not adjusted in the static block below use the default locale's symbols, so their
     * decimal separator and grouping follow the device; DecimalFormat rounds half-even by default,
     * e.g. 2.25 prints as 2.2 with "0.0".
     */
    public static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    /**
     * Same pattern as oneDecimalFormat, but the static block forces '.' as the separator and turns
     * grouping off, so its output does not change with the locale; fiveDecimalFormat gets the same
     * treatment.
     */
    public static final DecimalFormat plainOneDecimalFormat = new DecimalFormat("0.0");
    public static final DecimalFormat fiveDecimalFormat = new DecimalFormat("0.00000");
    public static final DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    public static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    public static final DecimalFormat twoDigitDegreeFormat = new DecimalFormat("00.00");
    public static final DecimalFormat threeDigitDegreeFormat = new DecimalFormat("00.000");
    public static final DecimalFormat sixDecimalFormat = new DecimalFormat("0.000000");
    public static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    public static final DecimalFormat threeDigitFormat = new DecimalFormat("000");
    public static final DecimalFormat fiveDigitFormat = new DecimalFormat("00000");
    public static final DecimalFormat sixDigitFormat = new DecimalFormat("000000");

    static {
        DecimalFormatSymbols separators = new DecimalFormatSymbols();
        separators.setDecimalSeparator('.');
        plainOneDecimalFormat.setGroupingUsed(false);
        plainOneDecimalFormat.setDecimalFormatSymbols(separators);
        separators = new DecimalFormatSymbols();
        separators.setDecimalSeparator('.');
        fiveDecimalFormat.setGroupingUsed(false);
        fiveDecimalFormat.setDecimalFormatSymbols(separators);
        new DecimalFormat("000.000000");
        new DecimalFormat("00.000000");
    }

    /**
     * A 1-2-5 ladder of twenty values from 0.01 to 20000, where each step is two or two and a half
     * times the previous one.
     */
    public static final double[] distanceSteps = {
            0.01, 0.02, 0.05, 0.10, 0.20, 0.50, 1.00, 2.00, 5.00, 10.00,
            20.00, 50.00, 100.00, 200.00, 500.00, 1000.00, 2000.00, 5000.00, 10000.00, 20000.00
    };

    public static final ExtendedLocation emptyValue = new ExtendedLocation("");

    // Per latitude band: band letter, minimum northing, upper and lower latitude
    public static final double[][] bandTable = {
            {67.0, 1100000.0, -72.0, -80.5},
            {68.0, 2000000.0, -64.0, -72.0},
            {69.0, 2800000.0, -56.0, -64.0},
            {70.0, 3700000.0, -48.0, -56.0},
            {71.0, 4600000.0, -40.0, -48.0},
            {72.0, 5500000.0, -32.0, -40.0},
            {74.0, 6400000.0, -24.0, -32.0},
            {75.0, 7300000.0, -16.0, -24.0},
            {76.0, 8200000.0, -8.0, -16.0},
            {77.0, 9100000.0, 0.0, -8.0},
            {78.0, 0.0, 8.0, 0.0},
            {80.0, 800000.0, 16.0, 8.0},
            {81.0, 1700000.0, 24.0, 16.0},
            {82.0, 2600000.0, 32.0, 24.0},
            {83.0, 3500000.0, 40.0, 32.0},
            {84.0, 4400000.0, 48.0, 40.0},
            {85.0, 5300000.0, 56.0, 48.0},
            {86.0, 6200000.0, 64.0, 56.0},
            {87.0, 7000000.0, 72.0, 64.0},
            {88.0, 7900000.0, 84.5, 72.0},
    };

    static {
        Math.toRadians(-2.0);
        double latOrigin = Math.toRadians(49.0);
        eccentricityPower(2);
        eccentricityPower(3);
        eccentricityPower(2);
        eccentricityPower(3);
        Math.sin(2.0 * latOrigin);
        eccentricityPower(2);
        eccentricityPower(3);
        Math.sin(4.0 * latOrigin);
        eccentricityPower(3);
        Math.sin(latOrigin * 6.0);
    }

    /**
     * Returns the signed turn from a to b, moved into (-180, 180] when both inputs lie in [0,
     * 360); e.g. a=350, b=10 gives -340, then 20, while a=10, b=350 gives 340, then -20.
     */
    public static double angleDifference(double a, double b) {
        double diff = b - a;
        // A single +360 or -360 shift is enough only because a difference of two values in [0,
        // 360) already lies in (-360, 360).
        if (diff < 0.0) {
            diff += 360.0;
        }
        if (diff > 180.0) {
            diff -= 360.0;
        }
        return diff;
    }

    /**
     * Divides by 0.51444; knotsToMs multiplies by the same factor, so a value passed through both
     * methods comes back unchanged apart from rounding.
     */
    public static double msToKnots(double ms) {
        return ms / 0.51444;
    }

    public static double knotsToMs(double knots) {
        return knots * 0.51444;
    }

    public static double metersToFeet(double m) {
        return m * 3.280839895;
    }

    /**
     * Returns 0 to 12 from the first threshold the value is below, so a value exactly on a
     * threshold falls in the higher step; e.g. 5.5 is not below 5.5 but is below 8.0, giving 4,
     * and anything from 32.7 up gives 12.
     */
    public static double toBeaufortScale(double kn) {
        if (kn < 0.3) return 0; //"Windstille, Calm"};
        if (kn < 1.6) return 1; //"Leiser Zug, Light Air"};
        if (kn < 3.4) return 2; //"Leichte Brise, Light Breeze"};
        if (kn < 5.5) return 3; //"Schwache Brise, Gentle Breeze"};
        if (kn < 8.0) return 4; //"Mäßige Brise, Moderate Breeze"};
        if (kn < 10.8) return 5; //"Frische Brise, Fresh Breeze"};
        if (kn < 13.9) return 6; //"Starker Wind (fälschlich auch \"steife Brise\"), Strong Breeze"};
        if (kn < 17.2) return 7; //"Steifer Wind, Near Gale"};
        if (kn < 20.8) return 8; //"Stürmischer Wind, Gale"};
        if (kn < 24.5) return 9; //"Sturm (fälschlich auch \"schwerer Sturm\"), Strong Gale/Severe Gale"};
        if (kn < 28.5) return 10; //"Schwerer Sturm (fälschlich auch \"orkanartiger Sturm\"), Storm/Whole Gale"};
        if (kn < 32.7) return 11; //"Orkanartiger Sturm (fälschlich auch \"orkanartiger Sturm\"), Violent Storm/Violent Storm"};
        return 12; //"Orkan, Hurricane"};
    }

    /**
     * Each pair shares one factor (1.852 here, 1.153296464 for mph), so the pairs are exact
     * inverses; formatDistance reuses kmhToKnots as a plain divide by 1.852 to turn a distance
     * into the matching unit.
     */
    public static double knotsToKmh(double kn) {
        return kn * 1.852;
    }

    public static double kmhToKnots(double kmh) {
        return kmh / 1.852;
    }

    public static double knotsToMph(double kn) {
        return kn * 1.153296464;
    }

    public static double mphToKnots(double mph) {
        return mph / 1.153296464;
    }

    /**
     * Converts an m/s input to the display unit chosen by code and prints it with one decimal;
     * code 3 and any code without a case leave the m/s value unchanged.
     */
    public static String formatSpeedNumber(double value, int unit) {
        switch (unit) {
            case 0:
                value = msToKnots(value);
                break;
            case 1:
                value = knotsToMph(msToKnots(value));
                break;
            case 2:
                value = knotsToKmh(msToKnots(value));
                break;
            case 4:
                // Codes 4 and 5 divide a fixed constant by the speed in knots, so the shown number
                // grows as speed falls, and a zero speed gives an infinite double that
                // DecimalFormat prints as the infinity symbol.
                value = 32.397688100977 / msToKnots(value);
                break;
            case 5:
                value = 52.139024959179 / msToKnots(value);
                break;
        }
        // The absolute value hides the sign, so -3 m/s and 3 m/s print alike; formatSpeedWithUnit
        // clamps negatives to zero instead.
        return new StringBuffer().append(oneDecimalFormat.format(Math.abs(value))).toString();
    }

    /**
     * Same conversion table as formatSpeedNumber, but it returns the absolute numeric value for
     * further arithmetic instead of text.
     */
    public static double speedInUnit(double value, int unit) {
        switch (unit) {
            case 0:
                value = msToKnots(value);
                break;
            case 1:
                value = knotsToMph(msToKnots(value));
                break;
            case 2:
                value = knotsToKmh(msToKnots(value));
                break;
            case 4:
                value = 32.397688100977 / msToKnots(value);
                break;
            case 5:
                value = 52.139024959179 / msToKnots(value);
                break;
        }
        return Math.abs(value);
    }

    /**
     * Prints the converted speed with one decimal, a space and the label at index unit of the
     * speed-format string array; the unit code must be a valid index into that array or the lookup
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String formatSpeedWithUnit(double value, int unit) {
        final Resources rc = AFTrack.getAppContext().getResources();
        // Clamping before conversion makes a negative speed print as 0.0 for codes 0 to 2; for
        // codes 4 and 5 a clamped zero then divides into an infinite value.
        if (value < 0) value = 0;
        switch (unit) {
            case 0:
                value = msToKnots(value);
                break;
            case 1:
                value = knotsToMph(msToKnots(value));
                break;
            case 2:
                value = knotsToKmh(msToKnots(value));
                break;
            case 4:
                value = 32.397688100977 / msToKnots(value);
                break;
            case 5:
                value = 52.139024959179 / msToKnots(value);
                break;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(oneDecimalFormat.format(Math.abs(value)));
        buffer.append(' ');
        buffer.append(rc.getStringArray(R.array.entryvalues_list_speedformat)[unit]);
        return buffer.toString();
    }

    /**
     * Formats an epoch-millisecond time as HH:mm:ss in the device's default time zone using the
     * shared timeFormat.
     */
    public static String formatTime(long time) {
        Date date = new Date(time);
        return timeFormat.format(date);
    }

    /**
     * Uses plainOneDecimalFormat, so the output always has '.' and no grouping, e.g. 1234.56
     * prints as 1234.6; formatPlainOneDecimal returns the same text.
     */
    public static String formatPlainDecimal(double value) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(plainOneDecimalFormat.format(value));
        return buffer.toString();
    }

    /**
     * Takes a distance in kilometres: code 0 divides by 1.852, code 1 then applies the mph factor,
     * and other codes keep kilometres; no unit label is added.
     */
    public static String formatDistance(double value, int unit) {
        switch (unit) {
            case 0:
                value = kmhToKnots(value);
                break;
            case 1:
                value = knotsToMph(kmhToKnots(value));
                break;
        }
        StringBuffer buffer = new StringBuffer();
        // The three-decimal branch is chosen by magnitude, so -0.5 prints as -0.500 while 1.0 and
        // above print one decimal, e.g. 0.25 gives 0.250 and 12.34 gives 12.3.
        if (Math.abs(value) < 1.0) {
            buffer.append(threeDecimalFormat.format(value));
        } else {
            buffer.append(oneDecimalFormat.format(value));
        }
        return buffer.toString();
    }

    /**
     * Passes the speed unchanged to toBeaufortScale, so the caller must supply a value in the
     * units that method's thresholds are written in.
     */
    public static double toBeaufort(double speed) {
        final Resources rc = AFTrack.getAppContext().getResources();
        return toBeaufortScale(speed);
    }

    /**
     * Codes 0 to 2 convert an m/s input as the speed formatters do; code 4 turns the raw,
     * unconverted input into a Beaufort step; other codes print the input as given.
     */
    public static String formatBeaufort(double value, int unit) {
        final Resources rc = AFTrack.getAppContext().getResources();
        switch (unit) {
            case 0:
                value = msToKnots(value);
                break;
            case 1:
                value = knotsToMph(msToKnots(value));
                break;
            case 2:
                value = knotsToKmh(msToKnots(value));
                break;
            case 4:
                // The input goes to toBeaufortScale without any conversion, so its thresholds are
                // applied to the value exactly as passed in.
                value = toBeaufortScale(value);
                break;
        }
        StringBuffer buffer = new StringBuffer();
        if (unit == 4) {
            // The Beaufort step is a whole number, so it is printed through an int cast without a
            // decimal part, e.g. 4.0 prints as 4.
            buffer.append((int) value);
        } else {
            buffer.append(oneDecimalFormat.format(value));
        }
        return buffer.toString();
    }

    /**
     * Like formatBeaufort, but it clamps negative input to zero and appends a space and the label
     * at index unit from the wind-speed format array; an out-of-range code throws.
     */
    public static String formatBeaufortWithUnit(double value, int unit) {
        final Resources rc = AFTrack.getAppContext().getResources();
        if (value < 0) value = 0;
        switch (unit) {
            case 0:
                value = msToKnots(value);
                break;
            case 1:
                value = knotsToMph(msToKnots(value));
                break;
            case 2:
                value = knotsToKmh(msToKnots(value));
                break;
            case 4:
                value = toBeaufortScale(value);
                break;
        }
        StringBuffer buffer = new StringBuffer();
        if (unit == 4) {
            buffer.append((int) value);
            buffer.append(' ');
            buffer.append(rc.getStringArray(R.array.entryvalues_list_windspeedformat)[unit]);
        } else {
            buffer.append(oneDecimalFormat.format(value));
            buffer.append(' ');
            buffer.append(rc.getStringArray(R.array.entryvalues_list_windspeedformat)[unit]);
        }
        return buffer.toString();
    }

    /**
     * Prints one decimal with '.' and no grouping whatever the locale, giving the same text as
     * formatPlainDecimal.
     */
    public static String formatPlainOneDecimal(double value) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(plainOneDecimalFormat.format(value));
        return buffer.toString();
    }

    /**
     * Takes metres; code 1 switches to feet, and any other code prints metres with one decimal;
     * the label at index unit follows a space.
     */
    public static String formatAltitudeUnit(float alt, int unit) {
        Resources rc = AFTrack.getAppContext().getResources();
        double altm = alt;
        if (unit == 1) {
            altm = metersToFeet(alt);
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(oneDecimalFormat.format(altm));
        buffer.append(' ');
        buffer.append(rc.getStringArray(R.array.entryvalues_list_altmeasure)[unit]);
        return buffer.toString();
    }

    /**
     * Above 99.9 the value is truncated to a whole number, so 123.7 prints as 123; at 99.9 and
     * below it keeps one decimal, and the label at index unit follows either way.
     */
    public static String formatAltitudeWithUnit(double alt, int unit) {
        Resources rc = AFTrack.getAppContext().getResources();
        double altm = alt;
        if (unit == 1) {
            altm = metersToFeet(alt);
        }
        StringBuffer buffer = new StringBuffer();
        if (altm > 99.9) {
            buffer.append((int) altm);
            buffer.append(' ');
            buffer.append(rc.getStringArray(R.array.entryvalues_list_altmeasure)[unit]);
        } else {
            buffer.append(oneDecimalFormat.format(altm));
            buffer.append(' ');
            buffer.append(rc.getStringArray(R.array.entryvalues_list_altmeasure)[unit]);
        }
        return buffer.toString();
    }

    /**
     * Converts to feet for code 1 and then rounds by adding 0.5 and truncating toward zero: 12.5
     * gives 13, while -2.7 becomes -2.2 and then -2.
     */
    public static String formatRoundedAltitude(double altm, int unit) {
        double val = altm;
        if (unit == 1) {
            val = metersToFeet(altm);
        }
        return new StringBuffer().append((int) (val + 0.5)).toString();
    }

    /**
     * No label is added; the value is converted to feet only for code 1.
     */
    public static String formatAltitude(double alt, int unit) {
        double val = alt;
        if (unit == 1) {
            val = metersToFeet(alt);
        }
        NumberFormat fmt;
        if (val > 99.9) {
            // Above 99.9 the "00" pattern drops the fraction with half-even rounding, so 150.5
            // prints as 150 and 151.5 as 152; smaller values keep one decimal.
            fmt = twoDigitFormat;
        } else {
            fmt = oneDecimalFormat;
        }
        return fmt.format(val);
    }

    /**
     * Codes 0 and 1 scale by fixed factors, code 2 keeps the input, code 3 multiplies by one
     * million, and other codes keep the input; no label is appended.
     */
    public static String formatArea(double area, int unit) {
        Resources rc = AFTrack.getAppContext().getResources();
        switch (unit) {
            case 0:
                area *= 0.2915533495981;
                break;
            case 1:
                area *= 0.386;
                break;
            case 2:
                break;
            case 3:
                area *= 1000.0 * 1000.0;
                break;
        }
        StringBuffer buffer = new StringBuffer();
        // Unlike formatDistance, the test is signed, so every negative area takes the
        // three-decimal branch.
        if (area < 1.0) {
            buffer.append(threeDecimalFormat.format(area));
        } else {
            buffer.append(oneDecimalFormat.format(area));
        }
        return buffer.toString();
    }

    /**
     * A single +360 shift maps -30 to 330.0, but a value below -360 stays negative, and values of
     * 360 or more pass through unchanged.
     */
    public static String formatBearing(double bearing) {
        if (bearing < 0) bearing += 360.0;
        StringBuffer buffer = new StringBuffer();
        buffer.append(oneDecimalFormat.format(bearing));
        return buffer.toString();
    }

    /**
     * Same shift as formatBearing, with a degree sign appended after the one-decimal number.
     */
    public static String formatBearingDegrees(double bearing) {
        if (bearing < 0) bearing += 360.0;
        StringBuffer buffer = new StringBuffer();
        buffer.append(oneDecimalFormat.format(bearing));
        buffer.append('°');
        return buffer.toString();
    }

    /**
     * The "000" pattern rounds to a whole degree and zero-pads to three digits, e.g. 5.6 gives
     * 006, and 359.6 rounds up to 360.
     */
    public static String formatBearingInteger(double bear) {
        if (bear < 0) bear += 360.0;
        StringBuffer buffer = new StringBuffer();
        buffer.append(threeDigitFormat.format(bear));
        return buffer.toString();
    }

    /**
     * Formats an epoch-millisecond time as yyyy-MM-dd in the device's default time zone.
     */
    public static String formatDate(long time) {
        Date date = new Date(time);
        return dateFormat.format(date);
    }

    /**
     * When calendrical is 1 and the value is over one hour, it prints HH:mm; otherwise it prints
     * HH:mm:ss; both formatters use UTC, so a duration shorter than a day reads as elapsed hours,
     * e.g. 1800000 ms gives 00:30:00.
     */
    public static String formatClock(int calendrical, long time) {
        // The comparison is strict, so exactly 3600000 ms still prints with seconds as 01:00:00.
        if (calendrical == 1 && time > 60 * 60 * 1000) {
            return shortTimeFormat.format(new Date(time));
        }
        return utcTimeFormat.format(new Date(time));
    }

    /**
     * Repacks decimal degrees as a dd.mmss value: the minutes go into the first two places after
     * the point and the seconds into the next two; e.g. 46.5 gives 46.30 and 7.25 gives 7.15.
     */
    public static double ddmmToDegrees(double n) {
        double wholeDegrees = (int) Math.floor(n);
        double minutes = (n - wholeDegrees) * 60.0;
        double wholeMinutes = (int) Math.floor(minutes);
        double seconds = (minutes - wholeMinutes) * 60.0;
        // The seconds go in at 1/10000 and the whole minutes at 1/100, which is the packing that
        // dmsToSeconds unpacks.
        return seconds / 10000.0 + (wholeMinutes / 100.0 + wholeDegrees);
    }

    /**
     * Reads a packed dd.mmss value as degrees, minutes and seconds and returns total arc seconds:
     * degrees times 3600 plus minutes times 60 plus seconds; e.g. 7.15 gives about 26100.
     */
    public static double dmsToSeconds(double dddmmss) {
        double wholeDegrees = Math.floor(dddmmss);
        double minutes = (dddmmss - wholeDegrees) * 100.0;
        double wholeMinutes = Math.floor(minutes);
        double seconds = (minutes - wholeMinutes) * 100.0;
        return wholeDegrees * 3600.0 + (wholeMinutes * 60.0 + seconds);
    }

    public static double tanSquared(double fi) {
        return Math.tan(fi) * Math.tan(fi);
    }

    public static double sinSquared(double fi) {
        return Math.sin(fi) * Math.sin(fi);
    }

    /**
     * Returns the fixed constant raised to exp by recursion, so exp 3 gives the constant cubed;
     * exp must be at least 1, because smaller values never reach the base case and recurse until
     * the stack overflows.
     */
    public static double eccentricityPower(int exp) {
        if (exp == 1) return 0.006670540074149084;
        return eccentricityPower(exp - 1) * 0.006670540074149084;
    }

    /**
     * Shifts by one turn at most, so -10 gives 350 and 370 gives 10, but 730 gives 370; use
     * wrapDegrees for values that may be several turns out.
     */
    public static double normalizeDegrees(double deg) {
        if (deg < 0) return deg + 360;
        if (deg >= 360) return deg - 360;
        return deg;
    }

    public static double wrapDegrees(double deg) {
        // Casting to int truncates toward zero, so whole turns are removed from either side, e.g.
        // 725 gives 5; a negative remainder gets one more turn, so -370 becomes -10 and then 350.
        deg -= (int) (deg / 360) * 360;
        if (deg < 0) deg += 360.0;
        return deg;
    }

    /**
     * Maps a Beaufort step from 1 to 12 to a single representative speed for that step; 0 and any
     * value outside 1 to 12 return 0.
     */
    public static double beaufortSpeed(int bft) {
        switch (bft) {
            case 1:
                return 1.0;
            case 2:
                return 3.0;
            case 3:
                return 5.0;
            case 4:
                return 7.5;
            case 5:
                return 10.0;
            case 6:
                return 13.0;
            case 7:
                return 17.0;
            case 8:
                return 20.0;
            case 9:
                return 24.0;
            case 10:
                return 28.0;
            case 11:
                return 32.0;
            case 12:
                return 35.0;
        }
        return 0;
    }

    /**
     * Projects a latitude and longitude in degrees to UTM and returns a Bundle holding the zone
     * text such as 32U under UTM_ZONE, the zone number under UTM_ZONE_INT, and UTM_VALUES as a
     * two-element array ordered northing first, easting second.
     */
    public static Bundle latLonToUtm(final double lat, final double lon) {
        final double[] values = {0.0, 0.0};
        double alon = lon + 180.0;
        // The longitude is shifted by 180, whole turns are cut off and it is shifted back, so 190
        // becomes 370, then 10, then -170 before the zone is picked.
        alon -= (int) (alon / 360) * 360;
        alon -= 180.0;
        double latRad = lat * 0.017453292519943295;
        double lonRad = alon * 0.017453292519943295;
        // Zones are 6 degrees wide and counted from 180 W; e.g. a longitude of 10 gives (190/6)
        // truncated to 31, plus 1, which is zone 32.
        double n = (int) (((180.0 + alon) / 6)) + 1;
        // Between latitudes 56 and 64 and longitudes 3 and 12 the zone is forced to 32, widening
        // it over the cells that the plain formula would put in zone 31.
        if (lat >= 56.0 && lat < 64.0 && alon >= 3.0 && alon < 12.0) n = 32;
        // From latitude 72 to below 84 only the odd zones 31, 33, 35 and 37 are used, with widths
        // of 9 or 12 degrees; longitudes outside 0 to 42 keep the computed zone.
        if (lat >= 72.0 && lat < 84.0)
            if (alon >= 0.0 && alon < 9.0) {
                n = 31;
            } else if (alon >= 9.0 && alon < 21.0) {
                n = 33;
            } else if (alon >= 21.0 && alon < 33.0) {
                n = 35;
            } else if (alon >= 33.0 && alon < 42.0) {
                n = 37;
            }
        // Central meridian of the chosen zone in degrees, e.g. zone 32 gives 31*6 - 180 + 3 = 9.
        double lonOrigin = ((int) n - 1) * 6 - 180 + 3;
        final String zoneString = String.format("%d%c", (int) n, latitudeBand(lat));
        // Prime-vertical radius of curvature N at this latitude, which scales the easting series
        // and the tan(latitude) term of the northing series.
        final double N = 6378137.0 / Math.sqrt(1.0 - Math.sin(latRad) * (Math.sin(latRad) * 0.00669438));
        final double T = Math.tan(latRad) * Math.tan(latRad);
        final double C = Math.cos(latRad) * (Math.cos(latRad) * 0.006739496752268451);
        final double A = (lonRad - lonOrigin * 0.017453292519943295) * Math.cos(latRad);
        // Meridional arc from the equator, as a series in latitude with sine terms of 2, 4 and 6
        // times the latitude; M scales it to metres.
        final double Mr = Math.sin(latRad * 4.0) * 2.639046602129982e-06
                + (0.9983242984503243 * latRad - Math.sin(latRad * 2.0) * 0.002514607064228144)
                - Math.sin(latRad * 6.0) * 3.418046101696858e-09;
        final double M = Mr * 6378137.0;
        final double T2 = T * T;
        // The easting is a series in A, the longitude offset from the central meridian times
        // cos(latitude), scaled by 0.9996 and shifted by 500000 so the central meridian lands at
        // 500000.
        double E = ((72.0 * C + (5.0 - 18.0 * T + T2) - 0.39089081163157013) * A * A * A * A * A / 120.0
                + ((1.0 - T + C) * A * A * A / 6.0 + A)) * (N * 0.9996) + 500000.0;
        final double Ut = (((C * 600.0 + (61.0 - T * 58.0 + T2) - 2.2240339282485886) * A * A * A * A * A * A / 720.0
                + ((4.0 * C * C + (9.0 * C + (5.0 - T))) * A * A * A * A / 24.0 + A * A / 2.0))
                * (Math.tan(latRad) * N) + M) * 0.9996;
        // Southern latitudes get 10000000 added so their northings stay positive; utmToPoint
        // removes it again for bands before N.
        double U = lat < 0.0 ? Ut + 10000000.0 : Ut;
        // The order is northing at index 0 and easting at index 1; formatLocation and every other
        // reader of UTM_VALUES depend on it.
        values[0] = U;
        values[1] = E;
        final Bundle bundle = new Bundle();
        bundle.putString("UTM_ZONE", zoneString);
        bundle.putInt("UTM_ZONE_INT", (int) n);
        bundle.putDoubleArray("UTM_VALUES", values);
        return bundle;
    }

    public static char latitudeBand(double latitude) {
        return (84.0 >= latitude && latitude >= 72.0) ? 'X'
                : (72.0 > latitude && latitude >= 64.0) ? 'W'
                : (64.0 > latitude && latitude >= 56.0) ? 'V'
                : (56.0 > latitude && latitude >= 48.0) ? 'U'
                : (48.0 > latitude && latitude >= 40.0) ? 'T'
                : (40.0 > latitude && latitude >= 32.0) ? 'S'
                : (32.0 > latitude && latitude >= 24.0) ? 'R'
                : (24.0 > latitude && latitude >= 16.0) ? 'Q'
                : (16.0 > latitude && latitude >= 8.0) ? 'P'
                : (8.0 > latitude && latitude >= 0.0) ? 'N'
                : (0.0 > latitude && latitude >= -8.0) ? 'M'
                : (-8.0 > latitude && latitude >= -16.0) ? 'L'
                : (-16.0 > latitude && latitude >= -24.0) ? 'K'
                : (-24.0 > latitude && latitude >= -32.0) ? 'J'
                : (-32.0 > latitude && latitude >= -40.0) ? 'H'
                : (-40.0 > latitude && latitude >= -48.0) ? 'G'
                : (-48.0 > latitude && latitude >= -56.0) ? 'F'
                : (-56.0 > latitude && latitude >= -64.0) ? 'E'
                : (-64.0 > latitude && latitude >= -72.0) ? 'D'
                : (-72.0 > latitude && latitude >= -80.0) ? 'C' : 'Z';
    }

    /**
     * Reuses the given point when one is passed so the caller can avoid an allocation, creates one
     * when it is null, fills it with setFromLocation and returns whichever point was used.
     */
    public static GeoPoint fillPoint(final ExtendedLocation loc, GeoPoint point) {
        if (point == null) point = new GeoPoint(0, 0);
        point.setFromLocation(loc);
        return point;
    }

    /**
     * Formats a location as text for one of nine format codes and returns three strings; index 0
     * and index 1 carry the result, and several grid formats put the whole reference in index 0
     * and leave index 1 empty.
     */
    public static String[] formatLocation(Location loc, int format) {
        // No branch writes index 2, so it always stays "Zone", and a format code without a branch
        // returns all three placeholder labels.
        String[] result = {"Lat", "Lon", "Zone"};
        final double sourceLatitude = loc.getLatitude();
        final double sourceLongitude = loc.getLongitude();

        if (format == 0) {
            // Decimal degrees in form 12.234230 N (south/west marked by letter)
            double latitude = Math.abs(loc.getLatitude());
            double longitude = Math.abs(loc.getLongitude());
            StringBuffer buffer = new StringBuffer();
            buffer.append(sixDecimalFormat.format(latitude));
            buffer.append(' ');
            // The sign is carried only by the hemisphere letter, because the numbers were
            // formatted from absolute values; zero counts as N or E.
            buffer.append(loc.getLatitude() < 0 ? 'S' : 'N');
            result[0] = buffer.toString();
            buffer = new StringBuffer();
            buffer.append(sixDecimalFormat.format(longitude));
            buffer.append(' ');
            buffer.append(loc.getLongitude() < 0 ? 'W' : 'E');
            result[1] = buffer.toString();
        } else if (format == 1) {
            // Degrees and decimal minutes in form 21 23.235 N
            double latitude = Math.abs(loc.getLatitude());
            double longitude = Math.abs(loc.getLongitude());
            StringBuffer buffer = new StringBuffer();
            buffer.append((int) latitude);
            buffer.append(' ');
            // The fractional degrees times 60 give the minutes, zero-padded to two digits with
            // three decimals, e.g. 21.3872 gives 21 23.232 N.
            buffer.append(threeDigitDegreeFormat.format(60 * (latitude - (int) latitude)));
            buffer.append(' ');
            buffer.append(loc.getLatitude() < 0 ? 'S' : 'N');
            result[0] = buffer.toString();
            buffer = new StringBuffer();
            buffer.append((int) longitude);
            buffer.append(' ');
            buffer.append(threeDigitDegreeFormat.format(60 * (longitude - (int) longitude)));
            buffer.append(' ');
            buffer.append(loc.getLongitude() < 0 ? 'W' : 'E');
            result[1] = buffer.toString();
        } else if (format == 2) {
            // Degrees, minutes and seconds in form 21 23 22.93 N
            double latitude = Math.abs(loc.getLatitude());
            double longitude = Math.abs(loc.getLongitude());
            int dlat = (int) latitude;
            int dlon = (int) longitude;
            latitude -= dlat;
            longitude -= dlon;
            // Whole minutes are truncated, and the seconds come from what is left after them, e.g.
            // 21.3897 gives 23 minutes and (0.3897 - 23/60) * 3600 = 22.92 seconds, so 21 23 22.92
            // N.
            int mlat = (int) (latitude * 60);
            int mlon = (int) (longitude * 60);
            StringBuffer buffer = new StringBuffer();
            buffer.append(dlat);
            buffer.append(' ');
            buffer.append(twoDigitFormat.format(mlat));
            buffer.append(' ');
            buffer.append(twoDigitDegreeFormat.format((latitude - mlat / 60.0) * 3600.0));
            buffer.append(' ');
            buffer.append(loc.getLatitude() < 0 ? 'S' : 'N');
            result[0] = buffer.toString();
            buffer = new StringBuffer();
            buffer.append(dlon);
            buffer.append(' ');
            buffer.append(twoDigitFormat.format(mlon));
            buffer.append(' ');
            buffer.append(twoDigitDegreeFormat.format((longitude - mlon / 60.0) * 3600.0));
            buffer.append(' ');
            buffer.append(loc.getLongitude() < 0 ? 'W' : 'E');
            result[1] = buffer.toString();
        } else if (format == 4) {
            // MGRS
            Bundle utm = latLonToUtm(sourceLatitude, sourceLongitude);
            result[0] = String.format("%s %7.2f", utm.getString("UTM_ZONE"), utm.getDoubleArray("UTM_VALUES")[1]);
            result[1] = String.format("%7.2f", utm.getDoubleArray("UTM_VALUES")[0]);
            int zone = utm.getInt("UTM_ZONE_INT");
            double easting = utm.getDoubleArray("UTM_VALUES")[1];
            double northing = utm.getDoubleArray("UTM_VALUES")[0];
            StringBuilder out = new StringBuilder();
            // The multiplier is 10 to the power 0, so the rounding below works to whole metres.
            double multiplier = Math.pow(10, 0);
            double easting2 = easting / multiplier;
            int e = (int) easting2;
            // Rounds half to even: a fraction above 0.5 rounds up, and exactly 0.5 rounds up only
            // from an odd integer, so 2.5 stays 2 and 3.5 becomes 4.
            if (easting2 - e > 0.5 || easting2 - e == 0.5 && e % 2 == 1) {
                ++e;
            }
            easting = e * multiplier;
            double northing2 = northing / multiplier;
            int no = (int) northing2;
            if (northing2 - no > 0.5 || northing2 - no == 0.5 && no % 2 == 1) {
                ++no;
            }
            northing = no * multiplier;
            char[] bundle = {'A', 'A', 'A'};
            bundle[0] = latitudeBand(sourceLatitude);
            int endLeft;
            // The zone number modulo 6 picks the first column letter of the 100 km grid: A for
            // remainders 1 and 4, J for 2 and 5, S for 3 and 0.
            switch (zone % 6) {
                case 1:
                case 4:
                    endLeft = 65;
                    break;
                case 2:
                case 5:
                    endLeft = 74;
                    break;
                case 3:
                case 0:
                    endLeft = 83;
                    break;
                default:
                    endLeft = 65;
                    break;
            }
            // Even zones start the row letters 1500000 m further on, so that offset is taken off
            // before the row index is computed.
            double nOffset = (zone % 2) == 0 ? 1500000.0 : 0.0;
            // A northing of exactly 10000000 is lowered by 1 m so it stays in the top 100 km row
            // instead of wrapping round to row 0.
            if (northing == 10000000.0) {
                northing -= 1.0;
            }
            // Row letters repeat every 2000000 m, so only the remainder matters, e.g. 5314016
            // becomes 1314016.
            while (northing >= 2000000.0) {
                northing -= 2000000.0;
            }
            northing -= nOffset;
            if (northing < 0) {
                northing += 2000000.0;
            }
            bundle[2] = (char) ((int) (northing / 100000) + 65);
            bundle[2] = bundle[2] > 72 ? (char) (bundle[2] + 1) : bundle[2];
            bundle[2] = bundle[2] > 78 ? (char) (bundle[2] + 1) : bundle[2];
            // In band V of zone 31, an easting of exactly 500000 is lowered by 1 m so the column
            // index becomes 4 instead of 5, giving D rather than E.
            if (bundle[0] == 'V' && zone == 31 && easting == 500000.0) {
                easting -= 1.0;
            }
            // The column index is counted from 1 at 100000 m, e.g. easting 420191 gives 4, and 4 -
            // 1 + A gives D in zone 31; in the J set the next line skips O.
            bundle[1] = (char) ((char) (int) (easting / 100000) - 1 + endLeft);
            bundle[1] = (endLeft == 74) && (bundle[1] > 78) ? (char) (bundle[1] + 1) : bundle[1];
            // Only the metres inside the 100 km square are printed; anything at 99999.5 or above
            // is held at 99999 so the five-digit field never shows 100000.
            double easting3 = easting % 100000;
            if (easting3 >= 99999.5D) easting3 = 99999.0D;
            double northing3 = northing % 100000;
            if (northing3 >= 99999.5D) northing3 = 99999.0D;
            // Assembles zone, band, column and row letters and the two five-digit offsets, e.g.
            // easting 420191 and northing 5314016 in zone 31 band U give 31U DP 20191 14016.
            out.append(zone);
            out.append(bundle[0]);
            out.append(' ');
            out.append(bundle[1]);
            out.append(bundle[2]);
            out.append(' ');
            out.append(String.format("%05d", (int) easting3));
            out.append(' ');
            out.append(String.format("%05d", (int) northing3));
            result[0] = out.toString();
            result[1] = "";
        } else if (format == 3) {
            // UTM
            Bundle utm = latLonToUtm(sourceLatitude, sourceLongitude);
            StringBuffer buffer = new StringBuffer();
            buffer.append(utm.getString("UTM_ZONE"));
            buffer.append(' ');
            buffer.append(twoDecimalFormat.format(utm.getDoubleArray("UTM_VALUES")[1]));
            result[0] = buffer.toString();
            buffer = new StringBuffer();
            buffer.append(twoDecimalFormat.format(utm.getDoubleArray("UTM_VALUES")[0]));
            result[1] = buffer.toString();
        } else if (format == 5) {
            // British National Grid (OSGB36)
            final double fi = Math.toRadians(sourceLatitude);
            final double lambda = Math.toRadians(sourceLongitude);
            final double h = 0.0;
            // Turns the position into geocentric X, Y, Z coordinates with zero height; nu is the
            // prime-vertical radius for the ellipsoid used by this first step.
            final double nu = 6378137.0 / Math.sqrt(1.0 - sinSquared(fi) * 0.00669438);
            final double xa = Math.cos(lambda) * (Math.cos(fi) * (nu + h));
            final double ya = Math.sin(lambda) * (Math.cos(fi) * (nu + h));
            final double za = Math.sin(fi) * (nu * 0.99330562 + h);
            final double rx = Math.toRadians(-4.172222e-05);
            final double ry = Math.toRadians(-6.861111e-05);
            final double rz = Math.toRadians(-0.00023391666);
            // A seven-parameter Helmert shift: translations of -446.448, 124.157 and -542.06 m, a
            // scale of 1.0000204894 and three small rotations that were given in degrees and
            // converted to radians above.
            final double xb = ry * za + (-rz * ya + (xa * 1.0000204894 + -446.448));
            final double yb = -rx * za + (ya * 1.0000204894 + (rz * xa + 124.157));
            final double zb = za * 1.0000204894 + (rx * ya + (-ry * xa + -542.06));
            // Longitude comes straight from atan(Y/X), and p is the distance from the polar axis,
            // which the latitude loop below needs.
            final double lonk = Math.toDegrees(Math.atan(yb / xb));
            final double p = Math.sqrt(yb * yb + xb * xb);
            double latk = Math.atan(zb / (0.9933294599258509 * p));
            // Nine fixed iterations refine the latitude on the target ellipsoid, starting from an
            // estimate that ignores height; the count is fixed and not a tolerance test.
            for (int i = 1; i < 10; i++) {
                double nuE2 = 6377563.396 / Math.sqrt(1.0 - sinSquared(latk) * 0.006670540074149084)
                        * 0.006670540074149084;
                latk = Math.atan((Math.sin(latk) * nuE2 + zb) / p);
            }
            final double[] llb = {Math.toDegrees(latk), lonk};
            final double lat0 = Math.toRadians(49.0);
            final double lon0 = Math.toRadians(-2.0);
            final double x = Math.toRadians(llb[0]);
            final double y = Math.toRadians(llb[1]);
            final double nux = Math.pow(1.0 - sinSquared(x) * 0.006670540074149084, -0.5) * 6.375020480988971E06;
            final double nuOverRho = nux
                    / (Math.pow(1.0 - sinSquared(x) * 0.006670540074149084, -1.5) * 6.332495651397012E06);
            final double etax2 = nuOverRho - 1.0;
            final double d1 = x - lat0;
            final double d2 = lat0 + x;
            final double Ma = 1.0016767257673973 * d1 - Math.cos(d2) * (Math.sin(d1) * 0.0050280722824740985)
                    + Math.cos(d2 * 2.0) * (Math.sin(d1 * 2.0) * 5.258157614724851e-06)
                    - Math.cos(d2 * 3.0) * (Math.sin(d1 * 3.0) * 6.83150200284311e-09);
            final double I = Ma * 6.353722489488311E06 + -100000.0;
            final double II = Math.cos(x) * (Math.sin(x) * (nux / 2.0));
            final double III = (9.0 * etax2 + (5.0 - tanSquared(x)))
                    * (Math.pow(Math.cos(x), 3.0) * (Math.sin(x) * (nux / 24.0)));
            final double IIIA = (Math.pow(Math.tan(x), 4.0) + (61.0 - tanSquared(x) * 58.0))
                    * (Math.pow(Math.cos(x), 5.0) * (Math.sin(x) * (nux / 720.0)));
            final double IV = Math.cos(x) * nux;
            final double V = (nuOverRho - tanSquared(x)) * (Math.pow(Math.cos(x), 3.0) * (nux / 6.0));
            final double VI = (etax2 * 14.0 + (Math.pow(Math.tan(x), 4.0) + (5.0 - tanSquared(x) * 18.0))
                    - tanSquared(x) * 58.0 * etax2) * (Math.pow(Math.cos(x), 5.0) * (nux / 120.0));
            final double dl = y - lon0;
            final double northing = Math.pow(dl, 6.0) * IIIA
                    + (Math.pow(dl, 4.0) * III + (Math.pow(dl, 2.0) * II + I));
            final double easting = Math.pow(dl, 5.0) * VI + (Math.pow(dl, 3.0) * V + (IV * dl + 400000.0));
            // These give the position in 100 km squares; the whole parts select the letters and
            // the remainders become the digits.
            final double eastingSquares = easting / 100000.0;
            final double northingSquares = northing / 100000.0;
            String grid;
            // Only squares with column 0 to 6 and row 0 to 12 get a reference; anything outside,
            // including negative coordinates, yields "--".
            if (!(Math.floor(eastingSquares) < 0.0) && !(Math.floor(eastingSquares) > 6.0)
                    && !(Math.floor(northingSquares) < 0.0) && !(Math.floor(northingSquares) > 12.0)) {
                int column = (int) Math.floor(eastingSquares);
                int row = (int) Math.floor(northingSquares);
                // 500 km square letter, then 100 km square letter (without 'I')
                int majorLetter = row < 5 ? (column < 5 ? 'S' : 'T') : row < 10 ? (column < 5 ? 'N' : 'O') : 'H';
                int minorLetter = column % 5 + ((4 - row % 5) * 5 + 65);
                char minor = (char) (minorLetter >= 73 ? minorLetter + 1 : minorLetter);
                // Adding 0.5 before the floor rounds to the nearest metre within the square, e.g.
                // 12345 and 23456 in the example above, printed as SU 12345 23456.
                double squareEasting = Math.floor(easting - column * 100000 + 0.5);
                double squareNorthing = Math.floor(northing - row * 100000 + 0.5);
                grid = new StringBuffer().append((char) majorLetter).append(minor).append(' ')
                        .append(fiveDigitFormat.format(squareEasting)).append(' ')
                        .append(fiveDigitFormat.format(squareNorthing)).toString();
            } else {
                grid = "--";
            }
            result[0] = grid;
            result[1] = "";
        } else if (format == 6) {
            // IG
            String grid;
            // Only positions inside a fixed latitude and longitude box are converted; anything
            // outside, or on a NaN, yields "--".
            if (!(sourceLatitude > 55.70478042) && !(sourceLatitude < 51.2185403)
                    && !(sourceLongitude > -4.81914048) && !(sourceLongitude < -10.86344068)) {
                final double fi = Math.toRadians(sourceLatitude);
                final double lambda = Math.toRadians(sourceLongitude);
                final double h = 0.0;
                final double nu = 6378137.0 / Math.sqrt(1.0 - sinSquared(fi) * 0.00669438);
                final double xa = Math.cos(lambda) * (Math.cos(fi) * (nu + h));
                final double ya = Math.sin(lambda) * (Math.cos(fi) * (nu + h));
                final double za = Math.sin(fi) * (nu * 0.99330562 + h);
                final double tx = -482.530;
                final double ty = +130.596;
                final double tz = -564.557;
                final double s = 8.15 / 1000000.0;
                final double rx = Math.toRadians(0.00028944444444444444);
                final double ry = Math.toRadians(5.9444444444444445e-05);
                final double rz = Math.toRadians(0.00017527777777777778);
                // Same Helmert form as format 5 with this grid's translations, a scale of 1 + 8.15
                // millionths and its own rotations.
                final double scale = s + 1.0;
                final double xb = ry * za + (-rx * ya + (xa * scale + tx));
                final double yb = -rx * za + (ya * scale + (rz * xa + ty));
                final double zb = za * scale + (rx * ya + (-ry * xa + tz));
                final double lonk = Math.toDegrees(Math.atan(yb / xb));
                final double p = Math.sqrt(yb * yb + xb * xb);
                // The starting latitude estimate and the nine-step loop use this grid's own
                // ellipsoid constants instead of the ones used for format 5.
                double latk = Math.atan(zb / (0.99332945985 * p));
                for (int i = 1; i < 10; i++) {
                    double nuE2 = 6377340.189 / Math.sqrt(1.0 - sinSquared(latk) * 0.00667054015) * 0.00667054015;
                    latk = Math.atan((Math.sin(latk) * nuE2 + zb) / p);
                }
                final double[] llb = new double[]{Math.toDegrees(latk), lonk};
                final double lat0 = Math.toRadians(53.5);
                final double lon0 = Math.toRadians(-8.0);
                final double x = Math.toRadians(llb[0]);
                final double y = Math.toRadians(llb[1]);
                final double nux = Math.pow(1.0 - sinSquared(x) * 0.00667054015, -0.5) * 6.377563395906615E06;
                final double nuOverRho = nux
                        / (Math.pow(1.0 - sinSquared(x) * 0.00667054015, -1.5) * 6.33502160321505E06);
                final double etax2 = nuOverRho - 1.0;
                final double d1 = x - lat0;
                final double d2 = lat0 + x;
                final double Ma = 1.0016767258227932 * d1 - Math.cos(d2) * (Math.sin(d1) * 0.005028072448522802)
                        + Math.cos(2.0 * d2) * (Math.sin(d1 * 2.0) * 5.258157961727816e-06)
                        - Math.cos(d2 * 3.0) * (Math.sin(d1 * 3.0) * 6.8315026785284186e-09);
                final double I = Ma * 6.356256908205645E06 + 250000.0;
                final double II = Math.cos(x) * (Math.sin(x) * (nux / 2.0));
                final double III = (9.0 * etax2 + (5.0 - tanSquared(x)))
                        * (Math.pow(Math.cos(x), 3.0) * (Math.sin(x) * (nux / 24.0)));
                final double IIIA = (Math.pow(Math.tan(x), 4.0) + (61.0 - tanSquared(x) * 58.0))
                        * (Math.pow(Math.cos(x), 5.0) * (Math.sin(x) * (nux / 720.0)));
                final double IV = Math.cos(x) * nux;
                final double V = (nuOverRho - tanSquared(x)) * (Math.pow(Math.cos(x), 3.0) * (nux / 6.0));
                final double VI = (14.0 * etax2 + (Math.pow(Math.tan(x), 4.0) + (5.0 - tanSquared(x) * 18.0))
                        - tanSquared(x) * 58.0 * etax2) * (Math.pow(Math.cos(x), 5.0) * (nux / 120.0));
                final double dl = y - lon0;
                final double northing = Math.pow(dl, 6.0) * IIIA
                        + (Math.pow(dl, 4.0) * III + (Math.pow(dl, 2.0) * II + I));
                final double easting = Math.pow(dl, 5.0) * VI + (Math.pow(dl, 3.0) * V + (IV * dl + 200000.0));
                // Positions are measured in 500 km blocks, and the fraction of each block times 5
                // gives the column and row of the 100 km square.
                final double eastingSquares = easting / 500000.0;
                final double northingSquares = northing / 500000.0;
                Math.floor(eastingSquares);
                Math.floor(northingSquares);
                // 100 km square letter (without 'I')
                double letter = 20.0 - Math.floor((northingSquares - Math.floor(northingSquares)) * 5.0) * 5.0;
                letter = Math.floor((eastingSquares - Math.floor(eastingSquares)) * 5.0) + letter;
                // Index 8 and above skip one letter, leaving out I, so 13 becomes 14, which prints
                // as O in the example.
                if (letter > 7.5) {
                    letter += 1.0;
                }
                // The single letter is followed by the easting and northing inside the 100 km
                // square, zero-padded to five digits and rounded half-even, e.g. O 15000 34000.
                grid = new StringBuffer().append((char) (int) (letter + 65.0)).append(' ')
                        .append(fiveDigitFormat.format(easting % 100000.0)).append(' ')
                        .append(fiveDigitFormat.format(northing % 100000.0)).toString();
            } else {
                grid = "--";
            }
            result[0] = grid;
            result[1] = "";
        } else if (format == 7) {
            // Swiss grid (LV03)
            final double altitude = loc.getAltitude();
            final double[] swiss = new double[3];
            // Both coordinates are repacked to dd.mmss, turned into arc seconds, offset from fixed
            // reference values and scaled by 1/10000 to feed the polynomial below.
            final double phi = (dmsToSeconds(ddmmToDegrees(sourceLatitude)) - 169028.66) / 10000.0;
            final double lambda = (dmsToSeconds(ddmmToDegrees(sourceLongitude)) - 26782.5) / 10000.0;
            // Cubic polynomials in phi and lambda give the first grid value in swiss[0] and the
            // second in swiss[1]; swiss[2] folds in the location's altitude.
            swiss[0] = 211455.93 * lambda + 600072.37 - 10938.51 * lambda * phi
                    - Math.pow(phi, 2.0) * (0.36 * lambda) - Math.pow(lambda, 3.0) * 44.54;
            swiss[1] = Math.pow(phi, 3.0) * 119.79
                    + (Math.pow(phi, 2.0) * 76.63 + (Math.pow(lambda, 2.0) * 3745.25 + (308807.95 * phi + 200147.07))
                    - Math.pow(lambda, 2.0) * 194.56 * phi);
            swiss[2] = phi * 6.94 + (lambda * 2.73 + (altitude - 49.55));
            // A result of exactly zero for both values is shown as "--" rather than as a pair of
            // zero coordinates.
            if (swiss[0] == 0.0 && swiss[1] == 0.0) {
                result[0] = "--";
                result[1] = "";
            } else {
                // The "000000" pattern rounds to whole metres and pads to six digits, so a value
                // below 100000 gains a leading zero.
                result[0] = sixDigitFormat.format(swiss[0]);
                result[1] = sixDigitFormat.format(swiss[1]);
            }
        } else if (format == 8) {
            // Plain decimal degrees
            result[0] = new StringBuffer().append(fiveDecimalFormat.format(sourceLatitude)).toString();
            result[1] = new StringBuffer().append(fiveDecimalFormat.format(sourceLongitude)).toString();
        }
        return result;
    }

    /**
     * Converts a British National Grid reference (e.g. "SU 123 456" or "SU123456")
     * to WGS84 latitude and longitude in degrees.
     */
    public static double[] parseOsgbGridReference(String grid) {
        // Accepts two letters followed by an even number of digits, with or without spaces; a null
        // or one-character string throws, and non-digits throw NumberFormatException.
        String spaced = grid;
        // A compact form such as SU123456 is split into halves, giving SU 123 456, so both inputs
        // take the same path below.
        if (!grid.contains(" ") && grid.charAt(0) >= 'H' && grid.charAt(0) <= 'T'
                && grid.charAt(1) >= 'A' && grid.charAt(1) <= 'Z') {
            String digitPart = grid.substring(2);
            String halves = digitPart.substring(0, digitPart.length() / 2) + " "
                    + digitPart.substring(digitPart.length() / 2);
            spaced = grid.substring(0, 2) + " " + halves;
        }
        String[] parts = spaced.split(" ");
        // The spaced form must have at least three groups, because parts[2] is read whenever a
        // space exists; SU 123456 alone throws ArrayIndexOutOfBoundsException.
        String compact = new StringBuilder().append(parts[0]).append(parts.length > 1 ? parts[1] + parts[2] : "")
                .toString();
        char majorSquare = compact.charAt(0);
        int minorSquare = compact.charAt(1);
        // Half the digits are easting and half northing, e.g. SU123456 gives 3 each, so 123 and
        // 456.
        int digitCount = (compact.length() - 2) / 2;
        int split = digitCount + 2;
        int easting = Integer.parseInt(compact.substring(2, split));
        int northing = Integer.parseInt(compact.substring(split));
        // Scales short references to metres: 2 digits times 1000, 3 times 100, 4 times 10, so 123
        // and 456 become 12300 and 45600; 1 or 5 digits are left as they are.
        if (digitCount == 2) {
            easting *= 1000;
            northing *= 1000;
        } else if (digitCount == 3) {
            easting *= 100;
            northing *= 100;
        } else if (digitCount == 4) {
            easting *= 10;
            northing *= 10;
        }
        // The first letter adds the 500 km block offset: H is 1000 km north, N is 500 km north, O
        // is 500 km north and east, T is 500 km east; S and any other letter add nothing.
        if (majorSquare == 'H') {
            northing += 1000000;
        } else if (majorSquare == 'N') {
            northing += 500000;
        } else if (majorSquare == 'O') {
            northing += 500000;
            easting += 500000;
        } else if (majorSquare == 'T') {
            easting += 500000;
        }
        int squareIndex = (minorSquare > 73 ? minorSquare - 1 : minorSquare) - 65;
        double squareEasting = squareIndex % 5 * 100000;
        double squareNorthing = (4.0 - Math.floor(squareIndex / 5)) * 100000.0;
        double fullEasting = easting + squareEasting;
        double northingValue = northing;
        double fullNorthing = StringUtils.add(northingValue, northingValue, northingValue, squareNorthing);
        double latOrigin = Math.toRadians(49.0);
        double lonOrigin = Math.toRadians(-2.0);
        // Subtracting the false northing of -100000 measures the northing from the projection
        // origin.
        double northingFromOrigin = fullNorthing - -100000.0;
        // The first latitude guess divides the northing by a fixed radius; the loop below then
        // corrects it.
        double lat = northingFromOrigin / 6.375020480988971E06 + latOrigin;
        double remainder;
        // Iterate the latitude until the meridional arc matches the northing
        do {
            // Each pass compares the meridional arc at the current latitude with the target
            // northing and moves the latitude by the residual, repeating while the residual is
            // still 0.001 m or more.
            double dLat = lat - latOrigin;
            double sumLat = lat + latOrigin;
            double meridian = 1.0016767257673973 * dLat - Math.cos(sumLat) * (Math.sin(dLat) * 0.0050280722824740985)
                    + Math.cos(sumLat * 2.0) * (Math.sin(dLat * 2.0) * 5.258157614724851e-06)
                    - Math.cos(sumLat * 3.0) * (Math.sin(dLat * 3.0) * 6.83150200284311e-09);
            remainder = northingFromOrigin - meridian * 6.353722489488311E06;
            lat += remainder / 6.375020480988971E06;
        } while (remainder >= 0.001);
        // nu and rho are the two radii of curvature at the footprint latitude, and VII to XIIA are
        // the series coefficients of the inverse projection.
        final double nu = Math.pow(1.0 - sinSquared(lat) * 0.006670540074149084, -0.5) * 6.375020480988971E06;
        final double rho = Math.pow(1.0 - sinSquared(lat) * 0.006670540074149084, -1.5) * 6.332495651397012E06;
        final double nuOverRho = nu / rho;
        final double eta2 = nuOverRho - 1.0;
        final double VII = Math.tan(lat) / (2.0 * rho * nu);
        final double VIII = (tanSquared(lat) * 3.0 + 5.0 + eta2 - tanSquared(lat) * 9.0 * eta2)
                * (Math.tan(lat) / (Math.pow(nu, 3.0) * (rho * 24.0)));
        final double IX = (tanSquared(lat) * (tanSquared(lat) * 45.0) + (tanSquared(lat) * 90.0 + 61.0))
                * (Math.tan(lat) / (Math.pow(nu, 5.0) * (rho * 720.0)));
        final double X = 1.0 / Math.cos(lat) / nu;
        final double XI = (tanSquared(lat) * 2.0 + nuOverRho) * (1.0 / Math.cos(lat) / (nu * 6.0 * nu * nu));
        final double XII = (tanSquared(lat) * (tanSquared(lat) * 24.0) + (tanSquared(lat) * 28.0 + 5.0))
                * (1.0 / Math.cos(lat) / (Math.pow(nu, 5.0) * 120.0));
        final double XIIA = (tanSquared(lat) * (tanSquared(lat) * (tanSquared(lat) * 720.0))
                + (tanSquared(lat) * (tanSquared(lat) * 1320.0) + (tanSquared(lat) * 662.0 + 61.0)))
                * (1.0 / Math.cos(lat) / (Math.pow(nu, 7.0) * 5040.0));
        // The offset from the false easting of 400000 drives the even-power latitude terms and the
        // odd-power longitude terms.
        final double dE = fullEasting - 400000.0;
        final double osgbLat = Math.pow(dE, 4.0) * VIII + (lat - Math.pow(dE, 2.0) * VII) - Math.pow(dE, 6.0) * IX;
        final double osgbLon = Math.pow(dE, 5.0) * XII + (X * dE + lonOrigin - Math.pow(dE, 3.0) * XI)
                - Math.pow(dE, 7.0) * XIIA;
        final double[] osgb = new double[2];
        osgb[0] = Math.toDegrees(osgbLat);
        osgb[1] = Math.toDegrees(osgbLon);
        // Undoes the datum shift used by formatLocation format 5: geocentric coordinates with zero
        // height, then the same Helmert form with the translations and rotations negated and a
        // scale of 0.9999795106.
        final double fi = Math.toRadians(osgb[0]);
        final double lambda = Math.toRadians(osgb[1]);
        // OSGB36 to WGS84 via cartesian coordinates
        final double nuAiry = 6377563.396 / Math.sqrt(1.0 - sinSquared(fi) * 0.006670540074149084);
        final double xa = Math.cos(lambda) * (Math.cos(fi) * (nuAiry + 0.0));
        final double ya = Math.sin(lambda) * (Math.cos(fi) * (nuAiry + 0.0));
        final double za = Math.sin(fi) * (nuAiry * 0.9933294599258509 + 0.0);
        final double rx = Math.toRadians(4.172222e-05);
        final double ry = Math.toRadians(6.861111e-05);
        final double rz = Math.toRadians(0.00023391666);
        final double xb = ry * za + (-rx * ya + (0.9999795106 * xa + 446.448));
        final double yb = -rx * za + (ya * 0.9999795106 + (rz * xa + -124.157));
        final double zb = za * 0.9999795106 + (rx * ya + (-ry * xa + 542.06));
        final double lonWgs = Math.toDegrees(Math.atan(yb / xb));
        final double p = Math.sqrt(yb * yb + xb * xb);
        // The nine fixed iterations now use the ellipsoid from the first step of the forward
        // conversion, so the returned latitude and longitude are on that datum.
        double latk = Math.atan(zb / (0.99330562 * p));
        for (int i = 1; i < 10; i++) {
            double nuE2 = 6378137.0 / Math.sqrt(1.0 - sinSquared(latk) * 0.00669438) * 0.00669438;
            latk = Math.atan((Math.sin(latk) * nuE2 + zb) / p);
        }
        // Returns latitude at index 0 and longitude at index 1, both in degrees.
        return new double[]{Math.toDegrees(latk), lonWgs};
    }

    /**
     * Parses an MGRS reference of four space-separated groups into a PointF with longitude in x
     * and latitude in y; for references it cannot place it returns a new PointF, whose coordinates
     * default to zero.
     */
    public static PointF parseGridReference(String grid) {
        PointF res = new PointF();
        final String[] vals = grid.split(" ");
        char[] coords = {'A', 'A', 'A'};
        // The first group is the zone number followed by one band letter, e.g. 31U gives zone 31
        // and band U.
        int zone = Integer.valueOf(vals[0].substring(0, vals[0].length() - 1));
        coords[0] = vals[0].charAt(vals[0].length() - 1);
        coords[1] = vals[1].charAt(0);
        coords[2] = vals[1].charAt(1);
        double easting = Double.valueOf(vals[2]);
        // Short digit groups are scaled to metres: 4 digits times 10, 3 times 100, 2 times 1000,
        // so 201 becomes 20100; 1 or 5 digits are left as they are.
        if (vals[2].length() == 4) easting *= 10;
        if (vals[2].length() == 3) easting *= 100;
        if (vals[2].length() == 2) easting *= 1000;
        double northing = Double.valueOf(vals[3]);
        if (vals[3].length() == 4) northing *= 10;
        if (vals[3].length() == 3) northing *= 100;
        if (vals[3].length() == 2) northing *= 1000;
        final char band = coords[0];
        // E.g.: 31U DS 20191 14016
        if (band == 'X' && (zone == 32 || zone == 34 || zone == 36)) return res;
        int set = zone % 6;
        // A remainder of 0 is treated as set 6, e.g. zone 30, so the switch sees values from 1 to
        // 6.
        if (set == 0) set = 6;
        int firstColumn;
        int lastColumn;
        // Each set allows one run of column letters: A to H for sets 1 and 4, J to R for 2 and 5,
        // S to Z for 3 and 6; a letter outside the run returns the empty point.
        switch (set) {
            case 1:
            case 4:
                firstColumn = 65;
                lastColumn = 72;
                break;
            case 2:
            case 5:
                firstColumn = 74;
                lastColumn = 82;
                break;
            case 3:
            case 6:
                firstColumn = 83;
                lastColumn = 90;
                break;
            default:
                firstColumn = 65;
                lastColumn = 65;
                break;
        }
        // Even sets start their row letters 1500000 m further on, matching the offset subtracted
        // in formatLocation format 4.
        double rowOffset = set % 2 == 0 ? 1500000.0 : 0.0;
        char column = coords[1];
        if (column >= firstColumn && column <= lastColumn) {
            char row = coords[2];
            if (row <= 'V') {
                double rowIndex = row - 65;
                double this_n = StringUtils.multiplyAdd(rowIndex, rowIndex, rowIndex, 100000.0, rowOffset);
                // The column index counts from 1 within the set, e.g. D in set 1 gives 68 - 65 - 0
                // + 1 = 4.
                double columnIndex = column - 65 - (firstColumn - 65) + 1;
                double this_e = StringUtils.multiply(columnIndex, columnIndex, columnIndex, 100000.0);
                if (firstColumn == 74 && column > 'O') this_e -= 100000.0;
                if (row > 'O') this_n -= 100000.0;
                if (row > 'I') this_n -= 100000.0;
                // Row northings are kept within one 2000000 m cycle.
                if (this_n >= 2000000D) this_n -= 2000000D;
                int num = band - 'A';
                final double[][] N_MIN = bandTable;
                double startNorthing;
                if (band >= 'C' && band <= 'H') {
                    num -= 2;
                    startNorthing = N_MIN[num][1];
                } else if (band >= 'J' && band <= 'N') {
                    startNorthing = N_MIN[num - 3][1];
                } else {
                    if (band < 'P' || band > 'X') {
                        return res;
                    }
                    num -= 4;
                    startNorthing = N_MIN[num][1];
                }
                double reducedNorthing;
                // The empty loop leaves the band's starting northing modulo 2000000, e.g. band U
                // starts at 5300000, which reduces to 1300000.
                for (reducedNorthing = startNorthing; reducedNorthing >= 2000000D; reducedNorthing -= 2000000D) {
                }
                // The row's place in the cycle is measured from the band start and wrapped when
                // negative: a row at 1400000 in band U gives 100000, so the full northing is
                // 5400000 plus the digits.
                double offset = this_n - reducedNorthing;
                double fullEasting = this_e + easting;
                double fullNorthing = startNorthing + (offset < 0.0 ? offset + 2000000D : offset) + northing;
                // Passes the first group, e.g. 31U, so utmToPoint can read the zone and hemisphere
                // from it.
                return utmToPoint(fullNorthing, fullEasting, vals[0], res);
            }
        }
        return res;
    }

    /**
     * Parses an ISO-style UTC timestamp with or without milliseconds into epoch milliseconds; text
     * after the seconds is not parsed and not checked, so a trailing zone suffix is ignored.
     */
    public static long parseDateTime(String value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        // A failed parse leaves the position index at 0 and only sets the error index, so the
        // fallback pattern below starts from the beginning too.
        java.util.Date date = format.parse(value, position);
        if (date == null) {
            SimpleDateFormat fallback = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            fallback.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = fallback.parse(value, position);
            if (date == null) {
                // The exception message carries the value and the error index left by the failed
                // fallback parse.
                throw new IllegalArgumentException(StringUtils.builderOf("Invalid dateTime value: '", value, "' (at position ")
                        .append(position.getErrorIndex()).append(")").toString());
            }
        }
        return date.getTime();
    }

    /**
     * Inverts the UTM projection for an easting and northing in the zone named by zoneString
     * (number plus band letter) and writes longitude to out.x and latitude to out.y in degrees,
     * reusing out or allocating one when it is null.
     */
    public static PointF utmToPoint(double northing, double easting, final String zoneString, PointF out) {
        if (out == null) out = new PointF(0, 0);
        // e1 comes from the squared eccentricity and drives the sine series that turns the arc
        // angle mu into the footprint latitude.
        final double e1 = (1.0 - Math.sqrt(0.99330562)) / (Math.sqrt(0.99330562) + 1.0);
        final double x = easting - 500000.0;
        int zone = Integer.parseInt(zoneString.substring(0, zoneString.length() - 1).trim());
        char band = zoneString.charAt(zoneString.length() - 1);
        // Bands from N onward are northern; earlier bands have the 10000000 m southern offset
        // removed first.
        final double y = band - 'N' >= 0 ? northing : northing - 10000000.0;
        zone--;
        // Central meridian of the zone after the decrement, e.g. zone 31 gives 30 * 6 - 180 + 3 =
        // 3 degrees.
        final double lam0 = zone * 6 - 180 + 3;
        // Footprint latitude from the meridional arc
        final double mu = y / 0.9996 / 6.367449145945056E06;
        final double p1 = e1 * 3.0 / 2.0 - 27.0 * e1 * e1 * e1 / 32.0;
        double fi1 = Math.sin(mu * 2.0) * p1 + mu;
        fi1 = Math.sin(mu * 4.0) * (21.0 * e1 * e1 / 16.0 - 55.0 * e1 * e1 * e1 * e1 / 32.0) + fi1;
        fi1 = Math.sin(mu * 6.0) * (151.0 * e1 * e1 * e1 / 96.0) + fi1;
        // N1, T1, C1 and R1 are the radius, tangent and curvature terms at the footprint latitude,
        // and D is the easting offset in units of the scaled radius N1.
        final double N1 = 6378137.0 / Math.sqrt(1.0 - Math.sin(fi1) * (Math.sin(fi1) * 0.00669438));
        final double T1 = Math.tan(fi1) * Math.tan(fi1);
        final double C1 = Math.cos(fi1) * (Math.cos(fi1) * 0.006739496752268451);
        final double R1 = 6.33543932722994E06 / Math.pow(1.0 - Math.sin(fi1) * (Math.sin(fi1) * 0.00669438), 1.5);
        final double D = x / (0.9996 * N1);
        final double latFactor = Math.tan(fi1) * N1 / R1;
        final double c1Squared3 = 3.0 * C1 * C1;
        final double lonOffset = ((24.0 * T1 * T1 + (28.0 * T1 + (5.0 - C1 * 2.0) - c1Squared3 + 0.05391597401814761))
                * D * D * D * D * D / 120.0 + (D - (T1 * 2.0 + 1.0 + C1) * D * D * D / 6.0)) / Math.cos(fi1)
                * 57.29577951308232;
        // Latitude is the footprint latitude minus a series in even powers of D, converted from
        // radians to degrees by the factor 57.29577951308232; storing it as float keeps only about
        // seven significant digits.
        out.y = (float) ((fi1 - ((45.0 * T1 * T1 + (298.0 * C1 + (90.0 * T1 + 61.0)) - 1.6983531815716497 - c1Squared3)
                * D * D * D * D * D * D / 720.0 + (D * D / 2.0 - (10.0 * C1 + (T1 * 3.0 + 5.0)
                - 4.0 * C1 * C1 - 0.06065547077041606) * D * D * D * D / 24.0)) * latFactor) * 57.29577951308232);
        // Longitude is the odd-power series in D, divided by cos(fi1) and converted to degrees,
        // added to the zone's central meridian.
        out.x = (float) (lonOffset + lam0);
        return out;
    }

    /**
     * Converts a distance in kilometres exactly as formatDistance does and appends a space and the
     * label at index unit from the distance-format array.
     */
    public static String formatDistanceWithUnit(double value, int unit) {
        final Resources rc = AFTrack.getAppContext().getResources();
        switch (unit) {
            case 0:
                value = kmhToKnots(value);
                break;
            case 1:
                value = knotsToMph(kmhToKnots(value));
                break;
        }
        StringBuffer buffer = new StringBuffer();
        // The test is signed, so a negative distance always takes the three-decimal branch, e.g.
        // 0.25 gives 0.250 and 12.34 gives 12.3, each followed by its label.
        if (value < 1.0) {
            buffer.append(threeDecimalFormat.format(value));
            buffer.append(' ');
            buffer.append(rc.getStringArray(R.array.entryvalues_list_distformat)[unit]);
        } else {
            buffer.append(oneDecimalFormat.format(value));
            buffer.append(' ');
            buffer.append(rc.getStringArray(R.array.entryvalues_list_distformat)[unit]);
        }
        return buffer.toString();
    }

    /**
     * Takes metres and picks the scale by size: one decimal with the unit label from 1 unit
     * upward, otherwise a smaller unit; a non-breaking space keeps the number and label together.
     */
    public static String formatDistanceAuto(double value, int unit) {
        final Resources rc = AFTrack.getAppContext().getResources();
        // The metres become kilometres first, so the conversion switch below receives the same
        // input as formatDistance.
        value = value / 1000.0;

        switch (unit) {
            case 0:
                value = kmhToKnots(value);
                break;
            case 1:
                value = knotsToMph(kmhToKnots(value));
                break;
        }
        // Written as a negated test, so NaN also takes this branch and prints with the label.
        if (!(value < 1.0)) {
            return new StringBuffer()
                    .append(oneDecimalFormat.format(value))
                    .append("\u00A0")
                    .append(rc.getStringArray(R.array.entryvalues_list_distformat)[unit])
                    .toString();
        } else {
            final StringBuffer buf = new StringBuffer();
            final String formatIdentifier = rc.getStringArray(R.array.entryvalues_list_distformat)[unit];
            // With the km label, values under 1 are shown as whole metres truncated toward zero,
            // e.g. 850 m gives 850 m.
            if (formatIdentifier.equals("km")) {
                return buf.append((int) (value * 1000))
                        .append("\u00A0m")
                        .toString();
            } else if (formatIdentifier.equals("mi")) {
                // With the mi label, the miles are multiplied by 5280 and truncated, e.g. 850 m
                // gives about 0.529 miles and prints 2794 ft.
                return buf.append((int) (value * 5280))
                        .append("\u00A0ft")
                        .toString();
            } else {
                // Any other label keeps the converted value with three decimals followed by that
                // label.
                return buf.append(threeDecimalFormat.format(value))
                        .append("\u00A0")
                        .append(rc.getStringArray(R.array.entryvalues_list_distformat)[unit])
                        .toString();
            }
        }
    }
}
