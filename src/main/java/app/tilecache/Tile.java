/*
 * Mutable holder for one map tile: its source, cache path, zoom and x/y position, bitmap and
 * bookkeeping fields, reusable through reset.
 */
package app.tilecache;

import android.graphics.Bitmap;

import java.util.ArrayList;

public final class Tile {

  public int status;
  public String sourceId;
  public String sourceName;
  public String path;
  public int zoom;
  public int x;
  public int y;
  public Bitmap bitmap;
  public int refCount;
  public ArrayList listeners;

  public boolean inMemory;

  public Tile(String sourceId, String sourceName, String path, int zoom, int x, int y, boolean inMemory) {
    this.bitmap = null;

    this.sourceId = sourceId;
    this.sourceName = sourceName;
    this.zoom = zoom;
    this.x = x;
    this.y = y;
    this.inMemory = inMemory;
    // A new tile starts with one reference and status 0.
    this.refCount = 1;
    this.status = 0;
    this.path = path;
  }

  public final void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  /**
   * Points the object at another tile and clears status, but leaves bitmap, refCount and listeners
   * as they were.
   */
  public final void reset(String sourceId, String sourceName, String path, int zoom, int x, int y, boolean inMemory) {
    this.sourceId = sourceId;
    this.sourceName = sourceName;
    this.zoom = zoom;
    this.x = x;
    this.y = y;
    this.inMemory = inMemory;
    this.status = 0;
    this.path = path;
  }

}
