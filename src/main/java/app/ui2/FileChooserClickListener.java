/*
 * Handles three buttons for a WaypointGroupFragment: action 0 asks before everything is deleted,
 * action 1 reloads the list, and any other code opens a file picker for import. Every branch ends
 * by notifying the fragment's adapter. The hosting activity starts the picker, so the result
 * reaches the activity with request code 104.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import app.paths.AppPaths;
import app.files.FileUtils;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;
import de.dortetia.aftrack.lite.R;

import java.io.File;

public final class FileChooserClickListener implements View.OnClickListener {
   public final int action;
   public final WaypointGroupFragment fragment;

   public FileChooserClickListener(WaypointGroupFragment f, int action) {
      this.action = action;
      this.fragment = f;
   }

   public final void onClick(View v) {
      switch(this.action) {
      case 0:
         (new AlertDialog.Builder(this.fragment.getActivity())).setIcon(android.R.drawable.ic_menu_delete).setTitle(R.string.delete_all_dialog).setPositiveButton(R.string.yes, new ClearDataListener(this.fragment, 1)).setNegativeButton(R.string.no, null).show();
         // show() returns at once, so this notify runs before the user answers. The deletion
         // itself is left to ClearDataListener code 1.
         this.fragment.adapter.notifyDataSetChanged();
         break;
      case 1:
         this.fragment.refreshList();
         this.fragment.adapter.notifyDataSetChanged();
         break;
      default:
         Intent intent;
         // The system document picker is used only when AppPaths.scopedStorage is set and the
         // device runs Android Q or later; otherwise the in-app DirDialog opens.
         if(AppPaths.scopedStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] selectedMimeTypes = new String[]{"text/plain", "text/xml", "image/tiff", "application/zip", "application/octet-stream", "application/vnd.google-earth.kml+xml"};
            Uri selectedUri = Uri.fromFile(new File(FileUtils.resolvePath(AFTrack.getAppContext())));
            intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.setType("*/*");
            intent.putExtra("android.intent.extra.MIME_TYPES", selectedMimeTypes);
            intent.putExtra("android.provider.extra.INITIAL_URI", selectedUri);
         } else {
            intent = new Intent(this.fragment.getActivity(), DirDialog.class);
            // The filter array is {gpx, kml}; only files can be picked, not directories.
            intent.putExtra("FORMAT_FILTER", "gpx kml".split(" "));
            intent.putExtra("START_PATH", FileUtils.resolvePath(AFTrack.getAppContext()));
            intent.putExtra("CAN_SELECT_DIR", false);
            intent.putExtra("CAN_SELECT_FILE", true);
         }

         this.fragment.getActivity().startActivityForResult(intent, 104);
         this.fragment.adapter.notifyDataSetChanged();
      }

   }
}
