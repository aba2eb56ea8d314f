/*
 * Shows statistics of the current route from RouteManager in ten label views: name, distance,
 * point count, maximum and average speed, date, start and stop time, moving and total time.
 * bindViews looks up the views, loads the speed, distance and time formats and resets the labels.
 * getPrefs also sets needsRefresh, so the next update resets labels and units. update rewrites the
 * values on every call and shows placeholders when there is no current route.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import app.log.GeoFormat;
import app.track.RouteManager;
import app.track.TrackStatistics;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

public final class TrackDockView extends DockView2 {
	/**
	 * Null until bindViews runs. resetLabels and update test only nameView, so all ten are
	 * expected to be bound together.
	 */
	public SmallLabelView nameView, maxView, avgView, distView, pointsView, 
	startView, stopView,  moveView,  totalView, dateView;
	public int speedFormat;
	public int distFormat;
	public int timeFormat;
	public boolean needsRefresh;

	public TrackDockView(Context context) {
		super(context);
	}

	@Override
	public void getPrefs() {
		this.speedFormat			= GPSPrefs.getSpeedFormat(AFTrack.getContext());
		this.distFormat				= GPSPrefs.getDistFormat(AFTrack.getContext());
		this.timeFormat				= GPSPrefs.getTimeFormat(AFTrack.getContext());
		
		this.needsRefresh			= true;
	}
	
	@Override
	public void bindViews(View view){
		nameView = (SmallLabelView)view.findViewById(R.id.dock_trk_name);
		distView = (SmallLabelView)view.findViewById(R.id.dock_trk_dist);
		pointsView = (SmallLabelView)view.findViewById(R.id.dock_trk_points);
		maxView = (SmallLabelView)view.findViewById(R.id.dock_trk_max);
		avgView = (SmallLabelView)view.findViewById(R.id.dock_trk_avg);
		dateView = (SmallLabelView)view.findViewById(R.id.dock_trk_date);
		startView = (SmallLabelView)view.findViewById(R.id.dock_trk_starttime);
		stopView = (SmallLabelView)view.findViewById(R.id.dock_trk_stoptime);
		moveView = (SmallLabelView)view.findViewById(R.id.dock_trk_move);
		totalView = (SmallLabelView)view.findViewById(R.id.dock_trk_total);
		getPrefs();
		resetLabels();
	}
	
	public void resetLabels(){
		Resources resources = AFTrack.getContext().getResources();
		if (nameView == null)
			return;
		nameView.setLabelText("");
		nameView.setUnitText("");
		nameView.setText("");
		distView.setLabelText(resources.getString(R.string.dock_trk_dist_label));
		// distFormat and speedFormat index the unit arrays, so a preference value outside an
		// array's range throws ArrayIndexOutOfBoundsException.
		distView.setUnitText(resources.getStringArray(R.array.entryvalues_list_distformat)[this.distFormat]);
		pointsView.setLabelText(resources.getString(R.string.dock_trk_points_label));
		pointsView.setText("");
		maxView.setLabelText(resources.getString(R.string.dock_trk_max_label));
		maxView.setUnitText(resources.getStringArray(R.array.entryvalues_list_speedformat)[this.speedFormat]);
		avgView.setLabelText(resources.getString(R.string.dock_trk_avg_label));
		avgView.setUnitText(resources.getStringArray(R.array.entryvalues_list_speedformat)[this.speedFormat]);
		dateView.setLabelText(resources.getString(R.string.dock_trk_date_label));
		dateView.setText("");
		startView.setLabelText(resources.getString(R.string.dock_trk_starttime_label));
		startView.setText("");
		stopView.setLabelText(resources.getString(R.string.dock_trk_stoptime_label));
		stopView.setText("");
		moveView.setLabelText(resources.getString(R.string.dock_trk_move_label));
		moveView.setText("");
		totalView.setLabelText(resources.getString(R.string.dock_trk_total_label));
		totalView.setText("");
	}
	
	@Override
	public void update() {
		// resetLabels returns early when nameView is null, so this may clear needsRefresh before
		// any view is bound. bindViews then resets the labels itself.
		if (this.needsRefresh) {
        	resetLabels();
        	this.needsRefresh = false;
        }
		if (this.nameView == null)
			return;
		TrackStatistics route = RouteManager.getCurrentRoute();
		// With no route, placeholders replace the values: "-" for name, distance and speeds, "0"
		// points and empty times.
		if (route == null){
			nameView.setLabelText("-");
			distView.setText("-");
			pointsView.setUnitText("0");
			maxView.setText("-");
			avgView.setText("-");
			dateView.setUnitText("");
			startView.setUnitText("");
			stopView.setUnitText("");
			moveView.setUnitText("");
			totalView.setUnitText("");
		} else {
			nameView.setLabelText(RouteManager.getCurrentRoute().trackName);
			distView.setText(GeoFormat.formatDistance(
					RouteManager.getCurrentRoute().getElapsedSeconds(),
					this.distFormat));
			pointsView.setUnitText(String.valueOf(RouteManager.getCurrentRoute().pointCount));
			maxView.setText(GeoFormat.formatSpeedNumber(
					RouteManager.getCurrentRoute().timer.maxSpeed,
					this.speedFormat));
			avgView.setText(GeoFormat.formatSpeedNumber(
					RouteManager.getCurrentRoute().getTimerValue(),
					this.speedFormat));
			dateView.setUnitText(GeoFormat.formatDate(RouteManager.getCurrentRoute().timer.startTime));
			// A route with no points shows formatClock(0, 0L) as its start time instead of
			// formatting timer.startTime.
			startView.setUnitText((RouteManager.getCurrentRoute().pointCount > 0) ? GeoFormat.formatTime(RouteManager.getCurrentRoute().timer.startTime) : GeoFormat.formatClock(0, 0L));
			// A lastTimestamp of -1 marks that there is no stop time yet and leaves the field
			// empty.
			stopView.setUnitText((RouteManager.getCurrentRoute().timer.lastTimestamp != -1L) ? GeoFormat.formatTime(RouteManager.getCurrentRoute().timer.lastTimestamp) : "");
			// totalMillis is pausedMillis once the route has points, and 0 before that.
			long totalMillis = (RouteManager.getCurrentRoute().pointCount > 0) ? RouteManager.getCurrentRoute().timer.pausedMillis : 0L;
			moveView.setUnitText(GeoFormat.formatClock(this.timeFormat, RouteManager.getCurrentRoute().timer.elapsedMillis));
			// While runTrack is false, the total always shows pausedMillis. While it is true, it
			// shows totalMillis, so a running route with no points shows 0 formatted with
			// timeFormat.
			totalView.setUnitText(GeoFormat.formatClock(this.timeFormat, !AFTrack.runTrack ? RouteManager.getCurrentRoute().timer.pausedMillis : 
				(totalMillis)));
		}
        
	}
}
