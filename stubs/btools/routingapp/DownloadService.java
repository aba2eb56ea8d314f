// Stand-in for btools.routingapp.DownloadService of the BRouter routing app: the Service that
// fetches routing profiles, lookup tables and segment files. Its download loop is the app's own
// (app.handlers.TaskHandler, task type 0); this class holds the job's fields and the two helpers
// the loop calls.
package btools.routingapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.handlers.DownloadNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadService extends Service {
    public volatile boolean running;
    /** Comma-separated names, each fetched from profileUrl + name into dataDir + "profiles2/". */
    public String profileNames = "";
    public String profileUrl;
    /** Comma-separated names, each fetched from lookupUrl + name into dataDir + "profiles2/". */
    public String lookupNames = "";
    public String lookupUrl;
    /** Segment names such as "E5_N45", each fetched from segmentUrl + name + ".rd5". */
    public List<String> segmentNames = new ArrayList<>();
    public String segmentUrl;
    /** Base folder with a trailing separator. */
    public String dataDir;
    /** Free bytes for segment files; a negative value skips the check. */
    public long availableSpace = -1L;
    public DownloadNotification notification;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Fetches url into file, first into file + "_tmp", which replaces file only when the whole body
     * arrived. Returns null on success, otherwise the error text.
     */
    public String transferFile(File file, String url) {
        HttpURLConnection connection = null;
        File tmp = new File(file.getPath() + "_tmp");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            if (connection.getResponseCode() != 200) {
                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            if (file.exists() && !file.delete() || !tmp.renameTo(file)) {
                return "Could not rename to " + file;
            }
            return null;
        } catch (Exception e) {
            return e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            tmp.delete();
        }
    }

    /** Shows the text as the download notification's progress line. */
    public void updateProgress(String text) {
        if (notification == null) {
            notification = new DownloadNotification(this);
        }
        notification.update(text);
    }
}
