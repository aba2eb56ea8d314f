/*
 * Keeps AIS ship data in static state that every caller shares: a TreeMap of ShipRecord keyed by
 * MMSI, an SQLite database with a "ships" table, and the settings for the
 * closest-point-of-approach (CPA) alarm. The constructor resets that state and reads preferences,
 * and openDatabase opens the database. storeShipInfo and loadShipInfo copy ship details into and
 * out of the map, and closeDatabase writes the map back row by row before closing.
 * handleAisMessage hands each message to a low-priority thread, and computeCpa turns own and
 * remote position, speed and course into cpa and tcpa, starting an alarm service when a ship comes
 * inside the limit. The remaining helpers turn codes and MMSI strings into text labels.
 */
package app.track;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.media.RingtoneManager;
import android.os.Handler;
import android.support.v4.media.UiHandler;

import app.files.FileUtils;
import app.gps.LocationRegistry;
import app.log.GeoFormat;
import app.elevation.MapAttributeParser;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.AisAlarmService;

import util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class AisShipStore {
    /**
     * SimpleDateFormat is not thread-safe, so concurrent ship threads should not share this
     * instance without care.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MMM dd, HH:mm");
    public static int lastMsgType = -1, lastDataType = -1;
    public static int lastSequence = -1, lastIndex = -1, lastNavStatus = -1, lastShipType = -1, lastSpeed = -1;
    public static boolean initialized;
    public static Timer cleanupTimer = null;
    public static Context context = null;
    public static Handler handler = null;
    // known ships by mmsi
    public static TreeMap ships = null;
    /**
     * Concurrent map, so it can be touched from the per-message threads; it is emptied both here
     * on construction and by closeDatabase.
     */
    public static ConcurrentSkipListMap<String, ShipInfo> pendingShips;
    public static SQLiteDatabase database = null;
    public static File dbFile = null;
    public static boolean loading = false;
    public static boolean shipsEnabled = false;
    public static boolean alarmMooring = false;
    public static boolean showMooring = false;
    public static float cpaLimit = 0; // 0 disables the cpa check
    /**
     * Compared with tcpa, which computeCpa works out in minutes.
     */
    public static long cpaTimeLimit = 15; // default is 15 minutes
    // column indexes of the ships table, resolved once by LoaderThread
    public static int mmsiIndex = -1, nameIndex = -1, callsignIndex = -1, typeIndex = -1,
            lengthIndex = -1, widthIndex = -1, grpIndex = -1;

    /**
     * Resets the static state; initialized and shipsEnabled start false and the database stays unset
     * until openDatabase runs.
     */
    public AisShipStore(Context context, String path, UiHandler handler) {
        AisShipStore.context = context;
        AisShipStore.handler = handler;
        dbFile = new File(path);
        initialized = false;
        shipsEnabled = false;
        ships = new TreeMap<>();
        (pendingShips = new ConcurrentSkipListMap<>()).clear();
        // Runs before the database is dropped, so registrations made under the previous context
        // are cleared together with the rest of the state.
        LocationRegistry.unregister(AisShipStore.context, null);
        database = null;
        // A zero limit makes computeCpa return the no-danger values at once for every ship.
        cpaLimit = FileUtils.getCpaLimit(AFTrack.getAppContext());
        // Resets the look-ahead window to 15 minutes on each construction, whatever it was set to
        // before.
        cpaTimeLimit = 15L;
        // The flag is read from the "aisdontalarmmooring" preference; when true, computeCpa
        // reports no danger for any ship slower than GpsTracker.speedThreshold.
        alarmMooring = MapAttributeParser.getBooleanPreference("aisdontalarmmooring", false);
        showMooring = MapAttributeParser.getBooleanPreference("aisdontshowmooring", false);
    }

    // computes cpa and tcpa of the ship in a background thread
    static public void handleAisMessage(final ShipInfo ship) {

        // Messages are dropped while GPS is stopped or the database is being opened, so no update
        // thread runs against a half-open database.
        if (AFTrack.gpsServiceStopped) return;
        if (loading) return;
        // Each message gets its own minimum-priority thread, so several updates for one ship may
        // run at the same time.
        Thread t = new Thread(new ShipUpdateTask(0, ship));
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * update cpa and tcpa of a ship from the current own position, speed and bearing
     */
    public static void computeCpa(final ShipInfo ship, final ExtendedLocation current) {
        // cpa 100 and tcpa -100 are the no-danger values; every early return below writes the same
        // pair, so callers can test for either one.
        if (cpaLimit == 0) {
            ship.cpa = 100;
            ship.tcpa = -100;
            return;
        }
        if (ship.minDistance > cpaLimit) { // jump out
            ship.cpa = 100;
            ship.tcpa = -100;
            return;
        }
        // moored (5), at anchor (1) or not under command (2) at low speed
        if (alarmMooring) {
            if ((ship.navStatus == 5 ||
                    ship.navStatus == 1 ||
                    ship.navStatus == 2) &&
                    ship.speed < GpsTracker.speedThreshold
            ) {
                ship.cpa = 100;
                ship.tcpa = -100;
                return;
            }
        }
        if (alarmMooring && (ship.speed < GpsTracker.speedThreshold)) {
            ship.cpa = 100;
            ship.tcpa = -100;
            return;
        }
        // Own speed arrives in m/s and is turned into knots so it matches the remote ship's speed
        // units.
        long now = System.currentTimeMillis();
        // current data
        double spd = GeoFormat.msToKnots(current.getSpeed());
        double crs = current.getBearing();
        // remote data
        double rSpd = ship.speed;
        double rCrs = ship.course;
        double xDist, yDist;
        double sX, sY, rSx, rSy, dS;

        // Multiplying by 1852 turns knots into metres per hour before the near-zero test.
        if ((spd * 1852 < 0.000001) && (rSpd * 1852 < 0.000001)) { // jump out both ships don't move
            ship.cpa = 100;
            ship.tcpa = -100;
            return;
        }

        // distances in meters, 1852 m per nm
        xDist = (ship.longitude - current.getLongitude()) * 60 * 1852.0;
        yDist = (ship.latitude - current.getLatitude()) * 60 * 1852.0;
        xDist *= Math.cos(current.getLatitude() * Math.PI / 180.0);

        // 90-angle because it is calculated counterclockwise
        double spdMeterPerHour;
        spdMeterPerHour = spd * 1852.0;
        // Course is measured clockwise from north, so 90 minus course gives the usual
        // counterclockwise angle and x points east, y north; the vectors are in metres per hour.
        sX = spdMeterPerHour * Math.cos(Math.PI * (90 - crs) / 180.0);
        sY = spdMeterPerHour * Math.sin(Math.PI * (90 - crs) / 180.0);

        spdMeterPerHour = rSpd * 1852.0;
        rSx = spdMeterPerHour * Math.cos(Math.PI * (90 - rCrs) / 180.0); // speed vector
        rSy = spdMeterPerHour * Math.sin(Math.PI * (90 - rCrs) / 180.0); // speed vector

        double tMin, tMinDist;
        // dS is the squared length of the relative velocity, and tMin is the standard time of
        // closest approach, relative position dotted with (own minus remote velocity) over dS, in
        // hours. Example: own ship still, remote ship 1852 m east heading 270 at 10 kn gives rSx =
        // -18520, so tMin = 18520*1852/18520² = 0.1 h and tcpa = 6 minutes.
        dS = (sX - rSx) * (sX - rSx) + (sY - rSy) * (sY - rSy);
        if (Math.abs(dS) < 0.000001) tMin = 0; // avoid nan if both ships have the same speed vectors
        else
            tMin = ((sX - rSx) * xDist + (sY - rSy) * yDist) / dS;
        // A negative tcpa means the closest point is already behind, so that ship falls through to
        // the no-danger values at the end.
        double tcpa = tMin * 60; // minutes
        ship.tcpa = tcpa;
        if ((tcpa > 0) && (tcpa < cpaTimeLimit)) { // calculate cpa only for the nearest minutes
            double cLat = current.getLatitude(), cLon = current.getLongitude();
            // Both ships are moved along their course by speed times tMin, in metres, and the
            // distance between the two projected points becomes the cpa.
            PointF mine = FileUtils.destinationPoint(cLat, cLon, crs, spd * tMin * 1852.0, null);
            PointF remote = FileUtils.destinationPoint(ship.location.getLatitude(), ship.location.getLongitude(), rCrs, rSpd * tMin * 1852.0, null);
            PointF dist = FileUtils.rangeBearing(mine.y, mine.x, remote.y, remote.x, null);
            tMinDist = dist.x / 1852.0; // metres to nm
            // Read before cpa is overwritten, so the previous result decides whether this is a new
            // entry into the limit; a previous no-danger value of 100 counts as clear.
            boolean wasClear = ship.cpa >= cpaLimit;
            ship.cpa = tMinDist;
            if (tMinDist < cpaLimit) {
                String.format("%s %s  CPA %3.1f nm - TCPA %d:%02d ",
                        ship.mmsi, ship.shipName, tMinDist, (int) ship.tcpa, (int) (ship.tcpa * 60 % 60));
                // A ship coming inside the limit rings the AIS alarm once; it rings again only
                // after the ship was clear of the limit.
                if (wasClear && context != null) {
                    Intent alarm = new Intent(context, AisAlarmService.class);
                    alarm.putExtra("Ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                    alarm.putExtra("vibrationPatern", new long[]{1000L, 1000L, 1000L, 1000L, 1000L});
                    // The alarm service gets the default alarm ringtone and a five-step vibration
                    // pattern; without a context no alarm is started, but cpa is still stored.
                    context.startService(alarm);
                }
                return;
            }
        }
        // need to set the variables to show no danger
        ship.cpa = 100;
        ship.tcpa = -100;

    }

    public static void closeDatabase() {
        // release ship db stuff
        if (cleanupTimer != null) cleanupTimer.cancel();
        cleanupTimer = null;
        if ((database != null)) {

            if ((ships != null) && database.isOpen()) {

                // write the known ships back to the database
                try {
                    for (Iterator it = ships.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry pairs = (Map.Entry) it.next();
                        ShipRecord record = (ShipRecord) pairs.getValue();
                        ContentValues values = new ContentValues();
                        // Only non-empty strings and positive numbers are written, so a blank
                        // field in memory never overwrites a value already stored in the table.
                        if (record.name.length() > 0) values.put("name", record.name);
                        if (record.callsign.length() > 0) values.put("callsign", record.callsign);
                        if ((int) record.type > 0) values.put("type", (int) record.type);
                        if ((int) record.length > 0) values.put("length", (int) record.length);
                        if ((int) record.width > 0) values.put("width", (int) record.width);
                        if ((int) record.group > 0) values.put("grp", (int) record.group);
                        // A record with no details is skipped completely, so its time is not
                        // stored either; for example name "", callsign "", and type, length, width
                        // and group all 0.
                        if (values.size() == 0) continue;

                        // last-seen-at timestamp
                        values.put("time", record.time);

                        // Each ship gets its own transaction, so an exception loses at most the
                        // ship being written at that moment.
                        database.beginTransaction();
                        // Upsert: update returns the number of rows changed, and only when no row
                        // matched is mmsi added and a new row inserted.
                        if (database.update("ships", values, "mmsi=?", new String[]{record.mmsi}) == 0) { // not yet stored
                            values.put("mmsi", record.mmsi);
                            database.insert("ships", null, values);
                        }
                        database.setTransactionSuccessful();
                        database.endTransaction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Ends a transaction left open when an exception stopped the loop between
                    // beginTransaction and endTransaction.
                    if (database.inTransaction()) database.endTransaction();
                }
            }
            // releaseMemory frees SQLite caches before the handle is closed; setting database to
            // null makes a second call skip this whole block.
            SQLiteDatabase.releaseMemory();
            database.close();
            database = null;
            LocationRegistry.unregister(context, null);
        }
        // Runs even when no database was open, so pending ships are always discarded on close.
        pendingShips.clear();
    }

    public static String shipTypeName(int code) {
        // Codes 1 to 36 map to fixed labels; any other code, including 0 and negatives, returns
        // "unknown " with a trailing space.
        return (
                code == 1 ? "Reference Point" :
                        code == 2 ? "RACON" :
                                code == 3 ? "Fixed Structure off shore" :
                                        code == 4 ? "Spare" :
                                                code == 5 ? "Light" :
                                                        code == 6 ? "Light, Sectors" :
                                                                code == 7 ? "Leading Light Front" :
                                                                        code == 8 ? "Leading Light Rear" :
                                                                                code == 9 ? "Beacon, Cardinal N" :
                                                                                        code == 10 ? "Beacon, Cardinal E" :
                                                                                                code == 11 ? "Beacon, Cardinal S" :
                                                                                                        code == 12 ? "Beacon, Cardinal W" :
                                                                                                                code == 13 ? "Beacon, Port Hand" :
                                                                                                                        code == 14 ? "Beacon, Starboard Hand" :
                                                                                                                                code == 15 ? "Beacon, Preferred Channel Port Hand" :
                                                                                                                                        code == 16 ? "Beacon, Preferred Channel Starboard Hand" :
                                                                                                                                                code == 17 ? "Beacon, Isolated Danger" :
                                                                                                                                                        code == 18 ? "Beacon, Safe Water" :
                                                                                                                                                                code == 19 ? "Beacon, Special Mark" :
                                                                                                                                                                        code == 20 ? "Cardinal Mark N" :
                                                                                                                                                                                code == 21 ? "Cardinal Mark E" :
                                                                                                                                                                                        code == 22 ? "Cardinal Mark S" :
                                                                                                                                                                                                code == 23 ? "Cardinal Mark W" :
                                                                                                                                                                                                        code == 24 ? "Port Hand Mark" :
                                                                                                                                                                                                                code == 25 ? "Starboard Hand Mark" :
                                                                                                                                                                                                                        code == 26 ? "Preferred Channel Port Hand" :
                                                                                                                                                                                                                                code == 27 ? "Preferred Channel Starboard Hand" :
                                                                                                                                                                                                                                        code == 28 ? "Isolated Danger" :
                                                                                                                                                                                                                                                code == 29 ? "Safe Water" :
                                                                                                                                                                                                                                                        code == 30 ? "Special Mark" :
                                                                                                                                                                                                                                                                code == 31 ? "Light Vessel/Rig" :
                                                                                                                                                                                                                                                                        code == 32 ? "GpsGate Buddy" :
                                                                                                                                                                                                                                                                                code == 33 ? "Position Report" :
                                                                                                                                                                                                                                                                                        code == 34 ? "Distress" :
                                                                                                                                                                                                                                                                                                code == 35 ? "ARPA radar target" :
                                                                                                                                                                                                                                                                                                        code == 36 ? "APRS Position Report" :
                                                                                                                                                                                                                                                                                                                "unknown "
        );
    }

    public static void loadShipInfo(ShipInfo aShip) {
        // reload Ship info, if already known
        if ((ships == null) || !shipsEnabled) return;
        ShipRecord record = (ShipRecord) ships.get(aShip.mmsi);

        if (record != null) {
            aShip.shipName = record.name;
            aShip.callsign = record.callsign;
            aShip.shipType = (int) record.type;
            aShip.length = (int) record.length;
            aShip.width = (int) record.width;
            // The record's group value is copied into the ship's sequence field.
            aShip.sequence = (int) record.group;
        }
    }

    /**
     * Expects at least 6 characters, since some branches read up to index 5; shorter input throws
     * StringIndexOutOfBoundsException. The result is an optional label followed by the description
     * of the CountryPrefix whose name, minus "PREFIX_", equals the three-digit id. With
     * no match, only the label (possibly "") is returned.
     */
    public static String mmsiCountry(String mmsi) {
        String id, country = "";
        // By default the id is the first three digits and the label stays empty; for example
        // "123456789" looks up "123" when no branch below matches.
        id = mmsi.substring(0, 3);
        String idPrefix = StringUtils.concat("", id);
        if (!mmsi.startsWith("00")) {
            // A single leading zero shifts the id one place, so "012345678" looks up "123", and
            // the first three digits come first as the label.
            if (mmsi.startsWith("0")) {
                country = idPrefix;
                id = mmsi.substring(1, 4);
            } else if (mmsi.startsWith("111")) {
                country = "SAR aircraft ";
                id = mmsi.substring(3, 6);
            } else if (mmsi.startsWith("99")) { // aids to navigation
                id = mmsi.substring(2, 5);
            } else if (mmsi.startsWith("98")) {
                country = "Craft with a parent ship ";
                id = mmsi.substring(2, 5);
            } else if (mmsi.startsWith("970")) {
                country = "AIS SART ";
                id = mmsi.substring(3, 6);
            } else if (mmsi.startsWith("972")) {
                country = "MOB device ";
                // MOB and EPIRB numbers only get their device label; with the id cleared, the
                // lookup below is not meant to add a country to them.
                id = "";
            } else if (mmsi.startsWith("974")) {
                country = "EPIRB ";
                id = "";
            }
        } else
            id = mmsi.substring(2, 5);    // remove leading zeros
        CountryPrefix[] prefixes = CountryPrefix.values();
        for (int si = 0; si < prefixes.length; si++) {
            // Each enum constant name carries the "PREFIX_" start, which is cut off before
            // comparing; the first match wins.
            if (id.equals(prefixes[si].name().substring("PREFIX_".length()))) {
                country = StringUtils.builderOf(country).append(prefixes[si].description).toString();
                break;
            }
        }
        return (country);
    }

    public static String navStatusName(int code) {
        // Maps code ranges to labels; 0 and any code not listed, such as 1 to 19, 38, 39, 54 to 59
        // or anything above 99, give "--".
        String nav_status = "--";
        if (code == 0) nav_status = "--";
        else if ((code >= 20) && (code <= 29)) nav_status = "Wing in ground";
        else if (code == 30) nav_status = "Fishing";
        else if ((code == 31) || (code == 32)) nav_status = "Towing";
        else if ((code == 33) || (code == 34)) nav_status = "Diving ops";
        else if (code == 35) nav_status = "Military ops";
        else if (code == 36) nav_status = "Sailing";
        else if (code == 37) nav_status = "Pleasure Craft";
        else if ((code >= 40) && (code <= 49)) nav_status = "High speed craft";
        else if (code == 50) nav_status = "Pilot Vessel";
        else if (code == 51) nav_status = "SAR vessel";
        else if (code == 52) nav_status = "Tug";
        else if (code == 53) nav_status = "Port Tender";
        else if ((code >= 60) && (code <= 69)) nav_status = "Passenger";
        else if ((code >= 70) && (code <= 79)) nav_status = "Cargo";
        else if ((code >= 80) && (code <= 89)) nav_status = "Tanker";
        else if ((code >= 90) && (code <= 99)) nav_status = "Other Type";

        return (nav_status);
    }

    /**
     * loading stays true while the database opens, so handleAisMessage starts no threads meanwhile.
     */
    public static void openDatabase() {

        loading = true;
        try {
            if ((dbFile == null) || (dbFile.getAbsolutePath() == null)) return;
            ChartDbHelper dbHelper = new ChartDbHelper(context, dbFile.getAbsolutePath(), 2, 0);
            database = dbHelper.getWritableDatabase();
            // The count result is ignored; the query only runs so a broken or missing table throws
            // here rather than later.
            DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM ships", null); // test query, fails on a broken database

        } catch (Exception e) {
            e.printStackTrace();
            // A half-opened handle is closed and database reset to null, so later calls such as
            // closeDatabase treat the store as not open.
            if (database != null) database.close();
            database = null;
            loading = false;
            return;
        }
        loading = false;
    }

    public static void storeShipInfo(ShipInfo ship) {
        // Ship details are only kept while ship storage is enabled; the map lives in memory until
        // closeDatabase writes it out.
        if ((ships == null) || !shipsEnabled) return;

        // check if ships are already known

        ShipRecord record = (ShipRecord) ships.get(ship.mmsi);
        // When merging, only non-empty names and callsigns and positive numbers replace stored
        // values, the group is kept, and the last-seen time is always updated.
        if (record != null) { // extend existing entry
            if (ship.shipName.length() > 0) record.name = ship.shipName;
            if (ship.callsign.length() > 0) record.callsign = ship.callsign;
            if (ship.shipType > 0) record.type = ship.shipType;
            if (ship.length > 0) record.length = ship.length;
            if (ship.width > 0) record.width = ship.width;
            record.time = ship.timestamp;
        } else { // add new one

            record = new ShipRecord();

            record.mmsi = ship.mmsi;
            record.name = ship.shipName;
            record.callsign = ship.callsign;
            record.type = ship.shipType;
            record.length = ship.length;
            record.width = ship.width;
            // New records start in group 0, which closeDatabase does not write because it only
            // stores positive groups.
            record.group = 0;
            record.time = ship.timestamp;
            ships.put(record.mmsi, record);
        }
        ship.mmsi.equals("211000000");
    }

}
