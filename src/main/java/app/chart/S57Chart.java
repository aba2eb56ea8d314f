/*
 * Describes a marine chart stored in SQLite x57db files and exposes it to the map view as an
 * overlay. openChart reads a JSON list of tile sets from the sibling maps.x57db to derive bounds,
 * center, zoom range and the per-variant file path, then closes that database; loadChart opens a
 * chart file itself and fills the database's tile-set list. Both loaders write the shared bound,
 * zoom, name and path fields that the E6 getters report. setTile and setPosition recenter the
 * projection, which keeps the zoom it was last given.
 */
package app.chart;

import util.StringUtils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.views.MapOverlay;

import app.tiles.EntryComparator;

import java.util.ArrayList;
import java.util.Collections;

import app.track.MapInfo;
import app.track.MapManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.GeoPoint;
import app.log.GeoPoint4;
import app.tilecache.DrawParams;
import map.projection.MapProjection;
import map.projection.TileProjection;

public final class S57Chart extends MapOverlay
{
    public VectorDatabase database;
    public double minLat;
    public double maxLat;
    public double minLon;
    public double maxLon;
    public double centerLat;
    public double centerLon;
    public int minZoom;
    public int maxZoom;
    public int tileX = 0, tileY = 0, zoom = 13;
    /**
     * Default until loadChart or openChart replaces it.
     */
    public String path = "/data/local/tmp/None.sqlitedb";
    public String name;
    public String copyright = "";
    public boolean regularChart = true;
    /**
     * Created once in the constructor at the starting zoom of 13; setTile and openChart recenter
     * it.
     */
    public final TileProjection renderer;

    
    public S57Chart()
    {
    	Context plugin;
		// Whether the S57 plugin package can be loaded decides the starting chart type:
		// regularChart is true only when the package is not installed.
		try {
			plugin = AFTrack.getAppContext().createPackageContext("example.aftrack.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			plugin = null;
		}       
        
        regularChart = plugin==null;
        renderer = new TileProjection(zoom);
    }

    /**
     * Inverse spherical Mercator from a meter grid that spans the earth's circumference. Example:
     * X = Y = extension/2 gives longitude 0 and latitude atan(sinh 0) = 0; Y = 0 gives about 85.05
     * degrees north. Y grows southward, so a larger Y gives a smaller latitude.
     */
    public static GeoPoint4 toGeoPoint(int X, int Y) {
    	GeoPoint4 g = new GeoPoint4();
        double extension = 40030178.618589394;
        double y = Y;
        g.latitude = 180 / Math.PI * Math.atan(0.5 * (Math.exp((Math.PI - 2.0 * Math.PI * y / extension)) -
                Math.exp(-(Math.PI - 2.0 * Math.PI * y / extension))));

        // X und Y laufen ueber den Erdumfang, es kommen
        // Dezimalgrade raus
        double x = X;
        g.longitude = x / extension * 360 - 180;
        return g;
    }
    
    @Override
    public final double getMetersPerPixel() {
        return renderer.metersPerPixel;
    }

    @Override
    public final void draw(Canvas canvas) {
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String getPath() {
        return path;
    }

    @Override
    public final int getMinLatE6() {
        // Truncates toward zero, so 12.3456789 degrees becomes 12345678.
        return (int)(minLat * 1000000);
    }

    @Override
    public final int getMaxLonE6() {
        return (int)(maxLon * 1000000);
    }

    @Override
    public final int getMaxZoom() {
        return maxZoom;
    }

    @Override
    public final int getMinZoom() {
        return minZoom;
    }

    @Override
    public final int getMaxLatE6() {
        return (int)(maxLat * 1000000);
    }

    @Override
    public final int getMinLonE6() {
        return (int)(minLon * 1000000);
    }
    
    /*MAPVIEW*/
    @Override
    public final void setTile(int aTileX, int aTileY) {
		tileX = aTileX;
		tileY = aTileY;
    	// The projection keeps the current zoom field, which setZoom clamps but does not pass on
    	// to the projection.
    	renderer.setCenterAndZoom(tileX, tileY, zoom);
	}
    @Override
    public final void setPosition(GeoPoint center) {
		// Passes latitude E6 as tileX and longitude E6 as tileY, so getPosition returns the same
		// pair.
		setTile(center.latE6, center.lonE6);        
    }
    
    @Override
    public final void updateParams(DrawParams param) {
    }
    @Override
	public final void setViewSize(int viewWidth, int viewHeight) {
	}
    @Override
	public final void setOffset(int aOffsetX, int aOffsetY) {
	}
    
    @Override
	public final int setZoom(int aZoom) {
		// Clamps into [minZoom, maxZoom]; with minZoom 8 and maxZoom 16 a request of 20 gives 16.
		// If minZoom exceeds maxZoom the result is minZoom.
		zoom = Math.max(minZoom, Math.min(maxZoom, aZoom));
		return zoom;
	}
    
    @Override
	public final GeoPoint getPosition() {
		return new GeoPoint(tileX,tileY);
	}
    @Override
	 public final int getTileX() {
	     return tileX;
	 }
	    @Override
	 public final int getTileY() {
	     return tileY;
	 }

    /*FILES*/
    @Override
    public final boolean loadChart(String path) {
        // Chart name is the file name without its extension, so "/sd/charts/harbor.x57db" gives
        // "harbor".
        if (path.endsWith("x57db")) {
        	name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
            this.path = path;
            database = new VectorDatabase(null, path);
            database.open();
            if (database.database!=null && database.database.isOpen()) {
    			// The index key uses "m/rl/" when the plugin is missing and "m/vl/" otherwise; a
    			// miss retries with the other prefix unless the fallback is missing too, and the
    			// flipped flag stays set for later reads.
    			String data = database.readEntry((database.pluginMissing ? "m/rl/" : "m/vl/") + name);
    			if (data == null && !database.fallbackMissing) { //try again with the other type!
    				database.pluginMissing = !database.pluginMissing;
    				data = database.readEntry((database.pluginMissing ? "m/rl/" : "m/vl/") + name);
    			}
    			if (data != null) try {
    				JSONArray maps = new JSONArray(data);
    				for (int i = 0; i < maps.length();i++) {
    					JSONObject map = maps.getJSONObject(i);
    					ChartTileSet entry = new ChartTileSet();
    					map.optString("name");
    					map.optInt("type",1);
    					entry.scale = map.optInt("scale",0);
    					entry.minTileX = map.optInt("xmin", 0);
    					entry.minTileY = map.optInt("ymin", 0);
    					entry.maxTileY = map.optInt("ymax",0);
    					entry.maxTileX = map.optInt("xmax", 0);
    					toGeoPoint(entry.minTileX, entry.maxTileY);
    					toGeoPoint(entry.maxTileX, entry.minTileY);
    					
    					// A tile set without a "cover" array throws here and ends parsing of all
    					// later sets, though sets already added stay in the list.
    					JSONArray cover = map.getJSONArray("cover");
    					entry.tiles = new ArrayList<ArrayList<Integer>>();
    					for (int side = 0; side < cover.length();side++) {
    						JSONArray row = cover.getJSONArray(side);
    						ArrayList<Integer> rows = new ArrayList<Integer>();
    						for (int i2 = 0; i2 < row.length(); i2++) rows.add(row.getInt(i2));
    						entry.tiles.add(rows);
    					}
    					MapManager.zoomForScale(entry.scale);
    					database.entries.add(entry);
    				}
    				// Sorting must follow all adds so that the first and last entries read below
    				// hold the sort's extremes.
    				Collections.sort(database.entries, new EntryComparator(2, database));
    				if (database.pluginMissing) {
    					ChartTileSet es = (ChartTileSet)database.entries.get(0);
    					MapManager.zoomForScale(es.scale);
    					es = (ChartTileSet)database.entries.get(database.entries.size()-1);
    					MapManager.zoomForScale(es.scale);
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
            }        	
        } else {
            this.path = path;
            database = new VectorDatabase(null, path);
            database.open();
        }
        MapInfo info = MapManager.currentMap;
        if (info!=null) {
	        minZoom = info.minZoom;
	        maxZoom = info.maxZoom;
	        maxLat = info.north; minLon = info.west;
	        minLat = info.south; maxLon = info.east;
	        centerLat = info.offsetX; centerLon = info.offsetY;
	        name = info.title;
	        copyright = info.description;
        }
        return false;
    }

    @Override
    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public final boolean openChart(String path) {
    	int minScale = 999999999, maxScale = 0;
    	JSONObject selectedChart = null;
    	
    	if (path.endsWith("x57db")) {
    		this.path = path;
            name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
            // The chart index lives in maps.x57db in the same directory as the requested file, not
            // in the file itself.
            String mapPath = path.substring(0, path.lastIndexOf("/") + 1) + "maps.x57db";
            database = new VectorDatabase(null, mapPath);
            database.open();
            
            if (database.database!=null && database.database.isOpen()) {
    			String data = database.readEntry(StringUtils.concat(new StringBuilder(), regularChart ? "m/rl/" : "m/vl/", name));
    			// A miss flips regularChart and retries with the other prefix; the flipped value
    			// then also picks the prefix of the returned path.
    			if (data == null) {
    				regularChart = !regularChart;
    				data = database.readEntry(StringUtils.concat(new StringBuilder(), !regularChart ? "m/vl/" : "m/rl/", name));
    			}
    			if (data!=null) {
    				boolean check = false;
    				int type = 1;
    				try {
    					JSONArray ja = new JSONArray(data);
    					for (int i = 0; i < ja.length();i++) {
    						JSONObject jo = ja.getJSONObject(i);
    						// Entries with "sc" give bounds straight from x1/y1/x2/y2 and stop the
    						// scan, except those whose sc equals 6000000, which are skipped.
    						// Entries with "scale" track the largest scale as the selected chart
    						// and the smallest as the detail limit.
    						if (jo.has("sc")) {
    							if (jo.optInt("sc",0) != 6000000) {
    								int x1 = jo.optInt("x1",0),y1 = jo.optInt("y1",0);
    								int x2 = jo.optInt("x2",0),y2 = jo.optInt("y2",0);
    								GeoPoint4 g1 = toGeoPoint(x1, y1);
    								GeoPoint4 g2 = toGeoPoint(x2, y2);
    								minLat = g1.latitude; minLon = g1.longitude; 
    								maxLat = g2.latitude; maxLon = g2.longitude; 
    								check = false;
    								break;
    							} else {
    								check = false;
    							}
    						} else if (jo.has("scale")) {
    							// type is taken from the last scale entry seen, not from the
    							// selected one.
    							check = true; type = jo.optInt("type",1);
    							int scale = jo.optInt("scale", 0);
    							if (scale>maxScale) {
    								maxScale = scale;
    								selectedChart = jo;
    							}
    							if (scale<minScale) {
    								minScale = scale;
    							}
    						}
    					}
    					if (check && selectedChart!=null) {
    						if (type==1) {
    							regularChart = true;
    							// Pairing xmin with ymax gives the south-west corner, because a
    							// larger Y maps to a smaller latitude.
    							int minTileX = selectedChart.optInt("xmin", 0), maxTileY = selectedChart.optInt("ymax",0);
    							int maxTileX = selectedChart.optInt("xmax", 0), minTileY = selectedChart.optInt("ymin", 0);
    							GeoPoint4 g1 = toGeoPoint(minTileX, maxTileY);
    							GeoPoint4 g2 = toGeoPoint(maxTileX, minTileY);
    							minLat = g1.latitude; minLon = g1.longitude; 
    							maxLat = g2.latitude; maxLon = g2.longitude;
    						} else {
    							regularChart = false;
    					        maxScale = selectedChart.optInt("scale", 0);
    							// Starts from inverted extremes so the first matching entry sets
    							// every bound; all entries sharing the largest scale are then
    							// merged into one box.
    							maxLat = -90; minLat = 90; minLon = 180; maxLon = -180;
    							for (int i = 0; i < ja.length();i++) {
    								JSONObject jo = ja.getJSONObject(i);
    								if (maxScale!=jo.optInt("scale", 0)) continue;
    								int minTileX = jo.optInt("xmin", 0), maxTileY = jo.optInt("ymax",0);
    								int maxTileX = jo.optInt("xmax", 0), minTileY = jo.optInt("ymin", 0);
    								GeoPoint4 g1 = toGeoPoint(minTileX, maxTileY);
    								GeoPoint4 g2 = toGeoPoint(maxTileX, minTileY);
    								if (maxLat<g2.latitude) maxLat = g2.latitude;
    								if (minLat>g1.latitude) minLat = g1.latitude;
    								if (minLon>g1.longitude) minLon = g1.longitude;
    								if (maxLon<g2.longitude) maxLon = g2.longitude;
    							}
    						}
    					}
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    				// Midpoint of the bounds; with minLat 50 and maxLat 54 the center latitude is
    				// 52. If no entry set bounds, earlier field values are used.
    				centerLat = ((maxLat-minLat)/2)+minLat;
    				centerLon = ((maxLon-minLon)/2)+minLon;
    				if (check) {
    		        	// The smallest scale has the most detail and so sets maxZoom, while the
    		        	// largest scale sets minZoom.
    		        	maxZoom = MapManager.zoomForScale(minScale);
    		        	minZoom = MapManager.zoomForScale(maxScale);
    		        	
    		        	if (!regularChart) { // vector charts get a wider zoom range
    			        	// Vector charts always allow zooming in to 22 and three levels further
    			        	// out than the raster range.
    			        	maxZoom = 22;
    			        	minZoom = minZoom-3;
    		        	}
    		        	String.format("soom min %d max %d  scale min %d max %d", minZoom, maxZoom, minScale, maxScale);
    				}
    	        	// Drops the 10 characters of "maps.x57db" and adds a type prefix, so
    	        	// "/sd/charts/maps.x57db" with name "harbor" becomes
    	        	// "/sd/charts/r.harbor.x57db" for a raster chart.
    	        	this.path = mapPath.substring(0,mapPath.length()-10)
    	        			+ (regularChart ? ("r."+name) : ("v."+name)) + ".x57db";
    	        	copyright = "Example Marine Charts";
    	        	
    	        	// Centers the projection at the chart midpoint in E6 degrees, at the most
    	        	// detailed zoom.
    	        	renderer.setCenterAndZoom((int)(centerLat*1e6), (int)(centerLon*1e6), maxZoom);
    	        	// The index database is only needed while opening; it is closed and cleared
    	        	// before success is reported.
    	        	database.close();
    	        	database = null;
    	        	
    	        	return true;
    			}
    		}
    	}
        // Every failure path closes and clears whatever database was opened before returning
        // false.
        if (database != null)
            database.close();
        database = null;
        return false;
    }
    @Override
    public final void close() {
        // database is not cleared here, so a later call closes the same instance again.
        if (database != null)
            database.close();
    }

	@Override
	public final int getCenterLatE6() {
		return (int)(centerLat*1e6);
	}

	@Override
	public final int getCenterLonE6() {
		return (int)(centerLon*1e6);
	}

	@Override
	public final MapProjection getProjection() {
		return renderer;
	}
	@Override
	public final String getCopyright() {
		return copyright;
	}

	@Override
	public final long getLastModified() {
		// Always 0, so callers get no modification time for this chart.
		return 0;
	}
}
