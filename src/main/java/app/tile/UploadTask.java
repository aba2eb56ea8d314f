/*
 * Uploads one GPX file from disk on whatever thread runs it: mode 0 posts it to the OpenStreetMap
 * API as a private trace, and any other mode posts it to Wikiloc. Both paths read the whole file
 * into memory, add a date suffix to the track name, and open a Basic-authenticated POST. Each then
 * writes a multipart/form-data body through the matching utils class and checks the status. Any
 * failure is only printed and run returns normally, so the caller gets no signal of success or
 * failure.
 */
package app.tile;

import util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;

public final class UploadTask implements Runnable {
	/**
	 * modeOSM (0) selects OpenStreetMap, and every other value falls to the Wikiloc branch.
	 */
	public final int mode;
	public final String filePath;
	public final boolean appendTimestamp;
	public final String trackName;
	public final String description;
	public final String userName;
	public final String password;
	public final String fileName;
	
	/**
	 * trackName, appendTimestamp and description are fixed here, so run always starts from "track"
	 * with a date to append.
	 */
	public UploadTask(String filePath, String userName, String password, String fileName, int mode) {
		this.mode = mode;
		this.filePath = filePath;
		this.trackName = "track";
		this.appendTimestamp = true;
		this.description = "AFTrack upload";
		this.userName = userName;
		this.password = password;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		// Local copy, because the final field cannot take the appended date.
		String trackName = this.trackName;
		switch (mode) {
			case modeOSM : {
				File gpxfile = new File(filePath);
				// The length is cast to int, so the file must stay under 2 GiB. If the file is
				// missing or cannot be read, the error is printed and nothing is sent.
				byte[] bytes = new byte[(int)gpxfile.length()];
				try (FileInputStream input = new FileInputStream(gpxfile)) {
					input.read(bytes);
				}
				catch(FileNotFoundException e) {
					e.printStackTrace();
					return;
				}
				catch(IOException e) {
					e.printStackTrace();
					return;
				}
				ByteArrayInputStream fin = new ByteArrayInputStream(bytes);

				// With the constructor's values this test is always true and trackName is
				// non-null, so the else branch builds "track", builderOf's separator, then the
				// date, which already begins with a space.
				if (appendTimestamp || trackName == null) {
					if (trackName == null) trackName = OsmUploadUtils.dateFormat.format(new GregorianCalendar().getTime());
					else trackName = StringUtils.builderOf(trackName, " ").append(OsmUploadUtils.dateFormat.format(new GregorianCalendar().getTime())).toString();
				}

				try {
					HttpURLConnection conn;
					URL url = new URL("https://api.openstreetmap.org/api/0.6/gpx/create");

					conn = (HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(15 * 1000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					// For example user "a" and password "b" give "a:b", which encodes as "YTpi".
					conn.addRequestProperty("Authorization", "Basic " + OsmUploadUtils.base64Encode(userName + ":" + password));
					// The boundary must match the delimiter lines written by OsmUploadUtils, or
					// the server cannot split the parts.
					conn.addRequestProperty("Content-Type", "multipart/form-data; boundary=----------------------------d10f7aa230e8");
					conn.addRequestProperty("Connection", "close");
					conn.addRequestProperty("Expect", "");
					conn.connect();
					DataOutputStream fos;
					// Buffering batches the many small header writes into fewer network writes.
					fos = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
					OsmUploadUtils.writeFilePart(fos, fin, fileName);
					OsmUploadUtils.writeFormField(fos, "description", description == null ? "AFTrack upload" : description.replaceAll("\\.;&?,/", "_"));
					OsmUploadUtils.writeFormField(fos, "tags", trackName == null ? "track" : trackName.replaceAll("\\\\.;&?,/", "_"));
					// Both fields mark the uploaded trace as not public.
					OsmUploadUtils.writeFormField(fos, "public", "0");
					OsmUploadUtils.writeFormField(fos, "visibility", "private");
					fos.writeBytes("------------------------------d10f7aa230e8--\r\n");
					fos.flush();
					// Only 200 counts as success. Any other status, including other 2xx codes, is
					// turned into an exception carrying the code and message.
					int code = conn.getResponseCode();
					String text = conn.getResponseMessage();
					if(code != 200) {
						// The server's Error header, when present, is added to the message so the
						// printed trace shows the reason.
						String header = conn.getHeaderField("Error");
						if(header != null)
							text = text + "\n" + conn.getHeaderField("Error");
						conn.disconnect();
						throw new RuntimeException(code + " " + text);
					}
					fos.close();
					conn.disconnect();
				}
				catch(Exception e) {
					try {
						throw new IOException(e.getMessage());
					}
					catch(IOException e1) {
						e1.printStackTrace();
					}
				}
				break;
			}
			default : {
				File gpxfile = new File(filePath);
                byte bytes[] = new byte[(int)gpxfile.length()];
                try (FileInputStream fin = new FileInputStream(gpxfile)) {
	                fin.read(bytes);
                }
    			catch(FileNotFoundException e) {
    				e.printStackTrace();
    				return;
    			}
    			catch(IOException e) {
    				e.printStackTrace();
    				return;
    			}
                ByteArrayInputStream fin = new ByteArrayInputStream(bytes);

				// Same naming rule as the OSM branch, using Wikiloc's formatter, which has the
				// same pattern.
				if(appendTimestamp || trackName == null)
					if(trackName == null) trackName = WikilocUploadUtils.dateFormat.format(new GregorianCalendar().getTime());
					else trackName = StringUtils.builderOf(trackName," ").append(WikilocUploadUtils.dateFormat.format(new GregorianCalendar().getTime())).toString();
				try {
					if(description != null) description.replaceAll("\\.;&?,/", "_");
					if(trackName != null) trackName.replaceAll("\\\\.;&?,/", "_");
					// Each of the 32 steps appends a value from 0 to 15 in decimal, so the ID is
					// 32 to 64 digits long. For example 3 then 12 adds "312".
					String progressId = "";
					for(int k = 0; k < 32; k++)
						progressId = progressId + Integer.toString((int)(Math.floor(Math.random() * 16)));
					URL url = new URL("https://wikiloc.com/wikiloc/addGpsData.do");
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(15 * 1000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.addRequestProperty("Authorization", "Basic " + WikilocUploadUtils.base64Encode(userName + ":" + password));
					conn.addRequestProperty("Content-Type", "multipart/form-data; boundary=----------------------------d10f7aa230e8");
					conn.addRequestProperty("Connection", "close");
					conn.addRequestProperty("Expect", "");
					conn.connect();
					DataOutputStream fos = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
					// Wikiloc's file part uses the form name gpsDataFile, followed by the event
					// and progress ID fields.
					WikilocUploadUtils.writeFilePart(fos, fin, fileName);
					WikilocUploadUtils.writeFormField(fos, "event", "parse");
					WikilocUploadUtils.writeFormField(fos, "X-Progress-ID", progressId);
					fos.writeBytes("------------------------------d10f7aa230e8--\r\n");
					fos.flush();
					int code = conn.getResponseCode();
					String text = conn.getResponseMessage();
					// Same status handling as the OSM branch: anything but 200 becomes an
					// exception that the catch below prints.
					if(code != 200) {
						String header = conn.getHeaderField("Error");
						if(header != null)
							text = text + "\n" + conn.getHeaderField("Error");
						conn.disconnect();
						throw new RuntimeException(code + " " + text);
					}
					fos.close();
					conn.disconnect();
				}
				catch(Exception e) {
					try {
						throw new IOException(e.getMessage());
					}
					catch(IOException e1) {
						e1.printStackTrace();
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Selector value for the OpenStreetMap branch in run.
	 */
	private static final int modeOSM = 0;
}
