/*
 * Turns Signal K delta JSON into app state. updateVessel fills a ShipInfo for another vessel from
 * its update list and passes it to AisShipStore.handleAisMessage, while updateOwnVessel pushes the
 * own boat's navigation, wind, depth and GNSS values into a GpsTracker. Both walk the updates
 * array and then each entry's values array, choosing a branch by the entry's path string. Radian
 * angles become degrees and speeds go through GeoFormat.msToKnots, most of them truncated to one
 * decimal by truncateToTenth. Static fields carry state between calls: selfId is set when a vessel
 * update turns out to be the own boat, and hdop is the accuracy used for later position fixes.
 */
package app.gps;

import android.os.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.GeoFormat;
import app.log.RollingAverage;
import app.track.AisShipStore;
import app.track.GpsTracker;
import app.track.ShipInfo;

public abstract class SignalKParser {
    /**
     * Source name of the vessel update that was recognised as the own boat; updateVessel sets it
     * when it meets an own-boat path.
     */
    public static String selfId;
    /**
     * Value passed to setAccuracyMeters on each position fix. It stays 25 until a navigation.gnss
     * entry replaces it with six times the reported horizontal dilution.
     */
    public static double hdop = 25.0d;
    public static JSONObject lastMessage = null;
    /**
     * Parses ETAs that carry a time but no date, such as 00-00T14:30Z. The quoted prefix must
     * match literally.
     */
    public static final SimpleDateFormat timeOnlyFormat = new SimpleDateFormat("'00-00T'HH:mm'Z'");
    /**
     * Parses ETAs that carry a month and day, such as 03-15T08:00Z. The pattern has no year, so
     * parsing yields 1970 and the caller puts in the current year.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM-dd'T'HH:mm'Z'");

    /**
     * Truncates toward zero through an int cast instead of rounding: 12.37 gives 12.3 and -12.37
     * gives -12.3. Magnitudes above about 214 million saturate at the int limits, and NaN becomes
     * 0.
     */
    public static double truncateToTenth(double value) {
        double tenths = (int) (value * 10.0d);
        return tenths / 10.0d;
    }

    /**
     * Applies every path/value pair in updates to shipInfo, then cleans the text fields, derives
     * the stern and starboard offsets and hands the ship to the store. Fields whose path never
     * appears keep their earlier values, so repeated deltas build up one record. A JSON shape
     * error from getJSONObject, getJSONArray or getDouble propagates as JSONException and leaves
     * shipInfo partly updated, without the final hand-off.
     */
    public static void updateVessel(ShipInfo shipInfo, String sourceName, JSONArray updates) throws JSONException {
        for (int i = 0; i < updates.length(); i++) {
            JSONArray values = updates.getJSONObject(i).getJSONArray("values");
            values.toString().contains("rateOfTurn");
            for (int j = 0; j < values.length(); j++) {
                String path = values.getJSONObject(j).optString("path");
                // A path containing any of these fragments marks the update as the own boat's and
                // sends control to the else branch far below. The match is by substring, so for
                // example navigation.gnss.satellites also counts.
                if (!path.contains("angleApparent") && !path.contains("speedApparent") && !path.contains("speedTrue") && !path.contains("angleTrueWater") && !path.contains("belowTransducer") && !path.contains("navigation.gnss")) {
                    if (path.equals("navigation.speedOverGround")) {
                        // Speed over ground is converted with GeoFormat.msToKnots and then
                        // truncated to a tenth.
                        shipInfo.speed = truncateToTenth(GeoFormat.msToKnots(values.getJSONObject(j).getDouble("value")));
                    } else if (path.equals("navigation.courseOverGroundTrue") || path.equals("navigation.courseOverGround")) {
                        // 57.29577951308232 is degrees per radian (180/π), so a course of 1.5708
                        // rad gives 90.0 degrees after truncation.
                        shipInfo.course = truncateToTenth(values.getJSONObject(j).getDouble("value") * 57.29577951308232d);
                    } else if (path.equals("navigation.headingTrue")) {
                        // True heading uses the same radian-to-degree conversion and truncation as
                        // the course.
                        shipInfo.heading = truncateToTenth(values.getJSONObject(j).getDouble("value") * 57.29577951308232d);
                    } else if (path.equals("navigation.state")) {
                        // The state text is trimmed and then matched exactly, case included.
                        // "moored" gives 5, but "Moored" or any other text not listed gives -1.
                        String state = values.getJSONObject(j).getString("value").trim();
                        Handler handler = AisShipStore.handler;
                        int navStatus;
                        switch (state) {
                            case "not under command":
                                navStatus = 2;
                                break;
                            case "Reserved for future use-14":
                                navStatus = 14;
                                break;
                            case "restricted manouverability":
                                navStatus = 3;
                                break;
                            case "moored":
                                navStatus = 5;
                                break;
                            case "aground":
                                navStatus = 6;
                                break;
                            case "anchored":
                                navStatus = 1;
                                break;
                            case "fishing":
                                navStatus = 7;
                                break;
                            case "motoring":
                                navStatus = 0;
                                break;
                            case "constrained by draft":
                                navStatus = 4;
                                break;
                            case "sailing":
                                navStatus = 8;
                                break;
                            default:
                                navStatus = -1;
                                break;
                        }
                        shipInfo.navStatus = navStatus;
                    } else if (path.equals("navigation.rateOfTurn")) {
                        // Only the sign of the rate of turn is stored: a negative rate gives -1, a
                        // positive one gives 1, and zero or a missing value gives -128.
                        double rateOfTurn = values.getJSONObject(j).optDouble("value", 0.0d);
                        if (rateOfTurn < 0.0d) {
                            shipInfo.specialManeuver = -1;
                        } else if (rateOfTurn > 0.0d) {
                            shipInfo.specialManeuver = 1;
                        } else {
                            shipInfo.specialManeuver = -128;
                        }
                        Math.pow(rateOfTurn / 4.733d, 2.0d);
                    } else if (path.equals("navigation.position")) {
                        // A combined position object. A latitude or longitude missing inside it
                        // becomes 0.0 instead of raising an error.
                        JSONObject position = values.getJSONObject(j).getJSONObject("value");
                        shipInfo.latitude = position.optDouble("latitude", 0.0d);
                        shipInfo.longitude = position.optDouble("longitude", 0.0d);
                    } else if (path.equals("navigation.position.latitude")) {
                        // A split latitude is stored here. Its longitude is handled in the final
                        // else of this chain.
                        shipInfo.latitude = values.getJSONObject(j).optDouble("value", 0.0d);
                    } else if (!path.equals("navigation.position.longitude")) {
                        if (path.equals("navigation.position.altitude")) {
                            // Altitude is truncated to a tenth, and a missing value becomes 0.0.
                            shipInfo.altitude = truncateToTenth(values.getJSONObject(j).optDouble("value", 0.0d));
                        } else if (!path.equals("navigation.position.timestamp")) {
                            if (path.equals("communication.callsignVhf")) {
                                shipInfo.callsign = values.getJSONObject(j).getString("value").trim();
                            } else if (!path.equals("communication.callsignHf")) {
                                // mmsi and uuid entries are skipped, so they never touch the
                                // record.
                                if (path.equals("mmsi") || path.equals("uuid")) {
                                    continue;
                                }
                                if (path.equals("name")) {
                                    shipInfo.shipName = values.getJSONObject(j).getString("value").trim();
                                } else if (path.equals("atonType")) {
                                    // A missing id yields 0, which still overwrites shipType. Only
                                    // an explicit -1 leaves shipType as it was.
                                    int atonType = values.getJSONObject(j).getJSONObject("value").optInt("id", 0);
                                    if (atonType != -1) {
                                        shipInfo.shipType = atonType;
                                    }
                                } else if (path.equals("navigation.destination")) {
                                    // The destination object's commonName is used, or an empty
                                    // string when that key is absent.
                                    shipInfo.destination = values.getJSONObject(j).getJSONObject("value").optString("commonName", "").trim();
                                } else if (path.equals("navigation.destination.commonName")) {
                                    shipInfo.destination = values.getJSONObject(j).optString("value", "").trim();
                                } else if (path.equals("navigation.courseGreatCircle.activeRoute.estimatedTimeOfArrival")) {
                                    String eta = values.getJSONObject(j).optString("value", "").trim();
                                    // An empty ETA and the two listed values leave eta unchanged.
                                    if (eta.length() > 0 && !eta.equals("00-00T00:00Z") && !eta.equals("00-00T24:60Z")) {
                                        Calendar calendar = Calendar.getInstance();
                                        (eta.startsWith("00-00T") ? timeOnlyFormat : dateTimeFormat).setTimeZone(TimeZone.getTimeZone("UTC"));
                                        try {
                                            SimpleDateFormat simpleDateFormat = eta.startsWith("00-00T") ? timeOnlyFormat : dateTimeFormat;
                                            calendar.setTime(simpleDateFormat.parse(eta));
                                            // The calendar's local-zone date fields take the
                                            // current year and, for time-only values, today's
                                            // month and day as well. With a UTC device zone,
                                            // 00-00T14:30Z becomes today at 14:30, and
                                            // 03-15T08:00Z becomes March 15 of this year.
                                            calendar.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
                                            if (eta.startsWith("00-00T")) {
                                                calendar.set(Calendar.MONTH, Calendar.getInstance().get(Calendar.MONTH));
                                                calendar.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                                            }
                                            shipInfo.eta = calendar.getTimeInMillis();
                                        } catch (ParseException e) {
                                            // A value that fails to parse is printed and skipped,
                                            // and eta keeps its earlier value.
                                            e.printStackTrace();
                                        }
                                    }
                                } else if (path.equals("registrations")) {
                                    // The IMO number is read from the registrations object, or an
                                    // empty string when it is absent.
                                    shipInfo.imo = values.getJSONObject(j).getJSONObject("value").optString("imo", "");
                                } else if (path.equals("design.length")) {
                                    // The overall length is rounded to the nearest whole unit, so
                                    // 19.6 gives 20. A result of zero retries the same key read as
                                    // an int.
                                    shipInfo.length = (int) (values.getJSONObject(j).getJSONObject("value").optDouble("overall", 0.0d) + 0.5d);
                                    if (shipInfo.length == 0) {
                                        shipInfo.length = values.getJSONObject(j).getJSONObject("value").optInt("overall", 0);
                                    }
                                } else if (path.equals("design.beam")) {
                                    // The beam is rounded the same way, but getDouble throws when
                                    // the value is missing.
                                    shipInfo.width = (int) (values.getJSONObject(j).getDouble("value") + 0.5d);
                                } else if (path.equals("design.draft")) {
                                    // The draught is stored in tenths: a maximum of 2.34 gives 23.
                                    shipInfo.draught = (int) ((values.getJSONObject(j).getJSONObject("value").optDouble("maximum", 0.0d) * 10.0d) + 0.5d);
                                } else if (path.equals("sensors.ais.fromBow")) {
                                    // Rounded to the nearest integer. Used below together with
                                    // length to derive toStern.
                                    shipInfo.toBow = (int) (values.getJSONObject(j).getDouble("value") + 0.5d);
                                } else if (path.equals("sensors.ais.fromCenter")) {
                                    // Rounded to the nearest integer. Used below together with
                                    // width to derive toStarboard.
                                    shipInfo.toPort = (int) (values.getJSONObject(j).getDouble("value") + 0.5d);
                                } else if (path.equals("design.aisShipType")) {
                                    shipInfo.shipType = values.getJSONObject(j).getJSONObject("value").optInt("id", 0);
                                } else if (!path.equals("")) {
                                    if (path.equals("/")) {
                                        String name = values.getJSONObject(j).getJSONObject("value").optString("name", "");
                                        shipInfo.shipName = name;
                                        if (name != null) {
                                            shipInfo.shipName = name.trim();
                                        }
                                    }
                                } else {
                                    // An empty path carries the whole vessel object, so name,
                                    // callsign, imo and destination are read from its keys at
                                    // once. Missing keys become empty strings, which clears values
                                    // set earlier.
                                    JSONObject vessel = values.getJSONObject(j).getJSONObject("value");
                                    shipInfo.shipName = vessel.optString("name", "");
                                    shipInfo.callsign = vessel.optString("callsign", "");
                                    shipInfo.imo = vessel.optString("imo", "");
                                    shipInfo.destination = vessel.optString("destination.commonName", "");
                                    vessel.optInt("atonType", -1);
                                    if (shipInfo.shipName.length() > 0) {
                                        shipInfo.shipName = shipInfo.shipName.trim();
                                    }
                                    if (shipInfo.callsign.length() > 0) {
                                        shipInfo.callsign = shipInfo.callsign.trim();
                                    }
                                    if (shipInfo.imo.length() > 0) {
                                        shipInfo.imo = shipInfo.imo.trim();
                                    }
                                }
                            } else {
                                // The HF callsign goes into the same field as the VHF one, so
                                // whichever of the two comes later in the values wins.
                                shipInfo.callsign = values.getJSONObject(j).optString("value", "").trim();
                            }
                        }
                    } else {
                        shipInfo.longitude = values.getJSONObject(j).optDouble("value", 0.0d);
                    }
                } else {
                    // Own-boat data is handled here. The source is remembered, this MMSI is
                    // dropped from the pending list and unregistered, and the method returns at
                    // once, so the remaining values are not read and handleAisMessage is not
                    // called.
                    selfId = sourceName;
                    String mmsi = shipInfo.mmsi;
                    AisShipStore.pendingShips.remove(mmsi);
                    LocationRegistry.unregister(AisShipStore.context, mmsi);
                    return;
                }
            }
        }
        // The text is cut at the first '@' (character code 64), so "SEA@@@" gives "SEA". The ship
        // name below is cut the same way.
        if (shipInfo.callsign.contains("@")) {
            String callsign = shipInfo.callsign;
            shipInfo.callsign = callsign.substring(0, callsign.indexOf(64));
        }
        if (shipInfo.shipName.contains("@")) {
            String name = shipInfo.shipName;
            shipInfo.shipName = name.substring(0, name.indexOf(64));
        }
        // Angle brackets are escaped as HTML entities before trimming, so "A<B" becomes "A&lt;B".
        if (shipInfo.destination.length() > 0) {
            shipInfo.destination = shipInfo.destination.replaceAll("<", "&lt;");
            shipInfo.destination = shipInfo.destination.replaceAll(">", "&gt;");
            shipInfo.destination = shipInfo.destination.trim();
        }
        int length = shipInfo.length;
        // Derived only when both values are positive: length 20 with toBow 5 gives toStern 15.
        if (length > 0 && shipInfo.toBow > 0) {
            shipInfo.toStern = length - shipInfo.toBow;
        }
        int width = shipInfo.width;
        // Derived only when both values are positive: width 8 with toPort 3 gives toStarboard 5.
        if (width > 0 && shipInfo.toPort > 0) {
            shipInfo.toStarboard = width - shipInfo.toPort;
        }
        // This is reached only when no own-boat path was met in any update.
        AisShipStore.handleAisMessage(shipInfo);
    }

    /**
     * Feeds the own boat's Signal K values into gpsTracker. Nothing happens unless the first
     * update has a values array. That first update's timestamp is the only one used for position
     * fixes, whichever update they come from. Missing keys read with getDouble or getJSONObject
     * throw JSONException and skip all remaining values.
     */
    public static void updateOwnVessel(GpsTracker gpsTracker, JSONObject delta) throws JSONException {
        if (delta.getJSONArray("updates").getJSONObject(0).has("values")) {
            String timestamp = delta.getJSONArray("updates").getJSONObject(0).optString("timestamp", null);
            JSONArray updates = delta.getJSONArray("updates");
            int length = updates.length();
            // wind angle and speed are kept across values until both are known
            double angle = 0.0d;
            double speed = 0.0d;
            for (int i = 0; i < length; i++) {
                JSONArray values = updates.getJSONObject(i).getJSONArray("values");
                for (int j = 0; j < values.length(); j++) {
                    String path = values.getJSONObject(j).optString("path");
                    // The apparent angle is converted from radians to degrees. Once both angle and
                    // speed are non-zero, the bearing is locked, setWind gets the speed in knots
                    // with true as its flag, and the pair is cleared. A zero angle or speed never
                    // completes a pair.
                    if (path.equals("environment.wind.angleApparent")) {
                        angle = 57.29577951308232d * values.getJSONObject(j).getDouble("value");
                        if (angle != 0.0d && speed != 0.0d) {
                            gpsTracker.hasBearing = true;
                            GpsTracker.bearingLocked = true;
                            gpsTracker.setWind(GeoFormat.msToKnots(speed), angle, true);
                            angle = 0.0d;
                            speed = 0.0d;
                        }
                    } else if (path.equals("environment.wind.speedApparent")) {
                        speed = values.getJSONObject(j).getDouble("value");
                        if (angle != 0.0d && speed != 0.0d) {
                            gpsTracker.hasBearing = true;
                            GpsTracker.bearingLocked = true;
                            gpsTracker.setWind(GeoFormat.msToKnots(speed), angle, true);
                            angle = 0.0d;
                            speed = 0.0d;
                        }
                    } else if (path.equals("environment.wind.speedTrue")) {
                        // The true-wind branches lock the speed and pass false instead. The flag
                        // follows whichever path completes the pair, so an apparent angle followed
                        // by speedTrue is sent with false.
                        speed = values.getJSONObject(j).getDouble("value");
                        if (angle != 0.0d && speed != 0.0d) {
                            gpsTracker.hasBearing = true;
                            GpsTracker.speedLocked = true;
                            gpsTracker.setWind(GeoFormat.msToKnots(speed), angle, false);
                            angle = 0.0d;
                            speed = 0.0d;
                        }
                    } else if (path.equals("environment.wind.directionTrue")) {
                        angle = values.getJSONObject(j).getDouble("value") * 57.29577951308232d;
                        if (angle != 0.0d && speed != 0.0d) {
                            gpsTracker.hasBearing = true;
                            GpsTracker.speedLocked = true;
                            gpsTracker.setWind(GeoFormat.msToKnots(speed), angle, false);
                            angle = 0.0d;
                            speed = 0.0d;
                        }
                    } else if (path.equals("environment.wind.angleTrueWater")) {
                        // angleTrueWater takes part in pairing, but completing a pair here only
                        // clears it, so no wind is set from it.
                        angle = values.getJSONObject(j).getDouble("value") * 57.29577951308232d;
                        if (angle != 0.0d && speed != 0.0d) {
                            angle = 0.0d;
                            speed = 0.0d;
                        }
                    } else if (path.equals("environment.current")) {
                        JSONObject current = values.getJSONObject(j).getJSONObject("value");
                        current.optDouble("setTrue", 0.0d);
                        current.optDouble("drift", 0.0d);
                    } else if (path.equals("navigation.courseOverGroundTrue") || path.equals("navigation.courseOverGround")) {
                        // Course over ground in degrees, truncated, becomes the tracker's bearing.
                        double course = values.getJSONObject(j).getDouble("value") * 57.29577951308232d;
                        gpsTracker.setBearing(truncateToTenth(course));
                    } else {
                        if (path.equals("navigation.speedOverGround")) {
                            double groundSpeed = values.getJSONObject(j).getDouble("value");
                            gpsTracker.setSpeed(truncateToTenth(GeoFormat.msToKnots(groundSpeed)));
                        } else if (path.equals("navigation.magneticVariation")) {
                            // Magnetic variation is converted to degrees without truncation and
                            // stored directly as the declination.
                            double variation = values.getJSONObject(j).getDouble("value") * 57.29577951308232d;
                            gpsTracker.declination = variation;
                        } else if (path.equals("navigation.courseOverGroundMagnetic") || path.equals("navigation.headingMagnetic")) {
                        } else {
                            if (path.equals("navigation.headingTrue")) {
                                double heading = values.getJSONObject(j).getDouble("value") * 57.29577951308232d;
                                // True heading in degrees, truncated, is passed to setRate.
                                gpsTracker.setRate(truncateToTenth(heading));
                            } else if (path.equals("navigation.speedThroughWater")) {
                                // When smoothing is on, the reading joins courseHistory and the
                                // rolling average replaces it before it is stored as
                                // secondarySpeed.
                                double waterSpeed = truncateToTenth(GeoFormat.msToKnots(values.getJSONObject(j).getDouble("value")));
                                if (gpsTracker.smoothingEnabled) {
                                    RollingAverage history = gpsTracker.courseHistory;
                                    history.add(waterSpeed);
                                    waterSpeed = history.getAverage();
                                }
                                gpsTracker.secondarySpeed = waterSpeed;
                            } else {
                                long time = 0;
                                if (path.equals("navigation.datetime")) {
                                    try {
                                        // A datetime that fails to parse is swallowed and leaves
                                        // time at 0, so only a positive result updates the
                                        // tracker.
                                        time = GeoFormat.parseDateTime(values.getJSONObject(j).getString("value"));
                                    } catch (Exception ignored) {
                                    }
                                    if (time > 0) {
                                        gpsTracker.setTimestamp(time);
                                    }
                                } else if (path.equals("navigation.position.timestamp")) {
                                    try {
                                        time = GeoFormat.parseDateTime(values.getJSONObject(j).getString("value"));
                                    } catch (Exception ignored) {
                                    }
                                    if (time <= 0) {
                                        continue;
                                    } else {
                                        gpsTracker.setTimestamp(time);
                                    }
                                } else if (path.equals("navigation.position.altitude")) {
                                } else if (path.equals("performance.velocityMadeGood")) {
                                } else if (path.equals("environment.depth.belowTransducer") || path.equals("environment.depth.belowKeel")) {
                                    double depth = values.getJSONObject(j).getDouble("value");
                                    gpsTracker.setDepth(truncateToTenth(depth));
                                } else if (path.equals("navigation.position")) {
                                    JSONObject position = values.getJSONObject(j).getJSONObject("value");
                                    double latitude = position.optDouble("latitude", 0.0d);
                                    double longitude = position.optDouble("longitude", 0.0d);
                                    // Each full position sets the accuracy from the static hdop
                                    // (25 until GNSS data arrives) and sets fix state 1. The first
                                    // update's timestamp is applied when it parses, and then
                                    // latitude and longitude are set in that order.
                                    gpsTracker.setAccuracyMeters(hdop);
                                    gpsTracker.setFixState(1);
                                    if (timestamp != null) {
                                        try {
                                            time = GeoFormat.parseDateTime(timestamp);
                                            if (time > 0) {
                                                gpsTracker.setTimestamp(time);
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    gpsTracker.setLatitude(latitude);
                                    gpsTracker.setLongitude(longitude);
                                } else if (path.equals("navigation.position.latitude")) {
                                    // A lone latitude only moves the latitude. Fix state, accuracy
                                    // and timestamp are applied when the longitude entry arrives.
                                    gpsTracker.setLatitude(values.getJSONObject(j).optDouble("value", 0.0d));
                                } else if (path.equals("navigation.position.longitude")) {
                                    double longitude = values.getJSONObject(j).optDouble("value", 0.0d);
                                    gpsTracker.setAccuracyMeters(hdop);
                                    gpsTracker.setFixState(1);
                                    if (timestamp != null) {
                                        try {
                                            time = GeoFormat.parseDateTime(timestamp);
                                            if (time > 0) {
                                                gpsTracker.setTimestamp(time);
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    gpsTracker.setLongitude(longitude);
                                } else if (!path.equals("mmsi") && !path.equals("uuid") && path.equals("navigation.gnss")) {
                                    JSONObject gnss = values.getJSONObject(j).getJSONObject("value");
                                    // Quality becomes the fix state and satellites the satellite
                                    // count; a missing key gives 0.
                                    gpsTracker.setFixState(gnss.optInt("quality", 0));
                                    gpsTracker.setSatelliteCount(gnss.optInt("satellites", 0));
                                    // The fraction is kept, so an HDOP of 1.8 is read as 1.8.
                                    // An HDOP of 2 gives an hdop of 12.
                                    double horizontalDilution = gnss.optDouble("horizontalDilution", 0.0d);
                                    // Six times the dilution is kept for later position fixes,
                                    // while the raw value goes to setHdop.
                                    hdop = horizontalDilution * 6.0d;
                                    gpsTracker.setHdop(horizontalDilution);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
