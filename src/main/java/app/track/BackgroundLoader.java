/*
 * Runs one of two loading jobs on its own thread and publishes the results through static fields
 * of MapManager. The mode given at construction picks the job. Mode 0 reads every nvcharts row
 * into MapManager.names. Any other mode reloads MapManager.maps and MapManager.overlayMaps, adds
 * each overlay title to MapManager.pending, and resets the stored world map preference when its
 * map is gone. The map job raises initialized before loading and swaps the two flags on success,
 * so they show whether a load is running or finished.
 */
package app.track;

import android.database.Cursor;

import app.files.FileUtils;

import de.dortetia.aftrack.AFTrack;

import java.util.ArrayList;

public final class BackgroundLoader extends Thread {

    /**
     * Supplies the context used to read the world map id preference in the map job.
     */
    public final MapManager owner;

    /**
     * Read once in run: 0 selects the chart job and every other value the map job.
     */
    public final int mode;

    public BackgroundLoader(MapManager owner, String name, int mode) {
        super(name);
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run()  {

        ArrayList<NormeVoRecord> charts;

        switch (this.mode) {
            // Every mode except 0 lands here, so modes 1 and -1 alike reload the maps.
            default:
                try {
                    // initialized true with loaded false marks a load in progress; if anything
                    // below throws, the empty catch leaves the flags in that state and the lists
                    // hold whatever was assigned before the failure.
                    MapManager.initialized = true;
                    MapManager.loaded = false;
                    MapManager.maps = MapManager.database.getMaps(-1);

                    // reset world map if it doesn't exist anymore
                    long worldMapId = FileUtils.getWorldMapId(owner.context);
                    // -1 means no world map is set, so the check is skipped; otherwise a stored id
                    // that matches no map in the freshly read list is written back as "-1".
                    if (worldMapId != -1) {
                        boolean found = false;
                        for (MapInfo m : MapManager.maps) {
                            if (m.id == worldMapId) {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            FileUtils.setPreference(AFTrack.getAppContext(), "worldmapid", "-1");
                    }

                    MapManager.overlayMaps = MapManager.database.getMaps(3);
                    for (MapInfo m : MapManager.overlayMaps) {
                        MapManager.pending.add(m.title);
                    }
                    MapManager.loaded = true;
                    MapManager.initialized = false;
                } catch (Exception e) {

                }
                break;

            case 0:
                // read all nvcharts rows ordered by _id
                Cursor cursor;
                try {
                    // A failing query sets names to null, while a null or empty cursor yields an
                    // empty list, so the two outcomes stay distinguishable.
                    cursor = ((DatabaseAccess) MapManager.database.delegate).query(NormeVoRecord.CONTENT_URI, null, "", "_id");
                } catch (Exception e) {
                    MapManager.names = null;
                    break;
                }
                if (cursor == null) {
                    charts = new ArrayList<>();
                } else if (!cursor.moveToFirst()) {
                    cursor.close();
                    charts = new ArrayList<>();
                } else {
                    charts = new ArrayList<>(cursor.getCount());
                    do {
                        // The column indices are looked up again for every row; a missing column
                        // throws out of run before names is assigned.
                        int idColumn = cursor.getColumnIndexOrThrow("_id");
                        int nameColumn = cursor.getColumnIndexOrThrow("name");
                        int cdKeyColumn = cursor.getColumnIndexOrThrow("cdkey");
                        int activeKeyColumn = cursor.getColumnIndexOrThrow("activekey");
                        int keyColumn = cursor.getColumnIndexOrThrow("key");
                        // The columns land in differently named fields: cdkey in comment,
                        // activekey in source and key in extra.
                        NormeVoRecord chart = new NormeVoRecord();
                        // A NULL column leaves the matching NormeVoRecord field at its default
                        // value.
                        if (!cursor.isNull(idColumn)) {
                            chart.id = cursor.getLong(idColumn);
                        }
                        if (!cursor.isNull(nameColumn)) {
                            chart.name = cursor.getString(nameColumn);
                        }
                        if (!cursor.isNull(cdKeyColumn)) {
                            chart.comment = cursor.getString(cdKeyColumn);
                        }
                        if (!cursor.isNull(activeKeyColumn)) {
                            chart.source = cursor.getString(activeKeyColumn);
                        }
                        if (!cursor.isNull(keyColumn)) {
                            chart.extra = cursor.getString(keyColumn);
                        }
                        charts.add(chart);
                    } while (cursor.moveToNext());
                    cursor.close();
                }
                // The list is built in a local variable and assigned in one step, so names never
                // holds a partly filled list.
                MapManager.names = charts;
                break;
        }
    }
}
