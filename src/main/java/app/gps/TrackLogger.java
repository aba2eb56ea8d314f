/*
 * Holds track-recording settings selected by a log mode read from preferences. The constructor
 * reads the status, the mode and the last track id, applies the mode, and then fills a TrackFilter
 * with speed, angle and limit values for modes 1, 2 or 8, and 3. applyProviderType records the
 * mode, sets status to 1 for modes 1 to 3 and 8, and ends recording for modes 0, 5 and 6.
 * stopRecording releases the wake lock and timer, starts a track in TrackManager from the host's
 * session unless the mode is 5, and exports the current track as GPX when savetrackonstop is set.
 */
package app.gps;

import android.os.PowerManager;

import androidx.preference.PreferenceManager;

import app.track.ExtendedLocation;
import app.track.TrackStatistics;
import app.track.TrackManager;
import app.track.TrackPoint;
import de.dortetia.aftrack.prefs.GPSPrefs;
import app.paths.AppPaths;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Records fixes to a persistent track.
 */
public final class TrackLogger {
    public final TrackFilter settings;

    public ExtendedLocation session = null;
    public final TrackPoint stats = new TrackPoint();
    public final double distanceFilter;
    public long minInterval = 1000;
    public long lastUpdate = 0;
    /**
     * Replaced in the constructor by the stored lasttrackid preference, which defaults to 1.
     */
    public long trackId = -1;
    public int status;
    public TrackingHost host = null;
    public int providerType;

    public TrackLogger(TrackingHost host) {
        this.host = host;
        distanceFilter = 0.05;
        status = GPSPrefs.getLogSecond(host.getApplicationContext());
        providerType = GPSPrefs.getLogMode(host.getApplicationContext());
        this.trackId = PreferenceManager.getDefaultSharedPreferences(host.getApplicationContext()).getLong("lasttrackid", 1L);
        // Field initializers run before this body, so timer already exists when modes 0, 5 and 6
        // call stopRecording() here, before settings is assigned.
        applyProviderType(providerType);
        settings = new TrackFilter(host.getApplicationContext());
        settings.lastHeading = 0.0;
        settings.turnAngle = 0.0;
        // Modes not listed, such as 4, fall to default and keep the TrackFilter values apart from
        // the heading and angle reset above.
        switch (providerType) {
            default:
            case 0:
            case 5:
            case 6:
            case 7:
                break;
            case 1:
                // Modes 1, 2 or 8, and 3 share minValue 600 and maxSpeed 90; they differ in
                // minSpeed, upperSpeed, scale and limit, with mode 3 having the lowest speeds and
                // a limit of 1.
                settings.minValue = 600.0;
                settings.minSpeed = 3.08;
                settings.maxSpeed = 90.0;
                settings.upperSpeed = 33.44;
                settings.offset = GPSPrefs.getSmartAngle(host.getApplicationContext());
                settings.scale = 255.0;
                settings.limit =  5.0;
                break;
            case 2:
            case 8:
                settings.minValue = 600.0;
                settings.minSpeed = 0.51;
                settings.maxSpeed = 90.0;
                settings.upperSpeed = 5.14;
                settings.offset = GPSPrefs.getSmartAngle(host.getApplicationContext());
                settings.scale = 70.0;
                settings.limit =  5.0;
                break;
            case 3:
                settings.minValue = 600.0;
                settings.minSpeed = 0.257;
                settings.maxSpeed = 90.0;
                settings.upperSpeed = 1.54;
                settings.offset = GPSPrefs.getSmartAngle(host.getApplicationContext());
                settings.scale = 50.0;
                settings.limit =  1.0;
                break;
        }
    }


    public final void setStatus(int status) {
        // Only mode 4 keeps the given status; for example, in mode 2 setStatus(0) still stores 1.
        this.status = providerType == 4 ? status : 1;
    }

    /**
     * Invokes actions on provider type change.
     * @param providerType the new provider type
     */
    public final void applyProviderType(int providerType) {
        this.providerType = providerType;
        // Modes 4 and 7 match no case, so only providerType and lastUpdate change.
        switch (this.providerType) {
            case 0:
                stopRecording();
                break;
            case 1:
            case 2:
            case 3:
                GPSPrefs.getSmartAngle(host.getApplicationContext());
                status = 1;
                break;
            case 5:
            case 6:
                stopRecording();
                break;
            case 8:
                GPSPrefs.getSmartAngle(host.getApplicationContext());
                status = 1;
                break;
        }
        // Resetting lastUpdate makes the next update after a mode change count as the first one.
        lastUpdate = 0;
    }

    public Timer timer = new Timer();
    public PowerManager.WakeLock wakeLock = null;

    public final void stopRecording() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Mode 5 ends recording without starting a new track from the host's session.
        if (this.providerType != 5) {
            TrackPoint last = new TrackPoint();
            last.setFromLocation(host.getSession());
            TrackManager.startTrack(host.getApplicationContext(), trackId, last);
        }

        if (PreferenceManager.getDefaultSharedPreferences(host.getApplicationContext()).getBoolean("savetrackonstop", false)) {
            // persist
            StringBuilder path = new StringBuilder().append(AppPaths.exportDir);
            ArrayList tracks = TrackManager.tracks;
            long index;
            String name;
            // The export name falls back to None when there are no tracks or currentIndex is -1.
            if (tracks != null && tracks.size() > 0 && (index = TrackManager.currentIndex) != -1L) {
                name = ((TrackStatistics) TrackManager.tracks.get((int) index)).trackName;
            } else {
                name = "None";
            }
            String fileName = StringUtils.concat(path, name, ".gpx");
            TrackManager.exportTrack(
                    TrackManager.trackAt((int) TrackManager.currentIndex), 0, 0, fileName);
        }
    }
}
