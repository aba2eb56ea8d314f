package app.track;

import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import util.TileMath;
import app.log.BoundingBox;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Bounds are in microdegrees. In isInside, latitude is tested between south and east, longitude
 * between west and north.
 */
public final class MapInfo
{
	static public final Uri MAPS_URI = Uri.parse("content://org.example.trackapp.lite/maps");

	public long id;
	public long timestamp;
	public String title;
	public String path;
	public String description;
	public long   updated;
	public int offsetX; 
	public BoundingBox bounds;
	public int south;
	public int east;
	public int west;
	public int north;
	public int offsetY;
	public int tileWidth;
	public int tileHeight;
	public int levelCount;
	public int dataLevel;
	public double scale;
	public int minZoom;
	public int maxZoom;
	public boolean active;
	public ArrayList segments;
	public ArrayList polygon;
	public boolean flipLongitude;
	/** 0 for a base map; any other value marks an overlay map. */
	public int tileOffset;
	public final HashMap tileBounds	= new HashMap();
	public final Point tilePoint = new Point();
	
	public MapInfo()
	{
		id 			= -1;
		timestamp	= 0;
		title		= "None";
		path		= "None";
		description = "";
		updated		= 0;
		offsetX		= 0;
		south		= 0;
		east		= 0;
		west		= 0;
		north		= 0;
		offsetY		= 0;
		tileWidth	= 0;
		tileHeight	= 0;
		levelCount	= 0;
		dataLevel	= 0;
		scale		= 0;
		minZoom		= 2;
		maxZoom 	= 22;
		active 		= false;
		segments 	= new ArrayList();
		polygon		= null;
	}
	
	/**
	 * The tile rectangle for this zoom is tried first; otherwise the polygon, or failing that the
	 * box, decides.
	 */
	public final boolean isInside(int lat, int lon, int zoom) {
		if (tileBounds.size() > 0) {
			Point p = tilePoint; 
			p.set(TileMath.toTileX((float)((double)lon/1.e6), zoom),
					TileMath.toTileY((float)((double)lat/1.e6), zoom));
			int x = p.x;
			int y = p.y;
			/*
			 * tileBounds:
			 * key Integer, zoom
			 * value  Rect
			 * Rect coordinates are tile coordinates on the zoom level in key,
			 * where zoom factor =  1 << zoom
			 * A full world for zoom=0 has 1x1 tiles,
			 * for zoom=1 has 2x2 tiles,
			 * for zoom=2 has 4x4 tiles
			 * etc.
			 */
			if (tileBounds.containsKey(zoom) && 
					((Rect)tileBounds.get(zoom)).left < ((Rect)tileBounds.get(zoom)).right &&
					((Rect)tileBounds.get(zoom)).top  < ((Rect)tileBounds.get(zoom)).bottom &&
					x >= ((Rect)tileBounds.get(zoom)).left && 
					x <= ((Rect)tileBounds.get(zoom)).right &&
					y >= ((Rect)tileBounds.get(zoom)).top && 
					y <= ((Rect)tileBounds.get(zoom)).bottom) {
				return true;
			}
		}

		// shift negative longitudes by 360 degrees for maps crossing the date line
		if (flipLongitude && lon < 0)
			lon += 360000000;
		// Ray casting: each edge crossed on one side of the point flips c, and an odd count means
		// inside.
		if (polygon != null) {
			 float testx = (float)((double)lat/1.e6);
			 float testy = (float)((double)lon/1.e6);
		     int nvert = polygon.size();
		     boolean c = false;
		     for (int i = 0, j = nvert-1; i < nvert; j = i++) {
		        if ( ((((MapPoint)polygon.get(i)).position.latitude < testx) && (((MapPoint)polygon.get(j)).position.latitude >= testx))
		          || ((((MapPoint)polygon.get(j)).position.latitude < testx) &&  (((MapPoint)polygon.get(i)).position.latitude >= testx))
		           ) {
		        	// Edges lying wholly beyond the test longitude cannot be crossed.
		        	if (((MapPoint)polygon.get(i)).position.longitude > testy && ((MapPoint)polygon.get(j)).position.longitude > testy)
		        		continue;
		        	double intersectx = ((MapPoint)polygon.get(i)).position.longitude + 
		        			(testx - ((MapPoint)polygon.get(i)).position.latitude) / 
		        			(((MapPoint)polygon.get(j)).position.latitude - ((MapPoint)polygon.get(i)).position.latitude) * 
		        			(((MapPoint)polygon.get(j)).position.longitude - ((MapPoint)polygon.get(i)).position.longitude);  
		            if (intersectx < testy)
		               c = !c;
		        }
		      }
		      return c;
		} else {
			if (lat < east && lat > south) {
				// With north past 180 degrees and a negative lon, lon shifted by 360 degrees is tested against north.
				if (north > 180000000 && lon < 0 ? lon + 360000000 < north : lon < north && lon > west)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * minZoom and maxZoom both 1 marks a map with no valid zoom.
	 */
	public final boolean isZoomValid(int zlevel) {
		if (minZoom == 1 && maxZoom == 1)
			return false;
		return zlevel >= minZoom && zlevel <= maxZoom;
	}
	
	public final String getFileName()
	{
		if (path.startsWith("content:") && path.endsWith(".multimap")) {
		}
		// Returns the text after the last '/', e.g. "a/b.mbtiles" gives "b.mbtiles"; with no slash the
		// whole path is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public final void setActive(boolean flag)
	{
		active = flag;
		if (flag) {
			// Zoom 1 at either end leaves tileBounds as it was.
			if (maxZoom == 1 || minZoom == 1)
				return;
			/* 
			 * limit zoom 
			 */ 
			if (maxZoom > 2 && minZoom < 2)
				minZoom = 2;
			tileBounds.clear();
			// One tile rectangle per zoom, from corner (west, east) to corner (north, south).
			for(int i = minZoom; i <= maxZoom; i++) {
				Point start = new Point(TileMath.toTileX((double)west/1.e6, i), 
						TileMath.toTileY((double)east/1.e6, i));
				Point end = new Point(TileMath.toTileX((double)north/1.e6, i), 
						TileMath.toTileY((double)south/1.e6, i));
				tileBounds.put(i, new Rect(start.x, start.y, end.x, end.y));
			}
		}
	}

	public final void setFlipLongitude(boolean flip) {
		flipLongitude = flip; 
	} 
	
	public final void setPolygon(ArrayList polygon)
	{
		this.polygon = polygon;
	}
	
	@Override
	public final String toString()
	{
		return title + " " + east + " " + west + " / " + south + " " + north;
	}

}
