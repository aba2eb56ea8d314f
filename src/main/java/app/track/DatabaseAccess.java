/*
 * Routes content URIs to tables of a local SQLite database for insert, bulk insert, query, update
 * and delete, and separately calls the OpenStreetMap Nominatim service for forward and reverse
 * geocoding. The two constructors fill the same fields with different types. The Context
 * constructor puts a UriMatcher in uriMatcher, the Context in cache and an opened SQLiteDatabase
 * in database. The Locale constructor puts the Locale in uriMatcher, an ArrayList in cache and a
 * String in database, so the database methods only work on Context-built instances and
 * geocodeSearch only on Locale-built ones. Each database method finds its table by matching the
 * URI against the registered codes, where odd codes address a whole table and even codes a single
 * row.
 */
package app.track;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Address;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import de.dortetia.aftrack.AFTrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.elevation.MapAttributeParser;
import app.paths.AppPaths;
import app.log.BoundingBox;
import app.log.GeoPoint;
import app.log.Log2;
import util.StringUtils;

/*
 * Provide access to the AFTrack database and to OSM geocoding
 */
public final class DatabaseAccess {
    /**
     * Nominatim base address used by geocodeSearch; it is static and only set by the Locale
     * constructor, so it stays null until one such instance has been built.
     */
    public static String baseUrl;
    /**
     * Holds the Context for database instances and, for geocoding instances, the list of first
     * address lines already returned by the current geocodeSearch call.
     */
    public final Object cache;
    /**
     * A UriMatcher for database instances or the Locale for geocoding instances; each method casts
     * it to the type it expects.
     */
    public final Object uriMatcher;

    /**
     * The writable SQLiteDatabase, or null when storage or opening failed; delete2, query and
     * update2 return early on null, insertRow throws, and bulkInsert assumes it is set.
     */
    public Object database;
    /**
     * Adds polygon=1 to geocodeSearch requests when true; the Context constructor sets it to
     * whether the database could be opened and the Locale constructor sets it to false.
     */
    public boolean polygonEnabled;

    /**
     * Registers the URI codes, then opens the database only if the storage check passes and
     * external storage is mounted; on a failed check it starts an activity with the
     * writeStorageProblem action instead, and when storage is not mounted it kills its own
     * process.
     */
    public DatabaseAccess(Context context) {
        // Starts at 1, meaning access is allowed, and can only be dropped to 0 by the check below
        // on API levels 23 to 32.
        int storageAccess = 1;
        this.cache = context;
        // URIs that fit none of the patterns make match return -1, which lands in the default
        // branches of the switches below and throws IllegalArgumentException.
        this.uriMatcher = new UriMatcher(-1);

        UriMatcher uriMatcher = (UriMatcher) this.uriMatcher;
        // Each table has a multi-row URI and a single-row URI ending in the row id
        uriMatcher.addURI("org.example.trackapp.lite", "trackpoints", 1);
        // The # wildcard matches a numeric segment, so trackpoints/42 yields code 2, and the id is
        // later read as path segment 1.
        uriMatcher.addURI("org.example.trackapp.lite", "trackpoints/#", 2);
        uriMatcher.addURI("org.example.trackapp.lite", "tracks", 3);
        uriMatcher.addURI("org.example.trackapp.lite", "tracks/#", 4);
        uriMatcher.addURI("org.example.trackapp.lite", "waypoints", 5);
        uriMatcher.addURI("org.example.trackapp.lite", "waypoints/#", 6);
        uriMatcher.addURI("org.example.trackapp.lite", "waygrps", 7);
        uriMatcher.addURI("org.example.trackapp.lite", "waygrps/#", 8);
        uriMatcher.addURI("org.example.trackapp.lite", "maps", 9);
        uriMatcher.addURI("org.example.trackapp.lite", "maps/#", 10);
        uriMatcher.addURI("org.example.trackapp.lite", "mappoints", 11);
        uriMatcher.addURI("org.example.trackapp.lite", "mappoints/#", 12);
        uriMatcher.addURI("org.example.trackapp.lite", "reports", 13);
        uriMatcher.addURI("org.example.trackapp.lite", "reports/#", 14);
        uriMatcher.addURI("org.example.trackapp.lite", "storage", 15);
        uriMatcher.addURI("org.example.trackapp.lite", "storage/#", 16);

        uriMatcher.addURI("org.example.trackapp.lite", "nvcharts", 17);
        uriMatcher.addURI("org.example.trackapp.lite", "nvcharts/#", 18);
        uriMatcher.addURI("org.example.trackapp.lite", "nvdata", 19);
        uriMatcher.addURI("org.example.trackapp.lite", "nvdata/#", 20);
        uriMatcher.addURI("org.example.trackapp.lite", "nvchartsets", 21);
        uriMatcher.addURI("org.example.trackapp.lite", "nvchartsets/#", 22);
        uriMatcher.addURI("org.example.trackapp.lite", "nvchartfiles", 23);
        uriMatcher.addURI("org.example.trackapp.lite", "nvchartfiles/#", 24);

        uriMatcher.addURI("org.example.trackapp.lite", "trackpointextention", 25);
        uriMatcher.addURI("org.example.trackapp.lite", "trackpointextention/#", 26);

        boolean writeStoragePermission = false;
        if (Build.VERSION.SDK_INT >= 23) {
            // A nonzero result from this helper marks storage access as unavailable.
            if (androidx.print.a_2.a(context) != 0) {
                storageAccess = 0;
            }
            if (Build.VERSION.SDK_INT >= 33) {
                storageAccess = 1; // the permission check is not applied from API 33 on
            }
        }
        writeStoragePermission = (storageAccess != 0);
        // On this path the database is never opened, so database stays null and polygonEnabled
        // keeps its default of false.
        if (!writeStoragePermission) {
            Intent intent = new Intent(context, AFTrack.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the given context need not be an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("writeStorageProblem");
            Bundle bundle = new Bundle();
            bundle.putBoolean("writeStorageProblem", true);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } else {
            boolean databaseAvailable = false;
            if (Build.VERSION.SDK_INT >= 29) {
                String name;
                File[] files = ContextCompat.getExternalFilesDirs(AFTrack.getAppContext(), Environment.DIRECTORY_DOCUMENTS);
                try {
                    name = "com.example.tracker.lite";
                    ContextCompat.getExternalFilesDirs(AFTrack.getAppContext().createPackageContext(name,
                            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY), null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.getLocalizedMessage();
                } catch (Exception e) {
                    e.getLocalizedMessage();
                }
            }

            // Any state other than mounted, including mounted read-only, takes the else branch,
            // which logs and ends the process.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                boolean directoryReady = true;
                File file = new File(AppPaths.dataDir);
                // Setup only happens when the directory is missing: an existing directory is used
                // as is and no .nomedia file is written.
                if (!file.exists()) {
                    try {
                        // mkdirs returns false when the directories could not be created, which
                        // keeps the database closed below.
                        directoryReady = file.mkdirs();
                    } catch (Exception e) {
                        Log2.error("DatabaseNoProvider", "Exception.", e);
                        directoryReady = false;
                    }
                    if (directoryReady) {
                        FileOutputStream fos;
                        // A .nomedia file makes the Android media scanner skip this directory;
                        // here it holds one zero byte.
                        File nomedia = new File(AppPaths.dataDir, ".nomedia");
                        try {
                            fos = new FileOutputStream(nomedia);
                            fos.write(0);
                            fos.close();
                        } catch (FileNotFoundException unused2) {
                            // Only a file that cannot be created blocks the database; a failure
                            // while writing or closing it is ignored.
                            directoryReady = false;
                        } catch (IOException unused3) {
                        }
                    }
                }
                // The database is only opened once the directory is usable
                if (directoryReady) {
                    try {
                        Context context2 = (Context) this.cache;
                        // The helper is kept in a static field and built once with the application
                        // context, so later constructions reuse the same instance.
                        if (TrackDatabase.instance == null) {
                            TrackDatabase.instance = new TrackDatabase(context2.getApplicationContext());
                        }
                        TrackDatabase trackDatabase = TrackDatabase.instance;
                        this.database = trackDatabase.getWritableDatabase();
                        trackDatabase.close();
                    } catch (Exception e) {
                        // An exception while opening is logged and leaves database null, so
                        // databaseAvailable stays false.
                        Log2.error("DatabaseNoProvider", "Exception.", e);
                    }
                    if (((SQLiteDatabase) this.database) != null) {
                        databaseAvailable = true;
                    }
                }
            } else {
                Log2.info("AFTrack", "Database on SD card not available");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            // polygonEnabled doubles as the flag that the database was opened; it is false on
            // every failure path above.
            this.polygonEnabled = databaseAvailable;
        }
    }

    /**
     * Builds a geocoding instance: the Locale supplies the accept-language value, and the list in
     * cache collects first address lines for duplicate filtering. It also sets the static baseUrl,
     * which every instance shares.
     */
    public DatabaseAccess(Locale locale) {
        this.uriMatcher = locale;
        this.polygonEnabled = false;
        baseUrl = "https://nominatim.openstreetmap.org/";
        // database holds a plain String here, so the casts in the database methods would fail on
        // this instance.
        this.database = "AFTrack";
        this.cache = new ArrayList();
    }


    /**
     * Bulk insert rows inside one transaction.
     *
     * @param values array of values to insert
     */
    public final int bulkInsert(Uri uri, ContentValues[] values, TrackPoint[] tPoints) {
        // Inserts each entry of values through insertRow inside one transaction and returns how
        // many were inserted, which equals values.length on success. If any insert throws,
        // endTransaction runs without setTransactionSuccessful, so the whole batch is rolled back
        // and the exception propagates. When tPoints is given it needs at least values.length
        // entries, and tPoints[i] receives the id of row i. A null database is not checked and
        // fails on beginTransaction.
        int i = 0;
        try {
            ((SQLiteDatabase) this.database).beginTransaction();
            // The URI is matched once, so every row of the batch goes to the same table.
            int matchUri = ((UriMatcher) this.uriMatcher).match(uri);
            i = 0;
            while(i < values.length) {
                ContentValues value = values[i];
                // A null entry becomes empty values; for trackpoints, tracks and maps, which
                // require keys, that makes insertRow throw and rolls back the batch.
                if (value == null) {
                    value = new ContentValues();
                }
                Uri rowUri = insertRow(uri, matchUri, value);
                if (tPoints != null) {
                    // The id is taken from the last segment of the returned URI, for example a URI
                    // ending in /15 sets pointId to 15.
                    long pointId = Long.parseLong(rowUri.getLastPathSegment());
                    tPoints[i].pointId = pointId;
                }
                i++;
            }
            ((SQLiteDatabase) this.database).setTransactionSuccessful();
        } finally {
            ((SQLiteDatabase) this.database).endTransaction();
        }
        return i;
    }

    /**
     * Deletes the rows of the table addressed by the uri that match the where clause.
     *
     * @param uri
     * @param where
     */
    public final void delete2(Uri uri, String where) {

        // Returns silently when the database is missing or read-only; the row count from
        // SQLiteDatabase.delete is discarded, so callers cannot tell how many rows went.
        if (this.database == null) {
            return;
        }

        if (((SQLiteDatabase) this.database).isReadOnly()) {
            return;
        }

        String table;
        int segment = ((UriMatcher) this.uriMatcher).match(uri);

        // Only whole-table codes are accepted, so a row-id URI such as tracks/5 throws; to remove
        // one row, pass the table URI with a where such as _id=5. A null where deletes every row
        // of the table.
        switch (segment) {
            case 1:
                table = "trackpoints";
                break;
            case 3:
                table = "tracks";
                break;
            case 5:
                table = "waypoints";
                break;
            case 7:
                table = "waygrps";
                break;
            case 9:
                table = "maps";
                break;
            case 11:
                table = "mappoints";
                break;
            case 13:
                table = "reports";
                break;
            case 15:
                table = "storage";
                break;
            case 17:
                table = "nvcharts";
                break;
            case 19:
                table = "nvdata";
                break;
            case 21:
                table = "nvchartsets";
                break;
            case 23:
                table = "nvchartfiles";
                break;
            case 25:
                table = "trackpointextention";
                break;
            default:
                throw new IllegalArgumentException(StringUtils.concat("Unknown URL ", uri));
        }
        ((SQLiteDatabase) this.database).delete(table, where, null);
    }


    /**
     * Searches The Geocoder OSM for a location.
     */
    public final ArrayList geocodeSearch(final double minLatitude, final double minLongitude,
                                final double maxLatitude, final double maxLongitude, String searchString) throws IOException {
        // Searches by free text, optionally bounded to a box, asking the server for six results,
        // and returns Address objects whose composed first line has not already appeared in this
        // response. A non-200 reply yields an empty list. A network failure or unparsable body
        // throws an IOException without the original cause.
        int geocodeResult = 0;
        ((ArrayList) this.cache).clear();
        final StringBuilder geocodeBuilder = new StringBuilder();
        // The query text is URL-encoded with the platform default charset, and the language code
        // comes from the Locale held in uriMatcher.
        String searchUrl = baseUrl + "search?format=json&accept-language=" + ((Locale) this.uriMatcher).getLanguage() + "&addressdetails=1&limit=" + 6 + "&q=" + URLEncoder.encode(searchString);
        // A latitude of exactly 0.0 on either side counts as no box. Values go in the order left,
        // top, right, bottom: latitudes 50 to 51 and longitudes 7 to 8 give
        // &viewbox=7.0,51.0,8.0,50.0&bounded=1, and bounded=1 limits results to that box.
        if (minLatitude != 0.0 && maxLatitude != 0.0) {
            final StringBuilder viewBoxBuilder = new StringBuilder();
            viewBoxBuilder.append(searchUrl);
            viewBoxBuilder.append("&viewbox=");
            viewBoxBuilder.append(minLongitude);
            viewBoxBuilder.append(",");
            viewBoxBuilder.append(maxLatitude);
            viewBoxBuilder.append(",");
            viewBoxBuilder.append(maxLongitude);
            viewBoxBuilder.append(",");
            viewBoxBuilder.append(minLatitude);
            viewBoxBuilder.append("&bounded=1");
            searchUrl = viewBoxBuilder.toString();
        }
        String requestUrl = searchUrl;
        // polygon=1 asks the server for outline geometry; parseAddress reads a polygonpoints array
        // when a result has one.
        if (this.polygonEnabled) {
            requestUrl = searchUrl + "&polygon=1";
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "AFTrack");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");

            connection.connect();
            geocodeResult = connection.getResponseCode();
            if (geocodeResult == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    geocodeBuilder.append(line);
                    // Lines are rejoined with CRLF, which the JSON parser treats as whitespace.
                    geocodeBuilder.append("\r\n");
                }
                reader.close();
            } else {
                geocodeResult = connection.getResponseCode();
                final StringBuilder responseLine = new StringBuilder();
                responseLine.append("Response: ");
                responseLine.append(geocodeResult);
                responseLine.append(" ");
                responseLine.append(connection.getResponseMessage());
                Log2.info("Geocoder OSM", responseLine.toString());
                // Substituting an empty JSON array lets the parsing below return an empty list
                // instead of failing.
                geocodeBuilder.append("[]");
            }
        } catch (IOException e) {
            // The original exception and its message are dropped here; callers only see a bare
            // IOException.
            throw new IOException();
        } finally {
            if (connection != null) {
                // Runs on success and on failure, so the connection is released before parsing
                // starts.
                connection.disconnect();
            }
        }

        try {
            // The body must be a JSON array of result objects; an empty array gives an empty list.
            final JSONArray geocodeResults = new JSONArray(geocodeBuilder.toString());
            final ArrayList addrList = new ArrayList(geocodeResults.length());
            for (int i = 0; i < geocodeResults.length(); ++i) {
                // An element that is not a JSON object throws ClassCastException, which is not
                // converted into an IOException.
                final JSONObject o = (JSONObject) geocodeResults.get(i);
                Address address = parseAddress(o, (Locale) uriMatcher);
                // Duplicates are judged by the composed first line only, so two results with
                // identical text but different coordinates collapse into the first.
                if (!((ArrayList) cache).contains(address.getAddressLine(0))) {
                    addrList.add(address);
                    ((ArrayList) cache).add(address.getAddressLine(0));
                }
            }
            return addrList;
        } catch (JSONException e) {
            Log2.info("Geocoder OSM", "get: " + geocodeBuilder.toString());
            // Unparsable JSON, including a result without an address object, is logged with the
            // raw body and reported as IOException.
            throw new IOException();
        }
    }


    public static Address parseAddress(final JSONObject o, final Locale locale) throws JSONException {
        final Address address = new Address(locale);
        address.setLatitude(o.optDouble("lat", 0.0));
        address.setLongitude(o.optDouble("lon", 0.0));
        final JSONObject addrObject = o.getJSONObject("address");
        int maxLines = 0;
        if (addrObject.has("road")) {
            address.setAddressLine(maxLines, addrObject.getString("road"));
            address.setThoroughfare(addrObject.getString("road"));
            ++maxLines;
        }
        if (addrObject.has("suburb")) {
            address.setSubLocality(addrObject.getString("suburb"));
        }
        if (addrObject.has("postcode")) {
            address.setAddressLine(maxLines, addrObject.getString("postcode"));
            address.setPostalCode(addrObject.getString("postcode"));
            ++maxLines;
        }
        // Locality is taken from city, else town, else village
        String type = "city";
        // city wins whenever present, even if town also exists; if both city and town are absent,
        // village is tried, and if village is absent too, no locality line is written.
        if (!addrObject.has("city")) {
            type = "town";
            if (!addrObject.has("town")) {
                type = "village";
            }
        }
        if (addrObject.has(type)) {
            address.setAddressLine(maxLines, addrObject.getString(type));
            address.setLocality(addrObject.getString(type));
            ++maxLines;
        }
        if (addrObject.has("county")) {
            address.setSubAdminArea(addrObject.getString("county"));
        }
        if (addrObject.has("state")) {
            address.setAddressLine(maxLines, addrObject.getString("state"));
            address.setAdminArea(addrObject.getString("state"));
            ++maxLines;
        }
        if (addrObject.has("country")) {
            address.setCountryName(addrObject.getString("country"));
        }
        // country_code is stored only as a field and never becomes an address line.
        if (addrObject.has("country_code")) {
            address.setCountryCode(addrObject.getString("country_code"));
        }
        if (addrObject.has("country")) {
            address.setAddressLine(maxLines, addrObject.getString("country"));
            address.setCountryName(addrObject.getString("country"));
            ++maxLines;
        }

        if (address.getMaxAddressLineIndex() != -1) {
            String addressText = "";
            for (int i = 0; i <= address.getMaxAddressLineIndex(); ++i) {
                if (i > 0) {
                    addressText = StringUtils.concat(addressText, ", ");
                }
                addressText = StringUtils.builderOf(addressText)
                        .append(address.getAddressLine(i)).toString();
            }
            address.setAddressLine(0, addressText);
        } else if (o.has("display_name")) {
            final String display_name = o.getString("display_name");
            address.setAddressLine(0, display_name);
        }
        final Bundle extras = new Bundle();

        // Polygon pairs are read as [longitude, latitude] and swapped into the GeoPoint argument
        // order.
        if (o.has("polygonpoints")) {
            final JSONArray polygonPoints = (JSONArray) o.get("polygonpoints");
            final ArrayList list = new ArrayList(polygonPoints.length());
            for (int j = 0; j < polygonPoints.length(); ++j) {
                final JSONArray pair = (JSONArray) polygonPoints.get(j);
                final double longitude = pair.getDouble(0);
                final double latitude = pair.getDouble(1);
                list.add(new GeoPoint(latitude, longitude));
            }
        }
        if (o.has("boundingbox")) {
            final JSONArray bb = (JSONArray) o.get("boundingbox");
            final BoundingBox boundingBox = new BoundingBox(bb.getDouble(1), bb.getDouble(2), bb.getDouble(0), bb.getDouble(3));
        }
        if (o.has("osm_id")) {
            final long osmId = o.getLong("osm_id");
        }
        if (o.has("osm_type")) {
            final String osmType = o.getString("osm_type");
        }
        address.setExtras(extras);
        return address;

    }// parseAddress

    /**
     * Returns the most local place name from a reverse lookup, preferring suburb, then village,
     * town, city_district and city, and "---" when none is present. A network failure becomes an
     * empty JSON object and a non-200 reply an empty body that fails parsing, so both end in "---"
     * rather than an exception.
     */
    public static String getPlaceName(double latitude, double longitude) {
        String response = null;
        try {
            response = reverseGeocode(latitude, longitude, Locale.getDefault());
        } catch (IOException e) {
            e.printStackTrace();
            response = "{}";
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("address")) {
                JSONObject addr = jsonObject.getJSONObject("address");
                if (addr.has("suburb")) {
                    return addr.getString("suburb");
                } else if (addr.has("village")) {
                    return addr.getString("village");
                } else if (addr.has("town")) {
                    return addr.getString("town");
                } else if (addr.has("city_district")) {
                    return addr.getString("city_district");
                } else if (addr.has("city")) {
                    return addr.getString("city");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "---";
    }


    /**
     * Calls the reverse endpoint on a fixed host, independent of baseUrl, and returns the raw body
     * with each line ended by a newline. A non-200 response returns an empty string without error;
     * only I/O failures throw, and they are logged first.
     */
    public static String reverseGeocode(double latitude, double longitude, Locale locale) throws IOException {
        int geocodeResult = 0;
        StringBuilder stringBuilder = new StringBuilder("");
        String address = "https://nominatim.openstreetmap.org/reverse?" + "format=json" + "&accept-language=" + locale.getLanguage() + "&lat=" + latitude + "&lon=" + longitude;

        HttpURLConnection connection = null;
        try {
            // Tags this thread's socket traffic for TrafficStats before the connection is opened,
            // so the request is counted under that tag.
            TrafficStats.setThreadStatsTag(4713);
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                connection.setRequestProperty("User-Agent", "AFTrack");
                connection.setDoOutput(false);

                connection.connect();
                geocodeResult = connection.getResponseCode();
                if (geocodeResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while (true) {
                        final String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        stringBuilder.append(line + "\n");
                    }
                    reader.close();
                }
            } catch (IOException e) {
                Log2.info("Geocoder OSM", e.getLocalizedMessage());
                throw new IOException();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Matches the URI and delegates to insertRow; any exception there, such as missing required
     * keys or an unknown URI, is logged and turned into a null return.
     */
    public final Uri insert2(final Uri uri, final ContentValues values) {
        int uriMatch = ((UriMatcher) this.uriMatcher).match(uri);
        Uri dbUri = null;
        try {
            dbUri = insertRow(uri, uriMatch, values);
        } catch (Exception e) {
            Log2.error("DatabaseNoProvider", "Exception.", e);
        }
        return dbUri;
    }

    /**
     * Inserts values into the table of a whole-table code and returns a URI built from that
     * table's content URI and the new row id. Row-id codes and unknown codes throw
     * IllegalArgumentException, as do a null uri, a null database or missing required keys.
     * trackpoints requires lat, lon and time, tracks requires starttime and start_id, and maps
     * requires name.
     */
    public final Uri insertRow(Uri uri, int match, ContentValues values) {
        if (uri == null) {
            throw new IllegalArgumentException(StringUtils.concat("No values ", uri));
        }

        Uri dbUri = null;
        if (this.database == null) {
            throw new IllegalArgumentException("No db  ");
        }
        long insertedRecordId = 0;
        switch (match) {
            case 1:
                final boolean hasLatitude = values.containsKey("lat");
                final boolean hasLongitude = values.containsKey("lon");
                final boolean hasTime = values.containsKey("time");
                if (!hasLatitude || !hasLongitude || !hasTime) {
                    throw new IllegalArgumentException("Latitude, longitude, and time values are required.");
                }
                // insert returns -1 on failure; this branch and trackpointextention test for a
                // negative id, while the other tables require an id greater than zero.
                insertedRecordId = ((SQLiteDatabase) this.database).insert("trackpoints", "_id", values);
                if (insertedRecordId < 0L) {
                    throw new SQLiteException(StringUtils.concat("Failed to insert row into ", uri));
                }
                dbUri = MapAttributeParser.appendId(TrackPointContract.trackPointsUri, insertedRecordId);
                break;
            case 3:
                if (this.database != null) {
                    final boolean hasStartTime = values.containsKey("starttime");
                    final boolean hasStartId = values.containsKey("start_id");
                    // Start time and start id are required for a track
                    if (!hasStartTime || !hasStartId) {
                        throw new IllegalArgumentException("Both start time and start id values are required.");
                    }
                    insertedRecordId = ((SQLiteDatabase) this.database).insert("tracks", "_id", values);
                    if (insertedRecordId > 0L) {
                        dbUri = MapAttributeParser.appendId(TrackStatistics.TRACKS_URI, insertedRecordId);
                        break;
                    }
                    throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
                }
                break;
            case 5:
                insertedRecordId = ((SQLiteDatabase) this.database).insert("waypoints", "_id", values);
                if (insertedRecordId > 0L) {
                    dbUri = MapAttributeParser.appendId(Waypoint.WAYPOINTS_URI, insertedRecordId);
                    break;
                }
                throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
            case 7:
                if (this.database != null) {
                    insertedRecordId = ((SQLiteDatabase) this.database).insert("waygrps", "_id", values);
                    if (insertedRecordId > 0L) {
                        dbUri = MapAttributeParser.appendId(WayGroup.CONTENT_URI, insertedRecordId);
                        break;
                    }
                    throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
                }
                break;

            case 9:
                {
                    boolean hasName = values.containsKey("name");
                    // Name is required
                    if (!hasName) {
                        throw new IllegalArgumentException("Name value is required.");
                    }
                    insertedRecordId = ((SQLiteDatabase) this.database).insert("maps", "_id", values);
                    if (insertedRecordId > 0L) {
                        dbUri = MapAttributeParser.appendId(MapInfo.MAPS_URI, insertedRecordId);
                    } else {
                        throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
                    }
                }
                break;

            case 11:
                {
                    insertedRecordId = ((SQLiteDatabase) this.database).insert("mappoints", "_id", values);
                    if (insertedRecordId > 0L) {
                        dbUri = MapAttributeParser.appendId(MapPoint.CONTENT_URI, insertedRecordId);
                    } else {
                        throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
                    }
                }
                break;

            case 15:
                insertedRecordId = ((SQLiteDatabase) this.database).insert("storage", "_id", values);
                if (insertedRecordId > 0L) {
                    dbUri = MapAttributeParser.appendId(SmsReceiver.storageUri, insertedRecordId);
                } else {
                    throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
                }
                break;

            case 13:
                {
                    insertedRecordId = ((SQLiteDatabase) this.database).insert("reports", "_id", values);
                    if (insertedRecordId > 0L) {
                        dbUri = MapAttributeParser.appendId(SmsReceiver.reportsUri, insertedRecordId);
                    } else {
                        throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
                    }
                }
                break;

            case 17:
                {
                    insertedRecordId = ((SQLiteDatabase) this.database).insert("nvcharts", "_id", values);
                    if (insertedRecordId > 0L) {
                        dbUri = MapAttributeParser.appendId(NormeVoRecord.CONTENT_URI, insertedRecordId);
                    } else {
                        throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
                    }
                }
                break;

            case 19:
                {
                    insertedRecordId = ((SQLiteDatabase) this.database).insert("nvdata", "_id", values);
                    if (insertedRecordId > 0L) {
                        dbUri = MapAttributeParser.appendId(FlightRecord.dataUri, insertedRecordId);
                    } else {
                        throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
                    }
                }
                break;

            case 25:
                insertedRecordId = ((SQLiteDatabase) this.database).insert("trackpointextention", "_id", values);
                if (insertedRecordId < 0L) {
                    throw new SQLiteException(StringUtils.concat("Failed to insert row into ", uri));
                }
                dbUri = MapAttributeParser.appendId(TrackPointContract.trackPointExtUri, insertedRecordId);
                break;

            case 21:
                // replace runs INSERT OR REPLACE, so a row that conflicts on a unique or primary
                // key is replaced instead of the insert failing.
                insertedRecordId = ((SQLiteDatabase) this.database).replace( "nvchartsets", null, values);
                if (insertedRecordId > 0L) {
                    dbUri = MapAttributeParser.appendId(ChartSet.chartSetsUri, insertedRecordId);
                } else {
                    throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
                }
                break;

            case 23:
                insertedRecordId = ((SQLiteDatabase) this.database).replace( "nvchartfiles", null, values);
                if (insertedRecordId > 0L) {
                    dbUri = MapAttributeParser.appendId(ChartFileRef.chartFilesUri, insertedRecordId);
                } else {
                    throw new SQLException(StringUtils.concat("Failed to insert row into ", uri));
                }
                break;

            default:
                throw new IllegalArgumentException(StringUtils.concat("Unknown URL ", uri));
        }

        return dbUri;
    }

    /**
     * Builds a query for the table behind the URI and returns its cursor, or null when there is no
     * database. A row-id URI restricts to _id plus the second path segment, for example
     * .../tracks/7 gives _id=7, and drops the caller's order, while selectPhrase still applies on
     * top. Whole-table URIs use the caller's order, falling back to _id for trackpoints through
     * reports. storage, the nv tables and trackpointextention keep a null order.
     */
    public final Cursor query(final Uri uri, final String[] projection, final String selectPhrase, final String order) {
        if (this.database == null) {
            return null;
        }
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String orderBy = order;
        final int matchUri = ((UriMatcher) this.uriMatcher).match(uri);
        // Single-row URIs are queried without a sort order
        switch (matchUri) {
            case 2:
                // The helper receives the builder, the table name and the prefix _id=; the row id
                // from path segment 1 is appended to its result, which becomes the where clause.
                queryBuilder.appendWhere(MapAttributeParser.setTablesAndBuild(queryBuilder, "trackpoints", "_id=").append(uri.getPathSegments().get(1)).toString());
                orderBy = null;
                break;
            case 1:
                queryBuilder.setTables("trackpoints");
                // Only a null order falls back to _id; an empty string is passed through
                // unchanged.
                if (orderBy == null) {
                    orderBy = "_id";
                }
                break;

            case 4:
                queryBuilder.appendWhere(MapAttributeParser.setTablesAndBuild(queryBuilder, "tracks", "_id=").append(uri.getPathSegments().get(1)).toString());
                orderBy = null;
                break;
            case 3:
                queryBuilder.setTables("tracks");
                if (orderBy == null) {
                    orderBy = "_id";
                }
                break;

            case 6:
                queryBuilder.appendWhere(MapAttributeParser.setTablesAndBuild(queryBuilder, "waypoints", "_id=").append(uri.getPathSegments().get(1)).toString());
                orderBy = null;
                break;
            case 5:
                queryBuilder.setTables("waypoints");
                if (orderBy == null) {
                    orderBy = "_id";
                }

                break;

            case 8:
                queryBuilder.appendWhere(MapAttributeParser.setTablesAndBuild(queryBuilder, "waygrps", "_id=").append(uri.getPathSegments().get(1)).toString());
                orderBy = null;
                break;
            case 7:
                queryBuilder.setTables("waygrps");
                if (orderBy == null) {
                    orderBy = "_id";
                }

                break;

            case 10:
                queryBuilder.appendWhere(MapAttributeParser.setTablesAndBuild(queryBuilder, "maps", "_id=").append(uri.getPathSegments().get(1)).toString());
                orderBy = null;
                break;
            case 9:
                queryBuilder.setTables("maps");
                if (orderBy == null) {
                    orderBy = "_id";
                }

                break;

            case 11:
                queryBuilder.setTables("mappoints");
                if (orderBy == null) {
                    orderBy = "_id";
                }
                break;

            case 12:
                queryBuilder.appendWhere(MapAttributeParser.setTablesAndBuild(queryBuilder, "mappoints", "_id=").append(uri.getPathSegments().get(1)).toString());
                orderBy = null;
                break;

            case 14:
                queryBuilder.appendWhere(MapAttributeParser.setTablesAndBuild(queryBuilder, "reports", "_id=").append(uri.getPathSegments().get(1)).toString());
                orderBy = null;
                break;
            case 13:
                queryBuilder.setTables("reports");
                if (orderBy == null) {
                    orderBy = "_id";
                }
                break;

            // The following tables have no default sort order
            case 16:
                queryBuilder.appendWhere(MapAttributeParser.setTablesAndBuild(queryBuilder, "storage", "_id=").append(uri.getPathSegments().get(1)).toString());
                orderBy = null;
                break;
            case 15:
                queryBuilder.setTables("storage");
                break;

            case 18:
                queryBuilder.appendWhere(MapAttributeParser.setTablesAndBuild(queryBuilder, "nvcharts", "_id=").append(uri.getPathSegments().get(1)).toString());
                orderBy = null;
                break;
            case 17:
                queryBuilder.setTables("nvcharts");
                break;

            case 20:
                queryBuilder.appendWhere(MapAttributeParser.setTablesAndBuild(queryBuilder, "nvdata", "_id=").append(uri.getPathSegments().get(1)).toString());
                orderBy = null;
                break;
            case 19:
                queryBuilder.setTables("nvdata");
                break;

            case 22:
                queryBuilder.appendWhere(MapAttributeParser.setTablesAndBuild(queryBuilder, "nvchartsets", "_id=").append(uri.getPathSegments().get(1)).toString());
                orderBy = null;
                break;
            case 21:
                queryBuilder.setTables("nvchartsets");
                break;

            case 24:
                queryBuilder.appendWhere(MapAttributeParser.setTablesAndBuild(queryBuilder, "nvchartfiles", "_id=").append(uri.getPathSegments().get(1)).toString());
                orderBy = null;
                break;
            case 23:
                queryBuilder.setTables("nvchartfiles");
                break;

            case 26:
                queryBuilder.appendWhere(MapAttributeParser.setTablesAndBuild(queryBuilder, "trackpointextention", "_id=").append(uri.getPathSegments().get(1)).toString());
                orderBy = null;
                break;
            case 25:
                queryBuilder.setTables("trackpointextention");
                break;


            default:
                throw new IllegalArgumentException(StringUtils.concat("Unknown URL ", uri));
        }

        // No selection arguments, grouping or having are passed, so any values in selectPhrase
        // must already be written into the string.
        final Cursor cursor = queryBuilder.query((SQLiteDatabase) this.database, projection, selectPhrase, null, null, null, orderBy);
        return cursor;
    }

    /**
     * Updates rows of the table behind the URI and returns the number changed, -1 when the
     * database is missing or closed, and 0 when anything throws. Only codes 1 to 12 and 15 to 16
     * are handled. reports, the nv tables and trackpointextention reach the default branch, whose
     * exception is caught and logged, so they return 0.
     */
    public final int update2(final Uri uri, final ContentValues values, final String where) {
        String tables = "";
        int count = 0;
        boolean hasDB = this.database != null && ((SQLiteDatabase) this.database).isOpen();
        if (!hasDB) {
            return -1;
        }
        int matchUri = 0;
        try {
            matchUri = ((UriMatcher) this.uriMatcher).match(uri);
            switch (matchUri) {
                case 1:
                    tables = "trackpoints";
                    // A null where updates every row of the table.
                    count = ((SQLiteDatabase) this.database).update(tables, values, where, null);
                    break;
                case 2:
                    tables = "trackpoints";
                    String myId = uri.getPathSegments().get(1);
                    String whereStmt = "_id=" + myId;
                    if (!TextUtils.isEmpty(where)) {
                        // For example, tracks/7 with where name='x' becomes _id=7 AND (name='x');
                        // the parentheses keep an OR inside the caller's clause from widening the
                        // match beyond that id.
                        whereStmt = whereStmt + " AND (" + where + ")";
                    }
                    count = ((SQLiteDatabase) this.database).update(tables, values, whereStmt, null);
                    break;

                case 3:
                    tables = "tracks";
                    count = ((SQLiteDatabase) this.database).update(tables, values, where, null);
                    break;

                case 4:
                    tables = "tracks";
                    myId = uri.getPathSegments().get(1);
                    whereStmt = "_id=" + myId;
                    //append additional selection criteria
                    if (!TextUtils.isEmpty(where)) {
                        whereStmt = whereStmt + " AND (" + where + ")";
                    }
                    count = ((SQLiteDatabase) this.database).update(tables, values, whereStmt, null);
                    break;

                case 5:
                    tables = "waypoints";
                    count = ((SQLiteDatabase) this.database).update(tables, values, where, null);
                    break;

                case 6:
                    tables = "waypoints";
                    myId = uri.getPathSegments().get(1);
                    whereStmt = "_id=" + myId;
                    //append additional selection criteria
                    if (!TextUtils.isEmpty(where)) {
                        whereStmt = whereStmt + " AND (" + where + ")";
                    }
                    count = ((SQLiteDatabase) this.database).update(tables, values, whereStmt, null);
                    break;

                case 7:
                    tables = "waygrps";
                    count = ((SQLiteDatabase) this.database).update(tables, values, where, null);
                    break;

                case 8:
                    tables = "waygrps";
                    myId = uri.getPathSegments().get(1);
                    whereStmt = "_id=" + myId;
                    //append additional selection criteria
                    if (!TextUtils.isEmpty(where)) {
                        whereStmt = whereStmt + " AND (" + where + ")";
                    }
                    count = ((SQLiteDatabase) this.database).update(tables, values, whereStmt, null);
                    break;

                case 9:
                    tables = "maps";
                    count = ((SQLiteDatabase) this.database).update(tables, values, where, null);
                    break;

                case 10:
                    tables = "maps";
                    myId = uri.getPathSegments().get(1);
                    whereStmt = "_id=" + myId;
                    //append additional selection criteria
                    if (!TextUtils.isEmpty(where)) {
                        whereStmt = whereStmt + " AND (" + where + ")";
                    }
                    count = ((SQLiteDatabase) this.database).update(tables, values, whereStmt, null);
                    break;

                case 11:
                    tables = "mappoints";
                    count = ((SQLiteDatabase) this.database).update(tables, values, where, null);
                    break;

                case 12:
                    tables = "mappoints";
                    myId = uri.getPathSegments().get(1);
                    whereStmt = "_id=" + myId;
                    //append additional selection criteria
                    if (!TextUtils.isEmpty(where)) {
                        whereStmt = whereStmt + " AND (" + where + ")";
                    }
                    count = ((SQLiteDatabase) this.database).update(tables, values, whereStmt, null);
                    break;

                case 15:
                    tables = "storage";
                    count = ((SQLiteDatabase) this.database).update(tables, values, where, null);
                    break;

                case 16:
                    tables = "storage";
                    myId = uri.getPathSegments().get(1);
                    whereStmt = "_id=" + myId;
                    //append additional selection criteria
                    if (!TextUtils.isEmpty(where)) {
                        whereStmt = whereStmt + " AND (" + where + ")";
                    }
                    count = ((SQLiteDatabase) this.database).update(tables, values, whereStmt, null);
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URL " + uri);
            }
        } catch (Exception e){
            Log2.error("DatabaseNoProvider", "Exception.", e);
            count = 0;
        }
        return count;
    }

}
