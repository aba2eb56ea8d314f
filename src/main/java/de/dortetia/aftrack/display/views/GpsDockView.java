/*
 * Fills a GPS dock panel from the app's GpsTracker with position, altitude, speed, bearing, date
 * and time, satellites or water depth, accuracy and fix status. The label views are static, so
 * every instance writes to the same views, set by the most recent bindViews call. bindViews loads
 * the display preferences and resets the labels. getPrefs also sets needsRefresh, so the next
 * update reloads label texts and units. update does nothing until bindViews has found the views,
 * then rewrites the values on each call.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.view.View;

import app.log.GeoFormat;
import app.track.GpsTracker;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import util.StringUtils;

import java.sql.Date;

public final class GpsDockView extends DockView2 {

    public int locFormat;
    public int speedFormat;
    public int altMeasure;
	/**
	 * Set by getPrefs and cleared by update after it has reset the labels, so changed units appear
	 * on the next update.
	 */
	public boolean needsRefresh;
    public int depthMeasure;
    
    /**
     * Static and null until bindViews runs. update and resetLabels test only posLine1, so all ten
     * are expected to be bound together.
     */
    public static SmallLabelView posLine1;
	public static SmallLabelView posLine2;
	public static SmallLabelView dateLabel;
	public static SmallLabelView timeLabel;
	public static SmallLabelView altLabel;
	public static SmallLabelView satLabel;
	public static SmallLabelView speedLabel;
	public static SmallLabelView accuracyLabel;
	public static SmallLabelView bearingLabel;
	public static SmallLabelView statusLabel;
    
    public GpsDockView(Context context) {
    	super(context);
    }

	@Override
	public void getPrefs() {
		this.locFormat				= GPSPrefs.getLocFormat(AFTrack.getContext());
		this.speedFormat			= GPSPrefs.getSpeedFormat(AFTrack.getContext());
		this.altMeasure				= GPSPrefs.getAltMeasure(AFTrack.getContext());
		this.depthMeasure			= GPSPrefs.getDepthMeasure(AFTrack.getContext());
		
		this.needsRefresh = true;
	}
	
	@Override
	public void bindViews(View view){
		GpsDockView.posLine1 = (SmallLabelView)view.findViewById(R.id.dock_gps_pos1);
		GpsDockView.posLine2 = (SmallLabelView)view.findViewById(R.id.dock_gps_pos2);
		GpsDockView.altLabel = (SmallLabelView)view.findViewById(R.id.dock_gps_alt);
		GpsDockView.speedLabel = (SmallLabelView)view.findViewById(R.id.dock_gps_speed);
		GpsDockView.bearingLabel = (SmallLabelView)view.findViewById(R.id.dock_gps_bearing);
		GpsDockView.dateLabel = (SmallLabelView)view.findViewById(R.id.dock_gps_date);
		GpsDockView.timeLabel = (SmallLabelView)view.findViewById(R.id.dock_gps_time);
		GpsDockView.satLabel = (SmallLabelView)view.findViewById(R.id.dock_gps_sat);
		GpsDockView.accuracyLabel = (SmallLabelView)view.findViewById(R.id.dock_gps_accuracy);
		GpsDockView.statusLabel = (SmallLabelView)view.findViewById(R.id.dock_gps_status);
		getPrefs();
		resetLabels();
	}
    
	public void resetLabels(){
		Resources resources = AFTrack.getContext().getResources();
		// The resources lookup runs before this null check, so AFTrack.getContext() must be
		// available even when no views are bound.
		if (GpsDockView.posLine1 == null)
			return;
		GpsDockView.posLine1.setLabelText("");
		GpsDockView.posLine1.setUnitText("");
		GpsDockView.posLine1.setText("");
		GpsDockView.posLine2.setLabelText("");
		GpsDockView.posLine2.setUnitText("");
		GpsDockView.posLine2.setText("");
		GpsDockView.altLabel.setLabelText(resources.getString(R.string.dock_gps_alt_label));
		GpsDockView.speedLabel.setLabelText(resources.getString(R.string.dock_gps_speed_label));
		GpsDockView.bearingLabel.setLabelText(resources.getString(R.string.dock_gps_bearing_label));
		// altMeasure and speedFormat serve as indices into the unit arrays. A preference value
		// outside an array's range throws ArrayIndexOutOfBoundsException here.
		GpsDockView.altLabel.setUnitText(resources.getStringArray(R.array.entryvalues_list_altmeasure)[this.altMeasure]);
		GpsDockView.speedLabel.setUnitText(resources.getStringArray(R.array.entryvalues_list_speedformat)[this.speedFormat]);
		GpsDockView.bearingLabel.setUnitText("\u00B0");
		GpsDockView.dateLabel.setLabelText(resources.getString(R.string.dock_gps_date_label));
		GpsDockView.dateLabel.setText("");
		GpsDockView.timeLabel.setLabelText(resources.getString(R.string.dock_gps_time_label));
		GpsDockView.timeLabel.setText("");
		GpsDockView.satLabel.setLabelText(resources.getString(R.string.dock_gps_sat_label));
		GpsDockView.satLabel.setText("");
		GpsDockView.accuracyLabel.setLabelText(resources.getString(R.string.dock_gps_accuracy_label));
		GpsDockView.accuracyLabel.setText("");
		GpsDockView.statusLabel.setLabelText(resources.getString(R.string.dock_gps_status_label));
		GpsDockView.statusLabel.setText("");
	};
	
    @Override
    public void update() {
		if (posLine1 == null) // needed if view created but no view inflated yet
			return;
        if (this.needsRefresh) {
        	resetLabels();
        	this.needsRefresh = false;
        }
        GpsTracker gpsTracker = AFTrack.getGpsTracker();
    	final Location current = gpsTracker.location;
    	
    	String locationText[] = GeoFormat.formatLocation(current, this.locFormat);
        // Format 3 sets only the unit text and leaves each line's main text as it was. The other
        // formats also clear the main text, so the formatted position appears only in the unit
        // slot.
        if (this.locFormat == 3) {
        	posLine1.setUnitText(locationText[0]);
    		posLine2.setUnitText(locationText[1]);
        } else {
        	posLine1.setUnitText(locationText[0]);
    		posLine1.setText("");
        	posLine2.setUnitText(locationText[1]);
        	posLine2.setText("");
        }
    	altLabel.setText(GeoFormat.formatAltitude(gpsTracker.getGpsAltitude(),
																 this.altMeasure));
	    speedLabel.setText(GeoFormat.formatSpeedNumber(current.getSpeed(), 
																	this.speedFormat));
		bearingLabel.setText(GeoFormat.formatBearing(gpsTracker.getBearing2()));
    			
        // java.sql.Date is a java.util.Date subclass, so the formatter accepts it; the fix time is
        // given in milliseconds.
        dateLabel.setUnitText(GeoFormat.utcDateFormat.format(new Date(current.getTime())));
        timeLabel.setUnitText(GeoFormat.formatClock(0, current.getTime()));
        Resources resources = AFTrack.getContext().getResources();
        if (gpsTracker.lastOffsetTime != 0){ //show water depth
			satLabel.setLabelText(resources.getString(R.string.dock_gps_depth_label));
			// Depth is in meters and is converted by depthMeasure. 0 keeps meters, 1 uses
			// metersToFeet, and 2 multiplies by 0.5468066527, so 10 m becomes about 5.47 fathoms.
			// The same index picks the unit name from the depth array.
			double value = gpsTracker.adjustedValue;
			if (this.depthMeasure == 1)
				value  = GeoFormat.metersToFeet(value);
			else if (this.depthMeasure == 2)
				value  *= 0.5468066527; // meters to fathoms
			Resources res = AFTrack.getContext().getResources();
			satLabel.setUnitText(new StringBuffer()
			.append(GeoFormat.oneDecimalFormat.format(value))
			.append(' ')
			.append(res.getStringArray(R.array.entryvalues_list_depthmeasure)[this.depthMeasure])
			.toString());
			// In depth mode the satellite counts move into the accuracy line, after the horizontal
			// accuracy and a " | " separator, as satellites/satellitesInView.
			accuracyLabel.setUnitText(new StringBuffer()
			.append(GeoFormat.formatAltitudeUnit(current.getAccuracy(),
                    											   this.altMeasure))
            .append(" | ")
            .append(gpsTracker.satellites)
			.append("/")
            .append(gpsTracker.satellitesInView)
            .toString());
		} else { //show sats and accuracy
			satLabel.setLabelText(resources.getString(R.string.dock_gps_sat_label));
			satLabel.setUnitText(new StringBuffer()
	    			.append(gpsTracker.satellites)
	    			.append('/')
	                .append(gpsTracker.satellitesInView)
	                .toString());
	        
	        String accuracy = GeoFormat.formatAltitudeUnit(
	        				AFTrack.getGpsTracker().location.getAccuracy(),
																    this.altMeasure);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API >= 26 has vertical accuracy
				// With vertical accuracy, the text becomes horizontal accuracy, a space, "/ " and
				// the vertical accuracy, all in altMeasure units. Without it, only a trailing
				// space is added.
				accuracy = StringUtils.builderOf(accuracy, " ")
	                .append(AFTrack.getGpsTracker().location.hasVerticalAccuracy()
																? "/ " + GeoFormat.formatAltitudeUnit(
																			AFTrack.getGpsTracker().location.getVerticalAccuracyMeters(),
																												this.altMeasure)
																: "")
	                .toString();
	        }
			accuracyLabel.setUnitText(accuracy);
		}
        
	    
        // The status line joins fix quality, fix status and provider with single spaces.
        statusLabel.setUnitText(new StringBuffer()
        .append(gpsTracker.fixQuality)
		.append(' ')
		.append(gpsTracker.fixStatus)
		.append(' ')
		.append(gpsTracker.provider)
		.toString());
    }
}
