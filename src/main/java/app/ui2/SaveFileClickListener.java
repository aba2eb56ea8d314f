/*
 * Dialog button listener that copies the chosen DocumentFile into app storage and, when the copy
 * reports success, passes the resulting File to the fragment's refreshAfterImport. Mode 0 copies
 * with copyDocument into FileUtils storage directory 0, or into AppPaths.mapDir when that lookup
 * returns null. Any other mode copies with copyFileFromTree into AppPaths.mapDir. It then calls
 * OfflineMapListFragment.openFilePicker when MapManager.getExtensionTarget returns a value for the
 * document's name. The dialog is dismissed in both branches, even after a failed copy.
 */
package app.ui2;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import app.paths.AppPaths;
import app.files.FileUtils;
import app.track.MapManager;

import de.dortetia.aftrack.AFTrack;

import java.io.File;

public final class SaveFileClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final OfflineMapListFragment host;
    public final DocumentFile document;
    /**
     * Name of the copied file inside the target directory; it is joined with the directory path to
     * build the File given to the fragment.
     */
    public final String fileName;

    public SaveFileClickListener(OfflineMapListFragment o, DocumentFile file, String s, int i) {
        this.mode = i;
        this.host = o;
        this.document = file;
        this.fileName = s;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                Uri basePathUri = Uri.parse(AppPaths.mapDir);
                Uri memStorageUri = basePathUri;
                File memStoragePath = FileUtils.getStorageDir(AFTrack.getAppContext(), 0);
                if (memStoragePath != null) {
                    memStorageUri = Uri.fromFile(memStoragePath);
                }
                if (FileUtils.copyDocument(document, AFTrack.getAppContext(), memStorageUri)) {
                    File file = new File(memStorageUri.getPath(), fileName);
                    file.getAbsolutePath();
                    file.canRead();
                    file.canWrite();
                    host.refreshAfterImport(null, file);
                }
                dialog.dismiss();
                break;
            default:
                Uri basePathUri2 = Uri.parse(AppPaths.mapDir);
                
                if (FileUtils.copyFileFromTree(document, AFTrack.getAppContext(), basePathUri2)) {
                    // Unlike mode 0, the directory comes from the mapDir URI's toString, so mapDir
                    // is used as a plain path string.
                    File file2 = new File(basePathUri2.toString(), fileName);
                    file2.getAbsolutePath();
                    file2.canRead();
                    file2.canWrite();
                    host.refreshAfterImport(null, file2);
                }
                document.getUri().toString();
                String importPref = MapManager.getExtensionTarget(document.getName());
                // A null result from getExtensionTarget skips the picker; the copy outcome does
                // not affect this check.
                if (importPref != null) {
                    int part = OfflineMapListFragment.NONE;
                    OfflineMapListFragment.openFilePicker(host);
                }
                dialog.dismiss();
                break;
        }
    }
}
