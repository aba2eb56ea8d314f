/*
 * Opens a picker for a single XML file when the preference is tapped. When AppPaths.scopedStorage
 * is set on Android Q or later it uses the system document picker; otherwise it uses the app's
 * DirDialog.
 */
package app.settings;

import android.content.Intent;
import android.os.Build;

import androidx.preference.Preference;

import app.paths.AppPaths;
import app.files.FileUtils;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;

public final class DirPickerClickListener implements Preference.OnPreferenceClickListener {
   public final ImportExportPrefsFragment fragment;

   public DirPickerClickListener(ImportExportPrefsFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final boolean onPreferenceClick(Preference preference) {
      Intent i = null;
      if (AppPaths.scopedStorage && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
         final String[] mimeTypes = new String[1];
         mimeTypes[0] = "text/xml";
         i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
         i.addCategory(Intent.CATEGORY_OPENABLE);
         // The persistable grant lets the picked URI stay usable after a restart if the result
         // handling takes it.
         i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
         i.setType(mimeTypes[0]);
         i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
         // Both branches use request code 112, so the fragment receives either picker's answer
         // under the same code.
         this.fragment.startActivityForResult(i, 112);
      } else {
         i = new Intent(this.fragment.getActivity(), DirDialog.class);
         // Restricts the dialog to picking files, not directories, filtered to the xml extension
         // and starting at FileUtils' start directory.
         i.putExtra("FORMAT_FILTER", "xml".split(" "));
         String path = FileUtils.getStartDirectory(AFTrack.getAppContext());
         i.putExtra("START_PATH", path);
         i.putExtra("CAN_SELECT_DIR", false);
         i.putExtra("CAN_SELECT_FILE", true);

         this.fragment.startActivityForResult(i, 112);
      }
      // Returning true marks the click as handled.
      return true;
   }

}
