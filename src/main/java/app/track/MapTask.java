/*
 * Runs one of two background jobs chosen by mode, which the constructor sets; doInBackground calls
 * runTask, and onPostExecute then calls finishTask on the UI thread. Mode 0 merges the routes in
 * RouteManager.importedIds into the first one and saves it, then shows a toast and notifies a
 * handler. Mode 1 sets MapManager.strictFlag, drops maps whose files are gone and counts map files
 * in the scan directory, then clears the flag and posts message 105 to MapManager.handler.
 */
package app.track;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.elevation.MapAttributeParser;
import app.maps.MapSource;
import app.ui.TrackHandler;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.MapPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapTask extends AsyncTask
{
	/**
	 * What target and arg hold depends on mode: a TrackHandler and the activity for mode 0, the
	 * MapManager and the scan directory string for mode 1.
	 */
	public final Object target;
	public final Object arg;
	public final int mode;
	/** Set when the merge stops on an error; finishTask then reports no import. */
	public boolean failed;
	
	public MapTask(FragmentActivity src, TrackHandler aftrackH)
	{
		super();
		mode = 0;
		this.arg = src;
		this.target = aftrackH;
	}
	
	public MapTask(MapManager mapMgr) {
		super();
		mode = 1;
		this.target = mapMgr;
		this.arg = MapPrefs.getScanDir(AFTrack.getAppContext());
	}

	@Override
	public final void onPreExecute()
	{
		switch(mode) {
		case 0:
			long lastMillis = System.currentTimeMillis();
			break;
		case 1:
			long me = System.currentTimeMillis();
			MapManager.strictFlag = true;
			break;
		}
	}

	@Override
	public final Object doInBackground(Object[] params)
	{
		switch(mode) {
		case 0:
			runTask();
			return null;
		case 1: 
			runTask();
			return null;
		}
		return null;
		
	}
	
	@Override
	public final void onPostExecute(Object result)
	{
		switch(mode) {
		case 0:
			finishTask();
			break;
		case 1:
			finishTask();
			break;
		}
	}
	
	public final void finishTask()
	{
		switch(mode) {
		case 0:
			// Counts imported route ids, not merged points; the toast and the handler message both
			// use this number.
			int count = RouteManager.importedIds.length;
			Context ctx = (Context)arg;
			String s = ctx.getString(R.string.seg_imported);
			if (!failed)
				Toast.makeText(AFTrack.getAppContext(), count + " " + s, Toast.LENGTH_LONG).show();
			// With a handler, the count is sent as the message's what value; without one, the tab
			// is switched only when more than two routes were imported.
			if (target != null)
				((Handler)target).sendEmptyMessage(count);
			else if (count > 2)
				AFTrack.mapFragment.showTab(7);
			break;
		case 1:
			MapManager.strictFlag = false;
			if (MapManager.handler != null) {
				Message.obtain(MapManager.handler, 105).sendToTarget();
			}
			return;
		}
		
	}
	
	public final void runTask()
	{
		switch(mode) {
		case 0: {
			Thread.currentThread().setName("Route AsyncMerger");
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			// Looper.prepare throws on a thread that already has a Looper, so it is only called
			// when none exists.
			if (Looper.myLooper() == null) Looper.prepare();
			// Runs outside the try block, so importedIds must hold at least one id; the first id
			// names the route that the others are merged into.
			long id = RouteManager.importedIds[0];
			RouteManager.lastRouteId = id;
			TrackStatistics task = null;
			TrackRecorder timer = null;
			TrackPoint lastPoint = new TrackPoint();
			int count = 0;
			try {
				for(int k = 0; k < RouteManager.importedIds.length;k++) {
					id = RouteManager.importedIds[k];
					task = RouteManager.routeDb.getTrack(id);
					RouteManager.routeDb.loadTrackPoints(task, task.pointCount, false);
					CopyOnWriteArrayList points = task.points;
					if (k == 0) {
						// The first route becomes the merge target; its index in routes is looked
						// up by startMillis, and if none matches, lastRouteSelection keeps its
						// previous value.
						RouteManager.currentRoute = new TaskRef(task, 0);
						for (int i=0; i < RouteManager.routes.size();i++) {
							if (((TrackStatistics)RouteManager.routes.get(i)).startMillis == id) {
								RouteManager.lastRouteSelection = i;
								break;
							}
						}
						timer = new TrackRecorder(RouteManager.currentRoute.task.pointCount, task.timer);
					    timer.resume(task.pauseTime);
					    // Seeds duplicate detection with the target's last point; a route with no
					    // points fails here, and since count is still 0, the catch returns without
					    // changes.
					    lastPoint.copyFrom((TrackPoint)points.get(task.pointCount -1));
						count += task.pointCount;
						continue;
					} 
					int counter = 0;
					Iterator it = points.iterator();
					while (it.hasNext()) {
						TrackPoint p = (TrackPoint)it.next();
						// Points equal in latitude and longitude to the last added one are
						// skipped, e.g. a second route starting where the first ended drops that
						// first point.
						if (lastPoint.latitude == p.latitude && lastPoint.longitude == p.longitude) {
							continue;
						}
						lastPoint.copyFrom(p);
						if (timer != null)
							timer.addLocation(System.currentTimeMillis(), p );
						RouteManager.currentRoute.task.addPoint(p);
						counter++;
					}
					count += counter;
					RouteManager.deleteRoute(id);
				}
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
				// Routes merged before the error are deleted already, so their points are saved in
				// the first route below. With none merged, nothing has changed.
				if (count == 0) return;
			}
			RouteManager.currentRoute.task.pointCount = count;
			RouteManager.currentRoute.task.timer = timer.getStats();
			RouteManager.currentRoute.task.segmentCount = MapAttributeParser.computeOffset(timer, timer.getStats().getElapsedSeconds(), 2, timer.getStats().getElapsedSeconds());
			// lastIndex is the midpoint between reset2 and the timer value, e.g. 100 and 300 give
			// 200.
			RouteManager.currentRoute.task.lastIndex = timer.getStats().reset2() + (timer.getStats().getTimerValue() - timer.getStats().reset2()) / 2;
			RouteManager.currentRoute.task.finished = timer.getStats().crossesDateline; 
			RouteManager.currentRoute.task.segmentIndex = TrackManager.classifyTrack(RouteManager.currentRoute.task);
			RouteManager.routeDb.updateTrack(RouteManager.currentRoute.task);
			RouteManager.routeDb.replaceTrackPoints(RouteManager.currentRoute.task);
			RouteManager.routes.remove((int)RouteManager.lastRouteSelection);
			RouteManager.routes.add((int)RouteManager.lastRouteSelection, RouteManager.currentRoute.task);
			RouteManager.loadRoute(RouteManager.lastRouteSelection);
			if (RouteManager.currentWaypoint == null) RouteManager.currentWaypoint = new TrackBuilder();
			RouteManager.currentWaypoint.addPoint((TrackPoint)RouteManager.currentRoute.task.points.get(0));
			RouteManager.needsRefill = true;
			break;
		}
		case 1:
		Thread.currentThread().setName("Map AsyncScanner");
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		
		// Ids are gathered first and removed in a second loop, so maps is not modified while it is
		// being iterated.
		ArrayList invalid = new ArrayList();
		for (Iterator it = MapManager.maps.iterator(); it.hasNext();) {
			MapInfo mi = (MapInfo)it.next();
			File f = new File(mi.path);
			if (! f.exists()) invalid.add(mi.id);
		}
		for (Iterator it = invalid.iterator(); it.hasNext();)
			MapManager.removeMap((Long)it.next());
		MapSource.deleteStaleMultimaps();
		
		String dir = (String)arg;
		int count = 0;
		// A content: URI is read as a document tree; if it cannot be opened or read, count stays
		// 0.
		if (dir.startsWith("content:")) {
			Uri uri = Uri.parse(dir);
			Context c = AFTrack.getAppContext(); 
			DocumentFile df = DocumentFile.fromTreeUri(c, uri);
			if (df != null && df.canRead())
				count = MapManager.countMapFiles(df);
		} else {
			count = MapManager.countMapFilesIn(new File(dir));
		}
		if (count > 0) {
			((MapManager)target).sortMaps();
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext());
		boolean delIgnored = sp.getBoolean("nvdatascan", true);
		((MapManager)target).removeMissingMaps(((MapManager)target).context);
		break;
		}
	}
	
}
