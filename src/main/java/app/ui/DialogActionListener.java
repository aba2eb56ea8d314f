/*
 * Handles button and list clicks from the app's alert dialogs through one listener class. The
 * opcode picks the action, and the subject carries the object that action needs, cast anew in each
 * branch. Branches do the following: close dialogs, start a map task, or turn a drawn route into a
 * stored, closed area. Others look up points of interest around the map centre, start or cancel a
 * tile download, or add a chosen GPS connection to a list. Several branches read and write static
 * state in AFTrack, AreaManager and OsmNotesOverlay, so these must be set up before the dialog is
 * shown.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.prefs.GPSConnectionPrefs;

import app.track.AreaManager;
import app.track.MapManager;
import app.track.MapTask;
import app.track.OsmNote;
import app.track.TrackPoint;
import app.track.TrackRecorder;
import app.map5.DownloadSelectionOverlay;
import app.map5.MapScanTask;
import app.map5.OsmNotesOverlay;
import app.map5.OverpassQueryThread;
import app.map5.RouteOverlay;
import app.ui2.MultiTypeListAdapter;
import app.handlers.TaskHandler;
import app.elevation.MapAttributeParser;
import app.log.GeoPoint2;
import app.log.Log2;
import util.TileMath;
import poi.cache.PoiDatabase;
import org.mapsforge.core.model.BoundingBox;
import util.StringUtils;
import app.paths.AppPaths;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * Object the chosen action works on; its real type depends on opcode: an AlertDialog for 0, a
     * RouteOverlay for 3, a ClickListener whose target is the overlay for 5 and 7,
     * GPSConnectionPrefs for 13.
     */
    public final Object subject;
    /**
     * Selects the switch branch in onClick; a value without its own case falls to the default,
     * which only cancels the dialog.
     */
    public final int opcode;

    public DialogActionListener(int opcode, Object subject) {
        this.opcode = opcode;
        this.subject = subject;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.opcode) {
            case 0:
                (((AlertDialog) this.subject)).dismiss();
                break;

            case 1:
                // Starts a MapTask on the track held by the MessageCallback2 subject, with null as
                // its second argument.
                new MapTask(((MessageCallback2) this.subject).track, null).execute(new Void[0]);
                break;
            case 3:
                // The first three list items create an area of type 2, 3 or 4 (2 + which); any
                // other item skips creation but still runs the reset after this block.
                if (which == 0 || which == 1 || which == 2) {
                    // Name is the letter A followed by two-digit year, month, day, hour and
                    // minute, so two areas made within the same minute get the same name.
                    String dateFormat = new SimpleDateFormat("'A'yyMMddHHmm").format(new Date(System.currentTimeMillis()));
                    // createArea returns -1 when it fails, and then no route points are copied.
                    if (AreaManager.createArea(2 + which, dateFormat) != -1) {
                        ArrayList kmlPoints = ((RouteOverlay) this.subject).routeLayer.points;
                        if (AreaManager.currentSelection != null) {
                            // A separate recorder gets every route point stamped with the current
                            // time, so its stats can supply the timer, offset, index and dateline
                            // values stored on the area below.
                            TrackRecorder refIn = new TrackRecorder(System.currentTimeMillis());
                            int refInCount = 0;
                            for (Object temp : kmlPoints) {
                                GeoPoint2 kmlPoint = (GeoPoint2) temp;
                                TrackPoint tempPoint = new TrackPoint();
                                tempPoint.latitude = StringUtils.scaleValue(kmlPoint.latE6, kmlPoint.latE6, kmlPoint.latE6, kmlPoint.latE6, 1E06);
                                tempPoint.longitude = StringUtils.scaleValue(kmlPoint.lonE6, kmlPoint.lonE6, kmlPoint.lonE6, kmlPoint.lonE6, 1E06);
                                refIn.addLocation(System.currentTimeMillis(), tempPoint);
                                AreaManager.currentSelection.task.addPoint(tempPoint);
                                refInCount++;
                            }
                            // close the area if the last point differs from the first
                            if (AreaManager.currentSelection.task.points.get(0).latitude != AreaManager.currentSelection.task.points.get(AreaManager.currentSelection.task.points.size() - 1).latitude || AreaManager.currentSelection.task.points.get(0).longitude != AreaManager.currentSelection.task.points.get(AreaManager.currentSelection.task.points.size() - 1).longitude) {
                                // E.g. a four-point route whose last point is not its first gets a
                                // fifth point copied from the first, and refInCount becomes 5.
                                TrackPoint trackPoint = new TrackPoint();
                                trackPoint.copyFrom(AreaManager.currentSelection.task.points.get(0));
                                AreaManager.currentSelection.task.addPoint(trackPoint);
                                refInCount++;
                            }
                            // pointCount is the number of points added in this pass, including any
                            // closing point.
                            AreaManager.currentSelection.task.pointCount=refInCount;
                            AreaManager.currentSelection.task.timer=refIn.getStats();
                            AreaManager.currentSelection.task.segmentCount = MapAttributeParser.computeOffset(refIn, refIn.getStats().getElapsedSeconds(), 2, refIn.getStats().getElapsedSeconds());
                            // Midpoint between reset2() and the timer value: with 100 and 300 it
                            // is (300 - 100) / 2 + 100 = 200.
                            AreaManager.currentSelection.task.lastIndex = (refIn.getStats().getTimerValue() - refIn.getStats().reset2()) / 2 + refIn.getStats().reset2();
                            AreaManager.currentSelection.task.finished = refIn.getStats().crossesDateline;
                            // The TileMath area of the closed point list is divided by one million
                            // before being stored in averageSpeed.
                            AreaManager.currentSelection.task.averageSpeed = TileMath.computeArea(AreaManager.currentSelection.task.points) / 1000000.0d;
                            // The track row is updated first, then its point list is replaced, so
                            // both hold the closed polygon.
                            AreaManager.database.updateTrack(AreaManager.currentSelection.task);
                            AreaManager.database.replaceTrackPoints(AreaManager.currentSelection.task);
                            // busy is cleared only when a selection existed; if currentSelection
                            // was null the flag keeps its value.
                            AreaManager.busy = false;
                        }
                    }
                }
                // Runs for every item, including those that made no area: the dialog closes, map
                // state and zoom are reset to 0 and the route panel is hidden before the view
                // refreshes.
                dialog.dismiss();
                AFTrack.mapState = 0;
                AFTrack.setMapZoom(0);
                ((RouteOverlay) this.subject).panel.setVisibility(View.INVISIBLE);
                AFTrack.refreshMapView();
                break;
            case 4:
                dialog.dismiss();
                break;

            // select poi list
            case 5:
                // which picks the source: 0 reads POIs from the Mapsforge map, 1 from a .poi file,
                // and 2 or more starts an OverpassQueryThread that receives which.
                dialog.cancel();
                // get map center coordinates
                ClickListener clickListener = (ClickListener) this.subject;
                OsmNotesOverlay osmNotesOverlay = (OsmNotesOverlay) clickListener.target;
                double centerLat = osmNotesOverlay.mapCenter.getLatitude();
                double centerLon = ((OsmNotesOverlay) clickListener.target).mapCenter.getLongitude();
                // notesParsing blocks a second lookup while one is marked as running; a click in
                // that time does nothing beyond closing the list.
                if (OsmNotesOverlay.notesParsing) {
                    break;
                }
                OsmNotesOverlay.notesParsing = true;
                // The note store is created only while no notes are loaded and none exists yet.
                if (!OsmNotesOverlay.notesLoaded && OsmNotesOverlay.notesStore == null) {
                    OsmNotesOverlay.notesStore = new OsmNote();
                }
                // Every source reports through this handler, built with code 18 and the overlay.
                TaskHandler downloadedHandler = new TaskHandler(18, osmNotesOverlay);
                if (which <= 1) {
                    Fragment mapFragment = osmNotesOverlay.mapFragment;
                    String mapSource = MapManager.getCurrentName();
                    // The current map name must contain a '.', since lastIndexOf returns -1
                    // otherwise and substring(-1) throws.
                    String mapSourceExtension = mapSource.substring(mapSource.lastIndexOf("."));
                    if (which == 0) {
                        // Mapsforge POIs
                        mapSource = MapManager.getCurrentName();
                        mapSourceExtension = mapSource.substring(mapSource.lastIndexOf("."));
                        // .map is matched ignoring case, while .000 and .031 must match exactly in
                        // lower case.
                        if (mapSourceExtension.equalsIgnoreCase(".map") || mapSourceExtension.equals(".000") || mapSourceExtension.equals(".031")) {
                            mapSource = AFTrack.currentTrackName;
                            // The POI description for the map centre is fetched on this thread and
                            // posted to the handler as message 100.
                            downloadedHandler.sendMessage(downloadedHandler.obtainMessage(100,
                                    MapFragmentBase.mapView.getPoiDescription(centerLat, centerLon, false)));
                        } else {
                            Toast.makeText(mapFragment.getActivity(), "Not a Mapsforge map", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // POIs from the .poi file next to the map
                        if (mapSourceExtension.equalsIgnoreCase(".map")) {
                            String filePath;
                            Fragment ownerFragment = osmNotesOverlay.mapFragment;
                            // A content: URI gives no folder to put the .poi beside, so the file
                            // with the same base name is looked for in AppPaths.mapDir.
                            if (mapSource.startsWith("content:")) {
                                DocumentFile mapFile = DocumentFile.fromSingleUri(AFTrack.getAppContext(), Uri.parse(mapSource));
                                boolean ex = mapFile.exists();
                                boolean ra = mapFile.canRead();
                                boolean wr = mapFile.canWrite();
                                int pos = mapFile.getName().lastIndexOf(".");
                                // E.g. a document named city.map gives city.poi.
                                String mapFileName = mapFile.getName().substring(0, pos) + ".poi";
                                File poiFile = new File(AppPaths.mapDir, mapFileName);
                                if (poiFile.exists()) {
                                    // The PoiDatabase is reused on later clicks while it is open on
                                    // this .poi; another map's .poi replaces it.
                                    if (osmNotesOverlay.infoCallback == null || osmNotesOverlay.infoCallback.database2 == null
                                            || !poiFile.getAbsolutePath().equals(osmNotesOverlay.infoCallback.database2.getPath())) {
                                        mapSource = poiFile.getAbsolutePath();
                                        osmNotesOverlay.infoCallback = new PoiDatabase(mapSource);
                                    }
                                    // Scans a box about 0.001 degrees either side of the centre: a
                                    // centre at 52.500, 13.400 gives roughly 52.499 to 52.501 and
                                    // 13.399 to 13.401.
                                    new MapScanTask(osmNotesOverlay,
                                            ownerFragment.getActivity(),
                                            downloadedHandler).execute(new BoundingBox[]{new BoundingBox(centerLat - 0.001f, centerLon - 0.001f, centerLat + 0.001f, centerLon + 0.001f)});
                                } else {
                                    Log2.showMessage(mapFragment.getActivity(), "No Mapsforge Poi file found");
                                }
                            } else {
                                // For a plain path the .poi sits beside the map: /maps/city.map
                                // becomes /maps/city.poi.
                                filePath = mapSource.substring(0, mapSource.lastIndexOf(".")) + ".poi";
                                if (new File(filePath).exists()) {
                                    if (osmNotesOverlay.infoCallback == null || osmNotesOverlay.infoCallback.database2 == null
                                            || !filePath.equals(osmNotesOverlay.infoCallback.database2.getPath())) {
                                        osmNotesOverlay.infoCallback = new PoiDatabase(filePath);
                                    }
                                    // This branch scans ten times wider, 0.01 degrees either side
                                    // of the centre.
                                    new MapScanTask(osmNotesOverlay,
                                            ownerFragment.getActivity(),
                                            downloadedHandler).execute(new BoundingBox[]{new BoundingBox(centerLat - 0.01f, centerLon - 0.01f, centerLat + 0.01f, centerLon + 0.01f)});
                                } else {
                                    Toast mapFileMsg = Toast.makeText(mapFragment.getActivity(), "No Mapsforge Poi file found", Toast.LENGTH_LONG);
                                    mapFileMsg.show();
                                }
                            }
                        } else {
                            Toast mapFileMsg = Toast.makeText(mapFragment.getActivity(), "Not a Mapsforge map", Toast.LENGTH_LONG);
                            mapFileMsg.show();
                        }
                    }
                    // Cleared for both local sources once their lookup is started or refused; the
                    // thread branch below returns with the flag still set.
                    OsmNotesOverlay.notesParsing = false;
                } else {
                    OverpassQueryThread downloadThread = new OverpassQueryThread(osmNotesOverlay, downloadedHandler, centerLon, centerLat, which);
                    // Minimum priority lets the query thread yield to the UI thread.
                    downloadThread.setPriority(Thread.MIN_PRIORITY);
                    downloadThread.start();
                }
                break;

            case 6:
                dialog.dismiss();
                break;

            case 7:
                // Delegates to the download overlay held as the ClickListener's target.
                DownloadSelectionOverlay down = (DownloadSelectionOverlay) ((ClickListener) this.subject).target;
                down.getDownload();
                break;

            case 8:
                DownloadSelectionOverlay down2 = (DownloadSelectionOverlay) this.subject;
                // Cancel: the flag stops TileDownloadTask's level loop.
                down2.downloading = true;
                break;


            // Each listed opcode and any unknown one only cancel the dialog, which also fires its
            // cancel listener if one is set.
            case 9: // Cancel
            case 10: // Cancel
            case 11: // Cancel
            case 12: // Cancel
            case 14: // Cancel
            case 15: // Cancel
            case 16: // Cancel
            case 17: // Cancel
            default: // Cancel
                dialog.cancel();
                break;

            //GPS Selection
            case 13:
                // Appends the clicked entry of this dialog's list to the adapter's items. The copy
                // with the new entry is written back into the same list object the adapter holds,
                // then notifyDataSetChanged redraws it.
                MultiTypeListAdapter mSelectGPSFragment = ((GPSConnectionPrefs) this.subject).adapter;
                ArrayList items = mSelectGPSFragment.items;
                ArrayList connections = new ArrayList(items);
                connections.add(((AlertDialog) dialog).getListView().getItemAtPosition(which));
                items.clear();
                items.addAll(connections);
                mSelectGPSFragment.notifyDataSetChanged();
        }
    }
}
