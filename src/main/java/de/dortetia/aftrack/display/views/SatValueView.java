/*
 * Draws one row per satellite, in the key order of a TreeMap. Each row has a square status box, a
 * bar frame five rows wide filled in proportion to the satellite's maxY, and then its minX number
 * and its maxY value as text. Like the compass view, each onDraw takes the tracker from AFTrack
 * and copies its satelliteMap into the satellites field while holding that map's lock. rowHeight
 * stays 10 px until onSizeChanged sets it to 10 dp, and all row geometry is derived from it.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import de.dortetia.aftrack.AFTrack;
import app.track.GpsTracker;
import app.track.TileRange;

import java.util.Iterator;
import java.util.TreeMap;

public class SatValueView extends AppCompatImageView {

	/**
	 * Row height in px. Each row adds 2 px of spacing and rows start 8 px from the top, so row n
	 * spans y from n*(rowHeight+2)+8 to that value plus rowHeight.
	 */
	public int rowHeight=10;
	public int centerY;
	/**
	 * Width of "0000" in textPaint, used as the distance between the number column and the value
	 * column.
	 */
	public float textWidth;
    public final Rect hitRect = new Rect();       
    
	/**
	 * Sorted copy of the tracker's map, refilled on each draw, so the rows follow key order.
	 */
	public final TreeMap satellites;	
	
	public final RectF barRect = new RectF();
	public GpsTracker gpsData = null;
	final public Paint badPaint;
	final public Paint textPaint;
	final public Paint barFramePaint;
	final public Paint barPaint;
	final public Paint goodPaint;


	public SatValueView(Context context, AttributeSet attrs) {
		super(context, attrs);

		float displayDensity = Resources.getSystem().getDisplayMetrics().density;

		satellites= new TreeMap();
		gpsData = AFTrack.getGpsTracker();

		textPaint = new Paint();
		textPaint.setColor(Color.LTGRAY);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize((int)(10 * displayDensity));
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.getTextSize();

		barFramePaint = new Paint();
		barFramePaint.setColor(Color.LTGRAY);
		barFramePaint.setAntiAlias(true);
		barFramePaint.setStyle(Style.STROKE);
		barFramePaint.setStrokeWidth(1f);

		barPaint = new Paint();
		barPaint.setColor(Color.LTGRAY);
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Style.FILL);
		barPaint.setStrokeWidth(1f);

		goodPaint = new Paint();
		goodPaint.setColor(Color.GREEN);
		goodPaint.setAntiAlias(true);
		goodPaint.setStyle(Style.FILL);
		goodPaint.setStrokeWidth(1f);

		Paint temp2 = new Paint();
		temp2.setColor(Color.YELLOW);
		temp2.setAntiAlias(true);
		temp2.setStyle(Style.STROKE);
		temp2.setStrokeWidth(2f);
		temp2 = new Paint();
		temp2.setColor(Color.YELLOW);
		temp2.setAntiAlias(true);
		temp2.setStyle(Style.FILL);
		temp2.setStrokeWidth(1f);
		temp2 = new Paint();
		temp2.setColor(Color.RED);
		temp2.setAntiAlias(true);
		temp2.setStyle(Style.FILL);
		temp2.setStrokeWidth(1f);

		badPaint = new Paint();
		badPaint.setColor(0xFF30FF30);
		badPaint.setAntiAlias(true);
		badPaint.setStyle(Style.FILL);
		badPaint.setStrokeWidth(1f);
		textWidth = 28;
		// Replaces the 28 above with the measured width of four digits at the 10 dp text size.
		textWidth = textPaint.measureText("0000");
	}

	@Override
	public final boolean isInEditMode() {
		return true;
	}
	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		gpsData = AFTrack.getGpsTracker();
    	// Scale chosen so that maxY 99 nearly fills the five-row bar: with rowHeight 20 it is
    	// about 1.0101, so 50 gives 50 px and 99 gives 99 px of the 100 px frame.
    	double pixelsPerUnit = 4.9999*rowHeight/99; 
        if (satellites == null)
        	return;
        
        synchronized (gpsData.satelliteMap) {
			satellites.clear();
			satellites.putAll(gpsData.satelliteMap);
        }
        {
        	synchronized(satellites) {
	        	TileRange satellite;
	        	final Iterator iterator = satellites.values().iterator();
	        	int row=0;
	        	while(iterator.hasNext())
	        	{
	        		satellite = (TileRange)iterator.next();
	            	// Status box at the left of the row, rowHeight square, starting at x 3.
	            	barRect.set(3, row*(rowHeight+2)+8, rowHeight+3, row*(rowHeight+2)+8 + rowHeight);
	          	  canvas.drawRect(barRect, barFramePaint);
	               

	               
	            	barRect.set(5+rowHeight, row*(rowHeight+2)+8, 5+rowHeight + 5*rowHeight, row*(rowHeight+2)+8 + rowHeight);
	            	canvas.drawRect(barRect, barFramePaint);
	               int strength = satellite.maxY;
	               int width = (int) (strength * pixelsPerUnit);
	               // Values above 99 draw an empty bar instead of running past the frame.
	               if (strength > 99)
	            	   width = 0;
               
	            	barRect.set(5+rowHeight, row*(rowHeight+2)+8, 5+rowHeight +width, row*(rowHeight+2)+8 + rowHeight);
	            	canvas.drawRect(barRect, barPaint);
	            	
	               // The number text starts just after the bar frame at 6*rowHeight+8, and the
	               // value text starts textWidth further right; both use the row's bottom edge as
	               // baseline.
	               canvas.drawText(String.format("%d", satellite.minX), 5*rowHeight + rowHeight+8 , row*(rowHeight+2)+8 + rowHeight, textPaint);
	               canvas.drawText(String.format("%d", satellite.maxY), textWidth + 8 + rowHeight + rowHeight*5 , row*(rowHeight+2)+8 + rowHeight, textPaint);
	               
	
	               
	               // Valid satellites numbered below 64 get a green fill inside the box, and valid
	               // ones from 64 up get the 0xFF30FF30 paint; invalid ones keep an empty box. The
	               // fill is inset by 1 px.
	               if (Integer.valueOf(satellite.minX) < 64 && satellite.valid)
	               {
	            	   barRect.set(4, row*(rowHeight+2)+9, rowHeight + 4 - 2, row*(rowHeight+2)+ 7 + rowHeight);
	            	   canvas.drawRect(barRect, goodPaint);
	               }
	               else if (Integer.valueOf(satellite.minX) > 63 && satellite.valid)
	               {
	            	   barRect.set(4, row*(rowHeight+2)+9, rowHeight + 4 - 2, row*(rowHeight+2)+ 7 + rowHeight );
	            	   canvas.drawRect(barRect, badPaint);
	               }
	               
	               
	               row++;
	               
	        	}
        	}
        }
	}
    @Override
    public final void onSizeChanged (int w, int h, int ow, int oh) {
    	centerY = h/2-10;
    	final Point center = new Point(w / 2, centerY + 10);
                       
    	Resources r = getResources();
    	final float density = r.getDisplayMetrics().density;

    	// 10 dp converted to px, for example 20 at density 2; the next draw uses the new value.
    	rowHeight = (int)(10*density);
        final float deltaX = w / 9f; 
        final float deltaY = h / 9f; 
    	final int left = 0*(int)(deltaX);
    	final int top = 0*(int)(deltaY);
    	final int right = left + (int)(deltaX);
    	final int bottom = top + (int)(deltaY);

    	// Top-left ninth of the view, computed the same way as in the compass view.
    	hitRect.set(left, top, right, bottom);
    	super.onSizeChanged(w, h, ow, oh);
    }

	@Override
	public final boolean onTouchEvent(MotionEvent e) {
        // Lifting the finger calls performClick unless the view is clickable, where the default
        // handling below clicks.
        final int action = e.getAction();
        switch (action) {
        	case MotionEvent.ACTION_UP:
        		if (!isClickable()) performClick();

        }
        return super.onTouchEvent(e);
	}
}
