/*
 * Opens a recorded NMEA source, given as either a content URI or a file path, and hands the reader
 * to a WorkerThread started at minimum priority with task code 12, which does the actual reading.
 * start reports only whether the source could be opened and the thread launched. The handler
 * passed to the constructor goes into a static field, so the handler from the most recently
 * created loader is the one every instance sees.
 */
package app.gps;

import android.net.Uri;
import android.os.Handler;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.gps.GPSService;

import app.track.GpsTracker;
import app.track.WorkerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

public final class NmeaFileLoader {

    public boolean started = false;
    public final GPSService service;
    public final GpsTracker listener;
    public final String fileName;
    /**
     * Shared by all instances; each constructor call overwrites it.
     */
    public static Handler handler;

    public NmeaFileLoader(GPSService service, String fileName, GpsTracker listener, Handler handler) {
        this.service = service;
        this.listener = listener;
        this.fileName = fileName;
        NmeaFileLoader.handler = handler;
    }

    public final boolean start() {
        // Without a name nothing is opened and no thread starts.
        if(this.fileName == null) {
            return false;
        } else {
            FileNotFoundException ex;

            try {
                InputStreamReader reader;

                // Names beginning with content: are opened through the app's content resolver;
                // anything else is treated as a file path, which must exist.
                if(fileName.startsWith("content:")) {
                    reader = new InputStreamReader(AFTrack.getAppContext().getContentResolver().
                                                    openInputStream(Uri.parse(this.fileName)));
                } else {
                    File file = new File(fileName);
                    if(!file.exists()) {
                        // A missing file returns false without an exception or a log entry.
                        return false;
                    }

                    reader = new InputStreamReader(new FileInputStream(file));
                }

                // The thread takes the reader from here; this method does not close it.
                Thread t = new WorkerThread(12, this, reader);
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
                return true;
            } catch(FileNotFoundException e) {
                ex = e;
            }

            // A source that cannot be opened is logged and reported as false.
            ex.printStackTrace();
            return false;
        }
    }
}
