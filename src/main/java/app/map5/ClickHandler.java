/*
 * Turns a click into one of several actions chosen by kind, and casts the stored target to the
 * type that action needs. Kind 0 writes the points edited in a RouteEditOverlay back into the
 * selected route, saves it and leaves edit mode. Kind 1 opens an export dialog for the current
 * area. Kinds 2 and 3 close a map panel. Kinds 4, 6 and any other value finish a preferences
 * screen, and kind 5 opens a source picker. The kind must match the target's type, otherwise the
 * cast throws ClassCastException.
 */
package app.map5;

import android.app.AlertDialog;
import android.support.v4.media.session.AppDatabase;
import android.view.KeyEvent;
import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.AISServerPrefs;
import de.dortetia.aftrack.prefs.GPSConnectionPrefs;
import de.dortetia.aftrack.prefs.GpsGatePrefs;
import de.dortetia.aftrack.prefs.TraccarPrefs;

import java.util.ArrayList;
import java.util.Arrays;

import app.elevation.MapAttributeParser;
import app.track.AreaManager;
import app.track.RouteManager;
import app.track.TaskRef;
import app.track.TrackPoint;
import app.track.TrackRecorder;
import app.track.TrackStatistics;
import app.ui.DialogActionListener;
import util.TileMath;
import app.log.GeoPoint2;

public final class ClickHandler implements View.OnClickListener {
  /**
   * Held as the generic callback type and cast per kind in onClick, so one class can serve several
   * screens.
   */
  public final KeyEvent.Callback target;
  public final int kind;
  public ClickHandler(final KeyEvent.Callback target, final int kind) {
    super();
    this.kind = kind;
    this.target = target;
  }
  @Override
  public final void onClick(final View view) {
	  switch (this.kind) {
	  case 0:
		final RouteEditOverlay routeState = (RouteEditOverlay)this.target;
		long routeId = RouteManager.getCurrentRoute().startMillis;
		final ArrayList<GeoPoint2> selectedRoute2 = (ArrayList<GeoPoint2>) routeState.session.points;
		// Saving needs both a current route and a start time other than -1; otherwise the edits
		// are dropped, but edit mode is still left below.
		if (RouteManager.currentRoute != null && routeId != -1) {
			// Copies the edited points back into the selected route and stores it.
			final TrackRecorder recorder = new TrackRecorder(System.currentTimeMillis());
			// The selected route is cleared and refilled in place, so pointCount is zeroed first
			// and recounted while the points are added.
			final TrackStatistics trackStats = (TrackStatistics) RouteManager.routes.get((int)RouteManager.lastRouteSelection);
			trackStats.points.clear();
			trackStats.pointCount = 0;
			int currentIdx = 0;
			for (GeoPoint2 point : selectedRoute2) {
				TrackPoint tp = new TrackPoint();
				// Edited points hold coordinates as integer millionths of a degree; for example
				// latE6 52520000 becomes 52.52 degrees.
				double lat = point.latE6;
				lat /= 1E6;
				tp.latitude = lat;
				lat = point.lonE6;
				lat /= 1E6;
				tp.longitude = lat;
	            tp.altitude = point.altitude;
	            tp.hasAltitude = true;
	            // Every point is fed to a fresh recorder as well, so its statistics describe the
	            // edited route instead of the old recording.
	            recorder.addLocation(System.currentTimeMillis(), tp);
				trackStats.addPoint(tp);
				currentIdx++;
			}
			// currentIdx ends equal to the number of edited points, so an empty edit saves a route
			// with zero points.
			trackStats.pointCount = currentIdx;
			trackStats.timer = recorder.getStats();
            int elapsedSeconds = recorder
                    .getStats().getElapsedSeconds();
            // The segment count and lastIndex are taken from the recorder's statistics once all
            // points have been added.
            trackStats.segmentCount = MapAttributeParser.computeOffset(recorder, recorder.getStats()
                    .getElapsedSeconds(), 2, elapsedSeconds);
            int index = recorder
                    .getStats().reset2();
            trackStats.lastIndex = index
                    + (recorder.getStats().getTimerValue() - recorder
                            .getStats().reset2()) / 2;
            trackStats.finished = recorder.getStats().crossesDateline;
			// The route row is updated first, then its stored points are replaced.
			RouteManager.routeDb.updateTrack(trackStats);
			RouteManager.routeDb.replaceTrackPoints(trackStats);
	        // The current route now wraps the rewritten statistics at index 0, and the two flags
	        // tell other code to reload it.
	        RouteManager.currentRoute = new TaskRef(trackStats, 0);
			RouteManager.needsRefill = true;
			RouteManager.routeChanged = true;
		}
		// Leaving edit mode resets the map state, sets the zoom, hides the edit buttons and
		// redraws.
		AFTrack.mapState = 0;
	    AFTrack.setMapZoom(10);

	    routeState.addEditRouteButtons.setVisibility(View.INVISIBLE);
	      AFTrack.refreshMapView();
		break;
	case 1:
		final AreaOverlay fileState = (AreaOverlay)this.target;
		String start = AreaManager.currentArea().trackName;
		ArrayList<String> types = new ArrayList<String>(Arrays.asList(fileState.getResources().getStringArray(R.array.format_to)));
		// Removed from the highest index down, so each removal leaves the lower indices unchanged;
		// the format array needs at least six entries.
		types.remove(5);
		types.remove(4);
		types.remove(3);
		int mode = 0;
		String hint = (String) fileState.getResources().getText(R.string.save_file);
		boolean bOneFile = false;

		// The AppDatabase with code 5 wraps the overlay and handles the dialog's result.
		TileMath.createExportDialog(fileState.mapFragment.getActivity(), hint,
				false, bOneFile, start, types, new AppDatabase(5, fileState), mode).show();
		break;
	case 2:
		AFTrack.mapState = 0;
	    AFTrack.setMapZoom(0);
	    ((SearchPanel) this.target).panel.setVisibility(View.INVISIBLE);
	      AFTrack.refreshMapView();
		break;
	case 3:
		AFTrack.mapState = 0;
	    AFTrack.setMapZoom(0);
	    ((OsmNotesOverlay) this.target).container.setVisibility(View.INVISIBLE);
		AFTrack.refreshMapView();
		break;
	case 4:
		((AISServerPrefs)this.target).finish();
		break;
	case 5:
		final GPSConnectionPrefs prefs = (GPSConnectionPrefs)this.target;

		AlertDialog.Builder builder = new AlertDialog.Builder(prefs);
		builder.setTitle(R.string.menu_osmcolor);
		// DialogActionListener with code 13 receives the index of the chosen entry: 0 for
		// Bluetooth, 1 for USB and 2 for online.
		builder.setItems(new CharSequence[] {
 "Bluetooth Source", "USB Source", "Online" },  new DialogActionListener(13, prefs));
		builder.create().show();
		break;
    case 6:
		((GpsGatePrefs)this.target).finish();
		break;
	default:
		((TraccarPrefs)this.target).finish();
		break;
	}
  }
}
