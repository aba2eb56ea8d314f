/*
 * Handles the completion message of a route calculation for a RouteOverlay. A positive msg.what
 * counts as success: the preview route from RouteManager gets a name, is appended as an orange
 * RouteTrack, and is selected and scrolled into view in the overlay's list. The overlay is then
 * released. The progress dialog is dismissed on both outcomes, and zero or a negative value shows
 * the no-result message. messageCode picks the name suffix: codes 5 and 6 append the track id, any
 * other code appends ascent and descent.
 */
package app.map5;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import app.log.GeoFormat;
import app.log.Log2;
import app.track.RouteManager;
import app.track.TrackStatistics;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import util.StringUtils;

public final class ResultMessageHandler implements Handler.Callback
{
	public final RouteOverlay owner;
	public final int messageCode;
	
	public ResultMessageHandler(RouteOverlay owner, int messageCode)
	{
		this.owner = owner;
		this.messageCode = messageCode;
	}

	@Override
	public final boolean handleMessage(Message msg)
	{
		RouteOverlay overlay = owner; 

		// Any positive what is success; the failure branch below covers zero and negative values.
		if (msg.what > 0) {
			/* Success! */
			TrackStatistics trackStat = RouteManager.getPreviewRoute();

			if (trackStat != null) {
				overlay.distanceFormat = GPSPrefs.getDistFormat(AFTrack.getAppContext());
				// The name starts with "R", the start time in milliseconds and the distance
				// divided by 1000, e.g. start 1000 and distance 12345 give "R1000 " followed by
				// 12.345 in the chosen unit.
				trackStat.trackName = "R" + trackStat.startMillis + " " + GeoFormat.formatDistanceWithUnit(trackStat.distance / 1000.0, overlay.distanceFormat);

				if ((messageCode == 5) || (messageCode == 6)) {
					trackStat.trackName += " - " + trackStat.trackId;
				} else {
					trackStat.trackName += " /" + GeoFormat.formatAltitudeWithUnit(trackStat.ascent, overlay.altitudeFormat) + " \\" + GeoFormat.formatAltitudeWithUnit(trackStat.descent, overlay.altitudeFormat);
				}

				if (overlay.segments != null) {
					// In direct-draw mode the new route replaces every existing segment; otherwise
					// it is added after them.
					if (overlay.directDraw)
						overlay.segments.clear();

					// Each following line indexes size() - 1, which is the track just added.
					overlay.segments.add(new RouteTrack());
					overlay.segments.get(overlay.segments.size() - 1).nodes = trackStat.points;
					
					((RouteTrack) StringUtils.getFromEnd(overlay.segments, 1)).color = 0xffff7700;
					((RouteTrack) StringUtils.getFromEnd(overlay.segments, 1)).linePaint.setColor(0xffff7700);
					overlay.segments.get(overlay.segments.size() - 1).strokeWidth = overlay.routeLineSize;
					overlay.segments.get(overlay.segments.size() - 1).linePaint.setStrokeWidth(overlay.segments.get(overlay.segments.size() - 1).strokeWidth);
					// The outline is drawn at twice the line width, e.g. a route line size of 5
					// gives a 10-pixel outline.
					overlay.segments.get(overlay.segments.size() - 1).outlinePaint.setStrokeWidth(overlay.segments.get(overlay.segments.size() - 1).strokeWidth * 2);

					overlay.segments.get(overlay.segments.size() - 1).label = trackStat.trackName;
					
					// Zeit für Tracks aktualisieren
					((RouteTrack) StringUtils.getFromEnd(overlay.segments, 1)).startTime = trackStat.startMillis;
					
					// Selects the new row, refreshes the list and scrolls it into view.
					overlay.rowAdapter.setSelected(overlay.segments.size() - 1);
					overlay.rowAdapter.notifyDataSetChanged();
					overlay.rtelist.smoothScrollToPosition(overlay.segments.size() - 1);
				}
			}
			// Release happens on every success, even when no preview route was available.
			overlay.release();
		}

		// Clearing pd after dismissing means a later message does not dismiss the same dialog
		// again.
		if (overlay.pd != null) {
			overlay.pd.dismiss();
			overlay.pd = null;
		}

		if (msg.what <= 0) {
			/* failed */
			Resources res = overlay.getResources();
			Log2.showMessage(overlay.mapFragment.getActivity(), res.getString(R.string.rte_noresult));
		}

		// Returning true marks every message as handled.
		return true;
	}
}
