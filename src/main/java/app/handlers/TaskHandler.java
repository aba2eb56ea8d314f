/*
 * Routes messages to one of many routines, chosen by an integer task type fixed when the handler
 * is built, and casts the stored target object to the class that routine expects. handleMessage
 * switches on taskType; codes 0 to 28 each call one private routine, and any other code falls
 * through to loadPluginData, which treats the target as a PluginTileMap. The routines cover a
 * throttled, delta-aware download of routing data, delivery of loaded map tiles into per-view
 * pending sets followed by a redraw message, waypoint selection from button panels, and GPS sensor
 * and sentence messages. State is shared through the target's public fields and through static
 * fields of other classes such as WaypointManager, AreaManager and DockView.
 */
package app.handlers;

import util.StringUtils;
import util.TileMath;

import android.graphics.Point;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.support.v4.media.JobRunnable;
import android.support.v4.media.session.AppDatabase;
import android.widget.TextView;
import android.widget.Toast;

import btools.routingapp.DownloadService;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.DockView;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.map.direct.DirectMap;
import de.dortetia.aftrack.prefs.GPSPrefs;

import app.tiles.GpsSession;
import core.FileVerifier;

import coding.NetworkRequest2;

import app.log.Log2;
import app.normevo.AppUtils;
import app.map.TileView;
import app.map.MapView2;
import app.tilecache.TileOverlay;
import app.tilecache.Tile;
import app.map2.OsmPoolMapView;
import app.map3.OszTileLayer;
import app.display.PluginMapView;
import app.display.PluginTileMap;
import app.tiles3.CachedTile;
import app.tile.UploadJob;
import app.overlay2.FileOverlayView;
import app.receivers.ReceiverRegistry;
import app.files.FileUtils;

import app.track.NavDataManager;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.track.WorkerThread;
import app.track.AreaManager;
import app.track.RouteManager;
import app.track.RouteCalculator;
import app.track.MapInfo;
import app.track.MapManager;

import app.ui.MultiDialogListener;
import app.ui2.OfflineMapListFragment;
import app.ui2.RouteListFragment;
import app.ui2.WaypointListFragment;

import app.map5.OsmNotesOverlay;
import app.map5.ActionClickListener;
import app.map5.ButtonClickListener2;
import app.map5.MapActionListener;
import app.map5.ActionButtonClickListener;
import app.map5.CalibrationOverlay;
import app.map5.DownloadRegionOverlay;
import app.map5.TaskRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler whose routine is selected by taskType; the target passed in must be an instance of the
 * class that routine casts to, otherwise dispatch throws ClassCastException.
 */
public final class TaskHandler extends Handler {

    /**
     * Public and not final, so assigning it later switches the routine used for every following
     * message.
     */
    public int taskType;
    /**
     * Object the selected routine works on; each routine casts it to one fixed class, so it must
     * match taskType.
     */
    public final Object target;

    /**
     * Uses Handler's no-argument constructor, which binds to the calling thread's Looper and
     * throws if that thread has none.
     */
    public TaskHandler(int type, Object target) {
        taskType = type;
        this.target = target;
    }

    /**
     * Each typed constructor pairs a target class with the code its routine expects; a
     * MapFragmentBase gets code 5, the map-update routine.
     */
    public TaskHandler(MapFragmentBase fragment) {
        this(5, fragment);
    }

    public TaskHandler(MapView view) {
        this(11, view);
    }

    public TaskHandler(DirectMap map) {
        this(22, map);
    }

    public TaskHandler(TileView view) {
        this(23, view);
    }

    public TaskHandler(MapView2 view) {
        this(24, view);
    }

    public TaskHandler(OsmPoolMapView view) {
        this(26, view);
    }

    /**
     * Binds to the given Looper instead of the calling thread's, so messages run on that looper's
     * thread; note the parameter order differs from the two-argument constructor.
     */
    public TaskHandler(Object target, Looper looper, int type) {
        super(looper);
        taskType = type;
        this.target = target;
    }

    public TaskHandler(OszTileLayer layer) {
        this(27, layer);
    }

    public TaskHandler(FileOverlayView view) {
        this(19, view);
    }

    /**
     * Used for code 21; the target is a GpsSession whose prevNode must hold a URI.
     */
    private void startConnection() {
        GpsSession session = (GpsSession) target;
        URI uri;

        // generate connection
        if( (uri = (URI) session.prevNode) == null) {
            // No URI means no request is created and decodeState keeps its previous value.
            return;
        }
        // The request is stored in the session before connect is called, so the session already
        // holds it while it connects.
        session.decodeState = new NetworkRequest2( uri,
                new AppDatabase( 7, this ), null);
        ((NetworkRequest2) session.decodeState).connect();
    }

    @Override
    public final void handleMessage(Message message) {
        switch (taskType) {
            case 0:
                handleDownloadServiceMessage(message);
                return;

            case 1:
                handleAreaManagerMessage(message);
                return;

            case 2:
                handleNavDataManagerMessage(message);
                return;

            case 3:
                handleRouteManagerMessage(message);
                return;

            case 4:
                handleWaypointUpdateMessage(message);
                return;

            case 5:
                handleMapUpdateMessage(message);
                return;

            case 6:
                handleOfflineMapListUpdate(message);
                return;

            case 7:
                handleRouteDownloadMessage(message);
                return;

            case 8:
                handleWeatherInfoMessage(message);
                return;

            case 9:
                handleWaypointDeleteMessage(message);
                return;

            case 10:
                handlePositionTextUpdate(message);
                return;

            case 11:
                handleMapViewUpdate(message);
                return;

            case 12:
                handleWaypointOptionAction(message);
                return;

            case 13:
                handleWaypointRemoveAction(message);
                return;

            case 14:
                handleWaypointMarkerAction(message);
                return;

            case 15:
                handleCalibrationPointUpdate(message);
                return;

            case 16:
                handleWaypointEditAction(message);
                return;

            case 17:
                handleDownloadTileMessage(message);
                return;

            case 18:
                handleOsmNotesParseResult(message);
                return;

            case 19:
                handleOpenedFilesUpdate(message);
                return;

            case 20:
                handleGpsDataUpdate(message);
                return;

            case 21:
                startConnection();
                return;

            case 22:
                onDirectMapTile(message);
                return;

            case 23:
                onTileViewTile(message);
                return;

            case 24:
                onMapView2Tile(message);
                return;

            case 25:
                onTileLoaded(message);
                return;

            case 26:
                onPoolMapTile(message);
                return;

            case 27:
                onLayerUpdate(message);
                return;

            case 28:
                onRemoteTileUpdate(message);
                return;
        }
        // Reached for every taskType outside 0 to 28, including negative codes.
        loadPluginData();
    }

    /**
     * Downloads in three phases: profiles, then lookup files that already exist locally, then
     * segment files; segments are fetched only when the lookup phase produced no error.
     */
    private void handleDownloadServiceMessage(Message message) {
        Objects.toString(message);
        final DownloadService service = (DownloadService) target;
        // Set before any transfer; the segment loop reads this flag after every chunk, so clearing
        // it from elsewhere cancels the download.
        service.running = true;

        File baseDir;
        String error = null;

        // Empty pieces are skipped, for example "a,,b" yields "a", "" and "b" and only two
        // transfers run; String.split also drops trailing empty pieces.
        for (String currentProfile : service.profileNames.split(",")) {
            if (currentProfile.length() <= 0) {
                continue;
            }

            baseDir = new File(StringUtils.concat(new StringBuilder(), service.dataDir, "profiles2"), currentProfile);
            service.transferFile(baseDir, service.profileUrl + currentProfile);
        }

        for (String currentLookup : service.lookupNames.split(",")) {
            if (currentLookup.length() <= 0) {
                continue;
            }
            baseDir = new File(StringUtils.concat(new StringBuilder(), service.dataDir, "profiles2"), currentLookup);
            // Only lookup files already present on disk are refreshed; missing ones are not
            // fetched here.
            if (!baseDir.exists()) {
                continue;
            }
            // The first lookup error stops the lookup loop and, through the check below, the whole
            // segment phase.
            error = service.transferFile(baseDir, service.lookupUrl + currentLookup);
            if (error != null) {
                break;
            }
        }

        if (error == null) {
            // count is 1-based so progress reads "1/total" for the first segment.
            int count = 1, total = service.segmentNames.size();
            for (String currentSegment : service.segmentNames) {
                String remoteUrl;

                remoteUrl = new StringBuilder()
                        .append(service.segmentUrl)
                        .append(currentSegment)
                        .append(".rd5")
                        .toString();
                HttpURLConnection realConnection = null;
                InputStream inputStream = null;
                OutputStream fos = null;
                File outFile = null;
                try {
                    TrafficStats.setThreadStatsTag(1);
                    // Adds the length of "segments4/" so that, for ".../segments4/X.rd5",
                    // stdFileName is "X.rd5" and urlPrefix ends with "segments4/".
                    int idx = remoteUrl.lastIndexOf("segments4/") + 10;
                    String stdFileName = remoteUrl.substring(idx);
                    String urlPrefix = remoteUrl.substring(0, idx);
                    // The local copy mirrors the remote file name under dataDir plus "segments4/".
                    String outFileName = service.dataDir + "segments4/" + stdFileName;
                    File outFileLocal = new File(outFileName);
                    // Creates the segments directory on first use so the FileOutputStream below
                    // can open.
                    if (!outFileLocal.getParentFile().exists()) {
                        outFileLocal.getParentFile().mkdirs();
                    }
                    boolean diffPossible = false;
                    if (outFileLocal.exists()) { // old file is there, try a delta download
                        service.updateProgress("Calculating local checksum..");
                        // The diff URL swaps ".rd5" for "/<checksum>.rd5diff" under "diff/", so
                        // "X.rd5" with local checksum c is looked up as "diff/X/c.rd5diff".
                        String diffUrl = urlPrefix + "diff/" + stdFileName.replace(".rd5", "/" + TileMath.checksum(outFileLocal) + ".rd5diff");
                        URL url = new URL(diffUrl);
                        service.updateProgress("Connecting.." + count +"/"+ total);
                        realConnection = (HttpURLConnection) url.openConnection();
                        realConnection.connect();
                        // A 404 means no delta exists for this local version; the connection is
                        // dropped so the full file is requested instead.
                        if (realConnection.getResponseCode() == 404) {
                            realConnection.disconnect();
                            realConnection = null;
                        } else {
                            diffPossible = true;
                        }
                    }
                    // Full download when there is no local file or no delta was found.
                    if (realConnection == null) {
                        URL url = new URL(remoteUrl);
                        realConnection = (HttpURLConnection) url.openConnection();
                        realConnection.connect();
                    }
                    // Any status other than 200, including a non-404 failure of the delta request,
                    // becomes an error message below.
                    if (realConnection.getResponseCode() == 200) {
                        int lenghtOfFile = realConnection.getContentLength();
                        long totalLength = lenghtOfFile;

                        long maxSize = service.availableSpace;
                        // A negative availableSpace disables the check; getContentLength returns
                        // -1 when the size is unknown, so the check also passes then.
                        if (maxSize >= 0L && totalLength > maxSize) {
                            error = "not enough space on sd-card";
                        } else {
                            inputStream = realConnection.getInputStream();
                            // this is the output stream to write the rd5 into

                            outFile = new File(outFileName + (diffPossible ? "_diff" : "_tmp"));
                            fos = new FileOutputStream(outFile);

                            byte[] data = new byte[4096];
                            long total2 = 0;

                            // this is where we measure and limit the speed
                            long startTs = System.currentTimeMillis();
                            while (true) {
                                int count2 = inputStream.read(data);
                                if (count2 == -1) {
                                    break;
                                }
                                if (!service.running) {
                                    error = "Download canceled!";
                                    break;
                                }
                                total2 += count2;
                                // The percentage is shown only when the length is known, for
                                // example 50000 of 200000 bytes gives 25%.
                                String progressMsg = lenghtOfFile > 0 ?
                                    "Progress " + count + "/" + total + " .. " +
                                    (int) (total2 * 100 / totalLength) + "%" : "Progress (unnown size)";
                                service.updateProgress(progressMsg);
                                fos.write(data, 0, count2);
                                // wait until the time budget of 524 bytes per millisecond is used up
                                long delay = startTs + total2 / 524L - System.currentTimeMillis();

                                if (delay > 0) {
                                    try {
                                        Thread.sleep(delay);
                                    } catch (InterruptedException ie) {
                                    }
                                }
                            }
                            // Closed before the delta is applied or the file renamed so all
                            // written bytes are on disk; nulling it keeps the finally block from
                            // closing it twice.
                            fos.close();
                            fos = null;
                            if(error == null) {
                                // The delta is merged with the old local file into a "_tmp" file;
                                // the delta file is then deleted and outFile refers to the merged
                                // result.
                                if (diffPossible) {
                                    service.updateProgress("Applying delta..");
                                    File outFileDiff = new File(outFileName + "_tmp");
                                    TileMath.applyDiff(outFileLocal, outFile, outFileDiff, service);
                                    outFile.delete();
                                    outFile = outFileDiff;
                                }
                                // Checked again because applying the delta can take long and the
                                // download may have been cancelled meanwhile.
                                if (!service.running) {
                                    error = "Canceled!";
                                } else {
                                    service.updateProgress("Verifying integrity..");
                                    // If verification throws, the catch below records the error
                                    // and the finally block deletes the unverified file.
                                    FileVerifier.verify(outFile);
                                    // The rename replaces the old local file; after success the
                                    // temporary path no longer exists, so the delete in the
                                    // finally block removes nothing.
                                    if (!outFile.renameTo(outFileLocal)) {
                                        error = "Could not rename to " + outFileLocal;
                                    }
                                }
                            }
                        }
                    } else {
                        error = "Server returned HTTP " + realConnection.getResponseCode() + " " + realConnection.getResponseMessage();
                    }
                } catch (Exception e) {
                    // Any exception, including I/O and URL errors, is turned into the text shown
                    // in the toast.
                    error = e.toString();
                } finally {
                    // Runs on every path: closes streams, disconnects and deletes whatever
                    // temporary file is still at outFile.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ioe) {
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ioe) {
                        }
                    }
                    if (realConnection != null) {
                        realConnection.disconnect();
                    }
                    if(outFile != null) {
                        outFile.delete();
                    }
                }
                // The first failing segment shows its error and skips all remaining segments.
                if(error != null) {
                    Toast.makeText(service, error, Toast.LENGTH_LONG).show();
                    break;
                } else {
                    service.updateProgress("Download "+currentSegment+" "+count+"/"+total+" finshed");
                }
                count++;
            }
            // running is cleared on both the success and the error path so a later start begins
            // from a known state.
            service.running = false;
            service.updateProgress("finished ");
        } else {
            service.running = false;
            service.updateProgress("finished ");
            Toast.makeText(service, error, Toast.LENGTH_LONG).show();
        }
        service.stopForeground(true);
        // Passes message.arg1 to Service.stopSelf(int), which stops the service only if that id is
        // the most recent start id.
        service.stopSelf( message.arg1);

        // remove notification
        final DownloadNotification notification = service.notification;
        // Notification channels exist only from API 26, so the channel is removed only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ReceiverRegistry.removeBRouterChannel( notification.notificationManager);
        }
        notification.notificationManager.cancel(111);
    }

    /**
     * The static ready flag is set before the notification so the receiver of message 102 sees it;
     * nothing is sent when no handler is registered.
     */
    private void handleAreaManagerMessage(Message message) {
        AreaManager.ready = true;
        Handler handler = AreaManager.handler;
        if (handler != null) {
            Message.obtain(handler, 102).sendToTarget();
        }
    }

    /**
     * Same pattern as the area manager: flag first, then message 108 if a handler is registered.
     */
    private void handleNavDataManagerMessage(Message message) {
        NavDataManager.loaded = true;
        Handler handler = NavDataManager.handler;
        if (handler != null) {
            Message.obtain(handler, 108).sendToTarget();
        }
    }

    /**
     * A positive what is taken as a route id to preview; every what, including zero and negatives,
     * is then forwarded to the target, which must be a Handler.
     */
    private void handleRouteManagerMessage(Message message) {
        int newIndex = message.what;
        if (newIndex > 0) {
            RouteManager.previewRouteById(newIndex);
        }
        ((Handler)target).sendEmptyMessage( message.what );
    }

    /**
     * Copies the "result" string from the message bundle into the current waypoint's description
     * and saves it; WaypointManager.currentWaypoint must not be null here.
     */
    private void handleWaypointUpdateMessage(Message message) {
        String data = message.getData().getString("result");
        Waypoint wp = WaypointManager.currentWaypoint;
        wp.description = data;
        WaypointManager.updateWaypoint(wp);
    }

    /**
     * Only what values 0, 1, 2 and 5 act. In map state 3 the fragment is recentred with center
     * type 5 and refreshed before the redraw; in state 2 tracking mode is switched and the method
     * returns without redrawing; other states only redraw.
     */
    private void handleMapUpdateMessage(Message message) {
        int what = message.what;
        if (what == 0 || what == 1 || what == 2 || what == 5) {
            if (AFTrack.mapState == 3) {
                MapFragmentBase fragment = (MapFragmentBase) target;
                fragment.setCenterType( 5 );
                fragment.applyCenterType(MapFragmentBase.getCenterType());
                MapFragmentBase.refreshMap();
            } else if (AFTrack.mapState == 2) {
                AFTrack.setTrackingMode(2);
                return;
            }
            if (MapFragmentBase.mapView != null) {
                MapFragmentBase.mapView.invalidate();
            }
        }
    }

    /**
     * Rebuilds the offline map list from MapManager in the fragment's sort mode, then selects and
     * checks the first row.
     */
    private void handleOfflineMapListUpdate(Message message) {
        MapManager.strictFlag = false;

        OfflineMapListFragment fragment = (OfflineMapListFragment) target;
        // The old entries are cleared before the field is pointed at the newly sorted list.
        fragment.mapEntries.clear();
        fragment.mapEntries = MapManager.getSortedMaps(fragment.sortMode);
        fragment.adapter.clear();

        for (MapInfo mapInfo : fragment.mapEntries) {
            fragment.addEntry(mapInfo);
        }

        fragment.selectedIndex = 0;
        fragment.getListView().setSelection(fragment.selectedIndex);
        fragment.getListView().setItemChecked(fragment.selectedIndex, true);
        fragment.adapter.notifyDataSetChanged();
        fragment.getListView().invalidate();
    }

    /**
     * message.obj must be a path string; the route is handed over by absolute path and the file is
     * then marked for deletion when the VM exits.
     */
    private void handleRouteDownloadMessage(Message message) {
        String data = (String) message.obj;
        File targetFile = new File(data);
        targetFile.toString();
        ((RouteListFragment)target).downloadRoute( targetFile.getAbsolutePath() );
        targetFile.deleteOnExit();
    }

    private void handleWeatherInfoMessage(Message message) {
        // FileUtils.resultText must be set before this message arrives.
        FileUtils.resultText.setText(message.getData().getString("result"));
    }

    /**
     * Saves the current waypoint, then refreshes the waypoint list held as the first listener of
     * the MultiDialogListener target.
     */
    private void handleWaypointDeleteMessage(Message message) {
        WaypointManager.updateWaypoint(WaypointManager.currentWaypoint);
        WaypointListFragment wl = (WaypointListFragment) ((MultiDialogListener)target).first;
        wl.refreshList();
    }

    /**
     * Acts only for what 1 and only when the dock's position view exists; the secondary text is
     * cleared so no stale remainder stays next to the new position.
     */
    private void handlePositionTextUpdate(Message message) {
        TextView posView = DockView.positionText;
        if (posView != null && message.what == 1) {
            posView.setText((String) message.obj);
            DockView.positionRestText.setText("");
        }
    }

    /**
     * Redraws for what 0, 2 or 1000; View.invalidate must run on the UI thread, so postInvalidate
     * is used when this handler runs on another looper.
     */
    private void handleMapViewUpdate(Message message) {
        int what = message.what;
        if (what == 0 || what == 2 || what == 1000) {
            MapView mapView = (MapView) target;
            if (AppUtils.isMainThread()) {
                mapView.invalidate();
            } else {
                mapView.postInvalidate();
            }
        }
    }

    /**
     * The selected index is stored before the panel is hidden and the buttons are updated.
     */
    private void handleWaypointOptionAction(Message message) {
        WaypointManager.selectWaypointByIndex(WaypointManager.currentIndex);
        FileUtils.storeWaypointIndex(AFTrack.getAppContext(), WaypointManager.currentIndex);
        MapActionListener listener = (MapActionListener) target;
        listener.owner.root.setVisibility(View.INVISIBLE);
        listener.mapFragment.updateButtonVisibility();
    }

    /**
     * Same selection steps as the option action; differs only in which listener class the target
     * is and which panel is hidden.
     */
    private void handleWaypointRemoveAction(Message message) {
        WaypointManager.selectWaypointByIndex(WaypointManager.currentIndex);
        FileUtils.storeWaypointIndex(AFTrack.getAppContext(), WaypointManager.currentIndex);
        ActionClickListener listener = (ActionClickListener) target;
        listener.host.buttonsLayout.setVisibility(View.INVISIBLE);
        listener.mapFragment.updateButtonVisibility();
    }

    /**
     * Same selection steps again, hiding the buttons view of a ButtonClickListener2 owner.
     */
    private void handleWaypointMarkerAction(Message message) {
        WaypointManager.selectWaypointByIndex(WaypointManager.currentIndex);
        FileUtils.storeWaypointIndex(AFTrack.getAppContext(), WaypointManager.currentIndex);
        ButtonClickListener2 listener = (ButtonClickListener2) target;
        listener.owner.buttonsView.setVisibility(View.INVISIBLE);
        listener.mapFragment.updateButtonVisibility();
    }

    /**
     * Only what -3 acts; arg1 selects the calibration point to remove, after which the fragment
     * updates its buttons.
     */
    private void handleCalibrationPointUpdate(Message message) {
        if (message.what == -3) {
            CalibrationOverlay overlay = (CalibrationOverlay) target;
            overlay.points.remove(message.arg1);
            overlay.fragment.updateButtonVisibility();
        }
    }

    /**
     * Like the other selection handlers, but the course is recalculated before the button
     * visibility is updated.
     */
    private void handleWaypointEditAction(Message message) {
        WaypointManager.selectWaypointByIndex(WaypointManager.currentIndex);
        FileUtils.storeWaypointIndex(AFTrack.getAppContext(), WaypointManager.currentIndex);
        ActionButtonClickListener listener = (ActionButtonClickListener) target;
        listener.owner.buttonsView.setVisibility(View.INVISIBLE);
        RouteCalculator.updateCourse();
        listener.mapFragment.updateButtonVisibility();
    }

    /**
     * Counts finished tile results for a region download; only what -1 or 1 is handled.
     */
    private void handleDownloadTileMessage(Message message) {
        int what = message.what;
        if (what != -1 && what != 1) {
            return;
        }
        try {
            UploadJob job = (UploadJob) message.obj;
            DownloadRegionOverlay overlay = (DownloadRegionOverlay) target;
            // Incremented for every finished result; every tenth one posts a progress update to
            // the UI thread while a dialog is shown.
            overlay.tilesFailed++;
            if (overlay.progressDialog != null && overlay.tilesFailed % 10 == 0) {
                overlay.baseFragment.getActivity().runOnUiThread(new TaskRunnable(this, 0));
            }
            overlay.lastTimerTime = System.currentTimeMillis();
            // A result without a job or without file data is counted in tilesTotal instead of
            // being written.
            if (job == null || job.fileData == null) {
                overlay.tilesTotal++;
            } else {
                new WorkerThread(4, this, job).run();
            }
            // When the count reaches tilesDone the completion runnable is posted; if every result
            // lacked data, for example 30 of 30, the user is told nothing was saved.
            if (overlay.tilesFailed >= overlay.tilesDone) {
                if (overlay.progressDialog != null) {
                    overlay.baseFragment.getActivity().runOnUiThread(new TaskRunnable(this, 1));
                }
                if (overlay.tilesTotal == overlay.tilesFailed) {
                    Toast.makeText(
                        overlay.baseFragment.getActivity().getApplicationContext(),
                        "Download problem, nothing saved",
                        Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            // Exceptions from a missing activity or a bad cast are only logged, so one bad result
            // does not stop later messages.
            Log2.info("DownloadRegion", "error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Clears the parsing flag first, then shows message.obj, which must be a string, as an HTML
     * dialog.
     */
    private void handleOsmNotesParseResult(Message message) {
        OsmNotesOverlay osmNotesOverlay = (OsmNotesOverlay) target;
        osmNotesOverlay.notesParsing = false;
        osmNotesOverlay.mapFragment.showHtmlDialog(null, (String) message.obj);
    }

    /**
     * Redraws the wrapped view for what 0 or 1000, only when one is attached.
     */
    private void handleOpenedFilesUpdate(Message message) {
        int what = message.what;
        if (what == 0 || what == 1000) {
            FileOverlayView view = (FileOverlayView) target;
            if (view.view != null) {
                view.view.invalidate();
            }
        }
    }

    /**
     * what 10 switches off the pressure sensor, what 12 and 13 pass a sentence to the GPS service,
     * and every other what is ignored.
     */
    private void handleGpsDataUpdate(Message message) {
        int what = message.what;
        if (what == 10) {
            // Proceeds only when arg1 is 1 and arg2 is not -1.
            if (message.arg1 != 1 || message.arg2 == -1) {
                return;
            }
            GPSService.pressureSensorActive = true;
            GPSService service = (GPSService) target;
            if (service.pressureSensor != null) {
                // The listener is unregistered only for the pressure sensor, leaving other sensors
                // registered on the same service.
                service.sensorManager.unregisterListener(service, service.pressureSensor);
            }
            // Copies the static flag, which is true at this point, into the alarm mute state.
            AFTrack.isAlarmMuted = GPSService.pressureSensorActive;
            GPSService.model.inMotion = GPSPrefs.isPressureUse(service.getApplicationContext());
            return;
        }

        GPSService gpsService;
        Object obj;
        if (what == 12) {
            obj = message.obj;
            // Sentences arrive as the message object; a null object is ignored rather than passed
            // on.
            if (obj == null) {
                return;
            }
            gpsService = (GPSService) target;
            gpsService.handleNmeaSentence(message.arg1, message.arg2, (String) obj);
        }
        else if (what == 13) {
            obj = message.obj;
            if (obj == null) {
                return;
            }
            gpsService = (GPSService) target;
            gpsService.handleNmeaSentence(message.arg1, message.arg2, (String) obj);
        }
    }

    /**
     * For what 2 a fresh what-2 message is handed to the map's handler; for what 0 or 1000 the
     * object is a CachedTile; other values are ignored.
     */
    private void onDirectMapTile(Message message) {
        DirectMap map = (DirectMap) target;
        int what = message.what;
        if (what != 0) {
            if (what == 2) {
                Message update = new Message();
                update.what = 2;
                // handleMessage is called directly, so the update runs now on this thread instead
                // of being queued.
                map.handler.handleMessage(update);
                return;
            }
            if (what != 1000) {
                return;
            }
        }
        // Locking on the tile serialises two deliveries of the same tile object, so the pending
        // check and removal happen once.
        synchronized (message.obj) {
            CachedTile tile = (CachedTile) message.obj;
            Point point = new Point(tile.x, tile.y);
            // Only a tile still pending is cached and announced; a repeat or unrequested tile is
            // dropped without a redraw.
            if (map.pendingTiles.contains(tile.key)) {
                map.pendingTiles.remove(tile.key);
                map.tileCache.put(tile);
                Message update = new Message();
                update.what = 1000;
                update.arg1 = point.x;
                update.arg2 = point.y;
                // The redraw message carries the tile's x in arg1 and y in arg2.
                map.handler.handleMessage(update);
            }
        }
    }

    /**
     * Same delivery pattern as the direct map, tracked in loadingKeys and without a cache step.
     */
    private void onTileViewTile(Message message) {
        TileView view = (TileView) target;
        int what = message.what;
        if (what != 0) {
            if (what == 2) {
                Message update = new Message();
                update.what = 2;
                view.handler.handleMessage(update);
                return;
            }
            if (what != 1000) {
                return;
            }
        }
        synchronized (message.obj) {
            CachedTile tile = (CachedTile) message.obj;
            Point point = new Point(tile.x, tile.y);
            if (view.loadingKeys.contains(tile.key)) {
                view.loadingKeys.remove(tile.key);
                Message update = new Message();
                update.what = 1000;
                update.arg1 = point.x;
                update.arg2 = point.y;
                view.handler.handleMessage(update);
            }
        }
    }

    /**
     * Same delivery pattern again, using loadedTiles as the set of awaited keys.
     */
    private void onMapView2Tile(Message message) {
        MapView2 view = (MapView2) target;
        int what = message.what;
        if (what != 0) {
            if (what == 2) {
                Message update = new Message();
                update.what = 2;
                view.handler.handleMessage(update);
                return;
            }
            if (what != 1000) {
                return;
            }
        }
        synchronized (message.obj) {
            CachedTile tile = (CachedTile) message.obj;
            Point point = new Point(tile.x, tile.y);
            if (view.loadedTiles.contains(tile.key)) {
                view.loadedTiles.remove(tile.key);
                Message update = new Message();
                update.what = 1000;
                update.arg1 = point.x;
                update.arg2 = point.y;
                view.handler.handleMessage(update);
            }
        }
    }

    private void onTileLoaded(Message message) {
        TileOverlay overlay = (TileOverlay) target;
        int what = message.what;
        if (what == 1) {
            // Locking on the tile and then on pendingTiles makes the check and the removal one
            // step, so a tile delivered twice is added to loadedTiles only once.
            synchronized (message.obj) {
                Tile tile = (Tile) message.obj;
                Point point = new Point(tile.x, tile.y);
                boolean wasPending;
                synchronized (overlay.pendingTiles) {
                    wasPending = overlay.pendingTiles.contains(tile.sourceName);
                    if (wasPending) {
                        overlay.pendingTiles.remove(tile.sourceName);
                    }
                }
                if (wasPending) {
                    overlay.loadedTiles.add(tile);
                    Message update = new Message();
                    update.what = 1000;
                    update.arg1 = point.x;
                    update.arg2 = point.y;
                    overlay.listener.handleMessage(update);
                }
            }
        } else if (what == 2) {
            try {
                // Loading is handed to the overlay's executor; an executor that refuses the job
                // throws, which is logged here.
                overlay.executor.execute(new JobRunnable(7, this, message));
            } catch (Exception e) {
                Log2.info("OSMMap", "error: " + e.getLocalizedMessage());
            }
        }
        if (overlay.pendingTiles.size() == 0) {
            System.currentTimeMillis();
        }
    }

    /**
     * what 1 delivers a loaded tile, what 2 requests one, what 3 refreshes the map; after any of
     * them an empty request set marks rendering as complete.
     */
    private void onPoolMapTile(Message message) {
        OsmPoolMapView mapView = (OsmPoolMapView) target;
        int what = message.what;
        if (what == 1) {
            synchronized (message.obj) {
                Tile tile = (Tile) message.obj;
                Point point = new Point(tile.x, tile.y);
                // only tiles of the current layer that are still awaited
                if (mapView.requestedKeys.contains(tile.sourceName)
                        && mapView.sourceName.equals(tile.path)) {
                    // pendingKeys and requestedKeys are each changed under their own lock, since
                    // other threads use them separately.
                    synchronized (mapView.pendingKeys) {
                        mapView.pendingKeys.remove(tile.sourceName);
                    }
                    synchronized (mapView.requestedKeys) {
                        mapView.requestedKeys.remove(tile.sourceName);
                    }
                    mapView.dirty = false;
                    // Clearing dirty and storing the tile come before the redraw message so the
                    // redraw sees the new tile.
                    mapView.tiles.add(tile);
                    Message update = new Message();
                    update.what = 1000;
                    update.arg1 = point.x;
                    update.arg2 = point.y;
                    mapView.handler.handleMessage(update);
                }
            }
        } else if (what == 2) {
            // Requests are issued only while automatic requesting is on.
            if (!mapView.autoRequest) {
                return;
            }
            Tile tile = (Tile) message.obj;
            ArrayList<?> items = tile.listeners;
            // A tile with no listeners that was already requested is withdrawn instead of
            // requested again.
            if ((items != null ? items.size() : 0) == 0 && mapView.requestedKeys.contains(tile.sourceName)) {
                mapView.requestedKeys.remove(tile.sourceName);
                return;
            }
            mapView.requestedKeys.add(tile.sourceName);
            // The tile manager receives zoom, x, source name, y and refCount in that order.
            mapView.tileManager.requestTile(tile.zoom, tile.x, tile.sourceName, tile.y, tile.refCount);
        } else if (what == 3) {
            MapFragmentBase.refreshMap();
        }
        // When no requests remain the rendered level is set to the current zoom and the dock's GPS
        // text is updated with the map centre.
        if (mapView.requestedKeys.size() == 0) {
            System.currentTimeMillis();
            mapView.renderedLevel = mapView.zoom;
            DockView.updateGpsText(MapFragmentBase.getMapCenter());
        }
    }

    /**
     * what 1 delivers a tile awaited in pendingKeys with a redraw message; what 3 reloads the
     * visible tiles; other values are ignored.
     */
    private void onLayerUpdate(Message message) {
        OszTileLayer layer = (OszTileLayer) target;
        int what = message.what;
        if (what == 1) {
            synchronized (message.obj) {
                Tile tile = (Tile) message.obj;
                Point point = new Point(tile.x, tile.y);
                if (layer.pendingKeys.contains(tile.sourceName)) {
                    layer.pendingKeys.remove(tile.sourceName);
                    layer.tiles.add(tile);
                    Message update = new Message();
                    update.what = 1000;
                    update.arg1 = point.x;
                    update.arg2 = point.y;
                    layer.handler.handleMessage(update);
                }
            }
        } else if (what == 3) {
            layer.loadVisibleTiles();
        }
    }

    /**
     * Tile updates for a map view reached through a Messenger; what 1 moves an awaited tile into
     * the overlays and reports it.
     */
    private void onRemoteTileUpdate(Message message) {
        int what = message.what;
        if (what == 1) {
            Tile tile = (Tile) message.obj;
            Point point = new Point(tile.x, tile.y);
            PluginMapView mapView = (PluginMapView) target;
            if (mapView.visibleTiles.contains(tile.sourceId)) {
                mapView.visibleTiles.remove(tile.sourceId);
                mapView.cachedTiles.remove(tile.sourceId);
                mapView.overlays.add(tile);
                Message update = new Message();
                update.what = 1000;
                update.arg1 = point.x;
                update.arg2 = point.y;
                try {
                    // Messenger.send throws RemoteException when the receiving process is gone;
                    // the error is only printed and the tile stays added.
                    mapView.messenger.send(update);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else if (what == 2) {
            // what 2 only withdraws a cached tile that has no listeners, and only while autoMap is
            // on; it issues no request.
            PluginMapView mapView = (PluginMapView) target;
            if (!mapView.autoMap) {
                return;
            }
            Tile tile = (Tile) message.obj;
            ArrayList<?> items = tile.listeners;
            if ((items != null ? items.size() : 0) == 0 && mapView.cachedTiles.contains(tile.sourceId)) {
                mapView.cachedTiles.remove(tile.sourceId);
                return;
            }
        } else if (what == 3) {
            MapFragmentBase.refreshMap();
        }
    }

    /**
     * Parses the plugin's maps JSON into mapList and subMaps, then marks the map loaded by
     * clearing isLoading.
     */
    private void loadPluginData() {
        PluginTileMap pluginTileMap = (PluginTileMap) target;
        String json = pluginTileMap.mapsJson;
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                // getString throws JSONException when "name" is missing, which skips the clearing
                // below and leaves the old lists in place.
                object.getString("name");
                boolean hasMaps = object.has("maps");
                ArrayList list = pluginTileMap.mapList;
                list.clear();
                pluginTileMap.subMaps.clear();
                if (hasMaps) {
                    try {
                        // A parse error here is printed but the lists stay cleared, leaving the
                        // map with no entries.
                        pluginTileMap.parseMapList(json, list);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Logs the raw JSON so the text that failed to parse can be inspected.
                Log2.info("PluginTileMap", "json data: ".concat(json));
            }
        }
        // With a null mapsJson this step runs on the existing subMaps, so a map that already has
        // sub maps is still switched to state 1.
        if (pluginTileMap.subMaps.size() > 0) {
            pluginTileMap.state = 1;
            for (PluginTileMap subMap : pluginTileMap.subMaps) {
                // Each sub map shares the parent's packageInfo reference.
                subMap.packageInfo = pluginTileMap.packageInfo;
            }
        }
        // Cleared on every path that does not throw, including null or invalid JSON.
        pluginTileMap.isLoading = false;
    }

}
