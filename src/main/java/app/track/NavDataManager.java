/*
 * Keeps the app's chart-file location list and icon cache in static state, backed by an
 * AppDatabase store whose delegate is cast to DatabaseAccess for queries and deletes. The
 * constructor creates the store and starts a worker thread. reloadCharts rebuilds chartFiles and
 * iconCache from the stored records. The import methods walk directories recursively, parse track
 * text files, install lists and SQLite package files, and insert chart sets, chart file references
 * and location records into the store. loadChartText and exportBitmap pull one text entry or icon
 * out of a navipack or x57db package and write it to disk. Every field and method is static, so
 * all callers share one copy of this state.
 */
package app.track;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.media.UiHandler;
import android.support.v4.media.session.AppDatabase;

import app.chart.ChartDatabase;
import app.chart.VectorDatabase;
import app.handlers.TaskHandler;
import app.log.BitmapCache;
import app.log.Log2;
import util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NavDataManager {

    /**
     * Replaced as a whole by reloadCharts, which leaves it null when the store query throws, and
     * appended to by importTracks; the copy-on-write list lets readers iterate while another
     * thread adds records.
     */
    public static CopyOnWriteArrayList chartFiles = new CopyOnWriteArrayList();  // The chart files with location data
    /**
     * Set to false by the constructor once the worker thread has been started.
     */
    public static boolean ready;
    /**
     * Created by the constructor and used by every static method, either through its delegate cast
     * to DatabaseAccess or through its insert methods, so it must exist before any of them run.
     */
    public static AppDatabase database;  // The data store
    /**
     * Rebuilt by reloadCharts and keyed by each record's note field, which holds an icon file
     * path.
     */
    public static BitmapCache iconCache;  // Icon cache for icons from chart files
    /**
     * Cleared at the start of reloadCharts and set again only when that reload produced a list, so
     * it stays false while a reload runs and after one whose query failed.
     */
    public static boolean loaded;  // True if the chart file data was loaded
    /**
     * Read by lookupId, which treats null and empty the same way.
     */
    public static HashMap nameToId;  // Map from location name to id

    /**
     * Set from the constructor argument; each new instance replaces the shared handler.
     */
    public static Handler handler;

    /**
     * Because every field is static, each construction resets the shared store, handler and flags
     * for all callers. The store is assigned before the worker thread starts, so work done on that
     * thread can reach it.
     */
    public NavDataManager(Context context, UiHandler hand) {
        super();
        handler = hand;

        database = new AppDatabase(context);
        loaded = false;
        {
            TaskHandler task = new TaskHandler(2, this);
            new WorkerThread(this, "NVDataMan-Thread", task, 1).start();
        }
        ready = false;
    }

    /**
     * Method to get an ID for a location name.
     * @param name Location name
     * @return ID
     */
    public static int lookupId(String name) {
        // Returns 0 when the map is missing or empty and -1 when it has no entry for the name, so
        // callers can tell an unloaded map from an unknown name; e.g. with the map {"Alpha"=7},
        // "Alpha" gives 7 and "Beta" gives -1.
        if (nameToId == null)
            return 0;
        if (nameToId.size() == 0)
            return 0;
        if (nameToId.get(name) == null) {
            return -1;
        }
        // The raw map yields an Object, which the cast unboxes; a value that is not an Integer
        // would throw ClassCastException.
        return (int)nameToId.get(name);
    }

    /**
     * Delete all chart file entries and clear the list
     */
    public static void clearData() {
        // Failures from the store are only printed, and the in-memory list is cleared regardless,
        // so the list can end up empty while rows remain stored.
        try {
            ((DatabaseAccess) database.delegate).delete2(FlightRecord.dataUri, null);
            ((DatabaseAccess) database.delegate).delete2(FlightRecord.dataUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        chartFiles.clear();
    }

    /**
     * Reads the entry named selected from the package at path, writes it as a UTF-8 text file at
     * dataFile/selected and returns the text. Returns null when any argument is null, when path
     * ends in neither navipack nor x57db, or when the entry is not found. The lookup uses the
     * lowercased name, while the output file keeps the name as given.
     */
    public static String loadChartText(String path, String selected, String dataFile) {

        if (dataFile != null && selected != null && path != null)
            if (path.endsWith("navipack")||path.endsWith("x57db")) {
                String value = null;
                // x57db packages are read through VectorDatabase; the other accepted kind,
                // navipack, is read through ChartDatabase's SQLite table kvt.
                if (path.endsWith("x57db")) {
                    VectorDatabase data = new VectorDatabase(null, path);
                    data.open();

                    value = data.readEntry(selected.toLowerCase());

                    if (value != null) {
                        // selected may contain subdirectories, so its parent directories are
                        // created first; the mkdirs result is not checked and a write failure is
                        // only logged.
                        File file = new File(dataFile, selected);  // Get the file
                        file.getParentFile().mkdirs();

                        file = new File(dataFile, selected);

                        PrintWriter writer = null;
                        try {
                            writer = new PrintWriter(file, "UTF-8");
                            writer.print(value);
                            writer.flush();
                        } catch (Exception ex) {
                            Log2.logError("", "Error writing ", ex);
                        } finally {
                            if (writer != null)
                                writer.close();
                        }
                    }
                    data.close();
                } else {
                    ChartDatabase data = new ChartDatabase(null, path);
                    data.open(false);

                    try {
                        // SQLite's LIKE matches ASCII letters regardless of case, and any % or _
                        // in the name act as wildcards; only the first matching row is used.
                        Cursor csr = data.database.rawQuery("SELECT v FROM kvt WHERE k like ?;", new String[] {selected.toLowerCase()});
                        if (csr.moveToFirst()) {
                             byte[] blobdata = csr.getBlob(csr.getColumnIndex("v"));
                             // ISO-8859-1 maps every byte to one character, so decoding never
                             // fails; the writer later encodes those characters as UTF-8, turning
                             // e.g. byte 0xE9 into the two bytes 0xC3 0xA9.
                             value = new String(blobdata, Charset.forName("ISO-8859-1"));
                        }
                        // Now close the Cursor
                        csr.close();

                    } catch (Exception ex) {
                        // On failure the value stays null, so no file is written and null is
                        // returned.
                        Log2.logInfo("AFTrack-Lite", "getChartDataValueString " + ex.toString());
                    }

                    if (value != null) {
                        File file = new File(dataFile, selected);  // Get the file
                        file.getParentFile().mkdirs();

                        file = new File(dataFile, selected);

                        PrintWriter writer = null;
                        try {
                            writer = new PrintWriter(file, "UTF-8");
                            writer.print(value);
                            writer.flush();
                        } catch (Exception ex) {
                            Log2.logError("", "Error writing ", ex);
                        } finally {
                            if (writer != null)
                                writer.close();
                        }
                    }

                    data.close();
                }

                // The value is returned even when writing the file failed.
                return value;
            }
        return null;
    }


    /**
     * Works like loadChartText but for icons: it decodes the named icon from the package and saves
     * it as a PNG at dataFile/selected. Nothing is returned, and a missing icon is only logged.
     * selected is lowercased for the lookup, so it must be non-null whenever path and dataFile are
     * set.
     */
    public static void exportBitmap(String path, String selected, String dataFile) {

        if (dataFile != null && path != null )
            if (path.endsWith("navipack")||path.endsWith("x57db")) {
                Bitmap value;
                if (path.endsWith("x57db")) {
                    VectorDatabase data = new VectorDatabase(null, path);
                    data.open();

                    value = data.loadIcon(selected.toLowerCase());

                    if (value != null) {
                        File file = new File(dataFile, selected);  // Get the file
                        file.getParentFile().mkdirs();

                        file = new File(dataFile, selected);
                        FileOutputStream out = null;

                        try {
                            out = new FileOutputStream(file);
                            // PNG is lossless, so the quality value 100 does not change the
                            // output.
                            value.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } catch (Exception ex) {
                            Log2.logError("", "Error writing ", ex);
                        } finally {
                            try {
                                if (out != null)
                                    out.close();
                            } catch (IOException ex) {

                            }
                        }
                    } else
                        Log2.logInfo("", "Not found " + selected);
                    data.close();
                } else {
                    ChartDatabase data = new ChartDatabase(null, path);
                    data.open(false);

                    value = data.loadIcon(selected.toLowerCase());
                    if (value != null) {
                        File file = new File(dataFile, selected);  // Get the file
                        file.getParentFile().mkdirs();

                        file = new File(dataFile, selected);
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(file);
                            value.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } catch (Exception ex) {
                            Log2.logError("", "Error writing ", ex);
                        } finally {
                            try {
                                if (out != null)
                                    out.close();
                            } catch (IOException ex) {

                            }
                        }
                    } else
                        Log2.logInfo("", "Not found " + selected);
                    data.close();
                }
            }
    }

    /**
     * Method to find a chart set for a chart file name.
     * @param chartName The chart file name
     * @return The chart set
     */
    public static ChartSet findChartFile(String chartName) {
        // Returns null when the query yields no cursor or no row. String.valueOf turns a null name
        // into the text null, so a null name looks up a chart file literally named null.
        ChartSet chartSet = null;

        // Quotes in the name are doubled so the name stays a single SQL literal
        Cursor cursor = ((DatabaseAccess) database.delegate).query(ChartSet.chartSetsUri, null, StringUtils.concat("prodid IN ( SELECT prodid FROM nvchartfiles where name='", String.valueOf(chartName).replace("'", "''"), "' )"), "_id DESC LIMIT 1");
        // The selection keeps chart sets whose prodid appears on any nvchartfiles row with that
        // name, and the sort clause keeps only the row with the highest _id; e.g. the name O'Neil
        // is sent as name='O''Neil'.
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                // Get the column indexes
                int idColumn = cursor.getColumnIndexOrThrow("_id");
                // getColumnIndexOrThrow throws IllegalArgumentException for an absent column, and
                // this method does not catch it.
                int nameColumn = cursor.getColumnIndexOrThrow("name");
                int prodidColumn = cursor.getColumnIndexOrThrow("prodid");
                int cmodeColumn = cursor.getColumnIndexOrThrow("cmode");
                int dateColumn = cursor.getColumnIndexOrThrow("date");
                int descColumn = cursor.getColumnIndexOrThrow("cs");
                // Get the values
                {
                    // Columns land in differently named fields: prodid in count, date in
                    // timestamp, cmode in flags and cs in description; null columns leave the
                    // ChartSet defaults.
                    chartSet = new ChartSet();

                    if (!cursor.isNull(idColumn))
                        chartSet.rowId = cursor.getLong(idColumn);
                    // If the Cursor's "name" column value is not null
                    if (!cursor.isNull(nameColumn))
                        chartSet.name = cursor.getString(nameColumn);
                    // If the Cursor's "prodid" column value is not null
                    if (!cursor.isNull(prodidColumn))
                        chartSet.count = cursor.getInt(prodidColumn);

                    if (!cursor.isNull(dateColumn))
                        chartSet.timestamp = cursor.getLong(dateColumn);

                    if (!cursor.isNull(cmodeColumn))
                        chartSet.flags = cursor.getInt(cmodeColumn);

                    if (!cursor.isNull(descColumn))
                        chartSet.description = cursor.getString(descColumn);
                }
            }

            // Closed whether or not a row was found.
            cursor.close();
        }
        return chartSet;
    }

    /**
     * Rebuilds the list from every stored record in _id order, then refills the icon cache. If the
     * query throws, chartFiles becomes null, loaded stays false and the previous icon cache is
     * kept; an empty result gives an empty list and sets loaded to true.
     */
    public static void reloadCharts() {
        loaded = false;
        CopyOnWriteArrayList set = null;
        Cursor cursor = null;
        boolean queried;
        try {
            cursor = ((DatabaseAccess) database.delegate).query(FlightRecord.dataUri, null, "", "_id");
            queried = true;
        } catch (Exception ex) {
            // The list stays null if the query fails
            queried = false;
        }
        if (queried) {
            if (cursor != null && cursor.moveToFirst()) {
                set = new CopyOnWriteArrayList<>();
                do {
                    // Column indexes are looked up again on every row; a missing column throws out
                    // of the method, since only the query itself is inside the try.
                    int idColumn = cursor.getColumnIndexOrThrow("_id");
                    int nameColumn = cursor.getColumnIndexOrThrow("name");
                    int typeColumn = cursor.getColumnIndexOrThrow("type");
                    int fileColumn = cursor.getColumnIndexOrThrow("file");
                    int iconColumn = cursor.getColumnIndexOrThrow("icon");
                    int latColumn = cursor.getColumnIndexOrThrow("lat");
                    int lonColumn = cursor.getColumnIndexOrThrow("lon");
                    // Store columns map onto differently named fields: name to icao, type to
                    // flight, file to callsign, icon to note, lat to altitude and lon to heading.
                    FlightRecord rec = new FlightRecord();
                    if (!cursor.isNull(idColumn))
                        rec.rowId = cursor.getLong(idColumn);
                    if (!cursor.isNull(nameColumn))
                        rec.icao = cursor.getString(nameColumn);
                    if (!cursor.isNull(typeColumn))
                        rec.flight = cursor.getString(typeColumn);
                    if (!cursor.isNull(fileColumn))
                        rec.callsign = cursor.getString(fileColumn);
                    if (!cursor.isNull(iconColumn))
                        rec.note = cursor.getString(iconColumn);
                    if (!cursor.isNull(latColumn))
                        rec.altitude = cursor.getInt(latColumn);
                    if (!cursor.isNull(lonColumn))
                        rec.heading = cursor.getInt(lonColumn);
                    set.add(rec);
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                if (cursor != null)
                    cursor.close();
                set = new CopyOnWriteArrayList<>();
            }
        }
        // The new list is published before the cache is built, so readers may see records whose
        // icons are not cached yet.
        NavDataManager.chartFiles = set;
        if (set != null) {
            NavDataManager.iconCache = new BitmapCache();
            for (Iterator<FlightRecord> it = NavDataManager.chartFiles.iterator(); it.hasNext(); ) {
                FlightRecord file = it.next();
                // Records that share an icon path decode it once; a path BitmapFactory cannot
                // decode yields null, is not cached and is tried again for the next record with
                // that path.
                if (!NavDataManager.iconCache.containsKey(file.note)) {
                    Bitmap bmp = BitmapFactory.decodeFile(file.note);
                    if (bmp != null)
                        NavDataManager.iconCache.putBitmap(file.note, bmp);
                }
            }
            loaded = true;
        }

    }

    /**
     * Walks dest and its subdirectories, reading each listed file as tab-separated lines and
     * adding one record per valid line both to the store and to chartFiles. A listing failure, a
     * vanished file, or an I/O, null or out-of-memory error returns 0 at once and abandons the
     * remaining files.
     */
    public static int importTracks(File dest) {
        int i = 0;
        BufferedReader br = null;

        if (dest.isDirectory()) {

            // List all files to be imported
            ArrayList<File> list = new ArrayList<>();
            try {
                // An unreadable directory gives a null array, which Arrays.asList rejects with an
                // exception, so that case also returns 0.
                File[] files = dest.listFiles(new FileNameFilter(0));

                list.addAll(Arrays.asList(files));
            } catch (Exception ex) {
                return 0;
            }
            // determine all imported tracks.
            for (File file : list) {
                if (file.isDirectory()) {
                    i += importTracks(file);
                } else {
                    String currentFile = file.getPath();
                    // The parent directory path is the base for the relative paths inside the
                    // file.
                    String prodid = file.getParent();

                    // Has the file been deleted in the meantime?
                    file = new File(currentFile);
                    // A vanished file ends the whole call with 0 and skips the rest of the list.
                    if (!file.exists()) return 0;

                    try {
                        InputStream stream = null;
                        try {
                            stream = new FileInputStream(file);

                            // ISO-8859-1 maps every byte to a character, so no byte sequence makes
                            // reading fail.
                            InputStreamReader reader = new InputStreamReader(stream, "ISO-8859-1");
                            br = new BufferedReader(reader, 8192);
                            String line;
                            while ((line = br.readLine()) != null) {
                                String fields[] = line.split("\t");
                                // Lines with fewer than two fields, or whose first field starts
                                // with ***, are skipped.
                                if ((fields.length > 1) && (!fields[0].startsWith("***"))) {
                                    // build a record
                                    FlightRecord rec = new FlightRecord();
                                    // Backslashes in the relative path become slashes; e.g. the
                                    // parent /data/pk and the field charts\a.eap give
                                    // /data/pk/charts/a.eap.
                                    rec.callsign = prodid + "/" + fields[0].replace('\\', '/');
                                    // At least 11 fields are needed because fields 3, 8 and 10 are
                                    // read; the line is kept only if both the chart file and the
                                    // icon file named in field 3 exist.
                                    if (fields.length > 10 && (new File(rec.callsign)).exists()) {
                                        rec.note = prodid + "/" + fields[3].replace('\\', '/');
                                        if ((new File(rec.note)).exists()) {
                                            rec.icao = fields[8];
                                            rec.flight = fields[10];
                                            try {
                                                // Fields 1 and 2 are scaled by one million into
                                                // altitude and heading, which reloadCharts reads
                                                // back from the lat and lon columns; e.g. 12.5
                                                // becomes 12500000. A field that is not a number
                                                // skips just that line.
                                                float apt = Float.parseFloat(fields[1]);
                                                rec.altitude = (int) (apt * 1E6);
                                                apt = Float.parseFloat(fields[2]);
                                                rec.heading = (int) (apt * 1E6);
                                                // The record is inserted into the store before it is
                                                // added to the list, so a failed insert leaves it
                                                // out of both; such failures are logged and the next
                                                // line is read.
                                                database.insertNavRecord(rec);
                                                chartFiles.add(rec);
                                            } catch (NumberFormatException ex) {
                                                // Lines with invalid coordinates are skipped
                                            } catch (Exception ex) {
                                                Log2.logError("AFTrack-Lite", "IO exception.", ex);
                                            }
                                        }
                                    }
                                }
                            }
                            stream.close();
                        } catch (IOException ex) {
                            Log2.logError("AFTrack-Lite", "IO exception.", ex);  // Catch I/O exceptions
                            return 0;
                        } finally {
                            try {
                                if (stream != null)
                                    stream.close();
                            } catch (IOException ex) {

                            }
                        }
                    } catch (NullPointerException ex) {
                        Log2.logError("AFTrack-Lite", "Null exception.", ex);  // Catch null point exceptions
                        return 0;
                    } catch (OutOfMemoryError ex) {
                        Log2.logError("AFTrack-Lite", "OutOfMemoryError exception.", ex);  // Catch out of memory exceptions
                        return 0;
                    }
                }
            }
        }
        return i;
    }

    /**
     * Walks dest recursively and imports each listed SQLite package. Product rows become chart
     * sets and .eap file rows become chart file references in the store, and the file is then
     * renamed to filedatabase.nvdb_done in its own directory. A null listing or a vanished file
     * returns 0.
     */
    public static int importDatabases(File dest) {

        int i = 0;

        if (dest.isDirectory()) {

            // List all files to be imported
            ArrayList<File> list = new ArrayList<>();
            File[] files = dest.listFiles(new FileNameFilter(2));
            if (files != null)
                list.addAll(Arrays.asList(files));
            else
                return 0;

            // determine all imported packages
            for (File file : list) {
                if (file.isDirectory()) {
                    i += importDatabases(file);
                } else {
                    String currentFile = file.getPath();
                    File prodid = file.getParentFile();
                    File saveFile = null;

                    // Has the file been deleted in the meantime?
                    file = new File(currentFile);
                    if (!file.exists()) return 0;

                    // This local handle shadows the static store, which is why the store is
                    // reached as NavDataManager.database below.
                    SQLiteDatabase database = null;
                    Cursor cursor = null;
                    try {
                        ChartSet set;
                        // Opened read-only; NO_LOCALIZED_COLLATORS lets SQLite open files that
                        // lack Android's locale metadata table.
                        database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                        // Products with an empty cmode are left out; each kept product is stored
                        // with a zero date and its checksum.
                        cursor = database.rawQuery("SELECT prodnum, productname, cmode, checksum FROM product WHERE cmode != '';", null);
                        if (cursor.moveToFirst()) {
                            do {
                                int prodNum = cursor.getInt(cursor.getColumnIndex("prodnum"));
                                int cmode = cursor.getInt(cursor.getColumnIndex("cmode"));
                                String name = cursor.getString(cursor.getColumnIndex("productname"));
                                String checksum = cursor.getString(cursor.getColumnIndex("checksum"));
                                set = new ChartSet(name, prodNum, 0, checksum, cmode);
                                NavDataManager.database.insertChartSet(set);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();


                        // LIKE '%eap' keeps names ending in eap, in any ASCII case.
                        cursor = database.rawQuery("SELECT prodnum, name FROM files WHERE name LIKE '%eap';", null);
                        if (cursor.moveToFirst()) {
                            do {
                                int prodNum = cursor.getInt(cursor.getColumnIndex("prodnum"));
                                String name = cursor.getString(cursor.getColumnIndex("name"));
                                // Only the part after the last backslash is kept; e.g.
                                // charts\area\a.eap becomes a.eap.
                                int index = name.lastIndexOf('\\');
                                if (index != -1)
                                    name = name.substring(index + 1);
                                ChartFileRef ref = new ChartFileRef(name, prodNum);
                                NavDataManager.database.insertChartFile(ref);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();

                        database.close();
                        // An earlier done file is deleted first so the rename can take its name;
                        // two packages in one directory therefore leave only the later one under
                        // that name, and the result of renameTo is not checked.
                        saveFile = new File(prodid, "filedatabase.nvdb_done");
                        saveFile.delete();
                        file.renameTo(saveFile);
                    } catch (SQLiteException ex) {
                        Log2.logError("AFTrack-Lite", "Sql exception.", ex);  // Catch SQL exceptions
                        if (cursor != null)
                            cursor.close();
                        if (database != null)
                            database.close();
                    }
                }
            }
        }
        return i;
    }

    /**
     * Walks dest recursively and reads each listed file as space-separated lines. An H line starts
     * a chart set, a P line sets its description and stores it, and an E line stores a chart file
     * reference under the latest H product number. The file is then renamed to
     * installdata_<number>.txt, using the last H number or 0 if there was none.
     */
    public static int importInstallData(File dest) {

        int i = 0;
        BufferedReader br;

        if (dest.isDirectory()) {

            // List all files to be imported
            ArrayList<File> list = new ArrayList<>();
            // A null listing leaves the list empty, so the call returns 0.
            File[] files = dest.listFiles(new FileNameFilter(1));
            if (files != null)
                list.addAll(Arrays.asList(files));

            // determine all imported packages
            for (File file : list) {
                if (file.isDirectory()) {
                    i += importInstallData(file);
                } else {
                    String currentFile = file.getPath();
                    File prodid = file.getParentFile();
                    File saveFile = null;

                    // Has the file been deleted in the meantime?
                    file = new File(currentFile);
                    if (!file.exists()) return 0;

                    try {
                        InputStream stream = null;
                        try {
                            int prodNum = 0;
                            stream = new FileInputStream(file);
                            InputStreamReader reader = new InputStreamReader(stream, "ISO-8859-1");
                            br = new BufferedReader(reader, 8192);
                            String modLine;
                            ChartSet set = null;
                            while ((modLine = br.readLine()) != null) {
                                // An empty line splits into one empty field and matches no tag.
                                String fields[] = modLine.split(" ");
                                // H lines give the number, type, date and then the name; e.g. H 12
                                // 3 1000 My Chart gives prodNum 12, type 3, date 1000 and the name
                                // My Chart.
                                if (fields[0].equals("H")) {
                                    prodNum = Integer.parseInt(fields[1]);
                                    long date = Long.parseLong(fields[3]);
                                    int type = Integer.parseInt(fields[2]);
                                    String name = fields[4];
                                    // Name words after field 4 are joined back with single spaces,
                                    // which restores doubled spaces because split leaves empty
                                    // fields between them.
                                    if (fields.length > 5)
                                        for (int j = 5; j < fields.length; j++)
                                            name += " " + fields[j];
                                    set = new ChartSet(name, prodNum, date, "", type);

                                }
                                if (fields[0].equals("P")) {
                                    // Only the first word after P becomes the description; a set
                                    // is stored only when a P line follows its H line, and once
                                    // more for every further P line.
                                    if (set != null) {
                                        set.description = fields[1];
                                        NavDataManager.database.insertChartSet(set);
                                    }
                                }
                                if (fields[0].equals("E")) {
                                    // An E line before any H line uses product number 0.
                                    ChartFileRef ref = new ChartFileRef(fields[1], prodNum);
                                    NavDataManager.database.insertChartFile(ref);

                                }
                            }
                            stream.close();
                            // saveFile is named after the last H number seen, and a file already
                            // at that name is removed first.
                            saveFile = new File(prodid, "installdata_" + prodNum + ".txt");
                            saveFile.delete();
                            file.renameTo(saveFile);
                        } catch (IOException ex) {
                            Log2.logError("AFTrack-Lite", "IO exception.", ex);  // Catch I/O exceptions
                            return 0;
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                            Log2.logError("AFTrack-Lite", "Format exception.", ex);  // Catch malformed lines
                            return 0;
                        } finally {
                            try {
                                if (stream != null)
                                    stream.close();
                            } catch (IOException ex) {

                            }
                        }
                    } catch (NullPointerException ex) {
                        Log2.logError("AFTrack-Lite", "Null exception.", ex);  // Catch null point exceptions
                        return 0;
                    } catch (OutOfMemoryError ex) {
                        Log2.logError("AFTrack-Lite", "OutOfMemoryError exception.", ex);  // Catch out of memory exceptions
                        return 0;
                    }
                }
            }
        }
        return i;
    }
}
