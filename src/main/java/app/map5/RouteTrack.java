/*
 * Holds one route's points in two parallel lists: points as GeoPoint2 in integer E6 units and
 * nodes as TrackPoint in decimal degrees. It also keeps two paints and a RouteChoice built around
 * this track and a Path. appendPoint, addPoint and updatePoint change both lists at the same
 * index, so entry i in one matches entry i in the other. reset4 clears the counter, path and
 * cache, but leaves the point lists and markers intact.
 */
package app.map5;

import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.track.TrackPoint;
import app.log.GeoPoint;
import app.log.GeoPoint2;
import btools.router.RouteChoice;

public final class RouteTrack
{
	public final ArrayList points;   
	/**
	 * Kept index-aligned with points; code that edits one list directly must edit the other too.
	 */
	public CopyOnWriteArrayList nodes;
	public final CopyOnWriteArrayList markers;
	public int count;
	public ArrayList segments;
	public final ArrayList labels;
	public String label;
	public long startTime;
	public HashMap cache;
	public Point lastPoint;
	public float strokeWidth;
	public int color;
    public final Paint linePaint;
    public final Paint outlinePaint;
    public final RouteChoice pathWrapper;

	
	public RouteTrack()
	{
		points = new ArrayList();
		nodes = new CopyOnWriteArrayList();
		markers = new CopyOnWriteArrayList();
		labels = new ArrayList();
		label = "";
		lastPoint = new Point();
		// Default line is 5 pixels wide in opaque red; the outline is twice as wide.
		strokeWidth = 5;
		color = 0xffff0000;
	    segments = new ArrayList();
		linePaint = new Paint();
	    linePaint.setStyle(Paint.Style.STROKE);
	    linePaint.setAlpha(128);
	    linePaint.setStrokeJoin(Paint.Join.ROUND);
	    linePaint.setStrokeCap(Paint.Cap.ROUND);
	    linePaint.setPathEffect(new CornerPathEffect(10));
	    // setColor also sets alpha, so the earlier setAlpha(128) is replaced and the line is
	    // opaque.
	    linePaint.setColor(color);
	    linePaint.setStrokeWidth(strokeWidth);
        pathWrapper = new RouteChoice(this,new Path());
	    
	    outlinePaint = new Paint();
	    outlinePaint.setStyle(Paint.Style.STROKE); 
	    outlinePaint.setAlpha(128);
	    outlinePaint.setStrokeJoin(Paint.Join.ROUND);
	    outlinePaint.setStrokeCap(Paint.Cap.ROUND);
	    outlinePaint.setColor(color);
	    outlinePaint.setStrokeWidth(strokeWidth*2);
	    outlinePaint.setPathEffect(new CornerPathEffect(10));
	    // The later call wins: the outline ends up opaque black at 10 pixels, and the earlier
	    // alpha of 128 is also overwritten.
	    outlinePaint.setColor(0xFF000000);
        // cache is still null here, so only the counter and path are cleared.
        reset4();
    }
		
	public final void reset4()
	{
        count = 0;
        ((Path) pathWrapper.path).reset();
		if ( cache != null)
		{
			cache.clear();
		}
	}
	
	public final void appendPoint(GeoPoint newPoint, int mode)
	{
		points.add(new GeoPoint2(newPoint.latE6, newPoint.lonE6, 0));

		TrackPoint recorderPoint = new TrackPoint();
		// E6 to degrees: 52520000 / 1000000 gives 52.52.
		recorderPoint.latitude = (double)newPoint.latE6 / 1000000.;
		recorderPoint.longitude = (double)newPoint.lonE6 / 1000000.;
		recorderPoint.pointMode = mode;
		nodes.add(recorderPoint);
	}

	/**
	 * Position must be between 0 and the current size, or the list insert throws. Unlike
	 * appendPoint, no pointMode is assigned.
	 */
	public final void addPoint(int position, GeoPoint newPoint)
	{
		points.add(position, new GeoPoint2(newPoint.latE6, newPoint.lonE6, 0));

		TrackPoint recorderPoint = new TrackPoint();
		recorderPoint.latitude = (double)newPoint.latE6 / 1000000.;
		recorderPoint.longitude = (double)newPoint.lonE6 / 1000000.;
		nodes.add(position, recorderPoint);
	}

	public final void updatePoint(int position, GeoPoint newPoint)
	{
		// Positions at or past the end are ignored; a negative position still reaches get and
		// throws.
		if ( position >= points.size() ) return;
		
		((GeoPoint2)points.get(position)).latE6 = newPoint.latE6;
		((GeoPoint2)points.get(position)).lonE6 = newPoint.lonE6;

		((TrackPoint)nodes.get(position)).latitude = (double)newPoint.latE6 / 1000000.;
		((TrackPoint)nodes.get(position)).longitude = (double)newPoint.lonE6 / 1000000.;
	}
	
}
