/*
 * Lets the user pick a file to import when the preference is clicked. It uses the system document
 * picker under scoped storage on API 29 and later, and the app's DirDialog otherwise. Both paths
 * start the chooser from the host ImportExportPrefsFragment with request code 121, so the
 * fragment's result handling receives the choice either way.
 */
package app.settings;

import android.content.Intent;
import android.os.Build;

import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;

import java.util.ArrayList;

import app.files.FileUtils;
import app.paths.AppPaths;

/**
 * Open import file clicklistener
 */
public final class OpenFileClickListener implements Preference.OnPreferenceClickListener {
    public final ImportExportPrefsFragment host;

    public OpenFileClickListener(ImportExportPrefsFragment host) {
        this.host = host;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        int requestCode = 121;
        Intent i = null;
        // Both conditions must hold; with scopedStorage off, DirDialog is used even on newer
        // devices.
        if (AppPaths.scopedStorage && Build.VERSION.SDK_INT >= 29) {
            ArrayList<String> mimeTypes = new ArrayList<>();
            // Every MIME type is allowed here, so unlike the DirDialog path this picker does not
            // narrow the choice to XML.
            mimeTypes.add("*/*");
            String[] mimeTypesAll = mimeTypes.toArray(new String[mimeTypes.size()]);

            i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            i.setType(mimeTypesAll[0]);
            i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypesAll);
        } else {
            i = new Intent(host.getActivity(), DirDialog.class);
            String formats = "xml";
            i.putExtra("FORMAT_FILTER", formats.split(" "));
            i.putExtra("START_PATH", FileUtils.getDefaultDir(AFTrack.getAppContext()));
            // Only files can be chosen, and the format filter limits them to the xml extension.
            i.putExtra("CAN_SELECT_DIR", false);
            i.putExtra("CAN_SELECT_FILE", true);
        }
        host.startActivityForResult(i, requestCode);
        return true;
    }
}
