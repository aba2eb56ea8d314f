package app.track;

import android.database.Cursor;
import android.os.Handler;
import android.support.v4.media.session.AppDatabase;

import app.ui.TrackHandler;
import app.files.FileUtils;

import de.dortetia.aftrack.AFTrack;

/**
 * Runs one load in the background: mode 0 loads the map row whose _id is trackId into
 * MapManager.currentMap, mode 1 loads the track at index trackId and notifies the TrackHandler
 * when done.
 */
public final class TrackLoadThread extends Thread 
{
	//0 loads the map with the given id, 1 selects the track at the given index
	public final int mode;
	public final long trackId;
	public final Object target;

	public TrackLoadThread(long id, TrackHandler h) 
	{
		super("TrackM.sel-Thread");
		mode = 1;
		trackId = id;
		target = h;
	}
	
	public TrackLoadThread(MapManager p, long mapId) 
	{
		super("FirstMap-Thread");
		mode = 0;
		target = p;
		trackId = mapId;
	}

	@Override
	public final void run() 
	{
		switch(mode)
		{
			case 0: //map thread
			{
				MapInfo map = null;
				AppDatabase db = MapManager.database;
				Cursor cursor = db.queryMaps("_id=" + trackId, null);
				if(cursor != null && cursor.moveToFirst())
				{
					map = AppDatabase.mapFromCursor(cursor);
				}
				if(cursor != null)
				{
					cursor.close();
				}
				// Stays null when no row matches, so an unknown id clears the previous current
				// map.
				MapManager.currentMap = map;
			}
			break;
			
			case 1:// trackThread
			{
				// Set before the try, so the index changes even when loading the track fails.
				TrackManager.currentIndex = trackId;
				Handler handler = (Handler)target;
				
				try
				{
					TrackManager.lastTrackId = TrackManager.tracks.get((int)TrackManager.currentIndex).startMillis;					
					TrackStatistics session = TrackManager.database.getTrack(TrackManager.lastTrackId);
					TrackManager.database.loadTrackPoints(session, 0, false);
					
					//without a time yet, the timer takes the time of the last point
					if(session.timer.lastTimestamp == -1)
					{
						int size = session.points.size();
						if(size != 0)
						{
							session.timer.lastTimestamp = session.points.get(size - 1).time;
						}
					}
					
					// The long index is cast to int; the loaded session replaces the list entry it
					// was read from.
					TrackManager.tracks.set((int)trackId, session);
					TrackManager.currentSession = new TaskRef(session, 1);
					// the next point starts a recorder from this track's totals, and the map redraws this track
					TrackManager.currentStats = null;
					TrackManager.needsRefresh = true;
					RouteManager.computeAscentDescent(session, AFTrack.anchorRadius);
					
					TrackManager.updateTrackName(session);
					
					TaskRef ref = TrackManager.currentSession;
					TrackStatistics task = ref.task;
					task.minSpeed = session.timer.maxSpeed;
					//distance per second, none without a time
					task.maxSpeed = session.timer.pausedMillis == 0 ? 0 : (session.timer.distance / (session.timer.pausedMillis / 1000d));
					task.segmentIndex = TrackManager.classifyTrack(task);
					
					FileUtils.saveLastTrackId(AFTrack.getAppContext(), TrackManager.lastTrackId);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				// Outside the try, so the handler gets its message even after a failed load.
				handler.sendEmptyMessage(0);
			}
		}
	}
}
