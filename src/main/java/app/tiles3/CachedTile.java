package app.tiles3;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Orders tiles by ascending priority; equal priorities compare as 0.
 */
public final class CachedTile implements Comparable {
  public int x, y;
  public Bitmap bitmap = null;
  public final Point key = new Point();
  public double priority = 0;
  public String name = null;
  public int hits = 0;

  public CachedTile(int x, int y, double priority) {
    this.x = x;
    this.y = y;
    // key is copied here, so later changes to x or y do not update it.
    key.set(x, y);
    this.priority = priority;
  }

  @Override
  public int compareTo(Object other) {
    CachedTile another = (CachedTile) other;
    if (this.priority < another.priority) {
      return -1;
    }
    if (this.priority > another.priority) {
      return 1;
    }
    return 0;
  }
}
