/*
 * Carries out the file dialog's export for two fragments and reports a failed map SDK start. For
 * an export, applySettings removes the managed file dialog, turns exportFormat into a file
 * extension and resolves the target. The target is either a path under AppPaths.exportDir or, with
 * scoped storage, a document in the export tree chosen in settings, replacing one of the same
 * name. It then shows a non-cancellable progress dialog and starts an OsrmRouteThread that reports
 * through an ExportResultHandler given that dialog. When the tree is not writable, it offers the
 * settings through a SettingsLauncher instead and exports nothing.
 */
package app.ui2;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import com.brinotor.android.nms.NMSInitializationListener;
import com.brinotor.android.nms.core.NMSError;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.util.Objects;

import util.StringUtils;
import app.paths.AppPaths;
import app.settings.MapPreferencesFragment;
import app.files.FileUtils;

/** Eine einzige Kommandoklasse für mehrere Callback-Interfaces; {@link #kind} wählt die Aktion. */
public final class DialogCallback implements ConfigListener, NMSInitializationListener {

    /**
     * Identifiziert die konkrete Aktion dieses Callbacks.
     * 3 = Export-Dateidialog in {@link RouteListFragment}
     * sonst = Export-Dateidialog in {@link WaypointGroupFragment}
     * Für {@link #onError(NMSError)} ist {@link #target} ein {@link BrinotorMapFragment}.
     */
    public final int kind;
    /** Das besitzende Fragment, je nach {@link #kind}. */
    public final Object target;

    /**
     * kind and target are fixed at construction; target must match the fragment type that kind
     * selects, or the casts in the callbacks fail.
     */
    public DialogCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void applySettings(String fileName, boolean bgAdd, boolean bgRemove, boolean bgOhne,
                              boolean bgAlphaOn, int alpha, int exportFormat) {
        // Any kind other than 3 is treated as a waypoint group export, and target is cast
        // accordingly.
        switch (kind) {
            default: {
                WaypointGroupFragment fragment = (WaypointGroupFragment) target;
                // removeDialog drops the activity's managed file dialog, so a later showDialog
                // builds it anew instead of reusing the old one.
                fragment.getActivity().removeDialog(R.layout.file_dialog);
                String extension;
                // Indexes 3 and 4 mean .ovl and .igc here, but .tcx and .json in the route branch;
                // an index outside 0 to 4 adds no extension.
                switch (exportFormat) {
                    case 0: extension = ".gpx"; break;
                    case 1: extension = ".kml"; break;
                    case 2: extension = ".kml.txt"; break;
                    case 3: extension = ".ovl"; break;
                    case 4: extension = ".igc"; break;
                    default: extension = ""; break;
                }
                fileName = StringUtils.ensureExtension(fileName, extension);
                String exportFileName;
                // This branch looks only at the scoped storage flag, while the route branch also
                // uses the export folder on systems older than Android 10.
                if (!AppPaths.scopedStorage) {
                    /* SD-Kartenordner */
                    exportFileName = StringUtils.concat(new StringBuilder(), AppPaths.exportDir, fileName);
                } else {
                    /* exportiere in den Standard-Ordner */
                    Uri treeUri = MapPreferencesFragment.getExportDirectory(AFTrack.getAppContext());
                    // The tree URI's string is tried as a file path first. If that path is
                    // writable, the export goes there directly; otherwise it goes through the
                    // document tree.
                    File exDir = new File(treeUri.toString());
                    if (exDir.canWrite()) {
                        exportFileName = StringUtils.concat(exDir.getAbsolutePath(), "/", fileName);
                    } else {
                        DocumentFile treeFile = FileUtils.getDocumentFile(AFTrack.getAppContext(), treeUri);
                        Objects.toString(treeFile.getUri()); treeFile.canRead(); treeFile.canWrite();
                        // Without write access to the tree, the user is offered the settings, and
                        // the method returns before any progress dialog or thread is started.
                        if (!treeFile.canWrite()) {
                            new AlertDialog.Builder(fragment.getActivity())
                                    .setIcon(R.drawable.icon).setTitle(R.string.app_name)
                                    .setMessage(fragment.getString(R.string.no_export_directory))
                                    .setPositiveButton(R.string.ok, new SettingsLauncher(5, this))
                                    .setNegativeButton(R.string.cancel, null).create().show();
                            return;
                        } else {
                            // A document of the same name is deleted first, so the export replaces
                            // it rather than being created beside it.
                            DocumentFile newFile = treeFile.findFile(fileName);
                            if (newFile != null) {
                                Objects.toString(newFile.getUri()); newFile.canRead(); newFile.canWrite();
                                newFile.delete();
                            }
                            // The tree handle is fetched anew from the URI after the possible
                            // delete, and the new document is created from that handle.
                            treeFile = DocumentFile.fromTreeUri(AFTrack.getAppContext(), treeUri);
                            newFile = treeFile.createFile("", fileName);
                            Objects.toString(newFile.getUri()); newFile.canRead(); newFile.canWrite();
                            // In this case the export target is a content URI string rather than a
                            // file path, and either form is handed on to the handler and thread
                            // alike.
                            exportFileName = newFile.getUri().toString();
                        }
                    }
                }

                // Indeterminate and not cancellable, so it stays on screen until code dismisses
                // it; the handler receives it along with the target name.
                OrientationLockProgressDialog progress = new OrientationLockProgressDialog(fragment.getActivity());
                progress.setMessage(fragment.getResources().getText(R.string.waiting_while_loading));
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.show();
                // The numeric kinds are 3 for the handler and 1 for the thread here, and the other
                // way round in the route branch.
                ExportResultHandler handler = new ExportResultHandler(this, progress, bgAlphaOn, alpha, exportFileName, 3);
                Thread thread = new OsrmRouteThread(this, exportFormat, exportFileName, handler, 1);
                thread.start();
                break;
            }
            case 3: {
                RouteListFragment fragment = (RouteListFragment) target;
                fragment.getActivity().removeDialog(R.layout.file_dialog);
                int destination = 0;
                if (bgRemove)
                    destination = 2;
                if (bgAdd)
                    destination = 1;
                if (bgOhne) {
                    destination = 3;
                }
                String extension;
                switch (exportFormat) {
                    case 0: extension = ".gpx"; break;
                    case 1: extension = ".kml"; break;
                    case 2: extension = ".kml.txt"; break;
                    case 3: extension = ".tcx"; break;
                    case 4: extension = ".json"; break;
                    default: extension = ""; break;
                }
                fileName = StringUtils.ensureExtension(fileName, extension);
                String exportFileName;
                // Android versions before 10 always export to the export folder, even with scoped
                // storage set.
                if (!AppPaths.scopedStorage || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    /* SD-Kartenordner */
                    exportFileName = StringUtils.concat(new StringBuilder(), AppPaths.exportDir, fileName);
                } else {
                    /* exportiere in den Standard-Ordner */
                    Uri treeUri = MapPreferencesFragment.getExportDirectory(AFTrack.getAppContext());
                    File exDir = new File(treeUri.toString());
                    if (exDir.canWrite()) {
                        exportFileName = StringUtils.concat(exDir.getAbsolutePath(), "/", fileName);
                    } else {
                        // Unlike the group branch, the tree is opened here with the fragment's
                        // activity as context.
                        DocumentFile treeFile = DocumentFile.fromTreeUri(fragment.getActivity(), treeUri);
                        Objects.toString(treeFile.getUri()); treeFile.canRead(); treeFile.canWrite();
                        if (!treeFile.canWrite()) {
                            new AlertDialog.Builder(fragment.getActivity())
                                    .setIcon(R.drawable.icon).setTitle(R.string.app_name)
                                    .setMessage(fragment.getString(R.string.no_export_directory))
                                    .setPositiveButton(R.string.ok, new SettingsLauncher(2, this))
                                    .setNegativeButton(R.string.cancel, null).create().show();
                            return;
                        } else {
                            DocumentFile newFile = treeFile.findFile(fileName);
                            if (newFile != null) {
                                Objects.toString(newFile.getUri()); newFile.canRead(); newFile.canWrite();
                                newFile.delete();
                            }
                            treeFile = DocumentFile.fromTreeUri(AFTrack.getAppContext(), treeUri);
                            newFile = treeFile.createFile("", fileName);
                            Objects.toString(newFile.getUri()); newFile.canRead(); newFile.canWrite();
                            exportFileName = newFile.getUri().toString();
                        }
                    }
                }

                // From here the route branch repeats the progress and thread steps of the group
                // branch.
                OrientationLockProgressDialog progress = new OrientationLockProgressDialog(fragment.getActivity());
                progress.setMessage(fragment.getResources().getText(R.string.waiting_while_loading));
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.show();
                ExportResultHandler handler = new ExportResultHandler(this, progress, bgAlphaOn, alpha, exportFileName, 1);
                Thread thread = new OsrmRouteThread(this, exportFormat, exportFileName, handler, 3);
                thread.start();
                break;
            }
        }
    }

    @Override
    public final void onReset() {
        // Only removes the file dialog for the owning fragment; nothing is exported.
        switch (kind) {
            default: {
                WaypointGroupFragment fragment = (WaypointGroupFragment) target;
                fragment.getActivity().removeDialog(R.layout.file_dialog);
                break;
            }
            case 3: {
                RouteListFragment fragment = (RouteListFragment) target;
                fragment.getActivity().removeDialog(R.layout.file_dialog);
                break;
            }
        }
    }

    /**
     * A successful SDK start needs no action here.
     */
    @Override
    public final void onSuccess() {
    }

    /**
     * Ignores kind: any instance registered for SDK initialisation must have a
     * BrinotorMapFragment as target.
     */
    @Override
    public final void onError(NMSError nmsError) {
        nmsError.getErrorCode();
        nmsError.getErrorDescription();
        nmsError.getErrorFailureReason();
        nmsError.getErrorRecoverySuggestion();
        BrinotorMapFragment fragment = (BrinotorMapFragment) target;
        // The alert uses fixed English text rather than string resources; its OK button goes to a
        // DialogClickListener3 of kind 6 that holds this callback.
        AlertDialog cannotInitDialog = new AlertDialog.Builder(fragment.getActivity()).create();
        cannotInitDialog.setTitle("Mobile SDK Initialization error");
        cannotInitDialog.setMessage("The mobile sdk cannot be initialized, please check the configuration");
        cannotInitDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogClickListener3(6, this));
        cannotInitDialog.show();
    }
}
