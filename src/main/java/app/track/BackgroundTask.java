/*
 * Runs one of several background jobs on its own thread, picked by the taskType each constructor
 * sets. The jobs are: parsing a map-source XML file into MapManager.mapSets and a list of display
 * names; loading tracks or waypoints from the database into TrackManager or WaypointManager
 * statics; waiting for a GpsSession to flush; creating a cache directory; or idling in a sleep
 * loop. The data and target fields carry each job's input and the object it acts on, and their
 * types depend on the task type. The database, flush and cache-directory jobs finish by sending
 * empty message 0 to a Handler. The offline-map import does all its work in the constructor, on
 * the creating thread.
 */
package app.track;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.media.session.AppDatabase;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.util.online.traccar.TraccarService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import app.files.FileUtils;
import app.log.Log2;
import app.map3.EventSender;
import app.settings.EditorApplyHelper;
import app.tiles.GpsSession;
import app.tilecache.DrawParams;
import app.ui.TrackHandler;
import app.ui2.OfflineMapListFragment;

public final class BackgroundTask extends Thread {
    /**
     * Selects the branch in run(): 0 map list, 1 tracks, 2 waypoints, 4 flush wait, 5 cache
     * directory, 6 sleep loop; any other value, including 3, falls to the default branch.
     */
    public final int taskType;

    public final Object data;    // step data in instance
    public final Object target;  // run on this instance
    public BackgroundTask(File file, ArrayList<String> listContent) {
        // map list parser
        super("MapListParser-Thread");
        taskType = 0;
        data = file;
        target = listContent;
    }

    /**
     * Generic form used for types 2, 4, 6 and others: target is the object the job reads, data is
     * the Handler to notify. No thread name is passed, so Thread assigns its default name.
     */
    public BackgroundTask(Object map, Handler handler, int type) {
        // map compose wrapped
        taskType = type;
        target = map;
        data = handler;
    }

    /**
     * In run() case 5 the target is cast to Handler for the completion message, so this
     * TrackHandler is what receives it.
     */
    public BackgroundTask(TrackHandler trackHandler, String outDir) {
        // create cache dir
        taskType = 5;
        data = outDir;
        target = trackHandler;
    }

    public BackgroundTask(TrackManager trackManager, MessageHandler messageHandler) {
        // load tracks from db
        super("TrackManager-Thread");
        taskType = 1;
        target = trackManager;
        data = messageHandler;
    }

    /**
     * The import runs synchronously here, not in run(). Message 0 goes to the fragment's handler
     * even when an exception occurred, because the catch only logs.
     */
    public BackgroundTask(OfflineMapListFragment offlineMapListFragment, Intent result) {
        // import offline maps
        super("OfflineMap-Thread");
        taskType = 3;
        target = offlineMapListFragment;
        data = result;

        try {
            MapManager.strictFlag = true;

            // A RESULT_PATH extra carries a plain file path: its parent directory is saved as the
            // map directory, then that directory is imported.
            if (result.hasExtra("RESULT_PATH")) {
                // from FileChooser
                File chosen = new File(result.getExtras().getString("RESULT_PATH"));
                File importDirectory = chosen.getParentFile();
                String gDirPath = chosen.getParentFile().getPath();
                FileUtils.saveMapDirectory(AFTrack.getAppContext(), gDirPath);
                OfflineMapListFragment.importFiles(offlineMapListFragment, importDirectory);
            } else {
                Uri treeUri = result.getData();
                // Only the read and write grant bits are kept from the intent flags, because
                // takePersistableUriPermission accepts only those bits.
                int flags = (result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                int SDK_INT = Build.VERSION.SDK_INT;
                Objects.toString(treeUri.normalizeScheme());
                treeUri.getPath();
                treeUri.getLastPathSegment();
                ContentResolver resolver = offlineMapListFragment.getActivity().getContentResolver();
                resolver.takePersistableUriPermission(treeUri, flags);
                DocumentFile pickedDir = DocumentFile.fromTreeUri(offlineMapListFragment.getActivity(), treeUri);
                pickedDir.isDirectory();
                Objects.toString(pickedDir.getParentFile());
                pickedDir.getName();
                Objects.toString(pickedDir.getUri());
                pickedDir.getName();
                pickedDir.canRead();
                pickedDir.getType();

                // Below API 24 nothing is imported from a tree URI, but the handler is still
                // notified afterwards.
                if (SDK_INT >= 24) {
                    // When the URI maps to a file path, the directory is read through java.io.File
                    // and imported only if readable; otherwise it goes through the DocumentFile
                    // API.
                    if (FileUtils.hasFilePath(treeUri)) {
                        File iDir = new File(FileUtils.getPath(AFTrack.getAppContext(), pickedDir.getUri()));
                        iDir.getAbsolutePath();
                        iDir.canRead();

                        if (iDir.canRead()) {
                            OfflineMapListFragment.importFiles(offlineMapListFragment, iDir);
                        }
                    } else {
                        OfflineMapListFragment.importDocumentDirectory(offlineMapListFragment, pickedDir);
                    }
                }
            }
        } catch (Exception e) {
            Log2.i("AFTrack", "Map load " + e);
        }

        ((OfflineMapListFragment) target).handler.sendEmptyMessage(0);
    }

    @Override
    public final void run() {
        boolean succ = true;
        switch (taskType) {
            case 0:
                // read xml
                // data: File         -> xml file
                // target: ArrayList  -> list content
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                // Turning off external entities stops the parser from fetching outside resources
                // named in the XML. Parsers that reject these features throw; that is swallowed
                // and parsing continues with default settings.
                try {
                    // no external entities
                    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    // feature not supported by this parser
                }
                try {
                    //get a new instance of parser
                    SAXParser sp = parserFactory.newSAXParser();
                    if (sp != null) {
                        // mapSets is cleared first because the handler appends into it. After a
                        // parse failure mapSets can be partly filled while the GUI list keeps its
                        // old content, since the list is rebuilt only after a successful parse.
                        MapManager.mapSets.clear();
                        InputStream xmlIn = new FileInputStream((File) data);
                        try {
                            sp.parse(xmlIn, new MapSourceXmlHandler(MapManager.mapSets));
                        } finally {
                            xmlIn.close();
                        }

                        // update gui list
                        ((ArrayList <String>) target).clear();
                        // The list mirrors mapSets in order, so list position i names mapSets
                        // entry i.
                        for (DrawParams draw : MapManager.mapSets) {
                            ((ArrayList <String>) target).add(draw.displayName);
                        }
                    }
                } catch (Exception e) {
                    //parsing error
                    Log2.i("AFTrack-Lite", "SAXParser: " + e);
                }
                break;
            case 1:
                // read all tracks from db
                // data: Handler
                // target: trackManager
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                try {
                    // Rows are gathered into a fresh list and assigned to TrackManager.tracks only
                    // when complete, so readers of that field never see a half-filled list.
                    Cursor tracks = TrackManager.database.queryTracks("type_id=0");
                    if (tracks != null && tracks.moveToFirst()) {
                        // fill all tracks
                        ArrayList<TrackStatistics> loadedTracks = new ArrayList<TrackStatistics>(tracks.getCount());
                        do {
                            TrackStatistics track = AppDatabase.trackFromCursor(tracks);
                            loadedTracks.add(track);
                        } while (tracks.moveToNext());
                        tracks.close();

                        // sync to manager
                        TrackManager.tracks = loadedTracks;
                    } else {
                        if (tracks != null) {
                            tracks.close();
                        }
                        TrackManager.tracks = new ArrayList<TrackStatistics>();
                    }
                    // Defaults are 1 for the last track id and 0 for the selection when the
                    // preferences hold no value.
                    TrackManager.lastTrackId = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getLong("lasttrackid", 1);
                    TrackManager.currentIndex = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getLong("lasttrackselection", 0);

                    // restore track
                    int numTracks = TrackManager.tracks == null ? 0 : TrackManager.tracks.size();
                    // A selection of -1 means no track is restored. An index past the end, e.g. 5
                    // with 3 tracks, is reset to 0.
                    if (TrackManager.currentIndex != -1 && numTracks > 0) {
                        if (TrackManager.currentIndex >= numTracks) {
                            TrackManager.currentIndex = 0;
                        }
                        TrackStatistics track = TrackManager.tracks.get((int) TrackManager.currentIndex);
                        TrackManager.lastTrackId = track.startMillis;
                        // first statistics part without points
                        int pointCount = track.pointCount;
                        TrackManager.database.loadTrackPoints(track, 0, false);
                        CopyOnWriteArrayList<TrackPoint> points = track.points;
                        // A track with points but no last timestamp takes the time of its last
                        // loaded point.
                        if (pointCount > 0 && track.timer.lastTimestamp == -1) {
                            TrackPoint p = points.get(points.size() - 1);
                            track.timer.lastTimestamp = p.time;
                        }

                        // update elapsed time
                        if ((pointCount > 0 || points.size() > 0)
                                && (pointCount != points.size()                     // diff points
                                || TrackManager.tracks.get((int) TrackManager.currentIndex).timer.distance != track.distance   // other distance
                                || track.timer.lastTimestamp == -1                 // not finished
                                || track.timer.maxSpeed != track.minSpeed)) {

                            track.timer.distance = track.distance;
                            track.timer.maxSpeed = track.minSpeed;

                            // add missing end time
                            if (track.timer.lastTimestamp == -1 && points.size() > pointCount) {
                                track.pauseTime = points.get(points.size() - 1).time;
                                track.timer.lastTimestamp = track.pauseTime;
                                // change to watch calculated time
                                track.durationMs = track.timer.pausedMillis = track.timer.lastTimestamp - track.timer.startTime;
                                if (track.timer.elapsedMillis > track.durationMs) {
                                    track.timer.elapsedMillis = track.durationMs;
                                }
                            }

                            // store statistics update
                            TrackManager.database.updateTrack(track);
                        }
                        // Writes the updated track back at the restored index.
                        TrackManager.tracks.set((int) TrackManager.currentIndex, track);

                        TrackManager.currentSession = new TaskRef(track, 1);
                        RouteManager.computeAscentDescent(track, AFTrack.overlayManager);
                        TrackManager.updateTrackName(track);

                        // restore last track id
                        TrackManager.lastTrackId = TrackManager.currentSession.getValue();
                        FileUtils.saveLastTrackId(AFTrack.getAppContext(), TrackManager.lastTrackId);

                        TrackStatistics session = TrackManager.currentSession.task;
                        session.minSpeed = track.timer.maxSpeed;
                        session.maxSpeed = track.getTimerValue();

                        // classify track
                        session = TrackManager.currentSession.task;
                        // The classification result is stored on the session in segmentIndex.
                        session.segmentIndex = TrackManager.classifyTrack(session);
                    }
                } catch (Exception e) {
                    Log2.i("AFTrack", "Track manager loadTracksFromDatabase " + e.getLocalizedMessage());
                }
                ((Handler) data).sendEmptyMessage(0);
                break;
            case 2:
                // read all waypoints from db
                // data: Handler
                // target: waypointManager
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                try {
                    // fetch from db
                    WaypointManager.groups = WaypointManager.database.getGroups();
                    // Same rule as for tracks: preference default 0, -1 means no group, and an
                    // index past the end resets to 0.
                    WaypointManager.currentGroupIndex = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getLong("lastwptgrp", 0);

                    // restore last group
                    if (WaypointManager.currentGroupIndex != -1 && WaypointManager.groups.size() > 0) {
                        if (WaypointManager.currentGroupIndex >= WaypointManager.groups.size()) {
                            WaypointManager.currentGroupIndex = 0;
                        }
                        WaypointManager.currentGroup = WaypointManager.groups.get((int) WaypointManager.currentGroupIndex);
                        // The chosen group's id is stored under lastwptgrpid.
                        EditorApplyHelper.applyOrCommit(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit().putLong("lastwptgrpid", WaypointManager.currentGroup.groupId));
                    }

                    // fill all waypoints
                    WaypointManager.waypoints = new CopyOnWriteArrayList<Waypoint>(WaypointManager.database.getWaypoints());
                    WaypointManager.getWaypoints();
                    WaypointManager.updateRouteWaypoints();
                    WaypointManager.loadGroupWaypoints(WaypointManager.specialGroupId);
                } catch (Exception e) {
                }
                ((Handler) data).sendEmptyMessage(0);
                break;
            case 4:
                // flush track points for db
                // data: Handler
                // target: gps session (wait for flushed flag)
                while (!((GpsSession) target).flushed) {
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ((Handler) data).sendEmptyMessage(0);
                break;
            case 5:
                // check or create map cache dir
                // data: cacheDir string
                // target: trackHandler
                String cacheDir = (String) data;
                // Without mounted external storage, succ is false and EventSender.cacheDir keeps
                // its previous value.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    File file = new File(cacheDir);
                    // An existing directory counts as success and its .nomedia file is not
                    // touched.
                    if (!file.exists()) {
                        succ = file.mkdirs();
                        // no media list in cache dir
                        File mediaPlaceHolder = new File(cacheDir, ".nomedia");
                        try (FileOutputStream outputStream = new FileOutputStream(mediaPlaceHolder)) {
                            outputStream.write(0);
                        } catch (IOException e) {
                            // ignore error
                        }
                    }
                } else {
                    succ = false;
                }
                if (succ) {
                    EventSender.cacheDir = cacheDir;
                }
                ((Handler) target).sendEmptyMessage(0);
                break;
            case 6:
                // loop and sleep
                // target: active traccar service
                while (true) {
                    String host = TraccarService.host;
                    ((TraccarService) target).getClass();
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            default:
                // With no Runnable given, Thread.run() does nothing, so type 3 and other unknown
                // types end at once.
                super.run();
                break;
        }
    }
}
