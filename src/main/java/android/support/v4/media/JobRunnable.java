/*
 * Runs one of many small jobs, picked by the kind field, on whatever thread or handler it is
 * posted to: media service disconnects, dialog and Bluetooth shutdowns, handling of VIEW intents,
 * map and migration UI updates, tile requests, HTTP tile and file downloads, archive tile loads,
 * plugin map lists, toasts and socket writes. The owner and payload fields are cast to different
 * types in each case, so the creator must pair them with the kind. Kinds 12 and 11 work as a pair:
 * kind 12 runs a task's background step on the current thread, then posts a kind 11 job to the
 * main looper that hands the result to the task's post-execute step. Tile and file downloads
 * always end by sending a Message with a result code (1 success, -1 failure, 2 retry for tiles) to
 * the owner's messenger, whatever went wrong.
 */
package android.support.v4.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.security.NetworkSecurityPolicy;
import android.support.v4.media.session.AppDatabase;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.map3.EventSender;
import app.track.MapInfo;
import app.track.WaypointManager;
import app.display.PluginTileMap;
import app.tile.UploadJob;
import app.tile.UploadQueue;
import app.handlers.DirectoryTask;
import app.handlers.TaskHandler;
import app.log.Log2;
import app.log.PlusCode;
import app.ui2.BackgroundTask;
import coding.NetworkRequest2;
import app.tasks.AsyncTaskBase;
import app.download.DownloadFileAsync_tst;
import app.tilecache.Tile;
import app.tilecache.TileLoader;
import app.tilecache.TileOverlay;
import app.files.FileUtils;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.MigrationActivity;
import de.dortetia.aftrack.lite.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLProtocolException;

/**
 * A mismatched kind, owner and payload fails with a ClassCastException inside run, not when the
 * job is built.
 */
public final class JobRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public JobRunnable(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    /**
     * Builds a kind 13 toast job. The text goes into owner and the context into payload, the
     * reverse of the parameter order, because case 13 reads them that way round.
     */
    public JobRunnable(Context context, String text) {
        this.kind = 13;
        this.payload = context;
        this.owner = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                if (MediaBrowserDebug.DEBUG) {
                    MediaServiceConnection connection = (MediaServiceConnection) this.owner;
                    Log.d("MediaBrowserCompat", "MediaServiceConnection.onServiceDisconnected name=" + this.payload + " this=" + this + " mServiceConnection=" + connection.browser.serviceConnection);
                    connection.browser.dump();
                }
                // Counterpart of the connect step in CallbackRunnable: only the connection that is
                // still current clears the binder wrapper and messenger. It resets the handler's
                // weak reference that the connect step pointed at the messenger, sets state 4 and
                // then tells the callback the connection is suspended. A stale connection's
                // disconnect changes nothing.
                MediaServiceConnection connection = (MediaServiceConnection) this.owner;
                if (connection.isCurrent("onServiceDisconnected")) {
                    MediaBrowserState browser = connection.browser;
                    browser.serviceBinderWrapper = null;
                    browser.callbacksMessenger = null;
                    browser.handler.owner = new WeakReference<>(null);
                    browser.state = 4;
                    browser.callback.onConnectionSuspended();
                }
                return;
            }
            case 1: {
                // The payload must be an AlertDialog. It is dismissed only while it is showing.
                Dialog dialog = (AlertDialog) this.payload;
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                return;
            }
            case 2:
                ((BluetoothAdapter) this.payload).disable();
                return;
            case 3:
                handleViewIntent();
                return;
            case 4:
                // Polls until no secondary fragment is shown: while one exists, the job reposts
                // itself every 3000 ms. Once it is gone, the map container is hidden, the map
                // buttons are turned off and pending callbacks and messages whose token is this
                // runnable are removed.
                if (AFTrack.secondaryFragment == null) {
                    ((AFTrack) ((UiHandler) this.owner).owner).mapContainer.setVisibility(View.GONE);
                    AFTrack.mapFragment.setMapButtonsVisible(false);
                    ((Handler) this.payload).removeCallbacksAndMessages(this);
                } else {
                    ((Handler) this.payload).postDelayed(this, 3000L);
                }
                return;
            case 5: {
                // The task's argument is the progress bar and its tile field is the text view. For
                // example, 3 of 10 maps migrated with a current map titled Alps shows "3/10 -
                // Alps" and sets the bar to 3.
                BackgroundTask task = (BackgroundTask) this.owner;
                ((ProgressBar) task.argument).setProgress(((MigrationActivity) task.target).migratedCount);
                ((TextView) task.tile).setText(((MigrationActivity) task.target).migratedCount + "/" + ((MigrationActivity) task.target).mapCount + " - " + ((MapInfo) this.payload).title);
                return;
            }
            case 6: {
                TileOverlay overlay = (TileOverlay) this.owner;
                Tile tile = (Tile) this.payload;
                // The tile's source name is recorded as pending before the request goes out, and
                // the tile's refCount is passed as the last request argument.
                overlay.pendingTiles.add(tile.sourceName);
                overlay.manager.requestTile(overlay.zoom, tile.x, tile.y, tile.refCount);
                return;
            }
            case 7:
                try {
                    Message request = (Message) this.payload;
                    // A message without a tile object is skipped. Any failure, including a wrong
                    // obj type, is only logged, so a bad request never ends the runnable with an
                    // exception.
                    if (request.obj != null) {
                        ((TileOverlay) ((TaskHandler) this.owner).target).manager.requestTile(((Tile) request.obj).zoom, ((Tile) request.obj).x, ((Tile) request.obj).y, 1);
                    }
                } catch (Exception e) {
                    Log2.info("OSMMap", "error request: " + e.getLocalizedMessage());
                }
                return;
            case 8:
                downloadTile();
                return;
            case 9:
                loadArchiveTile();
                return;
            case 10: {
                PluginTileMap map = (PluginTileMap) this.owner;
                try {
                    // When the plugin is not connected, the job returns without messaging the
                    // handler. A failing query instead stores an empty map list in JSON and still
                    // sends message 0, so the handler always sees some mapsJson after a connected
                    // attempt.
                    if (!map.packageInfo.connected) {
                        return;
                    }
                    map.mapsJson = map.packageInfo.getMaps();
                } catch (Exception e) {
                    map.mapsJson = "{\"name\":\"none\",\"maps\":[]}";
                    Log2.info("PluginTileMap", e.getMessage());
                }
                ((Handler) this.payload).sendEmptyMessage(0);
                return;
            }
            case 11:
                ((AsyncTaskBase) ((JobRunnable) this.owner).owner).onPostExecute(this.payload);
                return;
            case 12: {
                // doInBackground runs on the thread that runs this job. The result travels as the
                // payload of a new kind 11 job, with this job as its owner.
                String result = ((AsyncTaskBase) this.owner).doInBackground(this.payload);
                new Handler(Looper.getMainLooper()).post(new JobRunnable(11, this, result));
                return;
            }
            case 13:
                // Target of the two-argument constructor: the payload is the context and the owner
                // is the text.
                Toast.makeText((Context) this.payload, (String) this.owner, Toast.LENGTH_SHORT).show();
                return;
            case 14:
                downloadFile();
                return;
            default:
                try {
                    // Writes happen under the connection's writeLock, so payloads from concurrent
                    // jobs are not interleaved on the socket. A missing socket throws
                    // IllegalStateException, which the IOException catch does not take, so it
                    // leaves run. Write errors go to the listener.
                    Object lock = ((NetworkRequest2) this.owner).writeLock;
                    synchronized (lock) {
                        NetworkRequest2 connection = (NetworkRequest2) this.owner;
                        if (connection.socket == null) {
                            throw new IllegalStateException("Socket not connected");
                        }
                        OutputStream outputStream = connection.socket.getOutputStream();
                        outputStream.write((byte[]) this.payload);
                        outputStream.flush();
                    }
                } catch (IOException e) {
                    ((NetworkRequest2) this.owner).listener.e0(e);
                }
                return;
        }
    }

    /**
     * Handles a VIEW intent given as the payload for the activity in owner. An intent that reaches
     * the end of this method gets the "used" extra, so later calls return here at once. The early
     * returns below skip that marking.
     */
    private void handleViewIntent() {
        Intent intent = (Intent) this.payload;
        String action = intent.getAction();
        if (intent.hasExtra("used")) {
            return;
        }
        // Non-VIEW actions skip all handling and go straight to recording the intent.
        if (action.equals("android.intent.action.VIEW")) {
            String scheme = intent.getScheme();
            intent.getType();
            Uri data = null;
            try {
                data = ((Intent) this.payload).getData();
            } catch (Exception e) {
            }
            Objects.toString(data);
            // The bare "newwpt" data with no scheme switches to the map tab, keeping the previous
            // tab in subTabSelected, enables recentering and applies view mode 15. If no map view
            // exists yet, the mode is passed through showMessage instead.
            if (scheme == null && data.toString().equals("newwpt")) {
                if (AFTrack.tabSelected != 0) {
                    AFTrack.subTabSelected = AFTrack.tabSelected;
                    AFTrack.tabSelected = 0;
                    AFTrack.resetView((AFTrack) this.owner);
                    AFTrack.applyMapMode((AFTrack) this.owner, AFTrack.tabSelected);
                }
                AFTrack.enableRecenter();
                if (AFTrack.mapFragment == null || MapFragmentBase.mapView == null) {
                    FileUtils.showMessage(AFTrack.appContext(), 15);
                } else {
                    AFTrack.mapFragment.applyViewMode(15);
                }
            } else if (scheme != null && scheme.equals("geo")) {
                String part;
                try {
                    part = ((Intent) this.payload).getData().getSchemeSpecificPart();
                } catch (Exception e) {
                    Log2.error("AFTrack", "Exception.", e);
                    return;
                }
                // Without "q=", any query part is dropped: "48.1,11.5?z=10" becomes "48.1,11.5".
                int queryStart = part.indexOf('?');
                if (queryStart != -1 && !part.contains("q=")) {
                    part = part.substring(0, queryStart);
                }
                int queryIndex = part.indexOf("q=");
                String label = "none";
                double lat = 0.0d;
                double lon = 0.0d;
                // The plain form holds either a single plus code or "lat,lon" with an optional
                // third value. The third value is parsed but not kept. A parse failure leaves 0.0,
                // which later triggers geocoding.
                if (part.length() > 0 && queryIndex == -1) {
                    String[] values = part.split(",");
                    if (values.length == 1) {
                        // a single value is read as a plus code
                        try {
                            String code = values[0];
                            while (code.startsWith("/")) {
                                code = code.substring(1);
                            }
                            PlusCode plusCode = new PlusCode(code);
                            lat = plusCode.getLatLng().getLatitude();
                            lon = plusCode.getLatLng().getLongitude();
                        } catch (Exception e) {
                            Log2.error("AFTrack", "Exception.", e);
                        }
                    } else {
                        try {
                            lat = Double.parseDouble(values[0]);
                            lon = Double.parseDouble(values[1]);
                            if (values.length == 3) {
                                Double.parseDouble(values[2]);
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                } else if (queryIndex != -1) {
                    // In the q= form, the coordinates before '?' are read first. If that prefix
                    // has a single value, the text after "q=" is split instead. For example
                    // "0,0?q=48.1,11.5(Home)" first gives 0,0, and the parenthesis branch below
                    // then replaces them with 48.1 and 11.5 and the label Home.
                    String query = part.substring(queryIndex + 2);
                    String[] values = part.substring(0, part.indexOf("?")).split(",");
                    if (values.length == 1) {
                        values = query.split(",");
                    }
                    try {
                        lat = Double.parseDouble(values[0].trim());
                        lon = Double.parseDouble(values[1].trim());
                        if (values.length == 3) {
                            Double.parseDouble(values[2]);
                        }
                    } catch (NumberFormatException e) {
                    }
                    if (query.length() > 0) {
                        // "loc:48.1,11.5(Cafe)" yields coordinates "48.1,11.5" and the label
                        // "Cafe". If no ')' follows the '(', the label runs to the end of the
                        // query.
                        if (query.startsWith("loc:") && query.indexOf("(") > 0) {
                            int open = query.indexOf("(");
                            String coords = query.substring(4, open).trim();
                            query.substring(open + 1);
                            label = query.substring(query.indexOf("(") + 1, query.indexOf(")") > open ? query.indexOf(")") : query.length());
                            try {
                                String[] coordValues = coords.trim().split(",");
                                lat = Double.parseDouble(coordValues[0]);
                                lon = Double.parseDouble(coordValues[1]);
                                if (coordValues.length == 3) {
                                    Double.parseDouble(coordValues[2]);
                                }
                            } catch (NumberFormatException e) {
                            }
                        } else if (query.indexOf("(") > 0) {
                            int open = query.indexOf("(");
                            String coords = query.substring(0, open);
                            query.substring(open + 1);
                            label = query.substring(query.indexOf("(") + 1, query.indexOf(")") > open ? query.indexOf(")") : query.length());
                            try {
                                String[] coordValues = coords.trim().split(",");
                                lat = Double.parseDouble(coordValues[0]);
                                lon = Double.parseDouble(coordValues[1]);
                                if (coordValues.length == 3) {
                                    Double.parseDouble(coordValues[2]);
                                }
                            } catch (NumberFormatException e) {
                            }
                        } else {
                            // A query with no parenthesis, such as "Berlin+Mitte", only sets the
                            // label, which the geocoder step below then looks up.
                            label = query;
                        }
                    }
                }
                // Coordinates of 0,0 or 1,1 mean none were found. The label is geocoded with '+'
                // read as spaces, and the first of up to 5 results is used if it has a latitude.
                if ((lat == 0.0d && lon == 0.0d) || (lat == 1.0d && lon == 1.0d)) {
                    Geocoder geocoder = new Geocoder(AFTrack.appContext());
                    try {
                        label = label.replace("+", " ");
                        List<Address> fromLocationName = geocoder.getFromLocationName(label, 5);
                        if (fromLocationName != null && fromLocationName.size() > 0) {
                            Address address = fromLocationName.get(0);
                            if (address.hasLatitude()) {
                                lat = address.getLatitude();
                                lon = address.getLongitude();
                            }
                        }
                    } catch (IOException e) {
                        Log2.error("AFTrack", "Geocoder ", e);
                    }
                }
                // Unlike the test above, a single coordinate of 0 or 1 is enough to reject the
                // position: lat 0 with lon 11.5 shows the no-position toast.
                if (lat == 0.0d || lon == 0.0d || lat == 1.0d || lon == 1.0d) {
                    Log2.showToast(((AFTrack) this.owner).getApplicationContext(), AFTrack.appContext().getResources().getText(R.string.no_position).toString());
                } else {
                    // A found position becomes a temporary waypoint, and the map tab is shown in
                    // view mode 5, or showMessage gets mode 5 when no map view exists.
                    WaypointManager.createTemporaryWaypoint(label.replace("+", " "), lat, lon, null);
                    if (AFTrack.tabSelected != 0) {
                        AFTrack.subTabSelected = AFTrack.tabSelected;
                        AFTrack.tabSelected = 0;
                        AFTrack.resetView((AFTrack) this.owner);
                        AFTrack.applyMapMode((AFTrack) this.owner, AFTrack.tabSelected);
                    }
                    if (AFTrack.mapFragment == null || MapFragmentBase.mapView == null) {
                        FileUtils.showMessage(AFTrack.appContext(), 5);
                    } else {
                        AFTrack.mapFragment.applyViewMode(5);
                    }
                }
            } else if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                String part;
                try {
                    part = ((Intent) this.payload).getData().getSchemeSpecificPart();
                } catch (Exception e) {
                    Log2.error("AFTrack", "Exception.", e);
                    return;
                }
                // Everything after the first "q=" is taken. Without "q=", indexOf gives -1, so the
                // text from index 1 onward is used.
                String query = part.substring(part.indexOf("q=") + 2);
                Log2.info("", "str: " + part + " :: " + query);
                if (query.startsWith("loc:")) {
                    query = query.substring(4);
                }
                int open = query.indexOf("(");
                String name = "no name";
                String coords = "";
                try {
                    // Normally the coordinates are the text before '('. When '(' is at index 0 or
                    // 1, they are read from after it up to the first '&'; with no '&', the text
                    // from '(' on plus "1" is used.
                    if (open != -1) {
                        coords = query.substring(0, open);
                        if (open <= 1) {
                            int ampersand = query.indexOf("&");
                            if (ampersand > 0) {
                                open++;
                                coords = query.substring(open, ampersand);
                            } else {
                                coords = query.substring(open) + "1";
                            }
                        }
                    } else {
                        coords = query;
                    }
                    // A name is taken only if '(' sits after index 5 and a ')' follows it:
                    // "48.1,11.5(Home)" has '(' at 9 and gives "Home".
                    if (query.indexOf("(") > 5 && query.indexOf(")") > query.indexOf("(")) {
                        name = query.substring(query.indexOf("(") + 1, query.indexOf(")"));
                    }
                } catch (Exception e) {
                    Log2.info("", "str: " + query);
                    Log2.error("AFTrack", "Exception.", e);
                }
                try {
                    String[] values = coords.trim().split(",");
                    double lat = Double.parseDouble(values[0]);
                    double lon = Double.parseDouble(values[1]);
                    // Valid coordinates are saved as a permanent waypoint stamped with the current
                    // time. The waypoint list is refreshed and the map tab gets view mode 3.
                    // Coordinates that do not parse as numbers send the whole URI to
                    // importFromUri.
                    if (lat != 0.0d && lon != 0.0d && lat != 1.0d && lon != 1.0d) {
                        String waypointName = name.replace("+", " ");
                        WaypointManager.saveWaypoint(AFTrack.appContext(), waypointName, lat, lon, System.currentTimeMillis());
                        FileUtils.refreshWaypoints(AFTrack.appContext(), WaypointManager.getCurrentIndex());
                        if (AFTrack.tabSelected != 0) {
                            AFTrack.subTabSelected = AFTrack.tabSelected;
                            AFTrack.tabSelected = 0;
                            AFTrack.resetView((AFTrack) this.owner);
                            AFTrack.applyMapMode((AFTrack) this.owner, AFTrack.tabSelected);
                        }
                        FileUtils.showMessage(AFTrack.appContext(), 3);
                        if (AFTrack.mapFragment != null) {
                            AFTrack.mapFragment.applyViewMode(3);
                        }
                    } else {
                        Toast.makeText(((AFTrack) this.owner).getApplicationContext(), AFTrack.appContext().getResources().getText(R.string.no_position), Toast.LENGTH_LONG).show();
                    }
                } catch (NumberFormatException e) {
                    AFTrack.importFromUri((AFTrack) this.owner, data);
                }
            } else if (scheme != null && scheme.equals("file")) {
                // File URIs are sorted by lower-cased extension. Track formats open the import
                // dialog, or status message 1 when the intent carries "route". Map archives get
                // status 4 and ".exe" gets status 5. Anything else is ignored.
                if (data == null) {
                    return;
                }
                String path = data.getPath();
                if (path.toLowerCase().endsWith(".kml") || path.toLowerCase().endsWith(".kml.txt") || path.toLowerCase().endsWith(".gpx") || path.toLowerCase().endsWith(".tcx") || path.toLowerCase().endsWith(".igc")) {
                    if (intent.hasExtra("route")) {
                        AFTrack.showStatusMessage((AFTrack) this.owner, path, 1);
                        return;
                    }
                    AFTrack.showImportDialog((AFTrack) this.owner, path);
                } else if (path.toLowerCase().endsWith(".osz") || path.toLowerCase().endsWith(".mbtiles") || path.toLowerCase().endsWith(".map")) {
                    AFTrack.showStatusMessage((AFTrack) this.owner, path, 4);
                } else if (path.toLowerCase().endsWith(".exe")) {
                    AFTrack.showStatusMessage((AFTrack) this.owner, path, 5);
                }
            } else if (scheme != null && scheme.equals("content")) {
                Objects.toString(data);
                if (data == null) {
                    return;
                }
                try {
                    DocumentFile document = DocumentFile.fromSingleUri(AFTrack.appContext(), data);
                    document.isFile();
                    Objects.toString(document.getParentFile());
                    document.getName();
                    Objects.toString(document.getUri());
                    document.getName();
                    document.canRead();
                    document.getType();
                    String extension;
                    // The type comes from the end of the URI or the document name. A match on
                    // either is enough, and gpx is tested before kml. A geojson match or any other
                    // type returns below without importing.
                    if (data.toString().toLowerCase().endsWith("gpx") || document.getName().toLowerCase().endsWith("gpx")) {
                        extension = "gpx";
                    } else if (data.toString().toLowerCase().endsWith("kml") || document.getName().toLowerCase().endsWith("kml")) {
                        extension = "kml";
                    } else {
                        String uriText = data.toString().toLowerCase();
                        extension = (uriText.endsWith("geojson") || document.getName().toLowerCase().endsWith("geojson")) ? "geojson" : "";
                    }
                    if (!extension.equalsIgnoreCase("gpx") && !extension.equalsIgnoreCase("kml")) {
                        Objects.toString(document.getUri());
                        document.getName();
                        document.canRead();
                        return;
                    }
                    // The content is copied line by line into "temp.<ext>" in the app's external
                    // files directory, replacing any earlier copy, with each line ended by "\n".
                    InputStream inputStream = ((AFTrack) this.owner).getContentResolver().openInputStream(data);
                    BufferedReader reader = null;
                    FileOutputStream fileOutputStream = null;
                    File file;
                    try {
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        file = new File(((AFTrack) this.owner).getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), "temp." + extension);
                        if (file.exists()) {
                            file.delete();
                        }
                        fileOutputStream = new FileOutputStream(file);
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            fileOutputStream.write((line + "\n").getBytes());
                        }
                        fileOutputStream.close();
                        reader.close();
                        inputStream.close();
                    } finally {
                        FileUtils.closeQuietly(fileOutputStream);
                        FileUtils.closeQuietly(reader);
                        FileUtils.closeQuietly(inputStream);
                    }
                    // the first lines of the copy decide whether it is really KML
                    BufferedReader headerReader = new BufferedReader(new FileReader(file));
                    String header = "";
                    String text;
                    int lineCount = 0;
                    // At end of file, readLine returns null, which the concatenation turns into
                    // the text "null". So the loop always makes four reads, and text holds the
                    // first three lines plus the fourth read.
                    while (true) {
                        text = header + headerReader.readLine();
                        if (text == null || lineCount >= 3) {
                            break;
                        }
                        header = text + "\n";
                        lineCount++;
                    }
                    headerReader.close();
                    // A file whose opening lines contain "<kml" is renamed to temp.kml even if it
                    // arrived as gpx. The copy is imported from there and marked for deletion when
                    // the VM exits.
                    if (text.toLowerCase().contains("<kml")) {
                        file.renameTo(new File(((AFTrack) this.owner).getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), "temp.kml"));
                        file = new File(((AFTrack) this.owner).getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), "temp.kml");
                    }
                    AFTrack.showImportDialog((AFTrack) this.owner, file.getAbsolutePath());
                    file.deleteOnExit();
                } catch (FileNotFoundException e) {
                    Log2.error("AFTrack", "Exception.", e);
                } catch (IOException | NullPointerException e) {
                    Log2.error("AFTrack", "Exception.", e);
                }
            } else if ((scheme != null && (scheme.equals("orux-mf-theme") || scheme.equals("backcountrynav-action") || scheme.equals("locus-actions") || scheme.equals("mf-theme") || scheme.equals("bikecomputer-mf-theme"))) || data.toString().contains("Elevate.zip")) {
                if (data == null) {
                    return;
                }
                new DownloadFileAsync_tst((AFTrack) this.owner).execute(new String[]{data.toString()});
            }
        }
        // The activity's current intent, not the payload, is stored as "action data" in the
        // "last_intent_str" preference and then marked as used.
        Activity activity = (AFTrack) this.owner;
        FileUtils.putPreference(activity, "last_intent_str", activity.getIntent().getAction() + " " + activity.getIntent().getDataString());
        activity.getIntent().putExtra("used", true);
    }

    /**
     * Fetches one tile over HTTP for the loader in owner. The result is 1 when the bitmap decodes,
     * 2 to ask for a retry after a first 400, 401 or 404 from a provider that is not primary, and
     * -1 otherwise. The finally block always sends the tile and result to replyTo, and only then
     * writes a successful tile's bytes to disk.
     */
    private void downloadTile() {
        TileLoader loader = (TileLoader) this.owner;
        Tile tile = (Tile) this.payload;
        int result = -1;
        HttpURLConnection connection = null;
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        byte[] data = null;
        try {
            URL url = new URL(tile.sourceId);
            // Tags this thread's sockets so their traffic is counted under this tag in network
            // statistics.
            TrafficStats.setThreadStatsTag(4711);
            connection = (HttpURLConnection) url.openConnection();
            // The provider's user agent is sent, or "AFTrack" when it has none. A Referer header
            // is sent only when the provider sets one.
            connection.setRequestProperty("User-Agent", TileLoader.getProvider(loader).userAgent == null ? "AFTrack" : TileLoader.getProvider(loader).userAgent);
            if (TileLoader.getProvider(loader).referer != null) {
                connection.setRequestProperty("Referer", TileLoader.getProvider(loader).referer);
            }
            // Both connecting and reading are limited to 15 seconds. A timeout is only logged,
            // with the result left at -1.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoInput(true);
            connection.connect();
            int responseCode = connection.getResponseCode();
            // On 200, the whole body is buffered in memory in 8192-byte chunks and then decoded.
            // The raw bytes are kept in data for the later disk write.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                input = new BufferedInputStream(connection.getInputStream(), 8192);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                output = new BufferedOutputStream(buffer, 8192);
                byte[] chunk = new byte[8192];
                while (true) {
                    int read = input.read(chunk);
                    if (read == -1) {
                        break;
                    }
                    output.write(chunk, 0, read);
                }
                output.flush();
                data = buffer.toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                input.close();
                // A body that does not decode is logged as text. The first "access denied" reply
                // marks the loader denied and the provider failed. If the URL is the fallback
                // provider's URL for this tile, the fallback is marked active; otherwise
                // fetchFromProvider is asked for the tile.
                if (bitmap == null) {
                    String text = new String(data, "UTF8");
                    Log2.info("AFTrack", "url " + tile.sourceId + " wrong data " + text);
                    if (text.toLowerCase().contains("access denied") && !TileLoader.isDenied(loader)) {
                        TileLoader.setDenied(loader);
                        loader.providerFailed = true;
                        if (TileLoader.getFallbackProvider(loader) != null && tile.sourceId.equalsIgnoreCase(TileLoader.getFallbackProvider(loader).getTileUrl(tile.x, tile.y, tile.zoom))) {
                            loader.fallbackActive = true;
                        }
                        if (!loader.fallbackActive) {
                            loader.fetchFromProvider(tile);
                        }
                    }
                    result = -1;
                } else {
                    tile.setBitmap(bitmap);
                    buffer.close();
                    output.close();
                    TileLoader.getMemCache(loader).put(tile);
                    result = 1;
                }
            } else {
                Log2.info("AFTrack", "no use " + loader.providerFailed + " nofb " + loader.fallbackActive + " url " + tile.sourceId + " Status " + responseCode + " " + connection.getResponseMessage());
                // The tile's status counts these soft failures: the first one gives status 1 and
                // result 2, and from the second on the result is -1.
                if ((responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_BAD_REQUEST) && !TileLoader.isPrimary(loader)) {
                    tile.status++;
                    result = 2;
                    if (tile.status >= 2) {
                        result = -1;
                    }
                } else {
                    result = -1;
                }
                // 403 and 301 mark the provider failed. If the failing URL is the fallback's own
                // URL, the fallback is flagged and the result forced to -1.
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    loader.providerFailed = true;
                    if (TileLoader.getFallbackProvider(loader) != null && tile.sourceId.equalsIgnoreCase(TileLoader.getFallbackProvider(loader).getTileUrl(tile.x, tile.y, tile.zoom))) {
                        loader.fallbackActive = true;
                        result = -1;
                    }
                }
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                    loader.providerFailed = true;
                    if (TileLoader.getFallbackProvider(loader) != null && tile.sourceId.equalsIgnoreCase(TileLoader.getFallbackProvider(loader).getTileUrl(tile.x, tile.y, tile.zoom))) {
                        loader.fallbackActive = true;
                        result = -1;
                    }
                }
                // A 302 rewrites the tile URL to https and makes the loader force https. The
                // result stays -1, since 302 is not among the retry codes above.
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    tile.sourceId = tile.sourceId.replace("http:", "https:");
                    TileLoader.setForceHttps(loader);
                }
            }
            if (input != null) {
                input.close();
            }
        } catch (SocketTimeoutException e) {
            Log2.info("AFTrack", "http timeout: " + e.getMessage() + " " + tile.sourceId);
        } catch (UnknownHostException e) {
            Log2.info("AFTrack", "http unknownhost " + e.getMessage() + " " + tile.sourceId);
            // An unknown host marks the provider failed. A loader that is not primary and has no
            // active fallback asks fetchFromProvider for the tile.
            loader.providerFailed = true;
            if (TileLoader.getFallbackProvider(loader) != null && tile.sourceId.equalsIgnoreCase(TileLoader.getFallbackProvider(loader).getTileUrl(tile.x, tile.y, tile.zoom))) {
                loader.fallbackActive = true;
            }
            if (!TileLoader.isPrimary(loader) && !loader.fallbackActive) {
                loader.fetchFromProvider(tile);
            }
        } catch (SSLProtocolException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log2.info("AFTrack", "http SSL 1 " + e.getMessage() + " " + tile.sourceId + " " + NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted());
            } else {
                Log2.info("AFTrack", "http SSL 2 " + e.getMessage() + " " + tile.sourceId + " ");
            }
            loader.providerFailed = true;
        } catch (RejectedExecutionException e) {
            Log2.info("AFTrack", "http rejected " + e.getMessage() + " " + tile.sourceId);
        } catch (OutOfMemoryError e) {
            // Memory failures are counted and set lowMemory. An explicit collection is requested
            // only below Lollipop.
            loader.errorCount++;
            loader.lowMemory = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                System.gc();
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log2.info("AFTrack", "http load 1 " + e.getMessage() + " " + tile.sourceId + " " + NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted());
            } else {
                Log2.info("AFTrack", "http load 2 " + e.getMessage() + " " + tile.sourceId + " ");
            }
            loader.providerFailed = true;
        } finally {
            try {
                if (input != null) {
                    FileUtils.closeQuietly(input);
                }
                if (output != null) {
                    FileUtils.closeQuietly(output);
                }
                if (connection != null) {
                    connection.disconnect();
                }
                // Any result other than 1 clears the bitmap, so the receiver never gets a partly
                // set tile.
                if (result != 1) {
                    tile.setBitmap(null);
                }
                Message message = loader.createMessage(tile, result);
                // the path is taken first: once shown, the tile may go back to the pool and be reused for another tile
                String path = loader.getTilePath(tile.zoom, tile.x, tile.y);
                loader.replyTo.send(message);
                // Only successful tiles are written, and only while disk writes have not been
                // turned off. The raw downloaded bytes are stored, not a re-encoded bitmap. A
                // RemoteException from the send above skips the write, because it jumps to the
                // outer catch.
                if (result == 1 && !TileLoader.isSkipDisk(loader)) {
                    File file = new File(path);
                    File directory = new File(file.getParent());
                    if (!directory.exists()) {
                        // a directory that cannot be created, and that no other download made meanwhile, ends the call
                        try {
                            if (!directory.mkdir() && !directory.isDirectory()) {
                                return;
                            }
                        } catch (Exception e) {
                            return;
                        }
                        // A newly created tile directory gets a one-byte ".nomedia" file, so media
                        // scanners skip the tiles.
                        FileOutputStream nomedia = null;
                        try {
                            nomedia = new FileOutputStream(new File(directory, ".nomedia"));
                            nomedia.write(0);
                            nomedia.close();
                        } catch (IOException e) {
                            Log2.info("AFTrack", "nomedia " + e.getMessage());
                        } finally {
                            FileUtils.closeQuietly(nomedia);
                        }
                    }
                    OutputStream tileOutput = null;
                    try {
                        tileOutput = new BufferedOutputStream(new FileOutputStream(file), 8192);
                        tileOutput.write(data);
                        tileOutput.flush();
                        tileOutput.close();
                        // A successful write resets the loader's error count to 0.
                        loader.errorCount = 0;
                    } catch (FileNotFoundException e) {
                        String text = e.getMessage();
                        // Permission errors turn off disk writes for this loader. Any
                        // file-not-found failure also starts a DirectoryTask.
                        if (text.contains("EACCES") || text.contains("denied")) {
                            TileLoader.setSkipDisk(loader);
                        }
                        Log2.info("AFTrack", "save fnf " + text);
                        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                        statFs.getAvailableBlocksLong();
                        statFs.getBlockSizeLong();
                        new DirectoryTask(null).execute(new String[]{""});
                    } catch (IOException e) {
                        Log2.info("AFTrack", "save io " + e.getMessage());
                    } catch (OutOfMemoryError e) {
                        loader.errorCount++;
                        loader.lowMemory = true;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            System.gc();
                        }
                    } finally {
                        FileUtils.closeQuietly(tileOutput);
                    }
                }
            } catch (RemoteException e) {
                Log2.info("AFTrack", "final " + e.getMessage());
            }
        }
    }

    /**
     * Loads one tile from the loader's archive by its sourceId. A decoded bitmap is cached and
     * gives result 1. The finally block always sends a message with the result in what and the
     * tile in obj, clearing the bitmap first on failure.
     */
    private void loadArchiveTile() {
        EventSender loader = (EventSender) this.owner;
        Tile tile = (Tile) this.payload;
        new Point(tile.x, tile.y);
        int result = -1;
        try {
            if (loader.loader != null) {
                Bitmap bitmap = loader.loader.loadBitmap(tile.sourceId);
                tile.bitmap = bitmap;
                if (bitmap != null) {
                    loader.tileCache.put(tile);
                    result = 1;
                }
            } else {
                // without an archive the request fails into the error path
                throw null;
            }
        } catch (OutOfMemoryError e) {
            Log2.info("AFTrack", "OutOfMemory zip " + e.getMessage());
            // Memory failures increase retryCount. The tile is still reported with -1.
            loader.retryCount++;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                System.gc();
            }
        } catch (Exception e) {
            Log2.info("AFTrack", "zip host " + e + " " + tile.sourceId);
        } finally {
            if (result != 1) {
                tile.bitmap = null;
            }
            Message message = Message.obtain();
            message.what = result;
            message.obj = tile;
            try {
                loader.messenger.send(message);
            } catch (RemoteException e) {
                Log2.info("AFTrack-Lite", e.toString());
            }
        }
    }

    /**
     * Downloads the job's URL for the queue in owner and always tries to report back. A message
     * with the job is sent only when the queue has a messenger, with fileData set to the bytes on
     * result 1 and null otherwise.
     */
    private void downloadFile() {
        Thread.currentThread().setName("DownLoader");
        UploadQueue downloader = (UploadQueue) this.owner;
        UploadJob request = (UploadJob) this.payload;
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        byte[] data = null;
        int result = -1;
        try {
            URL url = new URL(request.filePath);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "AFTrack");
            // Automatic redirects are turned off so the Location header can be read here. Reading
            // the header sends the first request, and at most one redirect hop is followed, again
            // with the AFTrack user agent.
            connection.setInstanceFollowRedirects(false);
            try {
                HttpURLConnection redirected = (HttpURLConnection) new URL(connection.getHeaderField("Location")).openConnection();
                connection.disconnect();
                connection = redirected;
                redirected.setRequestProperty("User-Agent", "AFTrack");
            } catch (Exception e) {
                // no usable redirect: the first connection is used
            }
            // If the redirect was not taken, the first connection is already connected, so this
            // call does nothing more.
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                input = new BufferedInputStream(connection.getInputStream(), 8192);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                output = new BufferedOutputStream(buffer, 8192);
                byte[] chunk = new byte[8192];
                while (true) {
                    int read = input.read(chunk);
                    if (read == -1) {
                        break;
                    }
                    output.write(chunk, 0, read);
                }
                output.flush();
                data = buffer.toByteArray();
                result = 1;
            } else {
                // A 404 is only logged. Other failed codes are logged too, and a 403 also sets
                // blocked. Every non-200 reply ends with result -1 and no data.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    boolean blocked = downloader.blocked;
                    Log2.info("AFTrack", "no " + blocked + " nofb false url " + url + " Status " + responseCode + " " + connection.getResponseMessage());
                } else {
                    boolean blocked = downloader.blocked;
                    Log2.info("AFTrack", "no " + blocked + " nofb false url " + url + " Status " + responseCode + " " + connection.getResponseMessage());
                    if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        downloader.blocked = true;
                    }
                }
                data = null;
                input = null;
                output = null;
                result = -1;
            }
        } catch (OutOfMemoryError e) {
            Log2.info("AFTrack", "OutOfMemory http " + e.getMessage());
            downloader.memoryErrors++;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                System.gc();
            }
        } catch (UnknownHostException e) {
            Log2.info("AFTrack", "http host " + e + " " + request.filePath);
            // An unknown host marks the queue as blocked, the same as a 403 reply.
            downloader.blocked = true;
        } catch (RejectedExecutionException e) {
            Log2.info("AFTrack", "http load " + e.getMessage() + " " + request.filePath);
        } catch (Exception e) {
            Log2.info("AFTrack", "http load " + e.getMessage() + " " + request.filePath);
        } finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                byte[] fileData = result != 1 ? null : data;
                if (downloader.messenger != null) {
                    request.fileData = fileData;
                    Message message = downloader.obtainMessage(request, result);
                    downloader.messenger.send(message);
                }
            } catch (RemoteException e) {
                Log2.info("AFTrack", "final " + e.getMessage());
            }
            // The streams are closed after the reply is sent. On non-200 replies they were set to
            // null, so there is nothing to close.
            FileUtils.closeQuietly(input);
            FileUtils.closeQuietly(output);
        }
    }
}
