/*
 * Draws a satellite sky plot: three concentric rings, then one filled dot per satellite placed by
 * its maxX angle and minY elevation, with its minX number written over the dot. onSizeChanged must
 * run before the first onDraw, because it creates center and sets radius, and drawing reads both.
 * Each onDraw fetches the tracker from AFTrack and copies its satelliteMap into the satellites
 * field while holding that map's lock. It then draws from the copy, so the tracker can change its
 * own map during drawing. The colour of each dot is chosen from the satellite's number range and
 * its valid flag.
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
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import de.dortetia.aftrack.AFTrack;
import app.log.Log2;
import app.track.GpsTracker;
import app.track.TileRange;

import java.util.HashMap;
import java.util.Iterator;

public class SatCompassView extends AppCompatImageView {

 	/**
 	 * Top-left ninth of the view, set in onSizeChanged; for a 900 by 200 view it becomes (0, 0,
 	 * 100, 22), since 200/9 is truncated to 22.
 	 */
 	public final Rect hitRect = new Rect();       
 	/**
 	 * Replaced from AFTrack at the start of every onDraw, so a tracker passed to setGPSData only
 	 * lasts until the next draw.
 	 */
 	public GpsTracker gpsData = null;

	/**
	 * Emptied and reused for each label, so no new builder is created per satellite.
	 */
	public final StringBuilder labelBuilder = new StringBuilder();
    public final Rect textBounds = new Rect(); 
    public final Paint textPaint;
    public final float density;
    
	/**
	 * Per-frame copy of the tracker's satellite map, cleared and refilled on every draw; its
	 * values are read as TileRange.
	 */
	public final HashMap satellites;
	
	final public Paint ringPaint;

	final public Paint goodPaint;
	final public Paint blueGrayPaint;
	final public Paint darkBlueGrayPaint;
	final public Paint darkGreenPaint;
	final public Paint amberPaint;
	final public Paint redPaint;

	public int radius;
	public Point center;

	public SatCompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float displayDensity = Resources.getSystem().getDisplayMetrics().density;

		satellites = new HashMap();
	  	textPaint = new Paint();
    	textPaint.setColor(Color.LTGRAY);
    	textPaint.setAntiAlias(true);
    	textPaint.setTextSize((int)(10 * displayDensity));
    	textPaint.setTextAlign(Align.LEFT);
    	textPaint.setTypeface(Typeface.DEFAULT);
    	textPaint.getTextSize();

		ringPaint = new Paint();
		ringPaint.setColor(Color.LTGRAY);
		ringPaint.setAntiAlias(true);
		ringPaint.setStyle(Style.STROKE);
		ringPaint.setStrokeWidth(1f);

        Paint temp = new Paint();
        temp.setColor(Color.LTGRAY);
        temp.setAntiAlias(true);
        temp.setStyle(Style.FILL);
        temp.setStrokeWidth(1f);

        goodPaint = new Paint();
        goodPaint.setColor(Color.GREEN);
        goodPaint.setAntiAlias(true);
        goodPaint.setStyle(Style.FILL);
        goodPaint.setStrokeWidth(1f);
	
        temp = new Paint();
        temp.setColor(Color.YELLOW);
        temp.setAntiAlias(true);
        temp.setStyle(Style.STROKE);
        temp.setStrokeWidth(2f);

        amberPaint = new Paint();
        amberPaint.setColor(Color.YELLOW);
        amberPaint.setAntiAlias(true);
        amberPaint.setStyle(Style.FILL);
        amberPaint.setStrokeWidth(1f);

        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setAntiAlias(true);
        redPaint.setStyle(Style.FILL);
        redPaint.setStrokeWidth(1f);        
        redPaint.setColor(Color.RED);
        redPaint.setAntiAlias(true);
        
        darkGreenPaint = new Paint();
        darkGreenPaint.setColor(0xFF30C230);
        darkGreenPaint.setAntiAlias(true);
        darkGreenPaint.setStyle(Style.FILL);
        darkGreenPaint.setStrokeWidth(1f);        
        darkGreenPaint.setColor(0xFF30C230);
        darkGreenPaint.setAntiAlias(true);
        
        blueGrayPaint = new Paint();
        blueGrayPaint.setColor(0xFF2F882F);
        blueGrayPaint.setAntiAlias(true);
        blueGrayPaint.setStyle(Style.FILL);
        blueGrayPaint.setStrokeWidth(1f);        
        blueGrayPaint.setColor(0xFF2F882F);
        blueGrayPaint.setAntiAlias(true);

        darkBlueGrayPaint = new Paint();
        darkBlueGrayPaint.setColor(0xFF2F882F);
        darkBlueGrayPaint.setAntiAlias(true);
        darkBlueGrayPaint.setStyle(Style.FILL);
        darkBlueGrayPaint.setStrokeWidth(1f);        
        darkBlueGrayPaint.setColor(0xFF2F882F);
        darkBlueGrayPaint.setAntiAlias(true);

		density = getResources().getDisplayMetrics().density;
	}


	@SuppressWarnings("boxing")
    @Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
			gpsData = AFTrack.getGpsTracker();
		canvas.drawCircle(center.x, center.y, radius, ringPaint);
		// The inner rings use integer division, so with radius 100 they get radii 66 and 33 rather
		// than exact thirds.
		canvas.drawCircle(center.x, center.y, radius / 3 * 2, ringPaint);
		canvas.drawCircle(center.x, center.y, radius / 3, ringPaint);
        
        // Copying while holding the lock of the tracker's map keeps the iteration below free of
        // changes made by the tracker.
        synchronized (gpsData.satelliteMap) {
			satellites.clear();
			satellites.putAll(gpsData.satelliteMap);
        }

        final double db0 = 90;

        if (satellites == null)
        	return;
        {
        	TileRange satellite;
        	Iterator iterator = satellites.values().iterator();

        	while (iterator.hasNext()) {
        		satellite = (TileRange)iterator.next();
                
               // azimuth in degrees to radians, turned so that north points up
               double degree = satellite.maxX;
               // Worked numbers: maxX 0 gives -1.57, so cos is about 0 and sin about -1, which
               // puts the dot straight above the centre; maxX 90 gives 0, which puts it to the
               // right of the centre.
               degree = degree * 3.14/180 - 1.57;
 
               double cosx = Math.cos(degree);
               double sinx = Math.sin(degree);

               // the higher the elevation, the closer to the centre
               // Distance from the centre is radius * (1 - elevation/90). With radius 90,
               // elevation 30 gives 60 px and elevation 90 gives 0.
               cosx *= radius - radius * satellite.minY/db0;  
               cosx += center.x;

               sinx *= radius - radius * satellite.minY/db0;  
               sinx += center.y;

               int satX = (int) cosx;
               int satY = (int) sinx;
              
               // The number picks the paint. Valid satellites numbered 32 or below are green, 33
               // to 64 yellow, 65 to 96 the 0xFF30C230 green, and 201 to 235 or 236 to 279 the
               // 0xFF2F882F paint. Any invalid satellite, or a number in none of these ranges, is
               // red.
               int satId = satellite.minX;
               
               Paint paint;
               if (satId > 32 && satId < 65 && satellite.valid)
            	   paint = amberPaint;
               else
    			if  (satId > 64 && satId < 97 && satellite.valid)
                       paint = darkGreenPaint;
               else
            	if (satId > 200 && satId < 236 && satellite.valid)
            		paint = blueGrayPaint;
               else
               if (satId > 235 && satId < 280 && satellite.valid)
            	   paint = darkBlueGrayPaint;
               else
               if (satId < 33 && satellite.valid)
            	   paint = goodPaint;
               else
            	   paint = redPaint;
               
               // The dot radius is 8 dp, for example 16 px at density 2.
               canvas.drawCircle(satX, satY, (float)(density*8), paint);
               labelBuilder.setLength(0);
               labelBuilder.append( satellite.minX);

               textPaint.getTextBounds(labelBuilder.toString(), 0, labelBuilder.length(), textBounds);
               // Moving left by half the text width and down by half of the negative top offset
               // centres the label on the dot; bounds with right 20 and top -14 draw at satX - 10,
               // satY + 7.
               canvas.drawText(labelBuilder.toString(), satX - textBounds.right/2, satY - textBounds.top/2, textPaint);
        	}
        }
	}

    @Override
    public final void onSizeChanged (int w, int h, int ow, int oh) {
    	// The plot hangs 10 px below the top edge: h 200 gives radius 90 and center (w/2, 100), so
    	// the outer ring spans y 10 to 190.
    	radius = (int)(h/2 - 10);
    	center = new Point(w / 2, radius + 10);
                       
    	final float deltaX = w / 9f; 
    	final float deltaY = h / 9f; 
    	final int left = 0*(int)(deltaX);
    	final int top = 0*(int)(deltaY);
    	final int right = left + (int)(deltaX);
    	final int bottom = top + (int)(deltaY);

    	hitRect.set(left, top, right, bottom);
    	super.onSizeChanged(w, h, ow, oh);
    }
    public void setGPSData(GpsTracker gpsData) {
		this.gpsData = gpsData;		
	}
	@Override
	public final boolean onTouchEvent(MotionEvent e) {
		return super.onTouchEvent(e);
	}

	@Override
	public void setImageResource(int resId) {
		// An OutOfMemoryError while loading the image is logged and not rethrown, so callers never
		// see it.
		try {
			super.setImageResource(resId);
		}
		catch(OutOfMemoryError e)
		{
			Log2.error("AFTrack-Lite", "OOM ", e);
		}
	}

}
