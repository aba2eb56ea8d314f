/*
 * Runs one of four background database jobs, chosen by the mode given at construction. The jobs
 * are: replaying the stored points of every area track into the area listener, deleting rows at
 * the SMS reports URI, renaming the current track session, or deleting track points that match a
 * type filter. No branch uses state of its own. Each one reads and writes static fields of the
 * manager classes.
 */
package app.track;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import app.log.Log2;

public final class DbTaskThread extends Thread{
	/**
	 * Selects the branch in run. Values 0, 1 and 2 have their own cases, and every other value
	 * falls to the default deletion.
	 */
	public final int mode;
	public DbTaskThread(int mode) {
		super();
		this.mode = mode;
	}
	
	public DbTaskThread(String name, int mode) {
		super(name);
		this.mode = mode;
	}

	@Override
	public final void run(){
		switch (mode) {
		case 0 : {
			// stopped is raised before the lock is taken and lowered after it is released. It
			// therefore covers the whole replay, including when an exception is caught inside.
			AreaManager.stopped = true;
			// Holding the areas lock keeps other threads that also sync on it from changing the
			// list during the loop.
			synchronized (AreaManager.areas) {		
				try {	
					for (TrackStatistics track : AreaManager.areas) {
						// Points are reloaded from the database only when the in-memory list size
						// differs from the stored pointCount.
						if (track.pointCount != track.points.size()) {
							AreaManager.database.loadTrackPoints(track, 0, false);
						}
						for (TrackPoint point : track.points) {
							AreaManager.listener.addPoint(track.startMillis, point);
				    	}
					}
					// busy is set and message 102 is posted only after every point was passed on,
					// so an exception skips both.
					AreaManager.busy = true;
					Handler handler = AreaManager.handler;
					if (handler != null) 
						Message.obtain(handler, 102).sendToTarget();
			    } catch (Exception e) {
			    	Log2.i("AFTrack", "AreaManager filled " + e);	
			    }
			}
			AreaManager.stopped = false;
			break;
		}
		case 1: {
			try {
				android.support.v4.media.session.AppDatabase database = SmsReceiver.database;
				DatabaseAccess store = (DatabaseAccess) database.delegate;
				Uri uri = SmsReceiver.reportsUri;
				store.delete2(uri, null);
				((DatabaseAccess) database.delegate).delete2(uri, null);
			} catch (Exception e) {
				Log2.i("error", e.getLocalizedMessage());
			}
			break;
		}
		case 2:{
			TrackManager.updateTrackName(TrackManager.currentSession.task);
			break;
		}
		default:{
			// If the track database is not set yet, the default job does nothing.
			android.support.v4.media.session.AppDatabase database = TrackManager.database;
			if (database != null)
				((DatabaseAccess) database.delegate).delete2(TrackPointContract.trackPointsUri, "type_id=6");
		}
		}
	}
}
