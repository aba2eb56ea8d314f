/*
 * Draws an area on the map from the current area's track points and shows its size in a button
 * panel. drawOverlay fills a RouteBuffer from the area on the first draw and projects each vertex
 * to the screen once, caching the results in screenPoints. The cache is rebuilt when the
 * projection object, tile zoom or density changes, and each frame it is shifted by how far the
 * first vertex has moved. handleTouch selects the vertex nearest a touch, and release() writes the
 * area, or the path length, into the panel text. closedArea is set to true in the constructor, so
 * the area text and the dashed closing edge are the branches taken here.
 */
package app.map5;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import app.log.GeoFormat;
import app.log.GeoPoint;
import app.log.GeoPoint2;
import app.log.Log2;
import util.TileMath;
import app.track.AreaManager;
import app.track.TrackPoint;
import map.projection.MapProjection;
import app.files.FileUtils;
import util.StringUtils;

public final class AreaOverlay extends OverlayBase
{
    /**
     * A triangle with its tip at (0,16) and its base at y = -8, so it points along +y. drawOverlay
     * copies it, moves it and rotates it so that the tip follows the first segment.
     */
    public final Path arrowPath;

    public final Paint dashedPaint;

    public final Paint linePaint;
    public final Paint selectedPaint;
    public int markerRadius;
    public final View panel;
    public final TextView distanceText;
    public final MapFragmentBase mapFragment;
    /**
     * Chooses between area and total length in release(), and between a closing dashed edge and a
     * direction arrow in drawOverlay.
     */
    public final boolean closedArea;
    public final MapFragmentBase mainFragment;
    /**
     * Counts how many vertices are already projected into route.screenPoints. Setting it to 0
     * together with clearing screenPoints makes the next draw reproject every vertex.
     */
    public int drawnCount;
    public boolean dragging;
    /**
     * Set to -1 when no vertex is selected. The selected vertex is drawn at twice the normal
     * marker radius.
     */
    public int selectedIndex;
    public Point startPoint;
    public Point screenOffset;
    public final Point tempPoint;
    /**
     * The tile zoom from the last draw. It is compared with lastZoom, the projection density, to
     * spot changes that make the cached screen points stale.
     */
    public int lastMapState;
    public double lastZoom;
    public final TextView areaLabel;
    public MapProjection projection;
    public final RouteBuffer route;

    public AreaOverlay(Activity activity, final MapFragmentBase fragment, ViewGroup overlayContainer) 
    {
        super(activity);
        this.route = new RouteBuffer(2);
        this.markerRadius = 6;
        new Path();
        new Rect();
        this.dragging = false;
        this.selectedIndex = -1;
        this.tempPoint = new Point();
        this.lastMapState = 0;
        closedArea = true;

        this.mapFragment = fragment;
       
        Paint paintObj = new Paint();
        paintObj.setColor(Color.RED);
        paintObj.setAntiAlias(true);
        linePaint = StringUtils.copyPaint(paintObj, Paint.Style.STROKE, 2.0F);
        linePaint.setColor(Color.RED);
        linePaint.setAntiAlias(true);

        selectedPaint = StringUtils.copyPaint(linePaint, Paint.Style.FILL_AND_STROKE, 3.0F);
        selectedPaint.setColor(Color.MAGENTA);
        selectedPaint.setAntiAlias(true);

        dashedPaint = StringUtils.copyPaint(selectedPaint, Paint.Style.FILL_AND_STROKE,  3.0F);
        dashedPaint.setColor(Color.RED);
        dashedPaint.setAntiAlias(true);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeWidth(2.0F);
        // The dashes alternate 5 px on and 5 px off, with a phase of 2 px.
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{5.0F, 5.0F, 5.0F, 5.0F}, 2.0F));

        Paint unusedPaint = new Paint();
        unusedPaint.setColor(0x44FF0000);
        unusedPaint.setAntiAlias(true);
        unusedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        unusedPaint.setStrokeWidth(12.0F);

        arrowPath = new Path();
        arrowPath.moveTo(0.0F, 16.0F);
        arrowPath.lineTo(-8.0F, -8.0F);
        arrowPath.lineTo(8.0F, -8.0F);
        arrowPath.close();
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // The radius is scaled by screen density. At density 2 it is 12 px, which gives a 36 px
        // touch radius, 4 px vertex dots and 8 px selected dots.
        this.markerRadius = ((int)(6 * metrics.density));
        this.mainFragment = AFTrack.mapFragment;
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.panel = inflater.inflate(R.layout.add_showarea_buttons, null);
        this.panel.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        final ImageView closeButton = (ImageView)this.panel.findViewById(R.id.closeArea);
        closeButton.setOnClickListener(new OverlayButtonListener(this, fragment, 0));
        final ImageView shareButton = (ImageView)this.panel.findViewById(R.id.shareArea);
        shareButton.setOnClickListener(new ClickHandler(this, 1));
        final ImageView editButton = (ImageView)this.panel.findViewById(R.id.editArea);
        editButton.setOnClickListener(new OverlayButtonListener(this, fragment, 1));
       
        this.distanceText = (TextView)this.panel.findViewById(R.id.add_wpt_dist);
        this.areaLabel = (TextView)this.panel.findViewById(R.id.add_area_dist_label);
        // Only ALIGN_PARENT_RIGHT is set, so the panel sits at the container's top right.
        overlayContainer.addView(this.panel, layoutParams);
        this.panel.setVisibility(View.VISIBLE);
        // Sets the unit label and calls release(). The route is still empty at this point, so
        // release() leaves the value text as it is.
        getPrefs();
    }

    @Override
    public void setMode(int mode)
    {
        TextView text = this.distanceText;
        if (text != null)
        {
            text.setVisibility(View.VISIBLE);
            TextView areaText = this.areaLabel;
            areaText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final boolean handleTouch(MotionEvent motionEvent)
    {
        int touchX = (int)motionEvent.getX();
        int touchY = (int)motionEvent.getY();

        RouteBuffer routeBuffer  = this.route;
        ArrayList screenPoints = routeBuffer.screenPoints;
        // Screen points exist only after drawOverlay has projected at least three vertices. Until
        // then, touches pass through to the map.
        if (routeBuffer.screenPoints.size() == 0) {
            return false;
        }
        // Masking with 0xFF removes the pointer-index bits, so multi-touch events still match the
        // basic action codes.
        switch (motionEvent.getAction() & 0xFF)
        {
        case MotionEvent.ACTION_DOWN:
            // The search compares squared pixel distances against a starting value of 999999. A
            // vertex about 1000 px or more from the touch is never found.
            double minDist = 999999.0D; int foundIndex = -1;

            for (int i = 0; i < screenPoints.size(); i++)
            {
                double distance = Math.pow(((Point)screenPoints.get(i)).x - touchX, 2.0D) + Math.pow(((Point)screenPoints.get(i)).y - touchY, 2.0D);
                if (distance < minDist)
                {
                    minDist = distance;foundIndex = i;
                }
            }

            if (foundIndex != -1)
            {

                float ptX = ((Point)screenPoints.get(foundIndex)).x;
                float ptY = ((Point)screenPoints.get(foundIndex)).y;

                // only pick a vertex close enough to the touch
                if (Math.pow(touchX - ptX, 2.0D) + Math.pow(touchY - ptY, 2.0D) < Math.pow(this.markerRadius * 3, 2.0D))
                {
                    this.selectedIndex = foundIndex;
                    this.dragging = true;
                    MapView mapView = MapFragmentBase.mapView;
                    if (mapView != null)
                    {
                        mapView.invalidate();
                    }
                    // Returning true consumes the gesture, so the map does not handle this touch.
                    return true;
                }
            }
            return false;

        case MotionEvent.ACTION_UP:
            if (!this.dragging) {
                return false;
            }
            this.dragging = false;
            // The projection offset is reset before the size text is recomputed.
            this.projection.setOffset(0, 0);
            release();
            return true;

        default:
            return false;
        }
    }
    
    @Override
    public final void release()
    {
        TextView text = this.distanceText;
        if (text == null) {
            return;
        }
        if (this.route != null) {
            ArrayList points = this.route.points;
            // With fewer than two points, the text is left unchanged.
            if (points.size() > 1)
            {
                String displayText;
                if (closedArea)
                {   
                    double areaSquareMeters = TileMath.computeArea(this.route.geoPoints);
                    // Square metres are divided by 1,000,000 for square kilometres, e.g. 2,500,000
                    // m² becomes 2.5. areaUnit is the same index getPrefs uses for the label.
                    displayText = GeoFormat.formatArea(areaSquareMeters / 1000000.0D, MapFragmentBase.areaUnit);

                }
                else
                {
                    // The loop adds up the distances between consecutive points. currentPoint is
                    // reused as the previous point, and the total is divided by 1000, so 1500
                    // becomes 1.5.
                    GeoPoint currentPoint = new GeoPoint((GeoPoint2)points.get(0));
                    double totalDistance = 0.0D;
                    for (int i = 1; i < points.size(); i++)
                    {
                        totalDistance += currentPoint.distanceTo(new GeoPoint((GeoPoint2)points.get(i)));
                        currentPoint.setFromTrackPoint((GeoPoint2)points.get(i));
                    }
                    displayText = GeoFormat.formatDistance(totalDistance / 1000.0D, MapFragmentBase.distanceUnit);

                }
                text.setText(displayText);
            }
        }
    }

    @Override
    public void getPrefs()
    {
        // Preferences are read again before areaUnit is used, both for the label here and for the
        // value in release().
        FileUtils.readPreferences(AFTrack.getAppContext());
        String[] unitNames = AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_areaformat);
        int selectedUnit = MapFragmentBase.areaUnit;
        // areaUnit must be a valid index into the area format array.
        String labelText = unitNames[selectedUnit] + "²";
        this.areaLabel.setText(labelText);
        release();
    }
    
    @Override
    public final void drawOverlay(Canvas canvas, View overlayView)
    {
        MapFragmentBase mapFrag = this.mainFragment;
        mapFrag.getClass();
        

        // Compares by identity. A different projection object clears the cache, even if its
        // settings are the same.
        if (this.projection != MapFragmentBase.getProjection())
        {
            this.drawnCount = 0;
            this.route.screenPoints.clear();
            this.projection = MapFragmentBase.getProjection();
        }
        RouteBuffer routeBuffer = this.route;
        if (routeBuffer != null)
        {

            // A change of tile zoom or density also clears the cache. Both values are stored again
            // every frame after this check.
            if (((this.lastMapState != MapFragmentBase.getTileZoom()) || (this.lastZoom != this.projection.getDensity())))
            {

                this.drawnCount = 0;
                routeBuffer.screenPoints.clear();

                int projCenterX = MapFragmentBase.getProjection().getMapWidth() / 2;
                int projCenterY = MapFragmentBase.getProjection().getMapHeight() / 2;
                int viewCenterX = overlayView.getWidth() / 2;
                int viewCenterY = overlayView.getHeight() / 2;
            }
            this.lastMapState = MapFragmentBase.getTileZoom();
            this.lastZoom = this.projection.getDensity();

            Point mapSize = this.mainFragment.getScreenSize();
            ArrayList points = routeBuffer.points;
            // The route is filled from the current area only while it has no points. The first
            // vertex is then selected and release() shows the size.
            if ((this.route.points.size() == 0) && (AreaManager.currentArea() != null))
            {
                int projCenterX = MapFragmentBase.getProjection().getMapWidth() / 2;
                int projCenterY = MapFragmentBase.getProjection().getMapHeight() / 2;
                int viewCenterX = overlayView.getWidth() / 2;
                int viewCenterY = overlayView.getHeight() / 2;

                if (AreaManager.currentArea() == null) return;

                for (TrackPoint point: (CopyOnWriteArrayList<TrackPoint>) AreaManager.currentArea().points)
                {
                    this.route.addTrackPoint(point);
                }
                if (points.size() > 0)
                {
                    GeoPoint2 firstGeoPoint = (GeoPoint2)points.get(0);
                    this.selectedIndex = 0;

                    release();
                }
            }
            // With fewer than three vertices, nothing is drawn and no screen points are cached.
            if (points.size() < 3) return;

            // project only the vertices not converted yet
            for (int i = this.drawnCount; i < points.size(); i++)
            {   
                GeoPoint2 geoPoint2 = (GeoPoint2) points.get(i);
                GeoPoint geoPoint = new GeoPoint(geoPoint2.latE6, geoPoint2.lonE6);
                Point screenPoint = this.projection.geoToPointInto(geoPoint, this.lastMapState, mapSize, null);

                if (this.drawnCount == 0)
                {   
                     // The anchor is the same Point object as the first cached screen point.
                     // Moving the cached points in place therefore moves the anchor too.
                     this.route.anchor = screenPoint;
                }
                ArrayList<Point> screenPoints = routeBuffer.screenPoints;
                screenPoints.add(screenPoint);
                this.drawnCount++;
            }
            int size = points.size();
            GeoPoint2 startVertex = (GeoPoint2) points.get(0);
            // The first vertex is projected again every frame, reusing the startPoint object, to
            // find where it lies now.
            this.startPoint = this.projection.geoToPointInto(new GeoPoint(startVertex.latE6, startVertex.lonE6), this.lastMapState, mapSize, this.startPoint);

            // This is how far the map has moved since the previous frame. For example, if the
            // start vertex is now at (110,205) and the anchor is at (100,200), the offset is
            // (10,5). Because the anchor moves with the cache, each frame's offset is only the
            // latest movement.
            this.screenOffset = new Point(startPoint.x - routeBuffer.anchor.x, startPoint.y - this.route.anchor.y);
            int count = routeBuffer.screenPoints.size();
            ArrayList screenPoints = routeBuffer.screenPoints;

            mainFragment.getMapCenterPoint();
            for (int i = 0; i < count; i++)
            {

                Point currentPoint = (Point)screenPoints.get(i);
                // Every cached point is shifted in place. This keeps the cache lined up with the
                // map without projecting all vertices again.
                currentPoint.offset(this.screenOffset.x, this.screenOffset.y);

                boolean selected = i == this.selectedIndex;
                
                int baseRadius = this.markerRadius / 3;
                if (selected)
                {
                    canvas.drawCircle(currentPoint.x, currentPoint.y, 2 * baseRadius, this.selectedPaint);
                }
                else
                {
                    canvas.drawCircle(currentPoint.x, currentPoint.y, baseRadius, this.linePaint);
                }

                
                if (i > 0)
                {
                    // tempPoint holds the shifted position of the previous vertex, which is set at
                    // the end of each pass, so this line draws the edge into vertex i.
                    canvas.drawLine(this.tempPoint.x,  this.tempPoint.y, currentPoint.x, currentPoint.y, this.linePaint);

                    if ((!this.closedArea) && (i == 1))
                    {
                        int dx = currentPoint.x - this.tempPoint.x;
                        int dy = currentPoint.y - this.tempPoint.y;
                        // atan2 gives the segment's angle from +x, and 90 is subtracted because
                        // the arrow points along +y. A segment going right gives 0 - 90 = -90,
                        // which turns the tip to +x.
                        double rotation = Math.toDegrees(Math.atan2(dy, dx)) - 90.0D;

                        int midX = (currentPoint.x + this.tempPoint.x) / 2;
                        int midY = (currentPoint.y + this.tempPoint.y) / 2;

                        Point arrowPos = new Point(midX, midY);
                        // The arrow sits three quarters of the way along the segment. From (0,0)
                        // to (100,0), the midpoint is 50, and halfway from there to the end is 75.
                        arrowPos.set((currentPoint.x + arrowPos.x) / 2, (currentPoint.y + arrowPos.y) / 2);

                        Path rotatedArrow = new Path(this.arrowPath);
                        rotatedArrow.offset(arrowPos.x,  arrowPos.y);
                        canvas.save();
                        canvas.rotate((float)rotation, arrowPos.x,  arrowPos.y);
                        canvas.drawPath(rotatedArrow, this.linePaint);
                        canvas.restore();
                    }
                    if ((this.closedArea) && (i == count - 1))
                    {
                        // On the last vertex, a dashed edge back to the start vertex closes the
                        // area.
                        canvas.drawLine(this.startPoint.x, this.startPoint.y, currentPoint.x, currentPoint.y, this.dashedPaint);
                    }
                }
                this.tempPoint.set(currentPoint.x, currentPoint.y);
            }
        }
    }
    
    @Override
    public final void onDraw(Canvas canvas)
    {
            super.onDraw(canvas);
            drawOverlay(canvas, this);
    }

    @Override
    public void setVisibility(int visibility)
    {
        // The change is applied to the button panel instead of to this view.
        this.panel.setVisibility(visibility);
    }


}
