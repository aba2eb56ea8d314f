/*
 * Opens a folder picker for the map scan path, first creating that directory with a .nomedia
 * marker if it does not exist. With scoped storage on API 29 or later the system document tree
 * picker is used. Otherwise the in-app DirDialog is started with a map file extension filter.
 * Either way, the activity receives the choice under request code 106.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.paths.AppPaths;

public final class FolderSetupListener implements Preference.OnPreferenceClickListener {
    public final MapPreferencesFragment owner;

    public FolderSetupListener(MapPreferencesFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        File scan = new File(owner.scanPath);
        if (!scan.exists()) {
            // The .nomedia file is written only when the directory has just been created. A write
            // failure is ignored and the picker still opens.
            scan.mkdirs();
            File nomedia = new File(owner.scanPath, ".nomedia");
            try (FileOutputStream out = new FileOutputStream(nomedia)) {
                // A single zero byte gives the marker file non-empty content.
                out.write(0);
            } catch (IOException e) {
            }
        }

        Intent choosePath;
        if (AppPaths.scopedStorage && Build.VERSION.SDK_INT >= 29) {
            choosePath = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Write and persistable grants let the chosen tree URI be kept and written to after
            // this request.
            choosePath.addFlags(
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } else {
            choosePath = new Intent(owner.getActivity(), DirDialog.class);
            String filter = AppPaths.mapExtensions;
            Context pluginContext = null;
            // If the package is not installed, NameNotFoundException leaves pluginContext null,
            // which is the presence test below.
            try {
                pluginContext = AFTrack.getAppContext()
                        .createPackageContext(
                                "org.example.tracker.mapplugin.s57",
                                Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // extra formats are offered only when the chart plugin is installed
            if (pluginContext != null) filter += AppPaths.s57Extensions;
            // The extension list is space-separated, so splitting on a space gives one array
            // element per extension.
            choosePath.putExtra("FORMAT_FILTER", filter.split(" "));
            choosePath.putExtra("START_PATH", owner.scanPath);
            choosePath.putExtra("CAN_SELECT_DIR", true);
        }
        owner.getActivity().startActivityForResult(choosePath, 106);
        return true;
    }
}
