package app.map.items;

import app.elevation.BitmapResource;
import app.elevation.ColorFilter;
import app.elevation.Painter;

import geometry.GeoPoint;
import geometry.GeoRect;

import render.BitmapTile;
import render.DrawState;
import render.PaintCanvas;

/**
 * Map item that draws a bitmap with its top-left at bounds.left/top from its position, optionally
 * rotated.
 */
public final class BitmapItem extends MapItem {
    public final BitmapResource bitmap;
    public final float rotation;

    public BitmapItem(GeoPoint position, int type, int priority, GeoRect r, BitmapTile bmp,
                      float rotation) {
        super(position, type, priority);
        this.bitmap = bmp;
        this.rotation = rotation;
        this.bounds = r;
        // With no rectangle given, the bounds are centred on the position. Example: a 64x32 bitmap
        // gives (-32,-16,32,16).
        if (r == null) {
            double w = bmp.getWidth();
            Double.isNaN(w);
            Double.isNaN(w);
            w /= 2.0;
            double h = bmp.getHeight();
            Double.isNaN(h);
            Double.isNaN(h);
            h /= 2.0;
            this.bounds = new GeoRect(-w, -h, w, h);
        }
        // Each item adds one reference to the bitmap it holds.
        bmp.refCount.incrementAndGet();
    }

    @Override
    public void draw(Painter painter, GeoPoint target, DrawState state, ColorFilter filter) {
        int x, y;
        state.matrix.reset();
        // Offset from the target in whole pixels. The fraction is cut off.
        x = (int) (this.position.x - target.x + this.bounds.left);
        y = (int) (this.position.y - target.y + this.bounds.top);
        state.matrix.preTranslate(x, y);
        // rotation is in radians. The pivot (-left,-top) is the position itself, which is the
        // bitmap centre for default bounds (32,16 for 64x32). Because preRotate is used, the
        // rotation is applied before the translation.
        if (rotation != 0.0f) {
            state.matrix.preRotate((float) Math.toDegrees(rotation), (float) (-this.bounds.left),
                    (float) (-this.bounds.top));
        }
        ((PaintCanvas) painter).paint.getAlpha();
        if (filter != ColorFilter.NONE) {
            PaintCanvas boofcv = (PaintCanvas) painter;
            // The enum order picks one of the painter's three filters. Any other ordinal leaves
            // the paint unchanged.
            switch (filter.ordinal()) {
                case 0:
                    boofcv.paint.setColorFilter(boofcv.primaryFilter);
                    break;
                case 1:
                    boofcv.paint.setColorFilter(boofcv.secondaryFilter);
                    break;
                case 2:
                    boofcv.paint.setColorFilter(boofcv.tertiaryFilter);
                    break;
            }
        }
        BitmapTile bmp = (BitmapTile) this.bitmap;
        ((PaintCanvas) painter).canvas.drawBitmap(bmp.bitmap, state.matrix, ((PaintCanvas) painter).paint);
        // The paint is shared with the painter, so the filter is cleared to keep it out of later
        // draws.
        if (filter != ColorFilter.NONE) {
            ((PaintCanvas) painter).paint.setColorFilter(null);
        }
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
        // Bitmaps are compared by identity, not by content.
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
