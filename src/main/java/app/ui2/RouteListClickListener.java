/*
 * Handles the two buttons of the route list. Mode 0 shows a yes/no delete-all confirmation in
 * which "no" only closes the dialog. Any other mode opens a file picker for importing a route. It
 * uses the system document picker when scoped storage is in use on Android 10 or later, and the
 * app's own DirDialog otherwise. Either way, the result comes back to the activity with request
 * code 104.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;
import de.dortetia.aftrack.lite.R;
import app.files.FileUtils;
import app.paths.AppPaths;

import java.io.File;

public final class RouteListClickListener implements View.OnClickListener {
    /**
     * 0 selects the confirmation; any other value selects the import picker.
     */
    public final int mode;
    public final RouteListFragment fragment;

    public RouteListClickListener(RouteListFragment routeListFragment, int i) {
        this.mode = i;
        this.fragment = routeListFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Intent intent;
        switch (this.mode) {
            case 0:
                MultiTypeListAdapter multiTypeListAdapter = RouteListFragment.adapter;
                RouteListFragment routeListFragment = this.fragment;
                new AlertDialog.Builder(routeListFragment.getActivity()).setIcon(android.R.drawable.ic_menu_delete).setTitle(R.string.delete_all_dialog).setPositiveButton(R.string.yes, new ConfirmDialogListener(routeListFragment, 0)).setNegativeButton(R.string.no, (DialogInterface.OnClickListener) null).show();
                return;
            default:
                RouteListFragment routeListFragment2 = this.fragment;
                if (AppPaths.scopedStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                    String[] strArr = {"text/plain", "text/xml", "application/zip", "application/json", "application/octet-stream", "application/vnd.google-earth.kml+xml"};
                    File file = new File(FileUtils.getImportDirectory(AFTrack.getInstance()));
                    // The import directory is offered as the starting location through
                    // EXTRA_INITIAL_URI.
                    Uri fromFile = Uri.fromFile(file);
                    intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    // Asks for a grant the app can persist, so access can outlive a restart.
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.setType("*/*");
                    intent.putExtra("android.intent.extra.MIME_TYPES", strArr);
                    intent.putExtra("android.provider.extra.INITIAL_URI", fromFile);
                } else {
                    intent = new Intent(routeListFragment2.getActivity(), DirDialog.class);
                    // Splitting gives five suffixes: gpx, tcx, kml, kml.txt and igc.
                    intent.putExtra("FORMAT_FILTER", "gpx tcx kml kml.txt igc".split(" "));
                    intent.putExtra("START_PATH", FileUtils.getImportDirectory(routeListFragment2.getActivity()));
                    intent.putExtra("CAN_SELECT_DIR", false);
                    intent.putExtra("CAN_SELECT_FILE", true);
                }
                // Started from the activity, not the fragment, so the activity's onActivityResult
                // receives code 104.
                routeListFragment2.getActivity().startActivityForResult(intent, 104);
                return;
        }
    }
}
