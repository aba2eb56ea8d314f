/*
 * Serves S57 chart objects as map tiles. Chart cells are read into ChartBase stores, their ways
 * and points of interest are gathered into two shared lists, and fetchTile picks from those lists
 * what lies near a requested tile. loadAt works out which cells are around a position: every open
 * store, or, once a .031 file is open as mapReader, the mapReader.chart.boundsByName entries
 * around that point. It then calls reloadWays, which keeps only the cells of the level nearest the
 * zoom's scale, opens missing ones through loadFile and rebuilds the lists. bounds, taken from the
 * .031 file, limits hasTile, and close releases every reader and empties the lists.
 */
package app.chart2;

import android.content.res.Resources;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tile;

import app.log.GeoFormat;
import app.log.Log2;

import app.tile.provider.TileGroup;
import app.tile.provider.TileKey;
import app.tile.provider.TileProvider;
import app.tile.provider.TileSet;

import chart.s57.Bounds;
import chart.s57.ChartBase;
import chart.s57.ChartData;
import chart.s57.S57FileReader;

import app.track.MapInfo;
import app.track.MapManager;

import util.TileMath;

import app.ui.WorkerThread;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class S57TileSource extends TileProvider {
    /**
     * Reader for a .031 file, whose chart.boundsByName lists cells with their bounds and level;
     * null until loadFile opens such a file, and null again after close.
     */
    public S57FileReader mapReader;

    /**
     * Open .000 cell readers keyed by the path given to loadFile; reloadWays adds and drops
     * entries to match the chosen level.
     */
    public final HashMap<String, ChartBase> stores;
    /**
     * Point objects gathered from all stores by reloadWays and filtered per tile by fetchTile.
     */
    public final CopyOnWriteArrayList<TileKey> pois;
    /**
     * Line and area objects gathered by reloadWays; fetchTile keeps those whose grid meets the
     * widened tile box.
     */
    public final CopyOnWriteArrayList<TileGroup> ways;

    public String currentFile;
    /**
     * Candidate cell names picked by loadAt or loadArea; reloadWays reads them to decide which
     * cells to keep and open.
     */
    public String[] loadedFiles = null;
    /**
     * Set to true only at the end of reloadWays; loadFile and close set it back to false.
     */
    public boolean loaded = false;

    /**
     * Edges of the .031 file's area as filled by fillBounds; updateBounds turns them into bounds.
     */
    public double left;
    public double right;
    public double bottom;
    public double top;
    public Bounds queryBox = null;
    /**
     * Filled lazily from the display metrics the first time loadAt or reloadWays runs.
     */
    public double screenWidth = 0;

    public byte zoom;

    /**
     * Set to true by the only constructor, so loadAt keeps only the cells that contain the point.
     */
    public final boolean boundsQuery;

    /**
     * Starts as the whole world, so hasTile accepts any position until a .031 file sets real
     * edges.
     */
    public BoundingBox bounds = new BoundingBox(-90, -180, 90, 180);

    public WorkerThread loaderThread;
    public byte minZoom = 6;
    public byte maxZoom = 22;

    /**
     * Only sets up empty collections and remembers the path; no chart is read until openFile,
     * loadFile or loadAt runs.
     */
    public S57TileSource(String mapFile) {
        super(null);

        boundsQuery = true;

        pois = new CopyOnWriteArrayList<>();
        ways = new CopyOnWriteArrayList<>();

        stores = new HashMap<>();

        if (mapFile == null)
            return;

        currentFile = mapFile;
    }

    @Override
    public BoundingBox getBoundingBox() {
        return bounds;
    }

    @Override
    public long getTileTimestamp(Tile tileId) {
        return 0;
    }

    @Override
    public void close() {
        // Cleared first so that nothing treats the data as ready while the readers below are
        // released.
        this.loaded = false;
        if(this.loaderThread!=null && this.loaderThread.isAlive()) {
            this.loaderThread.interrupt();
        }

        if(stores!=null) {
            // Each store is emptied and released before the map is cleared, so no reader stays
            // open without an entry that refers to it.
            Iterator iterator =  stores.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                ((ChartBase)pair.getValue()).clearCollections();
                ((ChartBase)pair.getValue()).releaseChart();
            }
            stores.clear();
        }
        if(mapReader!=null) {
            mapReader.clearCollections();
            mapReader.releaseChart();
            // Dropping the reference makes a later loadAt take the branch that uses only the
            // stores.
            mapReader = null;
        }
        if(pois!=null)  pois.clear();
        if(ways!=null)  ways.clear();
    }


    @Override
    public final Byte getStartZoomLevel() {
        return new Byte((byte) 12);
    }


    /**
     * Takes a tile when its box meets bounds and its zoom lies in minZoom..maxZoom, 6 to 22
     * inclusive; anywhere on earth at zoom 5 is refused.
     */
    @Override
    public boolean hasTile(Tile tile) {
        BoundingBox rect = tile.getBoundingBox();
        if(rect.intersects(bounds)&& tile.zoomLevel >= minZoom && tile.zoomLevel <= this.maxZoom) {
            return true;
        }
        return false;
    }


    @Override
    public TileSet fetchTile(Tile tile) {
        TileSet mapTile = new TileSet();
        // The box reaches from tile indices tileY-1 to tileY+2 and tileX-1 to tileX+2, so objects
        // just outside the tile still get drawn on its edge. Latitudes are clamped to the Web
        // Mercator limit of 85.0511 degrees. The tileY+2 value goes in as the minimum latitude.
        double north = Math.max(-85.05112877980659,
                TileMath.tileToLat((tile.tileY + 2), tile.zoomLevel));

        double west = Math.max(-180, TileMath.tileToLon((tile.tileX - 1), tile.zoomLevel));

        double south = Math.min(85.05112877980659,
                TileMath.tileToLat((((tile.tileY) - 1)), tile.zoomLevel));

        double east = Math.min(180, TileMath.tileToLon((((tile.tileX) + 2)), tile.zoomLevel));
        // A -180 eastern edge would give an empty box, so it is moved to 180 to cover the eastern
        // end instead.
        if (east == -180) {
            east = 180;
        }

        if(this.zoom != tile.zoomLevel) this.zoom = tile.zoomLevel;

        // Pois
        BoundingBox tileBox = new BoundingBox(north, west, south, east);
        // pois and ways are copy-on-write lists, so these loops walk a snapshot while reloadWays
        // swaps their contents. A tile fetched during the swap may hold both old and new
        // objects.
        for (TileKey entity : pois) {
            if (tileBox.contains(entity.metadata.latitude, entity.metadata.longitude)) {
                mapTile.tiles.add(entity);
            }
        }
        // Ways
        for (TileGroup entity1 : ways) {
            if (tileBox.intersectsArea(entity1.grid)) {
                mapTile.groups.add(entity1);
            }
        }
        return mapTile;
    }

    @Override
    public LatLong getStartPosition() {
        return bounds.getCenterPoint();
    }

    /**
     * loadedFiles is cleared first, so if no cell qualifies the method returns before reloadWays
     * and leaves the current objects as they are.
     */
    public void loadAt(int zoom, double lat, double lon) {
        this.loadedFiles = null;
        if (this.mapReader == null) {
            // Without a .031 file, every open store is a candidate as long as bounds meets the box
            // around the point.
            if (this.stores!=null) {
                if (this.queryBox == null) {
                    this.queryBox = new Bounds();
                }

                if (screenWidth == 0) {
                    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                    screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                }

                double a = groundResolution(0, 0);
                // groundResolution gives the metres spanned across one tile at this latitude and
                // zoom. Dividing by 256 and multiplying by 512 doubles it, and dividing by 1000
                // makes kilometres. At the equator and zoom 12 that is 9783.9 m, then 19.57 km.
                double resolution = groundResolution(lat, zoom);

                double l = lat * Math.PI / 180;

                double scale = Math.cos(l) * 2 * Math.PI * 6378137 / Math.pow(2, zoom);
                scale = Math.cos(l) * 2 * Math.PI * 6378137 / Math.pow(2, zoom);
                double meters = resolution / 256 * 512 / 1000;

                // half size of the query box in degrees
                meters = GeoFormat.kmhToKnots(meters);
                // Dividing by 60 treats the converted value as minutes of latitude, so the same
                // half size in degrees is applied to latitude and longitude.
                meters = meters / 60;
                this.queryBox.north = lat + meters;
                this.queryBox.west = lon - meters;
                this.queryBox.south = lat - meters;
                this.queryBox.east = lon + meters;

                BoundingBox r = new BoundingBox(lat - meters, lon - meters, lat + meters, lon + meters);
                if (this.bounds.intersects(r)) {
                    this.loadedFiles = stores.keySet().toArray(new String[stores.size()]);
                }
            }
        } else {
            if (this.queryBox == null) {
                this.queryBox = new Bounds();
            }

            if (screenWidth == 0) {
                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            }

            double a = groundResolution(0, 0);
            double resolution = groundResolution(lat, zoom);

            double l = lat * Math.PI / 180;

            double scale = Math.cos(l) * 2 * Math.PI * 6378137 / Math.pow(2, zoom);
            scale = Math.cos(l) * 2 * Math.PI * 6378137 / Math.pow(2, zoom);
            double meters = resolution / 256 * 512 / 1000;

            // half size of the query box in degrees
            meters = GeoFormat.kmhToKnots(meters);
            meters = meters / 60;
            this.queryBox.north = lat + meters;
            this.queryBox.west = lon - meters;
            this.queryBox.south = lat - meters;
            this.queryBox.east = lon + meters;

            if (boundsQuery) {
                ChartData chart = this.mapReader.chart;
                String[] files;
                if (chart == null || chart.boundsByName == null) {
                    files = null;
                } else {
                    ArrayList<String> list = new ArrayList<>();
                    for (Map.Entry<String, Bounds> entry : this.mapReader.chart.boundsByName.entrySet()) {
                        Bounds value = entry.getValue();
                        // cells that contain the point
                        if (lat < value.north && lat > value.south && lon < value.east && lon > value.west) {
                            list.add(entry.getKey());
                        }
                    }
                    files = list.toArray(new String[0]);
                }
                loadedFiles = files;
            } else {
                ChartData chart = this.mapReader.chart;
                String[] files;
                if (chart == null || chart.boundsByName == null) {
                    files = null;
                } else {
                    ArrayList<String> list = new ArrayList<>();
                    for (Map.Entry<String, Bounds> entry : this.mapReader.chart.boundsByName.entrySet()) {
                        Bounds value = entry.getValue();
                        // cells that overlap the query box
                        if (!(value.north < this.queryBox.south) && !(value.south > this.queryBox.north)
                                && !(value.east < this.queryBox.west) && !(value.west > this.queryBox.east)) {
                            list.add(entry.getKey());
                        }
                    }
                    files = list.toArray(new String[0]);
                }
                loadedFiles = files;
            }
        }
        if(this.loadedFiles ==null || this.loadedFiles.length == 0)
        return;

        // The worker gets this source before reloadWays runs on the calling thread.
        loaderThread = new WorkerThread(this, "S57-mapreader", 5);


        loaderThread.start();
        reloadWays(zoom, this.queryBox);
    }

    /**
     * Reads one file and files it by extension: .000 cells go into stores and a .031 file becomes
     * mapReader. Any other extension is read and then dropped, and the method returns false.
     * loaded stays false afterwards, because only reloadWays sets it.
     */
    public boolean loadFile(String file) {
        S57FileReader chartReader = new S57FileReader();
        this.loaded = false;
        System.gc();
        // Heap figures taken before reading, so the log line can report how much the load added.
        final long memory = Runtime.getRuntime().totalMemory();
        final long memoryMax = Runtime.getRuntime().maxMemory() / 1024;
        final long memorySize = Runtime.getRuntime().totalMemory() / 1024;
        final long memoryFree = memory / 1024;
        final long loadStart = System.currentTimeMillis();

        Bundle params = new Bundle();
        params.putString("file", file);
        // The path travels to the reader in a Bundle under the key "file".
        if (!chartReader.loadChart(params, false))
            return false;

        Log2.i("S57MapDataStore", "loadData "+(System.currentTimeMillis()-loadStart)+"ms "+file + " space " + ((memory-Runtime.getRuntime().freeMemory()) /1024)+"k");

        final long memoryMaxAfter = Runtime.getRuntime().maxMemory() / 1024;
        final long memorySizeAfter = Runtime.getRuntime().totalMemory() / 1024;
        final long memoryFreeAfter = Runtime.getRuntime().freeMemory() / 1024;

        if (file.endsWith(".000")) {
            this.stores.put(file, chartReader);
        } else if (file.endsWith(".031")) {
            this.mapReader = chartReader;
        } else {
            return false;
        }
        // OK map files loaded
        if (this.stores.size() == 0 && this.mapReader != null) {
            RectF r = new RectF();
            this.mapReader.fillBounds(r);
            this.left = (r.left);
            this.right = (r.right);
            this.bottom = (r.bottom);
            this.top = (r.top);
            this.updateBounds();
        }
        return true;
    }

    public boolean openFile(String file) {
        // A cell that is already open is not read again, and currentFile stays as it was.
        if(this.stores!=null && this.stores.containsKey(file)) return true;

        this.currentFile = file;

        return this.loadFile(file);
    }


    /**
     * oZoom is the scale for this zoom from MapManager.scaleTableMeters, compared directly with
     * each cell's level. Candidates come from loadedFiles, so loadAt or loadArea must have set it
     * first.
     */
    public void reloadWays(int zoom, Bounds b) {
        List<String> nFiles;

        MapInfo activeMap = MapManager.currentMap;
        double oZoom = -1;
        // scaleTableMeters starts at zoom 2. Outside 2..23, oZoom stays -1, which favours the lowest
        // level.
        if(zoom>=2 && zoom<=23) oZoom = MapManager.scaleTableMeters[zoom - 2];

        if(screenWidth == 0){
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels/metrics.density;
        }
        int levelDiff;
        int encLevel = -1;
        if (this.mapReader != null) {

            List<String> oFiles = new ArrayList<String>(Arrays.asList(this.loadedFiles ));

            // Sorted by level, so the loop below finds the next higher level. Cells that share a
            // level overwrite each other here, which leaves one name per level.
            TreeMap<Integer, String> tree = new TreeMap<Integer, String>();
            AbstractMap<String, Bounds> boundsByName = null;
            if(this.mapReader.chart!=null) boundsByName = this.mapReader.chart.boundsByName;
            int diff = 9999999;
            int closestLevel = -1;
            // find the level closest to the zoom scale
            for (Map.Entry<String,Bounds> entry : boundsByName.entrySet()) {
                if (oFiles.contains(entry.getKey())) {
                    tree.put(entry.getValue().level, entry.getKey());
                    // The gap is cut to an int and only a strictly smaller gap wins. With levels
                    // 3, 4, 5 and oZoom 4.2 the gaps are 1, 0 and 0, so level 4 or 5 wins
                    // depending on which the map lists first.
                    levelDiff = (int) Math.abs(((double) entry.getValue().level) - oZoom);
                    if (diff > levelDiff) {
                        diff = levelDiff;
                        closestLevel = entry.getValue().level;

                    }
                }
            }
            // next level above the closest one
            encLevel = -1;
            for (Integer encLvl : tree.keySet()) {
                if(encLvl>closestLevel){
                    encLevel = encLvl;
                    break;
                }

            }

            String encFile = null;

            double south = 90;
            double east = -180;
            double west = 180;
            double north = -90;
            List<String> levelFiles = new ArrayList<String>();
            boolean outOfRect = false;
            // Builds the combined box of the chosen level's candidate cells and collects their
            // names; these become the cells to keep.
            for (Map.Entry<String, Bounds> entry : boundsByName.entrySet()) {
                if (oFiles.contains(entry.getKey()) && entry.getValue().level == closestLevel) {
                    south = Math.min(south, entry.getValue().south);
                    north = Math.max(north, entry.getValue().north);
                    west = Math.min(west, entry.getValue().west);
                    east = Math.max(east, entry.getValue().east);
                    levelFiles.add(entry.getKey());
                }

            }
            // True only when the combined box goes past b on all four sides; then no next level is
            // picked.
            outOfRect = west <b.west && east > b.east && north > b.north && south < b.south;
            if (encLevel !=  -1 && !outOfRect) {
                encFile = tree.get(encLevel);
            }

            List<String> list2 = new ArrayList<String>(levelFiles);

            // release the stores that are no longer needed
            for (String fi : new ArrayList<String>(this.stores.keySet())) {
                if (!list2.contains(fi)) {
                    this.stores.get(fi).clearCollections();
                    this.stores.get(fi).releaseChart();
                    this.stores.remove(fi);
                }
            }
            nFiles = levelFiles;
        } else {
            // Without a .031 file there are no levels, so every candidate is kept and opened.
            nFiles = new ArrayList<String>(Arrays.asList(this.loadedFiles ));
        }

        // load the files that are not open yet
        long loadStart = System.currentTimeMillis();
        for (String file : nFiles) {
            if(!this.stores.containsKey(file)){
                // Cells that fail to load are skipped quietly here.
                this.loadFile( file);
                loadStart = System.currentTimeMillis();
            }
        }
        CopyOnWriteArrayList<TileGroup> newWays = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<TileKey> newPois = new CopyOnWriteArrayList<>();

        loadStart = System.currentTimeMillis();

        // Every remaining store adds its objects for this zoom to fresh lists, so the shared lists
        // are touched only in the swap below.
        for (Map.Entry<String,ChartBase> entry : this.stores.entrySet()) {
            entry.getValue().collectObjects(newWays, newPois, zoom);
        }
        // The new objects are added before the old ones are removed, so the lists never read empty.
        synchronized (this.ways) {
            int oldWays = this.ways.size();
            this.ways.addAll(newWays);
            this.ways.subList(0, oldWays).clear();
        }
        synchronized (this.pois) {
            int oldPois = this.pois.size();
            this.pois.addAll(newPois);
            this.pois.subList(0, oldPois).clear();
        }

        this.loaded = true;
        // The time shown covers only gathering and swapping the objects, since loadStart was reset
        // just before.
        Log2.i("S57MapDataStore", "reload "+currentFile+" ways "+ways.size()+" pois "+pois.size()+"  "+(System.currentTimeMillis()-loadStart)+"ms");
    }


    /**
     * Metres around the parallel at this latitude divided by 2^zoom: 40,075,016.7 at lat 0 and
     * zoom 0, and 10,018,754 at lat 60 and zoom 1.
     */
    public static double groundResolution(double lat, int zoom){
        double GROUND_RESOLUTION = Math.cos(lat * Math.PI / 180) * (2 * Math.PI * 6378137) / Math.pow(2,zoom);
        return GROUND_RESOLUTION;
    }

    /**
     * Makes currentFile the only candidate and uses the given area as the query box, then rebuilds
     * the objects at once without working out a box around a point.
     */
    public void loadArea(BoundingBox area, int zoom) {
        this.loadedFiles = new String[1];
        this.loadedFiles[0] = currentFile;
        if(this.queryBox == null) this.queryBox = new Bounds();
            this.queryBox.north = area.maxLatitude;
            this.queryBox.west = area.minLongitude;
            this.queryBox.south = area.minLatitude;
            this.queryBox.east = area.maxLongitude;

        area.getCenterPoint();
        reloadWays(zoom, this.queryBox);

    }

    public void updateBounds() {
        // mapsforge order is minimum latitude, minimum longitude, maximum latitude, maximum
        // longitude, so bottom and top must hold the lower and upper latitude.
        this.bounds = new BoundingBox(this.bottom, this.left, this.top, this.right);

    }

    /**
     * Sets a scale factor on each open S57FileReader cell from its updateDate code and the unit
     * code: 1 metres, 2 feet, 3 fathoms. Any other combination leaves a factor of 1.
     */
    public void setUnits(int units) {
        float fScale = 1.0f;
        if(this.stores!=null) {
            for (Map.Entry<String, ChartBase> entry : this.stores.entrySet()) {
                if(entry.getValue() instanceof S57FileReader) {
                    S57FileReader file = (S57FileReader) entry.getValue();
                    // Reset for each cell, so one cell's factor never carries over to the next.
                    fScale = 1.0f;
                    if (file.updateDate == 1) {
                        switch (units) {
                            case 2:
                                //feet
                                fScale = 3.28084F;
                                break;
                            case 1:
                                //meters
                                fScale = 1.0f;
                                break;
                            case 3:
                                //fathoms
                                fScale = 0.546807F;
                                break;
                            default:
                        }
                    } else if (file.updateDate == 4) {
                        switch (units) {
                            case 2:
                                //feet
                                fScale = 6F;
                                break;
                            case 1:
                                //meters
                                fScale = 1.8288F;
                                break;
                            default:
                        }
                    } else if (file.updateDate == 3) {
                        switch (units) {
                            case 2:
                                //feet
                                fScale = 1.0f;
                                break;
                            case 1:
                                //meters
                                fScale = 0.3048F;
                                break;
                            case 3:
                                //fathoms
                                fScale = 0.166667F;
                                break;
                            default:
                        }
                    }
                    file.scale = fScale;
                }
            }
        }
    }


}
