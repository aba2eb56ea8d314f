/*
 * On click, copies four bundled HTTP profile templates into the data directory. It then opens
 * DirDialog on the import directory, limited to XML files and to picking a single file, not a
 * folder. The chosen file comes back with request code 100.
 */
package app.settings;

import android.content.Intent;

import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;
import de.dortetia.aftrack.prefs.HTTPPrefs;

import app.files.FileUtils;

import app.paths.AppPaths;

import java.util.ArrayList;

public final class ImportDirClickListener implements Preference.OnPreferenceClickListener {

    public final HttpPreferencesFragment fragment;

    public ImportDirClickListener(HttpPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        ArrayList<String> listProfile = HttpPreferencesFragment.profiles;
        HTTPPrefs.copyAsset(AppPaths.dataDir, "gpsgate.xml");
        HTTPPrefs.copyAsset(AppPaths.dataDir, "mylifetracker.xml");
        HTTPPrefs.copyAsset(AppPaths.dataDir, "opengts.xml");
        HTTPPrefs.copyAsset(AppPaths.dataDir, "traccar.xml");
        Intent intent = new Intent(fragment.getActivity(), DirDialog.class);
        intent.putExtra("FORMAT_FILTER", "xml".split(" "));
        intent.putExtra("START_PATH", FileUtils.getImportDirectory(AFTrack.getAppContext()));
        intent.putExtra("CAN_SELECT_DIR", false);
        intent.putExtra("CAN_SELECT_FILE", true);
        // Started from the activity rather than the fragment, so the activity's onActivityResult
        // receives code 100.
        fragment.getActivity().startActivityForResult(intent, 100);
        return true;
    }
}
