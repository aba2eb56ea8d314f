/*
 * Opens one map file for rendering at a fixed 512-pixel tile size. The constructor checks that the
 * file exists, keeps an optional messenger and creates a tile cache keyed "s57". open then builds
 * a MapFile in the preferred language, the mapsforge model, a tile layer and a DatabaseRenderer
 * over that source and cache. On success state becomes 1 and message 3 is sent; on failure the
 * source is closed and state stays -1.
 */
package app.chart2;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.Model;
import app.log.Log2;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import app.tile2.TileCache;
import app.tilecache2.TileCacheFactory;
import app.soltanex.MapFile;
import app.track.MapManager;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.MapPrefs;

import java.io.File;

public final class LiteChartHolder {
  public final File file;
  public int state = -1;
  public DatabaseRenderer renderer;
  public Model mapContext;
  public float zoom;
  public RenderThemeFuture worker;
  public String style;
  public org.mapsforge.map.layer.cache.TileCache cache;
  public Messenger messenger;
  public MapFile source;

  public LiteChartHolder(Handler handler, String file) {
    this.file = new File(file);
    // A missing file returns before the cache, zoom and style are set, so cache stays null; open
    // then sees the same missing file and returns.
    if(!this.file.exists()) {
      state = -1;
      return;
    }
    if(handler != null) {
      messenger = new Messenger(handler);
    }
    zoom = 1f;
    style = "m";
    cache = TileCacheFactory.createTileCache(AFTrack.getAppContext(), "s57", 512, true);
  }

  public final void open() {
    try {
      if (!file.exists()) {
        state = -1;
        return;
      }
      String language = MapPrefs.getMapLanguage(AFTrack.getAppContext());
      source = new MapFile(file, language);
      MapManager.extensions = source.getMapLanguages();
      Application app = (Application) AFTrack.getAppContext();
      AndroidGraphicFactory.createInstance(app);
      mapContext = new Model();
      DisplayModel config = mapContext.displayModel;
      config.setFixedTileSize(512);
      // no scaling
      synchronized (DisplayModel.class) {
        DisplayModel.setDefaultUserScaleFactor(1);
      }
      // The layer is not kept in a field; only its theme and display model are set before it goes
      // out of scope.
      TileRendererLayer layer = new TileRendererLayer(cache, source,
              mapContext.mapViewPosition, AndroidGraphicFactory.INSTANCE);
      // Each call to open starts a new worker thread that compiles the layer's (empty) theme.
      layer.setXmlRenderTheme(null);
      layer.setDisplayModel(mapContext.displayModel);
      TileCache cacheZoom = new TileCache(500);
      renderer = new DatabaseRenderer(source, AndroidGraphicFactory.INSTANCE, cache, cacheZoom,
              true, true, null);
      state = 1;
    } catch(Exception t) {
      // Closes the source on failure so the file is not held open; no message is sent.
      if (source != null) {
        source.close();
        source = null;
      }
      state = -1;
      return;
    }
    if(this.state == 1 && messenger != null) {
      Message msg = Message.obtain();
      msg.what = 3;
      try {
        messenger.send(msg);
      } catch (RemoteException e) {
        Log2.i("AFTrack-Lite", e.toString());
      }
    }
  }
}
