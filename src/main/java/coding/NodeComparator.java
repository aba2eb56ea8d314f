package coding;

import app.log.Log2;
import app.track.AbstractItem;
import app.track.MapInfo;
import app.track.Waypoint;
import tiles.TileEntry;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Comparator;
import java.util.Map;

/**
 * Comparator for several element types; the mode given at construction selects
 * the element type and the order.
 */
public final class NodeComparator implements Comparator {
  public int mode;

  public NodeComparator() {
    this(10);
  }

  /**
   * @param mode selects what is compared and how
   */
  public NodeComparator(int mode) {
    this.mode = mode;
  }


  /**
   * Only modes 5 and 6 are kept; anything else becomes 4, the route order for waypoints.
   */
  public NodeComparator(int mode, Object unused) {
    this(mode == 5 ? 5 : (mode == 6 ? 6 : 4));
  }

  /**
   * Only modes 2 and 3 are kept; anything else becomes 1, the map id order.
   */
  public NodeComparator(int mode, int unused) {
    this(mode == 2 ? 2 : (mode == 3 ? 3 : 1));
  }

  @Override
  public final int compare(Object a, Object b) {
    switch (mode) {
      case 0:
        // compare tree nodes by weight, then by symbol
        TreeNode ta = (TreeNode) a;
        TreeNode tb = (TreeNode) b;
        // Distinct nodes must differ in weight or symbol; a tie between two different nodes
        // throws.
        if (ta.weight < tb.weight) return -1;
        if (ta.weight > tb.weight) return 1;
        if (ta.symbol < tb.symbol) return -1;
        if (ta.symbol > tb.symbol) return 1;
        if (ta == tb) return 0;
        throw new RuntimeException("identity corruption!");

      case 3:
      case 2:
        return compareByQuality(((MapInfo) a), ((MapInfo) b));

      case 4:
      case 5:
      case 6:
        return compareByName((Waypoint) a, (Waypoint) b);

      case 7:
      case 8:
        return compareByLevel((AbstractItem) a, (AbstractItem) b);

      case 10:
        // compare tile entries by size, largest first, then by key
        TileEntry te1 = (TileEntry) a;
        TileEntry te2 = (TileEntry) b;
        int lx = 0;
        try {
          // keeps the IOException catch valid whatever load() declares
          if (false) throw (IOException) null;
          te1.load();
          // The rectangle area is computed in long so large extents do not overflow int.
          Long len1 = te1.data != null ? te1.data.size : ((long) te1.maxX - te1.minX) * ((long) te1.maxY - te1.minY);
          te2.load();
          Long len2 = te2.data != null ? te2.data.size : ((long) te2.maxX - te2.minX) * ((long) te2.maxY - te2.minY);
          lx = len1.compareTo(len2);
        } catch (IOException e) {
        }
        // After an IOException lx is still 0, so the key alone decides.
        return lx != 0 ? -lx : te1.key.compareTo(te2.key);


      case 9:
        // compare map entries by value, descending
        Map.Entry<String, Integer> m1 = (Map.Entry<String, Integer>) a;
        Map.Entry<String, Integer> m2 = (Map.Entry<String, Integer>) b;
        return m2.getValue().compareTo(m1.getValue());

      case 1:
        return compareByQuality(((MapInfo) a), ((MapInfo) b));

      default:
        // Constructors with more parameters sort first, since b is measured before a.
        Integer mPrecacheMode = ((Constructor) b).getParameterTypes().length;
        Integer mPrecacheProgress = ((Constructor) a).getParameterTypes().length;
        return mPrecacheMode == mPrecacheProgress ? 0 : (mPrecacheMode == null ? -1 : (mPrecacheProgress == null ? 1 : ((Comparable) mPrecacheMode).compareTo(mPrecacheProgress)));
    }
  }

  /**
   * Compares by id (mode 1), by title (mode 2) or by scale (other modes).
   */
  public final int compareByQuality(final MapInfo am, final MapInfo bm) {
    switch (mode) {
      case 1:
        return (int) (am.id - bm.id);

      case 2:
        return am.title.compareToIgnoreCase(bm.title);

      case 3:
      default:
        final double sa = am.scale;
        final double sb = bm.scale;
        if (sa < sb) return -1;
        if (sa > sb) return 1;
        // equal or NaN scales: order by the raw bits
        if (Double.isNaN(sa)) Log2.i("","compare " + am.path);
        if (Double.isNaN(sb)) Log2.i("","compare " + bm.path);
        // As with Double.compare, -0.0 lands before 0.0 and NaN after every other scale.
        long la = Double.doubleToLongBits(am.scale);
        long lb = Double.doubleToLongBits(bm.scale);
        if (la == lb) return 0;
        if (la < lb ) return -1;
    }
    return 1;
  }

  public final int compareByLevel(AbstractItem am, AbstractItem bm) {
    // Equal values give 0. Mode 7 puts larger values first, other modes
    // smaller first.
    if (mode == 7) return bm.value > am.value ? 1 : (bm.value < am.value ? -1 : 0);
    return bm.value < am.value ? 1 : (bm.value > am.value ? -1 : 0);
  }

  /**
   * Mode 4 orders by route, 5 by rowId and anything else by name ignoring case. Differences are
   * cast to int.
   */
  public final int compareByName(final Waypoint am, final Waypoint bm) {
    switch (mode) {
      case 4:
        return (int) (am.distance - bm.distance);
      case 5:
        return (int) (am.rowId - bm.rowId);
      case 6:
      default:
        return am.name.compareToIgnoreCase(bm.name);
    }
  }

}// end of NodeComparator
