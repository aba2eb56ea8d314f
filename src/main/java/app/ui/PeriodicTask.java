/*
 * Timer tasks that each check one target, chosen by type, for stale state: relaunching AFTrack
 * when a rerun is pending, re-processing or resetting a GpsTracker whose fixes stopped, expiring
 * old wind cache entries, closing a download dialog after 20 s without timer progress, and
 * clearing the fix display of a quiet GPS listener. Most branches compare the current time with a
 * timestamp stored on the target.
 */
package app.ui;

import android.content.Intent;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.RerunService;
import de.dortetia.aftrack.prefs.GPSPrefs;

import java.util.TimerTask;

import app.gps.GpsLocationListener;
import app.gps.InternalGpsContainer;

import app.log.GeoFormat;

import app.map5.DownloadRegionOverlay;
import app.map5.DownloadSelectionOverlay;

import app.track.GpsTracker;
import app.track.TrackPoint2;
import app.track.WindDataManager;

public final class PeriodicTask extends TimerTask {
    public final Object target;

    public final int type;

    public PeriodicTask(final int type, final Object target) {
        this.type = type;
        this.target = target;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0: {
                if (((RerunService)this.target).rerunPending) {
                    // A pending rerun relaunches AFTrack with the rerun flag, as RerunService.onUnbind does.
                    final Intent intent = new Intent(((RerunService)this.target).getApplicationContext(), AFTrack.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("Rerun", true);
                    ((RerunService)this.target).startActivity(intent);
                }
                return;
            }
            case 1: {
                final long currentTimeMillis = System.currentTimeMillis();
                final long sinceSystemTime = currentTimeMillis - ((GpsTracker)this.target).systemTime;
                // More than 2 s after the last systemTime, with snapToRoute on, the last known
                // location is processed again on each tick; a systemTime of 0 skips both this and
                // the reset below.
                if (((GpsTracker)this.target).systemTime != 0L && sinceSystemTime > 2000L && ((GpsTracker)this.target).snapToRoute) {
                    if (((GpsTracker)this.target).location != null) {
                        ((GpsTracker)this.target).processFix(((GpsTracker)this.target).location);
                    }
                }
                staleFix: {
                    // After 15 s without a new systemTime the tracker is reset; with the app
                    // instance present and noSmoothing set, the preferred true wind is reapplied
                    // with its speed in knots. Any error there cancels the tracker's timer.
                    if (((GpsTracker)this.target).systemTime != 0L && sinceSystemTime > 15000L) {
                        ((GpsTracker)this.target).reset();
                        try {
                            if (AFTrack.getInstance() == null || !((GpsTracker)this.target).noSmoothing) {
                                // Leaving the labelled block skips only the wind update, not the
                                // filter check below.
                                break staleFix;
                            }
                            ((GpsTracker)this.target).setWind(GeoFormat.msToKnots(GPSPrefs.getTrueWindSpeed(AFTrack.getInstance())), GPSPrefs.getTrueWindDir(AFTrack.getInstance()), false);
                        }
                        catch (OutOfMemoryError outOfMemoryError) {
                            if (((GpsTracker)this.target).timer != null) {
                                ((GpsTracker)this.target).timer.cancel();
                            }
                        }
                        catch (Exception ex) {
                            if (((GpsTracker)this.target).timer != null) {
                                ((GpsTracker)this.target).timer.cancel();
                            }
                        }
                    }
                }
                try {
                    // Filters are reset once lastUpdate is over 20 s old; exceptions here are
                    // swallowed because an uncaught one would end the java.util.Timer thread.
                    if (AFTrack.getInstance() != null && !((GpsTracker)this.target).noSmoothing) {
                        final long sinceLastUpdate = System.currentTimeMillis() - ((GpsTracker)this.target).lastUpdate;
                        if (((GpsTracker)this.target).lastUpdate != 0L && sinceLastUpdate > 20000L) {
                            ((GpsTracker)this.target).resetFilters();
                        }
                    }
                }
                catch (Exception ex2) {}
                return;
            }
            case 2: {
                // Entries older than 300000 ms, i.e. 5 minutes, are removed, using each entry's
                // notes as the key.
                for (final TrackPoint2 trackPoint2 : WindDataManager.cloudCache.values()) {
                    if (System.currentTimeMillis() - trackPoint2.timestamp > 300000L) {
                        WindDataManager.cloudCache.remove(trackPoint2.notes);
                    }
                }
                return;
            }
            case 3: {
                // The progress dialog is dismissed once lastTimerTime is over 20000 ms old; type 4
                // does the same for the selection overlay's loading dialog.
                if (System.currentTimeMillis() - ((DownloadRegionOverlay)this.target).lastTimerTime > 20000L && ((DownloadRegionOverlay)this.target).progressDialog != null) {
                    ((DownloadRegionOverlay)this.target).progressDialog.dismiss();
                }
                return;
            }
            case 4: {
                if (System.currentTimeMillis() - ((DownloadSelectionOverlay)this.target).lastTimerTime > 20000L && ((DownloadSelectionOverlay)this.target).loadingDialog != null) {
                    ((DownloadSelectionOverlay)this.target).loadingDialog.dismiss();
                }
                return;
            }
            default: {
                // With no fix for over 3 s, the satellite counts of both the container and the
                // tracker go to 0, the status becomes "no fix", fix quality becomes 0, and message
                // 1000 is sent to the listener's handler.
                if (System.currentTimeMillis() - ((GpsLocationListener)this.target).lastFixMillis > 3000L) {
                    final InternalGpsContainer owner = ((GpsLocationListener)this.target).controller;
                    // The chained assignments below set a field to 0 and pass that 0 on, e.g.
                    // owner.satellites = 0 is also the argument to setFixState.
                    owner.satellitesInView = 0;
                    ((GpsTracker)owner.fixState).fixStatus = "no fix";
                    ((GpsTracker)owner.fixState).setFixState(owner.satellites = 0);
                    ((GpsTracker)owner.fixState).setSatelliteCount(((GpsTracker)owner.fixState).satellitesInView = 0);
                    ((GpsTracker)owner.fixState).fixQuality = owner.satellitesInView;
                    ((GpsLocationListener)this.target).handler.sendEmptyMessage(1000);
                    return;
                }
                return;
            }
        }
    }
}
