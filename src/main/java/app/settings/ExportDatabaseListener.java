/*
 * Exports the app's data files when a preference is clicked, taking one of two routes chosen from
 * the stored export folder. The file route copies only aftrack.db with plain file I/O into the
 * folder named by the export Uri's text. The tree route treats the folder as a document tree and
 * writes aftrack.db, aiscache.db, maps.xml and overlays.xml in turn: it deletes any document of
 * the same name, then creates a fresh one and copies into it. The AIS ship database is closed
 * while its own file is copied. A toast reports success, or the refused case.
 */
package app.settings;

import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;

import app.track.AisShipStore;
import app.files.FileUtils;
import app.paths.AppPaths;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public final class ExportDatabaseListener implements Preference.OnPreferenceClickListener  {
    /**
     * Used only to reach the hosting activity, which serves as the Context for the document tree
     * and for the toasts.
     */
    public final ImportExportPrefsFragment fragment;

    public ExportDatabaseListener(ImportExportPrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Set only after a copy completes and gates the success toast at the end, so a failed file
        // copy ends with just a stack trace.
        boolean exported = false;

        // Before Android 10, when scoped storage is off, or while the export folder is a writable
        // file path (the default, no folder picked yet), it is used as a file path and only
        // aftrack.db is copied.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !AppPaths.scopedStorage || new File(MapPreferencesFragment.getExportDirectory(AFTrack.getAppContext()).toString()).canWrite()) {
            //ok try to export to direct file access
            File dbFile = new File(AppPaths.dataDir, "aftrack.db");

            // The export Uri's text is used as a directory path; for a value stored as a bare path
            // such as /storage/x/export, the parsed Uri's text is unchanged, giving
            // /storage/x/export/aftrack.db.
            File dbExportDir = new File(MapPreferencesFragment.getExportDirectory(AFTrack.getAppContext()).toString(),"aftrack.db");
            try {
                // An IOException leaves exported false, so no toast is shown.
                FileUtils.copyFile(dbFile, dbExportDir);
                exported=true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The tree route runs only when the stored folder text does not contain
            // com.example.mapapp; otherwise the refusal toast is shown and nothing is copied.
            if (!MapPreferencesFragment.getExportDirectory(AFTrack.getAppContext()).toString().contains("com.example.mapapp")) {
                //ok try to export to folder uri access
                File dbFile = new File(AppPaths.dataDir, "aftrack.db");
                Uri exportDirUri = MapPreferencesFragment.getExportDirectory(AFTrack.getAppContext());
                // Wraps the chosen folder as a document tree, which findFile and the
                // delete-then-create steps below work on.
                DocumentFile rootDir = DocumentFile.fromTreeUri(this.fragment.getActivity(), exportDirUri);
                Objects.toString(rootDir.getUri());
                rootDir.canRead();
                rootDir.canWrite();

                // replace an existing file in the export folder
                DocumentFile dbTarget = rootDir.findFile("aftrack.db");
                // Deleting the existing aftrack.db first lets the new document take that exact
                // name; the same step repeats for each of the four files.
                if(dbTarget!=null){
                    Objects.toString(dbTarget.getUri());
                    dbTarget.canRead();
                    dbTarget.canWrite();
                    dbTarget.delete();
                }
                // Each target is created through a new tree wrapper built from the application
                // context, in the same folder rootDir points to.
                DocumentFile targetSAFLocation = DocumentFile.fromTreeUri(AFTrack.getAppContext(), exportDirUri).createFile("", "aftrack.db");
                Objects.toString(targetSAFLocation.getUri());
                targetSAFLocation.canRead();
                targetSAFLocation.canWrite();
                FileUtils.copy(AFTrack.getAppContext(), dbFile, targetSAFLocation.getUri());
                // The AIS ship database is closed after aftrack.db is copied and before
                // aiscache.db is read, then reopened right after that copy, so its file is not
                // copied while the store holds it open.
                AisShipStore.closeDatabase();

                File aisFile = new File(AppPaths.dataDir, "aiscache.db");
                DocumentFile aisTarget = rootDir.findFile("aiscache.db");
                if(aisTarget!=null){
                    Objects.toString(aisTarget.getUri());
                    aisTarget.canRead();
                    aisTarget.canWrite();
                    aisTarget.delete();
                }
                DocumentFile aisLocation = DocumentFile.fromTreeUri(AFTrack.getAppContext(), exportDirUri).createFile("", "aiscache.db");
                FileUtils.copy(AFTrack.getAppContext(), aisFile, aisLocation.getUri());
                AisShipStore.openDatabase();

                File mapsFile = new File(AppPaths.dataDir, "maps.xml");
                DocumentFile mapsTarget = rootDir.findFile("maps.xml");
                if(mapsTarget!=null){
                    Objects.toString(mapsTarget.getUri());
                    mapsTarget.canRead();
                    mapsTarget.canWrite();
                    mapsTarget.delete();
                }
                DocumentFile mapsLocation = DocumentFile.fromTreeUri(AFTrack.getAppContext(), exportDirUri).createFile("", "maps.xml");
                FileUtils.copy(AFTrack.getAppContext(), mapsFile, mapsLocation.getUri());

                File overlaysFile = new File(AppPaths.dataDir, "overlays.xml");
                DocumentFile overlaysTarget = rootDir.findFile("overlays.xml");
                if(overlaysTarget!=null){
                    Objects.toString(overlaysTarget.getUri());
                    overlaysTarget.canRead();
                    overlaysTarget.canWrite();
                    overlaysTarget.delete();
                }
                DocumentFile overlaysLocation = DocumentFile.fromTreeUri(AFTrack.getAppContext(), exportDirUri).createFile("", "overlays.xml");
                FileUtils.copy(AFTrack.getAppContext(), overlaysFile, overlaysLocation.getUri());

                // Reached after all four copies; unlike the file route, this one also exports
                // aiscache.db, maps.xml and overlays.xml.
                exported = true;
            } else {
                Toast.makeText(this.fragment.getActivity(), "No Export Database to app storage", Toast.LENGTH_LONG).show();
            }
        }
    if(exported)
        Toast.makeText(this.fragment.getActivity(), "Export Database", Toast.LENGTH_LONG).show();

        // Returning true marks the click as handled on every route, including after a failed copy.
        return true;
    }

}
