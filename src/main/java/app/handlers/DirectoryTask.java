package app.handlers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import util.TileMath;

/**
 * Deletes downloaded map tiles in the background. The argument is a path below the "online" tile
 * cache: "" empties the whole online cache, "/name" one source's folder. Folders are kept, their
 * files removed. With an activity a waiting dialog is shown meanwhile; without one (cache full
 * while saving a tile) the task runs silently.
 */
public final class DirectoryTask extends AsyncTask<String, Void, Integer> {
	public final Activity activity;
	public ProgressDialog progressDialog;

	public DirectoryTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		if (activity != null && !activity.isFinishing()) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(activity.getString(R.string.waiting_while_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	protected Integer doInBackground(String... params) {
		Context context = activity != null ? activity.getApplicationContext() : AFTrack.getAppContext();
		String sub = (params.length > 0 && params[0] != null) ? params[0] : "";
		return deleteFiles(new File(TileMath.getCacheDir(context, "online") + sub));
	}

	@Override
	protected void onPostExecute(Integer deleted) {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// the activity went away meanwhile
			}
		}
	}

	/** Deletes every file below dir, keeping the folders; returns how many were deleted. */
	public static int deleteFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) return 0;
		int count = 0;
		for (File f : files) {
			if (f.isDirectory()) {
				count += deleteFiles(f);
			} else if (f.delete()) {
				count++;
			}
		}
		return count;
	}
}
