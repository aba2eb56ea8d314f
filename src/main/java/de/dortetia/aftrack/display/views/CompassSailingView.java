/*
 * Draws a heading-up sailing compass as an Android view: a fixed ring with port and starboard
 * arcs, a compass rose turned against the heading, wind and heading-range marks, a polar speed
 * curve, angle lines and an optional waypoint pointer. onSizeChanged paints the ring and the rose
 * into two full-view bitmaps, and onDraw draws those bitmaps and then the live parts over them on
 * each frame. Geometry is in design units where 320 units span the view height less 20 pixels,
 * converted by scale and measured from centerX and centerY, which both methods recompute. Live
 * data comes from the static location, from the filters of AFTrack's GPS tracker and from
 * RouteManager, while bearing, compassUse, magNorth and waypointMode are set by callers through
 * the setters before a redraw.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import de.dortetia.aftrack.AFTrack;

import app.files.FileUtils;
import app.track.ExtendedLocation;
import app.track.RouteCalculator;
import app.track.RouteManager;
import app.track.WaypointManager;
import polar.PolarData;
import app.log.GeoFormat;
import util.StringUtils;

public class CompassSailingView extends View {
	
    /**
     * Zero means the scale has not been fixed yet; the first onDraw or onSizeChanged that finds it
     * zero copies getHeight() into it, and from then on the scale and stroke widths stay based on
     * that height even if the view is resized.
     */
    public int viewHeight = 0;
    
	/**
	 * When true, onDraw takes the heading from magNorth instead of location.getBearing().
	 */
	public boolean compassUse = false;
	public float magNorth 	= 0; 
	//	that's the current bearing
	public float bearing;
	
	/**
	 * 1 draws a pointer with a tail, 2 a pointer with a course line, an offset line and dot marks;
	 * any other value draws no waypoint graphics.
	 */
	public int waypointMode = 0;
	
	/**
	 * Half the view size in pixels, using integer division, so a 301-pixel-wide view gives 150;
	 * every toScreen call is relative to these.
	 */
	public float centerX;
	public float centerY;
	
    /**
     * Painted by onSizeChanged and drawn by onDraw before any rotation, so its ticks and port and
     * starboard arcs stay fixed on screen.
     */
    public Bitmap ringBitmap;
    /**
     * Painted by onSizeChanged and drawn after the canvas is turned by 360 - heading, so its
     * letters and ticks turn against the heading.
     */
    public Bitmap roseBitmap;

    public Paint bitmapPaint;

	/**
	 * Cached bounds of the port and starboard band; onSizeChanged rebuilds them only when the
	 * centre has moved.
	 */
	public RectF arcBounds;
	/**
	 * Radii in design units, turned into pixels through scale: ring minor ticks run from minRadius
	 * to arcRadius and the 30-step ticks out to labelRadius.
	 */
	public final float minRadius	 = 103f; public final float arcRadius 	= 112.0f; public final float labelRadius = 115.0f;
	/**
	 * Radius of the path that carries the '0' label, and the outer radius of the target arrow
	 * outline.
	 */
	public final float tickRadius	 = 104f; 
	
	/**
	 * Reused by both waypoint modes; each drawing step calls reset before adding its points.
	 */
	public final Path path = new Path();
	
	public Paint yellowStrokePaint;
	public Paint gridPaint;
	public Paint whiteLinePaint;
	public Paint bearingPaint;
	public Paint headingPaint;
	public Paint grayPaint;
	public Paint arcPaint;
	public Paint yellowPaint;
	public Paint tickPaint;
	public Paint dashedRedPaint;
	public Paint dashedPaint;
	public Paint 	 centerTextPaint;
	public Paint 	 whiteTextPaint;
	public Paint 	 smallTextPaint;
	public Paint 	 northTextPaint;
	
	/**
	 * Holds the label path built last; each label replaces it with a new Path.
	 */
	public 	Path 	 textPath;

	/**
	 * Static, so every instance reads the same object and setLocation replaces it for all of them;
	 * each constructor also replaces it with a fresh ExtendedLocation.
	 */
	public static ExtendedLocation location;

	/**
	 * Pixels per design unit; it stays 1 until the first size is known, so sizes set in the
	 * constructor are raw pixels. For a height of 660, (660 - 20) / 320 gives 2, and a radius of
	 * 124 units becomes 248 pixels.
	 */
	public float scale = 1f;
	
	/**
	 * Maps a design-unit offset to a pixel x around centerX; toScreenY does the same for y, where
	 * positive values go down the screen.
	 */
	public final float toScreenX(final double v) {
		return centerX + toPixels(v);
	}

	public final float toScreenY(final double v) {
		return centerY + toPixels(v);
	}
	
	/**
	 * Scales design units to pixels with no offset, for radii, stroke widths and text sizes.
	 */
	public final float toPixels(final double v) {
		return (float) (scale * v);
	}	
		
	/**
	 * Builds every paint once. Sizes set here through toPixels use scale 1; onSizeChanged and
	 * onDraw reset the stroke widths and text sizes they list once viewHeight is known, while
	 * centerTextPaint and the text size of tickPaint keep the values set here.
	 */
	public CompassSailingView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		// An alpha of zero makes the background fully transparent, so only what onDraw paints is
		// seen.
		this.setBackgroundColor(0x00ff0000);
		
        arcPaint = new Paint();
        arcPaint.setColor(0xff00ff00);
        arcPaint.setStrokeWidth(20.0f);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Style.STROKE);
        
        yellowPaint = new Paint();
        yellowPaint.setColor(0xffffff00);
        yellowPaint.setAntiAlias(true);
        yellowPaint.setStyle(Style.FILL);
        
        yellowStrokePaint = StringUtils.copyPaint(yellowPaint, 1);
        yellowStrokePaint.setColor(0xffffff00);
        yellowStrokePaint.setAntiAlias(true);
        yellowStrokePaint.setStyle(Style.STROKE);
        
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // 3 below 240 dpi and 5 at or above it; the value is handed to StringUtils.copyPaint for
        // tickPaint.
        float ticsBaseStrokeWidth = dm.densityDpi < 240 ? 3 : 5;

        tickPaint = StringUtils.copyPaint(yellowStrokePaint, ticsBaseStrokeWidth);
        tickPaint.setAntiAlias(true);
        tickPaint.setColor( Color.WHITE );
        tickPaint.setStrokeWidth(3);
        tickPaint.setStyle(Style.STROKE);
        tickPaint.setTextSize(toPixels(24));
        
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor( Color.RED );
        gridPaint.setStrokeWidth(toPixels(0.5));
        
        whiteLinePaint = new Paint();
        whiteLinePaint.setAntiAlias(true);
        whiteLinePaint.setColor( Color.WHITE );
        whiteLinePaint.setStrokeWidth(toPixels(2));
        
        bearingPaint = new Paint();
        bearingPaint.setAntiAlias(true);
        bearingPaint.setColor(Color.argb(255,255,0,0));       
        
        headingPaint = StringUtils.copyPaint(bearingPaint, 6);
        headingPaint.setAntiAlias(true);
        headingPaint.setColor(Color.BLACK);
        headingPaint.setStrokeWidth(toPixels(2));
        headingPaint.setStyle(Style.STROKE);        
        
        grayPaint = new Paint();
        grayPaint.setAntiAlias(true);
        grayPaint.setColor(Color.GRAY);
        grayPaint.setStrokeWidth(toPixels(2));
        grayPaint.setStyle(Style.STROKE);         
        
        dashedRedPaint = new Paint();
        dashedRedPaint.setAntiAlias(true);
        dashedRedPaint.setColor(Color.RED);
        dashedRedPaint.setStrokeWidth(toPixels(2));
        // Dash pattern of 3 on and 3 off for the polar speed rings; dashedPaint below uses 15 on
        // and 3 off.
        dashedRedPaint.setPathEffect(new DashPathEffect(new float[]{3,3}, 1));
        dashedRedPaint.setStyle(Style.STROKE);        
        
        dashedPaint = new Paint();
        dashedPaint.setAntiAlias(true);
        dashedPaint.setColor(Color.BLACK);
        dashedPaint.setStrokeWidth(toPixels(2));
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{15,3}, 1));
        dashedPaint.setStyle(Style.STROKE);
        
        centerTextPaint = new Paint();
        centerTextPaint.setAntiAlias(true);
        centerTextPaint.setColor(Color.BLACK);
        centerTextPaint.setTextSize(toPixels(34));
        centerTextPaint.setTextAlign(Align.CENTER);
        
        whiteTextPaint = new Paint();
        whiteTextPaint.setAntiAlias(true);
        whiteTextPaint.setColor(Color.WHITE);
        whiteTextPaint.setTextSize(toPixels(30));
        
        northTextPaint = new Paint();
        northTextPaint.setAntiAlias(true);
        northTextPaint.setColor(Color.RED);
        northTextPaint.setTextSize(toPixels(30));
        
        smallTextPaint = new Paint();
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setColor(Color.WHITE);
        smallTextPaint.setTextSize(toPixels(8));
        
        // Bitmap filtering smooths the rose bitmap when it is drawn onto a rotated canvas.
        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        
        // Gives onDraw a non-null location to read before any caller supplies one.
        location = new ExtendedLocation("GPS"); 
	}
	
	/**
	 * Replaces the static location shared by all instances; nothing here requests a redraw, so the
	 * new values show at the next onDraw.
	 */
	public void setLocation(ExtendedLocation location) {
		CompassSailingView.location = location;
	}
    
	/**
	 * Hands every touch to View's own handling, so this view reacts to touches like a plain View.
	 */
	@Override
	public final boolean onTouchEvent	(final MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
    /**
     * Draws one frame over the cached bitmaps. The canvas is turned by 360 - heading for the rose
     * and the wind marks, then back to the screen frame for the rest, so the polar curve, angle
     * lines and waypoint pointer are drawn heading-up.
     */
    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        
        // Drawn before any rotation, so the ring stays fixed on screen.
        if (ringBitmap != null) {
        	canvas.drawBitmap(ringBitmap, 0, 0, bitmapPaint);
        }

        final int width 	= getWidth();
        final int height 	= getHeight();

        centerX				= width  / 2;
        centerY				= height / 2;
        
        float sinA;
        float cosA;
        
        // Covers a first frame drawn before onSizeChanged has stored a height: fix viewHeight and
        // rescale the paints. The height is taken once, so later resizes keep this first scale.
        if (viewHeight==0) {
        	viewHeight = super.getHeight();      
        	
            scale    		= (viewHeight-20) / 320f;

        	gridPaint.setStrokeWidth(toPixels(0.5));
        	whiteLinePaint.setStrokeWidth(toPixels(2));
        	tickPaint.setStrokeWidth(toPixels(1.5));
        	headingPaint.setStrokeWidth(toPixels(2));
        	grayPaint.setStrokeWidth(toPixels(2));
        	dashedPaint.setStrokeWidth(toPixels(1));
        	dashedRedPaint.setStrokeWidth(toPixels(1));
        	
        	smallTextPaint.setTextSize(toPixels(8));
            whiteTextPaint.setTextSize(toPixels(14));            
            northTextPaint.setTextSize(toPixels(14));
        }
        
        // Recomputed on each frame from the stored height; with viewHeight 340, innerHeight is 320
        // and scale is exactly 1.
        final int innerHeight = viewHeight-20;
        scale = innerHeight / 320f;
        
        // Saved before the waypoint blocks declare a local named bearing that shadows the field.
        float trueNorth		= bearing;
        
        // standard heading, but overwrite it by compass if use for course
        float newHeading 	= location.getBearing();

        if (compassUse) {
        	newHeading = 0f + magNorth;
        }

        // Turning by 360 - heading puts the heading at the top; with a heading of 90, the canvas
        // turns by 270.
        final float rotFix	= 360f - newHeading;
        
        // initially rotate view to current heading  
        canvas.rotate(rotFix, centerX, centerY);

        // In the layout editor only the ring bitmap is shown, since no live data is read past this
        // point.
        if (this.isInEditMode()) {
        	return;
        }
        
        if (roseBitmap!=null) {
        	canvas.drawBitmap(roseBitmap, 0, 0, bitmapPaint);
        }
        
        // rotate inner ring bitmap to current north
        canvas.rotate(newHeading, centerX, centerY);
        
        // rotate view to current heading  
        canvas.rotate(rotFix, centerX, centerY);

        // The two turns just above add up to 360 + (360 - heading), so the wind marks below are
        // drawn in the same frame as the rose.
        ExtendedLocation l = location;
       
        // The code reads the wind angle from the dilution field and the speed from satelliteCount,
        // converted by GeoFormat.msToKnots.
        float trueWind 		=	l.dilution;
        
        float laylineAngle	= 	(float) GeoFormat.msToKnots(l.satelliteCount);
       
        RouteCalculator.getPolarAngle(laylineAngle);
        
        // The heading-range marks are drawn only while the periodic filter reports a non-zero
        // mean; a mean of exactly zero hides them.
        if (AFTrack.getGpsTracker().periodicFilter.getMeanDegrees()!=0) {
            // Subtracting -29 adds it, so these marks sit at 141 units, between the rose ring at
            // 136 and the wind marks at 145 and 149.
            double alarmRadius = arcRadius - -29f;
            // This local shadows the arcBounds field, which keeps the bounds of the ring band.
            RectF arcBounds       = new RectF( centerX-toPixels(alarmRadius)
                    				    , centerY-toPixels(alarmRadius)
                                            , centerX+toPixels(alarmRadius)
                                            , centerY+toPixels(alarmRadius));
             
            // arcPaint is shared with the ring and the target indicator, so its width and colour
            // are set again before each use here.
            arcPaint.setStrokeWidth(toPixels(6));
            
            float deviation = (float) AFTrack.getGpsTracker().periodicFilter.getCircularMeanDegrees();
            
            double[] angleData = AFTrack.getGpsTracker().periodicFilter.getHeadingRange();
            
            // The angleData[0] terms cancel, so sweep is angleData[2] - angleData[1]; with -10 and
            // 15 around the centre, the arc covers 25.
            float sweep = (float) (angleData[2]+angleData[0]-(angleData[0]+angleData[1]));
            
            arcPaint.setColor(Color.BLUE);
            // Subtracting 90 turns an angle measured from the top into a Canvas arc angle, whose 0
            // points right; positive sweeps go clockwise in both.
            canvas.drawArc(arcBounds, (float) (angleData[0]-90+angleData[1]), sweep, false, arcPaint);
            
            arcPaint.setColor(Color.CYAN);
            // Marks the centre angle angleData[0] with a 1.5-wide tick drawn backwards from just
            // past it.
            canvas.drawArc(arcBounds, (float) (angleData[0]-90+1.5), (float) -1.5, false, arcPaint);
            // A positive mean deviation marks the angleData[2] end of the range and a negative one
            // the angleData[1] end, each with a 3-wide tick drawn from that end toward the other;
            // zero adds no end mark.
            if (deviation>0) {
                canvas.drawArc(arcBounds, (float) (angleData[0]-90+angleData[2]), (float) -3, false, arcPaint);
            }
            else if (deviation<0) {
            	canvas.drawArc(arcBounds, (float) (angleData[0]-90+angleData[1]), 3, false, arcPaint);
            }
       }      
        
        // Wind marks: a 5-wide arc at 149 units and a 2-wide arc at 145, both centred on the wind
        // angle. Their stroke width is whatever arcPaint last received, 6 units if the range block
        // ran, otherwise the width left by an earlier drawTargetIndicator or onSizeChanged.
        RectF arcBounds2	  = new RectF( centerX-toPixels(149)
                                          , centerY-toPixels(149)
                                          , centerX+toPixels(149)
                                          , centerY+toPixels(149));
        // cyan, cyan
        arcPaint.setColor(Color.CYAN);
        // With a wind angle of 0, windAngle is -90 and the narrow arc runs from -91 to -89,
        // centred on the top of the rotated frame.
        float windAngle = trueWind - 90;
        canvas.drawArc(arcBounds2, (float) (windAngle - 2.5), 5, false, arcPaint);
        
        arcBounds2	  = new RectF( centerX-toPixels(145)
                                          , centerY-toPixels(145)
                                          , centerX+toPixels(145)
                                          , centerY+toPixels(145));
        canvas.drawArc(arcBounds2, windAngle - 1, 2, false, arcPaint);
        
        // rotate inner ring bitmap to current north
        canvas.rotate(newHeading, centerX, centerY);
     
        // The turn by the heading just above brings the total to two full turns, so drawing from
        // here on is in the unrotated screen frame. The polar curve needs a route model and a
        // speed above zero.
        if ((RouteManager.getRouteModel()!= null) && (location.satelliteCount>0)) {
        	PolarData polarData = RouteManager.getRouteModel();
        	int max = 180;
        	int dif = 30;
         	double speed = GeoFormat.msToKnots(location.satelliteCount);
         	float maxSpeed = 0f;
         	// The maximum is sampled only at 0, 30, ..., 150 degrees, and polarScale makes that
         	// speed reach 90 units. If no sample is above zero, maxSpeed stays 0 and polarScale
         	// is 0, so the curve collapses to the centre.
         	for (int i=0; i<max ; i=i+dif) {
         		float vmg = (float) polarData.speedAt(speed, i);
         		if (maxSpeed < vmg) {
         			maxSpeed = vmg;
         		}
         	}
         	
        	float polarScale = maxSpeed > 0f ? 90f/maxSpeed : 0f;
        	
        	// Ring spacing is maxSpeed / 3 rounded; for maxSpeed 7.5 it is 3, giving rings at 3
        	// and 6 with polarScale 12, so at 36 and 72 units. Below 1.5 it is 0 and no rings are
        	// drawn, and the guard keeps the loop from stepping by zero.
        	int steps = (int)(maxSpeed/3f + 0.5f);
        	
        	if (steps !=0 ) {
	        	for (int i=steps; i<maxSpeed; i=i+steps) {
	        		double radius = i * polarScale;
		        	canvas.drawCircle(toScreenX(0), toScreenY(0),toPixels(radius), dashedRedPaint);
		        	// Each ring is labelled with its speed just above the centre, at the ring's
		        	// top.
		        	canvas.drawText(StringUtils.concat("", i), toScreenX(0), toScreenY(0)-toPixels(radius), smallTextPaint);

	        	}
        	}
        	
         	// This draws 72 segments of 5 degrees, each joining the speed at i-5 to the speed at
         	// i, and the last one closes the curve at 360. RouteManager.getModelValue takes the
         	// wind speed first, like polarData.speedAt above.
         	for (int i=5; i <=360; i=i+5) {
         		float vmg = (float) RouteManager.getModelValue(speed, i-5);
            	float vmg2 = (float) RouteManager.getModelValue(speed, i);
            	
            	// polarScale from the sampled maximum scales each end, so a value equal to
            	// maxSpeed lands at 90 units.
            	vmg =  vmg * polarScale;
            	vmg2 = vmg2 * polarScale;
            	
           		float sinA2 = (float) (FileUtils.sin(-90+i-5) * vmg);
          		float cosA2 = (float) (FileUtils.cos(-90+i-5) * vmg);

           		sinA = (float) (FileUtils.sin(-90+i) * vmg2);
           		cosA = (float) (FileUtils.cos(-90+i) * vmg2);

        		canvas.drawLine(toScreenX(sinA2), toScreenY(cosA2), toScreenX(sinA), toScreenY(cosA), gridPaint);
			}
        }
        
        // Drawn in the screen frame and before the waypoint graphics, so those appear on top.
        drawTargetIndicator(canvas);

        // Pointer with a tail: a filled triangle near the rim pointing at the waypoint bearing,
        // and a line behind it.
        if (this.waypointMode==1) {
        	path.reset();
        	// draw triangle
    	    // to screen (ignore direction, that is always up)
        	double h = newHeading;
        	
        	// from bearing
        	double bearing = trueNorth;
        	
        	// Combines the bearing with 360 - heading through StringUtils.add to place it on the
        	// heading-up screen.
        	double angle = StringUtils.add(bearing, bearing, 360.0 - h, bearing);
        	
        	double alpha = angle + 155;
        	double beta  = angle - 155;
        	
        	// Degrees to radians with 3.14 / 180, minus 1.57 so an angle of 0 points up: at angle
        	// 0, cos is about 0 and sin about -1, and at angle 90 the point lies to the right.
        	// These pointer coordinates are in pixels and do not go through scale.
        	double aa = angle * 3.14 / 180 - 1.57;
        	double ca = Math.cos(aa);
        	// half is in pixels and outer, the tip's radius, is 5 less; with innerHeight 300,
        	// outer is 145.
        	int half = innerHeight / 2;
        	double outer = half - 5;
        	ca = StringUtils.multiply(outer, outer, ca, outer);
        	int x1 = (int) StringUtils.add(centerX, centerX, ca, centerX);
        	double sa = Math.sin(aa);
        	int y1   = (int) StringUtils.add(centerY, centerY, sa * outer, centerY);
        	
        	path.moveTo(x1, y1);
            
        	// The two back corners lie 24 pixels from the tip at angle + 155 and angle - 155, so
        	// the sides flare 25 each way from the line back to the centre; the open path closes
        	// by itself when filled with a FILL paint.
        	double len = 24;
        	
           	double aa2 = alpha * 3.14 / 180 - 1.57;
           	double cA2 = Math.cos(aa2);
           	cA2 = StringUtils.multiply(len, len, cA2, len);
           	int x2 = (int) StringUtils.add(x1, x1, cA2, x1);
           	double sA2 = Math.sin(aa2);
           	int y2 = (int) StringUtils.add(y1, y1, sA2 * len, y1);
           	path.lineTo(x2, y2);
           	   
           	double aa3 = beta * 3.14 / 180 - 1.57;
           	double cA3 = Math.cos(aa3);
           	double sA3 = Math.sin(aa3);
           	path.lineTo((int) (cA3 * len + x1), (int) (sA3 * len + y1));
           	
           	canvas.drawPath(path, yellowPaint); 
   
           	path.reset();
        	
           	// The tail starts 8 pixels inside half, just behind the triangle's tip.
           	double inner = half - 8;
           	double cA21 = Math.cos(aa);
           	cA21 = StringUtils.multiply(inner, inner, cA21, inner);
           	int x3 = (int) StringUtils.add(centerX, centerX, cA21, centerX);
           	double sA21 = Math.sin(aa);
           	path.moveTo(x3, (int) StringUtils.add(centerY, centerY, sA21 * inner, centerY));
           	   
           	double aa31 = (angle + 180) * 3.14 / 180 - 1.57;
           	double cA31 = Math.cos(aa31);
           	// Integer arithmetic: -innerHeight / 2 is evaluated first, so for innerHeight 300,
           	// tail is -150 + 80 = -70, and it is applied along angle + 180.
           	double tail = -innerHeight / 2 + 80;
           	cA31 = StringUtils.multiply(tail, tail, cA31, tail);
           	int x4 = (int) StringUtils.add(centerX, centerX, cA31, centerX);
           	double sA31 = Math.sin(aa31);
           	path.lineTo(x4, (int) StringUtils.add(centerY, centerY, sA31 * tail, centerY));
           	canvas.drawPath(path, yellowStrokePaint); 
        }
        else if (this.waypointMode==2) {
        	
        	// distance to the current waypoint
        	double d = WaypointManager.distanceToCurrentWaypoint();
        	
           	// Same triangle as mode 1, rebuilt with identical steps; a change to its shape has to
           	// be made in both blocks.
           	path.reset();
         	// draw triangle
     	    // to screen (ignore direction, that is always up)
         	double h = newHeading;
         	
         	// from bearing
         	double bearing = trueNorth;
         	
         	double angle = StringUtils.add(bearing, bearing, 360.0 - h, bearing);
         	
         	double alpha = angle + 155;
         	double beta  = angle - 155;
 
         	double aa = 3.14 * angle / 180 - 1.57;
         	double ca = Math.cos(aa);
         	int half = innerHeight / 2;
         	double outer = half - 5;
         	ca = StringUtils.multiply(outer, outer, ca, outer);
         	int x1 = (int) StringUtils.add(centerX, centerX, ca, centerX);
         	double sa = Math.sin(aa);
         	int y1   = (int) StringUtils.add(centerY, centerY, sa * outer, centerY);
         	
         	path.moveTo(x1, y1);
                
         	double len = 24;
            	
            	double aa2 = alpha * 3.14 / 180 - 1.57;
            	double cA2 = Math.cos(aa2);
            	cA2 = StringUtils.multiply(len, len, cA2, len);
            	int x2 = (int) StringUtils.add(x1, x1, cA2, x1);
            	double sA2 = Math.sin(aa2);
            	int y2 = (int) StringUtils.add(y1, y1, sA2 * len, y1);
            	path.lineTo(x2, y2);
            	   
            	double aa3 = beta * 3.14 / 180 - 1.57;
            	double cA3 = Math.cos(aa3);
            	double sA3 = Math.sin(aa3);
            	path.lineTo((int) (cA3 * len + x1), (int) (sA3 * len + y1));
            	
            	canvas.drawPath(path, yellowPaint);    
           	
           	path.reset();
           	
           	// place I
           	double inner = half - 8;
           	double cA21 = Math.cos(aa);
           	cA21 = StringUtils.multiply(inner, inner, cA21, inner);
           	int x3 = (int) StringUtils.add(centerX, centerX, cA21, centerX);
           	double sA21 = Math.sin(aa);
           	path.moveTo(x3, (int) StringUtils.add(centerY, centerY, sA21 * inner, centerY));
              
           	// innerHeight / 4 is integer division before widening to double, so 302 gives 75.
           	double quarter = innerHeight / 4;
           	double cA22 = Math.cos(aa);
           	cA22 = StringUtils.multiply(quarter, quarter, cA22, quarter);
           	int x4 = (int) StringUtils.add(centerX, centerX, cA22, centerX);
           	double sA22 = Math.sin(aa);
           	path.lineTo(x4, (int) StringUtils.add(centerY, centerY, sA22 * quarter, centerY));
           	canvas.drawPath(path, yellowStrokePaint);    
           	
           	path.reset();
     	
           	// place II
           	double aa31 = (angle + 180) * 3.14 / 180 - 1.57;
           	// Line II runs along angle + 180, from outer in to quarter, on the side opposite the
           	// pointer.
           	double cA31 = Math.cos(aa31);
           	int x5 = (int) StringUtils.add(centerX, centerX, cA31 * outer, centerX);
           	double sA31 = Math.sin(aa31);
           	path.moveTo(x5, (int) StringUtils.add(centerY, centerY, sA31 * outer, centerY));
              	
           	double cA32 = Math.cos(aa31);
           	int x6 = (int) StringUtils.add(centerX, centerX, cA32 * quarter, centerX);
           	double sA32 = Math.sin(aa31);
           	path.lineTo(x6, (int) StringUtils.add(centerY, centerY, sA32 * quarter, centerY));
           	canvas.drawPath(path, yellowStrokePaint);    
           	
           	path.reset();
           	
           	// Perpendicular to the bearing; the offset line and one row of dots lie along it.
           	double beta_ = angle + 90;
           	
           	// offset by the waypoint distance, limited to the inner radius
           	double s = quarter * d;
           	// With quarter 75 and d 0.4, s is 30 and is used as is; with d 2, s would be 150 and
           	// is set to 75. The negative case goes through StringUtils.multiply with -1.0.
           	if (Math.abs(s) > quarter) {
           		if (d<0) {
                	s = StringUtils.multiply(quarter, quarter, quarter, -1.0);
           		}
           		else {
                	s = quarter;
           		}
           	}
           	
           	// The offset line joins the quarter-radius points of lines II and I, each shifted by s
           	// along the perpendicular r, so it runs parallel to the course line at distance s; s
           	// of 0 puts it on the course line.
           	double ce = Math.cos(aa31);
           	int x12 = (int) StringUtils.add(centerX, centerX, ce * quarter, centerX);
           	double se = Math.sin(aa31);
           	int y12 = (int) StringUtils.add(centerY, centerY, se * quarter, centerY);
           	
           	double r    = beta_ * 3.14 / 180 - 1.57;
           	double cr   = Math.cos(r) * s;
           	int x22 = (int) StringUtils.add(x12, x12, cr, x12);
           	double sr = Math.sin(r) * s;
           	path.moveTo(x22, (int) StringUtils.add(y12, y12, sr, y12));
           	
           	double cb = Math.cos(aa);
           	int x13 = (int) StringUtils.add(centerX, centerX, cb * quarter, centerX);
           	double sb = Math.sin(aa);
           	int y13 = (int) StringUtils.add(centerY, centerY, sb * quarter, centerY);
           	
           	cr = Math.cos(r) * s;
           	int x23 = (int) StringUtils.add(x13, x13, cr, x13);
           	sr = Math.sin(r) * s;
           	path.lineTo(x23, (int) StringUtils.add(y13, y13, sr, y13));
        	canvas.drawPath(path, yellowStrokePaint);
           	
        	// Dot spacing is a tenth of innerHeight in pixels; three dots go at 1, 2 and 3
        	// spacings along r, three along angle - 90, and one at the centre.
        	int ss = innerHeight / 10;
        	
        	double dot1 = ss * 1;
           	double cd = Math.cos(r);
           	cd 	= StringUtils.multiply(dot1, dot1, cd, dot1);
           	int dx = (int) StringUtils.add(centerX, centerX, cd, centerX);
           	double sd = Math.sin(r);
           	int dy = (int) StringUtils.add(centerY, centerY, sd * dot1, centerY);
           	// Dot radius is 2 pixels and is not scaled.
           	float dotRadius = 2;
          	canvas.drawCircle(dx, dy, dotRadius, yellowStrokePaint);
          	
          	Math.cos(r);
          	Math.sin(r);
          	
          	double dot3 = ss * 3;
          	cd = Math.cos(r);
          	cd = StringUtils.multiply(dot3, dot3, cd, dot3);
          	dx = (int) StringUtils.add(centerX, centerX, cd, centerX);
          	sd = Math.sin(r);
          	canvas.drawCircle(dx, (int) StringUtils.add(centerY, centerY, sd * dot3, centerY), dotRadius, yellowStrokePaint);
          	
          	double dot2 = ss * 2;
          	cd = Math.cos(r);
          	cd = StringUtils.multiply(dot2, dot2, cd, dot2);
          	dx = (int) StringUtils.add(centerX, centerX, cd, centerX);
          	sd = Math.sin(r);
          	canvas.drawCircle(dx, (int) StringUtils.add(centerY, centerY, sd * dot2, centerY), dotRadius, yellowStrokePaint);
          	
          	// angle - 90 points to the side opposite r, so these dots mirror the first three
          	// across the course line.
          	double a    = (angle - 90) * 3.14 / 180 - 1.57;
          	cd = Math.cos(a);
          	dx = (int) StringUtils.add(centerX, centerX, cd * dot1, centerX);
          	sd = Math.sin(a);
          	canvas.drawCircle(dx, (int) StringUtils.add(centerY, centerY, sd * dot1, centerY), dotRadius, yellowStrokePaint);
          	
          	Math.cos(a);
          	Math.sin(a);
          	
          	cd = Math.cos(a);
          	dx = (int) StringUtils.add(centerX, centerX, cd * dot3, centerX);
          	sd = Math.sin(a);
          	canvas.drawCircle(dx, (int) StringUtils.add(centerY, centerY, sd * dot3, centerY), dotRadius, yellowStrokePaint);
          	
          	cd = Math.cos(a);
          	dx = (int) StringUtils.add(centerX, centerX, cd * dot2, centerX);
          	sd = Math.sin(a);
          	canvas.drawCircle(dx, (int) StringUtils.add(centerY, centerY, sd * dot2, centerY), dotRadius, yellowStrokePaint);
         	
        	// The centre dot marks where the two rows of dots meet.
        	canvas.drawCircle(centerX, centerY, dotRadius, yellowStrokePaint);
        }
    }

	/**
	 * Rebuilds the cached bitmaps for the new size, the rose into roseBitmap first, then the ring
	 * into ringBitmap. When the width is 0 it returns with roseBitmap cleared, and onDraw then
	 * draws without the rose.
	 */
	@Override
	public final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The old rose is recycled before one of the new size is made; the field stays null until
		// it is rebuilt below.
		if (roseBitmap != null) {
			roseBitmap.recycle();
			roseBitmap = null;
		}
		
		final int width 		= getWidth();
		
		// A zero width would make Bitmap.createBitmap throw, so nothing is built.
		if (width ==0) { return; }
	    
		final int height 	= getHeight();

	    centerX				= width  / 2;
	    centerY				= height / 2;
	    
	    // scaling
	    if (viewHeight==0) {
        	viewHeight = super.getHeight();      
        	
            scale    		= (viewHeight-20) / 320f;
            
            gridPaint.setStrokeWidth(toPixels(0.5));
        	whiteLinePaint.setStrokeWidth(toPixels(2));
        	
        	tickPaint.setStrokeWidth(toPixels(1.5));
        	
        	headingPaint.setStrokeWidth(toPixels(2));
        	grayPaint.setStrokeWidth(toPixels(2));
        	dashedPaint.setStrokeWidth(toPixels(1));
        	dashedRedPaint.setStrokeWidth(toPixels(1));
        	smallTextPaint.setTextSize(toPixels(8));

        	whiteTextPaint.setTextSize(toPixels(14));            
            northTextPaint.setTextSize(toPixels(14));
    	}

	    // Taken from the stored viewHeight, not from h, so a later resize keeps the first scale.
	    scale = (viewHeight-20) / 320f;

        int mm;
       
        // Full-view ARGB_8888 bitmap, transparent where nothing is drawn, so only the rose covers
        // what lies beneath it.
        roseBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas roseCanvas = new Canvas(roseBitmap);
	    float sinA,cosA;
    	int off 	 	  = 0;

    	// Minor rose ticks every 5, from 124 to 133 units; the skip test drops every multiple of
    	// 30, which already covers 0, 90, 180 and 270, leaving 60 ticks.
    	for (int i=0; i < 360; i=i+5) {
    		// exclude first, ticker for north, or east/south/west, and / 30
     		if ((i==0||i==90||i==180||i==270||i%30==0)) {
    			continue;
    		}
     		
    		mm			  = i;
    		sinA          =  (float) FileUtils.sin(off+mm);
    		cosA          =  (float) FileUtils.cos(off+mm);
    		roseCanvas.drawLine(
    				  toScreenX(sinA*124),toScreenY(124*cosA)
    				, toScreenX(sinA*133),toScreenY(cosA*133)   				
    				, tickPaint);
		}
    	
    	// Major rose ticks every 30, from 124 to 136 units, skipping the four cardinal angles
    	// where the letters go, so 8 lines.
    	for (int i=0; i < 360; i=i+30) {
     		// exclude first, ticker for north, or east/south/west
    		if ((i==0||i==90||i==180||i==270)) {
    			continue;
    		}
    		mm			  = i;
    		sinA          =  (float) FileUtils.sin(off+mm);
    		cosA          =  (float) FileUtils.cos(off+mm);
    		roseCanvas.drawLine(
    				  toScreenX(124*sinA),toScreenY(124*cosA)
    				, toScreenX(sinA*136),toScreenY(cosA*136)   				
    				, whiteLinePaint);
		}

	    String t;
	    
	    // Letters sit at radius 125; each is drawn along a short two-point path that starts just
	    // before its angle, and the second point sets which way the letter is turned.
	    double textRadius = 125;
	    float startX, startY;

		t = "E";
		  
    	startX = (float) (FileUtils.sin(-2) * textRadius);
    	startY = (float) (FileUtils.cos(-2) * textRadius);
        textPath = new Path();
        textPath.moveTo(toScreenX(startX), toScreenY(startY));
        textPath.lineTo(toScreenX((float) (FileUtils.cos(off) * textRadius + startX)), toScreenY((float) (FileUtils.sin(off) * textRadius + startY)));
		roseCanvas.drawTextOnPath(t, textPath, 0, 0, whiteTextPaint);

		t = "S";
		  
    	startX = (float) (FileUtils.sin(88) * textRadius);
    	startY = (float) (FileUtils.cos(88) * textRadius);
        textPath = new Path();
        textPath.moveTo(toScreenX(startX), toScreenY(startY));
        textPath.lineTo(toScreenX((float) (FileUtils.cos(-90) * textRadius + startX)), toScreenY((float) (FileUtils.sin(-90) * textRadius + startY)));
		roseCanvas.drawTextOnPath(t, textPath, 0, 0, whiteTextPaint);
		
		t = "W";

    	startX = (float) (FileUtils.sin(177) * textRadius);
    	startY = (float) (FileUtils.cos(177) * textRadius);
        textPath = new Path();
        textPath.moveTo(toScreenX(startX), toScreenY(startY));
        textPath.lineTo(toScreenX((float) (FileUtils.cos(180) * textRadius + startX)), toScreenY((float) (FileUtils.sin(180) * textRadius + startY)));
		roseCanvas.drawTextOnPath(t, textPath, 0, 0, whiteTextPaint);

		// N uses northTextPaint, which is red; the other three letters use whiteTextPaint.
		t = "N";
	
    	startX = (float) (FileUtils.sin(268) * textRadius);
    	startY = (float) (FileUtils.cos(268) * textRadius);
        textPath = new Path();
        textPath.moveTo(toScreenX(startX), toScreenY(startY));
        textPath.lineTo(toScreenX((float) (FileUtils.cos(-270) * textRadius + startX)), toScreenY((float) (FileUtils.sin(-270) * textRadius + startY)));
        roseCanvas.drawTextOnPath(t, textPath, 0, 0, northTextPaint);

        // Two circles at 124 and 136 units frame the rose ticks.
        roseCanvas.drawCircle(toScreenX(0), toScreenY(0), toPixels(124), tickPaint);
    	roseCanvas.drawCircle(toScreenX(0), toScreenY(0), toPixels(136), tickPaint);

    	// A new full-view bitmap for the fixed ring, drawn by onDraw before any rotation.
    	ringBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
     	Canvas canvas = new Canvas(ringBitmap);
        
        // Bounds and stroke are set the first time and again whenever the centre moves. A
        // radius of 109 units with a 12-unit stroke fills 103 to 115 units, from minRadius to
        // labelRadius.
        if (arcBounds==null || arcBounds.centerX()!=centerX || arcBounds.centerY()!=centerY) {
        	arcBounds 	  = new RectF( centerX-toPixels(arcRadius-3)
                    					, centerY-toPixels(arcRadius-3)
                                        , centerX+toPixels(arcRadius-3)
                                        , centerY+toPixels(arcRadius-3));
            arcPaint.setStrokeWidth(toPixels(arcRadius-minRadius+3));
        }
        
        // port/starboard indicator
        arcPaint.setColor(Color.GREEN);
        // Canvas angles start at the right and go clockwise: green covers -70 to 20 and red covers
        // -110 back to -200, so the two mirror each other and leave a 40-wide gap centred at the
        // top.
        canvas.drawArc(arcBounds, -70, +90, false, arcPaint);
        
        arcPaint.setColor(Color.RED);
        canvas.drawArc(arcBounds, -110, -90, false, arcPaint);
     
        // Ring minor ticks every 5, from minRadius to arcRadius, with the same skip rule as the
        // rose.
        for (int i=0; i < 360; i=i+5) {
     		// exclude first, ticker for north, or east/south/west, and / 30
     		if ((i==0||i==90||i==180||i==270||i%30==0)) {
    			continue;
    		}
     		mm			  = i;
    		sinA          =  (float) FileUtils.sin(off+mm);
    		cosA          =  (float) FileUtils.cos(off+mm);
    		canvas.drawLine(
    				  toScreenX(minRadius*sinA),toScreenY(minRadius*cosA)
    				, toScreenX(sinA*arcRadius),toScreenY(cosA*arcRadius)   				
    				, tickPaint);
		}
     	
    	// Ring major ticks every 30, from minRadius to labelRadius, except 270, which is left for
    	// the '0' label; 11 lines.
    	for (int i=0; i < 360; i=i+30) {
     		// exclude the ticker for the "0" label
    		if ((i==270)) {
    			continue;
    		}
    		mm			  = i;
    		sinA          =  (float) FileUtils.sin(off+mm);
    		cosA          =  (float) FileUtils.cos(off+mm);
    		
    		canvas.drawLine(
    				  toScreenX(minRadius*sinA),toScreenY(minRadius*cosA)
    				  ,toScreenX(sinA*labelRadius)
    				  ,toScreenY(labelRadius*cosA)
    				  ,whiteLinePaint);
    	}

    	startX = (float) (FileUtils.sin(-2) * tickRadius);
    	startY = (float) (FileUtils.cos(-2) * tickRadius);
        textPath = new Path();
        textPath.moveTo(toScreenX(startX), toScreenY(startY));
        textPath.lineTo(toScreenX((float) (FileUtils.cos(off) * tickRadius + startX)), toScreenY((float) (FileUtils.sin(off) * tickRadius + startY)));

    	startX = (float) (FileUtils.sin(88) * tickRadius);
    	startY = (float) (FileUtils.cos(88) * tickRadius);
        textPath = new Path();
        textPath.moveTo(toScreenX(startX), toScreenY(startY));
        textPath.lineTo(toScreenX((float) (FileUtils.cos(-90) * tickRadius + startX)), toScreenY((float) (FileUtils.sin(-90) * tickRadius + startY)));

    	startX = (float) (FileUtils.sin(177) * tickRadius);
    	startY = (float) (FileUtils.cos(177) * tickRadius);
        textPath = new Path();
        textPath.moveTo(toScreenX(startX), toScreenY(startY));
        textPath.lineTo(toScreenX((float) (FileUtils.cos(180) * tickRadius + startX)), toScreenY((float) (FileUtils.sin(180) * tickRadius + startY)));

    	// The '0' label is drawn on the path built here, starting at 268 on tickRadius, the same
    	// placement that N has on the rose.
    	startX = (float) (FileUtils.sin(268) * tickRadius);
    	startY = (float) (FileUtils.cos(268) * tickRadius);
        textPath = new Path();
        textPath.moveTo(toScreenX(startX), toScreenY(startY));
        textPath.lineTo(toScreenX((float) (FileUtils.cos(-270) * tickRadius + startX)), toScreenY((float) (FileUtils.sin(-270) * tickRadius + startY)));

		canvas.drawTextOnPath("0", textPath, 0, 0, whiteTextPaint);

        // Circles at minRadius and labelRadius bound the ring band.
        canvas.drawCircle(toScreenX(0), toScreenY(0), toPixels(minRadius), tickPaint);
    	canvas.drawCircle(toScreenX(0), toScreenY(0), toPixels(labelRadius), tickPaint);
	}

	/**
	 * The setters only store their value; it is used at the next onDraw.
	 */
	public void setBearing(final float bearing) {
		this.bearing = bearing;
	}

	public void setCompassUse(final boolean compassUse) {
		this.compassUse = compassUse;
	}

	public void setMagNorth(final float magNorth) {
		this.magNorth = magNorth;
	}

	/**
	 * Values other than 1 and 2 hide the waypoint graphics.
	 */
	public void setWaypointMode(final int mode) {
		this.waypointMode = mode;
	}

	/**
	 * Draws live angle marks in the frame onDraw leaves unrotated: the longitude filter's heading
	 * range as a red and a green arc, black lines at plus and minus the polar angle, grey lines at
	 * plus and minus the polar speed value, and a red line for the wind against the heading. It
	 * leaves arcPaint green with a 10-unit stroke, which the next frame's wind marks inherit when
	 * the range block is skipped.
	 */
	public final void drawTargetIndicator(final Canvas canvas) {
        // Wind angle minus location.getBearing(), turning the wind into the heading-up frame used
        // here.
        float trueWind 		=	location.dilution - location.getBearing();
         
       	ExtendedLocation l =  location;
        
        // get current angle to wind
        float polarAngle		=		RouteCalculator.getPolarAngle((float) GeoFormat.msToKnots(l.satelliteCount));
        float polarSpeed		=		RouteCalculator.getPolarSpeed((float) GeoFormat.msToKnots(location.satelliteCount));

        // Base angle of the arrow outline built at the end: the wind angle plus 2.
        float drawPolarAngle	= location.dilution + 2;
        
        double[] angleData = AFTrack.getGpsTracker().longitudeFilter.getHeadingRange();
        
        float off	= 0; 
 
        // Band centred at 96 units with a 10-unit stroke, so it fills 91 to 101, just inside the
        // ring's inner edge at 103.
        RectF bounds = new RectF( centerX-toPixels(minRadius - 7)
						        , centerY-toPixels(minRadius - 7)
						        , centerX+toPixels(minRadius - 7)
						        , centerY+toPixels(minRadius - 7));
        
        arcPaint.setStrokeWidth(toPixels(arcRadius - minRadius +1));
        
        arcPaint.setColor(Color.RED);
        // Red sweeps angleData[1] and green angleData[2] from the same start, angleData[0] - 90;
        // with -20 and 15 the red arc runs 20 anticlockwise and the green 15 clockwise.
        canvas.drawArc(bounds, (float) (angleData[0]-90), (float) angleData[1], false, arcPaint);
        
        arcPaint.setColor(Color.GREEN);
        canvas.drawArc(bounds, (float) (angleData[0]-90), (float) angleData[2], false, arcPaint);

        // draw lines for polar angle
        canvas.drawLine(
        		toScreenX(0),toScreenY(0)
        		,toScreenX(FileUtils.sin(-90+polarAngle+off) * 115)
        		,toScreenY(FileUtils.cos(-90+polarAngle+off) * 115)
        		,headingPaint);

        // Mirror of the line above, on the other side of the -90 reference.
        canvas.drawLine(
        		toScreenX(0),toScreenY(0)
        		,toScreenX(FileUtils.sin(-90-polarAngle+off) * 115)
        		,toScreenY(FileUtils.cos(-90-polarAngle+off) * 115)
        		,headingPaint);

        // The polar speed value is used as an angle here, mirrored the same way; at 0 or below
        // nothing is drawn.
        if (polarSpeed > 0) {
        	canvas.drawLine(
        			toScreenX(0),toScreenY(0)
        			,toScreenX(FileUtils.sin(-90+polarSpeed+off) * 115)  
        			,toScreenY(FileUtils.cos(-90+polarSpeed+off) * 115)
        			,grayPaint);

        	canvas.drawLine(
        			toScreenX(0),toScreenY(0)
        			,toScreenX(FileUtils.sin(-90-polarSpeed+off) * 115)
        			,toScreenY(FileUtils.cos(-90-polarSpeed+off) * 115)
        			,grayPaint);
        }
        
        // draw line for bearing
        canvas.drawLine(
        		toScreenX(0),toScreenY(0)
        		,toScreenX(FileUtils.sin(trueWind-90+off) * 115)
        		,toScreenY(FileUtils.cos(trueWind-90+off) * 115)
        		,bearingPaint);
          
        // target arrow outline
    	RouteManager.getRouteModel();

    	double arrowAngle = drawPolarAngle - 90;
    	FileUtils.sin(arrowAngle);
    	FileUtils.cos(arrowAngle);

    	double tipAngle = drawPolarAngle + 10 - 90;
    	float sin  = (float) FileUtils.sin(tipAngle);
    	float cos  = (float) FileUtils.cos(tipAngle);
    	
    	// Subtracting -5 adds 5, so the outline spans from startAngle, 5 past the base, to
    	// tipAngle, 10 past it.
    	float startAngle = drawPolarAngle - -5 - 90;
    	float sin1 = (float) FileUtils.sin(startAngle);
    	float cos1 = (float) FileUtils.cos(startAngle);
    	
    	// Oval of radius 104 units, equal to tickRadius, so the arc segment lies on the same
    	// circle as the path's outer points.
    	final RectF oval = new RectF( toScreenX(-93-11)
    	        , toScreenY(-93-11)
    	        , toScreenX(93+11)
    	        , toScreenY(93+11));
    		       
    	    Path path = new Path();
    	    
    		// Outline: in from 94 to 104 units at startAngle, 5 along the oval, then back in to 94
    		// units at tipAngle.
    		float offMark = 10;

    		path.moveTo(  toScreenX(sin1*(tickRadius - offMark))
    					, toScreenY(cos1*(tickRadius - offMark)));
    		
    		path.lineTo(  toScreenX(sin1*tickRadius)
    					, toScreenY(cos1*tickRadius));
    		  
       	    path.arcTo(oval, startAngle, 5);

       	    path.lineTo( toScreenX(sin*(tickRadius - offMark))
    			       , toScreenY(cos*(tickRadius - offMark)));
    }
}
