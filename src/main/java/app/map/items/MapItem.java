/*
 * Base type for items placed on a rendered map, each with a position, a type, a priority and a
 * local bounds rectangle that subclasses set. getBounds moves the local bounds to the item's
 * position on first use and caches the result, and intersects compares those placed bounds for
 * collision checks. Items are ordered by priority alone, while equality and the hash use priority
 * and position.
 */
package app.map.items;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;

public abstract class MapItem implements Comparable<Object> {
    public final int priority;
    public final Point position;
    public final int type;
    public Rectangle bounds;
    /**
     * Once set, getBounds does not rebuild this, so later edits to bounds are not reflected in it.
     */
    public Rectangle cachedBounds;

    public MapItem(Point position, int type, int priority) {
        this.position = position;
        this.type = type;
        this.priority = priority;
    }

    public abstract void draw(Canvas painter, Point target, Matrix drawState,
                              Filter filter);

    public boolean intersects(MapItem item) {
        // items of type 2 never clash with others
        return 2 == this.type || 2 == item.type ?
                false : this.getBounds().intersects(item.getBounds());
    }

    public final Rectangle getBounds() {
        if (cachedBounds == null) {
            Rectangle r = bounds;
            double dx = position.x;
            double dy = position.y;
            // At position (0,0) the local rectangle itself is cached, otherwise a shifted copy;
            // bounds (-5,-5,5,5) at (10,20) give (5,15,15,25). bounds must be non-null whenever
            // cachedBounds is still null.
            cachedBounds = dx != 0.0 || dy != 0.0
                    ? new Rectangle(r.left + dx, r.top + dy, r.right + dx, r.bottom + dy) : r;
        }
        return cachedBounds;
    }

    /**
     * The argument is cast without a check, so comparing with a non-MapItem throws
     * ClassCastException; equal priorities return 0 even when the positions differ.
     */
    public final int compareTo(Object other) {
        if (this.priority < ((MapItem) other).priority) {
            return -1;
        }
        return this.priority > ((MapItem) other).priority ? 1 : 0;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MapItem)) {
            return false;
        }
        MapItem mapItem = (MapItem) other;
        if (this.priority != mapItem.priority) {
            return false;
        }
        if (!this.position.equals(mapItem.position)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return (this.position.hashCode() + 217) * 31 + this.priority;
    }

    public String toString() {
        return "xy=" + this.position + ", priority=" + this.priority;
    }

}
