/*
 * Map overlay for raster charts stored as SQLite tile databases. It holds a chart's bounds,
 * center, zoom range, name and view size and hands them out through the overlay getters. open is
 * the main path. It reads the chart list from the tile database and turns the first usable entry's
 * tile corners into lat/lon bounds. It then probes zooms 6 to 19 for tiles near the center and
 * names the chart from a sibling navipack.trip settings file. Finally it seeds the TileProjection
 * and closes both databases. Names ending in x57db are refused by open and get no tile cache from
 * loadChart.
 */
package app.chart;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;

import de.dortetia.aftrack.display.views.MapOverlay;

import java.io.File;

import app.track.MapInfo;
import app.track.MapManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Log2;
import app.log.GeoPoint;
import app.log.GeoPoint4;
import app.tilecache.DrawParams;
import map.projection.MapProjection;
import map.projection.TileProjection;
import util.StringUtils;

/**
 * this is the surface to show the map data
 * 
 */
public final class NavChartLayer extends MapOverlay
{
    /**
     * chart information
     */
    public String path;
    public String chartName;
    public String copyright;

    /**
     * current edges in pixel from surface
     */
    public int viewWidth = 0;
    public int viewHeight = 0;
    public long lastModified;

    /**
     * chart edges from dataBase
     */
    public int zoom = 13;
    /**
     * open sets this to the lowest zoom from 6 to 19 that has tiles. When no zoom has any, it
     * stays 99 with maxZoom 0.
     */
    public int minZoom;
    public int maxZoom;
    public double northLat, southLat;
    public double westLon, eastLon;
    public double centerLat, centerLon;

    /**
     * chart data cache
     */
    public ChartDatabase cache;
    /**
     * Points at navipack.trip in the chart's directory. open reads the chart names from it and
     * nulls it again before returning.
     */
    public ChartDatabase navipackDb;
    /**
     * Created at zoom 13. open reseeds it with the chart center and maxZoom, and setViewSize
     * passes it the view size.
     */
    public final TileProjection pointStore;

    public NavChartLayer()
    {
        path = "/data/local/tmp/None.sqlitedb";
        copyright = "";
        pointStore = new TileProjection(13);
    }

    @Override
    public final void drawOverlay(DrawParams params)
    {
    }

    /**
     * Inverts the Mercator tile mapping for coordinates measured against the span m. x is linear
     * in longitude, and y goes through atan(sinh(n)), since 0.5*(e^n - e^-n) is sinh(n).
     */
    public static GeoPoint4 tileToGeo(int tileXpos, int tileYpos)
    {
        GeoPoint4 geo = new GeoPoint4();

        // range of the tile coordinates around the earth
        final double m = 4.0030178618589394E07;
        final double n1 = Math.PI - ((2.0 * Math.PI * tileYpos) / m);
        // Example: tileYpos = m/2 makes n1 = 0 and latitude 0. tileYpos = 0 makes n1 = pi, which
        // gives about 85.05 degrees north.
        geo.latitude = 180.0 / Math.PI * Math.atan(0.5 * (Math.exp(n1) - Math.exp(-n1)));

        // tileXpos 0 gives -180, m/2 gives 0 and m gives 180.
        geo.longitude = (tileXpos / m) * 360.0 - 180.0;
        return geo;
    }

    @Override
    public final boolean loadChart(String chartName)
    {
        // The metadata below is copied for every name, including x57db ones.
        if(!chartName.endsWith("x57db"))
        {
            this.path = chartName;
            File file = new File(path);

            cache = new ChartDatabase(null, path);
            cache.open(false);
        }
        MapInfo cm = MapManager.currentMap;
        if(cm != null)
        {
            minZoom = cm.minZoom;
            maxZoom = cm.maxZoom;
            northLat = cm.east;
            westLon = cm.west;
            southLat = cm.south;
            eastLon = cm.north;
            centerLat = cm.offsetY;
            centerLon = cm.tileWidth;
            this.chartName = cm.title;
            copyright = cm.description;
        }
        // Returns false on every path.
        return false;
    }

    @Override
    public final void setViewSize(int width, int height)
    {
        this.viewWidth = width;
        this.viewHeight = height;
        // Gives the projection the pixel size and the current zoom, which setZoom keeps inside the
        // chart range.
        pointStore.setCenterAndZoom(width, height, zoom);
    }

    @Override
    public final void setViewSize(GeoPoint size)
    {
        // Reads the width from latE6 and the height from lonE6.
        setViewSize(size.latE6, size.lonE6);
    }

    @Override
    public final double getMetersPerPixel()
    {
        return pointStore.metersPerPixel;
    }

    @Override
    public final void onSizeChanged(int w, int h)
    {
    }

    @Override
    public final void onScroll(int w, int h)
    {
    }

    @Override
    public final void draw(Canvas canvas)
    {
    }

    @Override
    public final void setChartName(String name)
    {
        chartName = name;
    }

    /**
     *  set zoom level in check range
     *  
     * @param zoom should be in check range min/max, else set min/max
     * @return  the set zoom, as given in params or min/max of zoom range
     */
    @Override
    public final int setZoom(int zoom)
    {
        // Clamp example: with a range of 8 to 16, 20 becomes 16 and 3 becomes 8. If minZoom
        // exceeds maxZoom, minZoom wins because max is applied last.
        this.zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        return this.zoom;
    }

    @Override
    public final int getCenterLatE6()
    {
        return (int)(centerLat*1E6);
    }

    @Override
    public final int getCenterLonE6()
    {
        return (int)(centerLon*1E6);
    }

    @Override
    public final String getCopyright()
    {
        return copyright;
    }

    @Override
    public final long getLastModified()
    {
        return lastModified;
    }

    @Override
    public final String getPath()
    {
        return path;
    }

    @Override
    public final GeoPoint getViewSize()
    {
        return new GeoPoint(viewWidth, viewHeight);
    }

    @Override
    public final int getViewWidth()
    {
        return viewWidth;
    }

    @Override
    public final int getViewHeight()
    {
        return viewHeight;
    }

    @Override
    public final String getChartName()
    {
        return chartName;
    }

    @Override
    public final int getNorthLatE6()
    {
        return (int)(northLat*1E6);
    }

    @Override
    public final int getEastLonE6()
    {
        return (int)(eastLon*1E6);
    }

    @Override
    public final int getMaxZoom()
    {
        return maxZoom;
    }

    @Override
    public final int getMinZoom()
    {
        return minZoom;
    }

    @Override
    public final int getSouthLatE6()
    {
        return (int)(southLat*1E6);
    }

    @Override
    public final int getWestLonE6()
    {
        return (int)(westLon*1E6);
    }

    @Override
    public final MapProjection getProjection()
    {
        return pointStore;
    }

    @Override
    public final boolean open(String path)
    {
        if(path.endsWith("x57db"))
            return false; // vector chart

        this.path = path;

        File file = new File(this.path);
        // java.io.File reports 0 when the file does not exist.
        lastModified = file.lastModified();

        cache = new ChartDatabase(null, this.path);
        // Example: a chart at /sd/charts/X.sqlitedb pairs with /sd/charts/navipack.trip.
        navipackDb = new ChartDatabase(null, StringUtils.concat(file.getParent(), "/navipack.trip"));

        cache.open(false);
        SQLiteDatabase database = cache.database;
        // Everything below needs an opened tile database. Otherwise the tail closes both wrappers
        // and returns false.
        if(database != null && database.isOpen())
        {
            String chartList = null;
            try
            {
                chartList = cache.getChartList();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            if(chartList != null)
            {
                try
                {
                    // An empty or malformed list string lands in the catch and leaves the bounds
                    // unchanged.
                    JSONArray chartArray = new JSONArray(chartList);
                    for(int i = 0; i < chartArray.length(); i++)
                    {
                        JSONObject entry = chartArray.getJSONObject(i);
                        // Entries without sc, or with sc 6000000, are skipped. Because of the
                        // break, only the first remaining entry sets the bounds.
                        if(!entry.has("sc") || entry.optInt("sc", 0) == 6000000)
                            continue;
                        
                        int x1 = entry.optInt("x1", 0), y1 = entry.optInt("y1", 0);
                        int x2 = entry.optInt("x2", 0), y2 = entry.optInt("y2", 0);
                        // x1/y1 is taken as the north-west corner and x2/y2 as the south-east
                        // corner.
                        GeoPoint4 pointNW = tileToGeo(x1, y1);
                        GeoPoint4 pointSE = tileToGeo(x2, y2);
                        northLat = pointNW.latitude;
                        southLat = pointSE.latitude;
                        westLon = pointNW.longitude;
                        eastLon = pointSE.longitude;
                        break;
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
                
                // Midpoints of the bounds. With no usable entry, they come from whatever bounds
                // the fields already held.
                centerLat = southLat + (northLat - southLat)/2.0;
                centerLon = westLon + (eastLon - westLon)/2.0;

                // find the zoom range that has tiles at the chart center
                int maxZoom = 0;
                int minZoom = 99;
                // At each zoom, the box around the center becomes a key, and the tiles table is
                // asked whether keys with that leading part exist.
                for(int z = 6; z < 20; z++)
                {
                    int mapSize = 1;
                    if(z > 0)
                        mapSize = (int)Math.pow(2.0, z + 8);

                    double relX = (centerLon + 180.0) / 360.0;
                    double mapWidth = mapSize;
                    double latRad = centerLat * Math.PI / 180.0;
                    double tan = Math.tan(latRad);
                    // Web Mercator fractions in the range 0 to 1. The equator and the prime
                    // meridian give relX = relY = 0.5.
                    double relY = (1.0 - Math.log(1.0 / Math.cos(latRad) + tan) / Math.PI) / 2.0;
                    Math.cos(centerLat / 57.295779513);

                    double tilex = Math.round(relX * mapWidth);
                    double tiley = Math.round(relY * mapWidth);
                    double w = Math.floor(150);
                    double h = Math.floor(75);
                    // A box 150 pixels to each side horizontally and 75 pixels vertically around
                    // the center pixel.
                    double xmin = tilex - w;
                    double ymin = tiley - h;
                    double xmax = tilex + w;

                    // For z from 6 to 19 this gives z + 1. For example, at z = 6, ln 16384 / 0.693
                    // is about 14.003, and the floor of 7.003 is 7. So mapHeight is twice mapWidth
                    // and scale is 2.
                    double level = Math.floor(Math.log(mapWidth) / 0.693 - 8.0 + 1.0);
                    double mapHeight = Math.pow(2.0, level + 8.0);
                    double scale = mapHeight / mapWidth;
                    double tileYmin = Math.floor(ymin * scale / 256.0) - 1.0;
                    Math.floor((h + tiley) * scale / 256.0);
                    double tileXmin = Math.floor(xmin * scale / 256.0) - 1.0;
                    Math.floor(xmax * scale / 256.0);

                    // Same packing as ChartDatabase.tileKey: level times 2^40, plus tileYmin times
                    // 2^20, plus tileXmin.
                    double key = tileYmin * 1.048576E06 + 1.099511627776E12 * level + tileXmin;
                    if(level != 3.0)
                        String.valueOf((long)key);
                    Math.round(Math.log(mapWidth) / 0.693 - 8.0);
                    double n = Math.PI - 2.0 * Math.PI * tiley / mapWidth;
                    Math.atan((Math.exp(n) - Math.exp(-n)) * 0.5);

                    // count the tiles whose key starts with the zoom part of this key
                    String keyString = String.valueOf((long)key);
                    // Worked example at z = 6 with center 0,0: tilex = tiley = 8192, tileXmin is
                    // 61, tileYmin is 62 and the key is 7696646406205. Removing the last 11 digits
                    // leaves the prefix 76.
                    String prefix = keyString.substring(0, keyString.length() - 11);
                    int tiles = 0;
                    try
                    {
                        // Counts rows of tiles whose zyx text starts with the prefix. A query
                        // failure is logged and counts as zero.
                        Cursor cursor = cache.database.rawQuery("SELECT count(zyx) as v FROM tiles where zyx LIKE '" + prefix + "%';", null);
                        tiles = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                        cursor.close();
                    }
                    catch(Exception e)
                    {
                        Log2.i("NavApp", "getChartZoom " + e.toString());
                    }
                    // Any zoom with a match widens the range, so the result spans the lowest and
                    // highest matching z even if zooms between them had none.
                    if(tiles > 0)
                    {
                        if(maxZoom < z)
                            maxZoom = z;
                        if(minZoom > z)
                            minZoom = z;
                    }
                }
                this.maxZoom = maxZoom;
                this.minZoom = minZoom;

                navipackDb.open(false);
                boolean named = false;
                if(navipackDb != null && navipackDb.database != null && navipackDb.database.isOpen())
                {
                    String settings = navipackDb.getSettings();
                    String chartPath = this.path;
                    // Example: /sd/charts/D0042.sqlitedb gives baseName /sd/charts/D0042. The +2
                    // skips the slash and the next character, leaving 0042. The regex strips
                    // leading zeros to give 42, but a lone 0 would be kept.
                    String baseName = chartPath.substring(0, chartPath.lastIndexOf('.'));
                    chartName = baseName;
                    chartName = baseName.substring(baseName.lastIndexOf('/') + 2).replaceFirst("^0+(?!$)", "");
                    try
                    {
                        // The stripped code is looked up under chartKitList2 in the settings JSON.
                        // Any missing level, or empty settings, throws and leaves named false.
                        chartName = new JSONObject(settings).getJSONObject("chartKitList2").getJSONObject(chartName).getString("name");
                        named = true;
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Falls back to the chart file's own name, extension included.
                if(!named)
                    chartName = file.getName();

                copyright = "Nautische Ver\u00f6ffentlichung GmbH";
                // Seeds the projection with the center in E6 units and the highest zoom found with
                // tiles.
                pointStore.setCenterAndZoom((int)(centerLat*1E6), (int)(centerLon*1E6), this.maxZoom);

                // Both databases are closed and released before returning, so after a successful
                // open cache and navipackDb are null.
                cache.close();
                cache = null;

                if(navipackDb != null)
                    navipackDb.close();
                navipackDb = null;
                return true;
            }
        }
        
        // cache was created above, so it is closed without a null check.
        cache.close();
        cache = null;
        
        if(navipackDb != null)
            navipackDb.close();
        navipackDb = null;
        return false;
    }

    @Override
    public final void close()
    {
        // Each wrapper is closed only if it is still held. After a successful open, both are
        // already null.
        if(cache != null)
            cache.close();

        if(navipackDb != null)
            navipackDb.close();
    }
}
