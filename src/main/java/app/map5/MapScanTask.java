/*
 * Runs one of two background jobs, chosen by the constructor through mode. Mode 1 shows a blocking
 * progress dialog while it rescans map storage. It drops maps whose files are gone, imports
 * navigation data from the scan directory, registers chart files found in an external package,
 * then sorts the map list and clears the current map. Mode 0 queries POIs in the first bounding
 * box passed to execute and posts them as HTML to a Handler. The Object-typed fields change
 * meaning per mode: payload is the ProgressDialog or a category name, contextRef a Context or a
 * WeakReference, and dialogContext the dialog's context or the Handler.
 */
package app.map5;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.MapPrefs;

import app.chart.ChartDatabase;
import app.handlers.TaskHandler;
import app.log.Log2;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.BoundingBox;
import app.poi.CategoryTable;
import app.poi.Poi;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.NavDataManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class MapScanTask extends AsyncTask {

    /**
     * Builds the mode 1 task. The dialog is created on the parent activity when the preferences
     * screen has one. It is made non-cancelable so it stays up until onPostExecute or onCancelled
     * dismisses it.
     */
    public MapScanTask(MapPrefs context, Context extra) {
        mode = 1;
        host = context;
        payload = null;
        contextRef = extra;
        if (context.getParent() != null) {
            payload = new ProgressDialog(context.getParent());
        } else {
            payload = new ProgressDialog(context);
        }
        ((ProgressDialog) payload).setProgressStyle(-3);
        ((ProgressDialog) payload).setCancelable(false);
        dialogContext = ((ProgressDialog) payload).getContext();
    }

    public MapScanTask(OsmNotesOverlay sourcePrefs, FragmentActivity context, TaskHandler handler) {
        this(sourcePrefs, context, handler, 0);
    }

    /**
     * Builds the mode 0 task. The activity is held through a WeakReference so the running task
     * does not keep it alive; onPostExecute posts nothing if it has been collected.
     */
    public MapScanTask(OsmNotesOverlay sourcePrefs, FragmentActivity context, TaskHandler handler, int number) {
        mode = 0;
        host = sourcePrefs;
        contextRef = new WeakReference(context);
        payload = "Restaurant";
        dialogContext = handler;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        Context wrapper;
        File scanFile;
        File prefsFile;
        switch(mode) {
            case 0:
                // Only the first box is used. Any exception in this block is logged, for example
                // when no box was passed or the category lookup fails, and then null is returned,
                // so onPostExecute sends no message.
                BoundingBox[] bbox = (BoundingBox[]) params;
                ArrayList pois = null;
                try {
                    CategoryTable categoryTable = ((OsmNotesOverlay) host).infoCallback.database;
                    HashSet<Integer> gids = new HashSet<>();
                    int cat = categoryTable.findCategory((String)payload).categoryId;
                    gids.add(cat);
                    pois = ((OsmNotesOverlay) host).infoCallback.queryPois(bbox[0]);
                } catch (Exception e) {
                    Log.e("OsmNotes", e.getMessage(), e);
                }
                return pois;
            default:
                Thread.currentThread().setName("Map Scanner");
                // Ids are gathered first and removed in a second loop, so the for-each over
                // MapManager.maps never runs while maps are being removed. The same list is
                // cleared and reused for chart entries below.
                ArrayList<Long> deletes = new ArrayList<Long>();
                for(MapInfo m : MapManager.maps)
                    if(!(new File(m.path)).exists())
                        deletes.add(m.id);
                for(Long l : deletes)
                    MapManager.removeMap(l);
                scanFile = new File(MapPrefs.scanDir);
                NavDataManager.importDatabases(scanFile);
                NavDataManager.importInstallData(scanFile);
                MapManager.countMapFilesIn(scanFile);
                // The nvdatascan preference defaults to true. Only then are the existing data
                // cleared and tracks and charts imported again from the scan directory.
                if(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("nvdatascan", true)) {
                    NavDataManager.clearData();
                    NavDataManager.importTracks(scanFile);
                    NavDataManager.reloadCharts();
                }
                MapManager.removeMissingMaps((Context)contextRef);
                // charts installed by the nvcharts app
                scan: {
                    try {
                        // If the package is absent, the chart scan ends and only the reload below runs.
                        wrapper = AFTrack.getAppContext().createPackageContext("com.plongo.nvcharts", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                    } catch (PackageManager.NameNotFoundException e) {
                        break scan;
                    }
                    // The trip settings database is looked for in the package's internal files
                    // directory first and in its external files directory second.
                    prefsFile = new File(wrapper.getFilesDir(), "navipack.trip");
                    if(!prefsFile.exists())
                        prefsFile = new File(wrapper.getExternalFilesDir(null), "navipack.trip");
                    // Only when no trip file exists at all does control reach the x57db lookup
                    // further down. A trip file that exists but cannot be opened or has empty
                    // settings ends the chart scan.
                    if(prefsFile.exists()) {
                        ChartDatabase chartDatabase = new ChartDatabase(null, prefsFile.getAbsolutePath());
                        chartDatabase.open(true);
                        SQLiteDatabase db = chartDatabase.database;
                        if(db == null || !db.isOpen()) {
                            chartDatabase.close();
                            break scan;
                        }
                        String prefs = chartDatabase.getSettings();
                        if(prefs.length() != 0) {
                            try {
                                // Each key of chartKitList2 is read as a numeric chart id, and its
                                // value must be an object with a name. Keys are sorted as strings,
                                // so "10" comes before "9".
                                JSONObject jsonObject = (new JSONObject(prefs)).getJSONObject("chartKitList2");
                                HashMap<String, String> charts = new HashMap<String, String>();
                                Iterator<String> keyIterator = jsonObject.keys();
                                ArrayList<String> keys = new ArrayList<String>();
                                while(keyIterator.hasNext()) {
                                    keys.add(keyIterator.next());
                                }
                                Collections.sort(keys);
                                for(Iterator<String> keyIterator1 = keys.iterator(); keyIterator1.hasNext();) {
                                    String key = keyIterator1.next();
                                    JSONObject jsonObject1 = (JSONObject)jsonObject.get(key);
                                    String name = jsonObject1.getString("name");
                                    charts.put(key, name);
                                }
                                chartDatabase.close();
                                deletes.clear();
                                for(Iterator<String> iterator1 = keys.iterator(); iterator1.hasNext();) {
                                    // A key of 42 gives A000042.navipack. The match uses contains,
                                    // so a registered map with that name in any directory is
                                    // removed.
                                    String fileName = String.format("A%06d.navipack", Integer.valueOf(iterator1.next()));
                                    for(MapInfo map : MapManager.maps)
                                        if(map.path.contains(fileName))
                                            deletes.add(map.id);
                                }
                                for(Iterator<Long> iterator2 = deletes.iterator(); iterator2.hasNext();) {
                                    Long id = iterator2.next();
                                    MapManager.removeMap(id);
                                }
                                for(Iterator<String> iterator3 = keys.iterator(); iterator3.hasNext();) {
                                    String key = iterator3.next();
                                    // Every key removed above is re-added here from the
                                    // current path.
                                    if(key.length() > 0)
                                        MapManager.addFile(String.format("%s/A%06d.navipack", prefsFile.getParent(), Integer.valueOf(key)));
                                }
                                break scan;
                            } catch(JSONException e) {
                                Log2.error("MapManager", "Exception.", e);
                            }
                            chartDatabase.close();
                            break scan;
                        }
                        chartDatabase.close();
                    }
                    // Same internal-then-external lookup, this time for the vector chart database.
                    File f = new File(wrapper.getFilesDir(), "maps.x57db");
                    if(!f.exists())
                        f = new File(wrapper.getExternalFilesDir(null), "maps.x57db");
                    if(f.exists()) {
                        try {
                            String verName = wrapper.getPackageManager().getPackageInfo("com.plongo.nvcharts", 0).versionName;
                        } catch(PackageManager.NameNotFoundException e) {
                            Log2.error("MapManager", "Exception.", e);
                        }
                        String s = f.getAbsolutePath();
                        try {
                            AFTrack.getAppContext().createPackageContext("com.example.chartapp.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                        } catch(PackageManager.NameNotFoundException e) {
                            // plugin not installed
                        }
                        // Paths that do not contain core.x57db are rebuilt as their directory
                        // followed by maps.x57db.
                        if(!s.contains("core.x57db")) {
                            String path = s.substring(0, s.lastIndexOf("/") + 1) + "maps.x57db";
                            String versionString = s.substring(s.lastIndexOf("/") + 3, s.lastIndexOf("."));
                            s = path;
                        }
                        File dbFile = new File(s);
                        dbFile.exists();
                        SQLiteDatabase s57Db = null;
                        try {
                            if(dbFile.exists()) {
                                // A failed open leaves s57Db null.
                                s57Db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                                new ConcurrentSkipListMap<String, Object>();
                                new ArrayList();
                            }
                        } catch(SQLiteException e) {
                            s57Db = null;
                        }
                        // Each distinct src value above 2 becomes a file beside the database, so
                        // src 7 registers <dir>/7.x57db. Values of 2 or less are skipped. Any
                        // failure while querying is logged and leaves maps holding only the rows
                        // already read.
                        ArrayList<Integer> maps = new ArrayList<Integer>();
                        try {
                            Cursor cursor = s57Db.rawQuery("SELECT DISTINCT src FROM nkvt;", null);
                            while(cursor.moveToNext()) {
                                int flag = cursor.getInt(0);
                                if(flag > 2)
                                    maps.add(Integer.valueOf(flag));
                            }
                            cursor.close();
                        } catch(Exception ex) {
                            Log2.info("NVVectorHolder", "loadNewNVMapList " + ex.toString());
                        }
                        if(s57Db != null)
                            s57Db.close();
                        for(Integer map : maps)
                            MapManager.addFile(f.getParent() + "/" + map.intValue() + ".x57db");
                    }
                }
                // Runs after every chart path, so the list is sorted and the current map is reset
                // whether or not external charts were found.
                MapManager.sortMaps();
                MapManager.currentMap = null;
                MapManager.currentMapId = -1L;
                return null;
        }
    }

    @Override
    public final void onPostExecute(Object obj) {
        WeakReference r;
        Activity activity;
        Collection pois;
        switch(mode) {
            default:
                MapManager.strictFlag = false;
                Context context = ((ProgressDialog) payload).getContext();
                try {
                    if(((ProgressDialog) payload).isShowing())
                        ((ProgressDialog) payload).dismiss();
                } catch(Exception ex0) {
                    ex0.printStackTrace();
                }
                return;
            case 0:
                pois = (Collection) obj;
                r = (WeakReference) contextRef;
                activity = (Activity) r.get();
                if(activity != null && pois != null) {
                    StringBuffer sb = new StringBuffer();
                    Poi poi;
                    for(Iterator poiIterator = pois.iterator(); poiIterator.hasNext(); ) {
                        poi = (Poi) poiIterator.next();
                        // A POI with id 5, name Cafe and tag amenity=restaurant yields <p>Id 5
                        // Cafe<ul><li>amenity=restaurant</li></ul></p>. The closing li is added by
                        // the loop's update step.
                        sb.append("<p>Id ").append(poi.id);
                        if(poi.getLocalizedName() != null)
                            sb.append(" ").append(poi.getLocalizedName());
                        sb.append("<ul>");
                        Tag rec;
                        for(Iterator tagIterator = poi.tags.iterator(); tagIterator.hasNext(); sb.append("</li>")) {
                            rec = (Tag) tagIterator.next();
                            sb.append("<li>").append(rec.key).append("=").append(rec.value);
                        }

                        sb.append("</ul></p>");
                    }

                    // An empty collection still produces a message, while a null result or a
                    // collected activity sends nothing.
                    if(sb.length() == 0)
                        sb.append("no data found");
                    if(dialogContext != null) {
                        Handler dialog = (Handler) dialogContext;
                        // The handler gets what code 100 with the HTML string as obj.
                        Message sb2 = dialog.obtainMessage(100, sb.toString());
                        Message message = sb2;
                        dialog.sendMessage(message);
                    }
                }
                return;
        }
    }

    @Override
    public final void onPreExecute() {
        ProgressDialog progressDialog;
        switch(mode) {
            default:
                super.onPreExecute();
                return;
            case 1:
                MapManager.strictFlag = true;
                progressDialog = (ProgressDialog) payload;
                progressDialog.setTitle("");
                progressDialog.setMessage(AFTrack.getAppContext().getResources().getText(R.string.waiting));
                progressDialog.setIndeterminate(true);
                progressDialog.show();
                return;
        }
    }

    @Override
    public final void onCancelled() {
        Object obj;
        switch(mode) {
            default:
                super.onCancelled();
                return;
            case 1:
                obj = payload;
                MapManager.strictFlag = false;

                try {
                    if(obj != null && ((ProgressDialog)obj).isShowing())
                        ((ProgressDialog)obj).dismiss();
                } catch(Exception ex0) {
                    ex0.printStackTrace();
                }
                super.onCancelled();
                return;
        }
    }

    /**
     * Holds the MapPrefs screen in mode 1 or the OsmNotesOverlay in mode 0; both are used through
     * this KeyEvent.Callback type and cast back per mode.
     */
    public final KeyEvent.Callback host;
    /**
     * 1 selects the map scan and 0 the POI query; every switch in this class routes on it.
     */
    public int mode;
    public final Object contextRef;
    public Object payload;
    public final Object dialogContext;
}
