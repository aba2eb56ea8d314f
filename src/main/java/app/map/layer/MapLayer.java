/*
 * Map overlay that keeps a tile position, a view size and a zoom of 13, with most overlay methods
 * returning constants or doing nothing. draw paints the canvas white and converts the stored tile
 * position through FileUtils into a pixel offset that centres it in the view. It then works out
 * how many 256-pixel tiles fit on each side of that centre and walks that grid, writing wrapped
 * tile indexes into a scratch array. The projection returned to callers is a TileProjection
 * created once for zoom 13.
 */
package app.map.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import app.log.GeoPoint;
import app.tilecache.DrawParams;

import de.dortetia.aftrack.display.views.MapOverlay;

import app.files.FileUtils;

import map.projection.MapProjection;
import map.projection.TileProjection;

public final class MapLayer extends MapOverlay {
    public final String emptyText = "";
    public int viewWidth;
    public int viewHeight;
    public String label = "None";
    public final TileProjection state;
    public final Paint paint;
    public int tileX = 0;
    public int tileY = 0;
    public int zoom = 13;

    public MapLayer() {
        this.paint = new Paint();
        this.zoom = 13;
        this.state = new TileProjection(13);
    }

    @Override
    public double getMetersPerPixel() {
        return this.state.metersPerPixel;
    }

    @Override
    public void draw(Canvas canvas) {
        int width = this.viewWidth, height = this.viewHeight;
        System.currentTimeMillis();
        // xyDown holds the tile at the stored position; current is rewritten with each wrapped
        // index during the loop.
        int[] current = new int[2], xyDown = FileUtils.toTile(this.tileX, this.tileY, this.zoom);
        Point offset = new Point();
        int centerX = this.viewWidth / 2;
        int centerY = this.viewHeight / 2;
        float[] progress = FileUtils.getTileArea(this.zoom, xyDown).toMercatorUnit(this.tileX, this.tileY);
        // The offset places the tile's top-left corner so that the fractional position lands on
        // the view centre, with index 1 driving x and index 0 driving y, each rounded to the
        // nearest pixel: a 480-wide view and a fraction of 0.25 give 240 - 64 = 176.
        offset.set(
                centerX - (int) (progress[1] * 256.0f + 0.5f),
                centerY - (int) (progress[0] * 256.0f + 0.5f));
        int offX, offY, countX, countY;
        offX = offset.x;
        offY = offset.y;
        // These give the tiles needed left and right of the centre tile: an offset of 176 needs
        // ceil(176/256) = 1 on the left, and a 480-wide view needs ceil((480-432)/256) = 1 on the
        // right.
        countX = (int) Math.ceil(offX / 256.0f);
        countY = (int) Math.ceil((width - (offX + 256)) / 256.0f);
        int up = (int) Math.ceil(offY / 256.0f);
        int down = (int) Math.ceil((height - (offY + 256)) / 256.0f);
        // Tiles per axis at this zoom, 8192 at zoom 13.
        int count = (int) Math.pow(2.0, this.zoom);
        current[0] = xyDown[0];
        current[1] = xyDown[1];
        // 0xFFFFFFFF is opaque white, covering whatever the canvas held before.
        canvas.drawColor(0xFFFFFFFF);
        // tile indexes wrap around the number of tiles at this zoom level
        for (int y = -up; y <= down; y++) {
            for (int x = -countX; x <= countY; x++) {
                // A positive index is reduced modulo count and a negative one is raised by whole
                // counts, so with count 8192 an index of -1 becomes 8191 and 8192 becomes 0.
                int xx = xyDown[0] + y;
                if (xx > 0)
                    xx %= count;
                else
                    while (xx < 0)
                        xx += count;
                current[0] = xx;
                int yy = xyDown[1] + x;
                if (yy > 0)
                    yy %= count;
                else
                    while (yy < 0)
                        yy += count;
                current[1] = yy;
            }
        }
        this.paint.setStyle(Paint.Style.STROKE);
        System.currentTimeMillis();
    }

    @Override
    public void setTile(int xTile, int yTile) {
        this.tileX = xTile;
        this.tileY = yTile;
    }

    @Override
    public void setTileFromPoint(GeoPoint point) {
        this.tileX = point.latE6;
        this.tileY = point.lonE6;
    }

    @Override
    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    @Override
    public int getZoomFor(int bbWidth) {
        return this.zoom;
    }

    @Override
    public void clear() {
    }

    @Override
    public String getEmptyText() {
        return this.emptyText;
    }

    @Override
    public void onScroll(int distanceX, int distanceY) {
    }

    @Override
    public long getUpdateTime() {
        return 0L;
    }

    @Override
    public String getTypeName() {
        return "None";
    }

    @Override
    public boolean contains(String param) {
        return false;
    }

    @Override
    public GeoPoint getCenter() {
        return new GeoPoint(this.tileX, this.tileY);
    }

    @Override
    public int getTileX() {
        return this.tileX;
    }

    @Override
    public int getTileY() {
        return this.tileY;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public MapProjection getProjection() {
        return this.state;
    }

    @Override
    public boolean isAvailable(String param) {
        return false;
    }

    @Override
    public void setLabel(String param) {
        this.label = param;
    }

    @Override
    public void setDrawParams(DrawParams params) {
    }

}
