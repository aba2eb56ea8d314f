/*
 * Holds one cluster's state: a key fixed at construction, its points and paths, a screen position,
 * bounds and counters.
 */
package app.overlay2;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

import app.log.GeoPoint2;

public final class Cluster {
    public final ArrayList<GeoPoint2> items=new ArrayList<GeoPoint2>();
    public final ArrayList<Path> pending=new ArrayList<>();
    public final long key;
    public final Point screenPos=new Point();
    public final Rect bounds;
    public int hits;
    public int flags;
    public ArrayList<Point> selected=new ArrayList<>();

    public Cluster(long key) {
        this.key=key;
        // Bounds start as an empty rectangle at the origin, and hits start at zero.
        bounds=new Rect(0,0,0,0);
        this.hits = 0;
        bounds.set(0,0,0,0);
    }
}
