/*
 * Loads S-57 chart data for mapsforge rendering, either as a catalog of many cells (a path ending
 * in ".031" with a JSON sidecar listing them) or as one chart file with a primary and a secondary
 * tile source. The constructor stores the path and an optional messenger, reads tile size and the
 * extra-label preference, and binds to a process-wide chart tile cache. init then builds the
 * mapsforge model, registers the sources in a MultiMapData, creates the DatabaseRenderer and sends
 * message 3 on success. As the view moves, updateViewport loads the cells whose bounds and zoom
 * range fit and frees the rest.
 */
package app.chart2;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.Model;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;
import app.files.FileUtils;
import app.log.Log2;
import app.paths.AppPaths;
import app.shared.SharedCaches;
import app.tile.provider.MultiMapData;
import app.tile2.TileCache;
import app.tile2.TileLayerRenderer;
import app.tilecache2.TileCacheFactory;
import app.track.MapManager;
import app.track.SensorFactors;
import chart.s57.Bounds;
import chart.s57.ChartBase;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.MapPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChartHolder {
  public final org.mapsforge.map.layer.cache.TileCache cache;
  public DatabaseRenderer renderer;
  public TileLayerRenderer labels;
  public SensorFactors depthIndex;
  public final boolean extraLabels;
  public final String path;
  public File file;
  public int tileSize = 256;
  public Model mapContext;
  public MultiMapData layers;
  /**
   * -1 until init finishes, 1 afterwards; init returns at once when it is already 1 and sets it
   * back to -1 on any exception.
   */
  public int state = -1;
  /**
   * Union of all catalog cell extents, grown by addChartBounds; its starting values come from the
   * Bounds constructor.
   */
  public final Bounds bounds;
  public Messenger messenger;
  public RenderThemeFuture worker;
  public float zoom;
  public S57TileSource activeCell;
  public S57TileSource secondaryCell;
  public S57TileSource singleCell;
  /**
   * Non-null only in catalog mode; updateViewport and setZoomLevel use null here to pick the
   * single-chart branch.
   */
  public CopyOnWriteArrayList<S57TileSource> cells;
  /**
   * Cells whose bounds met the last viewport, whatever their zoom range; the list is reused and
   * cleared on each call.
   */
  public ArrayList<S57TileSource> selected;
  /**
   * 1 = meters, 2 = feet, 3 = fathoms, as getDepthUnitLabel maps it; it is passed to the sources'
   * setUnits.
   */
  public int depthUnit;
  public String[] languages;

  public ChartHolder(String path, Handler h) {
    if(path != null) {
      this.file = new File(path);
    }
    this.path = path;
    if(h != null) {
      messenger = new Messenger(h);
    }
    depthUnit = 1;
    zoom = 1.0f;
    bounds = new Bounds();
    activeCell = null;
    singleCell = null;
    tileSize = MapPrefs.getTileSize(AFTrack.getAppContext());
    extraLabels = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext())
            .getBoolean("drawmaplabelextra", false);
    Context context = AFTrack.getAppContext();
    // the chart tile cache is created once and shared
    if (SharedCaches.chartCache == null) {
      SharedCaches.chartCache = TileCacheFactory.createTileCache(context, "x57", tileSize, true);
    }
    cache = SharedCaches.chartCache;
    this.worker = null;
  }

  public final void init() {
    try {
      // Repeat calls after a successful init do nothing and send no second message.
      if (state == 1) {
        return;
      }
      MapPrefs.getMapLanguage(AFTrack.getAppContext());
      Application app = (Application) AFTrack.getAppContext();
      AndroidGraphicFactory.createInstance(app);
      mapContext = new Model();
      DisplayModel config = mapContext.displayModel;
      config.setFixedTileSize(tileSize);
      // no scaling
      synchronized (config) {
        config.setUserScaleFactor(1);
      }
      DisplayModel.symbolScale = 2;
      mapContext.frameBufferModel.setOverdrawFactor(1.2);
      layers = new MultiMapData();
      // Catalog mode: each ".000" entry in the JSON becomes its own tile source.
      if(path.endsWith(".031")) {
        cells = new CopyOnWriteArrayList<>();
        JSONArray json = readCatalog(path);
        // Falls back to a copy under AppPaths.dataDir named by parent folder and file name; if
        // neither exists, init returns with state unchanged and no message is sent.
        if(json == null) {
          String cat = AppPaths.dataDir
                  + "/" + file.getParentFile().getName()
                  + "/" + file.getName();
          json = ChartHolder.readCatalog(cat);
          if (json == null) {
            Log2.i("S57MapsForge060Holder", "no json 031 "+file.getAbsolutePath());
            return;
          }
        }
        // Start values chosen so the first cell sets both the lowest min zoom and the highest max
        // zoom.
        byte minZ = 99;
        byte maxZ = 0;
        for(int i=0; i<json.length(); i++) {
          JSONObject obj = json.getJSONObject(i);
          String name = (String) obj.get("name");
          if(name.endsWith(".000")){
            String desc = (String) obj.get("desc");
            double lat0 = obj.getDouble("lat0");
            double lat1 = obj.getDouble("lat1");
            double lng0 = obj.getDouble("lon0");
            double lng1 = obj.getDouble("lon1");
            int scale = (int)obj.get("scale");
            S57TileSource ds = new S57TileSource(name);
            // The JSON's lat1 is used as the south edge and lat0 as the north, matching
            // addChartBounds.
            ds.bounds = new BoundingBox(lat1, lng0, lat0, lng1);
            languages = "en".split(",");
            layers.addMapDataStore(ds, false, false);
            cells.add(ds);
            addChartBounds(lat0, lat1, lng0, lng1, scale, name);
            languages = "en".split(",");

            double md = scale;
            MapManager.zoomForScale(md);
            // Min zoom is taken at twice the cell scale and max zoom at an eighth of it; for scale
            // 50000 that is zoomForScale(100000) and zoomForScale(6250).
            byte zoomMin = (byte) MapManager.zoomForScale(scale * 2L);
            ds.maxZoom = (byte) MapManager.zoomForScale((long) (md * 0.125));
            ds.minZoom = zoomMin;
            minZ = (byte)Math.min(ds.minZoom, minZ);
            maxZ = (byte)Math.max(ds.maxZoom, maxZ);
          }
        }
        // Stretches the outermost cells so the catalog spans zoom 6 to 22: with cells at 9–12 and
        // 11–15, the first becomes 6–12 and the second 11–22.
        for(S57TileSource s: cells) {
          if(s.maxZoom == maxZ) s.maxZoom = 22;
          if(s.minZoom == minZ) s.minZoom = 6;
        }
      } else {
        // Single mode: the secondary source is registered but not opened here, and updateViewport
        // only refreshes it once its loaded flag is set.
        singleCell = new S57TileSource(null);
        secondaryCell = new S57TileSource(null);
        layers.addMapDataStore(singleCell, true, true);
        layers.addMapDataStore(secondaryCell, false, false);
        if (path != null) {
          singleCell.openFile(path);
          singleCell.maxZoom = 22;
          singleCell.minZoom = 6;
        }
        languages = "en".split(",");
      }
      // Resets the depth unit to meters and pushes it to every source.
      setZoomLevel(depthUnit = 1);
      MapManager.extensions = languages;
      TileCache cacheZoom = null;
      // With extra labels, a separate label cache of the same capacity is handed to both the
      // renderer and the label layer, and the renderer's two flags are swapped.
      if(extraLabels) {
        cacheZoom = new TileCache(cache.getCapacity());
      }
      renderer = new DatabaseRenderer(layers, AndroidGraphicFactory.INSTANCE, cache,
              cacheZoom, !extraLabels, extraLabels, null);
      if(extraLabels) {
        labels = new TileLayerRenderer(AndroidGraphicFactory.INSTANCE, cacheZoom);
        labels.setDisplayModel(mapContext.displayModel);
      } else {
        labels = null;
      }
      state = 1;
    } catch (Exception t) {
      state = -1;
      t.printStackTrace();
      return;
    }
    // Only reached after a successful load; the catalog-missing return above skips it.
    if(messenger != null) {
      Message msg = Message.obtain();
      msg.what = 3;
      try {
        messenger.send(msg);
      } catch (RemoteException e) {
        Log2.i("AFTrack-Lite", e.toString());
      }
    }
  }

  // optional JSON
  // for .031 - multiple charts
  public static JSONArray readCatalog(String path) {
    // Content URIs: the text after the last slash is the chart name, the rest is the tree URI
    // searched for "<name>.json"; a missing file or a read or parse error gives null.
    if(path.startsWith("content:")) {
      String name = path.substring(path.lastIndexOf("/") + 1);
      Uri base = Uri.parse(path.substring(0, path.lastIndexOf("/")));
      DocumentFile df = DocumentFile.fromTreeUri(AFTrack.getAppContext(), base);
      name += ".json";
      df = df.findFile(name);
      if(df == null || !df.exists()) {
        return null;
      }
      try {
        String json = FileUtils.readString(AFTrack.getAppContext(), df.getUri());
        JSONArray array = new JSONArray(json);
        return array;
      } catch (IOException | JSONException e) {
        e.printStackTrace();
      }
      return null;
    }
    // File paths: "<absolute path>.json" is read in one read call into a buffer sized by
    // available(); a missing file returns null without a stack trace.
    File jsonFile = new File(path);
    Log2.i("S57MapsForge060Holder", "decode catalog json "+jsonFile);
    File json = new File(jsonFile.getAbsoluteFile() + ".json");
    FileInputStream resourceStream = null;
    try {
      resourceStream = new FileInputStream(jsonFile.getAbsoluteFile() + ".json");
      byte[] buffer = new byte[resourceStream.available()];
      resourceStream.read(buffer);
      String json2 = new String(buffer, "UTF-8");
      JSONArray array = new JSONArray(json2);
      return array;
    } catch (FileNotFoundException e) {
      return null;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      if (resourceStream != null) {
        try {
          resourceStream.close();
        } catch (IOException e2) {
          e2.printStackTrace();
        }
      }
    }
  }

  /**
   * Creates the depth index on first use, even for a ".031" name, then grows the overall bounds to
   * include the cell and records its extent under the file name.
   */
  public final void addChartBounds(double lat0, double lat1, double lng0, double lng1, int scale, String filename) {
    if(depthIndex == null) {
      depthIndex = new SensorFactors(0);
    }
    if(filename.endsWith(".031")) return;
    Bounds ext = new Bounds();
    ext.south = lat1;
    ext.north = lat0;
    ext.west = lng0;
    ext.east = lng1;
    ext.scale = scale;
    if (lat1 < bounds.south) {
      bounds.south = lat1;
    }
    if (lat0 > bounds.north) {
      bounds.north = lat0;
    }
    if (lng0 < bounds.west) {
      bounds.west = lng0;
    }
    if (lng1 > bounds.east) {
      bounds.east = lng1;
    }
    depthIndex.put(filename, ext);
  }

  /**
   * Catalog branch: each cell that meets the view and whose zoom range holds zoomLevel is reopened
   * and loaded, and the last such cell becomes activeCell; every other cell is unloaded and
   * counted. If no cell meets the view, nothing changes.
   */
  public final void updateViewport(BoundingBox viewpos, int zoomLevel) {
    if(cells != null && layers.boundingBox() != null) {
      BoundingBox ext = layers.boundingBox();
      if (ext.intersects(viewpos)) {
        if (selected == null) {
          selected = new ArrayList<>();
        }
        selected.clear();
        int count = 0;
        for (S57TileSource s : cells) {
          if(s.bounds.intersects(viewpos)) {
            selected.add(s);
          }
          boolean inZoom = (zoomLevel >= s.minZoom && zoomLevel <= s.maxZoom);
          if (inZoom && s.bounds.intersects(viewpos)) {
            s.openFile(s.currentFile);
            setZoomLevel(depthUnit);
            s.loadArea(viewpos, zoomLevel);
            activeCell = s;
          } else {
            // Unloading resets and destroys each store, then clears stores, points and ways, so a
            // later load starts empty.
            s.loaded = false;
            if (s.stores != null) {
              for (Map.Entry e : s.stores.entrySet()) {
                ((ChartBase) e.getValue()).reset();
                ((ChartBase) e.getValue()).destroy();
              }
              s.stores.clear();
            }
            if(s.pois != null) {
              s.pois.clear();
            }
            if(s.ways != null) {
              s.ways.clear();
            }
            count++;
          }
        }
        // Every cell was unloaded although some meet the view, so the zoom is outside all their
        // ranges; those cells are widened to 6–22 for good and loaded.
        if(count == cells.size() && selected.size() > 0) {
          // unloaded all and zoom out
          for (S57TileSource s : selected) {
            int oldZoom = s.maxZoom;
            String currentFile = s.currentFile;
            s.minZoom = 6;
            s.maxZoom = 22;
            s.openFile(currentFile);
            s.loadArea(viewpos, zoomLevel);
            activeCell = s;
          }
        }
      }
    } else {
      // load one directly
      if(singleCell != null) {
        // Single mode loads around the view's center point; the secondary source follows only if
        // something has already loaded it.
        singleCell.loadAt(zoomLevel, viewpos.getCenterPoint().latitude, viewpos.getCenterPoint().longitude);
        if (secondaryCell.loaded) {
          secondaryCell.loadAt(zoomLevel, viewpos.getCenterPoint().latitude, viewpos.getCenterPoint().longitude);
        }
      }
    }
  }

  /**
   * The value is handed to setUnits, so callers pass the depth unit here, not a map zoom.
   */
  public final void setZoomLevel(int zoomLevel) {
    if(cells != null) {
      for (S57TileSource s : cells) {
        s.setUnits(zoomLevel);
      }
    } else if(singleCell != null) {
      singleCell.setUnits(zoomLevel);
    }
  }

  /**
   * The language is replaced only when one is already set and the preference differs; a null
   * current language stays null.
   */
  public final void updateMapStyle() {
    if (layers != null) {
      String newLang = MapPrefs.getMapLanguage(AFTrack.getAppContext());
      if (newLang != null) {
        String oldLang = layers.language;
        if (oldLang != null && !newLang.equals(oldLang)) {
          layers.language = newLang;
        }
      }
    }
  }

  public final String getDepthUnitLabel() {
    if(depthUnit == 1) {
      return AFTrack.getAppContext().getResources().getText(R.string.depth_unit) + " Meter";
    }
    if(depthUnit == 2) {
      return AFTrack.getAppContext().getResources().getText(R.string.depth_unit) + " Feet";
    }
    if(depthUnit == 3) {
      return AFTrack.getAppContext().getResources().getText(R.string.depth_unit) + " Fathom";
    }
    // Any unit other than 1, 2 or 3 yields an empty label.
    return "";
  }
}
