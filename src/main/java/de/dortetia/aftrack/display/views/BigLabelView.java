/*
 * Shows one chosen navigation quantity as a large readout with a label line and a unit line, all
 * inflated from a child layout. getPrefs loads the unit preferences into static fields shared by
 * every instance and builds the label for the current selection. refreshValue is called from
 * onDraw; it reads live values from the tracker, track, route and waypoint singletons and formats
 * them through GeoFormat. The needsRefresh flag links these steps: inflation, layout, size changes
 * and getPrefs clear it, and the next refreshValue then restores the text sizes and refits a
 * sample string before setting the flag again. The child views exist only after onFinishInflate,
 * so every method that touches them needs that to have run first.
 */
package de.dortetia.aftrack.display.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.MapPrefs;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import app.log.GeoFormat;
import app.track.RouteManager;
import app.track.TrackManager;
import app.track.Waypoint;
import app.track.WaypointManager;

public class BigLabelView extends LinearLayout {
	/**
	 * Children of the inflated layout; they stay null until onFinishInflate looks them up.
	 */
	public TextView labelView;
	public TextView valueView;
	public TextView unitView;

	/**
	 * Last value shown; setText replaces the placeholder, and onFinishInflate writes it back into
	 * valueView after the first refresh.
	 */
	public String valueText = "12.3";
	public String labelText = "Speed (km/h)";

	public final int darkColor = Color.DKGRAY;
	public final int lightColor = Color.LTGRAY;

	/**
	 * rightPaint measures text in fitText; leftPaint here only receives colors from setTextColor.
	 */
	public Paint leftPaint;
	public Paint rightPaint;

	public int bigTextSize;

	public int unitTextSize;

	/**
	 * Width in pixels, taken from onLayout and onSizeChanged; fitText sizes against it, so a zero
	 * width shrinks any text to the minimum size.
	 */
	public int viewWidth = 0;

	/**
	 * Index of the shown quantity, 0 to 30; refreshValue and getPrefs switch on it. Any other
	 * value keeps the old text and leaves the label unset.
	 */
	public int selection = 0;

	/**
	 * False means the next refreshValue must first restore sizes and refit; refreshValue sets it
	 * true once a value has been shown.
	 */
	public boolean needsRefresh = false;

	// Display preferences
	public static int coordFormat;

	/**
	 * Format indices written by getPrefs and read by refreshValue; getPrefs also uses them to
	 * index the unit string arrays, so each must stay within its array.
	 */
	public static int speedFormat;

	public static int distFormat;

	public static int altFormat;

	public static int timeFormat;

	public static int depthFormat;

	public static int windFormat;

	// Date formats
	public static final SimpleDateFormat localTimeFormat = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Same pattern, but with a zero offset zone, so selection 5 shows UTC while localTimeFormat
	 * follows the device default zone.
	 */
	public static final SimpleDateFormat utcTimeFormat = new SimpleDateFormat("HH:mm:ss");
	static {
		utcTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
	}

	public BigLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The context is not always an Activity, for example in the layout editor.
		Activity activity = context instanceof Activity ? (Activity)context : null;

		isInEditMode();

		leftPaint = new Paint();
		leftPaint.setAntiAlias(true);
		leftPaint.setTextSize(bigTextSize);
		leftPaint.setColor(Color.BLACK);
		leftPaint.setTextAlign(Paint.Align.LEFT);

		rightPaint = new Paint();
		rightPaint.setAntiAlias(true);
		rightPaint.setTextSize(bigTextSize);
		rightPaint.setColor(Color.BLACK);
		rightPaint.setTextAlign(Paint.Align.RIGHT);

		// The view adds no padding of its own; fitText subtracts only valueView's padding.
		setPadding(0, 0, 0, 0);
		bigTextSize = 30;
		unitTextSize = 30;
	}

	//Make the text on the right-hand side of the main display fit into the field
	public final void fitText(String text) {
		// Resets horizontal scaling so the measurements use plain glyph widths.
		rightPaint.setTextScaleX(1);
		// Usable width is 90 percent of viewWidth less valueView's horizontal padding, e.g. a
		// width of 300 with 10 px on each side gives (int)(0.9*280) = 252 px.
		int rightSide = (int)(0.9f * (viewWidth - (valueView.getPaddingLeft() + valueView.getPaddingRight())));
		Rect rect = new Rect();
		valueView.setText(text);
		// Starts from valueView's current pixel size, so repeated calls only keep or shrink it
		// unless setBigTextSize restores it first.
		float bigTextSize = valueView.getTextSize();
		rightPaint.setTextSize(bigTextSize);
		rightPaint.getTextBounds(text, 0, text.length(), rect);
		int textWidth = rect.right - rect.left;
		// Shrinks one pixel per step until the text fits; the size check stops at 11 px, so very
		// long text may still be wider than the field.
		while(textWidth > rightSide && bigTextSize >= 12)
		{
			bigTextSize--;
			rightPaint.setTextSize(bigTextSize);
			rightPaint.getTextBounds(text, 0, text.length(), rect);
			textWidth = rect.right - rect.left;
		}
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigTextSize);
		// The unit line gets the same pixel size as the value.
		unitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigTextSize);
	}

	// Update the display of the main value field.
	public final void refreshValue() {
		String valueText = "";

		// Setup pass: restores the configured sizes, one line and an empty unit, then fits a
		// sample so a typical number sets the size rather than the live value.
		if (!needsRefresh) { // Prepare for the first refresh
			setBigTextSize(bigTextSize);
			setBigTextLines(1);
			setUnitText("");
			setUnitTextSize(unitTextSize);
			fitText("0.000");
		}

		// The layout editor gets fixed sample text; returning here leaves needsRefresh false, so
		// the setup repeats on every draw there.
		if (isInEditMode()) {
			setText("123.4\n56,7");
			return;
		}

		switch(selection){
		case 0:
			valueText = GeoFormat.formatSpeedNumber(AFTrack.getMapSettings().getSpeed(), speedFormat);
			break;
			
		case 1: // Bearing
			valueText = GeoFormat.formatBearing(AFTrack.getMapSettings().getBearing());
			break;
			
		case 2:
			valueText = GeoFormat.formatAltitudeWithUnit(AFTrack.getGpsTracker().getGpsAltitude(), altFormat);
			break;
			
		case 3: // Location
			// A wide sample is fitted only during setup, so the size stays steady as the
			// coordinates change.
			if (!needsRefresh) {
				fitText("XX 12345 12345");
			}
			String[] loc = GeoFormat.formatLocation(AFTrack.getMapSettings(), coordFormat);
			// Below format 3, each part loses its last two characters and gets the final one back
			// after a space, e.g. "48.1,N" becomes "48.1 N"; loc[0] needs at least two characters,
			// and an empty loc[1] gives a blank second line.
			if (coordFormat < 3) {
				setBigTextLines(2);
				valueText = loc[0].substring(0,loc[0].length()-2) + " " + loc[0].charAt(loc[0].length()-1) + "\n" +
						(loc[1].length() == 0 ? "" : loc[1].substring(0, loc[1].length() - 2)) + " " +
						(loc[1].length() == 0 ? ' ' : loc[1].charAt(loc[1].length()-1));
			} else if (coordFormat == 3) {
				setBigTextLines(2);
				valueText = loc[0] + "\n" +	loc[1];
			} else if (coordFormat == 4){
				setBigTextLines(2);
				valueText = loc[0];
			} else if (coordFormat == 5) {
				valueText = loc[0];
			} else {
				// Something went wrong
				needsRefresh = true;
				return;
			}
			break;
			
		case 4: // Time Local
			if (!needsRefresh) {
				fitText("000:00:00");
			}
			// java.sql.Date extends java.util.Date, so the formatter accepts it; the time is taken
			// as epoch milliseconds.
			valueText = localTimeFormat.format(new Date(AFTrack.getMapSettings().getTime()));
			break;
			
		case 5: // Time UTC
			if (!needsRefresh) {
				fitText("000:00:00");
			}
			valueText = utcTimeFormat.format(new Date(AFTrack.getMapSettings().getTime()));
			break;
			
		case 6: // Trip Dist
			// currentTrack() can be null; the track based quantities in this switch then show
			// zero.
			valueText = GeoFormat.formatDistanceWithUnit(TrackManager.currentTrack()==null ? 0.0 : TrackManager.currentTrack().getElapsedSeconds(), distFormat);
			break;
			
		case 7: // Moving Time
			if (!needsRefresh) {
				fitText("000:00:00");
			}
			valueText = GeoFormat.formatClock(timeFormat, TrackManager.currentTrack()==null ? 0 : TrackManager.currentTrack().timer.elapsedMillis);
			break;
			
		case 8: // Trip Time
			if (!needsRefresh) {
				fitText("000:00:00");
			}
			valueText = GeoFormat.formatClock(timeFormat, TrackManager.currentTrack()==null ? 0 : TrackManager.currentTrack().timer.pausedMillis);
			break;
			
		case 9:
			valueText = GeoFormat.formatAltitudeWithUnit(TrackManager.currentTrack()==null ? 0.0 : TrackManager.currentTrack().ascent, altFormat);
			break;
			
		case 10: // Altitude
			valueText = GeoFormat.formatAltitudeWithUnit(TrackManager.currentTrack()==null ? 0.0 : TrackManager.currentTrack().lastAltitude, altFormat);
			break;
			
		case 11: // Max Speed
			valueText = GeoFormat.formatSpeedNumber(TrackManager.currentTrack()==null ? 0 : TrackManager.currentTrack().timer.maxSpeed, speedFormat);
			break;
			
		case 12: // Avg Speed Trip
			valueText = GeoFormat.formatSpeedNumber(TrackManager.currentTrack()==null ? 0.0 : TrackManager.currentTrack().getTimerValue(), speedFormat);
			break;
			
		case 13: // Trip Route
			// Kilometres to the current target point, counted only while following the position.
			// Example: 2500 m to the target plus a cumulativeDistance of 10000 m gives 12.5. With
			// no current route the total is zero.
			double tripMeters = (AFTrack.followPosition ? TrackManager.distanceBetween(AFTrack.getMapSettings(), RouteManager.getCurrentTargetPoint()) : 0.0) / 1000.0;
			if (RouteManager.currentRoute != null) {
				tripMeters += RouteManager.cumulativeDistance / 1000.0;
			} else {
				tripMeters = 0.0;
			}
			valueText = GeoFormat.formatDistanceWithUnit(tripMeters, distFormat);
			break;
			
		case 14: // Target To Go
			double targetMeters = 0.0;
			if (WaypointManager.currentWaypoint != null) {
				targetMeters = TrackManager.distanceBetween(AFTrack.getMapSettings(), WaypointManager.currentWaypoint.toRoutePoint()) / 1000.0;
			}
			valueText = GeoFormat.formatDistanceWithUnit(targetMeters, distFormat);
			break;
			
		case 15: // Bearing to Target
			double bearing = 0.0;
			if (WaypointManager.currentWaypoint != null) {
				bearing = TrackManager.bearingBetween(AFTrack.getMapSettings(), WaypointManager.currentWaypoint.toRoutePoint());
			}
			valueText = GeoFormat.formatBearing(bearing);
			break;
			
		case 16: //Distance to current waypoint
			// Selections 16 to 18 show a value only in map state 2 and a dash otherwise.
			if (AFTrack.mapState == 2) {
				double toGo = WaypointManager.distanceToCurrentWaypoint();
				valueText = GeoFormat.formatDistanceWithUnit(toGo , distFormat);
			} else {
				valueText = "-";
			}
			break;

		case 17: //Estimated avg speed to target 
			if (AFTrack.mapState == 2) {
				double toGo = WaypointManager.getAverageSpeed();
				valueText = GeoFormat.formatSpeedNumber(toGo, speedFormat);
			} else {
				valueText = "-";
			}
			break;
			
		case 18: //Estimated time of arrival 
			if (AFTrack.mapState == 2) {
				double dist = TrackManager.distanceBetween(AFTrack.getMapSettings(), WaypointManager.currentWaypoint.toRoutePoint())/1000.0;
				double signedSpeed = WaypointManager.getAverageSpeed();
				double avgSpeed = Math.abs(signedSpeed);
				// Travel time in milliseconds from kilometres and a speed in m/s: 10 km at 5 m/s
				// is 18 km/h, 0.556 h or 2000000 ms, shown as 0:33.
				long calcTime = (long) (dist / (avgSpeed * 3.6) * 3.6E6);
				// The duration is read back as a UTC date counted from the epoch, so day of month
				// minus one gives whole days. Example: 30 h reads as day 2, hour 6, and 6 + 1*24
				// shows 30:00. This holds for durations under 31 days.
				Calendar resultsCal = new GregorianCalendar();
				resultsCal.setTimeZone(new SimpleTimeZone(0, "UTC"));
				resultsCal.setTimeInMillis(calcTime);
				int calcHours = resultsCal.get(Calendar.HOUR_OF_DAY);
				int calcDays = resultsCal.get(Calendar.DAY_OF_MONTH) - 1;
				int calcMinutes = resultsCal.get(Calendar.MINUTE);
				calcHours += (calcTime > 1000L * 3600 * 24) ? calcDays*24 : 0;
				// A zero or negative speed shows the infinity sign instead of the computed time.
				valueText = signedSpeed > 0 ? String.format("%d:%02d", calcHours, calcMinutes): "\u221E";  // infinity
			} else {
				valueText = "-";
			}
			break;
			
		case 19: // Waypoint Altitude
			valueText = GeoFormat.formatAltitudeWithUnit(WaypointManager.currentWaypoint==null ? 0.0 : WaypointManager.currentWaypoint.altitude, altFormat);
			break;
			
		case 20: // Waypoint Speed
			double waypointSpeed = 0.0;
			if (WaypointManager.currentWaypoint != null) {
				waypointSpeed = GeoFormat.knotsToKmh(WaypointManager.currentWaypoint.speed);
			}
			valueText = GeoFormat.formatSpeedNumber(waypointSpeed, speedFormat);
			break;
			
		case 21: // Waypoint Range
			double waypointRange = 0.0;
			if (WaypointManager.currentWaypoint != null) {
				waypointRange = GeoFormat.knotsToKmh(WaypointManager.currentWaypoint.range);
			}
			valueText = GeoFormat.formatSpeedNumber(waypointRange, speedFormat);
			break;
			
		case 22: // Waypoint Status
			valueText = "-";
			Waypoint current = WaypointManager.currentWaypoint;
			if (current != null) {
				int status = current.status;
				// Status 0 shows the heading with one decimal, 1 and 2 append F or L, and 3 shows
				// no decimals and a percent sign; any other status keeps the dash.
				if(status == 0) valueText = String.format("%3.1f%s", current.heading, "");
				else if(status == 1) valueText = String.format("%3.1f %s", current.heading, "F");
				else if(status == 2) valueText = String.format("%3.1f %s", current.heading, "L");
				else if(status == 3) valueText = String.format("%3.0f%s", current.heading, "%");
			}
			break;
			
		case 23: // Depth
			// An invalid depth reading is shown as zero.
			float depth = AFTrack.getMapSettings().depthValid ? AFTrack.getMapSettings().depth : 0.0f;
			double displayed = depth;
			// Fathoms use 0.5468066527 fathoms per metre; any format other than 1 or 2 stays in
			// metres.
			if (depthFormat == 1) {
				// Feet
				displayed = GeoFormat.metersToFeet(depth);
			} else if (depthFormat == 2) {
				// Fathoms
				displayed = depth * 0.5468066527;
			} else {
				// Meters
			}
			valueText = new StringBuffer().append(GeoFormat.oneDecimalFormat.format(displayed)).toString();
			break;
		
		case 24: // Barometric Altitude
			valueText = GeoFormat.formatAltitudeWithUnit(AFTrack.getGpsTracker().speedEstimate, altFormat);
			break;
			
		case 25:  // Wind speed
			float windSpeed = AFTrack.getMapSettings().satelliteCount;
			// Negative readings are clamped to zero before formatting; selections 26 and 27 do the
			// same.
			valueText = GeoFormat.formatBeaufort(windSpeed < 0 ? 0 : windSpeed, windFormat);
			break;
		case 26:  // Wind Direction
			float windDirection = AFTrack.getMapSettings().dilution;
			valueText = String.format("%3.1f\u00B0", windDirection < 0 ? 0 : windDirection);
			break;
			
		case 27:  // Wind speed (True)
			double twWind = AFTrack.getGpsTracker().projectedSpeed;
			valueText = GeoFormat.formatBeaufort(twWind < 0 ? 0 : twWind, windFormat);
			break;
			
		case 28:  // Wind direction (True)
			double twDirection = AFTrack.getGpsTracker().projectedBearing;			
			// Negative directions wrap by adding 360, e.g. -30 shows 330.0°.
			valueText = String.format("%3.1f\u00B0",twDirection < 0 ? twDirection + 360 : twDirection);
			break;
			
		case 29:  // Compass Heading
			// Uses trueBearing when the compass is on and the GPS bearing otherwise; getPrefs
			// picks the label by the same flag.
			double compB = AFTrack.getGpsTracker().useCompass ? AFTrack.getGpsTracker().trueBearing : AFTrack.getGpsTracker().bearing;
			// Maps angles from -360 upward into 0 to 360, e.g. -10 becomes 350 and 370 becomes 10.
			compB = (compB + 360.0) % 360.0;
			valueText = String.format("%3.1f\u00B0",compB);
			break;
			
		case 30: // Speed (knots)
			double nmeaSpeed = AFTrack.getGpsTracker().speed;
			// Knots are converted to m/s, which the speed formatter takes.
			valueText = GeoFormat.knotsToMs(nmeaSpeed) + "";
			valueText = GeoFormat.formatSpeedNumber(Double.parseDouble(valueText), speedFormat);
			break;
			
		default: // Something went wrong
			// An unknown selection keeps the old text.
			needsRefresh = true;
			return;
		}

		setText(valueText);
		// Marks setup as done, so later draws only update the text until something clears the
		// flag.
		needsRefresh = true;
	}

    //Read the display unit preferences and set the label text.
    public void getPrefs() {
        // Restores the configured sizes; the fitText calls below then shrink from these for wide
        // samples.
        setBigTextSize(bigTextSize);
		setBigTextLines(1);
		setUnitText("");
		setUnitTextSize(unitTextSize);
		// In the layout editor only the sizes are reset; the formats and label stay as they were.
		if (!isInEditMode()) {
		    Resources r = AFTrack.getAppContext().getResources();
		    
		    //Get the display unit preferences
		    coordFormat = GPSPrefs.getLocFormat(AFTrack.getAppContext());
		    // The formats are static, so the last call from any instance sets them for all
		    // instances.
		    speedFormat = GPSPrefs.getSpeedFormat(AFTrack.getAppContext());
		    distFormat = GPSPrefs.getDistFormat(AFTrack.getAppContext());
		    altFormat = GPSPrefs.getAltMeasure(AFTrack.getAppContext());
		    timeFormat = GPSPrefs.getTimeFormat(AFTrack.getAppContext());
		    depthFormat = GPSPrefs.getDepthMeasure(AFTrack.getAppContext());
		    windFormat = MapPrefs.getWindSpeedUnit(AFTrack.getAppContext());
		    
		    //Set the label text
		    String labelText;
		    switch (selection) {
		    // Label entries are offset by one, so selection n reads entry n+1 of entry_big_view;
		    // the unit comes from the array for that format, e.g. speedFormat 1 reads entry 1 of
		    // the speed format list.
		    case 0: labelText = r.getStringArray(R.array.entry_big_view)[selection+1] + " (" + r.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat] + ")";
		        break;
		    case 26: case 28: labelText = r.getStringArray(R.array.entry_big_view)[selection+1];
		    	break;
		    case 1: case 15: labelText = r.getStringArray(R.array.entry_big_view)[selection+1] + " (\u00B0)";
		        break;
		    case 6: case 13: case 14: case 16: labelText = r.getStringArray(R.array.entry_big_view)[selection+1] + " (" + r.getStringArray(R.array.entryvalues_list_distformat)[distFormat] + ")";
		        break;
		    case 2: case 9: case 10: case 19: case 24: labelText = r.getStringArray(R.array.entry_big_view)[selection+1] + " (" + r.getStringArray(R.array.entryvalues_list_altmeasure)[altFormat] + ")";
		        break;
		    case 11: case 12: case 17: case 20: case 21: case 30: labelText = r.getStringArray(R.array.entry_big_view)[selection+1] + " (" + r.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat] + ")";
		    	break;
		    case 23: labelText = r.getStringArray(R.array.entry_big_view)[selection+1] + " (" + r.getStringArray(R.array.entryvalues_list_depthmeasure)[depthFormat] + ")";
		    	break; 
		    case 25: case 27: labelText = r.getStringArray(R.array.entry_big_view)[selection+1] + " (" + r.getStringArray(R.array.entryvalues_list_windspeedformat)[windFormat] + ")";
		    	break;
		    case 22: labelText = r.getStringArray(R.array.entry_big_view)[selection + 1] + " (V)";
		            break;
		    case 29: labelText = AFTrack.getGpsTracker().useCompass ? r.getStringArray(R.array.entry_big_view)[selection+1] : r.getString(R.string.entry_big_view_32);
		    	break;
		    // Coordinate, clock and arrival time selections fit a wide sample, so the value text
		    // starts at a size that holds such values.
		    case 3: fitText("XX 12345 12345"); setBigTextLines(2); labelText = r.getStringArray(R.array.entry_big_view)[selection+1];
		    	break;
		    case 4: fitText("000:00:00");labelText = r.getStringArray(R.array.entry_big_view)[selection+1];
		        break;
		    case 5: fitText("000:00:00");labelText = r.getStringArray(R.array.entry_big_view)[selection+1];
		        break;
		    case 7: fitText("000:00:00");labelText = r.getStringArray(R.array.entry_big_view)[selection+1];
		        break;
		    case 8: fitText("000:00:00");labelText = r.getStringArray(R.array.entry_big_view)[selection+1];
		        break;
		    case 18: fitText("0000:00");labelText = r.getStringArray(R.array.entry_big_view)[selection+1];
		        break;
		    // An unknown selection leaves the label unchanged.
		    default: needsRefresh = false; return;
		    }
		    setLabelText(labelText);
		}
		// Clearing the flag makes the next refreshValue run its setup again with the new formats.
		needsRefresh = false;
    }

	public void setGestureDetector(GestureDetector gestureDetector)
	{
		// Gestures are not handled by this view.
	}

	/**
	 * Normal mode draws dark text on light gray; inverted mode swaps the two colors.
	 */
	public void setScreenInvers(boolean screenInvers) {
		if(!screenInvers) {
			setTextColor(darkColor);
			setBackgroundColor(lightColor);
		} else {
			setTextColor(lightColor);
			setBackgroundColor(darkColor);
		}
	}

	public void setText(String text) {
		valueText = text;
		valueView.setText(valueText);
	}

	public void setLabelText(String text) {
		labelText = text;
		labelView.setText(labelText);
	}

	public void setLabelTextSize(int sizeSp) {
		// The label size is in scaled pixels, while fitText sets the value and unit sizes in raw
		// pixels.
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
	}

	public void setTextColor(int color) {
		leftPaint.setColor(color);
		rightPaint.setColor(color);
		labelView.setTextColor(color);
		valueView.setTextColor(color);
		unitView.setTextColor(color);
	}

	public void setUnitText(String text) {
		unitView.setText(text);
	}

	public void setUnitTextSize(int sizeSp) {
		unitTextSize = sizeSp;
		unitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
	}

	public void setBigTextSize(int sizeSp) {
		// Stores the size so that each setup pass in refreshValue and getPrefs restores it before
		// refitting.
		bigTextSize = sizeSp;
		rightPaint.setTextSize(sizeSp);
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		invalidate();
	}

	public void setBigTextLines(int lines) {
		// Applied to both the value and unit views so their line counts match.
		valueView.setLines(lines);
		unitView.setLines(lines);
	}

	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();
		needsRefresh = false;
		// Inflates big_element into this layout; the child views can only be looked up after this.
		LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.big_element, this );

		LinearLayout bigArea = (LinearLayout)findViewById(R.id.big_area);
		labelView = (TextView)findViewById(R.id.big_label);
		valueView = (TextView)findViewById(R.id.big_value);
		unitView = (TextView)findViewById(R.id.big_unit);
		// refreshValue runs first with the static formats already loaded; getPrefs then reloads
		// them, builds the label and clears needsRefresh, so the next draw runs setup again.
		refreshValue();
		getPrefs();
		// Writes the stored texts back into the views.
		labelView.setText(labelText);
		valueView.setText(valueText);
	}

	@Override
	public final void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		// A new width forces a setup pass, so fitText measures against it.
		viewWidth = newWidth;
		needsRefresh = false;
		refreshValue();
	}

	@Override
	public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Each layout pass clears the flag, so the next onDraw restores sizes and refits.
		viewWidth = right - left;
		needsRefresh = false;
	}

	@Override
		public final void invalidate() {
		super.invalidate();
	}

	@Override
	public final void onDraw(Canvas canvas) {
		// Each draw pulls the latest value, so new data appears only when the view is redrawn.
		refreshValue();
	}

	public void setSelection(int poi) {
		// Changing the quantity reloads the preferences and label and clears needsRefresh, so the
		// next draw sets up the sizes for it.
		selection = poi;
		getPrefs();
	}

}
