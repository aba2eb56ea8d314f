/*
 * Runs the outcome of a map download for an OfflineMapListFragment, chosen by msg.what. Code 1
 * shows the no_space string, code 3 a cancel toast, and any unknown code an error toast. Codes 2
 * and 4 call owner.runMapTask, with the owner keeping the decision of what to do with the paths.
 * After every message except code 2, the list view's keep-screen-on flag is cleared.
 */
package app.ui2;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.paths.AppPaths;
import util.StringUtils;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.io.File;

public final class DownloadHandler extends Handler {

    public final OfflineMapListFragment owner;
    public final String name;
    /**
     * Directory whose absolute path, followed by "/", is passed as the first argument for code 2.
     */
    public final File file;
    /**
     * Second argument to runMapTask for code 2; code 4 derives its own from AppPaths.mapDir and
     * name instead.
     */
    public final String path;

    public DownloadHandler(OfflineMapListFragment fragment, String mapName, File dir, String outPath) {
        this.owner = fragment;
        this.name = mapName;
        this.file = dir;
        this.path = outPath;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                Toast.makeText(AFTrack.getAppContext(), R.string.no_space, Toast.LENGTH_LONG).show();
                break;
            case 2:
                String extractPath = file.getAbsolutePath() + "/";
                owner.runMapTask(extractPath, path, name);
                break;
            case 3:
                Toast.makeText(AFTrack.getAppContext(), "Download canceled " + name, Toast.LENGTH_LONG).show();
                break;
            case 4:
                String extractPath2 = AppPaths.mapDir;
                String extractPath3 = StringUtils.concat(extractPath2, name);
                owner.runMapTask(extractPath2, extractPath3, name);
                break;
            default:
                Toast.makeText(AFTrack.getAppContext(), "Error download " + name, Toast.LENGTH_LONG).show();
                break;
        }

        // Code 2 leaves keep-screen-on as it was. For the other codes, any exception from reaching
        // the list view is caught and its stack trace is printed.
        if (msg.what != 2) {
            try {
                owner.getListView().setKeepScreenOn(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
