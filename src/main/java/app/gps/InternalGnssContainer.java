/*
 * Drives the platform location manager for on-device GNSS. start requests location updates and
 * registers an NMEA listener and, unless NMEA-only, GNSS status, measurement and
 * navigation-message callbacks; stop removes them. The callbacks it owns share its fixState
 * tracker and fixState3 field: GpsLocationListener2 and SatelliteStatusCallback write fix data
 * there. The NMEA listener either parses sentences into the tracker in NMEA-only mode or removes
 * itself once on-board NMEA is detected. start must run before stop or updateInterval, because
 * those use the location manager that start looks up.
 */
package app.gps;

import android.content.Context;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;

import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.prefs.GPSPrefs;

import app.track.GpsTracker;

public final class InternalGnssContainer extends AbstractLocationProvider {

    public LocationManager locationManager;
    public final GpsLocationListener2 locationListener = new GpsLocationListener2(this);
    public OnNmeaMessageListener nmeaListener;
    public final EmptyNavMessageCallback navCallback = new EmptyNavMessageCallback();
    public final  EmptyMeasurementsCallback measurementsCallback = new EmptyMeasurementsCallback();
    /**
     * Mode 0 selects the InternalGnssContainer branch of the shared callback class; the NMEA
     * listener below is built the same way.
     */
    public final SatelliteStatusCallback statusCallback = new SatelliteStatusCallback(this, 0);
    /**
     * When true, positions come from parsed NMEA sentences and the location listener ignores
     * platform fixes.
     */
    public boolean nmeaOnly = false;
    /**
     * Whether the device is known to emit NMEA; it is loaded from preferences at start and set by
     * the NMEA listener on the first sentence.
     */
    public boolean nmeaEnabled = false;
    public long updateInterval;
    /**
     * Copy of the fix quality that the listeners zero whenever the fix is lost.
     */
    public int fixState3 = 0;

    public InternalGnssContainer(GPSService owner, GpsTracker fixState) {
        super(owner, fixState);
        this.locationManager = null;
        this.nmeaListener = new NmeaMessageListener(this, 0);
        this.nmeaOnly = false;
        this.nmeaEnabled = false;
        this.updateInterval = 0L;
        this.fixState3 = 0;
    }

    @Override
    public final void stop() {
        this.locationManager.removeUpdates(this.locationListener);

        this.locationManager.unregisterGnssMeasurementsCallback(measurementsCallback);
        this.locationManager.unregisterGnssNavigationMessageCallback(navCallback);
        this.locationManager.unregisterGnssStatusCallback(statusCallback);
        this.locationManager.removeNmeaListener(this.nmeaListener);
    }

    @Override
    public final boolean start(boolean nmeaOnly) {
        this.nmeaOnly = nmeaOnly;
        // Updates are requested every 1000 ms with a minimum distance of 0.
        this.updateInterval = 1000L;

        this.nmeaEnabled = GPSPrefs.isNmeaOnBoard(((GPSService)this.host).getApplicationContext());
        if (this.locationManager == null) {
            this.locationManager = (LocationManager)((GPSService)this.host).getSystemService(Context.LOCATION_SERVICE);
        }

        // If neither provider is enabled, no location updates are requested, but the callbacks
        // below are still registered.
        boolean gpsEnabled = this.locationManager.isProviderEnabled("gps");
        boolean netEnabled = this.locationManager.isProviderEnabled("passive");
        if (!this.nmeaOnly) {
            androidx.webkit.internal.Api24Compat.registerGnssMeasurementsCallback(locationManager, measurementsCallback);
            androidx.webkit.internal.Api24Compat.registerGnssNavigationMessageCallback(locationManager, navCallback);
            androidx.webkit.internal.Api24Compat.registerGnssStatusCallback(locationManager, statusCallback);

            ((GpsTracker)this.fixState).provider = "GNSS";
        } else {
            ((GpsTracker)this.fixState).provider = "NMEA";
        }

        // gps is preferred; the passive provider is used only when gps is off.
        if (gpsEnabled) {
            this.updateInterval(this.updateInterval, 0);
        } else if (netEnabled) {
            this.locationManager.requestLocationUpdates("passive", this.updateInterval, 0, this.locationListener);
        }

        ((GpsTracker)this.fixState).fixStatus = "no fix";
        this.fixState3 = 0;

        // listen for NMEA until on-board support is known, or when NMEA is the only source
        if (!this.nmeaEnabled || this.nmeaOnly) {
            androidx.webkit.internal.Api24Compat.addNmeaListener(locationManager, nmeaListener);
        }

        // Returns true whatever the provider state.
        return true;
    }

    @Override
    public final void updateInterval(long interval, float deltaDistance) {
        // Requesting again with the same listener replaces its earlier request, so this also
        // changes the rate of a running session.
        this.locationManager.requestLocationUpdates("gps", interval, deltaDistance, this.locationListener);
    }
}
