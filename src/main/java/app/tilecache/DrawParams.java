package app.tilecache;

import java.util.HashMap;

/**
 * An online tile source: where its tiles are fetched (hosts, path template, protocol, request
 * headers), which zooms and tile size it has, and under which name its tiles are cached on disk.
 * Subclasses turn x, y and zoom into a tile URL.
 */
public abstract class DrawParams {

	/** Downloads a loader may run at once for this kind of source. */
	public static int maxRequests = 8;
	/** Edge of a tile in pixels. */
	public static int tileSize = 256;

	public String name = "";
	public String displayName = "";
	/** Cache name: tiles of this source are kept below this folder. */
	public String id = "";
	/** Copyright holder or provider ("OSM", "Google", "bing", "yandex" …). */
	public String provider = "OSM";
	public String vendor = "";
	public int minZoom = 2;
	public int maxZoom = 17;
	public int tileBits = 8;
	/** Host names; getTileUrl takes them in turn. */
	public String[] hosts = new String[0];
	public int hostCount;
	/** Path of a tile on the host with %z%, %x%, %y% … placeholders (a String.format pattern of
	 * the bounding box for WMS). */
	public String pathTemplate = "";
	/** Scheme of the tile URLs; the source's "http" attribute sets it. */
	public String httpHeader = "https";
	public String fileExtension = "png";
	public String userAgent;
	public String referer;
	public String cacheDir = "";
	/** Name the tiles of this source carry in the loaders (Tile.path). */
	public String source;
	public HashMap<String, String> customHeaders;
	public HashMap<String, String> customParams;
	public int requestCounter;

	public abstract String getTileUrl(int x, int y, int zoom);

	public String getId() {
		return id;
	}

	/** The name the source's tiles are stored under: its name, else its cache name. */
	public String getName() {
		return name != null && name.length() > 0 ? name : getCacheName();
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getAttribution() {
		return provider;
	}

	public int getMinZoom() {
		return minZoom;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public int getTileSize() {
		return tileSize;
	}

	public int getTileBits() {
		return tileBits;
	}

	public int getMaxRequests() {
		return maxRequests;
	}

	public String getCacheDir() {
		return cacheDir;
	}

	/** Folder name of the cached tiles: the id, or the cache folder when there is no id. */
	public String getCacheName() {
		return id != null && id.length() > 0 ? id : getCacheDir();
	}

	/** Path of a cached tile below the cache folder, e.g. "osm/12_2200_1343.png.cache". */
	public String getCacheFileName(int x, int y, int zoom) {
		return getCacheName() + "/" + zoom + "_" + x + "_" + y + "." + fileExtension + ".cache";
	}

	public String getCacheKey(int x, int y, int zoom) {
		return getCacheFileName(x, y, zoom);
	}

	/** Path of a cached tile to append to the cache directory. */
	public String getFilePath(int x, int y, int zoom) {
		return "/" + getCacheKey(x, y, zoom);
	}
}
