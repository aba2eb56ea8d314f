package app.chart2;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.diskcache.DiskTileCache;
import app.display2.RenderConfig;
import app.display2.ViewPosition;
import app.engine.MapEngine;
import app.graphics.PathRenderer;
import app.log.Log2;
import app.render.MapRenderer;
import app.render.RendererLayer;
import app.tile2.TileCache;
import app.tilecache2.TileCacheFactory;
import app.soltanex.MapFile;
import app.track.MapManager;
import app.worker.MapData;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.MapPrefs;

import java.io.File;

public final class LiteChartHolder {
  public final File file;
  public int state = -1;
  public MapRenderer renderer;
  public MapEngine mapContext;
  public float zoom;
  public MapData worker;
  public String style;
  public DiskTileCache cache;
  public Messenger messenger;
  public MapFile source;

  public LiteChartHolder(Handler handler, String file) {
    this.file = new File(file);
    // For a missing file, messenger, style and cache stay unset and state stays -1. open checks
    // file existence again before using them.
    if(!this.file.exists()) {
      state = -1;
      return;
    }
    if(handler != null) {
      messenger = new Messenger(handler);
    }
    zoom = 1f;
    style = "m";
    // This cache belongs to this instance. Its 512 tile size matches the sizeOverride set in open.
    cache = TileCacheFactory.createChartTileCache(AFTrack.packageKey(), "s57", 512, true);
  }

  public final void open() {
    try {
      if (!file.exists()) {
        state = -1;
        return;
      }
      String language = MapPrefs.getMapLanguage(AFTrack.packageKey());
      source = new MapFile(file, language);
      MapManager.extensions = source.getLanguages();
      Application app = (Application) AFTrack.packageKey();
      PathRenderer.instance = new PathRenderer(app);
      mapContext = new MapEngine();
      RenderConfig config = (RenderConfig) mapContext.renderConfig;
      config.sizeOverride = 512;
      config.recalculateSize();
      // no scaling
      synchronized (RenderConfig.class) {
        RenderConfig.defaultScale = 1;
      }
      RendererLayer layer = new RendererLayer(cache, source,
              (ViewPosition) mapContext.viewPosition, PathRenderer.instance);
      layer.callback = null;
      layer.worker = new MapData(layer.jobQueue, layer.renderConfig, layer.callback);
      // Each call to open starts a new worker thread for the layer's job queue.
      new Thread(layer.worker).start();
      layer.setRenderConfig((RenderConfig) mapContext.renderConfig);
      TileCache cacheZoom = new TileCache(500);
      renderer = new MapRenderer(source, PathRenderer.instance, cache, cacheZoom,
              true, true, null);
    } catch(Exception t) {
      state = -1;
      return;
    }
    // The message is sent only when state is 1 and a handler was given.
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
