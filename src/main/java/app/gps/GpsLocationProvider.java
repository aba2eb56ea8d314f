/*
 * Location source built on Android's LocationManager and the fused location client. start()
 * creates the fused client and callback, builds a LocationRequest from interval and minDistance,
 * and requests updates plus the last known location. It also registers a GNSS status callback
 * unless single-shot, and an NMEA listener when preferNetwork is false or single-shot. stop()
 * removes these registrations and clears MainTabActivity.locationUpdatesActive. updateInterval
 * rebuilds the request and asks for updates again, so it depends on start() having assigned
 * fusedClient and fusedCallback.
 */
package app.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import app.track.GpsTracker;
import app.brivomex.SerialConfig;
import app.brivomex.UsbInputStream;
import app.brivomex.UsbOutputStream;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.prefs.GPSPrefs;

public final class GpsLocationProvider extends AbstractLocationProvider {
    public final GPSService service;
    public boolean singleShot;
    public LocationManager locationManager;

    public GpsLocationProvider(GPSService service, GpsTracker fixState) {
        super(service, fixState);
        this.service = service;
    }

    /**
     * Both listeners are created with the instance and tag 1, so stop() can remove the same
     * objects that start() registered.
     */
    public final SatelliteStatusCallback gnssCallback = new SatelliteStatusCallback(this, 1);
    public OnNmeaMessageListener nmeaListener = new NmeaMessageListener(this, 1);

    @Override
    public final void stop() {
        // Requires start() to have run first, since locationManager and fusedClient are assigned
        // there; the GNSS and NMEA removal is limited to API 24+ to match registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.unregisterGnssStatusCallback(gnssCallback);
            if (nmeaListener != null) {
                locationManager.removeNmeaListener(nmeaListener);
            }
        }
        // Once removal completes, a LastLocationListener tagged 1 handles the result.
        fusedClient.removeLocationUpdates(fusedCallback).addOnCompleteListener(new LastLocationListener(this, 1));
        MainTabActivity.locationUpdatesActive = false;
    }

    @Override
    public final boolean start(boolean singleShot) {
        locationManager = (LocationManager) ((GPSService) host).getSystemService(Context.LOCATION_SERVICE);
        this.singleShot = singleShot;
        preferNetwork = GPSPrefs.isNmeaOnBoard(((GPSService) host).getApplicationContext());
        // Each start resets the request to 1000 ms and 0 m, discarding values set earlier by
        // updateInterval.
        interval = 1000L;
        minDistance = 0.0F;
        ((GpsTracker) fixState).fixStatus = "no fix";
        if (!this.singleShot) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION);
                androidx.webkit.internal.Api24Compat.registerGnssStatusCallback(locationManager, gnssCallback);
            }
        }
        // Creating the client and callback under the lock keeps updateInterval from seeing them
        // half-built while updates are requested.
        synchronized (this) {
            fusedCallback = new FusedLocationCallback(this);
            fusedClient = LocationServices.getFusedLocationProviderClient(service);
            createLocationRequest();
            requestLastLocation();
        }
        // NMEA sentences are read from the system only when preferNetwork is false or a single fix
        // is wanted.
        if (!preferNetwork || this.singleShot) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION);
                androidx.webkit.internal.Api24Compat.addNmeaListener(locationManager, nmeaListener);
            }
        }
        return true;
    }

    public FusedLocationCallback fusedCallback;
    public FusedLocationProviderClient fusedClient;
    public boolean preferNetwork;
    public LocationRequest locationRequest;
    public Location lastLocation;
    public long interval;
    public float minDistance;

    @Override
    public final void updateInterval(long interval, float minDistance) {
        this.interval = interval;
        this.minDistance = minDistance;
        createLocationRequest();
        // Without the permission, only the stored interval and distance change.
        if (ContextCompat.checkSelfPermission(AFTrack.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedClient.requestLocationUpdates(locationRequest, fusedCallback, null);
        }
    }

    public final void createLocationRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(interval);
        // The fastest interval is half the interval with integer division: 1000 gives 500, and
        // 1001 also gives 500.
        locationRequest.setFastestInterval(interval / 2L);
        locationRequest.setSmallestDisplacement(minDistance);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public final void requestLastLocation() {
        new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true);
        // Without fine-location permission, neither updates nor the last location are requested.
        if (ContextCompat.checkSelfPermission(AFTrack.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(AFTrack.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fusedClient.requestLocationUpdates(locationRequest, fusedCallback, null);
            }
            // The cached last location goes to a LastLocationListener tagged 0, which is separate
            // from the tag-1 listener used when stopping.
            fusedClient.getLastLocation().addOnSuccessListener(new LastLocationListener(this, 0));
        }
    }

    // Not supported by this provider.
    @Override
    public final void setListener(SerialConfig config) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void release() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void reset() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final UsbInputStream getStatus() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final UsbOutputStream getConfig() {
        throw new UnsupportedOperationException();
    }
}
