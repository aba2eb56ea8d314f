/*
 * Places a text label along a polyline on the map. The constructor takes the first segment's start
 * as the item's position. It computes the placed bounds straight into cachedBounds from the
 * extreme segment coordinates, widened by half the halo width, and leaves the local bounds null.
 * draw chooses a direction for the text and builds a screen-space path through the segment
 * endpoints in that order. It then draws the text with the optional halo paint, then with the fill
 * paint, recolouring each paint for the duration of the call when a filter is active.
 */
package app.map.items;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.model.LineSegment;
import org.mapsforge.core.model.LineString;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;

import polar.IntArrays;

import util.StringUtils;
import util.TileMath;

import java.util.ArrayList;

public final class PathLabel extends MapItem {

    public final Paint haloPaint;
    public final Paint fillPaint;
    public final GraphicFactory style;
    public final String text;
    public final LineString path;
    public final int placement;

    public PathLabel(GraphicFactory renderer, LineString path, int type, int priority, String text,
              Paint fill, Paint outline, double halo, int placement) {
        // The line string must have at least one segment, since get(0) fails on an empty list.
        super(((LineSegment) path.segments.get(0)).start, type, priority);
        this.style = renderer;
        this.path = path;
        this.text = text;
        this.fillPaint = fill;
        this.haloPaint = outline;
        this.bounds = null;
        // Starting each edge at the opposite extreme lets the first segment set all four edges.
        double left = Double.MAX_VALUE, right = -Double.MAX_VALUE, top = Double.MAX_VALUE;
        double bottom = -Double.MAX_VALUE;
        for (LineSegment seg : (ArrayList<LineSegment>) path.segments) {
            left = Math.min(left, Math.min(seg.start.x, seg.end.x));
            top = Math.min(top, Math.min(seg.start.y, seg.end.y));
            right = Math.max(right, Math.max(seg.start.x, seg.end.x));
            bottom = Math.max(bottom, Math.max(seg.start.y, seg.end.y));
        }
        if (left > right) {
            throw new IllegalArgumentException("left: " + left + ", right: " + right);
        } else if (top > bottom) {
            throw new IllegalArgumentException("top: " + top + ", bottom: " + bottom);
        } else {
            // Half the halo width pads each side; a halo of 4 on a path spanning x from 10 to 50
            // gives left 8 and right 52.
            double box = halo / 2.0D;
            // Because cachedBounds is set here, getBounds returns it without ever reading the null
            // bounds field.
            this.cachedBounds = new Rectangle(left - box, top - box, right + box, bottom + box);
            this.placement = placement;
        }
    }

    public void draw(Canvas painter, Point target, Matrix state, Filter filter) {
        // flip: draw the path from its last point back to its first
        boolean flip = ((LineSegment) this.path.segments.get(0)).end.x
                <= ((LineSegment) this.path.segments.get(0)).start.x;
        // Cases 0 and 1 choose by the first segment's direction, with 1 inverting 0; cases 2 and 3
        // force forward and reversed order; any other value keeps the default.
        switch (IntArrays.decrement(this.placement)) {
            case 0:
                flip = ((LineSegment) this.path.segments.get(0)).end.x
                        <= ((LineSegment) this.path.segments.get(0)).start.x;
                break;
            case 1:
                flip = ((LineSegment) this.path.segments.get(0)).end.x
                        > ((LineSegment) this.path.segments.get(0)).start.x;
                break;
            case 2:
                flip = false;
                break;
            case 3:
                flip = true;
                break;
        }

        Path builder = this.style.createPath();
        if (!flip) {
            Point direct;
            // Every point is shifted by the negative target, so the path lies in coordinates
            // relative to the drawn area's origin.
            direct = ((LineSegment) this.path.segments.get(0)).start.offset(-target.x, -target.y);
            builder.moveTo((float) direct.x, (float) direct.y);
            int i = 0;
            while (true) {
                if (i >= this.path.segments.size()) {
                    break;
                }
                direct = ((LineSegment) this.path.segments.get(i)).end.offset(-target.x, -target.y);
                builder.lineTo((float) direct.x, (float) direct.y);
                ++i;
            }
        } else {
            Point direct;
            direct = ((LineSegment) StringUtils.getFromEnd(this.path.segments, 1)).end;
            direct = direct.offset(-target.x, -target.y);
            builder.moveTo((float) direct.x, (float) direct.y);
            // Segments are visited from last to first and each start point is appended, so after
            // moving to the final end point a path A-B-C becomes C-B-A.
            for (int i = this.path.segments.size() - 1; i >= 0; --i) {
                direct = ((LineSegment) this.path.segments.get(i)).start.offset(-target.x, -target.y);
                builder.lineTo((float) direct.x, (float) direct.y);
            }
        }
        int color;
        // The original colour is saved before filtering and restored after drawing, because the
        // paints belong to the label and are reused on later draws.
        color = this.haloPaint != null ? this.haloPaint.getColor() : 0;
        if (this.haloPaint != null) {
            if (filter != Filter.NONE) {
                this.haloPaint.setColor(TileMath.applyFilter(color, filter));
            }
            // The halo is drawn before the fill, so the fill text lies on top of it.
            painter.drawPathText(this.text, builder, this.haloPaint);
            if (filter != Filter.NONE) {
                this.haloPaint.setColor(color);
            }
        }

        // Unlike the halo paint, the fill paint has no null check and must be set.
        color = this.fillPaint.getColor();
        if (filter != Filter.NONE) {
            this.fillPaint.setColor(TileMath.applyFilter(color, filter));
        }
        painter.drawPathText(this.text, builder, this.fillPaint);
        if (filter != Filter.NONE) {
            this.fillPaint.setColor(color);
        }
    }

    public String toString() {
        return super.toString() + ", text=" + this.text;
    }
}
