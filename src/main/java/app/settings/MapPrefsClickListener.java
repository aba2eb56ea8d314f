/*
 * Handles clicks for several map settings, with the action number given at construction selecting
 * the branch. Action 0 creates the map folder if needed and opens a DirDialog chooser, 1 runs a
 * MapScanTask, 2 shows a list of cache choices, 3 refills a fallback-map ListPreference, and 4
 * shows the layout chooser. Every other value checks the phone-state permission before showing a
 * dialog from AppUtils. Dialogs are built on the MapPrefs activity or its parent, and the chooser
 * result returns to the parent under request code 106.
 */
package app.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.media.session.AppDatabase;
import android.widget.ArrayAdapter;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.MapPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.map5.MapScanTask;
import app.normevo.AppUtils;
import app.paths.AppPaths;
import app.tiles.EntryComparator;
import app.ui.MapDialogClickListener;
import app.ui2.MapLayoutDialog;
import app.ui2.PermissionHelper;
import util.TileMath;

/**
 * Maps dialog clicklistener for multiple dialogs.
 */
public final class MapPrefsClickListener implements Preference.OnPreferenceClickListener {
    public final MapPrefs prefs;

    public final int action;

    public MapPrefsClickListener(MapPrefs prefs, int action) {
        this.action = action;
        this.prefs = prefs;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (action) {
            // map directory
            case 0: {
                // MapPrefs.scanDir is read at click time, so a changed scan folder applies on the
                // next click.
                File mapDir = new File(MapPrefs.scanDir);
                // The folder and its .nomedia marker are only created when the folder is missing;
                // an existing folder is left as it is.
                if (!mapDir.exists()) {
                    mapDir.mkdirs();
                    // Be a good media-scanner
                    File nomedia = new File(MapPrefs.scanDir, ".nomedia");
                    try {
                        // The .nomedia file gets one zero byte, since only its presence matters to
                        // media scanning; a write failure is ignored so the chooser still opens.
                        FileOutputStream fo = new FileOutputStream(nomedia);
                        try {
                            fo.write(0);
                        } finally {
                            fo.close();
                        }
                    } catch (java.io.IOException ioe) {
                    }
                }
                // show filechooser
                Intent i = new Intent(prefs, DirDialog.class);
                Context extContext = null;
                try {
                    // The plugin package is probed with createPackageContext; if it is installed,
                    // the S57 extensions are added to the filter, and otherwise
                    // NameNotFoundException leaves only the base list.
                    extContext = AFTrack.getAppContext().createPackageContext("com.example.chartnav.mapplugin.s57",
                            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException nnfe) {
                    extContext = null;
                }
                String baseFilter = AppPaths.mapExtensions;
                if (extContext != null) baseFilter += AppPaths.s57Extensions;
                // The filter is split on spaces, so the extensions in both AppPaths strings must
                // be separated by spaces, including where the two strings are joined.
                i.putExtra("FORMAT_FILTER", baseFilter.split(" "));
                i.putExtra("START_PATH", MapPrefs.scanDir);
                i.putExtra("CAN_SELECT_DIR", true);
                // Starting the chooser from the parent activity means its result for request code
                // 106 is delivered there, not to MapPrefs.
                prefs.getParent().startActivityForResult(i, 106);
                return true;
            }
            // map scan
            case 1: {
                MapScanTask mapTask = new MapScanTask(prefs, prefs.getBaseContext());
                mapTask.execute();
                AFTrack.sensorsRegistered = true;
                return true;
            }
            // map cache
            case 2: {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(prefs);
                alertDialogBuilder.setTitle(prefs.getResources().getText(R.string.mapset_clear));
                ArrayAdapter<String> dirAdapter = new ArrayAdapter<>(prefs, android.R.layout.simple_list_item_1);
                // The three fixed entries always take positions 0 to 2, and cache folder names
                // follow from position 3.
                dirAdapter.add("All");
                dirAdapter.add("Online Cache");
                dirAdapter.add("Offline Cache");
                String src = TileMath.getCacheDir(AFTrack.getAppContext(), "online");
                ArrayList<String> tmpList = new ArrayList<>();
                try {
                    File dir = new File(src);
                    if (dir.exists() && dir.isDirectory()) {
                        // Only subfolders of the online cache directory are listed, and plain
                        // files are skipped; any exception, such as listFiles returning null, is
                        // caught and stops the listing.
                        for (File f : dir.listFiles()) {
                            if (f.isDirectory()) {
                                tmpList.add(f.getName());
                            }
                        }
                    }
                } catch (Exception e) {
                    // no external directory
                }
                Collections.sort(tmpList, new EntryComparator(5, prefs));
                // Cancel uses DialogButtonListener mode 0, which only dismisses the dialog.
                alertDialogBuilder.setNegativeButton("cancel", new DialogButtonListener(prefs, 0));
                for (String dir : tmpList) {
                    dirAdapter.add(dir);
                }
                alertDialogBuilder.setAdapter(dirAdapter, new MapDialogClickListener(7, prefs, dirAdapter));
                alertDialogBuilder.show();
                return true;
            }
            // fallbackmapdetection
            case 3: {
                // The cast needs this preference to be a framework ListPreference.
                ListPreference map = (ListPreference) preference;
                MapPrefs.fillFallbackMapEntries(map);
                // Returning false reports the click as unhandled, so the framework goes on with
                // its default handling and opens the list after its entries have been refilled.
                return false;
            }
            // layout chooser
            case 4: {
                // create the layout chooser dialog
                AlertDialog dialog = MapLayoutDialog.createLayoutDialog(prefs.getParent(), new AppDatabase(14, this));
                dialog.show();
                return true;
            }
            default: {
                String scanDir = MapPrefs.scanDir;
                boolean submit = true;
                // The permission check only runs on API 23 and later, where runtime permissions
                // exist; older versions go straight to the AppUtils dialog.
                if (Build.VERSION.SDK_INT >= 23) {
                    List<String> permsList = new ArrayList<>();
                    int perms = PermissionHelper.checkPhoneStatePermission(prefs);
                    if (perms != PackageManager.PERMISSION_GRANTED) {
                        permsList.add(Manifest.permission.READ_PHONE_STATE);
                    }
                    // When READ_PHONE_STATE is missing, the AppUtils dialog is skipped and an
                    // explanation is shown instead; its OK uses DialogButtonListener mode 1, which
                    // restarts AFTrack with the "getIdProblem" extra, and No just closes it.
                    if (permsList.size() != 0) {
                        submit = false;
                        String[] newPerms = permsList.toArray(new String[permsList.size()]);
                        new AlertDialog.Builder(prefs).setMessage(R.string.permission_id).setPositiveButton(R.string.ok, new DialogButtonListener(prefs, 1)).setNegativeButton(R.string.no, null).show();
                    }
                }
                if (submit) {
                    AlertDialog dialog = AppUtils.createNvDialog(prefs);
                    dialog.show();
                }
                return true;
            }
        }
    }
}
