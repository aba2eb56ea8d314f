/*
 * A plain, mutable holder for one recorded point, with public fields and no behaviour.
 */
package app.track;

import android.graphics.Point;

public final class TrackPoint2 {
	  

    public long timestamp;
    /**
     * notes starts as an empty string rather than null. name has no default.
     */
    public String notes = "";

    public double latitude;
    public double longitude;
	public double accuracy;
	public double speed;
	public double heading;
	public Point screenPoint;
	public double distance;
    public String name;
	public int pointIndex;

	public TrackPoint2() {
	}	
    
}
