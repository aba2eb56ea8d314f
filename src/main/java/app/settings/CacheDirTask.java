/*
 * Runs one of two background jobs behind an indeterminate progress dialog, chosen by mode. Mode 0
 * sets TileMath's network mode to online, then on the UI thread makes sure the chosen cache
 * directory exists with a .nomedia marker and stores it under the "cachedir" preference. Any other
 * mode prunes maps whose files are gone, counts map files under the fragment's scan path and
 * removes stale multimaps. While that runs, MapManager.strictFlag is held true, and for mode 1
 * screen rotation is locked.
 */
package app.settings;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import app.maps.MapSource;
import app.track.MapInfo;
import app.track.MapManager;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import util.TileMath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Params are untyped Objects; mode 0 expects the new cache path as the first parameter and returns
 * it unchanged as the result.
 */
public final class CacheDirTask extends AsyncTask<Object, Integer, Object> {
   public final MapPreferencesFragment fragment;
   public ProgressDialog progressDialog = null;
   /**
    * 0 selects the cache-directory job; every other value selects the map rescan.
    */
   public final int mode;

   public CacheDirTask(MapPreferencesFragment fragment, int mode) {
      this.progressDialog = null;
      this.mode = mode;
      // Only mode 1 locks orientation; every other mode, including 0, takes the default branch and
      // just builds the dialog.
      switch (mode) {
      default:
         this.fragment = fragment;
         this.progressDialog = null;
         if (fragment.getActivity() != null) {
            this.progressDialog = new ProgressDialog(fragment.getActivity());
         } else {
            this.progressDialog = new ProgressDialog(fragment.getActivity());
         }

         this.progressDialog.setProgressStyle(-3);
         break;
      case 1:
         this.fragment = fragment;
         fragment.requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
         if (fragment.getActivity() != null) {
            this.progressDialog = new ProgressDialog(fragment.getActivity());
         } else {
            this.progressDialog = new ProgressDialog(fragment.getActivity());
         }

         this.progressDialog.setProgressStyle(-3);
      }

   }

   @Override
   public final Object doInBackground(Object[] param) {
      int elementCount;
      switch(this.mode) {
      case 0:
         String new_dir = (String)param[0];
         // Mode 0 does no file work here; the path is handed to onPostExecute, which creates the
         // directory on the UI thread.
         TileMath.setNetworkMode(AFTrack.getAppContext(), "online");
         return new_dir;
      default:
         // drop maps whose files no longer exist
         ArrayList<Long> missing = new ArrayList<>();
         for (MapInfo map : MapManager.maps) {
            if (!(new File(map.path)).exists()) {
               missing.add(Long.valueOf(map.id));
            }
         }
         for (Long s : missing) {
            MapManager.removeMap(s);
         }

         // A path starting with content: is opened as a document tree URI through DocumentFile,
         // and a tree that cannot be resolved or read counts as zero files; any other value is
         // scanned as a plain file-system path.
         if (this.fragment.scanPath.startsWith("content:")) {
            DocumentFile documentTree = DocumentFile.fromTreeUri(this.fragment.getActivity(), Uri.parse(this.fragment.scanPath));
            elementCount = 0;
            if (documentTree != null && documentTree.canRead()) {
               elementCount = MapManager.countMapFiles(documentTree);
            }
         } else {
            elementCount = MapManager.countMapFilesIn(new File(this.fragment.scanPath));
         }

         // The count is used only to set this flag; finding zero files leaves it as it was.
         if (elementCount > 0) {
            AFTrack.sensorsRegistered = true;
         }

         MapSource.deleteStaleMultimaps();
         break;
      }

      return null;
   }

   @Override
   public final void onPostExecute(Object result) {
      ProgressDialog dialog = this.progressDialog;
      boolean storageMounted;
      switch(this.mode) {
      case 0:
         String cache_dir = (String)result;
         // An empty path skips both the directory setup and the preference write, but the dialog
         // is still dismissed.
         if (!cache_dir.equals("")) {
            storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            File dir;
            // With external storage not mounted, no directory is created, yet the path is still
            // saved below.
            if (storageMounted) {
               dir = new File(cache_dir);
               if (!dir.exists()) {
                  try {
                     // The one-byte .nomedia file keeps the media scanner out of the cache. It is
                     // rewritten even when the directory already exists, and an IOException is
                     // swallowed so the preference still gets saved.
                     dir.mkdirs();
                     File nomedia = new File(cache_dir, ".nomedia");
                     FileOutputStream stream = new FileOutputStream(nomedia);
                     try {
                        stream.write(0);
                     } finally {
                        stream.close();
                     }
                  } catch (IOException e) {
                  }
               } else {
                  try {
                     File nomedia = new File(cache_dir, ".nomedia");
                     FileOutputStream stream = new FileOutputStream(nomedia);
                     try {
                        stream.write(0);
                     } finally {
                        stream.close();
                     }
                  } catch (IOException e) {
                  }
               }
            }

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
            editor.putString("cachedir", cache_dir);
            EditorApplyHelper.applyOrCommit(editor);
         }

         if (dialog.isShowing()) {
            dialog.dismiss();
         }
         break;
      default:
         // Clears the flag set in onPreExecute and restores sensor orientation; any non-zero mode
         // reaches this, not only mode 1, which locked it.
         MapManager.strictFlag = false;
         if (dialog.isShowing()) {
            dialog.dismiss();
         }

         this.fragment.requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
         break;
      }

   }

   @Override
   public final void onPreExecute() {
      ProgressDialog dialog = this.progressDialog;
      switch(this.mode) {
      case 0:
         dialog.setTitle("");
         dialog.setMessage(AFTrack.getAppContext().getResources().getText(R.string.waiting));
         dialog.setIndeterminate(true);
         dialog.show();
         break;
      default:
         MapManager.strictFlag = true;
         dialog.setTitle("");
         dialog.setMessage(AFTrack.getAppContext().getResources().getText(R.string.waiting));
         // Back cannot dismiss the rescan dialog, while the mode 0 dialog keeps ProgressDialog's
         // default cancelable setting.
         dialog.setCancelable(false);
         dialog.setIndeterminate(true);
         dialog.show();
      }

   }
}
