/*
 * Runs one background job per thread, chosen by an integer task type fixed at construction, with
 * two untyped inputs, target and extra, that each case of run() casts to the types it needs. The
 * jobs load saved areas, reload charts, post-process a route, prepare waypoint icons and the
 * waypoint collection, store an uploaded tile, decode overlay bitmaps, replay a position stream
 * file, write a line for a gpsd client, and answer one HTTP request from bundled assets. Some jobs
 * report completion by sending an empty message to the Handler held in extra, while others write
 * their results into fields of the target object. A type paired with inputs of the wrong class
 * fails with a ClassCastException inside run().
 */
package app.track;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import app.gps.NmeaFileLoader;
import app.gps.NmeaParser;
import app.handlers.TaskHandler;
import app.files.FileUtils;
import app.log.FlagHolder;
import app.log.Log2;
import app.overlay2.AisFullOverlay;
import app.overlay2.AisSimpleOverlay;
import app.overlay2.CompassOverlay;
import app.overlay2.NmsMarkerOverlay;
import app.overlay2.PluginDataOverlay;
import overlay.RouteOverlay;
import app.overlay2.TrackArrowOverlay;
import app.paths.AppPaths;
import app.tile.UploadJob;
import app.tiles2.TileDatabase;
import app.map5.DownloadRegionOverlay;
import util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ConcurrentModificationException;

public final class WorkerThread extends Thread {

	/**
	 * Selects the job that run() performs; 14, or any other value without its own case, falls to
	 * the default HTTP branch.
	 */
	public final int taskType;

	/**
	 * Primary input, whose class depends on taskType: a TaskRef for 2, a WaypointManager for 3, an
	 * overlay for 5 to 11, an NmeaFileLoader for 12, an AssetManager for the HTTP job.
	 */
	public final Object target;
	/**
	 * Secondary input: the Handler to notify or the Context used to load resources in most jobs,
	 * an UploadJob for 4, an InputStreamReader for 12, the line to write for 13, and the client
	 * Socket for HTTP.
	 */
	public final Object extra;

	/**
	 * Generic constructor; the thread keeps the default name that Thread assigns.
	 */
	public WorkerThread(int type, Object o, Object extra) {
		this.taskType = type;
		this.target = o;
		this.extra = extra;
	}



	/**
	 * Names the thread and stores the TaskHandler as extra.
	 */
	public WorkerThread(Object o, String str, TaskHandler taskHandler, int type) {
		super(str);
		this.taskType = type;
		this.target = o;
		this.extra = taskHandler;
	}

	/**
	 * Type 14 has no case of its own, so run() takes the default branch and answers a single
	 * request on clientSocket, with files read through assetManager.
	 */
	public WorkerThread(Socket clientSocket, AssetManager assetManager) {
		this.taskType = 14;
		this.extra = clientSocket;
		this.target = assetManager;
	}

	/**
	 * Route post-processing job; the handler receives message 1 when the route has changed.
	 */
	public WorkerThread(TaskRef taskRef, Handler handler) {
		super("RouteManager Ext--Thread");
		this.taskType = 2;
		this.target = taskRef;
		this.extra = handler;
	}

	@Override
	public final void run() {
		// Every case returns instead of breaking, so no job ever falls through into the next one.
		switch (taskType) {
		case 0:
			Process
					.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
			// busy stays raised while the areas load and is cleared afterwards even when loading
			// throws; ready is cleared here and is not set again in this method.
			AreaManager.ready = false;
			AreaManager.busy = true;
			try {
				AreaManager.areas = AreaManager
						.loadAreas();
				// Both preferences default to -1, meaning no area was stored and no selection was
				// made.
				AreaManager.currentId = PreferenceManager
						.getDefaultSharedPreferences(
								AFTrack.getAppContext())
						.getLong("lastareaid", -1);
				AreaManager.currentIndex = PreferenceManager
						.getDefaultSharedPreferences(
								AFTrack.getAppContext())
						.getLong(
								"lastareaselection", -1);
				int areaCount = AreaManager.areas
						.size();
				// A stored selection is restored only when areas exist; an out-of-range index, for
				// example 5 with 3 areas, falls back to 0.
				if (AreaManager.currentIndex != -1
						&& areaCount > 0) {
					if (AreaManager.currentIndex >= areaCount) {
						AreaManager.currentIndex = 0;
					}
					TrackStatistics trackStatistics = (TrackStatistics) AreaManager.areas
							.get((int) AreaManager.currentIndex);
					trackStatistics.getClass();
					// Loads the chosen area's track points, writes it back into the list, wraps it
					// in a TaskRef and persists its id as the last area.
					AreaManager.database
							.loadTrackPoints(
									trackStatistics, 0, false);
					AreaManager.areas.set(
							(int) AreaManager.currentIndex,
							trackStatistics);
					AreaManager.currentSelection = new TaskRef(
							trackStatistics, 1);
					AreaManager.currentId = AreaManager.currentSelection
							.getValue();
					FileUtils
							.storeLastAreaId(
									AFTrack.getAppContext(),
									AreaManager.currentId);
				}
				((Handler) extra)
						.sendEmptyMessage(0);
			} catch (ConcurrentModificationException e) {
				// Load failures are only logged, and in that case the handler never receives
				// message 0.
				Log2.info("AFTrack", "Areas load " + e);
			} catch (Exception e) {
				Log2.info("AFTrack", "Areas load " + e);
			}
			AreaManager.busy = false;

			return;
		case 1:
			// Reloads the charts at minimum priority, then notifies the handler with message 0.
			setPriority(Thread.MIN_PRIORITY);
			NavDataManager.reloadCharts();
			((Handler) extra).sendEmptyMessage(0);
			return;
		case 2:
			setPriority(Thread.MIN_PRIORITY);
			boolean showRouteHints = PreferenceManager
					.getDefaultSharedPreferences(
							AFTrack.getAppContext())
					.getBoolean("showroutehints",
							false);
			FlagHolder flagHolder = new FlagHolder();
			TaskRef taskRef = (TaskRef) target;
			// With no TaskRef or no task, nothing is processed and no message is sent.
			if (taskRef != null
					&& taskRef.task != null) {
				// A true result from applying point extensions marks the route list for refilling.
				if (RouteManager.routeDb.applyPointExtensions(
						taskRef.task, flagHolder)) {
					RouteManager.needsRefill = true;
				}
				int taskSize = taskRef.task.points
						.size();
				// Segments are computed only at hashStage 1, for more than two points, when the
				// extensions left the flag unset and route hints are enabled; message 1 then goes
				// out here and again at the end.
				if (taskRef.task.hashStage == 1
						&& taskSize > 2
						&& !flagHolder.enabled
						&& showRouteHints) {
					RouteManager
							.computeSegments(taskRef.task);
					((Handler) extra)
							.sendEmptyMessage(1);
				}
				// append an end marker when the last hint does not point at the last point
				if (taskRef.task.points.size() > 1
						&& taskRef.task.pendingPoints != null
						&& taskRef.task.pendingPoints
								.size() > 0) {
					// Compares the index in the last hint's flags with the last point; with 10
					// points and a last hint at index 7, an end hint for index 9 is appended.
					app.overlay.RouteOverlay lastHint = (app.overlay.RouteOverlay) taskRef.task.pendingPoints
							.get(taskRef.task.pendingPoints
									.size() - 1);
					if (lastHint.flags != taskRef.task.points
							.size() - 1) {
						TrackPoint trackPoint = (TrackPoint) taskRef.task.points
								.get(taskRef.task.points
										.size() - 1);
						app.overlay.RouteOverlay endHint = new app.overlay.RouteOverlay();
						endHint.flags = taskRef.task.points
								.size() - 1;
						// The two path values are stored and encoded into the hint's label.
						endHint.pathPoints = new int[2];
						endHint.pathPoints[0] = 17;
						endHint.pathPoints[1] = 0;
						endHint.label = FileUtils
								.encodeLabel(endHint.pathPoints);
						// The last track point gets an END label, and the end hint is placed at
						// that point's coordinates.
						trackPoint.label = "END;0;0";
						endHint.startLon = trackPoint.longitude;
						endHint.startLat = trackPoint.latitude;
						endHint.endLat = 0.0d;
						taskRef.task.pendingPoints
								.add(endHint);
					}
				}
				((Handler) extra)
						.sendEmptyMessage(1);
			}
			return;
		case 3:
			Process
					.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
			WaypointManager waypointManager = (WaypointManager) this.target;
			Waypoint waypoint = WaypointManager.currentWaypoint;
			waypointManager.getClass();
			// The icon folder is created only while external storage is mounted, and a newly
			// created folder gets a one-byte .nomedia file.
			if ("mounted".equals(Environment
					.getExternalStorageState())) {
				File iconDir = new File(AppPaths.iconDir);
				if (!iconDir.exists()) {
					iconDir.mkdirs();
					File noMedia = new File(
							AppPaths.iconDir,
							".nomedia");
					try {
						FileOutputStream fos = new FileOutputStream(
								noMedia);
						fos.write(0);
						fos.close();
					} catch (IOException ignored) {
					}
				}
			}
			// Writes five drawables as PNG files; pointer.png and boot.png go to the data folder
			// and the rest to the icon folder, and case 5 later reads pointer.png.
			WaypointManager
					.saveIconPng(
							R.drawable.direction_arrow,
							AppPaths.dataDir
									+ "pointer.png");
			WaypointManager.saveIconPng(
					R.drawable.pointer1,
					AppPaths.iconDir
							+ "pointer1.png");
			WaypointManager.saveIconPng(
					R.drawable.pointer2,
					AppPaths.iconDir
							+ "pointer2.png");
			WaypointManager.saveIconPng(
					R.drawable.pointer3,
					AppPaths.iconDir
							+ "pointer3.png");
			WaypointManager
					.saveIconPng(
							R.drawable.boot_pointer,
							AppPaths.dataDir
									+ "boot.png");

			String collectionPath = StringUtils
					.concat(new StringBuilder(),
							AppPaths.dataDir,
							"wptcollection.txt");

			// copy the bundled collection when none exists yet
			File collection = new File(collectionPath);
			// Copies the bundled collection from assets in 1 KB chunks only when no copy exists,
			// creating the data folder first; copy errors are printed, and the finally block
			// closes both streams again.
			if (!collection.exists()) {
				String absolutePath = collection.getAbsolutePath();
				InputStream assetStream = null;
				FileOutputStream fos = null;
				try {
					assetStream = AFTrack.getAppContext()
							.getAssets().open(
									"wptcollection.txt");
					File dataDir = new File(
							AppPaths.dataDir);
					if (dataDir.exists() || dataDir
							.mkdirs()) {
						fos = new FileOutputStream(
								absolutePath);
						byte[] buffer = new byte[1024];
						while (true) {
							int read = assetStream.read(buffer);
							if (read <= 0) {
								break;
							}
							fos.write(buffer, 0, read);
						}
						fos.flush();
						fos.close();
						assetStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fos != null) fos.close();
					} catch (IOException ignored) {
					}
					try {
						if (assetStream != null) assetStream.close();
					} catch (IOException ignored) {
					}
				}
			}

			String collectionFile = StringUtils
					.concat(new StringBuilder(),
							AppPaths.dataDir,
							"wptcollection.txt");

			// A missing collection file is ignored without any log, and the handler still receives
			// message 0 once loading ends.
			try {
				InputStream inputStream = new FileInputStream(
						collectionFile);
				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				while (true) {
					String line = bufferedReader
							.readLine();
					if (line != null) {
						try {
							LabelPair labelPair = new LabelPair();
							String[] split = line
									.split(";");
							// Only lines with exactly two ';'-separated fields become a LabelPair:
							// "a;b" is added, while "a;b;c" and "a" are skipped.
							if (split.length == 2) {
								labelPair.primary = split[0];
								labelPair.secondary = split[1];
								WaypointManager.emptyList
										.add(labelPair);
							}
						} catch (NumberFormatException ignored) {
						}
					} else {
						bufferedReader
								.close();
						inputStream.close();
						break;
					}
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
				e.printStackTrace();
			}
			((Handler) extra).sendEmptyMessage(0);
			return;
		case 4:
			// The tile database is reached through the TaskHandler's own target, which must be a
			// DownloadRegionOverlay.
			TileDatabase tileDatabase = ((DownloadRegionOverlay) ((TaskHandler) target).target).tileDb;
			UploadJob job = (UploadJob) extra;
			String name = job.fileName;
			String key = job.description;
			byte[] data = job.fileData;
			tileDatabase.getClass();
			// Nothing is stored while the static database is null.
			if (TileDatabase.database != null) {
				ContentValues values = new ContentValues();
				values.put("name", name);
				values.put("key", key);
				values.put("data", data);
				// Conflict code 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row clashing on a
				// unique key is replaced by the new name, key and data.
				TileDatabase.database.insertWithOnConflict("tiles", null, values, 5);
			}
			return;
		case 5:
			CompassOverlay compassOverlay = (CompassOverlay) target;
			// Prefers the pointer.png written by job 3 and falls back to the bundled arrow
			// drawable when that file cannot be decoded.
			compassOverlay.compassBitmap = BitmapFactory
					.decodeFile(AppPaths.dataDir
							+ "pointer.png");
			if (compassOverlay.compassBitmap == null) {
				compassOverlay.compassBitmap =
						BitmapFactory.decodeResource(
								((Context) extra).getResources(),
								R.drawable.direction_arrow);
			}
			// The pivot is half the size, taken by integer division, minus half a pixel: width 33
			// gives 16 - 0.5 = 15.5.
			compassOverlay.pivotX = (float) (compassOverlay.compassBitmap
					.getWidth() / 2)
					- 0.5f;
			compassOverlay.pivotY = (float) (compassOverlay.compassBitmap
					.getHeight() / 2)
					- 0.5f;
			compassOverlay.bitmapHeight = compassOverlay.compassBitmap
					.getHeight();
			compassOverlay.bitmapWidth = compassOverlay.compassBitmap
					.getWidth();
			return;
		case 6:
			// Stores the airplane icon and its size on the overlay; a failed decode would throw at
			// getWidth().
			Bitmap airplaneIcon = BitmapFactory
					.decodeResource(
							((Context) extra)
									.getResources(),
							R.drawable.adsb_airplane);
			((AisSimpleOverlay) target).icon = airplaneIcon;
			AisSimpleOverlay simpleOverlay = (AisSimpleOverlay) target;
			simpleOverlay.iconWidth = airplaneIcon
					.getWidth();
			simpleOverlay.iconHeight = airplaneIcon
					.getHeight();
			return;
		case 7:
			Resources resources = ((Context) extra)
					.getResources();
			AisFullOverlay compositeOverlay = (AisFullOverlay) target;
			// Decodes six icons for the overlay; of their sizes, only the main icon's width is
			// stored.
			compositeOverlay.icon = BitmapFactory
					.decodeResource(resources,
							R.drawable.ais_icon);
			compositeOverlay.altIcon = BitmapFactory.decodeResource(
					resources,
					R.drawable.ais_icon_g1);
			compositeOverlay.mooringIcon = BitmapFactory.decodeResource(
					resources,
					R.drawable.ais_station);
			compositeOverlay.beaconIcon = BitmapFactory.decodeResource(
					resources,
					R.drawable.ais_aofn);
			compositeOverlay.tugIcon = BitmapFactory
					.decodeResource(resources,
							R.drawable.ais_airplane);
			compositeOverlay.fastIcon = BitmapFactory.decodeResource(
					resources,
					R.drawable.ais_mob);
			compositeOverlay.iconWidth = compositeOverlay.icon
					.getWidth();
			compositeOverlay.icon
					.getHeight();
			compositeOverlay.pathType4
					.reset();
			// pathType4 is a 24 by 24 square centred on the origin.
			compositeOverlay.pathType4.moveTo(
					(float) -12, (float) -12);
			compositeOverlay.pathType4.lineTo(
					(float) -12, (float) 12);
			compositeOverlay.pathType4.lineTo(
					(float) 12, (float) 12);
			compositeOverlay.pathType4.lineTo(
					(float) 12, (float) -12);
			compositeOverlay.pathType4.close();
			compositeOverlay.pathType21
					.reset();
			// pathType21 is a diamond whose four corners lie 15 units from the origin on each
			// axis.
			compositeOverlay.pathType21.moveTo(
					(float) 0, (float) -15);
			compositeOverlay.pathType21.lineTo(
					(float) 15, (float) 0);
			compositeOverlay.pathType21.lineTo(
					(float) 0, (float) 15);
			compositeOverlay.pathType21.lineTo(
					(float) -15,
					(float) 0);
			compositeOverlay.pathType21.close();
			// pathType9 is a closed outline spanning x from -20 to 15 and y from -20 to 20, which
			// the matrix then turns 90 degrees about the origin.
			compositeOverlay.pathType9.moveTo(-20.0f, 0.0f);
			compositeOverlay.pathType9.lineTo(-15.0f, 4.0f);
			compositeOverlay.pathType9.lineTo(-15.0f, 20.0f);
			compositeOverlay.pathType9.lineTo(-11.0f, 20.0f);
			compositeOverlay.pathType9.lineTo(-11.0f, 3.0f);
			compositeOverlay.pathType9.lineTo(11.0f, 3.0f);
			compositeOverlay.pathType9.lineTo(11.0f, 8.0f);
			compositeOverlay.pathType9.lineTo(15.0f, 8.0f);
			compositeOverlay.pathType9.lineTo(15.0f, -8.0f);
			compositeOverlay.pathType9.lineTo(11.0f, -8.0f);
			compositeOverlay.pathType9.lineTo(11.0f, -3.0f);
			compositeOverlay.pathType9.lineTo(-11.0f, -3.0f);
			compositeOverlay.pathType9.lineTo(-11.0f, -20.0f);
			compositeOverlay.pathType9.lineTo(-15.0f, -20.0f);
			compositeOverlay.pathType9.lineTo(-15.0f, -4.0f);
			compositeOverlay.pathType9.close();
			Matrix matrix = new Matrix();
			matrix.postRotate(90.0f, 0.0f, 0.0f);
			compositeOverlay.pathType9.transform(matrix);
			// Converts 36 dp to pixels using the system display density; a density of 2.0 gives
			// 72.
			compositeOverlay.shapeSize = (int) (Resources.getSystem()
					.getDisplayMetrics().density * 36.0f);
			return;
		case 8:
			// The decoded icon is stored even when null; the width and height it reads are not
			// kept.
			Bitmap bitmap = BitmapFactory
					.decodeResource(
							((Context) extra)
									.getResources(),
							R.drawable.data_info);
			((TrackArrowOverlay) target).icon = bitmap;
			if (bitmap != null) {
				bitmap.getWidth();
				bitmap.getHeight();
				return;
			}
			return;
		case 9:
			// Same pattern as job 8, for the note marker icon.
			Bitmap markerBitmap = BitmapFactory
					.decodeResource(
							((Context) extra)
									.getResources(),
							R.drawable.note_marker);
			((NmsMarkerOverlay) target).icon = markerBitmap;
			if (markerBitmap != null) {
				markerBitmap.getWidth();
				markerBitmap.getHeight();
				return;
			}
			return;
		case 10:
			RouteOverlay routeOverlay = (RouteOverlay) target;
			Context context = (Context) extra;
			Bitmap flagBitmap = BitmapFactory.decodeResource(
					context.getResources(),
					R.drawable.endflag);
			// The waypoint anchor is the bottom centre of the end flag: a 32 by 40 bitmap gives
			// (16, 40).
			routeOverlay.markerBitmap = flagBitmap;
			routeOverlay.waypointOffset.set(
					flagBitmap.getWidth() / 2,
					routeOverlay.markerBitmap
							.getHeight());
			routeOverlay.waypointBitmap = BitmapFactory.decodeResource(
					context.getResources(),
					R.drawable.picture);
			routeOverlay.bridgeFixedBitmap = BitmapFactory.decodeResource(
					context.getResources(),
					R.drawable.info_bridge_closed);
			routeOverlay.bridgeOpenedBitmap = BitmapFactory.decodeResource(
					context.getResources(),
					R.drawable.info_bridge_open);
			routeOverlay.lockBitmap = BitmapFactory.decodeResource(
					context.getResources(),
					R.drawable.info_lock_gate);
			routeOverlay.weirBitmap = BitmapFactory.decodeResource(
					context.getResources(),
					R.drawable.info_weir);
			routeOverlay.portageBitmap = BitmapFactory.decodeResource(
					context.getResources(),
					R.drawable.info_put_in);
			routeOverlay.fordBitmap = BitmapFactory.decodeResource(
					context.getResources(),
					R.drawable.info_ford);
			routeOverlay.cableBitmap = BitmapFactory.decodeResource(
					context.getResources(),
					R.drawable.info_null);
			routeOverlay.tollRoadBitmap = BitmapFactory.decodeResource(
					context.getResources(),
					R.drawable.info_toll);
			routeOverlay.stepsBitmap = BitmapFactory.decodeResource(
					context.getResources(),
					R.drawable.info_info);
			// All info icons share one anchor, the bottom centre of the open-bridge bitmap.
			routeOverlay.iconOffset.set(
					routeOverlay.bridgeOpenedBitmap
							.getWidth() / 2,
					routeOverlay.bridgeOpenedBitmap
							.getHeight());
			return;
		case 11:
			((PluginDataOverlay) target).defaultIcon = BitmapFactory.decodeResource(
					((Context) extra).getResources(),
					R.drawable.data_info);
			return;
		case 12:
			BufferedReader bufferedReader = null;

			try {
				// Wraps the reader passed in extra in an 8 KB buffer.
				bufferedReader = new BufferedReader(
						(InputStreamReader) extra, 8192);
				bufferedReader.mark(0);

				((NmeaFileLoader) target).started = true;
				((NmeaFileLoader) target)
						.getClass();

				// Playback continues until another thread clears started; the file is reread from
				// the start each time it ends.
				while (((NmeaFileLoader) target).started) {
					String nextLine = bufferedReader
							.readLine();
					if (nextLine != null) {

						try {
							// Each $GPRMC line adds 100 ms, and every line waits another 100 ms
							// plus 10 ms, which paces the replay.
							if (nextLine.startsWith("$GPRMC")) {
								Thread.sleep(100);
							}
							// Lines starting with $ or ! go to the NMEA parser; a line starting
							// with {"class": goes to the JSON parser; other lines starting with {
							// or [ go to the Signal K parser; any remaining line is decoded as hex
							// only when it starts and ends with 7E.
							if (!nextLine.startsWith("$") && !nextLine.startsWith("!")) {
								if (nextLine.startsWith("{\"class\":")) {
									// Each successful parse triggers a location update and, if a
									// static handler is set, message 1000.
									if (NmeaParser.parseJsonLine(nextLine, ((NmeaFileLoader) target).listener)) {
										((NmeaFileLoader) target).service.onLocationUpdate(
												null);

										Handler handler = NmeaFileLoader.handler;
										if (handler != null) {
											Message.obtain(handler, 1000).sendToTarget();
										}
									}
								} else if (!nextLine.startsWith("{") && !nextLine.startsWith("[")) {
									if (nextLine.startsWith("7E") && nextLine.endsWith("7E")) {
										if (NmeaParser.decodeHexPayload(nextLine,
												((NmeaFileLoader) target).listener)) {
											((NmeaFileLoader) target).service
													.onLocationUpdate(null);

											Handler handler = NmeaFileLoader.handler;
											if (handler != null) {
												Message.obtain(handler, 1000).sendToTarget();
											}
										}
									}

								} else if (NmeaParser.parseSignalK(
										nextLine,
										((NmeaFileLoader) target).listener)) {
									((NmeaFileLoader) target).service
											.onLocationUpdate(null);

									Handler handler = NmeaFileLoader.handler;
									if (handler != null) {
										Message.obtain(handler, 1000).sendToTarget();
									}
								}

							} else if (NmeaParser.parseNmea(
									nextLine, ((NmeaFileLoader) target).listener, false)) {
								((NmeaFileLoader) target).service.onLocationUpdate(null);

								Handler handler = NmeaFileLoader.handler;
								if (handler != null) {
									Message.obtain(handler, 1000).sendToTarget();
								}
							}

						} catch (Exception e) {
							// A line that fails to parse is logged and skipped, and playback
							// continues with the next line.
							Log2.info("AFTrack",
									"line error " + nextLine);
							e.printStackTrace();
						}

						((NmeaFileLoader) target)
								.getClass();
						Thread.sleep(100);
					} else {
						// end of input: reopen the file after a pause, as NmeaFileLoader opens it
						bufferedReader.close();
						bufferedReader = null;
						Thread.sleep(1000);
						String fileName = ((NmeaFileLoader) target).fileName;
						// A content: name is reopened through the ContentResolver and any other
						// name as a plain file.
						bufferedReader = new BufferedReader(new InputStreamReader(fileName.startsWith("content:")
								? AFTrack.getAppContext().getContentResolver().openInputStream(Uri.parse(fileName))
								: new FileInputStream(fileName)), 8192);
					}
					Thread.sleep(10);
				}

				// Reached only after started is cleared.
				bufferedReader.close();
				((NmeaFileLoader) target).getClass();
				return;

			} catch (IOException e) {

				// Failing to reopen the file, or an interrupt during a sleep, ends playback; the
				// reader is closed below.
				Log2.info("AFTrack",
						e.getLocalizedMessage());
			} catch (Exception e) {

				Log2.info("AFTrack",
						e.getLocalizedMessage());
			}

			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return;
		case 13:
			// Writes extra as one line to the client's writer, or does nothing when no writer is
			// set.
			PrintWriter printWriter = (PrintWriter) ((GpsdClientThread) target).file;
			if (printWriter != null) {
				printWriter.println((String) extra);
				return;
			}
			return;
		default:
			// serve one HTTP request from the bundled assets
			try {
				// Closes the socket after the response, and only logs an IOException from the
				// request or from closing the socket.
				handleRequest((Socket) extra);
				((Socket) extra)
						.close();
			} catch (IOException e) {
				Log.e("HttpResponseThread",
						e.getMessage());
			}
			return;
		}
	}

	/**
	 * Reads a whole asset into memory in 16 KB chunks through the AssetManager in target, so it
	 * works only for the HTTP job; on an IOException it returns an empty array, which
	 * handleRequest answers with status 400.
	 */
	public final byte[] readAsset(String filename) {
		InputStream data = null;
		try {
			AssetManager assetManager = (AssetManager)target;
			data = assetManager.open(filename);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final int bufferSize = 16384;
			byte[] chunk = new byte[bufferSize];
			int nRead;
			while ((nRead = data.read(chunk, 0, bufferSize)) != -1) {
				buffer.write(chunk, 0, nRead);
			}
			return buffer.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		} finally {
			if (data != null) {
				try {
					data.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Handles one request with HTTP/1.0 semantics: it reads headers up to the first empty line,
	 * serves one asset and closes the streams.
	 */
	public final void handleRequest(Socket client) throws IOException {
		BufferedOutputStream dataOut = null;
		PrintWriter writer = null;
		BufferedReader reader = null;
		try {
			// character output stream to the client (for headers)
			writer = new PrintWriter(
					client.getOutputStream());
			// binary output stream to the client (for requested data)
			dataOut = new BufferedOutputStream(
					client.getOutputStream());
			// we read characters from the client via input stream on the socket
			reader = new BufferedReader(
					new InputStreamReader(
							client.getInputStream()));
			// read the request headers up to the first empty line
			String header;
			// Starts as index.html, and any request that is not a GET keeps this default.
			String fileRequested = "index.html";
			String contentMimeType, responseBody = null;
			byte[] responseBytes = new byte[0];
			int contentLength = 0;
			while ((header = reader.readLine()) != null) {
				if (TextUtils.isEmpty(header)) break;
				// A Content-Length header is parsed, but its value is overwritten by the response
				// length below.
				if (header.startsWith("Content-Length: ")) contentLength = Integer.parseInt(header.substring(16));
				if (header.startsWith("GET /")) {
					int firstSep = header.indexOf('/') + 1;
					// Takes the text between the first '/' and the next space: "GET /map.xml
					// HTTP/1.1" gives "map.xml", and "GET / HTTP/1.1" gives "", which becomes
					// index.html below.
					fileRequested = header.substring(firstSep, header.indexOf(' ', firstSep));
				}
			}
			if (fileRequested.isEmpty()) fileRequested = "index.html";
			// The MIME type depends only on the file extension; unknown extensions are sent as
			// text/plain.
			if (fileRequested.endsWith(".xml")) contentMimeType = "application/xml";
			else if (fileRequested.endsWith(".html")) contentMimeType = "text/html";
			else if (fileRequested.endsWith(".jpg")) contentMimeType = "image/jpeg";
			else if (fileRequested.endsWith(".png")) contentMimeType = "image/png";
			else contentMimeType = "text/plain";
			// Every image request, whatever name it asks for, is answered with the same asset,
			// display1_16.png.
			if (contentMimeType.startsWith("image")) {
				responseBytes = readAsset("display1_16.png");
				contentLength = responseBytes.length;
			}
			else { // text and XML assets
				responseBytes = readAsset(fileRequested);
				contentLength = responseBytes.length;
			}
			// An empty or unreadable asset gets only a 400 status line, without headers or a body.
			if (responseBytes == null || responseBytes.length == 0) {
				responseBody = "Malformed or empty XML file";
				writer.print("HTTP/1.0 400 " + responseBody.toUpperCase() + "\r\n");
				writer.flush(); // flush character output stream buffer
			}
			else {
				// Headers go through the character writer and are flushed before the body goes
				// through the binary stream, because both write to the same socket output and the
				// flush keeps the headers first.
				writer.print("HTTP/1.0 200 OK\r\n");
				writer.print("Content-Type: " + contentMimeType + "\r\n");
				writer.print("Content-Length: " + contentLength + "\r\n");
				writer.print("\r\n"); // Send a blank line to end the header.
				writer.flush();
				dataOut.write(responseBytes);
				dataOut.flush();
			}
		} finally {
			// By the Socket contract, closing a stream taken from the socket also closes the
			// socket itself.
			if (writer != null) {
				writer.close();
				dataOut.close();
			}
			if (reader != null) {
				reader.close();
			}
		}
	}
}
