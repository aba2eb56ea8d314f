/*
 * Keeps the app's list of stored areas and the current selection in static fields shared by every
 * caller, backed by an AppDatabase opened in the constructor. Creating, importing (KML or GPX) and
 * selecting an area each add to or index the areas list, update currentSelection, currentId and
 * currentIndex, and store the id through FileUtils. Export walks a stored track's points through a
 * RouteWriter in a fixed order. The areas list must be filled before create, import or select
 * calls. The ready, busy and stopped flags decide whether an attached overlay is refilled on a
 * background thread.
 */
package app.track;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import app.handlers.TaskHandler;
import app.log.Log2;
import util.TileMath;
import app.overlay2.AreaOverlay;
import app.files.FileUtils;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AreaManager {
	public static Handler handler;
	public static android.support.v4.media.session.AppDatabase database = null;
	/**
	 * Database id of the selected area, taken from its startMillis; selectArea sets it to -1 when
	 * it clears the selection.
	 */
	public static long currentId;
	/**
	 * Position of the selected area in areas, or -1 for none; selectArea receives it as a long and
	 * casts it to int for the list lookup.
	 */
	public static long currentIndex = -1L;
	public static TaskRef currentSelection = null;
	public static ArrayList<TrackStatistics> areas;
	public static AreaOverlay listener;
	public static boolean ready;
	public static boolean busy = false;
	public static boolean stopped = false;
	/** Cleared when an area edit is saved. */
	public static boolean editing;
	public final Context context;
	/**
	 * Constructing resets the shared static state for the whole app, so a second instance discards
	 * the areas and flags of the first. The nogo routing flag is stored as true before the
	 * database opens.
	 */
	public AreaManager(Context context, android.support.v4.media.UiHandler callbackHandler) {
		handler = callbackHandler;
		this.context = context;
		areas = null;
		ready = false;
		busy = false;
		stopped = false;
		FileUtils.putBoolean(AFTrack.getAppContext(), "routing_send_nogo", true);
		startDatabase();
	}

	/**
	 * Returns -1 and changes nothing when no database exists. The new row's id comes from the last
	 * segment of the insert Uri, e.g. a Uri ending in /42 gives startMillis and currentId 42.
	 * areas must be non-null here.
	 */
	public static long createArea(final int hashStage, final String name) {
		if (database == null) return -1L;
		final TrackStatistics track = new TrackStatistics();
		track.hashStage = hashStage;
		track.trackName = name;
        track.trackId = AFTrack.getAppContext().getResources().getString(R.string.none);
		final Uri trackUri = database.insertTrack(track);
		track.startMillis = Long.parseLong(trackUri.getLastPathSegment());
        currentSelection = new TaskRef(track, 1);
		currentId = track.startMillis;
		areas.add(track);
        FileUtils.setAreaId(AFTrack.getAppContext(), currentId);
		currentIndex = areas.indexOf(track);
        FileUtils.setAreaIndex(AFTrack.getAppContext(), currentIndex);
		return currentId;
	}

	/**
	 * The database is always opened, but the low-priority worker thread starts only when the
	 * delegate reports polygon support and no stop was requested; the thread reaches this manager
	 * through its TaskHandler.
	 */
	public final void startDatabase() {
		database = new android.support.v4.media.session.AppDatabase(context);
		if (!((DatabaseAccess) database.delegate).polygonEnabled) return;
		if (!stopped) {
			final TaskHandler handler = new TaskHandler(1, this);
			final Thread workerThread = new WorkerThread(this, "AreaMan-Thread", handler, 0);
			workerThread.setPriority(Thread.MIN_PRIORITY);
			workerThread.start();
		}
	}

	/**
	 * fileType 0 writes GPX, 1 and 2 both use KmlExporter, and any other value returns before any
	 * output is opened.
	 */
	public static void exportTrack(int index, final int fileType, final String fileName) {
		RouteWriter writer;
		if (fileType == 0) {
			writer = new GpxWriter();
		} else if (fileType == 1) {
			writer = new KmlExporter();
		} else if (fileType == 2) {
			writer = new KmlExporter();
		} else {
			writer = null;
		}
		if (writer == null) return;
		OutputStream output;
		try {
			// Strings starting with content: are opened through the ContentResolver; plain paths
			// get their parent directories created first, and the export stops without a message
			// if that fails.
			if (fileName.startsWith("content:")) {
				output = AFTrack.getAppContext().getContentResolver().openOutputStream(Uri.parse(fileName));
			} else {
				final File outFile1 = new File(fileName);
				final String parent = outFile1.getParent();
                File file = new File(parent);
                if (!file.exists() && !file.mkdirs()) {
                    return;
                }
                output = new FileOutputStream(new File(fileName));
			}
		} catch (Exception e) {
			Log2.error("AFTrack-Lite", "track export", e);
			return;
		}
		TrackStatistics track = null;
		if (areas != null) {
			track = areas.get(index);
		}
		// Points are read from the database when the track holds none yet, so areas whose points
		// were never loaded can still be exported.
		if (track.points == null || track.points.size() == 0) {
			database.loadTrackPoints(track, 0, false);
		}
		// Writer calls follow a fixed order: begin, header, summary from the first point, the
		// track of all points, the last point again, then endSection and close.
		writer.begin(track, track.hashStage, output);
		writer.writeHeader();
        final CopyOnWriteArrayList points = track.points;
        final int size = points.size();
        if (size > 0) {
            writer.writeSummary((TrackPoint) points.get(0));
			writer.beginTrack();
			// The index parameter is reused as the loop counter; after the loop it equals size, so
			// index - 1 is the last point, e.g. size 3 ends with points.get(2).
			for (index = 0; index < size; index++) {
				writer.writeRoutePoint((TrackPoint) points.get(index));
			}
			writer.endTrack();
			writer.writeTrackPoint((TrackPoint) points.get(index - 1));
		}
		writer.endSection();
		writer.close();
		// The writer is closed before the stream it writes to; a failure to close the stream is
		// only printed.
		try {
			output.close();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * The overlay is always stored, but it is cleared and refilled on a background thread only
	 * when areas are loaded, the manager is ready, not busy and not stopped.
	 */
	public static void attachListener(AreaOverlay overlay) {
		listener = overlay;
		if (areas == null) return;
		if (!ready) return;
		if (busy) return;
		if (stopped) return;
		overlay.clearAreas();
        Thread thread = new DbTaskThread("AreaMan-2Thread", 0);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public static TrackStatistics currentArea() {
		if (currentSelection == null) return null;
		return currentSelection.task;
	}

	/**
	 * Gives "None" for an empty list or index -1; any other index must lie inside areas.
	 */
	public static String areaName(int index) {
		if (areas.size() <= 0) return "None";
		if (index == -1) return "None";
		return areas.get(index).trackName;
	}

	/**
	 * Plain mean of latitudes and longitudes, e.g. (10,20) and (12,24) give (11,22); an empty list
	 * divides zero by zero and gives NaN coordinates.
	 */
	public static TrackPoint centroid(ArrayList points) {
		final double[] xy = {0.0D,0.0D};
		for(int i=0;i < points.size();i++) {
			xy[0] += ((TrackPoint) points.get(i)).latitude;
			xy[1] += ((TrackPoint) points.get(i)).longitude;
		}
		double n = points.size();
		TrackPoint centre = new TrackPoint();
		centre.latitude = xy[0] / n;
		centre.longitude = xy[1] / n;
		return centre;
	}

	/**
	 * The parser is always called with kind 2. Only tracks whose stored hashStage is at least 2
	 * are loaded, selected, added and then saved under the requested hashStage. averageSpeed holds
	 * the TileMath.computeArea result divided by 1E6, e.g. 2,500,000 becomes 2.5. The returned
	 * count adds the pointCount of every parsed track, added or not.
	 */
	public static int importKml(final int hashStage, final String fileName) {
		int count = 0;
		try (FileInputStream fis = new FileInputStream(fileName)) {
			final long[] importList = KmlParser.parseFile(fis, database, 2);
			for(int i=0;i < importList.length;i++) {
				currentId = importList[i];
				final TrackStatistics track = database.getTrack(currentId);
				if (track.hashStage >= 2) {
					database.loadTrackPoints(track, track.pointCount, false);
                    currentSelection = new TaskRef(track, 1);
					areas.add(track);
					currentIndex = areas.indexOf(track);
					final CopyOnWriteArrayList points = track.points;
					track.averageSpeed = (TileMath.computeArea(points) / 1E6);
					track.hashStage = hashStage;
					TileMath.computeArea(points, points.size() - 1);
					database.updateTrack(track);
				}
				count += track.pointCount;
			}
            FileUtils.setAreaId(AFTrack.getAppContext(), currentId);
			// busy is cleared only when the whole import succeeds; an exception leaves it as it
			// was.
			busy = false;
		} catch (Exception e) {
			Log2.error("AFTrack-Lite", "Exception kml import", e);
		}
		return count;
	}
	
	/**
	 * Works like importKml, but the parser gets the requested hashStage, and no area size is
	 * computed or written back.
	 */
	public static int importTrack(final int hashStage, final String fileName) {
		int count = 0;
		try (FileInputStream fis = new FileInputStream(fileName)) {
		    long[] importList = KmlParser.parseFile(fis, database, hashStage);
		    count = 0;
		    for(int i=0;i < importList.length;i++) {
		        currentId = importList[i];
		        final TrackStatistics track = database.getTrack(currentId);
				if (track.hashStage >= 2) {
					database.loadTrackPoints(track, track.pointCount, false);
		            currentSelection = new TaskRef(track, 1);
					areas.add(track);
					currentIndex = areas.indexOf(track);
				}
				count += track.pointCount;
			}
            FileUtils.setAreaId(AFTrack.getAppContext(), currentId);
			busy = false;
		} catch (Exception e) {
			Log2.error("AFTrack-Lite", "Exception kml import", e);
		}
		return count;
	}

	/**
	 * The stored areas of every kind (2 area, 3 no-go area, 4 fence), kind by kind.
	 */
	public static ArrayList<TrackStatistics> loadAreas() {
		final ArrayList<TrackStatistics> list = new ArrayList<TrackStatistics>();
		for (int type = 2; type <= 4; type++) {
			list.addAll(database.getTracks(type));
		}
		return list;
	}

	/**
	 * Each track or route of the GPX file becomes an area of the given kind; its size is stored
	 * with it. Returns the number of points read.
	 */
	public static int importGpx(final int hashStage, final String fileName) {
		int count = 0;
		try (FileInputStream fis = new FileInputStream(fileName)) {
			final long[] importList = GpxParser.parseSessionFile(database, fis);
			for (int i = 0; i < importList.length; i++) {
				currentId = importList[i];
				final TrackStatistics track = database.getTrack(currentId);
				// Every parsed track is kept whatever its kind: it is relabelled with the
				// requested hashStage and its size computed, and both the track row and its points
				// are written back before it joins areas.
				database.loadTrackPoints(track, track.pointCount, false);
				track.hashStage = hashStage;
				track.averageSpeed = (TileMath.computeArea(track.points) / 1E6);
				database.updateTrack(track);
				database.replaceTrackPoints(track);
				currentSelection = new TaskRef(track, 1);
				areas.add(track);
				currentIndex = areas.indexOf(track);
				count += track.pointCount;
			}
			FileUtils.setAreaId(AFTrack.getAppContext(), currentId);
			busy = false;
		} catch (Exception e) {
			Log2.error("AFTrack-Lite", "Exception gpx import", e);
		}
		return count;
	}

	/**
	 * -1 clears the selection and currentId; any other value indexes areas. The stored area id and
	 * the busy flag change only when the areasinglevisible preference is on.
	 */
	public static void selectArea(final long areaSelection) {
		currentIndex = areaSelection;
		if (areaSelection != -1) {
			currentId = areas.get((int) currentIndex).startMillis;
			final TrackStatistics track = database.getTrack(currentId);
            currentSelection = new TaskRef(track, 1);
			database.loadTrackPoints(track, 0, false);
			if (!PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("areasinglevisible", false)) return;
            FileUtils.setAreaId(AFTrack.getAppContext(), currentId);
			busy = false;
			return;
		}
		currentSelection = null;
		currentId = -1L;
	}
}
