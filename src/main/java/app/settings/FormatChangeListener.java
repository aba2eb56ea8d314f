/*
 * Reacts to a change of the map layout format preference. Value "2" opens a file picker for a
 * custom layout file, and the pick comes back to the fragment with request code 104. The picker is
 * the system document picker under scoped storage, otherwise the app's DirDialog. Any other value
 * saves a built-in style name and sets the activity result with layoutchange=true so the caller
 * can redraw.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;

import app.files.FileUtils;

import app.paths.AppPaths;

public final class FormatChangeListener implements Preference.OnPreferenceChangeListener {

    public final MapPreferencesFragment fragment;

    public FormatChangeListener(MapPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (newValue.toString().equals("2")) {
            // Option 2: let the user pick a custom layout file
            Intent intent;
            if (AppPaths.scopedStorage && Build.VERSION.SDK_INT >= 29) {
                String[] mimeTypes = {"text/xml", "application/zip"};
                Uri initialUri = MapPreferencesFragment.getMapThemeDirectory(AFTrack.getAppContext());
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
            } else {
                intent = new Intent(fragment.getActivity(), DirDialog.class);
                intent.putExtra("FORMAT_FILTER", "xml zip".split(" "));
                // The start folder is the last saved layout import directory, or the data
                // directory when none is saved.
                intent.putExtra("START_PATH",
                        PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext())
                        .getString("layoutimportdir", AppPaths.dataDir));
                intent.putExtra("CAN_SELECT_DIR", false);
                intent.putExtra("CAN_SELECT_FILE", true);
            }
            // Started from the fragment, so the fragment's own onActivityResult receives request
            // code 104.
            fragment.startActivityForResult(intent, 104);
        } else {
            // "0" selects the default style; any other value that is not "2", e.g. "1", selects
            // osmarender.
            if (newValue.toString().equals("0")) {
                FileUtils.saveLayoutStyle(AFTrack.getAppContext(), "default");
            } else {
                FileUtils.saveLayoutStyle(AFTrack.getAppContext(), "osmarender");
            }
            Intent result = new Intent();
            result.putExtra("layoutchange", true);
            fragment.getActivity().setResult(Activity.RESULT_OK, result);
        }
        // Returning true lets the preference keep the new value in every branch, including before
        // a custom file has been picked.
        return true;
    }

}
