/*
 * Brings a chosen map document into the app's map directory when the dialog button is pressed.
 * Mode 0 copies it and any other mode moves it. In both modes, a companion document is transferred
 * too when it exists and is readable; it has the same base name and the extension that
 * MapManager.getExtensionTarget gives. Only a successful transfer of the main document registers
 * its path with MapManager.
 */
package app.ui2;

import android.content.DialogInterface;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import app.track.MapManager;
import de.dortetia.aftrack.AFTrack;
import app.files.FileUtils;
import app.paths.AppPaths;

import java.io.File;

public final class DocumentCopyListener implements DialogInterface.OnClickListener {
    public final DocumentFile sourceFile;
    public final String fileName;
    public final DocumentFile targetDir;
    /**
     * 0 copies; any other value moves.
     */
    public final int mode;

    public DocumentCopyListener(DocumentFile sourceFile, String fileName, DocumentFile targetDir, int mode) {
        this.mode = mode;
        this.sourceFile = sourceFile;
        this.fileName = fileName;
        this.targetDir = targetDir;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DocumentFile docFile;
        String targetExt;
        switch (this.mode) {
            case 0:
                // The map directory string is parsed as a URI and is also reused below as a plain
                // path for registration.
                Uri dir = Uri.parse(AppPaths.mapDir);
                targetExt = MapManager.getExtensionTarget(sourceFile.getName());
                // A null target means the source type has no companion.
                if (targetExt != null) {
                    String docId = DocumentsContract.getDocumentId(sourceFile.getUri());
                    // The companion name keeps everything up to and including the last dot. For
                    // example, fileName "sea.abc" with target "def" gives "sea.def"; with no dot,
                    // lastIndexOf is -1, so the name is just "def".
                    docId = fileName.substring(0, fileName.lastIndexOf(".") + 1) + targetExt;
                    // The companion is searched for by name in targetDir.
                    docFile = targetDir.findFile(docId);
                    // If the companion is absent or unreadable, only the source is copied.
                    if (docFile != null) {
                        boolean canRead = docFile.canRead();
                        if (docFile.exists() && canRead) {
                            FileUtils.copyDocument(docFile, AFTrack.getInstance(), dir);
                        }
                    }
                }
                // The companion goes first here, so it is already in place when the main file is
                // registered.
                if (FileUtils.copyDocument(sourceFile, AFTrack.getInstance(), dir)) {
                    File file = new File(dir.toString(), fileName);
                    MapManager.addFile(file.getAbsolutePath());
                }
                dialog.dismiss();
                break;

            default:
                Uri dir_ext = Uri.parse(AppPaths.mapDir);
                // In move mode the main document goes first and is registered before the companion
                // is looked for.
                if (FileUtils.moveDocument(sourceFile, AFTrack.getInstance(), dir_ext)) {
                    File file = new File(dir_ext.toString(), fileName);
                    MapManager.addFile(file.getAbsolutePath());
                }
                targetExt = MapManager.getExtensionTarget(sourceFile.getName());
                if (targetExt != null) {
                    String docId = DocumentsContract.getDocumentId(sourceFile.getUri());
                    docId = fileName.substring(0, fileName.lastIndexOf(".") + 1) + targetExt;
                    docFile = targetDir.findFile(docId);
                    if (docFile == null) {
                        break;
                    }
                    boolean canRead = docFile.canRead();
                    if(docFile.exists() == false || canRead  == false){
                        // no file: do nothing
                        break;
                    }
                    FileUtils.moveDocument(docFile, AFTrack.getInstance(), dir_ext);
                }
                dialog.dismiss();
        }
    }
}
