/*
 * Handles the choice in a map import dialog: kinds 0 and 1 each start a file picker from the
 * owner's fragment and dismiss the dialog, and any other kind only dismisses. Under scoped storage
 * on Android Q and later, the picker is the system document-tree picker opened at the app data
 * directory. Otherwise it is the app's DirDialog, given a format filter, a start path and
 * file-only selection. The two kinds build identical intents and differ only in the request code,
 * 115 or 105, that comes back to the fragment's onActivityResult.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.fragment.app.Fragment;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;

import java.io.File;

import app.paths.AppPaths;
import app.files.FileUtils;

public  final  class DirPickClickListener implements DialogInterface.OnClickListener {
    public final MapMenuClickListener2 owner;
    public final int kind;

    public DirPickClickListener(MapMenuClickListener2 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        String ext2 = "";
        Intent dirintent;
        MapMenuClickListener2 mapMenuClickListener2 = this.owner;
        switch (this.kind) {
            case 0:
                Fragment fragment = mapMenuClickListener2.fragment;

                    int none = OfflineMapListFragment.NONE;
                // Throws NullPointerException here if the owner has no fragment, before any intent
                // is built.
                fragment.getClass();
                if (AppPaths.scopedStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.fromFile(new File(FileUtils.getDataDir(AFTrack.getAppContext())));

                    dirintent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    dirintent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                } else {

                    dirintent = new Intent(fragment.getActivity(), DirDialog.class);
                    Context fileCtx = null;
                    try {
                        // Succeeds only when the named plugin package is installed; the caught
                        // NameNotFoundException leaves fileCtx null.
                        fileCtx = AFTrack.getAppContext().createPackageContext("com.example.navapp.mapplugin.s57", 3);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    // The filter is one space-separated string split into an array, and the
                    // plugin's S57 extensions are appended only when the plugin context was
                    // obtained.
                    dirintent.putExtra("FORMAT_FILTER", new StringBuilder().append(AppPaths.mapImportExtensions).append(fileCtx != null ? AppPaths.s57Extensions : ext2).toString().split(" "));
                    dirintent.putExtra("START_PATH", FileUtils.getDataDir(AFTrack.getAppContext()));
                    // The picker may return a file only, never a directory.
                    dirintent.putExtra("CAN_SELECT_DIR", false);
                    dirintent.putExtra("CAN_SELECT_FILE", true);
                }
                // The result goes to the fragment, not its activity, because the fragment starts
                // the activity.
                fragment.startActivityForResult(dirintent, 115);
                dialog.dismiss();
                return;
            case 1:
                Fragment fragment2 = mapMenuClickListener2.fragment;

                    int none2 = OfflineMapListFragment.NONE;
                fragment2.getClass();
                if (AppPaths.scopedStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.fromFile(new File(FileUtils.getDataDir(AFTrack.getAppContext())));

                    dirintent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    dirintent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                } else {

                    dirintent = new Intent(fragment2.getActivity(), DirDialog.class);
                    Context fileCtx2 = null;
                    try {
                        fileCtx2 = AFTrack.getAppContext().createPackageContext("com.example.navapp.mapplugin.s57", 3);
                    } catch (PackageManager.NameNotFoundException e2) {
                    }
                    dirintent.putExtra("FORMAT_FILTER", new StringBuilder().append(AppPaths.mapImportExtensions).append(fileCtx2 != null ? AppPaths.s57Extensions : ext2).toString().split(" "));
                    dirintent.putExtra("START_PATH", FileUtils.getDataDir(AFTrack.getAppContext()));
                    dirintent.putExtra("CAN_SELECT_DIR", false);
                    dirintent.putExtra("CAN_SELECT_FILE", true);
                }
                // Same intent as kind 0; request code 105 tells the result apart.
                fragment2.startActivityForResult(dirintent, 105);
                dialog.dismiss();
                return;
            default:
                dialog.dismiss();
                return;
        }
    }
}
