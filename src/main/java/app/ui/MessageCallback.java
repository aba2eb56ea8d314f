/*
 * Handles Handler messages for four kinds of target, chosen by type: an AFTrack import dialog, a
 * waypoint refresh, a TrackLogger location update, and the end of a route calculation. The
 * TrackLogger path copies the host's current location into the logger's stats point, decides
 * whether to store it as a track point, and adapts the logger's minimum interval from the time
 * since its previous message.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;

import de.dortetia.aftrack.AFTrack;

import app.engine.BRouterHelper;

import app.gps.TrackFilter;
import app.gps.TrackLogger;
import app.gps.TrackingHost;

import app.track.ExtendedLocation;
import app.track.RouteManager;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.Waypoint;
import app.track.WaypointManager;

public final class MessageCallback implements Handler.Callback {
    public final Object target;

    public final int type;

    public MessageCallback(final int type, final Object target) {
        this.type = type;
        this.target = target;
    }

    @Override // android.os.Handler.Callback
    public final boolean handleMessage(final Message message) {
        switch (this.type) {
            case 0: {
                // Only what 0 shows the dialog, with obj taken as the file path; other codes are
                // still reported as handled.
                if (message.what == 0) {
                    AFTrack.showImportDialog((AFTrack)this.target, (String)message.obj);
                }
                return true;
            }
            case 1: {
                if (message.what > 0) {
                    WaypointManager.updateWaypoint((Waypoint)this.target);
                }
                return true;
            }
            case 2: {
                final TrackLogger trackLogger = (TrackLogger)this.target;
                // A wake lock that is not held is taken with a timeout of status × 3000 ms, e.g.
                // 6000 ms when status is 2.
                if (trackLogger.wakeLock != null && !trackLogger.wakeLock.isHeld()) {
                    trackLogger.wakeLock.acquire(trackLogger.status * 3000L);
                }
                System.currentTimeMillis();
                final TrackingHost host = trackLogger.host;
                final ExtendedLocation session = host.getSession();
                final TrackPoint stats = trackLogger.stats;
                stats.setFromLocation(session);
                // Points are stored only while the host records with provider type 1. The first
                // fix has no saved reference yet, so it is stored unconditionally, kept as the
                // reference and also passed to the filter.
                if (host.getProviderType() == 1 && host.isRecording()) {
                    final ExtendedLocation recordedLocation = trackLogger.session;
                    final TrackFilter filter = trackLogger.settings;
                    final long trackId = trackLogger.trackId;
                    if (recordedLocation == null) {
                        trackLogger.session = new ExtendedLocation(session);
                        TrackManager.addPoint(host.getApplicationContext(), trackId, new TrackPoint(stats));
                        filter.accept(stats);
                    }
                    else {
                        final int providerType = trackLogger.providerType;
                        // Later fixes depend on the logger's providerType: 1, 2, 3 and 8 store
                        // only what the filter accepts; 7 stores a point only once it lies more
                        // than distanceFilter from the reference, which then moves there; any
                        // other value stores every fix.
                        if (providerType != 1 && providerType != 2 && providerType != 8 && providerType != 3) {
                            if (providerType == 7) {
                                if (session.distanceTo(recordedLocation) > trackLogger.distanceFilter) {
                                    TrackManager.addPoint(host.getApplicationContext(), trackId, new TrackPoint(stats));
                                    trackLogger.session.copyFrom(session);
                                }
                            }
                            else {
                                TrackManager.addPoint(host.getApplicationContext(), trackId, new TrackPoint(stats));
                            }
                        }
                        else if (filter.accept(stats)) {
                            TrackManager.addPoint(host.getApplicationContext(), trackId, new TrackPoint(stats));
                        }
                    }
                }
                if (trackLogger.lastUpdate > 0L) {
                    if (host.getProviderType() == 1) {
                        // rescale the interval by the measured time between updates, falling back to 1000 when out of range
                        final long elapsed = (System.currentTimeMillis() - trackLogger.lastUpdate) / trackLogger.status;
                        // Example with status 1: 2000 ms since the last message and minInterval
                        // 1000 give 1000 / 2.0 = 500, while 900 ms gives 1111. A gap of 0 yields
                        // infinity, which casts to Long.MAX_VALUE and so also resets to 1000.
                        double elapsedMillis = elapsed;
                        double scaledInterval = trackLogger.minInterval;
                        scaledInterval /= elapsedMillis / 1000.0;
                        trackLogger.minInterval = (long)scaledInterval;
                        final long interval = trackLogger.minInterval;
                        if (interval <= 100L || interval > 1400L) {
                            trackLogger.minInterval = 1000L;
                        }
                    }
                }
                // Set on every message, so the first one only records the time and rescaling
                // starts with the second.
                trackLogger.lastUpdate = System.currentTimeMillis();
                return true;
            }
            default: {
                // A non-negative what is previewed as a route id; either way the starting flag is
                // cleared and the same code, negative ones included, is forwarded to the target
                // Handler.
                if (message.what >= 0) {
                    RouteManager.previewRouteById(message.what);
                }
                BRouterHelper.starting = false;
                ((Handler)this.target).sendEmptyMessage(message.what);
                return true;
            }
        }
    }
}
