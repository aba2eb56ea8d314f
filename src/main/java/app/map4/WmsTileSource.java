/*
 * Holds the settings of a WMS map source and turns a tile column, row and zoom into a request URL
 * for that tile's bounding box. getTileUrl computes the box in spherical Mercator meters and fills
 * pathTemplate with it, either in meters or in degrees converted by mercatorToLatLon. Most other
 * overrides return fields set in the constructor.
 */
package app.map4;

import util.StringUtils;

import app.tilecache.DrawParams;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * WMS source: turns tile x, y, z into a bounding-box request URL built from pathTemplate.
 */
public final class WmsTileSource extends DrawParams {

	// converts spherical mercator meters to latitude/longitude in degrees
	public static double[] mercatorToLatLon(double x, double y) {
	    // 2.0037508342789244E07 is half the spherical Mercator world width in meters, so x at that
	    // value maps to 180 degrees; 57.29577951308232 converts radians to degrees. Input (0, 0)
	    // gives latitude 0, longitude 0.
	    double lon = x / 2.0037508342789244E07 * 180.0;
	    double lat = (Math.atan(Math.exp(y / 2.0037508342789244E07 * 180.0 * Math.PI / 180.0)) * 2.0
	            - Math.PI / 2.0) * 57.29577951308232;
	    
	    double[] latLong = { lat, lon };
	    return latLong;
	}
	
	public WmsTileSource() {
		this.name = "WMS";
		this.maxZoom = 17;
		this.minZoom = 2;
		// maxRequests and tileSize are static in DrawParams, so building this source sets them
		// class-wide.
		DrawParams.maxRequests = 8;
		this.fileExtension = "png";
		DrawParams.tileSize = 256;
		
		this.cacheDir = "wms";
		vendor = "WMS";
	}
	

	public static final double[] extent = { -2.003750834789244E07, 2.003750834789244E07 };
	public final StringBuilder keyBuilder = new StringBuilder(100);

	@Override
	public final String getTileUrl(int x, int y, int z) {
		synchronized (this) {
			// Width of one tile in meters: the world width over 2^z, about 1.0019E07 at z = 2.
			double pixel_size = 4.007501669578488E07 / Math.pow(2., z);

			double lat = extent[1];
	        double lon = extent[0];
	        double[] rect = new double[4];
	        rect[0] = StringUtils.multiplyAdd(x, x, x, pixel_size, lon);
	        // Rows count down from the northern edge: at z = 2, row 1 spans from 1.0019E07 at the
	        // top to 0 at the bottom.
	        rect[2] = lat - (y + 1) * pixel_size;
	        rect[1] = StringUtils.multiplyAdd(x + 1, x + 1, x + 1, pixel_size, lon);
	        rect[3] = lat - y * pixel_size;
	        
	        String basePath = "http://" + hosts[0];
	        String url = "";
	        // A template containing :900913 gets the box in meters; any other template gets
	        // degrees, with each corner converted as an x, y pair and longitude before latitude.
	        // Values are passed as rect[0], rect[2], rect[1], rect[3], and Locale.US keeps the
	        // decimal separator a dot.
	        if (pathTemplate.contains(":900913")) {
	        	url = basePath + 
		                String.format(Locale.US, pathTemplate, rect[0], rect[2], rect[1], rect[3]);
	        } else {
	        	double latLon[] = mercatorToLatLon(rect[0], rect[2]);
	        	rect[0] = latLon[1];
	        	rect[2] = latLon[0];
	        	latLon = mercatorToLatLon(rect[1], rect[3]);
	        	rect[1] = latLon[1];
	        	rect[3] = latLon[0];

	        	url = basePath + 
		                String.format(Locale.US, pathTemplate, rect[0], rect[2], rect[1], rect[3]);
	        }
	        
	        // The URL object only checks syntax; a malformed result becomes an AssertionError
	        // instead of a checked exception.
	        try {
				new URL(url);
	        } catch (MalformedURLException e) {
				throw new AssertionError(e);
	        }
			return url;
		}
	}

	@Override
	public final synchronized String getCacheFileName(int x, int y, int zoom) {
		keyBuilder.setLength(0);
		// Example: zoom 5, x 3, y 7 gives wms/5_3_7.png.cache.
		return cacheDir + '/' + Integer.toString(zoom) + '_' + Integer.toString(x) + '_' + Integer.toString(y) + '.' + fileExtension + ".cache";
	}
	
	@Override
	public final String getCacheDir() {
		return cacheDir;
	}
	
	@Override
	public final String getName() {
		return name;
	}


	@Override
	public final int getMaxRequests() {
		return DrawParams.maxRequests;
	}


	@Override
	public final int getTileSize() {
		return DrawParams.tileSize;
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
	public final String getAttribution() {
		// With the vendor set in the constructor, no branch matches and WMS is returned unless
		// vendor is changed.
		String attr = vendor;
		
		if (attr.equalsIgnoreCase("OSM")) {   
		    attr = "OpenStreetMap contributors";
		} else if (attr.equalsIgnoreCase("Google")) {
			attr = " Google";
		} else if (attr.equalsIgnoreCase("bing")) {
			attr = "Microsoft, NAVTEQ";
		} else if (attr.equalsIgnoreCase("yandex")) {
			attr = "Яндекс";
		}
		
		return attr;	
	}

}
