/*
 * Runs one background job chosen by mode, then always messages the handler. Modes 0 to 3 pass
 * profile and the string data to an export in AreaManager, WaypointManager or RouteManager. Every
 * other mode, as set by the first constructor, asks the routing.openstreetmap.de OSRM service for
 * a route through a list of TrackPoints. It saves the reply to OSRM.json in the data directory and
 * parses it with FileUtils.parseRoute. The routing branch always sets the shared flag
 * FileUtils.routing to false, and sets routeFailed on errors.
 */
package app.ui2;

import android.os.Handler;

import app.paths.AppPaths;
import app.handlers.TaskHandler;
import app.log.Log2;
import app.files.FileUtils;
import app.track.AreaManager;
import app.track.RouteManager;
import app.track.TrackPoint;
import app.track.WaypointManager;
import app.tiles2.TileCache;

import util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class OsrmRouteThread extends Thread {
    public final int mode;
    public final int profile;
    /**
     * Holds a String for modes 0 to 3 and a List of TrackPoint for routing. The casts in run
     * depend on this pairing.
     */
    public final Object data;
    public final ConfigListener callback;
    public final Handler handler;

    /**
     * Fixes mode at 4, which takes the default routing branch.
     */
    public OsrmRouteThread(int profile, ArrayList points, android.support.v4.media.session.AppDatabase callback, TaskHandler handler) {
        this.mode = 4;
        this.profile = profile;
        this.data = points;
        this.callback = callback;
        this.handler = handler;
    }

    public OsrmRouteThread(ConfigListener callback, int profile, String data, ExportResultHandler handler, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.profile = profile;
        this.data = data;
        this.handler = handler;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    // Mode 0 needs callback to be a TileCache, since its pos selects what is
                    // exported.
                    AreaManager.exportTrack(((TileCache)callback).pos, profile, (String)data);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                // Exceptions are only printed, so message 0 is sent after success and failure
                // alike.
                handler.sendEmptyMessage(0);
                break;
            case 1:
                try {
                    WaypointManager.exportWaypointsToFile(profile, (String) data);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                handler.sendEmptyMessage(0);
                break;
            case 2:
                try {
                    AreaManager.exportTrack((int) AreaManager.currentIndex, profile, (String) data);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                handler.sendEmptyMessage(0);
                break;
            case 3:
                try {
                    // The second export argument is always 0 here.
                    RouteManager.exportRoute(profile, 0, (String)data);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                handler.sendEmptyMessage(0);
                break;
            default:
                long redirectedToNewRoute;

                // Any earlier reply file is deleted first, so a failed request leaves no stale
                // OSRM.json.
                File outputFile = new File(StringUtils.concat(new StringBuilder(), AppPaths.dataDir, "OSRM.json"));

                if (outputFile.exists())
                    outputFile.delete();

                StringBuilder contentBuilder = new StringBuilder();
                HttpURLConnection connection = null;
                URL url = null;
                redirectedToNewRoute = -1;

                try {
                    String points = "";
                    int index = 1;

                    // Points are joined as longitude,latitude pairs separated by semicolons, which
                    // is OSRM's order. Two points give, for example, "13.4,52.5;13.5,52.6".
                    for (TrackPoint tp : (List<TrackPoint>)data) {
                        points += (index == 1 ? "" : ";") + tp.longitude + "," + tp.latitude;
                        index++;
                    }

                    String profileName = "";

                    // Profile 3 selects bike and 4 selects car. Every other value selects foot,
                    // even though default is listed first.
                    switch (profile) {
                        default: profileName = "routed-foot"; break;
                        case 3: profileName = "routed-bike"; break;
                        case 4: profileName = "routed-car"; break;
                    }

                    // The placeholders yyy and xxx are replaced with the service name and the
                    // coordinates. The query asks for alternatives and turn steps without overview
                    // geometry.
                    String urlStr = "https://routing.openstreetmap.de/yyy/route/v1/driving/xxx?overview=false&alternatives=true&steps=true".replace("xxx", points).replace("yyy", profileName);
                    Log2.i("RouterOSRMHelper", "HTTP: " + urlStr);
                    Log2.i("RouterOSRMHelper", "HTTP: Router " + urlStr);

                    url = new URL(urlStr);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-Agent", "AFTrack");
                    connection.setDoOutput(false);
                    connection.connect();

                    String line;
                    // A non-200 reply's error body goes into the same builder, so it is also
                    // written to the file and passed to parseRoute.
                    if (connection.getResponseCode() == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        while ((line = reader.readLine()) != null) {
                            contentBuilder.append(line);
                            contentBuilder.append("\n");
                        }
                    } else {
                        Log2.i("RouterOSRMHelper", "HTTP: " + connection.getResponseCode() + " error " + connection.getResponseMessage() + "\n" + url);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
                        while ((line = reader.readLine()) != null) {
                            contentBuilder.append(line);
                            contentBuilder.append("\n");
                        }
                    }
                    String content = contentBuilder.toString();

                    if (content != null) {
                        FileUtils.writeText(outputFile, content);
                        // The parse result later becomes the handler message code.
                        redirectedToNewRoute = FileUtils.parseRoute(content, profile, (android.support.v4.media.session.AppDatabase) callback);
                    }
                } catch (IOException exc) {
                    Log2.i("RouterOSRMHelper", "HTTP: Router: error 2 " + exc.getMessage());
                    FileUtils.routing = false;
                    FileUtils.routeFailed = true;
                } catch (Exception exc2) {
                    Log2.i("RouterOSRMHelper", "HTTP: Router: error 3 " + exc2.getMessage());
                    FileUtils.routing = false;
                    FileUtils.routeFailed = true;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }

                    // This runs on every path, so the caller always hears back. For example, a
                    // parse result of 3 sends message 3, while -1 or an exception sends 0.
                    if (redirectedToNewRoute != -1) {
                        handler.sendEmptyMessage((int) redirectedToNewRoute);
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                    FileUtils.routing = false;
                }
                break;
        }
    }
}
