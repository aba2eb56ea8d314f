/*
 * Holds three untyped slots whose meaning depends on the constructor and the kind value it stores,
 * so one class serves several roles. As a two-level tile cache (kind 6), lookups try the first
 * level and then the second, and second-level hits are copied into the first. Writes always reach
 * the second level, but reach the first only for requests in a synchronized set. As a renderer
 * (kind 7), it draws sorted map items and layered arc, bitmap and polyline shapes onto the
 * PaintCanvas canvas, reusing one path and the canvas helper's scratch objects between shapes. As
 * a readout, it writes an angle in degrees into a TextView. Each method casts the slots to the
 * types of one role, so callers may use only the methods that match the constructor they used.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import app.elevation.ColorFilter;
import app.elevation.FilterCallback;
import app.elevation.FilterListener;
import app.elevation.Painter;
import app.elevation.RenderStyle;
import app.log.GeoFormat;
import app.map.items.MapItem;
import app.units.WindRange;
import app.brivomex.BrivoMexReader;
import containers.SimplePool;
import de.dortetia.aftrack.AFTrack;
import geometry.GeoPoint;
import geometry.GeoRect;
import geometry.MapTile;
import graphics.BitmapTile;
import graphics.CanvasRenderStyle;
import graphics.DrawState;
import graphics.PaintCanvas;
import graphics.PathBuilder;
import graphics.TextPaint;
import layers.LayeredShapes;
import polar.IntArrays;
import shapes.ArcShape;
import shapes.BitmapShape;
import shapes.Polylines;
import shapes.PolylineShape;
import shapes.RenderRequest;
import shapes.Shape;
import shapes.ShapePaint;
import tilecache.DiskTileCache;
import tilecache.InMemoryCache;
import tilecache.PersistentCache;
import util.TileMath;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PathRenderer implements AisAdapter, DiskTileCache {

    /**
     * Selects the role; flush and updateAngle branch on it, while the other methods assume the
     * matching constructor.
     */
    public final int kind;
    /**
     * First-level cache, PaintCanvas, TextView, pool or reflective target, depending on the
     * constructor.
     */
    public Object primary;
    /**
     * Second-level cache, PathBuilder, ImageView, int array or argument, depending on the
     * constructor.
     */
    public Object secondary;
    /**
     * Request set, DrawState, owner, int array or Method, depending on the constructor.
     */
    public Object auxiliary;

    /**
     * Renderer setup with kind 7 and fresh drawing objects. The style is only cast to
     * CanvasRenderStyle, so any other RenderStyle type fails there with ClassCastException.
     */
    public PathRenderer(RenderStyle style)
    {
        this.kind = 7;
        ((CanvasRenderStyle) style).getClass();
        this.primary = new PaintCanvas();
        this.secondary = new PathBuilder();
        this.auxiliary = new DrawState();
    }

    /**
     * Readout setup used by updateAngle. The text view receives the angle text, and the image
     * view's visibility chooses the number format.
     */
    public PathRenderer(Object owner, TextView textView, ImageView imageView, int kind)
    {
        this.kind = kind;
        this.auxiliary = owner;
        this.primary = textView;
        this.secondary = imageView;
    }

    /**
     * Keeps a target, an argument and a reflective Method in the three slots under the caller's
     * kind.
     */
    public PathRenderer(Object target, Object argument, Method method, int kind)
    {
        this.kind = kind;
        this.primary = target;
        this.secondary = argument;
        this.auxiliary = method;
    }

    // Two cache levels; the first one only keeps requests that are in the synchronized set.
    public PathRenderer(InMemoryCache firstLevel, PersistentCache secondLevel)
    {
        this.kind = 6;
        this.primary = firstLevel;
        this.secondary = secondLevel;
        // Starts empty; while it stays empty, put writes only to the second level, and only lookup
        // hits from the second level fill the first.
        this.auxiliary = Collections.synchronizedSet(new HashSet());
    }

    /**
     * Kind 3 leaves every slot null. Any other kind gets a SimplePool and two separate int arrays
     * of 50 entries each.
     */
    public PathRenderer(int kind)
    {
        this.kind = kind;
        if (kind != 3)
        {
            this.primary = new SimplePool();
            this.secondary = new int[50];
            this.auxiliary = new int[50];
            return;
        }

        this.secondary = null;
        this.primary = null;
        this.auxiliary = null;
        return;
    }

    @Override
    public final FilterCallback lookup(RenderRequest request)
    {
        // Checks the first level first, so a hit there never touches the second level.
        FilterCallback result = ((DiskTileCache)primary).lookup(request);
        if (result != null) {
            return result;
        }
        result = ((DiskTileCache)secondary).lookup(request);
        // A second-level hit is written straight into the first level without checking the request
        // set, so the next lookup of the same request is answered by the first level.
        if (result != null)
        {
            ((DiskTileCache)primary).put(request, result);
        }
        return result;
    }

    @Override
    public final int size2() {
        // Reports only the first level's count, unlike count below.
        return ((DiskTileCache)this.primary).count();
    }

    @Override
    public final boolean contains3(RenderRequest request) {
        // True when either level holds the request.
        return ((DiskTileCache)this.primary).contains3(request) || ((DiskTileCache)this.secondary).contains3(request);
    }

    /**
     * Resets both levels, first level before second.
     */
    @Override
    public final void reset3() {
        ((DiskTileCache)this.primary).reset3();
        ((DiskTileCache)this.secondary).reset3();
    }

    @Override
    public final int count() {
        // Returns the larger count, not the sum; for example, 10 entries in the first level and 40
        // in the second give 40.
        int i = ((DiskTileCache)this.primary).count();
        int j = ((DiskTileCache)this.secondary).count();
        return Math.max(i, j);
    }

    @Override
    public final void flush() {
        switch (kind) {
            // Cache role: flushes both levels in order.
            case 6:
                ((DiskTileCache)this.primary).flush();
                ((DiskTileCache)this.secondary).flush();
                return;

            // Every other kind treats primary as a PaintCanvas and drops its canvas, so drawShapes
            // needs a canvas assigned again before it can draw.
            default:
                ((PaintCanvas)this.primary).canvas = null;
                return;
        }
    }

    @Override
    public final void put(RenderRequest request, FilterCallback bitmap) {
        // Only requests in the synchronized set reach the first level; every request reaches the
        // second.
        if (((Set)this.auxiliary).contains(request))
        {
            ((DiskTileCache)this.primary).put(request, bitmap);
        }
        ((DiskTileCache)this.secondary).put(request, bitmap);
    }

    /**
     * Draws map items in their natural sort order, so each item must be a MapItem comparable with
     * the others. Every item gets the tile origin, the shared DrawState and no color filter.
     */
    public final void drawSorted(HashSet items, MapTile tile) {
        // Copies the set into a list first, because a HashSet has no order to sort.
        ArrayList sorted = new ArrayList(items);
        Collections.sort(sorted);
        for (MapItem item : (ArrayList<MapItem>) sorted) {
            item.draw((Painter)this.primary, tile.origin(), (DrawState)this.auxiliary, ColorFilter.NONE);
        }
    }

    /**
     * Walks layers, then levels within each layer, then shapes within each level, and draws each
     * shape onto the PaintCanvas canvas. Arcs, bitmaps and polylines take separate branches.
     */
    public final void drawShapes(LayeredShapes layeredShapes)
    {
        ArrayList layers = layeredShapes.layers;
        // The level count comes from the first layer and is used for every layer, so there must be
        // at least one layer, and each layer needs at least that many levels.
        int levelCount = ((List)layers.get(0)).size();
        int layerCount = layers.size();

        for (int layer = 0; layer < layerCount; layer++)
        {
            List levels = (List)layers.get(layer);
            for (int level = 0; level < levelCount; level++)
            {
                List shapes = (List)levels.get(level);
                // Runs from the last shape to the first, so shapes earlier in a list are painted
                // later and end up on top.
                for (int index = shapes.size() - 1; index >= 0; index--)
                {
                    ShapePaint shapePaint = (ShapePaint)shapes.get(index);
                    Shape shape = shapePaint.shape;
                    // 0: arc, 1: bitmap, 2: polyline
                    int type = IntArrays.decrement(shape.type());
                    TextPaint paint = shapePaint.paint;
                    // A type value other than 0, 1 or 2 falls through every branch and draws
                    // nothing.
                    if (type != 0)
                    {
                        if (type != 1)
                        {
                            if (type == 2)
                            {
                                PolylineShape polyline = (PolylineShape)shape;
                                // Points are moved relative to the tile origin once and cached.
                                if (polyline.transformedCoordinates == null)
                                {
                                    // The cached copy holds coordinates relative to this origin.
                                    // With origin (256, 512), the point (300, 600) becomes (44,
                                    // 88).
                                    GeoPoint origin = polyline.tile.origin();
                                    // The copy keeps the same row structure as the original: one
                                    // array per row of points.
                                    polyline.transformedCoordinates = new GeoPoint[polyline.getCoordinates().length][];
                                    for (int row = 0; row < polyline.transformedCoordinates.length; row++)
                                    {
                                        polyline.transformedCoordinates[row] = new GeoPoint[polyline.coordinates[row].length];
                                        for (int column = 0; column < polyline.transformedCoordinates[row].length; column++)
                                        {
                                            polyline.transformedCoordinates[row][column] = polyline.coordinates[row][column].offset(-origin.x, -origin.y);
                                        }
                                    }
                                }
                                // The shape's own coordinates stay untouched; only the cached,
                                // shifted copy is drawn.
                                GeoPoint[][] coordinates = polyline.transformedCoordinates;
                                ((PathBuilder)this.secondary).path.rewind();
                                // Every row becomes its own subpath of the one shared path, and
                                // the whole polyline is then drawn in a single call with one
                                // paint.
                                for (GeoPoint[] points : coordinates)
                                {
                                    float offset = shapePaint.offset;
                                    if (offset != 0.0F)
                                    {
                                        // The offset is applied again on each draw to the shifted
                                        // row and is not stored in the cache.
                                        points = Polylines.offset(points, offset);
                                    }
                                    // Rows with fewer than two points add nothing to the path.
                                    if (points.length >= 2)
                                    {
                                        if (shapePaint.curveStyle == 2)
                                        {
                                            // Smooth curve through the midpoints of consecutive points.
                                            float[] previous = new float[2];
                                            // Each midpoint becomes the end of a quadratic
                                            // segment, with the earlier point as its control
                                            // point, and a final segment reaches the last point.
                                            // For (0,0), (10,0), (10,10) the path is moveTo(0,0),
                                            // quadTo(0,0,5,0), quadTo(10,0,10,5), then
                                            // quadTo(10,5,10,10).
                                            GeoPoint first = points[0];
                                            float startX = previous[0] = (float)first.x;
                                            float startY = previous[1] = (float)first.y;
                                            float[] middle = {0.0F, 0.0F};
                                            float[] current = {0.0F, 0.0F};
                                            ((PathBuilder)this.secondary).path.moveTo(startX, startY);
                                            for (int pointIndex = 1; pointIndex < points.length; pointIndex++)
                                            {
                                                GeoPoint point = points[pointIndex];
                                                float x = current[0] = (float)point.x;
                                                float y = current[1] = (float)point.y;
                                                float midX = middle[0] = (previous[0] + x) / 2.0F;
                                                float midY = middle[1] = (previous[1] + y) / 2.0F;
                                                ((PathBuilder)this.secondary).path.quadTo(previous[0], previous[1], midX, midY);
                                                previous[0] = current[0];
                                                previous[1] = current[1];
                                            }
                                            ((PathBuilder)this.secondary).path.quadTo(middle[0], middle[1], current[0], current[1]);
                                        }
                                        else
                                        {
                                            // Any other curve style joins the points with straight
                                            // segments.
                                            GeoPoint first = points[0];
                                            ((PathBuilder)this.secondary).path.moveTo((float)first.x, (float)first.y);
                                            for (int pointIndex = 1; pointIndex < points.length; pointIndex++)
                                            {
                                                GeoPoint point = points[pointIndex];
                                                ((PathBuilder)this.secondary).path.lineTo((float)point.x, (float)point.y);
                                            }
                                        }
                                    }
                                }
                                PaintCanvas paintCanvas = (PaintCanvas)this.primary;
                                // An invisible paint skips drawing, but the path has already been
                                // built.
                                if (!paint.isInvisible())
                                {
                                    paintCanvas.canvas.drawPath(((PathBuilder)this.secondary).path, paint.paint);
                                }
                            }
                        }
                        else
                        {
                            // Bitmap shapes draw onto the canvas under a saved state, and the
                            // clips set below are undone by the restore calls that end each
                            // sub-branch.
                            BitmapShape bitmapShape = (BitmapShape)shape;
                            PaintCanvas paintCanvas = (PaintCanvas)this.primary;
                            paintCanvas.canvas.save();
                            // The helper is created once per PaintCanvas and then reused for
                            // paint, rectangles, matrix and scratch bitmap.
                            if (paintCanvas.bitmapHelper == null)
                                paintCanvas.bitmapHelper = new BrivoMexReader(2);
                            BrivoMexReader helper = paintCanvas.bitmapHelper;
                            // Maps alpha from 0..1 to 0..255 by truncation; for example, 0.5 gives
                            // 127.
                            int alpha = (int)(bitmapShape.alpha * 255.0F);
                            ((Paint)helper.paint).setAlpha(alpha);
                            Paint alphaPaint = (Paint)helper.paint;
                            FilterListener bitmap = bitmapShape.bitmap;
                            GeoRect target = bitmapShape.targetBounds;

                            // With no bitmap, the canvas is filled instead. The fill is clipped to
                            // the target bounds when they exist.
                            if (bitmap == null)
                            {
                                if (target != null)
                                {
                                    // From Android O the plain clipRect overload is used; older
                                    // versions clip with REPLACE, which discards any earlier clip
                                    // instead of intersecting with it.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                        paintCanvas.canvas.clipRect((float)target.left, (float)target.top, (float)target.right, (float)target.bottom);
                                    else
                                        paintCanvas.canvas.clipRect((float)target.left, (float)target.top, (float)target.right, (float)target.bottom, Region.Op.REPLACE);
                                }

                                Canvas canvas = paintCanvas.canvas;
                                BrivoMexReader fillHelper = paintCanvas.bitmapHelper;
                                Bitmap fill = (Bitmap)fillHelper.fillBitmap;
                                Rect sourceRect = (Rect)fillHelper.sourceRect;
                                // The source is the single top-left pixel of the helper's fill
                                // bitmap, stretched over the whole canvas with the shape's alpha.
                                sourceRect.left = 0;
                                sourceRect.top = 0;
                                sourceRect.right = 1;
                                sourceRect.bottom = 1;
                                int width = canvas.getWidth();
                                int height = paintCanvas.canvas.getHeight();
                                Rect targetRect = (Rect)fillHelper.targetRect;
                                targetRect.left = 0;
                                targetRect.top = 0;
                                targetRect.right = width;
                                targetRect.bottom = height;
                                canvas.drawBitmap(fill, sourceRect, targetRect, alphaPaint);
                                paintCanvas.canvas.restore();
                            }
                            else
                            {
                                Bitmap source = ((BitmapTile)bitmap).bitmap;
                                double right = target.right;
                                double left = target.left;
                                GeoRect bounds = bitmapShape.bitmapBounds;
                                double boundsRight = bounds.right;
                                double boundsLeft = bounds.left;
                                // Scale factors are target size over bitmap-bounds size per axis.
                                // For example, a target from 0 to 256 with bounds from 64 to 192
                                // gives 2.
                                double scaleX = (right - left) / (boundsRight - boundsLeft);
                                double bottom = target.bottom;
                                double top = target.top;
                                double boundsBottom = bounds.bottom;
                                double boundsTop = bounds.top;
                                double boundsHeight = boundsBottom - boundsTop;
                                double scaleY = (bottom - top) / boundsHeight;

                                // When both axes shrink, the bitmap is drawn straight to the
                                // canvas through a matrix. Otherwise it goes through the scratch
                                // bitmap path below.
                                if ((scaleX < 1.0D) && (scaleY < 1.0D))
                                {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                        paintCanvas.canvas.clipRect((float)left, (float)top, (float)right, (float)bottom);
                                    else
                                        paintCanvas.canvas.clipRect((float)left, (float)top, (float)right, (float)bottom, Region.Op.REPLACE);

                                    // The matrix is created once and reset before each use, so no
                                    // earlier transform carries over.
                                    if ((Matrix)helper.matrix == null)
                                        helper.matrix = new Matrix();

                                    ((Matrix)helper.matrix).reset();
                                    Matrix matrix = (Matrix)helper.matrix;
                                    // The pre-calls combine to map a bitmap x to left + scaleX *
                                    // (x - boundsLeft). With left 10, scaleX 0.5 and boundsLeft
                                    // 64, x = 64 lands at 10 and x = 128 at 42.
                                    matrix.preTranslate((float)left, (float)top);
                                    matrix.preScale((float)scaleX, (float)scaleY);
                                    matrix.preTranslate((float)-boundsLeft, (float)-boundsTop);
                                    paintCanvas.canvas.drawBitmap(source, matrix, alphaPaint);
                                }
                                else
                                {
                                    // Scale a slightly larger part of the bitmap into a scratch bitmap, then clip it.
                                    double marginLeft = Math.min(boundsLeft, boundsLeft - Math.floor(boundsLeft) + 1.0);
                                    // The left margin reaches back to the pixel boundary one whole
                                    // pixel before floor(boundsLeft), but never past 0. For
                                    // boundsLeft 64.3 the margin is 1.3, and the source starts at
                                    // pixel 63.
                                    double scaledMarginLeft = scaleX * marginLeft;
                                    double rightLimit = Math.floor(boundsRight) + 2.0;
                                    BitmapTile tile = (BitmapTile)bitmap;
                                    double bitmapWidth = tile.getWidth();
                                    // The right edge is extended to floor(boundsRight) + 2, but
                                    // never past the bitmap width. For boundsRight 127.6 and width
                                    // 256, the margin is 1.4 and the source ends at 129.
                                    double marginRight = Math.min(bitmapWidth - boundsRight, rightLimit - boundsRight);
                                    // Scaled width covers the bounds plus both margins. With
                                    // scaleX 2 in the example above, ceil(126.6 + 2.8 + 2.6) =
                                    // 132, which equals (129 - 63) * 2.
                                    int scaledWidth = (int)Math.ceil((boundsRight - boundsLeft) * scaleX + (scaleX * marginRight + scaledMarginLeft));

                                    // The vertical margins follow the same rule as the horizontal
                                    // ones, using top, bottom and the bitmap height.
                                    double marginTop = Math.min(boundsTop, boundsTop - Math.floor(boundsTop) + 1.0);
                                    double scaledMarginTop = scaleY * marginTop;
                                    double bottomLimit = Math.floor(boundsBottom) + 2.0;
                                    double bitmapHeight = tile.getHeight();
                                    double marginBottom = Math.min(bitmapHeight - boundsBottom, bottomLimit - boundsBottom);
                                    int scaledHeight = (int)Math.ceil(boundsHeight * scaleY + (scaleY * marginBottom + scaledMarginTop));

                                    // Because the margins end on whole-pixel boundaries or the
                                    // bitmap edges, these values are whole numbers, and rounding
                                    // only converts them to int.
                                    int sourceLeft = (int)Math.round(boundsLeft - marginLeft);
                                    int sourceTop = (int)Math.round(boundsTop - marginTop);
                                    int sourceRight = (int)Math.round(boundsRight + marginRight);
                                    int sourceBottom = (int)Math.round(boundsBottom + marginBottom);

                                    Canvas scratchCanvas = (Canvas)helper.scratchCanvas;
                                    Bitmap padded;
                                    // When the source rectangle starts at the top-left corner, the
                                    // bitmap is copied one pixel to the right into a new,
                                    // one-column-wider bitmap. The left index then moves up by
                                    // one, so the rectangle still addresses the same pixels.
                                    if ((sourceLeft == 0) && (sourceTop == 0))
                                    {
                                        sourceRight++;
                                        padded = Bitmap.createBitmap(sourceRight, sourceBottom, source.getConfig());
                                        scratchCanvas.setBitmap(padded);
                                        scratchCanvas.drawBitmap(source, 1.0F, 0.0F, null);
                                        sourceLeft++;
                                    }
                                    else
                                    {
                                        padded = source;
                                    }
                                    Rect sourceRect = (Rect)helper.sourceRect;
                                    sourceRect.left = sourceLeft;
                                    sourceRect.top = sourceTop;
                                    sourceRect.right = sourceRight;
                                    sourceRect.bottom = sourceBottom;

                                    // The scaled region is drawn at the scratch bitmap's top-left,
                                    // so only its first scaledWidth by scaledHeight pixels are
                                    // used.
                                    Rect targetRect = (Rect)helper.targetRect;
                                    targetRect.left = 0;
                                    targetRect.top = 0;
                                    targetRect.right = scaledWidth;
                                    targetRect.bottom = scaledHeight;

                                    Bitmap.Config config = source.getConfig();
                                    Bitmap scratch = (Bitmap)helper.scratchBitmap;
                                    // A scratch bitmap is kept only when it is at least as large
                                    // as needed and has the source's config. It is then cleared to
                                    // transparent with SRC, which replaces pixels instead of
                                    // blending. Otherwise it is recycled and replaced with one of
                                    // the exact size.
                                    if (scratch != null)
                                    {
                                        if (scratch.getWidth() >= scaledWidth && scratch.getHeight() >= scaledHeight
                                                && scratch.getConfig().equals(config))
                                        {
                                            scratchCanvas.setBitmap(scratch);
                                            scratchCanvas.drawColor(Color.argb(0, 0, 0, 0), PorterDuff.Mode.SRC);
                                        }
                                        else
                                        {
                                            scratch.recycle();
                                            scratch = Bitmap.createBitmap(scaledWidth, scaledHeight, config);
                                            scratchCanvas.setBitmap(scratch);
                                        }
                                    }
                                    else
                                    {
                                        scratch = Bitmap.createBitmap(scaledWidth, scaledHeight, config);
                                        scratchCanvas.setBitmap(scratch);
                                    }

                                    // Stored back on the helper so later bitmap shapes can reuse
                                    // it.
                                    helper.scratchBitmap = scratch;
                                    scratchCanvas.setBitmap(scratch);
                                    // Scaling uses the canvas's bitmap paint; the shape's alpha is
                                    // applied only in the final draw below.
                                    scratchCanvas.drawBitmap(padded, sourceRect, targetRect, paintCanvas.bitmapPaint);
                                    // Clips to the target, so the extra margin pixels scaled into
                                    // the scratch bitmap stay hidden.
                                    paintCanvas.canvas.clipRect((float)left, (float)top, (float)target.right, (float)bottom);

                                    // Shifts the scratch bitmap back by the scaled margins so the
                                    // bounds land at the target's corner. With left 10 and a
                                    // scaled margin of 2.6, x is round(7.4) = 7.
                                    int x = (int)Math.round(left - scaledMarginLeft);
                                    int y = (int)Math.round(top - scaledMarginTop);
                                    paintCanvas.canvas.drawBitmap(scratch, x, y, alphaPaint);
                                }
                                paintCanvas.canvas.restore();
                            }
                        }
                    }
                    else
                    {
                        ArcShape arc = (ArcShape)shapePaint.shape;
                        GeoPoint center = arc.center;
                        float centerX = (float)center.x;
                        float radius = arc.radius;
                        float centerY = (float)center.y;
                        // The arc's oval is the square of side 2 * radius centered on the arc
                        // center.
                        RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                        // Angles are whole degrees, as drawArc expects, and the arc is drawn
                        // without lines to the center.
                        int startAngle = arc.startAngle;
                        int sweepAngle = arc.sweepAngle;
                        PaintCanvas paintCanvas = (PaintCanvas)this.primary;
                        if (!paint.isInvisible())
                        {
                            paintCanvas.canvas.drawArc(oval, startAngle, sweepAngle, false, paint.paint);
                            // A partial arc also gets lines marking where it starts and ends.
                            if ((startAngle != 0) || (sweepAngle != 360))
                            {
                                // Marker lines are drawn in black at alpha 128, 2 pixels wide and
                                // anti-aliased.
                                Paint linePaint = new Paint();
                                linePaint.setColor(0);
                                linePaint.setStyle(Paint.Style.STROKE);
                                linePaint.setStrokeWidth(2.0F);
                                linePaint.setAntiAlias(true);
                                linePaint.setAlpha(128);
                                float right = oval.right;
                                float left = oval.left;
                                float halfWidth = (right - left) / 2.0F;
                                // Each marker line runs from the oval's center to 30 pixels beyond
                                // the radius.
                                float lineLength = 30.0F + halfWidth;
                                float midX = halfWidth + left;
                                float top = oval.top;
                                float midY = (oval.bottom - top) / 2.0F + top;
                                // Subtracting cos and sin of (angle - 180) equals adding those of
                                // the angle, so each line points along the arc's start or end
                                // angle. For a start of 0, a sweep of 90 and radius 20, the lines
                                // end 50 pixels right of the center and 50 pixels below it.
                                startAngle -= 180;
                                double startRadians = (double)startAngle * Math.PI / 180.0;
                                float startX = midX - (float)Math.cos(startRadians) * lineLength;
                                float startY = midY - (float)Math.sin(startRadians) * lineLength;
                                paintCanvas.canvas.drawLine(midX, midY, startX, startY, linePaint);
                                double endRadians = (double)(startAngle + sweepAngle) * Math.PI / 180.0;
                                float endX = midX - (float)Math.cos(endRadians) * lineLength;
                                float endY = midY - lineLength * (float)Math.sin(endRadians);
                                paintCanvas.canvas.drawLine(midX, midY, endX, endY, linePaint);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the angle followed by a degree sign into the text view. Case 0 and every other kind
     * run the same steps.
     */
    public final void updateAngle(int angle)
    {
        switch(this.kind){
            default:
            {
                TextView textView = (TextView)primary;
                StringBuilder builder = new StringBuilder();
                builder.append(angle);
                builder.append("°");
                textView.setText(builder.toString());
                ImageView imageView = (ImageView)secondary;
                // When the image view is visible (0 is View.VISIBLE), the text is rewritten as a
                // signed angle.
                if (imageView.getVisibility() == 0)
                {
                    AFTrack.getLastLocation();
                    builder = new StringBuilder();
                    if (angle <= 180){
                        builder.append(angle);
                        builder.append("°");
                        ((TextView)this.primary).setText(builder.toString());
                    }else{
                        // Angles above 180 are shown as negative offsets; for example, 270 becomes
                        // -90, while 180 stays 180.
                        builder.append((360 - angle) * -1);
                        builder.append("°");
                        ((TextView)this.primary).setText(builder.toString());
                    }
                }else{
                    AFTrack.getLastLocation();
                    double degrees = angle;
                    double[] topRight = new double[2];
                    TileMath.toVector(degrees, topRight);
                    double correction = 0.0;

                    WindRange range = TileMath.shift(5.0, new WindRange(degrees, 10.0));
                    topRight[0] = range.lower;
                    topRight[1] = GeoFormat.wrapDegrees(range.upper + correction);

                    TileMath.rotateX(degrees, topRight);
                    TileMath.rotateY(degrees, topRight);
                    TileMath.toCartesian(topRight[0], topRight[1], topRight);
                    TileMath.rotateZ(degrees, topRight);
                    TileMath.toPolar(topRight[0], topRight[1], topRight);
                }
                break;
            }

            case 0:
            {
                TextView textView = (TextView)primary;
                StringBuilder builder = new StringBuilder();
                builder.append(angle);
                builder.append("°");
                textView.setText(builder.toString());
                ImageView imageView = (ImageView)secondary;
                // Same signed format as the default branch: for example, 200 shows as -160.
                if (imageView.getVisibility() == 0){
                    AFTrack.getLastLocation();
                    builder = new StringBuilder();
                    if (angle <= 180)
                        {
                        builder.append(angle);
                        builder.append("°");
                        ((TextView)this.primary).setText(builder.toString());
                    }else{
                        builder.append((360 - angle) * -1);
                        builder.append("°");
                        ((TextView)this.primary).setText(builder.toString());
                    }
                }else{
                    AFTrack.getLastLocation();
                    double degrees = angle;
                    double[] topRight = new double[2];
                    TileMath.toVector(degrees, topRight);
                    double correction = 0.0;
                    WindRange range = TileMath.shift(5.0, new WindRange(degrees, 10.0));
                    topRight[0] = range.lower;
                    topRight[1] = GeoFormat.wrapDegrees(range.upper + correction);
                    TileMath.rotateX(degrees, topRight);
                    TileMath.rotateY(degrees, topRight);
                    TileMath.toCartesian(topRight[0], topRight[1], topRight);
                    TileMath.rotateZ(degrees, topRight);
                    TileMath.toPolar(topRight[0], topRight[1], topRight);
                }
                break;
            }
        }
    }
}
