/*
 * Keeps a process-wide registry of offline maps. addMap picks a source class by file extension,
 * opens the file, copies its bounds, zoom range and scale into a MapInfo row in the database, and
 * files the result as the current map, a base map or an overlay. The folder scans feed new or
 * changed files into addMap after dropping older entries with the same path, and removeMap undoes
 * both the database row and the in-memory lists. The two-argument constructor builds the extension
 * tables, reads preferences, copies bundled config files into the data directory and starts
 * background loaders. Nearly all state is static, so every instance and thread shares it.
 */
package app.track;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.AppDatabase;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.views.MapOverlay;
import de.dortetia.aftrack.map.direct.DirectMap;

import app.map2.MapView2;
import app.tilecache.DrawParams;
import app.tilecache.OsmTileSource;
import app.display.PluginEntry;
import app.display.PluginPoolMapTileServer;
import app.display.PluginTileMap;
import app.ui.TrackHandler;
import app.ui.MapPluginConnection;
import app.map3.OszTileLayer;
import app.tilemap.TileMapView;
import app.mbtiles.MbTilesSource;
import app.maps.MapSource;
import app.img.ImgMapSource;
import app.chart.NavChartLayer;
import app.chart.S57Chart;
import app.talviza.GemfTileLayer;
import map.brinotor.BrinotorMapLayer;
import app.chart2.EncMapSource;
import app.log.Log2;
import app.files.FileUtils;
import app.paths.AppPaths;
import coding.NodeComparator;
import util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

public final class MapManager {
	public static MapView2 tertiaryMapView;
	/**
	 * unloadMaps stops this server's executor, empties its caches and pool, destroys its disk
	 * cache and clears its entries.
	 */
	public static PluginPoolMapTileServer tileServer;
	public static List mapEntries;
	/**
	 * Set elsewhere once the map list is loaded; reset clears it, and setCurrentMapId only
	 * resolves ids while it is true.
	 */
	public static boolean loaded;
	public static ArrayList names;
	/** Languages of the vector map opened last (null when it has none). */
	public static String[] extensions;
	public static boolean worldMapFlag;
	/**
	 * Holds the id returned by FileUtils.getWorldMapId in initialize; the constructor sets it to
	 * -1 before that.
	 */
	public static long lastModifiedTime;
	/**
	 * Read from the "worldmapzoom" preference, falling back to 12 when the stored text is not an
	 * integer.
	 */
	public static int worldMapZoom;
	public static long lastCheck;
	/**
	 * Maps a file extension to a related extension; isMapExtension only tests whether a key is
	 * present.
	 */
	public static HashMap mapExtensions;
	/**
	 * Maps a map extension to a comma-separated list of sidecar extensions, returned as-is by
	 * getExtensionTarget.
	 */
	public static HashMap companionExtensions;
	public static MapInfo currentMap;
	public static AppDatabase database;
	public static int counter;
	public static Handler handler;
	public static MapView2 primaryMapView;
	public static MapView2 secondaryMapView;
	/**
	 * Holds every opened map, base and overlay alike; overlayMaps is the subset whose tileOffset
	 * is non-zero.
	 */
	public static ArrayList<MapInfo> maps = new ArrayList<>();
	public static ArrayList<MapInfo> overlayMaps = new ArrayList<>();
	/**
	 * Starts from the start-zoom preference and is passed to getMapSet as an index into mapSets.
	 */
	public static int mapZoom = -1;
	public static long defaultMapId = -1L;
	public static long currentMapId = -1L;
	public static float scaleFactor = 1.0F;
	public static boolean mapsScanned = false;
	public static boolean initialized = false;
	/**
	 * In mode 0 the zoom range comes from mapSet, and canShowBase always allows the base layer.
	 */
	public static int mapMode = 0;
	public static DrawParams mapSet = new OsmTileSource(0);
	public static DrawParams worldMapSet = new OsmTileSource(0);
	/**
	 * Indexes restrictedMaps first and overlayMaps after them; -1 means no selection.
	 */
	public static int selection = -1;
	public static boolean flag = false;
	public static boolean reloadPending = false;
	/** Style menu of the render theme in use; null when the theme has none. */
	public static XmlRenderThemeStyleMenu layoutStyles;
	/**
	 * Filled by the BackgroundTask that initialize starts on maps.xml.
	 */
	public static final ArrayList<String> baseMaps = new ArrayList<>();
	public static final ArrayList<String> pending = new ArrayList<>();
	/**
	 * Cleared and refilled from overlays.xml by initialize; its size offsets selection in
	 * getCurrentOverlay and selectOverlay.
	 */
	public static final ArrayList restrictedMaps = new ArrayList<>();
	public static final ArrayList extraLayers = new ArrayList<>();
	public static boolean enabled = true;
	/**
	 * getMapSet returns an entry from here when the requested index exists and only reads maps.xml
	 * otherwise.
	 */
	public static final ArrayList<DrawParams> mapSets = new ArrayList<>();
	public static CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();
	/**
	 * When true, addMap rejects any file whose source fails to open, plain images included.
	 */
	public static boolean strictFlag = false;
	public static boolean autoMap = true;
	/**
	 * Ascending values searched by nearestScaleIndex, which relies on their order.
	 */
	public static final double[] scaleTable = {1.12e-05, 2.25e-05, 4.51e-05, 9.022766e-05, 0.0001556982, 0.00033612354,
			0.00069944165, 0.0014272716, 0.0028261438, 0.005680698, 0.011333011, 0.022637773, 0.045246605, 0.090467505,
			0.18090564, 0.36185533, 0.72365195, 1.4473039, 2.894608, 5.789216, 11.578432, 23.156864};
	/**
	 * Powers of two from 1/16 to 16 with 1.0 at index 4, hence the offset of 4 in zoomIndex and
	 * getZoomScale.
	 */
	public static final float[] zoomScales = {0.0625F, 0.125F, 0.25F, 0.5F, 1.0F, 2.0F, 4.0F, 8.0F, 16.0F};
	/**
	 * Descending sizes searched by nearestSizeIndex.
	 */
	public static final long[] sizeTable = {500000000L, 250000000L, 150000000L, 70000000L, 35000000L, 15000000L, 10000000L,
			4000000L, 2000000L, 1000000L, 500000L, 250000L, 150000L, 70000L, 35000L, 15000L, 8000L, 4000L, 2000L, 1000L,
			500L, 250L};
	/**
	 * Scales descend and halve at each step. Entry 0 corresponds to zoom 2 in zoomForScale.
	 */
	public static final double[] scaleTableMeters = {1.4791467773E08, 7.395733886E07, 3.697866943E07, 1.848933472E07, 9.24466736E06,
			4.62233368E06, 2.31116684E06, 1.15558342E06, 577791.71, 288895.85, 144447.93, 72223.96, 36111.98, 18055.99,
			9028.0, 4514.0, 2257.0, 1128.5, 564.25, 282.12, 141.06, 70.53};
	/**
	 * Set by the two-argument constructor and read only by initialize.
	 */
	public Context context;

	/**
	 * Builds only the extension tables; database stays unset until the other constructor has run,
	 * and addMap, removeMap and the queries read it.
	 */
	public MapManager() {
		isExtensionMapTarget();
	}

	/**
	 * Outside mode 0 the base layer is hidden when the current map has minZoom or maxZoom equal to
	 * 1; with no current map, or in mode 0, it is shown.
	 */
	public static boolean canShowBase() {
		if (mapMode != 0) {
			return currentMap == null || (currentMap.maxZoom != 1 && currentMap.minZoom != 1);
		}
		return true;
	}

	/**
	 * Fills each table only while it is null, so repeated calls from both constructors keep the
	 * first contents.
	 */
	public static void isExtensionMapTarget() {
		if (mapExtensions == null) {
			mapExtensions = new HashMap<>();
			mapExtensions.put("mbtiles", "mbtiles");
			mapExtensions.put("kap", "kap");
			mapExtensions.put("mph", "mph");
			mapExtensions.put("png", "tfw");
			mapExtensions.put("jpg", "tfw");
			mapExtensions.put("bmp", "tfw");
			mapExtensions.put("sqlitedb", "sqlitedb");
			mapExtensions.put("tif", "tif");
			mapExtensions.put("tiff", "tiff");
		}

		if (companionExtensions == null) {
			companionExtensions = new HashMap<>();
			companionExtensions.put("map", "poi");
			companionExtensions.put("mph", "mpr");
			companionExtensions.put("png", "tfw,pfw,jfw,jgw,wld");
			companionExtensions.put("jpg", "tfw,pfw,jfw,jgw,wld");
			companionExtensions.put("bmp", "tfw,pfw,jfw,jgw,wld");
			companionExtensions.put("tif", "tfw,pfw,jfw,jgw,wld");
			companionExtensions.put("tiff", "tfw,pfw,jfw,jgw,wld");
		}
	}

	/**
	 * The display name selects the source by its extension, while addMap opens the document's URI
	 * string.
	 */
	public static boolean addDocumentFile(DocumentFile file) {
		return addMap(file.getName(), file, 0L);
	}

	/**
	 * Passes timestamp 0, so a successfully opened file ends up in maps rather than only as
	 * currentMap.
	 */
	public static boolean addFile(String filename) {
		return addMap(filename, null, 0L);
	}

	/**
	 * The extension is the text after the last dot, compared without case; a name without a dot is
	 * tested whole. Unmatched extensions return false before the database is touched, and when a
	 * source constructor throws the call also returns false, directly on Lollipop and later, or
	 * through the null check after gc on older versions.
	 */
	public static boolean addMap(String filename, DocumentFile documentFile, long timestamp) {
		String fileName = filename.substring(filename.lastIndexOf('.') + 1);
		MapOverlay source = null;
		if (fileName.equalsIgnoreCase("bmp")) {
			source = new DirectMap(AFTrack.getContext(), null, 0);
		} else if (fileName.equalsIgnoreCase("kmz")) {
			source = new DirectMap(AFTrack.getContext(), null, 0);
		} else if (fileName.equalsIgnoreCase("jpg")) {
			source = new DirectMap(AFTrack.getContext(), null, 0);
		} else if (fileName.equalsIgnoreCase("png")) {
			source = new DirectMap(AFTrack.getContext(), null, 0);
		} else if (!fileName.equalsIgnoreCase("tif") && !fileName.equalsIgnoreCase("tiff")) {
			if (!fileName.equalsIgnoreCase("kap") && !fileName.equalsIgnoreCase("eap")) {
				if (fileName.equalsIgnoreCase("mph")) {
					source = new DirectMap(AFTrack.getContext(), null, 0);
				} else if (fileName.equalsIgnoreCase("osz")) {
					try {
						AFTrack.getContext();
						source = new OszTileLayer();
					} catch (Exception e) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							return false;
						}

						System.gc();
					}
				} else if (fileName.equalsIgnoreCase("zip")) {
					try {
						AFTrack.getContext();
						source = new TileMapView();
					} catch (Exception e) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							return false;
						}

						System.gc();
					}
				} else if (fileName.equalsIgnoreCase("pkg")) {
					try {
						// Expects "<package>/<name>.pkg", the form removeMissingMaps builds;
						// "some.plugin/Topo.pkg" gives package "some.plugin" and name "Topo".
						// Without a slash or ".pkg" substring throws and the catch handles it.
						int slashIndex = filename.indexOf('/');
						String packageName = filename.substring(0, slashIndex);
						String pkgFilename = filename.substring(slashIndex + 1, filename.indexOf(".pkg"));
						Context context = AFTrack.getContext();
						// Throws when the package is not installed, which the catch turns into a
						// false result.
						Context pluginContext = context.createPackageContext(packageName, 3);
						source = new PluginTileMap(pluginContext, packageName, pkgFilename, null, 0);
					} catch (Exception e) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							return false;
						}

						System.gc();
					}
				} else if (fileName.equalsIgnoreCase("mbtiles")) {
					try {
						AFTrack.getContext();
						source = new MbTilesSource();
					} catch (Exception e) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							return false;
						}

						System.gc();
					}
				} else if (fileName.equalsIgnoreCase("sqlitedb")) {
					try {
						AFTrack.getContext();
						source = new MapSource(2);
					} catch (Exception e) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							return false;
						}

						System.gc();
					}
				} else if (fileName.equalsIgnoreCase("map")) {
					try {
						AFTrack.getContext();
						source = new MapSource(0);
					} catch (Exception e) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							return false;
						}

						System.gc();
					}
				} else if (fileName.equalsIgnoreCase("multimap")) {
					try {
						AFTrack.getContext();
						source = new MapSource(1);
					} catch (Exception e) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							return false;
						}

						System.gc();
					}
				} else if (fileName.equalsIgnoreCase("img")) {
					try {
						AFTrack.getContext();
						source = new ImgMapSource();
					} catch (Exception e) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							return false;
						}

						System.gc();
					}
				} else if (fileName.equalsIgnoreCase("000") || fileName.equalsIgnoreCase("031")) {
					try {
						AFTrack.getContext();
						source = new EncMapSource();
					} catch (Exception e) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							return false;
						}

						System.gc();
					}
				} else if (fileName.equalsIgnoreCase("s57map")) {
					try {
						AFTrack.getContext();
						source = new MapSource(0);
					} catch (Exception e) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							return false;
						}

						System.gc();
					}
				} else if (fileName.equalsIgnoreCase("navipack")) {
					try {
						AFTrack.getContext();
						source = new NavChartLayer();
					} catch (Exception e) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							return false;
						}

						System.gc();
					}
				} else if (fileName.equalsIgnoreCase("x57db")) {
					try {
						AFTrack.getContext();
						source = new S57Chart();
					} catch (Exception e) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							return false;
						}

						System.gc();
					}
				} else if (fileName.equalsIgnoreCase("gemf")) {
					try {
						AFTrack.getContext();
						source = new GemfTileLayer();
					} catch (Exception e) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							return false;
						}

						System.gc();
					}
				} else {
					if (!fileName.equalsIgnoreCase("brinotor")) {
						return false;
					}

					try {
						AFTrack.getContext();
						source = new BrinotorMapLayer();
					} catch (Exception e) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							return false;
						}

						System.gc();
					}
				}
			} else {
				source = new DirectMap(AFTrack.getContext(), null, 0);
			}
		} else {
			source = new DirectMap(AFTrack.getContext(), null, 0);
		}

		if (source == null) {
			return false;
		} else {
			String loadPath;
			// Document-backed maps are opened and stored by URI string, plain files by their path.
			if (documentFile != null)
				loadPath = documentFile.getUri().toString();
			else
				loadPath = filename;
			boolean ok = source.openFile(loadPath);
			// Outside strict mode a failed open is still accepted when the extension occurs in the
			// space-separated image list, so "png" passes and "kap" is rejected.
			if (strictFlag) {
				if (!ok) {
					return false;
				}
			} else if (!ok) {
				// plain images are accepted even without calibration
				if (!".png .jpg .bmp .tif .tiff".contains(fileName.toLowerCase())) {
					return false;
				}
			}
			// The source must stay open until here, since every field below is read from it.
			MapInfo mapinfo = new MapInfo();
			mapinfo.title = source.getFileName();
			mapinfo.path = source.getFilePath();
			mapinfo.south = source.getChartMinX();
			mapinfo.west = source.getChartMinY();
			mapinfo.east = source.getChartMaxX();
			mapinfo.north = source.getChartMaxY();
			mapinfo.minZoom = source.getMinZoom();
			mapinfo.maxZoom = source.getMaxZoom();
			mapinfo.offsetX = source.getChartCenterX();
			mapinfo.offsetY = source.getChartCenterY();
			mapinfo.setActive(source.isReady());
			mapinfo.description = source.getCopyright();
			mapinfo.tileOffset = source.getCenterX();
			mapinfo.updated = source.getLastModified();

			// Example: minZoom 5 and maxZoom 0 leave maxZoom at 2; any other pair is kept as read.
			if (mapinfo.minZoom > 2 && mapinfo.maxZoom < 2) {
				mapinfo.maxZoom = 2;
			}

			mapinfo.scale = source.getMetersPerPixel();
			mapinfo.tileWidth = source.getTileSize();
			mapinfo.tileHeight = source.getImageHeight();
			// Provisional count; for DirectMap it is replaced by the number of calibration points
			// stored below.
			mapinfo.dataLevel = source.getCalibrationPointCount();

			mapinfo.timestamp = timestamp;
			// The row is inserted first because its id, parsed from the last segment of the
			// returned URI, is what each calibration point is saved under.
			Uri uri = ((DatabaseAccess) database.delegate).insert2(MapInfo.MAPS_URI, AppDatabase.mapValues(mapinfo));
			String lastPathSegment = uri.getLastPathSegment();
			long id = Long.parseLong(lastPathSegment);
			mapinfo.id = id;
			// Each calibration point carries the new map id in its timestamp field before
			// insertion, matching how loadMapPoints reads map_id back into that field.
			if (source instanceof DirectMap) {
				DirectMap map2 = (DirectMap) source;
				mapinfo.segments = map2.calibrationPoints;
				mapinfo.dataLevel = mapinfo.segments.size();
				for (int i = 0; i < mapinfo.dataLevel; i++) {
					((MapPoint) mapinfo.segments.get(i)).timestamp = id;
					database.insertMapPoint((MapPoint) mapinfo.segments.get(i));
				}
				mapinfo.polygon = map2.boundaryPixels;
				mapinfo.flipLongitude = map2.crossesAntimeridian;
			}

			// A non-zero timestamp makes the map current without adding it to either list; with
			// timestamp 0, tileOffset 0 makes it the current and default base map, and any other
			// tileOffset adds it to both maps and overlayMaps.
			if (mapinfo.timestamp != 0L) {
				currentMap = mapinfo;
			} else if (mapinfo.tileOffset == 0) {
				currentMap = mapinfo;
				maps.add(mapinfo);
				defaultMapId = mapinfo.id;
			} else {
				maps.add(mapinfo);
				overlayMaps.add(mapinfo);
			}

			return true;
		}
	}

	/**
	 * Reloads only point_type 0 rows for this map; a null column leaves that MapPoint field at its
	 * default, and a null or empty cursor yields an empty list, so segments is never null
	 * afterwards and dataLevel matches its size.
	 */
	public static void loadMapPoints(MapInfo mapinfo) {
		Cursor cursor = ((DatabaseAccess) database.delegate).query(MapPoint.CONTENT_URI, null,
				"map_id=" + mapinfo.id + " AND point_type=0", null);

		if (cursor != null && cursor.moveToFirst()) {
			ArrayList<MapPoint> mapPopoints = new ArrayList<>(cursor.getCount());

			do {
				int colId = cursor.getColumnIndexOrThrow("_id");
				int colX = cursor.getColumnIndexOrThrow("x");
				int colY = cursor.getColumnIndexOrThrow("y");
				int colLat = cursor.getColumnIndexOrThrow("lat");
				int colLon = cursor.getColumnIndexOrThrow("lon");
				int colMapId = cursor.getColumnIndexOrThrow("map_id");
				int colType = cursor.getColumnIndexOrThrow("point_type");

				MapPoint mapPoint = new MapPoint();
				if (!cursor.isNull(colId)) {
					mapPoint.rowId = cursor.getLong(colId);
				}
				if (!cursor.isNull(colMapId)) {
					mapPoint.timestamp = cursor.getLong(colMapId);
				}
				if (!cursor.isNull(colX)) {
					mapPoint.point.x = cursor.getInt(colX);
				}
				if (!cursor.isNull(colY)) {
					mapPoint.point.y = cursor.getInt(colY);
				}
				if (!cursor.isNull(colLat)) {
					mapPoint.position.latitude = cursor.getFloat(colLat);
				}
				if (!cursor.isNull(colLon)) {
					mapPoint.position.longitude = cursor.getFloat(colLon);
				}
				if (!cursor.isNull(colType)) {
					mapPoint.kind = cursor.getInt(colType);
				}
				mapPopoints.add(mapPoint);
			} while (cursor.moveToNext());

			cursor.close();
			mapinfo.segments = mapPopoints;
		} else {
			if (cursor != null) {
				cursor.close();
			}

			mapinfo.segments = new ArrayList<>();
		}

		mapinfo.dataLevel = mapinfo.segments.size();
	}

	/**
	 * Returns a new list of maps whose parent_id equals the given id, empty when there are none,
	 * never null.
	 */
	public static ArrayList getChildMaps(long parentId) {
		Cursor cursor = database.queryMaps("parent_id=" + parentId, null);

		if (cursor != null && cursor.moveToFirst()) {
			ArrayList<MapInfo> children = new ArrayList<>(cursor.getCount());

			do {
				children.add(AppDatabase.mapFromCursor(cursor));
			} while (cursor.moveToNext());

			cursor.close();
			return children;
		}

		if (cursor != null) {
			cursor.close();
		}

		ArrayList<MapInfo> empty = new ArrayList<>();

		return empty;
	}

	/**
	 * Ids are gathered first and removed afterwards because removeMap removes from maps, which
	 * would break the iterator if done inside the first loop. context must be the AFTrack
	 * instance; its plugin connections are re-added as "<clientId>/<state>.pkg" entries, or all
	 * plugins are reloaded when it has no list.
	 */
	public static void removeMissingMaps(Context context) {
		ArrayList<Long> removeList = new ArrayList<>();
		Iterator map = maps.iterator();

		while (map.hasNext()) {
			MapInfo mapinfo = (MapInfo) map.next();
			boolean flag = (new File(mapinfo.path)).exists();

			if (!flag) {
				removeList.add(mapinfo.id);
			}
		}

		map = removeList.iterator();

		while (map.hasNext()) {
			long mapId = (Long) map.next();
			removeMap(mapId);
		}

		AFTrack aftrack = (AFTrack) context;
		if (aftrack.listenerList == null) {
			FileUtils.reloadPlugins(context, null);
		} else {
			map = aftrack.listenerList.iterator();

			while (map.hasNext()) {
				MapPluginConnection plugin = (MapPluginConnection) map.next();
				addFile(plugin.clientId + "/" + plugin.getState() + ".pkg");
			}
		}
	}

	/**
	 * Example: with three overlay definitions, selection 4 gives overlayMaps index 1, and
	 * selection 2 gives index -1 and so null.
	 */
	public static MapInfo getCurrentOverlay() {
		// selections below the overlay definitions' count are not map overlays
		int index = selection - restrictedMaps.size();
		return overlayMaps != null && index >= 0 && index < overlayMaps.size() ? overlayMaps.get(index) : null;
	}

	/**
	 * Index -1 with a non-empty list means entry 0. Otherwise maps.xml is parsed with a handler
	 * seeded with the current mapSet and the index, and its result replaces mapSet; on any parse
	 * failure the error is logged and the previous mapSet is returned.
	 */
	public static DrawParams getMapSet(int i) {
		List layers = mapSets;
		if (i == -1 && layers.size() > 0) {
			i = 0;
		}

		if (i != -1 && layers.size() > 0 && layers.size() > i) {
			DrawParams firstLayer = (DrawParams) layers.get(i);
			return firstLayer;
		} else {
			String filePath = StringUtils.concat(new StringBuilder(), AppPaths.dataDir, "maps.xml");
			File configFile = new File(filePath);
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();

			try {
				SAXParser parser = parserFactory.newSAXParser();
				if (parser != null) {
					InputStream inputStream = new FileInputStream(configFile);
					try {
						MapSourceXmlHandler xmlHandler = new MapSourceXmlHandler(mapSet, i);
						parser.parse(inputStream, xmlHandler);
						mapSet = xmlHandler.source;
					} finally {
						inputStream.close();
					}
				}
			} catch (Exception e) {
				Log2.error("MapManager", "Exception.", e);
			}

			return mapSet;
		}
	}

	public static void saveMap(MapInfo map) {
		database.updateMap(map);
	}

	/**
	 * Extensions are compared with their leading dot and in lower case, so the space-separated
	 * extension list must contain entries such as ".map"; the optional plugin's extensions count
	 * only when its package context can be created. Names starting with a dot are skipped, and
	 * subfolders are kept for recursion.
	 */
	public static int countMapFiles(DocumentFile directory) {
		Context s57Context = null;
		try {
			s57Context = AFTrack.getContext().createPackageContext("com.example.tracker.mapplugin.s57", 3);
		} catch (PackageManager.NameNotFoundException e) {
			// plugin not installed
		}

		String extensions = new StringBuilder().append(AppPaths.mapExtensions)
				.append(s57Context != null ? AppPaths.s57Extensions : "").toString();
		String[] extensionArray = extensions.split(" ");

		if (directory.isDirectory()) {
			int total = 0;
			List<DocumentFile> fileList = new ArrayList<>();
			DocumentFile[] files = directory.listFiles();
			int size = files.length;
			int i = 0;

			while (i < size) {
				DocumentFile file = files[i];
				if (file.isFile()) {
					String name = file.getName();
					boolean validExtension = false;

					if (name.lastIndexOf(".") > 0) {
						String ext = name.toLowerCase().substring(name.lastIndexOf("."));
						for (String allowed : extensionArray) {
							if (ext.equals(allowed)) {
								validExtension = true;
								break;
							}
						}
					}

					if (validExtension) {
						fileList.add(file);
					}
				}

				if (file.isDirectory()) {
					fileList.add(file);
				}

				i++;
			}

			// only the first three entries are scanned
			while (fileList.size() > 3) {
				fileList.remove(fileList.size() - 1);
			}

			Iterator<DocumentFile> iterator = fileList.iterator();

			// A known path with the same modification time is skipped; a known path with a new
			// time has every entry for it removed, looping until findMapIdByPath returns -1, and
			// is added again; an unknown path is added. total counts files handed to
			// addDocumentFile whether or not they open.
			while (iterator.hasNext()) {
				DocumentFile file = iterator.next();
				if (file.isDirectory()) {
					total += countMapFiles(file);
				} else {
					String path = file.getUri().toString();
					long updatedTimestamp = file.lastModified();

					if (containsPath(path)) {
						if (!hasMap(updatedTimestamp, path)) {
							do {
								long mapId = findMapIdByPath(path);
								if (mapId == -1L) {
									break;
								}

								removeMap(mapId);
							} while (true);

							addDocumentFile(file);
							total++;
						}
					} else {
						addDocumentFile(file);
						total++;
					}
				}
			}

			if (total > 0) {
				mapsScanned = true;
			}

			return total;
		} else {
			return 0;
		}
	}

	/**
	 * Same scan as countMapFiles for plain files, with FileExtensionFilter choosing the entries.
	 */
	public static int countMapFilesIn(File directory) {
		int total = 0;

		if (directory.isDirectory()) {
			ArrayList<File> fileList = new ArrayList<>();

			try {
				// A null listing throws inside Arrays.asList and the catch returns 0.
				fileList.addAll(Arrays.asList(directory.listFiles(new FileExtensionFilter())));
			} catch (Exception e) {
				return total;
			}

			// only the first three entries are scanned
			while (fileList.size() > 3) {
				fileList.remove(fileList.size() - 1);
			}

			Iterator<File> iterator = fileList.iterator();

			while (iterator.hasNext()) {
				File file = iterator.next();
				if (file.isDirectory()) {
					total += countMapFilesIn(file);
				} else {
					String path = file.getPath();
					long updatedTimestamp = file.lastModified();

					if (containsPath(path)) {
						if (!hasMap(updatedTimestamp, path)) {
							do {
								long mapId = findMapIdByPath(path);
								if (mapId == -1L) {
									break;
								}

								removeMap(mapId);
							} while (true);

							addFile(path);
							total++;
						}
					} else {
						addFile(path);
						total++;
					}
				}
			}

			if (total > 0) {
				mapsScanned = true;
			}
		}

		return total;
	}

	/**
	 * index must lie within maps; the null check covers only null elements, and an index out of
	 * range throws.
	 */
	public static void setMapScale(double scale, int index) {
		if (maps != null && maps.get(index) != null) {
			maps.get(index).scale = scale;
		}
	}

	/**
	 * Matching is by path without case, and entries are only marked inactive, not removed.
	 */
	public static void updateMapByPath(String path) {
		Iterator map = maps.iterator();

		while (map.hasNext()) {
			MapInfo mapInfo = (MapInfo) map.next();
			if (mapInfo.path.equalsIgnoreCase(path)) {
				mapInfo.setActive(false);
			}
		}
	}

	public static void setCurrentMapId(long mapid) {
		currentMapId = mapid;
		// Before the map list is loaded only the id is stored. After that, an empty list or -1 clears both
		// the current map and the id.
		if (!loaded) {
			return;
		}

		if (maps.size() > 0 && currentMapId != -1L) {
			// An id missing from maps leaves currentMap null while currentMapId keeps the id.
			currentMap = findMap(mapid);
		} else {
			currentMap = null;
			currentMapId = -1L;
		}

		// Keeps the default in step with the resolved id, so clearing the selection also clears
		// the default.
		defaultMapId = currentMapId;
	}

	/**
	 * enabled is true for an index among the overlay definitions and also for -1, since -1 is
	 * below any list size.
	 */
	public static void selectOverlay(int idx) {
		selection = idx;
		enabled = idx < restrictedMaps.size();
	}

	/**
	 * Sorts maps in place with the same comparator as sort type 3 of getSortedMaps.
	 */
	public static void sortMaps() {
		Collections.sort(maps, new NodeComparator(3, 0));
		if (currentMap != null) {
			selectMapByName(currentMap.title);
		}
	}

	/**
	 * Both the path (ignoring case) and the stored modification time must match, which lets the
	 * scans skip unchanged files.
	 */
	public static boolean hasMap(long timestamp, String path) {
		for (MapInfo map : maps) {
			if (map.path.equalsIgnoreCase(path) && map.updated == timestamp) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: "dir/a.PNG" gives "png" and so "tfw,pfw,jfw,jgw,wld"; an unknown extension or
	 * unbuilt table gives null.
	 */
	public static String getExtensionTarget(String path) {
		String extension = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
		return companionExtensions != null ? (String) companionExtensions.get(extension) : null;
	}

	/**
	 * Example: "x.tif" is true, while "x.map" is false because "map" is only a key of
	 * companionExtensions.
	 */
	public static boolean isMapExtension(String path) {
		String ext = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
		return mapExtensions != null && mapExtensions.get(ext.toLowerCase()) != null;
	}

	/**
	 * Copies the bundled overlays.xml only when the target is missing, so an existing file is
	 * never overwritten. The copy stops when read returns 0 or -1, and both streams are closed in
	 * the finally block even when the data directory cannot be created.
	 */
	public static void copyOverlayAsset(File overlayFile) {
		if (!overlayFile.exists()) {
			String targetPath = overlayFile.getAbsolutePath();
			try {
				InputStream input = AFTrack.getContext().getAssets().open("overlays.xml");
				OutputStream output = null;
				try {
					File dataDir = new File(AppPaths.dataDir);
					if (!dataDir.exists() && !dataDir.mkdirs()) {
						return;
					}
					output = new FileOutputStream(targetPath);
					byte[] buffer = new byte[1024];
					int read;
					while ((read = input.read(buffer)) > 0) {
						output.write(buffer, 0, read);
					}

					output.flush();
				} finally {
					if (output != null) {
						output.close();
					}
					input.close();
				}
			} catch (IOException e) {
				Log2.error("MapManager", "Exception.", e);
			}
		}
	}

	/**
	 * The asset name is the target's file name, so each config file must be bundled under the same
	 * name it gets on disk. Both the data directory and the target's parent are created when
	 * missing, and an existing file is left alone.
	 */
	public static void copyAsset(File configFile) {
		File assetDir = new File(AppPaths.dataDir);
		if (!assetDir.exists() && !assetDir.mkdirs()) {
			return;
		}
		if (!configFile.exists()) {
			String targetPath = configFile.getAbsolutePath();
			String filename = configFile.getName();
			File dir = configFile.getParentFile();

			try {
				InputStream input = AFTrack.getContext().getAssets().open(filename);
				OutputStream output = null;
				try {
					File targetDir = new File(dir.getAbsoluteFile() + "/");
					if (!targetDir.exists() && !targetDir.mkdirs()) {
						return;
					}
					output = new FileOutputStream(targetPath);
					byte[] buffer = new byte[1024];
					int read;
					while ((read = input.read(buffer)) > 0) {
						output.write(buffer, 0, read);
					}

					output.flush();
				} finally {
					if (output != null) {
						output.close();
					}
					input.close();
				}
			} catch (IOException e) {
				Log2.error("MapManager", "Exception.", e);
			}
		}
	}

	/**
	 * In mode 0 the zoom is allowed when clamping leaves it unchanged; with mapSet range 3 to 18,
	 * zoom 10 is allowed and 20 clamps to 18 and is not. In other modes the current map decides,
	 * or any zoom is allowed without one.
	 */
	public static boolean isZoomAllowed(int aZoom) {
		if (mapMode != 0) {
			if (currentMap != null) {
				return currentMap.isZoomValid(aZoom);
			}
			return true;
		}
		return aZoom == Math.max(mapSet.minZoom, Math.min(mapSet.maxZoom, aZoom));
	}

	/** Forgets the scanned state, so the map folder is read again and the current map reopened. */
	public static void reset() {
		mapsScanned = false;
		loaded = false;
		reloadPending = true;
	}

	/**
	 * Each tile view's tiles are cleared before the entry list is emptied, and all three map views
	 * are nulled, so they must be set again before the next use.
	 */
	public static void unloadMaps() {
		if (primaryMapView != null) {
			primaryMapView.shutdown();
		}

		if (tileServer != null) {
			tileServer.executor.shutdown();
			tileServer.clearCaches();
			tileServer.purgePool();
			if (tileServer.diskCache != null) {
				tileServer.diskCache.destroy();
				tileServer.diskCache = null;
			}

			ArrayList entries = tileServer.entries;
			for (PluginEntry entry : (ArrayList<PluginEntry>) entries) {
				if (entry.view != null) {
					entry.view.clearTiles();
				}
			}

			entries.clear();
		}

		if (secondaryMapView != null) {
			secondaryMapView.shutdown();
		}

		if (tertiaryMapView != null) {
			tertiaryMapView.shutdown();
		}

		primaryMapView = null;
		secondaryMapView = null;
		tertiaryMapView = null;
	}

	/**
	 * Makes sure the file exists, then hands the file, the list and a handler on the main looper
	 * to an OverlaysXmlLoader thread, returning without waiting for it.
	 */
	public static void loadOverlays(ArrayList list) {
		String path = StringUtils.concat(new StringBuilder(), AppPaths.dataDir, "overlays.xml");
		File file = new File(path);
		copyOverlayAsset(file);
		TrackHandler trackHandler = new TrackHandler(Looper.getMainLooper(), 1);
		(new OverlaysXmlLoader(file, list, trackHandler)).start();
	}

	/**
	 * Deletes the database row first, then the first matching entry of maps and of overlayMaps;
	 * each loop breaks right after removing, so the for-each iterator is not advanced past a
	 * modified list. Removing the world map resets its preference to "-1", and removing an overlay
	 * clears the overlay selection here, in the overlay layer and in the stored preference.
	 */
	public static void removeMap(long id) {
		database.deleteMap(id);

		for (MapInfo map : maps) {
			if (map.id != id) {
				continue;
			}
			if (id == defaultMapId) {
				defaultMapId = -1L;
			}

			if (currentMap != null && currentMap.id == id) {
				currentMap = null;
			}

			maps.remove(map);
			if (id == FileUtils.getWorldMapId(AFTrack.getContext())) {
				FileUtils.setPref(AFTrack.getContext(), "worldmapid", "-1");
			}
			break;
		}
		for (MapInfo map : overlayMaps) {
			if (map.id != id) {
				continue;
			}
			overlayMaps.remove(map);
			selectOverlay(-1);
			AFTrack.mapFragment.overlayLayer.setOverlaySelection(-1);
			FileUtils.setOverlayIndex(AFTrack.getContext(), -1);
			break;
		}
	}

	/**
	 * Compares paths without case, as hasMap and findMapIdByPath do.
	 */
	public static boolean containsPath(String path) {
		for (MapInfo mapInfo : maps) {
			if (mapInfo.path.equalsIgnoreCase(path)) {
				return true;
			}
		}
		return false;
	}

	public static void selectMapByName(String name) {
		for (int idx = 0; idx < maps.size(); ++idx) {
			MapInfo mapInfo = maps.get(idx);
			if (mapInfo.title.contains(name)) {
				return;
			}
		}
	}

	/**
	 * Linear search by id; null when absent.
	 */
	public static MapInfo findMap(long mapid) {
		for (int idx = 0; idx < maps.size(); ++idx) {
			MapInfo mapInfo = maps.get(idx);
			if (mapInfo.id == mapid) {
				return maps.get(idx);
			}
		}

		return null;
	}

	public static int indexOfMap(long mapid) {
		int idx = 0;

		while (idx < maps.size()) {
			MapInfo mapInfo = maps.get(idx);
			if (mapInfo.id == mapid) {
				return idx;
			}

			++idx;
		}

		return -1;
	}

	/**
	 * Returns the first match ignoring case; -1 ends the removal loops in the folder scans.
	 */
	public static long findMapIdByPath(String filename) {
		for (int idx = 0; idx < maps.size(); idx++) {
			MapInfo currentMap = maps.get(idx);
			if (currentMap.path.equalsIgnoreCase(filename)) {
				return maps.get(idx).id;
			}
		}

		return -1L;
	}

	/**
	 * Walks while the distance shrinks and stops at the first step where it does not, which finds
	 * the nearest entry because the table is ordered. Example: 0.001 is 0.000336 from index 6 and
	 * 0.000427 from index 7, so 6 is returned; on a tie the lower index wins.
	 */
	public static int nearestScaleIndex(double value) {
		double[] scaleArray = scaleTable;
		int index = 0;
		double minDiff = Math.abs(scaleArray[0] - value);

		for (int i = 1; i < scaleArray.length; ++i) {
			double currentDiff = Math.abs(scaleArray[i] - value);
			if (minDiff <= currentDiff) {
				break;
			}

			minDiff = currentDiff;
			index = i;
		}

		return index;
	}

	/**
	 * A base map with both zoom bounds 1 only competes with other such maps, any other base map
	 * only with maps whose bounds both exceed 1. Among candidates containing the point and finer
	 * than the base, the one with the smallest scale difference wins; differences of 99999 or more
	 * are never chosen, and -1 means none qualifies.
	 */
	public static int findBestMap(int x, int y, int zoom, MapInfo baseMap) {
		boolean highPrecision = false;
		if (baseMap.minZoom == 1 && baseMap.maxZoom == 1) {
			highPrecision = true;
		}

		double minScaleDiff = 99999.0D;
		int idx = -1;

		for (int i = 0; i < maps.size(); ++i) {
			MapInfo currentMap = maps.get(i);
			if (highPrecision) {
				if (currentMap.maxZoom == 1 && currentMap.minZoom == 1 && maps.get(i).isInside(x, y, zoom) && maps.get(i).scale < baseMap.scale) {
					double scaleDiff = baseMap.scale - maps.get(i).scale;
					if (scaleDiff < minScaleDiff) {
						minScaleDiff = scaleDiff;
						idx = i;
					}
				}
			} else if (currentMap.maxZoom > 1 && currentMap.minZoom > 1 && maps.get(i).isInside(x, y, zoom) && maps.get(i).scale < baseMap.scale) {
				double scaleDiff = baseMap.scale - maps.get(i).scale;
				if (scaleDiff < minScaleDiff) {
					minScaleDiff = scaleDiff;
					idx = i;
				}
			}
		}

		return idx;
	}

	/**
	 * Same walk on the meters table, offset by 2, so results run from 2 to 23. Example: 5000 lies
	 * 486 from 4514 at index 15 and 2743 from 2257, giving zoom 17.
	 */
	public static int zoomForScale(double value) {
		double[] scaleArray = scaleTableMeters;
		int index = 0;
		double minDiff = Math.abs(scaleArray[0] - value);

		for (int i = 1; i < scaleArray.length; ++i) {
			double currentDiff = Math.abs(scaleArray[i] - value);
			if (minDiff <= currentDiff) {
				break;
			}

			minDiff = currentDiff;
			index = i;
		}

		return index + 2;
	}

	/**
	 * Same walk on the descending size table. Example: 3000 is 1000 from both 4000 and 2000; the
	 * tie stops the walk and index 17 (4000) is returned.
	 */
	public static int nearestSizeIndex(long size) {
		long[] sizeArray = sizeTable;
		int index = 0;
		long minDiff = Math.abs(sizeArray[0] - size);

		for (int i = 1; i < sizeArray.length; ++i) {
			long currentDiff = Math.abs(sizeArray[i] - size);
			if (minDiff <= currentDiff) {
				break;
			}

			minDiff = currentDiff;
			index = i;
		}

		return index;
	}

	/**
	 * Needs an exact match; 0.25 gives -2, and values not in the table give 0, the same as 1.0.
	 */
	public static int zoomIndex(double value) {
		int index = 0;

		while (index < zoomScales.length) {
			if (zoomScales[index] == value) {
				return index - 4;
			}

			++index;
		}

		return 0;
	}

	/**
	 * index must lie within maps, since maps.get throws otherwise.
	 */
	public static MapInfo getMapAt(int index) {
		return maps != null && maps.get(index) != null ? maps.get(index) : null;
	}

	public static String getCurrentName() {
		return currentMap != null ? currentMap.path : "None.none";
	}

	/**
	 * Sorts a copy, so the order of maps itself is unchanged; type 1, type 3 and any other value
	 * use different comparator settings.
	 */
	public static ArrayList getSortedMaps(int sortType) {
		ArrayList returnMapList = new ArrayList(maps);

		if (sortType == 1) {
			Collections.sort(returnMapList, new NodeComparator(2, 0));
			if (currentMap != null)
				selectMapByName(currentMap.title);

			return returnMapList;
		} else if (sortType == 3) {
			Collections.sort(returnMapList, new NodeComparator(3, 0));
			if (currentMap != null)
				selectMapByName(currentMap.title);

			return returnMapList;
		} else {
			Collections.sort(returnMapList, new NodeComparator(1, 0));
			if (currentMap != null) {
				indexOfMap(currentMap.id);
			}

			return returnMapList;
		}
	}

	public static String getMapName(int index) {
		return maps != null && maps.get(index) != null ? maps.get(index).title : "None";
	}

	public static double getMapScale(int index) {
		return maps != null && maps.get(index) != null ? maps.get(index).scale : 1.0D;
	}

	public static String getCurrentMapName() {
		return currentMap != null ? currentMap.title : "None";
	}

	/**
	 * Inverse of zoomIndex with clamping: -2 gives 0.25, while 7 gives 16 and -9 gives 0.0625.
	 */
	public static float getZoomScale(int index) {
		return index + 4 >= zoomScales.length || index + 4 < 0 ? (index < 0 ? zoomScales[0] : zoomScales[8]) : zoomScales[index + 4];
	}

	/**
	 * When the database helper reports polygonEnabled false, this returns before reading
	 * preferences or starting any thread.
	 */
	public final void initialize() {
		Context context = this.context;
		database = new AppDatabase(context);
		DatabaseAccess dbHelper = (DatabaseAccess) database.delegate;
		if (!dbHelper.polygonEnabled) {
			return;
		}

		autoMap = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("automap", true);
		worldMapFlag = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useworldmap", false);
		lastModifiedTime = FileUtils.getWorldMapId(context);
		String zoomValue = PreferenceManager.getDefaultSharedPreferences(context).getString("worldmapzoom", "12");
		int zoom = 12;
		try {
			zoom = Integer.parseInt(zoomValue);
		} catch (NumberFormatException e) {
			// keeps the default zoom
		}

		// The stored offline map id becomes both default and current id even when it is -1, after
		// a loader thread has been started for a real id.
		worldMapZoom = zoom;
		mapZoom = (int) FileUtils.getStartZoom(context);
		long offlineMapId = (int) PreferenceManager.getDefaultSharedPreferences(AFTrack.getContext()).getLong("offlinemapid", -1L);
		if (offlineMapId != -1L) {
			(new TrackLoadThread(this, offlineMapId)).start();
		}

		defaultMapId = offlineMapId;
		currentMapId = offlineMapId;
		if (!initialized) {
			(new BackgroundLoader(this, "MapManager-Thread", 1)).start();
		}

		// maps.xml is copied before getMapSet, which may parse it; the later copies of the same
		// file do nothing once it exists.
		String mapsPath = StringUtils.concat(new StringBuilder(), AppPaths.dataDir, "maps.xml");
		copyAsset(new File(mapsPath));

		try {
			mapSet = getMapSet(mapZoom);
		} catch (Exception e) {
			// the default map set stays in use
		}

		ArrayList mapSetList = baseMaps;
		String configFile = StringUtils.concat(new StringBuilder(), AppPaths.dataDir, "default.csv");
		copyAsset(new File(configFile));
		String mapsFilePath = StringUtils.concat(new StringBuilder(), AppPaths.dataDir, "maps.xml");
		File mapFile = new File(mapsFilePath);
		copyAsset(mapFile);
		(new BackgroundTask(mapFile, mapSetList)).start();

		String overlaysPath = StringUtils.concat(new StringBuilder(), AppPaths.dataDir, "overlays.xml");
		copyOverlayAsset(new File(overlaysPath));
		// The definitions list is cleared before loadOverlays refills it on its own thread.
		ArrayList definitions = restrictedMaps;
		definitions.clear();
		loadOverlays(definitions);
		(new BackgroundLoader(this, "MapManager2-Thread", 0)).start();
	}

	/**
	 * Each call resets the shared world-map and check fields and runs initialize, which starts its
	 * threads again.
	 */
	public MapManager(Context context, android.support.v4.media.UiHandler callbackHandler) {
		this.context = context;
		handler = callbackHandler;
		isExtensionMapTarget();
		initialized = false;
		worldMapFlag = false;
		lastModifiedTime = -1L;
		worldMapZoom = 12;
		lastCheck = -1L;
		this.initialize();
	}
}
