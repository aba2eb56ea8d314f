/*
 * Queries the Overpass API for map features in a small box around a point and passes the response
 * text to a handler. run builds the URL from a template, fetches it with a GET, and on a 200 reply
 * posts the whole body as message 100. It clears OsmNotesOverlay.notesParsing on every exit and
 * marks notes as loaded when an exception occurs.
 */
package app.map5;

import android.os.Handler;
import android.os.Message;

import app.handlers.TaskHandler;
import app.log.Log2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class OverpassQueryThread extends Thread {
    public final OsmNotesOverlay owner;
    public final Handler handler;
    public final double lon;
    public final double lat;
    /**
     * 2 lists leisure, amenity and shop names; 3 lists seamark and waterway names.
     */
    public final int queryType;

    public OverpassQueryThread(OsmNotesOverlay owner, TaskHandler handler, double lon, double lat, int queryType) {
        this.owner = owner;
        this.handler = handler;
        this.lon = lon;
        this.lat = lat;
        this.queryType = queryType;
    }

    @Override
    @SuppressWarnings("SpellCheckingInspection")
    public void run() {
        StringBuilder json = new StringBuilder();
        HttpURLConnection connection = null;
        BufferedReader reader;
        String result = null;

        String queryUrl = "https://overpass-api.de/api/interpreter?data=[timeout:60]xxxx;&redirect=no;&template=ids.popup;&bbox=left,bottom,right,top";
        // The box spans 0.001 degrees on each side of the point, e.g. lon 10.0 and lat 50.0 give
        // left 9.999, bottom 49.999, right 10.001, top 50.001.
        queryUrl = queryUrl.replace("left", Float.toString((float) this.lon - 0.001f));
        queryUrl = queryUrl.replace("bottom", Float.toString((float) this.lat - 0.001f));
        queryUrl = queryUrl.replace("right", Float.toString((float) this.lon + 0.001f));
        queryUrl = queryUrl.replace("top", Float.toString((float) this.lat + 0.001f));

        // The query is inserted only after the box placeholders are replaced, so the query text
        // itself is never searched for the words left, bottom, right or top.
        switch (this.queryType) {
            case 2 -> queryUrl = queryUrl.replace("xxxx", "[out:popup(%22Leisure:%22;[%27leisure%27];%22name%22;)(%22Amenity:%22;[%27amenity%27];%22name%22;)(%22Shop:%22;[%27shop%27];%22name%22;)];(node(bbox);way(bbox););(._;%3C;);out");
            case 3 -> queryUrl = queryUrl.replace("xxxx", "[out:popup(%22Seamark:%22;[%27seamark:type%27];%22seamark:name%22;)(%22Waterway:%22;[%27waterway%27];%22name%22;)];(node(bbox);way(bbox););(._;%3C;);out");
        }
        URL url;
        try {
            url = new URL(queryUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "AFTrack");

            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Each line is rejoined with a newline, so the text keeps its line breaks and ends
                // with one.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line).append("\n");
                }
                result = json.toString();
            } else {
                // the error body is read but not passed on
                Log2.i("AFTrack-Lite", "Note HTTP: " + connection.getResponseCode() + " error " + connection.getResponseMessage() + "\n" + url);
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line).append("\n");
                }
            }
            if (result != null) {
                // Nothing is posted when the overlay's fragment is gone, so a result that arrives
                // after the map closes is dropped.
                if (owner.mapFragment != null) {
                    Message msg = handler.obtainMessage(100, result);
                    handler.sendMessage(msg);
                }
            }
        } catch (IOException e) {
            Log2.i("AFTrack-Lite", "Note HTTP: error 2 " + e.getMessage());
            OsmNotesOverlay.notesParsing = false;
            // Marking notes as loaded after a failure stops the note button from starting another
            // fetch, since it only fetches while notesLoaded is false.
            OsmNotesOverlay.notesLoaded = true;
        } catch (Exception e) {
            Log2.i("AFTrack-Lite", "Note HTTP: error 3 " + e.getMessage());
            OsmNotesOverlay.notesParsing = false;
            OsmNotesOverlay.notesLoaded = true;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on success, error status and exception alike, so the parsing flag does not stay
            // raised once run returns.
            OsmNotesOverlay.notesParsing = false;
        }
    }
}
