/*
 * Collects GPS fixes per track id into PointBuffer objects, storing each fix as a GeoPoint2 in
 * integer micro-degrees. addLocation creates a buffer the first time a track id is seen.
 * setStartIndex empties each buffer's cache on a zoom change and leaves the recorded points alone.
 * The two query methods scan all buffers to report whether any track can form a line and how many
 * points are held in total.
 */
package app.overlay2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import de.dortetia.aftrack.AFTrack;

import app.log.GeoPoint2;
import app.files.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class TrackOverlay extends OverlayBase {
	/**
	 * Keys are track ids boxed as Long by addLocation; values are PointBuffer instances.
	 */
	public final HashMap trackBuffers = new HashMap();
	public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
    public TrackOverlay(FragmentActivity activity) {
    	super(activity);
        Paint redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        new Paint(Paint.ANTI_ALIAS_FLAG);
        new Path();
        getPrefs();
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(Color.YELLOW);
        fillPaint.setStrokeWidth(2);
        // Alpha 64 of 255 makes the yellow fill about a quarter opaque.
        fillPaint.setAlpha(64);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);        
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        redPaint.setAlpha(128);
        redPaint.setStrokeJoin(Paint.Join.ROUND);        
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        greenPaint.setAlpha(128);    
        greenPaint.setStrokeJoin(Paint.Join.ROUND);		
        
        trackBuffers.clear();
    }    
    
    @Override
    public final void draw(Canvas canvas, View view)  {
    }


    @Override
    public final void setStartIndex(int zoom) {
    	Iterator<PointBuffer> it = trackBuffers.values().iterator();
		while(it.hasNext()) {   
			PointBuffer buffer=it.next();
			{
				new ArrayList();
			    ArrayList arraylist = buffer.cache;	          
	            arraylist.clear();	
	             
			}
       } 
    }
    


	/**
	 * Latitude and longitude become integer micro-degrees, so 52.52 is stored as 52520000 and any
	 * further digits are truncated. Altitude is truncated to whole units.
	 */
	public final void addLocation(long track, Location location) {		
		
		 // A missing key and a key mapped to null both get a fresh buffer. The key is autoboxed to
		 // Long, so a lookup with an Integer key would not find it.
		 if(trackBuffers.get(track)==null)  {
			 trackBuffers.put(track, new PointBuffer());
		 }        
		 
		 ((PointBuffer) trackBuffers.get(track)).points.add(new GeoPoint2((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6), (int)location.getAltitude()));
	}
	 	
    
   	/**
   	 * Returns true as soon as one buffer holds two or more points, the least that forms a segment.
   	 * Returns false when there are no tracks or every track has a single point.
   	 */
   	public boolean getDrawablePoints() {
   		int size=0;
		Iterator<PointBuffer> it = this.trackBuffers.values().iterator();
		while(it.hasNext()) {   
			PointBuffer buffer=it.next();
		    ArrayList arraylist = buffer.points;	          
		    size=arraylist.size();
	        if (size>1) 
	          	return true;
			
       } 
	    return false;			
	}	
	
	/**
	 * Totals the points of all tracks; returns 0 before any location has been added.
	 */
	public int getNumberOfPoints() {   
   		int size=0;
		Iterator<PointBuffer> it = this.trackBuffers.values().iterator();
		while(it.hasNext()) {   
			PointBuffer buffer=it.next();
		    ArrayList arraylist = buffer.points;	          
		    size+=arraylist.size();		    
       } 
	    return size;				
	}

	@Override
	public final void release() {		
	}

	@Override
	public void getPrefs() {
		FileUtils.getZoom(AFTrack.getAppContext());		
	}   
	
	/**
	 * Paint.setColor replaces the alpha too, so the alpha 64 set in the constructor is kept only
	 * if value carries it.
	 */
	public void setColor(int value) {
		fillPaint.setColor(value);
	}

}
