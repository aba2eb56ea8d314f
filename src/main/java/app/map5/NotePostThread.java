/*
 * Posts one map note to the OpenStreetMap API on its own thread by filling the note's latitude,
 * longitude and URL-encoded text into the notes URL and sending a POST. The response body or error
 * body is read to the end and discarded; a non-200 status is logged. The thread shares state with
 * OsmNotesOverlay through static flags: notesParsing is cleared whether or not an exception
 * occurs, and notesLoaded is set only when an exception is caught.
 */
package app.map5;

import app.log.Log2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class NotePostThread extends Thread
{
	public final String text;
	public final double lon;
	public final double lat;
	
	public NotePostThread(double lat, double lon, String text)
	{
		this.lat = lat;
		this.lon = lon;
		this.text = text;
	}
	
	@Override
	public final void run()
	{
		HttpURLConnection urlConnection = null;
		URL url = null;

		try {
			String postUrl = "https://api.openstreetmap.org/api/0.6/notes?lat=xxxx&lon=yyyy&text=zzzz";
			// The cast to float keeps only about seven significant digits of each coordinate.
			postUrl = postUrl.replace("xxxx", Float.toString((float)this.lat));
			postUrl = postUrl.replace("yyyy", Float.toString((float)this.lon));
			// Text is substituted last, so a note containing "xxxx" or "yyyy" cannot be mistaken
			// for a coordinate placeholder; UTF-8 encoding keeps spaces and symbols from breaking
			// the query.
			postUrl = postUrl.replace("zzzz", URLEncoder.encode(this.text, "UTF-8"));
			url = new URL(postUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("User-Agent", "AFTrack");
			urlConnection.connect();
			// Asking for the response code sends the request and waits for the reply.
			int responseCode = urlConnection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				
		        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
		        String line = "";

		        // Reads the body to the end without using it.
		        while ((line = reader.readLine()) != null) {
		        }
		        
			} else {
				// Logs the status, its message and the full request URL.
				Log2.i("OsmNotes", "Note Post: " + urlConnection.getResponseCode() + " error " + urlConnection.getResponseMessage() + "\n" + url);
			
		        InputStream errorStream = urlConnection.getErrorStream();
		        if (errorStream != null) {
		            BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
		            String line = "";
		            while ((line = reader.readLine()) != null) {
		            }
		        }
			}
		    
		    // Reached only when no exception occurred; notesLoaded is left unchanged on this path.
		    OsmNotesOverlay.notesParsing = false;
		    
		} catch (IOException err) {
			Log2.i("AFTrack-Lite", "Note Post: error 2 " + err.getMessage());
		    OsmNotesOverlay.notesParsing = false;
		    OsmNotesOverlay.notesLoaded = true;

		} catch (Exception err) {
			Log2.i("AFTrack-Lite", "Note Post: error 3 " + err.getMessage());
		    OsmNotesOverlay.notesParsing = false;
		    OsmNotesOverlay.notesLoaded = true;

		} finally {
			// Stays null if the failure came before openConnection, e.g. while encoding or
			// building the URL.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}
}
