/*
 * Wraps three kinds of offline map behind one MapOverlay, chosen by variant: a single map file, a
 * multimap folder, or a tile database read through KmzArchive. readInfo opens a source only long
 * enough to read its timestamp, name, bounds and zoom range through readBounds, then closes it and
 * clears source. openMap builds a source that stays open, loads it and copies stored settings from
 * MapManager.currentMap. Positioning flows centerOnPoint → centerOn → setPosition, which hands the
 * coordinates and the current zoomLevel to the shared renderer projection. The remaining getters
 * return the stored fields, turning degrees into integer microdegrees where needed.
 */
package app.maps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.views.MapOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import app.track.MapInfo;
import app.track.MapManager;

import org.mapsforge.map.reader.header.MapFileInfo;
import app.log.GeoPoint;
import app.tiles3.KmzArchive;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;

import app.tilecache.DrawParams;
import map.projection.MapProjection;
import map.projection.TileProjection;

import app.files.FileUtils;

public final class MapSource extends MapOverlay {
  /**
   * Holds a MapHolder for variant 0, a MultiMapHolder for variant 1 and a KmzArchive otherwise; it
   * is null after readInfo and before openMap, and the casts elsewhere depend on it matching
   * variant.
   */
  public Object source;

  /**
   * Both zoom bounds start at 0 until readBounds or loadSettings sets them, and setZoomLevel
   * clamps against them.
   */
  public int minZoom;
  public int maxZoom;
  /**
   * Set by setPosition from centerOn, so offsetX holds the latitude and offsetY the longitude,
   * both in microdegrees.
   */
  public int offsetX = 0;
  public int offsetY = 0;
  public int zoomLevel = 13;
  /**
   * The four edges and the center are in degrees; the E6 getters multiply by 1,000,000 on the way
   * out.
   */
  public double north;
  public double east;
  public double south;
  public double west;
  public double centerLat;
  public double centerLon;
  public long lastModified;
  public String filePath = "/data/local/tmp/None.map";
  public String name;
  public String attribution = "OpenStreetMap contributors";
  public final Handler handler = null;
  public final TileProjection renderer = new TileProjection(13);
  // 0: single map file, 1: multimap, anything else: sqlite tile database
  public final int variant;

  /**
   * Only variant 2 gets the database default path and an empty attribution; another value such as
   * 3 still takes the database branches everywhere else but keeps the map-file defaults set in the
   * field initializers.
   */
  public MapSource(int variant) {
    this.variant = variant;
    if (variant == 2) {
      this.filePath = "/data/local/tmp/None.sqlitedb";
      this.attribution = "";
    }
  }

  // Re-registers the multimaps found in the maps folder of the Nautilus Charts app.
  public static void deleteStaleMultimaps() {
    Context nautiluschartsContext;
    File[] entries;
    // CONTEXT_IGNORE_SECURITY lets the context be created even when that package's signature does
    // not match this app's.
    try {
      // A missing package ends the method quietly.
      nautiluschartsContext = AFTrack.getAppContext().createPackageContext("gr.talent.nautiluscharts", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
    } catch (PackageManager.NameNotFoundException e) {
      return;
    }

    if (nautiluschartsContext == null)
      return;

    File mapsDir = new File(nautiluschartsContext.getExternalFilesDir(null).getAbsolutePath(), "maps");
    if (!mapsDir.exists())
      return;
    if (!mapsDir.isDirectory()) {
      return;
    }

    // Each subdirectory of the maps folder is treated as one multimap, registered under its
    // absolute path with ".multimap" appended.
    ArrayList<File> files = new ArrayList<>();
    ArrayList<String> multimapNames = new ArrayList<>();
    if ((entries = mapsDir.listFiles()) != null) {
      files.addAll(Arrays.asList(entries));

      ArrayList<Long> mapIdsToRemove;
      File file;
      for (Iterator<File> iter = files.iterator(); iter.hasNext(); ) {
        file = iter.next();
        if (file.isDirectory()) {
          file.getAbsolutePath();
          multimapNames.add(file.getAbsolutePath());
        }
      }

      // Matching ids are gathered first and removed afterwards, so MapManager.maps is not changed
      // while it is being iterated.
      mapIdsToRemove = new ArrayList<>();

      for (String multimapName : multimapNames) {
        String string = String.format("%s.multimap", multimapName);

        for (MapInfo map : MapManager.maps) {
          // A contains test rather than equality also catches stored paths that carry extra text
          // around the built name; for example "/x/maps/coast.multimap" matches a directory
          // "/x/maps/coast".
          if (map.path.contains(string)) {
            mapIdsToRemove.add(map.id);
          }
        }
      }

      for (Long id : mapIdsToRemove) {
        MapManager.removeMap(id);
      }

      // After the old entries are gone, each directory is added again, so a folder that was
      // already registered ends up listed once rather than twice.
      for (String multimapName : multimapNames) {
        if (multimapName.length() > 1) {
          MapManager.addFile(String.format("%s.multimap", multimapName));
        }
      }
    }
  }

  @Override
  public final double getMetersPerPixel() {
    TileProjection projection;
    switch (this.variant) {
      case 0:
        projection = this.renderer;
        return projection.metersPerPixel;
      case 1:
        projection = this.renderer;
        return projection.metersPerPixel;
      default:
        projection = this.renderer;
        return projection.metersPerPixel;
    }
  }

  @Override
  public final void draw(Canvas canvas) {
  }

  @Override
  public final void centerOn(int latE6, int lonE6) {
    switch (this.variant) {
      case 0:
        this.setPosition(latE6, lonE6);
        break;
      case 1:
        this.setPosition(latE6, lonE6);
        break;
      default:
        this.setPosition(latE6, lonE6);
    }
  }

  @Override
  public final void centerOnPoint(GeoPoint point) {
    switch (this.variant) {
      case 0:
        this.centerOn(point.latE6, point.lonE6);
        break;
      case 1:
        this.centerOn(point.latE6, point.lonE6);
        break;
      default:
        this.centerOn(point.latE6, point.lonE6);
    }
  }

  @Override
  public final boolean openMap(String path) {
    switch(this.variant) {
      case 0:
        this.filePath = path;
        // A "content:" path is a document URI and is resolved through a DocumentFile; any other
        // path is treated as a plain file path.
        if (this.filePath.startsWith("content:")) {
          Uri uri = Uri.parse(this.filePath);
          DocumentFile docFile = FileUtils.getDocumentFile(AFTrack.getAppContext(), uri);
          this.source = new MapHolder(docFile, this.handler);
        } else {
          new File(this.filePath);
          this.source = new MapHolder(this.handler, this.filePath);
        }

        ((MapHolder)this.source).loadMap();
        // loadSettings runs after loading, so the zoom range, bounds, center and name stored on
        // MapManager.currentMap replace anything the loaded source might imply.
        this.loadSettings();
        return false;
      case 1:
        this.filePath = path;
        this.source = new MultiMapHolder(this.handler, path);
        // The attribution is switched only when the path points into that other package's storage,
        // as found by deleteStaleMultimaps.
        if (this.filePath.contains("gr.talent.nautiluscharts")) {
          this.attribution = "Hellenic Navy - Hydrographic Service";
        }

        ((MultiMapHolder)this.source).loadMaps();
        this.loadSettings();
        return false;
      default:
        this.filePath = path;
        new File(this.filePath);
        this.source = new KmzArchive(this.handler, this.filePath);
        // In this branch the settings are copied before the database is opened, unlike variants 0
        // and 1.
        this.loadSettings();
        ((KmzArchive)this.source).openDatabase();
        return false;
    }
  }

  @Override
  public final void setName(String name) {
    switch(this.variant) {
      case 0:
        this.name = name;
        break;
      case 1:
        this.name = name;
        break;
      default:
        this.name = name;
    }
  }

  @Override
  public final void setDrawParams(DrawParams params) {
  }

  @Override
  public final void onSizeChanged(int width, int height) {
  }

  @Override
  public final void onScroll(int dx, int dy) {
  }

  @Override
  public final int setZoomLevel(int zoom) {
    int result;
    switch(this.variant) {
      case 0:
        this.zoomLevel = Math.max(this.minZoom, Math.min(this.maxZoom, zoom));
        result = this.zoomLevel;
        return result;
      case 1:
        this.zoomLevel = Math.max(this.minZoom, Math.min(this.maxZoom, zoom));
        result = this.zoomLevel;
        return result;
      default:
        this.zoomLevel = Math.max(this.minZoom, Math.min(this.maxZoom, zoom));
        result = this.zoomLevel;
        return result;
    }
  }

  /**
   * Fills the zoom range, the four edges and the center from the open source, returning false when
   * the source lacks the needed header data or the zoom levels cannot be read. It requires source
   * to hold an already loaded object of the type matching variant.
   */
  public final boolean readBounds() {

    switch(this.variant) {
      case 0: {
        MapHolder holder = (MapHolder)this.source;
        MapFileInfo mapInfo = holder.mapInfo;
        if (mapInfo == null) {
          return false;
        } else {
          // Map files and multimaps get a fixed zoom range of 2 to 22 rather than one read from
          // the file.
          this.minZoom = 2;
          this.maxZoom = 22;
          BoundingBox extent = mapInfo.boundingBox;
          double northLat = extent.maxLatitude;
          this.north = northLat;
          this.west = extent.minLongitude;
          this.south = extent.minLatitude;
          this.east = extent.maxLongitude;
          // The center is the midpoint of the box: north 50 and south 40 give 40 + 10/2 = 45.
          this.centerLat = (northLat - this.south) / 2.0D + this.south;
          this.centerLon = (this.east - this.west) / 2.0D + this.west;
          LatLong start = mapInfo.startPosition;
          // A start position stored in the map header replaces the computed midpoint.
          if (start != null) {
            this.centerLat = start.latitude;
            this.centerLon = start.longitude;
          }

          return true;
        }
      }
      case 1: {
        MultiMapHolder holder = (MultiMapHolder)this.source;
        // The header check is on mapInfo, yet the bounds come from multiMap, so both must be set
        // after loadMaps.
        if (holder.mapInfo == null) {
          return false;
        } else {
          this.minZoom = 2;
          this.maxZoom = 22;
          BoundingBox extent = holder.multiMap.boundingBox();
          double northLat = extent.maxLatitude;
          this.north = northLat;
          this.west = extent.minLongitude;
          this.south = extent.minLatitude;
          this.east = extent.maxLongitude;
          this.centerLat = (northLat - this.south) / 2.0D + this.south;
          this.centerLon = (this.east - this.west) / 2.0D + this.west;
          return true;
        }
      }
      default: {
        ArrayList zoomLevels;
        try {
          zoomLevels = ((KmzArchive)this.source).readZoomLevels();
        } catch (Exception e) {
          e.printStackTrace();
          return false;
        }

        // Starting at highest 0 and lowest 20 means an empty level list leaves minZoom 20 and
        // maxZoom 0. Levels {10, 12, 15} give minZoom 10 and maxZoom 15.
        int highest = 0;
        int lowest = 20;

        for (Integer level : (ArrayList<Integer>) zoomLevels) {
          if (level > highest) {
            highest = level;
          }

          if (level < lowest) {
            lowest = level;
          }
        }

        this.minZoom = lowest;
        this.maxZoom = highest;
        KmzArchive archive = (KmzArchive)this.source;
        // tiles are stored under the inverted zoom 17 - z
        int storedZoom = 17 - this.maxZoom;
        Rect rect = new Rect();
        // The tile extent is taken only at the deepest zoom, whose tiles are the smallest and give
        // the tightest box.
        Cursor c = ((SQLiteDatabase)archive.database).rawQuery(" select min(x) as x, min(y) as y from tiles WHERE  z=" + storedZoom, (String[])null);
        if (c.moveToFirst()) {
          rect.left = c.getInt(c.getColumnIndex("x"));
          rect.top = c.getInt(c.getColumnIndex("y"));
        }

        c.close();
        c = ((SQLiteDatabase)archive.database).rawQuery(" select max(x) as x, max(y) as y from tiles WHERE  z=" + storedZoom, (String[])null);
        if (c.moveToFirst()) {
          rect.right = c.getInt(c.getColumnIndex("x"));
          rect.bottom = c.getInt(c.getColumnIndex("y"));
        }

        c.close();
        this.north = FileUtils.tileYToLatitude(rect.top, this.maxZoom);
        this.west = FileUtils.tileXToLongitude(rect.left, this.maxZoom);
        // Tile numbers mark the top and left edges of a tile, so the bottom and right sides add 1
        // to reach the far edge: columns 100 to 103 give an east edge at the left of column 104.
        this.south = FileUtils.tileYToLatitude(rect.bottom + 1, this.maxZoom);
        this.east = FileUtils.tileXToLongitude(rect.right + 1, this.maxZoom);
        this.centerLat = (this.north - this.south) / 2.0D + this.south;
        this.centerLon = (this.east - this.west) / 2.0D + this.west;
        return true;
      }
    }
  }

  /**
   * Overwrites zoom range, bounds, center and name from MapManager.currentMap; when it is null,
   * every field keeps its previous value.
   */
  public final void loadSettings() {
    switch (this.variant) {
      case 0:
        MapInfo currentMap = MapManager.currentMap;
        if(currentMap != null) {
          this.minZoom = currentMap.minZoom;
          this.maxZoom = currentMap.maxZoom;
          this.north = currentMap.east;
          this.west = currentMap.west;
          this.south = currentMap.south;
          this.east = currentMap.north;
          this.centerLat = currentMap.offsetY;
          this.centerLon = currentMap.tileWidth;
          this.name = currentMap.title;
        }
        break;
      case 1:
        currentMap = MapManager.currentMap;
        if(currentMap != null) {
          this.minZoom = currentMap.minZoom;
          this.maxZoom = currentMap.maxZoom;
          this.north = currentMap.east;
          this.west = currentMap.west;
          this.south = currentMap.south;
          this.east = currentMap.north;
          this.centerLat = currentMap.offsetY;
          this.centerLon = currentMap.tileWidth;
          this.name = currentMap.title;
        }
        break;
      default:
        currentMap = MapManager.currentMap;
        if(currentMap != null) {
          this.minZoom = currentMap.minZoom;
          this.maxZoom = currentMap.maxZoom;
          this.north = currentMap.east;
          this.west = currentMap.west;
          this.south = currentMap.south;
          this.east = currentMap.north;
          this.centerLat = currentMap.offsetY;
          this.centerLon = currentMap.tileWidth;
          this.name = currentMap.title;
        }
    }

  }

  /**
   * Stores the coordinates and recenters the shared projection at the current zoomLevel; centerOn
   * passes latitude as x and longitude as y, both in microdegrees.
   */
  public final void setPosition(int x, int y) {
    TileProjection projection;
    switch(this.variant) {
      case 0:
        this.offsetX = x;
        this.offsetY = y;
        projection = this.renderer;
        projection.setCenterAndZoom(x, y, this.zoomLevel);
        break;
      case 1:
        this.offsetX = x;
        this.offsetY = y;
        projection = this.renderer;
        projection.setCenterAndZoom(x, y, this.zoomLevel);
        break;
      default:
        this.offsetX = x;
        this.offsetY = y;
        projection = this.renderer;
        projection.setCenterAndZoom(x, y, this.zoomLevel);
    }

  }

  @Override
  public final boolean readInfo(String path) {
    TileProjection projection = this.renderer;
    boolean result = true;
    switch(this.variant) {
      case 0: {
        this.filePath = path;
        if (path.startsWith("content:")) {
          Uri uri = Uri.parse(path);
          DocumentFile docFile = FileUtils.getDocumentFile(AFTrack.getAppContext(), uri);
          // For a document that cannot be resolved or no longer exists, lastModified and name keep
          // their previous values.
          if (docFile != null && docFile.exists()) {
            this.lastModified = docFile.lastModified();
            this.name = docFile.getName();
          }
        } else {
          File file = new File(this.filePath);
          this.lastModified = file.lastModified();
          this.name = file.getName();
        }

        this.source = new MapHolder((Handler)null, this.filePath);
        ((MapHolder)this.source).loadMap();
        if (((MapHolder)this.source).mapReader != null && this.readBounds()) {
          // Degrees become microdegrees by multiplying by 1,000,000 and truncating toward zero, so
          // 52.5 becomes 52500000.
          projection.setCenterAndZoom((int)(this.centerLat * 1000000.0D), (int)(this.centerLon * 1000000.0D), this.maxZoom);
          if (((MapHolder)this.source).mapReader != null) {
            ((MapHolder)this.source).mapReader.close();
          }

          this.source = null;
        } else {
          if (((MapHolder)this.source).mapReader != null) {
            ((MapHolder)this.source).mapReader.close();
          }

          this.source = null;
          result = false;
        }

        return result;
      }
      case 1: {
        this.filePath = path;
        if (this.filePath.startsWith("content:")) {
          // The path for a document multimap must contain ".multimap"; the part before it is the
          // folder URI. For a plain path the same rule holds, since a missing suffix makes indexOf
          // return -1 and substring throw.
          Uri uri = Uri.parse(path.substring(0, path.indexOf(".multimap")));
          // A folder URI that maps to a local path is read through File; otherwise it falls back
          // to a DocumentFile directory.
          String localPath = FileUtils.getPathFromUri(AFTrack.getAppContext(), uri);
          if (localPath != null) {
            File localFile = new File(localPath);
            localFile.getName();
            localFile.canRead();
            this.lastModified = localFile.lastModified();
            this.name = localFile.getName();
          } else {
            DocumentFile directory = FileUtils.getDocumentDirectory(AFTrack.getAppContext(), uri);
            if (directory != null && directory.exists()) {
              this.lastModified = directory.lastModified();
              this.name = directory.getName();
            }
          }
        } else {
          File file = new File(this.filePath);
          this.lastModified = file.lastModified();
          // The name drops the suffix, so "/sd/maps/coast.multimap" yields "coast".
          this.name = file.getName().substring(0, file.getName().indexOf(".multimap"));
        }

        this.source = new MultiMapHolder((Handler)null, this.filePath);
        ((MultiMapHolder)this.source).loadMaps();
        if (((MultiMapHolder)this.source).multiMap != null && this.readBounds()) {
          projection.setCenterAndZoom((int)(this.centerLat * 1000000.0D), (int)(this.centerLon * 1000000.0D), this.maxZoom);
          if (((MultiMapHolder)this.source).multiMap != null) {
            ((MultiMapHolder)this.source).multiMap.close();
          }

          this.source = null;
        } else {
          if (((MultiMapHolder)this.source).multiMap != null) {
            ((MultiMapHolder)this.source).multiMap.close();
          }

          this.source = null;
          result = false;
        }

        return result;
      }
      default: {
        this.filePath = path;
        File file = new File(this.filePath);
        this.lastModified = file.lastModified();

        this.source = new KmzArchive((Handler)null, this.filePath);
        ((KmzArchive)this.source).openDatabase();
        // For the database variant the name is set only when the bounds are read, while
        // lastModified is set either way.
        if (this.readBounds()) {
          this.name = file.getName();
          projection.setCenterAndZoom((int)(this.centerLat * 1000000.0D), (int)(this.centerLon * 1000000.0D), this.maxZoom);
          ((KmzArchive)this.source).close();
          this.source = null;
        } else {
          ((KmzArchive)this.source).close();
          this.source = null;
          result = false;
        }

        return result;
      }
    }
  }

  @Override
  public final void close() {
    switch(this.variant) {
      case 0:
      case 1:
        break;
      default:
        if (this.source != null) {
          ((KmzArchive)this.source).close();
        }
    }

  }

  @Override
  public final int getCenterLatE6() {
    switch(this.variant) {
      case 0:
        return (int)(this.centerLat * 1000000.0D);
      case 1:
        return (int)(this.centerLat * 1000000.0D);
      default:
        return (int)(this.centerLat * 1000000.0D);
    }
  }

  @Override
  public final int getCenterLonE6() {
    switch(this.variant) {
      case 0:
        return (int)(this.centerLon * 1000000.0D);
      case 1:
        return (int)(this.centerLon * 1000000.0D);
      default:
        return (int)(this.centerLon * 1000000.0D);
    }
  }

  @Override
  public final String getAttribution() {
    switch(this.variant) {
      case 0:
        return this.attribution;
      case 1:
        return this.attribution;
      default:
        return this.attribution;
    }
  }

  @Override
  public final long getLastModified() {
    switch(this.variant) {
      case 0:
        return this.lastModified;
      case 1:
        return this.lastModified;
      default:
        return this.lastModified;
    }
  }

  @Override
  public final String getFilePath() {
    switch(this.variant) {
      case 0:
        return this.filePath;
      case 1:
        return this.filePath;
      default:
        return this.filePath;
    }
  }

  @Override
  public final GeoPoint getPosition() {
    switch(this.variant) {
      case 0:
        return new GeoPoint(this.offsetX, this.offsetY);
      case 1:
        return new GeoPoint(this.offsetX, this.offsetY);
      default:
        return new GeoPoint(this.offsetX, this.offsetY);
    }
  }

  @Override
  public final int getOffsetX() {
    switch (this.variant) {
      case 0:
        return this.offsetX;
      case 1:
        return this.offsetX;
      default:
        return this.offsetX;
    }
  }

  @Override
  public final int getOffsetY() {
    switch (this.variant) {
      case 0:
        return this.offsetY;
      case 1:
        return this.offsetY;
      default:
        return this.offsetY;
    }
  }

  @Override
  public final String getName() {
    switch(this.variant) {
      case 0:
        return this.name;
      case 1:
        return this.name;
      default:
        return this.name;
    }
  }

  @Override
  public final int getNorthE6() {
    switch(this.variant) {
      case 0:
        return (int)(this.north * 1000000.0D);
      case 1:
        return (int)(this.north * 1000000.0D);
      default:
        return (int)(this.north * 1000000.0D);
    }
  }

  @Override
  public final int getEastE6() {
    switch(this.variant) {
      case 0:
        return (int)(this.east * 1000000.0D);
      case 1:
        return (int)(this.east * 1000000.0D);
      default:
        return (int)(this.east * 1000000.0D);
    }
  }

  @Override
  public final int getMaxZoom() {
    switch(this.variant) {
      case 0:
        return this.maxZoom;
      case 1:
        return this.maxZoom;
      default:
        return this.maxZoom;
    }
  }

  @Override
  public final int getSouthE6() {
    switch(this.variant) {
      case 0:
        return (int)(this.south * 1000000.0D);
      case 1:
        return (int)(this.south * 1000000.0D);
      default:
        return (int)(this.south * 1000000.0D);
    }
  }

  @Override
  public final int getWestE6() {
    switch(this.variant) {
      case 0:
        return (int)(this.west * 1000000.0D);
      case 1:
        return (int)(this.west * 1000000.0D);
      default:
        return (int)(this.west * 1000000.0D);
    }
  }

  @Override
  public final int getMinZoom() {
    switch(this.variant) {
      case 0:
        return this.minZoom;
      case 1:
        return this.minZoom;
      default:
        return this.minZoom;
    }
  }

  @Override
  public final MapProjection getProjection() {
    return this.renderer;
  }
}
