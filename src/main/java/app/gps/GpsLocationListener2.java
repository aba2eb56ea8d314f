/*
 * Receives platform location callbacks for an InternalGnssContainer and copies the provider name,
 * fix status, fix quality and satellite counts into the container's GpsTracker. A real fix is
 * passed on to the GPS service. A null location marks the shared static model as lost and posts
 * message 1000 to the UI handler. Provider and status changes zero the fix fields when the
 * provider goes away, keeping the container's fixState3 alongside the tracker's fixQuality.
 */
package app.gps;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import de.dortetia.aftrack.gps.GPSService;

import app.track.GpsTracker;

public final class GpsLocationListener2 implements LocationListener {

    public final InternalGnssContainer owner;
    /**
     * Last satellite count read from the status extras; it lives across calls, so a failed read
     * reuses it.
     */
    public int satelliteCount;

    public GpsLocationListener2(InternalGnssContainer owner) {
        this.owner = owner;
        satelliteCount = 0;

    }

    @Override
    public final void onLocationChanged(Location loc) {
        // In NMEA-only mode positions come from the NMEA listener, so platform fixes are dropped
        // here.
        if (owner.nmeaOnly) {
            return;
        }

        if (owner.fixState == null) {
            return;
        }

        if (loc != null) {
            ((GpsTracker)owner.fixState).provider = loc.getProvider();
            ((GPSService)owner.host).onLocationUpdate(loc);
        } else {
            // A null location updates the static GPSService model, not the owner's tracker.
            GpsTracker tracker = GPSService.model;
            tracker.fixStatus = "Loc lost";
            tracker.fixQuality = 0;
            Handler handler = GPSService.uiHandler;
            if (handler != null) {
                Message.obtain(handler, 1000).sendToTarget();
            }
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
        ((GpsTracker)owner.fixState).provider = provider;

        // fixState3 is zeroed first and then copied into the tracker, so both end at quality 0.
        owner.fixState3 = 0;
        ((GpsTracker)owner.fixState).fixStatus = "no fix";
        ((GpsTracker)owner.fixState).satellitesInView = 0;
        ((GpsTracker)owner.fixState).setSatelliteCount(0);
        ((GpsTracker)owner.fixState).fixQuality = owner.fixState3;
    }

    @Override
    public final void onProviderEnabled(String provider) {
        ((GpsTracker)owner.fixState).provider = provider;
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        ((GpsTracker)owner.fixState).provider = provider;
        // Seeded from the tracker's current quality, so AVAILABLE leaves it unchanged while the
        // two loss states set it to 0.
        owner.fixState3 = ((GpsTracker)owner.fixState).fixQuality;

        try {
            // With no extras the count is unchanged; a bundle without the key yields 0.
            if (extras != null)
                satelliteCount = extras.getInt("satellites", 0);
        } catch(Exception e) {
            // keep the previous satellite count
        }

        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                ((GpsTracker)owner.fixState).fixStatus = "No Service";
                owner.fixState3 = 0;
                ((GpsTracker)owner.fixState).satellitesInView = 0;
                break;
            case LocationProvider.AVAILABLE:
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                ((GpsTracker)owner.fixState).fixStatus = "no fix";
                owner.fixState3 = 0;
                ((GpsTracker)owner.fixState).satellitesInView = 0;
                break;
        }

        ((GpsTracker)owner.fixState).setSatelliteCount(satelliteCount);
    }
}
