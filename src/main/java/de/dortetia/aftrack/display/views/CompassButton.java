/*
 * Draws a small white outline compass indicator on an image view: a frame chosen by the map mode
 * and a triangular arrow rotated to an angle taken from map or GPS state. Mode, angle source and
 * the wasAttached flag are read from static state in MapFragmentBase and AFTrack on every draw, so
 * the view only shows changes when it is redrawn. radius and handLength start unscaled and are
 * converted to screen density in onSizeChanged, which also ties the arrow length to the ring.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

public class CompassButton extends android.widget.ImageView 
{
	/**
	 * Shared stroke paint for the frame and the arrow: white, anti-aliased, outline only, 3 pixels
	 * wide.
	 */
	public Paint paint;
	public int radius = 16;
	public int handLength = 8;
	/**
	 * Set after the first density scaling, so later size changes do not multiply radius again.
	 */
	private boolean densityApplied;
	
	public CompassButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.paint = new Paint();
		this.paint.setColor(0xffffffff);
		this.paint.setAntiAlias(true);
		this.paint.setStyle(android.graphics.Paint.Style.STROKE);
		this.paint.setStrokeWidth(3);
		
		// The colour's alpha byte is zero, so the background is fully transparent.
		setBackgroundColor(16711680);
	}

    @Override
    public final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        int width = getWidth();
        int height = getHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        
        double angle = 0.0;
        
        // The hand turns opposite to the source value: a bearing of 90 gives angle 270, so sin is
        // -1 and the tip sits left of centre.
        if(MapFragmentBase.mapMode == 1)
        {
            angle = 360F-AFTrack.getMapSettings().getBearing();
        } else
        if(MapFragmentBase.mapMode == 2)
        {
            angle = 360.0 - AFTrack.getGpsTracker().trueBearing;
        } else
        if(MapFragmentBase.mapMode == 3)
        {
        	angle = 360F-MapFragmentBase.pendingScale;
        }
        
        // When wasAttached is set, it replaces whatever angle the mode chose and also forces the
        // single-ring frame below.
        if(MapFragmentBase.wasAttached)
        {
            angle = 360F - AFTrack.getMapSettings().dilution;
        }
        
        if(MapFragmentBase.wasAttached || MapFragmentBase.mapMode == 1) 
        {
        	// ring
            canvas.drawCircle(centerX, centerY, radius, this.paint);
		} 
        else if (MapFragmentBase.mapMode == 2) 
        { 
        	// ring and square
        	canvas.drawCircle(centerX, centerY, radius, this.paint);
        	float radius2 = radius;
        	canvas.drawRect(centerX - radius2, centerY - radius2,
        			centerX + radius2, centerY + radius2, this.paint);
		} 
        else if(MapFragmentBase.mapMode == 3)
        {
        	// 2 rings
            canvas.drawCircle(centerX, centerY, radius, this.paint);
        	// The division is on ints before the float conversion, so a radius of 33 gives an
        	// inner ring of 16.
        	float radius2 = radius / 2;
        	canvas.drawCircle(centerX, centerY, radius2, this.paint);
        }
        else
        {
        	// square
        	float radius2 = radius;
        	canvas.drawRect(centerX - radius2, centerY - radius2,
        			centerX + radius2, centerY + radius2, this.paint);
        }
        
        // Converts degrees to radians for Math.sin and Math.cos.
        double radians = (Math.PI * angle) / 180D;
        // The tip sits twice handLength from centre, measured clockwise from up because screen y
        // grows downward; angle 0 with handLength 16 gives (centerX, centerY-32).
        int tipX = centerX + (int) (Math.sin(radians) * 2D * handLength);
        int tipY = centerY - (int) (Math.cos(radians) * 2D * handLength);
        // The back corners sit handLength from centre at angle plus and minus 120 degrees; for angle 0
        // and handLength 16 they are (centerX+13, centerY+8) and (centerX-13, centerY+8).
        radians = ((angle + 120D) / 180D) * Math.PI;
        
        // x uses sin and y uses cos so that angles run clockwise from up; the y offsets are
        // subtracted from centerY below.
        int rightX = (int) (Math.sin(radians) * handLength * 1.0D);
        int rightY = (int) (Math.cos(radians) * handLength * 1.0D);
        radians = ((angle - 120D) / 180D) * Math.PI;
        int leftX = (int) (Math.sin(radians) * handLength * 1.0D);
        int leftY = (int) (Math.cos(radians) * handLength * 1.0D);
        int cornerX = centerX + rightX;
        int cornerY = centerY - rightY;
        canvas.drawLine(centerX, centerY, cornerX, cornerY, paint);
        cornerX = centerX + leftX;
        cornerY = centerY - leftY;
        canvas.drawLine(centerX, centerY, cornerX, cornerY, paint);
        // cornerX and cornerY now hold the left corner, so the right corner is rebuilt from its
        // offsets here.
        canvas.drawLine(tipX, tipY, centerX + rightX, centerY - rightY, paint);
        canvas.drawLine(tipX, tipY, cornerX, cornerY, paint);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        float density = getResources().getDisplayMetrics().density;
        if (!densityApplied)
        {
            // With density 2 the default radius of 16 becomes 32, giving handLength 16 and an
            // arrow tip exactly on the ring.
            radius = (int) (density * radius);
            densityApplied = true;
        }
        // This is recomputed on every size change from the already scaled radius, so the tip at
        // twice handLength always reaches the ring.
        handLength = radius / 2;
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent motionevent)
    {
            return super.onTouchEvent(motionevent);
    }
    
}
