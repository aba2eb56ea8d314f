/*
 * Wraps a bitmap as a map item placed at a point, with a local bounds rectangle relative to that
 * point and an optional rotation. The constructor fills in default bounds and takes a reference on
 * the bitmap. draw builds a matrix that moves the bitmap's top-left corner to screen space and
 * rotates it about the position. Equality adds bitmap identity to the base item's
 * priority-and-position test.
 */
package app.map.items;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;

public final class BitmapItem extends MapItem {
    public final Bitmap bitmap;
    public final float rotation;

    public BitmapItem(Point position, int type, int priority, Rectangle r, Bitmap bmp,
                      float rotation) {
        super(position, type, priority);
        this.bitmap = bmp;
        this.rotation = rotation;
        this.bounds = r;
        // With no rectangle given, the bounds extend half the bitmap size on each side of the
        // position, e.g. a 20x10 bitmap gets (-10,-5,10,5).
        if (r == null) {
            double w = bmp.getWidth();
            Double.isNaN(w);
            Double.isNaN(w);
            w /= 2.0;
            double h = bmp.getHeight();
            Double.isNaN(h);
            Double.isNaN(h);
            h /= 2.0;
            this.bounds = new Rectangle(-w, -h, w, h);
        }
        // Each construction raises the bitmap's reference count once, so every item holds its own
        // reference on a possibly shared bitmap.
        bmp.incrementRefCount();
    }

    @Override
    public void draw(Canvas painter, Point target, Matrix state, Filter filter) {
        int x, y;
        // The caller's matrix may still carry an earlier transform, so it is reset before this
        // item's steps are applied.
        state.reset();
        // Screen x is the position relative to the target origin plus the left edge of the bounds,
        // truncated to int; position 100, target 40 and left -10 give 50.
        x = (int) (this.position.x - target.x + this.bounds.left);
        y = (int) (this.position.y - target.y + this.bounds.top);
        state.translate(x, y);
        // rotation is in radians. The pivot (-left,-top) is the position itself, which is the
        // bitmap centre for default bounds (32,16 for 64x32). The rotation is applied before the
        // translation.
        if (rotation != 0.0f) {
            state.rotate(rotation, (float) (-this.bounds.left), (float) (-this.bounds.top));
        }
        // The canvas applies the filter for this draw only and clears it afterwards.
        painter.drawBitmap(this.bitmap, state, 1.0f, filter);
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        }
        if (!(other instanceof BitmapItem)) {
            return false;
        }
        BitmapItem obj = (BitmapItem) other;
        // Bitmaps are compared by reference, not by pixel content.
        if (this.bitmap != obj.bitmap) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + this.bitmap.hashCode();
    }

}
