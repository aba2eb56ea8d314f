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
	public Paint paint;
	public int radius = 16;
	public int handLength = 8;
	private boolean densityApplied;
	
	public CompassButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.paint = new Paint();
		this.paint.setColor(0xffffffff);
		this.paint.setAntiAlias(true);
		this.paint.setStyle(android.graphics.Paint.Style.STROKE);
		this.paint.setStrokeWidth(3);
		
		// 16711680 is 0x00FF0000, whose alpha byte is zero, so the background is fully
		// transparent.
		setBackgroundColor(16711680);
	}

    @Override
    public final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        int x1 = getWidth();
        int y1 = getHeight();
        int k = x1 / 2;
        int l = y1 / 2;
        
        String s = AFTrack.currentTrackName;
        // Any other mode leaves the angle at 0, so the hand points straight up.
        double f3 = 0.0;
        
        if(MapFragmentBase.mapMode == 1)
        {
            f3 = 360F-AFTrack.getMapSettings().getBearing();
            f3 = f3 - (0);
        } else
        if(MapFragmentBase.mapMode == 2)
        {
            f3 = 360.0 - AFTrack.getGpsTracker().trueBearing;
            f3 = f3 - -(0F);
        } else
        if(MapFragmentBase.mapMode == 3)
        {
        	f3 = 360F-MapFragmentBase.pendingScale;
            f3 = f3 - (0);
        }
        
        // wasAttached takes precedence over mapMode for both the angle and the ring shape.
        if(MapFragmentBase.wasAttached)
        {
            f3 = 360F - AFTrack.getMapSettings().dilution;
            f3 = f3 - (0);
        }
        
        if(MapFragmentBase.wasAttached || MapFragmentBase.mapMode == 1) 
        {
        	// ring
            canvas.drawCircle(k, l, radius, this.paint);
		} 
        else if (MapFragmentBase.mapMode == 2) 
        { 
        	// ring and square
        	canvas.drawCircle(k, l, radius, this.paint);
        	float radius2 = radius;
        	canvas.drawRect((float) k - radius2, (float) l - radius2,
        			(float) k + radius2, (float) l + radius2, this.paint);
		} 
        else if(MapFragmentBase.mapMode == 3)
        {
        	// 2 rings
            canvas.drawCircle(k, l, radius, this.paint);
        	float radius2 = radius / 2;
        	canvas.drawCircle(k, l, radius2, this.paint);
        }
        else
        {
        	// square
        	float radius2 = radius;
        	canvas.drawRect((float) k - radius2, (float) l - radius2,
        			(float) k + radius2, (float) l + radius2, this.paint);
        }
        
        double d = (Math.PI * (double) f3) / 180D;
        // The tip sits twice handLength from centre, measured clockwise from up because screen y
        // grows downward; f3 0 with handLength 16 gives (k, l-32).
        int k1 = k + (int) (Math.sin(d) * 2D * (double) handLength);
        int l1 = l - (int) (Math.cos(d) * 2D * (double) handLength);
        // The back corners sit handLength from centre at f3 plus and minus 120 degrees; for f3 0
        // and handLength 16 they are (k+13, l+8) and (k-13, l+8).
        d = (((double) f3 + 120D) / 180D) * Math.PI;
        
        int i2 = (int) (Math.sin(d) * (double) handLength * 1.0D);
        int j2 = (int) (Math.cos(d) * (double) handLength * 1.0D);
        d = (((double) f3 - 120D) / 180D) * Math.PI;
        int k2 = (int) (Math.sin(d) * (double) handLength * 1.0D);
        int l2 = (int) (Math.cos(d) * (double) handLength * 1.0D);
        int i3 = k + i2;
        int j3 = l - j2;
        canvas.drawLine(k, l, i3, j3, paint);
        i3 = k + k2;
        j3 = l - l2;
        canvas.drawLine(k, l, i3, j3, paint);
        canvas.drawLine(k1, l1, k + i2, l - j2, paint);
        canvas.drawLine(k1, l1, i3, j3, paint);
    }

    @Override
    public final void onSizeChanged(int x1, int y1, int i, int j)
    {
        // Scales radius by screen density and keeps handLength at half of it; density 2.0 turns 16
        // into 32 and handLength into 16.
        float density = getResources().getDisplayMetrics().density;
        if (!densityApplied)
        {
            radius = (int) (density * radius);
            densityApplied = true;
        }
        handLength = radius / 2;
        super.onSizeChanged(x1, y1, i, j);
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent motionevent)
    {
            return super.onTouchEvent(motionevent);
    }
    
}
