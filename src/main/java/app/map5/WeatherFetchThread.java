/*
 * Makes one HTTP GET to the OpenStreetMap notes API for a box 0.2 degrees on a side, centred on
 * the given point. It reads the whole body as UTF-8 text and passes it to
 * OsmNotesOverlay.parseNotesString, and then the map is refreshed.
 */
package app.map5;

import app.log.Log2;

import de.dortetia.aftrack.AFTrack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the OSM notes within 0.1 degrees around (lat, lon) on its own thread (kind 0) and hands
 * them to OsmNotesOverlay, which keeps them for drawing; then the map is redrawn.
 */
public final class WeatherFetchThread extends Thread {
    public final int kind;
    public final double lon;
    public final double lat;

    public WeatherFetchThread(int kind, double lon, double lat) {
        super("OsmNotes-Thread");
        this.kind = kind;
        this.lon = lon;
        this.lat = lat;
    }

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        try {
            // bbox is left,bottom,right,top.
            String url = String.format(Locale.US, "https://api.openstreetmap.org/api/0.6/notes?bbox=%.5f,%.5f,%.5f,%.5f",
                    lon - 0.1, lat - 0.1, lon + 0.1, lat + 0.1);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", "AFTrack");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder body = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line ends, so each '\n' is added back before the text is
                    // parsed.
                    body.append(line).append('\n');
                }
                reader.close();
                OsmNotesOverlay.parseNotesString(body.toString());
            } else {
                // Any response other than 200 is only logged, and no notes are parsed.
                Log2.i("OsmNotes", "Notes: " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
        } catch (Exception e) {
            Log2.i("OsmNotes", "Notes: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // These flags are set on success, on an error response and on an exception alike, so
            // the overlay never stays waiting on this thread.
            OsmNotesOverlay.notesLoaded = true;
            OsmNotesOverlay.notesParsing = false;
        }
        AFTrack.refreshMapView();
    }
}
