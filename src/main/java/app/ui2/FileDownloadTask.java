/*
 * Background thread that downloads a URL into a destination Uri while a cancellable progress
 * dialog is shown, then hands the result to an OfflineMapListFragment. The constructor builds and
 * shows the dialog. run() does an HTTP GET, follows at most one 301/302 redirect, copies the body
 * in 4 KB chunks and posts percentage updates to the UI thread. onDownloadFinished() then unpacks
 * a .zip or passes the file's Uri on. cancelled is volatile, so a write from another thread is
 * seen by the read loop.
 */
package app.ui2;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;

import app.log.Log2;
import app.paths.AppPaths;
import app.settings.MapPreferencesFragment;
import app.ui.MapDialogClickListener;
import android.support.v4.media.CallbackRunnable;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FileDownloadTask extends Thread
{

	/**
	 * Content length of the response. It is -1 until the response arrives, and stays -1 when the
	 * server sends no length.
	 */
	public int totalBytes;
	/**
	 * The fragment is held weakly, so this thread does not keep a closed screen alive, and get()
	 * may return null.
	 */
	public final WeakReference activityRef;
	public final Uri sourceUri;
	public final Uri destUri;
	public final OrientationLockProgressDialog progressDialog;
	/**
	 * Set only after the whole body has been read. A zip is extracted only when this is true.
	 */
	public boolean finished;
	public volatile boolean cancelled;
	public final String loadingText;

	/**
	 * The list argument goes only to the cancel button's listener, while owner supplies the
	 * activity, resources and weak reference. Because this shows a dialog, call it on the UI
	 * thread.
	 */
	public FileDownloadTask(OfflineMapListFragment list, OfflineMapListFragment owner, Uri uri, Uri uri1)
	{
		totalBytes = -1;
		finished = false;
		cancelled = false;
		activityRef = new WeakReference(owner);
		sourceUri = uri;
		destUri = uri1;
		progressDialog = new OrientationLockProgressDialog(owner.getActivity());
		progressDialog.setMessage(owner.getResources().getText(R.string.waiting_while_loading));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		// -2 is DialogInterface.BUTTON_NEGATIVE.
		progressDialog.setButton(-2, owner.getResources().getString(R.string.cancel), new MapDialogClickListener(2, this, list));
		progressDialog.show();
		loadingText = owner.getResources().getString(R.string.waiting_while_loading);
	}

	/**
	 * Called by run() when the transfer ends, whether it finished, failed or was cancelled. If the
	 * fragment has been collected, only the dialog is closed and the downloaded file is left in
	 * place.
	 */
	public void onDownloadFinished()
	{
		OfflineMapListFragment fragment = (OfflineMapListFragment)activityRef.get();
		if(fragment == null)
		{
			progressDialog.dismiss();
			return;
		}
		Uri uri = destUri;
		File file2 = new File(uri.getPath());
		String s;
		// A zip is unpacked only when finished and not cancelled, and is deleted either way. When nothing is
		// extracted, s stays null and no result is posted.
		if(file2.getName().endsWith(".zip"))
		{
			String root = AppPaths.mapDir;
			Uri uri1 = MapPreferencesFragment.getMapDirectory(AFTrack.getAppContext());
			// Zips unpack under AppPaths.mapDir, unless the configured map directory comes from a
			// provider other than the external storage documents provider. In that case the
			// directory's Uri string is used as the root.
			if(!"com.android.externalstorage.documents".equals(uri1.getAuthority()))
				root = uri1.toString();
			String path = file2.getAbsolutePath();
			s = null;
			if(finished && !cancelled)
				s = OfflineMapListFragment.extractZip(fragment, root, file2.getAbsolutePath());
			file2.delete();
		} else
		{
			// A non-zip file is reported by its destination Uri whether or not the download
			// completed.
			s = uri.toString();
		}
		if(s != null)
			fragment.getActivity().runOnUiThread(new CallbackRunnable(this, fragment, s, 2));
		// Reached on every path that has a live fragment, so the dialog always closes.
		progressDialog.dismiss();
	}

	/**
	 * Errors are logged, not thrown, and onDownloadFinished follows the finally block. On
	 * cancellation it is instead called inside the loop, and the early return skips the second
	 * call.
	 */
	public void run()
	{
		HttpURLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		int downloaded = 0;
		try
		{
			Uri downloadUri = sourceUri;
			connection = (HttpURLConnection)(new URL(downloadUri.toString())).openConnection();
			// A 25 second limit applies to each read, and no connect timeout is set.
			connection.setReadTimeout(25000);
			connection.setRequestMethod("GET");
			connection.connect();
			int code = connection.getResponseCode();
			if(code == 301 || code == 302)
			{// follow one redirect
				HttpURLConnection redirected = null;
				try
				{
					// A missing or malformed Location header leaves redirected null, and the first
					// response stays in use.
					redirected = (HttpURLConnection)(new URL(connection.getHeaderField("Location"))).openConnection();
				}
				catch(Exception ignored)
				{
				}
				if(redirected != null)
				{
					try
					{
						// The User-Agent header is sent only on the redirected request.
						redirected.setRequestProperty("User-Agent", "AFTrack");
						redirected.connect();
						code = redirected.getResponseCode();
					}
					catch(Exception ignored)
					{
					}
					// The first connection is released and replaced, so later reads and the final
					// disconnect use the redirect target.
					connection.disconnect();
					connection = redirected;
				}
			}
			totalBytes = connection.getContentLength();
			// Any code other than 200, including a second redirect, leaves input null. Nothing is
			// written in that case, and finished stays false.
			if(code == 200)
				input = connection.getInputStream();
			if(input != null)
			{
				ContentResolver resolver = ((OfflineMapListFragment)activityRef.get()).getActivity().getContentResolver();
				Uri uri = destUri;
				output = resolver.openOutputStream(uri);
				// Reads go through a 4096-byte buffer.
				byte buffer[] = new byte[0x1000];
				int lastProgres = 0;
				int read;
				while((read = input.read(buffer)) != -1)
				{
					// The flag is checked after each read and before writing, so the chunk just
					// read is dropped and a partial file remains.
					if(cancelled)
					{
						input.close();
						output.close();
						onDownloadFinished();
						return;
					}
					output.write(buffer, 0, read);
					downloaded += read;
					double progress = (double)downloaded;
					double scale = (double)totalBytes;
					// Percent of totalBytes. For example, 8192 of 40960 bytes gives 20.
					int percentage = (int) (progress / scale * 100.0);
					// lastProgres counts chunks, so an update is posted on the 1st, 11th, 21st and
					// later chunks. With full 4 KB reads that is about every 40 KB.
					if (lastProgres % 10 == 0) {
						Activity activity = ((OfflineMapListFragment) activityRef.get()).getActivity();
						DownloadProgressRunnable runProgress = new DownloadProgressRunnable(this, percentage, 0);
						activity.runOnUiThread(runProgress);
					}
					lastProgres++;
				}
				// Reached only when the stream reports end of data without a cancellation.
				finished = true;
			} else
			{
				input = null;
			}
		}
		catch(Exception ex)
		{
			Log2.logStackTrace("OfflineMapListFragment", "Download failed", ex);
		}
		finally
		{
			Log2.info("OfflineMapListFragment", "Download "+downloaded+" "+totalBytes);
			// Both streams are closed, and a failing close is ignored so the connection still gets
			// disconnected.
			try
			{
				if(output != null)
					output.close();
				if(input != null)
					input.close();
			}
			catch(IOException ioex)
			{
				;
			}
			if(connection != null)
				connection.disconnect();
		}
		onDownloadFinished();
	}


}
