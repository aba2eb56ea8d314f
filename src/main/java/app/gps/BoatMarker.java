/*
 * Receives GPS status events from the platform location manager, copies satellite counts, fix
 * quality and fix status into the tracker held by the shared container, then asks the host service
 * for a location update. On construction, if no GPS-availability preference is stored yet, it
 * starts a ten-second countdown. The first status event cancels that countdown and records GPS as
 * available; otherwise the countdown records "none" when it finishes. Satellite status events
 * rebuild both the tracker's per-satellite list and its map keyed by PRN. When fix quality changes
 * to 1, an altitude correction read from preferences is applied to the tracker.
 */
package app.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import app.track.GpsTracker;
import app.track.TileRange;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.prefs.GPSPrefs;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class BoatMarker extends BroadcastReceiver implements GpsStatus.Listener
{
    /**
     * Fix quality at the end of the previous event; comparing against it applies the altitude
     * offset only on a change into quality 1, not on every event.
     */
    public int            lastFixState;
    /**
     * Reused across satellite events: passing it back into getGpsStatus lets the platform refill
     * the same object, and updateSatellites reads it, so it must be set before that call.
     */
    public GpsStatus      gpsStatus;
    public final InternalGpsContainer container;
    /**
     * Non-null only when the constructor started the countdown.
     */
    public RouteFragment    fallbackTimer = null;

    public BoatMarker(InternalGpsContainer parent)
    {
        container = parent;
        String gpsAvailable = PreferenceManager.getDefaultSharedPreferences(
            ((GPSService) container.host).getApplicationContext()).getString("gps_isavailable", null);
        // Any stored value means detection has already run, so the countdown starts only while the
        // key is absent.
        if (gpsAvailable == null)
        {
            fallbackTimer = new RouteFragment(this);
            fallbackTimer.start();
        }
    }

    @Override
    public final void onGpsStatusChanged(int event)
    {
        if (container.locationManager == null)
        {
            // ignore events until the location manager is set
            return;
        }

        // A status event shows the GPS hardware is reporting, so the countdown is stopped before
        // it can record "none".
        if (fallbackTimer != null)
        {
            fallbackTimer.cancel();
            GPSPrefs.setGpsAvailable(((GPSService) container.host).getApplicationContext(), "gps");
        }

        GpsTracker tracker = (GpsTracker) container.fixState;
        // Starts from the tracker's current quality, so events that do not set it write the same
        // value back at the end.
        container.fixQuality = tracker.fixQuality;
        switch (event)
        {
        case GpsStatus.GPS_EVENT_FIRST_FIX:
            GpsStatus gps = container.locationManager.getGpsStatus(null);
            int ttff = gps.getTimeToFirstFix();
            int max = gps.getMaxSatellites();
            break;

        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            MainTabActivity.gpsStatusReceived = true;
            try
            {
                // If reading fails, the method returns before the write-back below, leaving the
                // counts, the tracker and the service untouched.
                gpsStatus = container.locationManager.getGpsStatus(gpsStatus);
            }
            catch (Exception e2)
            {
                Log.w("BoatMarker", "Reading GPS status failed", e2);
                return;
            }
            // satellites counts only those used in the fix. satellitesInView counts every
            // reported satellite. Example: 7 reported and 3 used gives satellites 3, in view 7,
            // and the fix cleared.
            container.satellites = 0;
            container.satellitesInView = 0;
            tracker.seenSatellites.clear();
            for (GpsSatellite x : gpsStatus.getSatellites())
            {
                if (x.usedInFix())
                {
                    container.satellites++;
                    tracker.seenSatellites.add(x.getPrn());
                }
                container.satellitesInView++;
            }
            if (container.satellites < 4)
            {
                // fewer than four satellites in use means no fix
                container.fixQuality = 0;
                tracker.fixStatus = "no fix";
            }
            // Must run after gpsStatus has been refilled above, because it reads the satellites
            // from that object.
            updateSatellites(tracker);
            break;

        case GpsStatus.GPS_EVENT_STARTED:
            tracker.fixStatus = "searching";
            break;

        // Stopping zeroes the counts and quality, so the write-back below reports zero satellites
        // and no fix.
        case GpsStatus.GPS_EVENT_STOPPED:
            container.satellites = 0;
            container.satellitesInView = 0;
            container.fixQuality = 0;
            tracker.fixStatus = "no fix";
            break;

        default:
            break;
        }

        // The write-back runs for every event that gets this far, copying the container's values
        // into the tracker.
        tracker = (GpsTracker) container.fixState;
        tracker.satellitesInView = container.satellitesInView;
        tracker.setSatelliteCount(container.satellites);
        tracker.fixQuality = container.fixQuality;
        // Example: the previous quality was 0 and is now 1, so the offset from GPSPrefs is applied
        // and lastFixState becomes 1. A later event still at 1 skips this step; a drop to 0
        // followed by a return to 1 applies the offset again.
        if (lastFixState != tracker.fixQuality)
        {
            if (tracker.fixQuality == 1)
            {
                float de2hae = GPSPrefs.getAltCorrection(((GPSService) container.host).getApplicationContext());
                tracker.setOffset(de2hae);
            }
            lastFixState = ((GpsTracker) container.fixState).fixQuality;
        }
        ((GPSService) container.host).onLocationUpdate(null);
    }

    /**
     * Reuses the TileRange entries in satelliteInfo by index and adds one only when more
     * satellites are reported than ever before. Entries beyond the current count are kept but are
     * left out of satelliteMap, which is cleared and refilled. The fields hold PRN, elevation,
     * azimuth, SNR (truncated to int) and used-in-fix.
     */
    private void updateSatellites(GpsTracker tracker)
    {
        tracker.gpsSatellites = gpsStatus.getSatellites();
        int i = 0;
        ConcurrentHashMap<Integer, TileRange> satMap = tracker.satelliteMap;
        satMap.clear();
        for (GpsSatellite x : (Iterable<GpsSatellite>) tracker.gpsSatellites)
        {
            ArrayList<TileRange> satInfo = tracker.satelliteInfo;
            if (i >= satInfo.size())
            {
                satInfo.add(new TileRange());
            }
            TileRange s = satInfo.get(i);
            s.minX    = x.getPrn();
            s.minY    = (int) x.getElevation();
            s.maxX    = (int) x.getAzimuth();
            s.maxY    = (int) x.getSnr();
            s.valid   = x.usedInFix();
            // If two satellites share a PRN, only the later one stays in the map.
            satMap.put(s.minX, s);
            i++;
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        Bundle b = intent.getExtras();
        if (b.containsKey("enabled"))
        {
        }
    }
}
