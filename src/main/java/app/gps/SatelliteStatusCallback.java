/*
 * Receives GNSS status callbacks and writes satellite data and fix state into the owner's tracker.
 * Mode 0 casts the owner to InternalGnssContainer and any other mode to GpsLocationProvider. The
 * branches run the same logic, except that only mode 0 also zeroes the container's fixState3. Each
 * status update sets a static flag on the main tab activity, drops the fix when fewer than four
 * satellites are reported, and then passes the status to the tracker. Start and stop both clear
 * the satellite counts and the fix, and stop also resets the tracker.
 */
package app.gps;

import android.location.GnssStatus;

import de.dortetia.aftrack.display.MainTabActivity;

import app.track.GpsTracker;

public final class SatelliteStatusCallback extends GnssStatus.Callback {

    /**
     * Must match the owner's real type, or the casts in every callback throw ClassCastException.
     */
    public final int mode;
    public final AbstractLocationProvider owner;

    public SatelliteStatusCallback(AbstractLocationProvider owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onSatelliteStatusChanged(GnssStatus status) {
        switch(mode) {
            case 0:
                MainTabActivity.gnssStatusReceived = true;
                // A position fix needs at least four satellites, so below that the fix is cleared:
                // a count of 3 sets quality 0 and no fix, while 4 leaves the current fix alone.
                // The tracker still receives the status afterwards, so its satellite list updates
                // even when the fix is cleared.
                if (status.getSatelliteCount() < 4) {
                    ((InternalGnssContainer)this.owner).fixState3 = 0;
                    ((GpsTracker)((InternalGnssContainer)this.owner).fixState).fixQuality = 0;
                    ((GpsTracker)((InternalGnssContainer)this.owner).fixState).fixStatus = "no fix";
                }

                ((GpsTracker)((InternalGnssContainer)this.owner).fixState).updateSatellites(status);
                break;
            default:
                MainTabActivity.gnssStatusReceived = true;
                // Same rule as mode 0, without fixState3.
                if (status.getSatelliteCount() < 4) {
                    ((GpsTracker)((GpsLocationProvider)this.owner).fixState).fixQuality = 0;
                    ((GpsTracker)((GpsLocationProvider)this.owner).fixState).fixStatus = "no fix";
                }

                ((GpsTracker)((GpsLocationProvider)this.owner).fixState).updateSatellites(status);
        }
    }

    @Override
    public final void onStarted() {
        switch (mode) {
            // Each session begins with zero satellites and no fix, so values from an earlier
            // session are not shown.
            case 0:
                ((GpsTracker)((InternalGnssContainer)this.owner).fixState).satellitesInView = 0;
                ((GpsTracker)((InternalGnssContainer)this.owner).fixState).setSatelliteCount(0);
                ((GpsTracker)((InternalGnssContainer)this.owner).fixState).fixQuality = 0;
                ((GpsTracker)((InternalGnssContainer)this.owner).fixState).fixStatus = "no fix";
                break;
            default:

                ((GpsTracker)((GpsLocationProvider)this.owner).fixState).satellitesInView = 0;
                ((GpsTracker)((GpsLocationProvider)this.owner).fixState).setSatelliteCount(0);
                ((GpsTracker)((GpsLocationProvider)this.owner).fixState).fixQuality = 0;
                ((GpsTracker)((GpsLocationProvider)this.owner).fixState).fixStatus = "no fix";
        }
    }

    @Override
    public final void onStopped() {
        switch(mode) {
            // Stopping clears the same fields as starting and then also calls reset on the
            // tracker.
            case 0:
                ((GpsTracker)((InternalGnssContainer)this.owner).fixState).satellitesInView = 0;
                ((GpsTracker)((InternalGnssContainer)this.owner).fixState).setSatelliteCount(0);
                ((GpsTracker)((InternalGnssContainer)this.owner).fixState).fixQuality = 0;
                ((GpsTracker)((InternalGnssContainer)this.owner).fixState).fixStatus = "no fix";
                ((GpsTracker)((InternalGnssContainer)this.owner).fixState).reset();
                break;
            default:
                ((GpsTracker)((GpsLocationProvider)this.owner).fixState).satellitesInView = 0;
                ((GpsTracker)((GpsLocationProvider)this.owner).fixState).setSatelliteCount(0);
                ((GpsTracker)((GpsLocationProvider)this.owner).fixState).fixQuality = 0;
                ((GpsTracker)((GpsLocationProvider)this.owner).fixState).fixStatus = "no fix";
                ((GpsTracker)((GpsLocationProvider)this.owner).fixState).reset();
        }
    }
}
