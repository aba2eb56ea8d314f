/*
 * Runs as an Android service that feeds GPS fixes and compass headings into native code through
 * injectLocation and injectCompass. onCreate builds the listener and the LocationManager, then
 * calls startUsingGPS. That method creates the compass once, registers this service for heading
 * callbacks, and asks for GPS updates through register, which also pushes the last known fix
 * straight away. Each fix, whether from the listener or from the last known location, goes through
 * handleUpdateLocation. stopUsingGPS and onDestroy both drop the location updates and the compass
 * listener, and onBind returns null, so the service cannot be bound.
 */
package com.brinotor.android.nms.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class NMSLocationProvider extends Service implements NMSCompass.CompassInterface  {

    private final static String TAG = NMSLocationProvider.class.getSimpleName();

    /**
     * Minimum distance in meters for requestLocationUpdates; zero means movement alone never holds
     * back an update.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
    /**
     * Minimum interval in milliseconds, so updates are asked for at most about once a second.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000;

    private LocationManager mLocationManager;
    private NMSCompass mCompass;
    private LocationListener mListener;
    /**
     * Set true by startUsingGPS and false by stopUsingGPS.
     */
    boolean isGPSStared = false;

    private native void injectLocation(double lat, double lon, float horizontalAccuraty, float locationSpeed, double altitude, double course);
    private native void injectCompass(float heading);

    @Override
    public void onCreate() {
        // Must exist before startUsingGPS runs, because register passes this same instance to
        // requestLocationUpdates and removeUpdates needs the same reference to unsubscribe.
        mListener = new LocationListener();

        mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        startUsingGPS();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mListener);
        }
        if (mCompass != null) {
            mCompass.unregisterListener();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void register() {
        try {
            // Throws SecurityException when location permission is missing and
            // IllegalArgumentException for an unknown provider; both are logged and swallowed, so
            // the service keeps running with no GPS feed.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, mListener);
            Log.d(TAG, "GPS_PROVIDER GPS Enabled");

            if (mLocationManager != null) {
                // Injects the cached fix at once, so the native side gets a position before the
                // first live update, which may take a second or more.
                final Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // getLastKnownLocation returns null when the provider has no cached fix; in that
                // case nothing is injected until onLocationChanged fires.
                if (location != null) {
                    handleUpdateLocation(location);
                }
            }
        } catch (SecurityException ex) {
            Log.e(TAG, ex.getMessage());
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "network provider does not exist, " + ex.getMessage());
        }
    }

    private void handleUpdateLocation(final Location loc) {

        // Only locations carrying an accuracy value are passed to the native side
        if (loc.hasAccuracy()) {
            // Values keep Location's units: accuracy, altitude in meters, speed in m/s, and
            // bearing in degrees as the course.
            injectLocation(loc.getLatitude(),loc.getLongitude(), loc.getAccuracy(), loc.getSpeed(), loc.getAltitude(), loc.getBearing());
        }
    }

    public void startUsingGPS() {
        isGPSStared = true;
        // The compass is created only once and reused when GPS is stopped and started again.
        if (mCompass == null) {
            mCompass = new NMSCompass ((SensorManager) JNIHelper.getContext().getSystemService(Context.SENSOR_SERVICE));
        }
        mCompass.registListener(this);
        register ();
    }

    public void stopUsingGPS() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mListener);
        }
        // Precondition: startUsingGPS must have run first, because mCompass is assigned only there
        // and is dereferenced here without a null check.
        mCompass.unregisterListener();
        isGPSStared = false;
    }

    @Override
    public void onAzimuthChanged(float azimuth, float angle) {
        // Only the second argument is forwarded as the heading; azimuth is not passed on.
        injectCompass(angle);
    }

    public class LocationListener implements android.location.LocationListener
    {
        /**
         * Private, so only the enclosing service creates the listener.
         */
        private LocationListener()
        {
        }

        @Override
        public void onLocationChanged(Location loc)
        {
            // Live fixes go through the same accuracy filter as the last known fix.
            handleUpdateLocation(loc);
        }

        /**
         * Provider and status changes are ignored; only onLocationChanged carries data.
         */
        @Override
        public void onProviderDisabled(String provider)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }
}
