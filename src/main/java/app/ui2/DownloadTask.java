/*
 * Downloads one file over HTTP or HTTPS on a background thread into a map directory, showing a
 * cancelable progress dialog meanwhile. The constructor fixes the target file, and onPreExecute
 * shows the dialog. doInBackground then streams the body to disk and reports each chunk through
 * addProgress. onPostExecute dismisses the dialog and sends the status code to the handler. The
 * cancelled flag is read by the read loop and, once set, makes the finally block delete the
 * partial file.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import app.log.Log2;
import app.paths.AppPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class DownloadTask extends AsyncTask<Context, Integer, Integer> {
	public OrientationLockProgressDialog progressDialog;
	public boolean usingFallbackDir;
	public final WeakReference activityRef;
	public URL sourceUrl;
	public final File targetFile;
	public File targetDir;
	public long contentLength;
	public long bytesDownloaded;
	public long lastProgress;
	public final OfflineMapListFragment fragmentHolder;
	public String waitingMessage;
	public final Handler handler;
	/**
	 * This is checked before every read; once it is true the loop stops, and the finally block
	 * deletes the file and returns 3.
	 */
	public boolean cancelled = false;
	
	public DownloadTask(OfflineMapListFragment fragment, FragmentActivity fragmentActivity, String url, String targetPath, Handler completionHandler) {
		this.fragmentHolder = fragment;
		this.usingFallbackDir = false;
		this.activityRef = new WeakReference(fragmentActivity);
		
		try {
			this.sourceUrl = new URL(url);
		} catch (MalformedURLException exception) {
			exception.printStackTrace();
		}
		
		this.handler = completionHandler;
		this.targetDir = new File(targetPath);
		
		// Check if we can write here
		if (!targetDir.exists() || !targetDir.canWrite()) {
			// Use fallback location if necessary
			Log2.info("downlaod", "switch " + targetDir+" "+targetDir.exists()+" "+targetDir.canWrite());
			// Recorded so that a successful download reports status 4 instead of 2.
			usingFallbackDir = true;
			targetDir = new File(AppPaths.mapDir);
		}
		
		targetDir.mkdirs();
		
		// Create the resulting File reference
		final String fileName = url.substring(url.lastIndexOf("/") + 1);
		this.targetFile = new File(this.targetDir.toString() + "/" + fileName);
	}
	
	/**
	 * Runs on the download thread: it adds the chunk size to the running total and posts a
	 * UiTaskRunnable of kind 7 to the activity's UI thread only when the total has changed since
	 * the last post.
	 */
	public final void addProgress(Integer... progress) {
		super.onProgressUpdate(progress);
		bytesDownloaded += progress[0];
		if (bytesDownloaded != this.lastProgress) {
			UiTaskRunnable uiTaskRunnable = new UiTaskRunnable(7, this);
			fragmentHolder.getActivity().runOnUiThread(uiTaskRunnable);
			this.lastProgress = bytesDownloaded;
		}
	}

	@Override
	public final Integer doInBackground(Context... args) {
		HttpURLConnection connection = null;
		// Result codes: 0 for a response other than 200, 1 for too little free space, 2 for done,
		// 4 for done in the fallback directory, and 3 for cancelled or failed, which the finally
		// block sets over any other.
		int statusCode = 0;
		
		URL url = this.sourceUrl;
		
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		
		try {
			if (url.toString().startsWith("https")) {
				connection = (HttpsURLConnection) url.openConnection();
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", "AFTrack");
			connection.setInstanceFollowRedirects(false);
			connection.setDoInput(true);

			// Follow a redirect by hand; without a Location header the first connection is kept
			try {
				URL newUrl = new URL(connection.getHeaderField("Location"));
				connection.disconnect();
				connection = (HttpURLConnection) newUrl.openConnection();
				try {
					connection.setRequestProperty("User-Agent", "AFTrack");
				} catch (Exception ex2) {
				}
			} catch (Exception ex) {
			}

			// Check for correct response
			final int response = connection.getResponseCode();
			connection.getContentType();
			// If the length is unknown this is -1, and the length check further down is then
			// skipped.
			this.contentLength = connection.getContentLength();
			this.bytesDownloaded = 0;

			// Any other status, including a second redirect, leaves statusCode at 0 with no file
			// written.
			if (response == HttpURLConnection.HTTP_OK) {
				// Prevent downloading on too less free space
				if (!AFTrack.hasFreeSpace(targetDir, contentLength)) {
					statusCode = 1;
				} else {
					// Now connect to the server and download file
					inputStream = connection.getInputStream();

					// Create directory if necessary
					if (targetDir.isDirectory() && !targetDir.exists()) {
						targetDir.mkdirs();
					}
					// Overwrite file if already exists
					if (targetFile.exists()) {
						targetFile.delete();
					}

					// Create streams to read and write file
					outputStream = new FileOutputStream(targetFile);
					// Each read fills at most this many bytes, so progress arrives in chunks of up
					// to 8196.
					byte data[] = new byte[8196];
					int currentDataCount = 0;
					int progress = 0;

					try {
						// Read input data while not cancelled
						while (!cancelled && (currentDataCount = inputStream.read(data)) != -1) {

							// Write out to file
							outputStream.write(data, 0, currentDataCount);
							progress = currentDataCount;
							addProgress(progress);
						}
					} catch (IOException iox) {
						Log2.error("IOException", "Error: " + iox.getMessage(), iox);
						cancelled = true;
					}
					outputStream.close();
					inputStream.close();
					statusCode = 2;

					if (usingFallbackDir) {
						statusCode = 4;
					}
					
					// An incomplete file counts as cancelled
					if (contentLength >= 0 && targetFile.length() != contentLength) {
						cancelled = true;
					}
				}
			}
		} catch (IOException ioex) {
			Log2.error("IOException", "Error: " + ioex.getMessage(), ioex);
			cancelled = true;
		} catch (Exception ex) {
			Log2.error("Exception", "Error: " + ex.getMessage(), ex);
			cancelled = true;
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException closeEx) {
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException closeEx) {
			}
			if (connection != null) {
				connection.disconnect();
			}
			// This runs after the streams are closed, so the partial file can be deleted; it
			// overrides 2 or 4 with 3.
			if (cancelled) {
				targetFile.delete();
				statusCode = 3;
			}
		}
		
		return statusCode;
	}
	
	@Override
	public final void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// The status code becomes the message's what value for the caller's handler.
		handler.sendEmptyMessage(result);
	}
	
	@Override
	public final void onPreExecute() {
		super.onPreExecute();
		
		// If the activity is gone or finishing, no dialog is made; progressDialog then stays null,
		// which onPostExecute checks before dismissing.
		if (activityRef.get() == null || ((Activity) activityRef.get()).isFinishing()) {
			return;
		}
		
		progressDialog = new OrientationLockProgressDialog(fragmentHolder.getActivity());
		waitingMessage = fragmentHolder.getResources().getString(R.string.waiting_while_loading);
		progressDialog.setMessage(waitingMessage);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog, e.g. by the back key, goes to a CancelFlagListener that is given
		// this task.
		progressDialog.setOnCancelListener(new CancelFlagListener(this));
		progressDialog.show();
	}
	
	@Override
	public final void onCancelled() {
		super.onCancelled();
	}
	
	@Override
	public final void onProgressUpdate(Integer... progress) {
		addProgress(progress);
	}
}
