/*
 * Opens a fixed tile archive in the app's data directory and parses its header into the shared
 * collections of a reader object, then serves as a map overlay whose size and zoom drive a tile
 * projection. The constructor clears those collections, records the size and absolute path of the
 * main file and of each numbered continuation file, and then reads a version, a tile size,
 * key/name pairs and fixed-size range records. Any failed header check logs, closes the file and
 * leaves the parse through a labeled break. The remaining methods mostly store or return fields;
 * setSize passes the dimensions on to the projection.
 */
package app.talviza;

import app.track.TileRange;

import android.graphics.Canvas;

import de.dortetia.aftrack.display.views.MapOverlay;

import app.tilecache.DrawParams;
import app.brivomex.BrivoMexReader;
import app.log.GeoPoint;
import app.log.Log2;

import map.projection.MapProjection;
import map.projection.TileProjection;

import app.paths.AppPaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;

/**
 * Map overlay backed by a GEMF tile archive.
 */
public final class GemfTileLayer extends MapOverlay {
  /**
   * Its untyped fields are cast by the constructor to the lists and maps it fills; callback ends
   * up holding the opened path only when the whole header parsed.
   */
  public final BrivoMexReader cache;
  public final TileProjection renderer;
  public int width = 0, height = 0;
  public int zoom = 13;
  public String path = "/data/local/tmp/None.gemf";
  public long lastModified;
  public String title;

  /**
   * Opens map_data.gemf in the app's data folder and reads its header and tile index.
   */
  public GemfTileLayer() {
    cache = new BrivoMexReader(1);
    boolean isopen = false;
    String filepath = AppPaths.dataDir + "map_data.gemf";
    if (filepath.endsWith(".gemf")) {
      if (cache.callback != filepath) {
        // Cleared before parsing so that a failed or partial parse leaves no path recorded.
        cache.callback = "";
        final List<TileRange> infoList = (List<TileRange>) cache.usbManager;
        infoList.clear();
        final HashMap<Integer, String> keyMap = (HashMap<Integer, String>) cache.usbReceiver;
        keyMap.clear();
        ((HashMap) cache.owner).clear();
        ((List) cache.ready).clear();
        ((List) cache.readerThread).clear();
        cache.close2();
        // The label lets each header check skip the rest of the parse after closing the file,
        // leaving isopen false.
        load:
        try {
          cache.context = new RandomAccessFile(filepath, "r");
          File file = new File(filepath);
          // Continuation files are named path-1, path-2 and so on, and the scan stops at the first
          // missing one: with map_data.gemf and map_data.gemf-1 present, two sizes and two paths
          // are recorded.
          int index = 1;
          // collect the archive and its numbered continuation files
          while (file.exists()) {
            ((List) cache.ready).add(Long.valueOf(file.length()));
            ((List) cache.readerThread).add(file.getAbsolutePath());
            file = new File(filepath + "-" + Integer.toString(index++));
          }
          // RandomAccessFile.readInt reads big-endian, so every header integer is taken in that
          // byte order.
          final int version = ((RandomAccessFile) cache.context).readInt();
          if (version != 4) {
            Log2.t("GEMF", "Wrong GEMF Version:" + version);
            ((RandomAccessFile) cache.context).close();
            break load;
          }
          // tile width
          final int tileSize = ((RandomAccessFile) cache.context).readInt();
          if (tileSize != 256) {
            Log2.t("GEMF", "Wrong tile size " + tileSize);
            ((RandomAccessFile) cache.context).close();
            break load;
          }
          final int mapnameCount = ((RandomAccessFile) cache.context).readInt();
          for (int i = 0; i < mapnameCount; i++) {
            final int mapnameKey = ((RandomAccessFile) cache.context).readInt();
            final int mapnameLength = ((RandomAccessFile) cache.context).readInt();
            // Rejects negative lengths and any length beyond the bytes left in the file, so a
            // corrupt value cannot size the array past the data: with 10 bytes left, a length of
            // 12 fails.
            if (mapnameLength < 0 || mapnameLength > ((RandomAccessFile) cache.context).length() - ((RandomAccessFile) cache.context).getFilePointer()) {
              Log2.t("GEMF", "Wrong map name length " + mapnameLength);
              ((RandomAccessFile) cache.context).close();
              break load;
            }
            final byte[] mapnameBarray = new byte[mapnameLength];
            ((RandomAccessFile) cache.context).read(mapnameBarray, 0, mapnameLength);
            // Bytes are decoded with the platform default charset.
            final String mapname = new String(mapnameBarray);
            keyMap.put(mapnameKey, mapname);
            ((HashMap) cache.owner).put(mapnameKey, new Boolean(true));
          }
          final int tileCount = ((RandomAccessFile) cache.context).readInt();
          // Each record takes six ints and one long, 32 bytes, and adds one empty TileRange, so
          // the list ends up with tileCount entries.
          for (int i = 0; i < tileCount; i++) {
            final TileRange tileInfo = new TileRange();
            // the range values are read but not kept
            ((RandomAccessFile) cache.context).readInt();
            ((RandomAccessFile) cache.context).readInt();
            ((RandomAccessFile) cache.context).readInt();
            ((RandomAccessFile) cache.context).readInt();
            ((RandomAccessFile) cache.context).readInt();
            ((RandomAccessFile) cache.context).readInt();
            ((RandomAccessFile) cache.context).readLong();
            infoList.add(tileInfo);
          }
          cache.callback = filepath;
          isopen = true;
        } catch (FileNotFoundException e) {
          Log2.t("GEMF", "FileNotFound reading GEMF");
        } catch (IOException e) {
          Log2.t("GEMF", "IOException reading GEMF");
        }
      } else isopen = true;
    }
    if (!isopen) cache.close2();
    cache.close2();
    // Built after parsing at the zoom field's initial value of 13.
    renderer = new TileProjection(zoom);
  }

  @Override
  public final void draw(Canvas canvas) {

  }

  @Override
  public final void prepare(DrawParams mapView) {
  }

  @Override
  public final void setSize(GeoPoint aPos) {
    setSize(aPos.latE6, aPos.lonE6);
  }

  @Override
  public final void setSize(int aWidth, int aHeight) {
    // The stored size is what getWidth, getHeight and getSize return, and the projection is
    // recentered at the current zoom.
    width = aWidth;
    height = aHeight;
    renderer.setCenterAndZoom(aWidth, aHeight, zoom);
  }

  @Override
  public final void resize(int aWidth, int aHeight) {
  }

  @Override
  public final void scroll(int dx, int dy) {
  }

  @Override
  public final int setZoom(int aZoom) {
    zoom = (Math.max(0, Math.min(0, aZoom)));
    return zoom;
  }

  @Override
  public final boolean open(String mapPath) {
    path = mapPath;
    // File.lastModified yields 0 when the file does not exist; the method reports false whatever
    // the path.
    lastModified = new File(path).lastModified();
    return false;
  }

  @Override
  public final boolean setPath(String mapPath) {
    path = mapPath;
    return false;
  }

  @Override
  public final void close() {
    if (cache != null) cache.close2();
  }

  @Override
  public final MapProjection getProjection() {
    return renderer;
  }

  @Override
  public final String getAttribution() {
    return "";
  }

  @Override
  public final GeoPoint getSize() {
    return new GeoPoint(width, height);
  }

  @Override
  public final String getPath() {
    return path;
  }

  @Override
  public final void setTitle(String aTitle) {
    title = aTitle;
  }

  @Override
  public final long getLastModified() {
    return lastModified;
  }

  @Override
  public final int getWidth() {
    return width;
  }

  @Override
  public final int getHeight() {
    return height;
  }

  @Override
  public final int getMinZoom() {
    return 0;
  }

  @Override
  public final int getMaxZoom() {
    return 0;
  }

  @Override
  public final int getTileWidth() {
    return 0;
  }

  @Override
  public final int getTileHeight() {
    return 0;
  }

  @Override
  public final int getOffsetX() {
    return 0;
  }

  @Override
  public final int getOffsetY() {
    return 0;
  }

  @Override
  public final double getMetersPerPixel() {
    // Read straight from the projection, so it follows whatever the last setCenterAndZoom call
    // left there.
    return renderer.metersPerPixel;
  }

  @Override
  public final int getLevelCount() {
    return 0;
  }

  @Override
  public final String getTitle() {
    return title;
  }

  @Override
  public final int getFlags() {
    return 0;
  }

}// end of GemfTileLayer
