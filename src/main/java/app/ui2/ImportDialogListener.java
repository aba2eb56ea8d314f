/*
 * Click handler for the area list's dialogs, where mode picks the dialog. Mode 0 clears all areas:
 * AreaManager's list and selection are reset, rows of type_id 2, 3 and 4 are deleted from the
 * tracks, track points and point extension tables, and the fragment's adapter is emptied. Mode 1
 * starts a file import. On Android 10 and later with scoped storage it uses the system document
 * picker, and otherwise it uses DirDialog. Other modes cancel the dialog.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.media.session.AppDatabase;

import app.track.AreaManager;
import app.track.DatabaseAccess;
import app.track.TrackPointContract;
import app.track.TrackStatistics;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;
import app.paths.AppPaths;
import app.files.FileUtils;

import java.io.File;

public final class ImportDialogListener
    implements DialogInterface.OnClickListener
{

    public final AreaListFragment fragment;
    public final int mode;

    


    public ImportDialogListener(AreaListFragment fragment,int mode)
    {
        this.mode = mode;
       this.fragment = fragment; 
    }

    public void onClick(DialogInterface dialog, int which)
    {
    	switch (mode)
    	{
    	  case 0:
    	  // selectedId is reset and the adapter is cleared even when areas is null.
    	  fragment.selectedId = -1L;
          if(AreaManager.areas != null)
          {
          AreaManager.areas.clear();
          AreaManager.currentIndex = -1L;
          AreaManager.currentId = -1L;
          AreaManager.currentSelection = null;
          AppDatabase loader = AreaManager.database;
          ((DatabaseAccess)loader.delegate).delete2(TrackStatistics.TRACKS_URI, "type_id=2");
          ((DatabaseAccess)loader.delegate).delete2(TrackPointContract.trackPointsUri, "type_id=2");
          ((DatabaseAccess)loader.delegate).delete2(TrackPointContract.trackPointExtUri, "type_id=2");
          ((DatabaseAccess)loader.delegate).delete2(TrackStatistics.TRACKS_URI, "type_id=4");
          ((DatabaseAccess)loader.delegate).delete2(TrackPointContract.trackPointsUri, "type_id=4");
          ((DatabaseAccess)loader.delegate).delete2(TrackPointContract.trackPointExtUri, "type_id=4");
          ((DatabaseAccess)loader.delegate).delete2(TrackStatistics.TRACKS_URI, "type_id=3");
          ((DatabaseAccess)loader.delegate).delete2(TrackPointContract.trackPointsUri, "type_id=3");
          ((DatabaseAccess)loader.delegate).delete2(TrackPointContract.trackPointExtUri, "type_id=3");
          // When a listener is registered, it is told to drop its areas.
          if(AreaManager.listener != null)
              AreaManager.listener.clearAreas();
          AreaManager.busy = false;
          }
          fragment.adapter.clear();
          fragment.adapter.notifyDataSetChanged();
          break;
    		
    	case 1:
    		dialog.dismiss();
            // which is the index of the chosen item, so items 0, 1 and 2 give formatMode 2, 3 and
            // 4.
            AreaListFragment.formatMode = which+2;
            
            Intent intent;
            // The document picker needs both the app's scoped storage setting and API level 29 or
            // higher.
            if(AppPaths.scopedStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {//Scoped Storage
            	String mime[] = {"text/plain","text/xml","application/zip","application/octet-stream","application/vnd.google-earth.kml+xml"};
            	File dir = new File(FileUtils.getStoragePath(AFTrack.getAppContext()));
            	Uri uri = Uri.fromFile(dir);
            	intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mime);
                intent.putExtra("android.provider.extra.INITIAL_URI", uri);
            } else
            {
               /* Start the folder picker */
            	intent = new Intent(fragment.getActivity(), DirDialog.class);
                // The filter passed is the two-element array {"kml", "kml.txt"}.
                intent.putExtra("FORMAT_FILTER", "kml kml.txt".split(" "));
                intent.putExtra("START_PATH", FileUtils.getStoragePath(AFTrack.getAppContext()));
                intent.putExtra("CAN_SELECT_DIR", false);
                intent.putExtra("CAN_SELECT_FILE", true);
             }

            // Both pickers use request code 0, and formatMode has already been stored in a static
            // field before the launch.
            fragment.startActivityForResult(intent, 0);
            
    		break;
    	
    	default:    	
            dialog.cancel();
    	}
    }
}
