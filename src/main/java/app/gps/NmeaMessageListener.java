/*
 * Receives NMEA sentences from the platform for one of two owners chosen by mode: 0 means an
 * InternalGnssContainer, any other value a GpsLocationProvider. The first sentence sets the
 * owner's on-board flag and records in preferences that the device emits NMEA. If the owner is not
 * in NMEA-only mode (nmeaOnly, or singleShot for the other owner), the listener unregisters itself
 * and clears the owner's reference, so the sentence serves only to detect support. Otherwise each
 * sentence is parsed into the owner's tracker. A successful parse notifies the GPS service and
 * labels the provider NMEA.
 */
package app.gps;

import android.content.Context;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;

import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.prefs.GPSPrefs;

import app.log.Log2;
import app.track.GpsTracker;

public final class NmeaMessageListener implements OnNmeaMessageListener {

    /**
     * Must match the owner's real type: 0 casts it to InternalGnssContainer and any other value to
     * GpsLocationProvider, so a mismatch throws ClassCastException on every sentence.
     */
    public final int mode;
    public final AbstractLocationProvider owner;

    public NmeaMessageListener(AbstractLocationProvider owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onNmeaMessage(String nmeaMessage, long timestamp) {
        AbstractLocationProvider base;
        InternalGnssContainer gnss;
        switch(this.mode) {
            case 0:
                // Runs once per owner; later sentences find the flag already set and skip the
                // preference write.
                if (!((InternalGnssContainer)this.owner).nmeaEnabled) {
                    ((InternalGnssContainer)this.owner).nmeaEnabled = true;
                    GPSPrefs.enableNmeaOnBoard(((GPSService)((InternalGnssContainer)this.owner).host).getApplicationContext());
                }

                base = this.owner;
                gnss = (InternalGnssContainer)this.owner;
                if (!gnss.nmeaOnly) {
                    // The manager may not be obtained yet if a sentence arrives before start has
                    // looked it up.
                    if (gnss.locationManager == null) {
                        gnss.locationManager = (LocationManager)((GPSService)gnss.host).getSystemService(Context.LOCATION_SERVICE);
                    }

                    // After removal no further sentences arrive, and the owner's nmeaListener is
                    // null.
                    gnss.locationManager.removeNmeaListener(((InternalGnssContainer)this.owner).nmeaListener);
                    ((InternalGnssContainer)this.owner).nmeaListener = null;
                } else {
                    try {
                        boolean parsed = NmeaParser.parseNmea(nmeaMessage, (GpsTracker)((InternalGnssContainer)base).fixState, false);
                        // The service is notified with null because the new data sits in the
                        // tracker rather than in a Location.
                        if (parsed) {
                            ((GPSService)((InternalGnssContainer)this.owner).host).onLocationUpdate(null);
                            ((GpsTracker)((InternalGnssContainer)this.owner).fixState).provider = "NMEA";
                        }
                    } catch (Exception e) {
                        // A sentence that makes the parser throw turns NMEA-only mode off, both in
                        // the owner and in preferences, so the next sentence takes the unregister
                        // branch.
                        Log2.i("InternalGNSSContainer", "NMEA listener: " + nmeaMessage + " " + e);
                        gnss = (InternalGnssContainer)this.owner;
                        gnss.nmeaOnly = false;
                        GPSPrefs.disableNmeaOnlyUse(((GPSService)gnss.host).getApplicationContext());
                    }
                }
                break;
            default:
                // For this owner preferNetwork is the flag set on the first sentence, and the same
                // on-board preference is written.
                if (!((GpsLocationProvider)this.owner).preferNetwork) {
                    ((GpsLocationProvider)this.owner).preferNetwork = true;
                    GPSPrefs.enableNmeaOnBoard(((GPSService)((GpsLocationProvider)this.owner).host).getApplicationContext());
                }

                base = this.owner;
                GpsLocationProvider glp = (GpsLocationProvider)this.owner;
                // singleShot is this owner's NMEA-only switch; false means unregister, true means
                // parse.
                if (!glp.singleShot) {
                    ((GpsLocationProvider)base).locationManager.removeNmeaListener(((GpsLocationProvider)this.owner).nmeaListener);
                    ((GpsLocationProvider)this.owner).nmeaListener = null;
                } else {
                    try {
                        boolean parsed = NmeaParser.parseNmea(nmeaMessage, (GpsTracker)((GpsLocationProvider)base).fixState, false);
                        if (parsed) {
                            ((GPSService)((GpsLocationProvider)this.owner).host).onLocationUpdate(null);
                            ((GpsTracker)((GpsLocationProvider)this.owner).fixState).provider = "NMEA";
                        }
                    } catch (Exception e) {
                        // Same recovery as mode 0, clearing singleShot instead of nmeaOnly.
                        Log2.i("InternalGPSGooglePlay", "NMEA listener: " + nmeaMessage + " " + e);
                        glp = (GpsLocationProvider)this.owner;
                        glp.singleShot = false;
                        GPSPrefs.disableNmeaOnlyUse(((GPSService)((GpsLocationProvider)this.owner).host).getApplicationContext());
                    }
                }
        }

    }
}
